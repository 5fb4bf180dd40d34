/*
 * Defines the key strings under which the app keeps its preference entries: last-update markers
 * for the WSR, contact, newsletter and my-page data, the login name and user-type state,
 * permission and tour flags, stored contact and about text, and a GCM registration id.
 */
package in.co.fenrilor.fenrilor.constants;

public class BARCSharedPrefConstants {

    public static final String PREF_LAST_UPDATED_DATE_WSR = "last_updated_date_wsr";
    public static final String PREF_LAST_UPDATED_DATE_CONTACT_US = "last_updated_date_contact_us";
    public static final String PREF_LAST_UPDATED_DATE_NEWS = "last_updated_date_news_letter";
    public static final String PREF_LAST_UPDATED_DATE_MY_PAGE = "last_updated_date_my_page";
    public static final String PREF_GCM_REG_ID = "registration_id";
    public static final String PREF_IS_STATUS_CHANGED = "isStatusChanged";

    public static final String CONTACT_US_EMAIL = "contact_us_email";
    public static final String CONTACT_US_SUB_EMAIL = "contact_us_sub_email";

    public static final String PREF_ABOUT_US_DATA = "about_us";

    public static final String IS_DATA_DOWNLOADED="is_data_downloaded";

    public static final String PREF_UIDS = "uids";

    public static final String PREF_USER_LOGGED_IN = "user_logged_in";
    public static final String PREF_USER_TYPE_OLD = "user_type_old";
    public static final String PREF_USER_TYPE = "user_type";
    /**
     * BARCSqliteHelper.onUpgrade reads this key to assign a user to favourites that were stored
     * before rows had an owner.
     */
    public static final String PREF_USER_NAME = "user_name";

    public static final String PERMISSION_STATUS = "permission_granted";
    public static final String IS_PERMISSION_FIRST_TIME = "is_permission_first_time";

    public static final String PREF_TOUR_SHOWN = "tour_shown";

    @Deprecated
    public static final String PREF_STATUS = "checkStatus";


    /**
     * Holds the password key apart from the ordinary keys above.
     */
    public static class SecureSharedPrefsConstants {
        public static final String PREF_USER_PASSWORD = "user_password";
    }
}
