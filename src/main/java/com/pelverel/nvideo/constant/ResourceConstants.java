/*
 * Holds the text names of app resources as String constants, and ends with one nested class that
 * holds an already compiled resource id. Each name carries a prefix for the kind of resource it is
 * meant to name, such as ID_ for views, LAYOUT_ for layouts, STRING_ for text, RAW_ for raw files
 * and DRAWABLE_ for images. Nothing here runs: the interface declares no methods, and its fields
 * only carry values. A name becomes usable only when it is paired with its resource type in a
 * lookup, so the prefix tells a reader which type to pass with it.
 */
package com.pelverel.nvideo.constant;

/**
 * Fields in an interface are implicitly public, static and final. Each one here is set from a
 * literal, so it is a compile-time constant that javac copies into every class that reads it.
 * After changing a value, recompile those classes too, or they keep the old text.
 */
public interface ResourceConstants {

	/**
	 * Ports come in pairs: a plain name and one ending in Test, so switching between the two sets
	 * only changes which name is looked up. The INTEGER_ prefix marks these as integer resources,
	 * even though the constant itself is a String.
	 */
	String INTEGER_FILE_SERVER_PORT = "fileServerPort";
	String INTEGER_FILE_SERVER_PORT_TEST = "fileServerPortTest";
	String INTEGER_TCPSERVERPORT = "tcpServerPort";
	String INTEGER_TCPSERVERPORTTest = "tcpServerPortTest";
	/**
	 * The value is lower case with underscores while the constant name is upper case. Resource
	 * names are matched exactly, so the string, not the constant name, must equal the declared
	 * resource.
	 */
	String INTEGER_TERMINAL_TYPE_ID = "terminal_type_id";
	String STRING_VERSION = "version";
	String STRING_PAY_TYPE_ALIPAY_CONTENT = "renew_pay_type_alipay_content";
	String STRING_PAY_PTICE_CONTENT = "renew_pay_price_content";
	/**
	 * This is the only ARRAY_ entry. Like every other value, it must match the declared name
	 * letter for letter, misspellings included, or no resource will match it.
	 */
	String ARRAY_RENEW_MOUTHS = "renew_mouths";

	/**
	 * ID_ values name views inside layouts. Several layouts can reuse one view name, so an ID_
	 * constant alone does not say which screen the view belongs to.
	 */
	String ID_TEXTVIEW = "textView";
	String ID_CONTENT = "content";
	String ID_IMAGE_VIEW = "image_view";
	String ID_NEGATIVEBUTTON = "negativeButton";
	String ID_POSITIVEBUTTON = "positiveButton";
	String ID_CHECK_BOX = "check_box";
	String ID_LIST_DIALOG_VIEW = "list_dialog_view";
	String ID_ITEM_NAME = "item_name";
	String ID_ITEM_QID = "item_qid";
	String ID_SURFACE_REMOTE = "surface_remote";
	String ID_SURFACE_LOCAL = "surface_local";
	String ID_RESPONSE_BTN = "responseBtn";
	String ID_REFUSE_BTN = "refuseBtn";
	String ID_ACCEPT_VIDEO_BUTTON = "accept_video_button";
	String ID_ACCEPT_AUDIO_BUTTON = "accept_audio_button";
	String ID_HANG_UP_BUTTON = "hangup_button";
	String ID_ICON = "icon";
	String ID_CALL_NAME = "callName";
	String ID_CALL_STATUS_TEXT = "callStatusText";
	String ID_CHRONOMETER = "chronometer";
	String ID_LOCAL_LAYOUT = "local_layout";
	String ID_VIDEO_ROOM_LAYOUT = "video_room_layout";
	String ID_BT_LAYOUT = "bt_layout";
	String ID_BT_SUBMIT_ORDER = "submit_order";
	String ID_WEBVIEW = "webView";
	/**
	 * Short generic names such as bt1, rb1 and tv1 are used as they stand. Which view each one
	 * refers to depends on the layout that declares it.
	 */
	String ID_BT1 = "bt1";
	String ID_BT2 = "bt2";
	String ID_BT_RENEW = "renew";
	String ID_RB1 = "rb1";
	String ID_RB2 = "rb2";
	String ID_RB3 = "rb3";
	String ID_TV1 = "tv1";
	String ID_TV2 = "tv2";
	String ID_TV3 = "tv3";
	String ID_TV4 = "tv4";
	String ID_TV5 = "tv5";
	String ID_RADIO_GROUP = "radiogroup";
	String ID_PAY_TYPE = "pay_type";
	String ID_PAY_TYPE_IMAGE = "pay_type_image";
	String ID_PAY_TYPE_CONTENT = "pay_type_content";
	String ID_BG_SURFACE_VIEW = "bg_suface_view";
	String ID_RELATIVE_SURFACE_VIEW = "relative_suface_view";
	/**
	 * ID_RELATIVE_NAME holds "name" while ID_RELATIVE_NAME_2 holds "relative_name". The constant
	 * names do not follow the values, so choose a constant by its value.
	 */
	String ID_RELATIVE_NAME = "name";

	String ID_RELATIVE_NAME_2 = "relative_name";
	String ID_RELATIVE_PHONE_NUMBER = "relative_phone_number";
	String ID_CHECKBOX = "checkBox";
	String ID_HUNGUPBTN = "hungupBtn";
	String ID_REQUEST_PHOTO = "requestPhoto";
	String ID_PHOTO = "photo";
	String ID_TIP_TV = "tip_tv";
	String ID_PROGRESS = "progressLayout";
	String ID_PROGRESSBAR = "progressBar";
	String ID_LOADING = "loading";
	String ID_FLOAT_ID = "float_id";
	String ID_TITLE = "title";
	String ID_MESSAGE = "message";
	String ID_MESSAGE_TEXTVIEW = "message_textview";
	String ID_MULTI_VIEW_GRID_VIEW = "multi_video_grid_view";
	String ID_MULTI_IMAGES = "multi_images";
	String ID_PROTOCOL_TEXTVIEW = "protocol_textview";
	String ID_ABOUT_US_TEXTVIEW = "about_us_textview";
	String ID_VERSION_TEXTVIEW = "version_textview";
	String ID_GRID_POPUP_MENU_VIEW = "grid_popup_menu_view";
	String ID_GRID_POPUP_MENU_TITLE = "grid_popup_menu_title";
	String ID_CALL_OUT_TIPS = "call_out_tips";
	String ID_GRID_POPUP_MENU_ITEM_IMAGE = "grid_popup_menu_item_image";
	String ID_GRID_POPUP_MENU_ITEM_TEXT = "grid_popup_menu_item_text";
	String ID_QR_CODE = "qr_code";
	String ID_GET_ACTIVATE_CODE_BUTTON = "get_activate_code_button";
	String ID_GET_COUNTRY_CODE_BUTTON = "get_country_code";
	String ID_OK_BUTTON = "ok_button";
	String ID_COUNTRY_CODE = "country_code";
	String ID_ACTIVITY_TITLE = "activity_title";
	String ID_AGREE_CHECKBOX = "agree_checkbox";
	String ID_ACTIVATE_CODE_EDITTEXT = "activate_code_edittext";
	String ID_PHONE_NUMBER_EDITTEXT = "phone_number_edittext";
	String ID_H_SCROLL_VIEW = "h_scroll_view";
	String ID_CATALOG = "catalog";
	String ID_GUIDE_PAGE_MANAGER = "guide_page_manager";
	String ID_GUIDE_PAGE = "guide_page";
	String ID_GUIDE_PAGE_INDICATOR = "guide_page_indicator";
	String ID_GUIDE_PAGE_BUTTON_0 = "guide_page_button_0";
	String ID_GUIDE_PAGE_BUTTON_1 = "guide_page_button_1";
	String ID_GUIDE_PAGE_BUTTON_2 = "guide_page_button_2";
	String ID_FLOATING_MESSAGE_TEXT = "floating_message_text";
	String ID_VIEW = "view";
	String ID_BACK = "back";
	String ID_TERMINAL_TYPE = "terminal_type";

	/**
	 * LAYOUT_ values carry an os_ prefix inside the text itself. That prefix is part of the
	 * resource name and must be kept when matching.
	 */
	String LAYOUT_STARTUP_ACTIVITY = "os_startup_activity";
	String LAYOUT_CALL_ACTIVITY = "os_call_activity";
	String LAYOUT_ALERTDIALOG_LAYOUT_DIY = "os_alert_dialog_layout_diy";
	String LAYOUT_ALERTDIALOG_LAYOUT2_DIY = "os_alert_dialog_layout2_diy";
	String LAYOUT_ALERTDIALOG_LAYOUT3_DIY = "os_alert_dialog_layout3_diy";

	String STRING_APP_NAME = "app_name";
	String STRING_AGREEMENT = "agreement";
	String STRING_RESURE_GRADE = "resure_grade";
	String STRING_RENEW = "renew";
	String STRING_VERSION_DOWNLOADING = "versiontitle_download";
	String STRING_MISSED_CALL = "missedcall";
	String STRING_NETOUTTIME = "netouttime";;
	/**
	 * The TCP server has a release and a test entry, as do the QR code servers further down. This
	 * mirrors the port pairs at the top, so each server setting has one name per environment.
	 */
	String STRING_TCPRELEASESERVER = "tcpReleaseServer";
	String STRING_TCPTESTSERVER = "tcpTestServer";

	String STRING_WAITING_CALL_SWITCH = "waiting_callswitch";
	String STRING_WAITING_RECEIVE = "waiting_receive";
	String STRING_TALKING = "talking";
	String STRING_VIP_TO_OPEN = "vip_to_open";
	/**
	 * RAW_ entries name raw resources, and many here differ only in a few characters after
	 * call_he_ or call_you_. A typo points at a different resource, or at none, with no compile
	 * error, since the value is just text.
	 */
	String RAW_CALL_OUT_RING = "call_out_ring";

	String RAW_CALL_OUT_SWITCH = "call_switch_to_somebody";
	String RAW_CALL_IN_RING = "in_call_music";
	String RAW_VALIDATE_USER_NOT_OPEN = "call_he_not_open";
	String RAW_VALIDATE_USER_NOT_RECHARGE = "call_he_out_of_service";
	String RAW_VALIDATE_OFFLINE = "call_he_not_online";
	String RAW_VALIDATE_NOT_IN_SERVICE = "call_service_not_in_time";
	String RAW_VALIDATE_NOT_ACCEPT = "call_he_not_accept";
	String RAW_VALIDATE_IN_CALL = "call_he_talking";
	/**
	 * The constant name says SLEF while the value says you. The lookup uses the value, so search
	 * by the value when tracing where this resource lives.
	 */
	String RAW_VALIDATE_USER_NOT_RECHARGE_SLEF = "call_you_out_of_service";
	String STRING_GUARDIAN_TIMEOUT = "guardian_timeout";
	String STRING_RELATIVE_INTIMACY = "relative_intimacy";
	String STRING_GRADE_FOR_SEVICE = "grade_for_service";
	String STRING_RELATIVE_VIEW = "relative_view";
	String STRING_MORE_ABOUTUS = "more_aboutus";

	String STRING_REFUSE_MSG = "refuse_msg";
	String STRING_TIP = "tip";
	String STRING_OK = "ok";
	String STRING_CANCEL = "cancel";
	/**
	 * Version suffix names come as a set: test, vip, free and hardware codec. Each is a separate
	 * string resource, so adding a suffix means adding both a new constant and a new resource.
	 */
	String STRING_VERSION_SUFFIX_TEST = "version_suffix_test";
	String STRING_VERSION_TEXT_VIP = "version_suffix_vip";
	String STRING_VERSION_TEXT_FREE = "version_suffix_free";
	String STRING_VERSION_HARDWARE_CODEC = "version_suffix_hardware_codec";

	String STRING_QRCODE_TEST_SERVER = "qrcodeTestServer";
	String STRING_QRCODE_RELEASE_SERVER = "qrcodeReleaseServer";

	/**
	 * BOOL_ marks boolean resources. BOOL_RELEASE and BOOL_DEBUG further down are two separate
	 * names, so nothing here ties one to being the negation of the other.
	 */
	String BOOL_VIDEO_SURVEILLANCE = "video_surveillance";
	String STRING_VERSION_CODE = "version_code";
	String STRING_VERSION_SILLENT_UPDATE = "version_sillent_update";
	String STRING_VERSION__INSTALL_ERROR = "silent_update_error";
	String STRING_VERSION__SILLENT_UPDATE_CHECK_TIME = "silent_update_check_time";

	String STRING_POWER_RESTART = "power_restart";
	String STRING_SETTING_8 = "setting_8";
	/**
	 * DIMEN_IMAGE_HEIGHT holds "multi_video_image", a dimension name that does not mention height.
	 * Use the value as it stands when looking up the declared dimension.
	 */
	String DIMEN_IMAGE_HEIGHT = "multi_video_image";

	String STRING_CALL_BY_PHONE = "call_by_phone";

	String LAYOUT_CHAT_ROOM_VIDEO_ACTIVITY = "os_chat_room_video_activity";
	String LAYOUT_RENEW_SUBMIT_ORDER_ACTIVITY = "os_renew_submit_order_activity";
	String STRING_SUBMIT_ORDERS = "renew_submit_orders";
	String LAYOUT_RENEW_ACTIVITY = "os_renew_activity";
	String LAYOUT_PAY_ORDER_ITEM = "os_renew_pay_order_item";

	String LAYOUT_RENEW_PAY_ORDER_ACTIVITY = "os_renew_pay_order_activity";
	String STRING_TOTAL_CONTENT = "renew_total_content";
	String STRING_SUBTOTAL_CONTENT = "renew_subtotal_content";
	String STRING_PAY_ON = "renew_pay_on";

	String LAYOUT_RELATIVE_INFO_ACITIVITY = "os_relative_info_activity";
	String STRING_TIME_JUST = "time_just";
	String STRING_TIME_DAY_AGO = "time_day_ago";
	String STRING_TIME_WEEK_AGO = "time_week_ago";
	String STRING_TIME_MONTH_AGO = "time_month_ago";

	String STRING_VERSIONSIZE = "versionsize";
	String STRING_VERSION_UPDATEMSG = "version_updatemsg";
	String STRING_GUARDIAN_SEVENDAY = "guardian_sevenday";
	String STRING_GUARDIAN_FIRSTTIME_GRADE = "guardian_firsttime_grade";

	String STRING_UPLOAD_SUCCESS = "log_uploadsuccess";
	String STRING_UPLOAD_ERROR = "log_uploaderror";
	String STRING_NETWORK_DISCONNECTED = "network_disconnected";
	String STRING_WAITING = "waiting_connection";
	String STRING_APP_EXCEPTION = "app_exception";
	String STRING_SEND_APP_EXCEPTION = "send_app_exception";

	String STYLE_GRID_POPUP_MENU_STYLE = "grid_popup_menu_style";
	/**
	 * STYLE_DIALOG is the only value here that starts with a capital letter. Resource names are
	 * case-sensitive, so "Dialog" and "dialog" would be different styles.
	 */
	String STYLE_DIALOG = "Dialog";
	String DIMEN_GRID_POPUP_MENU_WIDTH = "grid_popup_menu_width";
	String DIMEN_GRID_POPUP_MENU_ITEM_WIDTH = "grid_popup_menu_item_width";
	/**
	 * This value is a short code rather than a descriptive name. The constant name gives its use,
	 * and the value must match the dimension exactly as declared.
	 */
	String DIMEN_CUSTOM_DIALOG_CONTENT_EDITVIEW_TEXTSIZE = "ts_55";
	String LAYOUT_GRID_POPUP_MENU = "os_grid_popup_menu";
	String LAYOUT_GRID_POPUP_MENU_ITEM = "os_grid_popup_menu_item";
	String LAYOUT_MULTI_VIDEO_ACTIVITY = "os_multi_video_activity";
	String LAYOUT_MULTI_VIDEO_ACTIVITY_ITEM = "os_multi_video_activity_item";
	String LAYOUT_MORE_ABOUTUS_ACTIVITY = "os_more_aboutus_activity";
	String LAYOUT_TOAST_DIALOG = "os_toast_dialog";

	String LAYOUT_ALERT_DIALOG_LAYOUT_EDNABLE_MOBILE_DATA = "os_alert_dialog_layout_enable_mobile_data";
	String STRING_ENABLE_MOBILE_DATA = "enable_mobile_data";
	String BOOL_RELEASE = "release";
	String BOOL_DEBUG = "debug";
	String LAYOUT_ALERT_DIALOG_LAYOUT_GRADE_SERVICE = "os_alert_dialog_layout_grade_service";
	String DRAWABLE_SELECTOR_CHECKBOX2 = "selector_checkbox2";
	String DRAWABLE_APP_BACKGROUND = "app_background";

	String DRAWABLE_TERMINAL_TYPE_TV = "terminal_type_tv";
	String DRAWABLE_TERMINAL_TYPE_PHONE = "terminal_type_phone";
	String DRAWABLE_TERMINAL_TYPE_PC = "terminal_type_pc";

	String LAYOUT_WEBVIEW_ACTIVITY = "os_webview_activity";

	String DRAWABLE_BORDER_BACKGROUND = "os_border_background";
	String DRAWABLE_MENU_SERVICE_NURSE = "menu_service_nurse";
	String DRAWABLE_MENU_SERVICE_FAMILY = "menu_service_family";
	String DRAWABLE_MENU_SERVICE_LAWYER = "menu_service_lawyer";
	String DRAWABLE_MENU_SERVICE_MORE = "menu_service_more";
	String DRAWABLE_MENU_SERVICE_MARKET = "menu_service_market";
	String DRAWABLE_MENU_SERVICE_EAT = "menu_service_eat";

	String	DRAWABLE_GRIDVIEW_SELECTOR			= "os_gridview_selector";

	/**
	 * The prefix starts with a lower-case l, as does lAYOUT_ALERT_DIALOG_LAYOUT_BINDING_BOX
	 * further down. Callers must use that exact spelling, since Java identifiers are
	 * case-sensitive.
	 */
	String lAYOUT_FLOAT_LAYOUT = "os_float_layout";

	String STRING_DEFAULT_DATE_FORMAT = "default_date_format";
	String STRING_DEFAULT_DATE_TIME_FORMAT = "default_date_time_format";

	String STRING_SERVER = "login_server";
	String STRING_DEFAULT_TIME_FORMAT = "default_time_format";

	/**
	 * DRAWABLE_ICON and ID_ICON both hold "icon", and ID_BT_RENEW and STRING_RENEW both hold
	 * "renew". This works because each resource type has its own namespace, so the same text can
	 * name an image in one and a view in another.
	 */
	String DRAWABLE_ICON = "icon";
	String DRAWABLE_CALLING = "calling";
	String DRAWABLE_MISSED_CALL_IN = "call_type_in_missed";

	/**
	 * COLOR_TITLE repeats the text of ID_TITLE for the same reason: the color type keeps its own
	 * set of names apart from view ids.
	 */
	String COLOR_TITLE = "title";

	String STRING_TIME_TODAY = "time_today";
	String STRING_TIME_YESTERDAY = "time_yesterday";
	String STRING_TIME_HOUR = "time_hour";
	String STRING_PAY_ORDERS = "renew_pay_orders";
	String STRING_PAY_TYPE_ALIPAY = "renew_pay_type_alipay";
	String DRAWABLE_ALIPAY = "alipay";
	String STRING_PAY_FAIL = "renew_pay_fail";
	String STRING_PAY_SUCCESS = "renew_pay_success";
	String STRING_VIP_TO_OPEN_1 = "vip_to_open_1";
	String STRING_NOT_RECHARGE_1 = "not_recharge_1";
	String STRING_RENEW_USABLE_DAYS_CONTENT = "renew_usable_days_content";

	String LAYOUT_COUNTRY_CODE_LIST_ACTIVITY = "os_country_code_list_activity";

	String BOOL_HARDWARE_CODEC_ENABLE = "hardware_codec_enable";
	String LAYOUT_COUNTRY_CODE_LIST_ITEM = "os_country_code_list_item";
	String STRING_AGREE_BINDING_BOX = "agree_binding_box";
	String STRING_NOACTIVITYMODEL = "noactivitymodel";
	String COLOR_LIST_ITEM_CONTENT = "list_item_content";
	String COLOR_LIST_SELECT = "list_select";

	String STRING_ACTIVATE = "activate";
	String STRING_GET_ACTIVATE_CODE = "get_activate_code";
	String DRAWABLE_AVATAR_DEFAULT = "avatar_default";
	String LAYOUT_FLOATING_MESSAGE_WINDOW = "os_floating_message_window";
	String LAYOUT_ACTIVATE_ACTIVITY = "os_activate_activity";

	String STRING_MODIFY_RELATIVE_NAME = "modify_relative_name";
	String STRING_GET_BY_CALL_TIP_1 = "get_by_call_tip_1";
	String STRING_GET_BY_CALL_TIP_2 = "get_by_call_tip_2";
	String STRING_CONFIRM_TO_HANGUP = "confirm_to_hangup";

	String DRAWABLE_AVATAR_SERVICE = "avatar_service";
	String DRAWABLE_AVATAR_SERVICE_DOCTOR = "avater_service_doctor_default";
	String DRAWABLE_AVATAR_SERVICE_MORE = "avatar_service_more";
	String DRAWABLE_AVATAR_CONTACT = "avatar_contact";
	String STRING_RENEW_PRICE_CONTENT = "renew_price_content";
	String STRING_SERVICE_SHENG = "service_company_sheng";
	String STRING_SERVICE_DIQU = "service_company_diqu";
	String STRING_SERVICE_COMPANY_NAME = "service_company_name";
	String STRING_SERVICE_MORE = "service_more";

	String DRAWABLE_AVATAR_KEFU = "avatar_kefu";

	String lAYOUT_ALERT_DIALOG_LAYOUT_BINDING_BOX = "os_alert_dialog_layout_binding_box";
	String STRING_SELECT_FIRST = "more_bindingbox_no";
	String STRING_ACTION = "action";
	String STRING_AUTOUPDATE = "autoupdate";
	String INTEGER_TOAST_Y_OFFSET = "toast_y_offset";

	String DRAWABLE_ICON_MENU_SERVICE_LAWYER = "menu_image_service_lawyer";
	String DRAWABLE_ICON_MENU_SERVICE_FAMILY = "menu_image_service_family";
	String DRAWABLE_ICON_MENU_SERVICE_NURSE = "menu_image_service_nurse";
	String DRAWABLE_ICON_MENU_SERVICE_MORE = "menu_image_service_more";

	String LAYOUT_LIST_DIALOG_LIST_ITEM = "os_list_dialog_list_item";
	String LAYOUT_LIST_DIALOG_SINGLE_CHOICE_ITEM = "os_list_dialog_single_choice_item";
	String LAYOUT_LIST_DIALOG = "os_list_dialog";

	String LAYOUT_VERSION_DOWNLOAD_DIALOG = "os_version_download_dialog";
	String LAYOUT_VERSION_UPDATE_DIALOG = "os_version_update_dialog";

	/**
	 * Relative time labels are split between this block and an earlier one (time_just,
	 * time_day_ago, time_today and others). They are all separate string names, and nothing here
	 * enforces a shared structure among them.
	 */
	String STRING_TIME_HOUR_AGO = "time_hour_ago";
	String STRING_TIME_MINUTE = "time_minute";
	String STRING_TIME_MINUTE_AGO = "time_minute_ago";
	String STRING_TIME_SECOND = "time_second";
	String STRING_TIME_SECOND_AGO = "time_second_ago";
	String STRING_DISCOUNT_CONTENT = "renew_discount_content";
	String STRING_SWITCH_TV = "somebody_switch_to_tv";
	/**
	 * The two camera-failure entries differ in value only by the _relative ending. Their constant
	 * names differ by a single misspelling, so check which one a caller refers to.
	 */
	String STRING_CAMERA_OPEN_FAILED = "camera_open_failed";
	String STRING_CAMRE_OPEN_FAILED = "camera_open_failed_relative";

	String STRING_AGREE_IMPORT_RELATIVE = "agree_import_relative";
	String STRING_LONG_TERM_BINDING = "long_term_binding";
	String STRING_TERMPORARY_BINDING = "temporary_binding";

	String STRING_PLEASE_INPUT_ACTIVATE_CODE = "please_input_activate_code";
	String STRING_LOGIN_TIMEOUT_AND_CHECK_NETWORK = "login_timeout_and_check_network";
	String STRING_BINDING_ERROR_NUMBER_SELF = "binding_error_number_yourself";
	String STRING_BINDING_ERROR_NUMBER_FORMAT = "binding_error_number_format";
	String LAYOUT_GUIDE_MANAGER_ACTIVITY = "os_guide_manager_activity";
	String LAYOUT_GUIDE_PAGE = "os_guide_page";
	String DRAWABLE_GUIDE_PAGE_0 = "guide_page_0";
	String DRAWABLE_GUIDE_PAGE_1 = "guide_page_1";
	String DRAWABLE_GUIDE_PAGE_2 = "guide_page_2";
	String STRING_CONFIRM_TO_ADD_TO_RELATIVE_BOOK = "confirm_to_add_to_relative_book";
	String STRING_GET_ACTIVATE_CODE_BY_CALL = "get_activate_code_by_call";
	String LAYOUT_ALERT_DIALOG_LAYOUT_GUARDIAN_GRADE = "os_alert_dialog_layout_guardian_grade";

	String BOOL_VERSION_SYSTEM = "version_system";

	/**
	 * This constant has no type prefix, so the code does not state its resource type. Go by
	 * whichever resource declares this name.
	 */
	String EXIT_APP_WHEN_INACTIVE = "exit_app_when_inactive";

	/** String resources read by id. */
	final class Strings {
		/**
		 * Unlike the String names above, this holds the numeric id taken from the generated R
		 * class of the com.pelverel.nvideo.tv package. It can be passed straight to Android calls
		 * that expect a string resource id, with no name lookup, and if that resource is removed
		 * the reference fails to compile.
		 */
		public static final int login_other_devices = com.pelverel.nvideo.tv.R.string.login_other_devices;

		/**
		 * The private constructor keeps Strings from being instantiated, so the class serves only
		 * as a holder for its static field.
		 */
		private Strings() {
		}
	}
}
