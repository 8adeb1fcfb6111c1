/*
 * Shows the contact placed in the static field by the caller. It refreshes the status and
 * subscription type from the contacts table and offers chat or a friend request. The stored
 * subscription type decides whether the add button shows. Chat asks the connection's chat session
 * manager for the session by address and opens the room with its id. A friend request passes the
 * contact and provider id to SubscriptionInputMessageActivity through that activity's static
 * fields.
 */
package com.dalvozo.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.views.CircularImageView;

/**
 * A user's profile (the static contact): name, status and photo; Chat opens the one-to-one room,
 * Add friend (for someone who isn't one) asks for a greeting.
 */
public class FriendProfileActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set by the caller before starting this activity. It stays set after the activity closes, and
	 * a null value closes the screen at once.
	 */
	public static Contact contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_profile_activity);
		actionbar.setDisplayHomeAsUpEnabled(true);
		if (contact == null) {
			finish();
			return;
		}
		String address = contact.getAddress().getAddress();
		setActionBarTitle(contact.getName());
		((TextView) findViewById(R.id.txtName)).setText(contact.getName());
		// Only the first row matching the address is read. With no row, the status keeps the
		// layout's text and sub_type keeps the contact's current value.
		Cursor c = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "statusMessage", "subscriptionType" },
				"username=?", new String[] { address }, null);
		if (c.moveToFirst()) {
			((TextView) findViewById(R.id.txtStatus)).setText(c.getString(0));
			// Written back into the shared contact, so later readers of the static field see the
			// stored type.
			contact.sub_type = c.getInt(1);
		}
		c.close();
		// The address is the image loader's key for the avatar.
		ImageLoader.getInstance().displayImage(address, (CircularImageView) findViewById(R.id.imgPhoto), mApp.avatar_imageloader_options);
		findViewById(R.id.btnChat).setOnClickListener(this);
		View add = findViewById(R.id.btnAddFriend);
		// Only a mutual subscription hides the add button.
		add.setVisibility(contact.sub_type == Imps.SUBSCRIPTION_BOTH ? View.GONE : View.VISIBLE);
		add.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		long providerId = mPref.getLong(GlobalConstrants.store_picaProviderId, -1);
		if (v.getId() == R.id.btnAddFriend) {
			SubscriptionInputMessageActivity.contact = contact;
			SubscriptionInputMessageActivity.mProviderId = providerId;
			startActivity(new Intent(this, SubscriptionInputMessageActivity.class));
			return;
		}
		// A failure getting the connection, manager or session ends in the toast, and no room
		// opens.
		try {
			String address = contact.getAddress().getAddress();
			long chatId = mApp.getConnection(providerId).getChatSessionManager().getChatSession(address).getId();
			Intent i = new Intent(this, ChatRoomActivity.class);
			i.putExtra("chatContactId", chatId);
			i.putExtra("contactName", address);
			i.putExtra("nickname", contact.getName());
			i.putExtra("providerId", providerId);
			startActivity(i);
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.error_cant_get_session, false);
		}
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
