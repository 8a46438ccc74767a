/*
 * Shows one book's detail screen and drives its purchase, download and read button. The book and
 * parent series fields come from the host activity's intent extras, or from fragment arguments
 * when the intent has none. Missing book text and parent series info are then fetched over the
 * network. The button starts as READ when the local database holds the book, otherwise as
 * LOADING_INFO until the commerce lookup sets DOWNLOAD or PURCHASE. Taps branch on that state, and
 * a download-complete receiver moves it on. The receiver is registered in onCreateView and
 * unregistered in onDestroyView. onResume loads up to four recommended books into a grid, and
 * tapping one opens a series grid or another detail screen.
 */
package com.pritafen.android.icomiks.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.BookDetailInfoActivity;
import com.pritafen.android.icomiks.BookPreviewActivity;
import com.pritafen.android.icomiks.BookReaderWebViewActivity;
import com.pritafen.android.icomiks.Constants;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.SingleGridViewActivity;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.commerce.CommerceManager;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.data.GridViewBookInfoAdapter;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;
import com.pritafen.android.icomiks.network.DownloadHelper;
import com.pritafen.android.icomiks.network.NetworkCallback;
import com.pritafen.android.icomiks.network.NetworkRequests;
import com.pritafen.android.icomiks.widget.ResizableWidthBaseNetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book Detail Information Layout
 *
 */
public class BookDetailInfoFragment extends Fragment {
	/*
	 * Instance Member Variables
	 */
	private View mRootView;								// root view
	/**
	 * Key for every lookup on this screen: database record, cover, commerce info, download, parent
	 * series and recommendations. It is set only from the "root_book_id" extra.
	 */
	private String mRootBookID = null;						// root book ID
	private String mRootBookTitle = null;					// root book title
	private String mRootBookSubtitle = null;				// root book subtitle
	private String mRootBookDescription = null;			// root book description
	private String mRootParentSeriesID = null;				// root parent series (if exists) ID
	private String mRootParentSeriesTitle = null;			// root parent series title
	private String mRootParentSeriesSubtitle = null;		// root parent series subtitle
	private String mRootParentSeriesDescription = null;	// root parent series description
	
	int mTotalTextAreaHeight = 0;							// total measured book title+subtitle+descripton height
	int mTitleHeight = 0;									// measured book title height
	int mSubtitleHeight = 0;								// measured book subtitle height
	
	private ResizableWidthBaseNetworkImageView mCoverImageView = null;	// cover imageview
	private TextView mBookTitleTextView = null;			// book title textview
	private TextView mBookSubtitleTextView = null;			// book subtitle textview
	private TextView mBookDescriptionTextView = null;		// book description textview
	private Button mPurchaseButton = null;					// purchase button
	/**
	 * Button state shared by the click handler, commerce callbacks, download dialog and download
	 * receiver. LOADING_INFO and DOWNLOADING match no click branch, so taps in those states do
	 * nothing.
	 */
	private Constants.PurchaseButtonState mPurchaseButtonState = Constants.PurchaseButtonState.LOADING_INFO;	
	/**
	 * Created only when the book has no local record, and read later by CommerceCallbacks to get
	 * the price.
	 */
	private CommerceManager mCommMgr;						// commerce info manager
	/**
	 * When true, the view-series button finishes the activity instead of opening a new series
	 * grid.
	 */
	private boolean mLastActivityIsParentSeries = false;	// last activity is parent series
	private Button mViewSeriesButton = null;				// view series button
	private Button mPreviewButton = null;					// preview button
	
	GridView mRecommendGridView;							// recommended work gridview
	GridViewBookInfoAdapter mRecommendWorkAdapter;			// recommended work gridview adapter
	/**
	 * Set on the first onResume, so the recommendation request runs once per fragment instance
	 * even though onResume runs again each time the screen comes back.
	 */
	boolean mRecommendLoaded = false;							// recommended works loaded
	
	/**
	 * The same list object is handed to the recommendation adapter and to fetchBookDetailInfo.
	 * onResume clears and refills it.
	 */
	private ArrayList<BookInfoEntry> mRecommendWorkEntries = new ArrayList<BookInfoEntry>();	// recommended work entries

	/*
	 * broadcast receiver for download complete
	 */
    private IntentFilter mDownloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    /**
     * Gets every ACTION_DOWNLOAD_COMPLETE broadcast. It acts only on ids that AppController maps
     * to a DownloadHelper, which StartDownload registers.
     */
    private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 when the broadcast carries no id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadHelper dh = AppController.getInstance().getDownloadHelperByDownloadID(downloadId);
            if (dh != null) {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // Queries DownloadManager for the row with this id. When there is no row, the
                // helper is left in the downloader list and nothing else changes.
                Cursor c = manager.query(query);
                if(!c.moveToFirst()){
                    Log.e("", "Empty row");
                    c.close();
                    return;
                }

                int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // On any status other than success the file is not saved, the helper leaves the
                // downloader list, and a button left DOWNLOADING by this book offers the download again.
                if(DownloadManager.STATUS_SUCCESSFUL != c.getInt(statusIndex)){
                    Log.w("", "Download Failed");
                    c.close();
                    AppController.getInstance().removeFromDownloaderList(dh);
                    // Only this book's download can reset the button, and only while it still
                    // shows DOWNLOADING. A PURCHASE button keeps its price text.
                    if (mPurchaseButtonState == Constants.PurchaseButtonState.DOWNLOADING && dh.GetBookID().equals(mRootBookID)) {
                        mPurchaseButton.setText(R.string.str_download_for_free);
                        mPurchaseButtonState = Constants.PurchaseButtonState.DOWNLOAD;
                    }
                    return;
                }

                // The local URI of the file DownloadManager wrote. The helper copies it into
                // internal storage before the database update, so the saved record has a file
                // behind it.
                int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String downloadedPackageUriString = c.getString(uriIndex);
                c.close();
                // save downloaded file from download manager location to internal
                dh.SaveFileToLocalDirectory(downloadedPackageUriString, dh.GetDownloadLink());
                // must put this to update database when book is successfully downloaded.
                dh.UpdateDatabase();
                
                // From here a tap opens the reader instead of starting another download. Another
                // book's download, started from another screen, leaves this button alone.
                if (dh.GetBookID().equals(mRootBookID)) {
                    mPurchaseButton.setText(R.string.str_read);
                    mPurchaseButtonState = Constants.PurchaseButtonState.READ;
                }
                
                // remove from downloader list!!
                AppController.getInstance().removeFromDownloaderList(dh);
            }
        }
    };
	
    /*
     * onCreateView from Fragment
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		// Checked only when Java assertions are enabled; otherwise execution simply continues.
		assert(getActivity()!=null) : "FATAL ERROR: getActivity() returns null";
		
		// Activity extras win over fragment arguments. The arguments are read only when the intent
		// is null or has no extras, so with both present the arguments are ignored entirely.
		Intent intent = getActivity().getIntent();
		Bundle bundle = null;
		
		/*
		 * retrieve information from Intent extras or from fragment arguments
		 */
		if (intent != null) {
			bundle = intent.getExtras();
		}
		
		Bundle bundleArgs = getArguments();
		
		if (bundle == null)
			bundle = bundleArgs;
		
		if (bundle != null) {
			if (bundle.containsKey("root_book_id")) {
				mRootBookID = bundle.getString("root_book_id");
			}
			if (bundle.containsKey("book_title")) {
				mRootBookTitle = bundle.getString("book_title");
			}
			if (bundle.containsKey("book_subtitle")) {
				mRootBookSubtitle = bundle.getString("book_subtitle");
			}
			if (bundle.containsKey("book_description")) {
				mRootBookDescription = bundle.getString("book_description");
			}
			if (bundle.containsKey("root_series_id")) {
				mRootParentSeriesID = bundle.getString("root_series_id");
			}
			// Series title, subtitle and description are taken only with a non-empty series id, so
			// they never describe an unknown series.
			if (!Utility.isStringEmpty(mRootParentSeriesID)) {
				if (bundle.containsKey("series_title")) {
					mRootParentSeriesTitle = bundle.getString("series_title");
				}
				if (bundle.containsKey("series_subtitle")) {
					mRootParentSeriesSubtitle = bundle.getString("series_subtitle");
				}
				if (bundle.containsKey("series_description")) {
					mRootParentSeriesDescription = bundle.getString("series_description");
				}
			}
			if (bundle.containsKey("last_activity_series")) {
				mLastActivityIsParentSeries = bundle.getBoolean("last_activity_series");
			}
		}
		
		// Fetches the book's text when the title or subtitle is missing. The callback arrives
		// later, and UpdateBookInfoUI skips views that are still null. It is also called again
		// below after inflation, so the text views show whichever values are known at the time.
		if (Utility.isStringEmpty(mRootBookTitle) || Utility.isStringEmpty(mRootBookSubtitle)) {
			LoadBookDetailInfo();
		}
		
		mRootView = inflater.inflate(R.layout.fragment_book_detail_info, container, false);
		assert(mRootView!=null) : "FATAL ERROR: root view is not found";
		
		// initialize all UI views
		mCoverImageView = (ResizableWidthBaseNetworkImageView) mRootView.findViewById(R.id.cover_imageview);
		mCoverImageView.setDefaultImageResId(R.drawable.cover_default);
		
		// A cover URL passed in the extras is loaded directly through the shared image loader.
		// Otherwise the cover is requested by book id.
		if (bundle != null && bundle.containsKey("book_cover_url")) {
			mCoverImageView.setImageUrl(bundle.getString("book_cover_url"), AppController.getInstance().getImageLoader());
		}
		else {
			NetworkRequests.LoadBookCover(mRootBookID, "t", mCoverImageView);
		}
		mBookTitleTextView = (TextView) mRootView.findViewById(R.id.book_title_textview);
		mBookSubtitleTextView = (TextView) mRootView.findViewById(R.id.book_subtitle_textview);
		mBookDescriptionTextView = (TextView) mRootView.findViewById(R.id.book_description_textview);
		
		// update ui
		UpdateBookInfoUI();
		
		// load parent series info
		LoadParentSeriesInfo();
		    
		mPurchaseButton = (Button) mRootView.findViewById(R.id.purchase_button);
		mPurchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a book id, every tap is ignored.
				if (!Utility.isStringEmpty(mRootBookID)) {
					if (mPurchaseButtonState == Constants.PurchaseButtonState.DOWNLOAD) {
						// The state flips to DOWNLOADING before the Wi-Fi check, so repeat taps
						// while the mobile-data dialog is open match no branch and are ignored. Canceling
						// the dialog offers the download again.
						mPurchaseButton.setText(R.string.str_downloading);
						mPurchaseButtonState = Constants.PurchaseButtonState.DOWNLOADING;
						
						// check if wifi available
				    	boolean isWifiOn = NetworkRequests.IsWiFiAvailable(getActivity());
				    	
				    	if (isWifiOn) {
				    		StartDownload(mRootBookID);
				    	}
				    	else {	// prompt user
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder
								.setTitle(getActivity().getString(R.string.str_warning))
								.setMessage(getActivity().getString(R.string.str_warning_mobile_download))
								.setCancelable(true)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									// Runs for the Cancel button, a back press and a touch outside
									// the dialog, because each of these cancels the dialog. It
									// puts the button back to a free download.
									public void onCancel(DialogInterface dialog) {
										mPurchaseButton.setText(R.string.str_download_for_free);
										mPurchaseButtonState = Constants.PurchaseButtonState.DOWNLOAD;
									}
								})
								.setNegativeButton(getActivity().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// cancel() goes through the OnCancelListener above, so the
										// button state is restored there instead of here.
										dialog.cancel();
									}
								})
								.setPositiveButton(getActivity().getString(R.string.str_continue), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// dismiss() does not fire the cancel listener, so the
										// button stays DOWNLOADING while the download runs.
										dialog.dismiss();
										StartDownload(mRootBookID);
									}
								});
							AlertDialog alert = builder.create();
							alert.setCanceledOnTouchOutside(true);
							alert.show();
				    	}
					}
					else if (mPurchaseButtonState == Constants.PurchaseButtonState.READ) {
						// Opens the reader with the stored local file, decompress password, reader
						// mode and last bookmark page and panel. When the record has gone missing,
						// the tap does nothing.
						DatabaseHandler dbHandler = new DatabaseHandler(getActivity().getApplicationContext());
						if (dbHandler.HasBookRecord(mRootBookID)) {
							BookInfoEntry book = dbHandler.GetBookRecord(mRootBookID);
							// start book viewer activity
							Intent rdBookTabActivityIntent = new Intent(getActivity(), BookReaderWebViewActivity.class);
							rdBookTabActivityIntent.putExtra("root_book_id", book.getBookID());
							rdBookTabActivityIntent.putExtra("activity_title", book.getBookTitle());
							rdBookTabActivityIntent.putExtra("book_local_file_path", book.GetBookLocalFilePath());
							rdBookTabActivityIntent.putExtra("book_decompress_password", book.GetBookLocalDecompressPassword());
							rdBookTabActivityIntent.putExtra("book_reader_mode", book.GetReaderMode());
							
							rdBookTabActivityIntent.putExtra("bookmark_last_page", book.GetLastPage());
							rdBookTabActivityIntent.putExtra("bookmark_last_panel", book.GetLastPanel());
							startActivity(rdBookTabActivityIntent);
						}
					}
					else if (mPurchaseButtonState == Constants.PurchaseButtonState.PURCHASE) {
						PurchaseBook(mRootBookID);
					}
				}
			}
		});
		
		// Sets the first button state. A local record means READ at once. Otherwise the button
		// shows loading until CommerceCallbacks hears back with the price.
		DatabaseHandler dbHandler = new DatabaseHandler(getActivity().getApplicationContext());
		if (dbHandler.HasBookRecord(mRootBookID)) {
			mPurchaseButton.setText(R.string.str_read);
			mPurchaseButtonState = Constants.PurchaseButtonState.READ;
		}
		else {
			mPurchaseButton.setText(R.string.str_loading);
			mPurchaseButtonState = Constants.PurchaseButtonState.LOADING_INFO;
		    
			// The commerce lookup gets the title and subtitle joined by a space, for example
			// "Hero" and "Vol 2" become "Hero Vol 2". With an empty subtitle it gets the title
			// alone.
			String finalTitle = mRootBookTitle;
			if (!Utility.isStringEmpty(mRootBookSubtitle)) {
				finalTitle += " " + mRootBookSubtitle;
			}
			
			mCommMgr = null;
			mCommMgr = new CommerceManager(finalTitle, mRootBookDescription);
			mCommMgr.FetchBookCommerceInfo(getActivity(), mRootBookID, new CommerceCallbacks());
		}
	    
		mPreviewButton = (Button) mRootView.findViewById(R.id.preview_button);
		mPreviewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent previewIntent = new Intent(getActivity(), BookPreviewActivity.class);
				previewIntent.putExtra("root_book_id", mRootBookID);
				// Title is the book title, a space, then the localized preview word.
				previewIntent.putExtra("activity_title", mRootBookTitle + " " + getActivity().getString(R.string.str_preview));
				startActivity(previewIntent);
			}
		});
		
		mViewSeriesButton = (Button) mRootView.findViewById(R.id.view_series_button);
		// Starts disabled only when no series id is known. LoadParentSeriesInfo enables it if its
		// response contains one.
		if (mRootParentSeriesID == null) {
			// disable view button when no parent series
			mViewSeriesButton.setEnabled(false);
		}

		mViewSeriesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to the series screen that opened this one, instead of stacking
				// a second copy of it.
				if (mLastActivityIsParentSeries) {
					// just end this activity and go back to the series
					getActivity().finish();
				}
				else {
					// Guards the window before the parent series response arrives, when the id may
					// still be null.
					if (mRootParentSeriesID != null) {
						Intent gridViewActivityIntent = new Intent(getActivity(), SingleGridViewActivity.class);
						gridViewActivityIntent.putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS);
						gridViewActivityIntent.putExtra("root_series_id", mRootParentSeriesID);
						gridViewActivityIntent.putExtra("show_banner_image", true);
						
						if (!Utility.isStringEmpty(mRootParentSeriesTitle)) {
							gridViewActivityIntent.putExtra("activity_title", mRootParentSeriesTitle);
							gridViewActivityIntent.putExtra("series_title", mRootParentSeriesTitle);
						}
						if (!Utility.isStringEmpty(mRootParentSeriesSubtitle)) {
							gridViewActivityIntent.putExtra("series_subtitle", mRootParentSeriesSubtitle);
						}
						if (!Utility.isStringEmpty(mRootParentSeriesDescription)) {
							gridViewActivityIntent.putExtra("series_description", mRootParentSeriesDescription);
						}
						
						startActivity(gridViewActivityIntent);            	
					}
				}
			}
		});
		
		// initialize fields
		mRecommendGridView = (GridView) mRootView.findViewById(R.id.recommend_gridview);
		// Built over mRecommendWorkEntries, which stays empty until onResume's request returns.
		mRecommendWorkAdapter = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mRecommendWorkEntries, AppController.getInstance().getImageLoader());
		// set adapter for recommended work grid view
		mRecommendGridView.setAdapter(mRecommendWorkAdapter);
		// no scrollbar
		mRecommendGridView.setVerticalScrollBarEnabled(false);
		// refresh adapter
		mRecommendWorkAdapter.notifyDataSetChanged();

		// handle grid view item click
		mRecommendGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens a series grid or a book detail screen, depending on what the entry holds.
				BookInfoEntry bookInfo = mRecommendWorkAdapter.getItem(position);
        		if (bookInfo != null) {
        			startNewActivity(bookInfo);
        		}
			}
			
		});
		
		// don't allow scroll of grid view
		mRecommendGridView.setOnTouchListener(new View.OnTouchListener(){
			// Returning true for ACTION_MOVE consumes drag events, so the grid never scrolls. Down
			// and up events still pass, so item taps keep working.
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);      
			}});
		
		// register broadcast receiver for download complete
        getActivity().registerReceiver(mDownloadCompleteReceiver, mDownloadCompleteIntentFilter);
	    
	    // The download-complete receiver is registered at this point and must be paired with the
	    // unregister in onDestroyView.
	    return mRootView;
	}
	
	// start download!
	private void StartDownload(String bookID) {
		// Builds a DownloadHelper for the current book. It saves the current cover bitmap and any
		// known parent series, starts the download, then registers the helper. The register step
		// lets the download-complete receiver find it by download id.
		DownloadHelper dh = new DownloadHelper(getActivity().getApplicationContext());
		
		// save book cover
		if (mCoverImageView.getDrawable() != null) {
			// The cover is saved only when the image view has a drawable, read as a
			// BitmapDrawable.
			dh.SaveBookCover(getActivity().getApplicationContext(), ((BitmapDrawable)mCoverImageView.getDrawable()).getBitmap());
		}
		// Series info is attached only when both the id and the title are known.
		if (mRootParentSeriesID != null && mRootParentSeriesTitle != null) {
			dh.SetParentSeriesInfo(mRootParentSeriesID, mRootParentSeriesTitle, mRootParentSeriesSubtitle, mRootParentSeriesDescription);
		}
		
		BookInfoEntry book = new BookInfoEntry();
		// Marked as a local book, since this entry describes the copy being written to the device.
		book.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_BOOK);
		book.setBookID(mRootBookID);
		book.setBookTitle(mRootBookTitle);
		book.setBookSubtitle(mRootBookSubtitle);
		book.setBookDescription(mRootBookDescription);
		dh.StartDownloading(book);
		
		// Without this registration the receiver cannot map the finished download back to this
		// helper, and the file would never be saved.
		AppController.getInstance().addToDownloaderList(dh);
		
	}
	
	/*
	 * implements onResume from Fragment
	 */
	@Override
	public void onResume() {
		Log.e("DEBUG", "onResume of HomeFragment");
		
		super.onResume();
		
		if (!mRecommendLoaded) {
			mRecommendLoaded = true;
			// Cleared before filling, so the grid never mixes old and new recommendations.
			mRecommendWorkEntries.clear();
			
			JsonArrayRequest bookRecommendReq = NetworkRequests.FetchBookRecommendationReq(mRootBookID,
	            	new Response.Listener<JSONArray>() {
	                	@Override
	                	public void onResponse(JSONArray response) {
	                		try {
	                			// Each element holds a "book" pair of ids. The one that is not the
	                			// current book is taken, compared case-insensitively. With root
	                			// "42", both ("42","17") and ("17","42") yield "17".
	                			for (int i = 0; i < response.length(); i++) {
	                				JSONObject bookObj = response.getJSONObject(i).getJSONObject("book");
	                				
	                				String bk_id_1 = bookObj.getString("book_id_1");
	                				String bk_id_2 = bookObj.getString("book_id_2");
		                			
		                			BookInfoEntry work = new BookInfoEntry();
		                			work.SetEntryInfoType(BookInfoEntry.InfoType.WEB_BOOK);
		                			if (bk_id_1.equalsIgnoreCase(mRootBookID)) {
		                				work.setBookID(bk_id_2);
		                			}
		                			else {
		                				work.setBookID(bk_id_1);
		                			}
		                			
		                			// Keeps at most the first four pairs. Later pairs are still
		                			// parsed but dropped, and duplicate ids are not filtered.
		                			if (mRecommendWorkEntries.size() < 4)
		                				mRecommendWorkEntries.add(work);
	                			}

                	    		// Starts one detail fetch for all collected entries, using the
                	    		// same list and adapter. The callbacks passed in do nothing.
                	    		NetworkRequests.fetchBookDetailInfo(mRecommendWorkEntries, mRecommendWorkAdapter, new NetworkCallbacks());
                	        }
                	      	catch (Exception e) {
	                		    e.printStackTrace();
	                		}
	                	}
	            	}, new Response.ErrorListener() {

	                	@Override
	                	public void onErrorResponse(VolleyError error) {
	                		VolleyLog.d("", "Error: " + error.getMessage());
	                	}
	            	});			
	
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(bookRecommendReq, "books_alike" + mRootBookID);
		}
	}
	
	@Override
	public void onDestroyView() {
		// unregister receiver, registered in onCreateView, so a download that finishes while the
		// screen is left and not yet closed is still saved
		try {	
			// unregisterReceiver throws when the receiver is not registered. The catch keeps that
			// from breaking view teardown.
			getActivity().unregisterReceiver(this.mDownloadCompleteReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}
	
	/**
	 * Series info takes priority over book info. An entry with neither opens nothing.
	 */
	private void startNewActivity(BookInfoEntry bookInfo) {
    	if (bookInfo.hasSeriesInfo()) {
			Intent gridViewActivityIntent = new Intent(getActivity(), SingleGridViewActivity.class);

			// Checked only when assertions are enabled.
			assert(!Utility.isStringEmpty(bookInfo.GetSeriesID())) : "FATAL ERROR: series ID invalid";
			gridViewActivityIntent.putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS);
			gridViewActivityIntent.putExtra("root_series_id", bookInfo.GetSeriesID());
			gridViewActivityIntent.putExtra("show_banner_image", true);
			
			if (!Utility.isStringEmpty(bookInfo.GetSeriesTitle())) {
				gridViewActivityIntent.putExtra("activity_title", bookInfo.GetSeriesTitle());
				gridViewActivityIntent.putExtra("series_title", bookInfo.GetSeriesTitle());
			}
			if (!Utility.isStringEmpty(bookInfo.getSeriesSubtitle())) {
				gridViewActivityIntent.putExtra("series_subtitle", bookInfo.getSeriesSubtitle());
			}
			if (!Utility.isStringEmpty(bookInfo.getSeriesDescription())) {
				gridViewActivityIntent.putExtra("series_description", bookInfo.getSeriesDescription());
			}
			
			startActivity(gridViewActivityIntent);            	
    	}
    	else if (bookInfo.hasBookInfo()) {
        	Intent bookActivityIntent = new Intent(getActivity(), BookDetailInfoActivity.class);
        	bookActivityIntent.putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK);
        	bookActivityIntent.putExtra("root_book_id", bookInfo.getBookID());
    		// The activity title is passed even when empty. The book_title extra is passed only
    		// when non-empty, so the new screen fetches book info when it is missing.
    		bookActivityIntent.putExtra("activity_title", bookInfo.getBookTitle());
    		if (!Utility.isStringEmpty(bookInfo.getBookTitle())) {
    			bookActivityIntent.putExtra("book_title", bookInfo.getBookTitle());
    		}
    		if (!Utility.isStringEmpty(bookInfo.getBookSubtitle())) {
    			bookActivityIntent.putExtra("book_subtitle", bookInfo.getBookSubtitle());
    		}
    		if (!Utility.isStringEmpty(bookInfo.getBookDescription())) {
    			bookActivityIntent.putExtra("book_description", bookInfo.getBookDescription());
    		}
    		if (!Utility.isStringEmpty(bookInfo.getBookThumbnailUrl())) {
    			bookActivityIntent.putExtra("book_cover_url", bookInfo.getBookThumbnailUrl());
    		}
        	startActivity(bookActivityIntent);
    	}
	}
	
	
	/*
	 * Internal API
	 * Method - purchase a book through commerce Manager
	 */
	private void PurchaseBookThroughCommerManager(final String bookID) {
		String finalTitle = mRootBookTitle;
		if (!Utility.isStringEmpty(mRootBookSubtitle)) {
			finalTitle += " " + mRootBookSubtitle;
		}
		
		// Receives the same "title subtitle" string that onCreateView builds for the commerce
		// lookup.
		CommerceManager cmMgr = new CommerceManager(finalTitle, mRootBookDescription);
		cmMgr.PurchaseBook(getActivity(), bookID, new CommerceManager.CommerceNetworkCallbacks() {
			@Override
			public void BookCommerceInfoLoaded(boolean success) { }

			@Override
			public void BookHasBeenPurchased(boolean success) {
				if (success) {
					// Uses getActivity() for the toast and for the resources, so the fragment must
					// still be attached when the callback arrives.
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_payment_process_success_msg), Toast.LENGTH_SHORT).show();
					StartDownload(bookID);
				}
				else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_payment_process_err_msg), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void ErrorOccured() {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_payment_process_err_msg), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/*
	 * Internal API
	 * Method - before purchase, user shall login or registration
	 */
	private void PurchaseBook(final String bookID) {
		if (!UserAccountManager.getInstance().IsUserLoggedIn(getActivity())) {
			UserAccountManager.getInstance().PromptUserLoginDialog(getActivity(), new UserAccountManager.UserLoginCallbacks() {
				
				@Override
				public void UserLoggedIn(boolean success) {
					// start actual book purchase process
					PurchaseBookThroughCommerManager(bookID);
				}
				
				@Override
				public void ResetPasswordEmailSent(boolean success) {
					
				}
				
				@Override
				public void ErrorOccured() {
					
				}
			});
		}
		else {
			// start actual book purchase process
			PurchaseBookThroughCommerManager(bookID);
		}
	}

	
	/*
	 * Internal API
	 * Method - update Book Info UI
	 */
	private void UpdateBookInfoUI() {
		if (mBookTitleTextView != null && mRootBookTitle != null) {
			mBookTitleTextView.setText(mRootBookTitle);
		}
		if (mBookSubtitleTextView != null && mRootBookSubtitle != null) {
			mBookSubtitleTextView.setText(mRootBookSubtitle);
		}
		if (mBookDescriptionTextView != null && mRootBookDescription != null) {
			mBookDescriptionTextView.setText(mRootBookDescription);
		}
	}
	
	/*
	 * Internal API
	 * Method - load book detail info
	 */
	private void LoadBookDetailInfo() {
		// Overwrites all three text fields with the fetched entry, including any value that came
		// from the extras, then refreshes the views.
		NetworkRequests.FetchBookInfo(this.mRootBookID, new NetworkCallback.BookInfoCallback() {
			
			@Override
			public void BookInfoFetched(BookInfoEntry book) {
				mRootBookTitle = book.getBookTitle();
				mRootBookSubtitle = book.getBookSubtitle();
				mRootBookDescription = book.getBookDescription();
				
				UpdateBookInfoUI();
			}
			
			@Override
			public void Error() { }
		});
	}
	
	/*
	 * Internal API
	 * Method - load parent series info
	 */
	private void LoadParentSeriesInfo() {
		// Requests parent series info only when no series id came in the extras. The fields it
		// fills are later read by the view-series button and by StartDownload.
		if (mRootParentSeriesID == null) {
			JsonObjectRequest seriesInfoReq = NetworkRequests.FetchBookParentSeriesInfoReq(mRootBookID,
					new Response.Listener<JSONObject>() {
		
				@Override
	            public void onResponse(JSONObject response) {
	                try {
	                	// getJSONObject throws JSONException when "detail" is absent, so that case
	                	// goes to the catch and leaves the series fields and the button as they
	                	// were.
	                	JSONObject detailObj = response.getJSONObject("detail");
	                	
	                	if (detailObj!=null && detailObj.has("series_id")) {
	                		// The id is stored and the button enabled together, so the click
	                		// handler's null check passes from here on.
	                		mRootParentSeriesID = detailObj.getString("series_id");
	                		mViewSeriesButton.setEnabled(true);
	                	}
	                	if (detailObj!=null && detailObj.has("title")) {
	                		mRootParentSeriesTitle = Utility.stringUTF8(detailObj.getString("title"));
	                	}
	                	if (detailObj!=null && detailObj.has("subtitle")) {
	                		mRootParentSeriesSubtitle = Utility.stringUTF8(detailObj.getString("subtitle"));
	                	}
	                	if (detailObj!=null && detailObj.has("description")) {
	                		mRootParentSeriesDescription = Utility.stringUTF8(detailObj.getString("description"));
	                	}
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
		
			}, new Response.ErrorListener() {
		
			@Override
	        	public void onErrorResponse(VolleyError error) {
					VolleyLog.d("", "Error: " + error.getMessage());
	        	}
			});
			
		
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(seriesInfoReq, "book_parent_series_req" + mRootBookID);
		
		}
	}
	
	/*
	 * Commerce Callbacks
	 */
	private class CommerceCallbacks implements CommerceManager.CommerceNetworkCallbacks {

		@Override
		public void BookCommerceInfoLoaded(boolean success) {
			if (success) {
				// mCommMgr is the manager that onCreateView created along with this callback, so
				// it is not null here.
				if (mCommMgr.GetCurrentPrice() <= 0) {
					mPurchaseButton.setText(R.string.str_download_for_free);
				    mPurchaseButtonState = Constants.PurchaseButtonState.DOWNLOAD;
				}
				else {
					// The button's own context: the price may come after the screen has been closed
					String priceStr = mPurchaseButton.getContext().getString(R.string.str_buy_now) + " " + mCommMgr.GetCurrentPriceString();
					mPurchaseButton.setText(priceStr);
				    mPurchaseButtonState = Constants.PurchaseButtonState.PURCHASE;
				}
			}
		}

		@Override
		public void BookHasBeenPurchased(boolean success) {

		}

		@Override
		public void ErrorOccured() {
			
		}
	}
	
	/*
	 * Network Callbacks
	 */
	private class NetworkCallbacks implements NetworkRequests.NetworkCallbacks {

		@Override
		public void BookDetailInfoLoaded(boolean success) {
			
		}

		@Override
		public void ErrorOccured() {
			
		}
		
	}
}
