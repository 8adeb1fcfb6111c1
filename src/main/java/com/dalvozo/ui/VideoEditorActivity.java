/*
 * Shows the chosen video path. On Send it may first copy the file into MOVIE_DIR_PATH under the
 * same file name, then posts a file URI of the copy or the original under 50011 and closes. If
 * copying or building the URI fails, the screen stays open with an upload-failed toast so the user
 * can press Send again.
 */
package com.dalvozo.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Confirms the video to send (extra videoPath); with needCopy 1 it is first copied to the app's
 * video folder. Send hands its path to the open chat room (50011).
 */
public class VideoEditorActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		setActionBarTitle(getString(R.string.choose_video));
		actionbar.setDisplayHomeAsUpEnabled(true);
		final String path = getIntent().getStringExtra("videoPath");
		// Only the value 1 turns copying on; a missing extra reads as 0.
		final boolean needCopy = getIntent().getIntExtra("needCopy", 0) == 1;
		((TextView) findViewById(R.id.txtInfo)).setText(getString(R.string.video_selected, path));
		TextView send = (TextView) findViewById(R.id.btnAction);
		send.setText(R.string.send);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String sent = path;
					if (needCopy) {
						// Keeps the source name, so /sdcard/DCIM/v.mp4 becomes v.mp4 inside
						// MOVIE_DIR_PATH, replacing any file of that name already there.
						File copy = new File(GlobalConstrants.MOVIE_DIR_PATH, new File(path).getName());
						FileUtils.copyFile(new File(path), copy);
						sent = copy.getPath();
					}
					NotificationCenter.getInstance().postNotificationName(50011, Uri.fromFile(new File(sent)).toString());
					// finish sits inside the try, so it runs only after the post has gone out.
					finish();
				} catch (Exception e) {
					GlobalFunc.showToast(VideoEditorActivity.this, R.string.error_failed_to_upload, false);
				}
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
