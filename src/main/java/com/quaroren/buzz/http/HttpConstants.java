/*
 * Holds the server URLs and the request field names used by the HTTP layer. Each service URL is
 * built at class initialisation by joining the base URL, the version segment and a service name,
 * so every derived URL takes the base value current when the class first loads. The shorter
 * strings name the fields sent to each service, grouped by service below.
 */
package com.quaroren.buzz.http;

public class HttpConstants {

    public static final String TERMS_URL        = "http://messenger-home.example/terms";
    public static final String PRIVACY_URL      = "http://messenger-home.example/privacy";
    public static final String HOME_URL         = "http://messenger-home.example/";

    // Build the base URL; the setting buzz.base.url points the app at another server
    private static String BASE_URL              = System.getProperty("buzz.base.url", "https://api-server.example/");
    private static String SERVER_VERSION        = "v1/";
    /**
     * Static initialisers run in textual order, and a simple-name forward reference is rejected by
     * the compiler, so BASE_URL and SERVER_VERSION must stay above this line.
     */
    public static String SERVER_URL             = BASE_URL + SERVER_VERSION;
    public static String CODE_SRV               = "code/";
    public static String MESSAGE_SRV            = "message/";
    public static String UNLOCK_SRV             = "unlock/";
    public static String PROFILE_SRV            = "profile/";
    public static String STATE_SRV              = "state/";
    public static String MESSAGE_VERSION        = "1.0.1";

    public static String FB_APP_URL             = "https://fb.me/FB_APP_ID_PLACEHOLDER";
    public static String FB_PREVIEW_URL         = "http://messenger-home.example/assets/preview.png";

    // Define the servers and variables to send to them, along with assosciated format

    protected static String GETCODESRV          = "code";
    protected static String SENDCODESRV         = "code";
    protected static String CUSTOMCODESRV       = "custom";

    protected static String MESSAGESRV          = "message";
    protected static String IMAGESRV            = "upload";

    protected static String REGISTERSRV         = "registration";
    protected static String PROFILESRV          = "profile";


    // Get code srv
    protected static String GETCODE_URL         = SERVER_URL + GETCODESRV;
    protected static String GETCODE_REGID       = "regid";
    protected static String GETCODE_USERNAME    = "username";

    // Send code srv
    protected static String SENDCODE_URL        = GETCODE_URL;
    protected static String SENDCODE_CODE       = "lookupcode";
    protected static String SENDCODE_ID         = "regid";

    // Custom code srv
    protected static String CUSTOM_URL          = SERVER_URL + CUSTOMCODESRV;
    protected static String CUSTOM_CODE         = "custom_code";
    protected static String CUSTOM_REGID        = "regid";

    // Send message srv
    protected static String MESSAGE_URL        = SERVER_URL + MESSAGESRV;
    protected static String MESSAGE_TO_ID      = "friend_id";
    protected static String MESSAGE_FROM_ID    = "sender_reg_id";
    protected static String MESSAGE_TEXT       = "message";
    protected static String MESSAGE_TYPE       = "type";


    // Image Storage server - sends and receives images
    protected static String UPLOAD_URL        = SERVER_URL + IMAGESRV;
    protected static String UPLOAD_SENDER_ID  = "sender_id";
    protected static String UPLOAD_RECEIVER_ID= "receiver_id";
    protected static String UPLOAD_FILE_NAME  = "filename";
    protected static String IMAGE_URL         = SERVER_URL + IMAGESRV;
    protected static String IMAGE_TYPE        = "";
    protected static String IMAGE_DELETE_FILE = "filename";
    protected static String IMAGE_DELETE_TO   = "id_to";
    protected static String IMAGE_DELETE_FROM = "id_from";

    // Profile server - sends and receives profiles
    protected static String PROFILE_URL        = SERVER_URL + PROFILESRV;
    protected static String PROFILE_PIC_ID     = "profile_pic";
    protected static String PROFILE_ID         = "id";

    /**
     * Joined like the others: SERVER_URL plus "registration", with no trailing slash.
     */
    protected static String REGISTRATION_URL = SERVER_URL + REGISTERSRV;




}
