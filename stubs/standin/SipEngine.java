/*
 * Stand-in for the native SIP engine and the SIP network (no network at all): it keeps the
 * calls and their states, calls AmsipWakeLock.callback_sip_state on each transaction as the
 * native engine does, and reports every change to its listener. It never answers by itself: the
 * far end is a test's own call (deliverIncomingCall, remoteAnswer, remoteHangup).
 */
package standin;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipWakeLock;

import java.util.LinkedHashMap;
import java.util.Map;

public class SipEngine {

	public interface Listener {
		void onCallState(int cid, String remoteUri, int state, boolean incoming);

		void onRegistration(int code, String reason);
	}

	private static final int NO_INCOMING = 0, INCOMING_PENDING = 1, NO_OUTGOING = 2, OUTGOING_PENDING = 3;

	private static SipEngine instance;

	private final Map<Integer, Integer> states = new LinkedHashMap<Integer, Integer>();
	private final Map<Integer, String> remotes = new LinkedHashMap<Integer, String>();
	private Listener listener;
	private String domain;
	private int nextCid = 1;

	public static synchronized SipEngine getInstance() {
		if (instance == null)
			instance = new SipEngine();
		return instance;
	}

	/** Registers the account; the answer is 200 when user name and password are set, 401 otherwise. */
	public synchronized void register(String user, String password, String domain, Listener listener) {
		this.listener = listener;
		this.domain = domain;
		boolean ok = user != null && user.length() > 0 && password != null && password.length() > 0;
		listener.onRegistration(ok ? 200 : 401, ok ? "OK" : "Unauthorized");
	}

	public synchronized int call(String number) {
		int cid = nextCid++;
		String remote = "<sip:" + number + "@" + domain + ">";
		states.put(cid, AmsipCall.STATE_CALLING);
		remotes.put(cid, remote);
		AmsipWakeLock.callback_sip_state(OUTGOING_PENDING);
		listener.onCallState(cid, remote, AmsipCall.STATE_CALLING, false);
		return cid;
	}

	public synchronized void answer(int cid) {
		if (!Integer.valueOf(AmsipCall.STATE_CALLING).equals(states.get(cid)))
			return;
		states.put(cid, AmsipCall.STATE_CONNECTED);
		AmsipWakeLock.callback_sip_state(NO_INCOMING);
		listener.onCallState(cid, remotes.get(cid), AmsipCall.STATE_CONNECTED, true);
	}

	public synchronized void terminate(int cid, int code) {
		if (states.remove(cid) == null)
			return;
		AmsipWakeLock.callback_sip_state(NO_OUTGOING);
		AmsipWakeLock.callback_sip_state(NO_INCOMING);
		listener.onCallState(cid, remotes.remove(cid), AmsipCall.STATE_TERMINATED, false);
	}

	// ---- the far end, as a test plays it ----

	public synchronized int deliverIncomingCall(String fromNumber) {
		int cid = nextCid++;
		String remote = "<sip:" + fromNumber + "@" + domain + ">";
		states.put(cid, AmsipCall.STATE_CALLING);
		remotes.put(cid, remote);
		AmsipWakeLock.callback_sip_state(INCOMING_PENDING);
		listener.onCallState(cid, remote, AmsipCall.STATE_CALLING, true);
		return cid;
	}

	public synchronized void remoteAnswer(int cid) {
		if (!Integer.valueOf(AmsipCall.STATE_CALLING).equals(states.get(cid)))
			return;
		states.put(cid, AmsipCall.STATE_CONNECTED);
		AmsipWakeLock.callback_sip_state(NO_OUTGOING);
		listener.onCallState(cid, remotes.get(cid), AmsipCall.STATE_CONNECTED, false);
	}

	public void remoteHangup(int cid) {
		terminate(cid, 200);
	}

	public synchronized Integer getState(int cid) {
		return states.get(cid);
	}
}
