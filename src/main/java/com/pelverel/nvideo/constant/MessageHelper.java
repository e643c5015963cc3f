/*
 * Holds integer codes in four groups: VALIDATE_ results, STATE_ flags, TYPE_ flags and METHOD_
 * message types. The class has no state or behaviour. Because every member is a compile-time int
 * constant, classes that use them copy the numbers in when they are compiled, so changing a value
 * here also requires rebuilding those classes. METHOD_ values are declared out of numeric order
 * and mix decimal with hex literals, but no two METHOD_ constants share a value. Across groups the
 * numbers overlap, so an int alone does not tell which group it belongs to.
 */
package com.pelverel.nvideo.constant;

/**
 * All members are static, so nothing here needs an instance, even though the class is not final
 * and keeps the default public constructor.
 */
public class MessageHelper {
	/**
	 * VALIDATE RETURN CODE.
	 */
	public static final int VALIDATE_OK = 0;

	/**
	 * VALIDATE_ codes run without gaps from 0 up to 13, so the next free code in this group is 14.
	 */
	public static final int VALIDATE_OFFLINE = 1;

	public static final int VALIDATE_NO_ROOM = 2;

	public static final int VALIDATE_BLACK_TABLE = 3;

	public static final int VALIDATE_IN_CALL = 4;

	public static final int VALIDATE_USER_NOT_REGISTER = 5;

	public static final int VALIDATE_USER_NOT_RECHARGE = 6;

	public static final int VALIDATE_USER_NOT_ALLOWED = 7;

	public static final int VALIDATE_USER_NOT_ACTIVE = 8;

	public static final int VALIDATE_USER_NOT_RECHARGE_SLEF = 9;

	public static final int VALIDATE_USER_NOT_ALLOWED_SELF = 10;

	public static final int VALIDATE_BOX_IN_CALL = 11;

	public static final int VALIDATE_CALLER_WAS_DELETED = 12;

	public static final int VALIDATE_MYSELF_NOT_ACTIVE = 13;
	/**
	 * operation type
	 */
	public static final int STATE_FAIL = 0;

	/**
	 * STATE_FAIL and STATE_SUCCESS are 0 and 1, the same numbers as TYPE_FALSE and TYPE_TRUE, so a
	 * value from one pair compares equal to its counterpart in the other.
	 */
	public static final int STATE_SUCCESS = 1;

	/**
	 * TYPE_ values are not contiguous: they are 0, 1, 2, 3 and 6, and nothing in this group uses 4
	 * or 5.
	 */
	public static final int TYPE_CDKEY_OUTTIME = 3;

	public static final int TYPE_CDKEY_SOON_OUTTIME = 6;

	/**
	 * TYPE_NONE (2) sits between TYPE_TRUE (1) and TYPE_CDKEY_OUTTIME (3), even though it is
	 * declared after both CDKEY entries.
	 */
	public static final int TYPE_NONE = 2;

	public static final int TYPE_TRUE = 1;

	public static final int TYPE_FALSE = 0;

	/**
	 * Message type
	 */
	/**
	 * 无效状态保持在线消息
	 */
	public static final int METHOD_MESSAGE_KEEP_ONLINE = -1;

	/**
	 * 用户手机号，密码，登录注册请求及响应
	 */
	public static final int METHOD_USER_LOGIN_SYSTEM_MOBILE = 0;

	/**
	 * Together with 0 for the mobile login this is 1, and the next METHOD_ value in numeric order
	 * is 3, so 2 is unused by METHOD_ constants.
	 */
	public static final int METHOD_USER_OUT_SYSTEM = 1;
	/**
	 * 用户设备号，密码，登录注册请求及响应
	 */
	public static final int METHOD_USER_LOGIN_SYSTEM_DEVICE = 8;
	/**
	 * 用户设备号，密码，注册请求及响应
	 */
	public static final int METHOD_USER_RIGISTER = 9;
	/**
	 * 获取某用户详细信息
	 */
	public static final int METHOD_USER_GET_USER_DATA = 23;
	/**
	 * 获取拨号或是调度的数字
	 */
	public static final int METHOD_USER_MOBILE_INTERFACE = 25;
	/**
	 * 更新用户信息 包括 :参数头像，参数1：手机验证
	 */
	public static final int METHOD_USER_MODIFY_USERINFO = 88;
	/**
	 * 用户设备绑定 包括: 手机号和设备号
	 */
	public static final int METHOD_USER_BINDING_BOX_REQUEST = 94;

	/**
	 * 用户设备绑定反馈 位包括 ：手机号，设备号，STATE_FAIL：0或STATE_SUCCESS：1
	 */
	public static final int METHOD_USER_BINDING_BOX_RESPONSE = 95;

	/**
	 * 用户设备绑定列表 包括 :设备号 绑定时间，是否能删除
	 */

	public static final int METHOD_USER_BINDING_DEVICE_LIST = 96;
	/**
	 * 用户设备操作，字段包括 设备号，设备所属手机号及操作结果，操作类型从客户端加入只需加数据即可，例如，
	 * 客户端请求解绑设备，就在服务端返回给客户端消息，该消息的设备号，手机号，操作类型，操作结果。 客户端分析后，执行操作。
	 */
	public static final int METHOD_USER_BINDING_DEVICE_OPERATE = 97;

	/**
	 * TV在检测到绑定在线手机绑定后的确认
	 */
	public static final int METHOD_USER_BINDING_BOX_WAITING_VERIFY = 101;
	/**
	 * TV检测到通讯录已经改变
	 */
	public static final int METHOD_RELATIVE_BOOK_CHANGED = 103;
	/**
	 * TV刷新通讯录成功
	 */
	public static final int METHOD_RELATIVE_BOOK_REFRESH_OK = 104;
	/**
	 * TV上解绑设备完毕
	 */
	public static final int METHOD_UNBINDING_DEVICE_SUCCESS = 106;
	/**
	 * 提示在线手机导入亲友到TV
	 */
	public static final int METHOD_IMPORT_RELATIVES_TO_TV = 107;
	/**
	 * 在线手机要求导入亲友到TV
	 */
	public static final int METHOD_IMPORT_RELATIVES_TO_TV_ONLINE_REQUEST = 108;

	/**
	 * 要求确认亲友导入到电视
	 */
	public static final int METHOD_IMPORT_RELATIVES_TO_TV_REQUEST = 109;
	/**
	 * 导入亲友到TV的响应
	 */
	public static final int METHOD_IMPORT_RELATIVES_TO_TV_RESPONSE = 110;
	/**
	 * tv收到导入亲友的命令，等待导入成功
	 */
	public static final int METHOD_IMPORT_RELATIVES_TO_TV_WAITING_TV_RESPONSE = 111;
	/**
	 * 录制申请
	 */
	public static final int METHOD_TRANSCRIBE_APPLOCATION = 113;
	/**
	 * 录制成功
	 */
	public static final int METHOD_TRANSCRIBE_SUCCESS = 114;
	/**
	 * 向对方发送录制视频请求
	 */
	public static final int METHOD_TRANSCRIBE_VIDEO_REQUEST_TO_OTHER = 115;

	/**
	 * 客户端检测版本或下载最新版本
	 */
	public static final int METHOD_CLIENT_CHECK_VERSION = 19;
	/**
	 * 用户注册后根据客户端类型状态获取指定CDKEY
	 */
	public static final int METHOD_GET_CDKEY = 20;

	/**
	 * 用户注册成功成功，获取用户资料，版本信息及CDKEY
	 */
	public static final int METHOD_USER_LOGIN_SYSTEM_DEVICDE_AND_CHECK_VERSION = 21;
	/**
	 * 取得社区的相关信息：价格
	 */
	public static final int METHOD_USER_GET_COMMUNITY_SERVICE = 22;

	/**
	 * 远程编辑亲情联系人
	 */
	public static final int METHOD_RELATIVE_EDIT = 56;

	/**
	 * 用户反馈BUG信息
	 */
	public static final int METHOD_USER_BUG_REPORT = 62;
	/**
	 * 用户反馈呼叫忙
	 */
	public static final int METHOD_USER_CALL_BUSY = 63;
	/**
	 * socket获取手机验证码
	 */
	public static final int METHOD_RELATIVE_VALIDATE_PHONE = 64;
	/**
	 * 手机和TV要求关闭双向视频
	 */
	public static final int METHOD_USER_CALL_SHUTDOWN_BOTHVIDEO = 65;
	/**
	 * 手机和TV发送注册短信
	 */
	public static final int METHOD_USER_REGISTER_FORM_SENDMESSAGE = 67;
	/**
	 * 手机和TV检测首次登陆
	 */
	public static final int METHOD_USER_FIRST_LOGIN = 68;
	/**
	 * 手机和TV要求开启双向视频
	 */
	public static final int METHOD_USER_CALL_OPEN_BOTHVIDEO = 69;
	/**
	 * 保存用户的邀请列表(新增加一个亲友，同时邀请好友安装包，如果加的是TV或手机中的亲友已安装了指包重发送短信)
	 */
	public static final int METHOD_USER_INVITE_FRIENDS = 70;
	/**
	 * 新增亲友监护人
	 */
	public static final int METHOD_USER_ADD_GUARDIAN = 72;
	/**
	 * 删除亲友监护人
	 */
	public static final int METHOD_USER_DEL_GUARDIAN = 73;
	/**
	 * 获取亲友监护人
	 */
	public static final int METHOD_USER_LIST_GUARDIAN = 74;
	/**
	 * 获取亲友候选人
	 */
	public static final int METHOD_USER_LIST_CANDIDATE = 75;
	/**
	 * 请求对方修改视频质量（由手机发出）
	 */
	public static final int METHOD_REQUEST_OF_CHANGE_REMOTE_VIDEO_PARAM = 76;
	/**
	 * 对方收到修改视频质量的请求（由对方手机收到）
	 */
	public static final int METHOD_REQUEST_OF_CHANGE_VIDEO_PARAM_FROM_REMOTE = 77;
	/**
	 * 用户切换摄像头
	 */
	public static final int METHOD_USER_CALL_SWITCH_CAMERA = 48;
	/**
	 * 通话视频参数列表
	 */
	public static final int METHOD_USER_CALL_VIDEO_PARAM_LIST = 61;

	/**
	 * 呼叫请求
	 */
	public static final int METHOD_CALL_REQUEST = 3;
	/**
	 * 呼叫反馈
	 */
	public static final int METHOD_CALL_RESPONSE = 4;

	/**
	 * 呼叫挂机
	 */
	public static final int METHOD_CALL_HANGUP = 6;

	/**
	 * 发送挂机请求
	 */
	public static final int METHOD_USER_CALL_SHUTDOWNVIDEO = 46;
	/**
	 * 呼叫切屏请求
	 */
	public static final int METHOD_CALL_SWITCH_REQUEST = 5;

	/**
	 * 接收切屏的命令
	 */
	public static final int METHOD_CALL_SWITCH_RESPONSE = 15;

	/**
	 * 直接回复切屏命令
	 */
	public static final int METHOD_CALL_SWITCH_DETERMINE_REQUEST = 16;

	/**
	 * This closes a consecutive run of 15, 16 and 17. Neither 18 nor 10 and 11 is used by any
	 * METHOD_ constant, so those numbers are free.
	 */
	public static final int METHOD_CALL_SWITCH_DETERMINE_RESPONSE = 17;

	/**
	 * 呼叫验证
	 * */
	public static final int METHOD_CALL_USER_VALIDATE = 7;
	/**
	 * 绑定盒子
	 */
	public static final int METHOD_USER_BINDING_BOX = 24;
	/**
	 * 绑定盒子的在线请求
	 */
	public static final int METHOD_USER_BINDING_BOX_ONLINE_REQUEST = 99;
	/**
	 * 客户端服务端请求登录成功
	 */
	public static final int METHOD_CALL_LOGIN_SUCCESS = 27;

	/**
	 * 服务器登录超时，重新发送
	 */
	public static final int METHOD_CALL_LOGIN_TIMEOUT = 28;
	/**
	 * 新增亲友成功
	 */
	public static final int METHOD_RELATIVE_ADD = 12;
	/**
	 * 删除亲友成功
	 */
	public static final int METHOD_RELATIVE_DEL = 13;

	/**
	 * 在呼叫过程中，遇到被呼叫人不在线或挂机，局端发出该消息提示对方，消息中肯能携带原因，通话结束
	 */
	public static final int METHOD_CALL_END = 14;

	/**
	 * 查询通讯录页面中的号码，是否存在平台用户
	 */
	public static final int METHOD_CHECK_CONTACT_BOOK = 102;

	/**
	 * 查询指定用户的相关服务列表
	 */
	public static final int METHOD_GET_ALL_COMPMAY_SERVICE_BY_TYPE = 161;
	/**
	 * 获取指定用户的所有关联监护人的服务
	 */
	public static final int METHOD_GET_ADDED_COMPMAY_SERVICE_BY_TYPE = 160;

	/**
	 * 呼叫语音模式
	 */
	public static final int METHOD_CALL_AUDIO_RESPONSE = 0x5a;
	/**
	 * 用户电视操作和老人评价
	 */
	public static final int METHOD_ELDER_EVALUATE_REQUEST = 0x5b;
	/**
	 * 老人端评价完成提示电视端
	 */
	public static final int METHOD_ELDER_EVALUATE_RESPONSE = 0x5c;

	/**
	 * 自动登陆
	 */
	public static final int METHOD_USER_AUTO_LOGIN = 0x77;
	/**
	 * 多方通话请求
	 */
	public static final int METHOD_MULTI_CALL_REQUEST = 0x78;
	/**
	 * 创建多方通话房间
	 */
	public static final int METHOD_MULTI_CALL_JOIN_ROOM = 0x79;
	/**
	 * 从多方通话房间中踢出
	 */

	public static final int METHOD_MULTI_CALL_KICK_OFF_FROM_ROOM = 0x7a;
	/**
	 * 多方通话请求或开启
	 */
	public static final int METHOD_MULTI_CALL_START_TALK = 0x7b;
	/**
	 * 用户多方挂机/客户端多方通话结束
	 */
	public static final int METHOD_MULTI_CALL_END_TALK = 0x7c;
	/**
	 * 用户监护服务开启请求
	 */
	public static final int METHOD_OPEN_GUARDIAN_SERVICE = 0x80;
	/**
	 * 获取用户已开通的家庭保和关注服务，如果是普通用户，返回家庭保和关注默认服务
	 */
	public static final int METHOD_GUARDIAN_SERVICE_FRIST_USE = 0x7f;
	/**
	 * 监护服务评价
	 */
	public static final int METHOD_GUARDIAN_SERVICE_EVALUATE = 0x7e;
	/**
	 * 构建公司service服务和监护人组织框架
	 */
	public static final int METHOD_LOAD_COMPANY_ORGANIZATION = 0x7d;
	/**
	 * 请求取消服务
	 */
	public static final int METHOD_USER_CANCEL_RENEWALS_REQUEST = 0x84;
	/**
	 * 续费请求
	 */
	public static final int METHOD_USER_RENEWALS_REQUEST = 0x83;
	/**
	 * 获取续费详情
	 */
	public static final int METHOD_USER_RENEWALS_GET_DETAILS = 0x86;
	/**
	 * 用户电视社区中续费成功提示被监护人续费成功
	 */
	public static final int METHOD_USER_RENEWALS_SUCCESS = 0x85;
	/**
	 * 获取续费折扣
	 */
	public static final int METHOD_USER_RENEWALS_GET_DISCOUNT = 0x8b;
	/**
	 * 修改联系人亲密度
	 */
	public static final int METHOD_USER_CONCACT_CHANGE_INTIMACY = 0x8c;
	/**
	 * 自动切换到TV请求
	 */
	public static final int METHOD_AUTO_SWITCH_TO_TV_REQUEST = 0x87;
	/**
	 * 查询IP地址请求
	 */
	public static final int METHOD_QUERY_FOR_IP_ADDRESS_REQUEST = 0x88;
	/**
	 * 查询IP地址响应
	 */
	public static final int METHOD_QUERY_FOR_IP_ADDRESS_RESPONSE = 0x89;
	/**
	 * 发送用于连接的IP地址
	 */
	public static final int METHOD_SEND_IP_ADDRESS_TO_CONNECT = 0x8a;
	/**
	 * 获取公司服务类型
	 */
	public static final int METHOD_GET_COMPANY_SERVICE_TYPE = 0x9e;
	/**
	 * 添加公司服务
	 */
	public static final int METHOD_ADD_COMPANY_SERVICE = 0x9f;

	/**
	 * 购买公司服务
	 */
	public static final int METHOD_BUY_COMPANY_SERVICE = 0xa4;

	/**
	 * 接收用户自定义服务，返回默认服务
	 */
	public static final int METHOD_USER_DEFINE_COMPANY_SERVICE = 0x98;
	/**
	 * 接收用户常用服务，返回相关详细信息
	 */
	public static final int METHOD_USER_COMMON_COMPANY_SERVICE = 0x99;
	/**
	 * 设置常用服务
	 */
	public static final int METHOD_USER_SET_COMMON_COMPANY_SERVICE = 0x9a;
	/**
	 * 获取服务的详细信息
	 */
	public static final int METHOD_GET_COMPMAY_SERVICE_DETAIL = 0xa3;

	/**
	 * 0xa5 is 165. Together with 0xa3 (163), 0xa4 (164) and 0xa6 (166) it forms the top of the
	 * METHOD_ range, above 0xa1 (161); 162 is unused.
	 */
	public static final int METHOD_LIST_OF_COUNTRY_CODE = 0xa5;

	/**
	 * At 0xa6, which is 166, this is the largest METHOD_ value, and METHOD_MESSAGE_KEEP_ONLINE at
	 * -1 is the smallest. METHOD_ values therefore span -1 to 166, with gaps such as 2, 18 and
	 * 162.
	 */
	public static final int METHOD_QRCODE_LOGIN = 0xa6;

	/**
	 * 用户未接来电请求及响应
	 * */
	public static final int METHOD_NOTIFY_USER_MISSED_CALL = 0x96;

	/**
	 * 检测用户摄像头是否被拔
	 * */
	public static final int METHOD_CHECK_USER_CAMERA_IS_WORKING = 0x97;

	/**
	 * 清除本地数据库请求
	 */
	public static final int METHOD_CLEAR_LOCAL_DATABASE_REQUEST = 0x94;
	/**
	 * 申请会议__获取会议状态房间
	 */
	public static final int METHOD_MEETING_CALL_JOIN_ROOM = 0x8e;
	/**
	 * 开启会议房间
	 */
	public static final int METHOD_MEETING_CALL_OPEN_ROOM = 0x8f;
	/**
	 * 已经存在的会议__请求加入会议
	 */
	public static final int METHOD_MEETING_CALL_REQUEST = 0x8d;
	/**
	 * 如果存在__申请加入会议问询，通知开会老人加入
	 */
	public static final int METHOD_MEETING_CALL_RESPONSE = 0x90;
	/**
	 * 开会老人发信息要求切换电视
	 */
	public static final int METHOD_MEETING_CALL_SWITCH_REQUEST = 0x91;
	/**
	 * 被监护老人收到屏幕切换请求
	 */
	public static final int METHOD_MEETING_CALL_SWITCH_RESPONSE = 0x92;
	/**
	 * 被监护老人点击确定之后发送信息给老人
	 */
	public static final int METHOD_MEETING_CALL_TV_ENTER_ROOM_OPERATE = 0x93;
	/**
	 * 音视频操作通知
	 */
	public static final int METHOD_NOTICE_OF_VIDEO_AND_AUDIO_OPERATION = 0x9b;
}
