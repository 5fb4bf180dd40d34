/*
 * Robolectric tests of HomeScreenActivity's start-up, together with static helpers that
 * HomeTabsTest imports. signIn drives LoginActivity and, when the login leads there,
 * OTPVerificationActivity, typing the OTP taken from the recorded mail; nextStarted waits for the
 * next started intent and removes it from the queue. homeWithData chains the first home start,
 * opens the home it restarts, and waits for the service start that ends start-up. The tests cover
 * the first data download, the version-update prompt, server refusals that log the user out, the
 * subscription-changed and session-expired dialogs, and an empty version list answered by a second
 * server process. Which server answers is chosen through the https.proxyPort system property,
 * which each test that changes it restores in a finally block.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.OTPVerificationActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Home start-up: version, device and session checks, the data download and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * SUBSCRIBER is the account with several weeks and My Page; VIEWER sees one week and is
     * refused My Page, as HomeTabsTest checks.
     */
    static final String SUBSCRIBER = "home.subscriber@example.com", VIEWER = "home.viewer@example.com";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    /** Signs in through the login (and, when asked, OTP) screens; returns the intent that opens home. */
    static Intent signIn(String email) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(email);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = nextStarted(login);
        // The login leads either to OTP or straight to home; only the OTP branch needs the mail,
        // and the final assertion fails the test if neither path ends at home.
        if (next.getComponent().getClassName().equals(OTPVerificationActivity.class.getName())) {
            Activity otp = Robolectric.buildActivity(OTPVerificationActivity.class, next).setup().get();
            // The OTP mail arrives asynchronously; mail returns null until it is recorded, and its
            // text is then typed as the code.
            TestSupport.waitUntil("OTP mail", () -> mail(email) != null);
            ((EditText) otp.findViewById(R.id.edt_otp)).setText(mail(email));
            otp.findViewById(R.id.btn_submit).performClick();
            next = nextStarted(otp);
        }
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String mail(String email) {
        try {
            // Turns the checked exception from lastMail into an AssertionError so that mail can be
            // called inside the lambda given to waitUntil.
            return TestSupport.lastMail(email, "OTP");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued, so polling does not use it up; get then removes it, so
        // two calls return two successive intents.
        TestSupport.waitUntil("a new screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static HomeScreenActivity start(Intent intent) {
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    /** Signs in, lets the first start download the data, and returns the home it reopens once its start-up is done. */
    static HomeScreenActivity homeWithData(String email) throws Exception {
        // The inner start opens the home that sign-in leads to; its first start downloads the data
        // and starts home again, and that second intent is the one opened here.
        HomeScreenActivity home = start(nextStarted(start(signIn(email))));
        // A queued service start marks the end of start-up; the first-start test shows it is
        // RegistrationIntentService.
        TestSupport.waitUntil("start-up", () -> shadowOf(home).peekNextStartedService() != null);
        return home;
    }

    static String week(Activity home) {
        // Joins the week-number label and the range label with one space, giving the "Week N-
        // range" form that the tests compare.
        return ((TextView) home.findViewById(R.id.txt_week_no)).getText() + " "
                + ((TextView) home.findViewById(R.id.txt_week_value)).getText();
    }

    @Test
    public void firstStartDownloadsTheDataAndReopensHomeOnTheNewestWeek() throws Exception {
        HomeScreenActivity first = start(signIn(SUBSCRIBER));
        Intent reopen = nextStarted(first);
        assertEquals(HomeScreenActivity.class.getName(), reopen.getComponent().getClassName());
        // The first start, too, starts RegistrationIntentService before it reopens home.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(first).getNextStartedService().getComponent().getClassName());
        WeekDataSource weeks = new WeekDataSource(first);
        weeks.open();
        // These counts come from the server's data: 4 weeks, 7 channel dates and at least one
        // weekly row.
        assertEquals(4, weeks.getCount());
        weeks.close();
        ChannelDateDataSource dates = new ChannelDateDataSource(first);
        dates.open();
        assertEquals(7, dates.getAllChannelDates().size());
        dates.close();
        WeeklyDataDataSource rows = new WeeklyDataDataSource(first);
        rows.open();
        assertTrue(rows.getCount() > 0);
        rows.close();
        // The dates changed, so this start fetched no notifications.
        assertEquals(0, HomeTabsTest.notifications(first));

        // Reopened, nothing has changed: the newest week is shown and the notifications are fetched.
        HomeScreenActivity home = start(reopen);
        // Reopened with unchanged dates, home shows the newest stored week.
        assertEquals("Week 17- 20 Apr 24 to 26 Apr 24", week(home));
        TestSupport.waitUntil("notifications", () -> HomeTabsTest.notifications(home) > 0);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    /** The state a login leaves, for a user whose sign-in on this device the server may no longer know. */
    static SharedPreferenceProvider loggedInAs(int id, String email) {
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        provider.setUserMasterId(id);
        provider.setUsername(email);
        // Only the preferences a login leaves are written; no request is made here, so the
        // server's checks at home start decide whether this user and device are still accepted.
        provider.setIsLoggedIn(true);
        return provider;
    }

    static HomeScreenActivity start() {
        // A plain intent with no extras, as when the app is relaunched with a stored login.
        return start(new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class));
    }

    /** Waits for an alert with this message, then presses its OK. */
    static void pressOk(String message) {
        // Polls until the newest dialog is a showing AlertDialog, since other dialogs may come
        // first; the message is compared before the positive button is pressed.
        TestSupport.waitUntil(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerActiveAndroidVersionAsksForTheUpdateAndOkOpensTheStore() {
        // Installed 0: the seed's active Android entry (1) is newer; its inactive and iOS entries never count.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        loggedInAs(702, VIEWER);
        HomeScreenActivity home = start();
        pressOk(home.getString(R.string.version_update_message));
        Intent store = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens a view intent for the app's store page, addressed by its package id.
        assertEquals(Uri.parse("market://details?id=in.co.fenrilor.fenrilor"), store.getData());
    }

    @Test
    public void inactiveUserOrRefusedDeviceSeesTheServersMessageAndIsLoggedOut() {
        SharedPreferenceProvider provider = loggedInAs(703, "home.inactive@example.com");
        HomeScreenActivity home = start();
        pressOk("Your account has been deactivated. Please contact the ratings office.");
        Intent login = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with the email under email_id, and the stored login flag has
        // been cleared.
        assertEquals("home.inactive@example.com", login.getStringExtra("email_id"));
        assertFalse(provider.isLoggedIn());

        // A device the server has no sign-in for (signed out elsewhere, or over the device limit).
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "home-unknown-device");
        provider = loggedInAs(702, VIEWER);
        HomeScreenActivity other = start();
        pressOk("This device is not signed in to your account (at most 2 devices may be). Please sign in again.");
        assertEquals(LoginActivity.class.getName(), nextStarted(other).getComponent().getClassName());
        assertFalse(provider.isLoggedIn());
    }

    @Test
    public void changedSubscriptionOrExpiredSessionShowsItsDialogAndGoesOn() throws Exception {
        Intent intent = signIn(VIEWER);
        // The server no longer has the subscription this user had at the last login.
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        // Marking the user subscribed locally while the server has no subscription for this
        // account causes the status-changed dialog; after OK home restarts and both subscription
        // flags end up false.
        provider.setIsSubscribed(true);
        HomeScreenActivity home = start(intent);
        pressOk(home.getString(R.string.msg_status_changed));
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertFalse(provider.isSubscribed() || provider.getSubFeatureShowStatus());

        // This user's sessions expire at once; the device was OTP-verified at the last login.
        intent = signIn("home.expired@example.com");
        // With the device marked OTP-verified, an expired session leads to the OTP screen with
        // is_session_expired_case set, and the preference records the expiry.
        provider.setIsOTPVerified(true);
        home = start(intent);
        pressOk(home.getString(R.string.msg_session_expired));
        Intent otp = nextStarted(home);
        assertEquals(OTPVerificationActivity.class.getName(), otp.getComponent().getClassName());
        assertTrue(otp.getBooleanExtra("is_session_expired_case", false) && provider.isSessionExpired());
    }

    /** Whether this file exists and holds this text. */
    static boolean holds(Path file, String text) {
        try {
            // The existence check comes first so that a log not yet written gives false while
            // polling; any other read error fails the test.
            return Files.exists(file) && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anEmptyVersionListStartsTheDataRefresh() throws Exception {
        Intent intent = signIn(VIEWER);
        // A second stand-in, whose server lists no app versions, answers the version check alone.
        Path dir = Files.createTempDirectory("stub");
        // The keystore is copied from beside the stub.outbox path so the second server can answer
        // over HTTPS from its own directory.
        Files.copy(Paths.get(System.getProperty("stub.outbox")).resolveSibling("keystore.p12"), dir.resolve("keystore.p12"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only appVersions is replaced, by an empty array; every other entry stays as in
        // stubs/server/seed.json.
        seed.add("appVersions", new JsonArray());
        Files.write(dir.resolve("seed.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 picks a free port; the socket is closed at once so the child process can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs ApiStandIn in a separate JVM with this test's classpath, passing it the port, its
        // directory and the changed seed; its output goes to this process's output.
        Process other = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "standin.ApiStandIn", String.valueOf(port), dir.toString(),
                dir.resolve("seed.json").toString()).inheritIO().start();
        String proxyPort = System.getProperty("https.proxyPort");
        try {
            // The child writes "listening" to server.log in its directory once it is ready to
            // accept requests.
            TestSupport.waitUntil("the second stand-in", () -> holds(dir.resolve("server.log"), "listening"));
            System.setProperty("https.proxyPort", String.valueOf(port));
            HomeScreenActivity home = start(intent);
            // Waits without running the screen's looper, so it reads that answer (and goes on to the
            // device check) only once the first stand-in is back.
            long end = System.currentTimeMillis() + 20000;
            // Polls the log for the version request answered with 200, for at most 20 seconds,
            // without idling the looper, so the app has not yet acted on the answer.
            while (!holds(dir.resolve("server.log"), "/ApplicationVersionDetails -> 200") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Restored before the looper runs, so every request after the version check goes to
            // the main server.
            System.setProperty("https.proxyPort", proxyPort);
            TestSupport.waitUntil("start-up", () -> shadowOf(home).peekNextStartedService() != null);
            assertEquals(RegistrationIntentService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
            // Stops the child process whether or not the test passed.
            other.destroy();
        }
    }
}
