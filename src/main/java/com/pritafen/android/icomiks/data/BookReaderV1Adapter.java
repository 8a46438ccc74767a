package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.widget.CustomViewPager;
import com.pritafen.android.icomiks.widget.ReaderPageRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** ComicCube book reader version 1 adapter
 * This class acts as an adapter of comicubeData for a view pager
 * It is used to drive the displaying of a book
 */
public class BookReaderV1Adapter extends PagerAdapter {

    // Book root directory (book is already decompressed)
    private String mBookRootDir;

    // Book meta data file name
    private String mBookMetaFile;

    // comicube data class
    private ReaderV1Data mReaderV1Data;

    // Current viewing RelativeLayout
    private ReaderPageRelativeLayout mReaderPageRelativeLayout;

    // parent view pager
    private CustomViewPager mViewPager;

    // context
    private Context mContext;

    /** Constructor of book adapter
     */
    public BookReaderV1Adapter(Context context) {
        mContext = context;
    }

    /** Get number of pages (overwrite)
     */
    @Override
    public int getCount() {
        // Reports zero pages until InitReader has built the data, so the pager shows nothing
        // before a book is set.
        return (mReaderV1Data!=null ? mReaderV1Data.GetTotalNumberOfPages() : 0);
    }

    /** Determines whether a page View is associated with a specific key object
     * as returned by instantiateItem(ViewGroup, int)
     * @param view page View
     * @param object key object to compare
     * @return true if the page View is associated to the key object
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison: instantiateItem returns the inflated root view itself as the key,
        // so a page matches only its own view.
        return view == (RelativeLayout)object;
    }

    /** Create the page for the given position
     * @param container container view (view pager)
     * @param position page position
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // inflater view
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the pager explicitly below. Passing
        // true would attach it here and return the container instead of the page.
        View itemView = inflater.inflate(R.layout.layout_fullscreen_reader_page_relativelayout, container, false);

        // set page tag for the inflated layout
        itemView.setTag(position);

        ReaderPageRelativeLayout readerPageRelativeLayout = (ReaderPageRelativeLayout)itemView.findViewById(R.id.reader_page_relativelayout);
        // Checked only when assertions are enabled; otherwise a missing view fails on the next
        // call.
        assert(readerPageRelativeLayout!=null) : "FATAL ERROR: invalid layout";

        // set comicube data for the page layout
        readerPageRelativeLayout.SetReaderData(mReaderV1Data);

        // set parent view pager
        readerPageRelativeLayout.SetParentViewPager(mViewPager);

        // load page resources for current page
        readerPageRelativeLayout.LoadPageResources(position);

        // panel mode
        if (mReaderV1Data.GetReaderMode()==1) {
            // Pages next to the current one are created ahead of time. One after the current page
            // opens on its first panel and one before it opens on its last panel, so panel order
            // carries on across a page boundary. The current page opens on the current panel and
            // is the layout that the panel moves go to.
            if(position > mReaderV1Data.GetCurrentPageIndex()) {
                // When consecutive scrolling forward to next page
                // Set panel index to the first panel's index of the next page
                readerPageRelativeLayout.SetPanelIndex(
                        mReaderV1Data.GetFirstPanelIndexOfPage(position));

            } else if (position < mReaderV1Data.GetCurrentPageIndex()) {
                // When scrolling backward to the previous page
                // Set panel index to the last panel's index of the previous page
                readerPageRelativeLayout.SetPanelIndex(
                        mReaderV1Data.GetLastPanelIndexOfPage(position));
            } else {
                readerPageRelativeLayout.SetPanelIndex(mReaderV1Data.GetCurrentPanelIndex());
                mReaderPageRelativeLayout = readerPageRelativeLayout;
            }
        }

        // add page
        ((ViewPager)container).addView(itemView);

        return itemView;
    }

    /** Remove a page for the given position
     * @param container container view (view pager)
     * @param position page position
     * @param object page object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // remove page
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    /** Set book resources to the reader
     * @param bookDir decompressed book directory
     * @param bookMetaFile book meta file name
     */
    public void InitReader(String bookDir, String bookMetaFile) {
        // With a null bookDir only the two fields are recorded; the existing data and pages stay
        // as they were.
        mBookRootDir = bookDir;
        mBookMetaFile = bookMetaFile;

        // Initialize comicube data object
        if (mBookRootDir!=null) {
            // Cleared first so that if building the new data throws, no data from the previous
            // book remains.
            mReaderV1Data = null;

            // Without a meta file, every image in the directory becomes a page, in sorted
            // file-name order.
            if (bookMetaFile==null) {
                //
                // No meta file, read all image files as book pages
                //
                ArrayList<String> imgFiles = new ArrayList<String>();

                // get book directory
                File bookDirFile = new File(mBookRootDir);

                // image files
                File[] files = bookDirFile.listFiles(Utility.GetImageFilenameFiler());

                // Sort file names
                // NOTE: book page image file names must be sort-able
                Arrays.sort(files);

                // Arrays.sort on File orders by path name as text, so "page10" sorts before
                // "page2" unless names are zero-padded, as in "page02".
                for (int i=0; i<files.length; i++) {
                    File f = files[i];
                    imgFiles.add(f.getAbsolutePath());
                }

                // initialize comicube data
                mReaderV1Data = new ReaderV1Data(mContext, mBookRootDir, imgFiles);

                // notify about dataset change
                notifyDataSetChanged();
                // Return skips the meta-file path below.
                return;
            }

            // initialize comicube data
            mReaderV1Data = new ReaderV1Data(mContext, bookMetaFile);

            // notify about dataset change
            notifyDataSetChanged();
        }
    }

    /** Set view pager
     * @param vp view pager
     */
    public void SetViewPager(CustomViewPager vp) {
        mViewPager = vp;
    }

    /** Set current reader mode
     * @param mode reader mode
     */
    public void SetReaderMode(int mode) { mReaderV1Data.SetReaderMode(mode); }

    /** Get current reader mode
     * @return current reader mode
     */
    public int GetReaderMode() {
        // Like the other pass-through accessors, this needs InitReader to have created the data
        // first.
        return mReaderV1Data.GetReaderMode();
    }

    /** Set current page index
     * @param pageIndex polling page index starting from 0
     */
    public void SetCurrentPageIndex(int pageIndex) { mReaderV1Data.SetCurrentPageIndex(pageIndex); }

    /** Get current page index
     * @return current page index
     */
    public int GetCurrentPageIndex() {
        return mReaderV1Data.GetCurrentPageIndex();
    }

    /** Set current panel index
     * @param panelIndex polling panel index starting from 0
     */
    public void SetCurrentPanelIndex(int panelIndex) { mReaderV1Data.SetCurrentPanelIndex(panelIndex); }

    /** Get current panel index
     * @return current panel index
     */
    public int GetCurrentPanelIndex() {
        return mReaderV1Data.GetCurrentPanelIndex();
    }

    /** Set the viewing relative layout
     * NOTE: This method is ONLY for panel mode
     * @param relativeLayout viewing relative layout
     */
    public void SetCurrentReaderPageRelativeLayout(ReaderPageRelativeLayout relativeLayout) {
        // MoveToNextPanel and MoveToPreviousPanel pass panel changes to this layout; while it is
        // null they update only the data.
        mReaderPageRelativeLayout = relativeLayout;
    }

    /** Get next page index
     * @return next page index starting from 0. This method does not move
     * current tracking page index forward, use (GetCurrentPageIndex()+1) instead
     */
    public int NextPageIndex() { return mReaderV1Data.NextPageIndex(); }
    /** Default: this function is not desired to be implemented */
    public int NextPanelIndex() { return 0; }

    /** Get parent page index of next panel
     * @return always 0, not implemented
     */
    public int NextPanelParentPageIndex() { return 0; }


    /** Get previous page index
     * @return previous page index starting from 0. This method does not move
     * current tracking page index backward, use (GetCurrentPageIndex()-1) instead
     */
    public int PreviousPageIndex() { return mReaderV1Data.PreviousPageIndex(); }

    /** Move to previous panel */
    public void MoveToPreviousPanel() {
        //
        // Move to previous panel
        //
        int panelIdx = GetCurrentPanelIndex();
        // get panel index
        panelIdx -= 1;

        // Moving back from panel 0 is ignored, so the index never drops below 0.
        if(panelIdx >= 0) {
            mReaderV1Data.SetCurrentPanelIndex(panelIdx);
            // set panelIndex to the layout module
            if(mReaderPageRelativeLayout!=null)
                mReaderPageRelativeLayout
                        .SetPanelIndex(panelIdx);
        }
    }

    /** Move to next panel */
    public void MoveToNextPanel() {
        //
        // Move to next panel
        //
        int panelIdx = GetCurrentPanelIndex();
        // get panel index
        panelIdx += 1;

        // Panel indices run across the whole book, so the bound is the book's total panel count,
        // not the current page's. With 40 panels, a move from 39 is ignored.
        if (panelIdx < mReaderV1Data.GetTotalNumberOfPanels()) {
            mReaderV1Data.SetCurrentPanelIndex(panelIdx);
            // set panelIndex to the layout module
            if (mReaderPageRelativeLayout!=null) {
                mReaderPageRelativeLayout
                        .SetPanelIndex(panelIdx);
            }
        }
    }

    /** Check if reader has reached last page
     * @return true if reader has reached and displayed last page,
     * false otherwise
     */
    public boolean ReachedLastPage() {
        // False while no book is loaded.
        return (mReaderV1Data!=null ? mReaderV1Data.ReachedLastPage() : false);
    }

    /** Check if reader has reached last panel
     * @return true if reader has reached and displayed last panel,
     * false otherwise
     */
    public boolean ReachedLastPanel() {
        // False while no book is loaded.
        return (mReaderV1Data!=null ? mReaderV1Data.ReachedLastPanel() : false);
    }

}
