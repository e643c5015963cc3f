/*
 * Holds a flat set of named constants and nothing else: text keys in lower snake case plus a few
 * small integer codes and bit flags. Because fields in an interface are implicitly public, static
 * and final, any class can read them directly or by implementing the interface, and none of them
 * can be reassigned. Most are compile-time constants, so Java copies their values into each class
 * that uses them. After changing a value, every such class has to be recompiled, or it keeps the
 * old value.
 */
package com.pelverel.nvideo.constant;

/**
 * Has no methods, so implementing it only brings these names into scope. It adds no behaviour to
 * the implementing class.
 */
public interface MessageKeys {


	/**
	 * The text is what other code matches on, so renaming a constant is harmless, but editing its
	 * quoted value changes the key itself.
	 */
	String METHOD = "method";
	
	/**
	 * These three prefixes match the start of the composite keys below. For example, LIST_OF +
	 * "relative_qid" gives exactly the text of LIST_OF_RELATIVE_QID. If a prefix value is changed,
	 * the spelled-out list_of_ and hashmap_of_ keys no longer share it unless they are edited too.
	 */
	String LIST_OF = "list_of_";
	String ARRAY_OF = "array_of_";
	String HASHMAP_OF = "hashmap_of_";
	String CONNECT_TOKEN = "connect_token";
	String SERIAL_NO = "serial_no";
	String MEETING_TOKEN = "meeting_token";
	String MEETING_SPONSOR_ID = "meeting_sponsor_id";

	String IDEL_TIME_OUT = "idel_time_out";
	String DEVICE_ID = "device_id";
	String PHONE_NUMBER = "phone_number";
	String SIM_COUNT = "sim_count";
	String SIM_SERIAL_NUMBER = "sim_serial_number";
	String SUBSCRIBER_ID = "subscriber_id";
	String CONNECTION_TYPE = "connection_type";
	/**
	 * The key text does not follow the constant's name word for word: this one is "mac_ethernet",
	 * not "ether_mac_address". Always go by the quoted value when matching data.
	 */
	String ETHER_MAC_ADDRESS = "mac_ethernet";
	String WIFI_MAC_ADDRESS = "mac_wifi";
	String WIFI_IP = "wifi_ip";
	String WIFI_SSID = "wifi_ssid";
	String SERVER_IP = "server_ip";
	String LOCAL_IP_ADDRESS = "local_ip_address";
	String ROLE_NAME = "role_name";
	String RELATIVE_ID = "relative_id";
	String TERMINAL_TYPE = "terminal_type";
	String SERVER_PORT = "server_port";
	String VERIFY_CODE_TYPE = "verify_code_type";
	String VERIFY_CODE = "verify_code";
	String STATE = "state";
	String RELATIVE_QID = "relative_qid";
	String RELATIVE_QID_FOR_DISPLAY = "relative_qid_for_display";
	String REMOTE_RELATIVE_QID = "remote_relative_qid";
	String PREVIOUS_RELATIVE_QID = "previous_relative_qid";
	String LIST_OF_RELATIVE_QID = "list_of_relative_qid";
	String RELATIVE_BOOK_VERSION = "relative_book_version";
	String RELATIVE_BOOK = "relative_book";
	String RELATIVE_BOX = "relative_box";
	String COMMUNITY_NAME = "community_name";
	String COMMUNITY_ID = "community_id";
	String COMMUNITY_ROLE_NAME = "community_role_name";
	String RELATIVE_NAME = "relative_name";
	/**
	 * The value here is "special_name", not a string derived from PERSONAL_NAME.
	 */
	String PERSONAL_NAME = "special_name";
	String TABLE_ID = "table_id";
	String RELATIVE_NICKNAME = "relative_nickname";
	String MONITOR_NAME = "monitor_name";
	String BOX_NAME = "box_name";
	String MONITOR_POWER_ON = "monitor_power_on";
	String RELATIVE_TYPE = "relative_type";
	String NUMBER_ATTRIBUTION = "number_attribution";
	String DESC = "desc";
	/**
	 * Spelled "time_stamp" with an underscore, which keeps it distinct from the camel-case
	 * "start_timeStamp" and "end_timeStamp" keys further down.
	 */
	String TIME_STAMP = "time_stamp";
	String RELATIVE_ID_FOR_SEND = "relative_id_for_send";
	String RELATIVE_ID_FOR_RECEIVE = "relative_id_for_receive";
	String HASHMAP_OF_DATA = "hashmap_of_data";
	
	String SERVICE_CONTENT = "service_content";
	String SERVICE_TIME = "service_time";
	String CREATE_TIME = "created_time";
	String SPEAK_FLAG = "speak_flag";
	String SEAT_ID = "seat_id";
	String ROOM_ID = "room_id";
	String DATA_SPLITOR = "data_splitor";
	String SHORT_COUNTRY_NAME = "short_country_name";
	String PREVIOUS_COUNTRY_CODE = "previous_country_code";
	String COUNTRY_CODE = "country_code";
	String CALL_TYPE = "call_type";
	String CALL_TIME = "call_time";
	String CALL_TRANSFERING = "call_transferring";
	String END_CALL_FLAG = "end_call_flag";
	String LIST_OF_MEETING_MATE = "list_of_meeting_mate";
	String LIST_OF_MISSED_CALLS = "list_of_missed_calls";
	String VALUE_SPLITOR = "value_splitor";
	String APP_VERSION_CODE = "app_version_code";
	String APP_VERSION_NAME = "app_version_name";
	String DOWNLOAD_URL = "download_url";
	String OS_NAME = "os_name";
	String OS_VERSION = "os_version";
	/**
	 * The value is the two-letter text "rv", much shorter than the constant name.
	 */
	String RELEASE_VERSION = "rv";
	String HARDWARE = "hardware";
	String TYPE = "type";
	/**
	 * These are digit strings, not ints. Comparing them needs String.equals, and an int 0 never
	 * equals TYPE_ZERO.
	 */
	String TYPE_ZERO = "0";
	String TYPE_ONE = "1";
	String TYPE_TWO = "2";
	String TYPE_THREE = "3";
	
	String UPDATE_MODE = "update_mode";
	
	String VERSION_DESC = "version_desc";
	String FILE_SIZE = "file_size";
	String ERROR_LOG = "error_log";
	String AVATAR_LAST_MODIFIED_TIME="avatar_last_modified_time";
	String DOCTOR_DEPARTMENT="doctor_department";
	String COMMUNITY_DEPARTMENT="community_department";
	String DOCTOR_LEVEL="doctor_level";
	String DOCTOR_OPERATION_SCOPE="doctor_operation_scope";
	String DOCTOR_SUCCESS_CASE="doctor_success_case";
	String VIDEO_QUALITY="video_quality";
	String COUNTRY_NAME="country_name";
	String SERVICE_PROVIDER_ONLINE_STATE="service_provider_online_state";
	String SERVICE_PROVIDER_SEX="service_privider_sex";
	String SERVICE_PROVIDER_NAME="service_provider_name";
	String SERVICE_PROVIDER_WORKPLACE="service_provider_workplace";
	String SERVICE_PROVIDER_WORK_BEGIN_TIME="service_privider_work_begin_time";
	String SERVICE_PROVIDER_WORK_END_TIME="service_privider_work_end_time";
	String RELATIVE_MATCH="relative_match";
	
	String COMMON_SERVICE_FLAG = "common_service_flag";
	String SERVICE_NAME = "service_name";
	String SERVICE_ID = "service_id";
	String SERVICE_TYPE = "service_type";
	String SERVICE_BUY_FLAG = "service_buy_flag";
	String LIST_OF_SERVICE_INFO = "list_of_service_info";
	String LIST_OF_SERVICE_TYPE = "list_of_service_type";
	
	String SERVICE_COMPANY_NAME = "service_company_name";
	
	String SERVICE_COMPANY_SHENG = "service_company_sheng";
	String SERVICE_COMPANY_DIQU = "service_company_diqu";
	String FLAGS = "flags";
	String EXECUTE_TYPE = "execute_type";
	String OPERATION_CODE = "operation_code";
	String LIST_OF_OPERATION="list_of_operation";
	
	String ALPAY_ORDER_URL = "alpay_order_url";
	String IS_RELATIVE_ADDED = "is_added";
	
	String USER_USE_CDKEY_DATE = "user_user_cdkey_date";
	String USER_LAST_REGISTER_DATE = "user_last_register_date";
	String USER_CDKEY_DEADLINE_DATE = "user_cdkey_deadline_date";
	String USER_CDKEY_DEADLINE_DATE_COUNT = "user_cdkey_deadline_date_count";
	String CDKEY_RENEWALS_PRICE="cdkey_renewals_price";
	String CDKEY_RENEWALS_DISCOUNT="cdkey_renewals_discount";
	String USER_CDKEY="user_cdkey";
	
	String USER_RENEWALS_MONTHS="user_renewals_months";
	String USER_RENEWALS_ORDERNO="user_renewals_orderno";
	String USER_RENEWALS_PAY_MONEY="user_renewals_pay_money";
	String USER_RENEWALS_ORDER_NAME="user_renewals_order_name";
	
	String SERVICE_TYPE_NAME = "service_type_name";
	
	String ENABLE_NEIGHBOUR = "enable_neighbour";
	String SERVICE_CHARGE_PER_MONTH = "service_charge_per_month";
	String SERVICE_PERSONAL_FLAG = "service_personal_flag";
	
	String INTIMATE_RELATIONSHIP_FLAG = "intimate_relationship_flag";
	String ANSWER_TIME = "answer_time";
	String ANSWER_TYPE = "answer_type";
	String GUARDIAN_SERVICE_FLAG = "guardian_service_flag";
	String GUARDIAN_SERVICE_EVALUATE = "guardian_service_evaluate";
	String GUARDIAN_QID = "guardian_qid";
	String GUARDIAN_MATCH = "guardian_match";
	String BINDING_BOX_TYPE = "binding_box_type";
	
	String EVALUATE = "evaluate";
	String EVALUATE_ID = "evaluate_id";
	
	String VIDEO_QUALITY_ID = "video_quality_id";
	String VIDEO_QUALITY_NAME = "video_quality_name";
	String SERVER_NO = "server_no";
	String SCREEN_WIDTH = "screen_width";
	String SCREEN_HEIGHT = "screen_height";
	String SERVER_MIX_VIDEO_TYPE = "server_mix_video_type";
	String SERVER_INVITE_FLAG = "server_invite_flag";
	
	/**
	 * The key text starts with "media_codec", not "hardware_codec", so lookups must use this
	 * constant's value rather than one built from its name.
	 */
	String HARDWARE_CODEC_LIB_NAME = "media_codec_lib_name";
	String VIDEO_PRESET = "video_preset";
	String LIST_OF_VIDEO_PARAM_SET = "list_of_video_param_set";
	
	String SERVICE_PROVIDE_BEGIN_TIME = "service_provide_begin_time";
	String SERVICE_PROVIDE_END_TIME = "service_provide_end_time";
	String SERVICE_PROVIDE_LEFT_DAYS = "service_provide_left_days";
	String SWITCH_TYPE = "switch_type";
	
	String LIST_OF_GUARDIAN = "list_of_guardian";
	String ADV_VERSION_ID = "adv_version_id";
	String RING_URL = "ring_url";
	
	String LIST_OF_COUNTRY_CODE = "list_of_country_code";
	
	String PROBE_ONLINE_TYPE = "probe_online_type";
	String LIST_OF_SCREEN_LAYOUT = "list_of_screen_layout";
	
	String CAPTURE_LOGIN_INFO = "capture_login_info";
	
	/**
	 * Stored as "bit_rate", while the neighbouring FRAME_RATE uses "frame_rate". Neither value
	 * carries a "video_" prefix.
	 */
	String VIDEO_BITRATE = "bit_rate";
	String FRAME_RATE = "frame_rate"; 
	
	/**
	 * Integer codes, unlike the string keys above. They run 0 to 4, and the sentinel -1 is kept
	 * apart from that range.
	 */
	int SERVICE_TYPE_NURSE = 0;
	int SERVICE_TYPE_FAMILY = 1;
	int SERVICE_TYPE_LAWYER = 2;
	int SERVICE_TYPE_EAT = 3;
	int SERVICE_TYPE_MARKET = 4;
	/**
	 * The only negative service type, so a check such as value >= 0 separates it from the five
	 * others.
	 */
	int SERVICE_TYPE_MORE = -1;
	
	String VIDEO_RECORD_NAME = "video_record_name";
	String VIDEO_RECORD_DURATION = "video_record_duration";
	String VIDEO_RECORD_TIMESTAMP_SHOW = "timestamp_show";
	String VIDEO_RECORD_FILESIZE = "video_record_filesize";
	String TRANSCRIBE_VIDEO_TYPE = "transcribe_video_type";
	
	/**
	 * These three hold short, generic values ("letters", "first_letter", "initials") with no
	 * relative_ prefix in the text.
	 */
	String RELATIVE_NAME_LETTERS = "letters";
	String RELATIVE_NAME_FIRST_LETTER = "first_letter";
	String RELATIVE_NAME_INITIALS = "initials";
	
	String SERVICE_PROVIDER_LOCATION = "service_provider_location";
	
	String APP_FOREGROUND = "app_foreground";
	String APP_IS_IDLE = "app_is_idle";
	String LIST_OF_CONTACT_INFO = "list_of_contact_info";
	String LIST_OF_CONTACT_PHONE = "list_of_contact_phone";
	String LIST_OF_CANDIDATE = "list_of_candidate";
	String MENU_INFO = "menu_info";
	/**
	 * Generic values such as "name" and "icon" are short enough that the same text could appear
	 * under another key; they are distinct only within data that uses these menu keys.
	 */
	String MENU_ITEM_NAME = "name";
	String MENU_ITEM_ICON = "icon";
	String MENU_ITEM_ACTIVITY = "interface_name";
	String MENU_ITEM_SUB = "menu_item_sub";
	
	String LIST_OF_ADD_RELATIVE = "list_of_add_relative";
	
	String LIST_OF_BINDING_RELATIVE = "list_of_binding_relative";
	
	String REMOTE_ID_FOR_AUDIO = "remote_id_for_audio";
	String REMOTE_ID_FOR_VIDEO = "remote_id_for_video";
	String ORIGINAL_REMOTE_ID_FOR_VIDEO = "original_remote_id_for_video";
	
	String RELATIVE_RELATTIONSHIP_NAME = "relationship_name";
	
	/**
	 * The camel-case "timeStamp" inside these two values is part of the key and must match
	 * exactly, including case.
	 */
	String START_TIMESTAMP = "start_timeStamp";
	String END_TIMESTAMP = "end_timeStamp";
	
	String RELATIVE_ID_OF_ENLARGE = "relative_id_of_enlarge";
	
	/**
	 * The key text is "change_type", and the three int codes after it run 1 to 3. None of them is
	 * 0, so a zero read for this key is not one of the three changes.
	 */
	String RELATIVE_CHANGE_TYPE = "change_type";
	int RELATIVE_CHANGE_TYPE_ADDED = 1;
	int RELATIVE_CHANGE_TYPE_DELETED = 2;
	int RELATIVE_CHANGE_TYPE_MODIFIED = 3;
	
	String DOWNLOAD_SPEED = "download_speed";
	String UPLOAD_SPEED = "upoad_speed";
	String HEART_BEAT_RATE = "heart_beat_rate";
	
	/**
	 * Each flag is a single power of two, so flags can be combined with | and tested with &. For
	 * example, FLAG_IS_GROUP | FLAG_IS_ADDED is 32 + 64 = 96, and 96 & FLAG_IS_GROUP is 32, which
	 * is nonzero.
	 */
	int FLAG_IS_CONTACT = 2;
	int FLAG_OPEN_VIDEO = 4;
	/**
	 * Values repeat across groups: FLAG_CLOSE_VIDEO and FLAG_IS_CONTACT are both 2, and
	 * FLAG_OPEN_VIDEO and FLAG_IS_DOCTOR are both 4. A set bit therefore only has meaning within
	 * the group of flags the caller tests it against.
	 */
	int FLAG_CLOSE_VIDEO = 2;
	int FLAG_OPEN_AUDIO = 16;
	int FLAG_CLOSE_AUDIO = 8;
	/**
	 * FLAG_IS_CS_CLERK and FLAG_IS_GUARDIAN share 8 and 16 with the audio open/close flags above.
	 * Together with 2, 4, 32, 64 and 128, the flags named FLAG_IS_ cover seven distinct bits that
	 * fit in one byte.
	 */
	int FLAG_IS_CS_CLERK = 8;
	int FLAG_IS_GUARDIAN = 16;
	int FLAG_IS_DOCTOR = 4;
	/**
	 * Bits 32, 64 and 128 appear only in this part of the list. Testing for them cannot collide
	 * with the video or audio flags.
	 */
	int FLAG_IS_GROUP = 32;
	int FLAG_IS_ADDED = 64;
	int FLAG_IS_INTIMACY = 128;
	/**
	 * Declared after the int flags and unrelated to them. It is one more string key of the same
	 * kind as those higher up.
	 */
	String COMMUNITY_SERVICE = "community_service";
}
