/*
 * Runs the app's main tabbed screen: a ViewPager with five pages (friends, chats, dialpad,
 * history, more) under a sliding tab strip, with action bar menu items, tab icons and tab badges
 * kept in step with the selected page and with notification counts stored through
 * Imps.Notifications. Events come in from three sources: a permission-guarded broadcast receiver,
 * NotificationCenter ids registered in onCreate and removed in onDestroy, and the Amsip service
 * listener. Each is routed into a fragment call, a dialog or an activity launch. Fragments are
 * found lazily through TabsAdapter.getFragment, so every getter can return null until the pager
 * has built that page. onResume carries the deferred work: contact restore, account error cleanup,
 * a settings redirect and list refreshes.
 */
package com.dalvozo.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.facebook.Session;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.actionbar.adapter.TitleNavigationAdapter;
import com.dalvozo.actionbar.model.SpinnerNavItem;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.DebugConfig;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.SignInHelper;
import com.dalvozo.app.im.IChatSession;
import com.dalvozo.app.im.IChatSessionListener;
import com.dalvozo.app.im.IChatSessionManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.ImErrorInfo;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.DownloadData;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.global.GlobalVariable;
import com.dalvozo.ui.event.StudentEventMainActivity;
import com.dalvozo.ui.event.StudentEventMyGroupInfo;
import com.dalvozo.ui.event.StudentEventStudentInfo;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.util.SynchronizeContactsListener;
import com.dalvozo.util.UnzipUtil;
import com.dalvozo.util.datamodel.StudentEventGroupAdminItem;
import com.dalvozo.views.CircularImageView;
import com.dalvozo.views.MessageView;
import com.dalvozo.views.PagerSlidingTabStrip;
import com.dalvozo.views.QuickActionItem;
import com.dalvozo.views.QuickActionPopup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "deprecation", "unused" })
public class MainTabNavigationActivity extends BaseActivity implements
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener,
		NotificationCenter.NotificationCenterDelegate, IAmsipServiceListener {

	static final int ACTIVE_ACCOUNT_PW_COLUMN = 6;
	// Action strings handled by UpdaterBroadcastReceiver. Every one of them is added to the
	// IntentFilter in onCreate, so a new action has to be added both there and in onReceive, or it
	// will not be delivered.
	public static final String BROADCAST_CHANGE_ACCOUNT = "CHANGE_ACCOUNT";
	public static final String BROADCAST_DELETE_ACCOUNT = "DELETE_ACCOUNT";
	public static final String BROADCAST_FILE_UP_DOWN_LOAD = "file_up_down_load";
	public static final String BROADCAST_FRIEND_LIST_RELOAD = "com.beldanix.FRIEND_LIST_RELOAD";
	public static final String BROADCAST_HAS_EVENT_QUESTION = "EVENT_QUESTION";
	public static final String BROADCAST_HAS_STUDENTEVENT_INSERT = "STUDENTEVENT_INSERT";
	public static final String BROADCAST_HAS_STUDENTEVENT_INVITE = "STUDENTEVENT_INVITE";
	public static final String BROADCAST_UPDATE_WIDGET = "broadcast_update_widget";
	/** Held only by this app (signature): other apps can't send what updateBroadcaseReceiver hears. */
	public static final String BROADCAST_PERMISSION = "com.dalvozo.permission.BROADCAST";
	// Request code checked in onActivityResult: when a launch made with this code returns
	// RESULT_OK, the pager switches to the chat tab.
	public static final int REQUEST_SELECT_CHAT_LIST = 1000;

	public ViewPager mViewPager;
	// Set to the newest instance in onCreate and returned by getMainTabActivity. It is null only
	// before the first onCreate; the history toggle listeners use it to reach resources.
	private static MainTabNavigationActivity mMainTabNav;

	// Three entries whose positions 0, 1 and 2 are passed as the friend type to FriendListFragment
	// in onNavigationItemSelected. Reordering them changes which filter each spinner row applies.
	private ArrayList<SpinnerNavItem> navSpinner;
	private TitleNavigationAdapter mTitleAdapter;
	// These menu item fields stay null until onCreateOptionsMenu runs, which can happen after the
	// first onPageSelected. For that reason onPageSelected null-checks every one of them before
	// changing its visibility.
	MenuItem mSearchMenuItem;
	MenuItem mFriendEditMenuItem;
	MenuItem mChatListEditMenuItem;
	MenuItem mChatOptionMenuItem;
	MenuItem mFriendSettingMenuItem;
	MenuItem mHistoryAllMenuItem;
	MenuItem mHistoryMissedMenuItem;
	MenuItem mHistoryClearMenuItem;
	SearchView searchView;

	// Caches filled by the matching get...Fragment methods on their first non-null lookup. Only
	// those getters assign them.
	FriendListFragment friendListFragment;
	ChatListFragment chatListFragment;
	CallDialpadFragment callDialpadFragment;
	HistoryFragment historyFragment;
	MoreViewFragment moreViewFragment;
	// Loop bound in onPageSelected for marking tab views selected. It has to match the number of
	// addTab calls in addTabs.
	Integer intNumOfPages = 5;

	List<DrawerItem> dataList;
	private SharedPreferences mConfiguration;

	// Calls reported by the Amsip service. The screen-on and show-when-locked window flags are
	// added for each new call and cleared only when this list becomes empty. onDestroy sets it to
	// null, so callbacks that arrive later skip their work.
	private List<AmsipCall> mAmsipCalls = null;
	// Set to true in onCreate when the default preferences lack "key_haveearpiecemode_set".
	private boolean open_drawer_once = false;
	// Cleared in onCreate and onDestroy. While it is false, SelectInVideoCall records
	// show_fragment = 7.
	private boolean mVisible = false;
	private int show_fragment = 0;

	public static MainTabNavigationActivity getMainTabActivity() {
		return mMainTabNav;
	}

	SignInHelper mSignInHelper;
	// Page positions. They must follow the order of the addTab calls, because getFragment,
	// tabs.getTab and TabsAdapter.getPageView all index by position.
	Integer TAB_INDEX_FRIEND = 0;
	Integer TAB_INDEX_CHAT = 1;
	Integer TAB_INDEX_CALL = 2;
	Integer TAB_INDEX_HISTORY = 3;
	Integer TAB_INDEX_MORE = 4;
	final String FRIEND_TAB = "friend_tab";
	final String CHAT_TAB = "chat_tab";
	final String FIND_TAB = "find_tab";
	final String MORE_TAB = "more_tab";
	private PagerSlidingTabStrip tabs;
	private TabsAdapter mTabsAdapter;

	// Registered in onCreate with BROADCAST_PERMISSION and unregistered in onDestroy.
	UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
	CheckBox updateCheckBox = null;
	// Set by deleteAppData. When the activity is later destroyed, onDestroy sees it and calls
	// resetApp to wipe data and restart the app.
	boolean b_delaccount = false;
	// Codes for showErrorMessage. deleteAppData accepts only 1 and 2 and passes errorType - 1, so
	// 1 becomes res 0 (the default delete-account text) and 2 becomes res 1
	// (ERROR_WRONG_RESIDENT). Codes 101 to 104 come from the student event invite flow.
	private final int ERROR_WRONG_RESIDENT = 1;
	private final int ERROR_IS_NOT_STUDENT = 101;
	private final int ERROR_REGISTER_ANOTHER_GROUP = 102;
	private final int ACCEPT_INVITATOIN = 103;
	private final int FAILED_INVITATOIN_FULLED = 104;
	MainProgress progressDlg;
	StudentEventStudentInfo myStudentInfo;
	StudentEventMyGroupInfo myGroupInfo;
	// Read once when the instance is built, with -1 when the preference is missing. The invite
	// helpers use this field; most other methods re-read the preference each time.
	private long mProviderId = mPref.getLong("PicaProviderID", -1);

	private IChatSessionListener mChatSessionListener = new IChatSessionListener.Stub() {
		@Override
		public void onChatSessionCreated(IChatSession session) throws RemoteException {
		}

		@Override
		public void onChatSessionCreateError(String name, ImErrorInfo error) throws RemoteException {
		}
	};

	
	// Builds the tab UI and the action bar spinner, registers the broadcast receiver and
	// NotificationCenter observers, overwrites fixed SIP and video preferences, and attaches to
	// the Amsip service. When no service instance exists yet, it first starts and binds one. The
	// intent is resolved only after the pager and tabs exist, because doResolveIntent can switch
	// pages.
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_navigation);
		
        // Built here with this context. showStudentEventInvite builds fresh copies before it
        // checks student and group status.
        myStudentInfo = new StudentEventStudentInfo(this, "", "");
        myGroupInfo = new StudentEventMyGroupInfo(this);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// List navigation shows the friend-type spinner. onPageSelected switches to standard mode
		// with a title on every tab except friends.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionbar.setDisplayShowTitleEnabled(false);

		navSpinner = new ArrayList<SpinnerNavItem>();

		// On a newly created instance this list is always null here, so the branch always
		// allocates it.
		if (mAmsipCalls == null) {
			mAmsipCalls = new ArrayList<AmsipCall>();
		}

		dataList = new ArrayList<DrawerItem>();

		// Create spinner
		navSpinner.add(new SpinnerNavItem(getString(R.string.appuser),
				R.drawable.friends_drop_pica_icon,
				R.drawable.friends_drop_pica_sel_icon));
		navSpinner.add(new SpinnerNavItem(getString(R.string.available),
				R.drawable.friends_drop_online_icon,
				R.drawable.friends_drop_online_sel_icon));
		navSpinner.add(new SpinnerNavItem(getString(R.string.phone),
				R.drawable.friends_drop_phone_icon,
				R.drawable.friends_drop_phone_sel_icon));

		// Registering this activity as the navigation callback routes spinner picks into
		// onNavigationItemSelected.
		mTitleAdapter = new TitleNavigationAdapter(this, navSpinner);
		actionbar.setListNavigationCallbacks(mTitleAdapter, this);

		mMainTabNav = this;
		mVisible = false;

		// The underline and indicator colors are applied only inside this branch, so without a
		// themed tab background the strip keeps its default colors.
		Drawable d = mApp.getDrawable("thm_tab_bg", true);
		if (d != null) {
			// View.setBackground exists from API 16; older devices fall back to the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				tabs.setBackground(d);
			} else {
				tabs.setBackgroundDrawable(d);
			}

			ColorStateList cs = mApp.getThemeColorStateList(
					"thm_tab_underline_color", true);

			if (cs != null) {
				tabs.setUnderlineColor(cs.getDefaultColor());
			}

			cs = mApp.getThemeColorStateList("thm_tab_indicator_color",
					true);

			if (cs != null) {
				tabs.setIndicatorColor(cs.getDefaultColor());
			}
		}

		// The TabsAdapter constructor installs itself as the pager's adapter. addTabs must run
		// after that and before tabs.setViewPager, so the strip sees all five pages.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		addTabs();

		tabs.setViewPager(mViewPager);
		tabs.setOnPageChangeListener(this);
		// ViewPager reports a selection only when the item actually changes. Going to the chat
		// page first makes the move back to the friend page a real change, so onPageSelected runs
		// once for friends and applies that tab's icons and menu state.
		mViewPager.setCurrentItem(TAB_INDEX_CHAT);
		mViewPager.setCurrentItem(TAB_INDEX_FRIEND);
		// A limit of 5 keeps every page alive, so getFragment can find the fragment for a tab that
		// is not on screen.
		mViewPager.setOffscreenPageLimit(5);

		progressDlg = new MainProgress(this);
		progressDlg.setMessage(getString(R.string.updating_contact_list));

		mSignInHelper = new SignInHelper(this);

		ImApp.initScreenSize(this);

		// Hardware acceleration is requested only on API 11 and later. Any failure is only
		// printed, and the activity keeps starting.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		IntentFilter filter = new IntentFilter(
				BROADCAST_FRIEND_LIST_RELOAD);
		filter.addAction(BROADCAST_DELETE_ACCOUNT);
		filter.addAction(BROADCAST_CHANGE_ACCOUNT);
		filter.addAction(BROADCAST_UPDATE_WIDGET);
		filter.addAction(BROADCAST_HAS_EVENT_QUESTION);
		filter.addAction(BROADCAST_HAS_STUDENTEVENT_INVITE);
		filter.addAction(BROADCAST_HAS_STUDENTEVENT_INSERT);

		updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
		// BROADCAST_PERMISSION is passed as the broadcaster permission, and a null handler means
		// onReceive runs on the main thread.
		registerReceiver(updateBroadcaseReceiver, filter, BROADCAST_PERMISSION, null);

		// Selecting spinner item 0 calls onNavigationItemSelected. If the friend fragment is not
		// built yet, only the title adapter index changes.
		actionbar.setSelectedNavigationItem(0);

		// resolveIntent clears the activity's intent afterwards, so the same intent is not handled
		// twice.
		Intent intent = getIntent();
		if (intent != null) {
			resolveIntent(intent);
		}

		// Update dialogs are allowed unless the user ticked the checkbox handled in
		// clickUpdateDialog, which stores 1 under this key.
		ImApp.getInstance().showUpdateDialog = (mPref.getInt(
				"DONT_SHOW_UPDATE_MSG", 0) != 1 );

		// If the server session already exists, the post-login checks run now. Otherwise
		// NotificationCenter id 7000 triggers onConnectionLogined later.
		if (mApp.isServerLogined()) {
			onConnectionLogined();
		}

		// Each id here is handled in didReceivedNotification, and onDestroy removes the same seven
		// ids. Adding an id means changing all three places.
		NotificationCenter.getInstance().addObserver(this, 1000);
		NotificationCenter.getInstance().addObserver(this, 6000);
		NotificationCenter.getInstance().addObserver(this, 7000);
		NotificationCenter.getInstance().addObserver(this, 70000);
		NotificationCenter.getInstance().addObserver(this, 7001);
		NotificationCenter.getInstance().addObserver(this, 80001);
		NotificationCenter.getInstance().addObserver(this, 80002);
		
		
		// getIdentifier returns 0 when the platform has no such dimension;
		// AndroidUtility.statusBarHeight then keeps its previous value.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			AndroidUtility.statusBarHeight = getResources()
					.getDimensionPixelSize(resourceId);
		}

		// Contact sync runs only when the preference is above 0; the default of -1 skips it. Both
		// result callbacks are empty, so nothing on this screen reacts to the outcome.
		if (mPref.getInt("sync_contact_friends", -1) > 0) { // get contacts

			ImApp.getInstance().sync_phone(this, new SynchronizeContactsListener() {

				@Override
				public void onFailed() {

				}

				@Override
				public void onComplete() {

				}
			});

		}

		// Friend sync through the Facebook SDK needs an active, opened session. Otherwise it is
		// skipped without any message.
		if (mPref.getInt("sync_facebook_friends", -1) > 0) { // get facebook friends
			Session se = Session.getActiveSession();

			if (se != null && se.isOpened()) {
				ImApp.getInstance().sync_facebook(this, se,
						new SynchronizeContactsListener() {

							@Override
							public void onFailed() {

							}

							@Override
							public void onComplete() {

							}
						});
			}
		}
		
				// Registers this instance with ImApp.
				ImApp.getInstance().setMainTabActiviy(this);
				// Every onCreate overwrites these default-preference keys with a fixed SIP domain,
				// UDP transport, "hd" video size and all listed video codecs enabled, so user
				// changes to them last only until the next onCreate. commit writes synchronously.
				mConfiguration =PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
					SharedPreferences.Editor editor = mConfiguration.edit();
					editor.putString("key_sip_domain", "203.0.113.10");
					editor.putString("key_protocol", "UDP");
					editor.putString("key_video_size", "hd");
					editor.putBoolean("key_videocodec_vp8", true);
					editor.putBoolean("key_videocodec_xvp9", true);
					editor.putBoolean("key_videocodec_mp4v", true);
					editor.putBoolean("key_videocodec_h2631998", true);
					editor.putBoolean("key_videocodec_h263", true);
					editor.putBoolean("key_videocodec_h264", true);
					editor.putBoolean("key_videocodec_h264_hw_decoder", true);
					editor.putBoolean("key_videocodec_h264_hw_encoder", true);
					
			
					
					editor.commit();
				
					// A missing "key_haveearpiecemode_set" flag is the only thing that sets
					// open_drawer_once.
					boolean key_exist = mConfiguration.getBoolean("key_haveearpiecemode_set", false);
					if (!key_exist){
						open_drawer_once= true;      
						  }

		// onRegistrationEvent cancels _exitRunnable on this handler after a 2xx registration, and
		// onDestroy removes callbacks from it.
		_exitHandler = new Handler();
		
		// When the service instance already exists, this activity only adds itself as a listener.
		// Otherwise a runnable starts the service, binds to it, and adds the listener in
		// onServiceConnected.
		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.addListener(this);
			Log.i("&&&&&MainTabADDDD111", "&&&&&MainTabADDDD111"); 			
			_exitHandler.postDelayed(_exitRunnable, 0);
		} else {
			_startServiceHandler = new Handler();
			_startServiceRunnable = new Runnable() {
				public void run() {
					Intent i = new Intent(getApplicationContext(),
							AmsipService.class);
					// startService keeps the service running after this activity unbinds in
					// onDestroy; bindService with BIND_AUTO_CREATE alone would tie its life to the
					// binding.
					startService(i);
					connection = new ServiceConnection() {

						public void onServiceConnected(ComponentName className,
								IBinder service) {
							Log.i("ActivitySplash", "Connected!");
							// The binder is cast to AmsipServiceBinder, which works only when the
							// service runs in this process.
							IAmsipService _service = ((AmsipServiceBinder) service)
									.getService();

							Log.i("&&&&&MainTabADDDD", "&&&&&MainTabADDDD");
							_service.addListener(MainTabNavigationActivity.this);
						}

						public void onServiceDisconnected(
								ComponentName componentName) {
							Log.i("ActivitySplash", "Disconnected!");
						}
					};
					// The connection object is kept in a field so onDestroy can unbind it and set
					// it to null.
					bindService(i, connection, Context.BIND_AUTO_CREATE);
					Log.i("ActivitySplash", "bindService done!");					
				}
			};
			_startServiceHandler.postDelayed(_startServiceRunnable, 0);
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// A background thread sets "loaded_maintabactivity" to 1, which doResolveIntent checks
		// before acting on later intents. It also clears chat notifications off the UI thread, and
		// any exception there is only printed.
		new Thread(new Runnable() {
			public void run() {
				mPref.putInt("loaded_maintabactivity", 1);
				try {
					Imps.Notifications.removeChatNotificationIfNeed(getContentResolver());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// Posts the post-login work to the current thread's looper. When the API key is missing or
	// empty, checkFirstSetting runs first. The check methods write notification counts before
	// updateTabWidget reads them, so that call has to stay last. Called from onCreate and for
	// NotificationCenter id 7000.
	private void onConnectionLogined() {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ImApp.getInstance().api_key == null || ImApp.getInstance().api_key.length() == 0) { 
					ImApp.getInstance().checkFirstSetting();
				}

				checkAppVersion();
				checkNoticesId();
				checkHelpId();
				checkItemStore();
				checkAppPolicy();

				updateTabWidget();

			}
		});
	}
	
	// The order of these calls fixes each page's position, which the TAB_INDEX_* fields and
	// TabsAdapter.getPageView depend on.
	private void addTabs() {

		mTabsAdapter.addTab(FriendListFragment.class, null);

		mTabsAdapter.addTab(ChatListFragment.class, null);

		mTabsAdapter.addTab(CallDialpadFragment.class, null);

		mTabsAdapter.addTab(HistoryFragment.class, null);

		mTabsAdapter.addTab(MoreViewFragment.class, null);

	}

	// Returns the cached fragment or asks the adapter for the one at its position. While the pager
	// has not created that page the result is null and nothing is cached, so a later call tries
	// again.
	private FriendListFragment getFriendListFragment() {
		if (friendListFragment == null) {
			friendListFragment = (FriendListFragment) mTabsAdapter
					.getFragment(TAB_INDEX_FRIEND);
		}
		return friendListFragment;
	}

	private ChatListFragment getChatListFragment() {
		if (chatListFragment == null) {
			chatListFragment = (ChatListFragment) mTabsAdapter
					.getFragment(TAB_INDEX_CHAT);
		}
		return chatListFragment;
	}

	private CallDialpadFragment getCallDialpadFragment() {
		if (callDialpadFragment == null) {
			callDialpadFragment = (CallDialpadFragment) mTabsAdapter
					.getFragment(TAB_INDEX_CALL);
		}
		return callDialpadFragment;
	}

	// Service callbacks are moved onto the UI thread before they touch the list or the window. A
	// connected call with video started goes to SelectInVideoCall. Any other outgoing call opens
	// the calling screen through SelectItem(6). An incoming call only adds the window flags here.
	// Exceptions are logged, not thrown.
	@Override
	public void onNewAmsipCallEvent(final AmsipCall call) {

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (call != null) {
						Log.i("&&&&&&&&&&1111", "&&&&&&&&&&&&&&&&1111");
						if (mAmsipCalls != null) {
							Log.i("&&&&&&&&&&2222", "&&&&&&&&&&&&&&&&2222");
							mAmsipCalls.add(call);
							if (Build.VERSION.SDK_INT >= 5) {
								// Turn the screen on, keep it on, and show over the lock screen
								// while any call is in the list. onRemoveAmsipCallEvent clears
								// these flags.
								getWindow().addFlags(
										LayoutParams.FLAG_TURN_SCREEN_ON
												| LayoutParams.FLAG_KEEP_SCREEN_ON
												| LayoutParams.FLAG_SHOW_WHEN_LOCKED);
							}
							
							if( (call.mState == AmsipCall.STATE_CONNECTED) && call.mVideoStarted )
								SelectInVideoCall();
							else {
								Log.i("&&&&&&&&&&3333", "&&&&&&&&&&&&&&&&3333");
								if(!call.isIncomingCall()) {
									SelectItem( 6 );
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("ttt", "onNewAmsipCallEvent: " + e);
				}
			};
		});
	}

	// Removes the ended call. The window flags are cleared only when no call remains: with two
	// calls active, ending one leaves the screen flags set.
	@Override
	public void onRemoveAmsipCallEvent(final AmsipCall call) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (call != null) {
						if (mAmsipCalls != null) {
							mAmsipCalls.remove(call);
							if (mAmsipCalls.size() == 0) {
								if (Build.VERSION.SDK_INT >= 5) {
									getWindow().clearFlags(
											LayoutParams.FLAG_TURN_SCREEN_ON
													| LayoutParams.FLAG_KEEP_SCREEN_ON
													| LayoutParams.FLAG_SHOW_WHEN_LOCKED);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("MainTabNavigation", "onRemoveAmsipCallEvent: " + e);
				}
			};
		});
	}

	@Override
	public void onStatusAmsipCallEvent(final AmsipCall call) {
   }

	// Only 2xx codes count as a successful registration. For example, code 200 cancels the pending
	// _exitRunnable, while 401 or 503 leave it scheduled.
	@Override
	public void onRegistrationEvent(final int rid, final String remote_uri,
			final int code, final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (code >= 200) {
					if (code < 300) {
						_exitHandler.removeCallbacks(_exitRunnable);
					}
				}
			}
		});
	}

    // Position 6 opens CallingProcessActivity only while some activity is registered as foreground
    // (set in onResume, cleared in onPause). Position 11 finishes this activity and stops the
    // Amsip service. Any other value does nothing.
    public void SelectItem(final int position) {
        switch( position ) {
        case 6:
        	if(GlobalConstrants.foregroundActivity != null){
        		Intent j = new Intent(GlobalConstrants.foregroundActivity.getApplicationContext(),CallingProcessActivity.class);
        		j.putExtra("call_from","start");
        		startActivity(j);
        	}
            break;
        case 11:
        	finish();
			Intent s = new Intent(Intent.ACTION_MAIN);
			s.setClass(GlobalConstrants.foregroundActivity.getApplicationContext(),AmsipService.class);
			stopService(s);
        	break;
        }
    }
	
	// Runs on the UI thread and records show_fragment = 7 only while mVisible is false.
	public void SelectInVideoCall() {
		runOnUiThread(new Runnable() {
			public void run() {

				if (!mVisible) 
				{
					show_fragment = 7;
				}
			}		
		});
	}
	
	private HistoryFragment getHistoryFragment() {
		if (historyFragment == null) {
			historyFragment = (HistoryFragment) mTabsAdapter
					.getFragment(TAB_INDEX_HISTORY);
		}
		return historyFragment;
	}

	private MoreViewFragment getMoreViewFragment() {
		if (moreViewFragment == null) {
			moreViewFragment = (MoreViewFragment) mTabsAdapter
					.getFragment(TAB_INDEX_MORE);
		}
		return moreViewFragment;
	}

	TextView tvNotifyChatListTab, tvNotifyFriendListTab, tvNotifyHistoryTab,
			tvNotifyMoreViewTab;

	// Finds the badge TextView inside the tab view and caches it. It returns null while the tab
	// strip has no view at that position; the history and more-tab getters work the same way.
	private TextView getTVNotifyChatListTab() {
		if (tvNotifyChatListTab == null && tabs != null) {
			View v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null)
				tvNotifyChatListTab = (TextView) v
						.findViewById(R.id.noti_img);
		}
		return tvNotifyChatListTab;
	}

	private TextView getTVNotifyHistoryTab() {
		if (tvNotifyHistoryTab == null && tabs != null) {
			View v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null)
				tvNotifyHistoryTab = (TextView) v
						.findViewById(R.id.noti_img);
		}
		return tvNotifyHistoryTab;
	}

	private TextView getTVNotifyMoreViewTab() {
		if (tvNotifyMoreViewTab == null && tabs != null) {
			View v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null)
				tvNotifyMoreViewTab = (TextView) v
						.findViewById(R.id.noti_img);
		}
		return tvNotifyMoreViewTab;
	}

	// Compares the last notices id the user has seen, stored in preferences, with the server's
	// last id. If the server's id is newer, one "more/notices" count is added, but only when none
	// exists yet, so repeated calls don't stack. Otherwise the count is removed. For example, a
	// stored 5 against a server value of 7 adds a count; a stored 7 removes it.
	public void checkNoticesId() {
		long currNoticesId = mPref.getLong("notices_id_key", 0);
		if (currNoticesId < mApp.last_notices_id) {
			if (Imps.Notifications.getNotificationCount(getContentResolver(),
					"more", "notices", 0) == 0) {
				Imps.Notifications.addNotificationCount(getContentResolver(),
						"more", "notices", 0, 1);
			}
		} else {
			Imps.Notifications
					.removeNotificationCount(getContentResolver(), "more",
							"notices", 0);
		}
	}

	// Sticker and theme updates are checked separately, as sub-counts 3 and 2 of "more/itemstore".
	// A server time of 0 or less skips that check entirely, so an existing badge for it is left
	// untouched.
	public void checkItemStore() {
		if (mApp.last_sticker_time > 0) {
			long currLastStickerTime = mPref.getLong(
					"item_store_sticker_last_time", 0);
			if (currLastStickerTime < mApp.last_sticker_time) {
				if (Imps.Notifications.getNotificationCount(
						getContentResolver(), "more", "itemstore", 3) == 0) {
					Imps.Notifications.addNotificationCount(
							getContentResolver(), "more", "itemstore", 3, 1);
				}
			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "itemstore", 3);
			}
		}

		if (mApp.last_theme_time > 0) {
			long currLastThemeTime = mPref.getLong(
					"item_store_theme_last_time", 0);
			if (currLastThemeTime < mApp.last_theme_time) {
				if (Imps.Notifications.getNotificationCount(
						getContentResolver(), "more", "itemstore", 2) == 0) {
					Imps.Notifications.addNotificationCount(
							getContentResolver(), "more", "itemstore", 2, 1);
				}
			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "itemstore", 2);
			}
		}
	}

	// Same pattern as checkNoticesId, using the help id and sub-count 3 of "more/setting".
	public void checkHelpId() {
		long currHelpId = mPref.getLong("help_id_key", 0);
		if (currHelpId < mApp.last_help_id) {
			if (Imps.Notifications.getNotificationCount(getContentResolver(),
					"more", "setting", 3) == 0) {
				Imps.Notifications.addNotificationCount(getContentResolver(),
						"more", "setting", 3, 1);
			}
		} else {
			Imps.Notifications.removeNotificationCount(getContentResolver(),
					"more", "setting", 3);
		}

	}

	// The server's version code arrives as a string and is compared with the installed
	// versionCode. For example, "42" against an installed 40 adds the "more/setting" count 1. A
	// non-numeric string makes Integer.valueOf throw, the catch prints it, and the badge is left
	// as it was.
	public void checkAppVersion() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(this.getPackageName(), 0);
			int current_versionCode = 0;
			if( pInfo != null ) {
				current_versionCode = pInfo.versionCode;
			}

			if (mApp.versionCode != null && Integer.valueOf(mApp.versionCode) > current_versionCode) {
				if (Imps.Notifications.getNotificationCount(getContentResolver(),
						"more", "setting", 1) == 0) {
					Imps.Notifications.addNotificationCount(getContentResolver(),
							"more", "setting", 1, 1);
				}
			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "setting", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// "update" defers to verifyVersionCode with the app's dialog flag. "mandatory" shows a dialog
	// that cannot be cancelled and whose only button finishes the activity. Because onResume calls
	// this, the mandatory dialog comes back on every resume while the policy lasts. Any other
	// value, or a null policy, does nothing.
	public void checkAppPolicy() {
		if( mApp.appPolicy != null ) {
			if( mApp.appPolicy.equals("update") ) {
				verifyVersionCode(mApp.versionName, mApp.versionCode, mApp.apkUrl, false, mApp.showUpdateDialog);
			} else if( mApp.appPolicy.equals("mandatory") ) {
				final Dialog dlg = new Dialog(this);
				dlg.setCancelable(false);

				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.msgdialog);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				final TextView summary = (TextView) dlg.findViewById(R.id.summary);
				TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
				TextView desc = (TextView) dlg.findViewById(R.id.msgcontent);
				title.setText(getString(R.string.picatalk));
				summary.setText(getString(R.string.update_title));
				summary.setVisibility(View.VISIBLE);
				String current_version = null;
				int current_versionCode = 0;
				try {
					PackageManager manager = getPackageManager();
					PackageInfo pInfo = manager.getPackageInfo(this.getPackageName(), 0);
					if( pInfo != null ) {
						current_version = pInfo.versionName;
						current_versionCode = pInfo.versionCode;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


				// If the package info could not be read, current_version stays null and no
				// mandatory dialog is shown.
				if( current_version != null ) {
					desc.setText(getString(R.string.have_to_update_desc, mApp.versionName, mApp.versionCode, current_version, current_versionCode));
					Button dlg_btn_ok = (Button) dlg
							.findViewById(R.id.btn_ok);
					dlg_btn_ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (!isFinishing()) {
									dlg.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							finish();
						}
					});

					if (!isFinishing()) {
						try {
							dlg.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	// Marks only the chosen tab view as selected, then for each page sets which menu items are
	// visible, swaps tab icons, and sets the action bar mode and title. The selected tab gets the
	// themed "_p" icon and the others the "_n" icon, each falling back to a bundled drawable when
	// the theme has none.
	@Override
	public void onPageSelected(int position) {

		for (int i = 0; i < intNumOfPages; i++) {
			View v = tabs.getTab(i);
			if (v != null) {
				if (i == position)
					v.setSelected(true);
				else
					v.setSelected(false);
			}
		}

		Drawable d;
		if (position == TAB_INDEX_FRIEND) {
			// A search field left open on another tab is collapsed first; collapsing also clears
			// the friend filter through onMenuItemActionCollapse.
			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded()) {
					mSearchMenuItem.collapseActionView();
				}
				mSearchMenuItem.setVisible(true);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(true);
			}

			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(true);
			}

			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}

			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			if (mHistoryAllMenuItem != null) {
				mHistoryAllMenuItem.setVisible(false);
			}

			if (mHistoryMissedMenuItem != null) {
				mHistoryMissedMenuItem.setVisible(false);
			}

			if (mHistoryClearMenuItem != null) {
				mHistoryClearMenuItem.setVisible(false);
			}

			View v = tabs.getTab(TAB_INDEX_FRIEND);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_friend_icon_p", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends_sel));
				}
			}

			v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_chatting_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}

			v = tabs.getTab(TAB_INDEX_CALL);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_call_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_call));
				}
			}

			v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_history_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_history));
				}
			}

			v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_more_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}
			}
			
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Returning to friends restores list navigation, and selectSpinner re-selects the
			// spinner row matching the fragment's current friend type.
			selectSpinner();
		} else if (position == TAB_INDEX_CHAT) {
			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded()) {
					mSearchMenuItem.collapseActionView();
				}
				mSearchMenuItem.setVisible(false);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}

			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}

			if (mHistoryAllMenuItem != null) {
				mHistoryAllMenuItem.setVisible(false);
			}

			if (mHistoryMissedMenuItem != null) {
				mHistoryMissedMenuItem.setVisible(false);
			}

			if (mHistoryClearMenuItem != null) {
				mHistoryClearMenuItem.setVisible(false);
			}

			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(true);
			}
			
			View v = tabs.getTab(TAB_INDEX_FRIEND);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_friend_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}
			}

			v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_chatting_icon_p", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat_sel));
				}
			}

			v = tabs.getTab(TAB_INDEX_CALL);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_call_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_call));
				}
			}

			v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_history_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_history));
				}
			}

			v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_more_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}
			}
			
			// Chat, call, history and more tabs use standard navigation with a text title instead
			// of the friend-type spinner.
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			setActionBarTitle(getString(R.string.title_chat));
		} else if (position == TAB_INDEX_CALL) {

			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded()) {
					mSearchMenuItem.collapseActionView();
				}
				mSearchMenuItem.setVisible(false);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}

			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}

			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}
			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}
			if (mHistoryAllMenuItem != null) {
				mHistoryAllMenuItem.setVisible(false);
			}

			if (mHistoryMissedMenuItem != null) {
				mHistoryMissedMenuItem.setVisible(false);
			}

			if (mHistoryClearMenuItem != null) {
				mHistoryClearMenuItem.setVisible(false);
			}
			
			View v = tabs.getTab(TAB_INDEX_FRIEND);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_friend_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}
			}

			v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_chatting_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}

			v = tabs.getTab(TAB_INDEX_CALL);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_call_icon_p", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_call_sel));
				}
			}

			v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp
							.getDrawable("thm_tab_history_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_history));
				}
			}

			v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_more_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}
			}
			
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			setActionBarTitle(getString(R.string.title_call));
			
			// The AsyncTask is created from the UI thread, and getBalance runs in doInBackground
			// off that thread. A null dialpad fragment just skips the call.
			AndroidUtility.RunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								CallDialpadFragment f = getCallDialpadFragment();
								if( f != null ) {
									f.getBalance();	
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
							}

						}.execute();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (position == TAB_INDEX_HISTORY) {

			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded()) {
					mSearchMenuItem.collapseActionView();
				}
				mSearchMenuItem.setVisible(false);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}

			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}

			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}

			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			if (mHistoryAllMenuItem != null) {
				mHistoryAllMenuItem.setVisible(true);
			}

			if (mHistoryMissedMenuItem != null) {
				mHistoryMissedMenuItem.setVisible(true);
			}

			if (mHistoryClearMenuItem != null) {
				mHistoryClearMenuItem.setVisible(true);
			}

			View v = tabs.getTab(TAB_INDEX_FRIEND);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_friend_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}
			}

			v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_chatting_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}

			v = tabs.getTab(TAB_INDEX_CALL);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_call_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_call));
				}
			}

			v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_history_icon_p", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_history_sel));
				}
			}

			v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_more_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}
			}
			
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			setActionBarTitle("");
			
			// One second after selection this only fills the historyFragment cache; the result is
			// not used here.
			AndroidUtility.RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					try {
						getHistoryFragment();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		} else if (position == TAB_INDEX_MORE) {

			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded()) {
					mSearchMenuItem.collapseActionView();
				}
				mSearchMenuItem.setVisible(false);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}

			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}
			
			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}
			
			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			if (mHistoryAllMenuItem != null) {
				mHistoryAllMenuItem.setVisible(false);
			}
			
			if (mHistoryMissedMenuItem != null) {
				mHistoryMissedMenuItem.setVisible(false);
			}

			if (mHistoryClearMenuItem != null) {
				mHistoryClearMenuItem.setVisible(false);
			}
	
			
			View v = tabs.getTab(TAB_INDEX_FRIEND);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_friend_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}
			}

			v = tabs.getTab(TAB_INDEX_CHAT);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_chatting_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}

			v = tabs.getTab(TAB_INDEX_CALL);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_call_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_call));
				}
			}

			v = tabs.getTab(TAB_INDEX_HISTORY);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_history_icon_n", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_history));
				}
			}

			v = tabs.getTab(TAB_INDEX_MORE);
			if (v != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				if (iv != null) {
					d = mApp.getDrawable("thm_tab_more_icon_p", true);
					if (d != null)
						iv.setImageDrawable(d);
					else
						iv.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more_sel));
				}
			}
			
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionbar.setDisplayShowTitleEnabled(true);
			setActionBarTitle(getString(R.string.title_more));
		}
	}

	// Builds a SearchView by hand and themes its text, plate and close icon, then adds the search
	// item before inflating the XML items. It also wires the history toggle views and starts with
	// chat and history items hidden. The friend items are hidden after a post when another page is
	// current, because the menu can be created after the pager has moved.
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean onCreateOptionsMenu(Menu menu) {

		searchView = new SearchView(actionbar.getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		// The ids belong to the ActionBarSherlock SearchView layout. The plate and close icon are
		// null-checked, but the text field is used directly.
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		ColorStateList cl = mApp.getThemeColorStateList(
				"thm_action_bar_title_font_color", true);
		if (cl != null) {
			searchText.setTextColor(cl);
			searchText.setHintTextColor(cl);
		} else {
			searchText.setTextColor(getResources().getColor(R.color.white));
		}

		View searchPlate = searchView.findViewById(R.id.abs__search_plate);
		Drawable d;
		if (searchPlate != null) {
			d = mApp.getDrawable(
					"thm_action_bar_search_field_bg", true);
			if (d == null)
				searchPlate
						.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			else {
				if (Build.VERSION.SDK_INT >= 16) {
					searchPlate.setBackground(d);
				} else {
					searchPlate.setBackgroundDrawable(d);
				}
			}
		}

		ImageView searchXIcon = (ImageView) searchView
				.findViewById(R.id.abs__search_close_btn);
		if (searchXIcon != null) {
			d = mApp.getDrawable(
					"thm_action_bar_search_field_x_icon", true);

			if (d != null)
				searchXIcon.setImageDrawable(d);
		}

		mSearchMenuItem = menu.add(R.string.action_search);

		d = mApp.getDrawable("thm_action_bar_search_icon", false);
		if (d == null) {
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		} else {

			mSearchMenuItem.setIcon(d);

			try {
				Drawable d2 = mApp.getDrawable(
						"thm_action_bar_search_icon", false);

				// Put the theme search icon in front of the hint text
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						"   ");
				// The hint starts with three spaces. The ImageSpan below replaces the middle one
				// (offsets 1 to 2), so the icon sits between two spaces before the word.
				ssb.append(getString(R.string.search));
				Float fs = searchText.getTextSize();
				// The icon is 1.25 times the hint text size: a 32 px text size gives a 40 px
				// square icon.
				int iconSize = (int) (fs * 1.25);
				d2.setBounds(0, 0, iconSize, iconSize);

				ImageSpan is = new ImageSpan(d2);
				ssb.setSpan(is, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setHint(ssb);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		mSearchMenuItem.setActionView(searchView);
		// Collapse-action-view lets the item expand into the SearchView and collapse back to an
		// icon.
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW| MenuItem.SHOW_AS_ACTION_ALWAYS);

		mSearchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Posted to the action bar view so it runs after the expanded layout
						// exists. The code finds the up indicator by the system id
						// "android:id/up", goes two parents up, searches each child group for that
						// id, and gives any ImageView found the themed back indicator or the
						// bundled back icon. Failures are only logged.
						View homeView = findViewById(android.R.id.home);
						if (homeView != null) {
							final ViewGroup actionBarView = (ViewGroup) homeView
									.getParent();
							if (actionBarView != null) {
								actionBarView.post(new Runnable() {
									@Override
									public void run() {
										try {
											int id = getResources()
													.getIdentifier(
															"android:id/up",
															null, null);
											View upHome = actionBarView
													.findViewById(id);
											ViewParent vp = upHome.getParent();
											if (vp != null) {
												vp = vp.getParent();
												if (vp != null&& vp instanceof ViewGroup) {

													ViewGroup v = (ViewGroup) vp;
													int c = v.getChildCount();
													for (int i = 0; i < c; i++) {
														View vo = v
																.getChildAt(i);
														if (vo instanceof ViewGroup) {
															ViewGroup v2 = (ViewGroup) vo;
															View v3 = v2
																	.findViewById(id);
															if (v3 != null) {
																if (v3 instanceof ImageView) {

																	Drawable d = mApp
																			.getThemeDrawable(
																					"thm_actionbar_back_indicator",
																					true);
																	if (d != null) {
																		((ImageView) v3)
																				.setImageDrawable(d);
																	} else {
																		((ImageView) v3)
																				.setImageResource(R.drawable.action_bar_back_icon);
																	}
																}
															}
														}
													}
												}
											}

										} catch (Exception e) {
											DebugConfig
													.error("SearchMenuItem Expanded",
															"error="
																	+ e.toString());
										}
									}
								});
							}
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing clears the friend filter by passing an empty string.
						FriendListFragment f = getFriendListFragment();
						if (f != null) {
							f.doFilter("");
						}
						return true;
					}
				});

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_main_actions, menu);

		mFriendEditMenuItem = menu.findItem(R.id.action_friend_edit);
		mFriendSettingMenuItem = menu.findItem(R.id.action_friend_settings);

		d = mApp.getThemeDrawable("thm_action_bar_setting_icon", true);
		if (d != null) {
			mFriendSettingMenuItem.setIcon(d);
		}

		d = mApp.getThemeDrawable("thm_action_bar_edit_icon", true);
		if (d != null) {
			mFriendEditMenuItem.setIcon(d);
		}

		mChatListEditMenuItem = menu.findItem(R.id.action_chat_edit);

		// This intent is attached to the chat edit item. onOptionsItemSelected does not consume
		// that id and passes it to super, so the menu system can start the intent.
		Intent intent = new Intent(this, FriendListEditActivity.class);
		intent.putExtra("call_from", FriendListEditActivity.CALL_FROM_CHAT_EDIT);

		d = mApp.getThemeDrawable("thm_action_bar_edit_icon", true);
		if (d != null) {
			mChatListEditMenuItem.setIcon(d);
		}

		mChatListEditMenuItem.setIntent(intent);

		mChatOptionMenuItem = menu.findItem(R.id.action_chat_option);

		d = mApp.getThemeDrawable("thm_action_bar_new_chat_icon", true);
		if (d != null) {
			mChatOptionMenuItem.setIcon(d);
		}

		// Builds the chat option popup again on every menu creation, replacing the previous one.
		initChatOptionPopWindow();

		mHistoryAllMenuItem = menu.findItem(R.id.action_all_option);
		// The All and Missed views act as a toggle: each click sets one background to selected and
		// the other to deselected, then asks the history fragment to filter.
		txtHistoryAll = (TextView) mHistoryAllMenuItem.getActionView().findViewById(R.id.txtHistoryAll);
		txtHistoryAll.setOnClickListener(new OnClickListener() {			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= 16) {
					txtHistoryAll.setBackground(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_all_sel));
					txtHistoryMissed.setBackground(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_missed_desel));
				} else {
					txtHistoryAll.setBackgroundDrawable(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_all_sel));
					txtHistoryMissed.setBackgroundDrawable(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_missed_desel));	
				}	
				getHistoryFragment().onAll();
			}
		});

		mHistoryMissedMenuItem = menu.findItem(R.id.action_missed_option);
		txtHistoryMissed = (TextView) mHistoryMissedMenuItem.getActionView().findViewById(R.id.txtHistoryMissed);
		txtHistoryMissed.setOnClickListener(new OnClickListener() {			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {	
				if (Build.VERSION.SDK_INT >= 16) {
					txtHistoryAll.setBackground(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_all_desel));
					txtHistoryMissed.setBackground(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_missed_sel));
				} else {
					txtHistoryAll.setBackgroundDrawable(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_all_desel));
					txtHistoryMissed.setBackgroundDrawable(MainTabNavigationActivity.getMainTabActivity().getResources().getDrawable(R.drawable.history_missed_sel));	
				}
				getHistoryFragment().onMissed();
			}
		});

		mHistoryClearMenuItem = menu.findItem(R.id.action_clear_option);
		txtHistoryClear = (TextView) mHistoryClearMenuItem.getActionView().findViewById(R.id.txtHistoryClear);
		txtHistoryClear.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				getHistoryFragment().onClear();
			}
		});

		// These items start hidden; onPageSelected shows them when their tab is chosen.
		mChatOptionMenuItem.setVisible(false);
		mChatListEditMenuItem.setVisible(false);
		mHistoryAllMenuItem.setVisible(false);
		mHistoryMissedMenuItem.setVisible(false);
		mHistoryClearMenuItem.setVisible(false);

		// The post delays the hiding of the friend items until after this method has returned the
		// menu.
		if (mViewPager.getCurrentItem() != TAB_INDEX_FRIEND) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSearchMenuItem.setVisible(false);
					mFriendEditMenuItem.setVisible(false);
					mFriendSettingMenuItem.setVisible(false);
				}
			});
		}
	
		return super.onCreateOptionsMenu(menu);
	}
	
	private TextView txtHistoryAll, txtHistoryMissed, txtHistoryClear;
	
	QuickActionPopup chatOptionQuickActionPopup;
	
	private final static int ID_ONE_CHAT = 1;
	private final static int ID_GROUP_CHAT = 2;	
	
	// Item text uses the themed drop-down text color, or white when the theme has none. Each item
	// uses a themed icon when present, otherwise a bundled icon. A tap opens ChooseFriendsActivity
	// with a "call_from" value that picks group chat or one-to-one chat.
	private void initChatOptionPopWindow(){

		int textColor = getResources().getColor(R.color.white);

		ColorStateList cl= mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_color", true);
		if(cl != null){
			textColor = cl.getDefaultColor();
		}

		QuickActionItem groupChatItem = null;
		QuickActionItem oneChatItem = null;
		
		Drawable d = mApp.getDrawable("thm_action_bar_drop_down_group_chat_icon", true);
		if(d != null){
			groupChatItem = new QuickActionItem(ID_GROUP_CHAT, getString(R.string.group_chat), d, textColor);
		}
		else{	
			groupChatItem = new QuickActionItem(ID_GROUP_CHAT, getString(R.string.group_chat), getResources().getDrawable(R.drawable.groupchat_icon), textColor);
		}
		
		d = mApp.getDrawable("thm_action_bar_drop_down_one_chat_icon", true);
		if(d != null){
			oneChatItem = new QuickActionItem(ID_ONE_CHAT, getString(R.string.action_one_chat), d, textColor);
		}
		else{	
			oneChatItem = new QuickActionItem(ID_ONE_CHAT, getString(R.string.action_one_chat), getResources().getDrawable(R.drawable.onechat_icon), textColor);
		}

		chatOptionQuickActionPopup =new QuickActionPopup(this, 1);
		chatOptionQuickActionPopup.addActionItem(groupChatItem);
		chatOptionQuickActionPopup.addActionItem(oneChatItem);

		chatOptionQuickActionPopup.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickActionPopup source, int pos, int actionId) {
				if (actionId == ID_GROUP_CHAT){
					Intent i = new Intent(MainTabNavigationActivity.this, ChooseFriendsActivity.class);
					i.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_GROUP_CHAT);
					startActivity(i);
				} else if (actionId == ID_ONE_CHAT) {
					Intent i = new Intent(MainTabNavigationActivity.this, ChooseFriendsActivity.class);
					i.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_ONE_CHAT);
					startActivity(i);
				}
			}
		});
		chatOptionQuickActionPopup.setOnDismissListener(new QuickActionPopup.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// Only a themed background is applied; otherwise the popup keeps its own default
		// background.
		d = mApp.getThemeDrawable("thm_action_bar_drop_down_item_bg", false);
		if(d!= null){
			chatOptionQuickActionPopup.setBackgroundDrawables(d, null, null);
		}		
	}

	// Friend settings opens ManageFriendsActivity. Friend edit opens the editor only when the
	// friend fragment exists and reports a type other than -1. Chat option anchors the popup to
	// the menu view when that view can be found. Unmatched ids and the chat option fall through to
	// super.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_friend_settings) {
			Intent i = new Intent(this, ManageFriendsActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_friend_edit) {
			int friend_type = -1;
			FriendListFragment fl = getFriendListFragment();
			if (fl != null) {
				friend_type = fl.getFriendType();
			}

			if (friend_type != -1) {
				Intent i = new Intent(this, FriendListEditActivity.class);
				i.putExtra("call_from",
						FriendListEditActivity.CALL_FROM_FRIEND_EDIT);
				startActivity(i);
			}
			return true;
		} else if (id == R.id.action_chat_option) {
			if(chatOptionQuickActionPopup!=null){

				View menuView = findViewById(R.id.action_chat_option);
				if(menuView !=null){
					chatOptionQuickActionPopup.show(menuView);
				}
			}

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	// Filters the friend list on every text change. Returning false leaves the SearchView's
	// default handling in place.
	@Override
	public boolean onQueryTextChange(String newText) {
		FriendListFragment f = getFriendListFragment();
		if (f != null) {
			f.doFilter(newText);
		}
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return true;
	}

	// Spinner positions 0 to 2 set the same friend type; any other position keeps the current type
	// but still reloads the list. The title adapter index is updated even when the fragment does
	// not exist yet.
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		FriendListFragment fl = getFriendListFragment();
		if (fl != null) {
			switch (itemPosition) {
			case 0:
				fl.setFriendType(0);
				break;
			case 1:
				fl.setFriendType(1);
				break;
			case 2:
				fl.setFriendType(2);
				break;
			}
			fl.showFriendList();
		}
		mTitleAdapter.setSelIndex(itemPosition);

		return true;
	}

	// Posts NotificationCenter id 7000, which this activity observes, so the post-login checks and
	// the badge update run again. The friend reload broadcast is sent once, and the shared flag is
	// cleared so later resumes skip it.
	private void doSyncIfNeed() {
		NotificationCenter.getInstance().postNotificationName(7000, 0);
		if (GlobalVariable.needSynchronization) {
			Intent intent1 = new Intent(BROADCAST_FRIEND_LIST_RELOAD);
			sendBroadcast(intent1);
			GlobalVariable.needSynchronization = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SELECT_CHAT_LIST: {
				if (mViewPager != null)
					mViewPager.setCurrentItem(TAB_INDEX_CHAT);
				break;
			}
			}
		}
	}

	// The task is moved to the back instead of being finished, so this activity and its fragments
	// stay alive.
	@Override
	public void onBackPressed() {

		moveTaskToBack(true);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// With no foreground activity, SelectItem(6) does not open the calling screen until
		// onResume sets one again.
		GlobalConstrants.foregroundActivity = null;
	}

	protected int _splashTime = 3000;
	protected Handler _exitHandler = null;
	protected Runnable _exitRunnable = null;
	protected Handler _startServiceHandler = null;
	protected Runnable _startServiceRunnable = null;
	private ServiceConnection connection;

	// Service links are undone before super.onDestroy: the listener is removed, pending runnables
	// are cancelled, and the binding is released. Afterwards the receiver is unregistered, sign-in
	// is stopped, and the shared MessageView loader caches are recycled and reset. resetApp runs
	// when an account deletion was flagged, and the same seven observer ids added in onCreate are
	// removed.
	@Override
	protected void onDestroy() {
		
		mVisible = false;

		IAmsipService _service = AmsipService.getService();
		if (_service != null)
			_service.removeListener(this);
		
		_exitHandler.removeCallbacks(_startServiceRunnable);
		_exitHandler.removeCallbacks(_exitRunnable); 

		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
		
		// Setting the list to null makes call callbacks that arrive later skip their work.
		if (mAmsipCalls != null) {
			mAmsipCalls.clear();
			mAmsipCalls = null;
		}	
		
		super.onDestroy();

		if (updateBroadcaseReceiver != null) {
			unregisterReceiver(updateBroadcaseReceiver);
		}

		if( mSignInHelper != null ) {
			mSignInHelper.stop();
		}

		try {
			if( MessageView.mStickerBitmapBackgroundLoader != null ) {
				MessageView.mStickerBitmapBackgroundLoader.recycleCache();
				MessageView.mStickerBitmapBackgroundLoader.Reset();
			}
			if( MessageView.mSampleImageBackgroundLoader != null ) {
				MessageView.mSampleImageBackgroundLoader.recycleCache();
				MessageView.mSampleImageBackgroundLoader.Reset();
			}
		} catch(Exception e) {e.printStackTrace();}

		if( b_delaccount ) {
			resetApp();
		}

		NotificationCenter.getInstance().removeObserver(this, 1000);
		NotificationCenter.getInstance().removeObserver(this, 6000);
		NotificationCenter.getInstance().removeObserver(this, 7000);
		NotificationCenter.getInstance().removeObserver(this, 70000);
		NotificationCenter.getInstance().removeObserver(this, 7001);
		NotificationCenter.getInstance().removeObserver(this, 80001);
		NotificationCenter.getInstance().removeObserver(this, 80002);	
	}

	// Reapplies the app policy, registers this activity as foreground, and queues doSyncIfNeed. It
	// then retries a pending contact restore and handles a stored account error. Only when there
	// is no account error does it open a requested settings screen and refresh the chat list and
	// balance.
	@Override
	protected void onResume() {
		super.onResume();
		
		checkAppPolicy();
		GlobalConstrants.foregroundActivity = this;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doSyncIfNeed();
			}
		});
		
		boolean restore_contact = false;
		// Any non-zero stored value means a contact restore is still pending.
		if( mPref.getInt("restore_contact", 0) == 0 ) {
			restore_contact = false;
		} else {
			restore_contact = true;
		}

		if( restore_contact ) {
			long mProviderId = mPref.getLong("PicaProviderID", -1);
			IImConnection conn = mApp.getConnection(mProviderId);
			// Without a connection the restore waits for the next resume; the rest of onResume runs.
			if( conn != null) {
				Map<String, String> inParams = new HashMap<String, String>();
				inParams.put("class", "picaaccount");
				inParams.put("cmd", "restore_contact");
				inParams.put("resource", "yes");
				Map<String, String> outParams = null;
				try { 
					// The command map is flattened by mapToStringArray and the reply is rebuilt
					// into a map. The pending flag is cleared only when a reply arrives without an
					// "error" key, so a failed call or an error reply retries on the next resume.
					outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams))); 
				} catch(Exception e) { e.printStackTrace(); } 
				if( outParams != null ) {
					if( !outParams.containsKey("error") ) {
						mPref.putInt("restore_contact", 0);
					}
				}
			}
		
		}

		// Only 1 and 2 trigger cleanup. For example, 2 calls deleteAppData(2), which shows the
		// change-account dialog. 0 or 3 fall through to the normal refresh.
		int accountError = mPref.getInt("AccountError", 0);
		if( accountError > 0 && accountError < 3) {
			deleteAppData(accountError);
		}
		else
		{
			// The one-shot flag is cleared before SettingsActivity starts, so the redirect happens
			// only once. The pager moves to the more tab first, so that tab is selected on return.
			if( mPref.getInt( "need_show_setting_activity", 0) == 1) {
				mPref.putInt( "need_show_setting_activity", 0);
				mViewPager.setCurrentItem(TAB_INDEX_MORE);
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
			}

			try {
				ChatListFragment f = getChatListFragment();
				if( f != null ) {
					f.refreshChatRoomList();
				}
			} catch(Exception e) { e.printStackTrace(); }
			
			try {

				CallDialpadFragment f = getCallDialpadFragment();
				if( f != null ) {
					f.getBalance(); 				
				}
			} catch(Exception e) { e.printStackTrace(); }
		}
	}  
	

	// Stops and terminates the app's service layer, clears app data and truncates the database.
	// The launcher badge is reset to 0 only when a launcher class name is found. Finally the app
	// is scheduled to restart. A failure while stopping is only logged, and the wipe still runs.
	private void resetApp() {
		try {
			// stop background service
			mApp.stopService();

			mApp.onTerminate();
		} catch (Exception e) {
			DebugConfig.debug(this.getClass().getName(),
					"DeleteActivity.java / resetApp() / Exception : "
							+ e.toString());
		}

		mApp.clearApplicationData();
		mApp.truncateDatabase();

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", getPackageName());

		String launcherClassName = GlobalFunc
				.getLauncherClassName(MainTabNavigationActivity.this);
		if (launcherClassName != null) {
			intent.putExtra("badge_count_class_name", launcherClassName);
			sendBroadcast(intent);
		}

		mApp.restartAppSoon(this);
	}

	// Guard flags for updateTabWidget: one refresh runs at a time, and calls made during it are
	// merged into a single rerun.
	boolean isUpdateTabWidgetRunning = false;
	boolean needCallUpdateTabWdiget = false;

	// If a refresh is in flight, the call only marks that a rerun is needed. For example, three
	// calls during one refresh lead to exactly one more refresh after onPostExecute. Counts are
	// read in the background, and the badges are set on the UI thread.
	public synchronized void updateTabWidget() {
		if (isUpdateTabWidgetRunning) {
			needCallUpdateTabWdiget = true;
		} else {
			isUpdateTabWidgetRunning = true;

			ImApp.getInstance().RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					new AsyncTask<Void, Void, Void>() {
						int chatCount = 0;
						int friendRequestCount = 0;
						int moreCount = 0;

						@Override
						protected Void doInBackground(Void... arg0) {
							try {
								// Waits half a second before reading, so counts written in that
								// time are included in this refresh.
								Thread.sleep(500);
							} catch (Exception e) {
							}

							chatCount = Imps.Notifications
									.getNotificationCount(getContentResolver(),
											"chatting", "chat", 0);

							try {
								friendRequestCount = Imps.Notifications
										.getNotificationCount(
												getContentResolver(), "find",
												"request", 0);
							} catch (Exception ie) {
							}

							try {
								moreCount = Imps.Notifications
										.getNotificationCount(
												getContentResolver(), "more",
												null, 0);
							} catch (Exception ie) {
							}

							// The launcher badge is the sum of all three counts. For example, 3
							// chats, 1 friend request and 2 "more" items give 6. It is broadcast
							// only when a launcher class name is found.
							int badgeCount = chatCount + friendRequestCount
									+ moreCount;

							Intent intent = new Intent(
									"android.intent.action.BADGE_COUNT_UPDATE");
							intent.putExtra("badge_count", badgeCount);
							intent.putExtra("badge_count_package_name",
									getPackageName());

							String launcherClassName = GlobalFunc
									.getLauncherClassName(MainTabNavigationActivity.this);
							if (launcherClassName != null) {
								intent.putExtra("badge_count_class_name",
										launcherClassName);

								sendBroadcast(intent);
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							// The chat badge shows the number itself. The more-tab badge is only
							// shown or hidden, based on the more and friend-request counts
							// together, and the more fragment redraws its own counts.
							TextView tv = getTVNotifyChatListTab();
							if (tv != null) {
								if (chatCount > 0) {
									tv.setVisibility(View.VISIBLE);
									tv.setText(String.valueOf(chatCount));
								} else
									tv.setVisibility(View.GONE);
							}

							tv = getTVNotifyMoreViewTab();
							if (tv != null) {
								if ((moreCount + friendRequestCount) > 0)
									tv.setVisibility(View.VISIBLE);
								else
									tv.setVisibility(View.GONE);

								MoreViewFragment f = getMoreViewFragment();
								if (f != null) {
									f.showNotifyCount();
								}
							}

							// Clears the running flag before any rerun, so the recursive call
							// starts a new refresh instead of only setting the flag.
							isUpdateTabWidgetRunning = false;
							if (needCallUpdateTabWdiget) {
								needCallUpdateTabWdiget = false;
								updateTabWidget();
							}
						}
					}.execute();
				}
			});
		}
	}

	// Registered without a handler, so onReceive runs on the main thread and can touch fragments
	// and dialogs directly.
	public class UpdaterBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(BROADCAST_FRIEND_LIST_RELOAD)) {
					FriendListFragment f = getFriendListFragment();
					if (f != null) {
						f.showFriendList();
					}

					if (mSearchMenuItem != null) {
						mSearchMenuItem.collapseActionView();
					}
				} else if (action.equals(BROADCAST_DELETE_ACCOUNT)) {
					// Delete maps to error type 1 and change maps to error type 2; see
					// deleteAppData for what each shows.
					deleteAppData(1);
				} else if (action.equals(BROADCAST_CHANGE_ACCOUNT)) {
					deleteAppData(2);
				} else if (action.equals(BROADCAST_UPDATE_WIDGET)) {
					updateTabWidget();
				} else if (action.equals(BROADCAST_HAS_EVENT_QUESTION)) {
					// The question flag is shared through ImApp, and the more fragment redraws its
					// counts from it on the UI thread.
					ImApp.getInstance().existQuestion = true;
					AndroidUtility.RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MoreViewFragment f = getMoreViewFragment();
							if (f != null) {
								f.showNotifyCount();
							}
						}
					});
				}
				else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INVITE)){
					String groupID = intent.getStringExtra("se_invite_groupid");
					String groupName = intent.getStringExtra("se_invite_groupname");
					String adminName = intent.getStringExtra("se_invite_adminname");
					
					showStudentEventInvite(groupID, groupName, adminName);
				}
				else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INSERT)){
					DebugConfig.error("do_log/hcb", "-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT---");
							
					// Builds the group chat room address from the freshly loaded group name and
					// id, lowercased, with spaces and apostrophes replaced by underscores. For
					// example, name "Blue Team" and id "12" give "student_group(blue_team-12)@"
					// plus the conference domain. Members not yet in chat are invited only when a
					// session is returned for that address.
					long mProviderId = mPref.getLong("PicaProviderID", -1);

					IImConnection conn = mApp.getConnection(mProviderId);
					if (conn == null) {
						GlobalFunc.showToast(getBaseContext(),
								R.string.service_error, false);
					} else {
								myGroupInfo = new StudentEventMyGroupInfo(getCurrentActivity());
						String mChatRoomAddress = "Student Group("+myGroupInfo.myGroupName+"-"+myGroupInfo.myGroupID+")@conference.im.example";
						mChatRoomAddress = mChatRoomAddress.toLowerCase().replace(' ', '_').replace('\'', '_');				

						DebugConfig.error("do_log/hcb", "-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--2-"+mChatRoomAddress);	
						
						try {
							IChatSessionManager mgr = conn.getChatSessionManager();							
							IChatSession session = mgr.getChatSession(mChatRoomAddress);							
							if (session != null) {								
								inviteNoChatMembers(session);																
							}							
						} catch (RemoteException e) {
							e.printStackTrace();
						}						
					}			
				}
			}

		}
	}

	// Asks the chat session manager of the given provider to refresh its notification count. A
	// missing connection does nothing, and errors are ignored.
	public void showAppNotifyIcon(long providerId) {

		IImConnection conn = mApp.getConnection(providerId);
		if (conn != null) {
			try {
				IChatSessionManager mgr = conn.getChatSessionManager();
				if (mgr != null) {
					mgr.showNotifyCount();
				}
			} catch (Exception e) {

			}
		}

	}

	// After a 500 ms delay on the UI thread, reads the invitation row's group name and sender and
	// shows the accept/decline dialog. If no row exists, only the cursor is closed. The finishing
	// check happens before the delay, not after it.
	public void showInvitationDialog(final long id) {
		if (!isFinishing()) {
			ImApp.getInstance().RunOnUIThread(new Runnable() {
				@Override
				public void run() {

					final ContentResolver resolver = getContentResolver();
					final Uri invitationUrl = ContentUris.withAppendedId(
							Imps.Invitation.CONTENT_URI, id);
					Cursor cursor = resolver
							.query(invitationUrl, new String[] {
									"groupName", "sender",
									"note" }, null, null, null);
					if (cursor.moveToFirst()) {
						String groupName = cursor.getString(cursor
								.getColumnIndex("groupName"));
						String senderName = cursor.getString(cursor
								.getColumnIndex("sender"));
						cursor.close();

						showConfirmDialog(0, id, senderName, groupName);

					}
					else
						cursor.close();
				}
			}, 500);

		}
	}

	// Opens the chat screen for the contact and moves the pager to the chat tab. The result is
	// always false.
	private boolean startChat(long contactId, String address, String nickName,
			long providerId) {

		Intent i = new Intent(this, ChatRoomActivity.class);
		i.putExtra("chatContactId", contactId);
		i.putExtra("contactName", address);
		i.putExtra("nickname", nickName);
		i.putExtra("providerId", providerId);
		startActivity(i);

		if (mViewPager != null) {
			mViewPager.setCurrentItem(TAB_INDEX_CHAT);
		}

		return false;
	}

	public AbsListView getFriendList() {
		FriendListFragment f = getFriendListFragment();
		if (f != null) {
			return f.getFriendList();
		}
		return null;
	}

	// Clearing the activity intent after handling means onCreate's null check skips it when the
	// activity reads its intent again.
	private void resolveIntent(Intent intent) {

		doResolveIntent(intent);

		setIntent(null);

	}

	// Each action branch finishes the activity while "loaded_maintabactivity" is still 0, that is,
	// until some instance has passed onPostCreate. Handled actions are subscription (switches to
	// the more tab for type 3), version update, event question and student event invite (only
	// logged). Intents with data open a chat; intents with "accountId" select the friend tab. A
	// "share_file_path" extra opens the share picker after any branch that did not return.
	private void doResolveIntent(Intent intent) {

		final int isLoadedMainTab = mPref.getInt("loaded_maintabactivity",0);
		if ("android.intent.action.IM_MANAGE_SUBSCRIPTION".equals(intent.getAction())) {

			if (isLoadedMainTab == 0) {
				finish();
				return;
			}

			long providerId = intent.getLongExtra("providerId", -1);
			String fromAddress = intent.getStringExtra("from");
			int sub_type = intent.getIntExtra("subscriptionType", -1);

			// Without a provider id or a sender address the activity finishes. Subscription type 3
			// only switches to the more tab.
			if (providerId == -1 || fromAddress == null) {
				finish();
			} else {

				if (sub_type == 3) {
					mViewPager.setCurrentItem(TAB_INDEX_MORE);
				}
			}
		} else if( "android.intent.action.PICA_VERSION_UPDATE".equals(intent.getAction())) {
			if (isLoadedMainTab == 0) {
				finish();
				return;
			} 

			String url = intent.getStringExtra("app_url");
			Intent i = new Intent(this, VersionUpdateActivity.class);
			i.putExtra("app_url", url);
			startActivity(i);
		} else if( "android.intent.action.EVENT_QUESTION".equals(intent.getAction())) {
			if (isLoadedMainTab == 0) {
				finish();
				return;
			} 

			// When not logged in yet, the check is repeated once after 2 seconds; if still not
			// logged in, nothing opens.
			if( !ImApp.getInstance().isServerLogined() ) {
				AndroidUtility.RunOnUIThread(new Runnable() {							
					@Override
					public void run() {
						if( ImApp.getInstance().isServerLogined() ) {
							Intent i = new Intent(MainTabNavigationActivity.this, StudentEventMainActivity.class);
							startActivity(i);
						}
					}
				}, 2000);
				return;
			} else {
				Intent i = new Intent(this, StudentEventMainActivity.class);
				startActivity(i);
			}

		} else if("android.intent.action.STUDENTEVENT_INVITE".equals(intent.getAction())) {
			DebugConfig.error("do_log/setCipherSuites", "------------------- MainTab - ImServiceConstants.ACTION_STUDENTEVENT_INVITE.equals---");
		} else {
			final Uri data = intent.getData();

			if (data != null) {

				if (isLoadedMainTab == 0) {
					finish();
					return;
				}

				// Only data without a scheme, or with a scheme other than "immu", is resolved by
				// MIME type. A chat item URI is parsed for the contact id, and that row supplies
				// the provider and names for startChat.
				if (data.getScheme() == null
						|| !data.getScheme().equals("immu")) {
					String type = getContentResolver().getType(data);
					if ("vnd.android.cursor.item/imps-chats".equals(type)) {

						long requestedContactId = ContentUris.parseId(data);
						// Look up the contact row to get its provider and names
						Uri.Builder builder = Imps.Contacts.CONTENT_URI
								.buildUpon();
						ContentUris.appendId(builder, requestedContactId);
						final Cursor cursor = getContentResolver().query(
								builder.build(), CHAT_PROJECTION, null, null,
								null);
						try {
							// An empty cursor opens nothing. The finally block closes the cursor
							// on every path.
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								long contactId = cursor.getLong(cursor
										.getColumnIndexOrThrow("_id"));
								String address = cursor.getString(cursor
										.getColumnIndexOrThrow("username"));
								String nickname = cursor.getString(cursor
										.getColumnIndexOrThrow("nickname"));
								long providerId = cursor.getLong(cursor
										.getColumnIndexOrThrow("provider"));
								startChat(contactId, address, nickname,
										providerId);
							}
						} finally {
							cursor.close();
						}
					}
				}

			} else {

				if (intent.hasExtra("accountId")) {

					if (isLoadedMainTab == 0) {
						finish();
						return;
					}
					mViewPager.setCurrentItem(TAB_INDEX_FRIEND);
				}
			}
		}
		String share_file_path = intent.getStringExtra("share_file_path");
		if( share_file_path != null ) {
			Intent i = new Intent(this, ChooseFriendsActivity.class);
			i.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_FILE_SHARE);
			i.putExtra("share_file_path", share_file_path);
			i.putExtra("share_file_type", intent.getStringExtra("share_file_type"));
			startActivity(i);
		}
	}

	// The new intent replaces the stored one before resolveIntent handles it and clears it again.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		resolveIntent(intent);
	}

	// Columns are read by name with getColumnIndexOrThrow, so their order here does not matter.
	// "_id" is listed twice.
	static final String[] CHAT_PROJECTION = { "_id", // 0
			"account", // 1
			"provider", // 2
			"username", // 3
			"nickname", // 4
			"type", // 5
			"mode", // 6
			"last_unread_message", // 7
			"_id", };

	
	static final int CONFIRM_GROUP_CHAT_INVITE = 0;

	// Returns at once while the activity is finishing. For the group-chat invite (res 0), it shows
	// the group icon and accept/decline buttons that accept or reject the invitation id through
	// the current provider's connection. A missing connection ends in the catch, which shows the
	// service-error toast, and the dialog is dismissed either way.
	public void showConfirmDialog(final int res, final long id,
			final String senderName, final String groupName) {

		if (isFinishing())
			return;

		try {
			final Dialog dlg = new Dialog(this);

			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dlg.setContentView(R.layout.confirm_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));


			TextView title = (TextView) dlg.findViewById(R.id.msgtitle); 
			title.setText(R.string.alert);
			
			CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
			profileImg.setBorderWidth(5);
			profileImg.setBorderColor(this.getResources().getColor(R.color.white)); 
			
			Bitmap bm=null;

			if (res == CONFIRM_GROUP_CHAT_INVITE) {
				bm = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.pica_group_chat);
			} 
			
			if (bm != null){
				profileImg.setImageBitmap(bm);

			}


			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			String contentStr = "";
			
			
			if (res == CONFIRM_GROUP_CHAT_INVITE) {

				dlg_btn_ok.setText(R.string.accept_invitation);
				dlg_btn_cancel.setText(R.string.decline_invitation);
				title.setText(R.string.notify_groupchat_label);

				
					contentStr = getResources().getString(
							R.string.group_chat_invite_notify_text, senderName);

					dlg_btn_ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							long mProviderId = mPref.getLong("PicaProviderID", -1);
							IImConnection conn = mApp.getConnection(mProviderId);
							try {
								conn.acceptInvitation(id);
							} catch (Exception ie) {
								GlobalFunc.showToast(getBaseContext(), R.string.service_error, false);
							}

							try {
								dlg.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					dlg_btn_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							long mProviderId = mPref.getLong("PicaProviderID", -1);
							IImConnection conn = mApp.getConnection(mProviderId);
							try {
								conn.rejectInvitation(id);
							} catch (Exception ie) {
								GlobalFunc.showToast(getBaseContext(), R.string.service_error, false);
							}

	
							try {
								dlg.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				

			} 

			content.setText(contentStr);

			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	// Parses the server version code and returns when either value is null or the code is not
	// numeric. A dialog is shown only when the server code is higher than the installed one and
	// showDialog is true. For example, "105" against 103 shows it. After that branch the app flag
	// is turned off, so the dialog appears at most once until onCreate reloads the flag.
	public void verifyVersionCode(final String versionName, final String versionCode, final String url, final boolean isFirst, final boolean showDialog){
		if( versionName == null || versionCode == null ) return;
		try {

			int latest_versionCode = 0;
			String latest_version = versionName;

			try {
				latest_versionCode = Integer.valueOf(versionCode);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			PackageManager manager = getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(this.getPackageName(), 0);
			String current_version = null;
			int current_versionCode = 0;
			if( pInfo != null ) {
				current_version = pInfo.versionName;
				current_versionCode = pInfo.versionCode;
			}

			if( current_version != null ) {
				if( latest_versionCode > current_versionCode ) {

					if( showDialog ) {
						try {
							if (!isFinishing()) {
								final Dialog dlg = new Dialog(this);
								dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dlg.setContentView(R.layout.msgdialog);
								dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
								final TextView summary = (TextView) dlg.findViewById(R.id.summary);
								TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
								TextView desc = (TextView) dlg.findViewById(R.id.msgcontent);
								// The checkbox is kept in a field so clickUpdateDialog can read it
								// after the OK tap.
								updateCheckBox = (CheckBox) dlg.findViewById(R.id.update_checkbox);
								updateCheckBox.setVisibility(View.VISIBLE);
								title.setText(getString(R.string.picatalk));
								summary.setText(getString(R.string.update_title));
								summary.setVisibility(View.VISIBLE);
								desc.setText(getString(R.string.update_desc, latest_version, latest_versionCode, current_version, current_versionCode));
								Button dlg_btn_ok = (Button) dlg
										.findViewById(R.id.btn_ok);
								dlg_btn_ok.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											if (!isFinishing()) {
												dlg.dismiss();
												clickUpdateDialog(url);	
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								});

								dlg.setCanceledOnTouchOutside(false);
								if (!isFinishing()) {
									try {
										dlg.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						} catch (Exception e) {

						}
						// This runs even when building the dialog threw, so a failed dialog is not
						// retried.
						mApp.showUpdateDialog =false;
					}
				} 
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}




	// Does nothing until a dialog has set updateCheckBox. A ticked box stores the don't-show
	// preference, and a non-empty url opens VersionUpdateActivity.
	public void clickUpdateDialog(String url) {
		if (updateCheckBox != null) {
			if (updateCheckBox.isChecked()) {
				mPref.putInt("DONT_SHOW_UPDATE_MSG", 1);
			}
			if (url != null && !url.equals("")) {
				Intent intent = new Intent(this, VersionUpdateActivity.class);
				intent.putExtra("app_url", url);
				startActivity(intent);
			}
		}
	}
	
	// Accepts only 1 and 2, flags the data wipe for onDestroy, and clears the stored error so the
	// next resume doesn't repeat this. It then stops the service and shows the message for
	// errorType - 1. Example: 2 gives res 1, the change-account dialog, whose OK finishes the
	// activity; onDestroy then runs resetApp.
	public void deleteAppData(int errorType) {
		if( errorType < ERROR_WRONG_RESIDENT || errorType > (ERROR_WRONG_RESIDENT+1) ) return;
		b_delaccount = true;
		mPref.putInt("AccountError", 0);
		try {
			// stop background service
			mApp.stopService();
			
			} catch (Exception e) {
				DebugConfig.debug(this.getClass().getName(),
						"DeleteActivity.java / resetApp() / Exception : "+ e.toString());
			}
			
			try {
				showErrorMessage(errorType-1);
			} catch(Exception e) { e.printStackTrace(); }
		}
	
	// Starts from the delete-account title and text, and each recognized res replaces them. OK
	// dismisses, and finishes the activity only for ERROR_WRONG_RESIDENT. A cancel button is shown
	// only for res 2. The dialog can't be cancelled by back or an outside touch, and it is shown
	// only while the activity is not finishing. Errors reach the caller.
	private void showErrorMessage(final int res) throws Exception { 
		final Dialog dlg = new Dialog(getCurrentActivity());

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView title = (TextView) dlg.findViewById(R.id.msgtitle); 
		title.setText(R.string.title_delaccount);

		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		content.setText(R.string.content_delaccount);

		if (res == ERROR_WRONG_RESIDENT) {
			content.setText(R.string.change_account);
			title.setText(R.string.alert);
		}
		else if (res == ERROR_IS_NOT_STUDENT) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_is_not_student);
		}
		else if (res == ERROR_REGISTER_ANOTHER_GROUP) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_register_another_group);
		}
		else if (res == ACCEPT_INVITATOIN) {
			title.setText(R.string.title_alarm);
			content.setText(R.string.accept_invitation);
		}
		else if (res == FAILED_INVITATOIN_FULLED) {
			title.setText(R.string.title_alarm);
			content.setText(R.string.str_group_was_fulled);
		}

		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (res == ERROR_WRONG_RESIDENT)
					finish();
			}
		});

		if (res == ERROR_WRONG_RESIDENT+1)
		{ 
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			dlg_btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}



				}
			});
		}

		dlg.setCancelable(false); 
		dlg.setCanceledOnTouchOutside(false);
		if(!isFinishing())
		{
			dlg.show();
		}
	}

	// Moves the spinner to the friend fragment's current type only when it differs. That avoids a
	// redundant onNavigationItemSelected, which would reload the list.
	public void selectSpinner()
	{
		FriendListFragment f = getFriendListFragment();
		int index=-1;
		if(f!=null)
		{
			index = f.getFriendType();

		}

		if(index>-1)
		{
			if(index != actionbar.getSelectedNavigationIndex())
				actionbar.setSelectedNavigationItem(index);
		}
	}

	// Unzips the bundled default sticker packs and registers them once
	public void unzipDefaultStickers() {
		// For each pack folder, a missing folder is created and its archive unzipped. An existing
		// folder with fewer files than the count given is unzipped again. The sticker table rows
		// and the "installed_stickers_max_order" value of 4 are written only while
		// "need_unzip_default_sticker_new" is 0, and then that flag is set to 1.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			public Void doInBackground(Void... params) {
				int needUnzip = mPref.getInt("need_unzip_default_sticker_new", 0);

				// One UnzipUtil is reused for each archive; setSourceAndDest switches it before
				// every unzipAsset call.
				UnzipUtil unzip = new UnzipUtil(MainTabNavigationActivity.this, "defaultStickers/goat.zip", GlobalConstrants.STICKER_DIR_PATH);

				File file = new File(GlobalConstrants.STICKER_DIR_PATH+"goat");
				File[] lists = file.listFiles();
				if( lists == null )
				{
					file.mkdir();
				}
				if( lists == null || lists.length < 46 ) {
					unzip.setSourceAndDest("defaultStickers/goat.zip", GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				file = new File(GlobalConstrants.STICKER_DIR_PATH+"nadam");
				lists = file.listFiles();
				if( lists == null )
				{
					file.mkdir();
				}
				if( lists == null || lists.length < 15) {
					unzip.setSourceAndDest("defaultStickers/nadam.zip", GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				file = new File(GlobalConstrants.STICKER_DIR_PATH+"pica");
				lists = file.listFiles();
				if( lists == null )
				{
					file.mkdir();
				}
				if( lists == null || lists.length < 40) {
					unzip.setSourceAndDest("defaultStickers/pica.zip", GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				file = new File(GlobalConstrants.STICKER_DIR_PATH+"pig");
				lists = file.listFiles();
				if( lists == null )
				{
					file.mkdir();
				}
				if( lists == null || lists.length < 26) {
					unzip.setSourceAndDest("defaultStickers/pig.zip", GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				if (needUnzip == 0) {

					cr.delete(Imps.Stickers.CONTENT_URI, null, null);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"PICA", "pica", 1, 1, 38); 
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"Понки гахай", "pig", 1, 2, 24);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"НААДАМ", "nadam", 1, 3, 13);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"Ишиг", "goat", 1, 4, 44);

					mPref.putInt("need_unzip_default_sticker_new", 1);
					mPref.putInt("installed_stickers_max_order", 4);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

			}
		}.execute();
	}
	
	// Invites only while the group profile activity exists and a session is given. After each
	// invite, the user is removed from the server's no-chat list for this group.
	public void inviteMember(IChatSession session, String userName) {
		String domain = "im.example";
		try {
			String reason;
			Activity pActivity = ImApp.getInstance().getSEventGroupProfileActiviy();
			if (pActivity != null) {
				if(session != null){
					reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";					
					String inviteUserName = userName + "@"+domain;
											
					session.inviteContact(reason, inviteUserName);					
					DebugConfig.error("do_log/hcb", "-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--4-"+reason+"--"+inviteUserName);
					
					deleteNoChatEventMember(myGroupInfo.myGroupID, userName);
					
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Stops the shared progress thread, then fetches the group's no-chat member list in the
	// background. An empty "error" value means success, and the list is passed on to
	// inviteGroupChatRoom. A null reply or any other error stops here without a message.
	public void inviteNoChatMembers(final IChatSession session){
		DebugConfig.error("do_log/hcb", "-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--3-");	
		
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "s_event_getnochatlist");
					inParams.put("groupid", myGroupInfo.myGroupID);
					DownloadData downdata = DownloadData.getInstance(conn, MainTabNavigationActivity.this);
					try {
						String result[] = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception ie) {
						ie.printStackTrace();
					}
				}
				return outParams;
			}
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (result != null) {
					String error = result.get("error");
					if (error != null && error.equals("")) {
						String noChatList = result.get("nochatlist");
						
						inviteGroupChatRoom(noChatList, session);																			
					}
				}
			}

		}.execute();
	}	
	
	// The list is split on ":::". For example, "u1:::u2" gives two invites, each to the name with
	// the domain appended, and two deleteNoChatEventMember tasks. Nothing is sent when the list is
	// null or empty, or when the profile activity or the session is missing.
	public void inviteGroupChatRoom(String invited, IChatSession session) {									
		try {
			String reason;
			String domain = "im.example";
			
			IImConnection connFinal = ImApp.getInstance().getConnection(mProviderId);

			Activity pActivity = ImApp.getInstance().getSEventGroupProfileActiviy();
			connFinal.getChatSessionManager();
			if (pActivity != null) {
				if(session != null){
					reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";						
					
					if (invited != null && !invited.equals("")) {
						String inviteList[] = invited.split(":::");
						if (inviteList != null) {
							for (int i = 0; i < inviteList.length; i++) {								
								String inviteUserName = inviteList[i] + "@"+domain;
														
								session.inviteContact(reason, inviteUserName);																										
								
								DebugConfig.error("do_log/hcb", "-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--4-"+reason+"--"+inviteUserName);
								
								deleteNoChatEventMember(myGroupInfo.myGroupID, inviteList[i]);
							}
						}
					}					
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}	
	
	
	// Tells the server to drop the user from the group's no-chat list. The reply is parsed, but
	// its outcome has no effect.
	public void deleteNoChatEventMember(final String groupID, final String userName) {

		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null && ImApp.getInstance().isServerLogined()) {						
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("class", "event");
					inParams.put("cmd", "s_event_deletenochateventmember");						
					inParams.put("groupid", groupID);
					inParams.put("username", userName);

					DownloadData downdata = DownloadData.getInstance(conn, MainTabNavigationActivity.this);
					try {
						String result[] = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception ie) {
						ie.printStackTrace();
					}
				}

				return outParams;
			}
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);

				if (result != null) {
					String error = result.get("error");
					if (error != null && error.equals("")) {
					}
				}

			}

		}.execute();
	
	}	
	
	public Activity getCurrentActivity() {					
		return this;
	}
	
	// True while an invite dialog is open, so further invite broadcasts are ignored rather than
	// stacking dialogs. It is reset by cancel, by back (onCancel) and by the OK path.
	boolean tmpFlag = false;
	// On OK, student and group info are reloaded. Non-students get code 101, users already in a
	// group get 102, a missing login or connection shows a toast, and otherwise the server is
	// asked to add the user to the group. A reply with an empty "error" shows the accepted dialog
	// and "fulled" shows the group-full dialog; other errors show nothing.
	public void showStudentEventInvite(final String groupID, final String groupName, final String adminName){
		if (!tmpFlag) {
			tmpFlag = true;
			
			final long mProviderId = mPref.getLong("PicaProviderID", -1);
			
			final MainProgress mProgressDlg = new MainProgress(this);
			
			DebugConfig.error("do_log/hcb", "-------------------MainTab-showStudentEventInvite="+groupID+"_"+groupName+"_"+adminName);
			
			try {
				final Dialog dlg = new Dialog(getCurrentActivity());
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.confirm_dialog);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				
				DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  1=");
				
				TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
				title.setText(getString(R.string.title_confirm_register_studnetgroup, groupName));
				
				CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
				profileImg.setBorderWidth(5);
				profileImg.setBorderColor(this.getResources().getColor(R.color.white));
				
				
				// The admin's avatar is loaded with the user name plus the domain as the image
				// key.
				ImageLoader.getInstance().displayImage(adminName+"@im.example", 
						profileImg, ImApp.getInstance().avatar_imageloader_options);
				
				TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
				String confirm_str = getString(R.string.msg_confirm_register_studnetgroup);
				content.setText(confirm_str);
				
				Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
				Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
				dlg_btn_cancel.setVisibility(View.VISIBLE);

				DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  2=");
				
				dlg_btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dlg.dismiss();
							
							tmpFlag = false;		
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				dlg_btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							myGroupInfo = new StudentEventMyGroupInfo(getCurrentActivity());							
							myStudentInfo = new StudentEventStudentInfo(getCurrentActivity(), "", "");	
							
							dlg.dismiss();
							tmpFlag = false;
															
							// Each check shows its own error dialog and returns before any server
							// call, so only eligible users are added.
							if (!myStudentInfo.isStudent) {
								showErrorMessage(ERROR_IS_NOT_STUDENT);
								return;
							}							
							if (myGroupInfo.myGroupID != null && !myGroupInfo.myGroupID.equals("")) {
								showErrorMessage(ERROR_REGISTER_ANOTHER_GROUP);
								return;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							return;
						}
						
						DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  3=");
						
						if (!((ImApp)getApplication()).isServerLogined()) {
							GlobalFunc.showToast(getBaseContext(), R.string.network_error, false);
						} else { 
							DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  4=");
							try { 						              			
								ImApp mApp = (ImApp)getApplication();

								IImConnection conn = mApp.getConnection(mProviderId);
								if(conn == null){
									GlobalFunc.showToast(getBaseContext(), R.string.service_error, false);
									return;
								}

								if (!isFinishing() && mProgressDlg != null) {
									mProgressDlg.setMessage(""); 
									mProgressDlg.show();
								}

								// The server is asked off the UI thread, so the progress dialog shows meanwhile.
								new AsyncTask<Void, Void, Map<String, String>>() {
									@Override
									protected Map<String, String> doInBackground(Void... params) {
										Map<String, String> outParams = null;

										if (conn != null && ImApp.getInstance().isServerLogined()) {
											Map<String, String> inParams = new HashMap<String, String>();

											inParams.put("class", "event");							
											inParams.put("cmd", "s_event_insertmembers");
											inParams.put("groupid", groupID);

											DownloadData downdata = DownloadData.getInstance(conn, MainTabNavigationActivity.this.getBaseContext());
											try {
												String result[] = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
												outParams = GlobalFunc.stringArrayToMap(result);                                
											} catch (Exception ie) {
												ie.printStackTrace();
											}
										}								
										return outParams;
									}

									@Override
									protected void onPostExecute(Map<String, String> outParams) {
										if (!isFinishing() && mProgressDlg != null) {
											mProgressDlg.hide();     
										} 
								
										if(outParams != null){	
											String error = outParams.get("error");
									
											try {
												if (error != null && error.equals(""))
													showErrorMessage(ACCEPT_INVITATOIN);  
												else if (error != null && error.equals("fulled")) 
													showErrorMessage(FAILED_INVITATOIN_FULLED);  
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}.execute();
								
								// The flag is reset as soon as the task starts, before its reply
								// arrives, so a new invite can open while this request is still
								// running.
								tmpFlag = false;
							} catch (Exception e) {
								DebugConfig.error("StudentEventGroupView", "invite", e);
							}
							DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  7=");
						}
					}
				});
				
				DebugConfig.error("do_log/hcb", "-------------------MainTab-Invite  8=");
				
				// The back key closes the dialog too, and the next invitation is shown then.
				dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						tmpFlag = false;
					}
				});
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

	// Maps NotificationCenter ids to actions: 1000 finishes the activity, 6000 shows the
	// invitation whose Long id is in args[0], 7000 reruns the post-login checks, 70000 refreshes
	// badges, and 7001 reloads the more-tab profile image. 80001 reloads the friend list and
	// collapses search, the same as the reload broadcast. 80002 adds a campaign to the friend
	// list.
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if( id == 1000 ) {
			finish();
		}
		else if( id == 6000 ) {
			try {
				if( args != null && args.length > 0 ) {
					if( args[0] != null ) {
						showInvitationDialog((Long) args[0]);
					}
				}
			} catch(Exception e) {	e.printStackTrace(); }
		}
		else if( id == 7000 ) {
			onConnectionLogined();
		}
		else if( id == 70000 ) {
			updateTabWidget();
		}
		else if( id == 7001 ) {
			MoreViewFragment f = getMoreViewFragment();
			if( f != null ) {
				f.loadProfileImage();
			}
		}
		else if( id == 80001 ) {
			AndroidUtility.RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					FriendListFragment f = getFriendListFragment();
					if (f != null) {
						f.showFriendList();
					}

					if (mSearchMenuItem != null) {
						mSearchMenuItem.collapseActionView();
					}
				}
			});
	}
		else if( id == 80002 ) {
			AndroidUtility.RunOnUIThread(new Runnable() {

				@Override
				public void run() {
					FriendListFragment f = getFriendListFragment();
					if (f != null) {
						f.addCampaign();
					}
				}
			});
	}	
  }

	// Pager adapter that builds each page's fragment from its class and supplies the tab view for
	// each position to PagerSlidingTabStrip.
	public class TabsAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.ViewTabProvider {
		private ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private Context mContext;
		private ViewPager mViewPager;
		private LayoutInflater mInflater;

		public TabsAdapter(SherlockFragmentActivity fa, ViewPager pager) {
			super(fa.getSupportFragmentManager());
			mContext = fa;
			mViewPager = pager;
			// The adapter sets itself on the pager here, so the constructor must run before tabs
			// are added or the strip is bound.
			mViewPager.setAdapter(this);
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getPageView(int position) {
			View view = null;
			if (position == TAB_INDEX_FRIEND) {
				view = mInflater.inflate(R.layout.tab_friends, null);
			} else if (position == TAB_INDEX_CHAT) {
				view = mInflater.inflate(R.layout.tab_chat, null);
			} else if (position == TAB_INDEX_CALL) {
				view = mInflater.inflate(R.layout.tab_call, null);
			} else if (position == TAB_INDEX_HISTORY) {
				view = mInflater.inflate(R.layout.tab_history, null);
			} else if (position == TAB_INDEX_MORE) {
				view = mInflater.inflate(R.layout.tab_more, null);
			}
			return view;
		}

		public void addTab(Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			// Each tab added notifies the pager, so the page count grows step by step while
			// addTabs runs.
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		// Reads the adapter's private fragment list to reach already created pages
		@SuppressWarnings("unchecked")
		public Fragment getFragment(int fragmentPos) {
			// Reflection on the "mFragments" field of the support library's
			// FragmentStatePagerAdapter. Positions beyond the list's size, meaning pages not
			// created yet, return null. Any reflection failure is rethrown as a RuntimeException.
			try {
				Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
				f.setAccessible(true);
				ArrayList<Fragment> fragments = (ArrayList<Fragment>) f.get(this);
				return fragments.size() > fragmentPos ? fragments.get(fragmentPos) : null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public int getCount() {
			// The count equals the number of addTab calls, five in addTabs.
			return mTabs.size();
		}

		/**
		 * Holds the fragment class and its arguments for one page; both are set once in the
		 * constructor.
		 */
		private final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}
	}
}
