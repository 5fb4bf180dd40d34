/*
 * Groups count limits, subscription labels, and intent and notification keys. Channel and program
 * counts are 20 for subscribers and 5 for non-subscribers, and the two labels are the literal
 * strings "Subscribe" and "Not Subscribe".
 */
package in.co.fenrilor.fenrilor.constants;

public class KeyConstants {

    public static final int SUBSCRIBER_CHANNEL_COUNT = 20;
    public static final int SUBSCRIBER_PROGRAM_COUNT = 20;
    public static final int UNSUBSCRIBER_CHANNEL_COUNT = 5;
    public static final int UNSUBSCRIBER_PROGRAM_COUNT = 5;
    public static final String SUBSCRIBE = "Subscribe";
    public static final String NO_SUBSCRIBE = "Not Subscribe";


    public static final String INTENT_DATA_UPDATED = "data_updated";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String PICTURE_NOTIFICATION_PATH = "picture_notification_path";
    public static final String MSG_NO_INTERNET = "No Internet";
    public static final String INTENT_ALERT_MESSAGE = "alert_message";


}
