/*
 * Application subclass that sets up process-wide state at start-up and serves it to the rest of
 * the app through its static instance. onCreate reads the server and geocoder addresses from
 * system properties and picks the text language. It then registers the crash handler, builds the
 * watch cache and prepares the storage folders, emptying two of them. The cache maps each
 * wristband id to a map of named values, with id -1 holding guardian data. initWatchMap(List)
 * fills it from the bound watches, and the putOnWatch/getOnWatch pairs write and read it,
 * defaulting to the current wristband id. Static helpers wrap the default shared preferences and
 * network state, and two dialogs offer to retry a failed load.
 */
package com.norrerix.child_watch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.TeamMessageLimitBean;
import com.norrerix.child_watch.bean.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SBApplication extends Application {

	public static String SP_NAME = "CHILD_WATCH";
	private static SBApplication sbApplication = null;
	/**
	 * Set to SBProtocol.MAP_BAIDU in onCreate and changed afterwards only through setMapType.
	 */
	private int mapType;
	public String serNO;
	// 默认是中国
	public static String lang = "zh-CN";
	/* 登录相关 */
	public SharedPreferences sp;
	public static boolean tipRelogin = false;
	
	// app是否更新
	public static boolean hasUpdate = false;
	
	// app启动判断登录流程
	public static boolean autoLogin = true;

	public boolean logout = false;
	public boolean exit = false;
	public int guardianId;

	/* 手表数据缓存相关 */
	// 手表ID集合
	public List<Integer> watchId = Collections
			.synchronizedList(new ArrayList<Integer>());
	// 当前登录的手表号ID
	public int curWristbandId = 0;
	/**
	 * Maps a wristband id to its value map; initWatchMap() creates it when it is null, and entry
	 * -1 holds guardian values such as WatchMap_GuardianId.
	 */
	public Map<Integer, HashMap<String, Object>> watchs = null;
	// 不属于监护人的手表相关信息（如newList）
	public ConcurrentMap<String, Object> noBelongs;
	public List<VoiceMessage> historyVioce = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// The server address comes from the system property child_watch.server when it is set.
		String server = System.getProperty("child_watch.server");
		if (server != null)
			SBHttpClient.setAddress(server);
		// Google's geocoder (the Google map screen's addresses) likewise from child_watch.geocoder.
		String geocoder = System.getProperty("child_watch.geocoder");
		if (geocoder != null)
			SBHttpClient.googleAddress = geocoder;

		// The language of the server's texts (the update offer's too), from the phone's.
		lang = Locale.getDefault().getLanguage().equals("zh") ? "zh-CN" : "en";
		// 注册自定义Crash用于捕获程序崩溃的异常信息
		CrashHandler crashHandler = CrashHandler.getInstance();
		// The crash handler gets the application context, not an activity, so it is not tied to
		// any screen's lifetime.
		crashHandler.init(getApplicationContext());
		this.mapType = SBProtocol.MAP_BAIDU;
		// 初始化手表缓存
		initWatchMap();
		teamLimitMessages = Collections
		.synchronizedList(new ArrayList<TeamMessageLimitBean>());
		noBelongs = new ConcurrentHashMap<String, Object>();
		// The static instance is set only here, after the cache is built; the static preference
		// helpers dereference it, so they work only once onCreate has passed this line.
		sbApplication = this;

		try {
			// The parent TBIT_FILE folder is made first because mkdir creates only the last path
			// level, so the subfolders made next depend on it.
			File file = new File(SBProtocol.TBIT_FILE);
			if (!file.exists())
				file.mkdir();
			File file_icon = new File(SBProtocol.TBIT_FILE_ICON);
			if (!file_icon.exists())
				file_icon.mkdir();
			File file_my = new File(SBProtocol.TBIT_FILE_MY);
			if (!file_my.exists())
				file_my.mkdir();
			// This folder is emptied on every start, so anything kept in it lasts only until the
			// next launch.
			deleteDir(file_my);
			File file_log = new File(SBProtocol.TBIT_FILE_LOG);
			if (!file_log.exists())
				file_log.mkdir();
			File file_download = new File(SBProtocol.TBIT_FILE_DOWNLOAD);
			if (!file_download.exists())
				file_download.mkdir();
			deleteDir(file_download);
			File file_ad = new File(SBProtocol.TBIT_FILE_AD);
			if (!file_ad.exists())
				file_ad.mkdir();
		} catch (Exception e) {
			// A failure here stops the remaining folders from being created, but start-up itself
			// carries on.
			e.printStackTrace();
		}

	}

	public static SharedPreferences getSharedPreferences() {
		// Reads the default preferences file, not one named SP_NAME.
		return PreferenceManager.getDefaultSharedPreferences(sbApplication);
	}

	public static void set(String key, int i) {
		// commit writes synchronously and its success flag is dropped.
		getSharedPreferences().edit().putInt(key, i).commit();
	}

	/*
	 * 设置参数
	 */
	public static void set(String key, boolean b) {
		getSharedPreferences().edit().putBoolean(key, b).commit();
	}

	public static int get(String key, int defaultInt) {
		// Returns defaultInt when the key has never been set.
		return getSharedPreferences().getInt(key, defaultInt);
	}

	/**
	 * Shows a non-cancelable error dialog with showInfo as its title and inserted into the
	 * getInfo_error format for the body. Cancel closes the dialog and finishes the activity. Retry
	 * dismisses the dialog and starts doAgain on a new thread, or does nothing more when doAgain
	 * is null.
	 */
	public void showErrorDialog(final Activity context, final Runnable doAgain,
			String showInfo) {
		final Dialog dialog = new Dialog(context, R.style.AwakenDialog);
		dialog.setContentView(R.layout.dialog_custom);
		((TextView) dialog.findViewById(R.id.tv_title_dialog)).setText(showInfo);
		dialog.setCancelable(false);

		((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						dialog.dismiss();
						context.finish();
					}
				});
		Button doEnsure = (Button) dialog.findViewById(R.id.btn_doEnsure_diglog);
		doEnsure.setText(context.getString(R.string.retry));
		doEnsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				dialog.dismiss();
				if (doAgain != null)
					new Thread(doAgain).start();
			}
		});
		((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
				.setText(String.format(
						getResources().getString(R.string.getInfo_error),
						showInfo));
		try {
			// show can throw when the activity's window is already gone, and the exception is only
			// printed.
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog as the Runnable version, but retry executes the AsyncTask; an AsyncTask instance
	 * can run only once, so each dialog needs a task that has not been executed yet.
	 */
	public void showErrorDialog(final Activity context,
			final AsyncTask<Void, Void, Void> doAgain, String showInfo) {
		final Dialog dialog = new Dialog(context, R.style.AwakenDialog);
		dialog.setContentView(R.layout.dialog_custom);
		((TextView) dialog.findViewById(R.id.tv_title_dialog)).setText(showInfo);
		dialog.setCancelable(false);

		((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						dialog.dismiss();
						context.finish();
					}
				});
		Button doEnsure = (Button) dialog.findViewById(R.id.btn_doEnsure_diglog);
		doEnsure.setText(context.getString(R.string.retry));
		doEnsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				dialog.dismiss();
				if (doAgain != null)
					doAgain.execute(new Void[0]);
			}
		});
		((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
				.setText(String.format(
						getResources().getString(R.string.getInfo_error),
						showInfo));
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteDir(File file) {
		// Deletes only the direct entries; a subfolder that still holds files stays, because
		// File.delete fails on a non-empty directory.
		File[] delFiles = file.listFiles();
		for (File f : delFiles) {
			f.delete();
		}
	}

	public PackageInfo getPackageInfo() {
		// Falls back to an empty PackageInfo, so callers get an object even when the lookup fails.
		PackageInfo pi = null;

		try {
			PackageManager pm = getPackageManager();
			pi = pm.getPackageInfo(getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		if (pi == null) {
			pi = new PackageInfo();
		}

		return pi;
	}

	// 获取是wifi还是其他网络
	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network, meaning no connection at all, counts as not Wi-Fi.
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	// 当前网络是否可用
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Both isConnected and the CONNECTED state must hold; a null service or no active
			// network gives false.
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	// Whether log-in opens the Google map screen where Google services exist; cleared when its map fails to load.
	public boolean isShowGMap = true;

	// 判断是否有Google服务
	public boolean hasGoogleService() {
		PackageInfo info = null;
		try {
			// The presence of the com.android.vending package is taken as having Google services;
			// a failed lookup leaves info null and the method returns false.
			info = getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info != null ? true : false;
	}

	/**
	 * 
	 * <p>
	 * Title: initWatchMap
	 * </p>
	 * <p>
	 * Description:初始化绑定的手表数据
	 * </p>
	 * 
	 */
	public void initWatchMap(List<Bound> watchIdList) {
		// Only the id list is cleared; maps in watchs for watches no longer bound stay in place.
		watchId.clear();
		for (Bound users : watchIdList) {
			HashMap<String, Object> wristbandMap = new HashMap<String, Object>();
			// The map must be registered before any putOnWatch, because putOnWatch drops values
			// for ids without a map. putGlobal replaces any earlier map for this id, so every
			// counter below restarts at 0.
			putGlobal(users.getWristbandId(), wristbandMap);
			watchId.add(users.getWristbandId());

			// 当前手表未查看的语音数量
			putOnWatch(users.getWristbandId(), "WatchMap_Voice_New",
					Integer.valueOf(0));
			// 当前手表未查看的告警数量
			putOnWatch(users.getWristbandId(), "WatchMap_Alarm_New",
					Integer.valueOf(0));
			// 当前手表未读的告警
			putOnWatch(users.getWristbandId(), "WatchMap_Alarm_hasNew",
					Integer.valueOf(0));
			// 当前手表未查看的群通知显示
			putOnWatch(users.getWristbandId(), "WatchMap_Group_New",
					Integer.valueOf(0));

			// 当前手表未查看的好友通知
			putOnWatch(users.getWristbandId(), "WatchMap_Friend_New",
					Integer.valueOf(0));
			// 当前手表未查看的系统通知的显示
			putOnWatch(users.getWristbandId(), "WatchMap_System_New",
					Integer.valueOf(0));
			// 当前手表有消息显示
			putOnWatch(users.getWristbandId(), "Voice_hasNew_GROUP",
					Integer.valueOf(0));
			// 当前手表有消息显示
			putOnWatch(users.getWristbandId(), "Voice_hasNew_CHILD",
					Integer.valueOf(0));
			// 当前手表未查看的系统通知的显示
			putOnWatch(users.getWristbandId(), "WatchMap_System_New",
					Integer.valueOf(0));
			// 当前手表的版本介绍
			putOnWatch(users.getWristbandId(), "WatchMap_Edition_Introduce",
					Integer.valueOf(0));
			// 当前手表的活动
			putOnWatch(users.getWristbandId(), "WatchMap_Activity",
					Integer.valueOf(0));
			// The whole Bound object is kept so screens can read fields that have no key of their
			// own.
			putOnWatch(users.getWristbandId(), "WatchMap_Bound", users);
			// A failing getter is printed and skips only SimNo and MachineNo for this watch; the
			// loop continues with the next one.
			try {
				// 存对应的SimNO
				putOnWatch(users.getWristbandId(), "WatchMap_SimNo",
						users.getSimNO());
				// 存对应的watch SN
				putOnWatch(users.getWristbandId(), "WatchMap_MachineNo",
						users.getMachineNO());
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

	}

	/**
	 * 
	 * <p>
	 * Title: initWatchMap
	 * </p>
	 * <p>
	 * Description:初始化主手表信息
	 * </p>
	 * 
	 */
	public void initWatchMap() {
		// Builds only while watchs is null, so the calls from putOnWatch and putGlobal keep
		// existing data.
		if (watchs == null) {
			watchs = Collections
					.synchronizedMap(new HashMap<Integer, HashMap<String, Object>>());

			HashMap<String, Object> wristbandMap = new HashMap<String, Object>();
			putGlobal(-1, wristbandMap);
		}

	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * 
	 * <p>
	 * Title: watchAddOne
	 * </p>
	 * <p>
	 * Description:将对应watchID的key对应值+1
	 * </p>
	 */
	public void watchAddOne(int id, String key) {
		Integer num = (Integer) getOnWatch(id, key);
		System.out.println(id + " add one in " + key);
		// Example: a stored 3 becomes 4, and a key never set in an existing map reads null and
		// becomes 1.
		int add = num == null ? 1 : (num + 1);
		putOnWatch(id, key, add);

	}

	public int getWristbandId() {
		// 0 means not yet known, so the saved preference is read and cached. If nothing was saved
		// it stays 0 and is read again on the next call.
		if (curWristbandId != 0) {
			return curWristbandId;
		} else {
			return curWristbandId = get("sp_current_watchId", 0);
		}
	}

	/**
	 * 
	 * <p>
	 * Title: setWristbandId
	 * </p>
	 * <p>
	 * Description:保存当前选中的手表
	 * </p>
	 */
	public void setWristbandId(int wristbandId) {
		// Both the field and the preference are updated, so getWristbandId returns this watch
		// after a restart too.
		this.curWristbandId = wristbandId;
		set("sp_current_watchId", wristbandId);
	}

	// 监护人信息存放在ID为-1的全局Map中
	public int getGuardianId() {
		// The value is unboxed, so WatchMap_GuardianId must have been put into map -1 before this
		// is called.
		return (Integer) getOnWatch(-1, "WatchMap_GuardianId");
	}

	public String getGuardianPhone() {
		return (String) getOnWatch(-1, "WatchMap_GuardianPhone");
	}

	public String getGuardianPassword() {
		return (String) getOnWatch(-1, "WatchMap_GuardianPassword");
	}

	/**
	 * 
	 * <p>
	 * Title: putOnWatch
	 * </p>
	 * <p>
	 * Description:往当前的手表中存东西
	 * </p>
	 */
	public void putOnWatch(String key, Object value) {
		// Uses the field directly, not getWristbandId, so while curWristbandId is still 0 the
		// value goes to map 0 and is dropped if that map does not exist.
		putOnWatch(curWristbandId, key, value);
	}

	/**
	 * 
	 * <p>
	 * Title: putOnWatch
	 * </p>
	 * <p>
	 * Description:往指定手表中存东西
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public void putOnWatch(int id, String key, Object object) {
		// initWatchMap guarantees watchs exists; an id with no map means the put is silently lost.
		initWatchMap();
		HashMap<String, Object> map = watchs
				.get(id);
		if (map != null) {
			map.put(key, object);
		}

	}

	/**
	 * 
	 * <p>
	 * Title: putGlobal
	 * </p>
	 * <p>
	 * Description:存入全局Map中，key为手表ID
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public void putGlobal(int key, HashMap<String, Object> object) {
		initWatchMap();
		// Replaces any map already stored under this id, discarding its values.
		watchs.put(key, object);
	}

	/**
	 * 
	 * <p>
	 * Title: getOnGlobal
	 * </p>
	 * <p>
	 * Description:获取对应的手表
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getOnGlobal(int id) {
		// Returns null for an id that has no map.
		return watchs.get(id);
	}

	/**
	 * 
	 * <p>
	 * Title: getOnGlobal
	 * </p>
	 * <p>
	 * Description:获取当前登录的手表
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getOnGlobal() {
		return getOnGlobal(curWristbandId);
	}

	/**
	 * 
	 * <p>
	 * Title: getOnWatch
	 * </p>
	 * <p>
	 * Description:获取对应手表中的某个值
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public Object getOnWatch(int id, String key) {
		HashMap<String, Object> map = watchs
				.get(id);
		// An unknown id gives an empty String rather than null, while a missing key in a known map
		// gives null.
		return map != null ? map.get(key) : "";
	}

	/**
	 * 
	 * <p>
	 * Title: getOnWatch
	 * </p>
	 * <p>
	 * Description:获取当前手表中的某个值
	 * </p>
	 */
	public Object getOnWatch(String key) {
		return getOnWatch(curWristbandId, key);
	}

	/**
	 * 
	 * <p>
	 * Title: putNobelongGlobal
	 * </p>
	 * <p>
	 * Description: 存储那些不属于当前手表的东西
	 * </p>
	 * 
	 */
	public void putNobelongGlobal(String key, Object obj) {
		// noBelongs stays null until onCreate creates it, so puts made earlier are ignored.
		if (noBelongs != null)
			noBelongs.put(key, obj);
	}

	/**
	 * 
	 * <p>
	 * Title: getNobelong
	 * </p>
	 * <p>
	 * Description:获取不属于当前手表的
	 * </p>
	 */
	public Object getNobelong(String key) {
		// A missing key reads as Integer 0, so counters kept here start from zero.
		return noBelongs.get(key) == null ? Integer.valueOf(0) : noBelongs
				.get(key);
	}

	public boolean isExit = false;

	public static SBApplication getInstance() {
		return sbApplication;
	}

	public List<TeamMessageLimitBean> teamLimitMessages;
	public boolean needPush = false; // 指导聊天界面是否需要推新接口

	public static boolean isAdShow = false;

}
