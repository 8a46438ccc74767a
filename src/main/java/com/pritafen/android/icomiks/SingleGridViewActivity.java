package com.pritafen.android.icomiks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * One grid of books or series: the layout holds a HeaderGridViewFragment, which reads what to
 * show from this activity's intent extras.
 */
public class SingleGridViewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The title is set before the layout is inflated, because the fragment in the layout
		// appends its own suffix to the activity title as it creates its view.
		Intent activityIntent = getIntent();
		if (activityIntent != null && activityIntent.hasExtra("activity_title")) {
			setTitle(activityIntent.getStringExtra("activity_title"));
		}

		setContentView(R.layout.activity_single_gridview);

		// Set the home icon as button for back
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;

		switch (item.getItemId()) {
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
