/*
 * Reuses the friend-search screen, disables the search box to show a prompt, and listens to the
 * accelerometer only while the screen is in front. Each reading becomes a multiple of earth
 * gravity. A reading of at least 2.5 g that comes at least two seconds after the last accepted one
 * calls the inherited find in "Shake" mode with the last known location.
 */
package com.dalvozo.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalvozo.R;

/** Shake the phone: the chat server lists the users who shook theirs at the same time. */
public class ShakeActivity extends FriendFindByIdOrNameActivity implements SensorEventListener {

	/**
	 * The threshold is in multiples of earth gravity, not in m/s².
	 */
	private static final float SHAKE_GRAVITY = 2.5f;
	private SensorManager sensors;
	/**
	 * Time of the last accepted shake in milliseconds; it starts at 0, so the first strong reading
	 * always passes.
	 */
	private long lastShake;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.shake));
		EditText prompt = (EditText) findViewById(R.id.edtSearch);
		prompt.setEnabled(false);
		prompt.setText(R.string.shake_prompt);
		findViewById(R.id.btnSearch).setVisibility(View.GONE);
		sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer gets no listener and the screen only shows the prompt.
		if (accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {
		// Unregistering in onPause stops sensor callbacks while another screen is on top; onResume
		// registers again.
		sensors.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// At rest the magnitude is about 9.81, giving g of about 1; a jolt of 30 m/s² gives about
		// 3.06, which passes the 2.5 threshold.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (g < SHAKE_GRAVITY || System.currentTimeMillis() - lastShake < 2000)
			return;
		lastShake = System.currentTimeMillis();
		Location location = mApp.getLastLocation();
		// Without a location fix, both coordinates are passed as null.
		find("Shake", "", location == null ? null : String.valueOf(location.getLatitude()),
				location == null ? null : String.valueOf(location.getLongitude()));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
