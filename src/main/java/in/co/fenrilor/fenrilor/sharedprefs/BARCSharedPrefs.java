/*
 * Static helpers over Android SharedPreferences. getInstance lazily caches one handle to the file
 * named by SHARED_PREF_NAME. The version-code pair reads and writes an int in a separate
 * preferences file, whose name is the APP_VERSION_CODE key itself.
 */
package in.co.fenrilor.fenrilor.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class BARCSharedPrefs {
    private static final boolean gotErrorWhileDownload = false;
    /**
     * Cached on the first getInstance call; the context passed to later calls is not used.
     */
    private static SharedPreferences mBarcSharedPrefs;
    public static final String SHARED_PREF_NAME = "barc_shared_prefs";


    /*VersionCheckApp*/
    public static final String APP_VERSION_CODE = "version_code";

    private BARCSharedPrefs() {

    }
/*Application data*/
    public static SharedPreferences getInstance(Context baseContext) {
        if (mBarcSharedPrefs == null) {
            mBarcSharedPrefs = baseContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        return mBarcSharedPrefs;
    }

    /*VERSION CODE */
    public static void setAppVersionCode(int appVersion, Context baseContext) {
        SharedPreferences sharedPreferences = baseContext.getSharedPreferences(APP_VERSION_CODE, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk when this returns.
        sharedPreferences.edit().putInt(APP_VERSION_CODE, appVersion).commit();
    }

    /*VERSION CODE GET*/
    public static int getAppVersionCode(Context baseContext) {
        SharedPreferences sharedPreferences = baseContext.getSharedPreferences(APP_VERSION_CODE, Context.MODE_PRIVATE);
        // Returns 15 when no version code has been stored yet.
        return sharedPreferences.getInt(APP_VERSION_CODE, 15);
    }
}
