package com.pritafen.android.icomiks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pritafen.android.icomiks.commerce.CommerceManager;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;
import com.pritafen.android.icomiks.network.NetworkRequests;

import java.io.File;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	iComiks Book reader activity, using WebView core
 */
public class BookReaderWebViewActivity extends Activity  {
	
	//Book info related member variables
	private String 	mBookID 	= 	null;
	private String	mBookLocalFilePath 		= 	null;
	private String 	mBookDecompressPassword =	null;
	
	// for local next issue
	private String 	mNextIssueBookID 	= 	null;
	private BookInfoEntry	mNextIssueBookInfo		=	null;
	
	private int mBookIssueNumber = 0;
	
	private boolean mIsNextIssueLocal = false;
	private boolean mIsNextIssueOnline = false;
	private boolean mIsNextIssuePurchased = false;

	//Book reader related member variables
	private String	mBookReaderReadyPath	;
	private String	mBookReaderMetaFile		;
	private Dialog 	mReaderOptionDialog		;
	
	//Misc member variables
	private ProgressDialog		mProgressDialog	;
	private boolean mBookHasBeenLoaded = false;
	
	
	//Reading bookmark related
	private int mBookmarkLastReaderMode = 1;
	private int mBookmarkLastPage	=	0;
	private int mBookmarkLastPanel	=	0;
	
	private CommerceManager mCommMgr = null;
	
	WebView mReaderWebView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reader_webview);
		
		//Get settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean auto_resume = settings.getBoolean("auto_resume", true);
		 int orientPref = settings.getInt("orientation", 0);
		// An orientation preference of 0 leaves orientation unspecified, 1 forces portrait, 2
		// forces landscape, and any other value leaves the default.
		if(orientPref == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(orientPref == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(orientPref == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		//Retrieve data passed from previous activity
		Intent intent = this.getIntent();
		Bundle extras = null;
		if(intent != null) {
			extras = intent.getExtras();
		}
		if(extras != null) {
			if(extras.containsKey("root_book_id")) {
				mBookID = extras.getString("root_book_id");
			}
			if(extras.containsKey("book_local_file_path")) {
				mBookLocalFilePath = extras.getString("book_local_file_path");
			}
			if(extras.containsKey("book_decompress_password")) {
				mBookDecompressPassword = extras.getString("book_decompress_password");
			}
			if(extras.containsKey("book_reader_mode")) {
				mBookmarkLastReaderMode = extras.getInt("book_reader_mode");
			}
			if(extras.containsKey("bookmark_last_page")) {
				mBookmarkLastPage = extras.getInt("bookmark_last_page");
			}
			if(extras.containsKey("bookmark_last_panel")) {
				mBookmarkLastPanel = extras.getInt("bookmark_last_panel");
			}
			if(extras.containsKey("book_issue_number")) {
				mBookIssueNumber = extras.getInt("book_issue_number");
			}
			
		}
		
		mReaderWebView = (WebView)findViewById(R.id.reader_webview);
		//Set up the web reader
		mReaderWebView.getSettings().setAllowFileAccess(true);
		// reader.html reads the book's .ccb meta file, a file URL like the page's own
		mReaderWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		mReaderWebView.getSettings().setJavaScriptEnabled(true);
		// Scripts in reader.html reach WebAppInterface through the global "Android" object.
		mReaderWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		
		
		// With auto_resume on, the stored page and panel replace the bookmark extras. With it off,
		// reading starts at page 0, panel 0. The reader mode from the extras is kept either way.
		if(auto_resume) {
			DatabaseHandler dbHanlder = new DatabaseHandler(this);
			BookInfoEntry readerRecord = dbHanlder.GetBookRecord(mBookID);
			mBookmarkLastPage = readerRecord.GetLastPage();
			mBookmarkLastPanel = readerRecord.GetLastPanel();
		} else {
			mBookmarkLastPage = 0;
			mBookmarkLastPanel = 0;
		}
		
		// A non-null bundle means the activity is being recreated. The WebView state returns
		// through onRestoreInstanceState, so onResume must not extract and load the book again.
		if(savedInstanceState == null) {
			mBookHasBeenLoaded = false;
		} else {
			mBookHasBeenLoaded = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This guard makes extraction and loading run once per creation rather than on every
		// resume.
		if(mBookHasBeenLoaded == false) {
			mBookHasBeenLoaded = true;
			
			//Query the status of the next issue if any
			CheckNextIssueInfo();
			
			//If a local book file is available
			if (Utility.isStringEmpty(mBookLocalFilePath) == false) {
				//Pop up a progress dialog to inform users
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getString(R.string.str_loading));
				mProgressDialog.setMessage(getString(R.string.str_loading_preview));
				mProgressDialog.show();
				
				//start the process of extracting images, on a thread of its own: it waits for the
				//extraction to end, and the UI thread stays free to show the dialog meanwhile
				new Thread(new Runnable() {
					@Override
					public void run() {
						ExtractBookToTempDirectory();
					}
				}).start();
			} 
		}
	}
	
	@Override
	public void onBackPressed() {
		// Progress is saved before the confirmation, so it is kept even if the user cancels the
		// exit.
		SaveReadingProgress();
		ExitReader();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The WebView page state is stored in the activity bundle so it survives recreation.
	    mReaderWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    mReaderWebView.restoreState(savedInstanceState);
	}
	
	/**
	 * Let users confirm if he or she wants to exit reader
	 */
	public void ExitReader() {
		new  AlertDialog.Builder(this).setTitle(getResources().getString(R.string.str_exit_reading))
			.setMessage(getResources().getString(R.string.str_exit_reading_question))
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					BookReaderWebViewActivity.this.finish();
				}
				}
		).create().show();
	}
	
	/**
	 * Exit this read, and go back to parent activity
	 */
	public void ExitReading() {
		// This skips the confirmation by calling Activity's own back handling, posted to the UI
		// thread so that callers on other threads can use it.
		runOnUiThread(new Runnable() {
			public void run() {
				BookReaderWebViewActivity.super.onBackPressed();
			}
		});
	}
	
	/**
	 * Save the reading progress into local database
	 * 
	 */
	private void SaveReadingProgress() {
		DatabaseHandler dbHandler = new DatabaseHandler(this);
		dbHandler.SaveReaderBookmark(mBookID, 
				mBookmarkLastReaderMode	,
				mBookmarkLastPage	,
				mBookmarkLastPanel	);
	}
	
	/**
	 * 
	 * Look up the next issue of this book among its siblings
	 * 
	 */
	private void CheckNextIssueInfo() {
		JsonArrayRequest getSiblingsReq = NetworkRequests.FetchBookSiblingsReq(mBookID, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
            	try {
                    // Parsing json
            		mNextIssueBookID = null;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject book = response.getJSONObject(i).getJSONObject("book");
                        
                        // issue_number arrives as a string. A missing or non-numeric value gives -1,
                        // which matches no issue, so only that sibling is passed over.
                        int issue_num = book.optInt("issue_number", -1);
                        // The next issue is the sibling numbered exactly one higher. If several
                        // match, the last one in the array wins.
                        if(issue_num == mBookIssueNumber + 1) {
                        	mNextIssueBookID = book.getString("book_id");
                        }
                    }
                    
                    CheckNextIssueStatus();
                } catch (Exception e) {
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
        AppController.getInstance().addToRequestQueue(getSiblingsReq, "book_siblings" + mBookID);
	}
	
	/**
	 * 
	 * Clean up all the files from previous book
	 * 
	 */
	private void CleanUpCacheFiles() {
		//Nothing has been extracted yet
		if(mBookReaderReadyPath == null) {
			return;
		}
		// mBookReaderReadyPath is the extraction folder or a folder below it. This removes the
		// extraction folder, the one right under the cache directory, with everything under it.
		Utility.DeleteFolderUnder(getCacheDir(), mBookReaderReadyPath);
	}
	
	@Override
	public void onDestroy() {
		// An extraction still running posts its load later; its dialog goes with the activity.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		CleanUpCacheFiles();
		super.onDestroy();
	}
	
	/**
	 * Extract the specific book into temp directory. Its callers run it on a thread of their own, as
	 * it waits for the extraction to end; the reader is loaded on the UI thread.
	 */
	private void ExtractBookToTempDirectory() {
    	// mBookLocalFilePath is relative to the app file directory.
    	String bookPath = Utility.GetFileDirectory(this) + "/" + mBookLocalFilePath;
		//Create a temporary folder in cache
		String[] splittedBookNames = mBookLocalFilePath.split("\\.");	
		File cacheDir = getCacheDir();
		Random randomGen = new Random();
		String randomStr = Utility.GenerateStringWithASCIICharNumber(randomGen, 12);
		// The folder name is 12 random characters followed by the book file name up to its first
		// dot. For example, "issue01.zip" gives the random characters followed by "issue01".
		File bookSpecificFolder = new File(cacheDir, randomStr + splittedBookNames[0]);
		bookSpecificFolder.mkdir();	
		
		//Ok do the extraction here
		try {
			ZipFile zipFile = new ZipFile(bookPath);
			// zip4j extracts on its own worker thread, and the progress monitor below is the only
			// signal of when it ends.
			zipFile.setRunInThread(true);
			
			// The password is applied only when the archive reports itself encrypted.
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(mBookDecompressPassword);
			}
			zipFile.extractAll(bookSpecificFolder.getAbsolutePath());
			
			//Wait until the extraction has finished
			ProgressMonitor monitor = zipFile.getProgressMonitor();
			// With setRunInThread(true), extractAll returns at once. This loop polls the monitor
			// until its state leaves STATE_BUSY, so mBookReaderReadyPath is set only after the
			// extraction has stopped.
			while (monitor.getState() == ProgressMonitor.STATE_BUSY) {
				// The state is a plain field set by zip4j's thread; an empty loop may be compiled to
				// read it once and spin forever, so each pass yields and reads it anew.
				Thread.yield();
			}
			
			//Inform the reader where to load the images from
			mBookReaderReadyPath = bookSpecificFolder.getAbsolutePath();
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadDataIntoReader();
				}
			});
		} catch (ZipException e) {
			e.printStackTrace();
			/**
			 * Directly load the reading if something unexpected happens
			 */
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadDataIntoReader();
				}
			});
		}
	}
	
	/**
	 * Load all the extracted images into webview
	 * 
	 */
	private void LoadDataIntoReader() {
		// An empty path means no extraction has completed, so there is nothing to show.
		if(Utility.isStringEmpty(mBookReaderReadyPath) == true) {
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			return;
		}
		//Check every folder
		File fileDirectory = new File(mBookReaderReadyPath);
		
		// Images may sit in a nested folder. The first .jpg found, or else the first .jpeg,
		// decides which folder the reader uses.
		File firstImageFile = Utility.FindFirstFileWithExtenstion(fileDirectory, ".jpg");
		if(firstImageFile == null) {
			firstImageFile = Utility.FindFirstFileWithExtenstion(fileDirectory, ".jpeg");
		}
		
		//If at least one image file located
		if(firstImageFile != null) {
			
			// From here on, the base path is that image's folder, not the extraction root.
			mBookReaderReadyPath = firstImageFile.getParent();
			mBookReaderMetaFile = null;
			File bookFolder = new File(mBookReaderReadyPath);
			File[] files = bookFolder.listFiles();
			
			for(File f : files) {
				// The first .ccb file in the folder is used as the meta file.
				if(f.getName().endsWith(".ccb")) {
					mBookReaderMetaFile = f.getAbsolutePath();
					break;
				}
			}
			//Load the reader html
			try {
				
				StringBuffer readerPath = new StringBuffer("file:///android_asset/html/reader.html");
				
				//Load the base folder
				readerPath.append("?base="+java.net.URLEncoder.encode(mBookReaderReadyPath,"utf-8"));
				
				//if possible use meta file
				if(mBookReaderMetaFile != null) {
					readerPath.append("&file=" + java.net.URLEncoder.encode(mBookReaderMetaFile, "utf-8"));
				} else {
					// Without a meta file, every file in the folder is listed, joined by ";" with
					// none after the last. Two files give "&resources=<a>;<b>".
					readerPath.append("&resources=");
					for (int i = 0; i < files.length; i++) {
						readerPath.append(java.net.URLEncoder.encode(files[i].getAbsolutePath(), "utf-8"));
						if(i != files.length -1 ) {
							readerPath.append(";");
						}
					}
				}
				
				readerPath.append("&readerMode="+mBookmarkLastReaderMode);
				readerPath.append("&lastPage="+mBookmarkLastPage);
				readerPath.append("&lastPanel="+mBookmarkLastPanel);
				
				mReaderWebView.loadUrl(readerPath.toString());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	
	
	/**
	 * Check whether the next issue is available locally or online,
	 * and whether it has been purchased
	 * 
	 */
	private void CheckNextIssueStatus() {
		// All three flags are reset on every call so that no result from an earlier book survives.
		mIsNextIssueLocal =  false;
		mIsNextIssueOnline = false;
		mIsNextIssuePurchased = false;
		
		if(mNextIssueBookID != null) {
			
			// Any sibling carrying the next issue number counts as available online.
			mIsNextIssueOnline = true;
			
			mNextIssueBookInfo = null;
			DatabaseHandler dbHandler = new DatabaseHandler(this);
			if(dbHandler.HasBookRecord(mNextIssueBookID)) {
				mNextIssueBookInfo = dbHandler.GetBookRecord(mNextIssueBookID);
			} 
			
			// The next issue counts as local only when the database has a record for it.
			if(mNextIssueBookInfo != null) {
				mIsNextIssueLocal = true;
			} else {

				mCommMgr = null;
				// Commerce info is fetched only for an issue without a local record.
				// ShowNextStepDialog later reads mCommMgr to label the buy button.
				mCommMgr = new CommerceManager();
				//Get Book commerce info first
				mCommMgr.FetchBookCommerceInfo(BookReaderWebViewActivity.this, 
						mNextIssueBookID, 
						new CommerceManager.CommerceNetworkCallbacks() {
							@Override
							public void BookCommerceInfoLoaded(boolean success) {
								
							}
							@Override
							public void BookHasBeenPurchased(boolean hasBeenPurchased) {
								
							}
							@Override
							public void ErrorOccured() {
								
							}
						}
					);
				
			}
			
			// The purchase state is looked up whether the issue is local or only online.
			mIsNextIssuePurchased = UserAccountManager.getInstance().BookHasBeenPurchased(mNextIssueBookID);
		}
	}
	
	
	/**
	 * 
	 * This is a javascript interface, which can be called from
	 * Javascript
	 */
	public class WebAppInterface {
	    Context mContext;
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    // The page calls these on the WebView's own thread; toasts and dialogs are shown on the UI
	    // thread.
	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(final String toast) {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    		}
	    	});
	    }
	    
	    @JavascriptInterface
	    public void showOptionDialog() {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			ShowReaderOptionDialog();
	    		}
	    	});
	    }
	    
	    @JavascriptInterface
	    public void showNextStepDialog() {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			ShowNextStepDialog();
	    		}
	    	});
	    }
	    
	    @JavascriptInterface
	    public void updateReadingBookMarks(int readerMode, int pageIndex, int panelIndex) {
	    	// This is called from the page. SaveReadingProgress persists these values on back
	    	// press and whenever either dialog opens.
	    	mBookmarkLastReaderMode = readerMode;
			mBookmarkLastPage = pageIndex;
			mBookmarkLastPanel = panelIndex;
	    }
	}
	
	/**
	 * Preview next issue in detail info panel
	 */
	public void PreviewNextIssue() {
		if(mNextIssueBookID != null) {
			 Intent intent = new Intent(this, BookDetailInfoActivity.class);
			 intent.putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK);
			 intent.putExtra("root_book_id", mNextIssueBookID);
			 
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
			 this.finish();
		}
	}
	
	/**
	 * Ask to make a purchase, or directly start download next issue
	 */
	public void PurchaseDownloadNextIssue() {
		if(mNextIssueBookID != null) {
			Intent i = new Intent();
			// The calling activity receives the book ID under "to_purchase_book_id" in the result
			// extras.
			i.putExtra("to_purchase_book_id", mNextIssueBookID);
			setResult(Activity.RESULT_OK, i);
			this.finish();
		}
	}
	
	/**
	 * Load the next issue into reader immediately
	 * 
	 */
	public void LoadNextIssueIntoReader() {
		// This requires a database record for the next issue with a non-empty local file path.
		if(mNextIssueBookInfo != null && Utility.isStringEmpty(mNextIssueBookInfo.GetBookLocalFilePath()) == false) {
			
			// The current book's extracted files are removed before its fields are overwritten.
			CleanUpCacheFiles();
			
			mBookID 				= mNextIssueBookInfo.getBookID();
			mBookLocalFilePath 		= mNextIssueBookInfo.GetBookLocalFilePath();
			mBookDecompressPassword = mNextIssueBookInfo.GetBookLocalDecompressPassword();
			// The next issue always opens in reader mode 1 at page 0, panel 0.
			mBookmarkLastReaderMode = 1;
			mBookmarkLastPage		= 0;
			mBookmarkLastPanel 		= 0;
			mBookIssueNumber 		= mNextIssueBookInfo.GetBookIssueNumber();
			
			//start the process of extracting images, off the UI thread as in onResume
			new Thread(new Runnable() {
				@Override
				public void run() {
					ExtractBookToTempDirectory();
				}
			}).start();
			
			// The next-issue state is cleared and then queried again relative to the new issue
			// number.
			mNextIssueBookID = null;
			mNextIssueBookInfo = null;
			mIsNextIssueLocal =  false;
			mIsNextIssueOnline = false;
			
			CheckNextIssueInfo();
		}
	}
	
	
	/**
	 * Pop up the dialog to exit reading or cancel
	 * 
	 */
	public void ShowReaderOptionDialog() {
		
		// Progress is saved whenever the option dialog opens.
		SaveReadingProgress();
		
		mReaderOptionDialog = null;
		mReaderOptionDialog = new Dialog(this);
		mReaderOptionDialog.setContentView(R.layout.dialog_reader_operation);
		mReaderOptionDialog.setTitle(R.string.str_dialog_title_reader_operation);		
		Button exitReading = (Button)mReaderOptionDialog.findViewById(R.id.reader_operation_exit);
		exitReading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReaderOptionDialog.dismiss();
				ExitReader();
			}
		});
		
		Button cancel = (Button)mReaderOptionDialog.findViewById(R.id.reader_operation_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReaderOptionDialog.dismiss();
			}
		});
		
		mReaderOptionDialog.show();
	}
	
	/**
	 * prompt with dialog about next step
	 */
	public void ShowNextStepDialog() {
		// Progress is saved whenever the next-step dialog opens. No dialog is shown when the next
		// issue is neither local nor online.
		SaveReadingProgress();
		if(mIsNextIssueLocal == true) {
			//Dialog for continue reading, exit reading or cancel
			final Dialog loadNextIssueDialog = new Dialog(this);
			loadNextIssueDialog.setContentView(R.layout.dialog_reader_continue_reading);
			loadNextIssueDialog.setTitle(R.string.str_dialog_title_continue_reading);	
			
			Button loadNextIssues = (Button)loadNextIssueDialog.findViewById(R.id.reader_operation_continue);
			loadNextIssues.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadNextIssueDialog.dismiss();
					LoadNextIssueIntoReader();
				}
			});
			
			Button exitReading = (Button)loadNextIssueDialog.findViewById(R.id.reader_operation_exit);
			exitReading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExitReader();
				}
			});
			
			Button cancel = (Button)loadNextIssueDialog.findViewById(R.id.reader_operation_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadNextIssueDialog.dismiss();
				}
			});
			
			loadNextIssueDialog.show();
		} else if (mIsNextIssueOnline == true) {
			//Dialog for purchase or download, preview , or cancel
			final Dialog checkNextIssueDialog = new Dialog(this);
			checkNextIssueDialog.setContentView(R.layout.dialog_reader_next_issue);
			checkNextIssueDialog.setTitle(R.string.str_dialog_title_next_issue);	
			
			
			Button buyOrDownload = (Button)checkNextIssueDialog.findViewById(R.id.reader_next_issue_buy);
			//Determine what button should show up
			//text should be changed, for free, download, purchase
			if(mCommMgr != null && mCommMgr.HasValidRecord()) {
				// A price of zero or below is shown as a free download.
				if(mCommMgr.GetCurrentPrice() <= 0) {
					//show download for free text
					buyOrDownload.setText(R.string.str_download_for_free);
				} else {
					//check purchase
					if(mIsNextIssuePurchased == true) {
						//Show download text
						buyOrDownload.setText(R.string.str_download);
					} else {
						String priceStr = getString(R.string.str_buy_now);
						priceStr = priceStr + " " + mCommMgr.GetCurrentPriceString();
						buyOrDownload.setText(priceStr);
					}
				}
			}
			
			buyOrDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PurchaseDownloadNextIssue();
					checkNextIssueDialog.dismiss();
				}
			});
			
			Button previewNextIssue = (Button)checkNextIssueDialog.findViewById(R.id.reader_next_issue_preview);
			previewNextIssue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PreviewNextIssue();
					checkNextIssueDialog.dismiss();
				}
			});
			
			Button cancel = (Button)checkNextIssueDialog.findViewById(R.id.reader_next_issue_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkNextIssueDialog.dismiss();
				}
			});
			
			checkNextIssueDialog.show();
		}
	}
}
