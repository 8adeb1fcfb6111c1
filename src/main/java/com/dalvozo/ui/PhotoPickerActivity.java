/*
 * Opens the system chooser for images with multiple selection allowed, collects every returned URI
 * as a string and posts them under 50009 before closing. The activity has no layout of its own.
 */
package com.dalvozo.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import com.dalvozo.app.NotificationCenter;

import java.util.ArrayList;

/** Picks photos from the phone's gallery and hands their URIs to the open chat room (50009). */
public class PhotoPickerActivity extends Activity {

	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the chooser only on first creation: after a recreation the chooser launched
		// earlier still delivers its result, so starting it again would open a second one.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(Intent.createChooser(pick, null), PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK && resultCode == RESULT_OK && data != null) {
			ArrayList<String> uris = new ArrayList<String>();
			ClipData clip = data.getClipData();
			// Multiple picks arrive as ClipData, while a single pick may arrive only through
			// getData, so both are read and ClipData comes first.
			if (clip != null)
				for (int i = 0; i < clip.getItemCount(); i++)
					uris.add(clip.getItemAt(i).getUri().toString());
			else if (data.getData() != null)
				uris.add(data.getData().toString());
			if (!uris.isEmpty())
				NotificationCenter.getInstance().postNotificationName(50009, uris);
		}
		// Finishes on cancel, failure and success alike.
		finish();
	}
}
