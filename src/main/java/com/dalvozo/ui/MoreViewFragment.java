/*
 * Builds a "more" screen: a grid of buttons that each open another screen, with a profile image
 * above the grid. onCreateView fills the shared mList with eight fixed items and hands it to
 * GridAdapter. addEventButtons then appends optional event and promotion items, and it runs again
 * whenever notification 90004 arrives between onCreateView and onDestroyView. The profile photo
 * loads asynchronously through ImageLoader, and its callbacks pass the result to showProfileImage.
 * In GridAdapter, badges, theme icons and click targets for the fixed items are chosen by grid
 * position, while the optional items are recognised by their image_id.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.NotificationCenter;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.global.GlobalVariable;
import com.dalvozo.ui.event.StudentEventHomeActivity;
import com.dalvozo.ui.itemstore.ItemStoreActivity;
import com.dalvozo.ui.mypage.MyPageActivity;
import com.dalvozo.ui.promotion.PromotionMainActivity;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;
import com.dalvozo.util.SipWebAPIUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NotificationCenterDelegate so that didReceivedNotification can rebuild the optional
 * buttons while the view exists.
 */
@SuppressLint("InflateParams")
public class MoreViewFragment extends SherlockFragment implements NotificationCenter.NotificationCenterDelegate{
	
	Activity mActivity;
	GridView mGridView;
	GridAdapter mGridAdapter;
	List<ButtonItem> mList;
	ImApp mApp;
	View moreview_fragment_view;
	/**
	 * Holds the bitmap that showProfileImage last put into imgBgProfile, so the next call can
	 * detach and recycle it before showing a new one.
	 */
	Bitmap bmProfileBg = null;
	ImageView imgBgProfile = null;
	
	View mLayoutMyProfile;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) { 
		
		moreview_fragment_view = inflater.inflate(R.layout.moreview_fragment, container, false);
			
		mGridView = (GridView) moreview_fragment_view.findViewById(R.id.gridView);
	
		mApp = (ImApp)getActivity().getApplication();
		
		mActivity = getActivity();
		
		// The order of these additions matters: getView and its click listener pick badges, theme
		// icons and target screens by positions 0–7. Reordering or inserting an item here changes
		// which screen each button opens.
		mList = new ArrayList<ButtonItem>();
		
		
		ButtonItem item;
	
		{
			item = new ButtonItem();
			item.image_id = R.drawable.more_mypage;
			item.button_text = mActivity.getResources().getString(R.string.more_my_page_btn_text);
			mList.add(item);
		}
		
		item = new ButtonItem();
		item.image_id = R.drawable.more_voucher;
		item.button_text = mActivity.getResources().getString(R.string.more_voucher_btn_text);
		mList.add(item);
		
		item = new ButtonItem();
		item.image_id = R.drawable.more_notices;
		item.button_text = mActivity.getResources().getString(R.string.more_notices_btn_text);
		mList.add(item);
		
		item = new ButtonItem();
		item.image_id = R.drawable.more_stickershop;
		item.button_text = mActivity.getResources().getString(R.string.more_stickershop_btn_text);
		mList.add(item);
		
		item = new ButtonItem();
		item.image_id = R.drawable.more_settings;
		item.button_text = mActivity.getResources().getString(R.string.more_settings_btn_text);
		mList.add(item);
		
		

		item = new ButtonItem();
		item.image_id = R.drawable.more_buyminutes;
		item.button_text = mActivity.getResources().getString(R.string.more_addcredits_btn_text);
		mList.add(item);

		
		item = new ButtonItem();
		item.image_id = R.drawable.more_find;
		item.button_text = mActivity.getResources().getString(R.string.more_find_btn_text);
		mList.add(item);
		
		item = new ButtonItem();
		item.image_id = R.drawable.more_dashboard;
		item.button_text = mActivity.getResources().getString(R.string.more_dashboard_btn_text);
		mList.add(item);
		
	
		// The adapter keeps this same mList instance, so later edits made by addEventButtons show
		// up once notifyDataSetChanged is called.
		mGridAdapter = new GridAdapter(mActivity, mList);
		mGridView.setAdapter(mGridAdapter);
		
		// Runs after the adapter exists, so its own refresh step also takes effect here. Optional
		// items land after the eight fixed ones, at position 8 and above.
		addEventButtons();

		imgBgProfile = (ImageView) moreview_fragment_view.findViewById(R.id.more_myprofile_image);
		mLayoutMyProfile = moreview_fragment_view.findViewById(R.id.more_myprofile_layout);
		
		// imgBgProfile must be assigned before this call, because the asynchronous callbacks write
		// into it.
		loadProfileImage();
		
		setThemeBackgroundDrawable();
		
		mLayoutMyProfile.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				showMyProfileActivity();
			}
			
		});
		
		// Paired with removeObserver in onDestroyView, which ties the registration to the lifetime
		// of this view.
		NotificationCenter.getInstance().addObserver(this, 90004);
		
		return moreview_fragment_view;
	}	

	@Override
	public void onDestroyView() {
		NotificationCenter.getInstance().removeObserver(this, 90004);
		super.onDestroyView();
	}

	/**
	 * Frees the previously shown bitmap, then picks a source: the given bitmap, else the
	 * rasterised theme default, else the built-in avatar. It scales the result to screen width,
	 * keeping the aspect ratio. For example, a 540x300 image on a 1080-wide screen becomes
	 * 1080x600.
	 */
	private void showProfileImage(Bitmap imgBitmap) {
		// Detaches the old bitmap from the view before recycling it, so the view is never left
		// drawing a recycled bitmap.
		if (bmProfileBg != null) {
			imgBgProfile.setImageDrawable(null);
			if (!bmProfileBg.isRecycled()) {
				bmProfileBg.recycle();
				bmProfileBg = null;
			}
		}

		// if backimage is null, set default image
		if (imgBitmap == null) {
			try {
				Drawable backImage = mApp.getDrawable("thm_general_default_profile_image", true);
				if (backImage == null) {
					imgBitmap = BitmapFactory.decodeResource(
							mActivity.getResources(), R.drawable.pica_avatar_unknown);
				} else {
					// Draws the theme drawable at its intrinsic size so it goes through the same
					// scaling path as a loaded photo. A drawable without an intrinsic size reports
					// -1, which makes createBitmap throw. The catch then leaves imgBitmap null,
					// and the final else branch runs.
					imgBitmap = Bitmap.createBitmap(backImage.getIntrinsicWidth(),
							backImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(imgBitmap);
					backImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					backImage.draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (imgBitmap != null) {

			boolean bNeedScaling = false;
			Bitmap imgScaledBitmap = null;

			// A bitmap whose width already equals the screen width is shown as-is, with no copy
			// made.
			if (imgBitmap.getWidth() != GlobalVariable.screen_width) {
				bNeedScaling = true;
			}

			if (bNeedScaling) {
				int nScaledWidth = GlobalVariable.screen_width;
				// Integer math that multiplies before dividing to keep precision: 300 * 1080 / 540
				// = 600.
				int nScaledHeight = imgBitmap.getHeight()
						* nScaledWidth / imgBitmap.getWidth();
				try {
					imgScaledBitmap = Bitmap.createScaledBitmap(imgBitmap,
							nScaledWidth, nScaledHeight, true);
				} catch (OutOfMemoryError e) {
					if (imgScaledBitmap != null) {
						if (!imgScaledBitmap.isRecycled()) {
							imgScaledBitmap.recycle();
							imgScaledBitmap = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The source bitmap is recycled whenever scaling was attempted, whether or not it
				// succeeded.
				if (!imgBitmap.isRecycled()) {
					imgBitmap.recycle();
					imgBitmap = null;
				}
			} else
				imgScaledBitmap = imgBitmap;

			if (imgScaledBitmap != null) {
				imgBgProfile.setImageBitmap(imgScaledBitmap);
			} else {
				Drawable backImage = 
						mApp.getDrawable("thm_general_default_profile_image",
								true);
				
				if (backImage != null)
				{	
					imgBgProfile.setImageDrawable(backImage);
				}
				else
				{
					imgBgProfile.setImageResource(R.drawable.pica_avatar_unknown);
				}
			}
			// Stores null when a fallback drawable was shown, so the next call only recycles
			// bitmaps produced on this path.
			bmProfileBg = imgScaledBitmap;
			
		} else {
			
			
			// Reached only when no bitmap could be obtained at all. This theme lookup passes false
			// as its second argument, unlike the lookups above.
			Drawable backImage = 
					mApp.getDrawable("thm_general_default_profile_image",
							false);
			
			if (backImage == null)
			{
				backImage = mActivity.getResources().getDrawable(R.drawable.pica_avatar_unknown);
			}
			
			imgBgProfile.setImageDrawable(backImage);
		}
	}
	
	/*******************************************************************************
	 * Loads the user's photo and shows it as the profile image
	 ********************************************************************************/
	public void loadProfileImage() {

		// Every callback except onLoadingStarted checks isFinishing before touching views. Failed
		// and cancelled loads both fall back to the default image via a null bitmap.
		ImageLoader.getInstance().loadImage(
				GlobalConstrants.USER_PHOTO_PATH_IL,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) { 
						if (!mActivity.isFinishing())
							showProfileImage(null);
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						if (!mActivity.isFinishing())
							showProfileImage(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {
						if (!mActivity.isFinishing())
							showProfileImage(null);
					}
				});
	}
	
	
	@TargetApi(16)
	private void setThemeBackgroundDrawable() {
		
		Drawable bgDrawable = mApp.getDrawable("thm_more_bg", true);
		if (bgDrawable != null) {
			// setBackground exists only from API 16; older devices take the deprecated
			// setBackgroundDrawable. @TargetApi(16) lets both branches compile.
			if (Build.VERSION.SDK_INT >= 16) {
				moreview_fragment_view.setBackground(bgDrawable);
			} else {
				moreview_fragment_view.setBackgroundDrawable(bgDrawable);
			}
		}
	}
	
	/**
	 * Can be called repeatedly without creating duplicates: it first strips any existing event and
	 * promotion items, then re-adds them according to the current flags on ImApp.
	 */
	public void addEventButtons() {
		for (int i = 0; i < mList.size(); i ++)
		{
			ButtonItem item = mList.get(i);
			if (item.image_id == R.drawable.more_event) {
				mList.remove(i);
				// Steps the index back after a removal, because remove shifts the next element
				// into slot i. Without this, two adjacent optional items would leave the second
				// one behind.
				i--;
			}
			else
			if (item.image_id == R.drawable.more_promotion) {
				mList.remove(i);
				i--;
			}
		}

		// Event is appended before promotion, so with both flags on, event sits at position 8 and
		// promotion at position 9.
		if (ImApp.getInstance().useEvent)
		{
			ButtonItem item = new ButtonItem();
			item.image_id = R.drawable.more_event;
			item.button_text = mActivity.getResources().getString(R.string.more_event_btn_title);
			mList.add(item);
		}
		if (ImApp.getInstance().usePromotion)
		{
			ButtonItem item = new ButtonItem();
			item.image_id = R.drawable.more_promotion;
			item.button_text = mActivity.getResources().getString(R.string.more_promotion_btn_title);
			mList.add(item);
		}
		
		// Skipped while no adapter exists; otherwise the grid redraws from the edited shared list.
		if(mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Notices need a server login; without one, a network error toast is shown and no screen
	 * opens.
	 */
	void showNoticesActivity() {
		
		if (!mApp.isServerLogined())
		{
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}
		else
		{	
			Intent intent = new Intent(mActivity, NoticesActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * The single voucher dialog. Each new request dismisses any previous instance first, so only
	 * one is open at a time.
	 */
	Dialog dlg;

	void showRendeemVoucherActivity() {
		if(dlg != null){
			dlg.dismiss();
		}
		
		dlg = new Dialog(getActivity());

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.setContentView(R.layout.rendeem_voucher);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	
		((TextView) dlg.findViewById(R.id.msgtitle)).setText(R.string.msg_input_voucherid);

		final EditText content = (EditText) dlg.findViewById(R.id.msgcontent);
		final Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		final Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
		dlg_btn_cancel.setVisibility(View.VISIBLE);
		dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeVoucherDlg();
			}
		});
		
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty code repeats the prompt as a toast and sends no request.
				if (content.getText().length() == 0)
				{
					GlobalFunc.showToast(getActivity(), R.string.msg_input_voucherid, true);
					return;
				}
				else
				{
					// Disabling the button prevents a second submission while a request is
					// pending.
					dlg_btn_ok.setEnabled(false);
					// Enabled again when the request ends (onFinish), or now when none was sent.
					RendeemVoucherHttpHandler httpHandler = new RendeemVoucherHttpHandler(dlg_btn_ok);
					if (SipWebAPIUtility.setRendeemVoucher(content.getText().toString(), mActivity, httpHandler) != 0)
						dlg_btn_ok.setEnabled(true);
				}
			
			}
		});

		// Touches outside do not close it; only Cancel or a successful redeem do.
		dlg.setCanceledOnTouchOutside(false);
		// The dialog is shown only while the hosting activity is alive and not finishing.
		if (getActivity() != null && !getActivity().isFinishing())
			dlg.show();
	}
	
	/**
	 * Releases drawable callbacks and empties the dialog's view tree, then dismisses it. Each step
	 * has its own try, so a failure while unbinding still lets the dismiss run.
	 */
	private void closeVoucherDlg(){
		
		if(dlg != null){
			try {
				unbindDrawables(dlg.findViewById(R.id.rootView));
			} catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				if (getActivity()!= null && !getActivity().isFinishing())
					dlg.dismiss();
			} catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Walks the tree depth-first, clearing background callbacks. Children are visited before
	 * removeAllViews, since removal would make getChildCount return zero.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		        unbindDrawables(((ViewGroup) view).getChildAt(i));
		    }
		    ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Keeps a reference to the OK button so onFinish can re-enable it after either success or
	 * failure.
	 */
	private class RendeemVoucherHttpHandler extends AsyncHttpResponseHandler 
	{
		private final View okButton;

		public RendeemVoucherHttpHandler(View okButton) {
			super();
			this.okButton = okButton;
		}

		public void onFinish()
		{
			okButton.setEnabled(true);
		}

		public void onProgress(int bytesWritten, int totalSize)
		{
			super.onProgress(bytesWritten, totalSize);
		}

		public void onSuccess(String content)
		{
			try
			{

				final JSONObject responseObject = new JSONObject(content);
				// Expects a JSON body with string fields "success" and, on failure, "msg". Any
				// value other than "true" counts as failure. A missing field or malformed body is
				// only logged, which leaves the dialog open.
				if (responseObject.getString("success").equals("true"))
				{
					GlobalFunc.showToast(mActivity, R.string.msg_success_voucher, false);
					closeVoucherDlg();
				}
				else
				{
					final String msg = responseObject.getString("msg");
					// The server's own failure message is posted to the UI thread as a toast.
					AndroidUtility.RunOnUIThread(new Runnable() {
						public void run() {
							GlobalFunc.showToast(mActivity, msg, false);
						}
					});

				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}

		public void onFailure(Throwable error, String content)
		{
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}
	};
	
	public void showMyProfileActivity() {
		
		{	
			Intent intent = new Intent(mActivity, MyProfileActivity.class);
			startActivity(intent);
		}
	}
	
	void showMyPageActivity() {
		
		Intent intent = new Intent(mActivity, MyPageActivity.class);
		startActivity(intent);
	}
	
	void showItemStoreActivity() {
		
		Intent intent = new Intent(mActivity, ItemStoreActivity.class);
		startActivity(intent);
	}
	
	public void showSettingsActivity() {
		
		Intent intent = new Intent(mActivity, SettingsActivity.class);
		startActivity(intent);
	}
	
	private void showAddCreditsActivity() {
		Intent intent = new Intent(mActivity, AddCreditsActivity.class);
		startActivity(intent);
	}
	
	private void showFindActivity() {
		Intent intent = new Intent(mActivity, FindFriendsActivity.class);
		startActivity(intent);
	}
	
	//dashboard
	private void showDashboardActivity() {
		Intent intent = new Intent(mActivity, DashboardActivity.class);
		startActivity(intent);
	}

	//student event
	public void showStudentEventHomeActivity() {
		
		// Student events need a server login, the same check used for notices.
		if (!mApp.isServerLogined())
		{
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}
		else
		{	
			Intent intent = new Intent(mActivity, StudentEventHomeActivity.class);
			startActivity(intent);
		}
	}
	
	//promotions
	public void showPromotionActivity() {
		
		// Promotions also require a server login before opening.
		if (!mApp.isServerLogined())
		{
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}
		else
		{	
			Intent intent = new Intent(mActivity, PromotionMainActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Refreshes the grid on every resume so that badge counts are read again from the
		// provider.
		showNotifyCount();
		
	}
	
	/**
	 * Only triggers a redraw; getView re-queries each visible badge count as it binds.
	 */
	public void showNotifyCount(){
		
		if(mGridAdapter != null){
			mGridAdapter.notifyDataSetChanged();
		}
	}
	
	// About Adapter
	private class ButtonItem
	{
		/**
		 * Also serves as identity: event and promotion items are recognised by this resource id
		 * rather than by position.
		 */
		public int image_id;
		public String button_text;
		/**
		 * Defaults to false. When true, getView dims the cell to 30% opacity and attaches no click
		 * listener.
		 */
		public boolean isDisable;
	}

	public class GridAdapter extends ArrayAdapter<ButtonItem> {

		private Context mContext;
		/**
		 * The same list as the fragment's mList, so the count follows its additions and removals.
		 */
		private List<ButtonItem> m_items;

		public GridAdapter(Activity context, List<ButtonItem> list) {
			super(context, 0, list);
			mContext = context;
			m_items = list;
		}

		public void setItemList(List<ButtonItem> items) {
			m_items = items;
		}

		@Override
		public int getCount(){
			return (m_items!=null)?m_items.size():0;
		}

		@Override
		public ButtonItem getItem(int position){
			return (m_items!=null)?m_items.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the item object's hashCode, not from its position.
			return (m_items!=null)?m_items.get(position).hashCode():0;
		}
		
		@Override
		public boolean isEnabled(int position) {

			return false;
		}

		class ViewHolder {
			ImageView mImage;
			TextView mText;
			TextView mTxtNotify;
			View mItemLayout;
		}


		@SuppressLint("InflateParams")
		@Override
		@TargetApi(16)
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Theme background, text colour and typeface are applied only when a cell is first
			// inflated. Recycled cells keep them and only have their content rebound.
			if(convertView == null) {
				LayoutInflater inflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.moreview_item, null, true);

				viewHolder = new ViewHolder();

				viewHolder.mImage = (ImageView)convertView.findViewById(R.id.img);
				viewHolder.mText = (TextView)convertView.findViewById(R.id.txt);
				viewHolder.mItemLayout = convertView.findViewById(R.id.itemLayout);
				viewHolder.mTxtNotify = (TextView)convertView.findViewById(R.id.noti_img);
				
				Drawable itemBgDrawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
				if (itemBgDrawable != null)
				{
					if (Build.VERSION.SDK_INT >= 16) {
						convertView.setBackground(itemBgDrawable);
					} else {
						convertView.setBackgroundDrawable(itemBgDrawable);
					}
				}
				
				ColorStateList textColorStateList = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
				if (textColorStateList != null)
				{
					viewHolder.mText.setTextColor(textColorStateList);
				}
				mApp.setMyTypeFace(viewHolder.mText);
				
				convertView.setTag(viewHolder);

			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			//notification display
			if(position == 4){
				int tcount = 0;
				try{
					tcount = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "setting", 0);
				}catch(Exception e){}
				
				if(tcount >0){
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
				
			}else if(position == 2){
				int tcount = 0;
				try{
					tcount = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "notices", 0);
				}catch(Exception e){}
				
				if(tcount >0){
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
			}else if(position == 3){
				int tcount = 0;
				try{
					tcount = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "itemstore", 0);
				}catch(Exception e){}
				
				if(tcount >0){
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
			}else if(position == 6){
				int tcount = 0;
				try{
					tcount = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "find", "request", 0);
				}catch(Exception e){}
				
				if(tcount >0){
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
			}
			else{
				
				
				viewHolder.mTxtNotify.setVisibility(View.GONE);
				
			}
			
			// For event and promotion items, the position-based badge decision above is then
			// overridden by each item's own rule below.
			ButtonItem bItem = m_items.get(position);

			viewHolder.mImage.setVisibility(View.VISIBLE);
			viewHolder.mImage.setImageDrawable(mContext.getResources().getDrawable(bItem.image_id));
			viewHolder.mText.setText(bItem.button_text);
	
			//student event
			if(bItem.image_id == R.drawable.more_event){
				
				if(ImApp.getInstance().existQuestion){ //if having question set display visible
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
			}
			else 
			if(bItem.image_id == R.drawable.more_promotion){

				// The promotion badge stays visible until the "promotion_seen" preference holds a
				// non-zero value.
				int nPromotionSeen = mPref.getInt("promotion_seen", 0);
				if (nPromotionSeen == 0)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			}
			
			
			//if it is disable
			if(bItem.isDisable){
				// Equal start and end alpha with zero duration and fillAfter give a static dim of
				// 0.3. The 1f branch below matters because a recycled cell may still carry the dim
				// from a previous item.
				AlphaAnimation animation =  new AlphaAnimation(0.3f, 0.3f);

				animation.setDuration(0);
				animation.setFillAfter(true);
				viewHolder.mText.startAnimation(animation);
				viewHolder.mImage.startAnimation(animation);

				viewHolder.mItemLayout.setEnabled(false);
			}else{
				AlphaAnimation animation =  new AlphaAnimation(1f, 1f);

				animation.setDuration(0);
				animation.setFillAfter(true);
				viewHolder.mText.startAnimation(animation);
				viewHolder.mImage.startAnimation(animation);

				viewHolder.mItemLayout.setEnabled(true);
			}
		
			if(!bItem.isDisable){
				// A fresh listener is set on every bind and captures this cell's position and
				// bItem, so a recycled cell opens the screen for its current item.
				viewHolder.mItemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Positions 0–7 map to the fixed screens. Event and promotion items at
						// position 8 and above match no case and are dispatched below by image_id.
						switch(position)
						{
							case 0:
								showMyPageActivity();
								break;
							case 1:
								showRendeemVoucherActivity();
								break;
							case 2:
								showNoticesActivity();
								break;
							case 3:
								showItemStoreActivity();
								break;
							case 4:
								showSettingsActivity();
								break;
							case 5:
								showAddCreditsActivity();
								break;
							case 6:
								showFindActivity();
								break;
							case 7:
								showDashboardActivity();
								break;
						}//switch
				
						//student event
						if (bItem.image_id == R.drawable.more_event)
						{
							showStudentEventHomeActivity();
						}
						else
						//promotion
						if (bItem.image_id == R.drawable.more_promotion)
						{
							showPromotionActivity();
						}

					}

				});
			}
			
			
			// theme drawable
			switch(position)
			{
				case 0:
					Drawable myPageDrawable = mApp.getDrawable("thm_more_my_page_icon", true);
					if (myPageDrawable != null)
					{
						viewHolder.mImage.setImageDrawable(myPageDrawable);
					}
					break;
				case 1:
					Drawable voucherDrawable = mApp.getDrawable("thm_more_voucher_icon", true);
					if (voucherDrawable != null)
					{
						viewHolder.mImage.setImageDrawable(voucherDrawable);
					}
					break;
				case 2:
					Drawable noticesDrawable = mApp.getDrawable("thm_more_notices_icon", true);
					if (noticesDrawable != null)
					{
						viewHolder.mImage.setImageDrawable(noticesDrawable);
					}
					break;
				case 3:
					Drawable itemStoreDrawable = mApp.getDrawable("thm_more_itemstore_icon", true);
					if (itemStoreDrawable != null)
					{
						viewHolder.mImage.setImageDrawable(itemStoreDrawable);
					}
					break;
				case 4:
					Drawable settingsDrawable = mApp.getDrawable("thm_more_settings_icon", true);
					if (settingsDrawable != null)
					{
						viewHolder.mImage.setImageDrawable(settingsDrawable);
					}
					break;
			}
			
			if (bItem.image_id == R.drawable.more_event)
			{
				Drawable eventDrawable = mApp.getDrawable("thm_more_event_icon", true);
				if (eventDrawable != null)
				{
					viewHolder.mImage.setImageDrawable(eventDrawable);
				}
			}
			else
			//promotion
			if (bItem.image_id == R.drawable.more_promotion)
			{
				Drawable promotionDrawable = mApp.getDrawable("thm_more_promotion_icon", true);
				if (promotionDrawable != null)
				{
					viewHolder.mImage.setImageDrawable(promotionDrawable);
				}
			}
			
			return convertView;
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		
		// Only id 90004 is handled. The rebuild is posted to the UI thread because it edits the
		// adapter's list and calls notifyDataSetChanged.
		if (id == 90004)
		{
			AndroidUtility.RunOnUIThread(new Runnable() {
                @Override
                public void run() 
                {
                	addEventButtons();
                }
			});
		}		
	}
}
