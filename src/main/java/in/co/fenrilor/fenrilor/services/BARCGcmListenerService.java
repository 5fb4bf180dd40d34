/*
 * Receives Firebase Cloud Messaging events and acts on them. A refreshed token goes to
 * RegistrationIntentService. Each incoming message becomes a JSONObject, is reported to the server
 * as delivered, and is shown as a text or picture notification. The SharedPreferenceProvider and
 * NetworkController fields are injected in onCreate, which must run before any message is handled
 * because the delivered-status request uses both. Parsing, display and reporting failures are
 * caught and printed rather than passed on.
 */
package in.co.fenrilor.fenrilor.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.ui.BARCApplication;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import javax.inject.Inject;

import org.json.JSONObject;

public class BARCGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "BARCGcmListenerService";

    @Inject SharedPreferenceProvider provider;
    @Inject NetworkController networkController;

    public BARCGcmListenerService() {
        super();
    }

    @Override
    public void onCreate() {
        // Injection runs after super.onCreate and before any callback, so provider and
        // networkController are set by the time a message arrives.
        super.onCreate();
        ((BARCApplication) getApplication()).getProvider().inject(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "onNewToken called");
        // Registration is handed off: the new token travels to RegistrationIntentService in the
        // EXTRA_TOKEN extra.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra(RegistrationIntentService.EXTRA_TOKEN, token);
        startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, message.getFrom());
        // A data payload is a String map, so it converts straight to a JSONObject carrying the
        // notificationType, message, notificationID and notificationUrl keys that sendNotification
        // reads.
        if (message.getData().size() > 0) {
            try {
                Log.d(TAG, message.getData().toString());
                JSONObject data = new JSONObject(message.getData());
                sendNotification(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The notification body must be a JSON string with the same keys. When a message carries
        // both payloads, both branches run, so sendNotification and its delivered-status request
        // happen twice.
        if (message.getNotification() != null) {
            try {
                Log.d(TAG, message.getData().toString());
                JSONObject data = new JSONObject(message.getNotification().getBody());
                sendNotification(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(JSONObject data) {
        try {
            // Channels exist only from API 26. Creating a channel whose ID already exists does no
            // harm, so doing it on every message keeps the channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel("notification_channel", "BARC Notification", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Each field is read as a string and converted, so "2" gives type 2. A missing key or
            // a non-numeric value throws, and the catch below drops the whole notification.
            int type = Integer.valueOf(data.getString("notificationType"));
            String message = data.getString("message");
            int notificationId = Integer.valueOf(data.getString("notificationID"));
            // Delivery is reported before anything is shown, so the report goes out even if
            // display fails later; the int ID widens to the long parameter.
            updateNotificationDeliveredStatusOnServer(notificationId);

            // Type 2 is a picture notification whose image PictureNotificationHelper loads from
            // notificationUrl; any other type becomes plain text.
            if (type == 2) {
                String fileUrl = data.getString("notificationUrl");
                PictureNotificationHelper helper = new PictureNotificationHelper(this, "BARC Notification", message, fileUrl, notificationId);
                helper.loadImage();
            } else {
                createTextNotification(message, "BARC Notification", notificationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createTextNotification(String message, String title, int notificationId) {
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.putExtra("alert_message", message);
        intent.putExtra("notificationView", true);
        intent.putExtra("notification_id", notificationId);
        // NEW_TASK with CLEAR_TASK starts HomeScreenActivity in a fresh task with the message and
        // ID as extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using notificationId as the request code keeps each notification's PendingIntent
        // distinct, and FLAG_UPDATE_CURRENT refreshes the extras when the same ID comes again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        inboxStyle.setBigContentTitle("BARC Notifications");
        // Posting under notificationId replaces any shown notification with the same ID instead of
        // adding a second one.
        manager.notify(notificationId, builder.build());
    }

    private void updateNotificationDeliveredStatusOnServer(long notificationId) {
        String requestUrl = "";
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userMasterID", provider.getMasterId());
            jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
            jsonObject.put("notificationID", notificationId);

            // File.separator is "/" on Android, so this joins the services base path and the
            // endpoint name.
            requestUrl = "https://mobileapp.example/MobileService/api/services" + File.separator + "V3UpdateUserNotificationIsDelivered";
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        networkController.addRequestToQueue(objectRequest, "notificationDeliveredRequest");
    }
}
