/*
 * Runs the download path from end to end: series screen, details, the purchase button, the
 * mobile-data warning, then a DownloadManager request that AppTestRunner.completeDownloads fetches
 * and reports as complete. The app's handling of that broadcast records the book and its series
 * and leaves the archive and cover on the device. Later tests call DownloadHelper directly to
 * check how a download is named, moved into the books folder and recorded in the database, for a
 * series book and for a single book.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.network.DownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** Downloading a book (job 1), and the naming, moving and recording it rests on. */
@RunWith(AppTestRunner.class)
public class DownloadTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Test
    public void freeBookFromItsSeriesDownloadsOnMobileDataAfterTheWarning() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking Wi-Fi as disconnected makes the app treat the connection as mobile data, so it
        // warns before downloading.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        ActivityController<SingleGridViewActivity> seriesPage = Robolectric.buildActivity(SingleGridViewActivity.class,
                new Intent(app, SingleGridViewActivity.class).putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS)
                        .putExtra("root_series_id", "1").putExtra("show_banner_image", true)
                        .putExtra("series_title", "Lantern Street").putExtra("series_description", "Night couriers")).setup();
        Activity series = seriesPage.get();
        GridView grid = (GridView) series.findViewById(R.id.header_grid_view);
        // Waits until the first book's cell exists and has its info from the service, since
        // tapping it earlier would hand on an incomplete book.
        AppTestRunner.waitUntil(() -> grid.getCount() > 4 && ((BookInfoEntry) grid.getItemAtPosition(4)).hasBookInfo());
        grid.performItemClick(null, 4, 4);   // the first book, after the banner's row of four cells
        Intent detailsIntent = shadowOf(series).getNextStartedActivity();
        assertEquals("101", detailsIntent.getStringExtra("root_book_id"));
        seriesPage.pause().stop();

        Activity details = Robolectric.buildActivity(BookDetailInfoActivity.class, detailsIntent).setup().get();
        Button button = (Button) details.findViewById(R.id.purchase_button);
        AppTestRunner.waitUntil(() -> button.getText().toString().equals("Download for free"));
        button.performClick();
        // The first press also brings up a dialog, and its negative button cancels it, so no
        // request is queued at this point (only one is counted later).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download for free", button.getText().toString());   // declined: offered again
        button.performClick();
        // The label turns to Downloading as soon as the button is pressed, before the warning has
        // been answered.
        assertEquals("Downloading", button.getText().toString());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_warning_mobile_download), shadowOf(warning).getMessage());
        // Accepting the warning is what queues the request with DownloadManager.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        AppTestRunner.waitUntil(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(1, AppTestRunner.completeDownloads(app));

        // The record appears only once the completion broadcast has been handled, and the same
        // screen's button then reads Read.
        AppTestRunner.waitUntil(() -> db.HasBookRecord("101"));
        assertEquals("Read", button.getText().toString());
        BookInfoEntry book = db.GetBookRecord("101");
        // The issue number and parent series come from what the series screen handed on.
        assertEquals(1, book.GetBookIssueNumber());
        assertEquals("1", book.GetParentSeriesID());
        assertTrue(new File(Utility.GetFileDirectory(app), book.GetBookLocalFilePath()).isFile());
        assertTrue(new File(Utility.GetCoverDirectory(app), book.GetBookLocalCoverFilePath()).isFile());
        BookInfoEntry seriesRecord = db.GetSeriesRecord("1");
        // The series record keeps the title and description the series screen was started with.
        assertEquals("Lantern Street", seriesRecord.GetSeriesTitle());
        assertEquals("Night couriers", seriesRecord.getSeriesDescription());
    }

    @Test
    public void detailsSaveTheirDownloadAfterBeingLeftAndShowOnlyTheirOwnBookAsRead() throws Exception {
        ActivityController<BookDetailInfoActivity> first = details("101");
        Button button = (Button) first.get().findViewById(R.id.purchase_button);
        button.performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        AppTestRunner.waitUntil(() -> shadowOf(dm).getRequestCount() == 1);
        // The screen is left and returned to while its download is pending, and the download must
        // still be saved and the button still updated afterwards.
        first.pause().stop().restart().resume();   // left and come back to
        AppTestRunner.completeDownloads(app);
        AppTestRunner.waitUntil(() -> db.HasBookRecord("101"));
        assertEquals("Read", button.getText().toString());
        first.pause().stop().destroy();

        // a download left behind by a closed screen is saved, but doesn't turn another book's button
        ActivityController<BookDetailInfoActivity> closed = details("501");
        ((Button) closed.get().findViewById(R.id.purchase_button)).performClick();
        AppTestRunner.waitUntil(() -> shadowOf(dm).getRequestCount() == 2);
        closed.pause().stop().destroy();
        // Book 402's screen is open when 501's download completes, and its label must stay
        // Download for free.
        Button other = (Button) details("402").get().findViewById(R.id.purchase_button);
        AppTestRunner.completeDownloads(app);
        AppTestRunner.waitUntil(() -> db.HasBookRecord("501"));
        assertEquals("Download for free", other.getText().toString());
    }

    /**
     * Starts details with only root_book_id and waits for the free label, so it is meant for free
     * books; a paid id would time out after 15 s.
     */
    private ActivityController<BookDetailInfoActivity> details(String id) {
        ActivityController<BookDetailInfoActivity> details = Robolectric.buildActivity(BookDetailInfoActivity.class,
                new Intent(app, BookDetailInfoActivity.class).putExtra("root_book_id", id)).setup();
        Button button = (Button) details.get().findViewById(R.id.purchase_button);
        AppTestRunner.waitUntil(() -> button.getText().toString().equals("Download for free"));
        return details;
    }

    @Test
    public void downloadIsNamedForItsBookAndMovedIntoTheBooksFolder() throws Exception {
        DownloadHelper helper = new DownloadHelper(app);
        helper.SetBookID("201");
        String link = "https://books.example/download/book_201.zip?key=k1";
        helper.StartFileDownloading(link);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The queued request's destination is where DownloadManager writes the file.
        File queued = new File(shadowOf(shadowOf(dm).getRequest(helper.GetDownloadID())).getDestination().getPath());
        assertEquals(app.getExternalFilesDir(null), queued.getParentFile());
        // The temporary name is "ic", sixteen letters or digits, "b" and the book id, then the
        // link's last path segment without its query.
        assertTrue(queued.getName(), queued.getName().matches("ic[A-Za-z0-9]{16}b201book_201\\.zip"));

        // These bytes stand for the finished download, so the move below can be checked by its
        // content.
        Files.write(queued.toPath(), new byte[] {1, 2, 3});
        helper.SaveFileToLocalDirectory(Uri.fromFile(queued).toString(), link);
        // Saving moves the file: the temporary one is gone, and the books folder holds "b201" plus
        // "book_201.zip" with the same three bytes.
        assertFalse(queued.exists());
        assertEquals("b201book_201.zip", helper.GetBookFileName());
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(Utility.GetFileDirectory(app), "b201book_201.zip").toPath()));
    }

    @Test
    public void aSeriesIsRecordedOnceAndASingleBookWithoutIssue() throws Exception {
        // Book 101 is already shelved in series 1, so the next series book must join that record
        // instead of adding another.
        AppTestRunner.shelve(app, "101", "1", 1);
        for (String id : new String[] {"102", "501"}) {
            DownloadHelper helper = new DownloadHelper(app);
            helper.SetBookID(id);
            // UpdateDatabase finishes asynchronously, so each record is awaited before the next
            // helper starts.
            helper.UpdateDatabase();
            AppTestRunner.waitUntil(() -> db.HasBookRecord(id));
        }
        assertEquals(1, db.GetAllSeries().size());
        // Book 102 is recorded as issue 2 of series 1, and series 1 then holds two local books.
        assertEquals(2, db.GetBookRecord("102").GetBookIssueNumber());
        assertEquals(2, db.GetSeriesLocalBooks("1").size());
        // Book 501 belongs to no series, so it is recorded with issue -1 and listed among the
        // single books.
        assertEquals(-1, db.GetBookRecord("501").GetBookIssueNumber());
        assertEquals("501", db.GetSingleBooks().get(0).getBookID());
    }
}
