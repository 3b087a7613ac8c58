/*
 * Holds the string keys and numeric codes that other classes share, grouped by name prefixes such
 * as SP_, UMENG_, WATCHMAP_ and TBIT_, together with folder paths built under external storage.
 * The class has no instance state; every member is a static constant except getErrorInfo. That
 * method turns an error code string into display text. It looks for a string resource named error_
 * followed by the code, and when none matches it falls back to a generic message with the code
 * appended.
 */
package com.norrerix.child_watch;

import android.content.res.Resources;
import android.os.Environment;

import java.lang.reflect.Field;

public class SBProtocol {
	
    public static final String SP_SUPPORT_P2PVOICE = "sp_supportP2PVOICE";//是否支持一对一语音通话
    public static final String SP_SUPPORT_FRIEND = "sp_supportFriend";	//是否支持好友
    public static final String SP_SUPPORT_GROUP = "sp_supportGroup"; //是否支持组对
    public static final String SP_SUPPORT_WIFI = "sp_supportWIFI"; //是否支持WIFI打点
    public static final String SP_SUPPORT_V_1_3_6 = "sp_support1.3.6"; //是否支持1.3.6
    public static final String SP_AUTOLOGIN = "sp_autoLogin";//自动登录
    public static final String SP_CURWATCH = "sp_current_watchId";
    public static final String SP_MAP_TYPE = "MAP_TYPE_Globle";
    public static final String SP_SHOW_PHOTOALBUM = "isFirst";
    public static final String SP_EDITION = "sp_edition_";//记录该帐号不再提示展示新功能的版本信息
	public static final String ICON_LAST_UPDATE_TIME = "icon_lastUpdateTime";
    public static final String SP_TIP_VOICE = "sp_tipVoice";
	
    public static final String UMENG_ONLINE_COSTOMER = "umeng_onlineCostomer";
	public static final String UMENG_CHANGE_ICON = "umeng_changeIcon";
	public static final String UMENG_CALLMODE_SWITCHER = "umeng_call_mode_switcher";
	public static final String UMENG_MONITOR_SWITCHER = "umeng_monitor_switcher";
	public static final String UMENG_FACTORYMODE = "umeng_factoryMode";
	public static final String UMENG_SET_LANGUAGE = "umeng_setLanguage";
	public static final String UMENG_MONITOR_CALL = "umeng_monitor_call";
	public static final String UMENG_CALL_BUTTON_MAPPAGE = "umeng_callButton";
	public static final String UMENG_VOLUME = "umeng_volume";
	public static final String UMENG_GET_POSITION = "umeng_getPosition";
	public static final String UMENG_TONE = "umeng_tone";
	public static final String UMENG_SHUTDOWN = "umeng_shutdown";
	public static final String UMENG_REPEAT = "umeng_repeat";
	public static final String UMENG_UPDATE = "umeng_update";
	public static final String UMENG_RECORD = "umeng_record";
	public static final String UMENG_HOTLINE = "umeng_hotline";
	public static final String UMENG_INTRODUCTION = "umeng_introduction";
	public static final String UMENG_TERM_OF_SERVICE = "umeng_TermOfService";
	public static final String UMENG_BBS = "umeng_bbs";
	public static final String UMENG_OFFLINE_MESSAGE = "umeng_offlineMessage";
	
	public static final String UMENG_WATCH_NICKNAME = "umeng_watchNickname";

	public static final String UMENG_WAKEUP_WATCH = "umeng_wakeupWatch";
	public static final String UMENG_SWITCH_SATTLITE = "umeng_switchSatlite";
	public static final String UMENG_SHARE_MAP = "umeng_shareMap";
	public static final String UMENG_OFFLINE_MAP = "umeng_offlineMap";
	public static final String UMENG_SWITCHMAP = "umeng_switchMap";
	public static final String UMENG_MY_NICKNAME = "umeng_myNickname";

	public static final String UMENG_STRANGER = "umeng_stranger";
	public static final String UMENG_TOGETHER_MODE = "umeng_togetherMode";
	public static final String UMENG_DIRECTION = "umeng_direcion";
	public static final String UMENG_LONGCLICK_SWITCHMODE = "umeng_longclickSwitchmode";
	
	public static final String WATCH_BIND = "watch_bind";
	public static final String SP_WORK_MODE = "tbit.workmode";
	/**
	 * These status codes are boxed Integer objects, so compare them with equals; == on two Integer
	 * references compares identity, not value.
	 */
	public static final Integer CON_FAIL = -1;
	public static final Integer OK = 1;
	public static final Integer FAIL = 0;
	/**
	 * MAP_BAIDU and MAP_GAODE hold the same numbers as FAIL and OK (0 and 1). A bare int therefore
	 * cannot show which group of constants it came from; only the context of its use tells them
	 * apart.
	 */
	public static final Integer MAP_BAIDU = 0;
	public static final Integer MAP_GAODE = 1;
	public static final String WATCHMAP_BOUND = "WatchMap_Bound";
	public static final String WATCHMAP_NO_SIM = "WatchMap_SimNo";
	public static final String WATCHMAP_NO_MACHINE = "WatchMap_MachineNo";
	public static final String WATCHMAP_CALLMODE = "WatchMap_CallMode";
	public static final String WATCHMAP_ONLINE = "WatchMap_Online";
	
	public static final String WATCHMAP_POSITION_LATLNG = "WatchMap_Position_latlng";
	public static final String WATCHMAP_POSITION_TYPE = "WatchMap_Position_Type";
	public static final String WATCHMAP_POSITION_TIME = "WatchMap_Position_Time";
	public static final String WATCHMAP_POSITION_SIGNAL = "WatchMap_Position_Signal";
	public static final String WATCHMAP_TIMEDIF = "WatchMap_timeZone";
	
	public static final String WATCHMAP_MSG_Total = "WatchMap_Msg_Total";
	public static final String WATCHMAP_MSG_ACTIVITY = "WatchMap_Activity";
	public static final String WATCHMAP_MSG_System = "WatchMap_System_New";
	public static final String WATCHMAP_MSG_Friend = "WatchMap_Friend_New";
	public static final String WATCHMAP_MSG_GROUP = "WatchMap_Group_New";
	public static final String WATCHMAP_MSG_EDITION_INTRODUCE = "WatchMap_Edition_Introduce";
	public static final String WATCHMAP_VOICE_NEW = "WatchMap_Voice_hasNew";
	public static final String WATCHMAP_VOICE_NO_READ = "WatchMap_Voice_isRead";
	public static final String WATCHMAP_VOICE_SUM = "WatchMap_Voice_New";
	public static final String WATCHMAP_ALARM_NEW = "WatchMap_Alarm_hasNew";
	public static final String WATCHMAP_ALARM_HAS_NO_READ = "WatchMap_Alarm_isRead";
	public static final String WATCHMAP_ALARM_SUM = "WatchMap_Alarm_New";
	public static final String WATCHMAP_VOICE_NEW_CHILD = "Voice_hasNew_CHILD";
	public static final String WATCHMAP_VOICE_NEW_GROUP = "Voice_hasNew_GROUP";
	public static final String WATCHMAP_GUARDIANS_REAMRK = "WatchMap_OtherRemark";
	
	public static final String TBIT_GO_SET_WATCH = "tbit_goSetWatch";
	public static final String TBIT_CHANGE_WATCH = "tbit_changeWatch";
	public static final String TBIT_UPDATE_ICON = "tbit_updateIcon";
	
	public static final String WATCHMAP_GUARDIAN_ID = "WatchMap_GuardianId";
	public static final String WATCHMAP_GUARDIAN_PHONE = "WatchMap_GuardianPhone";
	public static final String WATCHMAP_GUARDIAN_PASSWORD = "WatchMap_GuardianPassword";
	
	public static final String TBIT_INTENT_WATCH_ID = "tbit_intent_watchId";
	public static final String TBIT_INTENT_WATCH_REMARK = "tbit_intent_watchRemark";
	
	public static final String SP_CHATROOM_SENDTYPE = "chatroom_sendtype";
	
	/**
	 * Read once, when this class is first loaded, so every path below is fixed from that point on.
	 * A storage location that changes later is not picked up.
	 */
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Each folder path ends in a slash, so a file name can be appended directly, for example
     * TBIT_FILE_ICON + name. Joining them without it would merge the folder and file names.
     */
    public static final String TBIT_FILE = EXTERNAL_STORAGE + "/tbit_watch/";
    public static final String TBIT_FILE_ICON = TBIT_FILE + "icon/";
    public static final String TBIT_FILE_LOG = TBIT_FILE + "Log/";
    public static final String TBIT_FILE_DOWNLOAD = TBIT_FILE + "download/";
    public static final String TBIT_FILE_MY = TBIT_FILE + "my/";
    public static final String TBIT_FILE_AD = TBIT_FILE + "ad/";
	
	public static final String DOWNLOAD_WATCH = "id_download_watch";
	public static final String DOWNLOAD_GUARDIAN = "id_download_guardian";
	
	public static final String TBIT_AD_FILE_NAME = "welcomeAD.jpg";
	public static final String SP_WELCOMEAD_URL = "welcomeAd_url";
	public static final String SP_WELCOMEAD_STARTTIME = "welcomeAd_starttime";
	public static final String SP_WELCOMEAD_ENDTIME = "welcomeAd_endtime";
	public static final String SP_WELCOMEAD_ID = "welcomeAd_id";
	
	
	public static final String SP_BOUND = "watch_bound";
	
	// 通过反射查找 R.string.error_<code>，找不到时返回通用提示加错误码
	public static String getErrorInfo(String code, Resources resources) {
		// This empty value is never returned as is: the try path and the catch path both overwrite
		// it.
		String errCode = "";
		try {
			// Removes every hyphen, not only a leading one, so "-12" becomes "12". The field name
			// built next never contains a minus sign. If code is null, this call throws, and the
			// catch below still runs.
			code = code.replace("-", "");
			// getField finds only public fields of R.string. A code with no matching error_ entry
			// throws NoSuchFieldException, which the catch turns into the fallback text.
			Field field = R.string.class.getField("error_" + code);
			// The field is static, so the R.string instance passed here is ignored; getInt just
			// reads the resource id stored in the field.
			int resId = field.getInt(new R.string());
			errCode = resources.getString(resId);
		} catch(Exception e) {
			// Any failure lands here, whether a missing field, a missing resource or a null code.
			// The result is the tip_errorCode text followed by the code with hyphens already
			// removed, so "-12" with no error_12 entry yields that tip text plus "12".
			errCode = resources.getString(R.string.tip_errorCode) + code;
		}
		return errCode;
	}
}
