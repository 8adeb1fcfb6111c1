/*
 * Runs one chat screen. bindChat loads the contact's row, and a cursor of its messages, into a
 * CursorAdapter of MessageView rows. Every change (send, delete, edit, service reconnect) re-runs
 * that query through requeryCursor, which does nothing before bindChat. Messages go out through
 * the chat session that ImApp's connection for the chat's provider holds for the remote address.
 * The composer sends throttled typing notices once setEnableNotifyTyping gives an address, and
 * holding the voice button records AMR audio that ChatRoomActivity then sends.
 */
package com.dalvozo.views;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IChatSession;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.app.im.service.ImConnectionAdapter;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.util.EncDecDes;
import com.dalvozo.util.sticker.Emoji;
import com.dalvozo.util.sticker.EmojiManager;
import com.dalvozo.util.sticker.EmojiPagerAdapter;
import com.dalvozo.util.sticker.EmojiTabAdapter;

import java.io.File;

/**
 * The conversation of ChatRoomActivity: the chat's messages as MessageView rows, the composer
 * with Send, the attachment panel, the sticker panel, the voice recorder (hold the voice button)
 * and the typing line. Its children are declared in chat_room_activity.
 */
public class ChatView extends LinearLayout {

	/** Records a voice message to a file. */
	public class Recorder {
		/**
		 * Released by stopRecording, so each Recorder records only once.
		 */
		private final MediaRecorder recorder = new MediaRecorder();
		final File file;

		Recorder() throws Exception {
			// The name is the digest of the current time plus .amr, so it keeps the .amr extension
			// and each press gets its own file.
			file = new File(GlobalConstrants.AUDIO_DIR_PATH, EncDecDes.getInstance().generateFileName(System.currentTimeMillis() + ".amr"));
			file.getParentFile().mkdirs();
			// MediaRecorder needs this order (source, format, encoder, output file, prepare,
			// start); recording is under way as soon as the constructor returns.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
		}

		public void stopRecording() {
			try {
				// stop throws when nothing valid was recorded, as with a very short press; the
				// file is then deleted, so its length reads 0 and it is not sent.
				recorder.stop();
			} catch (RuntimeException e) {
				file.delete();
			}
			recorder.release();
		}
	}

	/**
	 * Set by bindChat from the contact row, and used as the address when looking up the chat
	 * session.
	 */
	public String mRemoteAddress;
	public String mRemoteNickname;
	/**
	 * The packet id returned by the last successful send; a failed send leaves the previous value.
	 */
	public String last_packet_id;
	/**
	 * Non-null only while the voice button is held and recording.
	 */
	public Recorder recorder;
	public final Handler mRecordingHandler = new Handler();

	/**
	 * All three ids stay -1 until bindChat reads the contact; providerId picks the IM connection.
	 */
	private long chatId = -1;
	private long providerId = -1;
	private long accountId = -1;
	private boolean groupChat;
	/**
	 * Null turns typing notices off.
	 */
	private String typingAddress;
	/**
	 * Time of the last typing notice sent, used for the three-second throttle.
	 */
	private long lastTypingSent;
	private ListView historyList;
	private EditText composeText;
	private TextView txtTyping;
	private View attachPanel;
	private View emojiPanel;
	private MessageAdapter adapter;
	/**
	 * Posted by showNotifyTyping to hide the typing line once no notice has arrived for four
	 * seconds.
	 */
	private final Runnable hideTyping = new Runnable() {
		public void run() {
			txtTyping.setVisibility(GONE);
		}
	};

	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	private ChatRoomActivity activity() {
		return (ChatRoomActivity) getContext();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so they are looked up here rather than in the
		// constructor.
		historyList = (ListView) findViewById(R.id.historyList);
		composeText = (EditText) findViewById(R.id.composeText);
		txtTyping = (TextView) findViewById(R.id.txtTyping);
		attachPanel = findViewById(R.id.attachPanel);
		emojiPanel = findViewById(R.id.emojiPanel);
		findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so text of only whitespace is not sent; the composer is cleared even
				// when no session was found.
				String text = composeText.getText().toString().trim();
				if (text.length() > 0) {
					sendMessage(text);
					composeText.setText("");
				}
			}
		});
		findViewById(R.id.btnAttach).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening one panel closes the other.
				emojiPanel.setVisibility(GONE);
				showPanel(attachPanel.getVisibility() != VISIBLE);
			}
		});
		findViewById(R.id.btnSticker).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPanel(false);
				// The sticker panel is rebuilt each time it opens, so the pack list is read fresh.
				if (emojiPanel.getVisibility() != VISIBLE)
					initEmojiWidget();
				emojiPanel.setVisibility(emojiPanel.getVisibility() == VISIBLE ? GONE : VISIBLE);
			}
		});
		composeText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// lastTypingSent starts at 0, so the first keystroke always sends. With keys at t,
				// t+1 s and t+3.5 s, notices go out at t and t+3.5 s; deleting down to empty sends
				// none.
				if (typingAddress != null && s.length() > 0 && System.currentTimeMillis() - lastTypingSent > 3000) {
					lastTypingSent = System.currentTimeMillis();
					ImConnectionAdapter conn = connection();
					if (conn != null)
						conn.sendTyping(typingAddress);
				}
			}
		});
		findViewById(R.id.btnVoiceMsg).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A press starts a Recorder; if recording cannot start, a toast is shown and the
				// release does nothing.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						recorder = new Recorder();
					} catch (Exception e) {
						recorder = null;
						GlobalFunc.showToast(getContext(), R.string.error_failed_to_upload, false);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP && recorder != null) {
					// recorder is cleared before stopping, so a repeated release cannot stop the
					// same recorder twice.
					Recorder done = recorder;
					recorder = null;
					done.stopRecording();
					// An empty or deleted file, as left by a too-short press, is not sent.
					if (done.file.length() > 0)
						activity().sendVoiceMsg(Uri.fromFile(done.file));
					showPanel(false);
				}
				// Returning false leaves the event to the button's own handling.
				return false;
			}
		});
	}

	private ImConnectionAdapter connection() {
		// Cast to ImConnectionAdapter for sendTyping; the caller checks for null.
		return (ImConnectionAdapter) ImApp.getInstance().getConnection(providerId);
	}

	/** Shows the chat whose id (its contact's) is chatId. */
	public void bindChat(long chatId, int isPlusFriend) {
		this.chatId = chatId;
		Cursor c = getContext().getContentResolver().query(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, chatId),
				new String[] { "username", "nickname", "provider", "account", "groupchat" }, null, null, null);
		try {
			// When no contact row is found, the address, nickname, provider, account and group
			// flag keep their earlier values.
			if (c != null && c.moveToFirst()) {
				mRemoteAddress = c.getString(0);
				mRemoteNickname = c.getString(1);
				providerId = c.getLong(2);
				accountId = c.getLong(3);
				groupChat = c.getInt(4) == 1;
			}
		} finally {
			if (c != null)
				c.close();
		}
		// A new adapter is made on each bind, and the list starts scrolled to the newest message.
		adapter = new MessageAdapter(getContext(), query());
		historyList.setAdapter(adapter);
		historyList.setSelection(adapter.getCount() - 1);
	}

	private Cursor query() {
		// Ordered by date, then _id, so messages with the same date keep their insertion order.
		// MessageAdapter.bindView reads columns 1 to 8 of this projection by index, so the two
		// must change together.
		return getContext().getContentResolver().query(ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, chatId),
				new String[] { "_id", "nickname", "body", "date", "type", "is_delivered", "packet_id", "mime_type", "thumb" },
				null, null, "date, _id");
	}

	public boolean isGroupChat() {
		return groupChat;
	}

	public long getChatId() {
		return chatId;
	}

	public long getProviderId() {
		return providerId;
	}

	public long getAccountId() {
		return accountId;
	}

	public IChatSession getChatSession() throws RemoteException {
		IImConnection conn = ImApp.getInstance().getConnection(providerId);
		// Null when the provider has no connection; the session is looked up by the remote
		// address.
		return conn == null ? null : conn.getChatSessionManager().getChatSession(mRemoteAddress);
	}

	/** Sends a text, a sticker "(sti_...)" or a location "location(...)" message. */
	public void sendMessage(String text) {
		try {
			IChatSession session = getChatSession();
			if (session == null) {
				GlobalFunc.showToast(getContext(), R.string.error_cant_get_session, false);
				return;
			}
			last_packet_id = session.sendMessage(text);
		} catch (RemoteException e) {
			GlobalFunc.showToast(getContext(), R.string.cant_connect_to_server, false);
		}
		// Also runs after a remote failure; only a missing session returns early.
		requeryCursor(1);
		// Sends the broadcast_update_widget broadcast after each send attempt.
		updateChatList();
	}

	/** The second argument, a message being answered, is unused: no caller passes one. */
	public void sendMessage(String text, Object replyTo) {
		sendMessage(text);
	}

	public void onServiceConnected() {
		requeryCursor(0);
	}

	/** Reads the messages again; newCount &gt; 0 means new ones were added, so it scrolls to them. */
	public void requeryCursor(int newCount) {
		if (adapter == null)
			return;
		// changeCursor closes the old cursor; the new query runs on the calling thread.
		adapter.changeCursor(query());
		if (newCount > 0)
			setFocusHistoryView(0);
	}

	/** Scrolls to the message offset rows above the last one. */
	public void setFocusHistoryView(int offset) {
		// With 10 rows and offset 3, row 6 is selected; offsets past the top clamp to row 0.
		if (adapter != null)
			historyList.setSelection(Math.max(0, adapter.getCount() - 1 - offset));
	}

	public void updateChatList() {
		getContext().sendBroadcast(new Intent("broadcast_update_widget"));
	}

	public void updateChat() {
		requeryCursor(0);
	}

	public void showPanel(boolean show) {
		attachPanel.setVisibility(show ? VISIBLE : GONE);
	}

	public void copyMessage(String text) {
		((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	public void deleteMessage(String packetId) {
		// Matches on packet_id alone, so every stored row with that id is deleted.
		getContext().getContentResolver().delete(Imps.Messages.CONTENT_URI, "packet_id=?", new String[] { packetId });
		requeryCursor(0);
	}

	/** Puts the message in the composer as a quote, ready to answer. */
	public void quoteMessage(String text) {
		// Replaces whatever was typed, and the cursor goes to the end, after the line break.
		composeText.setText("\u201C" + text + "\u201D\n");
		composeText.setSelection(composeText.getText().length());
	}

	public void editMessage(String packetId, String text) {
		ContentValues values = new ContentValues();
		values.put("body", text);
		// Only outgoing rows change, so an incoming message with the same packet id is left as it
		// is.
		getContext().getContentResolver().update(Imps.Messages.CONTENT_URI, values, "packet_id=? AND type=?",
				new String[] { packetId, String.valueOf(Imps.MESSAGE_OUTGOING) });
		requeryCursor(0);
	}

	/** Sends typing notices to address while the user writes. */
	public void setEnableNotifyTyping(String address) {
		typingAddress = address;
	}

	public void setDisableNotifyTyping() {
		typingAddress = null;
	}

	public void showNotifyTyping(String text) {
		txtTyping.setText(text);
		txtTyping.setVisibility(VISIBLE);
		// Each notice restarts the four-second timer, so notices at 0 s and 3 s keep the line
		// visible until 7 s.
		removeCallbacks(hideTyping);
		postDelayed(hideTyping, 4000);
	}

	public void stopListening() {
		// A null cursor closes the current one but keeps the adapter, so a later requeryCursor
		// fills it again.
		if (adapter != null)
			adapter.changeCursor(null);
		removeCallbacks(hideTyping);
	}

	/** The user has seen the chat: its unread preview goes. */
	public void sendMessagesSeen() {
		ContentValues values = new ContentValues();
		values.putNull("last_unread_message");
		// Updates the chat row for chatId, not the messages themselves.
		getContext().getContentResolver().update(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId), values, null, null);
	}

	/** Fills the sticker panel with the installed packs: a tab per pack, the first pack's stickers shown. */
	public void initEmojiWidget() {
		final EmojiManager manager = EmojiManager.getInstance(getContext());
		// The pack list is reloaded on every call.
		manager.initEmojiList();
		final EmojiTabAdapter tabs = new EmojiTabAdapter(getContext(), 0);
		for (Emoji emoji : manager.getEmojiList())
			tabs.addItem(emoji.category);
		final ViewPager pager = (ViewPager) findViewById(R.id.emojiPager);
		final EmojiPagerAdapter pages = new EmojiPagerAdapter(getContext(), composeText, manager.getEmoji(0));
		pager.setAdapter(pages);
		final GridView tabGrid = (GridView) findViewById(R.id.emojiTabs);
		// One column per pack, and at least one, so an empty pack list still gives a valid column
		// count.
		tabGrid.setNumColumns(Math.max(1, tabs.getCount()));
		tabGrid.setAdapter(tabs);
		// The tabs report themselves disabled, so the grid hands on no item clicks: a tap is read from the touch.
		tabGrid.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The position comes from the touch point, so the tab under the finger is chosen
				// when the finger lifts.
				int position = tabGrid.pointToPosition((int) event.getX(), (int) event.getY());
				if (event.getAction() == MotionEvent.ACTION_UP && position != AdapterView.INVALID_POSITION) {
					tabs.setSelPosition(position);
					pages.setEmoji(manager.getEmoji(position));
					// The pack's pages take the place of the old ones.
					pager.setAdapter(pages);
				}
				// Returning false lets the grid keep its own touch handling.
				return false;
			}
		});
	}

	private class MessageAdapter extends CursorAdapter {

		MessageAdapter(Context context, Cursor cursor) {
			// autoRequery is false, so the list changes only through requeryCursor or
			// changeCursor.
			super(context, cursor, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent; the layout's root must be a MessageView for the cast in
			// bindView.
			return View.inflate(context, R.layout.message_view, null);
		}

		/**
		 * Reads columns 1 to 8 of query's projection by index; column 5 counts as delivered only
		 * when it equals 1.
		 */
		@Override
		public void bindView(View view, Context context, Cursor c) {
			((MessageView) view).bind(activity(), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4),
					c.getInt(5) == 1, c.getString(6), c.getString(7), c.getString(8), mRemoteAddress);
		}
	}
}
