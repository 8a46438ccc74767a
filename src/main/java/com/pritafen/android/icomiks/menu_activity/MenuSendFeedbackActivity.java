/*
 * Collects an email address and free-form feedback, passes both to the network layer when Send is
 * tapped, then shows a thank-you dialog whose OK button closes the screen. The up arrow in the
 * action bar also closes it.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.network.NetworkRequests;

public class MenuSendFeedbackActivity extends Activity {

	private EditText mEmailEditText;
	private EditText mFeedbackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_send_feedback);

		mEmailEditText = (EditText)findViewById(R.id.feedback_email_edittext);
		mFeedbackText = (EditText)findViewById(R.id.feedback_edittext);

		Button sendButton = (Button)findViewById(R.id.feedback_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// Both fields are read as typed, so either may be empty. The dialog follows as
            	// soon as SendUserFeedback returns, and no result from it is checked.
            	String emailAddress = mEmailEditText.getText().toString();
            	String feedbackText = mFeedbackText.getText().toString();
            	NetworkRequests.SendUserFeedback(emailAddress, feedbackText);
            	ShowThankYouDialog();
            }
        });

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, so unhandled items are reported as consumed too. Only the
		// home (up) item acts, finishing the activity.
		switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    default:
	        break;
	    }
		return true;
	}

	private void ShowThankYouDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog is not cancelable, so back or an outside tap cannot dismiss it. OK is the
		// only way out, and it finishes the activity.
		builder.setMessage(R.string.str_thank_you_for_feedback)
            .setCancelable(false)
            .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MenuSendFeedbackActivity.this.finish();
				}
			});

		AlertDialog alert = builder.create();

		alert.show();
	}
}
