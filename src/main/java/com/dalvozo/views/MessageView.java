package com.dalvozo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.util.StickerBitmapBackgroundLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row of the conversation: a text, a sticker "(sti_&lt;category&gt;_&lt;n&gt;)", a location
 * "location(lat,lng:country_locality^feature)", or a file (image, voice, video...) whose body is
 * "uploading_&lt;path&gt;" while it is sent. A long press offers copy, delete, quote and edit.
 */
public class MessageView extends LinearLayout {

	public static StickerBitmapBackgroundLoader mStickerBitmapBackgroundLoader;
	public static StickerBitmapBackgroundLoader mSampleImageBackgroundLoader;
	public static MediaPlayer mVoicePlayer;
	public static String mPlayingVoicePacketId;

	public static final String UPLOADING = "uploading_";
	private static final Pattern STICKER = Pattern.compile("^\\(sti_(.+)_(\\d+)\\)$");
	private static final Pattern LOCATION = Pattern.compile("^location\\(([-\\d.]+),([-\\d.]+):(.*)_(.*)\\^(.*)\\)$");

	private static final Handler progressHandler = new Handler(Looper.getMainLooper());
	private static final Runnable progressTick = new Runnable() {
		public void run() {
			NotificationCenter.getInstance().postNotificationName(50010);
			progressHandler.postDelayed(this, 1000);
		}
	};

	/** Redraws the open chat every second, so uploads and downloads show their progress. */
	public static void startUpDownProgressThread() {
		progressHandler.removeCallbacks(progressTick);
		progressHandler.postDelayed(progressTick, 1000);
	}

	public static void stopUpDownProgressThread() {
		progressHandler.removeCallbacks(progressTick);
	}

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows one Messages row; remoteAddress is the chat's, for downloads. */
	public void bind(final ChatRoomActivity activity, final String nickname, final String body, long date, int type,
			boolean delivered, final String packetId, final String mime, final String thumb, final String remoteAddress) {
		final boolean outgoing = type == Imps.MESSAGE_OUTGOING;
		setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
		TextView sender = (TextView) findViewById(R.id.txtSender);
		sender.setVisibility(outgoing || nickname == null ? GONE : VISIBLE);
		sender.setText(nickname == null ? "" : nickname.replaceAll("@.*$", ""));
		findViewById(R.id.bubble).setBackgroundColor(outgoing ? 0xFFC8E6C9 : 0xFFFFFFFF);
		final TextView text = (TextView) findViewById(R.id.txtBody);
		final ImageView image = (ImageView) findViewById(R.id.imgContent);
		image.setVisibility(GONE);
		image.setImageDrawable(null);
		text.setVisibility(VISIBLE);
		String status = DateFormat.format(GlobalConstrants.TIME_ONLY_FORMAT, date).toString();
		if (outgoing)
			status += " " + getContext().getString(delivered ? R.string.message_sent : R.string.message_sending);
		setOnClickListener(null);

		String content = body == null ? "" : body;
		Matcher sticker = STICKER.matcher(content);
		Matcher location = LOCATION.matcher(content);
		if (sticker.matches()) {
			File file = new File(GlobalConstrants.STICKER_DIR_PATH + sticker.group(1), sticker.group(2) + ".png");
			text.setVisibility(GONE);
			image.setVisibility(VISIBLE);
			if (file.exists()) {
				if (mStickerBitmapBackgroundLoader == null)
					mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(getContext());
				mStickerBitmapBackgroundLoader.loadEmojiTabBitmap(file.getPath(), image, null);
			} else {
				text.setVisibility(VISIBLE);
				text.setText(R.string.sticker);
				activity.handleStickerDownload(sticker.group(1), sticker.group(2));
			}
		} else if (location.matches()) {
			text.setText(getContext().getString(R.string.location_message, location.group(3), location.group(4), location.group(5),
					location.group(1), location.group(2)));
		} else if (mime != null && mime.length() > 0) {
			final boolean uploading = content.startsWith(UPLOADING);
			final String path = uploading ? content.substring(UPLOADING.length()) : content;
			final boolean local = new File(path.replaceFirst("^file:", "")).exists() && !path.startsWith("file:");
			if (uploading)
				status += " " + getContext().getString(R.string.message_uploading);
			if (mime.startsWith("image") && (thumb != null || local)) {
				image.setVisibility(VISIBLE);
				if (mSampleImageBackgroundLoader == null)
					mSampleImageBackgroundLoader = new StickerBitmapBackgroundLoader(getContext());
				mSampleImageBackgroundLoader.loadEmojiTabBitmap(thumb != null ? thumb : path, image, null);
			}
			text.setText(mime.startsWith("image") ? R.string.message_photo : mime.startsWith("audio") ? R.string.message_voice
					: mime.startsWith("video") ? R.string.message_video : R.string.message_file);
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (uploading)
						return;
					if (!local) {
						activity.handleDownload(packetId, path, mime, remoteAddress, nickname, thumb);
					} else if (mime.startsWith("audio")) {
						playVoice(packetId, path);
					}
				}
			});
		} else {
			text.setText(content);
		}
		((TextView) findViewById(R.id.txtStatus)).setText(status);

		final boolean editable = outgoing && (mime == null || mime.length() == 0) && !sticker.matches();
		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final List<String> actions = new ArrayList<String>();
				actions.add(getContext().getString(R.string.message_copy));
				actions.add(getContext().getString(R.string.delete));
				actions.add(getContext().getString(R.string.message_quote));
				if (editable)
					actions.add(getContext().getString(R.string.menu_edit));
				new AlertDialog.Builder(getContext()).setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							activity.copyMessage(body);
						else if (which == 1)
							activity.deleteMessage(packetId);
						else if (which == 2)
							activity.quoteMessage(body);
						else
							activity.editMessage(packetId, body);
					}
				}).show();
				return true;
			}
		});
	}

	private static void playVoice(String packetId, String path) {
		try {
			if (mVoicePlayer != null) {
				mVoicePlayer.release();
				mVoicePlayer = null;
			}
			if (packetId.equals(mPlayingVoicePacketId)) {
				mPlayingVoicePacketId = null;
				return;
			}
			mVoicePlayer = new MediaPlayer();
			mVoicePlayer.setDataSource(path);
			mVoicePlayer.prepare();
			mVoicePlayer.start();
			mPlayingVoicePacketId = packetId;
		} catch (Exception e) {
			mPlayingVoicePacketId = null;
		}
	}
}
