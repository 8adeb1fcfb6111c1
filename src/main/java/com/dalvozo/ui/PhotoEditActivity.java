/*
 * Shows how many photos arrived in the selectedPhotos extra. On Send it turns any plain file paths
 * into file URIs and posts the whole list to NotificationCenter under 50009; the screen closes
 * either way.
 */
package com.dalvozo.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.app.NotificationCenter;

import java.io.File;
import java.util.ArrayList;

/** Confirms the photos to send (extra selectedPhotos); Send hands them to the open chat room (50009). */
public class PhotoEditActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.choose_photo));
		actionbar.setDisplayHomeAsUpEnabled(true);
		final ArrayList<String> photos = getIntent().getStringArrayListExtra("selectedPhotos");
		((TextView) findViewById(R.id.txtInfo)).setText(getString(R.string.photos_selected, photos == null ? 0 : photos.size()));
		TextView send = (TextView) findViewById(R.id.btnAction);
		send.setText(R.string.send);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is posted for a null or empty list, but Send still closes the screen.
				if (photos != null && !photos.isEmpty()) {
					// The camera hands on a plain path, the picker a URI: the room reads URIs.
					for (int i = 0; i < photos.size(); i++)
						if (photos.get(i).startsWith("/"))
							photos.set(i, Uri.fromFile(new File(photos.get(i))).toString());
					NotificationCenter.getInstance().postNotificationName(50009, photos);
				}
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
