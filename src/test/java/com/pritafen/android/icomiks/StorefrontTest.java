/*
 * Drives MainActivity's three pages and SingleGridViewActivity under Robolectric, and checks what
 * the banners, grids and lists show once the store's answers have come, and which activity and
 * extras each tap starts. The static helpers are shared: start builds an activity through setup,
 * cells and waitForCells read a grid through its adapter until every cell has a title and a cover
 * link, tap finds a cell by its entry's id and returns the Intent it started, and assertOpens
 * checks that Intent. Robolectric only records started activities, so a test that follows a tap
 * builds the next activity itself from the recorded Intent. One test stops the app's shared Volley
 * queue and must start it again before it waits for anything.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.pritafen.android.icomiks.data.BookInfoEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The storefront's jobs: the featured, free and publishers pages of MainActivity, and a series. */
@RunWith(AppTestRunner.class)
public class StorefrontTest {

    /**
     * Robolectric's setup runs create, start, post-create, resume and visible, so the views exist
     * and the first requests are queued before the instance is returned.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app's Volley queue; answered once every request in it has been delivered. */
    static RequestQueue queue() {
        // Reaches the queue by reflection on each call rather than keeping it, so a stop or start
        // acts on whatever queue the app is using at that moment.
        return ReflectionHelpers.callInstanceMethod(AppController.getInstance(), "getRequestQueue");
    }

    static boolean answered(RequestQueue queue) {
        // Volley adds each request to mCurrentRequests and removes it when the request finishes,
        // so an empty set means nothing is still in flight.
        return ((Set<?>) ReflectionHelpers.getField(queue, "mCurrentRequests")).isEmpty();
    }

    static String path(String url) {
        // Drops the scheme, host and port so that the checks do not depend on where the service
        // runs; for example ".../images/book/502/cover.png" gives "/images/book/502/cover.png". A
        // null link stays null.
        return url == null ? null : URI.create(url).getPath();
    }

    /** Each cell from position first on, as the grid's adapter draws it: "title cover-path"; null until all have both. */
    static List<String> cells(GridView grid, int first) {
        ListAdapter adapter = grid.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = first; i < adapter.getCount(); i++) {
            // A fresh view for each position (convertView null) makes the result independent of
            // which cells the grid has laid out on screen.
            View cell = adapter.getView(i, null, grid);
            String title = ((TextView) cell.findViewById(R.id.cover_title)).getText().toString();
            String cover = ((NetworkImageView) cell.findViewById(R.id.cover_image)).getImageURL();
            // An empty title, the text "Title", or a cover with no link means that cell's data has
            // not come yet; the whole answer is then null, so a waiting caller polls again.
            if (title.isEmpty() || title.equals("Title") || cover == null) return null;
            // One string per cell, such as "Paper Kites /images/book/402/cover.png", so a whole
            // grid can be compared with a single list.
            cells.add(title + " " + path(cover));
        }
        return cells;
    }

    static List<String> waitForCells(GridView grid, int first, int count) {
        // Both conditions are needed: cells can be non-null while the adapter still holds fewer
        // positions than expected. The final read is taken again after the wait ends.
        AppTestRunner.waitUntil(() -> cells(grid, first) != null && cells(grid, first).size() == count);
        return cells(grid, first);
    }

    /** Taps the cell whose entry has this book or series id; answers the activity that it started. */
    static Intent tap(Activity activity, GridView grid, String id) {
        // Scans the adapter's items rather than the grid's children, so a cell that is not laid
        // out can still be tapped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            BookInfoEntry entry = (BookInfoEntry) grid.getAdapter().getItem(i);
            // Either id matches, so "2" finds a series cell and "402" finds a book cell; the first
            // matching position wins.
            if (entry != null && (id.equals(entry.getBookID()) || id.equals(entry.GetSeriesID()))) {
                // Clicks with no view, using position i as the id as well; the grid's item
                // listener gets the same arguments as a real tap.
                grid.performItemClick(null, i, i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // No entry carried the id, so the test fails and names that id.
        throw new AssertionError("no cell for " + id);
    }

    static void assertOpens(Class<?> type, String idKey, String id, Intent intent) {
        // Compares class names, because the Intent records the component and not a Class object.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra(idKey));
    }

    private static MainActivity page(int index) {
        // Each call starts a fresh MainActivity, so the pages do not share state between tests.
        MainActivity main = start(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index);
        // Idling the main looper lets the pager attach the fragment for the page that was just
        // chosen and create its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View pageView(MainActivity main, int index) {
        // Finds the page's fragment by the tag "android:switcher:<pager id>:<index>" and returns
        // its root view.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    @Test
    public void featuredPageShowsBannersAndFourAndFourBooksThatOpenTheirWorks() {
        MainActivity main = page(0);
        ViewFlipper banners = (ViewFlipper) main.findViewById(R.id.banner_flipper);
        GridView new1 = (GridView) main.findViewById(R.id.new_gridview_1), new2 = (GridView) main.findViewById(R.id.new_gridview_2);
        GridView featured1 = (GridView) main.findViewById(R.id.featured_gridview_1);
        GridView featured2 = (GridView) main.findViewById(R.id.featured_gridview_2);
        // The flipper gains its children and their links as answers come, so the test waits until
        // the third banner has its link.
        AppTestRunner.waitUntil(() -> banners.getChildCount() == 3 && ((NetworkImageView) banners.getChildAt(2)).getImageURL() != null);
        // The store front's series with a banner, in its order
        for (int i = 0; i < 3; i++) {
            // "124".charAt(i) gives the expected series of banner i: 1, then 2, then 4.
            assertEquals("/images/series/" + "124".charAt(i) + "/banner.png", path(((NetworkImageView) banners.getChildAt(i)).getImageURL()));
        }

        // The twelve new books, newest first: four a grid, the rest left for "more"
        assertEquals(Arrays.asList("The Cartographer /images/book/502/cover.png", "Paper Kites /images/book/402/cover.png",
                "Iron Orchard /images/book/203/cover.png", "Lantern Street /images/book/103/cover.png"), waitForCells(new1, 0, 4));
        // The second grid holds the next four of the twelve newest books, continuing where the
        // first grid stopped after 103.
        assertEquals(Arrays.asList("Glass Tide /images/book/302/cover.png", "Paper Kites /images/book/401/cover.png",
                "Iron Orchard /images/book/202/cover.png", "Lantern Street /images/book/102/cover.png"), waitForCells(new2, 0, 4));
        // Featured works: series with their own titles and covers, then books
        assertEquals(Arrays.asList("Lantern Street /images/series/1/cover.png", "Iron Orchard /images/series/2/cover.png",
                "Glass Tide /images/series/3/cover.png", "Lantern Street /images/book/102/cover.png"), waitForCells(featured1, 0, 4));
        // The second featured grid holds the next four featured works, all of them books.
        assertEquals(Arrays.asList("Iron Orchard /images/book/202/cover.png", "Paper Kites /images/book/401/cover.png",
                "Clockwork Fox /images/book/501/cover.png", "The Cartographer /images/book/502/cover.png"), waitForCells(featured2, 0, 4));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to open the shown banner; no ACTION_UP is
        // sent.
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent banner = shadowOf(main).getNextStartedActivity();
        // Banner 0 is shown before any flip, so the tap opens series 1.
        assertOpens(SingleGridViewActivity.class, "root_series_id", "1", banner);
        assertEquals(Constants.FetchType.SERIES_BOOKS, banner.getSerializableExtra("fetch_type"));
        assertEquals("Lantern Street", banner.getStringExtra("series_title"));
        // The banners flip on their own; a tap opens the series of the banner shown
        // (Robolectric leaves the window's visibility GONE; a shown window lets the flipper run)
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds of looper time give exactly one flip, from child 0 to child 1, which is the
        // series 2 banner.
        assertEquals(1, banners.getDisplayedChild());
        // Reuses the same timestamps; only the displayed child differs, so now series 2 opens.
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertOpens(SingleGridViewActivity.class, "root_series_id", "2", shadowOf(main).getNextStartedActivity());

        assertOpens(BookDetailInfoActivity.class, "root_book_id", "402", tap(main, new1, "402"));
        // In the featured grid the id "2" matches a series entry, which opens the series grid and
        // not the book details.
        assertOpens(SingleGridViewActivity.class, "root_series_id", "2", tap(main, featured1, "2"));
        assertOpens(BookDetailInfoActivity.class, "root_book_id", "501", tap(main, featured2, "501"));

        main.findViewById(R.id.more_new_button).performClick();
        Intent moreNew = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.FetchType.FEATURED_NEW_BOOKS, moreNew.getSerializableExtra("fetch_type"));
        // The "more" Intent is only recorded, so the test builds the activity from it to see the
        // full list.
        SingleGridViewActivity allNew = start(SingleGridViewActivity.class, moreNew);
        // All twelve new books, including the four left out of the two front-page grids.
        assertEquals(12, waitForCells((GridView) allNew.findViewById(R.id.header_grid_view), 0, 12).size());

        main.findViewById(R.id.more_featured_button).performClick();
        Intent moreFeatured = shadowOf(main).getNextStartedActivity();
        assertEquals(Constants.FetchType.FEATURED_BOOKS, moreFeatured.getSerializableExtra("fetch_type"));
        SingleGridViewActivity allFeatured = start(SingleGridViewActivity.class, moreFeatured);
        GridView works = (GridView) allFeatured.findViewById(R.id.header_grid_view);
        // Eight featured works: the four from each front-page grid.
        assertEquals(8, waitForCells(works, 0, 8).size());
        assertOpens(SingleGridViewActivity.class, "root_series_id", "3", tap(allFeatured, works, "3"));
        assertOpens(BookDetailInfoActivity.class, "root_book_id", "202", tap(allFeatured, works, "202"));
    }

    @Test
    public void freePageShowsTheFreeBooksThatOpenTheirDetails() {
        MainActivity main = page(1);
        GridView grid = (GridView) pageView(main, 1).findViewById(R.id.header_grid_view);
        // The free page makes no promise about order, so the five cells are copied and sorted
        // before they are compared.
        List<String> free = new ArrayList<>(waitForCells(grid, 0, 5));
        Collections.sort(free);
        assertEquals(Arrays.asList("Clockwork Fox /images/book/501/cover.png", "Glass Tide /images/book/301/cover.png",
                "Iron Orchard /images/book/201/cover.png", "Lantern Street /images/book/101/cover.png",
                "Paper Kites /images/book/402/cover.png"), free);
        Intent details = tap(main, grid, "301");
        assertOpens(BookDetailInfoActivity.class, "root_book_id", "301", details);
        // Tapping a free book also passes its subtitle along as book_subtitle.
        assertEquals("Issue 1: Low Water", details.getStringExtra("book_subtitle"));
    }

    @Test
    public void publishersPageOpensAPublishersTitlesWhichOpenTheirSeries() {
        MainActivity main = page(2);
        // The page's ListView is taken as the first child of the fragment's root view.
        ListView publishers = (ListView) ((ViewGroup) pageView(main, 2)).getChildAt(0);
        String[] names = {"Arcana", "Valiant", "Zenescope", "PaperFilms"};
        int[] icons = {R.drawable.ic_pub_arcana, R.drawable.ic_pub_valiant, R.drawable.ic_pub_zenescope, R.drawable.ic_pub_paperfilm};
        assertEquals(4, publishers.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = publishers.getAdapter().getView(i, null, publishers);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.text_publisher_name)).getText().toString());
            // Compares the resource the drawable was made from, through its shadow, rather than
            // comparing bitmaps.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageview_publisher_icon)).getDrawable()).getCreatedFromResId());
        }

        // Position 1 is Valiant. Its publisher id is "4", so the id is not the position.
        publishers.performItemClick(null, 1, 1);
        Intent titles = shadowOf(main).getNextStartedActivity();
        assertOpens(SingleGridViewActivity.class, "publisher_id", "4", titles);
        SingleGridViewActivity valiant = start(SingleGridViewActivity.class, titles);
        assertEquals("Valiant", valiant.getTitle().toString());
        GridView grid = (GridView) valiant.findViewById(R.id.header_grid_view);
        // Position 0 holds the header view, whose image is a publisher drawable and not a network
        // link.
        ImageView banner = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.header_imageview);
        AppTestRunner.waitUntil(() -> banner.getDrawable() != null);
        assertEquals(R.drawable.ic_pub_banner_valiant, shadowOf(banner.getDrawable()).getCreatedFromResId());
        // The header takes positions 0 to 3, the first row, so the works start at 4; there are two
        // of them, in no set order, hence the sort.
        List<String> works = new ArrayList<>(waitForCells(grid, 4, 2));
        Collections.sort(works);
        assertEquals(Arrays.asList("Clockwork Fox /images/book/501/cover.png", "Iron Orchard /images/series/2/cover.png"), works);
        assertOpens(SingleGridViewActivity.class, "root_series_id", "2", tap(valiant, grid, "2"));
    }

    @Test
    public void seriesShowsItsBannerAndBooksWhichKnowTheirSeries() {
        // The extras a banner tap sends for series 1, with show_banner_image set so that the grid
        // gets a banner header.
        Intent intent = new Intent().putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS).putExtra("root_series_id", "1")
                .putExtra("show_banner_image", true).putExtra("activity_title", "Lantern Street").putExtra("series_title", "Lantern Street");
        SingleGridViewActivity series = start(SingleGridViewActivity.class, intent);
        assertEquals("Lantern Street", series.getTitle().toString());
        GridView grid = (GridView) series.findViewById(R.id.header_grid_view);
        NetworkImageView banner = (NetworkImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.header_imageview);
        // The header's link is set once the series data has come, so the test waits for it before
        // reading the path.
        AppTestRunner.waitUntil(() -> banner.getImageURL() != null);
        assertEquals("/images/series/1/banner.png", path(banner.getImageURL()));
        // The header fills the first row; the books follow in issue order, named by their subtitles
        assertEquals(Arrays.asList("Issue 1: First Light /images/book/101/cover.png", "Issue 2: Crossroads /images/book/102/cover.png",
                "Issue 3: Blackout /images/book/103/cover.png"), waitForCells(grid, 4, 3));
        // once the banner has come, the books' row starts right below it
        AppTestRunner.waitUntil(() -> banner.getDrawable() != null && grid.getChildAt(4) != null
                && grid.getChildAt(4).getTop() == grid.getChildAt(0).getBottom() + grid.getVerticalSpacing());

        // Position 5 is the second book (102), because positions 0 to 3 belong to the header.
        grid.performItemClick(null, 5, 5);
        Intent details = shadowOf(series).getNextStartedActivity();
        assertOpens(BookDetailInfoActivity.class, "root_book_id", "102", details);
        // Details opened from a series grid carry the series id and title and mark
        // last_activity_series as true.
        assertEquals("1", details.getStringExtra("root_series_id"));
        assertEquals("Lantern Street", details.getStringExtra("series_title"));
        assertEquals(true, details.getBooleanExtra("last_activity_series", false));
    }

    @Test
    public void seriesLeftAndComeBackToBeforeItsBooksCameListsThemOnce() {
        Intent intent = new Intent().putExtra("fetch_type", Constants.FetchType.SERIES_BOOKS).putExtra("root_series_id", "1");
        // While the queue is stopped, requests are held and none is sent, so the activity can be
        // left and resumed before any answer arrives.
        queue().stop();   // the service is slow to answer
        ActivityController<SingleGridViewActivity> series = Robolectric.buildActivity(SingleGridViewActivity.class, intent).setup();
        // Leaves and comes back through the full pause, stop, restart and resume path. A fetch
        // made again on resume would add a second copy of the books unless the activity guards
        // against it.
        series.pause().stop().restart().resume();
        queue().start();
        GridView grid = (GridView) series.get().findViewById(R.id.header_grid_view);
        // Waits both for the queue to empty and for the cells to fill, so that a duplicate answer
        // arriving late would still be counted.
        AppTestRunner.waitUntil(() -> answered(queue()) && cells(grid, 0) != null);
        // Exactly three cells proves the books were listed once, even though the activity was
        // resumed before they came.
        assertEquals(Arrays.asList("Issue 1: First Light /images/book/101/cover.png", "Issue 2: Crossroads /images/book/102/cover.png",
                "Issue 3: Blackout /images/book/103/cover.png"), cells(grid, 0));
    }
}
