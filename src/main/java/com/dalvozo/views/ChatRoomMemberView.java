/*
 * A list row for one chat-room member, showing the avatar and name. In group edit mode it also
 * shows a select image, and tapping it reveals a block or unblock button chosen by the member's
 * status. Either button opens a confirmation dialog whose OK handler calls the connection's
 * contact list manager, updates the row, tells ChatRoomActivity the new status and broadcasts a
 * friend-list reload. Tapping the row opens the user's own profile, or else finds the member in
 * the local contacts table (or by a server search) and opens the friend profile. The context must
 * be a ChatRoomActivity, and onFinishInflate must run before bind, because bind reads the view
 * holder from the tag.
 */
package com.dalvozo.views;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.ImApp;
import com.dalvozo.app.im.IContactListManager;
import com.dalvozo.app.im.IImConnection;
import com.dalvozo.app.im.engine.Contact;
import com.dalvozo.app.im.plugin.xmpp.XmppAddress;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.ui.ChatRoomActivity;
import com.dalvozo.ui.FriendProfileActivity;
import com.dalvozo.ui.MyProfileActivity;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.universalimageloader.core.assist.FailReason;
import com.dalvozo.universalimageloader.core.listener.ImageLoadingListener;
import com.dalvozo.util.BitmapUtil;
import com.dalvozo.util.PicaApiUtility;
import com.dalvozo.util.datamodel.ChatRoomMemberItem;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomMemberView extends LinearLayout {
	
	private Context mContext;
	/**
	 * The same object as mContext, cast in the constructor, so inflating this view with any other
	 * kind of context throws ClassCastException.
	 */
	private ChatRoomActivity mActivity;
     
    /**
     * Set when the select image is tapped in edit mode, and read by showBlockButton to decide
     * whether a button is shown; cleared by bind and after a successful block or unblock.
     */
    private boolean isSelected;
    /**
     * The member address from the last bind, compared on the next bind to tell a rebind of the
     * same member (selection kept) from a row reused for someone else.
     */
    private String boundAddress;
	/**
	 * Child views looked up once and kept as this view's tag, so bind does no findViewById calls.
	 */
	class ViewHolder {    	 
        CircularImageView mMemberProfileImg;
        TextView mMemberName;
        View memberLayout;
        ImageView mSelectImage;
        ImageView mStatusImage;
        TextView mBlockBtn;
        TextView mUnBlockBtn;
   } 
	
    private ViewHolder mHolder = null;

    public ChatRoomMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mActivity = (ChatRoomActivity)context;
        isSelected = false;
    }    
    
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The tag is set only below, so the first inflate builds the holder and any later call
        // reuses it.
        mHolder = (ViewHolder) this.getTag();
        if (mHolder == null) {
            mHolder = new ViewHolder();        
            
            mHolder.memberLayout = this.findViewById(R.id.chat_member_layout);
            mHolder.mMemberName = (TextView) this.findViewById(R.id.memberNickName);
            mHolder.mMemberProfileImg = (CircularImageView) this.findViewById(R.id.memberProfileImg);
            
            mHolder.mStatusImage = (ImageView) this.findViewById(R.id.status_image);
            mHolder.mSelectImage = (ImageView) this.findViewById(R.id.select_btn);
            
            mHolder.mBlockBtn = (TextView) this.findViewById(R.id.block_btn);
            mHolder.mUnBlockBtn = (TextView) this.findViewById(R.id.unblock_btn);
            
            this.setTag(mHolder);
        }
        mHolder.mMemberProfileImg.setBorderWidth(2);
    }
    
    /**
     * The blocked marker shows only for STATUS_BLOCKED, and at most one button shows, only while
     * selected: unblock for a blocked member, block for any other status. For example, a blocked
     * member that is not selected shows the marker and neither button.
     */
    private void showBlockButton(int status)
    {
    	if(status == ChatRoomMemberItem.STATUS_BLOCKED)
    	{
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
			if(isSelected)
			{
				mHolder.mUnBlockBtn.setVisibility(View.VISIBLE);
				mHolder.mBlockBtn.setVisibility(View.GONE);
			}
			else
			{
				mHolder.mUnBlockBtn.setVisibility(View.GONE);
				mHolder.mBlockBtn.setVisibility(View.GONE);
			}
    	}
    	else
    	{
    		mHolder.mStatusImage.setVisibility(View.GONE);
    		if(isSelected)
    		{
    			mHolder.mBlockBtn.setVisibility(View.VISIBLE);    
    			mHolder.mUnBlockBtn.setVisibility(View.GONE);	
    		}
    		else
    		{
    			mHolder.mBlockBtn.setVisibility(View.GONE);    
    			mHolder.mUnBlockBtn.setVisibility(View.GONE);	
    		}
    	}
    }
    
    /**
     * Confirms, then blocks or unblocks the address on the connection for providerId; the remote
     * call runs in the OK handler on the UI thread. If not logged in to the server it only shows a
     * network toast, and nickName and contactName are unused here.
     */
    private void doBlock(String nickName, String address, final long providerId, String contactName, final boolean isBlock) throws Exception
    {
    	if(!ImApp.getInstance().isServerLogined())
    	{
    		GlobalFunc.showToast(mContext, R.string.network_error, false);
			return;
    	}
    	
    	final Dialog dlg = new Dialog(mContext);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dlg.setContentView(R.layout.confirm_dialog);
		// A transparent window background, so only the dialog layout's own shape is drawn.
		dlg.getWindow().setBackgroundDrawable(	new ColorDrawable(0));
		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		
		title.setText(R.string.confirm);
		CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
		profileImg.setBorderWidth(5);
		profileImg.setBorderColor(getResources().getColor(R.color.white));
		// The dialog avatar is loaded with the address as the image URI, the same way bind loads
		// the row avatar.
		ImageLoader.getInstance().displayImage(address, profileImg, ImApp.getInstance().avatar_imageloader_options); 
		
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		final Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		final Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
		dlg_btn_cancel.setVisibility(View.VISIBLE);
		
		dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					dlg.dismiss();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				IImConnection conn = ImApp.getInstance().getConnection(providerId);
				if (conn != null) {
					try {
						IContactListManager manager = conn.getContactListManager();
						// Stays -1 when the manager is null, which leads to the generic error
						// toast.
						int res = -1;
						if (manager != null)
						{
							if(isBlock)
								res = manager.blockContact(address);
							else
								res = manager.unBlockContact(address);
						}
						
						// Zero means success; -202 shows the cannot-connect message, and any other
						// code shows the generic error.
						if(res != 0)
						{
							// Block / unblock failed
							if(res == -202)
								GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, true);
							else
								GlobalFunc.showToast(mContext, R.string.error, true);
						}
						else
						{
							// Block / unblock succeeded
							mHolder.mBlockBtn.setVisibility(View.GONE);
							mHolder.mUnBlockBtn.setVisibility(View.GONE);
							mHolder.mSelectImage.setVisibility(View.VISIBLE);
							// Leaves selection mode, so the next showBlockButton call hides both
							// buttons until the select image is tapped again.
							isSelected = false;
							
							// The marker and the activity's stored status both follow the new
							// state, so a later rebind with that status draws the row the same
							// way.
							if(isBlock)
							{
								mHolder.mStatusImage.setVisibility(View.VISIBLE);
								mActivity.updateMemberStatus( address, ChatRoomMemberItem.STATUS_BLOCKED );
							}
							else
							{
								mHolder.mStatusImage.setVisibility(View.GONE);
								mActivity.updateMemberStatus( address, ChatRoomMemberItem.STATUS_NORMAL );
							}
							
							/*
							 * Request friend list reload
						     */
							Intent intent = new Intent("com.beldanix.FRIEND_LIST_RELOAD");
							// Sent through the activity, so receivers registered for this action
							// can reload the friend list.
							mActivity.sendBroadcast(intent);
						}
						
					}
					catch (Exception ex) {
						// Any exception from the remote calls ends in the generic error; the
						// dialog is still dismissed below.
						GlobalFunc.showToast(mContext, R.string.error, true);
					}
				}
				
				// The dialog closes in every case, including when there is no connection, where no
				// message is shown.
				try
				{
					dlg.dismiss();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		content.setText(isBlock? mContext.getString(R.string.confirm_block_group_member):mContext.getString(R.string.confirm_unblock_group_member));
		// The dialog closes only through its buttons.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
    }
    
    /**
     * Fills the row for one member. TYPE_ME shows the "me" label and the user's own photo with no
     * controls, while others get the nickname, status controls and block handlers. Listeners are
     * replaced on each call, so they use this call's arguments.
     */
    public void bind(String address, final String nickName, int type, int status, long providerId, final String contactName) {
        
        mHolder = (ViewHolder) this.getTag();
        
        if(type == ChatRoomMemberItem.TYPE_ME)
        {
        	mHolder.mMemberName.setText(mContext.getString(R.string.me));
        	mHolder.mSelectImage.setVisibility(View.GONE);
			mHolder.mBlockBtn.setVisibility(View.GONE);    	
			mHolder.mUnBlockBtn.setVisibility(View.GONE);
			mHolder.mStatusImage.setVisibility(View.GONE);          			
        }
        else
        {
	        mHolder.mMemberName.setText(nickName);
	        
	        // Leaving edit mode, or a row reused for another member, clears any earlier
	        // selection, so the row does not keep showing block buttons.
	        if(!ChatRoomActivity.is_group_member_edit_mode || boundAddress == null || !boundAddress.equals(address))
	        	isSelected = false;
	        // Recorded after the check, so the next bind compares against this member.
	        boundAddress = address;
	        
	        showBlockButton(status);
	        
	        // Show select image button if group is being edited
	        if(ChatRoomActivity.is_group_member_edit_mode && !isSelected)
	        	mHolder.mSelectImage.setVisibility(View.VISIBLE);
	        else
	        	mHolder.mSelectImage.setVisibility(View.GONE);
	        
	        // Swaps the select image for the block or unblock button, using the status given to
	        // this bind call.
	        mHolder.mSelectImage.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
				 	// Hide select image button
					mHolder.mSelectImage.setVisibility(View.GONE);
					isSelected = true;
					
					showBlockButton(status);
	    		}
	    	});
	        
	        mHolder.mBlockBtn.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
				 	try {
				 		// doBlock declares Exception, so failures here are only printed.
				 		doBlock(nickName, address, providerId, contactName, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	});
	        
	        mHolder.mUnBlockBtn.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
				 	try {
				 		doBlock(nickName, address, providerId, contactName, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	});
        }
      
        if(mHolder.mMemberProfileImg != null)
        {
        	try
        	{
	        	if(type == ChatRoomMemberItem.TYPE_ME)
	        	{
	        		// The user's own photo is loaded from a local file. If loading fails because
	        		// the file is missing, a background thread fetches the medium-size picture,
	        		// writes it to USER_PHOTO_PATH and loads the row again on the UI thread.
	        		ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, 
							mHolder.mMemberProfileImg, ImApp.getInstance().user_photo_options, 
							new ImageLoadingListener() {
								
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										
									}
									
									@Override
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										try
										{
											// Only a cause whose text contains FileNotFound starts
											// the download; other failures do nothing.
											if(failReason != null && failReason.getCause().toString().contains("FileNotFound"))
											{
												(new Thread(new Runnable() {
													
													public void run() {
														// With no stored photo hash, nothing is fetched.
														String user_photo_hash = DatabaseUtils.getUserPhotoHash(mContext.getContentResolver());
														if(user_photo_hash != null)
														{
															// Network and disk work stay on this worker thread.
															Bitmap bm = PicaApiUtility.getPicaProfilePicture(mContext, DatabaseUtils.getUserPhone(mContext.getContentResolver()),"medium", false);
															if(bm != null)
															{
																if(BitmapUtil.writeBmpToFile(bm, GlobalConstrants.USER_PHOTO_PATH))
																{
																	// Reload profile image, on the UI thread
																	mActivity.runOnUiThread(new Runnable() {
																		public void run() {
																			// Views may only be touched on the UI thread, hence
																			// runOnUiThread.
																			ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL,  mHolder.mMemberProfileImg, ImApp.getInstance().user_photo_options);
																		}
																	});
																}
																// The bitmap is recycled whether or not the write
																// worked, because the reload reads the file, not
																// this bitmap.
																if(!bm.isRecycled())
																	bm.recycle();
															}
														}
													}
														
												})).start();
											}
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
									
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										
									}
								});
	        	}
	        	else
	        		ImageLoader.getInstance().displayImage(address, mHolder.mMemberProfileImg, ImApp.getInstance().avatar_imageloader_options);        
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        
        if(mHolder.memberLayout != null)
        {
        	// The whole row is clickable: the user's own row opens MyProfileActivity, and any
        	// other row goes through the network check.
        	mHolder.memberLayout.setOnClickListener(new OnClickListener() {
        		public void onClick(View v) {
        			if(type == ChatRoomMemberItem.TYPE_ME)
					{
	        			Intent intent = new Intent(mContext,MyProfileActivity.class);
				        mContext.startActivity(intent);						
					}
        			else
        			{
        				doClickLayout(address, nickName);
        			}
        		}
        	});
        }
        
    }
    
    /**
     * With no usable network it only shows a toast, and the profile lookup is skipped.
     */
    private void doClickLayout(String address, String nickName)
    {
    	if (!(((ImApp) mActivity.getApplication()).isNetworkAvailableAndConnected()))
		{
			GlobalFunc.showToast(mContext, R.string.network_error, false);
		}
		else
		{
			showMiniProfile(address, nickName);
		}
    }
    
    /**
     * Builds a Contact from the contacts row whose username equals the address, and searches the
     * server when no provider id is found. The query runs on the calling thread. A null address or
     * nickname does nothing.
     */
    private void showMiniProfile(String address, String nickName)
    {
    	if (address == null || nickName == null)
			return;
    	
		Contact contact = null;
		long providerId = -1;
		    		ContentResolver cr = mContext.getContentResolver();
			final Cursor cursor = cr.query(Imps.Contacts.CONTENT_URI, FriendListFilterView.CONTACT_PROJECTION,
					"username=?", new String[] { address }, null);
			if (cursor != null && cursor.moveToFirst()) {
				contact = new Contact(new XmppAddress(address), nickName);
				// Columns are read by position, so these indexes must match the order of
				// FriendListFilterView.CONTACT_PROJECTION.
				String status = cursor.getString(13);
				String gender = cursor.getString(14);
				String region = cursor.getString(15);
				String facebookid = cursor.getString(12);
				providerId = cursor.getLong(1);
				
				int sub_type = cursor.getInt(6);
				int favor = cursor.getInt(16);
				String greeting = cursor.getString(17);
				contact.sub_type = sub_type;
				// The greeting is copied only for sub_type 3 and favor only for sub_type 4; other
				// values copy neither.
				if(sub_type == 3)
				{
					contact.setGreeting(greeting);
				}
				else if(sub_type == 4)
				{
					contact.favor = favor;
				}
				contact.setProfile(status, gender, region);
				contact.setFacebookInfo(new String[] { facebookid, null });
			}
	    	if(cursor!=null)
	        	cursor.close();    	
	    	
	    	// providerId stays -1 when no row matched, and a stored value below 1 is treated the
	    	// same way: both lead to the server search, which requires a server login.
	    	if (providerId < 1){
	    		ImApp mApp = null;
				try{
					if(mActivity != null)
						mApp = (ImApp)(mActivity.getApplication());
					
					if(mApp == null || !mApp.isServerLogined())
	    			{
	    				GlobalFunc.showToast(mContext, R.string.network_error, false);
						return;
	    			}
	    			
					// Smack's parseName keeps the part before '@', so "alice@host/res" is searched
					// as "alice".
					contact = startFindFriendsByNameOrId(StringUtils.parseName(address), providerId);
				}catch(Exception e){}
	    	}
	    	
	    	// A null contact, whether from an empty search or an exception swallowed above, ends
	    	// in the service error toast.
	    	if (contact == null)
	    	{
	    		GlobalFunc.showToast(mContext, R.string.service_error, false);
	    	}
	    	else
	    	{
	    		Intent intent = new Intent(mContext,FriendProfileActivity.class);
	 	    	// The contact is handed over through a static field rather than the intent, so it
	 	    	// must be set before the activity starts.
	 	    	FriendProfileActivity.contact = contact;
	 	    	mActivity.startActivity(intent);
	    	}
		
	    
    }
    
    /**
     * Uses the find-friend manager of the connection for providerId and returns the first match.
     * It returns null when there is no connection, no result list, an empty list or any exception.
     */
    public Contact startFindFriendsByNameOrId(String name, long providerId)
    {
    	IImConnection conn = ((ImApp)(mActivity.getApplication())).getConnection(providerId);
		if (conn != null) {
	    	try 
	    	{	    		
	    		List<Contact> result = conn.getFindFriendManager().getFindedFriends("Search", name, null,null);
	    		if(result == null)
	    			return null;
	    		
	    		if(result!= null && result.size() > 0)
	    			return result.get(0);
	    		else
	    			return null;
	    	}
	    	catch(Exception e)
	    	{
	    		return null;
	    	}
		}
		return null;
    }
    
}
