/*
 * Walks e-mail sign-in through the OTP screen under Robolectric: the login activity runs until it
 * starts OTPVerificationActivity, which is then built from that very intent. Each server call
 * shows a dialog, and waitForAnswer polls until the latest dialog is no longer showing, which the
 * tests take as the reply having arrived. OTP codes come from mail captured by
 * TestSupport.lastMail. Tests then check the next started activity, toasts and the login flags
 * kept by SharedPreferenceProvider.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.OTPVerificationActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Signs in on the login screen and opens the OTP screen that it starts, once the OTP has been sent. */
    private static OTPVerificationActivity otpScreen(String email) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is entered.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the started intent queued, so the next line can take it with
        // getNextStartedActivity.
        TestSupport.waitUntil("OTP screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(OTPVerificationActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent, the OTP screen gets the same extras the login screen
        // set.
        OTPVerificationActivity otp = Robolectric.buildActivity(OTPVerificationActivity.class, next).setup().get();
        waitForAnswer();
        return otp;
    }

    private static void waitForAnswer() {
        // Precondition: some dialog must have been shown before this call, since the condition
        // reads the latest dialog directly.
        TestSupport.waitUntil("server's answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String next(OTPVerificationActivity otp) {
        Intent next = shadowOf(otp).getNextStartedActivity();
        // Returns null when nothing was started, so a test can assert that no navigation happened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void otpFromTheMailSignsInAndOpensHome() throws Exception {
        OTPVerificationActivity otp = otpScreen("signin.otp@example.com");
        // The counter text must end with the e-mail and a validity of 10:00 or 9:50 to 9:59, which
        // allows a few seconds to pass before the check.
        assertEquals(app.getString(R.string.otp_success), ShadowToast.getTextOfLatestToast());
        String counter = ((TextView) otp.findViewById(R.id.otp_counter_text)).getText().toString();
        assertTrue(counter, counter.matches("(?s).*signin.otp@example.com\nThis OTP is valid for (10:00|9:5\\d) minutes"));

        ((EditText) otp.findViewById(R.id.edt_otp)).setText(TestSupport.lastMail("signin.otp@example.com", "OTP"));
        // Submitting the mailed code must start home, finish this screen and set the logged-in,
        // OTP-verified and sub-feature flags.
        otp.findViewById(R.id.btn_submit).performClick();
        waitForAnswer();
        assertEquals(HomeScreenActivity.class.getName(), next(otp));
        assertTrue(otp.isFinishing());
        SharedPreferenceProvider provider = new SharedPreferenceProvider(app);
        assertTrue(provider.isLoggedIn() && provider.isOTPVerified() && provider.getSubFeatureShowStatus());
    }

    @Test
    public void emptyOrWrongOtpIsRefusedAndCancelCloses() throws Exception {
        OTPVerificationActivity otp = otpScreen("signin.subscriber@example.com");
        // An empty field is refused without a request: the error toast shows and no dialog is left
        // showing.
        otp.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.err_incorrect_otp), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Picks a code that differs from the mailed one: 000000, or 111111 when the mailed code
        // happens to be 000000.
        String wrong = "000000".equals(TestSupport.lastMail("signin.subscriber@example.com", "OTP")) ? "111111" : "000000";
        ((EditText) otp.findViewById(R.id.edt_otp)).setText(wrong);
        otp.findViewById(R.id.btn_submit).performClick();
        waitForAnswer();
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertNull(next(otp));
        assertFalse(new SharedPreferenceProvider(app).isLoggedIn());

        // After the refusal the cancel button is shown, and tapping it finishes the screen.
        assertEquals(View.VISIBLE, otp.findViewById(R.id.btn_cancel).getVisibility());
        otp.findViewById(R.id.btn_cancel).performClick();
        assertTrue(otp.isFinishing());
    }

    @Test
    public void resendFollowsTheServersIntervalsUpToItsLimit() throws Exception {
        // This user's intervals are [0, 0, 5] minutes: three OTPs, Resend locked 5 minutes after the third.
        OTPVerificationActivity otp = otpScreen("signin.subscriber@example.com");
        Button resend = otp.findViewById(R.id.btn_resend);
        // Sends the second and third OTP; each send must change the last mailed code.
        for (int sent = 2; sent <= 3; sent++) {
            String before = TestSupport.lastMail("signin.subscriber@example.com", "OTP");
            assertTrue(resend.isClickable());
            resend.performClick();
            waitForAnswer();
            assertFalse(before.equals(TestSupport.lastMail("signin.subscriber@example.com", "OTP")));
        }
        // After the third send Resend is locked behind a 5:00 countdown, or 4:50 to 4:59 once a
        // few seconds have passed.
        assertTrue(resend.getText().toString().matches("Resend OTP (5:00|4:5\\d) min"));
        assertFalse(resend.isClickable());
        // Five minutes of virtual time on the main looper run the countdown out and unlock Resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Resend OTP", resend.getText().toString());
        assertTrue(resend.isClickable());

        // A fourth request is past the limit: the max-attempt toast shows and the screen finishes.
        resend.performClick();
        assertEquals(app.getString(R.string.err_otp_max_attempt), ShadowToast.getTextOfLatestToast());
        assertTrue(otp.isFinishing());
    }

    @Test
    public void skipAssociatesTheDeviceAndOpensHomeWithoutSubscriberFeatures() {
        OTPVerificationActivity otp = otpScreen("signin.subscriber@example.com");
        View skip = otp.findViewById(R.id.btn_skip_otp);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skip signs in without OTP verification, so the sub-feature and OTP-verified flags stay
        // false.
        skip.performClick();
        waitForAnswer();
        assertEquals(HomeScreenActivity.class.getName(), next(otp));
        assertTrue(otp.isFinishing());
        SharedPreferenceProvider provider = new SharedPreferenceProvider(app);
        assertTrue(provider.isLoggedIn());
        assertFalse(provider.getSubFeatureShowStatus() || provider.isOTPVerified());
    }
}
