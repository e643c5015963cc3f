/*
 * Holds process-wide session state in static fields that every caller shares, with no locking.
 * Most fields have a getter and setter. reset returns the listed fields to their start values
 * (null, 0, false, or an empty name) between sessions. The call record detail is created lazily on
 * read, so its getter does not hand out null.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于保存NVideo应用运行时产生的一些数据
 */
public final class AppRunningInfo {
	/** The user's last register date as the server sent it; null when unknown. */
	public static String USER_LAST_REGISTER_DATE;
	private static boolean toTabHost = false;
	
	/** NVideo 中使用的亲情账号的qid **/
	public static String ACCOUNT_RELATIVE_QID = null;
	/** 对应亲情账号qid的NV账户ID **/
	public static String ACCOUNT_RELATIVE_ID = null;
	/** 神视达关联的亲情账号qid **/
	public static String ACCOUNT_BINDING_TV_QID=null;
	/** 关联旧的亲情qid **/
	public static String ACCOUNT_TV_RELATIVE_QID=null;
	/** NV上除了亲情email，QQ，微信下，其他统一标识是姓名 **/
	public static String ACCOUNT_RELATIVE_NAME = "";
	/** 神视达 跟亲友类型映射标识 */
	public static String GUARDIAN_SERVICE_FLAG=null; 
	/** TV中菜单信息 */
	public static List<HashMap<String,Object>> menuInfo = null;
	
	// ----------------------------请求的视频监控设备，当前的关联账号信息--------------------	
		private static boolean isVideoSurveillance=false;
		/**
		 * Starts at -1 until a caller stores a volume. reset leaves this field unchanged, and also
		 * USER_LAST_REGISTER_DATE and videoAction.
		 */
		public static int mVideoVolume = -1;
		public static boolean getToTabHost(){
			return toTabHost;
		}
		public static void setToTabHost(boolean toTabHost) {
			AppRunningInfo.toTabHost = toTabHost;
		}
		//视频质量对象Id
		private static long videoQualityId = 0;
		public static long getVideoQualityId() {
			return videoQualityId;
		}
		public static void setVideoQualityId(long videoQualityId) {
			AppRunningInfo.videoQualityId = videoQualityId;
		}

		private static CallRecordDetail callRecordDetail = null;

		public static CallRecordDetail getCallRecordDetail() {
			// An empty record is created on first access. After reset or after setting null, the
			// next read therefore yields a fresh object instead of null.
			if (callRecordDetail == null){
				callRecordDetail = new CallRecordDetail();
			}
			return callRecordDetail;
		}
		public static void setCallRecordDetail(CallRecordDetail callRecordDetail ) {
			AppRunningInfo.callRecordDetail = callRecordDetail;
		}
		
	private static ServerMessage callServerMessage;
	
	public static ServerMessage getCallServerMessage(){
		return callServerMessage;
	}
	
	public static void setCallServerMessage(ServerMessage callServerMessageTemp){
		callServerMessage = callServerMessageTemp;
	}
	
	public static Map<String, Object> videoAction;
	
	private static RelativeInfo relativeInfo = null;
	public static RelativeInfo getRelativeInfo(){	
		return relativeInfo;
	}
	public static void setRelativeInfo(RelativeInfo mRelativeInfo){
		relativeInfo = mRelativeInfo;
	}

	/**
	 * Public and written directly by callers, since no setter exists; reset puts it back to 0.
	 */
	public static int roomId;
	public static int getRoomId() {
		return roomId;
	}

	private static String serverNo;
	public static String getServerNo() {
		return serverNo;
	}
	public static void setServerNo(String serverNo) {
		AppRunningInfo.serverNo = serverNo;
	}
	
	public static boolean isVideoSurveillance() {
		return isVideoSurveillance;
	}
	public static void setVideoSurveillance(boolean isVideoSurveillance) {
		AppRunningInfo.isVideoSurveillance = isVideoSurveillance;
	}
	

	/**
	 * Typed as Object, so callers must cast it to whatever type they stored.
	 */
	private static Object timeStamp = null;
	public static Object getTimeStamp() {
		return timeStamp;
	}
	public static void setTimeStamp(Object timeStamp) {
		AppRunningInfo.timeStamp = timeStamp;
	}

	/**
	 * 重置默认值
	 */
	public static void reset() {
        // ACCOUNT_RELATIVE_NAME goes back to an empty string rather than null, matching its
        // initializer, while the other account fields return to null.
        relativeInfo = null;
        roomId = 0;
		serverNo = null;
		timeStamp = null;
        callRecordDetail = null;
        videoQualityId =0;
        toTabHost = false;
        isVideoSurveillance = false;
        ACCOUNT_RELATIVE_QID = null;
        ACCOUNT_RELATIVE_ID = null;
        ACCOUNT_TV_RELATIVE_QID=null;
        ACCOUNT_BINDING_TV_QID=null;
        ACCOUNT_RELATIVE_NAME = "";
        GUARDIAN_SERVICE_FLAG=null;
        menuInfo = null;
        callServerMessage = null;
	}

}
