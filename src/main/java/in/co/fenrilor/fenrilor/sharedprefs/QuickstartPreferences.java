package in.co.fenrilor.fenrilor.sharedprefs;

/**
 * Preference keys used for push notification registration.
 */
public class QuickstartPreferences {
    /*Push notification*/
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Changing either key string orphans any value already stored under the old key.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
