/*
 * Exercises the feedback form on a freshly built activity. Each test checks either the rejection
 * dialog or the row FeedServer stored, read through its feedbackRows list. The tests share only
 * the server's stored rows, since setUp builds a new activity every time.
 */
package com.lee.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.lee.news.Host;
import com.lee.news.R;

import feedserver.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity activity;

    @Before
    public void setUp() {
        FeedServer.ensureStarted();
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @Test
    public void emptyMessageIsListedAndNothingIsSent() throws Exception {
        // The row count is taken before the click, so the check compares counts instead of
        // assuming the store is empty; rows from other tests stay in it.
        int stored = FeedServer.feedbackRows().size();
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("reader@example.com");

        activity.findViewById(R.id.submit).performClick();
        // The short settle gives any send a moment to reach the server before the counts are
        // compared, so an unchanged count means nothing went out.
        Host.settle(300);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("The feedback message is empty."));
        assertEquals(stored, FeedServer.feedbackRows().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void filledFormReachesTheDatastore() throws Exception {
        ((Spinner) activity.findViewById(R.id.feedback_type)).setSelection(1);
        ((EditText) activity.findViewById(R.id.feedback_message)).setText("Scores & stats = great");
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("reader@example.com");

        activity.findViewById(R.id.submit).performClick();
        // The submit finishes the activity once the send is done, so isFinishing marks the end of
        // the round trip; the toast and the stored row are checked only after it.
        Host.waitFor(activity::isFinishing, 20000);

        assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> rows = FeedServer.feedbackRows();
        // The newest row is the last in the list, since earlier runs may have stored others.
        // Spinner position 1 is stored as the code "Problem", and the message keeps its ampersand
        // and equals sign unchanged.
        Map<String, String> row = rows.get(rows.size() - 1);
        assertEquals("app_feedback", row.get("tname"));
        assertEquals("Problem", row.get("feedback_code"));
        assertEquals("Scores & stats = great", row.get("feedback_text"));
        assertEquals("reader@example.com", row.get("email"));
    }
}
