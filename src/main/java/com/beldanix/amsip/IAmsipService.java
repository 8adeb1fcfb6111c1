/*
 * The contract that screens use to place, answer and end SIP calls and to list the live ones. Call
 * events are delivered through the IAmsipServiceListener objects added here.
 */
package com.beldanix.amsip;

import java.util.List;

/** The SIP service: its calls and their listeners. */
public interface IAmsipService {

	void addListener(IAmsipServiceListener listener);

	void removeListener(IAmsipServiceListener listener);

	/** Calls a number; returns the call id, or -1 when it cannot be placed. */
	int initiateOutgoingCall(String number);

	int initiateOutgoingVideoCall(String number);

	void answerCall(int cid);

	/** Ends the call with the SIP status code (486 Busy Here to decline, 603 to hang up). */
	void terminateCall(int cid, int code);

	List<AmsipCall> getCalls();
}
