/*
 * Lets the user enter a new user ID, check it with the server, and then return it to the caller.
 * The btn_check button has two roles, chosen by isChecked. While isChecked is false, a tap opens
 * confirmDlg, and that dialog's OK button runs checkUserID in a background task. When that check
 * succeeds, isChecked becomes true and the button shows the save label. A second tap then returns
 * the trimmed ID under "TOKEN_ID", sends a refresh broadcast and finishes. Any edit to the text
 * clears isChecked, so a changed ID has to be checked again.
 */
package com.dalvozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvozo.R;
import com.dalvozo.dialog.MainProgress;
import com.dalvozo.global.GlobalConstrants;
import com.dalvozo.global.GlobalFunc;
import com.dalvozo.util.PicaApiUtility;

public class EditUserIDActivity extends BaseActivity implements View.OnClickListener, TextWatcher{
	EditText editID;
	TextView btn_check;
	TextView txt_len;
	Dialog confirmDlg;
	/**
	 * True only after the server check of the current text has succeeded. afterTextChanged clears
	 * it on every edit.
	 */
	boolean isChecked = false;
	MainProgress  mProgressDialog = null;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_user_id);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mProgressDialog = new MainProgress(this);
			// Must run before any click can arrive, because onClick and the dialog buttons use
			// confirmDlg.
			initConfirmDlg();
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			setActionBarTitle(getString(R.string.str_user_id));
			txt_len = (TextView)findViewById(R.id.txt_len);
			editID = (EditText)findViewById(R.id.editID);
			// Counter watcher: after each change it shows the length over 20, so seven characters
			// show "7/20". The 20 is only displayed; this code enforces no limit.
			editID.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					int len = s.length();
					String str = Integer.toString(len)+"/20";
					txt_len.setText(str);
				}
			});
			btn_check = (TextView)findViewById(R.id.btn_check);
			btn_check.setOnClickListener(this);
			// This runs before this activity is registered as a watcher, so clearing the text only
			// updates the counter to "0/20" and does not run the isChecked reset.
			editID.setText("");
			editID.setSelection(editID.getText().length());
			editID.addTextChangedListener(this);
			// A touch anywhere on the root view hides the keyboard. Returning false leaves the
			// touch free for other handlers.
			findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					return false;
				}
			});
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return super.onCreateOptionsMenu(menu);

		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Publishes this activity in a shared static field while it is in front; onPause
			// clears it again.
			GlobalConstrants.foregroundActivity = this;
		}
		
		@Override
		public void onPause() {
			super.onPause();
			GlobalConstrants.foregroundActivity = null;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			switch(id)
			{
				case android.R.id.home:
					finish();
					break;
				default:
					break;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_check:
					String userid = editID.getText().toString();
					// A blank or whitespace-only ID makes the tap do nothing.
					if((userid != null) && (!userid.trim().equals("")))
					{
						// Second tap: the ID was accepted by the server and has not been edited
						// since.
						if(isChecked)
						{
							Intent intent = new Intent();
							// The caller gets the trimmed text, so "  bob " is returned as "bob".
							intent.putExtra("TOKEN_ID", userid.trim());
							setResult(RESULT_OK, intent);
							// broadcast a data refresh event
							Intent refreshIntent = new Intent("com.beldanix.DATA_REFRESH");
							sendBroadcast(refreshIntent);
							finish();
						}
						else
						{
							((TextView)confirmDlg.findViewById(R.id.msgtitle)).setText(R.string.msg_title_userid);
							TextView content = (TextView)confirmDlg.findViewById(R.id.msgcontent);
							// The message shows the ID as typed, without trimming.
							content.setText(getResources().getString(R.string.msg_content_userid, userid));
							// The isShowing check stops a repeated tap from showing the dialog
							// twice.
							if(!confirmDlg.isShowing())
							{
								try{
									confirmDlg.show();
								}catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					break;
				default: 
					break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit, including a deletion, drops the earlier check and puts back the check
			// label.
			isChecked = false;
			btn_check.setText(R.string.check);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		/**
		 * Re-reads the text field rather than using the dialog, so the current text is what gets
		 * checked. Empty or blank text starts no task.
		 */
		public void checkUserID()
		{
			String userid = editID.getText().toString();
			if((userid != null) && (!userid.trim().equals("")))
			{
				 new AsyncTask<String, Void, Boolean>() {
			    	 @Override
					protected void onPreExecute() {
			    		super.onPreExecute();
			    		// If the progress dialog is already up, it is hidden and shown again
			    		// before the request starts.
			    		if((mProgressDialog != null) && mProgressDialog.isShowing())
							 mProgressDialog.hide();
			    		 mProgressDialog.show();
			    	 }
			         @Override
			         protected Boolean doInBackground(String...params) {
			             
			         	// Runs off the main thread with the trimmed ID as params[0]. Only a result
			         	// of 0 counts as accepted; any other value leads to the toast in
			         	// onPostExecute.
			         	int res = PicaApiUtility.checkUserIdExist(params[0]);
			             return res == 0;
			         }
			         
					 @Override
			         protected void onPostExecute(Boolean result) {
			             super.onPostExecute(result);
			             // The progress dialog is dismissed before either outcome is handled.
			             mProgressDialog.dismiss();
			             
			             if(result)
			             {
			            	isChecked = true;
			        		btn_check.setText(R.string.save);
			             }
			             else
			            	 GlobalFunc.showToast(EditUserIDActivity.this, R.string.cannot_change_userid, false);
			         }
				 }.execute(userid.trim());
			}
		}
		
		private void initConfirmDlg() {
			confirmDlg = new Dialog(this);
			confirmDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmDlg.setContentView(R.layout.msgdialog);
			// A color value of 0 is fully transparent, so only the dialog layout's own background
			// is visible.
			confirmDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
			Button dlg_btn_cancel = (Button) confirmDlg.findViewById(R.id.btn_cancel);
			// The cancel button is shown so the user can close the dialog without starting a
			// check.
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						confirmDlg.dismiss();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			Button dlg_btn_ok = (Button) confirmDlg.findViewById(R.id.btn_ok);
			dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The check starts, and then the dialog closes at once without waiting for the
					// result; the task's own progress dialog covers the wait.
					checkUserID();
					try {
						confirmDlg.dismiss();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			// Touching outside the dialog does not close it; only its two buttons do.
			confirmDlg.setCanceledOnTouchOutside(false);
		}
}
