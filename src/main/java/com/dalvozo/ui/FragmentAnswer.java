/*
 * Shows the incoming-call glow pad and registers itself as its listener. Answer and decline are
 * forwarded to the host activity, which must be an ActivityPopup or the casts throw.
 */
package com.dalvozo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvozo.R;

public class FragmentAnswer extends Fragment implements GlowPadWrapper.AnswerListener 
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
        View view = inflater.inflate(R.layout.answer_fragment, container, false);  
        GlowPadWrapper gpw = (GlowPadWrapper) view.findViewById(R.id.glow_pad_view);
        gpw.setAnswerListener(this);
        return view;
	}
	@Override
	public void onAnswer() 
	{
		ActivityPopup ap = (ActivityPopup) getActivity();
		ap.AnswerCall();	
	}
	
	@Override
	public void onDecline() 
	{
		// SIP 486 Busy Here
		((ActivityPopup) getActivity()).TerminateCall(486);
	}

	@Override
	public void onText() 
	{
		
	}
}
