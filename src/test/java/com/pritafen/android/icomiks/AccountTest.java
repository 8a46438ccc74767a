/*
 * Drives the account screens under Robolectric against the server that AppTestRunner.server()
 * gives, checking both what the UI shows and what the server holds. Each test starts from a fresh
 * UserAccountManager singleton and makes its own accounts, with names made unique from the clock.
 * Server state is set up by posting forms straight to it through status. Every wait goes through
 * AppTestRunner.waitUntil with a condition, so the asserts come after background requests have
 * answered. The static helpers near the end are package-visible so the purchase tests can share
 * them.
 */
package com.pritafen.android.icomiks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.android.icomiks.menu_activity.UserAccountActivity;
import com.pritafen.android.icomiks.menu_activity.UserAccountInfoFragment;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;
import com.pritafen.android.icomiks.menu_activity.UserLoginFragment;
import com.pritafen.android.icomiks.menu_activity.UserRegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-3 of the accounts: registration, login (account screen and sign-in dialog), account info. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    @Before
    public void freshAccountManager() throws Exception {
        // Runs before every test, so a login left by one test does not carry into the next.
        resetAccountManager();
    }

    @Test
    public void registersNewAccount() throws Exception {
        // A name the server does not yet hold, so this registration must succeed.
        String name = uniqueName();
        UserRegistrationActivity act = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        fillRegistration(act, name + "@example.com", name, "secret1", "secret1");
        // The marks change only after the service's checks, so waiting for two accept marks makes
        // the tap come after both checks.
        waitForMarks(act, R.drawable.ic_action_accept, R.drawable.ic_action_accept);
        act.findViewById(R.id.reg_button).performClick();
        AppTestRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.str_register_success), shadowOf(d).getMessage().toString());
        // Asks the server directly: 200 from check_email means the account now exists, where the
        // refusal test expects 404.
        assertEquals(200, status("GET", "/user/check_email?email=" + name + "@example.com", null));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog closes the registration screen.
        AppTestRunner.waitUntil(act::isFinishing);
    }

    @Test
    public void registrationMarksMalformedAtOnceAndTakenFromService() throws Exception {
        // An existing account, whose email and name the form must mark as taken.
        String taken = newAccount();
        UserRegistrationActivity act = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        fillRegistration(act, "not-an-email", "bad name!", "secret1", "secret1");
        // Marked without waiting for the service
        assertEquals(R.drawable.ic_action_cancel, mark(act, R.id.email_ok_imageview));
        assertEquals(R.drawable.ic_action_cancel, mark(act, R.id.username_ok_imageview));

        // These values are well formed but taken, so only the service can mark them; hence the
        // wait below.
        fillRegistration(act, taken + "@example.com", taken, "secret1", "secret1");
        waitForMarks(act, R.drawable.ic_action_cancel, R.drawable.ic_action_cancel);
        act.findViewById(R.id.reg_button).performClick();
        // The condition already holds. The assert below then checks that the tap opened no dialog
        // while a cancel mark was showing.
        AppTestRunner.waitUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registrationBlocksDifferentPasswordsAndReportsRefusal() throws Exception {
        String name = uniqueName();
        UserRegistrationActivity act = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        fillRegistration(act, name + "@example.com", name, "secret1", "secret2");
        waitForMarks(act, R.drawable.ic_action_accept, R.drawable.ic_action_accept);
        act.findViewById(R.id.reg_button).performClick();
        AppTestRunner.waitUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 404 from check_email shows the blocked tap sent nothing to the server.
        assertEquals(404, status("GET", "/user/check_email?email=" + name + "@example.com", null));

        // Someone takes the name between the check and the submit: the service refuses
        register(name + "x@example.com", name, "other");
        ((EditText) act.findViewById(R.id.reg_password2)).setText("secret1");
        // The passwords now match, and the form still shows the name as free because the other
        // registration happened outside it, so this tap reaches the service.
        act.findViewById(R.id.reg_button).performClick();
        AppTestRunner.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(act.getString(R.string.str_register_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal the screen stays open for another try.
        assertFalse(act.isFinishing());
    }

    @Test
    public void registrationSendsOnlyCheckedEmailAndShowsNothingAfterLeaving() throws Exception {
        String taken = newAccount();
        String name = uniqueName();
        UserRegistrationActivity act = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        fillRegistration(act, name + "@example.com", name, "secret1", "secret1");
        waitForMarks(act, R.drawable.ic_action_accept, R.drawable.ic_action_accept);
        // Back to the checked email, changed to a taken one, register tapped while still in the field
        EditText email = (EditText) act.findViewById(R.id.reg_useremail);
        email.requestFocus();
        email.setText(taken + "@example.com");
        // The tap comes while the email field still has focus, so the changed email has not been
        // checked and must not be sent.
        act.findViewById(R.id.reg_button).performClick();
        // Lets any task started by the tap finish before checking that no dialog appeared.
        finishRegistrationTasks();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Changed back and checked again; the user leaves before the service answers the register tap
        email.setText(name + "@example.com");
        // Moving the focus off the email field gets the restored email checked again.
        act.findViewById(R.id.reg_password1).requestFocus();
        waitForMarks(act, R.drawable.ic_action_accept, R.drawable.ic_action_accept);
        act.findViewById(R.id.reg_button).performClick();
        // The screen is finished before the register task ends. The account must still be made,
        // yet no dialog may appear.
        act.finish();
        finishRegistrationTasks();
        assertEquals(200, status("GET", "/user/check_email?email=" + name + "@example.com", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logsInFromAccountScreenAndStaysLoggedIn() throws Exception {
        String name = newAccount();
        ActivityController<UserAccountActivity> screen = Robolectric.buildActivity(UserAccountActivity.class).setup();
        screen.recreate();   // turned: the fragment manager puts the login fragment back
        UserAccountActivity act = screen.get();
        AppTestRunner.waitUntil(() -> true);
        // Exactly one child: the recreated activity must not add a second login fragment over the
        // one put back.
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.user_account_fragment_container)).getChildCount());
        assertTrue(shownFragment(act) instanceof UserLoginFragment);
        ((EditText) act.findViewById(R.id.login_username)).setText(name + "@example.com");
        ((EditText) act.findViewById(R.id.login_password)).setText("pass-" + name);
        act.findViewById(R.id.login_button).performClick();
        // The switch to account info comes only after the server accepts the login.
        AppTestRunner.waitUntil(() -> shownFragment(act) instanceof UserAccountInfoFragment);
        AppTestRunner.waitUntil(() -> true);
        // Switched once: one fragment in the container
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.user_account_fragment_container)).getChildCount());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        // The login is kept in default preferences: the email as typed, and the password encrypted
        // by Encryption under the app's key string.
        assertEquals(name + "@example.com", sp.getString("email", null));
        assertEquals("pass-" + name, new Encryption().decrypt("YOUR_ENCRYPTION_KEY", sp.getString("pass", null)));
        UserAccountActivity again = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        // A new screen opens straight on account info because of the stored login.
        assertTrue(shownFragment(again) instanceof UserAccountInfoFragment);
    }

    @Test
    public void signInDialogReportsEachLoginOnceAndRefusesWrongPassword() throws Exception {
        String name = newAccount();
        // A plain Activity is the host, since the sign-in dialog must work over any activity,
        // unlike UserLoginFragment.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> reports = new ArrayList<>();
        UserAccountManager.UserLoginCallbacks callback = new UserAccountManager.UserLoginCallbacks() {
            @Override public void UserLoggedIn(boolean success) { reports.add(success); }
            @Override public void ResetPasswordEmailSent(boolean isSent) { }
            @Override public void ErrorOccured() { }
        };

        UserAccountManager.getInstance().PromptUserLoginDialog(act, callback);
        signInThroughDialog(name, "wrong");
        AppTestRunner.waitUntil(() -> !reports.isEmpty());
        // A second wait, so a duplicate report would be in the list before it is compared.
        AppTestRunner.waitUntil(() -> true);
        // Exactly one report, and it is false: a wrong password calls back once and leaves the
        // user logged out.
        assertEquals(List.of(false), reports);
        assertFalse(UserAccountManager.getInstance().IsUserLoggedIn(act));

        reports.clear();
        // A fresh dialog with the same callback; the list was cleared so only this login counts.
        UserAccountManager.getInstance().PromptUserLoginDialog(act, callback);
        signInThroughDialog(name, "pass-" + name);
        AppTestRunner.waitUntil(() -> !reports.isEmpty());
        AppTestRunner.waitUntil(() -> true);
        assertEquals(List.of(true), reports);
        assertTrue(UserAccountManager.getInstance().IsUserLoggedIn(act));
    }

    @Test
    public void accountInfoCountsBooksLogsOutAndResetsPassword() throws Exception {
        String name = newAccount();
        // Two paid books posted as payment notices, so the library count should read 2.
        notifyPayment(name, "102");
        notifyPayment(name, "502");
        // Logged in before the screen is built, so it opens on account info rather than the login
        // form.
        login(name);
        UserAccountActivity act = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        TextView count = (TextView) act.findViewById(R.id.library_book_num_text);
        // The count arrives from the server after the screen opens, hence the wait.
        AppTestRunner.waitUntil(() -> count.getText().toString().equals("2"));

        act.findViewById(R.id.logout_button).performClick();
        AppTestRunner.waitUntil(() -> shownFragment(act) instanceof UserLoginFragment);
        assertFalse(UserAccountManager.getInstance().IsUserLoggedIn(act));

        // Once logged out, the login fragment's reset link must get this account's email into the
        // server's list of password resets.
        act.findViewById(R.id.link_to_reset_password).performClick();
        AppTestRunner.waitUntil(() -> AppTestRunner.server().passwordResets().contains(name + "@example.com"));
        AppTestRunner.waitUntil(() -> act.getString(R.string.str_reset_password_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- shared with PurchaseTest ----

    /** The manager is a process-wide singleton; each test starts with a new one, as a new app process would. */
    static void resetAccountManager() throws Exception {
        // Sets the private static field to null through reflection; a rename of that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field f = UserAccountManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static String uniqueName() {
        // The nanosecond clock in base 36 after a letter: a reading of 1295 gives "zz", so the
        // name is "uzz".
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    /** A registered account: email name@example.com, password pass-name. */
    static String newAccount() throws Exception {
        String name = uniqueName();
        register(name + "@example.com", name, "pass-" + name);
        return name;
    }

    static void register(String email, String name, String pass) throws Exception {
        // password2 repeats the password, as the form's second password field would.
        status("POST", "/reg_usr", "email=" + enc(email) + "&user_name=" + enc(name) + "&password=" + enc(pass)
                + "&password2=" + enc(pass));
    }

    /** The payment provider's notice of a finished trade, as it posts it to the order's notify_url. */
    static void notifyPayment(String name, String bookId) throws Exception {
        // product_id carries the book id and TRADE_SUCCESS marks the trade as paid, which the
        // account info's library count then reflects.
        status("POST", "/ajax/notify_payment/alipay", "product_id=" + bookId + "&email=" + enc(name + "@example.com")
                + "&trade_status=TRADE_SUCCESS");
    }

    /** Logs the app in through its own account manager, as a returning user would be. */
    static void login(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // No callback is given; the login's success shows instead when the encrypted password
        // lands in preferences.
        UserAccountManager.getInstance().LoginUser(app, name + "@example.com", "pass-" + name, null);
        AppTestRunner.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("pass", null) != null);
    }

    /** Fills the latest sign-in dialog and taps its login button. */
    static void signInThroughDialog(String name, String pass) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialog_signin_email)).setText(name + "@example.com");
        ((EditText) d.findViewById(R.id.dialog_signin_password)).setText(pass);
        // The positive button is the dialog's login button.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static int status(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.server().url() + path).openConnection();
        // Redirects are not followed, so the code returned is the server's own answer for this
        // path.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // A form body makes a url-encoded request body; without one only the method and path are
        // sent.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status line; the body is never read.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // ---- registration form ----

    /** Types each field as a user would, moving the focus on to the next one. */
    private static void fillRegistration(Activity act, String email, String name, String pass1, String pass2) {
        int[] ids = {R.id.reg_useremail, R.id.reg_username, R.id.reg_password1, R.id.reg_password2};
        String[] values = {email, name, pass1, pass2};
        for (int i = 0; i < ids.length; i++) {
            EditText e = (EditText) act.findViewById(ids[i]);
            // Focus first, because the form reacts to the focus moving from one field to the next,
            // as when a user types.
            e.requestFocus();
            e.setText(values[i]);
        }
    }

    /** Waits out the register tap's task: one queued after it on AsyncTask's serial executor ends after it. */
    private static void finishRegistrationTasks() {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) { return null; }
            @Override protected void onPostExecute(Void none) { done[0] = true; }
        }.execute();
        AppTestRunner.waitUntil(() -> done[0]);
    }

    private static void waitForMarks(Activity act, int email, int name) {
        AppTestRunner.waitUntil(() -> mark(act, R.id.email_ok_imageview) == email
                && mark(act, R.id.username_ok_imageview) == name);
    }

    private static int mark(Activity act, int id) {
        ImageView v = (ImageView) act.findViewById(id);
        // 0 when the mark is hidden or has no image, so a hidden mark never equals a drawable id;
        // otherwise it is the resource id Robolectric recorded for the drawable.
        return v.getVisibility() != ImageView.VISIBLE || v.getDrawable() == null ? 0
                : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static Object shownFragment(UserAccountActivity act) {
        // The fragment the container holds now, or null if it holds none.
        return act.getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container);
    }
}
