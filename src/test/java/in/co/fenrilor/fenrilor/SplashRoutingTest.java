/*
 * Checks where the splash screen sends the user once its delay has passed, according to the stored
 * preferences: the tour on first start, login after that, and for a logged-in user login, home or
 * OTP. startSplash builds a new splash on each call and advances the main looper by 3 seconds, so
 * one test can run it several times while changing preferences in between. setUp clears what
 * earlier tests stored, so the first call in each test counts as a first start.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.ui.OTPVerificationActivity;
import in.co.fenrilor.fenrilor.ui.SplashScreenActivity;
import in.co.fenrilor.fenrilor.ui.ViewPagerActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private Intent startSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));
        // Advancing the paused main looper by 3000 ms runs the splash's delayed routing, after
        // which the splash must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isFinishing());
        // The started intent is returned so callers can check its target class or build that
        // screen from it.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTourOnceThenLogin() {
        assertEquals(ViewPagerActivity.class.getName(), startSplash().getComponent().getClassName());
        // The second run goes to login, so the first run must have recorded in preferences that
        // the tour was shown.
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void tourButtonOpensLogin() {
        // The tour is built from the splash's own intent, so it starts as the app would start it.
        ViewPagerActivity tour = Robolectric.buildActivity(ViewPagerActivity.class, startSplash()).setup().get();
        tour.findViewById(R.id.btn_tour_done).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }

    @Test
    public void loggedInUserGoesToLoginUntilUpgradedThenHomeOrToOtpWithoutCancel() {
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        provider.setIsLoggedIn(true);
        // Logged in but without the upgrade flag, the splash sends the user to login whether or
        // not the session has expired.
        provider.setSessionExpired(true);
        // without the upgrade flag that a login sets (or once an update was offered): login first
        assertEquals(LoginActivity.class.getName(), startSplash().getComponent().getClassName());
        provider.setUpgraded(true);
        provider.setSessionExpired(false);
        // With the upgrade flag set and a live session the user goes straight to home.
        assertEquals(HomeScreenActivity.class.getName(), startSplash().getComponent().getClassName());

        provider.setSessionExpired(true);
        // An expired session on an upgraded login leads to OTP, where cancel is hidden but skip is
        // offered.
        Intent next = startSplash();
        assertEquals(OTPVerificationActivity.class.getName(), next.getComponent().getClassName());
        OTPVerificationActivity otp = Robolectric.buildActivity(OTPVerificationActivity.class, next).setup().get();
        assertEquals(View.INVISIBLE, otp.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.btn_skip_otp).getVisibility());
        // Waiting for the OTP request's dialog to close keeps that request from running on into
        // the next test.
        TestSupport.waitUntil("OTP request", () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
