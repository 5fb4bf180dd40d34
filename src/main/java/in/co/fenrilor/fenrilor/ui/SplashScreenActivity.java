/*
 * Shows the splash layout for a fixed delay, then picks the next screen from the provider's login,
 * upgrade and session flags and a first-run preference. It finishes itself afterwards, so pressing
 * back never returns to the splash.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Delay in milliseconds, so three seconds.
     */
    private static final int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The Handler is created on the main thread, so the runnable runs on the UI thread after
        // the delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = null;
                SharedPreferences sp = BARCSharedPrefs.getInstance(SplashScreenActivity.this);
                boolean isLoggedIn = provider.isLoggedIn();
                boolean isSessionExpired = provider.isSessionExpired();
                boolean upgraded =  provider.isUpgraded();
                // Logged in but not upgraded goes to login. Upgraded with an expired session goes
                // to OTP with the cancel option hidden. Otherwise a logged-in user goes home. A
                // logged-out user sees the tour once, then login.
                if(isLoggedIn) {
                    // Without the upgrade flag (set by a login, cleared when an update is
                    // offered) the user signs in again.
                    if(!upgraded){
                        intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    } else if (isSessionExpired) {
                        intent = new Intent(SplashScreenActivity.this, OTPVerificationActivity.class);
                        intent.putExtra("should_hide_cancel", true);
                    } else {
                        intent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);

                    }
                }
                else {
                    if(!sp.getBoolean("tour_shown", false)) {
                        // The flag is written before the tour opens, so later launches without a
                        // login skip straight to the login screen.
                        sp.edit().putBoolean("tour_shown", true).apply();
                        intent = new Intent(SplashScreenActivity.this, ViewPagerActivity.class);
                    }
                    else {
                        intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    }
                }
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
