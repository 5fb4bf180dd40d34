/*
 * Downloads an image with Volley and, once it arrives, posts a notification that shows it as both
 * the large icon and an expanded big picture. Tapping the notification opens HomeScreenActivity
 * with the message, image URL and notification id as extras. The constructor only stores the
 * values, and nothing happens until loadImage is called. If the download fails, the error is
 * logged and no notification is posted.
 */
package in.co.fenrilor.fenrilor.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class PictureNotificationHelper {

    /**
     * Set once by the constructor and read when the image callback runs.
     */
    private Context mContext;
    private String title, message;
    private String imageUrl;
    private int notificationId;
    private static final String TAG = PictureNotificationHelper.class.getSimpleName();

    public void loadImage() {
        // A new request queue is created for each load, and stopped once its request has ended.
        final RequestQueue queue = Volley.newRequestQueue(mContext);
        // The bitmap is decoded no larger than 1024 by 1024, and Volley delivers both callbacks on
        // the main thread.
        ImageRequest imgRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                queue.stop();
                createNotification(response);
            }
        }, 1024, 1024, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d(TAG, error.toString());
            }
        });

        queue.add(imgRequest);
    }

    public PictureNotificationHelper(Context mContext, String title, String message, String imageUrl, int notificationId) {
        this.mContext = mContext;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.notificationId = notificationId;
    }

    @TargetApi(16)
    private void createNotification(Bitmap bitmap) {
        Intent intent = new Intent(mContext, HomeScreenActivity.class);
        intent.putExtra("alert_message", message);
        intent.putExtra("picture_notification_path", imageUrl);
        intent.putExtra("notificationView", true);
        intent.putExtra("notification_id", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so each id gets
        // its own PendingIntent and posting again with the same id refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // notification channel required only for API 26 or above
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel", "BARC Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not fail, so this runs on every
            // post.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the one created above; before API 26 it is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "notification_channel")
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap));

        Notification notification = builder.build();
        // Posting again with the same notificationId replaces the earlier notification.
        notificationManager.notify(notificationId, notification);
    }
}
