package in.co.fenrilor.fenrilor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import in.co.fenrilor.fenrilor.constants.BARCSharedPrefConstants;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

/**
 * Device facts sent with the requests: the device id, the push token, the device name, the OS and
 * the app version.
 */
public class DeviceUtils {

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The push token that RegistrationIntentService stored, or "" before the first one. It takes
     * no Context, so it reads the preferences that BARCApplication opened at start-up.
     */
    public static String getGCMID() {
        return BARCSharedPrefs.getInstance(null).getString(BARCSharedPrefConstants.PREF_GCM_REG_ID, "");
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The versionName of this package, or "" if it cannot be read.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
