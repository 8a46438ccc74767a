/*
 * Shows a grid of book and series entries for one fetch type. The type comes from the host
 * activity's intent extras or, if those are absent, from the fragment arguments. onCreateView
 * builds an optional banner header, the adapter over the shared mEntries list and the item clicks,
 * plus a multi-select delete mode for the two local types. onResume requests the remote list until
 * a load has succeeded or failed, reloads the local database list every time, and registers a
 * receiver for finished downloads, which saves the file and reloads the local list. Clicks open a
 * series grid, a book detail page or the reader, and a purchase request coming back from the
 * reader goes through login, commerce and then a download whose completion reaches that same
 * receiver.
 */
package com.pritafen.android.icomiks.fragments;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.BookDetailInfoActivity;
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
import com.pritafen.android.icomiks.widget.HeaderGridView;
import com.pritafen.android.icomiks.widget.ResizableWidthBaseNetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderGridViewFragment extends Fragment {

	/**
	 * Built in onCreateView over mEntries, and every method that changes mEntries notifies it
	 * afterwards, so it must exist before onResume or a receiver-driven reload runs.
	 */
	GridViewBookInfoAdapter mBookInfoAdapter;
	HeaderGridView mHeaderGridView;
	/**
	 * Set through setShowHeaderView or the show_banner_image extra, which wins when present; read
	 * in onCreateView and again by the click handler for the header position shift.
	 */
	private boolean mShowHeaderView = false;
	/**
	 * FETCH_NONE, the default when no fetch_type is given, matches none of the load branches, so
	 * the grid stays empty.
	 */
	private Constants.FetchType mFetchType = Constants.FetchType.FETCH_NONE;
	/**
	 * For SERIES_BOOKS this id selects the remote list and banner, for LOCAL_BOOKS the database
	 * rows, and when non-null it is forwarded with the three text fields below to book detail
	 * pages.
	 */
	private String mRootSeriesID = null;
	private String mRootSeriesTitle = null;
	private String mRootSeriesSubtitle = null;
	private String mRootSeriesDescription = null;
	private String mRootPublisherID = null;
	/**
	 * Drawable resource id used as the publisher banner; 0 means none was given and the generic
	 * default banner stays.
	 */
	private int mRootPublisherBannerResID = 0;
	/**
	 * mHasData and mInError gate the remote requests in onResume: once a detail load reports data
	 * or any stage reports an error, later resumes skip the network and only reload local entries.
	 */
	boolean mHasData = false;
	boolean mInError = false;
	View mUserSigninView = null;

	/**
	 * The single list behind the grid; remote callbacks, local reloads, selection and deletion all
	 * change it in place and then notify the adapter.
	 */
	private ArrayList<BookInfoEntry> mEntries = new ArrayList<BookInfoEntry>();

	ResizableWidthBaseNetworkImageView mHeaderImageView;

	/**
	 * Matches every DownloadManager completion broadcast while the receiver is registered; the
	 * receiver itself filters by download id.
	 */
	private IntentFilter mDownloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

	/**
	 * Acts only on download ids that AppController maps to a DownloadHelper, the kind
	 * StartDownload registers; any other id ends the callback at the null check.
	 */
	private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

	    	DownloadHelper helper = 
	        		AppController.getInstance().getDownloadHelperByDownloadID(downloadId);

	    	if (helper != null) {

	    		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	    		DownloadManager.Query query = new DownloadManager.Query();
	    		query.setFilterById(downloadId);
	    		// The query is filtered to this one id, so only the first row is read, and the
	    		// cursor is closed after either branch.
	    		Cursor c = dm.query(query);

	    		if (c.moveToFirst()) {

	    			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

	    			// Any status other than successful is only logged, and in that case the helper
	    			// stays in AppController's list.
	    			if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(columnIndex)) {
	    				Log.w("", "Download Failed");
	    			}
	    			else {

	    				// COLUMN_LOCAL_URI is where DownloadManager stored the file; saving it and
	    				// UpdateDatabase both finish before the helper is dropped and the reload
	    				// is scheduled.
	    				int downloadPackageUriColumn = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
		    			String downloadedPackageUriString = c.getString(downloadPackageUriColumn);

		    			helper.SaveFileToLocalDirectory(downloadedPackageUriString, helper.GetDownloadLink());

		    			helper.UpdateDatabase();

	    				// Undoes the addToDownloaderList call made in StartDownload once the
	    				// download has been handled.
	    				AppController.getInstance().removeFromDownloaderList(helper);

		                // The reload runs 3000 ms later instead of right away inside the broadcast
		                // callback, and not at all once the fragment has left its activity.
		                new Handler().postDelayed(new Runnable() {
		    	            @Override
		    	            public void run() {
		    	                if (isAdded())
		    	                	FetchLocalSeriesOrBooks();
		    	            }
		    	        }, 3000);
	    			}
	    		}
	    		else {
	    			Log.e("", "Empty row");
	    		}
	    		c.close();
	    	}
	    }
	};

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them; all setup
	 * comes from extras, arguments and setShowHeaderView.
	 */
	public HeaderGridViewFragment() {
	}

	/**
	 * Same flag NetworkCallbacks writes; true stops onResume from sending remote requests.
	 */
	void setHasData (boolean hasData) {
		mHasData = hasData;
	}

	/**
	 * Must be called before onCreateView, which reads the flag; a show_banner_image extra or
	 * argument overrides it.
	 */
	public void setShowHeaderView (boolean show) {
		mShowHeaderView = show;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Intent extras take precedence over arguments as a whole: if the intent has any extras,
		// the arguments are ignored, e.g. an intent carrying only activity_title loses a
		// fetch_type that only the arguments hold.
		Intent intent = getActivity().getIntent();
		Bundle actArgs = null;
		if ( intent != null ) {
			actArgs = intent.getExtras();
		}

		Bundle fragArgs = getArguments();

		actArgs = (actArgs != null ? actArgs:fragArgs);

		if ( actArgs != null ) {

			// Each key is optional; an absent key keeps the field's default, e.g. no fetch_type
			// leaves FETCH_NONE.
			if (actArgs.containsKey("fetch_type")) {
				mFetchType = (Constants.FetchType)actArgs.getSerializable("fetch_type");
			}
			if (actArgs.containsKey("show_banner_image")) {
				mShowHeaderView = actArgs.getBoolean("show_banner_image");
			}

			if (actArgs.containsKey("root_series_id")) {
				mRootSeriesID = actArgs.getString("root_series_id");
			}

			if (actArgs.containsKey("series_title")) {
				mRootSeriesTitle = actArgs.getString("series_title");
			}

			if (actArgs.containsKey("series_subtitle")) {
				mRootSeriesSubtitle = actArgs.getString("series_subtitle");
			}

			if (actArgs.containsKey("series_description")) {
				mRootSeriesDescription = actArgs.getString("series_description");
			}
			
			if (actArgs.containsKey("publisher_id")) {
				mRootPublisherID = actArgs.getString("publisher_id");
			}
			
			if (actArgs.containsKey("publisher_banner_id")) {
				mRootPublisherBannerResID = actArgs.getInt("publisher_banner_id");
			}
		}

		// The featured types append a localized suffix to the activity's current title.
		if (mFetchType == Constants.FetchType.FEATURED_BOOKS) {
			getActivity().setTitle(getActivity().getTitle() + " " +
					getActivity().getResources().getString(R.string.str_recommendation));
		}
		if (mFetchType == Constants.FetchType.FEATURED_FREE_BOOKS) {
			getActivity().setTitle(getActivity().getTitle() + " " + 
					getActivity().getResources().getString(R.string.str_free));
		}
		if (mFetchType == Constants.FetchType.FEATURED_NEW_BOOKS) {
			getActivity().setTitle(getActivity().getTitle() + " " +
					getActivity().getResources().getString(R.string.str_new_this_week));
		}			


		// Inflate the Gridview from XML
		View rootView = inflater.inflate(R.layout.fragment_header_gridview, container, false);

		mHeaderGridView = (HeaderGridView) rootView.findViewById(R.id.header_grid_view);
		assert mHeaderGridView != null : "FATAL ERROR: gridview is not found";

		// Initialize Header View
		if (mShowHeaderView) {

			// The header is inflated with the application context and starts with the default
			// banner; the series and publisher branches below may replace it.
			View headerView = View.inflate(getActivity().getApplicationContext(), R.layout.listview_header, null);
			mHeaderImageView = (ResizableWidthBaseNetworkImageView)headerView.findViewById(R.id.header_imageview);
			mHeaderImageView.setDefaultImageResId(R.drawable.banner_default);

			mHeaderGridView.addHeaderView(headerView);

			if (mFetchType == Constants.FetchType.SERIES_BOOKS && !Utility.isStringEmpty(mRootSeriesID)) {

				if (mHeaderImageView != null) {

					// Only the first URL returned is used; an empty list or an error leaves the
					// default banner in place.
					NetworkRequests.FetchSeriesBannerLink(mRootSeriesID, "t", new NetworkCallback.URLListCallback() {

						@Override
						public void URLListFetched(ArrayList<String> urlsList) {
							if (urlsList.size() > 0)
								mHeaderImageView.setImageUrl(urlsList.get(0), AppController.getInstance().getImageLoader());
						};

						@Override
						public void Error() {
						}
					});
				}
			}
			else if (mFetchType == Constants.FetchType.PUBLISHER_TITLES && !Utility.isStringEmpty(mRootPublisherID)) {
				// Publisher banners are bundled drawables set as the default image, so no URL is
				// loaded for them.
				if (mRootPublisherBannerResID != 0)
					mHeaderImageView.setDefaultImageResId(mRootPublisherBannerResID);
			}
		}

		// initialize adapter
		mBookInfoAdapter = new GridViewBookInfoAdapter(getActivity().getApplicationContext(),
				0, mEntries, AppController.getInstance().getImageLoader());

		mHeaderGridView.setAdapter(mBookInfoAdapter);

		// Subtitles are shown only when the grid lists the books of one series, web or local.
		if (mFetchType == Constants.FetchType.SERIES_BOOKS ||
				mFetchType == Constants.FetchType.LOCAL_BOOKS ) {
			mBookInfoAdapter.SetDisplaySubtitle(true);
		}

		mBookInfoAdapter.notifyDataSetChanged();

		// set click listener
		mHeaderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clicks that arrive before any entries are loaded are ignored.
				if (mEntries.size() == 0)
					return;
				// With the header shown, positions above 3 are shifted back by four, e.g. position
				// 6 opens entry 2; the bounds check below drops anything outside mEntries.
				int newPos = position;

				// skip the header row when the header view is shown
				if (mShowHeaderView && position > 3)
					newPos = position - 4;

				if (newPos >= 0 && newPos < mEntries.size()) {
					BookInfoEntry bookInfo = mBookInfoAdapter.getItem(newPos);
					if (bookInfo != null) {
						StartNewActivity(bookInfo);
					}
				}
			}
		});

		// set multichoice listener
		if (mFetchType == Constants.FetchType.LOCAL_SERIES ||
				mFetchType == Constants.FetchType.LOCAL_BOOKS) {

			// Multi-select with a contextual action bar is enabled only for the two local types,
			// whose entries DeleteSelectedSeriesBooks can remove from the database.
			mHeaderGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mHeaderGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {

					// The position indexes mEntries directly with no header shift, and the entry's
					// selection flag is toggled rather than set from the checked argument.
					int index = position;
					BookInfoEntry bookInfo = mEntries.get(index);
					bookInfo.ToggleSelectionMode();

					mBookInfoAdapter.notifyDataSetChanged();
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
			        case R.id.menu_delete:

			        	// Deletion runs before finish(), because finishing triggers
			        	// onDestroyActionMode, which clears the selection flags that
			        	// DeleteSelectedSeriesBooks reads.
			        	DeleteSelectedSeriesBooks();
			            mode.finish(); 
			            return true;

			        default:
			            return false;
			        }
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {

					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.contextual_menu_local_books, menu);

					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {

					// Clears the flag on every remaining entry however the mode ends, so the next
					// selection starts from none.
					for (int i=0; i<mEntries.size(); ++i) {

						BookInfoEntry bookInfo = mEntries.get(i);
						bookInfo.SetSelectedForAction(false);
					}

					mBookInfoAdapter.notifyDataSetChanged();
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework the menu was not changed.
					return false;
				}
			});
		}

		return rootView;
	}


	@Override
	public void onPause() {

		// The receiver may already be unregistered, e.g. by setUserVisibleHint(false), and
		// unregisterReceiver then throws; the exception is caught and printed.
		try {
			getActivity().unregisterReceiver(mDownloadCompleteReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}



	@Override
	public void onResume()
	{
		// The local reload and receiver registration after the remote block run on every resume,
		// regardless of either flag.
		super.onResume();

		// Remote requests go out only while no load has succeeded and none has failed, and at most
		// one branch matches mFetchType.
		if (mHasData == false  && mInError == false) {
			
			// Load Series Books Item			
			if (mFetchType == Constants.FetchType.SERIES_BOOKS && !Utility.isStringEmpty(mRootSeriesID)) {
				// The series list comes first; fetchBookDetailInfo then works on the same entries
				// and adapter, and its NetworkCallbacks set mHasData or mInError.
				NetworkRequests.FetchBooksOfSeries(mRootSeriesID, new NetworkCallback.BookListCallback() {
					
					@Override
					public void BookListFetched(ArrayList<BookInfoEntry> bookList) {

						// The list replaces the current entries, so an answer to a request
						// repeated by a later onResume doesn't add them again.
						mEntries.clear();
						for (int i=0; i<bookList.size(); ++i) {
							mEntries.add(bookList.get(i));
						}
					
						NetworkRequests.fetchBookDetailInfo(mEntries, mBookInfoAdapter, new NetworkCallbacks());
					};
					
					@Override
					public void Error() {
						mInError = true;
					}
				});
			}
			
			// Load Featured Books Item
			if (mFetchType == Constants.FetchType.FEATURED_BOOKS) {
				// Each item of the featured response wraps its entry in a "work" object.
				JsonArrayRequest jsonReq = NetworkRequests.fetchFrontpageFeaturedWorkReq(
					new Response.Listener<JSONArray>() {
	
						@Override
						public void onResponse(JSONArray response) {
	
							try {
								mEntries.clear();
								for (int i=0; i<response.length(); ++i) {
									JSONObject jsonObject = response.getJSONObject(i).getJSONObject("work");
	
									BookInfoEntry bookInfo = new BookInfoEntry(jsonObject);
									// Check and set entry infotype
									if (!Utility.isStringEmpty(bookInfo.GetSeriesID())) {
										bookInfo.SetEntryInfoType(BookInfoEntry.InfoType.WEB_SERIES);
									}
									else if (!Utility.isStringEmpty(bookInfo.getBookID())) {
										bookInfo.SetEntryInfoType(BookInfoEntry.InfoType.WEB_BOOK);
									}
	
									// Add to book entry list
									mEntries.add(bookInfo);
								}
	
								// shuffle entries
								Utility.ShuffleList(mEntries);
	
								NetworkRequests.fetchBookDetailInfo(mEntries, mBookInfoAdapter, new NetworkCallbacks());
	
							} catch(Exception exp) {
								// A parse error stops the loop: entries added so far stay, but no
								// shuffle or detail load happens and neither flag is set, so the
								// next onResume sends the request again.
								exp.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
	
						@Override
						public void onErrorResponse(VolleyError error) {
							// Setting mInError stops later resumes from sending this request
							// again.
							mInError = true;
	
							VolleyLog.d("", "Error: " + error.getMessage());
						}
					});
	
				// Adding request to request queue
				AppController.getInstance().addToRequestQueue(jsonReq, "frontpage_featured_work_req");
			}
	
			// Load New Books
			if (mFetchType == Constants.FetchType.FEATURED_NEW_BOOKS) {
				NetworkRequests.FetchFrontpageNewBooks(new NetworkCallback.BookListCallback() {
	
					@Override
					public void BookListFetched(ArrayList<BookInfoEntry> bookList) {
	
						// A successful list clears mInError before the entries are replaced,
						// shuffled and passed on for details.
						mInError = false;
	
						// Add to book entry list, in place of the current entries
						mEntries.clear();
						for (int i=0; i<bookList.size(); ++i) {
							mEntries.add(bookList.get(i));
						}
	
						Utility.ShuffleList(mEntries);
	
						NetworkRequests.fetchBookDetailInfo(mEntries, mBookInfoAdapter, new NetworkCallbacks());
					};
	
					@Override
					public void Error() {
						mInError = true;
					}
				});			
			}
			
			// Load Free Books
			if (mFetchType == Constants.FetchType.FEATURED_FREE_BOOKS) {
				// Same flow as the new-books branch, using the free-books request.
				NetworkRequests.FetchFrontpageFreeBooks(new NetworkCallback.BookListCallback() {
	
					@Override
					public void BookListFetched(ArrayList<BookInfoEntry> bookList) {
	
						mInError = false;
	
						// Add to book entry list, in place of the current entries
						mEntries.clear();
						for (int i=0; i<bookList.size(); ++i) {
							mEntries.add(bookList.get(i));
						}
	
						Utility.ShuffleList(mEntries);
	
						NetworkRequests.fetchBookDetailInfo(mEntries, mBookInfoAdapter, new NetworkCallbacks());
					};
	
					@Override
					public void Error() {
						mInError = true;
					}
				});
			}
			
			// Load Publisher Titles
			if (mFetchType == Constants.FetchType.PUBLISHER_TITLES && !Utility.isStringEmpty(mRootPublisherID)) {
				// Publisher titles are parsed like featured works, but their info type is not set
				// here; the queue tag carries the publisher id.
				JsonArrayRequest jsonReq = NetworkRequests.FetchPublisherTitlesReq(mRootPublisherID,
					new Response.Listener<JSONArray>() {
	
						@Override
						public void onResponse(JSONArray response) {
	
							try {
								mEntries.clear();
								for (int i=0; i<response.length(); ++i) {
									JSONObject jsonObject = response.getJSONObject(i).getJSONObject("work");
	
									BookInfoEntry bookInfo = new BookInfoEntry(jsonObject);

									// Add to book entry list
									mEntries.add(bookInfo);
								}
	
								// shuffle entries
								Utility.ShuffleList(mEntries);
	
								NetworkRequests.fetchBookDetailInfo(mEntries, mBookInfoAdapter, new NetworkCallbacks());
	
							} catch(Exception exp) {
								exp.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
	
						@Override
						public void onErrorResponse(VolleyError error) {
							mInError = true;
	
							VolleyLog.d("", "Error: " + error.getMessage());
						}
					});
	
				// Adding request to request queue
				AppController.getInstance().addToRequestQueue(jsonReq, "publisher_titles_req" + mRootPublisherID);
			}			
		}

		// Load Local Books
		FetchLocalSeriesOrBooks();
		
		// Listen for completed downloads
		getActivity().registerReceiver(mDownloadCompleteReceiver, mDownloadCompleteIntentFilter);
	}

	// Fetch all books or series from local database
	private void FetchLocalSeriesOrBooks() {
		
		// Load Local Series Item
		if (mFetchType == Constants.FetchType.LOCAL_SERIES) {
			// A new DatabaseHandler is made for each reload; getActivity() must be non-null, which
			// callers ensure through onResume, isResumed or isAdded.
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());

			ArrayList<BookInfoEntry> dbSeriesEntries = db.GetAllSeries();
			ArrayList<BookInfoEntry> dbBookEntries = db.GetSingleBooks();

			// Series come first, then single books, and together they replace the previous list in
			// full.
			mEntries.clear();

			// add series
			for (int i=0; i<dbSeriesEntries.size(); ++i) {					
				mEntries.add(dbSeriesEntries.get(i));
			}							

			// add single books
			for (int i=0; i<dbBookEntries.size(); ++i) {
				mEntries.add(dbBookEntries.get(i));
			}			

			mBookInfoAdapter.notifyDataSetChanged();
		}
		
		// Load Local Books Item			
		if (mFetchType == Constants.FetchType.LOCAL_BOOKS) {
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());

			// Only the local books of mRootSeriesID are listed, and the id is passed as is, even
			// if null.
			ArrayList<BookInfoEntry> dbBookEntries = db.GetSeriesLocalBooks(mRootSeriesID);

			mEntries.clear();

			// add series books
			for (int i=0; i<dbBookEntries.size(); ++i) {					
				mEntries.add(dbBookEntries.get(i));
			}							

			mBookInfoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Used when hosted in a pager. The receiver is registered and the local list reloaded
		// while visible, and unregistered when hidden. A pager may call this before the fragment
		// is resumed, even before it has an activity; onResume registers and loads then.
		if (isVisibleToUser) {
			if (!isResumed())
				return;
			// Fetch Local Books if we are visible
			if (mDownloadCompleteReceiver != null && mDownloadCompleteIntentFilter != null)
				getActivity().registerReceiver(mDownloadCompleteReceiver, mDownloadCompleteIntentFilter);

			FetchLocalSeriesOrBooks();
		}
		else {
			// Unregistering when not registered throws, as does calling getActivity() before an
			// activity exists; both are caught here.
			try {
				getActivity().unregisterReceiver(mDownloadCompleteReceiver);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by every remote branch; it records detail-load results in the flags that gate
	 * onResume.
	 */
	private class NetworkCallbacks implements NetworkRequests.NetworkCallbacks {

		@Override
		public void BookDetailInfoLoaded(boolean hasData) {
			mHasData = hasData;
			setHasData(hasData);
		}

		@Override
		public void ErrorOccured() {
			mInError = true;
		}
	}

	/**
	 * Picks the target from the entry's info type and whether it carries the matching info; an
	 * entry that fits none of the four cases does nothing.
	 */
	private void StartNewActivity(BookInfoEntry bookInfo) {
		if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.WEB_SERIES && bookInfo.hasSeriesInfo()) {

			Intent intent = new Intent(getActivity(), SingleGridViewActivity.class);
			// The opened grid loads this series remotely with a banner, reading the same extras
			// that onCreateView reads.
			intent.putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS);
			intent.putExtra("root_series_id", bookInfo.GetSeriesID());
			// SPECIAL CASE
			// Enter series title here !!!
			intent.putExtra("activity_title", bookInfo.GetSeriesTitle());
			intent.putExtra("show_banner_image", true);

			if(!Utility.isStringEmpty(bookInfo.GetSeriesTitle())) {
				intent.putExtra("series_title", bookInfo.GetSeriesTitle());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesSubtitle())) {
				intent.putExtra("series_subtitle", bookInfo.getSeriesSubtitle());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesDescription())) {
				intent.putExtra("series_description", bookInfo.getSeriesDescription());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesThumbnailUrl())) {
				intent.putExtra("series_cover_url", bookInfo.getSeriesThumbnailUrl());
			}
			
			startActivity(intent);
		}
		else if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.WEB_BOOK && bookInfo.hasBookInfo()) {
			Intent intent = new Intent(getActivity(), BookDetailInfoActivity.class);
			intent.putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK);
			intent.putExtra("root_book_id", bookInfo.getBookID());
			intent.putExtra("activity_title", bookInfo.getBookTitle());

			if(!Utility.isStringEmpty(bookInfo.getBookTitle()))
				intent.putExtra("book_title", bookInfo.getBookTitle());

			if (!Utility.isStringEmpty(bookInfo.getBookSubtitle()))
				intent.putExtra("book_subtitle", bookInfo.getBookSubtitle());

			if (!Utility.isStringEmpty(bookInfo.getBookDescription()))
				intent.putExtra("book_description", bookInfo.getBookDescription());

			if (!Utility.isStringEmpty(bookInfo.getBookThumbnailUrl()))
				intent.putExtra("book_cover_url", bookInfo.getBookThumbnailUrl());

			// Checks for series parameters in list params
			if (mRootSeriesID != null) {
				intent.putExtra("root_series_id", mRootSeriesID);
				
				if (mRootSeriesTitle != null)
					intent.putExtra("series_title", mRootSeriesTitle);
				if (mRootSeriesSubtitle != null)
					intent.putExtra("series_subtitle", mRootSeriesSubtitle);
				if (mRootSeriesSubtitle != null)
					intent.putExtra("series_subtitle", mRootSeriesSubtitle);
				if (mRootSeriesDescription != null)
					intent.putExtra("series_description", mRootSeriesDescription);
				
				// last_activity_series is sent only when this grid itself lists a web series's
				// books.
				if (mFetchType == Constants.FetchType.SERIES_BOOKS)
					intent.putExtra("last_activity_series", true);
			}

			startActivity(intent);
		}
		else if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_SERIES &&
				bookInfo.hasSeriesInfo()) {

			Intent intent = new Intent(getActivity(), SingleGridViewActivity.class);
			// A local series opens SingleGridViewActivity with LOCAL_BOOKS for that series id.
			intent.putExtra("fetch_type", Constants.FetchType.LOCAL_BOOKS);
			intent.putExtra("root_series_id", bookInfo.GetSeriesID());
			intent.putExtra("activity_title", bookInfo.GetSeriesTitle());

			if(!Utility.isStringEmpty(bookInfo.GetSeriesTitle())) {
				intent.putExtra("series_title", bookInfo.GetSeriesTitle());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesSubtitle())) {
				intent.putExtra("series_subtitle", bookInfo.getSeriesSubtitle());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesDescription())) {
				intent.putExtra("series_description", bookInfo.getSeriesDescription());
			}

			if (!Utility.isStringEmpty(bookInfo.getSeriesThumbnailUrl())) {
				intent.putExtra("series_cover_url", bookInfo.getSeriesThumbnailUrl());
			}

			startActivity(intent);
		}
		else if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_BOOK &&
				bookInfo.hasBookInfo()) {

			// Local books open the reader with the stored file, password, reader mode and
			// bookmark; request code 1 is what onActivityResult checks for a purchase request.
			Intent intent = new Intent(getActivity(), BookReaderWebViewActivity.class);
			intent.putExtra("root_book_id", bookInfo.getBookID());
			intent.putExtra("activity_title", bookInfo.getBookTitle());
			intent.putExtra("book_local_file_path",
					bookInfo.GetBookLocalFilePath());
			intent.putExtra("book_decompress_password", 
					bookInfo.GetBookLocalDecompressPassword());
			intent.putExtra("book_reader_mode", 
					bookInfo.GetReaderMode());

			intent.putExtra("bookmark_last_page", 
					bookInfo.GetLastPage());
			intent.putExtra("bookmark_last_panel", 
					bookInfo.GetLastPanel());
			intent.putExtra("book_issue_number", 
					bookInfo.GetBookIssueNumber());
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Queues the download through a new DownloadHelper and registers it in AppController, where
	 * the completion receiver later looks it up by download id.
	 */
	private void StartDownload(String bookID) {
		// Start Download
		DownloadHelper dh = new DownloadHelper(getActivity().getApplicationContext());
		dh.StartDownloading(bookID);
		AppController.getInstance().addToDownloaderList(dh);
	}

	/**
	 * The purchase result is shown as a toast, and only a successful purchase starts the download.
	 */
	private void PurchaseBookThroughCommerManager(final String bookID) {

		// perform commerce manager purchase request
		CommerceManager cmMgr = new CommerceManager();
		cmMgr.PurchaseBook(getActivity(), bookID, new CommerceManager.CommerceNetworkCallbacks() {

			@Override
			public void BookHasBeenPurchased(boolean success) {

				if (success) {
					Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.str_payment_process_success_msg), 
							Toast.LENGTH_SHORT).show();

					// Start Download
					StartDownload(bookID);
				}
				else {
					Toast.makeText(getActivity(), 
							getActivity().getResources().getString(R.string.str_payment_process_err_msg), 
							Toast.LENGTH_SHORT).show();					
				}
			}

			@Override
			public void ErrorOccured() {
				Toast.makeText(getActivity(), 
						getActivity().getResources().getString(R.string.str_payment_process_err_msg), 
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void BookCommerceInfoLoaded(boolean success) {
				// Dont Care
			}
		});
	}

	private void PurchaseBook(final String bookID) {

		// A null id does nothing. An owned book downloads at once; otherwise a logged-out user is
		// asked to log in first, and the purchase continues from the login callback.
		if (bookID != null) {

			if (UserAccountManager.getInstance().BookHasBeenPurchased(bookID)) {

				// Start Download
				StartDownload(bookID);
			}
			else {

				if (!UserAccountManager.getInstance().IsUserLoggedIn(getActivity())) {

					UserAccountManager.getInstance()
					.PromptUserLoginDialog(
							getActivity(), new UserAccountManager.UserLoginCallbacks() {
						
						@Override
						public void UserLoggedIn(boolean success) {
							// The purchase attempt follows this callback whatever its success
							// value.
							PurchaseBookThroughCommerManager(bookID);
						}
						
						@Override
						public void ResetPasswordEmailSent(boolean sent) {
							// Dont care about this
						}
						
						@Override
						public void ErrorOccured() {
						}
					});
				}
				else {
					PurchaseBookThroughCommerManager(bookID);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 comes from the reader started in StartNewActivity; its result may carry a
		// book id to buy.
		if (requestCode == 1) {

			if (data != null && data.hasExtra("to_purchase_book_id")) {
				final String toPurchaseBookID =
					data.getExtras().getString("to_purchase_book_id");
				PurchaseBook(toPurchaseBookID);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void DeleteSelectedSeriesBooks() {

		// first loop: copy current selected ID to another list
		ArrayList<BookInfoEntry> toBeDeletedEntries =
				new ArrayList<BookInfoEntry>();
		// Removing during the forward loop with --i keeps the index on the entry that moved into
		// the freed slot; e.g. with A, B, C where A and B are selected, A is removed at i=0, then
		// B shifts to 0 and is checked there.
		for (int i=0; i<mEntries.size(); ++i) {

			if (mEntries.get(i).IsSelectedForAction()) {
				BookInfoEntry bookInfo = mEntries.get(i);
				toBeDeletedEntries.add(bookInfo);
				mEntries.remove(bookInfo);
				// stay on this index, the next entry has shifted into it
				--i;
			}
		}

		// The grid updates before the database rows are deleted.
		mBookInfoAdapter.notifyDataSetChanged();

		// second loop: delete books from database
		DatabaseHandler db =
				new DatabaseHandler(getActivity().getApplicationContext());
		for (int i=0; i<toBeDeletedEntries.size(); ++i) {
			BookInfoEntry bookInfo = toBeDeletedEntries.get(i);

			// Series rows and single-book rows use separate delete calls; entries of any other
			// type are skipped.
			if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_SERIES)
				db.DeleteSeries(bookInfo.GetSeriesID());
			else
			if (bookInfo.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_BOOK)
				db.DeleteBook(bookInfo.getBookID());		
		}

		toBeDeletedEntries.clear();
	}
}
