/*
 * Lets the user pick an alarm tone from a list built from two parallel resource arrays, one of
 * titles and one of raw resource names, indexed by the same position. The chosen index is kept in
 * sel, which starts from the saved "tone_index" preference. Tapping a row moves sel, redraws the
 * check marks and previews that tone with a new MediaPlayer; stopPlaying releases the player on
 * each new tap and in onStop. The OK menu item saves sel to the preference, writes the tone's
 * android.resource URI into the provider settings and closes the screen.
 */
package com.dalvozo.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.im.provider.Imps;
import com.dalvozo.global.GlobalConstrants;

public class TonesActivity extends BaseActivity implements View.OnClickListener{
	
	private ListView listView;
	private TonesArrayAdapter adapter;
	/**
	 * tones and toneIDs must have the same length and order, since one list position indexes both.
	 */
	private String[] tones;
	private String[] toneIDs;
	/**
	 * Index of the checked row; TonesArrayAdapter compares each position against it to pick the
	 * icon.
	 */
	private int sel = 0;
	private Context context = this;
	private MediaPlayer mediaPlayer = null;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.tones);
	    
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
    	
    	setActionBarTitle(getString(R.string.alarm_setting));
    	
    	listView = (ListView)findViewById(R.id.listView);
    	tones = getResources().getStringArray(R.array.tones_title);
    	toneIDs = getResources().getStringArray(R.array.tones_id);
    	
    	sel = mPref.getInt("tone_index", 0);    	
    	adapter = new TonesArrayAdapter(this, tones);

    	listView.setAdapter(adapter);   
    
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) 
			{
				// notifyDataSetChanged rebuilds the visible rows, so only the new sel shows as
				// checked.
				sel = position;
				adapter.notifyDataSetChanged();
								
				// The previous player is stopped and released before a new one is made, so
				// previews do not overlap.
				stopPlaying();
				
				// Resolves the raw resource by name, e.g. an entry "x" in tones_id resolves to the
				// raw resource named x.
				int resID = getResources().getIdentifier(toneIDs[position], "raw", context.getPackageName());
				
				mediaPlayer = MediaPlayer.create(context, resID);
				mediaPlayer.start();
			}
		});
			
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
	
	@Override
	public void onClick(View arg0) 
	{
	}
	
	/**
	 * Does nothing when no player exists; otherwise stops it if it is playing, releases it and
	 * clears the field, so a second call does nothing.
	 */
	private void stopPlaying()
	{
		if(mediaPlayer != null)
		{
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
    protected void onStop() 
    {
        super.onStop();
        // The preview stops whenever the screen leaves view.
        stopPlaying();
    }
		
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final int id = item.getItemId();
        
        switch (id) {
	        case android.R.id.home:
	        {
	        	finish();
	        }   
			break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.ringtone_menu, menu);
		
		MenuItem mOkMenuItem = menu.findItem(R.id.action_ok);
		mOkMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		    	// Saving the index lets the list open on this tone next time.
		    	mPref.putInt("tone_index",sel);
				
		    	ContentResolver cr = getContentResolver();
		  		  
				  // Loads the name and value settings for provider 1, so QueryMap can write the
				  // ringtone setting back through the resolver.
				  Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
						  new String[] { "name", "value" },
						  "provider=?", new String[] { Long.toString(1L) }, null);
				  
				 Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, 1L, false, null);		
				 settings.setRingtoneURI("android.resource://" + getPackageName() + "/raw/"
							                 + toneIDs[sel]);
				  
				 if(pCursor!=null)
					 pCursor.close();
				
		    	finish();
		    	
		        return false;
		    }
		});
		
		// Colours the whole OK title with the theme's action bar title colour, or with white when
		// the theme gives none.
		CharSequence menuTitle = mOkMenuItem.getTitle();
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		ColorStateList colorStateList = mApp.getThemeColorStateList(
				"thm_action_bar_title_font_color", true);
		if (colorStateList != null) 
		{
			styledMenuTitle.setSpan(new ForegroundColorSpan(colorStateList
					.getDefaultColor()), 0, menuTitle.length(), 0);
		}
		else
		{
			styledMenuTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, menuTitle.length(), 0);
		}
		mOkMenuItem.setTitle(styledMenuTitle);
		
	    return super.onCreateOptionsMenu(menu);
	}
    
	/**
	 * Inflates each row fresh rather than reusing the convert view, then sets its title and a
	 * check or uncheck icon by comparing the position with sel.
	 */
	private class TonesArrayAdapter extends ArrayAdapter<String> 
	{
		private final Context context;
		private final String[] values;
		
		
		public TonesArrayAdapter(Context context, String[] values) 
		{
			super(context, R.layout.list_tones, values);
			this.context = context;
			this.values = values;
		}
		
		@Override
	    public View getView(int position, View _convertView, ViewGroup parent)
		{
			   LayoutInflater inflater = (LayoutInflater) context
					      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   
			   View rowView = inflater.inflate(R.layout.list_tones, parent, false);
			   
			   TextView textView = (TextView) rowView.findViewById(R.id.txt_tone);
			   
			   textView.setText(values[position]); 
			   
			   ImageView imageView = (ImageView) rowView.findViewById(R.id.img_tone);
			   
			   if(position == sel)
				   imageView.setImageDrawable(getResources().getDrawable(R.drawable.general_check_icon));
			   else
				   imageView.setImageDrawable(getResources().getDrawable(R.drawable.general_uncheck_icon));
			   
			   return rowView;
	    }
	
	}

}
