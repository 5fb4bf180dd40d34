/*
 * Drives LoginActivity under Robolectric. Each test fills the e-mail field and clicks login, then
 * checks the started intent, toasts, dialogs, stored preference flags and stored favourites. The
 * helper login builds a fresh activity and submits one address. The helper next waits until that
 * activity has started another screen, takes the intent and returns the screen's class name, so
 * each call consumes one intent. The knownEmail and favourites tests log in several times in a row
 * and rely on preferences written by an earlier login being read by a later one.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.ui.FeedbackActivity;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.OTPVerificationActivity;
import in.co.fenrilor.fenrilor.ui.PrivatePolicyActivity;
import in.co.fenrilor.fenrilor.ui.SignUpActivity;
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
public class LoginTest {

    /**
     * Application context used to read the expected strings from resources and to build preference
     * providers that read what the activity wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state TestSupport.reset leaves
        // rather than from the previous test's logins.
        TestSupport.reset();
    }

    /**
     * Builds a new LoginActivity through create, start and resume, types the address and clicks
     * login. The outcome arrives later, which is why callers wait for it instead of asserting at
     * once.
     */
    private LoginActivity login(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static String next(LoginActivity login) {
        // Polls with peek, which leaves the intent in place, then takes it with
        // getNextStartedActivity. Two calls in a row therefore return the first and then the
        // second screen the activity started.
        TestSupport.waitUntil("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void unknownEmailOpensSignUpWithTheEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The test expects this address to be unknown to the server. The login then turns into a
        // sign-up: the typed address is passed on under USER_EMAIL and the email_not_exist toast
        // is shown.
        String email = TestSupport.newEmail("newcomer");
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        login.findViewById(R.id.btn_login).performClick();

        TestSupport.waitUntil("sign-up", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra(LoginActivity.USER_EMAIL));
        assertEquals(app.getString(R.string.email_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrMalformedEmailShowsTheErrorAndSendsNothing() {
        // Each address gets a fresh activity: an empty one, one with nothing after the at sign,
        // and one with no at sign. Each must set text_err_username on the field, show no dialog
        // and start nothing, so validation happens before any request.
        for (String email : new String[]{"", "someone@", "no-at.example.org"}) {
            LoginActivity login = login(email);
            EditText field = login.findViewById(R.id.edt_username);
            assertEquals(app.getString(R.string.text_err_username), field.getError().toString());
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void versionShowsAndFeedbackAndPrivacyOpenTheirScreens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Compared against a fixed string, so this must change with whatever version text the
        // activity shows.
        assertEquals("Version: 1.0", ((TextView) login.findViewById(R.id.txt_version)).getText().toString());
        login.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), next(login));
        // The feedback intent was already consumed by next, so the next call sees only the privacy
        // screen.
        login.findViewById(R.id.txt_privacy_policy).performClick();
        assertEquals(PrivatePolicyActivity.class.getName(), next(login));
    }

    @Test
    public void knownEmailStoresTheFlagsAndRoutesByThem() {
        // Reads the same preferences the activity writes, so each assertion below sees the values
        // stored by the most recent login.
        SharedPreferenceProvider provider = new SharedPreferenceProvider(app);
        // A subscriber on a device that has not passed OTP verification goes to the OTP screen.
        LoginActivity login = login("signin.subscriber@example.com");
        assertEquals(OTPVerificationActivity.class.getName(), next(login));
        // The expected id and flags come from the reply for this address. They are stored even
        // though the route leads to OTP verification rather than home, and isLoggedIn stays false
        // on this route.
        assertEquals(601, provider.getMasterId());
        assertEquals("signin.subscriber@example.com", provider.getUsername());
        assertTrue(provider.isSubscribed() && provider.isVerified() && provider.isUpgraded());
        assertFalse(provider.isLoggedIn());

        // A verified non-subscriber's device is associated, then home opens as the only screen.
        login = login("signin.viewer@example.com");
        assertEquals(HomeScreenActivity.class.getName(), next(login));
        // Home is the only screen left because the activity finishes itself after starting it.
        assertTrue(login.isFinishing());
        assertEquals(602, provider.getMasterId());
        assertTrue(provider.isLoggedIn());
        // The second login overwrites the first login's flags: subscribed and the sub-feature show
        // status both end false.
        assertFalse(provider.isSubscribed() || provider.getSubFeatureShowStatus());
    }

    @Test
    public void inactiveAccountShowsTheServerMessage() {
        LoginActivity login = login("signin.inactive@example.com");
        String message = "This account has been deactivated. Please contact the ratings office.";
        // The server's message is compared exactly and waited for, since it arrives only after the
        // request completes.
        TestSupport.waitUntil("message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new SharedPreferenceProvider(app).isUpgraded());
    }

    @Test
    public void anotherEmailThanTheStoredOneAsksThenClearsFavourites() {
        // Stores a previous user name directly under the key user_name; the activity reads it to
        // pre-fill the field, as the assertion below shows.
        BARCSharedPrefs.getInstance(app).edit().putString("user_name", "earlier@example.org").apply();
        FavoritesDataSource favourites = new FavoritesDataSource(app);
        favourites.open();
        Favorites saved = new Favorites();
        saved.setGroupName("GEC");
        saved.setCategory("Hindi");
        saved.setSubCategory("");
        saved.setUserEmailId("earlier@example.org");
        // One favourite owned by the earlier address, so that address's count shows whether the
        // login cleared it.
        favourites.createFavoriteIfNotExists(saved);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = login.findViewById(R.id.edt_username);
        assertEquals("earlier@example.org", field.getText().toString());
        field.setText("signin.viewer@example.com");
        login.findViewById(R.id.btn_login).performClick();
        // The typed address differs from the stored one, so the click shows a confirmation dialog
        // instead of logging in straight away.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run. After the negative button the dialog is
        // gone, the favourite remains and no screen starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertEquals(1, favourites.getFavoriteGroups("earlier@example.org").size());
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, favourites.getFavoriteGroups("earlier@example.org").size());
        assertEquals(HomeScreenActivity.class.getName(), next(login));

        // Once a login has stored its e-mail, another e-mail clears the favourites without asking.
        saved.setUserEmailId("signin.viewer@example.com");
        favourites.createFavoriteIfNotExists(saved);
        login = login("signin.subscriber@example.com");
        // The latest dialog is not a support AlertDialog, so no confirmation was shown for this
        // switch.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(0, favourites.getFavoriteGroups("signin.viewer@example.com").size());
        assertEquals(OTPVerificationActivity.class.getName(), next(login));
        favourites.close();
    }
}
