/*
 * Exercises BookReaderWebViewActivity: the reader.html URL and query it loads for a book, the
 * JavaScript interface it registers as "Android", the options and next-step dialogs, and the
 * result it hands back to the shelf. Most tests follow the shelf-to-reader path. openFromShelf
 * starts a local-books grid, taps a position and builds the reader from the Intent the shelf
 * started for a result, and it keeps the shelf and that Intent in fields so the result can be
 * delivered back. Page calls go through fromPage or nextStep, which call the interface and then
 * run or check what it put on screen. Tests that add to UserAccountManager's collected books
 * remove the entry again in finally, because that list is reached through a shared instance.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.pritafen.android.icomiks.BookReaderWebViewActivity.WebAppInterface;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The WebView reader (jobs 3 and 4): what it hands reader.html, and what the page's calls do. */
@RunWith(AppTestRunner.class)
public class WebViewReaderTest {
    /**
     * The application context, used for assets, preferences, the database, the files directory and
     * system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromShelf, so that the buy test can deliver the reader's result to the same shelf
     * and request Intent.
     */
    private Activity shelf;
    private Intent readerIntent;

    /** Opens the series' books on the local shelf, taps the one at the position and starts the reader it asks for. */
    private BookReaderWebViewActivity openFromShelf(String seriesId, int position) {
        // A LOCAL_BOOKS fetch lists the books already on the device for the series, which the test
        // has put there with shelve.
        shelf = Robolectric.buildActivity(SingleGridViewActivity.class, new Intent(app, SingleGridViewActivity.class)
                .putExtra("fetch_type", Constants.FetchType.LOCAL_BOOKS).putExtra("root_series_id", seriesId)).setup().get();
        ((GridView) shelf.findViewById(R.id.header_grid_view)).performItemClick(null, position, position);
        // The shelf starts the reader for a result, so the Intent is taken from the for-result
        // queue and not from the plain started-activity one.
        readerIntent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BookReaderWebViewActivity.class, readerIntent).setup().get();
    }

    /** The page the reader has loaded, once its book has been extracted. */
    private static Uri page(Activity reader) {
        // The WebView's shadow records the last URL it was asked to load, and that stays null
        // until the reader loads the page.
        WebView view = (WebView) reader.findViewById(R.id.reader_webview);
        AppTestRunner.waitUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        return Uri.parse(shadowOf(view).getLastLoadedUrl());
    }

    private static WebAppInterface android(Activity reader) {
        // Returns the object added under the name "Android", the one reader.html calls.
        return (WebAppInterface) shadowOf((WebView) reader.findViewById(R.id.reader_webview)).getJavascriptInterface("Android");
    }

    /** Calls the page's interface as the WebView does, from a thread of its own, and runs what it posts. */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        // Joining before idling makes sure the call has finished and posted its work, so idle()
        // runs that work on the main looper.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's call past the last page, repeated until its dialog shows the button with the text (any text if null). */
    private static Dialog nextStep(WebAppInterface js, int buttonId, String text) {
        // A one-element array lets the lambda hand out the dialog it found.
        Dialog[] shown = new Dialog[1];
        AppTestRunner.waitUntil(() -> {
            // Each try calls again and dismisses a dialog that does not match, so the next try's
            // latest dialog is the newly shown one and not an old one.
            js.showNextStepDialog();
            shown[0] = ShadowDialog.getLatestDialog();
            Button button = shown[0] == null ? null : (Button) shown[0].findViewById(buttonId);
            // contentEquals compares against the button's CharSequence text; a null text accepts
            // any label.
            if (button != null && (text == null || text.contentEquals(button.getText()))) return true;
            if (shown[0] != null) shown[0].dismiss();
            return false;
        });
        return shown[0];
    }

    @Test
    public void readsTheBookFromItsBookmarkSavesItOnBackAndResumesThere() throws Exception {
        try (InputStream asset = app.getAssets().open("html/reader.html")) {
            // The page the reader loads is a packaged asset; its first byte must be present and
            // non-zero.
            assertTrue(asset.read() > 0);
        }
        AppTestRunner.shelve(app, "101", "1", 1);
        // The orientation preference value 2 gives landscape, as the next assertion shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("orientation", 2).commit();
        BookReaderWebViewActivity reader = openFromShelf("1", 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        Uri page = page(reader);
        assertEquals("file:///android_asset/html/reader.html", page.buildUpon().clearQuery().build().toString());
        // The file parameter is the extracted book's book.ccb, and base is the folder it sits in.
        File meta = new File(page.getQueryParameter("file"));
        assertEquals("book.ccb", meta.getName());
        assertTrue(meta.isFile());
        assertEquals(meta.getParent(), page.getQueryParameter("base"));
        assertEquals("0", page.getQueryParameter("readerMode"));
        // A book never read before opens at page 0 in reader mode 0.
        assertEquals("0", page.getQueryParameter("lastPage"));

        // The page turns to the third page; a tap in the middle asks for the options, and the user leaves.
        android(reader).updateReadingBookMarks(0, 2, 0);
        // The options dialog is asked for from a bridge thread, as the WebView would ask for it.
        fromPage(android(reader)::showOptionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_operation_exit).performClick();
        // The bookmark for page 2 is already saved when exit is chosen, before the confirm dialog
        // is answered.
        assertEquals(2, new DatabaseHandler(app).GetBookRecord("101").GetLastPage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestRunner.waitUntil(reader::isFinishing);

        // Opened again, it resumes there; the page turns once more and the user presses back.
        reader = openFromShelf("1", 0);
        // Auto-resume is on by default here, so the saved page 2 comes back as lastPage.
        assertEquals("2", page(reader).getQueryParameter("lastPage"));
        android(reader).updateReadingBookMarks(0, 3, 0);
        reader.onBackPressed();
        // Back saves the new page 3 at once, before the exit question is answered.
        assertEquals(3, new DatabaseHandler(app).GetBookRecord("101").GetLastPage());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_exit_reading_question), shadowOf(exit).getMessage());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_resume", false).commit();
        // With auto_resume off, the page opens at 0 even though page 3 is saved.
        assertEquals("0", page(openFromShelf("1", 0)).getQueryParameter("lastPage"));
    }

    @Test
    public void bookWithoutJpegPagesClosesItsProgressDialog() throws Exception {
        // An archive whose only entry is a PNG, holding three bytes that are not a real image, so
        // extraction finds no JPEG pages.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Utility.GetFileDirectory(app), "pngs.zip")))) {
            zip.putNextEntry(new ZipEntry("page01.png"));
            zip.write(new byte[] {1, 2, 3});
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_resume", false).commit();
        // Opens the reader directly by id and archive path, without going through the shelf.
        Robolectric.buildActivity(BookReaderWebViewActivity.class, new Intent(app, BookReaderWebViewActivity.class)
                .putExtra("root_book_id", "201").putExtra("book_local_file_path", "pngs.zip")).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog must close even though no readable pages were found.
        AppTestRunner.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readerShowsItsProgressWhileTheBookIsStillBeingRead() throws Exception {
        // an archive on slow storage: a pipe, readable once the test lets it be
        File slow = new File(Utility.GetFileDirectory(app), "slow.zip");
        // A named pipe: opening it for reading blocks until something opens it for writing. The
        // test therefore needs a system with mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        CountDownLatch shown = new CountDownLatch(1);
        Thread storage = new Thread(() -> {
            try {
                // Waits until the progress dialog has been seen, or at most five seconds, then
                // opens and closes the pipe so the reader gets an empty stream.
                shown.await(5, TimeUnit.SECONDS);
                new FileOutputStream(slow).close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        storage.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_resume", false).commit();
        Robolectric.buildActivity(BookReaderWebViewActivity.class, new Intent(app, BookReaderWebViewActivity.class)
                .putExtra("root_book_id", "201").putExtra("book_local_file_path", "slow.zip")).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is showing while the reader is still blocked on the pipe.
        assertTrue(progress.isShowing());
        shown.countDown();
        storage.join();
        AppTestRunner.waitUntil(() -> !progress.isShowing());
    }

    @Test
    public void bookWithoutMetaFileHandsThePageItsFiles() throws Exception {
        AppTestRunner.shelve(app, "201", "2", 1);
        Uri page = page(openFromShelf("2", 0));
        // A book with no book.ccb gets no file parameter; instead its pages are passed in
        // resources.
        assertNull(page.getQueryParameter("file"));
        // Resources is a semicolon-separated list of the extracted page paths, here page01.jpg to
        // page03.jpg, each inside base.
        String[] files = page.getQueryParameter("resources").split(";");
        assertEquals(3, files.length);
        for (String file : files) {
            assertTrue(file, new File(file).getName().matches("page0[1-3]\\.jpg"));
            assertEquals(page.getQueryParameter("base"), new File(file).getParent());
        }
    }

    @Test
    public void nextIssueOnTheShelfContinuesInTheReader() throws Exception {
        // Two issues of series 4 are on the shelf, so the next-step dialog can offer to continue
        // with issue 2.
        AppTestRunner.shelve(app, "401", "4", 1);
        AppTestRunner.shelve(app, "402", "4", 2);
        BookReaderWebViewActivity reader = openFromShelf("4", 0);
        Dialog next = nextStep(android(reader), R.id.reader_operation_continue, null);
        next.findViewById(R.id.reader_operation_continue).performClick();
        assertFalse(next.isShowing());
        // Continuing reloads the page with book 402's extracted folder as its base.
        AppTestRunner.waitUntil(() -> page(reader).getQueryParameter("base").endsWith("b402book_402"));
    }

    @Test
    public void buyHandsTheNextIssueBackToTheShelfWhichDownloadsIt() throws Exception {
        AppTestRunner.shelve(app, "401", "4", 1);
        // As the user's purchase records list it: the shelf downloads a book the user has, and buys others
        BookInfoEntry had = new BookInfoEntry();
        had.setBookID("402");
        // Listing 402 among the user's books makes the button read "Download for free", and the
        // shelf downloads it instead of buying it.
        UserAccountManager.getInstance().GetUserCollectedBooks().add(had);
        try {
            BookReaderWebViewActivity reader = openFromShelf("4", 0);
            nextStep(android(reader), R.id.reader_next_issue_buy, "Download for free")
                    .findViewById(R.id.reader_next_issue_buy).performClick();
            // The reader finishes and hands the next issue's id back as its result.
            assertTrue(reader.isFinishing());
            Intent result = shadowOf(reader).getResultIntent();
            assertEquals("402", result.getStringExtra("to_purchase_book_id"));

            // Delivers that result to the shelf as if the reader had returned RESULT_OK.
            shadowOf(shelf).receiveResult(readerIntent, Activity.RESULT_OK, result);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // The shelf enqueues exactly one DownloadManager request for the book.
            AppTestRunner.waitUntil(() -> shadowOf(dm).getRequestCount() == 1);
            assertEquals(1, AppTestRunner.completeDownloads(app));
            DatabaseHandler db = new DatabaseHandler(app);
            // The record appears once the download is handled, carrying the next issue's number,
            // 2.
            AppTestRunner.waitUntil(() -> db.HasBookRecord("402"));
            assertEquals(2, db.GetBookRecord("402").GetBookIssueNumber());
        } finally {
            UserAccountManager.getInstance().GetUserCollectedBooks().remove(had);
        }
    }

    @Test
    public void buyButtonTellsFreePriceOrDownloadAndPreviewOpensTheDetails() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_resume", false).commit();
        // Book 401's next issue is free, so the button reads "Download for free"; book 101's next
        // issue costs 6.0, shown as "Buy now ¥6.0".
        nextStep(android(open("401")), R.id.reader_next_issue_buy, "Download for free");
        nextStep(android(open("101")), R.id.reader_next_issue_buy, "Buy now ¥6.0");
        BookInfoEntry had = new BookInfoEntry();
        had.setBookID("102");
        UserAccountManager.getInstance().GetUserCollectedBooks().add(had);
        try {
            // With 102 among the collected books, the button for 101's next issue reads
            // "Download", and preview opens 102's details.
            BookReaderWebViewActivity reader = open("101");
            nextStep(android(reader), R.id.reader_next_issue_buy, "Download")
                    .findViewById(R.id.reader_next_issue_preview).performClick();
            Intent details = shadowOf(reader).getNextStartedActivity();
            assertEquals(BookDetailInfoActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("102", details.getStringExtra("root_book_id"));
        } finally {
            UserAccountManager.getInstance().GetUserCollectedBooks().remove(had);
        }
    }

    /** The reader on the first issue of the book's series, with no archive to show. */
    private BookReaderWebViewActivity open(String bookId) {
        // Passes no archive path, so only the dialogs driven by book_issue_number 1 can be
        // checked.
        return Robolectric.buildActivity(BookReaderWebViewActivity.class, new Intent(app, BookReaderWebViewActivity.class)
                .putExtra("root_book_id", bookId).putExtra("book_issue_number", 1)).setup().get();
    }
}
