/*
 * Runs one chat room screen: it binds a ChatView to the chat id passed in the intent, builds a
 * side drawer listing room members, and wires attachment buttons, call and SMS menu items,
 * block/add-friend controls and confirmation dialogs. onCreate reads the intent, calls bindChat
 * before initLayout (which asks ChatView whether the room is a group), then loads the member list
 * off the main thread into mGroupMemberList, which the drawer adapter and the NotificationCenter
 * handlers share. Attachments from pickers, the camera and other screens all end in handleUpload,
 * which resolves a local file, inserts a placeholder message row and passes it to
 * ChatManager.sendFile. onDestroy must undo every observer, receiver and broadcast registration
 * made in onCreate.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldanix.amsip.IAmsipService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.SimpleAlertHandler;
import com.dalvozo.app.im.IChatSession;
import com.dalvozo.app.im.IChatSessionManager;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.manager.ChatManager;
import com.dalvozo.service.StickerPackageDownloadHttpHandler;
import com.dalvozo.ui.itemstore.ItemStoreActivity;
import com.dalvozo.ui.plusfriend.PlusFriendHomeActivity;
import com.dalvozo.ui.plusfriend.datamodel.PlusFriendItem;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.util.ChatRoomMediaUtil;
import com.dalvozo.util.ChatRoomMemberListAdapter;
import com.dalvozo.util.EncDecDes;
import com.dalvozo.util.SipWebAPIUtility;
import com.dalvozo.util.SystemServices;
import com.dalvozo.util.datamodel.ChatRoomMemberItem;
import com.dalvozo.views.ChatView;
import com.dalvozo.views.CircularImageView;
import com.dalvozo.views.MessageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every button it wires, and as the NotificationCenter
 * delegate for the observer ids registered in onCreate.
 */
public class ChatRoomActivity extends BaseActivity implements View.OnClickListener, NotificationCenter.NotificationCenterDelegate
{
    /* Constant */
	public static final int CHAT_MEMBER_LOADER_ID = 4567;
	
    /**
     * Request codes passed to startActivityForResult; onActivityResult picks its branch by
     * comparing against these, so the handled ones must stay distinct from each other and from
     * GET_LOCATION.
     */
    public final static int REQUEST_CODE_PHOTO_ALBUM = 51;  
    public final static int REQUEST_CODE_PHOTO_CAMERA = 52;   
    public final static int REQUEST_CODE_MOVIE_ALBUM = 53; 
    public final static int REQUEST_CODE_SNAP_MOVIE = 56;
    public final static int REQUEST_PICK_CONTACTS = 57;
    public final static int REQUEST_STICKER_PAGE = 58;
    public final static int REQUEST_EDIT_MESSAGE = 59;
    
	/**
	 * Request code for MapActivity; its result becomes a location(...) text message.
	 */
	private final int GET_LOCATION = 90;
	/**
	 * Modes for showConfirmDialog; they share no branch with the ERROR_ values, so
	 * CONFIRM_INSTALL_SNAPMOVIE and ERROR_FILE_SIZE_TOO_LARGE may both equal 2.
	 */
	private final int CONFIRM_CLEAR_HISTORY = 0;
	private final int CONFIRM_LEAVE = 1;
	private final int CONFIRM_INSTALL_SNAPMOVIE = 2;
	/**
	 * Codes understood only by showErrorDialog.
	 */
	private final int ERROR_FILE_SIZE_TOO_LARGE = 2;
	private final int ERROR_FILE_TYPE_WRONG = 3;
	
    /* Private member */
	Activity mActivity;
	/**
	 * File URI the camera writes into; kept across recreation by onSaveInstanceState so the
	 * REQUEST_CODE_PHOTO_CAMERA result can still find the picture.
	 */
	Uri mLastPhoto;
	
	public ChatView mChatView;
	private View mbtn_leave;
	private View mbtn_clear_history;
	
	/**
	 * Registered for ImApp.EVENT_SERVICE_CONNECTED in onCreate and unregistered with the same
	 * instance in onDestroy.
	 */
	private MyHandler mServiceConnectionHandler;
	
	/**
	 * Static, so it is shared by every instance; it is only assigned inside onSMS.
	 */
	private static SharedPreferences mConfiguration;
	
	IntentFilter intentFilter;
	/**
	 * Mirror of the chat row's notification column: 0 shows the chat_on icon and 1 shows chat_off;
	 * it changes only after a database update reports at least one row.
	 */
	int notification_state = 0;
	/**
	 * 1 between onResume and onPause, 0 after onPause.
	 */
	public int background_state = 1;
	
	/**
	 * Chat row id from the intent (-1 when absent); used for the Chats and GroupMembers URIs and
	 * the notification cleanup in onResume.
	 */
	long chatContactId;
	long providerId;
	public String contactName;
	/**
	 * Set to 1 in onCreate when contactName starts with "pls"; it changes which layout bars, menus
	 * and member loading are used.
	 */
	public int isPlusFriend;
	String nickName;
	
	/* Layout */
	View mTopLayout;
	Button mAddFriendBtn;
	Button mBlockFriendBtn;
	Button mUnblockFriendBtn;
	
	/**
	 * One of the two actions UpdaterBroadcastReceiver is registered for.
	 */
	public static final String BROADCAST_FRIEND_LIST_RELOAD = "com.beldanix.FRIEND_LIST_RELOAD";
	
    UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
    private MainProgress mProgressDlg = null;
	
	View mEditBtn;	
	ImageView mEditImg;
	ImageView mInviteImg;
	View mInviteBtn;	
	TextView mEditText;
	TextView mInviteText;
	ImageView mNotificationBtn;
	View mPlusVisitHomeLayout;
	View mBtnVisitHome;
	
	/**
	 * Broadcast carrying a typing-notice string in the "notify_typing_msg" extra, shown by
	 * ChatView.
	 */
	public static final String BROADCAST_HAS_NOTIFY_TYPING = "HAS_NOTIFY_TYPING";
	
	/**
	 * Filled from the contacts provider in onCreate for plus-friend rooms and handed to
	 * PlusFriendHomeActivity by goPlusHome; stays null when no contact row matches.
	 */
	private PlusFriendItem plusFriendItem;
	
	/* Group member part */
	
	public final static String BROADCAST_CHAT_LIST_UPDATE	= "chatlistupdate";

	/**
	 * Static edit flag for the member drawer, shared across instances; onCreate resets it to false
	 * and doEdit toggles it.
	 */
	public static boolean is_group_member_edit_mode = false;
	
	DrawerLayout drawer;
	View slideView;
	ListView mListViewChatMember;	
	ChatRoomMemberListAdapter mChatRoomMemberListAdapter;
	
	/**
	 * Member rows for the drawer; rebuilt by showMemberList and patched by the 6001 and 6002
	 * notifications, and passed to the adapter with setItems after each change.
	 */
	ArrayList<ChatRoomMemberItem> mGroupMemberList = new ArrayList<ChatRoomMemberItem>();
	/**
	 * Guards showMemberList so at most one load task is running at a time.
	 */
	boolean isMemberListRunning = false;
	
	
	public ChatRoomActivity() 
	{
		super();
	}

	/**
	 * Reads the chat id, contact name, nickname and provider from the intent, then builds the
	 * screen in a fixed order: receivers, plus-friend data, ChatView binding, initLayout, the
	 * member adapter and finally the observers. Everything after setting up the progress dialog
	 * runs only when the activity has an intent, so with no intent ChatView stays unbound and no
	 * receivers are registered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_room_activity);
		
		drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		slideView = findViewById(R.id.slide_layout);

		mActivity = this;
		
		// Created once here and reused by onCallback and SetCallbackHttpHandler; it starts with an
		// empty message and can be cancelled by the user.
		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");
		mProgressDlg.setCancelable(true);
		
		Intent i = getIntent();  
	       
		if (i != null) 
		{
			chatContactId = i.getLongExtra("chatContactId", -1);
			contactName = i.getStringExtra("contactName");
			nickName = i.getStringExtra("nickname");
			
			providerId = i.getLongExtra("providerId", -1);
			
			// Both actions go to one receiver instance, which onDestroy unregisters when it is
			// non-null.
			IntentFilter filter = new IntentFilter(BROADCAST_FRIEND_LIST_RELOAD);
	        filter.addAction(BROADCAST_HAS_NOTIFY_TYPING);
	        updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
	        registerReceiver(updateBroadcaseReceiver, filter);
	        
	        // A "pls" prefix marks a plus-friend room; its profile is read from the contacts
	        // provider by exact username.
	        if(contactName != null && contactName.startsWith("pls")) {
				isPlusFriend = 1;
				String where = "username=?";
				String[] selectionArgs = new String[] { contactName };
				String[] projection = {"username", "nickname", "statusMessage", "follow_count"
						, "cover_image_count", "phone_number", "website"};

				Cursor cursor = null;
				
				try {
					cursor = ImApp.getInstance().getContentResolver().query(
							Imps.Contacts.CONTENT_URI, projection, where, selectionArgs, null);
					
					// Each matching row replaces plusFriendItem, so if more than one row matched,
					// the last one would be kept.
					while (cursor.moveToNext()) {						
						plusFriendItem = new PlusFriendItem();
						
						// Keeps the part before the first '@', e.g. "plsshop@host" gives
						// "plsshop".
						plusFriendItem.userid = cursor.getString(0).split("@")[0];
						plusFriendItem.display_name = cursor.getString(1);
						plusFriendItem.status_message = cursor.getString(2);
						plusFriendItem.follow_count = cursor.getInt(3);
						plusFriendItem.image_count = cursor.getInt(4);
						plusFriendItem.phone_number = cursor.getString(5);
						plusFriendItem.website = cursor.getString(6);
						
						plusFriendItem.isFriend = true;
					}
				}catch(Exception ex){
					ex.printStackTrace();			
				}finally {
					if (cursor != null){
						cursor.close();
					}
				}			
			}
			
		    actionbar.setHomeButtonEnabled(true);
	        actionbar.setDisplayHomeAsUpEnabled(true);

			// Static state can survive from a previous chat room, so it is cleared for each new
			// screen.
			is_group_member_edit_mode = false;
			
			mServiceConnectionHandler = new MyHandler(this);
			mApp.registerForBroadcastEvent(ImApp.EVENT_SERVICE_CONNECTED, mServiceConnectionHandler);			
			
			// bindChat must run before initLayout and the isGroupChat checks below, since they
			// read the bound chat.
			mChatView = (ChatView) findViewById(R.id.chatView);
			mChatView.setSelected(true);		
			mChatView.bindChat(chatContactId, isPlusFriend);
			
			// initLayout looks up mInviteBtn, mInviteImg, mInviteText and mListViewChatMember,
			// which the next lines use.
			initLayout();

			if(mChatView.isGroupChat()) {
				mInviteBtn.setEnabled(true);
			} 
			else {
				
				// A zero-length animation from 0.3 to 0.3 with fillAfter dims the invite icon and
				// label at once and keeps them dimmed, because the button is disabled for
				// one-to-one rooms.
				AlphaAnimation alphaAnim = new AlphaAnimation(0.3f, 0.3f);	
	        	alphaAnim.setDuration(0);
	        	alphaAnim.setFillAfter(true);
	        	mInviteImg.startAnimation(alphaAnim);
	        	mInviteText.startAnimation(alphaAnim);

				mInviteBtn.setEnabled(false);
			}
			
			// The adapter gets the provider and room name so it can act on the room; the list of
			// items comes later from showMemberList.
			mChatRoomMemberListAdapter = new ChatRoomMemberListAdapter(this);
			mChatRoomMemberListAdapter.setRoomInfo(providerId, contactName);			
			mListViewChatMember.setAdapter(mChatRoomMemberListAdapter);
			
			mTopLayout = findViewById(R.id.layoutTop);
			mAddFriendBtn = (Button) findViewById(R.id.btnAddFriend);
			mBlockFriendBtn = (Button) findViewById(R.id.btnBlockFriend);
			mUnblockFriendBtn = (Button) findViewById(R.id.btnUnblockFriend);
			
			mAddFriendBtn.setOnClickListener(this);
			mBlockFriendBtn.setOnClickListener(this);
			mUnblockFriendBtn.setOnClickListener(this);
			
			// Plus-friend rooms skip both the typing-notice setup and the member load, so their
			// drawer list stays empty.
			if(isPlusFriend != 1) {
				// 친구이면 전송증 표시 유무 세팅
				if(contactName != null && !contactName.startsWith("admin")) {
					mChatView.setEnableNotifyTyping(contactName);					
				}
				
				showMemberList();
			}
			
			// message state
			NotificationCenter.getInstance().addObserver(this, 5000);
			
			// media upload and chat refresh
			NotificationCenter.getInstance().addObserver(this, 50009);
			// Every id added here has a matching removeObserver in onDestroy and a branch in
			// didReceivedNotification; a new id needs all three.
			NotificationCenter.getInstance().addObserver(this, 50010);
			NotificationCenter.getInstance().addObserver(this, 50011);
			
			// 멤버 관련
			NotificationCenter.getInstance().addObserver(this, 6001);
			NotificationCenter.getInstance().addObserver(this, 6002);
			NotificationCenter.getInstance().addObserver(this, 70000);
			NotificationCenter.getInstance().addObserver(this, 7000);
			
			// Chat list update broadcasts trigger a ChatView requery through mRecevier.
			intentFilter = new IntentFilter(ChatRoomActivity.BROADCAST_CHAT_LIST_UPDATE);
			registerReceiver(mRecevier, intentFilter);
		}
	}
	
	/**
	 * Builds the action bar from chat_room_menu and shows one of two sets of items: group rooms
	 * get only the drawer toggle, and one-to-one rooms get SMS, free call, video call, callback
	 * and VoIP items. Each listener returns false after doing its work, and any exception while
	 * wiring items is only printed, leaving the inflated menu as it is.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu){
		getSupportMenuInflater().inflate(R.menu.chat_room_menu, menu);
		
		try {
			// In group rooms the more item opens or closes the member drawer instead of the calls.
			if(mChatView.isGroupChat()){
				MenuItem chatMoreItem = menu.findItem(R.id.action_menu_more_icon_chat);

				chatMoreItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (drawer.isDrawerOpen(slideView)) {				
							drawer.closeDrawer(slideView);
				        } 
						else {
				        	drawer.openDrawer(slideView);
				        }
						
						return false;
					}
				});
				
				chatMoreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				
				// Call and SMS items are hidden because they dial the single remote contact.
				menu.findItem(R.id.action_menu_sms).setVisible(false);	
				menu.findItem(R.id.action_menu_freecall).setVisible(false);
				menu.findItem(R.id.action_menu_videocall).setVisible(false);
				menu.findItem(R.id.action_menu_callback).setVisible(false);
				menu.findItem(R.id.action_menu_voipcall).setVisible(false);
			}
			else{
				// In one-to-one rooms each item reads the number from the remote address through
				// getBuddyPhoneNumber.
				MenuItem chatMoreItemSMS = menu.findItem(R.id.action_menu_sms);	
				
				chatMoreItemSMS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onSMS();
						return false;
					}
				});
				
				chatMoreItemSMS.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				MenuItem chatMoreItemFreeCall = menu.findItem(R.id.action_menu_freecall);
				
				chatMoreItemFreeCall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onFreeCall();						
						return false;
					}
				});
				
				chatMoreItemFreeCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				MenuItem chatMoreItemVideoCall = menu.findItem(R.id.action_menu_videocall);
				
				chatMoreItemVideoCall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {						
						onVideoCall();						
						return false;
					}
				});
				
				chatMoreItemVideoCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				MenuItem chatMoreItemCallback = menu.findItem(R.id.action_menu_callback);
				
				chatMoreItemCallback.setIcon(R.drawable.callback_small);
				chatMoreItemCallback.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {						
						onCallback();
						return false;
					}
				});
				
				chatMoreItemCallback.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				MenuItem chatMoreItemVoipCall = menu.findItem(R.id.action_menu_voipcall);
								
				chatMoreItemVoipCall.setIcon(R.drawable.voip_icon_small);
				chatMoreItemVoipCall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {						
						onVoipCall();
						return false;
					}
				});
				
				chatMoreItemVoipCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				menu.findItem(R.id.action_menu_sms).setVisible(true);	
				menu.findItem(R.id.action_menu_freecall).setVisible(true);
				menu.findItem(R.id.action_menu_videocall).setVisible(true);
				menu.findItem(R.id.action_menu_callback).setVisible(true);
				menu.findItem(R.id.action_menu_voipcall).setVisible(true);
				
				// The drawer toggle is hidden here; the drawer itself can still be opened by other
				// means the layout allows.
				menu.findItem(R.id.action_menu_more_icon_chat).setVisible(false);	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
			
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The Up button closes the member drawer first when it is open and only finishes the activity
	 * when it is already closed.
	 */
	@Override
	public boolean onOptionsItemSelected (com.actionbarsherlock.view.MenuItem item){
		int id = item.getItemId();
		switch (id){
			case android.R.id.home :
				if (drawer.isDrawerOpen(slideView)) {				
					drawer.closeDrawer(slideView);
			    } else {
			    	finish();
			    }
				
				break;
			default :
				break;
		}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the pending camera file URI as a string, because the activity can be recreated while
	 * the camera app is in front.
	 */
	@Override
    protected void onSaveInstanceState(Bundle state) {
	
        super.onSaveInstanceState(state);
		
        if (mLastPhoto != null) {
		
            state.putString("cameraImageUri", mLastPhoto.toString());
        }
    }
		
    /**
     * Restores mLastPhoto saved by onSaveInstanceState; the key is absent when no photo was
     * pending.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	
        super.onRestoreInstanceState(savedInstanceState);
		
		// media choose
        if (savedInstanceState.containsKey("cameraImageUri")) {
		
            mLastPhoto = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }
		
    /**
     * Passes the remote number to SMSActivity through the default shared preferences key
     * "save_phone_number_temp" rather than an intent extra.
     */
    private void onSMS(){
		
    	String strPhone = getBuddyPhoneNumber(); 
    	
    	// Numbers shorter than 8 characters are refused, e.g. "12345@host" gives "12345", length
    	// 5, so only a toast is shown.
    	if (strPhone.length() < 8){
			GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_wrong_phonenumber), false);
    	}
		else{
			mConfiguration =  PreferenceManager.getDefaultSharedPreferences(mActivity);
									
			SharedPreferences.Editor editor = mConfiguration.edit();
			editor.putString("save_phone_number_temp", strPhone);
			editor.commit();
		    Intent intent = new Intent(mActivity, SMSActivity.class);
		    startActivity(intent);    			
		}
    }
    
    /**
     * Starts a voice call through the AMSIP service to the number taken from the remote address;
     * if the service is not available nothing happens and no message is shown.
     */
    private void onFreeCall(){
    	
    	String strPhone = getBuddyPhoneNumber();     	
    	
    	if (strPhone.length() < 8){
			GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_wrong_phonenumber), false);
    	}
		else{
			IAmsipService _service = AmsipService.getService();
			if (_service != null) {
				_service.initiateOutgoingCall(strPhone);
			}
		}
    }
    
    /**
     * Starts a video call through the AMSIP service; unlike the other call paths it accepts any
     * non-empty number.
     */
    private void onVideoCall(){
    	
    	String strPhone = getBuddyPhoneNumber();     	
    	
    	if (strPhone.length() == 0){
			GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_wrong_phonenumber), false);
    	}
		else{
			IAmsipService _service = AmsipService.getService();
			if (_service != null) {
				_service.initiateOutgoingVideoCall(strPhone);
			}
		}
    }
    
    /**
     * Asks the web API to set up a callback to the remote number; the progress dialog stays up
     * until SetCallbackHttpHandler gets a success or failure reply.
     */
    private void onCallback(){
    	
    	String strPhone = getBuddyPhoneNumber();  
    	 	
    	if (strPhone.length() < 8){
			GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_wrong_phonenumber), false);
    	}
		else{
			if(mProgressDlg != null)
			    mProgressDlg.hide();
			
			mProgressDlg.show();
	
			// The handler reports the server's answer as a toast and hides the progress dialog.
			SetCallbackHttpHandler httpHandler = new SetCallbackHttpHandler();
			SipWebAPIUtility.setCallback(strPhone, mActivity, httpHandler);			
    	}
    }    
    
    /**
     * Same path as onFreeCall: a number of at least 8 characters is passed to
     * initiateOutgoingCall.
     */
    private void onVoipCall(){
    	
    	String strPhone = getBuddyPhoneNumber();     	
    	
    	if (strPhone.length() < 8){
			GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_wrong_phonenumber), false);
    	}
		else{
			IAmsipService _service = AmsipService.getService();
			if (_service != null) {
				_service.initiateOutgoingCall(strPhone);
			}
		}
    }
    
    /**
     * Returns the characters of ChatView's remote address before the first '@', or the whole
     * address when it has none; e.g. "01012345678@host" gives "01012345678".
     */
    private String getBuddyPhoneNumber(){
    	String strAddress = mChatView.mRemoteAddress;
    	String strReturn = "";
    	int k;
    	
    	for (k = 0; k < strAddress.length(); k++){
    		if (strAddress.charAt(k) == '@') break;
    		strReturn += strAddress.charAt(k);
    	}
    	
    	return strReturn;
    }

    /**
     * Sets the window background, the title, the attachment and drawer click listeners and the
     * notification icon. It must run after mChatView.bindChat, because the title depends on
     * isGroupChat, and before onCreate touches the invite views and the member list view.
     */
    private void initLayout() {
        // A themed background is used when the app theme supplies one, with the built-in chat room
        // drawable as the fallback.
        Drawable d = mApp.getDrawable("thm_chatroom_bg", true);        
                
        if(d != null) {
        	getWindow().setBackgroundDrawable(d);
        }
        else {
        	getWindow().setBackgroundDrawableResource(R.drawable.chat_room_bg);
        }
        
        try {
			// Group titles drop the part from the last '@' onward, e.g. "a@b@c" gives "a@b";
			// one-to-one rooms get an empty title.
			if (mChatView.isGroupChat()){
				if(nickName != null && nickName.contains("@"))
					setActionBarTitle(nickName.substring(0, nickName.lastIndexOf("@")));
				else
					setActionBarTitle(nickName);
			}
			else
				setActionBarTitle("");
				
		}
		catch (Exception e2){
			e2.printStackTrace();
		}
        
        findViewById(R.id.btnChoosePhoto).setOnClickListener(this);
        findViewById(R.id.btnChooseCamera).setOnClickListener(this);
        findViewById(R.id.btnChooseVideo).setOnClickListener(this);
        findViewById(R.id.btnSnapMovie).setOnClickListener(this);
        findViewById(R.id.btnSendLocation).setOnClickListener(this);
        findViewById(R.id.btnVoiceMsg).setOnClickListener(this);        

        /* Group member part */
        mListViewChatMember = (ListView) findViewById(R.id.listview_chat_member);
        
        mInviteBtn = findViewById(R.id.layout_invite);
        mInviteBtn.setOnClickListener(this);
        mEditBtn = findViewById(R.id.edit_btn);
        mEditBtn.setOnClickListener(this);
        mEditText = (TextView) findViewById(R.id.chat_slide_edit_text);
        mEditImg = (ImageView) findViewById(R.id.chat_slide_edit_img);
        mInviteImg = (ImageView) findViewById(R.id.img_invite);
        mInviteText = (TextView) findViewById(R.id.txt_invite);        
        
        mbtn_leave = findViewById(R.id.footer);
        mbtn_leave.setOnClickListener(this);
        
        mbtn_clear_history = findViewById(R.id.clear_histroy_btn);
        mbtn_clear_history.setOnClickListener(this);
        
        mNotificationBtn = (ImageView) findViewById(R.id.alarm_icon);
        mNotificationBtn.setOnClickListener(this);
                
        mPlusVisitHomeLayout = findViewById(R.id.plus_friend_visit_home_bar);
        
		mBtnVisitHome = findViewById(R.id.btnVisitHome);
		
		// Plus-friend rooms show the visit-home bar and hide the edit and invite rows, which only
		// apply to group members.
		if(isPlusFriend == 1) {
			mPlusVisitHomeLayout.setVisibility(View.VISIBLE);
			
			mBtnVisitHome.setOnClickListener(this);
			
			// It does not need edit and invite.
			mEditBtn.setVisibility(View.GONE);
			mInviteBtn.setVisibility(View.GONE);
		}
		else
			mPlusVisitHomeLayout.setVisibility(View.GONE);
		
		/* Set Notification State. */
		Uri chatUri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatContactId);				
		Cursor c = null;
		try {
			// Reads the per-chat notification flag; when the row is missing, notification_state
			// keeps its default 0 and the icon keeps its layout image.
			c = cr.query(chatUri, new String[] {"notification"}, null, null, null);
			
			if (c.moveToFirst()) {
				notification_state = c.getInt(c.getColumnIndexOrThrow("notification"));
				
				// 0 means notifications are on for this chat, so the on icon is shown.
				if (notification_state == 0) {
					mNotificationBtn.setImageDrawable(getResources().getDrawable(R.drawable.chat_on));
				}
				else {
					mNotificationBtn.setImageDrawable(getResources().getDrawable(R.drawable.chat_off));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();			
		}finally {
			if (c != null) {
				c.close();
			}
		}
    }
	
	/* Get the member's update status. */
	public void updateMemberStatus(String address, int type){
		// Lets other code change one member's status in the drawer without reloading the whole
		// list.
		mChatRoomMemberListAdapter.updateItemStatus(address, type);
	}
	
	/* Get the member list in the room. */
	public void showMemberList(){
		// Calls made while a load is still running return without starting another one.
		if(!isMemberListRunning) {
			new AsyncTask<Void, Void, Void>(){
				
				@Override
				protected void onPreExecute(){
					// Set in onPreExecute, which runs on the main thread before doInBackground, so
					// the flag is up before a second call can check it.
					isMemberListRunning = true;
				}
				
				@Override 
				protected Void doInBackground(Void... params) {				
					try {		
						// The list is rebuilt from scratch: the user's own entry first, then the
						// other members.
						mGroupMemberList.clear();
									
						if(mChatView.isGroupChat()) {
							Uri uri = ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, chatContactId);
						
							Cursor cursor = null;
							
							try {							
								// Rows with type 2 are left out of the member list.
								cursor = cr.query(uri, new String[] {"nickname", "username", "type"},
										"type != '2'" , null, null);
									
								// Setting my info.		
								ChatRoomMemberItem itemMe = new ChatRoomMemberItem();
								
								itemMe.type = ChatRoomMemberItem.TYPE_ME;
								itemMe.nickName = DatabaseUtils.getUserNickName(cr);
								// The user's own address is their stored phone number plus the
								// fixed server domain suffix, matching the form used for member
								// usernames.
								itemMe.address = DatabaseUtils.getUserPhone(getContentResolver()) + "@im.example";
								
								mGroupMemberList.add(itemMe);
								
								// A member whose address is already in the list, including the
								// user's own address, is skipped, so the first entry for an
								// address is kept.
								while (cursor.moveToNext()) {
									boolean isIn = false;
											
									ChatRoomMemberItem item = new ChatRoomMemberItem();
									
									item.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
									item.address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
									item.status = ChatRoomMemberItem.STATUS_NORMAL;
									
									try {
										IImConnection conn = ImApp.getInstance().getConnection(providerId);
										if (conn != null) {
											// Block status is looked up per member; if the
											// connection is missing or the lookup throws, the
											// member stays STATUS_NORMAL.
											boolean isBlock = conn.getContactListManager().isBlocked(item.address);
											
											if(isBlock)
												item.status = ChatRoomMemberItem.STATUS_BLOCKED;
										}
									}catch(Exception e) {
										e.printStackTrace();
									}
								
									for(int k = 0;k < mGroupMemberList.size();k ++) {
										ChatRoomMemberItem tmp = mGroupMemberList.get(k);
										
										if(tmp == null || tmp.address == null)
											continue;
										
										if(tmp.address.equals(item.address)) {
											isIn = true;
											
											break;
										}
									}
		
									if(!isIn)
										mGroupMemberList.add(item);
								}
							}catch(Exception ex){
								ex.printStackTrace();			
							}finally {
								if (cursor != null){
									cursor.close();
								}
							}
						} 
						else {
							// Setting my info.		
							ChatRoomMemberItem itemMe = new ChatRoomMemberItem();
							
							itemMe.type = ChatRoomMemberItem.TYPE_ME;
							itemMe.nickName = DatabaseUtils.getUserNickName(cr);
							itemMe.address = DatabaseUtils.getUserPhone(getContentResolver()) + "@im.example";
							
							mGroupMemberList.add(itemMe);		
							
							// The single-room partner is added only for real contacts; the bare
							// domain name and names starting with "admin" get no second row.
							if(contactName != null && !contactName.equals("im.example") && !contactName.startsWith("admin")) {
								// Setting other sider's info in single room
								ChatRoomMemberItem itemOther = new ChatRoomMemberItem();
								
								itemOther.nickName = nickName;
								itemOther.address = contactName;
								
								itemOther.status = ChatRoomMemberItem.STATUS_NORMAL;
								
								try {
									IImConnection conn = ImApp.getInstance().getConnection(providerId);
									if (conn != null) {
										boolean isBlock = conn.getContactListManager().isBlocked(itemOther.address);
										
										if(isBlock)
											itemOther.status = ChatRoomMemberItem.STATUS_BLOCKED;
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
								
								mGroupMemberList.add(itemOther);
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
								
					return null;
				}			
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					// The adapter is not touched once the activity is finishing, but the running
					// flag below is still cleared.
					if (!isFinishing()) {
						mChatRoomMemberListAdapter.setItems(mGroupMemberList);
						
						mChatRoomMemberListAdapter.notifyDataSetChanged();
					}

					isMemberListRunning = false;
				}
			
			}.execute();
		}
	}
	
	/**
	 * Routes every button registered in initLayout and onCreate; photo, camera and video choices
	 * also close ChatView's attachment panel after starting the picker.
	 */
	@Override
	public void onClick(View v) {
		Location location;
		
		switch (v.getId()) {
			case R.id.btnUnblockFriend:
				doUnblockFriend();
				break;
			case R.id.btnBlockFriend:
				doBlockFriend();
				break;
			case R.id.btnAddFriend:
				doAddFriend();
				break;
			case R.id.btnVisitHome:
				goPlusHome();
				break;
			// PhotoPickerActivity is started without a result code; its chosen images come back
			// through notification 50009.
			case R.id.btnChoosePhoto:
				Intent i = new Intent(this, PhotoPickerActivity.class);
				startActivity(i);
				
				mChatView.showPanel(false);
				break;
			// startPhotoTaker records the output file in mLastPhoto, which the
			// REQUEST_CODE_PHOTO_CAMERA result reads.
			case R.id.btnChooseCamera:
				startPhotoTaker();
				
				mChatView.showPanel(false);
				break;
			// Lets the user pick any video through the system chooser; the result arrives as
			// REQUEST_CODE_MOVIE_ALBUM.
			case R.id.btnChooseVideo:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				Intent wrapperIntent = Intent.createChooser(intent, null);
				startActivityForResult(wrapperIntent, REQUEST_CODE_MOVIE_ALBUM);
				
				mChatView.showPanel(false);
				break;
			// Opens the external movie app through its URI scheme; when no app handles it, the
			// install prompt dialog is shown instead.
			case R.id.btnSnapMovie:
				try{
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("picatalk://chat/snapmovie/"));
					startActivityForResult(intent, REQUEST_CODE_SNAP_MOVIE);
				}catch(ActivityNotFoundException e) { 
					showConfirmDialog(CONFIRM_INSTALL_SNAPMOVIE);
				}
				break;
			case R.id.btnSendLocation:			
				// Sending a location needs a server login; without it only a network error toast
				// is shown.
				if (!mApp.isServerLogined()) {
					GlobalFunc.showToast(this, R.string.network_error, false);
					
					return;
				}
				
				location = mApp.getLastLocation();
				
				// With no known last location the user is sent to enable location, and the map
				// screen is not opened.
				if (location == null) {
					GlobalFunc.enableLocation(this);
				} 
				else {
					Intent mapappintent = new Intent(this, MapActivity.class);
					mapappintent.putExtra("username", contactName);
					
					startActivityForResult(mapappintent, GET_LOCATION);
					
			        mChatView.showPanel(false);
				}
				break;
			case R.id.alarm_icon:
				setOrunsetNotification();
				break;
			case R.id.footer:
				doLeave();
				break;
			case R.id.edit_btn:
				doEdit();
				break;
			case R.id.clear_histroy_btn:
				doClearHistory();
				break;
			case R.id.layout_invite:
				doInvite();
				break;

			default:
				break;
		}
	}

	/**
	 * Opens the item store without a result code.
	 */
	public void startStickerPage() {
		Intent intent = new Intent(this, ItemStoreActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the friend chooser in group-invite mode, passing current member addresses so the
	 * chooser can tell who is already in the room. The array has one slot per member, and the slot
	 * of the user's own entry is left null.
	 */
	void doInvite() {
		Intent intent = new Intent(this, ChooseFriendsActivity.class);	
		intent.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_GROUP_CHAT_INVITE);
		
		String[] memberList = new String[mGroupMemberList.size()];
		
		for(int i = 0;i < mGroupMemberList.size();i ++) {
			ChatRoomMemberItem item = mGroupMemberList.get(i);
			
			if(item.type != ChatRoomMemberItem.TYPE_ME)
				memberList[i] = item.address;
		}
		
		// The extra is added only when the member list is not empty.
		if(memberList.length > 0)
			intent.putExtra("member_list", memberList);
		
		startActivityForResult(intent, REQUEST_PICK_CONTACTS);
	}
	
	/**
	 * Switches the static edit flag and the Done/Edit label together.
	 */
	void doEdit() {
		is_group_member_edit_mode = !is_group_member_edit_mode;
		
		if(is_group_member_edit_mode)
			mEditText.setText(getResources().getString(R.string.char_slide_str_done));
		else
			mEditText.setText(getResources().getString(R.string.char_slide_str_edit));
		
		// Forces the visible rows to be redrawn so they reflect the new edit flag.
		mListViewChatMember.invalidateViews();
		mListViewChatMember.refreshDrawableState();
	}
	
	void doClearHistory() {
		showConfirmDialog(CONFIRM_CLEAR_HISTORY);
	}
	
	void doLeave() {
		showConfirmDialog(CONFIRM_LEAVE);
	}
	
	/**
	 * Writes the opposite of notification_state into this chat's notification column and switches
	 * the icon and the field only if the update changed a row, so a failed update leaves both as
	 * they were.
	 */
	void setOrunsetNotification() {		
		Uri updateUri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatContactId);
		
		if (notification_state == 0) {
			ContentValues values = new ContentValues(1);
		
			values.put("notification", 1);
			
			int res = cr.update(updateUri, values, null, null);
			
			if(res > 0){
				mNotificationBtn.setImageDrawable(getResources().getDrawable(R.drawable.chat_off));
				notification_state = 1;		
			}
		}
		else {
			ContentValues values = new ContentValues(1);
			values.put("notification", 0);
			int res = cr.update(updateUri, values, null, null);
			
			if (res > 0){
				mNotificationBtn.setImageDrawable(getResources().getDrawable(R.drawable.chat_on));
				notification_state = 0;
			}
		}
	}
	
	/**
	 * Decides whether the add/block bar shows: it stays hidden for plus friends, names starting
	 * with "g", the bare domain name, names starting with "admin" in any case, contacts with
	 * sub_type 4 or contact_type 2, and whenever there is no connection or a lookup throws. Called
	 * from onResume, so block changes made elsewhere show up on return.
	 */
	private void showTopLayout(){
		if (isPlusFriend == 1 || contactName.startsWith("g") || contactName.equals("im.example") || contactName.toLowerCase().startsWith("admin")){
			mTopLayout.setVisibility(View.GONE);
		}
		else{
			IImConnection conn = ImApp.getInstance().getConnection(mPref.getLong("PicaProviderID", -1));
			
			if (conn != null){
				try {				
					IContactListManager contactListManager = conn
							.getContactListManager();
					
					Contact contact = contactListManager.getContact(contactName);
					if (contact != null && (contact.sub_type == 4 || contact.contact_type == 2)){
						mTopLayout.setVisibility(View.GONE);
						return;
					}
			
					mTopLayout.setVisibility(View.VISIBLE);
										
					// Exactly one of the block and unblock buttons is shown, chosen by the current
					// block state.
					if (contactListManager.isBlocked(contactName)){
						mUnblockFriendBtn.setVisibility(View.VISIBLE);
						mBlockFriendBtn.setVisibility(View.GONE);
					}
					else{
						mUnblockFriendBtn.setVisibility(View.GONE);
						mBlockFriendBtn.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e){
					e.printStackTrace();
					
					mTopLayout.setVisibility(View.GONE);
				}
			}
			else {
				mTopLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds or approves the remote contact on the connection stored under "PicaProviderID": an
	 * existing contact gets sub_type 3 and contact_type 0 before approveSubscription, while an
	 * unknown one is created with the room nickname, added, then approved. The bar hides only on
	 * the path that reached approval.
	 */
	private void doAddFriend(){
		long mProviderId = mPref.getLong("PicaProviderID", -1);
		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

		if (conn != null){
			try {				
				IContactListManager contactListManager = conn
						.getContactListManager();

				Contact contact = contactListManager.getContact(contactName);
				
				if (contactListManager != null && contact != null){										
					contact.sub_type = 3;
					contact.contact_type = 0;
					
					contactListManager.approveSubscription(contact);    					
					mTopLayout.setVisibility(View.GONE);
				}
				else{
					Contact contact1 = new Contact(new XmppAddress(contactName), nickName);
					
					if (contactListManager.addContact(contact1)){    						
						contact1.sub_type = 3;
						contactListManager.approveSubscription(contact1);
						
						mTopLayout.setVisibility(View.GONE);
					}					
				}
				
			}
			catch (Exception e){
				e.printStackTrace();
			}    			
		}
	}
	
	/**
	 * Blocks the remote contact only when it is already in the contact list; the two buttons swap
	 * only when blockContact returns 0.
	 */
	private void doBlockFriend(){
		long mProviderId = mPref.getLong("PicaProviderID", -1);
		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

		if (conn != null){
			try {				
				IContactListManager contactListManager = conn
						.getContactListManager();
				
				Contact contact = contactListManager.getContact(contactName);
				
				if (contactListManager != null && contact != null){										
					if (contactListManager.blockContact(contactName) == 0){    						
						mBlockFriendBtn.setVisibility(View.GONE);
						mUnblockFriendBtn.setVisibility(View.VISIBLE);
					}
				}				
			}
			catch (Exception e){
				e.printStackTrace();
			}    			
		}
	}
		
	/**
	 * Mirror of doBlockFriend: the buttons swap back only when unBlockContact returns 0.
	 */
	private void doUnblockFriend(){
		long mProviderId = mPref.getLong("PicaProviderID", -1);
		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

		if (conn != null){
			try {				
				IContactListManager contactListManager = conn
						.getContactListManager();
				
				Contact contact = contactListManager.getContact(contactName);
				
				if (contactListManager != null && contact != null){										
					if (contactListManager.unBlockContact(contactName) == 0){    						
						mBlockFriendBtn.setVisibility(View.VISIBLE);
						mUnblockFriendBtn.setVisibility(View.GONE);
					}
				}				
			}
			catch (Exception e){
				e.printStackTrace();
			}    			
		}
	}
	
	/**
	 * Go PlusHome activity.
	 */
	private void goPlusHome()
	{
		// The profile is passed through a static field of the target activity rather than the
		// intent, so it must be set before startActivity.
		PlusFriendHomeActivity.plusFriendItem = plusFriendItem;
			
		Intent intent = new Intent(this, PlusFriendHomeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Voice messages take the audio path of handleUpload without copying the file.
	 */
	public void sendVoiceMsg(Uri uri) {
		handleUpload(uri, 2, "audio/*", false);
	}
	
	public void sendMessage(String msg) {
		mChatView.sendMessage(msg);
	}
	
	/**
	 * Creates an empty target file path in the image directory, named from the current time
	 * through generateFileName, and asks the camera to write there; the result is handled under
	 * REQUEST_CODE_PHOTO_CAMERA.
	 */
	public void startPhotoTaker() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File photo = new File(GlobalConstrants.IMAGE_DIR_PATH, EncDecDes.getInstance().generateFileName(String.valueOf(System.currentTimeMillis())));
		// The image directory may not exist yet, and the camera cannot write into a missing
		// directory.
		photo.getParentFile().mkdirs();
		mLastPhoto = Uri.fromFile(photo);
        
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mLastPhoto);
		
		startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
	}
	
	/**
	 * Called by MyHandler when the IM service connects, so ChatView can finish any binding that
	 * needed the service.
	 */
	public void onServiceConnected() {
		mChatView.onServiceConnected();
	}
	
	/**
	 * Thin forwarders to ChatView, so views and other code holding only the activity can drive the
	 * chat list.
	 */
	public void requeryCursor(int newCount) {
		mChatView.requeryCursor(newCount);
	}
	
	public void refreshChatList() {
		mChatView.updateChatList();
	}
	
	public void copyMessage(String copyString) {
		mChatView.copyMessage(copyString);
	}
	
	public void deleteMessage(String packetId) {
		mChatView.deleteMessage(packetId);
	}
	
	/**
	 * Quote failures are printed and do not reach the caller.
	 */
	public void quoteMessage(String str_quote_msg) {
    	try{
			mChatView.quoteMessage(str_quote_msg);
    	} 
    	catch(Exception e){
    		e.printStackTrace();
    	} 
	}
	
	/**
	 * Message edits happen in EditMessageActivity; its result comes back in onActivityResult under
	 * REQUEST_EDIT_MESSAGE and goes to ChatView.editMessage.
	 */
	public void editMessage(String packetId, String message) {
		Intent intent = new Intent(this, EditMessageActivity.class);
		
		intent.putExtra("message", message);
		intent.putExtra("packetId", packetId);
		
		startActivityForResult(intent, REQUEST_EDIT_MESSAGE);
	}
	
	public long getChatId() {
		return mChatView.getChatId();
	}
	
	/**
	 * Sends one file as a chat message. It works out a local path and MIME type, copying content
	 * that is only reachable by URL or provider into a new MediaStore row, rejects files over 100
	 * MB, makes a thumbnail for images, inserts an "uploading_" message row and then calls
	 * ChatManager.sendFile with the same sequence id. The type argument (1 image, 2 audio, 3
	 * video) only chooses the MediaStore table; the message type sent comes from the MIME type.
	 */
	public void handleUpload(final Uri uri, final int type, final String defaultType, final boolean needCopy) {
		// The Handler belongs to the calling thread's looper, so the work runs on a later turn of
		// that thread instead of inside the caller.
		Handler handler = new Handler();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				IImConnection conn = mApp.getConnection(mChatView.getProviderId());
				if (conn == null){
					GlobalFunc.showToast(ChatRoomActivity.this, R.string.cant_connect_to_server, false);
				}
				else {
					try {
						SystemServices.FileInfo file_info = null;
						
						// If the URI cannot be inspected, a blank FileInfo with the default type
						// is used so the upload can go on.
						try {
							file_info = SystemServices.getFileInfoFromURI(ChatRoomActivity.this, uri);
						}
						catch (Exception ex){
							ex.printStackTrace();
							
							file_info = new SystemServices.FileInfo();
							
							file_info.type = defaultType;
						}
						
						// A missing MIME type falls back to defaultType, then to
						// "application/octet-stream".
						if (file_info.type == null) {
							if (defaultType != null) 
								file_info.type = defaultType;
							else
								file_info.type = "application/octet-stream";
						}
						
						// Uploads need an existing chat session for contactName; its id ties the
						// new message row to the chat.
						IChatSessionManager sessionMgr = conn.getChatSessionManager();
						IChatSession session = sessionMgr.getChatSession(contactName);
						if(session == null) {
							GlobalFunc.showToast(ChatRoomActivity.this, R.string.error_cant_get_session, false);
							
							return;
						}
						
						long sessionId = session.getId();
						
						String compressed_file_path = GlobalFunc.getRealPathFromURI(ChatRoomActivity.this, uri);
						
						if (compressed_file_path != null && (compressed_file_path.startsWith("http://") || compressed_file_path.startsWith("https://") || compressed_file_path.startsWith("content://com.")))
							compressed_file_path = null;
						
						// For unresolved content a new MediaStore row is created and filled, so
						// that a real file path exists to upload.
						if (compressed_file_path == null){
							ContentValues values = new ContentValues(2);
							Uri new_uri = null;
							
							// A type other than 1, 2 or 3 leaves new_uri null, which ends in the
							// failure toast below.
							if (type == 1) {
								values.put(MediaStore.Images.Media.DISPLAY_NAME, "");
								values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
								
								new_uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
							else if (type == 2) {
								values.put(MediaStore.Audio.Media.DISPLAY_NAME, "");
								values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
								
								new_uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
							}
							else if (type == 3) {
								values.put(MediaStore.Video.Media.DISPLAY_NAME, "");
								values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
								
								new_uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
							}
														
							if(new_uri == null) {
								GlobalFunc.showToast(ChatRoomActivity.this, R.string.alert_operation_failed, false);
								
								return;
							}
														
							// Provider content is read fully into memory and written into the new
							// row in one call, so memory use grows with the file size.
							if (uri.toString().startsWith("content://com.")) {
								InputStream is = null;
								OutputStream os = null;
								try {
									is = cr.openInputStream(uri);
									os = cr.openOutputStream(new_uri);
								
									os.write(IOUtils.toByteArray(is));
									os.flush();
									os.close();
									
									is.close();
								}
								catch(Exception ex){
									ex.printStackTrace();
									IOUtils.closeQuietly(os);
									IOUtils.closeQuietly(is);
									
									GlobalFunc.showToast(ChatRoomActivity.this, R.string.alert_operation_failed, false);
									
									return;
								}
							}
							else if (uri.toString().startsWith("http://") || uri.toString().startsWith("https://")) {

								// Web content is downloaded in 2048-byte chunks straight into the
								// new row.
								InputStream input = null;
								OutputStream output = null;
								try {
									URL url = new URL(uri.toString());
									URLConnection conn2 = url.openConnection();
									conn2.connect();
									
									input = new BufferedInputStream(url.openStream());
									output = cr.openOutputStream(new_uri);
									 
									byte data[] = new byte[2048];
									int count;
									while ((count = input.read(data)) != -1){
									    output.write(data, 0, count);
									 }
									
									output.flush();
									output.close();
										
									input.close();
								}
								catch(Exception ex){
									ex.printStackTrace();
									IOUtils.closeQuietly(output);
									IOUtils.closeQuietly(input);
									
									GlobalFunc.showToast(ChatRoomActivity.this, R.string.alert_operation_failed, false);
									
									return;	
								}
							}	
							

							// Path and type are read again from the new row, since the original
							// URI gave no usable path.
							compressed_file_path = GlobalFunc.getRealPathFromURI(ChatRoomActivity.this, new_uri);
							file_info = SystemServices.getFileInfoFromURI(ChatRoomActivity.this, new_uri);
							
							if (file_info.type == null) {
								if (defaultType != null) 
									file_info.type = defaultType;
								else
									file_info.type = "application/octet-stream";
							}
						}
												
						if (compressed_file_path == null){
							GlobalFunc.showToast(ChatRoomActivity.this, R.string.error_failed_to_upload, false);
							return;
						}
											
						File f = new File(compressed_file_path);
						// A path with no file behind it ends the upload with no toast.
						if(f == null || !f.exists()) {
							return;
						}
						
						// Whole megabytes by integer division, so 104,857,599 bytes counts as 99
						// and passes, while 105,906,176 bytes (101 × 1,048,576) counts as 101 and
						// is rejected.
						int file_size = (int) (f.length() / 1024L / 1024L);
						
						// limit in megabytes
						if(file_size > 100){
							
							showErrorDialog(ERROR_FILE_SIZE_TOO_LARGE);
							
							return;
						}
						
						String thumbnail_path = null;
						String dir_path = null;
						String type_ = null;
						int thumbnail_width[] = null;
						
						// The MIME prefix picks the sent type and the save directory: image "1",
						// video "3", audio "2", anything else "4" with no directory.
						if(file_info.type.startsWith("image")) {
							type_ = "1";
							
							try{
								thumbnail_path = GlobalConstrants.IMAGE_DIR_PATH + "thumbnail_" + System.currentTimeMillis();
								// The two values returned are stored with the message row below; a
								// null return stops the upload with a toast.
								thumbnail_width = ChatRoomMediaUtil.sampleImage(getResources(), compressed_file_path, thumbnail_path);
								
								if(thumbnail_width == null){									
									GlobalFunc.showToast(ChatRoomActivity.this, R.string.error_failed_to_upload, false);

									return;
								}
							}catch(Exception ex){
								ex.printStackTrace();
								
								GlobalFunc.showToast(ChatRoomActivity.this, R.string.error_failed_to_upload, false);
								
								return;
							}
							
							dir_path = GlobalConstrants.IMAGE_DIR_PATH;
						}
						else if(file_info.type.startsWith("video")) {
							type_ = "3";
							
							dir_path = GlobalConstrants.MOVIE_DIR_PATH;
						}
						else if(file_info.type.startsWith("audio")) {
							type_ = "2";
							
							dir_path = GlobalConstrants.AUDIO_DIR_PATH;
						}
						else 
							type_ = "4";
						
						// With needCopy the file is copied into the type's directory under a
						// time-based name, and the copy is what gets sent.
						if (needCopy) {
							String destFilePath = "";
							try{
								destFilePath = dir_path + System.currentTimeMillis();
							}
							catch(Exception e){
								e.printStackTrace();
								destFilePath = dir_path + System.currentTimeMillis();
							}
							
							File destFile = new File(destFilePath);								
							FileUtils.copyFile(f, destFile);
							
							compressed_file_path = destFile.getAbsolutePath();
						}
						
						// The "uploading_" prefix on the body marks the row as still being sent.
						String full_url_file_path = "uploading_" + compressed_file_path;
						
						// One sequence id links the message row, the thumbnail update and the
						// sendFile call.
						String seqId = Packet.nextID();
						
						Imps.insertMessageInDb(cr, false, sessionId, true, null, 
								full_url_file_path, GlobalFunc.getCurrentUTCTime(), 0, 0, seqId, file_info.type);
						
						if(thumbnail_width != null)
							Imps.updateMessageInDb(cr, seqId, thumbnail_path, thumbnail_width[0], thumbnail_width[1]);
						
						ChatManager.sendFile(mChatView.getProviderId(), mChatView.getAccountId(), contactName, compressed_file_path, thumbnail_path, Integer.valueOf(type_), seqId);
						
						// Requery so the new placeholder message appears right away.
						mChatView.requeryCursor(1);
					}
					catch(Exception ex){
						GlobalFunc.showToast(ChatRoomActivity.this, R.string.error_failed_to_upload, false);
					}
				}
			}
		});
	}
	
	/**
	 * Downloads only when the app is logged in to the server; otherwise the call does nothing.
	 */
	public void handleDownload(String packetId, String filePath, String contentType, String address, String nickname, String thumbnailPath) {
		try{
			if (ImApp.getInstance().isServerLogined()) {
				ImApp.getInstance().downloadHandler(packetId, filePath, contentType, address, nickname, thumbnailPath);
				
				mChatView.updateChat();
				
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void handleStickerDownload(String stickerSub, String sticker) {
		try {
			ImApp mApp = (ImApp) getApplication();
			
			// The contains check and add keep the same sticker from being downloaded twice while
			// one download is already registered.
			if(!mApp.containDownloadStickerHandler(stickerSub, sticker)) {
				mApp.addDownloadStickerHandler(stickerSub, sticker);				
				mApp.downloadStickerHandler(stickerSub, sticker);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} 

	/**
	 * Clears the static foreground pointer set in onResume, hides the attachment panel, turns off
	 * typing notices and stops the shared progress thread that onResume starts.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		GlobalConstrants.foregroundActivity = null;
		background_state = 0;
		
		try{
			if (mChatView != null) {
				mChatView.showPanel(false);
				
				mChatView.setDisableNotifyTyping();
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		MessageView.stopUpDownProgressThread();
	}
	
	/**
	 * Tears down what onCreate and ChatView set up: listening, voice recording, queued recording
	 * messages, drawable references, the service-connected registration, the static voice player,
	 * every NotificationCenter observer and both broadcast receivers.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mChatView.stopListening();
		
		if(mChatView.recorder != null)
		{		

			mChatView.recorder.stopRecording();			
			mChatView.recorder = null;			
		}
		
		// Pending what-0 messages on ChatView's recording handler would otherwise run after the
		// screen is gone.
		mChatView.mRecordingHandler.removeMessages(0);
		
		try{
			// Each layout is unbound in its own try, so a failure in the content area still lets
			// the side menu be unbound.
			unbindDrawables(findViewById(R.id.layout_content));
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			unbindDrawables(findViewById(R.id.chat_room_side_menuLayout));
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		    	

		mApp.unregisterForBroadcastEvent(ImApp.EVENT_SERVICE_CONNECTED, mServiceConnectionHandler);			

		// voice message..
		MessageView.mPlayingVoicePacketId = null;
		// The voice player is static in MessageView, so it would keep playing after this room
		// closes unless it is stopped here.
		if (MessageView.mVoicePlayer != null){
			MessageView.mVoicePlayer.stop();  		    	
			MessageView.mVoicePlayer.release();
			MessageView.mVoicePlayer = null;	    		    	
		}
    	    	
		// message state
		NotificationCenter.getInstance().removeObserver(this, 5000);
		
		// media upload and chat refresh
		NotificationCenter.getInstance().removeObserver(this, 50009);
		NotificationCenter.getInstance().removeObserver(this, 50010);
		NotificationCenter.getInstance().removeObserver(this, 50011);
		
		// 멤버 관련
		NotificationCenter.getInstance().removeObserver(this, 6001);
		NotificationCenter.getInstance().removeObserver(this, 6002);
		NotificationCenter.getInstance().removeObserver(this, 70000);
		NotificationCenter.getInstance().removeObserver(this, 7000);
		
		unregisterReceiver(mRecevier);
		if (updateBroadcaseReceiver != null)
			unregisterReceiver(updateBroadcaseReceiver);
	}    	

	/**
	 * Walks the view tree, detaching background drawables from their views and emptying each
	 * ViewGroup after its children are done. AdapterViews are not emptied, because removeAllViews
	 * is not supported on them and throws.
	 */
	private void unbindDrawables(View view) {
	 	if(view != null) {	
	 		if (view.getBackground() != null) {
	 			view.getBackground().setCallback(null);
	 		}   		

	 		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
		 		for (int i = 0; i < ((ViewGroup) view).getChildCount();i ++) {
		 			unbindDrawables(((ViewGroup) view).getChildAt(i));
		 		}
		 		
		 		((ViewGroup) view).removeAllViews();
	 		}
	 	}
	}
    
    /**
     * Handles results only when resultCode is RESULT_OK: invites, location, movies, album photos,
     * camera photos, the sticker page and message edits. Every branch except the camera photo one
     * reads the returned intent, so those results must carry data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // if response is normal
        super.onActivityResult(requestCode, resultCode, intent);
        	
        if (resultCode == Activity.RESULT_OK) {
        	
        	// Invites each chosen address with a reason made from a fixed header plus the room
        	// nickname in parentheses, then rejoins the multi-user room on a background thread.
        	if (requestCode == REQUEST_PICK_CONTACTS) {
        		String[] userAddress = intent.getStringArrayExtra("result.content");
        		String callFrom = intent.getStringExtra("call_from");
        		
        		if(userAddress != null && userAddress.length >= 1 && callFrom.equals(ChooseFriendsActivity.CALL_FROM_GROUP_CHAT_INVITE) && mChatView != null) {
        			final IImConnection conn = mApp.getConnection(mChatView.getProviderId());
        			if (conn != null){
        				try {
        					IChatSession session = mChatView.getChatSession();
        					
        					if(session != null) {
        						String invitationMessage = r
        								.getString(R.string.invite_reason_header_text)
            							+ "(" + mChatView.mRemoteNickname + ")";
        						
        						for(int i = 0; i < userAddress.length; ++i) {
        							session.inviteContact(invitationMessage, userAddress[i]);
        						}
        						
        						// The join is a blocking call on the IM connection, so it runs off
        						// the main thread.
        						new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
					        				IChatSessionManager sessionMgr;
			        		            sessionMgr = conn.getChatSessionManager(); 

			        		            if(sessionMgr != null) {
				        		            sessionMgr.joinMultiUserChatSession(nickName, contactName);
			        		            }
				        		            
				        		        } catch (Exception ce) {
				        		        	ce.printStackTrace();
										}										
									}
								}).start();
        					}
        				}
        				catch (Exception ex){
        					GlobalFunc.showToast(ChatRoomActivity.this, R.string.alert_operation_failed, false);
        				}
        			}
        		}
        	}
        	else if (requestCode == GET_LOCATION) {
        		if (resultCode == Activity.RESULT_OK) {
        			double latitude = intent.getDoubleExtra("latitude", 0);
        			double longtidue = intent.getDoubleExtra("longitude", 0);
        			String country = intent.getStringExtra("country");
        			String locality = intent.getStringExtra("locality");
        			String feature = intent.getStringExtra("feature");
                    
        			// Builds the location text message, e.g. latitude 1.5, longitude 2.25, country
        			// "A", locality "B" and feature "C" give "location(1.5,2.25:A_B^C)".
        			String request_format = "location(" + Double.toString(latitude) + "," + Double.toString(longtidue)
        			                        + ":" + country + "_" + locality + "^" + feature + ")";
        			mChatView.sendMessage(request_format, null);
        		}
        	}
        	// On Jelly Bean and later the movie goes through VideoEditorActivity, with the URI
        	// string as the path when no file path resolves; older versions upload it directly
        	// with a copy.
        	if (requestCode == REQUEST_CODE_SNAP_MOVIE){
                Uri mMovieUri = intent.getData();      
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                	Intent intent_video_editor = new Intent(this, VideoEditorActivity.class);
                	
                	String fullPath = GlobalFunc.getRealPathFromURI(this, mMovieUri);
                	
                	if (fullPath == null) fullPath = mMovieUri.toString();
                	
                	intent_video_editor.putExtra("videoPath", fullPath);
                	intent_video_editor.putExtra("needCopy", 1);
                	
                	startActivity(intent_video_editor);
                }
                else
                	handleUpload(mMovieUri, 3, "video/*", true);
        	}
        	else if (requestCode == REQUEST_CODE_PHOTO_ALBUM) {
                // Album images are uploaded with needCopy, so a copy in the image directory is
                // what gets sent.
                Uri selectedImage = intent.getData();
      			
                if(selectedImage != null)
                	handleUpload(selectedImage, 1, "image/*", true);
            }
        	else if (requestCode == REQUEST_CODE_MOVIE_ALBUM){
                Uri selectedImage = intent.getData();
      			
                // Same split as the snap movie branch, except the resolved path is passed on even
                // when it is null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    String fullPath = GlobalFunc.getRealPathFromURI(this, selectedImage);
                    
                    Intent intent_video_editor = new Intent(this, VideoEditorActivity.class);
                	intent_video_editor.putExtra("videoPath", fullPath);
                	intent_video_editor.putExtra("needCopy", 1);
                	
                	startActivity(intent_video_editor);
                }
                else
                	handleUpload(selectedImage, 3, "video/*", true);
            }
            else if (requestCode == REQUEST_CODE_PHOTO_CAMERA) {
          		
            	// The camera result does not carry the image; the path comes from mLastPhoto and
            	// goes to PhotoEditActivity as a one-item list.
            	Intent intent_photo_editor = new Intent(this, PhotoEditActivity.class);
            	ArrayList<String> selectedPhotos = new ArrayList<String>();
            	String fullPath = GlobalFunc.getRealPathFromURI(this, mLastPhoto);
            	
            	selectedPhotos.add(fullPath);
            	
            	intent_photo_editor.putStringArrayListExtra("selectedPhotos", selectedPhotos);
            	
            	startActivity(intent_photo_editor);
            }
        	else if (requestCode == REQUEST_STICKER_PAGE) {
         		// Rebuilds the emoji widget so stickers bought on the store page show up.
         		mChatView.initEmojiWidget();
        	}
        	else if (requestCode == REQUEST_EDIT_MESSAGE) {
        		String packetId = intent.getStringExtra("packetId");
        		String message = intent.getStringExtra("message");
        		
        		mChatView.editMessage(packetId, message);
        	}
        }
    }  

	/**
	 * Requeries the chat list on the main thread whenever a chat list update broadcast arrives.
	 */
	public BroadcastReceiver mRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AndroidUtility.RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (mChatView != null) {
						mChatView.requeryCursor(0);
					}
				}
			});
		}
	};
    
    /**
     * Formats the contact into the invitation-sent string and shows it as a toast.
     */
    void showInvitationHasSent(String contact) {
		GlobalFunc.showToast(this, getString(R.string.invitation_sent_prompt, contact), false);
	}
    
    /**
     * Shows a one-button alert built from the msgdialog layout; codes other than the two error
     * values keep the layout's default text. The dialog is not shown while the activity is
     * finishing.
     */
    private void showErrorDialog(int res){
    	final Dialog dlg = new Dialog(this);
    	
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);    	
    	dlg.setContentView(R.layout.msgdialog);   	      
    	dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	
    	TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
    	title.setText(R.string.alert);
    	
    	TextView content = (TextView)dlg.findViewById(R.id.msgcontent);
    	
    	if (res == ERROR_FILE_SIZE_TOO_LARGE)
    		content.setText(R.string.error_file_size_too_large);
    	else if (res == ERROR_FILE_TYPE_WRONG)
    		content.setText(R.string.error_file_type);
    	
		Button dlg_btn_ok = (Button)dlg.findViewById(R.id.btn_ok);	
		
		dlg_btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){				
				try{
					dlg.dismiss();
				}catch(Exception e){e.printStackTrace();}
			}
		});
		
		dlg.setCanceledOnTouchOutside(false);
		
		if (!ChatRoomActivity.this.isFinishing()){
			dlg.show();
    	}
    }
    
    /**
     * Builds a two-button dialog from confirm_dialog for three modes: clearing history, leaving
     * the room and installing the movie app. The contact avatar loads into the header for the
     * first two modes. The OK listener holds each mode's action, while Cancel only dismisses, and
     * dismissing releases the avatar and unbinds the dialog's views.
     */
    public void showConfirmDialog(final int res) {    	
    	final Dialog dlg = new Dialog(this);
    	
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);    	
    	dlg.setContentView(R.layout.confirm_dialog);   	      
    	dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	
    	TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
    	title.setText(R.string.alert);
    	
    	final CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
    	profileImg.setBorderWidth(5);    	
    	profileImg.setBorderColor(getResources().getColor(R.color.white));
    	
    	// The contact name is used as the image loader key for the avatar.
    	ImageLoader.getInstance().displayImage(contactName, profileImg, ImApp.getInstance().avatar_imageloader_options);
    	
    	TextView content = (TextView)dlg.findViewById(R.id.msgcontent);
    	
		Button dlg_btn_ok = (Button)dlg.findViewById(R.id.btn_ok);	
		Button dlg_btn_cancel = (Button)dlg.findViewById(R.id.btn_cancel);	
		
		dlg_btn_cancel.setVisibility(View.VISIBLE);
    	dlg_btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){				
				try{
					dlg.dismiss();
				}catch(Exception e){e.printStackTrace();}
			}
		});

    	String contentStr = "";
    	
    	if (res == CONFIRM_CLEAR_HISTORY) {
    		dlg_btn_ok.setText(R.string.confirm);
    		dlg_btn_cancel.setText(R.string.cancel);
    		
    		title.setText(R.string.confirm);
        	contentStr = getResources().getString(R.string.confirm_clear_history);
        	
    		dlg_btn_ok.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v){     				
		    		// Clears stored history for this contact, resets the chat's last message and
		    		// requeries; with no connection the dialog stays open.
		    		final IImConnection conn = mApp.getConnection(mChatView.getProviderId());
		        	if (conn != null){
		        		try {
		        			IContactListManager connListMgr = conn.getContactListManager();
		        			if(connListMgr != null) {
		        				connListMgr.clearHistoryMessages(contactName);		
		                   	}
		        			// Clearing the last message stops the chat list from showing text that
		        			// is no longer in the history.
		        			Imps.setLastMessage(cr, mChatView.getChatId(), null);
		                	mChatView.requeryCursor(1);
		                	
		        		} catch (Exception ev) {
		        		}
	        			try{
	        				dlg.dismiss();
	        			}catch(Exception e){e.printStackTrace();}
		        	}	        		
    			}
    		});
    	}
    	else if (res == CONFIRM_LEAVE) {
    		dlg_btn_ok.setText(R.string.confirm);
    		dlg_btn_cancel.setText(R.string.cancel);
    		
    		title.setText(R.string.confirm);
        	// Fills the room nickname into the leave prompt.
        	contentStr = getResources().getString(R.string.confirm_out_room, nickName);
        	
        	SpannableStringBuilder builder = new SpannableStringBuilder();  
        	SpannableString spannable = new SpannableString(contentStr);
        	
        	// Colours and enlarges the span from the first to the last double quote, quotes
        	// included; e.g. in Leave "Team"? the quotes sit at 6 and 11, so the span covers 6 to
        	// 12.
        	if(contentStr.contains("\"")){ 	  	                            
        		spannable.setSpan(new ForegroundColorSpan(r.getColor(R.color.confirm_dlg_contact_color)), contentStr.indexOf("\""), contentStr.lastIndexOf("\"") + 1, 0);  
        		spannable.setSpan(new RelativeSizeSpan(1.3f), contentStr.indexOf("\""), contentStr.lastIndexOf("\"") + 1, 0);  // set size  
        		builder.append(spannable);
        		    		
        		content.setText(builder, TextView.BufferType.SPANNABLE);
        	}
        	else {
        		content.setText(contentStr);
        	}
        	
    		dlg_btn_ok.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v){     				
		    		final IImConnection conn = mApp.getConnection(mChatView.getProviderId());
		        	if (conn != null){
		        		try{
		        			// Rooms whose session name contains "student_group" cannot be left
		        			// from here, and the user gets a toast instead.
		        			if(mChatView.getChatSession().getName().contains("student_group")) {
		        				GlobalFunc.showToast(getApplicationContext(), R.string.msg_leave_se_groupchatroom, false);
		        				return;
		        			} else {
		        				mChatView.getChatSession().leave();
		        			}
		        		}
		        		catch(Exception e2){
		        			// Not left: the user is told, and the room stays.
		        			GlobalFunc.showToast(getApplicationContext(), R.string.alert_operation_failed, false);
		        			return;
		        		}
		        		
		        		try {
		        			IContactListManager connListMgr = conn.getContactListManager();
		        			
		        			if(connListMgr != null) {
		        				// History is cleared once the room is left; a room that can't be
		        				// left keeps it.
		        				connListMgr.clearHistoryMessages(contactName);
		                   	}
		        		} catch (Exception ev){
		        			ev.printStackTrace();
		        		}
		        		
		        		// The activity finishes only after a successful leave, which takes the
		        		// user out of the room.
		        		if (!ChatRoomActivity.this.isFinishing()){
		        			try{
		        				dlg.dismiss();
		        			}catch(Exception e){e.printStackTrace();}
		        			
		        			finish();
		        		}
		        	}	        		
    			}
    		});
    	}
    	else if (res == CONFIRM_INSTALL_SNAPMOVIE){
    		// With the avatar hidden, the message gets a 20dp left margin.
    		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) content.getLayoutParams();
    		p.leftMargin = AndroidUtility.dp(20);
    		
    		content.setLayoutParams(p);
    		
    		profileImg.setVisibility(View.GONE);
    		
    		dlg_btn_ok.setText(R.string.str_install);
    		dlg_btn_cancel.setText(R.string.cancel);
    		
    		title.setText(R.string.confirm);
        	contentStr = getResources().getString(R.string.install_snapmovie);
        	
        	dlg_btn_ok.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v){	    				
    				// Opens the app's install page through ACTION_VIEW; the dialog stays open
    				// afterwards.
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.beldanix.snapmovie")));
        		}
        	});
    	}
    	
    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(profileImg != null) {
					profileImg.setImageDrawable(null);
					profileImg.destroyDrawingCache();
				}
				
				try{
					unbindDrawables(dlg.findViewById(R.id.rootView));
				}catch(Exception e){e.printStackTrace();}
			}
		});
    	
		// contentStr stays empty when res matches none of the three modes.
		content.setText(contentStr);
		
		dlg.setCanceledOnTouchOutside(false);
		
		// Showing a dialog on a finishing activity can fail, so it is skipped then.
		if (!ChatRoomActivity.this.isFinishing()){
			dlg.show();
    	}
    }
    
    /**
     * Forwards the IM service-connected event to the activity; other messages are handled by
     * SimpleAlertHandler.
     */
    @SuppressLint("HandlerLeak")
    final class MyHandler extends SimpleAlertHandler {
    	
    	public MyHandler(ChatRoomActivity activity) {
    		super(activity);
    	}
    	
	    @Override
	    public void handleMessage(Message msg) {
	    	// service connected event
	    	if (msg.what == ImApp.EVENT_SERVICE_CONNECTED) {
	    		((ChatRoomActivity)mActivity).onServiceConnected();
	    	} else {
	    		super.handleMessage(msg);
	    	}
	    }
    }
        
    /**
     * Marks this room as the foreground activity, reports messages as seen, cancels this chat's
     * status bar notification, clears its stored notification count off the main thread, restarts
     * the progress thread stopped in onPause and refreshes the add/block bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        GlobalConstrants.foregroundActivity = this;
        background_state = 1;
                
        if (mChatView != null)
        	mChatView.sendMessagesSeen();
        
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each chat's notification id is the base id plus the chat id, e.g. chat 7 uses the base
        // id plus 7.
        nMgr.cancel(StickerPackageDownloadHttpHandler.StatusBarNotifier.chat_notify_start_id + (int) chatContactId);
        
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	// A chat id of 0 has no notification count to clear.
            	if (chatContactId == 0)
            		return;
            	
                try {            		
                    int count = Imps.Notifications.removeNotificationCount(cr, "chatting", "chat", ((int) chatContactId));
                    
                    // The widget refresh broadcast is sent only when some notifications were
                    // actually removed.
                    if (count > 0){
                    	Intent intent = new Intent("broadcast_update_widget");
                	    sendBroadcast(intent);
                	}
                }             
                catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }).start();
    	
    	MessageView.startUpDownProgressThread();
    	
    	showTopLayout();
    }
    
    /**
     * Registered in onCreate for both reload and typing actions, but only the typing action has a
     * branch; any other action is only logged.
     */
    public class UpdaterBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();    
    		
    		DebugConfig.error("chat-notify", "-------------------ChatRoomActivity - UpdaterBroadcastReceiver---action=" + action);

    		if (action != null && action.equals(BROADCAST_HAS_NOTIFY_TYPING)){
    			String msg = intent.getStringExtra("notify_typing_msg");  
    			
    			mChatView.showNotifyTyping(msg);
    		}
    	}
	}
    
	/**
	 * Handles the NotificationCenter ids registered in onCreate: 5000 refreshes message states,
	 * 50009 and 50011 start image and video uploads, 50010 refreshes the chat, 6001 and 6002 add
	 * or remove a drawer member, and 70000 closes the room for a kick. The ids 5000 and 50011 are
	 * handled on the calling thread, while the others are posted to the main thread first.
	 */
	@Override
	public void didReceivedNotification(int id, final Object... args) {
		if (id == 5000) {			
			// message received by server

			if (mChatView != null){			
				
				// When the confirmed packet is the last one sent, the history view is scrolled to
				// position 0 before the requery.
				if (args[0] != null && mChatView.last_packet_id != null
						&& args[0].equals(mChatView.last_packet_id)){
					mChatView.setFocusHistoryView(0);
					mChatView.requeryCursor(0);
				}
				else
					mChatView.requeryCursor(0);				
			}
		} 
		else if (id == 50009) {
			// images to upload
			AndroidUtility.RunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					// args[0] must be a list of URI strings; each one is uploaded as an image
					// without copying.
					ArrayList<String> file_list = (ArrayList<String>) args[0];
					
					if (file_list != null){
						for (int k = 0; k < file_list.size(); k++){							
							handleUpload(Uri.parse(file_list.get(k)), 1, "image/*", false);
						}
					}
				}
			});
		}
		else if (id == 50010) {
			AndroidUtility.RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (mChatView != null) {
						mChatView.requeryCursor(0);
					}
				}
			});
		} 
		else if (id == 50011) {
			// video to upload
			String filePath = (String) args[0];
			
			// args[0] must be a path or URI string; it is uploaded as a video without copying.
			handleUpload(Uri.parse(filePath), 3, "video/*", false);
		}
		else if (id == 6001) {
			// new member in the room
			final String memberAddress = (String) args[0];
			
			if(memberAddress != null) {
				AndroidUtility.RunOnUIThread(new Runnable() {

					@Override
					public void run() {
						// A member already in the list by address is ignored, so repeated join
						// events do not add duplicates.
						boolean isIn = false;
						
						for(int k = 0;k < mGroupMemberList.size(); k ++) {
							ChatRoomMemberItem item = mGroupMemberList.get(k);
							
							if(item == null || item.address == null)
								continue;
							
							if(item.address.equals(memberAddress)) {
								isIn = true;
								
								break;
							}
						}
						
						if(isIn)
							return;
					
						Uri uri = ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, chatContactId); 
											
						Cursor cursor = null;
						
						try {							
							// Loads just the joined member's row, with type 2 excluded as in
							// showMemberList.
							cursor = cr.query(uri, new String[] {"nickname", "username", "type"},
									"type != '2' AND username=?", new String[] {memberAddress}, null);
							
							// If no row matches, the next reads throw, the exception is printed,
							// and no member is added, but the adapter is still refreshed.
							cursor.moveToFirst();
							
							ChatRoomMemberItem item = new ChatRoomMemberItem();						
							
							item.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
							item.address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
							// Here the status comes from the row's type column, while
							// showMemberList sets STATUS_NORMAL or STATUS_BLOCKED.
							item.status = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
						
							mGroupMemberList.add(item);
						
						}catch(Exception ex){
							ex.printStackTrace();			
						}finally {
							if (cursor != null){
								cursor.close();
							}
						}
						
						if (!isFinishing()) {
							mChatRoomMemberListAdapter.setItems(mGroupMemberList);
							
							mChatRoomMemberListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
		else if (id == 6002) {
			// member left the room
			final String memberAddress = (String) args[0];
			
			if(memberAddress != null) {
				AndroidUtility.RunOnUIThread(new Runnable() {

					@Override
					public void run() {	
						// Removes the entries whose address equals the departed member's address.
						for(int i = 0;i < mGroupMemberList.size();i ++) {
							ChatRoomMemberItem item = mGroupMemberList.get(i);
							
							if(item == null || item.address == null)
								continue;
							
							if(item.address.equals(memberAddress)) {
								mGroupMemberList.remove(i);
							}
						}
						
						if (!isFinishing()) {
							mChatRoomMemberListAdapter.setItems(mGroupMemberList);
							
							mChatRoomMemberListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
		else if (id == 70000) {
			// kicked out of the room
			final String userid = (String) args[0];
			
			AndroidUtility.RunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					// The room closes only when the kicked id equals the local part of
					// contactName, e.g. "room@host" gives "room".
					if (!isFinishing() && userid != null && userid.equals(StringUtils.parseName(contactName)))				
						finish();
				}
			});
		}
		else if (id == 7000) {
			// Id 7000 is posted to the main thread but its runnable does nothing.
			AndroidUtility.RunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no members, so callers must check for
	 * null.
	 */
	public ArrayList<ChatRoomMemberItem> getMemberList()
	{
		if (mGroupMemberList == null || mGroupMemberList.size() == 0)
			return null;
		else
			return mGroupMemberList;
	}
	
	/**
	 * Receives the callback web API reply: it hides the progress dialog, then shows the
	 * in-progress text when "success" is the string "true", the server's "msg" otherwise, and a
	 * generic failure toast when the reply is not valid JSON or the request fails.
	 */
	private class SetCallbackHttpHandler extends AsyncHttpResponseHandler{
		/**
		 * Holds the server message so the UI-thread runnable can read it after onSuccess returns.
		 */
		private String msg;
		
		public SetCallbackHttpHandler(){
			super();
		}
		
		@Override
		public void onProgress(int current, int max) {
			super.onProgress(current, max);			
		}
		
		@Override
		public void onSuccess(String response){
		    if(mProgressDlg != null)
		    	mProgressDlg.hide();
		    
			try{				
				JSONObject jsonData = new JSONObject(response);
				
				// Compares the field as a string, so a missing "success" key throws and ends in
				// the generic failure toast.
				if (jsonData.getString("success").equals("true")){
					AndroidUtility.RunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.msg_callback_in_progress), true);
						}
					});
				}
				else{					
					msg = jsonData.getString("msg");
						
					AndroidUtility.RunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							GlobalFunc.showToast(mActivity, msg, true);
						}
					});					
				}    					
			}
			catch(Exception ex){
				AndroidUtility.RunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
					}
				});
			}
		}
		
		@Override
		public void onFailure(Throwable arg0, String message){			
		    if(mProgressDlg != null)
		    	mProgressDlg.hide();
		    
			AndroidUtility.RunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					GlobalFunc.showToast(mActivity, mActivity.getResources().getString(R.string.alert_operation_failed), true);
				}
			});
		}
	}
}
