/*
 * Tests the change-password screen that TestSupport.changePassword opens for the test account.
 * submit fills the old, new and confirm fields and clicks submit. The results are read from field
 * errors, toasts, the request log kept by TestSupport and the SecurePreferences copy. On a fresh
 * install there is no stored copy, so the first change is judged by the server; once a change
 * succeeds, the stored copy is used to check the old password before any request is sent.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import in.co.fenrilor.fenrilor.sharedprefs.SecurePreferences;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.MoreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password, opened from More: checked by the rules and the stored copy once there is one, then by the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * The request body for a change must carry this address.
     */
    private static final String EMAIL = "password.user@example.com";

    private HomeScreenActivity home;
    // the copy that a successful change leaves (same file, key and name as ChangePasswordFragment uses)
    private SecurePreferences stored;

    @Before
    public void setUp() {
        TestSupport.reset();
        stored = new SecurePreferences(RuntimeEnvironment.getApplication(), "barc_shared_prefs", "<secure-prefs-key>", true);
        home = TestSupport.changePassword(EMAIL);
    }

    @After
    public void tearDown() {
        // Waiting here keeps a request still in flight from running into the next test's reset.
        TestSupport.finishBackgroundWork();
    }

    private Fragment top() {
        // The fragment currently shown in the tab content area.
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private EditText field(int id) {
        return home.findViewById(id);
    }

    /** Types the three fields and submits. */
    private void submit(String old, String password, String confirm) {
        field(R.id.edt_old_password).setText(old);
        field(R.id.edt_new_password).setText(password);
        field(R.id.edt_confirm_password).setText(confirm);
        home.findViewById(R.id.btn_submit).performClick();
    }

    private String error(int id) {
        // Returns null when no error is set, otherwise the error's text.
        return field(id).getError() == null ? null : field(id).getError().toString();
    }

    private String text(int id) {
        return home.getString(id);
    }

    @Test
    public void theRealOldPasswordChangesItOnAFreshInstallAndThenTheStoredCopyIsChecked() {
        // An empty string means no copy has been stored yet.
        assertEquals("", stored.getString("user_password"));
        submit("Rating5@Pass", "Rating5@New1", "Rating5@New1");

        TestSupport.waitUntil("server answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Rating5@New1", stored.getString("user_password"));
        assertEquals("", field(R.id.edt_new_password).getText().toString());
        // The logged request must hold the account and the old and new passwords as JSON fields.
        assertTrue(TestSupport.requests("V1ChangePasswordPost").stream().anyMatch(l -> l.contains(EMAIL)
                && l.contains("\"oldPassword\":\"Rating5@Pass\"") && l.contains("\"newPassword\":\"Rating5@New1\"")));

        // The request count is taken so the next check can show that an old password which does
        // not match the stored copy is refused locally, with no request sent.
        int sent = TestSupport.requests("V1ChangePasswordPost").size();
        submit("Rating5@Pass", "Rating5@New2", "Rating5@New2");
        assertEquals(text(R.string.text_err_password), error(R.id.edt_old_password));
        assertEquals(sent, TestSupport.requests("V1ChangePasswordPost").size());

        // the screen rotates while the next change is sent: its answer is still shown and kept
        submit("Rating5@New1", "Rating5@New2", "Rating5@New2");
        // The activity is recreated while the request is still pending; the wait then checks that
        // the answer is still applied to the store.
        home.recreate();
        TestSupport.waitUntil("answer after the rotation", () -> "Rating5@New2".equals(stored.getString("user_password")));
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRuleStopsTheChangeAtItsFieldAndTheServerHasTheLastWord() {
        // "short1@" has seven characters and fails the minimum-length rule at the new-password
        // field.
        submit("Rating5@Wrong", "short1@", "short1@");
        assertEquals(text(R.string.text_err_password_minimum), error(R.id.edt_new_password));
        // A space in the new password is refused at the same field.
        submit("Rating5@Wrong", "Rating5 @New2", "Rating5 @New2");
        assertTrue(error(R.id.edt_new_password) != null);
        submit("Rating5@Wrong", "Rating5@New2", "Rating5@New3");
        assertEquals(text(R.string.text_err_password_no_match), error(R.id.edt_confirm_password));
        // No toast means none of the three submissions reached the server.
        assertNull(ShadowToast.getLatestToast());

        // passes here with no stored copy, but the server knows another password: nothing is stored
        submit("Rating5@Wrong", "Rating5@New2", "Rating5@New2");
        TestSupport.waitUntil("server answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Some error occurred. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A refused change leaves the store untouched.
        assertEquals("", stored.getString("user_password"));
    }

    @Test
    public void cancelClearsTheFieldsAndGoesBackToMore() {
        // The field is kept across the cancel so its text can still be read after More replaces
        // the screen.
        EditText old = field(R.id.edt_old_password);
        old.setText("Rating5@Pass");
        home.findViewById(R.id.btn_cancel).performClick();
        TestSupport.waitUntil("More", () -> top() instanceof MoreFragment);
        assertEquals("", old.getText().toString());
    }
}
