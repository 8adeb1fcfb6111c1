/*
 * Shows an intro tutorial: a five-page image pager with a circle indicator, plus links to
 * registration and terms of service. ImagePagerAdapter inflates one page per position and sets one
 * of five tutorial images on it, and the indicator is bound to the same pager so it follows
 * swipes. Register opens the registration screen and closes this one, while the terms link opens
 * its screen on top. onCreate also stores "en" as the "app_locale" preference each time it runs.
 */
package com.dalvozo.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.AndroidUtility;
import com.dalvozo.app.ImApp;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.universalimageloader.core.DisplayImageOptions;
import com.dalvozo.universalimageloader.core.assist.ImageScaleType;
import com.dalvozo.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalvozo.views.CirclePageIndicator;

public class TutorialActivity extends BaseActivity implements View.OnClickListener 
{
	final Context context = this;

	TextView btnRegister;
	
	TextView btnTermsOfService;
	
	ViewPager headerPager;
	ImagePagerAdapter mImageAdapter;
	LayoutInflater mLayoutInflater;
	CirclePageIndicator mViewPageIndicator;
	DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    actionbar.hide();
	    
	    setContentView(R.layout.tutorial_activity);
	    
	    mLayoutInflater = getLayoutInflater();
	    
	    // Image options: no placeholder for empty or failed loads, views reset before loading,
	    // caching on disk and in memory, exact scaling, RGB_565 bitmaps, EXIF orientation taken
	    // into account and a 200 ms fade-in.
	    options = new DisplayImageOptions.Builder()

		.showImageForEmptyUri(null)

		.showImageOnFail(null)

		.resetViewBeforeLoading(true)

		.cacheOnDisk(true)

		.cacheInMemory(true)

		.imageScaleType(ImageScaleType.EXACTLY)

		.bitmapConfig(Bitmap.Config.RGB_565)

		.considerExifParams(true)
		
		.setImageType(DisplayImageOptions.IMAGE_TYPE_PICA_STAR_COVER)
		
		.displayer(new FadeInBitmapDisplayer(200)).build();
	    
		headerPager = (ViewPager) findViewById(R.id.viewPager);
		
		mViewPageIndicator = (CirclePageIndicator)findViewById(R.id.pagerIndicator);
		
		mImageAdapter = new ImagePagerAdapter();
		headerPager.setAdapter(mImageAdapter);
		
		// Bound to the pager only after the adapter is set, so the pager already has its pages.
		mViewPageIndicator.setViewPager(headerPager);
		
		mViewPageIndicator.setCircleIntervalTimes(3);
		
		mViewPageIndicator.setRadius(AndroidUtility.dp(4));
		
		mViewPageIndicator.setFillColor(getResources().getColor(R.color.white));
		mViewPageIndicator.setStrokeColor(getResources().getColor(R.color.white));
		mViewPageIndicator.setStrokeWidth(AndroidUtility.dp(2));
		mViewPageIndicator.setPageColor(getResources().getColor(R.color.transparent));
		
		mViewPageIndicator.setSnap(true);
		
	    btnRegister = (TextView)this.findViewById(R.id.btnRegister);
	    btnRegister.setOnClickListener(this);
	    
	    btnTermsOfService = (TextView)this.findViewById(R.id.btnTermsOfService);
	    btnTermsOfService.setOnClickListener(this);
	    
	    //Default language
	    mPref.putString("app_locale", "en");
	}
			
	@Override
	public void onResume() 
	{
	    super.onResume();	    
	    GlobalConstrants.foregroundActivity = this;
	}
	
	@Override
	public void onPause() 
	{
	    super.onPause();
	    GlobalConstrants.foregroundActivity = null;
	}
	
	private class ImagePagerAdapter extends PagerAdapter 
	{
		ImagePagerAdapter()
		{
			
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the page view that instantiateItem returned for this position.
			container.removeView((View)object);
		}

		@Override
		public int getCount()
		{
			// Fixed at five to match the five cases in instantiateItem; a higher count would give
			// pages with no image set.
			return 5;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) 
		{
			// Inflated without attaching so it can be added at index 0 below; the same view is
			// returned as the page key that isViewFromObject compares.
			View imageLayout = mLayoutInflater.inflate(
					R.layout.tutorial_image_pager_item, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			
			switch(position)
			{
				case 0:
				{
					imageView.setImageResource(R.drawable.tutorial1);
				}
				break;
				
				case 1:
				{
					imageView.setImageResource(R.drawable.tutorial2);
				}
				break;
				
				case 2:
				{
					imageView.setImageResource(R.drawable.tutorial3);
				}
				break;
				
				case 3:
				{
					imageView.setImageResource(R.drawable.tutorial4);
				}
				break;
				
				case 4:
				{
					imageView.setImageResource(R.drawable.tutorial5);
				}
				break;
				
				default:
				break;
			}
			
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{
		}

		/**
		 * No pager state is saved or restored; each page is rebuilt from its position alone.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
	}
	
	private void setLocale(String lang)
	{
		((ImApp) getApplication()).setNewLocale(this, lang);
		Intent intent = new Intent(context, PicaTalkRegisterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{		
			case R.id.btnTermsOfService:
			{
				showTermsofServiceActivity();
			}
			break;
			
			case R.id.btnRegister:
			{
				showRegisterActivity();
			}
			break;
		}
	}
	
	/**
	 * finish removes the tutorial from the back stack, so Back from registration does not return
	 * here.
	 */
	private void showRegisterActivity()
	{
		final Intent intent = new Intent(this, PicaTalkRegisterActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void showTermsofServiceActivity()
	{
		// The tutorial stays open beneath the terms of service screen.
		final Intent intent = new Intent(this, TermsofServiceActivity.class);
		startActivity(intent);
	}
}
