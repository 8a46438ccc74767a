/*
 * Fills the device with books through AppTestRunner.shelve, which writes records, a cover and, for
 * a free book, an archive, just as a finished download leaves them. It then checks the main
 * screen's bookshelf page, the series screen in LOCAL_BOOKS mode, selection and deletion there,
 * and DatabaseHandler's series and book deletion called directly. The two fields give every test
 * the application context and a database handler over the same data the screens read.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.network.DownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The bookshelf (job 2), and the database's series and book rules it rests on. */
@RunWith(AppTestRunner.class)
public class BookshelfTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Test
    public void shelfShowsSeriesAndSingleBooksAndDeletesSelectedBooks() throws Exception {
        // Issue 3 is shelved before issue 1, so the series screen's order below (101, then 103)
        // shows books sorted by issue rather than by insertion.
        BookInfoEntry third = AppTestRunner.shelve(app, "103", "1", 3);
        BookInfoEntry first = AppTestRunner.shelve(app, "101", "1", 1);
        // A null series and issue -1 make book 501 a single book with a shelf cell of its own.
        AppTestRunner.shelve(app, "501", null, -1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Idling the main looper after each page change lets that change's pending work run before
        // the pager moves to the next page.
        for (int page = 1; page <= 3; page++) {   // swiped page by page to the bookshelf
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("My books", pager.getAdapter().getPageTitle(3));
        // The fragment is found by the tag FragmentPagerAdapter gives its pages:
        // "android:switcher:", the pager's id and the position.
        GridView shelf = (GridView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.header_grid_view);
        // There are two cells: one for series 1, which holds both of its books, and one for the
        // single book 501.
        assertEquals(2, shelf.getCount());
        for (int i = 0; i < 2; i++) {
            View cell = shelf.getAdapter().getView(i, null, shelf);
            assertEquals(i == 0 ? "Lantern Street" : "Clockwork Fox", ((TextView) cell.findViewById(R.id.cover_title)).getText());
            BitmapDrawable cover = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.cover_image)).getDrawable();
            // Width 12 is that of the 12x18 bitmap shelve wrote, so each cell shows the cover read
            // from the local file.
            assertEquals(12, cover.getBitmap().getWidth());
        }

        shelf.performItemClick(null, 0, 0);
        Intent seriesIntent = shadowOf(main).getNextStartedActivity();
        // Tapping the series cell opens the series screen in LOCAL_BOOKS mode, reading from the
        // database rather than the service.
        assertEquals(Constants.FetchType.LOCAL_BOOKS, seriesIntent.getSerializableExtra("fetch_type"));
        Activity series = Robolectric.buildActivity(SingleGridViewActivity.class, seriesIntent).setup().get();
        GridView books = (GridView) series.findViewById(R.id.header_grid_view);
        assertEquals("101", ((BookInfoEntry) books.getItemAtPosition(0)).getBookID());
        assertEquals("103", ((BookInfoEntry) books.getItemAtPosition(1)).getBookID());

        // Checking both books starts the grid's multi-choice action mode. Its menu is reached
        // through the grid's private field, and its delete item is run from there.
        books.setItemChecked(0, true);
        books.setItemChecked(1, true);
        ActionMode selection = ReflectionHelpers.getField(books, "mChoiceActionMode");
        assertTrue(selection.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        // Deleting removes the rows from the grid, the book records, each archive and cover file,
        // and, once its last book is gone, series 1's own record; the single book 501 is left.
        assertEquals(0, books.getCount());
        assertFalse(db.HasBookRecord("101") || db.HasBookRecord("103"));
        assertFalse(new File(Utility.GetFileDirectory(app), first.GetBookLocalFilePath()).exists());
        assertFalse(new File(Utility.GetCoverDirectory(app), third.GetBookLocalCoverFilePath()).exists());
        assertFalse(db.HasSeriesRecord("1"));
        assertEquals(1, db.GetSingleBooks().size());
    }

    @Test
    public void seriesShelfLeftRightAfterADownloadFinished() throws Exception {
        AppTestRunner.shelve(app, "101", "1", 1);
        // A series screen for series 1 is open while a download for another book runs.
        ActivityController<SingleGridViewActivity> shelf = Robolectric.buildActivity(SingleGridViewActivity.class, new Intent(app,
                SingleGridViewActivity.class).putExtra("fetch_type", Constants.FetchType.LOCAL_BOOKS).putExtra("root_series_id", "1")).setup();
        DownloadHelper helper = new DownloadHelper(app);   // a download started elsewhere, e.g. from the reader
        helper.StartDownloading("201");
        // Registering the helper with AppController is what lets the finished download be handled,
        // even though no details screen started it.
        AppController.getInstance().addToDownloaderList(helper);
        AppTestRunner.waitUntil(() -> shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() == 1);
        // Completing the download broadcasts its end while the series screen is still alive, and
        // the screen is destroyed right after.
        AppTestRunner.completeDownloads(app);
        shelf.pause().stop().destroy();
        // Three seconds of main looper time run any delayed work left by the destroyed screen; the
        // test then needs only book 201's record to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestRunner.waitUntil(() -> db.HasBookRecord("201"));
    }

    @Test
    public void seriesTakesItsLastIssuesCoverAndGoesWithItsLastBook() throws Exception {
        AppTestRunner.shelve(app, "101", "1", 1);
        AppTestRunner.shelve(app, "102", "1", 2);
        BookInfoEntry other = AppTestRunner.shelve(app, "201", "2", 1);
        AppTestRunner.shelve(app, "202", "2", 2);
        // Four books in two series give two series records, since the second book of a series adds
        // none.
        assertEquals(2, db.GetAllSeries().size());   // the second book of a series adds no second record
        // A series takes the cover of its highest issue: issue 2's file, cover-102.jpg.
        assertEquals("cover-102.jpg", db.GetAllSeries().get(0).GetSeriesLocalCoverFileName());

        db.DeleteBook("102");
        db.DeleteBook("102");   // already gone: nothing to find, nothing to delete
        assertNull(db.GetBookRecord("102"));
        // With issue 2 gone, the series falls back to issue 1's cover, and the deleted book's
        // cover file is removed.
        assertEquals("cover-101.jpg", db.GetAllSeries().get(0).GetSeriesLocalCoverFileName());
        assertFalse(new File(Utility.GetCoverDirectory(app), "cover-102.jpg").exists());

        // Deleting series 2 removes both of its book records, their archive files and the series
        // record.
        db.DeleteSeries("2");   // all its books, their files, then the series
        assertFalse(db.HasBookRecord("201") || db.HasBookRecord("202") || db.HasSeriesRecord("2"));
        assertFalse(new File(Utility.GetFileDirectory(app), other.GetBookLocalFilePath()).exists());
        db.DeleteBook("101");
        // Deleting the last book of series 1 also removes that series' record, leaving none.
        assertEquals(0, db.GetAllSeries().size());
    }
}
