/*
 * Reads a comic book kept as a zip archive. On the first resume it extracts the archive into a
 * randomly named folder under the app cache dir and waits on the calling thread until extraction
 * ends. It then finds the folder holding the first .jpg or .jpeg page and any .ccb meta file,
 * hands both to the pager adapter and restores the bookmarked page and panel. Alongside this, a
 * network request for the book's siblings finds the issue numbered one above the current one, and
 * a local database lookup tells the pager whether that issue is available online or locally.
 * LoadNextIssueIntoReader swaps that issue in, and the extraction folder is deleted on destroy.
 */
package com.pritafen.android.icomiks.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.BookReaderV1Adapter;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.network.NetworkRequests;
import com.pritafen.android.icomiks.widget.CustomViewPager;
import com.pritafen.android.icomiks.widget.ReaderPageRelativeLayout;

import java.io.File;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookReaderV1Fragment extends Fragment {
	
	private String mBookID;
	private String mBookLocalFilePath;
	private String mBookDecompressPassword;
	private String mNextIssueBookID;
	private String mBookReaderMetaFile;
	/**
	 * Starts null and is set to the extraction folder once an extraction completes.
	 * LoadDataIntoReader then narrows it to the folder holding the first page image, and
	 * CleanUpCacheFiles deletes from it.
	 */
	private String mBookReaderReadyPath;
	/**
	 * Defaults to 0 when no extra supplies it, so a sibling with issue_number 1 is then taken as
	 * the next issue.
	 */
	private int mBookIssueNumber = 0;
	private BookReaderV1Adapter mReaderViewAdapter;    
	private CustomViewPager mReaderViewPager;
	private BookInfoEntry mNextIssueBookInfo;
	private ProgressDialog mProgressDialog;
	private Dialog mReaderOperationDialog;
	/**
	 * Makes onResume start loading once per fragment instance rather than on every return to the
	 * foreground.
	 */
	private boolean mBookHasBeenLoaded = false;
	
	/* Book mark related parameters */
	private int mBookmarkLastPage = 0;
	private int mBookmarkLastReaderMode;
	private int mBookmarkLastPanel = 0;

	public BookReaderV1Fragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {   
 
        // Intent extras take precedence over the fragment arguments. The arguments are read only
        // when the intent carries no extras at all, so an intent holding other extras but no
        // root_book_id leaves mBookID unset even if the arguments have one.
        Intent in = getActivity().getIntent();
        Bundle actArg = null;

        if(in != null) {
        	actArg = in.getExtras();
        }
        
        Bundle frgArg = getArguments();
        
        if(actArg == null)
        	actArg = frgArg;
        
        if(actArg != null) {
        
        	if(actArg.containsKey("root_book_id"))
            	mBookID = actArg.getString("root_book_id");            
        
        	if(actArg.containsKey("book_local_file_path"))
            	mBookLocalFilePath = actArg.getString("book_local_file_path");           
        
        	if(actArg.containsKey("book_decompress_password")) 
            	mBookDecompressPassword =   actArg.getString("book_decompress_password");        

        	if(actArg.containsKey("book_reader_mode"))
            	mBookmarkLastReaderMode = actArg.getInt("book_reader_mode");            
        
        	if(actArg.containsKey("bookmark_last_page"))
            	mBookmarkLastPage = actArg.getInt("bookmark_last_page");            
        
        	if(actArg.containsKey("bookmark_last_panel"))
            	mBookmarkLastPanel = actArg.getInt("bookmark_last_panel");
        
        	if(actArg.containsKey("book_issue_number"))
            	mBookIssueNumber = actArg.getInt("book_issue_number");
        }
        
        View rootView =
                inflater.inflate(R.layout.fragment_book_reader_v1, 
                		container, false);
        
        mReaderViewPager = (CustomViewPager) rootView.findViewById(R.id.reader_pager);
        mReaderViewAdapter = new BookReaderV1Adapter(getActivity().getApplicationContext());
        mReaderViewAdapter.SetViewPager(mReaderViewPager);
        mReaderViewPager.setAdapter(mReaderViewAdapter);
        mReaderViewPager.SetEnablePaging(false);
        mReaderViewPager.SetParentActivity(getActivity());        
        
        mReaderViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        	
        	@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) { }

			// Keeps the adapter's page index in step with the pager and looks up the page view
			// tagged with the Integer position. When that view is not found, the adapter's current
			// layout is left unchanged.
			@Override
			public void onPageSelected(int position) { 
				
				mReaderViewAdapter.SetCurrentPageIndex(position);
				
				View v = mReaderViewPager.findViewWithTag(position);
				
				if(v != null) {
					
					ReaderPageRelativeLayout rpl = 
							(ReaderPageRelativeLayout)
							v.findViewById(R.id.reader_page_relativelayout);
					
					mReaderViewAdapter.SetCurrentReaderPageRelativeLayout(rpl);
				}
			}
        	
        });        
        
        return rootView;
    }	
    
    @Override
	public void onResume() {
    	
		super.onResume();
		
		if(!mBookHasBeenLoaded) {
			
			mBookHasBeenLoaded = true;
			
			// The sibling request completes later on a Volley callback, independently of the
			// extraction below.
			CheckNextIssueInfo();
			
			// With no local file path, no dialog is shown and nothing is extracted, so the reader
			// stays empty.
			if(!Utility.isStringEmpty(mBookLocalFilePath)) {
				
				mProgressDialog = new ProgressDialog(getActivity());
 	    		mProgressDialog.setTitle(this.getString(R.string.str_loading));
 	    		mProgressDialog.setMessage(
 	    				this.getString(R.string.str_loading_preview));    			
 	   			mProgressDialog.show();                
	        
				// Blocks until extraction has finished; LoadDataIntoReader, reached from inside
				// it, dismisses the dialog.
				ExtractBookToTempDirectory();
			}
		}
	}
    
    private void CheckNextIssueInfo() {
    	
    	JsonArrayRequest req = NetworkRequests.FetchBookSiblingsReq(mBookID, 
    			new Response.Listener<JSONArray>() {
    		@Override
            public void onResponse(JSONArray response) {                    	
            	try {
            		// Cleared first so a next issue from a previous book cannot survive a new
            		// response.
            		mNextIssueBookID = null;
            		// The sibling whose issue_number is exactly one above the current issue
            		// becomes the next issue; if several match, the last wins. A missing or
            		// non-numeric issue_number gives -1, so only that sibling is passed over.
            		for(int i = 0; i < response.length(); i++) {
            			JSONObject bookobj = 
            				response.getJSONObject(i).getJSONObject("book");        				
            			int issueno = bookobj.optInt("issue_number", -1);
            			// With mBookIssueNumber 3, siblings numbered 2, 4 and 5 yield the book_id
            			// of issue 4. An exception, for example a sibling without a "book" object,
            			// skips CheckNextIssueStatus, so the pager flags keep their old values.
            			if(issueno == mBookIssueNumber + 1)
            				mNextIssueBookID = bookobj.getString("book_id");
            		}      
            		
            		CheckNextIssueStatus();
            		
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
            }
    	}, new Response.ErrorListener() {
    		@Override
	        public void onErrorResponse(VolleyError error) {                		
	            VolleyLog.d("", "Error: " + error.getMessage());
            }
    	});
    	
    	AppController.getInstance().addToRequestQueue(req, "book_siblings" + mBookID);
    	
    }
    
    private void CleanUpCacheFiles() {
    	
    	File cache = getActivity().getApplicationContext().getCacheDir();
    	
    	/* Nothing was extracted, so there is nothing to delete. */
    	if(Utility.isStringEmpty(mBookReaderReadyPath))
    		return;
    	
    	// By now the ready path is the folder holding the first page image (set in
    	// LoadDataIntoReader), the extraction folder or one below it; the extraction folder, the one
    	// right under the cache dir, is deleted.
    	Utility.DeleteFolderUnder(cache, mBookReaderReadyPath);
    }
    
    @Override
    public void onDestroy() {
    
    	// Runs before super.onDestroy while the fragment is still attached, because
    	// CleanUpCacheFiles needs getActivity() for the cache dir.
    	CleanUpCacheFiles();
    	
    	super.onDestroy();
    }
    
    private void ExtractBookToTempDirectory() {
    	
    	String filepath = Utility.GetFileDirectory(
    			getActivity().getApplicationContext()) + "/" + mBookLocalFilePath;
    	    	
    	String fname = mBookLocalFilePath;
    	// The folder name is a 12-character random string plus the text before the first dot of
    	// the local path, so "issue3.cbz" gives a folder ending in "issue3".
    	String[] farr = fname.split("\\.");
    	
    	/* Create target directory */
    	File root = getActivity().getApplicationContext().getCacheDir();
        String rndAlph = Utility.GenerateStringWithASCIICharNumber(new Random(), 12);
        File fd = new File(root, rndAlph + farr[0]);
        fd.mkdir();
        
        try {
        	
        	ZipFile zipfile = new ZipFile(filepath);
    		// Makes zip4j extract on its own thread, so extractAll returns at once and completion
    		// is detected by polling the progress monitor below.
    		zipfile.setRunInThread(true);
    		
    		if(zipfile.isEncrypted()) {    			
    			zipfile.setPassword(mBookDecompressPassword);
    		}

    		zipfile.extractAll(fd.getAbsolutePath());
    		
    		ProgressMonitor pm = zipfile.getProgressMonitor();

    		/* Wait until the extraction thread has finished. */
    		while (pm.getState() == ProgressMonitor.STATE_BUSY) {
    			// The state is a plain field set by zip4j's thread; an empty loop may be compiled to
    			// read it once and spin forever, so each pass yields and reads it anew.
    			Thread.yield();
    		}
    		
    		mBookReaderReadyPath = fd.getAbsolutePath();
    		LoadDataIntoReader();			
        	
    	} catch (ZipException e) {
			e.printStackTrace();
			// After a failure such as a missing file or bad archive the ready path is not updated.
			// LoadDataIntoReader then only dismisses the dialog when the path is empty.
			LoadDataIntoReader();
		}    	
    }
    
    /**
     * Every exit dismisses the progress dialog. A folder with no .jpg or .jpeg image leaves the
     * adapter untouched.
     */
    private void LoadDataIntoReader() {
    	
    	if(Utility.isStringEmpty(mBookReaderReadyPath)) {
			
    		if(mProgressDialog != null)
				mProgressDialog.dismiss();
			
			return;
		}
		
		File fd = new File(mBookReaderReadyPath);
		
		// The folder holding the first image found becomes the page folder, so images nested below
		// the extraction folder still load.
		File td = Utility.FindFirstFileWithExtenstion(fd, ".jpg");
		
		if(td == null) {
			td = Utility.FindFirstFileWithExtenstion(fd, ".jpeg");
		}
		
		if(td != null) {
			
			mBookReaderReadyPath = td.getParent();
			td = new File(mBookReaderReadyPath);				
			
			// Only the page folder is scanned, so a .ccb file is found only if it sits beside the
			// images.
			File[] farr = td.listFiles();
			mBookReaderMetaFile = null;
			
			for(File f : farr) {
				
				// The first .ccb file found is the meta file; with none, the book has none.
				if(f.getName().endsWith(".ccb")) {
					
					mBookReaderMetaFile = f.getAbsolutePath();
					break;
				}
			}
        
			mReaderViewAdapter.InitReader(mBookReaderReadyPath, mBookReaderMetaFile);
			// The bookmark moves the pager only when it lies within the adapter's page count. With
			// 20 pages, a bookmark of 25 leaves the pager where it is.
			if(mBookmarkLastPage >= 0 && mBookmarkLastPage < mReaderViewAdapter.getCount())
				mReaderViewPager.setCurrentItem(mBookmarkLastPage);
			
			// Panel mode (1) regardless of the book_reader_mode extra when the meta file gives panels;
			// a book of plain images has none and reads page by page (0).
			mReaderViewAdapter.SetReaderMode(mBookReaderMetaFile != null ? 1 : 0);
			mReaderViewAdapter.SetCurrentPageIndex(mBookmarkLastPage);
			mReaderViewAdapter.SetCurrentPanelIndex(mBookmarkLastPanel);
		} else {
			if(mProgressDialog != null)
				mProgressDialog.dismiss();
			return;
		}
		
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
    }
    
    /**
     * Does the same extraction as ExtractBookToTempDirectory, but inside doInBackground, then
     * calls LoadDataIntoReader on the UI thread in onPostExecute. Failures are only logged, the
     * result is always 1, and the ready path then keeps its earlier value.
     */
    private class BookLoadingTask extends AsyncTask<Void, Void, Integer> {

    	private String mZipFile;
    	private String mDecompressPassword;
    	private File mDstDir;
    	
    	public BookLoadingTask(String zipfile, File dstdir, String dcompPasswd) {
    		mZipFile = zipfile;
    		mDstDir = dstdir;
    		mDecompressPassword = dcompPasswd;
    	}
		
    	@Override
    	protected Integer doInBackground(Void... params) {
					
    		try {
    		
    			// Here the folder name comes from the text before the first dot of the whole
    			// archive path passed in, not of a relative name.
    			String[] farr = mZipFile.split("\\.");
			
    			String rndAlph = Utility.GenerateStringWithASCIICharNumber(new Random(), 12);
    			File fd = new File(mDstDir, rndAlph + farr[0]);
    			fd.mkdir();
			
    			ZipFile zipfile = new ZipFile(mZipFile);
    			zipfile.setRunInThread(true);
    		
    			if(zipfile.isEncrypted()) {    			
    				zipfile.setPassword(mDecompressPassword);
    			}

    			zipfile.extractAll(fd.getAbsolutePath());
    		
    			ProgressMonitor pm = zipfile.getProgressMonitor();

    			/* Wait until the extraction thread has finished. */
    			while (pm.getState() == ProgressMonitor.STATE_BUSY) {
    				// The state is a plain field set by zip4j's thread; an empty loop may be compiled
    				// to read it once and spin forever, so each pass yields and reads it anew.
    				Thread.yield();
    			}
    		
    			// Written on the background thread and read in onPostExecute; AsyncTask runs
    			// onPostExecute after doInBackground returns.
    			mBookReaderReadyPath = fd.getAbsolutePath();			
			
    		} catch (ZipException e) {
    			
    			e.printStackTrace();			
    		
    		} catch(Exception e) {
    		
    			e.printStackTrace();			
    		}
			
    		return 1;
    	}    	

		@Override
    	protected void onProgressUpdate(Void... params) { }
    	
    	@Override
    	protected void onPostExecute(Integer result) {    		
    		
    		LoadDataIntoReader();
    	}    	
    }
    
    /**
     * The online flag follows whether a next ID was found. The local flag is set only when the
     * database holds a record for that ID. A null pager means the view does not exist, so there is
     * nothing to update.
     */
    private void CheckNextIssueStatus() {
    	
    	if(mReaderViewPager == null)
    		return;
    	
    	if(mNextIssueBookID == null) {
			
    		mReaderViewPager.SetNextIssueAvailableOnline(false);
    		mReaderViewPager.SetNextIssueAvailableLocally(false);
			
    	} else {
    		
    		if(mNextIssueBookID != null)
    			mReaderViewPager.SetNextIssueAvailableOnline(true);
    		
    		mNextIssueBookInfo = null;
    		
    		DatabaseHandler dbh = 
    				new DatabaseHandler(getActivity().getApplicationContext());
    	
    		if(dbh.HasBookRecord(mNextIssueBookID)) {
    	
    			mNextIssueBookInfo = dbh.GetBookRecord(mNextIssueBookID);
    		}
    		
    		if(mNextIssueBookInfo != null)
    			mReaderViewPager.SetNextIssueAvailableLocally(true);
    		else
    			mReaderViewPager.SetNextIssueAvailableLocally(false);
    	}
    }
    
    /**
     * Returns null when no next issue was found, and also after LoadNextIssueIntoReader until the
     * new sibling response arrives.
     */
    public String GetNextIssueBookID() {
    	return mNextIssueBookID;
    }
    
    /**
     * Does nothing unless the next issue has a local record with a file path. The old extraction
     * folder is deleted before the fields change, while the ready path still points at it. The new
     * archive is then extracted synchronously, and the next-issue lookup restarts for the new
     * issue number.
     */
    public void LoadNextIssueIntoReader() {
    	
        	if(mNextIssueBookInfo == null || 
        			Utility.isStringEmpty(mNextIssueBookInfo.GetBookLocalFilePath()))
        		return;
        
    		CleanUpCacheFiles();    		        		
    		
        	mBookID = mNextIssueBookInfo.getBookID();
        	mBookLocalFilePath = mNextIssueBookInfo.GetBookLocalFilePath();
			mBookDecompressPassword = mNextIssueBookInfo.GetBookLocalDecompressPassword();
			// The adapter's mode is set again by LoadDataIntoReader according to whether a .ccb
			// file exists.
			mBookmarkLastReaderMode = 1;
			mBookmarkLastPage = 0;
			mBookmarkLastPanel = 0;
			mBookIssueNumber = mNextIssueBookInfo.GetBookIssueNumber();     
			
			mReaderViewAdapter.SetReaderMode(1);
			mReaderViewAdapter.SetCurrentPageIndex(mBookmarkLastPage);
			mReaderViewAdapter.SetCurrentPanelIndex(mBookmarkLastPanel);
			
			ExtractBookToTempDirectory();
			
			/* Reset the adapter of the view pager to reload new data. */			
			mReaderViewPager.setAdapter(null);
			mReaderViewPager.setAdapter(mReaderViewAdapter);
			mReaderViewPager.setCurrentItem(mBookmarkLastPage);			
			
			mNextIssueBookID = null;
			mNextIssueBookInfo = null;        	
        	CheckNextIssueInfo();
    }
}
