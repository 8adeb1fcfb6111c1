/*
 * A grid or list cell for one event gift, showing its name, its point value with a group mark, a
 * plus count or a confirmed check, and the gift image. onFinishInflate stores the child views in
 * the tag and bind reads them back, so inflation must finish before bind. All instances share one
 * static image options object, built by whichever constructor runs first.
 */
package com.dalvozo.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvozo.R;
import com.dalvozo.universalimageloader.core.DisplayImageOptions;
import com.dalvozo.universalimageloader.core.ImageLoader;
import com.dalvozo.util.datamodel.EventGroupGiftItem;

@SuppressLint("NewApi")
public class EventGroupGiftView extends LinearLayout {
	
	private Context mContext;
	Resources r;
	/**
	 * Built once and shared. Loading, empty-URI and failed loads all show ic_event, and images are
	 * cached in memory only, not on disk.
	 */
	private static DisplayImageOptions giftImageOptions = null;
	
	class ViewHolder {    	 
        CircularImageView mAvatar;
        TextView tvName;
        View viewGroupMark;
        TextView tvPoint;
        TextView tvPlusNum;
        ImageView ivConfirm;
	} 
	
    private ViewHolder mHolder = null;
    
    public EventGroupGiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        mContext = context;
        r = mContext.getResources();
        if( giftImageOptions == null )
		{
	        giftImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_event)
				.showImageForEmptyUri(R.drawable.ic_event)
				.showImageOnFail(R.drawable.ic_event)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.resetViewBeforeLoading(true)
				.considerExifParams(true)
				.setImageType( DisplayImageOptions.IMAGE_TYPE_EVENT_GIFT_IMAGE )
				.build();
		}          
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mHolder = (ViewHolder) this.getTag();
        if (mHolder == null) {
        	
            mHolder = new ViewHolder();
 
            mHolder.mAvatar = (CircularImageView) this.findViewById(R.id.imgPropile);
            mHolder.tvName = (TextView) this.findViewById(R.id.tvName);
            mHolder.viewGroupMark = this.findViewById(R.id.viewGroupMark);
            mHolder.tvPoint = (TextView) this.findViewById(R.id.tvPoint);
            mHolder.tvPlusNum = (TextView) this.findViewById(R.id.tvPlusNum);
            mHolder.ivConfirm = (ImageView) this.findViewById(R.id.ivChosen);
            
            this.setTag(mHolder);            
        }
       
    }
	
    public void bind(EventGroupGiftItem item ) {
        
        mHolder = (ViewHolder) this.getTag();
        
        // Each run of three spaces becomes a line break, so "Gold   Box" shows on two lines.
        mHolder.tvName.setText( item.name.replaceAll("   ", "\n") );
        mHolder.tvPoint.setText( String.valueOf( item.minipoint ) );
        mHolder.tvPlusNum.setText( "+" + String.valueOf( item.plusNum ) );
        
        // The group mark is hidden only when minipoint is zero.
        if( item.minipoint == 0)
        	mHolder.viewGroupMark.setVisibility( View.GONE );
        else
        	mHolder.viewGroupMark.setVisibility( View.VISIBLE );
        
        // selectable 3 hides both the plus count and the check. Otherwise a confirmed gift shows
        // the check instead of the plus count.
        if( item.selectable == 3)
        {
        	mHolder.tvPlusNum.setVisibility( View.GONE );
        	mHolder.ivConfirm.setVisibility( View.GONE );
        }
        else
        { 
        	if( item.isConfirmed )
        	{
        		mHolder.ivConfirm.setVisibility( View.VISIBLE );
        		mHolder.tvPlusNum.setVisibility( View.GONE );
        	}
        	else
        	{
        		mHolder.tvPlusNum.setVisibility( View.VISIBLE );
            	mHolder.ivConfirm.setVisibility( View.GONE );
        	}
        }
        
        ImageLoader.getInstance().displayImage( item.imgUrl, mHolder.mAvatar, giftImageOptions );
    }
}
