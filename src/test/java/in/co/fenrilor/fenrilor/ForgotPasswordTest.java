/*
 * Robolectric tests of the forgot-password screen, reached the way a user reaches it from home's
 * change-password path. submit signs in, follows the link, builds the started
 * ForgotPasswordActivity, types the address and presses Submit, recording the newest dialog first.
 * One test waits for the screen to finish, then checks the toast and that a "Password Reset" mail
 * was recorded. The other checks two refusals: a malformed address is refused at once with a field
 * error and no new dialog, and an unknown address is refused later with a toast while the screen
 * stays open.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import in.co.fenrilor.fenrilor.ui.ForgotPasswordActivity;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // the newest dialog before Submit (home's start-up shows its own)
    private Dialog dialogBefore;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    /** Opens the screen as a user does (sign-in, More, Change password, the link), then submits. */
    private ForgotPasswordActivity submit(String email) {
        HomeScreenActivity home = TestSupport.changePassword("signin.viewer@example.com");
        home.findViewById(R.id.txt_forgot_password).performClick();
        // getNextStartedActivity removes the intent that the link click queued, and the screen is
        // then built from that same intent, so it runs with whatever extras home put on it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its views exist and its
        // click listeners are attached before the field is filled.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started).setup().get();
        ((EditText) forgot.findViewById(R.id.edt_username)).setText(email);
        // Taken just before the click so that the malformed case can prove by identity that Submit
        // opened no dialog of its own.
        dialogBefore = ShadowDialog.getLatestDialog();
        forgot.findViewById(R.id.btn_submit).performClick();
        return forgot;
    }

    @Test
    public void registeredEmailGetsANewPasswordAndTheScreenCloses() throws Exception {
        ForgotPasswordActivity forgot = submit("signin.viewer@example.com");
        TestSupport.waitUntil("password sent", forgot::isFinishing);
        assertEquals("Password sent to registered email id.", ShadowToast.getTextOfLatestToast());
        assertNotNull(TestSupport.lastMail("signin.viewer@example.com", "Password Reset"));
    }

    @Test
    public void malformedOrUnknownEmailIsRefused() {
        // The address has surrounding spaces and a domain with no dot, so it is rejected on the
        // screen without a request; the error and the unchanged dialog can be asserted straight
        // away, with no wait.
        ForgotPasswordActivity forgot = submit(" someone@example ");
        assertEquals(app.getString(R.string.text_err_username),
                ((EditText) forgot.findViewById(R.id.edt_username)).getError().toString());
        assertSame(dialogBefore, ShadowDialog.getLatestDialog());

        // newEmail gives an address the server does not know, so the refusal only comes back from
        // the request, as a toast, which is why this case polls instead of asserting at once.
        forgot = submit(TestSupport.newEmail("stranger"));
        String invalid = app.getString(R.string.msg_invalid_sign_in);
        TestSupport.waitUntil("refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
    }
}
