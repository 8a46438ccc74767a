/*
 * A ViewPager that can have finger swiping switched off and that moves through a comic page by
 * page or panel by panel. For each step it asks the attached BookReaderV1Adapter for the target
 * index, then animates to it. Every navigation method casts getAdapter() to BookReaderV1Adapter,
 * so any other adapter type throws. Next and Previous pick page or panel steps from the adapter's
 * reader mode. At the end of the book, Next opens a dialog chosen by the two next-issue flags; its
 * buttons call back into the activity given through SetParentActivity, cast to BookReaderActivity.
 */
package com.pritafen.android.icomiks.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pritafen.android.icomiks.BookReaderActivity;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.data.BookReaderV1Adapter;

public class CustomViewPager extends ViewPager
{
 /**
  * When false, both touch overrides return false without calling super, so swipes neither start a
  * drag nor scroll; only the Move methods change pages then.
  */
 private boolean mPageSwipeEnabled = true;

 /**
  * Used as the owner of every dialog, and cast to BookReaderActivity when a dialog button is
  * pressed.
  */
 private Activity mParentActivity;
 private Dialog   mReaderOperationDialog;
 
 // ScreenWidth and ScreenHeight is only set when the width or height of this object change.
 // when orientation changes, the width and height is exchanged. 
 private float    mScreenHeight;
 private float    mScreenWidth;
 private Context  mContext;
 /**
  * Only stored and returned by its getter and setter; navigation reads the current page from the
  * adapter, so this class never keeps this value in step with the pager.
  */
 private int      mCurrentPageIndex;
 private int	  mCurrentPanelIndex;
 
 /**
  * ShowNextStepDialog checks the local flag first, so when both flags are true the
  * continue-reading dialog is shown rather than the buy/preview one.
  */
 private boolean mIsNextIssueLocal = false;
 private boolean mIsNextIssueOnline = false;
 
 
 public CustomViewPager(Context context) {
     super(context);
     this.mContext = context;
     this.mCurrentPageIndex = 0;
     Init();
 }

 public CustomViewPager(Context context, AttributeSet attrs) {
     super(context, attrs);
     this.mContext = context;
     this.mCurrentPageIndex = 0;
     Init();
 }
 public void SetParentActivity(Activity  act)
 {
	 this.mParentActivity  = act;
 }
 private void Init() 
 {
 }

 @Override
 public boolean onInterceptTouchEvent(MotionEvent event)
 {
     return mPageSwipeEnabled ? super.onInterceptTouchEvent(event) : false;
 }

 @Override
 public boolean onTouchEvent(MotionEvent event) 
 {
     return mPageSwipeEnabled ? super.onTouchEvent(event) : false;
 }
 
 @Override
 protected void onSizeChanged(int w, int h, int oldw, int oldh) 
 {
     super.onSizeChanged(w, h, oldw, oldh);
     this.mScreenWidth = w;
     this.mScreenHeight = h;
 }
 
 public void SetEnablePaging(boolean enable)
 {
	 this.mPageSwipeEnabled  = enable;
 }
 
 public void SetReaderMode(int mode)
 {
	 // The reader mode is held by the adapter, not by the pager; calling this before an adapter is
	 // attached throws.
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 BookReaderAdapter.SetReaderMode(mode);
	 
 }
 public int GetReaderMode()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 return BookReaderAdapter.GetReaderMode();
	 
 }
 
 public void SetCurrentPageIndex(int pageIndex)
 {
	 this.mCurrentPageIndex  = pageIndex;
 }
 public int GetCurrentPageIndex()
 {
	 return this.mCurrentPageIndex ;
 }
 public void SetCurrentPanelIndex(int panelIndex)
 {
	 this.mCurrentPanelIndex  = panelIndex;
 }
 public int GetCurrentPanelIndex()
 {
	 return this.mCurrentPanelIndex ;
 }
 public void MoveToPreviousPage()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 // setCurrentItem runs only when the adapter's target differs from its current page, so an
	 // unchanged index starts no scroll.
	 int pageIndex= BookReaderAdapter.PreviousPageIndex();
	 if(pageIndex!= BookReaderAdapter.GetCurrentPageIndex())
	 this.setCurrentItem(pageIndex , true);
 
 }
 
 public void MoveToNextPage()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 int pageIndex= BookReaderAdapter.NextPageIndex();
	 if(pageIndex!= BookReaderAdapter.GetCurrentPageIndex())
		 this.setCurrentItem(pageIndex , true);
 }
 
 public void MoveToPreviousPanel()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 // Unlike MoveToPreviousPage, the adapter's panel step always runs after the optional page
	 // change, even when the page index stays the same.
	 int pageIndex= BookReaderAdapter.PreviousPageIndex();
	 if(pageIndex!= BookReaderAdapter.GetCurrentPageIndex())
		 this.setCurrentItem(pageIndex , true);
	 BookReaderAdapter.MoveToPreviousPanel();
 }
 
 public void MoveToNextPanel()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 int pageIndex= BookReaderAdapter.NextPageIndex();
	 if(pageIndex!= BookReaderAdapter.GetCurrentPageIndex())
		 this.setCurrentItem(pageIndex , true);
	 BookReaderAdapter.MoveToNextPanel();
	 
 }
 
 // Reader mode 0 moves page by page, reader mode 1 moves panel by panel.
 public void Previous()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 // A mode other than 0 or 1 leaves the pager where it is.
	 if(BookReaderAdapter.GetReaderMode() == 0)
	 {
		 MoveToPreviousPage();
	 }
	 else if(BookReaderAdapter.GetReaderMode() == 1)
	 {
		 MoveToPreviousPanel();
	 }
 }
 
 public void Next()
 {
	 BookReaderV1Adapter  BookReaderAdapter = (BookReaderV1Adapter)this.getAdapter();
	 // With no adapter attached Next does nothing. Both end flags are read before any move, so the
	 // checks below see the state from before this step.
	 if(BookReaderAdapter!=null)
	 {
		 boolean reachedLastPage = BookReaderAdapter.ReachedLastPage();
		 boolean reachedLastPanel = BookReaderAdapter.ReachedLastPanel();
		 
	 if(BookReaderAdapter.GetReaderMode() == 0)
	 {
		 // Page mode example: with ReachedLastPage true, the next-step dialog opens and the method
		 // returns, so MoveToNextPage is never reached; panel mode does the same with
		 // ReachedLastPanel.
		 if(reachedLastPage)
		 {
			 this.ShowNextStepDialog();
			 return;
		 }
		 this.MoveToNextPage();
	 }
	 else if(BookReaderAdapter.GetReaderMode() == 1)
	 {
		 if(reachedLastPanel)
		 {
			 this.ShowNextStepDialog();
			 return;
		 }
		 this.MoveToNextPanel();
		 
	 	}
	 }
 }
 
 public void ShowReaderOperationDialog()
 {
	 if(this.mParentActivity!=null)
	 {	
	 // A new dialog is built on each call and replaces the field, so the listeners' dismiss calls
	 // act on the newest dialog. Without a parent activity, nothing is shown.
	 mReaderOperationDialog = null;	 
	 mReaderOperationDialog = new Dialog(mParentActivity);
     mReaderOperationDialog.setContentView(R.layout.dialog_reader_operation);	        
     mReaderOperationDialog.setTitle(R.string.str_dialog_title_reader_operation);	        

     Button exitReadingButton = (Button) mReaderOperationDialog.findViewById(R.id.reader_operation_exit);
     exitReadingButton.setOnClickListener(new OnClickListener() 
     		{
			@Override
			public void onClick(View v) 
			{
				BookReaderActivity  readerAct = (BookReaderActivity)mParentActivity;
				if(readerAct!=null)
				{
				 // The dialog is dismissed before ExitReader runs, so it is closed ahead of the
				 // activity's exit handling.
				 mReaderOperationDialog.dismiss();
				 readerAct.ExitReader();
				}
			}
     		});

     Button cancelButton = (Button) mReaderOperationDialog.findViewById(R.id.reader_operation_cancel);
     cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mReaderOperationDialog.dismiss();
			}

     });
     
     mReaderOperationDialog.show();
	 }
 }
 
 public void SetNextIssueAvailableLocally(boolean is_local)
 {
	 this.mIsNextIssueLocal = is_local;
 }
 
 public void SetNextIssueAvailableOnline(boolean is_online)
 {
	 this.mIsNextIssueOnline = is_online;
 }
 
 
 public void ShowNextStepDialog()
 {
	 
	 // There are three outcomes: a local next issue gives continue, exit and cancel; otherwise an
	 // online one gives buy, preview and cancel; with neither flag set, nothing is shown and Next
	 // leaves the reader where it is.
	 if(this.mIsNextIssueLocal)
	 {
		 // Declared final so the anonymous click listeners below can capture it.
		 final  Dialog  loadNextIssueDialog = new Dialog(this.mParentActivity);
		 loadNextIssueDialog.setContentView(R.layout.dialog_reader_continue_reading);	        
		 loadNextIssueDialog.setTitle(R.string.str_dialog_title_continue_reading);	        

		 Button continueButton = (Button) loadNextIssueDialog.findViewById(R.id.reader_operation_continue);
		 continueButton.setOnClickListener(new OnClickListener() 
	     		{
				@Override
				public void onClick(View v) 
				{
					BookReaderActivity  readerAct = (BookReaderActivity)mParentActivity;
					if(readerAct!=null)
					{
					 // Dismissing first keeps the dialog from staying on screen while the activity
					 // loads the next issue.
					 loadNextIssueDialog.dismiss();
					 readerAct.LoadNextIssue();
					}
				}
	     		});


		 Button exitReadingButton = (Button) loadNextIssueDialog.findViewById(R.id.reader_operation_exit);
		 exitReadingButton.setOnClickListener(new OnClickListener() 
		 		{
				@Override
				public void onClick(View v) 
				{
					BookReaderActivity  readerAct = (BookReaderActivity)mParentActivity;
					if(readerAct!=null)
					{
						loadNextIssueDialog.dismiss();
					 readerAct.ExitReader();
					}
				}
	     		});


	     Button cancelButton = (Button) loadNextIssueDialog.findViewById(R.id.reader_operation_cancel);
	     cancelButton.setOnClickListener(new OnClickListener() 
	     {
			
			@Override
			public void onClick(View v) 
			{
				loadNextIssueDialog.dismiss();
				
			}
		} );
	     
	     
	     
	     loadNextIssueDialog.show();
	 }
	 else
	 {
		 if(this.mIsNextIssueOnline)
		 {
			 // Built on mParentActivity, like the other dialogs, so SetParentActivity must have
			 // been called before the end of the book is reached.
			 final  Dialog  checkNextIssueDialog = new Dialog(mParentActivity);
			 checkNextIssueDialog.setContentView(R.layout.dialog_reader_next_issue);	        
			 checkNextIssueDialog.setTitle(R.string.str_dialog_title_next_issue);	    

			 
			 Button buyButton = (Button) checkNextIssueDialog.findViewById(R.id.reader_next_issue_buy);
			 buyButton.setOnClickListener(new OnClickListener() 
		     		{
					@Override
					public void onClick(View v) 
					{
						BookReaderActivity  readerAct = ((BookReaderActivity)mParentActivity);
						if(readerAct!=null)
						{
							checkNextIssueDialog.dismiss();
							readerAct.PurchaseDownloadNextIssue();
						}
						// This dismiss also runs when the cast parent is null, so the buy button
						// closes the dialog either way; a second dismiss on a closed dialog has no
						// effect.
						checkNextIssueDialog.dismiss();
					}
		     		});


			 Button previewButton = (Button) checkNextIssueDialog.findViewById(R.id.reader_next_issue_preview);
			 previewButton.setOnClickListener(new OnClickListener() 
			 		{
					@Override
					public void onClick(View v) 
					{
						BookReaderActivity  readerAct = (BookReaderActivity)mParentActivity;
						if(readerAct!=null)
						{
							checkNextIssueDialog.dismiss();
							readerAct.PreviewNextIssue();
						}
						// As with the buy button, the dialog closes whether or not the preview
						// call was made.
						checkNextIssueDialog.dismiss();
					}
		     		});


		     Button cancelButton = (Button) checkNextIssueDialog.findViewById(R.id.reader_next_issue_cancel);
		     cancelButton.setOnClickListener(new OnClickListener() 
		     {
				@Override
				public void onClick(View v) 
				{
					checkNextIssueDialog.dismiss();
					
				}
			} );
		     
		     
		     
		     // Nothing here records that the dialog was shown, so each Next press at the end
		     // builds and shows a new one.
		     checkNextIssueDialog.show();
			 
			 
		 }
	 }
 }
}
