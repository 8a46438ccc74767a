package com.pritafen.android.icomiks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.pritafen.android.icomiks.data.BookPreviewImageAdapter;
import com.pritafen.android.icomiks.network.NetworkCallback;
import com.pritafen.android.icomiks.network.NetworkRequests;

import java.util.ArrayList;

/**
 * Shows a book's preview images in a pager. The images are fetched over the network while a
 * loading dialog is shown.
 */
public class BookPreviewActivity extends Activity {
	
	private String mBookID;
	
	private ProgressDialog mProgressDialog;
	
	private BookPreviewImageAdapter mPreviewImageAdapter;
	/**
	 * This list is never reassigned. The fetch appends links to it and then notifies the adapter
	 * that was built from it.
	 */
	private ArrayList<String> mPreviewImageLinks = new ArrayList<String>();
	private ViewPager mPreviewViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_preview);
		
		// Get any intent extras
		Intent activityIntent = getIntent();
		Bundle activityIntentExtras = null;
		if (activityIntent != null) {
			activityIntentExtras = activityIntent.getExtras();
		}
		if (activityIntentExtras != null) {
			
			// Get the book Id if it contains any
			if (activityIntentExtras.containsKey("root_book_id")) {
				// Stays null when the intent has no root_book_id, and is passed to the fetch as
				// is.
				mBookID = activityIntentExtras.getString("root_book_id");
			}
			
			// Set the action bar title if it has any
			if (activityIntentExtras.containsKey("activity_title")) {
				setTitle(activityIntentExtras.getString("activity_title"));
			}
			
		}
		
		// Set the home icon as button for back
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Setup the preview pager and its adapter and page listener
		mPreviewViewPager = (ViewPager) findViewById(R.id.preview_pager);
		// The pager starts empty, and pages appear only after the fetch callback calls
		// notifyDataSetChanged.
		mPreviewImageAdapter = new BookPreviewImageAdapter(this, mPreviewImageLinks);
		mPreviewViewPager.setAdapter(mPreviewImageAdapter);
		mPreviewViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Setup the progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.str_loading));
		mProgressDialog.setMessage(getString(R.string.str_loading_preview));
		// Shown before the request starts so that either callback can dismiss it.
		mProgressDialog.show();
		
		// Populate the image adapter with the preview images
		PopulateImageAdapter();
		
	}
	
	/**
	 * Requests the preview links for mBookID. Success and Error both dismiss the dialog, so it
	 * never stays up after a response; onDestroy dismisses it when none has come.
	 */
	private void PopulateImageAdapter() {
		NetworkRequests.FetchBookPreviewImageLinks(mBookID, new NetworkCallback.URLListCallback() {
			
			@Override
			public void URLListFetched(ArrayList<String> urlList) {
				mProgressDialog.dismiss();
				// Links are appended, so a second successful fetch would add them again after the
				// first set.
				for (int i = 0; i < urlList.size(); i++) {
					mPreviewImageLinks.add(urlList.get(i));
				}
				mPreviewImageAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void Error() {
				mProgressDialog.dismiss();
			}
		});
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

	@Override
	protected void onDestroy() {
		// A fetch still running when the activity goes must not leave its dialog behind. Its late
		// callback then dismisses a dialog that is no longer showing, which does nothing.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

}
