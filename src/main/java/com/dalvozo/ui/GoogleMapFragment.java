/*
 * Wraps the map fragment's view in a TouchableWrapper so a supplied listener sees touches on the
 * map. setActivity and setTouchListener must be called before onCreateView, which reads both.
 * getView still returns the inner map view rather than the wrapper.
 */
package com.dalvozo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.dalvozo.util.TouchableWrapper;

public class GoogleMapFragment extends SupportMapFragment {

    private MapActivity activity;
    private View mOriginalContentView;
    private TouchableWrapper mTouchView;
	private TouchableWrapper.OnTouchListener touchListener;

    public void setActivity(MapActivity act) {
        this.activity=act;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
    	this.touchListener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(activity);
        mTouchView.addView(mOriginalContentView);
        mTouchView.setTouchListener(this.touchListener);
        return mTouchView;
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }
}
