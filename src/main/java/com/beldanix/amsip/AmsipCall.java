/*
 * Holds one SIP call for the service and its listeners. The id, remote URI and direction are fixed
 * when the call is created; state, the video flag, the times and the description are public fields
 * that other code updates.
 */
package com.beldanix.amsip;

/** A SIP call as the service keeps it. Times are epoch milliseconds; end_date 0 means never answered. */
public class AmsipCall {

	public static final int STATE_CALLING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_TERMINATED = 3;

	public final int cid;
	/**
	 * A call starts as STATE_CALLING; the three constants above are the only states defined.
	 */
	public int mState = STATE_CALLING;
	public boolean mVideoStarted;
	/** e.g. &lt;sip:99112233@sip.domain&gt; */
	public String mRemoteUri;
	public long start_date;
	public long end_date;
	public String description = "";
	private final boolean incoming;

	public AmsipCall(int cid, String remoteUri, boolean incoming) {
		this.cid = cid;
		this.mRemoteUri = remoteUri;
		this.incoming = incoming;
	}

	public boolean isIncomingCall() {
		return incoming;
	}
}
