/*
 * Lets a user create an account from a form with email, full name and two password fields. When
 * the email or name field loses focus, it is checked locally and then sent to UserAccountManager
 * for a uniqueness check. A spinner shows while the check waits, and an accept or cancel icon
 * shows when the answer comes; the result is stored in a boolean flag. Regaining focus clears that
 * flag and hides both indicators. The register button sends the form only while both flags are
 * true and the two passwords are equal, then reports the result in a dialog.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;

import org.json.JSONObject;

public class UserRegistrationActivity extends Activity {

	/**
	 * Set true only by a uniqueness check's error callback, and cleared on every focus change, so
	 * the button sees true only for an email checked since it last left focus.
	 */
	private boolean mIsEmailUnique = false;
	private boolean mIsFullNameUnique = false;
	/**
	 * Recomputed on each button press, so it never carries a value over from an earlier press.
	 */
	private boolean mArePassMatch = false;
	
	private EditText mUserEmailEdit;
	private EditText mUserFullNameEdit;
	private EditText mPass1Edit;
	private EditText mPass2Edit;
	private ProgressBar mUserEmailCheckSpinner;
	private ImageView mUserEmailCheckImageView;
	private ProgressBar mUserFullNameCheckSpinner;
	private ImageView mUserFullNameCheckImageView;
	/**
	 * Holds the activity itself so the anonymous listener classes can use it as dialog context,
	 * where a bare this would mean the listener.
	 */
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_registration);
		
		mActivity = this;
		
        ActionBar actionBar = getActionBar();
        // Requires a theme that has an action bar; the up arrow enabled here is handled in
        // onMenuItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        mUserEmailCheckSpinner = (ProgressBar) findViewById(R.id.email_check_spinner);
        // Both email indicators start hidden and appear only after the field first loses focus.
        mUserEmailCheckSpinner.setVisibility(View.INVISIBLE);
        mUserEmailCheckSpinner.setIndeterminate(true);
        mUserEmailCheckImageView = (ImageView) findViewById(R.id.email_ok_imageview);
        mUserEmailCheckImageView.setVisibility(View.INVISIBLE);
        mUserEmailEdit = (EditText) findViewById(R.id.reg_useremail);
        mUserEmailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus starts a check: the flag is cleared and the spinner shown before
				// any result arrives, so a true left over from an earlier value cannot survive an
				// edit.
				if (!hasFocus) {
					mIsEmailUnique = false;
					mUserEmailCheckSpinner.setVisibility(View.VISIBLE);
			        mUserEmailCheckImageView.setVisibility(View.INVISIBLE);
			        // A malformed address gets the cancel icon at once, and no request is sent.
			        if (!Utility.isEmailValid(mUserEmailEdit.getText().toString())) {
			        	mIsEmailUnique = false;
				        mUserEmailCheckSpinner.setVisibility(View.INVISIBLE);
				        mUserEmailCheckImageView.setImageResource(R.drawable.ic_action_cancel);
				        mUserEmailCheckImageView.setVisibility(View.VISIBLE);
			        }
			        else {
				        UserAccountManager.getInstance().CheckUserEmailUniqueness(mUserEmailEdit.getText().toString(),
				        		new Response.Listener<JSONObject>() {
				        	
							// A successful JSON reply is taken to mean the email is already in
							// use, so the flag stays false and the cancel icon shows.
							@Override
							public void onResponse(
									JSONObject response) {
								// Email not unique
					        	mIsEmailUnique = false;
						        mUserEmailCheckSpinner.setVisibility(View.INVISIBLE);
						        mUserEmailCheckImageView.setImageResource(R.drawable.ic_action_cancel);
						        mUserEmailCheckImageView.setVisibility(View.VISIBLE);
							}
						}, new Response.ErrorListener() {
							
							// Only the service's error answer sets the flag to true; a timeout or a
							// failure to reach it checks nothing, and the email stays unchecked.
							@Override
							public void onErrorResponse(VolleyError error) {
								// Email unique
					        	mIsEmailUnique = error.networkResponse != null;
						        mUserEmailCheckSpinner.setVisibility(View.INVISIBLE);
						        // For example, an error that carries an HTTP reply gives a
						        // non-null networkResponse, a true flag and the accept icon; an
						        // error with no reply gives false and the cancel icon.
						        mUserEmailCheckImageView.setImageResource(mIsEmailUnique ? R.drawable.ic_action_accept : R.drawable.ic_action_cancel);
						        mUserEmailCheckImageView.setVisibility(View.VISIBLE);
							}
						});
			        }
				}
				else {
			        // While the field is being edited the indicators are hidden and the email
			        // counts as unchecked until focus leaves again.
			        mIsEmailUnique = false;
			        mUserEmailCheckSpinner.setVisibility(View.INVISIBLE);
			        mUserEmailCheckImageView.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        mUserFullNameCheckSpinner = (ProgressBar) findViewById(R.id.username_check_spinner);
        mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
        mUserFullNameCheckSpinner.setIndeterminate(true);
        mUserFullNameCheckImageView = (ImageView) findViewById(R.id.username_ok_imageview);
        mUserFullNameCheckImageView.setVisibility(View.INVISIBLE);
        mUserFullNameEdit = (EditText) findViewById(R.id.reg_username);
        mUserFullNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mIsFullNameUnique = false;
					mUserFullNameCheckSpinner.setVisibility(View.VISIBLE);
					mUserFullNameCheckImageView.setVisibility(View.INVISIBLE);
					
					// The name is converted with Utility.stringUTF8 before any check, and the same
					// conversion is applied again at registration, so the checked value and the
					// sent value match.
					String strUser = Utility.stringUTF8(mUserFullNameEdit.getText().toString());
					// A name that fails IsUserFullNameStringOK, or is empty, gets the cancel icon
					// with no request; the flag keeps the false set when focus left.
					if (!Utility.IsUserFullNameStringOK(strUser)) {
						mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
						mUserFullNameCheckImageView.setImageResource(R.drawable.ic_action_cancel);
						mUserFullNameCheckImageView.setVisibility(View.VISIBLE);
					}
					else if (Utility.isStringEmpty(strUser)) {
						mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
						mUserFullNameCheckImageView.setImageResource(R.drawable.ic_action_cancel);
						mUserFullNameCheckImageView.setVisibility(View.VISIBLE);
					}
					else {
						UserAccountManager.getInstance().CheckUserFullNameUniqueness(strUser,
				        		new Response.Listener<JSONObject>() {
				        	
							// Same convention as for email: a successful reply means the name is
							// taken, and only an error that carries a reply marks it as free.
							@Override
							public void onResponse(
									JSONObject response) {
								// Full name not unique
								mIsFullNameUnique = false;
								mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
								mUserFullNameCheckImageView.setImageResource(R.drawable.ic_action_cancel);
								mUserFullNameCheckImageView.setVisibility(View.VISIBLE);
							}
						}, new Response.ErrorListener() {
							
							// As with email, only the service's error answer marks the name as available.
							@Override
							public void onErrorResponse(VolleyError error) {
								// Full name unique
								mIsFullNameUnique = error.networkResponse != null;
								mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
								mUserFullNameCheckImageView.setImageResource(mIsFullNameUnique ? R.drawable.ic_action_accept : R.drawable.ic_action_cancel);
								mUserFullNameCheckImageView.setVisibility(View.VISIBLE);					
							}
						});
					}
				}
				else {
					// Editing the name again invalidates any earlier check result until focus
					// leaves.
					mIsFullNameUnique = false;
					mUserFullNameCheckSpinner.setVisibility(View.INVISIBLE);
					mUserFullNameCheckImageView.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        mPass1Edit = (EditText) findViewById(R.id.reg_password1);
        mPass2Edit = (EditText) findViewById(R.id.reg_password2);
        
        Button regButton = (Button) findViewById(R.id.reg_button);
        regButton.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		String strPass1 = mPass1Edit.getText().toString();
        		String strPass2 = mPass2Edit.getText().toString();
        		// Passwords are compared exactly, case and whitespace included, so two empty
        		// fields count as matching.
        		mArePassMatch = strPass1.equals(strPass2);
        		// If any of the three conditions fails, the press does nothing further; the icons
        		// beside the fields are the only feedback.
        		if (mIsEmailUnique && mIsFullNameUnique && mArePassMatch) {
        			// The email is sent as typed, while the name goes through stringUTF8 as in its
        			// uniqueness check.
        			UserAccountManager.getInstance().RegisterUser(mUserEmailEdit.getText().toString(),
        					Utility.stringUTF8(mUserFullNameEdit.getText().toString()), strPass1,
					new UserAccountManager.UserRegistrationCallback() {
                        @Override
                        public void UserRegistered(boolean isOK) { 
                            // Left before the answer came: no window to show a dialog in
                            if (mActivity.isFinishing()) return;
                            if (isOK) {
                                // On success, confirming the dialog finishes the activity and
                                // returns to the previous screen.
                                new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.str_register_success)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Finish activity
                                        	finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                            else {
                                // On failure the dialog only closes, leaving the form filled in so
                                // the user can try again.
                                new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.str_register_error)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }

                        @Override
                        public void ErorOccured() {
                        }
					});
        		}
        	}
        });
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Only the up arrow enabled in onCreate is handled, by finishing the activity.
	    switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
	    }
	    // True is returned for every item, so all menu selections count as consumed here,
	    // including any not matched by the switch.
	    return true;
	}

}
