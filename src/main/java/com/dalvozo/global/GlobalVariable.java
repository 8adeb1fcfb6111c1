/*
 * Shared mutable app state: a sync flag and screen sizes, zero until set.
 */
package com.dalvozo.global;

public class GlobalVariable {

	public static boolean needSynchronization = false;
	
	public static int titlebar_height = 0;
	public static int screen_width = 0;
	public static int screen_height = 0;
}
