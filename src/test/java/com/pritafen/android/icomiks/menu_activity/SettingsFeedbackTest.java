package com.pritafen.android.icomiks.menu_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.volley.RequestQueue;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.AppTestRunner;
import com.pritafen.android.icomiks.BookReaderWebViewActivity;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.network.NetworkRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import bookstore.BookstoreServer;

@RunWith(AppTestRunner.class)
public class SettingsFeedbackTest {

    @Test
    public void settingsShowStoredValuesStoreEachChangeAndTheReaderFollows() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("auto_resume", false).putInt("orientation", 2).commit();

        MenuSettingsActivity settings = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        CheckBox autoResume = settings.findViewById(R.id.autoresume_checkbox);
        RadioGroup orientation = settings.findViewById(R.id.orient_option);
        assertFalse(autoResume.isChecked());
        assertEquals(R.id.radio_landscape, orientation.getCheckedRadioButtonId());

        autoResume.performClick();
        assertTrue(prefs.getBoolean("auto_resume", false));
        autoResume.performClick();
        assertFalse(prefs.getBoolean("auto_resume", true));
        settings.findViewById(R.id.radio_portrait).performClick();
        assertEquals(1, prefs.getInt("orientation", -1));

        BookReaderWebViewActivity reader = Robolectric.buildActivity(BookReaderWebViewActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
    }

    @Test
    public void feedbackReachesTheServiceAndTheThankYouClosesTheScreen() {
        MenuSendFeedbackActivity activity = Robolectric.buildActivity(MenuSendFeedbackActivity.class).setup().get();
        String text = "Page 3 & 4 load slowly? " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.feedback_email_edittext)).setText("reader+1@example.com");
        ((EditText) activity.findViewById(R.id.feedback_edittext)).setText(text);
        activity.findViewById(R.id.feedback_send_button).performClick();

        BookstoreServer.Feedback sent = new BookstoreServer.Feedback("reader+1@example.com", text);
        AppTestRunner.waitUntil(() -> AppTestRunner.server().feedback().contains(sent));
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(thanks.isShowing());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRunner.waitUntil(activity::isFinishing);
    }

    @Test
    public void emptyFeedbackSendsNothing() {
        MenuSendFeedbackActivity activity = Robolectric.buildActivity(MenuSendFeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_email_edittext)).setText("reader@example.com");
        activity.findViewById(R.id.feedback_send_button).performClick();

        // Requests stay in the queue until their answer is delivered on the (paused) main looper.
        RequestQueue queue = ReflectionHelpers.getField(AppController.getInstance(), "mRequestQueue");
        int[] feedbackRequests = {0};
        if (queue != null) queue.cancelAll(r -> {
            if (NetworkRequests.TAGS.SendUserFeedbackReqTag.equals(r.getTag())) feedbackRequests[0]++;
            return false;
        });
        assertEquals(0, feedbackRequests[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
