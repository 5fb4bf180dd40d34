/*
 * Names the remote API: one base address and a method name for each call, in V1, V2 and V3 series.
 * Login, registration and password change also have Post variants, and a query fragment carries
 * user ids.
 */
package in.co.fenrilor.fenrilor.constants;

public class NetworkConstants {

    /**
     * Calling code joins method names onto this base. It ends without a slash, so that code has to
     * supply the separator.
     */
    public static final String BASE_URL = "mobileapp.example/MobileApp/api/services";
    /**
     * This is not a method name but a key string kept among the endpoint constants.
     */
    public static final String NOTIFICATION_CHANNEL = "notification_channel";
    /**
     * Starts with a question mark, so it follows a method name and is followed by the id value, as
     * in V1GetMyPageChannels?Uids= plus the ids.
     */
    public static final String URL_UIDS = "?Uids=";
    public static final String URL_MYPAGE_CHANNEL = "V1GetMyPageChannels";
    public static final String URL_MYPAGE_GRAPH = "V1GetMyPageList";
    public static final String URL_APP_VERSION = "ApplicationVersionDetails";
    public static final String URL_CONTACT_US = "GetContactusDetails";
    public static final String URL_MYPAGE_DATES = "V1GetMyPageDates";
    public static final String URL_NEWSLETTER = "V1GetNewsletter";
    public static final String URL_LAST_UPDATED = "V1lastupdated";
    public static final String URL_WEEK_DURATION = "V1GetWeekDuration";
    public static final String URL_WEEKLY_DATA = "V2GetWeeklyData";
    public static final String URL_WEEKLY_DETAILS = "V1GetDetails";
    public static final String URL_ABOUT_US = "GetAboutusDetails";

    /**
     * V1 account, feedback and notification calls. The three Post constants further down differ
     * from their counterparts only by the Post suffix.
     */
    public static final String URL_REGISTRATION= "V1InsertUserLogin";
    public static final String URL_LOGIN= "V1GetUserLogin";
    public static final String URL_FORGOT_PASSWORD= "V1CheckForgotPassword";
    public static final String URL_REG_GCM= "V1InsertUserGCMID";
    public static final String URL_FEEDBACK= "V1InsertFeedBackData";
    public static final String URL_NOTIFICATION= "V1GetMyNotificationList";
    public static final String URL_NOTIFICATION_READ= "V1UpdateUserNotificationIsRead";
    public static final String URL_NOTIFICATION_DELIVERY= "V1UpdateUserNotificationIsDelivered";
    public static final String URL_CHANGE_PASSWORD= "V1ChangePassword";
    public static final String URL_LOGIN_POST= "V1GetUserLoginPost";
    public static final String URL_REGISTRATION_POST= "V1InsertUserLoginPost";
    public static final String URL_CHANGE_PASSWORD_POST= "V1ChangePasswordPost";

    /**
     * V3 series: newer counterparts of the week, my-page, newsletter and notification calls above,
     * plus device-limit, OTP, registration and logout calls.
     */
    public static final String URL_WEEK_DURATION_V3= "V3GetWeekDuration";
    public static final String URL_WEEKLY_DATA_V3= "V3GetWeeklyData";
    public static final String URL_MYPAGE_CHANNEL_V3= "V3GetMyPageChannels";
    public static final String URL_MYPAGE_GRAPH_V3= "V3GetMyPageList";
    public static final String URL_GET_MY_PAGE_DATES= "V3GetMyPageDates";
    public static final String URL_NEWSLETTER_V3= "V3GetNewsletter";
    public static final String URL_NOTIFICATION_LIST_V3= "V3GetMyNotificationList";
    public static final String URL_NOTIFICATION_READ_STATUS_V3= "V3UpdateUserNotificationIsRead";
    public static final String URL_NOTIFICATION_DELIVERY_V3= "V3UpdateUserNotificationIsDelivered";
    public static final String URL_CHECK_DEVICE_STATUS= "V3MaxUserDeviceLimitReached";
    public static final String URL_REQUEST_OTP= "V3GenerateOTPForAuthentication";
    public static final String URL_SKIP_OTP_VERIFICATION= "V3InsertUserAndDeviceAssociation";
    public static final String URL_SUBMIT_OTP= "V3OTPAuthentication";
    public static final String URL_REGISTRATION_V3= "V3RegisterUserDetails";
    public static final String URL_LOGOUT ="V3LogoutUser";

    public static final String URL_EMAIL_VERIFICATION= "V3UserEmailIDIsExists";
    /**
     * V3 counterpart of URL_LAST_UPDATED; the capitalisation differs between the two method names.
     */
    public static final String URL_LAST_CHECK = "V3LastUpdated";
}
