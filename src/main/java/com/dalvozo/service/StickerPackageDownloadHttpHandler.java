/*
 * Holds StatusBarNotifier. It reads per-provider alert settings from the provider settings table
 * and posts one replaceable notification per chat, with the chosen sound, vibration and tap
 * intent.
 */
package com.dalvozo.service;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;

/**
 * Status-bar notices of the app. StatusBarNotifier posts a chat's new messages under
 * chat_notify_start_id + chat id, as the alert settings of the provider ask.
 */
public class StickerPackageDownloadHttpHandler {

	public static class StatusBarNotifier {

		/**
		 * Base of the notification ids: chat 7 posts under 10007, so a newer message of the same
		 * chat replaces that chat's notice.
		 */
		public static final int chat_notify_start_id = 10000;

		/**
		 * Returns the value of the first row for this provider and setting name. It returns
		 * defValue when there is no row or no cursor, and closes the cursor on every path.
		 */
		private static String setting(ContentResolver cr, long providerId, String name, String defValue) {
			Cursor c = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] { "value" }, "provider=? AND name=?",
					new String[] { String.valueOf(providerId), name }, null);
			try {
				return c != null && c.moveToFirst() ? c.getString(0) : defValue;
			} finally {
				if (c != null)
					c.close();
			}
		}

		/** A new message of the chat; nothing when the user turned notices off. */
		public static void notifyChat(Context context, long providerId, long chatId, String from, String text, Intent open) {
			ContentResolver cr = context.getContentResolver();
			// Only a stored "false" silences the chat; a missing row counts as "true".
			if ("false".equals(setting(cr, providerId, Imps.ProviderSettings.ENABLE_NOTIFICATION, "true")))
				return;
			// Without a stored ringtone, the system's default notification sound is used. A stored
			// empty string means no sound, because the length check below then skips setSound.
			String ringtone = setting(cr, providerId, Imps.ProviderSettings.RINGTONE,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.action_bar_logo_icon)
					.setContentTitle(from).setContentText(text).setAutoCancel(true)
					.setContentIntent(android.app.PendingIntent.getActivity(context, (int) chatId, open, 0));
			if (ringtone.length() > 0)
				builder.setSound(Uri.parse(ringtone));
			// Vibration happens when the stored value is "true" or missing. The pattern waits 0
			// ms, then vibrates for 300 ms.
			if ("true".equals(setting(cr, providerId, Imps.ProviderSettings.VIBRATE, "true")))
				builder.setVibrate(new long[] { 0, 300 });
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(chat_notify_start_id + (int) chatId,
					builder.build());
		}
	}
}
