/*
 * On creation, picks the service's incoming call that is not yet connected and registers as a
 * service listener. It then shows the caller's number and adds FragmentAnswer once. AnswerCall and
 * TerminateCall act on that call through the service and close the screen; a removal event for the
 * call closes it too.
 */
package com.dalvozo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.IAmsipServiceListener;
import com.dalvozo.R;

/**
 * The incoming-call screen: the caller and FragmentAnswer's pad. Answering goes on to the call
 * screen; declining, or the caller hanging up, closes it.
 */
public class ActivityPopup extends Activity implements IAmsipServiceListener {

	private AmsipCall call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the ringing screen appear over the lock screen and wakes the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		AmsipService service = AmsipService.getService();
		// With no service the loop sees an empty list. When several calls qualify, the last one in
		// the list wins.
		for (AmsipCall c : service == null ? new java.util.ArrayList<AmsipCall>() : service.getCalls())
			if (c.isIncomingCall() && c.mState != AmsipCall.STATE_CONNECTED)
				call = c;
		// Without an unanswered incoming call there is nothing to show. Returning here also
		// guarantees that service is non-null below, since a null service yields no call.
		if (call == null) {
			finish();
			return;
		}
		service.addListener(this);
		setContentView(R.layout.activity_popup);
		((TextView) findViewById(R.id.txtCaller)).setText(CallingProcessActivity.number(call));
		// Added only on first creation; after recreation the fragment manager restores the pad,
		// and adding it again would stack a second one.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.answerContainer, new FragmentAnswer()).commit();
	}

	@Override
	protected void onDestroy() {
		// The service may already be stopped, and then there is nothing to unregister from.
		if (AmsipService.getService() != null)
			AmsipService.getService().removeListener(this);
		super.onDestroy();
	}

	public void AnswerCall() {
		AmsipService.getService().answerCall(call.cid);
		// CallingProcessActivity picks its call from the service's call list on its own, so only
		// the origin is passed.
		startActivity(new Intent(this, CallingProcessActivity.class).putExtra("call_from", "answer"));
		finish();
	}

	public void TerminateCall(int code) {
		AmsipService.getService().terminateCall(call.cid, code);
		finish();
	}

	@Override
	public void onNewAmsipCallEvent(AmsipCall c) {
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall c) {
		// Events may arrive off the UI thread, so finish is posted to it. Removals of other calls
		// are ignored.
		if (c == call)
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
	}

	@Override
	public void onStatusAmsipCallEvent(AmsipCall c) {
	}

	@Override
	public void onRegistrationEvent(int rid, String remoteUri, int code, String reason) {
	}
}
