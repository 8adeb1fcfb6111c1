/*
 * The callbacks the SIP service sends when a call appears, changes state or ends, and when a
 * registration answers with its SIP code and reason.
 */
package com.beldanix.amsip;

/** What the SIP service tells its listeners; calls may come from any thread. */
public interface IAmsipServiceListener {

	void onNewAmsipCallEvent(AmsipCall call);

	void onRemoveAmsipCallEvent(AmsipCall call);

	void onStatusAmsipCallEvent(AmsipCall call);

	void onRegistrationEvent(int rid, String remoteUri, int code, String reason);
}
