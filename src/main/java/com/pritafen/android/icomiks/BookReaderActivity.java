/*
 * Hosts the reader fragment and handles leaving the reader. A back press asks for confirmation
 * first, while the action bar home button finishes at once. The three next-issue methods each find
 * the reader fragment by its layout id and do nothing if it is absent. They either load the next
 * issue in place, open the detail screen for it, or hand its id back as the activity result.
 */
package com.pritafen.android.icomiks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pritafen.android.icomiks.fragments.BookReaderV1Fragment;

public class BookReaderActivity extends FragmentActivity {
	
	private String mActivityTitle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reader);
		
		Intent activityIntent = getIntent();
		
		if (activityIntent != null) {
			if (activityIntent.hasExtra("activity_title")) {
				mActivityTitle = activityIntent.getStringExtra("activity_title");
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		
		switch (item.getItemId()) {
		// Unlike a back press, home closes the reader without the confirmation dialog.
		case android.R.id.home:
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
	public void onBackPressed() {
		// Back is routed through the dialog instead of finishing straight away.
		ExitReader();
	}
	
	public void ExitReader() {
		AlertDialog exitDialog = new AlertDialog.Builder(this)
				.setTitle("Really Exit?")
				.setMessage("Are you sure you want to exit?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Calls the superclass's onBackPressed so this class's override, which
						// would show the dialog again, is skipped.
						BookReaderActivity.super.onBackPressed();
					}
				}).create();
		exitDialog.show();
	}
	
	public void LoadNextIssue() {
		
		// Find the reader fragment
		BookReaderV1Fragment readerFragment = (BookReaderV1Fragment) getSupportFragmentManager().findFragmentById(R.id.book_reader_fragment);
		if (readerFragment != null) {
			readerFragment.LoadNextIssueIntoReader();
		}
	}
	
	/**
	 * Gets the next issue's book id from the reader fragment and, if there is one,
	 * opens the BookDetailInfoActivity for it and closes the reader
	 */
	public void PreviewNextIssue() {
		BookReaderV1Fragment readerFragment = (BookReaderV1Fragment) getSupportFragmentManager().findFragmentById(R.id.book_reader_fragment);
		if (readerFragment != null) {
			String nextIssueBookID = readerFragment.GetNextIssueBookID();
			// A null id means there is no next issue, so the reader stays open.
			if (nextIssueBookID != null) {
				Intent intent = new Intent(this, BookDetailInfoActivity.class);
				intent.putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK);
				intent.putExtra("root_book_id", nextIssueBookID);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With CLEAR_TOP, if a detail screen is already in the stack, the activities above
				// it are closed instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Send back to 'mother' activity with a result intent extra put 
	 */
	public void PurchaseDownloadNextIssue() {
		BookReaderV1Fragment readerFragment = (BookReaderV1Fragment) getSupportFragmentManager().findFragmentById(R.id.book_reader_fragment);
		if (readerFragment != null) {
			String nextIssueBookID = readerFragment.GetNextIssueBookID();
			
			Intent intent = new Intent();
			// The id goes into the result exactly as returned, null included.
			intent.putExtra("to_purchase_book_id", nextIssueBookID);
			// The result is set before finish() so that it is delivered when the activity closes.
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}

}
