/*
 * Tests FeedbackActivity's form. FIELDS and VALID are parallel arrays giving the six fields in the
 * order they are checked. A valid submission must show the success message in the progress dialog,
 * then hide the dialog and finish within three seconds of main-looper time. Invalid input must put
 * the field's error on the first failing field, give it focus and open no dialog.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import in.co.fenrilor.fenrilor.ui.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private static final int[] FIELDS = {R.id.edt_username, R.id.edt_email, R.id.edt_number,
            R.id.edt_designation, R.id.edt_organisation, R.id.edt_msg};
    /**
     * VALID[i] is a correct value for FIELDS[i].
     */
    private static final String[] VALID = {"Ravi Kumar", "ravi@example.org", "9876543210",
            "Analyst", "Example Agency", "The weekly report is very useful."};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void validFeedbackIsStoredAndReported() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) feedback.findViewById(FIELDS[i])).setText(VALID[i]);
        }
        feedback.findViewById(R.id.submit).performClick();
        // Submitting opens a progress dialog; the cast fails if the latest dialog is of another
        // kind.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        String success = app.getString(R.string.msg_feedback_success);
        TestSupport.waitUntil("feedback stored", () -> success.equals(String.valueOf(shadowOf(progress).getMessage())));
        // Advancing the main looper by 3000 ms runs the delayed dismissal and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(progress.isShowing());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void eachFieldIsCheckedInTurnBeforeAnythingIsSent() {
        String[] errors = {app.getString(R.string.err_name), app.getString(R.string.err_mail),
                app.getString(R.string.err_contact), app.getString(R.string.err_des),
                app.getString(R.string.err_org), app.getString(R.string.err_msg)};
        // Failing values: an e-mail cut off after the @, a five-digit number and empty text for
        // the rest.
        String[] invalid = {"", "ravi@", "98765", "", "", ""};
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        for (int i = 0; i < FIELDS.length; i++) {
            // In round i, the fields before i are valid and the rest invalid, so field i must be
            // the one reported, which proves the checking order; errors are cleared each round so
            // an old error is never read.
            for (int j = 0; j < FIELDS.length; j++) {
                ((EditText) feedback.findViewById(FIELDS[j])).setText(j < i ? VALID[j] : invalid[j]);
                ((EditText) feedback.findViewById(FIELDS[j])).setError(null);
            }
            feedback.findViewById(R.id.submit).performClick();
            EditText field = feedback.findViewById(FIELDS[i]);
            assertEquals(errors[i], field.getError().toString());
            assertTrue(field.hasFocus());
        }
        // No dialog was ever shown, so no submission got past the checks.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
