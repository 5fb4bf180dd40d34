package in.co.fenrilor.fenrilor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import in.co.fenrilor.fenrilor.constants.BARCSharedPrefConstants;
import in.co.fenrilor.fenrilor.constants.KeyConstants;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

/**
 * Account and session state, kept in the same "barc_shared_prefs" instance that BARCSharedPrefs
 * holds, so values under the shared keys (user_logged_in, user_name, last_updated_date_*) are the
 * ones that code reading it directly sees.
 */
public class SharedPreferenceProvider {

    private static final String PREF_USER_MASTER_ID = "user_master_id";
    /**
     * The username of this login. setUsername also writes the legacy "user_name" key that the
     * favourites, change-password and login screens read; resetPrefs clears only this one, so the
     * login screen still knows the last e-mail after a logout.
     */
    private static final String PREF_USERNAME = "provider_user_name";
    private static final String PREF_IS_VERIFIED = "is_verified";
    private static final String PREF_IS_NEW_DEVICE = "is_new_device";
    private static final String PREF_IS_SUBSCRIBED = "is_subscribed";
    private static final String PREF_SUB_FEATURE_SHOW = "sub_feature_show_status";
    private static final String PREF_IS_OTP_VERIFIED = "is_otp_verified";
    private static final String PREF_IS_SESSION_EXPIRED = "is_session_expired";
    private static final String PREF_IS_UPGRADED = "is_upgraded";
    private static final String PREF_IS_UPGRADE_AVAILABLE = "is_upgrade_available";

    private SharedPreferences preferences;

    public SharedPreferenceProvider(Context context) {
        preferences = BARCSharedPrefs.getInstance(context);
    }

    public int getMasterId() {
        return preferences.getInt(PREF_USER_MASTER_ID, 0);
    }

    /**
     * Also writes the legacy "uids" key that the background data update sends as ?Uids=.
     */
    public void setUserMasterId(int userMasterId) {
        preferences.edit().putInt(PREF_USER_MASTER_ID, userMasterId)
                .putString(BARCSharedPrefConstants.PREF_UIDS, String.valueOf(userMasterId)).apply();
    }

    public String getUsername() {
        return preferences.getString(PREF_USERNAME, "");
    }

    public void setUsername(String username) {
        preferences.edit().putString(PREF_USERNAME, username)
                .putString(BARCSharedPrefConstants.PREF_USER_NAME, username).apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(BARCSharedPrefConstants.PREF_USER_LOGGED_IN, false);
    }

    public void setIsLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(BARCSharedPrefConstants.PREF_USER_LOGGED_IN, loggedIn).apply();
    }

    public boolean isVerified() {
        return preferences.getBoolean(PREF_IS_VERIFIED, false);
    }

    public void setIsVerified(boolean verified) {
        preferences.edit().putBoolean(PREF_IS_VERIFIED, verified).apply();
    }

    public boolean isNewDevice() {
        return preferences.getBoolean(PREF_IS_NEW_DEVICE, false);
    }

    public void setIsNewDevice(boolean newDevice) {
        preferences.edit().putBoolean(PREF_IS_NEW_DEVICE, newDevice).apply();
    }

    public boolean isSubscribed() {
        return preferences.getBoolean(PREF_IS_SUBSCRIBED, false);
    }

    /**
     * Also writes the legacy "user_type" key (KeyConstants.SUBSCRIBE or NO_SUBSCRIBE) that the
     * background data update reads, keeping the type it replaces as "user_type_old".
     */
    public void setIsSubscribed(boolean subscribed) {
        preferences.edit().putBoolean(PREF_IS_SUBSCRIBED, subscribed)
                .putString(BARCSharedPrefConstants.PREF_USER_TYPE_OLD, preferences.getString(BARCSharedPrefConstants.PREF_USER_TYPE, ""))
                .putString(BARCSharedPrefConstants.PREF_USER_TYPE, subscribed ? KeyConstants.SUBSCRIBE : KeyConstants.NO_SUBSCRIBE).apply();
    }

    public boolean getSubFeatureShowStatus() {
        return preferences.getBoolean(PREF_SUB_FEATURE_SHOW, false);
    }

    public void setSubFeatureShowStatus(boolean show) {
        preferences.edit().putBoolean(PREF_SUB_FEATURE_SHOW, show).apply();
    }

    public boolean isOTPVerified() {
        return preferences.getBoolean(PREF_IS_OTP_VERIFIED, false);
    }

    public void setIsOTPVerified(boolean otpVerified) {
        preferences.edit().putBoolean(PREF_IS_OTP_VERIFIED, otpVerified).apply();
    }

    public boolean isSessionExpired() {
        return preferences.getBoolean(PREF_IS_SESSION_EXPIRED, false);
    }

    public void setSessionExpired(boolean sessionExpired) {
        preferences.edit().putBoolean(PREF_IS_SESSION_EXPIRED, sessionExpired).apply();
    }

    public boolean isUpgraded() {
        return preferences.getBoolean(PREF_IS_UPGRADED, false);
    }

    public void setUpgraded(boolean upgraded) {
        preferences.edit().putBoolean(PREF_IS_UPGRADED, upgraded).apply();
    }

    public void setIsUpgradeAvailable(boolean upgradeAvailable) {
        preferences.edit().putBoolean(PREF_IS_UPGRADE_AVAILABLE, upgradeAvailable).apply();
    }

    public String getWSRDate() {
        return preferences.getString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_WSR, "");
    }

    public void setWSRDate(String date) {
        preferences.edit().putString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_WSR, date).apply();
    }

    public String getMyPageDate() {
        return preferences.getString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_MY_PAGE, "");
    }

    public void setMyPageDate(String date) {
        preferences.edit().putString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_MY_PAGE, date).apply();
    }

    public void setContactUsUpdateDate(String date) {
        preferences.edit().putString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_CONTACT_US, date).apply();
    }

    public void setNewsUpdateDate(String date) {
        preferences.edit().putString(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_NEWS, date).apply();
    }

    /**
     * Logout: forgets the user, the session flags and the last-updated dates, so the next login
     * starts from the login screen and downloads its own data. The tour flag, the legacy user_name
     * and the cached contact and about texts stay.
     */
    public void resetPrefs() {
        preferences.edit()
                .remove(PREF_USER_MASTER_ID)
                .remove(PREF_USERNAME)
                .remove(BARCSharedPrefConstants.PREF_USER_LOGGED_IN)
                .remove(PREF_IS_VERIFIED)
                .remove(PREF_IS_NEW_DEVICE)
                .remove(PREF_IS_SUBSCRIBED)
                .remove(PREF_SUB_FEATURE_SHOW)
                .remove(PREF_IS_OTP_VERIFIED)
                .remove(PREF_IS_SESSION_EXPIRED)
                .remove(PREF_IS_UPGRADED)
                .remove(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_WSR)
                .remove(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_MY_PAGE)
                .remove(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_CONTACT_US)
                .remove(BARCSharedPrefConstants.PREF_LAST_UPDATED_DATE_NEWS)
                .apply();
    }
}
