/*
 * Registers the device's push token with the server on the IntentService worker thread. It picks
 * the token from the intent extra (saving it) or from preferences, builds a JSON body with the
 * injected provider's master id and the device id, and blocks on a Volley future for the reply.
 * The outcome is written as SENT_TOKEN_TO_SERVER and REGISTRATION_COMPLETE is broadcast, whether
 * or not a request was made.
 */
package in.co.fenrilor.fenrilor.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import in.co.fenrilor.fenrilor.constants.BARCSharedPrefConstants;
import in.co.fenrilor.fenrilor.constants.NetworkConstants;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.sharedprefs.QuickstartPreferences;
import in.co.fenrilor.fenrilor.ui.BARCApplication;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Stores the push token it is given (or, without one, the stored token), sends it to the server
 * with the user's master id and device id, records whether that succeeded and announces
 * REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Callers put the new token under this extra; when it is present it replaces the stored token
     * before sending.
     */
    public static final String EXTRA_TOKEN = "token";

    /**
     * Filled in onCreate, which runs before any onHandleIntent, so getMasterId below always has a
     * provider to read from.
     */
    @Inject SharedPreferenceProvider provider;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((BARCApplication) getApplication()).getProvider().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = BARCSharedPrefs.getInstance(getApplicationContext());
        // A null intent is handled like one without the extra, falling back to the stored token.
        String token = intent != null ? intent.getStringExtra(EXTRA_TOKEN) : null;
        if (token != null) {
            sharedPreferences.edit().putString(BARCSharedPrefConstants.PREF_GCM_REG_ID, token).apply();
        } else {
            // The "" default means token is never null past this point, which lets the isEmpty
            // check below skip a null test.
            token = sharedPreferences.getString(BARCSharedPrefConstants.PREF_GCM_REG_ID, "");
        }

        // Without any token there is nothing to register, and it counts as not sent.
        boolean sent = false;
        if (!token.isEmpty()) {
            // A queue is built for each call and stopped in the finally block, so its threads do
            // not outlive this request.
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userMasterID", provider.getMasterId());
                jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
                jsonObject.put("GCMID", token);
                String url = "https://" + NetworkConstants.BASE_URL + File.separator + NetworkConstants.URL_REG_GCM;
                // The service's worker thread waits here for the answer or the error.
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                // The future is both the success and the error listener, so get() either returns
                // the response or throws with the Volley error wrapped inside.
                queue.add(new JsonObjectRequest(Request.Method.POST, url, jsonObject, future, future));
                // get() has no timeout and blocks until Volley delivers one outcome.
                Log.d(TAG, future.get().toString());
                // Reached only when get() returned a response, so any exception leaves sent false.
                sent = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                queue.stop();
            }
        }
        // Written on every call, so a failed attempt overwrites an earlier true.
        sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        // Sent even when there was no token, so listeners must read SENT_TOKEN_TO_SERVER to learn
        // whether registration worked.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
