package com.pritafen.android.icomiks;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Shows a book's details, with the action bar title built from the intent extras.
 */
public class BookDetailInfoActivity extends FragmentActivity {
	
	private String mActivityTitle = null;
	
	private String mBookTitle = null;
	private String mBookSubtitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail_info);
		
		// Get if there are any intent items, like a title to set to the activity
		Intent activityIntent = getIntent();
		
		if (activityIntent != null) {
			if (activityIntent.hasExtra("book_title")) {
				mBookTitle = activityIntent.getStringExtra("book_title");
			}
			if (activityIntent.hasExtra("book_subtitle")) {
				mBookSubtitle = activityIntent.getStringExtra("book_subtitle");
			}
		}
		
		// book_title takes priority over activity_title. A non-empty subtitle is appended after
		// one space, so title "Vol" with subtitle "2" gives "Vol 2".
		if (mBookTitle != null) {
			// If there is a book title and there is a subtitle
			// then add it to the activity title
			mActivityTitle = mBookTitle;
			if (Utility.isStringEmpty(mBookSubtitle) == false) {
				mActivityTitle = mActivityTitle + " " + mBookSubtitle;
			}
		}
		else if (activityIntent.hasExtra("activity_title")) {
			mActivityTitle = activityIntent.getStringExtra("activity_title");
		}
		
		// Set the home icon as button for back
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// With no title extra, the action bar keeps its existing title.
		if (mActivityTitle != null) {
			actionBar.setTitle(mActivityTitle);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		
		switch (item.getItemId()) {
		// Up only finishes this activity, so it returns to whatever activity launched it.
		case android.R.id.home:
			// Finish this activity when pressing the top action bar home
			finish();
			itemHandled = true;
			break;
		default:
			itemHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return itemHandled;
	}

}
