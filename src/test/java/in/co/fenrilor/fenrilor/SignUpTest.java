/*
 * Drives the sign-up screen under Robolectric by typing into its fields, ticking the terms box and
 * clicking sign-up, then checks field errors, toasts and the next screen that was started. Server
 * answers arrive asynchronously, so each test reaches a result through TestSupport.waitUntil,
 * which keeps idling the main looper until a condition holds. TestSupport.lastMail confirms that
 * mail was sent by reading the outbox file named by the stub.outbox property, newest line first.
 * setUp clears the cached preferences left by an earlier test, so every test starts logged out.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.OTPVerificationActivity;
import in.co.fenrilor.fenrilor.ui.PrivatePolicyActivity;
import in.co.fenrilor.fenrilor.ui.SignUpActivity;
import in.co.fenrilor.fenrilor.ui.TermsAndConditionActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The Robolectric application, used to build intents, resolve the expected error strings and
     * open the same preferences the screens write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Drops BARCSharedPrefs' cached instance and FileProvider's folders, and sets a fixed
        // ANDROID_ID, so stored state from an earlier test cannot change the routing here.
        TestSupport.reset();
    }

    /**
     * The cast means id must name an EditText; any other view gives a ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Gives null when the field shows no error, so a field that passed its check can be told apart
     * from one that failed.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Peeking does not consume the started intent while polling; getNextStartedActivity then pops
     * it, so a second call would see the following start or null.
     */
    private static Intent waitForNext(Activity screen) {
        TestSupport.waitUntil("next screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void validFormRegistersTheUserAndOpensOtp() throws Exception {
        // A fresh address for each run keeps the server from refusing it as already registered,
        // which is the refusal the second test provokes with a known address.
        String email = TestSupport.newEmail("signup");
        // Passing the address as LoginActivity does makes the sign-up screen prefill edt_username,
        // which is checked next.
        Intent fromLogin = new Intent(app, SignUpActivity.class).putExtra(LoginActivity.USER_EMAIL, email);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, fromLogin).setup().get();
        assertEquals(email, ((EditText) signUp.findViewById(R.id.edt_username)).getText().toString());
        type(signUp, R.id.edt_fullname, "Ravi Kumar");
        type(signUp, R.id.edt_company, "R&D Media");
        ((CheckBox) signUp.findViewById(R.id.chk_box_terms_and_condition)).setChecked(true);
        // The click only queues the registration request; waitForNext idles the looper until the
        // answer starts the OTP screen.
        signUp.findViewById(R.id.btn_sign_up).performClick();

        Intent next = waitForNext(signUp);
        assertEquals(OTPVerificationActivity.class.getName(), next.getComponent().getClassName());
        // A non-null secret shows that a mail with the subject Registration reached exactly this
        // address.
        assertNotNull(TestSupport.lastMail(email, "Registration"));
        SharedPreferenceProvider provider = new SharedPreferenceProvider(app);
        assertEquals(email, provider.getUsername());
        // A positive master id shows the id returned by registration was stored along with the
        // username.
        assertTrue(provider.getMasterId() > 0);

        // The OTP screen mails the new user an OTP; an unverified user may not skip it.
        OTPVerificationActivity otp = Robolectric.buildActivity(OTPVerificationActivity.class, next).setup().get();
        // The OTP request shows a dialog while it runs; once it is hidden the request has ended
        // and its mail is in the outbox.
        TestSupport.waitUntil("OTP", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(TestSupport.lastMail(email, "OTP"));
        assertEquals(View.GONE, otp.findViewById(R.id.btn_skip_otp).getVisibility());
    }

    @Test
    public void fieldChecksStopTheFormAndTheServerRefusesAKnownEmail() {
        // Built without extras, so no address is prefilled and every field starts empty.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The checks stop at the first failure: on an empty form only the full-name error is
        // expected, and each later click follows fixing one more field.
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(app.getString(R.string.text_err_fullname), error(signUp, R.id.edt_fullname));
        type(signUp, R.id.edt_fullname, "Ravi Kumar");
        // An address with no dot after the @ is rejected by the username check.
        type(signUp, R.id.edt_username, "ravi@example");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(app.getString(R.string.text_err_username), error(signUp, R.id.edt_username));
        type(signUp, R.id.edt_username, "signin.viewer@example.com");
        // A company made only of spaces fails like an empty one, so the check ignores surrounding
        // blanks.
        type(signUp, R.id.edt_company, "   ");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(app.getString(R.string.text_err_company), error(signUp, R.id.edt_company));
        type(signUp, R.id.edt_company, "Example Agency");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Unticked terms give a toast, not a field error; the null dialog next shows no request
        // was sent.
        assertEquals(app.getString(R.string.termandcondition_err), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((CheckBox) signUp.findViewById(R.id.chk_box_terms_and_condition)).setChecked(true);
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // This address is already known to the server, so the refusal comes back as a toast with
        // the server's text and no screen is started.
        TestSupport.waitUntil("refusal", () -> "Email ID is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyOpenAndGoBack() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Popping this intent here leaves only the privacy screen's intent for the later call.
        signUp.findViewById(R.id.txt_terms_and_conditions).performClick();
        Intent terms = shadowOf(signUp).getNextStartedActivity();
        assertEquals(TermsAndConditionActivity.class.getName(), terms.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TermsAndConditionActivity.class, terms).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.txt_terms_and_conditions)).getText().length() > 0);
        // The back image finishes only the opened screen; sign-up stays open, as the last
        // assertion checks.
        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());

        signUp.findViewById(R.id.rlt_privacy_policy).performClick();
        Intent privacy = shadowOf(signUp).getNextStartedActivity();
        assertEquals(PrivatePolicyActivity.class.getName(), privacy.getComponent().getClassName());
        screen = Robolectric.buildActivity(PrivatePolicyActivity.class, privacy).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.txt_private_policy)).getText().length() > 0);
        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(signUp.isFinishing());
    }
}
