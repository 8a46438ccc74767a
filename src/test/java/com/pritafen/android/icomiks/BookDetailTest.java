/*
 * Drives the book details screen and the preview screen it opens against the bookstore replacement
 * that AppTestRunner starts. It checks what the screens show from the intent extras they are given
 * and from what they fetch, which screens they open next, and how they behave when answers come
 * late or fail. Each test builds its intent with book(), starts the activity through
 * StorefrontTest's helpers, and then calls AppTestRunner.waitUntil. That call runs the main looper
 * until the asynchronous answers have changed the views, so no assertion reads a view before its
 * answer has been applied.
 */
package com.pritafen.android.icomiks;

import static com.pritafen.android.icomiks.StorefrontTest.answered;
import static com.pritafen.android.icomiks.StorefrontTest.assertOpens;
import static com.pritafen.android.icomiks.StorefrontTest.path;
import static com.pritafen.android.icomiks.StorefrontTest.queue;
import static com.pritafen.android.icomiks.StorefrontTest.start;
import static com.pritafen.android.icomiks.StorefrontTest.tap;
import static com.pritafen.android.icomiks.StorefrontTest.waitForCells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Book details (BookDetailInfoActivity with BookDetailInfoFragment) and the preview they open. */
@RunWith(AppTestRunner.class)
public class BookDetailTest {

    /**
     * Gives the two extras every details start here needs: fetch type SINGLE_BOOK and the id as
     * root_book_id. Callers chain more extras onto the returned Intent, since putExtra returns the
     * same Intent.
     */
    private static Intent book(String id) {
        return new Intent().putExtra("fetch_type", Constants.FetchType.SINGLE_BOOK).putExtra("root_book_id", id);
    }

    /**
     * Reads a TextView's current text as a String. A Button is a TextView, so this also reads the
     * purchase button's label.
     */
    private static String text(BookDetailInfoActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Casts the looked-up view, so a wrong id fails here with a ClassCastException rather than
     * later in an assertion.
     */
    private static Button button(BookDetailInfoActivity details, int id) {
        return (Button) details.findViewById(id);
    }

    @Test
    public void freeBookOfASeriesOpenedFromItGoesBackToIt() {
        // As the series screen hands it on
        BookDetailInfoActivity details = start(BookDetailInfoActivity.class, book("402").putExtra("book_title", "Paper Kites")
                .putExtra("book_subtitle", "Issue 2: Reply").putExtra("book_description", "A storm carries the answer away.")
                .putExtra("book_cover_url", AppTestRunner.server().url() + "/images/book/402/cover.png")
                .putExtra("root_series_id", "4").putExtra("series_title", "Paper Kites").putExtra("last_activity_series", true));
        // The action bar title is the handed-in book_title and book_subtitle joined by a space,
        // available at once with no fetch needed.
        assertEquals("Paper Kites Issue 2: Reply", details.getActionBar().getTitle().toString());
        assertEquals("Issue 2: Reply", text(details, R.id.book_subtitle_textview));
        // Only the path is compared, because the handed-in cover URL starts with the server's own
        // address.
        assertEquals("/images/book/402/cover.png", path(((NetworkImageView) details.findViewById(R.id.cover_imageview)).getImageURL()));
        // Its price was 4.00 and is now 0.00: the current price counts
        AppTestRunner.waitUntil(() -> text(details, R.id.purchase_button).equals("Download for free"));

        // Because last_activity_series was handed in, the series button only finishes this screen,
        // leaving the series screen below it in view. The paid book test, which has no such extra,
        // sees a new series screen started instead.
        assertTrue(button(details, R.id.view_series_button).isEnabled());
        button(details, R.id.view_series_button).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void paidBookFetchesWhatWasNotHandedInFindsItsSeriesAndRecommendsOthers() {
        // Only the id and activity_title are handed in, so the title, subtitle, description,
        // price, cover and series all have to come from the service; the action bar shows
        // activity_title straight away.
        BookDetailInfoActivity details = start(BookDetailInfoActivity.class, book("202").putExtra("activity_title", "Iron Orchard"));
        assertEquals("Iron Orchard", details.getActionBar().getTitle().toString());
        // Waits on every field the assertions below read, so none of them is checked before its
        // answer has arrived.
        AppTestRunner.waitUntil(() -> text(details, R.id.book_description_textview).length() > 0
                && text(details, R.id.purchase_button).startsWith("Buy now") && button(details, R.id.view_series_button).isEnabled()
                && ((NetworkImageView) details.findViewById(R.id.cover_imageview)).getImageURL() != null);
        assertEquals("Iron Orchard", text(details, R.id.book_title_textview));
        assertEquals("Issue 2: Blossom", text(details, R.id.book_subtitle_textview));
        assertEquals("Copper petals fall on the market.", text(details, R.id.book_description_textview));
        assertEquals("Buy now ¥8.0", text(details, R.id.purchase_button));
        assertEquals("/images/book/202/cover.png", path(((NetworkImageView) details.findViewById(R.id.cover_imageview)).getImageURL()));

        // The service pairs this book with others, either way round; each pair's other book is recommended
        GridView recommended = (GridView) details.findViewById(R.id.recommend_gridview);
        // Each recommended cell is read as its title and cover path, and four cells are expected
        // in this order.
        assertEquals(Arrays.asList("Clockwork Fox /images/book/501/cover.png", "Lantern Street /images/book/101/cover.png",
                "Glass Tide /images/book/301/cover.png", "Paper Kites /images/book/401/cover.png"), waitForCells(recommended, 0, 4));
        // Tapping book 301's cell opens another details screen that carries the subtitle along
        // with the id.
        Intent other = tap(details, recommended, "301");
        assertOpens(BookDetailInfoActivity.class, "root_book_id", "301", other);
        assertEquals("Issue 1: Low Water", other.getStringExtra("book_subtitle"));

        // Without last_activity_series the series button starts a series screen for the series id
        // the service gave (2) with its title, and this screen stays open.
        button(details, R.id.view_series_button).performClick();
        Intent series = shadowOf(details).getNextStartedActivity();
        assertOpens(SingleGridViewActivity.class, "root_series_id", "2", series);
        assertEquals("Iron Orchard", series.getStringExtra("series_title"));
        assertFalse(details.isFinishing());
    }

    @Test
    public void bookOnTheDeviceReads() {
        // A bare database record, holding only an id and a title, is all this book has on the
        // device.
        BookInfoEntry local = new BookInfoEntry();
        local.setBookID("101");
        local.setBookTitle("Lantern Street");
        new DatabaseHandler(RuntimeEnvironment.getApplication()).AddBook(local);
        BookDetailInfoActivity details = start(BookDetailInfoActivity.class, book("101").putExtra("book_title", "Lantern Street"));
        // Checked right after start with no wait, so the Read label comes from the local record,
        // not from a service answer.
        assertEquals("Read", text(details, R.id.purchase_button));
    }

    @Test
    public void previewShowsThePreviewImagesOnceTheyHaveCome() {
        BookDetailInfoActivity details = start(BookDetailInfoActivity.class, book("101").putExtra("book_title", "Lantern Street"));
        // The preview button starts the preview screen for the same book id.
        button(details, R.id.preview_button).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertOpens(BookPreviewActivity.class, "root_book_id", "101", intent);

        BookPreviewActivity preview = start(BookPreviewActivity.class, intent);
        // The preview's title is the book title followed by " Preview".
        assertEquals("Lantern Street Preview", preview.getTitle().toString());
        // The loading dialog is the latest one shown, and it stays up until the preview answer has
        // been handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.preview_pager);
        AppTestRunner.waitUntil(() -> !loading.isShowing());
        assertEquals(3, pager.getAdapter().getCount());
        // The pager's child views appear only after the adapter's count is known, so a second wait
        // is needed before reading the first page.
        AppTestRunner.waitUntil(() -> pager.getChildCount() > 0);
        assertEquals("/images/book/101/page1.png", path(((NetworkImageView) pager.getChildAt(0)).getImageURL()));
    }

    @Test
    public void previewAndPaidBookClosedBeforeTheirAnswersCame() {
        // Stopping the app's request queue keeps requests unsent, so both screens below are
        // destroyed while their requests are still pending.
        RequestQueue queue = queue();
        queue.stop();   // the service is slow to answer
        ActivityController<BookPreviewActivity> preview = Robolectric.buildActivity(BookPreviewActivity.class,
                new Intent().putExtra("root_book_id", "101")).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroying the preview while it is loading must dismiss its dialog.
        preview.pause().stop().destroy();
        assertFalse(loading.isShowing());
        Robolectric.buildActivity(BookDetailInfoActivity.class, book("202").putExtra("book_title", "Iron Orchard")).setup()
                .pause().stop().destroy();
        // Restarting the queue delivers the held answers to screens that are already gone. The
        // test passes if none of that delivery throws before the queue is reported answered, which
        // is ahead of afterTest stopping the queue.
        queue.start();
        AppTestRunner.waitUntil(() -> answered(queue));
    }

    @Test
    public void previewLoadingDialogGoesWhenTheServiceFails() {
        // Book 999 makes the service fail.
        BookPreviewActivity preview = start(BookPreviewActivity.class, new Intent().putExtra("root_book_id", "999"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // Even on failure the loading dialog goes, and the pager is left with no pages.
        AppTestRunner.waitUntil(() -> !loading.isShowing());
        assertEquals(0, ((ViewPager) preview.findViewById(R.id.preview_pager)).getAdapter().getCount());
    }
}
