/*
 * Collects a country, number prefix and maximum rate, and hands them as string extras to
 * SearchNumberActivity when the search button is pressed. Tapping the country row opens
 * CountryListActivity for a result. onActivityResult then fills the country field, stores the
 * chosen region through DatabaseUtils and shows the country's flag. For the "+Others" choice it
 * clears the fields instead. The activity also publishes itself as the global foreground activity
 * while resumed.
 */
package com.dalvozo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.PrefUtil.mPref;
import com.dalvozo.R;
import com.dalvozo.app.DatabaseUtils;
import com.dalvozo.app.ImApp;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.views.PicaImageView;

@SuppressLint("NewApi")
public class GetANumberActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request code that onActivityResult matches against the country picker's reply.
	 */
	private static final int GET_CODE = 1;
	EditText edtPrefix;
	EditText edtCountry;
	EditText edtMaxRate;
	TextView txtCountry;
	PicaImageView imgCountry;
	View lytCountry;
	TextView btnSearch;
	private long mProviderId;	  
	
	Activity mActivity;
  	private MainProgress mProgressDlg;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_a_number_activity);               
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.str_get_a_number));
        
        mActivity = this;
        
        mApp =  (ImApp)mActivity.getApplication();
        

        mProviderId = mPref.getLong("PicaProviderID", -1);
        
        mProgressDlg = new MainProgress(mActivity);
        mProgressDlg.setMessage(""); //clear the msg for loading...
        
        lytCountry = findViewById(R.id.lytCountry);
        lytCountry.setOnClickListener(this);
        imgCountry = (PicaImageView) findViewById(R.id.imgCountry);
        edtPrefix = (EditText)findViewById(R.id.edtPrefix);
        edtCountry = (EditText)findViewById(R.id.edtCountry);
        edtMaxRate = (EditText)findViewById(R.id.edtMaxRate);
        btnSearch = (TextView)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			        // Field text is passed as-is, so empty fields arrive as empty strings and the
			        // max rate stays unparsed text.
			        Intent intent = new Intent(mActivity, SearchNumberActivity.class);			        
			        
			        intent.putExtra("country", edtCountry.getText().toString());
			        intent.putExtra("prefix", edtPrefix.getText().toString());
			        intent.putExtra("max_rate", edtMaxRate.getText().toString());
			        
			        startActivity(intent);
			}
		});
        
        txtCountry = (TextView)findViewById(R.id.txtCountry);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();        
        GlobalConstrants.foregroundActivity = this;
        
    }
    
    
    @Override
    public void onPause() {
        super.onPause();        
        GlobalConstrants.foregroundActivity = null;
    }
    
    @Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {		
		
		
		case R.id.lytCountry:
			Intent intent_code = new Intent(this, CountryListActivity.class);
			// Asks the country list for its code-selection variant; the reply comes back through
			// onActivityResult with GET_CODE.
			intent_code.putExtra("need_what", "code");
			startActivityForResult(intent_code, GET_CODE);
			break;				
		}
	}	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {    	
    	if (requestCode == GET_CODE && resultCode == RESULT_OK) {
			String strcode = intent
					.getStringExtra("country_code");
			String region = intent
					.getStringExtra("region");
			String flag_id = intent
					.getStringExtra("flag_id");

			// "+Others" clears prefix and country and shows the text label in place of the flag
			// image.
			if (strcode.equals("+Others")) {			
				edtPrefix.setText("");
				edtCountry.setText("");

				txtCountry.setVisibility(View.VISIBLE);
				imgCountry.setVisibility(View.GONE);
			} else {
				
				// The region is saved only when present, and a null region leaves the country
				// field empty.
				if (region != null) {
					// saving the current setting
					ContentResolver cr = getContentResolver();
					DatabaseUtils.insertOrUpdateUserRegion(cr, region);
				}

				edtCountry.setText(region);

				if (flag_id != null) {
					// flag_id carries a drawable resource id as text; Integer.valueOf throws
					// NumberFormatException on non-numeric text.
					imgCountry.setImageDrawable(getResources().getDrawable(Integer.valueOf(flag_id)));
					imgCountry.setVisibility(View.VISIBLE);
					txtCountry.setVisibility(View.GONE);
				}
			}
		}
    	
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;  
           
        }
        return super.onOptionsItemSelected(item);
    }
}
