/*
 * Lists the signed-in user's purchased books, sorted by ASCII title, below a sign-in header row
 * that only takes space while no user is logged in. On resume or on becoming visible, it checks
 * the login state, fetches purchase records through UserAccountManager and refills mEntries in
 * place. It then calls the adapter's notifyDataSetChanged, which rebuilds the alphabetical
 * sections, per-row button states and cover paths from the local database. A row button opens
 * BookReaderWebViewActivity for books with a local record, or starts a DownloadHelper download
 * that a download-complete receiver later saves, records and follows with a reload. A reader
 * result naming a book id downloads that book if it is listed, or purchases it first and then
 * downloads it.
 */
package com.pritafen.android.icomiks.fragments;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.BookReaderWebViewActivity;
import com.pritafen.android.icomiks.Constants;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.commerce.CommerceManager;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;
import com.pritafen.android.icomiks.network.DownloadHelper;
import com.pritafen.android.icomiks.network.NetworkRequests;
import com.pritafen.android.icomiks.widget.CustomNetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BookPurchaseHistoryFragment extends Fragment {

	ListView mListView;
	
	/**
	 * Created in onCreateView, so every lifecycle and callback path that uses it relies on the
	 * view already existing.
	 */
	private AlphabeticalAdapter mPurchasedBookListAdapter = null;
	
	/**
	 * The same list object the adapter wraps; it is cleared and refilled in place, never replaced,
	 * so the adapter sees new contents once notifyDataSetChanged runs.
	 */
	ArrayList<BookInfoEntry> mEntries = new ArrayList<BookInfoEntry>();
	
	View mUserSigninView = null;
	/**
	 * Height-200 params that show the header; a 1x1 set is used to collapse it.
	 */
	AbsListView.LayoutParams mUserSigninViewLayoutParams;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout's root view is itself the ListView, hence the cast and returning it directly.
		mListView = (ListView) inflater.inflate(R.layout.fragment_book_purchase_history, container, false);
		
		mUserSigninView = View.inflate(getActivity().getApplicationContext(), R.layout.layout_header_signin, null);
		// Added before setAdapter; older Android platforms reject header views added after an
		// adapter is set.
		mListView.addHeaderView(mUserSigninView);
		
		mUserSigninViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 200);		
		
		// Resource id 0 is unused because getView inflates its own row layout.
		mPurchasedBookListAdapter = new AlphabeticalAdapter(getActivity().getApplicationContext(), 0, mEntries, 
				AppController.getInstance().getImageLoader());
		mListView.setAdapter(mPurchasedBookListAdapter);
		
		return mListView;
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
		
		// Order matters: a logged-out user gets the header and an empty list, and the load that
		// follows then returns without fetching.
		this.CheckUserLoginStatus();
		this.LoadUserBookPurchaseHistory();
		
		// Paired with the unregister in onPause, so completions are handled only while the
		// fragment is resumed.
		getActivity().registerReceiver(mDownloadCompleteReceiver, mDownloadCompleteIntentFilter);
	}
	
	@Override
	public void onPause()
	{
		try
		{
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, for example after setUserVisibleHint(false) already removed it; the
			// catch swallows that.
			getActivity().unregisterReceiver(mDownloadCompleteReceiver);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		super.onPause();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) 
		{
			// A pager may call this before the fragment is resumed, even before it has its view;
			// onResume registers and loads then.
			if (!isResumed())
				return;

			if (mDownloadCompleteReceiver != null && mDownloadCompleteIntentFilter != null)
				getActivity().registerReceiver(mDownloadCompleteReceiver, mDownloadCompleteIntentFilter);
			
			// Rebuilds row states from the database right away, before the asynchronous reload
			// below delivers fresh entries.
			mPurchasedBookListAdapter.notifyDataSetChanged();
			
			this.CheckUserLoginStatus();
			this.LoadUserBookPurchaseHistory();
		} else {
			try
			{
				getActivity().unregisterReceiver(mDownloadCompleteReceiver);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}
	
	/******************** Customized List View Adapter *******************/
    class AlphabeticalAdapter extends ArrayAdapter<BookInfoEntry> implements SectionIndexer {
		/**
		 * Maps a title's first character to the position of the first book that starts with it in
		 * the sorted list.
		 */
		private HashMap<String, Integer> mAlphaIndexer;
		private String[] mSections;
		private List<BookInfoEntry> mBookList;
		private Context mContext;
		/**
		 * Parallel to the book list: element k holds the button state for row k, as mCoverImageURL
		 * holds its cover path.
		 */
		private ArrayList<Constants.PurchaseButtonState> mRowButtonList = new ArrayList<Constants.PurchaseButtonState>();
		private ArrayList<String> mCoverImageURL = new ArrayList<String>();
		private ImageLoader mImageLoader;
		
		/**
		 * On an empty list GenerateSections builds nothing, leaving mAlphaIndexer and mSections
		 * null until a later call with entries.
		 */
		public AlphabeticalAdapter(Context context, int textViewResourceId,
				List<BookInfoEntry> bookList, ImageLoader imageLoader) {
			super(context, textViewResourceId, bookList);
			
			mBookList = bookList;
			mContext = context;
			mImageLoader = imageLoader;
			
			GenerateSections(bookList);
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			// Sections and row lists are rebuilt before the redraw, so getView reads lists that
			// match the current entries.
			this.GenerateSections(mBookList);
			super.notifyDataSetChanged();
		}
		
		private void GenerateSections(List<BookInfoEntry> bookList)
		{
			// An empty list keeps the previous sections and row lists; getCount is then 0, so
			// getView reads none of them.
			if (bookList.size() <= 0)
				return;
			
			// Generate section hashmap
			this.mAlphaIndexer = null;
			mAlphaIndexer = new HashMap<String, Integer>();
			for (int i=0; i<bookList.size(); i++)
			{
				// Example: sorted titles "Batman", "Bone", "Cat" give B→0 and C→2.
				String bookTitle = bookList.get(i).getASCIITitle();
				
				// Books with empty titles get no section of their own, but the loop below still
				// gives them a button state.
				if (Utility.isStringEmpty(bookTitle) || bookTitle.length() <= 0)
					continue;
				
				// The case of the first character is kept, so "a" and "A" become separate
				// sections.
				String sectionName = bookTitle.substring(0, 1);
				
				if (!mAlphaIndexer.containsKey(sectionName))
				{
					// Mark a entry in the HashMap for the start position of a book category section
					mAlphaIndexer.put(sectionName, i);
				}
			}
			
			Set<String> sectionLetters = mAlphaIndexer.keySet();
			
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sections sort ignoring case, as LoadUserBookPurchaseHistory sorts the list, so their
			// starts rise with their order. For example, "a" and "B" sections order as a, B.
			Collections.sort(sectionList, String.CASE_INSENSITIVE_ORDER);
			
			this.mSections = null;
			this.mSections = new String[sectionList.size()];
			for (int j = 0; j < sectionList.size(); j++)
				mSections[j] = sectionList.get(j);
			
			
			// Generate button information
			DatabaseHandler db = new DatabaseHandler(mContext);
			
			mRowButtonList.clear();
			mCoverImageURL.clear();
			
			for (int k = 0; k < bookList.size(); k++)
			{
				BookInfoEntry curEntry = bookList.get(k);
				
				if (db.HasBookRecord(curEntry.getBookID()))
				{
					mRowButtonList.add(Constants.PurchaseButtonState.READ);
					
					// Only READ books with a local cover file get a cover path; every other row
					// gets an empty string, which getView treats as no path.
					if (!Utility.isStringEmpty(curEntry.GetBookLocalCoverFilePath()))
						mCoverImageURL.add(curEntry.GetBookLocalCoverPath(mContext));
					else
						mCoverImageURL.add("");
				}
				else
				{
					mRowButtonList.add(Constants.PurchaseButtonState.DOWNLOAD);
					mCoverImageURL.add("");
				}
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// Turns a section index from mSections into the position where that section starts.
			return mAlphaIndexer.get(mSections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Scans from the last section backwards and returns the first one that starts at or
			// before the position. With B→0 and C→2, position 3 gives 1 (C) and position 1 gives 0
			// (B).
			for (int i = mSections.length - 1; i >= 0; i--) {
				if (position >= mAlphaIndexer.get(mSections[i])) {
					return i;
				}
			}
			
			// Reached only when the position lies before every section start.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}
		
		/**
		 * Sets only the first row whose id matches to DOWNLOADING and starts its download. It
		 * returns false when the id is not listed, which tells onActivityResult to purchase the
		 * book instead.
		 */
		public boolean StartToDownloadBook(String book_id)
		{
			for (int i = 0; i < this.getCount(); i++) 
			{
				BookInfoEntry curEntry = getItem(i);
				
				if (curEntry.getBookID().equals(book_id) == false)
					continue;
				
				this.mRowButtonList.set(i, Constants.PurchaseButtonState.DOWNLOADING);

				DownloadBook(getItem(i));
				
				// Redraws without rebuilding the states, which would put DOWNLOAD back
				super.notifyDataSetChanged();
				
				return true;
			}
			
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(this.mContext);
				v = vi.inflate(R.layout.layout_listview_book_info_row, parent, false);
			}
			
			CustomNetworkImageView image = (CustomNetworkImageView) v.findViewById(R.id.listview_row_image);
			TextView title = (TextView) v.findViewById(R.id.listview_textview);
			Button btn = (Button) v.findViewById(R.id.listview_read_button);
			
			// The position is stored on the button because a recycled row view gets rebound to
			// other positions; the listener reads it back at click time.
			btn.setTag(Integer.toString(position));
			
			// Clears any download icon a recycled view may still carry from a DOWNLOAD row.
			btn.setCompoundDrawables(null, null, null, null);
			
			if (this.mRowButtonList.get(position) == Constants.PurchaseButtonState.READ)
			{
				btn.setText(this.mContext.getResources().getText(R.string.str_read));
			}
			else if (this.mRowButtonList.get(position) == Constants.PurchaseButtonState.DOWNLOAD)
			{
				btn.setText("");
				
				Drawable downloadDrawable = getActivity().getResources().getDrawable(R.drawable.ic_action_download_s);
				// setCompoundDrawables draws a drawable at the bounds it is given, so the
				// 60x60-pixel bounds must be set first.
				downloadDrawable.setBounds(0, 0, 60, 60);
				
				btn.setCompoundDrawables(null, null, downloadDrawable, null);
			}
			else if (this.mRowButtonList.get(position) == Constants.PurchaseButtonState.DOWNLOADING)
			{
				btn.setText(this.mContext.getResources().getText(R.string.str_downloading));
			}
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String tagStr = v.getTag().toString();
					int pos = Integer.parseInt(tagStr);
					
					
					// The state is read when the click happens; clicks on a DOWNLOADING row do
					// nothing.
					if (mRowButtonList.get(pos) == Constants.PurchaseButtonState.READ)
					{
						StartReader(getItem(pos));
					}
					else if (mRowButtonList.get(pos) == Constants.PurchaseButtonState.DOWNLOAD)
					{
						Button btn = (Button) v;
						
						// The button is updated directly instead of through notifyDataSetChanged,
						// which would rebuild states from the database and show DOWNLOAD again.
						mRowButtonList.set(pos, Constants.PurchaseButtonState.DOWNLOADING);

						btn.setCompoundDrawables(null, null, null, null);
						btn.setText(AlphabeticalAdapter.this.mContext.getResources().getString(R.string.str_downloading));
						
						DownloadBook(getItem(pos));
					}
					
				}
			});
			
			BookInfoEntry entry = getItem(position);
			
			// Title fallback: title plus subtitle, then the series title, then a generic string
			// resource.
			if (entry.getBookTitle() != null)
				title.setText(entry.getBookTitle() + " " + entry.getBookSubtitle());
			else if (entry.GetSeriesTitle() != null)
				title.setText(entry.GetSeriesTitle());
			else
				title.setText(this.mContext.getResources().getString(R.string.str_title));
			
			// The default image is set before any image source is chosen.
			image.setDefaultImageResId(R.drawable.ic_launcher);
			
			// Cover sources are tried in order: the entry's local cover file, the path stored in
			// mCoverImageURL, the thumbnail URL, and finally a cover request through
			// NetworkRequests.
			if (!Utility.isStringEmpty(entry.GetBookLocalCoverPath(this.mContext)))
			{
				String filePath = entry.GetBookLocalCoverPath(this.mContext);
				// BitmapFactory.decodeFile returns null when the file is missing or cannot be
				// decoded.
				Bitmap bmp = BitmapFactory.decodeFile(filePath);
				
				image.setLocalImageBitmap(bmp);
			}
			else if (!Utility.isStringEmpty(mCoverImageURL.get(position)))
			{
				try
				{
					String coverPathStr = mCoverImageURL.get(position);
					image.setImageUrl(coverPathStr, mImageLoader);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			else if (entry.getBookThumbnailUrl() != null)
			{
				image.setImageUrl(entry.getBookThumbnailUrl(), mImageLoader);
			}
			else
			{
				NetworkRequests.LoadBookCover(entry.getBookID(), "t", image);
			}
			
			return v;
		}
    }
    /******************** End Customized List View Adapter *******************/
    
    private void CheckUserLoginStatus()
    {
    	// Check if user has logged in, if not, show the sign-in header
    	if (UserAccountManager.getInstance().IsUserLoggedIn(this.getActivity()) == false)
    	{
    		// Shows the header at full height and empties the list, so a logged-out user sees only
    		// the sign-in prompt.
    		mUserSigninView.setLayoutParams(mUserSigninViewLayoutParams);					
			mUserSigninView.setVisibility(View.VISIBLE);					
			
			mEntries.clear();
			// With the list empty, GenerateSections returns early and the list view draws no rows.
			mPurchasedBookListAdapter.notifyDataSetChanged();
			
			Button signinBtn = (Button)mUserSigninView.findViewById(R.id.signin_button);
			
			// The listener is set again on every logged-out check and replaces the previous one.
			signinBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserAccountManager.getInstance().PromptUserLoginDialog(getActivity(), new UserAccountManager.UserLoginCallbacks() {
						
						@Override
						public void UserLoggedIn(boolean success) 
						{
							// User login callback
							
							if (UserAccountManager.getInstance().IsUserLoggedIn(BookPurchaseHistoryFragment.this.getActivity()))
							{
								if (mUserSigninView != null)
								{
									// Collapses the header to one pixel rather than removing it,
									// so a later logged-out check can restore it with the
									// height-200 params.
									AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(1, 1);
									mUserSigninView.setLayoutParams(layoutParams);
									mUserSigninView.setVisibility(View.INVISIBLE);
								}
								
								BookPurchaseHistoryFragment.this.LoadUserBookPurchaseHistory();
							}
						}
						
						@Override
						public void ResetPasswordEmailSent(boolean isSent)
						{
							// do nothing
						}

						@Override
						public void ErrorOccured() {
						}
					});
				}
			});
    	}
    	else
    	{
    		if (mUserSigninView != null)
			{
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(1, 1);
				mUserSigninView.setLayoutParams(layoutParams);
				mUserSigninView.setVisibility(View.INVISIBLE);
			}
    	}
    }
	
	// Download Manager
	private IntentFilter mDownloadCompleteIntentFilter = new  IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	
	private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			// Only downloads registered in AppController's downloader list have a helper; any
			// other completed download is ignored.
			DownloadHelper downloadHelper = AppController.getInstance().getDownloadHelperByDownloadID(downloadId);

			if (downloadHelper == null)
				return;

	        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	        DownloadManager.Query query = new DownloadManager.Query();
	        query.setFilterById(downloadId);
	        
	        // The cursor is closed on each return path below.
	        Cursor c = manager.query(query);
	        
	        if (!c.moveToFirst()) 
	        {
	            Log.e("", "Empty row");
	            c.close();
	            return;
	        }
	        
	        int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
	        int status = c.getInt(statusColumnIndex);
	        
	        // Failed or otherwise unsuccessful downloads stop here, leaving their helper in the
	        // downloader list.
	        if (DownloadManager.STATUS_SUCCESSFUL != status)
	        {
	            Log.w("", "Download Failed");
	            c.close();
	            return;
	        }
	        
	        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String downloadedPackageUriString = c.getString(uriIndex);
            c.close();
            
            // The local database update should happen asynchronously
            downloadHelper.SaveFileToLocalDirectory(downloadedPackageUriString, downloadHelper.GetDownloadLink());
            // Runs after the file is saved, so the reload finds a database record and the row
            // turns from DOWNLOAD to READ.
            downloadHelper.UpdateDatabase();
            
            // The information is not needed anymore, so could discard the reference
            AppController.getInstance().removeFromDownloaderList(downloadHelper);
            
            // The Handler is created on the thread that runs onReceive, which for a receiver
            // registered this way is the main thread. The reload runs 2000 ms later, unless the
            // fragment has left its activity by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	if (isAdded())
                		LoadUserBookPurchaseHistory();
                }
            }, 2000);
		}
	};
	
	private void LoadUserBookPurchaseHistory()
	{
		// Returns without touching the list; clearing it for a logged-out user is done by
		// CheckUserLoginStatus.
		if (!UserAccountManager.getInstance().IsUserLoggedIn(getActivity()))
			return;
		
		// Load book information from server
		UserAccountManager.getInstance().GetUserPurchaseRecords(getActivity(), new UserAccountManager.UserPurchaseRecordsCallback() {

			@Override
			public void ErrorOccured() {
			}

			@Override
			public void UserPurchaseRecordsFetched(boolean fetched,
					int num_of_purchases) {
				
				// A failed fetch keeps the list that was shown before.
				if (fetched == false)
					return;
				
				mEntries.clear();
				
				ArrayList<BookInfoEntry> bookList = UserAccountManager.getInstance().GetUserCollectedBooks();
				
				for (int i = 0; i < bookList.size(); i++) 
				{
					mEntries.add(bookList.get(i));
				}
				
				Collections.sort(mEntries, new Comparator<BookInfoEntry>() {
			        @Override
			        public int compare(final BookInfoEntry object1, final BookInfoEntry object2) {
			            // Every entry needs a non-null ASCII title here, or compare throws a
			            // NullPointerException.
			            return object1.getASCIITitle().compareToIgnoreCase(object2.getASCIITitle());
			        }
			    });
				
				mPurchasedBookListAdapter.notifyDataSetChanged();
			}});
	}
	
	/**
	 * Lets onActivityResult recognise results that come back from the reader.
	 */
	private static final int BOOK_READER_ACTIVITY_REQUEST_CODE = 1;
	
	private void StartReader(BookInfoEntry bookInfo)
	{
		// Passes the entry's id, title, local file path, decompress password, reader mode, last
		// page, last panel and issue number as extras.
		Intent intent = new Intent(getActivity(), BookReaderWebViewActivity.class);
		intent.putExtra("root_book_id", bookInfo.getBookID());
		intent.putExtra("activity_title", bookInfo.getBookTitle());
		intent.putExtra("book_local_file_path", bookInfo.GetBookLocalFilePath());
		intent.putExtra("book_decompress_password", bookInfo.GetBookLocalDecompressPassword());
		intent.putExtra("book_reader_mode", bookInfo.GetReaderMode());
		
		intent.putExtra("bookmark_last_page", bookInfo.GetLastPage());
		intent.putExtra("bookmark_last_panel", bookInfo.GetLastPanel());
		
		intent.putExtra("book_issue_number", bookInfo.GetBookIssueNumber());
		
		startActivityForResult(intent, BOOK_READER_ACTIVITY_REQUEST_CODE);
	}
	
	private void StartDownload(final String bookID)
	{
		// Downloads by id after a purchase; unlike DownloadBook, it changes no row state, so the
		// row only updates through the reload that follows the completion broadcast.
		DownloadHelper dh = new DownloadHelper(getActivity().getApplicationContext());
		dh.StartDownloading(bookID);
		AppController.getInstance().addToDownloaderList(dh);
	}
	
	private void PurchaseBook(final String bookID)
	{
		CommerceManager cmMgr = new CommerceManager();

		// Every failure path shows the same error toast; only a confirmed purchase starts a
		// download.
		cmMgr.PurchaseBook(getActivity(), bookID, new CommerceManager.CommerceNetworkCallbacks() {
			
			@Override
			public void ErrorOccured() {
				Toast.makeText(getActivity(), 
						getActivity().getResources().getString(R.string.str_payment_process_err_msg), 
						Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void BookHasBeenPurchased(boolean purchased) {
				if (purchased == true)
				{
					Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.str_payment_process_success_msg), 
							Toast.LENGTH_SHORT).show();
					
					StartDownload(bookID);
				}
				else
				{	
					Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.str_payment_process_err_msg), 
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void BookCommerceInfoLoaded(boolean infoLoaded) {
				
			}
		});
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode == BOOK_READER_ACTIVITY_REQUEST_CODE)
        {
        	// Download the book if it is listed, otherwise purchase it first
        	if (data != null && data.hasExtra("to_purchase_book_id") == true)
        	{
        		String toPurchaseBookID = data.getExtras().getString("to_purchase_book_id");
        		
        		// A listed book is downloaded directly, and an unlisted one goes through purchase
        		// first.
        		if (mPurchasedBookListAdapter.StartToDownloadBook(toPurchaseBookID) == false)
        		{
        			PurchaseBook(toPurchaseBookID);
        		}
			} 
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void DownloadBook(BookInfoEntry book)
	{
		DownloadHelper dh = new DownloadHelper(getActivity().getApplicationContext());
		
		// Treat the book as a local book before downloading it
		book.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_BOOK);
		
		dh.StartDownloading(book);
		// Registering the helper lets the completion receiver find it by download id.
		AppController.getInstance().addToDownloaderList(dh);
	}
}
