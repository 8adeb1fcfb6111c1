/*
 * Converts amounts between integer hundredths and float whole units by scaling by 100.
 */
package ng.simplepay.gateway.utils;

public class Money {
    public static float toNormalDenomination(Integer amount) {
        return (float) amount / 100;
    }

    public static Integer toLowerDenomination(float amount) {
        // Math.round on a float returns the nearest int, so any fraction of a hundredth is rounded
        // away.
        return Math.round(amount * 100);
    }
}
