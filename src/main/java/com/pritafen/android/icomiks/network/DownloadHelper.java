package com.pritafen.android.icomiks.network;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class tracks one book download: its details, cover, parent series, the queued
 * DownloadManager job, the move to the books directory, and the database records.
 */
public class DownloadHelper {
    long mDownloadID;
    Context mContext;

    String mDownloadLink;
    //book ID that is related to this file
    private String mBookID;
    //book title that is used as the download descriptoin
    private String mBookTitle;
    //book subtitle of the book
    private String mBookSubtitle;
    //book description of the book
    private String mBookDescription;
    //local book file name that is saved for this download
    private String mBookFileName;
    //local book cover file path
    private String mCoverFileName;
    //EntryInfo that wrappes the new book info - used for adding into the database
    private BookInfoEntry mBookInfo;
    //Issue number inside the parent series
    private int mBookIssueNumberInSeries = -1;

    //Parent series ID, used for adding into the database
    private String mParentSeriesID = null;
    //Parent series name, used for adding into the database
    private String mParentSeriesTitle = null;
    //Parent series subtitle, used for adding into the database
    private String mParentSeriesSubtitle = null;
    //Parent series description, used for adding into the database
    private String mParentSeriesDescription = null;
    //Parent series info, used for adding into the database
    private BookInfoEntry mSeriesInfo;
    //Whether the cover has been saved or not
    private boolean mCoverHasBeenSaved = false;
    public DownloadHelper(Context context) {
        mContext = context;
    }

    /**
     * The download starts before any book fields are set, so the request title falls back to
     * str_download.
     */
    public DownloadHelper(Context context, String fileURL) {
        mContext = context;
        StartFileDownloading(fileURL);
    }

    //Fetches the download ID of the current download
    public long GetDownloadID() {
        return mDownloadID;
    }

    //Fetches the download link of the current download
    public String GetDownloadLink() {
        return mDownloadLink;
    }

    //Sets the book ID for this download
    public void SetBookID(String bookID) {
        mBookID = bookID;
    }

    //Gets the book ID for this download
    public String GetBookID() {
        return mBookID;
    }

    //Sets book title for the download
    public void SetBookTitle(String bookTitle) {
        mBookTitle = bookTitle;
    }

    //Returns the book title of this download
    public String GetBookTitle() {
        return mBookTitle;
    }

    //Sets book subtitle for the download
    public void SetBookSubtitle(String bookSubtitle) {
        mBookSubtitle = bookSubtitle;
    }

    //Returns the book subtitle of this download
    public String GetBookSubtitle() {
        return mBookSubtitle;
    }

    //Sets book description for the download
    public void SetBookDescription(String bookDesc) {
        mBookDescription = bookDesc;
    }

    //Returns the book description of this download
    public String GetBookDescription() {
        return mBookDescription;
    }

    //Returns the book cover file name of this download
    public String GetBookCoverFileName() {
        return mCoverFileName;
    }

    //Returns the book file name of this download - only set once the file has been saved locally
    public String GetBookFileName() {
        return mBookFileName;
    }

    //Sets the parent series information of this download
    public void SetParentSeriesInfo(String sId, String sTitle, String sSubtitle, String sDescription) {
        mParentSeriesID = sId;
        mParentSeriesTitle = sTitle;
        mParentSeriesSubtitle = sSubtitle;
        mParentSeriesDescription = sDescription;
    }

    //Starts downloading the book file for the given book ID
    public void StartDownloading(String bookID) {
        // A null bookID does nothing.
        if (bookID != null) {
            final BookInfoEntry bookInfo = new BookInfoEntry();
            bookInfo.setBookID(bookID);
            //Fetch the book info from the network
            JsonObjectRequest bookDetailReq = NetworkRequests.fetchBookInfoReq(
                    bookInfo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject detailObject = response.getJSONObject("detail");
                        //Update the book info from the info object returned from the network
                        bookInfo.updateBookInfo(detailObject);
                        //Start downloading the book file
                        StartDownloading(bookInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("", "Error: " + error.getMessage());
                    bookInfo.setBookTitle("Title");
                }
            });
            //Add the request to the queue for execution
            AppController.getInstance().addToRequestQueue(bookDetailReq, "book_info_req" + bookID);
        }
    }

    //Starts downloading the book file for the given book information
    public void StartDownloading(final BookInfoEntry book) {
        if (book != null) {
            // These fields are copied first because DownloadBookCover and FetchParentInfo read
            // mBookID immediately.
            mBookID = book.getBookID();
            mBookTitle = book.getBookTitle();
            mBookSubtitle = book.getBookSubtitle();
            mBookDescription = book.getBookDescription();

            //If cover hasn't been saved yet, save it immediately
            if (!mCoverHasBeenSaved)
                DownloadBookCover();

            //If parent series ID wasn't set before, fetch the parent series id to put in
            //the database later
            if (mParentSeriesID == null) {
                FetchParentInfo();
            }
            //Make the network request to the server to fetch the book download link
            JsonObjectRequest downloadLinkReq =  NetworkRequests.FetchBookDownloadLinkReq(
                    book.getBookID(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String link   = response.getString("link");
                        String downloadKey  = response.getString("download_key");
                        //Combine the download link
                        mDownloadLink = "https://books.example" + link + "?key=" + downloadKey;
                        //Pass the book's information to be used by the download manager
                        //Later this information will be added into the database as well
                        SetBookID(book.getBookID());
                        SetBookTitle(book.getBookTitle());
                        SetBookSubtitle(book.getBookSubtitle());
                        SetBookDescription(book.getBookDescription());
                        //Begin downloading
                        StartFileDownloading(mDownloadLink);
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

            //Run  the network request
            AppController.getInstance().addToRequestQueue(downloadLinkReq,
                    "book_download_link_req" + book.getBookID());
        }
    }

    //Downloads the cover of the current downloaded book
    public void DownloadBookCover() {
        //Get the link for the cover
        NetworkRequests.FetchBookCoverLink(mBookID, "t",
                new NetworkCallback.URLListCallback() {
                    @Override
                    public void URLListFetched(ArrayList<String> urlList) {
                        // Only the first URL is used, so an empty list throws here. Max width and
                        // height of 0 decode the image at full size.
                        ImageRequest imageRequest = new ImageRequest(
                                urlList.get(0), new Response.Listener<Bitmap>() {

                            @Override
                            public void onResponse(Bitmap response) {
                                //After the cover has been downloaded, save the cover to local
                                //file directory
                                SaveBookCover(mContext, response);
                            }
                        }, 0, 0, null, null);
                        // This tag is the same for every book, unlike the other requests, which
                        // append the book ID.
                        AppController.getInstance().addToRequestQueue(imageRequest,
                                "book_cover_link_req");
                    }

                    @Override
                    public void Error() {
                    }
                }
        );
    }

    //Gets the data about the parent series of this book to determine its parent
    public void FetchParentInfo() {
        JsonObjectRequest parentInfoReq = NetworkRequests.FetchBookParentSeriesInfoReq(
                mBookID, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    //  Parse in the parent series info
                    JSONObject detailObj = response.getJSONObject("detail");
                    // Keys that are absent leave the earlier values untouched, including values
                    // given through SetParentSeriesInfo.
                    if (detailObj != null && detailObj.has("series_id"))
                        mParentSeriesID = detailObj.getString("series_id");
                    if (detailObj != null && detailObj.has("title"))
                        mParentSeriesTitle = Utility.stringUTF8(detailObj.getString("title"));
                    if (detailObj != null && detailObj.has("subtitle"))
                        mParentSeriesSubtitle = Utility.stringUTF8(detailObj.getString("subtitle"));
                    if (detailObj != null && detailObj.has("description"))
                        mParentSeriesDescription = Utility.stringUTF8(detailObj.getString("description"));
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
        AppController.getInstance().addToRequestQueue(parentInfoReq,
                "book_parent_series_req" + mBookID);
    }

    //Starts downloading the file given by the download link
    public void StartFileDownloading(String fileURL) {
        DownloadManager.Request request  = new DownloadManager.Request(Uri.parse(fileURL));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        // A null title falls back to the generic download string.
        if (mBookTitle != null)
            request.setTitle(mBookTitle);
        else
            request.setTitle(mContext.getString(R.string.str_download));

        request.setDescription(mContext.getString(R.string.str_downloading) + (mBookTitle != null ? " " + mBookTitle : ""));

        String urlWithoutParams = fileURL.substring(0, fileURL.lastIndexOf('?'));
        String bookFileName = urlWithoutParams.substring(urlWithoutParams.lastIndexOf('/') + 1);
        String newFileName = "b" + mBookID + bookFileName;
        String downloadFileName = "ic" + Utility.
                GenerateStringWithASCIICharNumber(new Random(),
                        16) + newFileName;
        // A null directory type places the file at the root of the app's external files directory.
        request.setDestinationInExternalFilesDir(mContext, null, downloadFileName);

        DownloadManager downloadManager = (DownloadManager) mContext.
                getSystemService(Context.DOWNLOAD_SERVICE);
        //Queue the download and keep its ID
        mDownloadID = downloadManager.enqueue(request);
    }

    //Saves book cover into the application's cover directory
    public void SaveBookCover(Context context, Bitmap bmp) {
        if (bmp != null) {
            File coverDir = Utility.GetCoverDirectory(context);
            // The listing is taken once, before the loop. It throws if the cover directory is
            // missing, because listFiles then returns null.
            File[] coverDirFiles = coverDir.listFiles();
            String coverFileAppendix = "";
            boolean nameIsAvailable = false;
            String newFileName;
            // This retries random 8-character suffixes until neither the .jpg nor the .jpeg form
            // exists in that listing.
            do {
                nameIsAvailable = true;
                coverFileAppendix = Utility.GenerateStringWithASCIICharNumber(new Random(), 8);
                for (int i = 0; i < coverDirFiles.length; i++) {
                    String filename = coverDirFiles[i].getName();
                    String jpgFileName = "cover-" + coverFileAppendix + ".jpg";
                    String jpegFileName = "cover-" + coverFileAppendix + ".jpeg";

                    if (filename.equals(jpgFileName) || filename.equals(jpegFileName))
                        nameIsAvailable = false;
                }
            } while (!nameIsAvailable);
            newFileName = "cover-" + coverFileAppendix + ".jpg";

            File file = new File(coverDir, newFileName);
            try (FileOutputStream outStream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                // Only the bare file name is kept, relative to the cover directory. Both fields
                // change only after the file is fully written.
                mCoverFileName = newFileName;
                mCoverHasBeenSaved = true;
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    //Renames the book file to its local name and moves that file to the local books directory
    public void SaveFileToLocalDirectory(String pkgUriString, String downloadStr) {
        String urlWithoutParams = downloadStr.substring(0, downloadStr.lastIndexOf('?'));
        String bookFileName = urlWithoutParams.substring(urlWithoutParams.lastIndexOf('/') + 1);
        File booksDir = Utility.GetFileDirectory(mContext);
        // This must match the name built in StartFileDownloading from the same URL, so downloadStr
        // also needs a '?'. Both produce "b" + book ID + the last path segment.
        String newFileName = "b" + mBookID + bookFileName;
        Uri downloadedUri = Uri.parse(pkgUriString);
        String downloadedFileName = downloadedUri.getPath();
        File downloadedFile = new File(downloadedFileName);
        File newFile = new File(booksDir, newFileName);
        boolean isSameFile = downloadedFile.getAbsolutePath().equals(newFile.
                getAbsolutePath()) ? true : false;
        try {
            // When the download already sits at the target path, nothing is copied and
            // mBookFileName is not set.
            if (!isSameFile) {
                try (InputStream inStream = new FileInputStream(downloadedFile);
                     OutputStream outStream = new FileOutputStream(newFile)) {
                    byte[] buff = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = inStream.read(buff)) > 0) {
                        outStream.write(buff, 0, len);
                    }
                }
                // The source is deleted only after a complete copy; the result of delete is not
                // checked.
                downloadedFile.delete();
                mBookFileName = newFileName;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //private helper method that adds both the parent series and current book into the database
    private void InsertSeriesAndBookIntoDatabase() {
        if (!Utility.isStringEmpty(mBookID)) {
            // If the book belongs to a series but its issue number is still negative, nothing is
            // written at all. A book with no series is inserted with issue number -1.
            if (!Utility.isStringEmpty(mParentSeriesID) && mBookIssueNumberInSeries < 0)
                return;
            DatabaseHandler dbHandler = new DatabaseHandler(mContext);
            //put parent into database
            if (!Utility.isStringEmpty(mParentSeriesID)) {
                // An existing series is only updated, keeping its stored title and description. A
                // new series is created marked as having new books.
                if (dbHandler.HasSeriesRecord(mParentSeriesID)) {
                    dbHandler.UpdateSeriesForNewBook(mParentSeriesID);
                } else {
                    mSeriesInfo = new BookInfoEntry();
                    mSeriesInfo.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_SERIES);
                    mSeriesInfo.SetSeriesID(mParentSeriesID);
                    mSeriesInfo.SetSeriesTitle(mParentSeriesTitle);
                    mSeriesInfo.setSeriesSubtitle(mParentSeriesSubtitle);
                    mSeriesInfo.setSeriesDescription(mParentSeriesDescription);
                    mSeriesInfo.SetLocalSeriesHasNewBooks(true);
                    mSeriesInfo.SetLocalSeriesUpdateTime(Utility.GetCurrentDateTimeString());
                    dbHandler.AddSeries(mSeriesInfo);
                }
            }
            //put book into database
            if (!dbHandler.HasBookRecord(mBookID)) {
                mBookInfo = new BookInfoEntry();
                mBookInfo.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_BOOK);
                mBookInfo.setBookID(mBookID);
                mBookInfo.setBookTitle(mBookTitle);
                mBookInfo.setBookSubtitle(mBookSubtitle);
                mBookInfo.setBookDescription(mBookDescription);
                mBookInfo.SetBookLocalCoverFilePath(mCoverFileName);
                mBookInfo.SetDownloadTimeString(Utility.GetCurrentDateTimeString());
                mBookInfo.SetBookHasBeenOpened(false);
                mBookInfo.SetLanguageCode("zh_cn");
                // A new book starts unopened at page 0, panel 0.
                mBookInfo.SetLastPage(0);
                mBookInfo.SetLastPanel(0);
                mBookInfo.SetBookLocalDecompressPassword("");
                mBookInfo.SetBookLocalFilePath(mBookFileName);
                mBookInfo.SetReaderMode(0);
                mBookInfo.SetParentSeriesID(mParentSeriesID);
                mBookInfo.SetBookIssueNumber(mBookIssueNumberInSeries);
                dbHandler.AddBook(mBookInfo);
            }
        }
    }

    //private helper method to fetch the book issue number
    private void FetchBookIssueNumberInSeries() {
        if (!Utility.isStringEmpty(mBookID)) {
            // The network request is skipped when the issue number is already known; a value of 0
            // or more counts as known.
            if (mBookIssueNumberInSeries < 0) {
                JsonArrayRequest bookSibingReq = NetworkRequests.FetchBookSiblingsReq(mBookID,
                        new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); ++i) {
                                JSONObject recordObj = response.getJSONObject(i);
                                recordObj = recordObj.getJSONObject("book");
                                // The last sibling whose book_id matches wins. A non-numeric
                                // issue_number throws, which stops the scan and is swallowed.
                                if (recordObj.has("book_id") && recordObj.getString("book_id").
                                        equals(mBookID))
                                    mBookIssueNumberInSeries = Integer.
                                            parseInt(recordObj.getString("issue_number"));
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                        // This runs even when parsing failed or no sibling matched, so the check
                        // at the start of InsertSeriesAndBookIntoDatabase decides whether anything
                        // is written. A network error ends the chain with no database write.
                        InsertSeriesAndBookIntoDatabase();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("", "Error: " + error.getMessage());
                    }
                });
                AppController.getInstance().addToRequestQueue(bookSibingReq,
                        "book_siblings" + mBookID);
            } else {
                InsertSeriesAndBookIntoDatabase();
            }
        }
    }

    //Updates the database with the book info saved in the application
    public void UpdateDatabase() {
        // The steps are chained through Volley callbacks: parent series, then issue number, then
        // the database insert. Each step starts only after the previous response.
        if (!Utility.isStringEmpty(mBookID)) {
            //Determine the parent series of the book
            if (!Utility.isStringEmpty(mParentSeriesID)) {
                FetchBookIssueNumberInSeries();
            } else {
                JsonObjectRequest parentSeriesInfoReq = NetworkRequests.FetchBookParentSeriesInfoReq(
                        mBookID, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject detailObj = response.getJSONObject("detail");
                            if (detailObj.has("series_id"))
                                mParentSeriesID = detailObj.getString("series_id");
                            if (detailObj.has("title"))
                                mParentSeriesTitle = Utility.stringUTF8(detailObj.getString("title"));
                            if (detailObj.has("subtitle"))
                                mParentSeriesSubtitle = Utility.stringUTF8(detailObj.getString("subtitle"));
                            if (detailObj.has("description"))
                                mParentSeriesDescription = Utility.stringUTF8(detailObj.getString("description"));
                        } catch (JSONException e) { e.printStackTrace(); }
                        // This is called even when the parse failed, so the book can be inserted
                        // without a series if series_id never arrived.
                        FetchBookIssueNumberInSeries();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("", "Error: " + error.getMessage());
                    }
                });
                // This uses the same tag as FetchParentInfo for the same book.
                AppController.getInstance().addToRequestQueue(parentSeriesInfoReq,
                        "book_parent_series_req" + mBookID);
            }
        }
    }
}
