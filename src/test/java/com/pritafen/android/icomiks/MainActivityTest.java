/*
 * Runs MainActivity under Robolectric and checks what the user first sees. launch() resolves the
 * package's launcher intent, asserts that it targets MainActivity and builds the activity through
 * to its visible state. One test pages through the ViewPager and checks each page's title,
 * fragment class and arguments. The other builds the options menu and checks which activity each
 * item starts. It then registers an account over HTTP on the server from AppTestRunner and signs
 * in through the promotion item's dialog until the promotion code dialog appears.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;

import com.pritafen.android.icomiks.fragments.BookPurchaseHistoryFragment;
import com.pritafen.android.icomiks.fragments.HeaderGridViewFragment;
import com.pritafen.android.icomiks.fragments.ListViewFragment;
import com.pritafen.android.icomiks.fragments.MainFeaturedFragment;
import com.pritafen.android.icomiks.menu_activity.MenuSendFeedbackActivity;
import com.pritafen.android.icomiks.menu_activity.MenuSettingsActivity;
import com.pritafen.android.icomiks.menu_activity.UserAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Asserting on the component proves that the manifest's launcher entry is MainActivity, so the
     * test starts it as the home screen would; setup() runs create, start, resume and visible in
     * order.
     */
    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // With no launcher activity in the manifest this is null, and the next line throws a
        // NullPointerException instead of failing the assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsFivePagesInOrder() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = {"Featured", "Free", "Publishers", "My books", "Purchased"};
        Class<?>[] pages = {MainFeaturedFragment.class, HeaderGridViewFragment.class, ListViewFragment.class,
                HeaderGridViewFragment.class, BookPurchaseHistoryFragment.class};
        assertEquals(5, pager.getAdapter().getCount());
        // The title is read once before any paging, so the check after the loop compares against
        // the launch-time title.
        String title = activity.getTitle().toString();
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            // Idling the main looper lets the pager commit the fragment transaction for the new
            // page before the tag lookup below.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // This is the tag the support FragmentPagerAdapter gives a page: the pager's view id,
            // then the item id, which defaults to the position.
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertEquals(pages[i], page.getClass());
            // The view that getView() returns must be a direct child of the pager and not nested
            // deeper.
            assertSame(pager, page.getView().getParent());
        }
        // Paging away and back leaves the title as it was
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, activity.getTitle().toString());
        // Pages 1 and 3 are both HeaderGridViewFragment, so only their fetch_type argument tells
        // the free-books grid from the local-series grid.
        Bundle free = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getArguments();
        assertEquals(Constants.FetchType.FEATURED_FREE_BOOKS, free.getSerializable("fetch_type"));
        assertEquals(true, activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
                .getArguments().getBoolean("publisher_list"));
        Bundle local = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getArguments();
        assertEquals(Constants.FetchType.LOCAL_SERIES, local.getSerializable("fetch_type"));
    }

    @Test
    public void menuOpensAccountFeedbackSettingsAndPromotionCode() throws Exception {
        MainActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // There are four items: the three checked in the loop start activities, and the promotion
        // item is checked after sign-in.
        assertEquals(4, menu.size());
        Class<?>[] opens = {UserAccountActivity.class, MenuSendFeedbackActivity.class, MenuSettingsActivity.class};
        int[] items = {R.id.action_account, R.id.action_send_feedback, R.id.action_settings};
        for (int i = 0; i < items.length; i++) {
            // Routing through onMenuItemSelected with the options panel feature reaches
            // onOptionsItemSelected as a real tap would; getNextStartedActivity consumes each
            // intent, so every pass sees only its own.
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(items[i]));
            assertEquals(opens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The promotion code goes with an account: a signed-out user signs in first, then enters the code
        String email = "menu-" + System.nanoTime() + "@example.org";
        // setDoOutput turns the request into a POST, and with redirects off the registration's own
        // redirect response, whose Location names the welcome page, can be read.
        HttpURLConnection reg = (HttpURLConnection) new URL(AppTestRunner.server().url() + "/reg_usr").openConnection();
        reg.setDoOutput(true);
        reg.setInstanceFollowRedirects(false);
        reg.getOutputStream().write(("email=" + email + "&user_name=u" + System.nanoTime()
                + "&password=secret&password2=secret").getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request and waits for the response.
        assertEquals("/user/welcome", reg.getHeaderField("Location"));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_promotion));
        // The user is signed out, so the promotion item first shows the sign-in dialog and not the
        // code dialog.
        AlertDialog signin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) signin.findViewById(R.id.dialog_signin_email)).setText(email);
        ((EditText) signin.findViewById(R.id.dialog_signin_password)).setText("secret");
        signin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-in finishes off the test thread, so this polls until a newer alert dialog has
        // replaced the sign-in one.
        AppTestRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != signin);
        // That newer dialog must be the one holding the promotion code input.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_promo_code_input));
    }
}
