/*
 * Builds a front-page screen with a banner ViewFlipper and four grids: two rows of new books and
 * two rows of featured works. onCreateView binds each grid to an adapter built over one of the
 * entry lists kept as fields. onResume then starts three network fetches (new books, featured
 * works and store-front works) that fill those lists and pass them to fetchBookDetailInfo.
 * Store-front works that have a banner drive the flipper through FetchStoreFrontBanner. Tapping a
 * banner or a grid cell opens either a series grid or a book detail screen. Three flags decide
 * whether onResume fetches again.
 */
package com.pritafen.android.icomiks.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.BookDetailInfoActivity;
import com.pritafen.android.icomiks.Constants;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.SingleGridViewActivity;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.GridViewBookInfoAdapter;
import com.pritafen.android.icomiks.network.NetworkCallback;
import com.pritafen.android.icomiks.network.NetworkRequests;
import com.pritafen.android.icomiks.widget.ResizableWidthBaseNetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFeaturedFragment extends Fragment {

    /**
     * Entries for the two "new" grids. Fetched books fill the first list up to four, then the
     * second up to four. These lists are passed to the new-book adapters in onCreateView.
     */
    private ArrayList<BookInfoEntry> mNewWorkEntries1 = new ArrayList<>();
    private ArrayList<BookInfoEntry> mNewWorkEntries2 = new ArrayList<>();

    private ArrayList<BookInfoEntry> mFeaturedWorkEntries1 = new ArrayList<>();
    private ArrayList<BookInfoEntry> mFeaturedWorkEntries2 = new ArrayList<>();

    /**
     * Only store-front works whose hasBanner() is true. Index i here matches flipper child i,
     * which the banner touch listener and both FetchStoreFrontBanner methods rely on.
     */
    private ArrayList<BookInfoEntry> mBannerWorkEntries = new ArrayList<>();

    /**
     * onResume fetches only while all three flags are false. NetworkCallbacks sets mHasData from
     * the detail load result and clears mDownloadingData. mInError is set by any error callback.
     * Only the new-books success callback clears it, so other errors stop later onResume calls
     * from refetching.
     */
    private boolean mHasData = false;
    private boolean mDownloadingData = false;
    private boolean mInError = false;

    GridViewBookInfoAdapter mFeaturedWorkAdapter1;
    GridViewBookInfoAdapter mFeaturedWorkAdapter2;

    GridViewBookInfoAdapter mNewWorkAdapter1;
    GridViewBookInfoAdapter mNewWorkAdapter2;

    GridViewBookInfoAdapter mStoreFrontWorkAdapter;

    GridView mNewGridView1;
    GridView mNewGridView2;

    GridView mFeaturedGridView1;
    GridView mFeaturedGridView2;

    ViewFlipper mViewFlipper;

    int fragmentHeight;
    int fragmentWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main_section_featured, container, false);

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.banner_flipper);
        mViewFlipper.setBackgroundResource(R.drawable.banner_default);

        // The field lists outlive the view, so when the view is rebuilt the banner entries may
        // already be loaded. In that case the children are rebuilt from the entries, each showing
        // the default drawable until its URL loads.
        if(mBannerWorkEntries.size() > 0){
            mViewFlipper.removeAllViews();
            for(int i = 0; i < mBannerWorkEntries.size(); i++){
                BookInfoEntry bookInfo = mBannerWorkEntries.get(i);
                ResizableWidthBaseNetworkImageView imgV = new ResizableWidthBaseNetworkImageView(getActivity().getApplicationContext());
                imgV.setDefaultImageResId(R.drawable.banner_default);
                if(!Utility.isStringEmpty(bookInfo.GetSeriesBannerImageUrl()))
                    imgV.setImageUrl(bookInfo.GetSeriesBannerImageUrl(), AppController.getInstance().getImageLoader());
                mViewFlipper.addView(imgV);
            }
            // Flipping starts only with real entries. With no entries, the single default image
            // stays static and the touch listener below ignores it.
            mViewFlipper.startFlipping();
        }else{
            ResizableWidthBaseNetworkImageView defaultImg = new ResizableWidthBaseNetworkImageView(getActivity().getApplicationContext());
            defaultImg.setDefaultImageResId(R.drawable.banner_default);
            mViewFlipper.addView(defaultImg);
        }

        // A tap counts only on ACTION_DOWN while flipping, and the displayed child index picks the
        // banner entry. The bounds check skips an index with no entry. Returning true consumes the
        // down event, so no later events of that gesture reach other handlers. When not flipping,
        // false lets the event pass through.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN && mViewFlipper.isFlipping()){
                    int childIndex =  mViewFlipper.getDisplayedChild();
                    if(childIndex >= 0 && childIndex < mBannerWorkEntries.size()){
                        BookInfoEntry bookInfo = mBannerWorkEntries.get(childIndex);
                        startNewActivity(bookInfo);
                    }
                    consumed = true;
                }
                return consumed;
            }
        });

        Button moreNewBooksButton = (Button) rootView.findViewById(R.id.more_new_button);
        assert moreNewBooksButton != null : "ERR: section new button not found";
        moreNewBooksButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the full list of new books in a separate grid screen, chosen by the
                // fetch_type extra.
                Intent intent = new Intent(getActivity(), SingleGridViewActivity.class);
                intent.putExtra("fetch_type", Constants.FetchType.FEATURED_NEW_BOOKS);
                startActivity(intent);
            }
        });

        Button moreFeaturedButton = (Button) rootView.findViewById(R.id.more_featured_button);
        assert moreFeaturedButton != null : "ERR: more featured button not found";
        moreFeaturedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SingleGridViewActivity.class);
                intent.putExtra("fetch_type", Constants.FetchType.FEATURED_BOOKS);
                startActivity(intent);
            }
        });

        // All four grids are set up the same way: an adapter over one entry list with the app's
        // shared image loader, vertical scroll bar hidden, and taps routed to startNewActivity.
        mNewGridView1 = (GridView) rootView.findViewById(R.id.new_gridview_1);
        mNewWorkAdapter1 = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mNewWorkEntries1, AppController.getInstance().getImageLoader());

        mNewGridView1.setAdapter(mNewWorkAdapter1);
        mNewGridView1.setVerticalScrollBarEnabled(false);
        mNewWorkAdapter1.notifyDataSetChanged();

        mNewGridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItem may give null for a position with no entry, so the null check avoids
                // starting an activity from an empty cell.
                BookInfoEntry bookInfo = mNewWorkAdapter1.getItem(position);
                if(bookInfo != null)
                    startNewActivity(bookInfo);

            }
        });

        // Consuming ACTION_MOVE keeps the grid from scrolling on drags. Down and up events still
        // reach the grid, so item clicks keep working.
        mNewGridView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumeEvent = false;
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    consumeEvent = true;

                }
                return consumeEvent;
            }
        });

        mNewGridView2 = (GridView) rootView.findViewById(R.id.new_gridview_2);
        mNewWorkAdapter2 = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mNewWorkEntries2, AppController.getInstance().getImageLoader());

        mNewGridView2.setAdapter(mNewWorkAdapter2);
        mNewGridView2.setVerticalScrollBarEnabled(false);
        mNewWorkAdapter2.notifyDataSetChanged();

        mNewGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BookInfoEntry bookInfo = mNewWorkAdapter2.getItem(position);
                if(bookInfo != null)
                    startNewActivity(bookInfo);

            }
        });

        mNewGridView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumeEvent = false;
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    consumeEvent = true;

                }
                return consumeEvent;
            }
        });

        mFeaturedGridView1 = (GridView) rootView.findViewById(R.id.featured_gridview_1);
        mFeaturedWorkAdapter1 = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mFeaturedWorkEntries1, AppController.getInstance().getImageLoader());

        mFeaturedGridView1.setAdapter(mFeaturedWorkAdapter1);
        mFeaturedGridView1.setVerticalScrollBarEnabled(false);
        mFeaturedWorkAdapter1.notifyDataSetChanged();

        mFeaturedGridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BookInfoEntry bookInfo = mFeaturedWorkAdapter1.getItem(position);
                if(bookInfo != null)
                    startNewActivity(bookInfo);

            }
        });
        mFeaturedGridView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumeEvent = false;
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    consumeEvent = true;

                }
                return consumeEvent;
            }
        });

        mFeaturedGridView2 = (GridView) rootView.findViewById(R.id.featured_gridview_2);
        mFeaturedWorkAdapter2 = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mFeaturedWorkEntries2, AppController.getInstance().getImageLoader());

        mFeaturedGridView2.setAdapter(mFeaturedWorkAdapter2);
        mFeaturedGridView2.setVerticalScrollBarEnabled(false);
        mFeaturedWorkAdapter2.notifyDataSetChanged();

        mFeaturedGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BookInfoEntry bookInfo = mFeaturedWorkAdapter2.getItem(position);
                if(bookInfo != null)
                    startNewActivity(bookInfo);

            }
        });
        mFeaturedGridView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumeEvent = false;
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    consumeEvent = true;

                }
                return consumeEvent;
            }
        });


        // This adapter is not attached to any view. It only serves as the adapter argument when
        // fetching detail info for the banner entries.
        mStoreFrontWorkAdapter = new GridViewBookInfoAdapter(getActivity().getApplicationContext(), 0, mBannerWorkEntries, AppController.getInstance().getImageLoader());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when no data has loaded yet, no error has been seen and no download is
        // running. This prevents duplicate requests on repeated resumes.
        if(!mHasData && !mInError && !mDownloadingData) {
            // Lists are emptied first so a retry does not append to entries left from an earlier
            // partial load.
            mFeaturedWorkEntries1.clear();
            mFeaturedWorkEntries2.clear();
            mBannerWorkEntries.clear();
            mNewWorkEntries1.clear();
            mNewWorkEntries2.clear();
            // Set before any request is queued, so a resume that arrives before the callbacks
            // return does not start a second round.
            mDownloadingData = true;

            NetworkRequests.FetchFrontpageNewBooks(new NetworkCallback.BookListCallback() {
                @Override
                public void BookListFetched(ArrayList<BookInfoEntry> bookList) {
                    mInError = false;
                    // Splits the result into two rows of at most four. For example, 10 books put
                    // books 0–3 in list 1 and books 4–7 in list 2, and books 8–9 are dropped.
                    for (int i = 0; i < bookList.size(); i++) {
                        if (mNewWorkEntries1.size() < 4) {
                            mNewWorkEntries1.add(bookList.get(i));
                        } else if (mNewWorkEntries2.size() < 4) {
                            mNewWorkEntries2.add(bookList.get(i));
                        }
                    }
                    // Each row gets its own detail fetch and its own NetworkCallbacks. Whichever
                    // finishes updates the shared flags.
                    NetworkRequests.fetchBookDetailInfo(mNewWorkEntries1, mNewWorkAdapter1, new NetworkCallbacks());
                    NetworkRequests.fetchBookDetailInfo(mNewWorkEntries2, mNewWorkAdapter2, new NetworkCallbacks());
                }

                @Override
                public void Error() {
                    mInError = true;
                }
            });

            // Each array element holds a "work" object that becomes one entry, split four and four
            // like the new books. A parse failure is only printed, and the flags stay as they
            // were.
            JsonArrayRequest featuredReq = NetworkRequests.fetchFrontpageFeaturedWorkReq(new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject entry = response.getJSONObject(i).getJSONObject("work");

                            BookInfoEntry work = new BookInfoEntry(entry);
                            if (mFeaturedWorkEntries1.size() < 4) {
                                mFeaturedWorkEntries1.add(work);

                            } else if (mFeaturedWorkEntries2.size() < 4) {

                                mFeaturedWorkEntries2.add(work);
                            }
                        }
                        NetworkRequests.fetchBookDetailInfo(mFeaturedWorkEntries1, mFeaturedWorkAdapter1, new NetworkCallbacks());
                        NetworkRequests.fetchBookDetailInfo(mFeaturedWorkEntries2, mFeaturedWorkAdapter2, new NetworkCallbacks());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mInError = true;
                    VolleyLog.d("", "Error: " + error.getMessage());
                }
            });
            // The tag is passed with the request when it is added to the app-wide request queue.
            AppController.getInstance().addToRequestQueue(featuredReq, "frontpage_featured_work_req");

            JsonArrayRequest storeFrontReq = NetworkRequests.FetchStoreFrontWorkReq(new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject entry = response.getJSONObject(i).getJSONObject("work");

                            BookInfoEntry work = new BookInfoEntry(entry);

                            // Works without a banner are skipped entirely, so the flipper shows
                            // only bannered works.
                            if(work.hasBanner()){
                                mBannerWorkEntries.add(work);
                            }
                        }

                        // The placeholders are built only after mBannerWorkEntries is complete, so
                        // the child count matches the entry count.
                        NetworkRequests.fetchBookDetailInfo(mBannerWorkEntries, mStoreFrontWorkAdapter, new NetworkCallbacks());

                        //hook up view flipper to work entries
                        FetchStoreFrontBanner();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mInError = true;
                    VolleyLog.d("", "Error: " + error.getMessage());
                }
            });
            AppController.getInstance().addToRequestQueue(storeFrontReq, "store_front_work_req");
        }
    }

    /**
     * Asks for banner links for one series, passing "t", and uses the first URL returned. It scans
     * every banner entry with the same series ID, ignoring case, and sets the URL on the flipper
     * child at that index. So for entries [A, B, A], A's callback updates children 0 and 2. An
     * empty URL list, an Error or a missing child leaves the default image in place.
     */
    private void FetchStoreFrontBanner(final BookInfoEntry book_info){

        NetworkRequests.FetchSeriesBannerLink(book_info.GetSeriesID(), "t", new NetworkCallback.URLListCallback() {
            @Override
            public void URLListFetched(ArrayList<String> urlList) {
                if(urlList.size() > 0){
                    String final_banner_link = urlList.get(0);
                    for(int i = 0; i < mBannerWorkEntries.size(); i++){
                        String toTestSID = mBannerWorkEntries.get(i).GetSeriesID();
                        if(book_info.GetSeriesID().equalsIgnoreCase(toTestSID)){
                            book_info.SetSeriesBannerImageUrl(final_banner_link);
                            ResizableWidthBaseNetworkImageView view = (ResizableWidthBaseNetworkImageView) mViewFlipper.getChildAt(i);
                            if(view != null)
                                view.setImageUrl(final_banner_link, AppController.getInstance().getImageLoader() );
                        }
                    }
                }
            }
            @Override
            public void Error() {

            }
        });
    }

    /**
     * Fetch series banner links for series flipper banner
     */
    private void FetchStoreFrontBanner(){
        // Rebuilds the flipper with one placeholder per banner entry before any link arrives, so
        // the per-entry callbacks can find their child by index. With no entries the flipper is
        // left with no children.
        mViewFlipper.removeAllViews();
        for(int i = 0; i < mBannerWorkEntries.size(); i++){
            ResizableWidthBaseNetworkImageView img = new ResizableWidthBaseNetworkImageView(getActivity().getApplicationContext());
            img.setDefaultImageResId(R.drawable.banner_default);
            mViewFlipper.addView(img);
        }
        mViewFlipper.startFlipping();

        // One link request is made per entry, so a series that appears twice is requested twice.
        // Both replies set the same URL on both children.
        for(int i = 0; i < mBannerWorkEntries.size(); i++){
            FetchStoreFrontBanner(mBannerWorkEntries.get(i));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Series info takes precedence: an entry with both series and book info opens the series grid.
     * Optional extras are added only when non-empty, but the book branch always puts
     * activity_title. An entry with neither kind of info does nothing.
     */
    private void startNewActivity(BookInfoEntry bookInfo){
        if(bookInfo.hasSeriesInfo()){
            Intent intent = new Intent(getActivity(), SingleGridViewActivity.class);
            assert !Utility.isStringEmpty(bookInfo.GetSeriesID()) : "FATAL ERROR: series ID invalid";
            intent.putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS);

            // show_banner_image asks the series screen to show a banner. The series ID identifies
            // which series it loads.
            intent.putExtra("root_series_id", bookInfo.GetSeriesID());
            intent.putExtra("show_banner_image", true);

            if(!Utility.isStringEmpty(bookInfo.GetSeriesTitle())) {
                intent.putExtra("activity_title", bookInfo.GetSeriesTitle());
                intent.putExtra("series_title", bookInfo.GetSeriesTitle());
            }
            if(!Utility.isStringEmpty(bookInfo.getSeriesSubtitle()))
                intent.putExtra("series_subtitle", bookInfo.getSeriesSubtitle());
            if(!Utility.isStringEmpty(bookInfo.getSeriesDescription()))
                intent.putExtra("series_description", bookInfo.getSeriesDescription());

            startActivity(intent);

        }else if(bookInfo.hasBookInfo()){
            Intent intent = new Intent(getActivity(), BookDetailInfoActivity.class);
            intent.putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK);

            intent.putExtra("root_book_id", bookInfo.getBookID());
            intent.putExtra("activity_title", bookInfo.getBookTitle());

            if(!Utility.isStringEmpty(bookInfo.getBookTitle()))
                intent.putExtra("book_title", bookInfo.getBookTitle());
            if(!Utility.isStringEmpty(bookInfo.getBookSubtitle()))
                intent.putExtra("book_subtitle", bookInfo.getBookSubtitle());
            if(!Utility.isStringEmpty(bookInfo.getBookDescription()))
                intent.putExtra("book_description", bookInfo.getBookDescription());
            if(!Utility.isStringEmpty(bookInfo.getBookThumbnailUrl()))
                intent.putExtra("book_cover_url", bookInfo.getBookThumbnailUrl());

            startActivity(intent);
        }
    }
    /**
     * Shared completion handler for every fetchBookDetailInfo call made in onResume. Up to five
     * calls can report to it, and each report overwrites the flags.
     */
    private class NetworkCallbacks implements NetworkRequests.NetworkCallbacks{

        @Override
        public void BookDetailInfoLoaded(boolean success) {
            // The last report decides mHasData. If one row succeeds and a later one reports false,
            // mHasData ends false, so a later resume with no error fetches everything again. The
            // first report to arrive already clears mDownloadingData.
            mHasData = success;
            mDownloadingData = false;
        }

        @Override
        public void ErrorOccured() {
            // Marks the fragment as failed, which blocks any further fetch from onResume.
            mInError = true;
        }
    }
}
