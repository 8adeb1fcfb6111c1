/*
 * Runs the SIP side of the app. It keeps itself in a static field for activities, plus a listener
 * list and a live-call list, both guarded by its own monitor and handed out only as copies. Engine
 * callbacks drive onCallState: the first event for a cid creates and logs the call, opens
 * ActivityPopup for incoming calls and tells listeners. CONNECTED and TERMINATED update the call;
 * TERMINATED also finishes the log entry and removes it. Edits to the account settings register
 * again.
 */
package com.dalvozo.ui;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;

import java.util.ArrayList;
import java.util.List;

import standin.SipEngine;

/**
 * The SIP service: it registers the account that the SIP settings hold, places and takes calls
 * through the SIP engine, tells its listeners of every change, opens the call screens and writes
 * each call to the call log.
 */
public class AmsipService extends Service implements IAmsipService, SipEngine.Listener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
	 * every caller checks for that.
	 */
	private static AmsipService service;

	private final ArrayList<IAmsipServiceListener> listeners = new ArrayList<IAmsipServiceListener>();
	private final ArrayList<AmsipCall> calls = new ArrayList<AmsipCall>();

	public static AmsipService getService() {
		return service;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		AmsipWakeLock.configureAmsipWakeLock(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before the first register call, so later edits to the SIP settings trigger a
		// new registration.
		prefs.registerOnSharedPreferenceChangeListener(this);
		register(prefs);
	}

	private void register(SharedPreferences prefs) {
		// Missing settings are registered as empty strings.
		SipEngine.getInstance().register(prefs.getString("key_sip_username", ""), prefs.getString("key_sip_password", ""),
				prefs.getString("key_sip_domain", ""), this);
	}

	/** A change of the SIP account or domain registers again. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("key_sip_username".equals(key) || "key_sip_password".equals(key) || "key_sip_domain".equals(key))
			register(prefs);
	}

	@Override
	public void onDestroy() {
		// Loops over a copy, so calls removed while terminating do not disturb the loop.
		for (AmsipCall call : getCalls())
			SipEngine.getInstance().terminate(call.cid, 603);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AmsipServiceBinder(this);
	}

	@Override
	public synchronized void addListener(IAmsipServiceListener listener) {
		// Duplicate adds are ignored, so each listener gets every event only once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(IAmsipServiceListener listener) {
		listeners.remove(listener);
	}

	private synchronized List<IAmsipServiceListener> listeners() {
		// Copied under the lock so that callbacks run without holding it, and a listener may
		// remove itself during its own callback.
		return new ArrayList<IAmsipServiceListener>(listeners);
	}

	@Override
	public int initiateOutgoingCall(String number) {
		// A blank or null number returns -1 without reaching the engine.
		if (number == null || number.trim().length() == 0)
			return -1;
		return SipEngine.getInstance().call(number.trim());
	}

	@Override
	public int initiateOutgoingVideoCall(String number) {
		// The video flag is set only when the new call is already listed when the engine's call
		// returns. find gives null for -1 or for a cid not yet reported.
		int cid = initiateOutgoingCall(number);
		AmsipCall call = find(cid);
		if (call != null)
			call.mVideoStarted = true;
		return cid;
	}

	@Override
	public void answerCall(int cid) {
		SipEngine.getInstance().answer(cid);
	}

	@Override
	public void terminateCall(int cid, int code) {
		SipEngine.getInstance().terminate(cid, code);
	}

	@Override
	public synchronized List<AmsipCall> getCalls() {
		return new ArrayList<AmsipCall>(calls);
	}

	private synchronized AmsipCall find(int cid) {
		for (AmsipCall call : calls)
			if (call.cid == cid)
				return call;
		return null;
	}

	@Override
	public void onCallState(int cid, String remoteUri, int state, boolean incoming) {
		// The first event for a cid creates the call, whatever its state. For a known call, states
		// other than CONNECTED and TERMINATED change nothing.
		AmsipCall call = find(cid);
		// The log is opened for each event and closed in finally, even when a listener throws.
		CallLogDB log = new CallLogDB(this).open();
		try {
			if (call == null) {
				call = new AmsipCall(cid, remoteUri, incoming);
				call.start_date = System.currentTimeMillis();
				synchronized (this) {
					// The add is done under the monitor, since other threads read copies of the
					// list.
					calls.add(call);
				}
				log.addCallLog(call);
				if (incoming)
					startActivity(new Intent(this, ActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				for (IAmsipServiceListener l : listeners())
					l.onNewAmsipCallEvent(call);
			} else if (state == AmsipCall.STATE_CONNECTED) {
				call.mState = state;
				for (IAmsipServiceListener l : listeners())
					l.onStatusAmsipCallEvent(call);
			} else if (state == AmsipCall.STATE_TERMINATED) {
				// This must be read before mState is overwritten. A call that never connected gets
				// end_date 0, while a connected call gets its hang-up time.
				boolean answered = call.mState == AmsipCall.STATE_CONNECTED;
				call.mState = state;
				call.end_date = answered ? System.currentTimeMillis() : 0;
				log.updateCallLog(call);
				synchronized (this) {
					calls.remove(call);
				}
				for (IAmsipServiceListener l : listeners())
					l.onRemoveAmsipCallEvent(call);
			}
		} finally {
			log.close();
		}
	}

	@Override
	public void onRegistration(int code, String reason) {
		for (IAmsipServiceListener l : listeners())
			l.onRegistrationEvent(0, null, code, reason);
	}
}
