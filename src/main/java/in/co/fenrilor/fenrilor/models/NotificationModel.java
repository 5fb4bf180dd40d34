/*
 * Describes the SQLite notifications table and one notification row, which can be serialized and
 * sorted by creation time. Fields are public and also reachable through accessors. The creation
 * time is kept as text and parsed only while comparing.
 */
package in.co.fenrilor.fenrilor.models;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationModel implements Serializable, Comparable<NotificationModel>{
    public static final String TABLE_NAME = "notifications";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NOTIFICATION_ID = "notificationID";
    public static final String COLUMN_NOTIFICATION_TYPE_ID = "notificationTypeID";
    public static final String COLUMN_NOTIFICATION_TEXT = "notificationText";
    public static final String COLUMN_NOTIFICATION_CREATED_ON = "notificationCreatedOn";
    public static final String COLUMN_NOTIFICATION_IMAGE_PATH = "notificationImagePath";
    public static final String COLUMN_NOTIFICATION_SURVEY_ID = "notificationSurveyID";
    public static final String COLUMN_IS_READ = "isRead";
    public static final String COLUMN_IS_ACTIVE = "isActive";

    /**
     * With if not exists, running this again on an existing table does nothing. Under UNIQUE with
     * ON CONFLICT REPLACE, inserting a row whose notificationID already exists deletes the old row
     * and stores the new one, which takes a fresh _id from autoincrement.
     */
    public static final String TABLE_CREATE =
            "create table if not exists " + TABLE_NAME + "(" +
                    "" + COLUMN_ID + " integer primary key autoincrement, " +
                    "" + COLUMN_NOTIFICATION_ID + " integer, " +
                    "" + COLUMN_NOTIFICATION_TYPE_ID + " integer, " +
                    "" + COLUMN_NOTIFICATION_TEXT + " text, " +
                    "" + COLUMN_NOTIFICATION_CREATED_ON + " text, " +
                    "" + COLUMN_NOTIFICATION_IMAGE_PATH + " text, " +
                    "" + COLUMN_NOTIFICATION_SURVEY_ID + " integer, " +
                    "" + COLUMN_IS_READ + " boolean, " +
                    "" + COLUMN_IS_ACTIVE + " boolean, " +
                    "UNIQUE(" + COLUMN_NOTIFICATION_ID + ") ON CONFLICT REPLACE" + " " +
                    "); ";

    /**
     * id mirrors the local _id key, while notificationID is the separate value the uniqueness rule
     * above keys on.
     */
    public long id;
    public long notificationID;
    public long notificationTypeID;
    public String notificationText;
    /**
     * Must match the pattern getLongDateFromString parses; any other text sorts as if it were at
     * the epoch.
     */
    public String notificationCreatedOn;
    public String notificationImagePath;
    public long notificationSurveyID;
    public boolean isActive;
    public boolean isRead;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(long notificationID) {
        this.notificationID = notificationID;
    }

    public long getNotificationTypeID() {
        return notificationTypeID;
    }

    public void setNotificationTypeID(long notificationTypeID) {
        this.notificationTypeID = notificationTypeID;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationCreatedOn() {
        return notificationCreatedOn;
    }

    public void setNotificationCreatedOn(String notificationCreatedOn) {
        this.notificationCreatedOn = notificationCreatedOn;
    }

    public String getNotificationImagePath() {
        return notificationImagePath;
    }

    public void setNotificationImagePath(String notificationImagePath) {
        this.notificationImagePath = notificationImagePath;
    }

    public long getNotificationSurveyID() {
        return notificationSurveyID;
    }

    public void setNotificationSurveyID(long notificationSurveyID) {
        this.notificationSurveyID = notificationSurveyID;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    //orders in desc with LATEST first
    @Override
    public int compareTo(@NonNull NotificationModel notificationModel) {
        // Newest first: a later notificationCreatedOn sorts before an earlier one, and equal ones
        // compare as 0. A date that fails to parse counts as 0, the epoch, so it sorts after every
        // valid one.
        return Long.compare(getLongDateFromString(notificationModel.getNotificationCreatedOn()), getLongDateFromString(this.getNotificationCreatedOn()));
    }

    /**
     * Returns milliseconds since the epoch for text written as month/day/four-digit year, then
     * 12-hour time with seconds and an AM/PM marker, read in the device's default time zone; any
     * failure yields 0.
     */
    private long getLongDateFromString(String strDateTime) {
        try{
            // A new parser is built on every call because SimpleDateFormat keeps parsing state and
            // is not thread-safe. Locale.ENGLISH keeps the AM/PM marker parsing the same whatever
            // language the device uses. The parser stays lenient, so an out-of-range field such as
            // month 13 rolls over into the next year instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH);
            Date date = sdf.parse(strDateTime);
            return date.getTime();
        }catch (Exception e){
            // A null input also lands here, since parse throws NullPointerException on null.
            e.printStackTrace();
            return 0;
        }
    }
}
