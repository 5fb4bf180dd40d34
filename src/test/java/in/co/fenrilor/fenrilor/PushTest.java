/*
 * Feeds push messages and token changes straight into the app's messaging and registration
 * services, then checks the result through Robolectric's notification manager shadow, the app's
 * shared preferences and the request log. setUp resets state, stores user master id 1104, which
 * the delivery and token requests must carry, and keeps the notification manager shadow and the
 * preferences. message builds a RemoteMessage from a Bundle of key/value pairs; opens reads the
 * PendingIntent behind a posted notification and requires that it targets HomeScreenActivity.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import in.co.fenrilor.fenrilor.services.BARCGcmListenerService;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.sharedprefs.QuickstartPreferences;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages become system notifications that open home; a new push token is stored and registered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        new SharedPreferenceProvider(app).setUserMasterId(1104);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = BARCSharedPrefs.getInstance(app);
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Every message gets a sender; arguments are read in key, value pairs, so an odd count
        // runs past the end of the array.
        bundle.putString("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static BARCGcmListenerService service() {
        // Only create() runs; tests call onMessageReceived and onNewToken directly instead of
        // sending start commands.
        return Robolectric.buildService(BARCGcmListenerService.class).create().get();
    }

    private static Intent opens(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitForRequest(String endpoint, String... parts) {
        // Passes once any logged line for the endpoint contains every given fragment.
        TestSupport.waitUntil(endpoint, () -> TestSupport.requests(endpoint).stream()
                .anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains)));
    }

    @Test
    public void aDataMessagePostsANotificationThatOpensHomeWithItAndReportsDelivery() {
        // A data message with id 1 must be posted as notification 1, and its text must also reach
        // home as alert_message.
        service().onMessageReceived(message("notificationType", "1", "notificationID", "1",
                "message", "Ratings for week 17 are now available."));

        Notification posted = notifications.getNotification(1);
        assertEquals("Ratings for week 17 are now available.", shadowOf(posted).getContentText());
        assertEquals("Ratings for week 17 are now available.", opens(posted).getStringExtra("alert_message"));
        waitForRequest("V3UpdateUserNotificationIsDelivered", "\"userMasterID\":1104", "\"notificationID\":1");
    }

    @Test
    public void aNotificationWhoseJsonBodyNamesAnImagePostsAPictureOneAndAnyOtherBodyNothing() throws Exception {
        BARCGcmListenerService service = service();
        // The first body is not JSON and must post nothing; the second body is JSON naming an
        // image, which must lead to a picture notification under id 2.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Not JSON"));
        String image = "https://mobileapp.example/images/notification-2.png";
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", new JSONObject()
                .put("notificationType", "2").put("notificationID", "2").put("notificationUrl", image)
                .put("message", "This week's top channels at a glance.").toString()));

        // The picture notification is posted only after the image is fetched, so this polls
        // instead of reading at once.
        TestSupport.waitUntil("picture notification", () -> notifications.getNotification(2) != null);
        Notification posted = notifications.getNotification(2);
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(image, opens(posted).getStringExtra("picture_notification_path"));
        // A count of one shows that the non-JSON body posted no notification.
        assertEquals(1, notifications.size());
        waitForRequest("V3UpdateUserNotificationIsDelivered", "\"userMasterID\":1104", "\"notificationID\":2");
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredThenSentWithLaterRequests() {
        // A new token makes the service start RegistrationIntentService; the test runs that start
        // itself with flags 0 and start id 1.
        service().onNewToken("token-1104-a");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);

        // Completion shows up as the sent-token flag in preferences turning true.
        TestSupport.waitUntil("token sent", () -> prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals("token-1104-a", DeviceUtils.getGCMID());
        waitForRequest("V1InsertUserGCMID", "\"userMasterID\":1104", "\"GCMID\":\"token-1104-a\"");
    }

    @Test
    public void registeringWithoutAnyTokenSendsNothing() {
        // An empty intent with no token: registration must still end by writing the flag.
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        TestSupport.waitUntil("registration ended", () -> prefs.contains(QuickstartPreferences.SENT_TOKEN_TO_SERVER));
        // The default here is true, so reading false proves false was actually stored.
        assertFalse(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        assertEquals("", DeviceUtils.getGCMID());
    }
}
