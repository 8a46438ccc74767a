/*
 * Drives BookReaderActivity and its reader widgets under Robolectric, using book archives fetched
 * over HTTP from AppTestRunner's server into the app's file directory. open() builds the launch
 * intent with bookmark extras and idles the main looper. tap(), fling() and touch() feed motion
 * events to the page being shown. assertShows() maps the top panel mask back into image pixels to
 * tell which panel band is framed. The tests cover panel-by-panel reading and the exit
 * confirmation, image-only books, the next-issue dialog at the last panel, cache cleanup on
 * destroy, and the mask animations of ReaderPageRelativeLayout.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.data.ReaderV1Data;
import com.pritafen.android.icomiks.fragments.BookReaderV1Fragment;
import com.pritafen.android.icomiks.widget.CustomViewPager;
import com.pritafen.android.icomiks.widget.ReaderPageRelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * The native reader, started as Android starts it from the manifest with the other reader's extras, on
 * books fetched from the bookstore replacement and placed as DownloadHelper places them. Book 101 (series 1)
 * carries book.ccb: pages 1-4 with 3, 2, 3, 2 panels, each a band of the 480x720 page image 16 px inside.
 */
@RunWith(AppTestRunner.class)
public class NativeReaderTest {
    /**
     * The Robolectric application context, used to build intents, resolve the file directory and
     * open the book database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ccbBookOpensAtBookmarkAndReadsPanelByPanel() throws Exception {
        // The page is a zero-based index, while the panel counts across the whole book: page index
        // 0 holds panels 0-2, so panel 3 is the first panel of page index 1.
        BookReaderActivity reader = open("101", 1, 1, 3);
        CustomViewPager pager = (CustomViewPager) reader.findViewById(R.id.reader_pager);
        assertShows(pager, 1, 16);              // page 2, its first panel (panel 3)
        // A tap at 90% of the width moves one panel forward and a tap at 10% moves one back, so
        // reading can cross page boundaries in both directions.
        tap(pager, 0.9f);
        assertShows(pager, 1, 376);             // its second panel
        tap(pager, 0.9f);
        assertShows(pager, 2, 16);              // past the page's last panel: page 3, first panel
        tap(pager, 0.1f);
        assertShows(pager, 1, 376);
        // fling(-1) swipes leftwards from 0.75 to 0.25 of the width and acts like a forward tap;
        // fling(1) swipes the other way and goes back.
        fling(pager, -1);
        assertShows(pager, 2, 16);
        fling(pager, 1);
        assertShows(pager, 1, 376);

        // A tap in the middle opens the operations dialog instead of turning; its exit button only
        // asks for confirmation, and the activity is not finishing yet.
        tap(pager, 0.5f);
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_operation_exit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really Exit?", shadowOf(ask).getTitle().toString());
        assertFalse(reader.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work runs once the main looper idles, and only then does the
        // activity start finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")  // a page larger than the book's 480x720 images
    public void plainImageBookPagesThrough() throws Exception {
        CustomViewPager pager = (CustomViewPager) open("201", 1, 0, 0).findViewById(R.id.reader_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // This book has no panels, so each right tap turns a whole page: two taps from page 0 land
        // on page 2 of the three.
        tap(pager, 0.9f);
        tap(pager, 0.9f);
        assertEquals(2, pager.getCurrentItem());
        tap(pager, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        ViewGroup page = (ViewGroup) pager.findViewWithTag(1);
        assertEquals(1, page.getChildCount());  // the page image alone, no panel masks over it
        assertTrue(((ImageView) page.getChildAt(0)).getDrawable() != null);
        // the image view fills the page, so the page's matrix shows the image whole
        assertTrue(page.getWidth() > 0 && page.getHeight() > 0);
        assertEquals(page.getWidth(), page.getChildAt(0).getWidth());
        assertEquals(page.getHeight(), page.getChildAt(0).getHeight());
    }

    @Test
    public void lastPanelOffersNextIssueFromStore() throws Exception {
        BookReaderActivity reader = openAtLastPanel();
        // Buying finishes the reader with RESULT_OK and the next issue's id in
        // to_purchase_book_id, the extra that MainActivity reads to start a purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_next_issue_buy).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("102", shadowOf(reader).getResultIntent().getStringExtra("to_purchase_book_id"));

        // The first reader has finished, so a fresh reader is opened to reach the same dialog
        // again.
        reader = openAtLastPanel();
        // Preview hands over to BookDetailInfoActivity for the next issue and closes the reader as
        // well.
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_next_issue_preview).performClick();
        Intent detail = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("root_book_id"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lastPanelContinuesWithNextIssueOnDevice() throws Exception {
        // Issue 2 of series 1 is recorded as a local book, so the next-issue dialog offers to
        // continue on the device.
        BookInfoEntry next = new BookInfoEntry();
        next.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_BOOK);
        next.setBookID("102");
        next.SetParentSeriesID("1");
        next.SetBookIssueNumber(2);
        next.SetBookLocalDecompressPassword("");
        // The archive for book 102 is fetched with the session cookie of an account that bought
        // it.
        next.SetBookLocalFilePath(place("102", buyer("102")));
        new DatabaseHandler(context).AddBook(next);

        BookReaderActivity reader = openAtLastPanel();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reader_operation_continue).performClick();
        // Continuing closes the dialog and loads the next issue in the same reader, without
        // starting an activity.
        assertFalse(dialog.isShowing());
        CustomViewPager pager = (CustomViewPager) reader.findViewById(R.id.reader_pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the idle the pager shows issue 2's first page, framed at its first panel band.
        assertShows(pager, 0, 16);              // issue 2 from its first panel
        BookReaderV1Fragment fragment = fragment(reader);
        // Waiting until the loaded issue has found its own next issue, 103, makes sure loading has
        // finished before the next tap.
        AppTestRunner.waitUntil(() -> "103".equals(fragment.GetNextIssueBookID()));
        tap(pager, 0.9f);
        assertShows(pager, 0, 256);
    }

    @Test
    public void closingABookOfPagesAtTheArchiveRootLeavesTheRestOfTheCache() throws Exception {
        String name = "flat.zip";
        // The archive holds a single JPEG at its root, with no folder around it and no book.ccb.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Utility.GetFileDirectory(context), name)))) {
            zip.putNextEntry(new ZipEntry("page01.jpg"));
            // A blank 48x72 bitmap is compressed straight into the open zip entry as the only
            // page.
            Bitmap.createBitmap(48, 72, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zip);
        }
        // An unrelated file in the cache directory, which the reader's cleanup must leave in
        // place.
        File other = new File(context.getCacheDir(), "other");
        assertTrue(other.createNewFile());
        // Only the book id, the archive name relative to the file directory and the issue number
        // are passed; no bookmark or password extras.
        ActivityController<BookReaderActivity> reader = Robolectric.buildActivity(BookReaderActivity.class,
                new Intent(context, BookReaderActivity.class).putExtra("root_book_id", "201")
                        .putExtra("book_local_file_path", name).putExtra("book_issue_number", 1)).setup();
        assertEquals(1, ((CustomViewPager) reader.get().findViewById(R.id.reader_pager)).getAdapter().getCount());
        // Destroying the activity is what triggers the cleanup of the extracted pages.
        reader.pause().stop().destroy();
        assertTrue(other.exists());
        // No cache entry named after the archive's base name, flat, may remain, while the
        // unrelated file survives.
        assertEquals(0, context.getCacheDir().list((folder, file) -> file.endsWith("flat")).length);
    }

    @Test
    public void panelMasksSlideFromWhereTheyStandAndAReloadKeepsFour() throws Exception {
        // a 400x600 page with a square panel, then a wide one: in a 200x100 page the panel's
        // left edge moves from 50 to 0 and its right edge from 150 to 200
        File folder = Files.createTempDirectory(context.getCacheDir().toPath(), "book").toFile();
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "one.png"));
        File meta = new File(folder, "book.ccb");
        // Panel n1 is the 200x200 square at (100, 50) and n2 the 400x200 band at (0, 300), both
        // cut from the one page image.
        Files.write(meta.toPath(), ("<ccb_book version=\"1.0\"><images><image id=\"a\" src=\"one.png\"/></images>"
                + "<page-view><page id=\"p1\"><src-image src-id=\"a\"/></page></page-view><panel-view>"
                + "<panel id=\"n1\" parent-id=\"p1\"><src-image src-id=\"a\" src-left=\"100\" src-top=\"50\" src-width=\"200\" src-height=\"200\"/></panel>"
                + "<panel id=\"n2\" parent-id=\"p1\"><src-image src-id=\"a\" src-left=\"0\" src-top=\"300\" src-width=\"400\" src-height=\"200\"/></panel>"
                + "</panel-view></ccb_book>").getBytes(StandardCharsets.UTF_8));
        ReaderV1Data data = new ReaderV1Data(context, meta.getAbsolutePath());
        data.SetReaderMode(1);
        ReaderPageRelativeLayout page = new ReaderPageRelativeLayout(context);
        page.SetReaderData(data);
        // Loading page 0 adds the page image and its masks as children, and the reload below must
        // replace them, not add a second set.
        page.LoadPageResources(0);
        // An exact 200x100 measure and layout give the masks real sizes, which their slide
        // distances are computed from.
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 200, 100);
        // Moving from panel 0 to panel 1 starts the mask animations read below.
        page.SetPanelIndex(1);
        // Children 3 and 4 are taken as the left and right masks; child 0 is the page image.
        View left = page.getChildAt(3), right = page.getChildAt(4);
        // Each slide starts at 0, where the mask stands, and ends at the edge's shift: the left
        // edge moves from 50 to 0 (-50) and the right from 150 to 200 (+50).
        assertEquals(0f, slide(left, 0), 0.01f);
        assertEquals(-50f, slide(left, 1), 0.01f);
        assertEquals(0f, slide(right, 0), 0.01f);
        assertEquals(50f, slide(right, 1), 0.01f);

        page.LoadPageResources(0);
        assertEquals(5, page.getChildCount());  // the page image and its four masks
    }

    /** How far the view's running animation has moved it across at the start (0) or the end (1). */
    private static float slide(View view, int end) {
        Animation animation = view.getAnimation();
        // Fixing the start time at 0 makes the time passed to getTransformation the elapsed time,
        // so 0 gives the first frame and the duration gives the last.
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(end * animation.getDuration(), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // The horizontal translation in the transformation matrix is how far the mask has moved
        // across.
        return values[Matrix.MTRANS_X];
    }

    // ---- helpers ----

    private BookReaderActivity openAtLastPanel() throws Exception {
        // The panels run 3+2+3+2 = 10, so page index 3, panel 9 is the book's last panel.
        BookReaderActivity reader = open("101", 1, 3, 9);
        // The fragment learns the next issue's id in the background, and the tap past the end is
        // made only after the id is known.
        AppTestRunner.waitUntil(() -> "102".equals(fragment(reader).GetNextIssueBookID()));
        // A forward tap past the last panel opens the next-issue dialog in place of turning.
        tap((CustomViewPager) reader.findViewById(R.id.reader_pager), 0.9f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return reader;
    }

    private BookReaderActivity open(String bookId, int issue, int page, int panel) throws Exception {
        // The reader takes the archive as a name relative to the file directory, as place()
        // returns it.
        Intent intent = new Intent(context, BookReaderActivity.class)
                .putExtra("root_book_id", bookId).putExtra("book_local_file_path", place(bookId, null))
                .putExtra("book_decompress_password", "").putExtra("book_reader_mode", 0)
                .putExtra("bookmark_last_page", page).putExtra("bookmark_last_panel", panel)
                .putExtra("book_issue_number", issue);
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class, intent).setup().get();
        // Idling for 1.5 s runs the loading and delayed work the reader posts, so the first page
        // is showing on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return reader;
    }

    private static BookReaderV1Fragment fragment(BookReaderActivity reader) {
        return (BookReaderV1Fragment) reader.getSupportFragmentManager().findFragmentById(R.id.book_reader_fragment);
    }

    /** Fetches the book's zip as its download link gives it and stores it where DownloadHelper does. */
    private String place(String bookId, String cookie) throws Exception {
        // The download link answer is JSON carrying the file's URL in link and a download_key,
        // which is sent as the key query parameter.
        JSONObject link = new JSONObject(new String(request("/ajax/book_download_link?book_id=" + bookId, null, cookie)
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // For book 101 the name is b101book_101.zip, resolved against Utility.GetFileDirectory.
        String name = "b" + bookId + "book_" + bookId + ".zip";
        try (InputStream in = request(link.getString("link") + "?key=" + link.getString("download_key"), null, null)
                .getInputStream()) {
            // REPLACE_EXISTING lets each test fetch the same book again over an earlier copy.
            Files.copy(in, new File(Utility.GetFileDirectory(context), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return name;
    }

    /** A new account that has bought the book (the payment provider's notice); returns its session cookie. */
    private static String buyer(String bookId) throws Exception {
        String name = AccountTest.newAccount();
        AccountTest.notifyPayment(name, bookId);
        // Redirects are off, so the login response's own Set-Cookie is read; the part before the
        // first semicolon is the name=value pair, without cookie attributes.
        return request("/login", "email=" + name + "@example.com&password=pass-" + name, null)
                .getHeaderField("Set-Cookie").split(";")[0];
    }

    private static HttpURLConnection request(String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.server().url() + path).openConnection();
        // The callers read headers of the first response, such as Location and Set-Cookie, so
        // redirects must not be followed.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            // Writing a body makes the request a POST; it is sent only when the caller reads the
            // response.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** A touch on the shown page (Robolectric runs no smooth scroll, so the pager is not hit-tested). */
    private static void tap(CustomViewPager pager, float atWidth) {
        // The same start and end x make touch() send no move event, so the reader sees a tap at
        // that fraction of the width.
        touch(pager, pager.getWidth() * atWidth, pager.getWidth() * atWidth);
    }

    /** A quick swipe across the middle: direction -1 to the left, 1 to the right. */
    private static void fling(CustomViewPager pager, int direction) {
        // Direction -1 runs from 0.75 to 0.25 of the width and direction 1 from 0.25 to 0.75.
        touch(pager, pager.getWidth() * (0.5f - direction / 4f), pager.getWidth() * (0.5f + direction / 4f));
    }

    private static void touch(CustomViewPager pager, float fromX, float toX) {
        // Pages are tagged with their position, so the tag of the current item finds the shown
        // page.
        View page = pager.findViewWithTag(pager.getCurrentItem());
        float y = page.getHeight() / 2f;
        // All three events share the down time t; the 10 and 20 ms steps make a move quick enough
        // to count as a swipe.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // The midpoint move is sent only when start and end differ, so a tap stays a tap.
        if (fromX != toX) page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        // The idle lets panel animations and any page change finish before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * The pager is on the page and the page shows a panel band starting at panelTop (page image pixels): the
     * top mask ends where the image matrix puts that band's top edge.
     */
    private static void assertShows(CustomViewPager pager, int page, int panelTop) {
        assertEquals(page, pager.getCurrentItem());
        ViewGroup view = (ViewGroup) pager.findViewWithTag(page);
        Matrix toImage = new Matrix();
        ((ImageView) view.getChildAt(0)).getImageMatrix().invert(toImage);
        // Child 1 is the top mask, and its bottom edge is counted as its top margin plus the page
        // height; x plays no part and stays 0.
        float[] edge = {0, ((RelativeLayout.LayoutParams) view.getChildAt(1).getLayoutParams()).topMargin + view.getHeight()};
        toImage.mapPoints(edge);
        // The 2 px tolerance absorbs rounding in the matrix and margins.
        assertEquals(panelTop, edge[1], 2f);
    }
}
