/*
 * Builds the bookstore server's endpoint URLs and Volley JSON requests, and turns the JSON replies
 * into book entries, image URL lists or counts for callers. There are three kinds of helper. Some
 * only return a URL string. Some return a request that is not yet queued, for the caller to add to
 * a queue. The rest build a request, add it to the shared AppController queue under a tag, and
 * report through a NetworkCallback interface. fetchBookDetailInfo sends two requests for each list
 * entry, one for details and one for a thumbnail, and they fill in the shared BookInfoEntry
 * objects. After each reply, updateBookTitles and updateBookCovers recount the whole list and
 * notify the adapter once every entry is filled. The connectivity checks read ConnectivityManager
 * state for the given Activity.
 */
package com.pritafen.android.icomiks.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.BookInfoEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkRequests {
    /**
     * Read once, when the class is initialized, from the system property icomiks.site_url, with a
     * fallback default; changing the property later has no effect. Every endpoint is built as
     * SiteURL plus a path beginning with "/". Image paths from replies are appended directly with
     * no separator, so "/c/1.jpg" becomes SiteURL+"/c/1.jpg".
     */
    public static final String SiteURL = System.getProperty("icomiks.site_url", "http://bookstore.example");
    public final static String StoreName= "android";
    public final static String LanguageCode= "zh_cn";
    /**
     * The result starts with '&', so it has to follow a query string that already has at least one
     * parameter, for example "?book_id=42" + "&lang=zh_cn".
     */
    public static String appendLanguageCode()
    {
        return "&lang="+LanguageCode;
    }
    /**
     * A private constructor stops instances from being created; every member is used statically.
     */
    private NetworkRequests()
    {

    }
    /**
     * These URL getters only build strings; the requests to these endpoints are made by the
     * callers.
     */
    public static String GetUserLoginURL()
    {
        return SiteURL+"/login";
    }
    public static String GetUserLoginStatusCheckURL()
    {
        return SiteURL+"/user/login_status_check";
    }
    public static String GetUserLogoutURL()
    {
        return SiteURL+"/logout";
    }
    public static String GetResetPasswordURL()
    {
        return SiteURL+"/reset_passwd_req";
    }
    /**
     * Returns a GET request that has not been queued; the caller must add it to a request queue.
     * The email goes through Utility.EncodePercentEscapedString before it is put in the query, so
     * characters such as '&' do not split the parameter.
     */
    public static JsonObjectRequest CheckUserEmailUniquenessReq(String email, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/user/check_email?email="+Utility.EncodePercentEscapedString(email);
        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }
    /**
     * Follows the same pattern as the email check: the user name is escaped, and the request is
     * returned without being queued.
     */
    public static JsonObjectRequest CheckUserFullNameUniquenessReq(String fullName, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/user/check_user_name?user_name="+Utility.EncodePercentEscapedString(fullName);
        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }
    public static String GetUserRegistrationURL()
    {
        return SiteURL+"/reg_usr";
    }
    public static void FetchBookInfo(final String book_id, final NetworkCallback.BookInfoCallback callback)
    {
        // book_id is appended without escaping, so for "42" the URL is
        // SiteURL+"/ajax/book_detail_info?book_id=42&lang=zh_cn".
        String url = SiteURL + "/ajax/book_detail_info?book_id=" + book_id+appendLanguageCode();

        JsonObjectRequest bookInfoReq = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Any exception in this block goes to callback.Error(). That includes a missing
                // "detail" object, an exception from updateBookInfo, and an exception thrown by
                // BookInfoFetched itself.
                try {
                    BookInfoEntry bookInfo= new BookInfoEntry();
                    bookInfo.setBookID(book_id);
                    JSONObject detail = response.getJSONObject("detail");
                    bookInfo.updateBookInfo(detail);
                    callback.BookInfoFetched(bookInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.Error();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                callback.Error();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(bookInfoReq, TAGS.BookInfoReqTag + book_id);
    }
    /**
     * Sends a GET request to the given url and expects a JSON array in which each element wraps
     * the book fields under a "book" key. For example, [{"book":{...}},{"book":{...}}] produces a
     * list of two entries. An empty array produces an empty list, which is passed to
     * BookListFetched. fetchTag is used as the queue tag.
     */
    public static void FetchBookList(String url, String fetchTag, final NetworkCallback.BookListCallback callback)
    {
        JsonArrayRequest bookListReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            ArrayList<BookInfoEntry> bookList = new ArrayList<BookInfoEntry>();
                            // If one element is missing "book" or cannot be parsed, the whole loop
                            // stops. The entries built so far are dropped and only Error() is
                            // called.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject entry = response.getJSONObject(i);
                                JSONObject book = entry.getJSONObject("book");
                                BookInfoEntry work = new BookInfoEntry(book);
                                bookList.add(work);
                            }
                            callback.BookListFetched(bookList);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.Error();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                callback.Error();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(bookListReq, fetchTag);
    }
    public static void FetchMixWorkList(String url, String fetchTag, final NetworkCallback.BookListCallback callback)
    {
    }
    /**
     * These are tag strings for the request queue. The helpers add an ID to many of them, such as
     * BookInfoReqTag plus a book ID, so that related requests can be cancelled as a group.
     */
    public final class TAGS {
        public static final String SeriesCoverLinkReqTag = "series_cover_link_req";
        public static final String SeriesBannerLinkReqTag = "series_banner_link_req";
        public static final String BookCoverLinkReqTag = "book_cover_link_req";
        public static final String SeriesBooksReqTag = "series_books_req";
        public static final String BookPreviewLinkReqTag = "book_preivew_link_req";
        public static final String FrontpageNewWorkReqTag = "frontpage_new_work_req";
        public static final String FrontpageFeaturedWorkReqTag = "frontpage_featured_work_req";
        public static final String FrontpageFreeWorkReqTag = "frontpage_free_work_req";
        public static final String StoreFrontWorkReqTag = "store_front_work_req";
        public static final String SeriesInfoReqTag = "series_info_req";
        public static final String BookInfoReqTag = "book_info_req";
        public static final String BookDownloadLinkReqTag = "book_download_link_req";
        public static final String BookParentSeriesInfoReqTag = "book_parent_series_req";
        public static final String BookSiblingsReqTag = "book_siblings";
        public static final String BookRecommendationReqTag = "books_alike";
        public static final String BookCommerceInfoReqTag = "book_commer_info_req";
        public static final String PublisherTitlesReqTag = "publisher_titles_req";
        public static final String SendUserFeedbackReqTag = "send_user_feedback";

        public static final String UserPurchasedBookFechTag = "user_purchased_books_req";
        public static final String UserPromoCodeRegistrationTag = "user_promo_code_reg_req";
        public static final String UserPromotionStatusCheckTag = "user_promo_status_tag";
        public static final String UserRedeemPromoCodeTag = "user_redeem_promo_code";

    }
    /**
     * These values are sent as the format query parameter to the cover and banner endpoints.
     */
    public final class IMAGE_FORMAT
    {
        public static final String IMAGE_FORMAT_MEDIUM = "m";
        public static final String IMAGE_FORMAT_BIG = "b";
        public static final String IMAGE_FORMAT_SQUARE = "s";
        public static final String IMAGE_FORMAT_THUMBNAIL = "t";
        public static final String IMAGE_FORMAT_ZOOM = "z";
        public static final String IMAGE_FORMAT_ORIGINAL = "o";
        public static final String IMAGE_FORMAT_FEATURED = "f";
    }
    /**
     * Uses the shared list parser, so the reply has to follow the same array-of-{"book":...}
     * layout. This URL has no language parameter.
     */
    public static void FetchUserPurchases(final NetworkCallback.BookListCallback callback)
    {
        String url = SiteURL + "/user/purchases";
        FetchBookList(url, TAGS.UserPurchasedBookFechTag, callback);
    }
    /**
     * Builds the series details request from the series ID stored in the entry. It is not queued
     * here; fetchBookDetailInfo queues it under a series-specific tag.
     */
    public static JsonObjectRequest fetchSeriesInfoReq(final BookInfoEntry bookInfo, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/ajax/series_detail_info?series_id="+bookInfo.GetSeriesID()+ appendLanguageCode();

        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }
    /**
     * This is the book counterpart of fetchSeriesInfoReq; it uses the entry's book ID and is not
     * queued here.
     */
    public static JsonObjectRequest fetchBookInfoReq(final BookInfoEntry bookInfo, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/ajax/book_detail_info?book_id="+bookInfo.getBookID()+ appendLanguageCode();

        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }

    /**
     * url is a JSON endpoint, not the image itself. The reply has to contain an "image" path
     * relative to SiteURL. For example, {"image":"/covers/1_t.jpg"} leads to URLListFetched with a
     * single item, SiteURL+"/covers/1_t.jpg". A missing "image" key causes a JSONException, which
     * leads to Error().
     */
    public static void FetchWebImageLink(String url, String tag , final NetworkCallback.URLListCallback callback)
    {
        JsonObjectRequest bookCoverReq = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String imgLink = SiteURL + response.getString("image");
                    ArrayList<String> urlList= new ArrayList<String>();
                    urlList.add(imgLink);
                    callback.URLListFetched(urlList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.Error();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                callback.Error();
            }
        });
        AppController.getInstance().addToRequestQueue(bookCoverReq, tag);
    }
    /**
     * Performs the same JSON lookup as FetchWebImageLink but gives the resolved URL directly to
     * the NetworkImageView, using the app's shared ImageLoader. No callback is involved: parse
     * errors are printed and network errors are logged, and the view is left as it was.
     */
    public static void LoadWebImage(String imgURL, String tag ,final NetworkImageView imgView)
    {
        JsonObjectRequest bookCoverReq = new JsonObjectRequest(Request.Method.GET,
                imgURL, (JSONObject) null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    imgView.setImageUrl(SiteURL+response.getString("image"), AppController.getInstance().getImageLoader());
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
        AppController.getInstance().addToRequestQueue(bookCoverReq, tag);
    }
    /**
     * The cover lookup goes through FetchWebImageLink, so the callback receives a list holding one
     * absolute image URL.
     */
    public static void FetchBookCoverLink(final String book_id, final String imgFormat , final NetworkCallback.URLListCallback callback)
    {
        String url = SiteURL+"/ajax/book_cover?book_id="+book_id+"&format="+imgFormat+ appendLanguageCode();

        // LoadBookCover uses the same tag, "book_cover_link_req" plus the ID. Cancelling this tag
        // therefore cancels both kinds of cover request for that book.
        String tag = TAGS.BookCoverLinkReqTag+book_id;

        FetchWebImageLink(url, tag, callback);
    }

    /**
     * Builds the same cover endpoint URL as FetchBookCoverLink but loads the result into a view
     * instead of returning it.
     */
    public static void LoadBookCover(final String book_id, final String imgFormat , final NetworkImageView imgView)
    {
        String url = SiteURL + "/ajax/book_cover?book_id=" + book_id + "&format=" + imgFormat+ appendLanguageCode();

        String tag = TAGS.BookCoverLinkReqTag + book_id;

        LoadWebImage(url, tag, imgView);
    }
    /**
     * Series covers and series banners differ only in their endpoint path and tag prefix; both
     * resolve through FetchWebImageLink.
     */
    public static void FetchSeriesCoverLink(final String series_id, final String imgFormat , final NetworkCallback.URLListCallback callback)
    {
        String url = SiteURL+"/ajax/series_cover?series_id="+series_id+"&format="+imgFormat+ appendLanguageCode();
        String tag = TAGS.SeriesCoverLinkReqTag+series_id;

        FetchWebImageLink(url, tag,callback);
    }
    public static void FetchSeriesBannerLink(final String series_id, final String imgFormat , final NetworkCallback.URLListCallback callback)
    {
        String url = SiteURL+"/ajax/series_banner?series_id="+series_id+"&format="+imgFormat+ appendLanguageCode();
        String tag = TAGS.SeriesBannerLinkReqTag+series_id;

        FetchWebImageLink(url, tag, callback);
    }
    /**
     * Expects an array of objects, each of which may have an "image" path. Every path found is
     * made absolute with SiteURL, and array order is kept.
     */
    public static void FetchBookPreviewImageLinks(final String book_id, final NetworkCallback.URLListCallback callback)
    {
        String url = SiteURL+"/ajax/book_preview_images?book_id="+book_id+ appendLanguageCode();
        JsonArrayRequest prevImagLinkReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<String> urlList= new ArrayList<String>();
                        try
                        {
                            for(int i= 0; i<response.length(); i++)
                            {
                                JSONObject entry = response.getJSONObject(i);
                                // Elements without "image" are skipped rather than treated as
                                // errors. The list can therefore be shorter than the array, or
                                // empty, and URLListFetched is still called.
                                if(entry.has("image"))
                                {
                                    String imgLink = entry.getString("image");
                                    urlList.add(SiteURL+imgLink);
                                }
                            }
                            callback.URLListFetched(urlList);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            callback.Error();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                callback.Error();
            }
        });
        AppController.getInstance().addToRequestQueue(prevImagLinkReq, TAGS.BookPreviewLinkReqTag+book_id);
    }
    /**
     * The tag ends with the series ID, so lists for different series can be cancelled separately.
     */
    public static void FetchBooksOfSeries(final String seriesId, final NetworkCallback.BookListCallback callback)
    {
        String url = SiteURL + "/ajax/series_books?series_id=" + seriesId+ appendLanguageCode();
        String fetchTag =TAGS.SeriesBooksReqTag+seriesId;
        FetchBookList(url, fetchTag, callback);
    }
    /**
     * Returns an unqueued request with no language parameter; the caller supplies the listeners
     * and queues it.
     */
    public static JsonArrayRequest fetchFrontpageFeaturedWorkReq(Response.Listener<JSONArray>  successListener, Response.ErrorListener errorListener)
    {
        String url = SiteURL+"/ajax/featured_frontpage_works";
        return new JsonArrayRequest(url, successListener, errorListener);
    }
    /**
     * This front-page list goes through FetchBookList with a fixed tag and, unlike the free-books
     * list, sends no language parameter.
     */
    public static void FetchFrontpageNewBooks(final NetworkCallback.BookListCallback callback)
    {
        String url = SiteURL + "/ajax/featured_new_books";
        String fetchTag =TAGS.FrontpageNewWorkReqTag;
        FetchBookList(url, fetchTag, callback);
    }
    public static void FetchFrontpageFreeBooks(final NetworkCallback.BookListCallback callback)
    {
        String url = SiteURL + "/ajax/featured_free_books?"+appendLanguageCode();
        String fetchTag =TAGS.FrontpageFreeWorkReqTag;
        FetchBookList(url, fetchTag, callback);
    }
    /**
     * Returns an unqueued array request; its reply is parsed by the caller's listener, not by
     * FetchBookList.
     */
    public static JsonArrayRequest FetchStoreFrontWorkReq(Response.Listener<JSONArray>  successListener, Response.ErrorListener errorListener)
    {
        String url = SiteURL+"/ajax/store_front?"+appendLanguageCode();
        return new JsonArrayRequest(url, successListener, errorListener);
    }
    /**
     * This request factory and the ones after it only build the URL from the ID and return a GET
     * request that is not queued. Parsing and queueing are left to the caller.
     */
    public static JsonObjectRequest FetchBookDownloadLinkReq(final String book_id, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/ajax/book_download_link?book_id="+book_id+ appendLanguageCode();

        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }
    public static JsonObjectRequest FetchBookParentSeriesInfoReq(final String book_id, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/ajax/parent_series_info?book_id="+book_id+ appendLanguageCode();

        return new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
    }
    public static JsonArrayRequest FetchBookSiblingsReq(final String book_id, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = SiteURL+"/ajax/book_siblings?book_id="+book_id+ appendLanguageCode();
        return new JsonArrayRequest(url, successListener, errorListener);
    }
    public static JsonArrayRequest FetchBookRecommendationReq(final String book_id, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = SiteURL+"/ajax/book_alikes?book_id="+book_id+ appendLanguageCode();
        return new JsonArrayRequest(url, successListener, errorListener);
    }
    public static JsonArrayRequest FetchPublisherTitlesReq(final String publisher_id, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener)
    {
        String url = SiteURL+"/ajax/series_by_publisher?publisher_id="+publisher_id+ appendLanguageCode();
        return new JsonArrayRequest(url, successListener, errorListener);
    }
    /**
     * This is the callback used by fetchBookDetailInfo and the two update methods. In this class,
     * BookDetailInfoLoaded is only ever called with true.
     */
    public interface NetworkCallbacks
    {
        void BookDetailInfoLoaded(boolean isLoaded);
        void ErrorOccured();
    }
    /**
     * Recounts the entries that have series or book info and acts only when the count equals the
     * list size. For example, with three entries, the first two replies give counts of 1 and 2 and
     * nothing happens; the third reply gives 3, which notifies the adapter and reports that
     * loading is done. Because the count starts from zero on each call, the order in which replies
     * arrive does not matter.
     */
    public static void updateBookTitles(final ArrayList<BookInfoEntry> list, final ArrayAdapter<?> adapter, final NetworkCallbacks netCallback)
    {
        int dataItemCount = 0;
        for(int i=0; i<list.size(); i++)
        {
            BookInfoEntry bookInfo = list.get(i);
            if(bookInfo.hasSeriesInfo() || bookInfo.hasBookInfo())
                dataItemCount++;
        }
        if(dataItemCount == list.size())
        {
            adapter.notifyDataSetChanged();
            netCallback.BookDetailInfoLoaded(true);
        }
    }
    /**
     * Counts an entry as done when either thumbnail URL is non-null, including "". When all
     * entries are done, it notifies the adapter and calls BookDetailInfoLoaded(true). This is
     * separate from updateBookTitles, so the callback can fire once for titles and once for
     * covers.
     */
    public static void  updateBookCovers(final ArrayList<BookInfoEntry> list, final ArrayAdapter<?> adapter, final NetworkCallbacks netCallback)
    {
        int dataItemCount = 0;
        for(int i=0; i<list.size(); i++)
        {
            BookInfoEntry bookInfo = list.get(i);
            if(bookInfo.getSeriesThumbnailUrl()!= null || bookInfo.getBookThumbnailUrl() != null)
                dataItemCount++;
        }
        if(dataItemCount == list.size())
        {
            adapter.notifyDataSetChanged();
            netCallback.BookDetailInfoLoaded(true);
        }

    }
    /**
     * A null or empty list does nothing. For each entry, a series ID takes priority over a book
     * ID. Each entry then gets one details request and one thumbnail request, and their listeners
     * write into that same entry before recounting the whole list. An entry with neither ID gets
     * no requests, so the counts reach the list size only if that entry already has info and a
     * thumbnail URL.
     */
    public static void fetchBookDetailInfo(final ArrayList<BookInfoEntry> list, final ArrayAdapter<?> adapter, final NetworkCallbacks netCallback)
    {
        if(list != null && list.size()> 0)
        {
            for(int i= 0; i<list.size(); i++) {
                final BookInfoEntry bookInfo = list.get(i);

                if (bookInfo.hasSeriesID()) {
                    JsonObjectRequest req = fetchSeriesInfoReq(bookInfo, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A JSON parse failure is only printed; the recount still runs. The
                            // entry then counts only if it already reported series info.
                            try {
                                JSONObject detail = response.getJSONObject("detail");
                                bookInfo.updateSeriesInfo(detail);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateBookTitles(list, adapter, netCallback);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d("", "Error: " + error.getMessage());
                            // On a network error the entry gets the placeholder title "Title" and
                            // ErrorOccured is called. updateBookTitles is not called on this path.
                            bookInfo.SetSeriesTitle("Title");
                            netCallback.ErrorOccured();
                        }
                    });
                    AppController.getInstance().addToRequestQueue(req, NetworkRequests.TAGS.SeriesInfoReqTag + bookInfo.GetSeriesID());
                    FetchSeriesCoverLink(bookInfo.GetSeriesID(), NetworkRequests.IMAGE_FORMAT.IMAGE_FORMAT_THUMBNAIL, new NetworkCallback.URLListCallback() {
                        @Override
                        public void URLListFetched(ArrayList<String> urlList) {
                            // FetchWebImageLink always passes a list with one element, so this
                            // check holds on that path and the thumbnail is set before the
                            // recount.
                            if (urlList.size() > 0) {
                                bookInfo.setSeriesThumbnailUrl(urlList.get(0));
                                updateBookCovers(list, adapter, netCallback);
                            }
                        }

                        @Override
                        public void Error() {
                            // The URL is set to "" rather than null so that a failed cover still
                            // counts as done in updateBookCovers.
                            bookInfo.setSeriesThumbnailUrl("");
                            updateBookCovers(list, adapter, netCallback);
                        }
                    });
                } else if (bookInfo.hasBookID()) {
                    JsonObjectRequest req = fetchBookInfoReq(bookInfo, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // This mirrors the series branch using book details: parse failures
                            // are printed and the titles are still recounted.
                            try {
                                JSONObject detail = response.getJSONObject("detail");
                                bookInfo.updateBookInfo(detail);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateBookTitles(list, adapter, netCallback);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d("", "Error: " + error.getMessage());
                            // On a network error the entry gets the placeholder title "Title",
                            // ErrorOccured is called, and the titles are not recounted.
                            bookInfo.setBookTitle("Title");
                            netCallback.ErrorOccured();
                        }
                    });
                    AppController.getInstance().addToRequestQueue(req, NetworkRequests.TAGS.BookInfoReqTag + bookInfo.getBookID());
                    FetchBookCoverLink(bookInfo.getBookID(), NetworkRequests.IMAGE_FORMAT.IMAGE_FORMAT_THUMBNAIL, new NetworkCallback.URLListCallback() {
                        @Override
                        public void URLListFetched(ArrayList<String> urlList) {
                            if (urlList.size() > 0) {
                                bookInfo.setBookThumbnailUrl(urlList.get(0));
                                updateBookCovers(list, adapter, netCallback);
                            }
                        }

                        @Override
                        public void Error() {
                            // As in the series branch, "" marks a failed cover as done so that the
                            // cover count can still reach the list size.
                            bookInfo.setBookThumbnailUrl("");
                            updateBookCovers(list, adapter, netCallback);
                        }
                    });
                }
            }
        }
    }
    /**
     * The store name and book ID are appended as given. For book "7" and store "android", the URL
     * ends with "/ajax/book_commerce_info?book_id=7&store=android&lang=zh_cn". The request is
     * returned without being queued.
     */
    public static JsonObjectRequest FetchBookCommerceInfo(String book_id, String store_name, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener)
    {
        String url = SiteURL+"/ajax/book_commerce_info?book_id="+book_id+"&store="+store_name+ appendLanguageCode();

        JsonObjectRequest reuest = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null, successListener, errListener);
        return reuest;
    }
    /**
     * The mobile NetworkInfo is null-checked before its state is read. Because of the
     * short-circuit ||, the Wi-Fi state is queried only when mobile is not connected.
     */
    public static boolean IsConnectedToInternet(final Activity act)
    {
        ConnectivityManager connMgr = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }
    /**
     * isAvailable reports whether a Wi-Fi connection is possible, not whether one is active.
     */
    public static boolean IsWiFiAvailable(final Activity act)
    {
        ConnectivityManager connMgr = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi.isAvailable())
            return true;
        else
            return false;
    }
    /**
     * Returns false when the device reports no mobile network info at all (null), as well as when
     * mobile is unavailable.
     */
    public static boolean IsMobileConnectionAvailable(final Activity act)
    {
        ConnectivityManager connMgr = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobile != null && mobile.isAvailable())
            return true;
        else
            return false;
    }
    /**
     * A null email is sent as an empty email parameter. Feedback that Utility.isStringEmpty treats
     * as empty sends nothing. Both values are escaped and sent as query parameters of a GET
     * request. The reply is ignored and errors are only logged, so the caller gets no result.
     */
    public static void SendUserFeedback(String email_address, final String feedback_text)
    {
        String urlEmail = "";
        if(email_address!= null)
            urlEmail = Utility.EncodePercentEscapedString(email_address);

        if( !Utility.isStringEmpty(feedback_text))
        {
            String urlFeedback = Utility.EncodePercentEscapedString(feedback_text);

            String url = SiteURL+"/ajax/user_feedback?email="+urlEmail+"&feedback="+urlFeedback;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject reponse) {

                        }
                    }, new Response.ErrorListener() {
                @Override

                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("", "Error: " + error.getMessage());
                }
            });
            AppController.getInstance().addToRequestQueue(req, NetworkRequests.TAGS.SendUserFeedbackReqTag);
        }
    }
    /**
     * The code is appended without escaping. Both listeners are empty, so the caller cannot learn
     * whether registration succeeded.
     */
    public static void SendPromotionCode(String promo_code)
    {
        String url = SiteURL+"/user/add_promo_code?promo_code="+promo_code;
        JsonObjectRequest promoCodeSendReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {

                    }
                }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(promoCodeSendReq, TAGS.UserPromoCodeRegistrationTag);
    }
    /**
     * Requests the same endpoint as UserRedeemableBookCount but throws the reply away.
     */
    public static void PromotionStatus()
    {
        String url = SiteURL+"/user/promotion_status";
        JsonObjectRequest promoCodeSendReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {

                    }
                }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(promoCodeSendReq, NetworkRequests.TAGS.UserPromotionStatusCheckTag);
    }
    /**
     * The book ID is appended without escaping, and the outcome is neither reported nor logged.
     */
    public static void RedeemPromotionCode(String bookID)
    {
        String url = SiteURL+"/user/redeem_promotion?book_id="+bookID;
        JsonObjectRequest promoCodeSendReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {

                    }
                }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(promoCodeSendReq, TAGS.UserRedeemPromoCodeTag);
    }
    /**
     * Reads "redeemable_book_count" from the promotion status reply; for example,
     * {"redeemable_book_count":3} calls NumberFetched(3). A missing key, a value that is not an
     * int, or a network error all lead to callback.Error().
     */
    public static void UserRedeemableBookCount(final NetworkCallback.NumberQueryCallback callback)
    {
        String url = SiteURL+"/user/promotion_status";
        JsonObjectRequest promoCodeSendReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {
                        try{
                            if(reponse.has("redeemable_book_count"))
                            {
                                int num = reponse.getInt("redeemable_book_count");
                                callback.NumberFetched(num);
                            }
                            else
                            {
                                callback.Error();
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            callback.Error();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {
                callback.Error();
            }
        });
        // This uses the same tag as RedeemPromotionCode, so cancelling that tag also cancels this
        // count query.
        AppController.getInstance().addToRequestQueue(promoCodeSendReq, TAGS.UserRedeemPromoCodeTag);
    }
    /**
     * Returns the server endpoint that receives Alipay payment notifications; the client-side
     * variant below uses a separate path.
     */
    public static String GetAlipayNotifyURL()
    {
        return SiteURL+"/ajax/notify_payment/alipay";
    }
    public static String GetAlipayClientNotifyURL()
    {
        return SiteURL+"/ajax/notify_payment/alipay_client";
    }
};
