/*
 * Gathers the string keys and integer codes the app shares across its classes as constant fields
 * of an interface, which are implicitly public, static and final. It holds no logic; groups cover
 * call and relative data keys, QR code types, caller class codes, dialog ids, HDMI and audio
 * direction states, answer modes and avatar sizes.
 */
package com.pelverel.nvideo.constant;

public interface SystemConstants {

    String NVideo = "NVideo";
    String FLAGS = "flags";
    String JUST_ACTIVATED = "just_activated";
    String COMMUNITY_SERVICE = "community_service";
    String HARDWARE_CODEC_LIB = "hardware_codec_lib";
    String HTML_TITLE = "title";
    String HTML_URL = "html";
    String DOCTOR_WEB_URL = "doctor_web_url";
    String CONNECT_TOKEN = "ct";
    String MOBILE_PHONE_NUMBER = "phone_number";
    String LIST_OF_CONTACT_NAME = "list_of_contact_name";
    String LIST_OF_CONTACT_PHONE = "list_of_contact_phone";
    String PREVIOUS_RELATIVE_QID = "pq";
    String PREVIOUS_COUNTRY_CODE = "pc";
    String IS_ENTER_ROOM = "is_enter_room";
    String IS_ENABLED = "is_enabled";
    String IS_CHECKED = "is_checked";
    String RELATIVE_INITIALS_NUM = "initials_num";
    String RELATIVE_LETTERS_NUM = "letters_num";
    String QID_OF_IS_SYSTEM = "*";//*是系统
    String RELATIVE_QID_FOR_SWITCH = "relative_qid_for_switch";
    String RELATIVE_QID_FOR_CALL = "relative_qid_for_call";
    String REMOTE_RELATIVE_NAME = "relative_name";
    String REMOTE_RELATIVE_QID = "relative_qid";
    String IS_CALL_OUTGOING = "is_call_outgoing";
    String CALL_OUTGOING_DATA = "call_outgoing_data";
    String CALL_INCOMING_DATA = "call_incoming_data";
    String CALL_RECORD_ID = "call_cecord_id";

    String QRCODE_TYPE = "qrcode_type";
    int QRCODE_TYPE_ADD_RELATIVE = 0;
    int QRCODE_TYPE_LOGIN = 1;


    /**
     * Codes 0 to 8 are distinct, so each one names a single caller class; a new class needs an
     * unused value.
     */
    int CLASS_OF_CALL_INCOMMING_ACTIVITY = 0;
    int CLASS_OF_CALL_OUTGOING_ACTIVITY = 1;
    int CLASS_OF_VIDEO_ACTIVITY = 2;
    int CLASS_OF_MULTI_VIDEO_ACTIVITY = 3;
    int CLASS_OF_COUNTRY_CODES_LIST_ACTIVITY = 4;
    int CLASS_OF_ACTIVATE_ACTIVITY = 5;
    int CLASS_OF_MENU_MAIN = 6;
    int CLASS_OF_GUIDE_MANAGER_ACTIVITY = 7;
    int CLASS_OF_SERVICE = 8;
    int TERMINAL_FEATURE_HDMI_STATE=2;
    int TERMINAL_FEATURE_AUDIO_DIRECTION=4;

    /**
     * Dialog ids run from 1 to 10 with no gaps or repeats, so a new dialog takes 11.
     */
    int DIALOG_ID_ENABLE_MOBILE_DATA = 1;
    int DIALOG_ID_GRADE_SERVICE = 2;
    int DIALOG_ID_BINDING_BOX = 3;
    int DIALOG_ID_IMPORT_RELATIVE = 4;
    int DIALOG_ID_GUARDIAN_SEVENDAY = 5;
    int DIALOG_ID_GUARDIAN_TIMEOUT = 6;
    int DIALOG_ID_GUARDIAN_GRADE = 7;
    int DIALOG_ID_OPEN_VIP = 8;
    int DIALOG_ID_POWER_RESTART = 9;
    int DIALOG_ID_VERSION_UPDATE = 10;

    /**
     * HDMI and audio direction states start at 1, so a value of 0 matches neither state in either
     * group.
     */
    int HDMI_STATE_CONNECTED=1;
    int HDMI_STATE_DISCONNECTED=2;

    int AUDIO_DIRECTION_TV=1;
    int AUDIO_DIRECTION_BOX=2;

    /**
     * The three answer modes are 0 to 2, with 0 as the default mode, kept apart from both auto and
     * manual.
     */
    int USER_MOBILE_ANSWER_DEFAULT=0;
    int USER_MOBILE_ANSWER_AUTO=1;
    int USER_MOBILE_ANSWER_MANUAL=2;

    String IS_VIDEO_OPEN = "is_video_open";
    String IS_AUDIO_OPEN = "is_audio_open";

    String ACTIVITY_DIALOG_ID = "dialog_id";

    String VIDEO_CALL_DATA = "video_data";
    String VIDEO_CALL_METHOD = "method";
    String AUDIO_CALL_FLAG = "audio_call";
    String AUDIO_RESPONSE_FLAG = "response_call";

    String VIDEO_ACTION_MAP = "video_action";


    /**
     * Three consecutive indexes from 0, fitting the slots of a three-element array or list.
     */
    int MESSAGE_NUMBER_INDEX = 0;
    int MESSAGE_SUCCESS_INDEX = 1;
    int MESSAGE_FAILED_INDEX = 2;

    int MAX_OUTPUT_DATA_LEN = 100;
    int NOTIFICATION_ID = 20140828;

    int BACKGROUND_SERVICE_ID = 20140425;

    int MAX_LENGTH_OF_RELATIVE_NAME = 20;

    int HIDE_MESSAGE_DESC = 0;
    int SHOW_MESSAGE_DESC = 1;

    /**
     * The display size in dp is kept apart from the larger 200 by 200 size used for the avatar
     * bitmap itself.
     */
    int AVATAR_DP_WIDTH = 120;
    int AVATAR_DP_HEIGHT = 120;
    int AVATAR_DP_WIDTH_BITMAP = 200;
    int AVATAR_DP_HEIGHT_BITMAP = 200;
}
