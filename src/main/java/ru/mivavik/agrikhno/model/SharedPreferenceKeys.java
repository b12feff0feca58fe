/*
 * String constants naming SharedPreferences entries, so code that writes a value and code that
 * reads it share one key string; the class holds no state and no methods.
 */
package ru.mivavik.agrikhno.model;

public class SharedPreferenceKeys {
    /**
     * These four match the standard utm_ query parameter names used in campaign tracking links.
     */
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_TERM = "utm_term";

    public static final String INSTALL_REFERRER = "INSTALL_REFERRER";

    public static final String DEVICE_ARTICLE_IMAGE_HEIGHT = "DEVICE_ARTICLE_IMAGE_HEIGHT";

    public static final String QA_AUTHORIZED_NAME = "QA_AUTHORIZED_NAME";
    public static final String QA_AUTHORIZED_NETWORK_NAME = "QA_AUTHORIZED_NETWORK_NAME";
    public static final String QA_ANONYM_NAME = "QA_ANONYM_NAME";
    public static final String QA_ANONYM_EMAIL = "QA_ANONYM_EMAIL";

    public static final String REGISTRATION_NAME = "REGISTRATION_NAME";
    public static final String REGISTRATION_PHONE = "REGISTRATION_PHONE";
    public static final String REGISTRATION_EMAIL = "REGISTRATION_EMAIL";

    public static final String FREE_LECTURE_NAME = "FREE_LECTURE_NAME";
    public static final String SHOW_WELCOME_SLIDES = "show_welcome_slides";

    public static final String USER_LOCATION_USD_ZONE = "USER_LOCATION_USD_ZONE";

    public static final String REPLAY_ANAL_TIMECODE_10 = "REPLAY_ANAL_TIMECODE_10";
    public static final String REPLAY_ANAL_TIMECODE_30 = "REPLAY_ANAL_TIMECODE_30";

    public static final String REPLAY_SKIN_TIMECODE_10 = "REPLAY_SKIN_TIMECODE_10";
    public static final String REPLAY_SKIN_TIMECODE_30 = "REPLAY_SKIN_TIMECODE_30";

    /**
     * Boolean read first by ReplayCampaignConfigReceiver; while false or absent the receiver does
     * nothing, and the receiver sets it to false once the campaign day passes the largest
     * configured day.
     */
    public static final String REPLAY_FLAG = "REPLAY_FLAG";
    public static final String REPLAY_ZERO_DAY_NOTIFY = "REPLAY_ZERO_DAY_NOTIFY";
    /**
     * Int day-of-year in Moscow time; 0, the default when it is read, is treated as a campaign
     * that has not started.
     */
    public static final String REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR = "REPLAY_CAMPAIGN_BEGIN_DAY_OF_YEAR";
    /**
     * Raw JSON string copied from the remote config key replay_campaign_config; its top-level keys
     * must be integer day numbers.
     */
    public static final String REPLAY_CAMPAIGN_CONFIG = "REPLAY_CAMPAIGN_CONFIG";
    public static final String REPLAY_CAMPAIGN_LAST_DAY = "REPLAY_CAMPAIGN_LAST_DAY";
    /**
     * Last computed campaign day; createNotification looks up the day's pushes by it, and per-push
     * keys such as "2_36000000" live in the same preferences without a constant here.
     */
    public static final String REPLAY_CAMPAIGN_DAY = "REPLAY_CAMPAIGN_DAY";

    public static final String FIREBASE_USER_ID = "FIREBASE_USER_ID";
    public static final String FIREBASE_INSTANCE_ID = "FirebaseInstanceId";

    public static final String YB_CLIENT_ID = "client_id";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
}
