package com.belrorio.mailtemplates.util;

/**
 * Shared style names, limits, preference files, broadcast actions and keys used across the app.
 */
public class Constants {

    // View styles
    // Green
    public static final String STYLE_MODELS_VIEW = "green";
    // Purple
    public static final String STYLE_PLACEHOLDERS_VIEW = "purple";
    // Blue
    public static final String STYLE_USERS_VIEW = "blue";
    // Red
    public static final String STYLE_DEFAULT = "red";


    /*
    Opacity for enabled and disabled views.
     */
    public static final float ALPHA_ENABLED = 1f;
    /**
     * Alpha applied to views that are disabled.
     */
    public static final float ALPHA_DISABLED = 0.5f;
    // -------------------------------------- CONSTRAINTS FOR ARRAYLISTS
    // Limits for standard users.
    public static final int STANDARD_USER_MAX_GROUPS = 5;
    public static final int STANDARD_USER_MAX_TEMPLATES = 10;

    // ------------------------------- PREFERENCES XML FILENAMES
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String INAPP_XML_FILENAME = "inapp";


    // Application broadcasts
    public static final String BROADCAST_ACTION_OPEN_APP =
            "com.belrorio.mailtemplates.OPEN_APP";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED =
            "com.belrorio.mailtemplates.SERVICE_STATUS_CHANGED";

    /* Broadcasts for sorting and moving placeholders, groups and templates */
    public static final String BROADCAST_ACTION_PLACEHOLDERS_SORTING_CHANGED =
            "com.belrorio.mailtemplates.PLACEHOLDERS_SORTING_CHANGED";
    public static final String BROADCAST_ACTION_GROUPS_SORTING_CHANGED =
            "com.belrorio.mailtemplates.GROUPS_SORTING_CHANGED";
    public static final String BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED =
            "com.belrorio.mailtemplates.TEMPLATES_SORTING_CHANGED";

    public static final String BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED =
            "com.belrorio.mailtemplates.GROUP_TO_MOVE_SELECTED";
    public static final String BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED =
            "com.belrorio.mailtemplates.TEMPLATE_TO_MOVE_SELECTED";
    public static final String BROADCAST_ACTION_PLACEHOLDER_TO_MOVE_SELECTED =
            "com.belrorio.mailtemplates.PLACEHOLDER_TO_MOVE_SELECTED";

    /* Broadcast to let widgets know that they need to refresh their data. */
    public static final String BROADCAST_ACTION_REFRESH_LIST =
            "com.belrorio.mailtemplates.REFRESH_LIST";
    /* Broadcast sent when the favorite status of a template changed. */
    public static final String BROADCAST_ACTION_FAVORITE_STATUS_CHANGED =
            "com.belrorio.mailtemplates.FAVORITE_STATUS_CHANGED";

    /* Colors for widgets. */
    // Black
    public static final String COLOR_BLACK = "black";
    // White
    public static final String COLOR_WHITE = "white";


    // Field keys used at multiple places
    // For Template
    public static final String EMAIL_FIELD = "EMAIL_FIELD";
    public static final String CC_FIELD = "CC_FIELD";
    public static final String BCC_FIELD = "BCC_FIELD";

    // For insertion/editing of placeholders:
    public static final String EXTRA_MODE = "MODE";
    public static final String EXTRA_PLACEHOLDER = "PLACEHOLDER";
    public static final String EXTRA_UPDATE_WIDGETS = "UPDATE_WIDGETS";
    public static final String CUSTOM_PLACEHOLDER = "CUSTOM_PLACEHOLDER";
    public static final String DATE_PLACEHOLDER = "DATE_PLACEHOLDER";

    // Recipient types
    public static final String SINGLE_RECIPIENT_TYPE = "SINGLE";
    public static final String GROUP_RECIPIENT_TYPE = "GROUP";

    // Placeholder types
    public static final String VALUE_PLACEHOLDER_TYPE = "VALUE";
    public static final String REFERENCE_PLACEHOLDER_TYPE = "REFERENCE";

    // Email group type
    public static final String EMAIL_GROUP_TYPE = "EMAIL";

    /* Fields of the "user" table that placeholders can reference. */
    public static final String[] PLACEHOLDER_FIELD_REFERENCES = {"name"};

    // Advertisement publisher id
    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";

    // Other:
    public static final String BACKUP_DATABASE_NAME = "email_templates_backup";
    public static final String SUPPORT_EMAIL = "support@developer.example";

    // Web links:
    public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.mailtemplates";
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.mailtemplates";
    public static final String APP_PACKAGE_NAME = "com.belrorio.mailtemplates";
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
    public static final String PRIVACY_LINK = "https://developer.example/p/privacy-policy-general.html";
    public static final String TERMS_AND_CONDITIONS_LINK = "https://developer.example/p/terms-and-conditions.html";

    // In-app item SKUs
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.mailtemplates.inapp.premium";
    /**
     * Google Play's static test product id, which always completes as a successful purchase.
     */
    public static final String ITEM_SKU_TEST = "android.test.purchased";

    // Key for the boolean value from the Consent Information class
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
}
