/*
 * On creation, takes the last call in the service's list, registers as a listener and shows the
 * number and state. When the call is connected, showState records the time and starts tick, which
 * reposts itself every second to redraw the elapsed time. Status events for the call run showState
 * again; its removal stops the tick and closes the screen. onDestroy stops the tick and
 * unregisters.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.IAmsipServiceListener;
import com.dalvozo.R;

import java.util.List;

/**
 * The call in progress: the number, its state and, once connected, its duration, with Hang up.
 * It closes when the call ends.
 */
public class CallingProcessActivity extends BaseActivity implements IAmsipServiceListener {

	private AmsipCall call;
	private TextView txtState;
	private TextView txtDuration;
	/**
	 * Reset each time showState sees CONNECTED, and the duration counts from that moment.
	 */
	private long connectedAt;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		public void run() {
			// Elapsed seconds are formatted as minutes and seconds: 75000 ms since the connection
			// gives 75 s, shown as "01:15".
			txtDuration.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedAt) / 1000));
			handler.postDelayed(this, 1000);
		}
	};

	/** The number of a call's remote address, e.g. 99112233 of &lt;sip:99112233@domain&gt;. */
	static String number(AmsipCall call) {
		// Strips a leading "<", an optional "sip:" and everything from "@" on. A URI without "@"
		// keeps its trailing ">", so "<sip:123>" becomes "123>".
		return call.mRemoteUri.replaceAll("^<?(sip:)?|@.*$", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calling_process_activity);
		setActionBarTitle(getString(R.string.title_call));
		List<AmsipCall> calls = AmsipService.getService() == null ? null : AmsipService.getService().getCalls();
		// With no service or no calls there is nothing to show, so the screen closes before any
		// listener is added.
		if (calls == null || calls.isEmpty()) {
			finish();
			return;
		}
		// The call added last is the one this screen follows.
		call = calls.get(calls.size() - 1);
		AmsipService.getService().addListener(this);
		((TextView) findViewById(R.id.txtNumber)).setText(number(call));
		txtState = (TextView) findViewById(R.id.txtState);
		txtDuration = (TextView) findViewById(R.id.txtDuration);
		showState();
		findViewById(R.id.btnHangup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only asks the engine to hang up; the screen closes when the service reports the
				// removal.
				AmsipService.getService().terminateCall(call.cid, 603);
			}
		});
	}

	private void showState() {
		// A connected call starts the timer from now; any other state shows "calling" and leaves
		// the timer as it is.
		if (call.mState == AmsipCall.STATE_CONNECTED) {
			txtState.setText(R.string.call_connected);
			connectedAt = System.currentTimeMillis();
			handler.post(tick);
		} else {
			txtState.setText(R.string.call_calling);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the repost loop so that tick no longer runs after the activity is gone.
		handler.removeCallbacks(tick);
		if (AmsipService.getService() != null)
			AmsipService.getService().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onNewAmsipCallEvent(AmsipCall c) {
	}

	@Override
	public void onStatusAmsipCallEvent(final AmsipCall c) {
		// Events for other calls are ignored, and the redraw is posted to the UI thread.
		if (c == call)
			runOnUiThread(new Runnable() {
				public void run() {
					showState();
				}
			});
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall c) {
		if (c == call)
			runOnUiThread(new Runnable() {
				public void run() {
					// Ticking stops at once rather than waiting for onDestroy.
					handler.removeCallbacks(tick);
					finish();
				}
			});
	}

	@Override
	public void onRegistrationEvent(int rid, String remoteUri, int code, String reason) {
	}
}
