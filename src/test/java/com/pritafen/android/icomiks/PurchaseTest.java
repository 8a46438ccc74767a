/*
 * Tests buying books and redeeming promotion codes through MainActivity's purchase history page,
 * BookDetailInfoActivity's buy button and the promotion menu. The server from AppTestRunner stands
 * behind every flow, and Robolectric's DownloadManager shadow counts the download requests.
 * Accounts come from AccountTest helpers, purchases are recorded with notifyPayment, and the
 * payment SDK's test switch decides whether a payment attempt succeeds. The account manager is
 * reset before each test and the switch is turned off after it. Outcomes are read from toasts,
 * download request counts, the book database and button labels after
 * AppTestRunner.completeDownloads.
 */
package com.pritafen.android.icomiks;

import static com.pritafen.android.icomiks.AccountTest.newAccount;
import static com.pritafen.android.icomiks.AccountTest.notifyPayment;
import static com.pritafen.android.icomiks.AccountTest.signInThroughDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.network.DownloadHelper;
import com.pritafen.android.icomiks.network.NetworkRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import alipay.AlipaySdk;

/** Jobs 4-6: purchase history, buying a paid book, promotion codes. */
@RunWith(AppTestRunner.class)
public class PurchaseTest {
    /**
     * Application context used for strings, the database and the DownloadManager service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshAccountManager() throws Exception {
        // Each test starts from a reset account manager, so the signed-out state several tests
        // assert on doesn't depend on test order.
        AccountTest.resetAccountManager();
    }

    @After
    public void unpaid() {
        // Turning the payment switch off after every test keeps a paid result from reaching the
        // next test.
        AlipaySdk.setPaidForTests(false);
    }

    @Test
    public void purchaseHistorySignsInListsOwnedBooksAndDownloads() throws Exception {
        String name = newAccount();
        notifyPayment(name, "502");
        notifyPayment(name, "202");
        notifyPayment(name, "103");
        // Of the three books bought, only 103 is recorded on the device, so exactly one row should
        // show the read label.
        onDevice("103");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = historyPage(act);
        View signin = act.findViewById(R.id.signin_button);
        assertTrue(signin.isShown());
        // Signed out, the history list stays empty and only the sign-in button shows.
        assertEquals(0, books(list).getCount());

        signin.performClick();
        signInThroughDialog(name, "pass-" + name);
        // Titles fill in after the rows arrive, so the wait covers both the count and the first
        // title.
        AppTestRunner.waitUntil(() -> books(list).getCount() == 3 && title(list, 0) != null);
        assertFalse(signin.isShown());
        assertArrayEquals(new Object[] {"Iron Orchard", "Lantern Street", "The Cartographer"},
                new Object[] {title(list, 0), title(list, 1), title(list, 2)});
        // The sections are the first letters of the titles in list order.
        assertArrayEquals(new Object[] {"I", "L", "T"}, ((SectionIndexer) books(list)).getSections());
        assertEquals(app.getString(R.string.str_read), button(list, 1).getText().toString());
        Button download = button(list, 0);
        // A book not on the device shows no label, only a drawable at index 2, the right side of
        // the button.
        assertEquals("", download.getText().toString());
        assertTrue(download.getCompoundDrawables()[2] != null);

        download.performClick();
        assertEquals(app.getString(R.string.str_downloading), download.getText().toString());
        AppTestRunner.waitUntil(() -> downloadRequests() == 1);
        // Completing the download makes the app record book 202, so row 0 is that book; after the
        // idle its button reads the read label.
        AppTestRunner.completeDownloads(app);
        AppTestRunner.waitUntil(() -> new DatabaseHandler(app).HasBookRecord("202"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestRunner.waitUntil(() -> app.getString(R.string.str_read).equals(button(list, 0).getText().toString()));
    }

    @Test
    public void buyFromReadersNextIssueDialogGoesToPayment() throws Exception {
        String name = newAccount();
        notifyPayment(name, "103");
        onDevice("103");
        AccountTest.login(name);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = historyPage(act);
        AppTestRunner.waitUntil(() -> books(list).getCount() == 1);
        button(list, 0).performClick();
        // A book on the device opens in the web view reader, started for a result so the reader
        // can answer with a book to buy.
        Intent reader = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(BookReaderWebViewActivity.class.getName(), reader.getComponent().getClassName());

        // The reader's next-issue dialog answers with the book to buy
        shadowOf(act).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("to_purchase_book_id", "102"));
        // The payment switch is off, so the payment fails with the error toast and nothing is
        // downloaded.
        AppTestRunner.waitUntil(() -> app.getString(R.string.str_payment_process_err_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloadRequests());
    }

    @Test
    public void buyPaidBookSignsInFirstThenPaymentDecides() throws Exception {
        String name = newAccount();
        // details() returns only once the price has loaded and the button offers to buy.
        FragmentActivity act = details("102");
        Button buy = (Button) act.findViewById(R.id.purchase_button);
        buy.performClick();
        // The buyer is signed out, so the buy tap first shows the sign-in dialog.
        signInThroughDialog(name, "pass-" + name);
        AppTestRunner.waitUntil(() -> app.getString(R.string.str_payment_process_err_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloadRequests());

        // With the switch on and the purchase recorded on the server, the second tap pays and
        // starts one download.
        AlipaySdk.setPaidForTests(true);
        notifyPayment(name, "102");
        buy.performClick();
        AppTestRunner.waitUntil(() -> downloadRequests() == 1);
        assertEquals(app.getString(R.string.str_payment_process_success_msg), ShadowToast.getTextOfLatestToast());
        AppTestRunner.completeDownloads(app);
        assertEquals(app.getString(R.string.str_read), buy.getText().toString());
        // One toast for each tap: the error from the first and the success from the second.
        assertEquals(2, ShadowToast.shownToastCount());   // one purchase per tap
    }

    @Test
    public void redeemDialogOffersPromotionDecliningGoesToPayment() throws Exception {
        String name = newAccount();
        AccountTest.login(name);
        NetworkRequests.SendPromotionCode("LANTERN-GIFT");
        // Sending the code raises the account's redeemable count on the server to 1, which the buy
        // button then checks.
        AppTestRunner.waitUntil(() -> AppTestRunner.server().redeemableBookCount(name + "@example.com") == 1);
        FragmentActivity act = details("103");
        Button buy = (Button) act.findViewById(R.id.purchase_button);

        // With a redeemable book on the account, the buy tap asks about redeeming first.
        AlertDialog redeem = clickForDialog(buy);
        assertEquals(app.getString(R.string.str_dialog_msg_redeem_promo_code),
                ((TextView) shadowOf(redeem).getView()).getText().toString());
        // Declining goes on to payment, which fails with the switch off.
        redeem.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestRunner.waitUntil(() -> app.getString(R.string.str_payment_process_err_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloadRequests());

        // Accepting redeems the code: the server records book 103 as bought and the download
        // starts without payment.
        clickForDialog(buy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRunner.waitUntil(() -> downloadRequests() == 1);
        assertEquals(List.of("103"), AppTestRunner.server().purchases(name + "@example.com"));
        AppTestRunner.completeDownloads(app);
        assertEquals(app.getString(R.string.str_read), buy.getText().toString());
    }

    @Test
    public void promotionCodeSignsInFirstAndRaisesRedeemableCount() throws Exception {
        String name = newAccount();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed out, the promotion item shows the sign-in dialog before the code dialog.
        shadowOf(act).clickMenuItem(R.id.action_promotion);
        signInThroughDialog(name, "pass-" + name);
        AppTestRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_promo_code_input) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialog_promo_code_input)).setText("WELCOME-2024");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRunner.waitUntil(() -> act.getString(R.string.str_promo_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        AppTestRunner.waitUntil(() -> AppTestRunner.server().redeemableBookCount(name + "@example.com") == 1);
    }

    // ---- helpers ----

    private void onDevice(String bookId) {
        // A bare local entry with only a type and an id, enough for the history page to count the
        // book as on the device.
        BookInfoEntry book = new BookInfoEntry();
        book.SetEntryInfoType(BookInfoEntry.InfoType.LOCAL_BOOK);
        book.setBookID(bookId);
        new DatabaseHandler(app).AddBook(book);
    }

    private static ListView historyPage(MainActivity act) {
        ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
        for (int page = 1; page <= 4; page++) {   // swiped page by page, as a user would
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The purchase history is the pager's fifth page, tagged with position 4.
        View page = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView();
        return (ListView) ((ViewGroup) page).getChildAt(0);   // the support library wraps the fragment's view
    }

    @SuppressWarnings("unchecked")
    private static ArrayAdapter<BookInfoEntry> books(ListView list) {
        // The list has header views, so its adapter is a HeaderViewListAdapter wrapping the
        // ArrayAdapter of books.
        return (ArrayAdapter<BookInfoEntry>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String title(ListView list, int row) {
        return books(list).getItem(row).getBookTitle();
    }

    private static Button button(ListView list, int row) {
        // Passing null as the view to reuse makes the adapter build a fresh row from its current
        // item, so the button reflects the present state.
        return (Button) books(list).getView(row, null, list).findViewById(R.id.listview_read_button);
    }

    private FragmentActivity details(String bookId) {
        FragmentActivity act = Robolectric.buildActivity(BookDetailInfoActivity.class,
                new Intent(app, BookDetailInfoActivity.class).putExtra("root_book_id", bookId)).setup().get();
        TextView buy = (TextView) act.findViewById(R.id.purchase_button);
        // The label starts with the buy-now text once the book's details have loaded.
        AppTestRunner.waitUntil(() -> buy.getText().toString().startsWith(app.getString(R.string.str_buy_now)));
        return act;
    }

    private static AlertDialog clickForDialog(View button) {
        // Counting shown dialogs before the click makes the wait end on a dialog the click opened,
        // not one that was already there.
        int shown = ShadowDialog.getShownDialogs().size();
        button.performClick();
        AppTestRunner.waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int downloadRequests() {
        // The shadow counts every request enqueued with the DownloadManager service.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    // ---- the purchase history page's own life ----

    @Test
    public void historyPageShownBeforeItIsLaidOut() {
        // Only create() runs here, so the page change below happens before the fragments have
        // views.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // shown first, the page is told it is visible before it has its view
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(4, false);
        // The rest of the lifecycle follows only after the history page has been selected.
        main.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.signin_button).isShown());
    }

    @Test
    public void historyPageLeftRightAfterADownloadFinished() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The history page is visited first, so it exists when the download finishes.
        historyPage(main.get());
        DownloadHelper helper = new DownloadHelper(app);
        helper.StartDownloading("101");   // started elsewhere, e.g. from the reader
        AppController.getInstance().addToDownloaderList(helper);
        AppTestRunner.waitUntil(() -> downloadRequests() == 1);
        AppTestRunner.completeDownloads(app);
        // The activity is destroyed right after the download completes, and the record for book
        // 101 must still be written.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestRunner.waitUntil(() -> new DatabaseHandler(app).HasBookRecord("101"));
    }
}
