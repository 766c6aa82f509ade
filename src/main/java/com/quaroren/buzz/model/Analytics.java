package com.quaroren.buzz.model;

/**
 * Holds the analytics API key and the event names the app logs, grouped by the screen or feature
 * the comments name. The class is final and holds only static string constants. Callers pass these
 * values as identifiers, so the string value is what reports count, not the constant's name.
 */
public final class Analytics {

    public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

    // Activity views
    public static final String FLURRY_CONVERSATIONS_VIEW_SCREEN_EVENT  = "View_Screen_Conversations";
    public static final String FLURRY_SETTINGS_VIEW_SCREEN_EVENT       = "View_Screen_Settings";
    public static final String FLURRY_MESSAGES_VIEW_SCREEN_EVENT       = "View_Screen_Messages";
    public static final String FLURRY_PROFILE_VIEW_SCREEN_EVENT        = "View_Screen_Profile";
    public static final String FLURRY_INVITE_VIEW_SCREEN_EVENT         = "View_Screen_Invite";

    // Registration Activity
    public static final String FLURRY_USER_REGISTERED_EVENT         = "Finished_Registration_Event";
    public static final String FLURRY_GET_STARTED_EVENT             = "Clicked_Registration_Get_Started";
    public static final String FLURRY_CONTINUE_EVENT                = "Clicked_Registration_Continue";
    public static final String FLURRY_SKIP_CODE_EVENT               = "Clicked_Registration_Skip";
    public static final String FLURRY_IMPORT_FROM_FACEBOOK_EVENT    = "Clicked_Registration_Import_From_Facebook";
    public static final String FLURRY_ADD_CODE_EVENT                = "Clicked_Registration_Add";

    // Settings Activity
    public static final String FLURRY_VANITY_PURCHASE_EVENT     = "Event_Vanity_Code_Purchased";
    public static final String FLURRY_VANITY_CHANGE_EVENT       = "Event_Vanity_Code_Changed";
    public static final String FLURRY_VANITY_CANCEL_EVENT       = "Event_Vanity_Code_Cancelled";
    public static final String FLURRY_RESTORE_PURCHASES_EVENT   = "Clicked_Restore_Purchases";
    public static final String FLURRY_OPEN_DRAWER_EVENT         = "Opened_Navigation_Drawer";
    public static final String FLURRY_NEW_CODE_PROFILE_EVENT    = "Get_New_Code_From_Profile";
    public static final String FLURRY_VANITY_HELP_EVENT         = "Clicked_Help_Vanity_Code";
    public static final String FLURRY_VANITY_BUY_EVENT         = "Clicked_Buy_Vanity_Code";

    // Conversations activity
    public static final String FLURRY_DELETE_CONVERSATION_EVENT = "Delete_Conversation_From_Conversations";
    public static final String FLURRY_NEW_CONVERSATION_EVENT    = "Started_New_Conversation";
    public static final String FLURRY_RATE_APP_EVENT            = "Clicked_Rate";

    // Messages activity
    public static final String FLURRY_RANDOM_CHAT_STARTED_EVENT = "Event_Random_Chat_Started";

    // Profile activity
    public static final String FLURRY_CHANGE_GENDER_EVENT       = "Changed_Gender";
    public static final String FLURRY_CHANGE_NAME_EVENT         = "Changed_User_Name";
    public static final String FLURRY_PROFILE_PHOTO_CHANGE_EVENT= "Changed_Profile_Photo";



    // Invite activity
    public static final String FLURRY_INVITE_FRIEND_EVENT = "Clicked_Invite";
    public static final String FLURRY_INVITE_FACEBOOK_FRIEND_EVENT = "Clicked_Facebook_Invite";

    // Conversations other
    public static final String FLURRY_ADD_BUTTON_EVENT  = "Clicked_Conversations_Add_Button";
    public static final String FLURRY_SHOW_CODE_EVENT   = "Clicked_Conversations_Show_Code";
    public static final String FLURRY_DELETE_CONVERSATION_MESSAGE_EVENT = "Delete_Conversation_From_Messages";

    // Messages other
    public static final String FLURRY_END_CONVERSATION_EVENT    = "End_Conversation_From_Messages";
    public static final String FLURRY_CONTINUE_CHATTING_EVENT   = "Clicked_Messages_Continue_Chatting";
    public static final String FLURRY_SHOW_TIME_REMAINING_EVENT = "Clicked_Messages_Time_Remaining";
    public static final String FLURRY_REMOVE_TIME_LIMIT_EVENT   = "Clicked_Messages_Remove_Time_Limit";
    public static final String FLURRY_EXPIRED_CONVERSATION_EVENT= "Event_Conversation_Expired";
    public static final String FLURRY_OVERFLOW_EVENT            = "Clicked_Messages_Overflow";
    public static final String FLURRY_VIEW_CEO_THREAD_EVENT     = "Opened_CEO_Conversation";
    public static final String FLURRY_VIEW_THREAD_EVENT         = "Opened_Conversation";
    public static final String FLURRY_PHOTO_SENT_EVENT          = "Event_Photo_Sent";
    public static final String FLURRY_TEXT_SENT_EVENT           = "Event_Text_Sent";
    public static final String FLURRY_STICKER_SENT_EVENT        = "Event_Sticker_Sent";
    public static final String FLURRY_UNLOCK_REQUEST_EVENT      = "Event_Unlock_Conversation_Request";
    public static final String FLURRY_UNLOCK_SUCCESS_EVENT      = "Event_Unlock_Conversation_Success";


    /**
     * Not placed under any screen group; its value alone identifies it in reports.
     */
    public static final String FLURRY_INVALID_CODE_EVENT = "Event_Invalid_Code";








}
