/*
 * Runs the main map screen for guardians tracking child watches on a Baidu map. It shows the
 * selected watch's position, accuracy circle, address and status, and lets the guardian request a
 * fix, call or message the watch, or open other screens. Network calls run on a two-thread pool,
 * plain threads, a Timer and AsyncTasks, and report back through mainHandler or handler by
 * what-code. Per-watch data lives in the shared SBApplication store and its SharedPreferences;
 * fetchers write it, and the handlers and setTipImg read it. Broadcasts re-run the fetchers, and
 * together mode compares the phone's own location with the watch's.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.UpdateManager;
import com.norrerix.child_watch.bean.AlarmMessage;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.Charge;
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.MenuBean;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.ParamResult;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.TeamMessageLimitBean;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.bean.WelcomeAd;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.ui.Friends.FriendsActivity;
import com.norrerix.child_watch.util.DownIconManager;
import com.norrerix.child_watch.util.FileUtil;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.TbitUtil;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.DialogActivity;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own marker, map-click, location and snapshot listener, so the map and LocationClient
 * call back into methods of this class. Every callback reads the shared application store rather
 * than keeping its own copy of watch data.
 */
public class MapActivity_Baidu extends ActionBarActivity implements
		BaiduMap.OnMarkerClickListener, View.OnClickListener, BaiduMap.OnMapClickListener, BDLocationListener, BaiduMap.SnapshotReadyCallback{

	/**
	 * Parameter names sent to SBHttpClient when reading or writing watch settings. TZ is the time
	 * zone, read in onCreate and whenever WatchMap_timeZone is missing. THMODE is the call-mode
	 * flag, which setCallMode also writes.
	 */
	private final String WATCH_PARAM_TIMEZONE = "TZ";
	private final String WATCH_PARAM_CALLMOND = "THMODE";
	/**
	 * Selectors for getUnread only, never used as Message codes, even though CHECK_UNREAD_ALARM
	 * shares the value 2 with HANDLER_SET_MODE.
	 */
	private final int CHECK_UNREAD_VOICE = 1;
	private final int CHECK_UNREAD_ALARM = 2;
	/**
	 * Message what-codes. HANDLER_SET_MODE and HANDLER_CHECK_FUNCTION are handled by mainHandler,
	 * and HANDLER_SET_MODE by handler as well; CHECK_GET_CHARGE through CHECK_ACTIVITY_MSG go to
	 * mainHandler. Literal codes 0, 1, 3, 4, 5, 6 and 7 are also used and mean different things on
	 * the two handlers, so check which handler a sender targets before adding a code.
	 */
	private final int HANDLER_SET_MODE = 2;
	private final int HANDLER_CHECK_FUNCTION = 5;
	private final int HANDLER_GET_FRIEND_APPLY = 15;
	private final int HANDLER_GET_GROUP_APPLY = 16;
	private final int CHECK_GET_CHARGE = 8;
	private final int CHECK_WORK_MODE = 9;
	private final int CHECK_UPDATE = 10;
	private final int CHECK_TEAM_LIMIT_ALERT = 11;
	private final int HANDLE_SET_CALL_MODE = 12;
	private final int CHECK_ACTIVITY_MSG = 13;
	/**
	 * Carried through checkFunction in the "from" field. HANDLER_CHECK_FUNCTION uses it to open
	 * the more-operations dialog (0) or the message centre (1) once the support flags are cached.
	 */
	private final int GETFUN_FROM_MENU = 0;
	private final int GETFUN_FROM_MCENTRE = 1;
	/**
	 * Balance threshold for getCharge. A watch whose charge is below 15 joins chargeWristbandIds:
	 * 12.5 triggers the recharge dialog, 15.0 does not.
	 */
	private final static Float notityCharge = 15f;

	SupportMapFragment mapFragment;
	private BaiduMap aMap;
	private SBApplication application;
	private UiSettings uiSettings;
	private HandlerThread handlerThread;
	private Handler handler;
	private Handler mainHandler;
	private MediaPlayer mMediaPlayer;
	private ExecutorService pool;
	private IntentFilter filter;
	private BroadcastReceiver mapReceiver;
	/**
	 * True from onCreate until finish or onDestroy. Handlers, posted runnables and AsyncTask
	 * callbacks check it so that work finishing after the screen closes does not touch views.
	 */
	private boolean isRunning;
	private CustomProgressDialog progressDialog;
	/**
	 * Dialog shown at startup when together mode was left on for a watch. Either button nulls it,
	 * so it is not reused.
	 */
	private LongTimeHandleDialog noClosedialoCustomDialog = null;
	private LongTimeHandleDialog togetherModeDialog = null;
	private boolean isMsgNotify = false;
	private Marker childMarker = null;
	private Marker guardianMarker = null;
	private Dialog dialog;
	private Dialog otherDialog;
	private ImageView waittingPosition;
	private ImageView doGetPosition;
	private Button unreadVoiceSum;
	private Button unreadWarnSum;
	private Button unreadGroupApply;
	private Button unreadSum;
	private DrawerLayout drawer;
	private TextView wristbandName;
	private TextView tipTime;
	private TextView tipDesc;
	private ImageView tipType;
	private ImageView tipPower;
	/**
	 * Set when the guardian taps the locate button. Every outcome path clears it: command sent,
	 * failure, wake-up cancel, watch switch, or the online polling result. While it is set, the
	 * button is disabled and the waiting animation is shown.
	 */
	private boolean isLocating = false;
	/**
	 * Time of the first back press; a second press within 3000 ms exits (see onKeyDown).
	 */
	private long exitTimeMillis = 0;
	private ImageButton ivTitleBtnLeft;
	/**
	 * Format of the per-type message timestamps written by putMessageTime, e.g. 03-14 09:05, using
	 * the device locale.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private DownIconManager downIconManager;
	private MyDatabaseHelper dbHelper;
	private boolean needVoice = true;
	private CustomDialog simFeeDialog;
	private LongTimeHandleDialog longTimeHandleDialog;
	private GroupGridViewAdapter adapter;
	private UpdateManager manager;
	private LeftSlidingMenuFragment_new leftFragment;
	private Polyline locationLine;
	/**
	 * Counts automatic camera zooms done by addGeoImgOnMap after the first accuracy circle; zooms
	 * happen only while it is below 2. The locate button resets it to 0, and a watch switch sets
	 * it to 1, which leaves one more zoom.
	 */
	private int isZoomMap = 0;
	/**
	 * Period and first delay of the team-limit timer in milliseconds; 300000 ms is five minutes.
	 */
	private final long TEAM_LIMIT_DELAY = 300000;
	/**
	 * Latch for the together-mode distance notification. It is cleared after one notification and
	 * set again once the distance falls back to alarmDistance or less, so the guardian is not
	 * notified on every fix.
	 */
	private boolean showNotification = true;
	/**
	 * Together-mode alert distance in metres. It is replaced by the value the guardian enters in
	 * showTogetherModeDialog, which must be 300 to 5000.
	 */
	private int alarmDistance = 100;
	/**
	 * Last accuracy radius parsed from the watch signal string in setMarkerTipContent; 0 until a
	 * precision value arrives.
	 */
	private int intPrecision;
	private Overlay circle;
	private ImageButton toMore;
	private ImageView showOtherDialog;
	private CustomDialog gpsDialog;
	private boolean groupApply = false;
	private boolean friendApply = false;
	private NotificationManager notificationManager;
	private Notification notification;
	private Notification msgNoti;
	private ImageView toWarn;
	private ImageView toVoice;
	private ImageView toIndepententCall;
	/**
	 * Mirrors isPt03 for the selected watch. When true, the voice button always opens the combined
	 * voice screen and a separate call button is shown.
	 */
	private boolean isCallVoiceTogether = false;
	/**
	 * Set by onStop when the whole app has left the foreground, so the next onResume can request
	 * one fresh WIFI fix.
	 */
	private boolean isBackgroundRun = false;
	private Timer teamLimitTimer;
	private TimerTask teamLimitTask;
	private LongTimeHandleDialog teamLimitDialog;
	/**
	 * Cleared on a watch switch together with the other per-watch overlays.
	 */
	private List<LatLng> pointList = new LinkedList<LatLng>();
	/**
	 * Metres between the guardian's phone and the together-mode watch. onReceiveLocation computes
	 * it, and mainHandler code 7 appends it to the address line.
	 */
	private int togetherMode_distance = 0;
	/**
	 * Point whose address was last fetched successfully; getLocationDescription skips new lookups
	 * within 10 m of it.
	 */
	private LatLng lastLocation = null;
	/**
	 * Watch ids with a balance below notityCharge. The recharge dialog shows how many there are
	 * and pays for the first entry.
	 */
	private List<Integer> chargeWristbandIds = new ArrayList<Integer>();
	private final String TAG = "kareme_map";
	/**
	 * SharedPreferences keys: the last child position as "lat,lng", the together-mode watch id (0
	 * means off), the prefix for the per-watch together distance, and the switch-mode guide flag.
	 */
	private final String SP_POS = "POSITION";
	private final String SP_TOGETHER = "togetherMode";
	private final String SP_TOGETHER_DISTANCE = "togetherModeDistance";
	private final String SP_GUIDE_SWITCH_MODE = "switchModeGuide";
	/**
	 * False when application state is missing at create or resume time; onResume then skips all
	 * setup, because finish has already been called.
	 */
	private boolean doResume = true;
	private LocationManager locationManager;
	/**
	 * Set by setMarkerTipContent when the watch reports a GPS fix in together mode and
	 * LocationManager has been obtained. It enables the distance check in onReceiveLocation.
	 */
	private boolean needCalculate = false;
	private LocationClient mLocationClient;
	private LocationClientOption mOption;
	/**
	 * Records, per watch id, whether GetSupportTask has already run in this activity. The
	 * watch-switch broadcast runs it once for each watch not yet marked.
	 */
	private Map<Integer, Boolean> onceToExecuteMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;
		// The SDK is initialized before setContentView so it is ready when the layout and the map
		// fragment are created.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map_baidu);
		leftFragment = (LeftSlidingMenuFragment_new) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		getSupportActionBar().hide();
		// Compass and zoom buttons are hidden. The map object itself is taken from the fragment in
		// onResume, because commit only schedules the fragment transaction.
		BaiduMapOptions bo = new BaiduMapOptions()
				.compassEnabled(false)
				.zoomControlsEnabled(false);
		mapFragment = SupportMapFragment.newInstance(bo);
		FragmentManager fragmentManager = MapActivity_Baidu.this.getSupportFragmentManager();
		fragmentManager.beginTransaction().add(R.id.map_baidu, mapFragment, "map_fragment").commit();
		application = SBApplication.getInstance();
		application.setMapType(SBProtocol.MAP_BAIDU);
		// Nothing on this screen can be shown without the shared per-watch store, so the activity
		// closes and marks onResume to do nothing.
		if (application.getOnGlobal() == null) {
			Log.e("watch map", "null|" + application.watchs);
			doResume = false;
			finish();
			return;
		} else {
			doResume = true;
		}
		mLocationClient = new LocationClient(getApplicationContext());
		// Every watch starts unmarked. The current watch is marked at once because GetSupportTask
		// is started for it below.
		onceToExecuteMap = new HashMap<Integer, Boolean>();
		for(int i : application.watchId) {
			onceToExecuteMap.put(i, false);
		}
		onceToExecuteMap.put(application.getWristbandId(), true);
		AppManager.getAppManager().addActivity(this);
		initMsgNoti();
		handlerThread = new HandlerThread("threadTag");
		handlerThread.start();
		// Both handlers are created on the main thread, so their handleMessage runs there and may
		// touch views.
		mainHandler = createMainHandler();
		handler = createHandler();
		dbHelper = new MyDatabaseHelper(this.getApplicationContext(),
				MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);
		// Two worker threads serve all queued fetches. The nine tasks below start in order, but at
		// most two run at a time, so their results may reach mainHandler in any order.
		pool = Executors.newFixedThreadPool(2);
		pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, false));
		pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));
		pool.execute(getLocationInfo());
		pool.execute(getOnlinesInfo());
		pool.execute(getMessageInfo());
		pool.execute(getAllGuardianRunnable());
		pool.execute(getCharge());
		pool.execute(getWorkMode());
		pool.execute(getActivityMessages());
		// GetSupportTask caches per-watch feature-support flags in SharedPreferences. GetWelcomeAd
		// downloads a new welcome ad only when its id has changed.
		new GetSupportTask().execute();
		new GetWelcomeAd().execute();
		teamLimitTimer = new Timer();
		// Runs on the Timer's own thread every five minutes, first after five minutes. It checks
		// team message limits for watches where this guardian is main, then refreshes the activity
		// count.
		teamLimitTask = new TimerTask() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				// Stops quietly once the screen closes or the shared state is gone, since the
				// timer keeps firing until onDestroy cancels it.
				if(application == null || application.watchs == null || !isRunning)return;
				for (int id : application.watchId) {
					boolean isMain = StringUtils.parseBoolean(((Bound) application
							.getOnWatch(id, "WatchMap_Bound")).getIsMain());
					if (isMain) {
						// Builds a comma-separated id list: being main for 12 and 15 gives
						// "12,15,". The trailing comma is removed below, and nothing is sent when
						// the guardian is main for no watch.
						sb.append(id + ",");
					}
				}
				if(sb.length() != 0){
					sb.deleteCharAt(sb.length() - 1);
					pool.execute(getTeamLimitMessages(sb.toString()));
				}
				pool.execute(getActivityMessages());
			}
		};
		teamLimitTimer.scheduleAtFixedRate(teamLimitTask, TEAM_LIMIT_DELAY,
				TEAM_LIMIT_DELAY);
		// Restores the last child position, which mainHandler code 3 saves as "lat,lng", and zooms
		// to 19. A malformed or partial value is caught and only logged.
		String temp = application.sp.getString(SP_POS, "");
		if (!StringUtils.isEmpty(temp)) {
			String[] pos;
			try {
				pos = temp.split(",");
				MapStatus ms = new MapStatus.Builder()
						.target(new LatLng(Double.parseDouble(pos[0]), Double
								.parseDouble(pos[1]))).zoom(19).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressDialog = new CustomProgressDialog(this);
		// All branches require isRunning and loaded application state. Each action re-queues the
		// fetcher whose data it announces, and the results flow back through mainHandler.
		mapReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getAction();
				if(application.watchs == null) return;
				if(isRunning){
					if (application.getOnGlobal() == null) {
						return;
					}
					// A new position arrived. Show any pending update notice when this screen is
					// on top, fetch the time zone if it is still unknown (the address tip needs
					// it), then reload positions.
					if (type.equals("tbit.position")) {
						if (AppManager.currentActivity() instanceof MapActivity_Baidu) {
							manager.tryShowNoticDialog();
						}
						if (!application.getOnGlobal().containsKey(
								"WatchMap_timeZone")) {
							pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE,
									false));
						}
						pool.execute(getLocationInfo());
					} else if (type.equals("tbit.online")) {
						pool.execute(getOnlinesInfo());
					} else if (type.equals("tbit.message")) {
						pool.execute(getMessageInfo());
					} else if (type.equals("tbit.linkFali")) {
						PushManager.getInstance().initialize(
								getApplicationContext());
						pool.execute(getLocationInfo());
						pool.execute(getOnlinesInfo());
						pool.execute(getMessageInfo());
					} else if (type.equals("tbit_changeWatch")) {
						manager.tryShowNoticDialog();
						application.setWristbandId(intent.getExtras().getInt(
								"tbit_intent_watchId"));
						if (!application.getOnGlobal().containsKey(
								"WatchMap_timeZone")) {
							pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE,false));
						}
						changeChild(intent.getExtras().getString("tbit_intent_watchRemark"));
						setIndepententCall();
						setVoiceOrCall();
						pool.execute(getWorkMode());
						// Support flags are fetched at most once per watch per activity; a null
						// entry covers ids added after onCreate.
						if(onceToExecuteMap.get(application.getWristbandId()) == null || !onceToExecuteMap.get(application.getWristbandId())){
							new GetSupportTask().execute();
							onceToExecuteMap.put(application.getWristbandId(), true);
						}
						// Leaves one more automatic zoom after the new watch's first accuracy
						// circle is drawn, since addGeoImgOnMap zooms later circles only while the
						// count is below 2.
						isZoomMap = 1;
						// Dropping the cached dialog makes showOtherDialog rebuild its menu from
						// the new watch's group and friend support flags.
						otherDialog = null;
						// A locate request still in progress for the previous watch is abandoned
						// and the button re-enabled.
						if (isLocating) {
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						}
					} else if (type.equals("tbit_goSetWatch")) {
						application.setWristbandId(intent.getExtras().getInt(
								"tbit_intent_watchId"));
						changeChild(intent.getExtras().getString(
								"tbit_intent_watchRemark"));
						Intent goSetWatchIntent = new Intent(
								MapActivity_Baidu.this,
								More_setWatchInfo_Activity.class);
						startActivity(goSetWatchIntent);
					}
	
				}
			}
		};
		// These action strings must match the ones senders use; isKeepTogetherMode in this class
		// also sends tbit_changeWatch.
		filter = new IntentFilter();
		filter.addAction("tbit.position");
		filter.addAction("tbit.online");
		filter.addAction("tbit.message");
		filter.addAction("tbit.linkFali");
		filter.addAction("tbit_changeWatch");
		filter.addAction("tbit_goSetWatch");
		registerReceiver(mapReceiver, filter);
		// MediaPlayer.create returns a prepared player. Calling stop and then prepare leaves it
		// prepared again, so start can be called for each new alarm or voice message.
		mMediaPlayer = MediaPlayer.create(this.getApplicationContext(),
				R.raw.msg);
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initView();
		// Reads whether push should stay active after exit; appExit reads the same needPush flag.
		pool.execute(getPushRunnable());
		manager = new UpdateManager(this);
		// Shows any pending update notice now; the receiver repeats this on later positions and
		// watch switches.
		manager.tryShowNoticDialog();
		// When no flag for this version is stored, one system unread item is counted for the
		// edition introduction and its time recorded, so the warn badge includes it.
		if (!application.sp.contains("sp_edition_"
				+ getString(R.string.app_version))) {
			application.putNobelongGlobal("WatchMap_Edition_Introduce", 1);
			putMessageTime("INTRODUCE");
			setTipImg();
		}
		downIconManager = new DownIconManager(this);
		downIconManager.start();
		// Runs after the handlers and views exist, because its dialog buttons broadcast a watch
		// switch and start threads.
		isKeepTogetherMode();
		resetGuardianIcon();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after the screen closed or the state was cleared are
				// dropped.
				if(!isRunning || application.watchs == null)return;
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				int code;
				switch (msg.what) {
				case HANDLER_SET_MODE:
					code = bundle.getInt("code");
					if (code == SBProtocol.OK) {
						// After a successful mode change, the position, online and message
						// refreshes are queued on this handler.
						handler.post(getLocationInfo());
						handler.post(getOnlinesInfo());
						handler.post(getMessageInfo());
					}
					break;
				// Result of getSimNO. A missing SIM number sends the guardian to the SMS settings
				// screen and ends the locate attempt. Otherwise the watch is woken through
				// dedicatedWakeup, whose result returns to mainHandler code 4.
				case 3:
					progressDialog.dismiss();
					if (msg.getData().getInt("code") == SBProtocol.OK) {
						if (StringUtils.isEmpty((String) application.getOnWatch("WatchMap_SimNo"))) {
							Toast.makeText(MapActivity_Baidu.this,R.string.tip_setSimNoFirst, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(MapActivity_Baidu.this,More_SMS_Activity.class);
							intent.putExtra("hasGetSim", true);
							startActivity(intent);
							dialog.dismiss();
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						} else {
							progressDialog.setMessage(getString(R.string.tip_awakeningWatch));
							progressDialog.show();
							dedicatedWakeup();
						}
					} else {
						Toast.makeText(MapActivity_Baidu.this,R.string.tip_getSimNoFail, Toast.LENGTH_SHORT).show();
						isLocating = false;
						waittingPosition.setVisibility(View.GONE);
						doGetPosition.setEnabled(true);
					}
					break;
				// Result of sendPointCommand. OK ends the attempt with a success toast. FAIL keeps
				// the spinner running and offers the wake-up dialog. Any other code counts as a
				// connection failure.
				case 5:
					code = bundle.getInt("code");
					if (code == SBProtocol.OK) {
						Toast.makeText(MapActivity_Baidu.this,R.string.tip_sendCommandSuc, Toast.LENGTH_SHORT).show();
						isLocating = false;
						waittingPosition.setVisibility(View.GONE);
						doGetPosition.setEnabled(true);
						break;
					} else if (code == SBProtocol.FAIL) {
						showWakeUpDialog();
						break;
					} else {
						isLocating = false;
						waittingPosition.setVisibility(View.GONE);
						doGetPosition.setEnabled(true);
						Toast.makeText(MapActivity_Baidu.this, R.string.connectFail,
								Toast.LENGTH_SHORT).show();
						break;
					}
				// A code-6 result. OK closes the wake-up dialog, FAIL shows the server's error
				// text through SBProtocol.getErrorInfo, and anything else reports a connection
				// failure.
				case 6:
					code = bundle.getInt("code");
					if (code == SBProtocol.OK) {
						dialog.dismiss();
						Toast.makeText(MapActivity_Baidu.this,
								R.string.tip_orientationSendSuc, Toast.LENGTH_SHORT)
								.show();
						break;
					} else if (code == SBProtocol.FAIL) {
						Toast.makeText(
								MapActivity_Baidu.this,
								SBProtocol.getErrorInfo(bundle.getString("msg"),
										getResources()), Toast.LENGTH_SHORT)
								.show();
						break;
					} else {
						Toast.makeText(MapActivity_Baidu.this, R.string.connectFail,
								Toast.LENGTH_SHORT).show();
						break;
					}
				case 4:
					changeMarkerIcon();
					break;
				default:
					break;
				}
			}
		};
	}

	@SuppressLint("HandlerLeak")
	private Handler createMainHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!isRunning || application.watchs == null)return;
				super.handleMessage(msg);
				switch (msg.what) {
				// Result of setWatchParm. Mode 0 confirms together mode is off and stops the
				// location client. Any other success is the open request (mode 2): the phone
				// location layer is enabled, the watch id persisted, the guardian prompted if GPS
				// is off, and LocationClient started with a 10 s scan.
				case HANDLER_SET_MODE:
					if (msg.getData().getInt("code") == SBProtocol.OK) {
						if (msg.getData().getInt("mode") == 0) {
							Toast.makeText(MapActivity_Baidu.this,
									R.string.togetherMode_closeSuc,
									Toast.LENGTH_SHORT).show();
							mLocationClient.unRegisterLocationListener(MapActivity_Baidu.this);	
							mLocationClient.stop();
						} else {
							aMap.setMyLocationEnabled(true);
							togetherModeDialog.hide();
							togetherModeDialog = null;
							Toast.makeText(MapActivity_Baidu.this,
									R.string.togetherMode_openSuc,
									Toast.LENGTH_SHORT).show();
							setTogetherId(application.getWristbandId());
							if(locationManager == null){
								locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							}
							if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
								showGpsDialog();
							}
							mLocationClient.registerLocationListener(MapActivity_Baidu.this);
							mLocationClient.setLocOption(getDefaultLocationClientOption());
							mLocationClient.start();
						}
					} else {
						// When opening fails, the dialog returns to its input view with cancel
						// enabled, so the guardian can retry or leave.
						int mode = msg.getData().getInt("mode");
						if (mode == 2) {
							Toast.makeText(MapActivity_Baidu.this,
									R.string.togetherMode_openFail,
									Toast.LENGTH_SHORT).show();
							togetherModeDialog.showAndHideView(true, false);
							togetherModeDialog.setCancleBtnEnable(true);
							togetherModeDialog.setCancleText(R.string.cancle);
						} else {
							Toast.makeText(MapActivity_Baidu.this,
									R.string.togetherMode_closeFail,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Shows the fetched address in the info window 73 dp above the child's point. In
				// together mode with a known distance, a suffix is appended: 420 m gives
				// "(<distance label>420<meter label>)". onReceiveLocation strips that suffix by
				// splitting at "(" before re-posting.
				case 7:
					Bundle b_desc = msg.getData();
					if (b_desc.getInt("code") == SBProtocol.OK) {
						String tempStr = "";
						if (isOnTogetherMode(application.getWristbandId())&& togetherMode_distance > 0) {
							tempStr = "("+ getString(R.string.togetherMode_distance)+ togetherMode_distance+ getString(R.string.meter)+ ")";
						} else if (intPrecision > 0) {
							tempStr = "";
						}
						LatLng temp = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
						if(temp != null){
							aMap.showInfoWindow(new InfoWindow(initInfoWindow(b_desc.getString("desc") + tempStr),temp,-TbitUtil.dip2px(MapActivity_Baidu.this, 73)));
						}
					}
					break;
				// Result of checkFunction. The support flags are now cached, so the requested
				// screen opens; the progress dialog is dismissed first in every case.
				case HANDLER_CHECK_FUNCTION:
					progressDialog.dismiss();
					Bundle b_checkFunction = msg.getData();
					int c_checkFunction = b_checkFunction.getInt("code");
					if (c_checkFunction == SBProtocol.OK) {
						if (b_checkFunction.getInt("from") == GETFUN_FROM_MENU) {
							showOtherDialog();
						} else if (b_checkFunction.getInt("from") == GETFUN_FROM_MCENTRE) {
							startActivity(new Intent(MapActivity_Baidu.this,MessageCentreActivity.class));
						}
					} else if (c_checkFunction == SBProtocol.FAIL) {
						Toast.makeText(
								MapActivity_Baidu.this,
								SBProtocol.getErrorInfo(
										b_checkFunction.getString("msg"),
										getResources()), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(MapActivity_Baidu.this, R.string.connectFail,Toast.LENGTH_SHORT).show();
					}
					break;
				case 1: // 在线状态
					if (msg.getData().getInt("code") == SBProtocol.OK) {
						changeMarkerIcon();
					}
					break;
				// Result of dedicatedWakeup. OK shows a toast and starts GetOnlineTask. FAIL falls
				// back to sending the wake-up text by SMS to the cached SIM number, then polls the
				// same way. Other codes end the locate attempt.
				case 4: // 手表已被唤醒
					progressDialog.dismiss();
					dialog.dismiss();
					Bundle b = msg.getData();
					int c = b.getInt("code");
					if (c == SBProtocol.OK) {
						dialog.dismiss();
						Toast.makeText(MapActivity_Baidu.this,
								R.string.tip_awakenSendSuc, Toast.LENGTH_SHORT)
								.show();
						new GetOnlineTask().execute();
					} else if (c == SBProtocol.FAIL) {
						MySendMessage("*#WAKEUP#*,",
								(String) application.getOnWatch("WatchMap_SimNo"));
						new GetOnlineTask().execute();
					} else {
						Toast.makeText(MapActivity_Baidu.this, R.string.connectFail,
								Toast.LENGTH_SHORT).show();
						isLocating = false;
						waittingPosition.setVisibility(View.GONE);
						doGetPosition.setEnabled(true);
					}
					break;
				// The previous marker position is read before anything changes, so moveMap can
				// choose between a jump and an animation.
				case 3: // 重画表位置
					if (msg.getData().getInt("code") == SBProtocol.OK) {
						LatLng latLng = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
						LatLng pre = null;
						if(childMarker != null && childMarker.getPosition() != null){
							pre = childMarker.getPosition();
						}
						if (latLng != null) {
							// First drawing for this watch: add the marker, set its online icon,
							// move the camera, and save the point for the next start. The marker
							// also bounces when the message came from changeChild (jump true).
							// Later updates only move the marker and refresh the info window.
							if (childMarker == null) {
								addMarkersToMap(latLng, true);
								changeMarkerIcon();
								moveMap(pre, latLng);
								application.sp.edit().putString(SP_POS, latLng.latitude + "," + latLng.longitude).commit();
								if (msg.getData().getBoolean("jump")) {
									jumpPoint(childMarker);
								}
								aMap.showInfoWindow(new InfoWindow(initInfoWindow(),latLng,-TbitUtil.dip2px(MapActivity_Baidu.this, 73)));
							} else {
								childMarker.setPosition(latLng);
								aMap.showInfoWindow(new InfoWindow(initInfoWindow(),latLng,-TbitUtil.dip2px(MapActivity_Baidu.this, 73)));							
							}
						}
					}
					break;
				// Shown only when this screen is on top. The text receives the number of
				// low-balance watches and the threshold 15.
				case CHECK_GET_CHARGE:
					if(AppManager.currentActivity() instanceof MapActivity_Baidu){
						showSimFeeDialog(String.format(getString(R.string.recharge_notice_message),String.valueOf(chargeWristbandIds.size()),notityCharge));
					}
					break;
				// A non-zero work mode warns the guardian, unless they chose not to be told again
				// for this watch (key <id>tbit.workmode).
				case CHECK_WORK_MODE:
					Bundle bundleWm = msg.getData();
					if(bundleWm.getInt("code") == SBProtocol.OK){
						if(bundleWm.getInt("workmode") != 0 &&
								application.sp.getBoolean(application.getWristbandId()+"tbit.workmode",true)){
							if(AppManager.currentActivity() instanceof MapActivity_Baidu){
								showWorkModeDialog();
							}
						}
					}
					break;
				// Counts one system message for the current watch and refreshes the badges.
				case CHECK_UPDATE:
					application.watchAddOne(application.getWristbandId(), "WatchMap_System_New");
					putMessageTime("SYSTEM");
					setTipImg();
					break;
				// The server list is compared with the list cached in the application. Only new
				// entries open DialogActivity, while any change replaces the cache.
				case CHECK_TEAM_LIMIT_ALERT:
					Bundle teamLimitAlertBundle = msg.getData();
					if(teamLimitAlertBundle.getInt("code") == SBProtocol.OK){
						try {
							List<TeamMessageLimitBean> tempBeans = JSON.parseArray(teamLimitAlertBundle.getString("data"), TeamMessageLimitBean.class);
							if(tempBeans != null && isTeamLimitAlertNeedFresh(application.teamLimitMessages , tempBeans)){
								startActivity(new Intent(MapActivity_Baidu.this,DialogActivity.class));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// The server accepted the toggle sent by setCallMode, so the local flag is flipped
				// to match, and the voice button and badges are redrawn.
				case HANDLE_SET_CALL_MODE:
					Bundle callModeBundle = msg.getData();
					if(callModeBundle.getInt("code") == SBProtocol.OK){
						application.putOnWatch("WatchMap_CallMode", !isCallMode());
						setVoiceOrCall();
						setTipImg();
					}else if(callModeBundle.getInt("code") == SBProtocol.FAIL){
						Toast.makeText(MapActivity_Baidu.this, SBProtocol.getErrorInfo(callModeBundle.getString("msg"), getResources()), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MapActivity_Baidu.this, R.string.tip_checkNetwork, Toast.LENGTH_SHORT).show();
					}
					break;
				// Stores the activity message count as an app-wide unread value, which
				// getSystemUnread adds to the warn badge. A non-numeric body is logged and
				// ignored.
				case CHECK_ACTIVITY_MSG:
					Bundle activityMsgBundle = msg.getData();
					if(activityMsgBundle.getInt("code") == SBProtocol.OK){
						try {
							int activityMsgCount = Integer.parseInt(activityMsgBundle.getString("data"));
							application.putNobelongGlobal("WatchMap_Activity", activityMsgCount);
							if(activityMsgCount > 0){
								putMessageTime("ACTIVITY");
								setTipImg();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Returns a task that fetches the latest positions of all bound watches, stores them per
	 * watch, and sends what-code 3 to mainHandler to redraw the current watch's marker. Only an OK
	 * response attaches the bundle, so other codes arrive with empty data.
	 */
	private Runnable getLocationInfo() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient
						.getrealPosition(application.watchId, SBProtocol.MAP_BAIDU);
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 3;
					b.putInt("code", response.getCode());
					b.putBoolean("jump", false);
					if (response.getCode() == SBProtocol.OK) {
						List<Position> temp = (List<Position>) response
								.getResult();
						if (temp != null && temp.size() > 0) {
							for (Position p : (List<Position>) response.getResult()) {
								// Stored as four comma-separated numbers in the order clatitude,
								// clongitude, latitude, longitude. StringUtils.parseBDLatLng and
								// parseBDLatLngOrginal read this string back.
								application.putOnWatch(
										p.getWristbandId(),
										"WatchMap_Position_latlng",
										p.getClatitude() + "," + p.getClongitude()
												+ "," + p.getLatitude() + ","
												+ p.getLongitude());
								application.putOnWatch(p.getWristbandId(),
										"WatchMap_Position_Signal", p.getSignal());
								application.putOnWatch(p.getWristbandId(),
										"WatchMap_Position_Time", p.getPointTime());
								application.putOnWatch(p.getWristbandId(),
										"WatchMap_Position_Type", p.getPointType());
							}
						}
						m.setData(b);
					}
					mainHandler.sendMessage(m);
				}
			}
		};
	}

	/**
	 * Creates the new-message notification; setMsgNorti posts it with id 2, which onResume
	 * cancels.
	 */
	private void initMsgNoti() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		msgNoti = new Notification(R.drawable.logo_01,
				getString(R.string.tip_notification_new_message),
				System.currentTimeMillis());
	}

	/**
	 * Posts the new-message notification only when the app is not in the foreground. Tapping it
	 * starts this activity in a new task.
	 */
	private void setMsgNorti() {
		if (!AppManager.getAppManager().isForeground()) {
			if (msgNoti == null || notificationManager == null) {
				initMsgNoti();
			}
			Intent notifiIntent = new Intent(this, MapActivity_Baidu.class);
			notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(this, 0, notifiIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			msgNoti.setLatestEventInfo(this,getString(R.string.tip_notification_title),
					getString(R.string.tip_notification_new_message), pi);
			notificationManager.notify(2, msgNoti);
		}
	}

	/**
	 * Asks the server, on a new thread, to have the current watch report its position at once. The
	 * result goes to handler code 5, and only a FAIL response carries its msg.
	 */
	private void sendPointCommand() {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getPositionImmediately(
						application.getWristbandId(), "2", "7");
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 5;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					handler.sendMessage(m);
				}
			}
		}).start();
	}

	/**
	 * Returns a task that reloads online flags for all watches and sends code 1, so the child
	 * marker icon is redrawn. A null response sends nothing.
	 */
	private Runnable getOnlinesInfo() {
		return new Runnable() {
			public void run() {
				Message m = new Message();
				Bundle b = new Bundle();
				m.what = 1;
				SResponse response = SBHttpClient
						.getrealOnline(application.watchId);
				if (response != null) {
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						for (Online o : (List<Online>) response.getResult()) {
							application.putOnWatch(o.getWristbandId(),
									"WatchMap_Online", o.isOnline());
						}
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		};
	}

	/**
	 * Runs on exit. The push service is stopped unless the server said push is needed, in which
	 * case the heartbeat is set to 60. SBHttpClient.exit runs last.
	 */
	private void appExit() {
		new Thread(new Runnable() {
			public void run() {
				if (!application.needPush) {
					PushManager.getInstance().stopService(
							getApplicationContext());
				} else {
					PushManager.getInstance().setHeartbeatInterval(
							getApplicationContext(), 60);
				}
				SBHttpClient.exit();
			}
		}).start();
	}

	/**
	 * Centres on the new point instantly when there is no previous point or StringUtils.isTooFar
	 * reports a large jump; otherwise it animates over 1000 ms.
	 */
	private void moveMap(LatLng pre,LatLng l){
		if(pre == null || StringUtils.isTooFar(pre, l)){
			MapStatus ms = new MapStatus.Builder().target(l).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			aMap.animateMapStatus(u, 0);
		}else{
			MapStatus ms = new MapStatus.Builder().target(l).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			aMap.animateMapStatus(u, 1000);
		}
	}
	/**
	 * Caches in the application whether push should keep running after exit. A failure keeps the
	 * previous value.
	 */
	private Runnable getPushRunnable() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getPushStatus();
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						application.needPush = (Boolean) response.getResult();
					}
				}
			}
		};
	}

	/**
	 * Returns a task that polls new messages once. It sets the group and friend apply flags and
	 * records alarms and voice messages per watch, in counters and in the database. Then, on the
	 * main thread, it plays the alert sound, posts a notification, updates the badges and
	 * broadcasts.
	 */
	private Runnable getMessageInfo() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getMessage();
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						com.norrerix.child_watch.bean.Message m = (com.norrerix.child_watch.bean.Message) response.getResult();
						final Intent intent = new Intent();
						// Apply counts only raise flags here; getAllGroupMsg and getAllFriendMsg
						// compute the per-watch counts on their own threads.
						if (m.getApplyMessages() > 0) {
							groupApply = true;
						} else {
							groupApply = false;
						}
						if (m.getFriendApplyMessages() > 0) {
							friendApply = true;
						} else {
							friendApply = false;
						}
						if(groupApply) {
							getAllGroupMsg();
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(isRunning && application.watchs != null){
										setMsgNorti();
									}
								}
							});
						}
						if(friendApply) {
							getAllFriendMsg();
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(isRunning && application.watchs != null){
										setMsgNorti();
									}
								}
							});
						}
						boolean hasNew = false;
						if (m != null && m.getAlarmMessages() != null
								&& m.getAlarmMessages().length > 0) {
							// Alarms for watches not loaded in the application are skipped. The
							// hasNew counter is raised only while it is below 20, so it stops at
							// 20, while WatchMap_Alarm_New grows without limit.
							for (final AlarmMessage a : m.getAlarmMessages()) {
								if (application.getOnGlobal(a
										.getWristbandId()) != null) {
									hasNew = true;
									if((Integer)application.getOnWatch(a.getWristbandId(), "WatchMap_Alarm_hasNew") < 20){
										application.watchAddOne(a.getWristbandId(), "WatchMap_Alarm_hasNew");
									}
									application.watchAddOne(a.getWristbandId(), "WatchMap_Alarm_New");
									// Each alarm is also saved to the local database with the
									// watch's online state, and its WARN time is stamped.
									dbHelper.insertAlarmData(a.getWristbandId(),a.getTime(), a.getContent(),
											getWatchIsOnline(a.getWristbandId()));
									putMessageTime(a.getWristbandId(), "WARN");
								} else {
									hasNew = false;
								}
							}
							// The sound, notification and broadcast come after all alarms are
							// stored, so listeners of tbit.hasNewWarn read complete counts.
							if (hasNew) {
								if (needVoice && mMediaPlayer != null) {
									mMediaPlayer.start();
								}
								intent.setAction("tbit.hasNewWarn");
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										setMsgNorti();
										setTipImg();
										sendBroadcast(intent);
									}
								});
							}
						}
						hasNew = false;
						boolean callModeChange = false;
						if (m != null && m.getVoiceMessages() != null
								&& m.getVoiceMessages().length > 0) {
							// Each voice message raises the overall counter and a per-source
							// counter: type 5 counts as a child message, any other type as a group
							// message.
							for (final VoiceMessage voice : m.getVoiceMessages()) {
								System.out.println("new voice come from "+ voice.getWristbandId());
								if (application.getOnGlobal(voice
										.getWristbandId()) != null) {
									hasNew = true;
									application.watchAddOne(voice.getWristbandId(),"WatchMap_Voice_hasNew");
									if (voice.getType() == 5) {
										application.watchAddOne(voice.getWristbandId(),"Voice_hasNew_CHILD");
									} else {
										application.watchAddOne(voice.getWristbandId(),"Voice_hasNew_GROUP");
									}
									application.watchAddOne(voice.getWristbandId(),"WatchMap_Voice_New");
									// A voice message for a watch in call mode triggers a re-read
									// of THMODE for all watches below.
									if(isCallMode(voice.getWristbandId())){
										callModeChange = true;
									}
									dbHelper.insertVoiceData(voice.getVoiceId(),
											voice.getGuardId(),
											voice.getWristbandId(),
											voice.getTime(), voice.getLength(),
											0, 1, voice.getType());
									// A guardId of -100 or a type of 2 for the current watch sends
									// tbit.monitor, so the matching screen can react.
									if (voice.getGuardId() == -100 || voice.getType() == 2) {
										if (voice.getWristbandId().equals(application.getWristbandId())) {
											Intent monitorIntent = new Intent();
											monitorIntent.setAction("tbit.monitor");
											sendBroadcast(monitorIntent);
										}
									}
								} else {
									hasNew = false;
								}
							}
							if (hasNew) {
								if (needVoice && mMediaPlayer != null) {
									mMediaPlayer.start();
								}
								intent.setAction("tbit.hasNewVoice");
								if(callModeChange){
									pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND,false));
								}
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										if(isRunning && application.watchs != null){
											setMsgNorti();
											setTipImg();
											sendBroadcast(intent);
										}
									}
								});
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Fetches the current watch's record on a new thread, caches its SIM number, and sends code 3
	 * to handler, which decides whether a wake-up is possible.
	 */
	private void getSimNO() {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getWristbandById(application.getWristbandId());
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 3;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						application.putOnWatch("WatchMap_SimNo", ((Wristband) response.getResult()).getSimNO());
					}
					m.setData(b);
					handler.sendMessage(m);
				}
			}
		}).start();
	}

	/**
	 * Returns a task that reads one parameter for all watches in a single batch. TZ stores each
	 * watch's time zone and refreshes the info window and message screens. THMODE stores each
	 * watch's call-mode flag and, when isGoVoice is true, continues the voice-button action that
	 * was waiting for it.
	 */
	private Runnable getWatchsParam(final String param,
			final boolean isGoVoice) {
		return new Runnable() {
			public void run() {
				Log.i("kareme_map", "getWatchParam");
				SResponse response = SBHttpClient.getSyncParamBatch(
						application.watchId, param);
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						if (param.equals(WATCH_PARAM_TIMEZONE)) {
							List<ParamResult> results = (List<ParamResult>) response
									.getResult();
							for (ParamResult r : results) {
								// The raw value is divided by 10 with integer division: "80"
								// becomes 8 and "55" becomes 5. The result is saved as tz_<id> and
								// as WatchMap_timeZone.
								int result = Integer.parseInt(r.getValue());
								application.sp.edit()
										.putInt("tz_" + r.getWristbandId(),
												result / 10).commit();
								application.putOnWatch(r.getWristbandId(),
										"WatchMap_timeZone", result / 10);
							}
							// Broadcasting both actions makes any open message screen redraw its
							// times with the new zone.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isRunning && application.watchs != null) {
										if(aMap != null && childMarker != null){
											aMap.showInfoWindow(new InfoWindow(initInfoWindow(),childMarker.getPosition(),-TbitUtil.dip2px(MapActivity_Baidu.this,73)));
										}
										Intent intent = new Intent(
												"tbit.hasNewVoice");
										sendBroadcast(intent);
										intent.setAction("tbit.hasNewWarn");
										sendBroadcast(intent);
									}
								}
							});
						} else if (param.equals(WATCH_PARAM_CALLMOND)) {
							// All watches are reset to false first, so a watch missing from the
							// response counts as not in call mode.
							for (int id : application.watchId) {
								application.putOnWatch(id, "WatchMap_CallMode",false);
							}
							List<ParamResult> results = (List<ParamResult>) response.getResult();
							for (ParamResult r : results) {
								application.putOnWatch(r.getWristbandId(),
										"WatchMap_CallMode",
										StringUtils.parseBoolean(r.getValue()));
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isRunning
											&& application.watchs != null) {
										progressDialog.dismiss();
										setVoiceOrCall();
										// The voice button was waiting for this value. The
										// combined screen opens for peer-voice watches, and the
										// voice screen for other watches not in call mode; in call
										// mode only the button icon changes.
										if (isGoVoice) {
											if (isCallVoiceTogether) {
												startActivityForResult(
														new Intent(
																MapActivity_Baidu.this,
																Map_Voice_Activity_New.class),
														2);
											} else {
												if (!isCallMode()) {
													startActivityForResult(
															new Intent(
																	MapActivity_Baidu.this,
																	Map_Voice_Activity.class),
															2);
												}
											}
										}
									}
								}
							});
						}
					}
				}
			}
		};
	}
	/**
	 * Returns a task that reads the current watch's WMODE value and sends CHECK_WORK_MODE. An OK
	 * result carries the parsed number as workmode.
	 */
	private Runnable getWorkMode() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getSyncParam(
						application.getWristbandId(), "WMODE");
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = CHECK_WORK_MODE;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						int workModeNum = Integer.parseInt((String)response.getResult());
						b.putInt("workmode", workModeNum);
					} else if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		};
	}
	/**
	 * Returns a task that sends CHECK_UPDATE when UpdateManager reports a new version.
	 */
	private Runnable getUpdate(){
		return new Runnable() {	
			@Override
			public void run() {
				if (manager.checkUpdate()) {
					mainHandler.sendEmptyMessage(CHECK_UPDATE);
				}
			}
		};
	}
	/**
	 * Returns a task that fetches team message limit alerts for the given comma-separated
	 * main-watch ids and passes the raw result text as data to CHECK_TEAM_LIMIT_ALERT.
	 */
	private Runnable getTeamLimitMessages(final String mainGuardians){
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getTeamMessageLimitAlert(mainGuardians);
				if(response != null){
					Message m = mainHandler.obtainMessage();
					m.what = CHECK_TEAM_LIMIT_ALERT;
					Bundle b = new Bundle();
					b.putInt("code", response.getCode());
					if(response.getCode() == SBProtocol.OK){
						b.putString("data", response.getResult().toString());
					}else{
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					m.sendToTarget();
				}
			}
		};
	}
	/**
	 * Returns a task that fetches the activity message count and sends it as text to
	 * CHECK_ACTIVITY_MSG.
	 */
	private Runnable getActivityMessages(){
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getActivityMsgCount();
				if(response != null){
					Message m = mainHandler.obtainMessage();
					m.what = CHECK_ACTIVITY_MSG;
					Bundle b = new Bundle();
					b.putInt("code", response.getCode());
					if(response.getCode() == SBProtocol.OK){
						b.putString("data", response.getResult().toString());
					}else{
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					m.sendToTarget();
				}
			}
		};
	}
	/**
	 * Picks the voice button icon: the voice icon for peer-voice watches; otherwise the call icon
	 * in call mode and the voice icon in voice mode.
	 */
	private void setVoiceOrCall(){
		if(isCallVoiceTogether){
			toVoice.setImageResource(R.drawable.ic_map_voice);
		}else{
			if(isCallMode()){
				toVoice.setImageResource(R.drawable.ic_map_call);
			}else{
				toVoice.setImageResource(R.drawable.ic_map_voice);
			}
		}
	}
	private boolean isCallMode(){
		return isCallMode(application.getWristbandId());
	}
	/**
	 * Reads the cached call-mode flag. A missing key, a null value or a non-Boolean value all
	 * count as false.
	 */
	private boolean isCallMode(int wristbandId){
		boolean z = false;
		try {
			if(application.getOnGlobal(wristbandId).containsKey("WatchMap_CallMode")){
				Boolean b = (Boolean) application.getOnWatch(wristbandId, "WatchMap_CallMode");
				if(b != null){
					z = b.booleanValue();
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return z;
	}
	/**
	 * Sends the dedicated SIM wake-up command with argument 1 on a new thread; the result goes to
	 * mainHandler code 4.
	 */
	private void dedicatedWakeup() {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.dedicatedSimCommand(
						application.getWristbandId(), 1);
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 4;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		}).start();
	}

	/**
	 * Fetches friend applications for the main-guardian watches on a new thread, recounts them per
	 * watch, and refreshes the badges. Counts restart at 0 on each run: applications for ids 7, 7
	 * and 9 give watch 7 a count of 2 and watch 9 a count of 1. The FRIEND time is stamped once
	 * for each watch that has any.
	 */
	private void getAllFriendMsg(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getAllFriendApplyMessage(getMainGuardedString());
				if(response != null && response.getCode() == SBProtocol.OK){
					try {
						List<FriendsApply> friendsApplies = JSON.parseArray(response.getResult().toString(), FriendsApply.class);
						for(int id : application.watchId){
							application.putOnWatch(id, "WatchMap_Friend_New", 0);
							boolean execuceOnce = false;
							for(FriendsApply friendsApply : friendsApplies){
								if(friendsApply.getFriendWristbandId() == id){
									application.watchAddOne(id, "WatchMap_Friend_New");
									if(!execuceOnce){
										putMessageTime(id,"FRIEND");
										execuceOnce = true;
									}
								}
							}
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if(isRunning && application.watchs != null){
									setTipImg();
								}
							}
						});	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * Does the same recount for group applications, matched on getWristbandId and stamped as
	 * GROUP. The badge refresh is posted even when parsing fails.
	 */
	private void getAllGroupMsg(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getGroupApplyList();
				if(response != null && response.getCode() == SBProtocol.OK){
					try {
						List<GroupApply> groupApplies = JSON.parseArray(response.getResult().toString(), GroupApply.class);
						for(int id : application.watchId){
							application.putOnWatch(id, "WatchMap_Group_New", 0);
							boolean execuceOnce = false;
							for(GroupApply groupApply : groupApplies){
								if(groupApply.getWristbandId() == id){
									application.watchAddOne(id, "WatchMap_Group_New");
									if(!execuceOnce){
										putMessageTime(id,"GROUP");
										execuceOnce = true;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(isRunning && application.watchs != null){
								setTipImg();
							}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Sets the child marker to the online (state 1) or offline (state 2) icon; does nothing before
	 * the marker exists.
	 */
	private void changeMarkerIcon() {
		if(childMarker != null){
			if (curWatchIsOnline()) {
				childMarker.setIcon(BitmapDescriptorFactory
						.fromBitmap(getChildIcon(1)));
			} else {
				childMarker.setIcon(BitmapDescriptorFactory
						.fromBitmap(getChildIcon(2)));
			}
		}
	}

	/**
	 * A missing or non-Boolean online flag counts as offline.
	 */
	private boolean curWatchIsOnline() {
		boolean z = false;
		try {
			Boolean online = (Boolean) application.getOnWatch("WatchMap_Online");
			if(online != null){
				if (online) {
					z = true;
				}
			}
		} catch (ClassCastException e) {
		}
		return z;
	}
	/**
	 * Unboxing a missing flag throws NullPointerException, which is caught, so the watch counts as
	 * offline.
	 */
	private boolean getWatchIsOnline(int wristbandId) {
		boolean booleanValue = false;
		try {
			booleanValue = (Boolean) application.getOnWatch(wristbandId, "WatchMap_Online");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return booleanValue;
	}
	/**
	 * Builds the same comma-separated list of main-guardian watch ids as the team-limit timer.
	 * Returns an empty string when there are none or the state is not loaded.
	 */
	private String getMainGuardedString(){
		if(application == null || application.watchs == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int id : application.watchId) {
			boolean isMain = StringUtils.parseBoolean(((Bound) application.getOnWatch(id, "WatchMap_Bound")).getIsMain());
			if (isMain) {
				sb.append(id + ",");
			}
		}
		if(sb.length() != 0){
			sb.deleteCharAt(sb.length() - 1);
		}else{
			sb.append("");
		}
		return sb.toString();
	}
	/**
	 * Stores the current time under the watch id followed by the type: watch 12 with WARN gives
	 * key 12WARN and a value like 03-14 09:05.
	 */
	private void putMessageTime(int wristbandId,String type){
		Date curDate =  new Date(System.currentTimeMillis());
		String dateString = formatter.format(curDate);
		application.sp.edit().putString(wristbandId+type, dateString).commit();
	}
	/**
	 * Does the same for app-wide types such as INTRODUCE, SYSTEM and ACTIVITY, keyed by the type
	 * alone.
	 */
	private void putMessageTime(String type){
		Date curDate =  new Date(System.currentTimeMillis());
		String dateString = formatter.format(curDate);
		application.sp.edit().putString(type, dateString).commit();
	}
	/**
	 * Adds the child or the guardian marker, anchored at its bottom centre so the pin tip sits on
	 * the point. The child marker starts with the offline icon until changeMarkerIcon runs.
	 */
	private void addMarkersToMap(LatLng l, boolean isChild) {
		if (isChild) {
			OverlayOptions options = new MarkerOptions()
					.position(l)
					.icon(BitmapDescriptorFactory.fromBitmap(getChildIcon(2))).title("child")
					.anchor(0.5f, 1f).draggable(false);
			childMarker = (Marker) aMap.addOverlay(options);
		} else {
			
			OverlayOptions options = new MarkerOptions().position(l)
					.icon(BitmapDescriptorFactory.fromBitmap(getGuardianIcon()))
					.title(getString(R.string.myLocation)).anchor(0.5f, 1f)
					.draggable(false);
			guardianMarker = (Marker) aMap.addOverlay(options);
		}
	}
	/**
	 * Loads g<guardianId>.jpg from the icon folder and falls back to the bundled guardian icon
	 * when the file is absent or unreadable. The result is cropped to a 51 dp circle.
	 */
	private Bitmap getGuardianIcon(){
		Bitmap b;
		int size = (int) (51 * getResources().getDisplayMetrics().density);
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g"
				+ application.getGuardianId() + ".jpg";
		b = null;
		if (new File(iconPath).exists()) {
			Log.d("map activity", "icon on sdCard");
			b = BitmapFactory.decodeFile(iconPath);
		}
		if (b == null) {
			Log.d("map activity", "default icon");
			b = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_guardian);
		}
		return TbitUtil.createCircleBitmap(b, size);
	}
	/**
	 * Calls FileUtil.copyFile with the icon file named after the guardian id and the one named
	 * after the guardian phone; the direction and overwrite rules are those of that helper.
	 */
	private void resetGuardianIcon(){
		File simFile = new File(SBProtocol.TBIT_FILE_ICON
				+ application.getGuardianPhone() + ".jpg");
		File newFile = new File(SBProtocol.TBIT_FILE_ICON + "g"
				+ application.getGuardianId() + ".jpg");
		FileUtil.copyFile(newFile, simFile, true);
	}
	/**
	 * Returns the child marker bitmap for state 1 (online) or 2 (offline): w<id>_<state>.jpg when
	 * present, else the bundled icon. Either is scaled to 51 x 75 dp, which at density 2 is 102 x
	 * 150 pixels whatever the source size.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getChildIcon(int state) {
		Bitmap b;
		int newWidth = (int) (51 * getResources().getDisplayMetrics().density);
		int newHeight = (int) (75 * getResources().getDisplayMetrics().density);
		Matrix m = new Matrix();
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w"
				+ application.getWristbandId() + "_" + state + ".jpg";
		b = null;
		if (new File(iconPath).exists()) {
			b = BitmapFactory.decodeFile(iconPath);
		}
		if (b == null) {
			if (state == 1) {
				b = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_online);
			} else {
				b = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_offline);
			}
		}
		int width = b.getWidth();
		int height = b.getHeight();
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		m.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(b, 0, 0, width, height, m, true);
	}

	/**
	 * Any marker tap, including one on the guardian marker, shows the child's info window and
	 * consumes the event.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		aMap.showInfoWindow(new InfoWindow(initInfoWindow(),childMarker.getPosition(),-TbitUtil.dip2px(MapActivity_Baidu.this, 73)));
		return true;
	}
	/**
	 * Tapping the map closes the info window.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if(aMap != null){
			aMap.hideInfoWindow();
		}
	}

	/**
	 * Runs once, when onResume first gets the map. It disables rotation, routes taps to this
	 * activity, and starts at zoom 16.
	 */
	private void initMap() {
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		MapStatus ms = new MapStatus.Builder().zoom(16).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		aMap.animateMapStatus(u);
		initInfoWindow();
		uiSettings = aMap.getUiSettings();
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationEnabled(true);
	}

	private View initInfoWindow() {
		return initInfoWindow(null);

	}

	/**
	 * Inflates a fresh info-window view and rebinds the tip fields to it, so setMarkerTipContent
	 * fills the view about to be shown. With no text given it keeps the previous address, so a
	 * refresh does not flash the loading text.
	 */
	private View initInfoWindow(String s) {
		View infoWindow = getLayoutInflater().inflate(R.layout.popwindown_user_info, null);
		tipPower = (ImageView) infoWindow.findViewById(R.id.iv_displayElectricQuantity_mapTip);
		tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_info);
		tipType = (ImageView) infoWindow.findViewById(R.id.iv_type_info);
		String temp = getString(R.string.loading);
		if(tipDesc != null){
			temp = tipDesc.getText().toString();
		}
		tipDesc = (TextView) infoWindow.findViewById(R.id.tv_address_maptip);
		if(s != null){
			tipDesc.setText(s);
		}else{
			tipDesc.setText(temp);
		}
		Log.d("info", "start");
		setMarkerTipContent();
		Log.d("info", "end");
		return infoWindow;
	}

	/**
	 * Binds the map screen controls to this activity's click handler. It must run after
	 * setContentView and before setTipImg, which writes to the badge buttons.
	 */
	private void initView() {
		drawer = (DrawerLayout) findViewById(R.id.dl_drawer_map);
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				if (leftFragment != null) {
					leftFragment.updateUnread();
				}
			}
			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
		unreadVoiceSum = (Button) findViewById(R.id.btn_unreadVoiceSum_map);
		unreadWarnSum = (Button) findViewById(R.id.btn_unreadWarnSum_map);
		unreadGroupApply = (Button) findViewById(R.id.btn_unreadGroupApply_map);
		unreadSum = (Button) findViewById(R.id.btn_unreadSum_map);
		wristbandName = (TextView) findViewById(R.id.tv_wristbandName_map);
		try {
			wristbandName.setText(((Bound) application.getOnWatch("WatchMap_Bound")).getWristbandRemark());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ivTitleBtnLeft = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		ivTitleBtnLeft.setOnClickListener(this);
		showOtherDialog = (ImageView) findViewById(R.id.tv_otherDialog_map);
		showOtherDialog.setOnClickListener(this);
		// The waiting animation is started once, right after the lookup; afterwards it is only
		// shown or hidden.
		waittingPosition = (ImageView) findViewById(R.id.iv_waittingPosition_map);
		((AnimationDrawable) waittingPosition.getBackground()).start();
		doGetPosition = (ImageView) findViewById(R.id.tv_doGetPosition_map);
		doGetPosition.setOnClickListener(this);
		toWarn = (ImageView) findViewById(R.id.tv_toWarn_map);
		toWarn.setOnClickListener(this);
		toVoice = (ImageView) findViewById(R.id.tv_toVoice_map);
		toVoice.setOnClickListener(this);
		// A long press toggles between call and voice mode after confirmation, but only for
		// watches without peer voice. Returning false otherwise lets the normal handling run.
		toVoice.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(!isCallVoiceTogether){
					MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_longclickSwitchmode");
					showCallModeDialog();
					return true;
				}
				return false;
			}
		});
		toIndepententCall = (ImageView) findViewById(R.id.iv_call);
		toIndepententCall.setOnClickListener(this);
		toMore = (ImageButton) findViewById(R.id.ib_toMore_map);
		toMore.setOnClickListener(this);
		setIndepententCall();
	}

	@Override
	public void onClick(View v) {
		// Every tap first ensures the time zone is being fetched, because address tips show times
		// in it.
		if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
			pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));
		}
		switch (v.getId()) {
		case R.id.iv_call:
			// For watches with the sp_support1.3.6 flag, the CALLJT setting is checked first, and
			// GetBatchWatchParam then calls or asks to turn it off. Other watches are called at
			// once.
			String key = application.getWristbandId() + "sp_support1.3.6";
			if (application.sp.getBoolean(key, false)) {
				progressDialog.setMessage(getString(R.string.tip_pls_wait));
				progressDialog.show();
				new GetBatchWatchParam().execute();
			} else {
				makeCall();
			}
			break;
		case R.id.tv_toVoice_map:
			// When the call mode is still unknown, the THMODE fetch must finish first;
			// getWatchsParam with isGoVoice true then opens the right screen.
			if (isCallVoiceTogether) {
				startActivityForResult(new Intent(this,Map_Voice_Activity_New.class), 2);
			} else {
				if (application.getOnGlobal().containsKey("WatchMap_CallMode")) {
					if (isCallMode()) {
						makeCall();
					} else {
						startActivityForResult(new Intent(this,Map_Voice_Activity.class), 2);
					}
				} else {
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.show();
					pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, true));
				}
			}
			break;
		case R.id.tv_doGetPosition_map:
			// Resets the zoom count so the next accuracy circles may move the camera again.
			// Repeated taps during a locate are ignored.
			isZoomMap = 0;
			if (!isLocating) {
				MobclickAgent.onEvent(this, "umeng_getPosition");
				isLocating = true;
				waittingPosition.setVisibility(View.VISIBLE);
				doGetPosition.setEnabled(false);
				sendPointCommand();
			}
			break;
		case R.id.tv_toWarn_map:
			// A main guardian without both support flags cached waits for checkFunction, which
			// opens the message centre when done; everyone else goes straight there.
			boolean isMain2 = StringUtils.parseBoolean(((Bound) application
					.getOnWatch("WatchMap_Bound")).getIsMain());
			if (isMain2) {
				if (!(application.sp.contains(application.getWristbandId()
						+ "sp_supportGroup") && application.sp
						.contains(application.getWristbandId()
								+ "sp_supportFriend"))) {
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.show();
					new Thread(checkFunction(GETFUN_FROM_MCENTRE)).start();
					return;
				}
			}
			startActivity(new Intent(MapActivity_Baidu.this,
					MessageCentreActivity.class));
			break;
		case R.id.tv_otherDialog_map:// 群组/其他操作
			// Same gate as for the message centre, ending in showOtherDialog so its menu can be
			// filtered by the cached flags.
			boolean isMain = StringUtils.parseBoolean(((Bound) application
					.getOnWatch("WatchMap_Bound")).getIsMain());
			if (isMain) {
				if (!(application.sp.contains(application.getWristbandId()
						+ "sp_supportGroup") && application.sp
						.contains(application.getWristbandId()
								+ "sp_supportFriend"))) {
					Log.v("other dialog", "no get support");
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.show();
					new Thread(checkFunction(GETFUN_FROM_MENU)).start();
					return;
				}
			}
			Log.v("other dialog", "had get support");
			showOtherDialog();
			break;
		case R.id.ivTitleBtnLeft:
			// Unread counts are refreshed before the drawer opens.
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				leftFragment.updateUnread();
				drawer.openDrawer(Gravity.START);
			}
			break;
		case R.id.ib_toMore_map:
			startActivityForResult(new Intent(this, More_Activity.class), 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the more-operations dialog once and caches it; watch switches null it so the menu is
	 * rebuilt. Every show updates the adapter's together-mode state.
	 */
	private void showOtherDialog() {
		if (otherDialog == null) {
			otherDialog = new Dialog(this, R.style.mapOtherDialog);
			otherDialog.setContentView(R.layout.activity_map_other);
			Window w = otherDialog.getWindow();
			w.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = w.getAttributes();
			// Width is the screen width minus 40 dp: 1080 px at density 3 gives 960 px. Height is
			// fixed at 220 dp.
			lp.width = TbitUtil.getScreenWidth(MapActivity_Baidu.this) - TbitUtil.dip2px(MapActivity_Baidu.this, 40);
			lp.height = TbitUtil.dip2px(MapActivity_Baidu.this, 220);
			w.setAttributes(lp);
			GridView mGridView = (GridView) otherDialog.findViewById(R.id.gv_otherOperation_map);
			// names and imgs must keep the same length and order, because the adapter pairs them
			// by position and clicks look up the key in names.
			final List<MenuBean> names = new ArrayList<MenuBean>() {
				{
					add(new MenuBean("history", getString(R.string.history)));
					add(new MenuBean("share", getString(R.string.map_share)));
					add(new MenuBean("changemap",
							getString(R.string.changeMap)));
					add(new MenuBean("bbs", getString(R.string.map_bbs)));
					add(new MenuBean("together",
							getString(R.string.togetherMode)));
					add(new MenuBean("group", getString(R.string.map_group)));
					add(new MenuBean("friend",
							getString(R.string.friend_manage)));
				}
			};
			final List<MenuBean> imgs = new ArrayList<MenuBean>() {
				{
					add(new MenuBean("history", Integer.valueOf(R.drawable.ic_other_history)));
					add(new MenuBean("share", Integer.valueOf(R.drawable.ic_other_share)));
					add(new MenuBean("changemap", Integer.valueOf(R.drawable.ic_other_mapchange)));
					add(new MenuBean("bbs", Integer.valueOf(R.drawable.ic_other_bbs)));
					add(new MenuBean("together", Integer.valueOf(R.drawable.ic_other_together)));
					add(new MenuBean("group", Integer.valueOf(R.drawable.ic_group)));
					add(new MenuBean("friend", Integer.valueOf(R.drawable.ic_group_child)));
				}
			};
			// An empty StateListDrawable removes the grid's default selection highlight.
			mGridView.setSelector(new StateListDrawable());
			adapter = new GroupGridViewAdapter(this, imgs, names);
			mGridView.setAdapter(adapter);
			mGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							otherDialog.dismiss();
							// Items are matched by key rather than by position, so the removals
							// below do not change which action runs.
							String menuKey = names.get(position).getKey();
							if(menuKey.equals("history")){
								startActivity(new Intent(MapActivity_Baidu.this, History_Activity_Baidu.class));
							}else if(menuKey.equals("share")){
								MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_shareMap");
								progressDialog.setMessage(getString(R.string.loading));
								progressDialog.show();
								// The screenshot arrives in onSnapshotReady, which saves it and
								// opens the share sheet.
								aMap.snapshot(MapActivity_Baidu.this);
							}else if(menuKey.equals("changemap")){
								MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_switchSatlite");
								// Toggles between the normal and the satellite map.
								aMap.setMapType(aMap.getMapType() == BaiduMap.MAP_TYPE_NORMAL?BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
							}else if(menuKey.equals("bbs")){
								MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_bbs");
								Intent intent = new Intent(MapActivity_Baidu.this,Web_Activity.class);
								intent.putExtra("title", getString(R.string.map_bbs));
								intent.putExtra("web_url", "http://forum.example/bbs/forum-40-1.html");
								startActivity(intent);
							}else if(menuKey.equals("together")){
								// Only one watch may be in together mode. Choosing it for the
								// watch already in that mode turns it off: the server is told mode
								// 0, the location layer and client stop, and the guardian marker
								// is removed.
								if (isTogetherModeOpen() && !isOnTogetherMode(application.getWristbandId())) {
									showTip(R.string.togetherMode_onlyOne);
								} else if (isOnTogetherMode(application.getWristbandId())) {
									new Thread(setWatchParm(0)).start();
									aMap.setMyLocationEnabled(false);
									setTogetherId(0);
									mLocationClient.unRegisterLocationListener(MapActivity_Baidu.this);
									mLocationClient.stop();
									if (guardianMarker != null) {
										guardianMarker.remove();
										guardianMarker = null;
									}
								} else {
									MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_togetherMode");
									showTogetherModeDialog();
								}
							}else if (menuKey.equals("group")) {
								// Clears the pending group-apply flag and opens the group screen
								// with the main-guardian flag.
								groupApply = false;
								Intent groupIntent = new Intent(
										MapActivity_Baidu.this,
										GroupActivity.class);
								groupIntent.putExtra("isMain",
										StringUtils.parseBoolean(((Bound) application
												.getOnWatch("WatchMap_Bound"))
												.getIsMain()));
								groupIntent.putExtra("applyMessage",
										groupApply);
								startActivity(groupIntent);
							} else if (menuKey.equals("friend")) {
								friendApply = false;
								startActivity(new Intent(
										MapActivity_Baidu.this,
										FriendsActivity.class));
							} else if(menuKey.equals("gaode")){
								startActivity(new Intent(MapActivity_Baidu.this, MapActivity.class));
								finish();
							}
						}
					});
			boolean isMain = StringUtils
					.parseBoolean(((Bound) application
							.getOnWatch("WatchMap_Bound")).getIsMain());
			boolean groupSupport = application.sp.getBoolean(
					application.getWristbandId() + "sp_supportGroup", false);
			boolean friendSupport = application.sp.getBoolean(
					application.getWristbandId() + "sp_supportFriend", false);
			// Group and friend entries are removed from both lists for guardians who are not main
			// and for watches lacking that support, which keeps names and imgs aligned.
			if (!isMain || (isMain && !groupSupport)) {
				for (Iterator<MenuBean> iterator = names.iterator(); iterator.hasNext();) {
					if (iterator.next().getKey().equals("group")) {
						iterator.remove();
					}
				}
				for (Iterator<MenuBean> iterator = imgs.iterator(); iterator.hasNext();) {
					if (iterator.next().getKey().equals("group")) {
						iterator.remove();
					}
				}
			}
			if (!isMain || (isMain && !friendSupport)) {
				for (Iterator<MenuBean> iterator = names.iterator(); iterator
						.hasNext();) {
					if (iterator.next().getKey().equals("friend")) {
						iterator.remove();
					}
				}
				for (Iterator<MenuBean> iterator = imgs.iterator(); iterator.hasNext();) {
					if (iterator.next().getKey().equals("friend")) {
						iterator.remove();
					}
				}
			}

		}
		// Refreshed on every show, since together mode may have changed after the dialog was
		// built.
		adapter.setTogetherMode(isOnTogetherMode(application.getWristbandId()));
		adapter.notifyDataSetChanged();
		otherDialog.show();
	}

	/**
	 * Opens the share sheet with the map screenshot saved by getMapScreenShot, so it must run
	 * after that file is written.
	 */
	private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setSilent(false);
		oks.setTitle(getString(R.string.share_title));
		oks.setText(getString(R.string.share_text));
		oks.setDialogMode();
		oks.setTitleUrl("http://share.example");
		oks.setImagePath(SBProtocol.TBIT_FILE + "mapSreccnShot.png");
		oks.show(this);
	}
	/**
	 * Writes the snapshot as a PNG into the app folder, then opens sharing if compress succeeded
	 * or shows a failure toast. PNG ignores the quality value of 100.
	 */
	public void getMapScreenShot(Bitmap bitmap) {
			try {
				FileOutputStream fos = null;
				if (bitmap != null) {
					fos = new FileOutputStream(SBProtocol.TBIT_FILE	+ "mapSreccnShot.png");
					boolean b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					try {
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					progressDialog.dismiss();
					if (b) {
						showShare();
					} else {
						ToastUtil.show(MapActivity_Baidu.this, R.string.share_loadFail);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Returns a task that sets the current watch's WMODE to mode (0 turns together mode off, 2
	 * turns it on) and sends HANDLER_SET_MODE with the code and the mode. A null response sends
	 * nothing.
	 */
	private Runnable setWatchParm(final int mode) {
		return new Runnable() {
			public void run() {
				Message m = new Message();
				Bundle b = new Bundle();
				m.what = HANDLER_SET_MODE;
				SResponse response = SBHttpClient.setSyncParam(
						application.getWristbandId(), "WMODE", String.valueOf(mode));
				if (response != null) {
					b.putInt("code", response.getCode());
					b.putInt("mode", mode);
					if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		};
	}
	/**
	 * Sends the opposite of the cached call mode on a new thread: "0" when in call mode, "1"
	 * otherwise. HANDLE_SET_CALL_MODE flips the cached flag only after OK.
	 */
	private void setCallMode(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message m = mainHandler.obtainMessage();
				Bundle b = new Bundle();
				m.what = HANDLE_SET_CALL_MODE;
				SResponse response = SBHttpClient.setSyncParam(
						application.getWristbandId(), WATCH_PARAM_CALLMOND, isCallMode()?"0":"1");
				if (response != null) {
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		}).start();
	}
	/**
	 * Returns a task that runs support checks 1 and 2 in sequence, caching them as sp_supportGroup
	 * and sp_supportFriend, and reports to HANDLER_CHECK_FUNCTION with the caller's from code. The
	 * second check runs only when the first returned OK.
	 */
	private Runnable checkFunction(final int from) {
		return new Runnable() {
			public void run() {
				Message m = new Message();
				Bundle b = new Bundle();
				m.what = HANDLER_CHECK_FUNCTION;
				SResponse response = SBHttpClient.checkFunctionSupport(
						application.getWristbandId(), 1);
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						String key = application.getWristbandId()
								+ "sp_supportGroup";
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
						response = SBHttpClient.checkFunctionSupport(
								application.getWristbandId(), 2);
						if(response == null)return;
						b.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							key = application.getWristbandId()
									+ "sp_supportFriend";
							Boolean data1 = (Boolean) response.getResult();
							application.sp.edit().putBoolean(key, data1).commit();
							b.putInt("from", from);
						} else {
							b.putString("msg", response.getMsg());
						}
					} else if(response.getCode() == SBProtocol.FAIL){
						b.putInt("code", SBProtocol.FAIL);
						b.putString("msg", response.getMsg());
					}
					m.setData(b);
					mainHandler.sendMessage(m);
				}
			}
		};
	}
	/**
	 * Returns a task that collects watches whose charge is below 15 and, when there is at least
	 * one, asks mainHandler to show the recharge dialog. Entries without a charge value are
	 * skipped.
	 */
	private Runnable getCharge() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getCharge();
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						List<Charge> charges = (List<Charge>) response.getResult();
						for (Charge c : charges) {
							if (c.getCharge() != null) {
								if (c.getCharge() < notityCharge) {
									chargeWristbandIds.add(c.getWristbandId());
								}
							}
						}
						if (chargeWristbandIds.size() > 0) {
							mainHandler.sendEmptyMessage(CHECK_GET_CHARGE);
						}
					}
				}
			}
		};
	}
	/**
	 * Creates the together-mode dialog only when none is open. The distance input defaults to the
	 * last value saved for the watch, or 300.
	 */
	private void showTogetherModeDialog() {
		if (togetherModeDialog == null) {
			togetherModeDialog = new LongTimeHandleDialog(this,R.string.togetherMode);
			togetherModeDialog.showAndHideView(true, false);
			togetherModeDialog.setDialogText(R.string.togetherMode_open);
			togetherModeDialog.setConfirmText(R.string.open);
			togetherModeDialog.setCancleable(false);
			togetherModeDialog.setInputShow(true);
			int tempDistance = application.sp.getInt(
					SP_TOGETHER_DISTANCE + application.curWristbandId, 300);
			togetherModeDialog.setInput(String.valueOf(tempDistance));
			togetherModeDialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Accepts 300 to 5000 inclusive: 250 or 6000 shows the range tip, and
						// non-numeric text the parameter tip. A valid value sends mode 2 and saves
						// the distance. It also switches the dialog to its waiting view, with
						// cancel disabled until mainHandler answers.
						if (togetherModeDialog.getInput() >= 300 && togetherModeDialog.getInput() <= 5000) {
							new Thread(setWatchParm(2)).start();
							togetherModeDialog.showAndHideView(false, true);
							togetherModeDialog.setCancleText(R.string.confirm);
							togetherModeDialog.setCancleBtnEnable(false);
							alarmDistance = togetherModeDialog.getInput();
							application.sp.edit().putInt(SP_TOGETHER_DISTANCE + application.curWristbandId, alarmDistance).commit();
						} else {
							showTip(R.string.togetherMode_distanceError);
						}
					} catch (Exception e) {
						showTip(R.string.togetherMode_distanceParamError);
					}
				}
			});
			togetherModeDialog
					.setCancleListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling clears the stored watch id and discards the dialog, so
							// the next open builds a new one.
							setTogetherId(0);
							togetherModeDialog.hide();
							togetherModeDialog = null;
						}
					});
			togetherModeDialog.show();
		}
	}

	/**
	 * The together-mode watch id is kept in SharedPreferences so it survives restarts; 0 means no
	 * watch is in that mode.
	 */
	private int getTogetherId() {
		return application.sp.getInt(SP_TOGETHER, 0);
	}

	private void setTogetherId(int id) {
		application.sp.edit().putInt(SP_TOGETHER, id).commit();
	}

	private boolean isTogetherModeOpen() {
		return application.sp.getInt(SP_TOGETHER, 0) != 0;
	}

	private boolean isOnTogetherMode(int wristbandId) {
		return getTogetherId() == wristbandId;
	}

	/**
	 * At startup, when the stored together-mode watch is still bound, asks whether to continue.
	 * Continuing broadcasts a switch to that watch and opens the distance dialog; closing clears
	 * the id and sends mode 0. Until the guardian chooses, the phone location layer and guardian
	 * marker stay off.
	 */
	private void isKeepTogetherMode() {
		if (isTogetherModeOpen() && application.watchId.contains(getTogetherId())) {
			noClosedialoCustomDialog = new LongTimeHandleDialog(this,R.string.togetherMode);
			noClosedialoCustomDialog.showAndHideView(true, false);
			noClosedialoCustomDialog.setConfirmText(R.string.open);
			noClosedialoCustomDialog.setCancleText(R.string.close);
			String dialogText = String
					.format(getString(R.string.togetherMode_noClose),
							((Bound) application.getOnWatch(getTogetherId(),
									"WatchMap_Bound")).getWristbandRemark());
			noClosedialoCustomDialog.setDialogText(dialogText);
			noClosedialoCustomDialog.setCancleable(false);
			noClosedialoCustomDialog
					.setConfirmListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction("tbit_changeWatch");
							intent.putExtra(
									"tbit_intent_watchRemark",
									((Bound) application.getOnWatch(
											getTogetherId(), "WatchMap_Bound"))
											.getWristbandRemark());
							intent.putExtra("tbit_intent_watchId",
									getTogetherId());
							sendBroadcast(intent);
							showTogetherModeDialog();
							noClosedialoCustomDialog.hide();
							noClosedialoCustomDialog = null;
						}
					});
			noClosedialoCustomDialog
					.setCancleListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setTogetherId(0);
							new Thread(setWatchParm(0)).start();
							noClosedialoCustomDialog.hide();
							noClosedialoCustomDialog = null;
						}
					});
			noClosedialoCustomDialog.setCancleable(false);
			if (aMap != null) {
				aMap.setMyLocationEnabled(false);
			}
			if (guardianMarker != null) {
				guardianMarker.remove();
				guardianMarker = null;
			}
			noClosedialoCustomDialog.show();
		}
	}

	/**
	 * Offers the system location settings when GPS is off; the dialog is built once and reused.
	 */
	private void showGpsDialog() {
		if (gpsDialog == null) {
			gpsDialog = new CustomDialog(this, R.string.togetherMode, 2);
			gpsDialog.setWhichViewShow(1, new int[]{R.string.togetherMode_noGps});
			gpsDialog.setConfirmBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					gpsDialog.dismiss();
				}
			});
		}
		gpsDialog.show();
	}

	/**
	 * Ignores the fragment and only opens the drawer.
	 */
	public void switchContent(Fragment fragment) {
		drawer.openDrawer(Gravity.START);
	}

	/**
	 * Resets the map for a newly selected watch by clearing every overlay and cached overlay
	 * reference. A synthetic OK code 3 with jump true then redraws the marker from the cached
	 * position with a bounce. Guardian remarks are fetched only when they are not yet cached for
	 * this watch.
	 */
	public void changeChild(String name) {
		drawer.closeDrawer(Gravity.START);
		wristbandName.setText(name);
		aMap.clear();
		childMarker = null;
		guardianMarker = null;
		if(isTogetherModeOpen()){
		}
		circle = null;
		locationLine = null;
		lastLocation = null;
		pointList.clear();
		if (!curWatchIsOnline()) {
			Toast.makeText(this, R.string.tip_watchIsOffline, Toast.LENGTH_SHORT).show();
		}
		Message m = new Message();
		m.what = 3;
		Bundle b = new Bundle();
		b.putInt("code", SBProtocol.OK);
		b.putBoolean("jump", true);
		m.setData(b);
		mainHandler.sendMessage(m);
		setTipImg();
		if (application.getOnWatch("WatchMap_OtherRemark") == null) {
			pool.execute(getAllGuardianRunnable());
		}
	}

	/**
	 * Returns a task that maps guardian ids to remarks for the current watch and caches the map as
	 * WatchMap_OtherRemark.
	 */
	private Runnable getAllGuardianRunnable() {
		return new Runnable() {
			@SuppressLint("UseSparseArrays")
			public void run() {
				SResponse response = SBHttpClient.getByWristbandId(application
						.getWristbandId());
				if (response != null) {
					Message m = new Message();
					Bundle b = new Bundle();
					m.what = 0;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						Map<Integer, String> map = new HashMap<Integer, String>();
						for (Bound b2 : (List<Bound>) response.getResult()) {
							map.put(b2.getGuardianId(),
									b2.getGuardianRemark());
						}
						application.putOnWatch("WatchMap_OtherRemark", map);
					}
				}
			}
		};
	}

	/**
	 * Returns result code 1 and closes the screen.
	 */
	public void appError() {
		drawer.openDrawer(Gravity.START);
		setResult(1);
		finish();
	}

	/**
	 * Refreshes the three badges, each showing 99+ above 99. The voice badge counts the current
	 * watch's voice messages and is hidden in call mode unless the watch has peer voice. The warn
	 * badge adds alarms, message-centre items and system items. The total badge counts alarms,
	 * voice messages and message-centre items of the other watches.
	 */
	private void setTipImg() {
		int sum = getUnread(CHECK_UNREAD_VOICE, false);// 语音
		if (sum > 0 && (!isCallMode() || isPt03())) {
			unreadVoiceSum.setVisibility(View.VISIBLE);
			if (sum > 99) {
				unreadVoiceSum.setText("99+");
			} else {
				unreadVoiceSum.setText(String.valueOf(sum));
			}
		} else {
			unreadVoiceSum.setVisibility(View.GONE);
		}
		Log.d("voice sum", String.valueOf(sum));
		sum = getUnread(CHECK_UNREAD_ALARM, false) + getCurMessageCentreUnread()+ getSystemUnread();// 报警
		if (sum > 0) {
			unreadWarnSum.setVisibility(View.VISIBLE);
			if (sum > 99) {
				unreadWarnSum.setText("99+");
			} else {
				unreadWarnSum.setText(String.valueOf(sum));
			}
		} else {
			unreadWarnSum.setVisibility(View.GONE);
		}
		Log.d("warn sum", String.valueOf(sum));
		sum = getUnread(CHECK_UNREAD_ALARM, true)
				+ getUnread(CHECK_UNREAD_VOICE, true)
				+ getAllMessageCentreUnread();
		if (sum > 0) {
			unreadSum.setVisibility(View.VISIBLE);
			if (sum > 99) {
				unreadSum.setText("99+");
			} else {
				unreadSum.setText(String.valueOf(sum));
			}
		} else {
			// INVISIBLE keeps the badge's layout space, unlike the GONE used for the other two
			// badges.
			unreadSum.setVisibility(View.INVISIBLE);
		}
		Log.d("all sum", String.valueOf(sum));
	}

	/**
	 * Shows the separate call button only for peer-voice watches and resets their voice icon.
	 */
	private void setIndepententCall() {
		isCallVoiceTogether = isPt03();

		if (isCallVoiceTogether) {
			toVoice.setImageResource(R.drawable.ic_map_voice);
			((RelativeLayout) findViewById(R.id.rl_call))
					.setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.rl_call))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Peer-voice support flag that GetSupportTask caches from check 6; false until it is fetched.
	 */
	private boolean isPt03(int wristbandId) {
		String key = wristbandId + "sp_supportP2PVOICE";
		return application.sp.getBoolean(key, false);
	}

	private boolean isPt03() {
		return isPt03((application.getWristbandId()));
	}

	/**
	 * Returns the alarm or voice unread count, or 0 for any other type. With isAll it sums all
	 * other watches, skipping missing counters. Voice counts are left out for watches in call mode
	 * unless they support peer voice.
	 */
	private int getUnread(final int type, boolean isAll) {
		String key;
		if (type == CHECK_UNREAD_ALARM) {
			key = "WatchMap_Alarm_hasNew";
		} else if (type == CHECK_UNREAD_VOICE) {
			key = "WatchMap_Voice_hasNew";
		} else {
			return 0;
		}
		int unReadSum = 0;
		if (isAll) {
			for (int id : application.watchId) {
				// The current watch is excluded here, because the badges that count it use isAll
				// false.
				if (id != application.getWristbandId()) {
					Integer allHasUnread = (Integer) application.getOnWatch(id, key);
					if (allHasUnread != null) {
						if (isPt03(id) || !(key == "WatchMap_Voice_hasNew" && isCallMode(id))) {
							unReadSum += allHasUnread;
						}
					}
				}
			}
		
		} else {
			
			Log.d("get unread",String.valueOf(key != "WatchMap_Voice_hasNew" ? false: true)+ " | " + isCallMode());
			if (isPt03() || !(key == "WatchMap_Voice_hasNew" && isCallMode())) {
				Integer curHadUnread = (Integer) application.getOnWatch(key);
				if (curHadUnread != null) {
					Log.d("get unread", curHadUnread.toString());
					unReadSum = curHadUnread;
				} else {
					Log.d("get unread", "null");
				}
			}
		}
		return unReadSum;
	}
	/**
	 * Adds the edition-introduction and activity counts stored app-wide.
	 */
	private int getSystemUnread(){
		Integer introduceUnread = (Integer) application.getNobelong("WatchMap_Edition_Introduce");
		Integer activitiesUnread = (Integer) application.getNobelong("WatchMap_Activity");
		return introduceUnread + activitiesUnread;
	}

	/**
	 * Returns the sum of one watch's group, friend and system counts, or 0 while any of the three
	 * is still unset.
	 */
	private int getMessageCentreUnread(int wristbandId) {
		Integer groupUnread = (Integer) application.getOnWatch(wristbandId,"WatchMap_Group_New");
		Integer friendUnread = (Integer) application.getOnWatch(wristbandId,"WatchMap_Friend_New");
		Integer systemUnread = (Integer) application.getOnWatch(wristbandId,"WatchMap_System_New");
		if (groupUnread != null && friendUnread != null && systemUnread != null) {
			return groupUnread + friendUnread + systemUnread;
		}
		return 0;
	}

	private int getAllMessageCentreUnread() {
		int sum = 0;
		for (int id : application.watchId) {
			if (id != application.getWristbandId()) {
				sum += getMessageCentreUnread(id);
			}
		}
		return sum;
	}

	private int getCurMessageCentreUnread() {
		return getMessageCentreUnread(application.getWristbandId());
	}

	/**
	 * The menu key opens the drawer. Back closes an open drawer; otherwise the first press shows a
	 * hint, and a second press within 3 s marks the app as exiting, runs appExit and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == Integer.valueOf(0)) {
			drawer.openDrawer(Gravity.START);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == Integer.valueOf(0)) {
			if(!drawer.isDrawerOpen(Gravity.START)){
				if (System.currentTimeMillis() - exitTimeMillis > 3000) {
					Toast.makeText(this, R.string.tip_clickAgainToExit,
							Toast.LENGTH_SHORT).show();
					exitTimeMillis = System.currentTimeMillis();
				} else {
					MobclickAgent.onProfileSignOff();

					application.exit = true;
					appExit();
					finish();
				}
			}else{
				drawer.closeDrawer(Gravity.START);
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		// The map is taken from the fragment on the first resume, once its view exists; later
		// resumes keep it.
		super.onResume();
		if(application.watchs == null){
			doResume = false;
		}
		if (doResume) {
			if(aMap == null) {
				aMap = mapFragment.getBaiduMap();
				initMap();
			}
			MobclickAgent.onResume(this);
			// After the whole app was in the background, watches with WIFI support get one
			// automatic position request.
			if (isBackgroundRun) {
				String key = application.getWristbandId() + "sp_supportWIFI";
				if (application.sp.getBoolean(key, false)) {
					new WifiAutoUpdate().execute();
				}
				isBackgroundRun = false;
			}
			isMsgNotify = false;
			if (notificationManager != null) {
				// Removes the new-message notification posted while the screen was away.
				notificationManager.cancel(2);
			}
			setVoiceOrCall();
			// The alert sound preference is re-read, so changes made in settings apply on return.
			needVoice = application.sp.getBoolean("sp_tipVoice", true);
			if (wristbandName != null && application.getOnGlobal() != null) {
				wristbandName.setText(((Bound) application.getOnWatch("WatchMap_Bound")).getWristbandRemark());
			}
			setTipImg();
			Log.i("watch", "加载 MapActivity 结束");
		}
	}

	/**
	 * isBackgroundRun is set only when the whole app has left the foreground, not when another of
	 * its screens covers this one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (!AppManager.getAppManager().isForeground()) {
			isBackgroundRun = true;
		}
		isMsgNotify = true;
	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**
	 * Unregisters the receiver and cancels the team-limit timer, so no new work is queued after
	 * the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		if (mapReceiver != null) {
			unregisterReceiver(mapReceiver);
		}
		if (teamLimitTimer != null) {
			teamLimitTimer.cancel();
		}
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * A child screen that returns result 1 closes this screen too, passing the result on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	/*
	 * dialog区域
	 * 
	 */
	private void showWakeUpDialog() {
		// Built once. Cancel ends the locate attempt; confirm fetches the SIM number, whose result
		// continues in handler code 3.
		if (dialog == null) {
			dialog = new Dialog(this, R.style.AwakenDialog);
			dialog.setContentView(R.layout.dialog_custom);
			((TextView) dialog.findViewById(R.id.tv_title_dialog))
					.setText(R.string.map_orientation);
			((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
					.setText(R.string.orientation_fail);
			((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							dialog.dismiss();
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						}
					});
			((Button) dialog.findViewById(R.id.btn_doEnsure_diglog))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							progressDialog
									.setMessage(getString(R.string.tip_acquireSimNo));
							progressDialog.show();
							getSimNO();
						}
					});
		}
		dialog.show();
	}

	/**
	 * Built on each call. The pay button opens PayActivity for the first low-balance watch.
	 */
	private void showSimFeeDialog(String msg) {
		simFeeDialog = new CustomDialog(this,
				R.string.recharge_notice_title, 2);
		simFeeDialog.setWhichViewShow(1, new String[]{msg});
		simFeeDialog.setBtnText(R.string.pay_recharge_text);
		simFeeDialog.setConfirmBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MapActivity_Baidu.this, PayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("wristbandId", chargeWristbandIds.get(0));
				intent.putExtras(bundle);
				startActivity(intent);
				simFeeDialog.dismiss();
			}
		});
		simFeeDialog.show();
	}
	/**
	 * Informs the guardian about the work mode. "Not again" sets <id>tbit.workmode to false, so
	 * CHECK_WORK_MODE stays silent for that watch.
	 */
	private void showWorkModeDialog(){
		final LongTimeHandleDialog dialog = new LongTimeHandleDialog(this,R.string.workMode);
		dialog.showAndHideView(true, false);
		dialog.setConfirmText(R.string.ensure);
		dialog.setDialogText(R.string.wm_not_power_saving_mode);
		dialog.setCancleable(true);
		dialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		dialog.setCancleText(R.string.not_tip_anymore);
		dialog.setCancleListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				application.sp.edit().putBoolean(application.getWristbandId()+"tbit.workmode",false).commit();
				dialog.hide();
			}
		});
		dialog.show();
	}
	/**
	 * Built once; the check button opens TeamLimitAlertActivity.
	 */
	private void showTeamLimitAlertDialog(){
		if(teamLimitDialog == null){
			teamLimitDialog = new LongTimeHandleDialog(this,R.string.message);
			teamLimitDialog.showAndHideView(true, false);
			teamLimitDialog.setConfirmText(R.string.go_check);
			teamLimitDialog.setDialogText(R.string.group_tip_up_to_limit);
			teamLimitDialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MapActivity_Baidu.this,TeamLimitAlertActivity.class));
					teamLimitDialog.hide();
				}
			});
			teamLimitDialog.setCancleText(R.string.ignore);
			teamLimitDialog.setCancleListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					teamLimitDialog.hide();
				}
			});
		}
		teamLimitDialog.show();
	}
	/**
	 * Asks before switching. The text depends on the current mode, and setCallMode sends the
	 * opposite value.
	 */
	private void showCallModeDialog(){
		final LongTimeHandleDialog callModeDialog = new LongTimeHandleDialog(this,R.string.voice_switch_mode);
		callModeDialog.showAndHideView(true, false);
		callModeDialog.setDialogText(isCallMode()?R.string.tip_changeTo_voiceMode:R.string.tip_changeTo_callMode);
		callModeDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallMode();
				callModeDialog.hide();
			}
		});
		callModeDialog.setCancleListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callModeDialog.hide();
			}
		});
		callModeDialog.show();
	}
	/**
	 * Fills the info-window fields from the cached position. It starts an address lookup and sets
	 * the point-type icon (0 to 3), the time shifted by the cached time zone (0 if unknown), the
	 * battery icon and the accuracy circle. It does nothing until a position is cached.
	 */
	private void setMarkerTipContent() {
		Log.d("child radius", "set marker tip content");
		LatLng latLng = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
		if (latLng != null) {
			int pointType = (Integer) application.getOnWatch("WatchMap_Position_Type");
			String pointTime = (String) application.getOnWatch("WatchMap_Position_Time");
			String singal = (String) application.getOnWatch("WatchMap_Position_Signal");
			LatLng originLatlng = StringUtils.parseBDLatLngOrginal((String) application.getOnWatch("WatchMap_Position_latlng"));
			try {
				getLocationDescription(originLatlng.longitude, originLatlng.latitude);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (pointType == 0) {
				tipType.setImageResource(R.drawable.alarm_white);
			} else if (pointType == 1) {
				tipType.setImageResource(R.drawable.ic_marker_gps);
				// Only a GPS fix of the together-mode watch enables the distance check, and only
				// once LocationManager has been obtained.
				if(locationManager != null && isOnTogetherMode(application.getWristbandId())){
					needCalculate  = true;
				}
			} else if (pointType == 2) {
				tipType.setImageResource(R.drawable.ic_marker_lbs);
			} else if (pointType == 3) {
				tipType.setImageResource(R.drawable.ic_marker_wifi);
			}
			int timeDifference;
			if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
				timeDifference = 0;
			} else {
				timeDifference = (Integer) application.getOnWatch("WatchMap_timeZone");
			}
			tipTime.setText(StringUtils.disposeTime(pointTime, timeDifference, getResources()));
			Log.d("child singal", singal);
			// The signal string is read as key=value pairs split at commas:
			// "strGGP=...,precision=35" yields strGGP and precision. A string without a comma is
			// not parsed.
			if (!StringUtils.isEmpty(singal) && singal.contains(",")) {
				String[] signal = singal.split(",");
				Map<String, String> map = new HashMap<String, String>();
				for (String s : signal) {
					if (s.contains("=")) {
						String[] temp = s.split("=");
						map.put(temp[0], temp[1]);
					}
				}
				Log.d("child map", map.toString());
				String strGGP = map.get("strGGP");
				if (!StringUtils.isEmpty(strGGP)) {
					// One character of strGGP is read as a battery level from 0 to 9 and grouped
					// into five icons; 5, for example, uses the 3_4 icon. Other values leave the
					// icon unchanged.
					int electircQuantity = Integer.parseInt(strGGP.split("")[3]);
					switch (electircQuantity) {
					case 0:
						tipPower.setImageResource(R.drawable.electric_quantity_0);
						break;
					case 1:
					case 2:
					case 3:
						tipPower.setImageResource(R.drawable.electric_quantity_1_2);
						break;
					case 4:
					case 5:
						tipPower.setImageResource(R.drawable.electric_quantity_3_4);
						break;
					case 6:
					case 7:
						tipPower.setImageResource(R.drawable.electric_quantity_5_6);
						break;
					case 8:
					case 9:
						tipPower.setImageResource(R.drawable.electric_quantity_7_8);
						break;
					}
				}
				String precision = map.get("precision");
				Log.d("child radius", String.valueOf(intPrecision));
				// The precision becomes the circle radius in metres; zero or a negative value
				// draws a zero-radius circle.
				if (precision != null && !precision.equals("")) {
					intPrecision = Integer.parseInt(precision);
					if (intPrecision > 0) {
						addGeoImgOnMap(intPrecision);
					} else {
						addGeoImgOnMap(0);
					}
				}
				if (childMarker != null) {
					childMarker.setPosition(latLng);
				}
			}
		}
	}
	/**
	 * Draws the accuracy circle at the cached position with the given radius, replacing the
	 * previous one, and zooms to fit. The first circle after a reset always zooms: below 100 m to
	 * 19, 300 to 18, 600 to 17, 1200 to 16, 2400 to 15, else 13. Later circles zoom only while
	 * isZoomMap is below 2, using below 2000 m to 16 and 14 beyond; 1500 m gives 15 first and 16
	 * later.
	 */
	private void addGeoImgOnMap(int radius) {
		LatLng latLng = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
		if (circle != null) {
			OverlayOptions ooCircle = new CircleOptions()
			.fillColor(getResources().getColor(R.color.geo_temp))
			.center(latLng)
			.stroke(new Stroke(2, getResources().getColor(R.color.geo_stroke)))
			.radius(radius);
			circle.remove();
			circle = aMap.addOverlay(ooCircle);
			if(isZoomMap < 2){
				if (radius < 100) {
					MapStatus ms = new MapStatus.Builder().target(latLng).zoom(19).build();
					MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
					aMap.animateMapStatus(u);
				} else if (radius < 300) {
					MapStatus ms = new MapStatus.Builder().target(latLng).zoom(18).build();
					MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
					aMap.animateMapStatus(u);
				} else if (radius < 600) {
					MapStatus ms = new MapStatus.Builder().target(latLng).zoom(17).build();
					MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
					aMap.animateMapStatus(u);
				} else if (radius < 2000) {
					MapStatus ms = new MapStatus.Builder().target(latLng).zoom(16).build();
					MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
					aMap.animateMapStatus(u);
				}else {
					MapStatus ms = new MapStatus.Builder().target(latLng).zoom(14).build();
					MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
					aMap.animateMapStatus(u);
				}
				isZoomMap++;
			}
		} else {
			OverlayOptions ooCircle = new CircleOptions()
			.fillColor(getResources().getColor(R.color.geo_temp))
			.center(latLng)
			.stroke(new Stroke(2, getResources().getColor(R.color.geo_stroke)))
			.radius(radius);
			circle = aMap.addOverlay(ooCircle);
			
			if (radius < 100) {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(19).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			} else if (radius < 300) {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(18).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			} else if (radius < 600) {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(17).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			} else if (radius < 1200) {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(16).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			} else if (radius < 2400) {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(15).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			}else {
				MapStatus ms = new MapStatus.Builder().target(latLng).zoom(13).build();
				MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
				aMap.animateMapStatus(u);
			}
		}
	}
	/**
	 * Looks up the address on a new thread unless the point is within 10 m of the last
	 * successfully resolved one. Failures keep lastLocation, so the next call retries. The result
	 * goes to mainHandler code 7, with a fallback text on error.
	 */
	private void getLocationDescription(final double lon, final double lat) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (lastLocation == null || TbitUtil.getDistance(lastLocation, new LatLng(lat, lon)) > 10) {
					SResponse response = SBHttpClient.getLocationdescription(lon, lat);
					if (response != null) {
						Message m = new Message();
						m.what = 7;
						Bundle b = new Bundle();
						b.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							b.putString("desc", (String) response.getResult());
							lastLocation = new LatLng(lat, lon);
						} else {
							b.putString("desc", getString(R.string.tip_getAddressFail));
						}
						m.setData(b);
						mainHandler.sendMessage(m);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends an SMS to the given number. Text of 70 characters or more is split into parts, and
	 * each part is sent separately.
	 */
	private void MySendMessage(String content, String phone) {
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,new Intent(), 0);
		if (content.length() >= 70) {
			ArrayList<String> ms = smsManager.divideMessage(content);
			for (String str : ms) {
				smsManager.sendTextMessage(phone, null, str, sentIntent, null);
			}
		} else {
			smsManager.sendTextMessage(phone, null, content, sentIntent, null);
		}
	}

	/**
	 * Replaces the cached team-limit list whenever it changes. Returns true only when the new list
	 * has an entry not in the cached one, compared by team id, watch id and max route count.
	 * Cached {A,B} and new {A} updates the cache quietly; new {A,C} returns true.
	 */
	private boolean isTeamLimitAlertNeedFresh(
			List<TeamMessageLimitBean> origin,
			List<TeamMessageLimitBean> newData) {
		boolean z = false;
		if (origin.size() == 0 && newData.size() != 0) {
			z = true;
			setTeamLimitAlertData(newData);
		} else if (newData.size() == 0 && origin.size() != 0) {
			setTeamLimitAlertData(newData);
		} else {
			if (newData.size() == 0 && origin.size() == 0) {
			} else {
				boolean hasNewId = true;
				for (TeamMessageLimitBean newBean : newData) {
					for (TeamMessageLimitBean originBean : origin) {
						if (newBean.getTeamId() == originBean.getTeamId()&& newBean.getWristbandId() == originBean.getWristbandId()&& newBean.getMaxRouteCnt() == originBean.getMaxRouteCnt()) {
							hasNewId = false;
							break;
						} 
					}
					if (hasNewId) {
						z = true;
						setTeamLimitAlertData(newData);
						return z;
					} else {
						hasNewId = true;
					}
				}
				if (newData.size() != origin.size()) {
					setTeamLimitAlertData(newData);
				}
			}
		}
		return z;
	}

	private void setTeamLimitAlertData(List<TeamMessageLimitBean> newData) {
		application.teamLimitMessages.clear();
		application.teamLimitMessages.addAll(newData);
	}

	/**
	 * Animates the marker dropping from 100 pixels above the cached position with a bounce over
	 * 1500 ms, stepping every 16 ms. Each step blends the start and end points by the interpolated
	 * fraction t and stops once t reaches 1.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Projection proj = aMap.getProjection();
		final LatLng latLng = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isRunning && application.watchs != null){
					if (latLng != null) {
						long elapsed = SystemClock.uptimeMillis() - start;
						float t = interpolator.getInterpolation((float) elapsed/ duration);
						double lng = t * latLng.longitude
								+ (1 - t) * startLatLng.longitude;
						double lat = t * latLng.latitude
								+ (1 - t) * startLatLng.latitude;
						marker.setPosition(new LatLng(lat, lng));
						if (t < 1.0) {
							handler.postDelayed(this, 16);
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the together-mode notification with default sound, vibration and lights. It uses id
	 * 1, separate from the message notification's id 2.
	 */
	private void initNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notification = new Notification(R.drawable.logo_01, getString(R.string.app_name), System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
	}

	private void showTip(int tipId) {
		showTip(getString(tipId));
	}

	private void showTip(String tipContent) {
		Toast.makeText(this, tipContent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Marks the screen as closing before super.finish so late callbacks stop, and dismisses the
	 * progress dialog and the icon downloader.
	 */
	@Override
	public void finish() {
		isRunning = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (downIconManager != null) {
			downIconManager.cancle();
		}
		super.finish();
	}
	/**
	 * Shows the switch-mode guide near the bottom left, 45 dp and 70 dp from the edges. Closing it
	 * stores false under SP_GUIDE_SWITCH_MODE.
	 */
	private void showErrorDialog() {
		final Dialog dialog = new Dialog(this, R.style.NewFeatureStyle);
		TextView view1 = (TextView) findViewById(R.id.switchCallmode_guide);
		dialog.setContentView(R.layout.dialog_learn_switch_mode);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp.x = TbitUtil.dip2px(MapActivity_Baidu.this, 45);
		lp.y = TbitUtil.dip2px(MapActivity_Baidu.this, 70);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(false);
		((ImageView) dialog.findViewById(R.id.switchCallmode_guide_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				dialog.dismiss();
				application.sp.edit().putBoolean(SP_GUIDE_SWITCH_MODE, false).commit();
			}
		});
		dialog.show();
	}
	/**
	 * Calls the watch after confirmation, preferring its short number over the cached SIM number.
	 * With neither, it asks the guardian to set the SIM number.
	 */
	private void makeCall(){
		String simNo = (String) application.getOnWatch("WatchMap_SimNo");
		Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
		if(bound != null){
			if(bound.getWatchShortPhone() != null && !"".equals(bound.getWatchShortPhone())){
				simNo = bound.getWatchShortPhone();
			}
		}
		final String simno = simNo;
		if (!StringUtils.isEmpty(simNo)) {
			String dialogText = String.format(getString(R.string.dialog_call_text), simNo);
			makeLongtimehandleDialog(getString(R.string.call), dialogText,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(MapActivity_Baidu.this, "umeng_callButton");
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + simno));
					startActivity(intent);
					longTimeHandleDialog.hide();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					longTimeHandleDialog.hide();
				}
			});
		}else{
			Toast.makeText(MapActivity_Baidu.this, R.string.tip_setSimNoFirst, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Point-of-interest taps are not handled.
	 */
	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}
	
	/*abount guardian*/ 

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Handles each phone fix from LocationClient while together mode runs. When the distance
		// check is on, the fix has positive latitude and accuracy under 100 m, it measures the
		// distance to the watch. It notifies once when the distance exceeds alarmDistance and the
		// watch fix is type 2 or 3, and re-arms at or below that distance: with 300, 420 notifies
		// and 280 re-arms.
		if (location != null) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Log.d("on location change", String.valueOf(needCalculate)+" | "+geoLat+" | "+location.getRadius());
			if (needCalculate && geoLat > 0 && location.getRadius() < 100) {
				togetherMode_distance = (int) TbitUtil
						.getDistance(StringUtils.parseBDLatLng((String) application
								.getOnWatch(getTogetherId(),
										"WatchMap_Position_latlng")),
								new LatLng(geoLat, geoLng));
				Log.d("on locatino change", "calculate distance | "+showNotification+" | "+togetherMode_distance);
				int pointType = (Integer) application.getOnWatch("WatchMap_Position_Type");
				if (showNotification && togetherMode_distance > alarmDistance && 
						(pointType == 2 || pointType == 3)) {
					initNotification();
					Intent intent = new Intent(this, TogetherModeActivity.class);
					intent.putExtra("wristbandName", ((Bound) application.getOnWatch(getTogetherId(), "WatchMap_Bound")).getWristbandRemark());
					intent.putExtra("myPosition", geoLat + "," + geoLng);
					intent.putExtra("watchPosition", (String) application.getOnWatch(getTogetherId(), "WatchMap_Position_latlng"));
					intent.putExtra("curTime", System.currentTimeMillis());
					intent.putExtra("watchId", String.valueOf(application.getWristbandId()));
					intent.putExtra("guardianId", String.valueOf(application.getGuardianId()));
					PendingIntent pi = PendingIntent.getActivity(this, 0,
							intent, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(this,
							getString(R.string.app_name),
							getString(R.string.togetherMode), pi);
					notificationManager.notify(1, notification);
					showNotification = false;
				} else if(togetherMode_distance <= alarmDistance) {
					showNotification = true;
				}
				Message message = new Message();
				message.what = 7;
				Bundle bundle  = new Bundle();
				bundle.putInt("code", SBProtocol.OK);
				// The address line is re-posted without the old "(...)" distance suffix, so code 7
				// appends the new one exactly once.
				bundle.putString("desc", tipDesc.getText().toString().split("\\(")[0]);
				message.setData(bundle);
				mainHandler.sendMessage(message);
			}
					
			// The guardian marker follows the phone only while the current watch is the
			// together-mode watch. Moves after the first require a positive latitude and
			// longitude.
			if(isOnTogetherMode(application.getWristbandId())){
				if (guardianMarker == null) {
					addMarkersToMap(new LatLng(geoLat, geoLng), false);
				} else {
					if(geoLat > 0 && geoLng > 0){
						guardianMarker.setPosition(new LatLng(geoLat, geoLng));
					}
				}
			}
		}
	}
	/**
	 * Builds and shows a non-cancelable confirm dialog from resource ids. The dialog is kept in
	 * longTimeHandleDialog so the listeners can hide it.
	 */
	private void makeLongtimehandleDialog(int titleRes,int dialogTextRes,View.OnClickListener confirmListener,View.OnClickListener cancleListener){
		longTimeHandleDialog = new LongTimeHandleDialog(this,titleRes);
		longTimeHandleDialog.showAndHideView(true, false);
		longTimeHandleDialog.setDialogText(dialogTextRes);
		longTimeHandleDialog.setCancleable(false);
		longTimeHandleDialog.setConfirmListener(confirmListener);
		longTimeHandleDialog.setCancleListener(cancleListener);
		longTimeHandleDialog.show();
	}
	/**
	 * Does the same from strings.
	 */
	private void makeLongtimehandleDialog(String title,String dialogText,View.OnClickListener confirmListener,View.OnClickListener cancleListener){
		longTimeHandleDialog = new LongTimeHandleDialog(this,title);
		longTimeHandleDialog.showAndHideView(true, false);
		longTimeHandleDialog.setDialogText(dialogText);
		longTimeHandleDialog.setCancleable(false);
		longTimeHandleDialog.setConfirmListener(confirmListener);
		longTimeHandleDialog.setCancleListener(cancleListener);
		longTimeHandleDialog.show();
	}
	/**
	 * Builds the location options once: high-accuracy mode, bd09ll coordinates, a 10000 ms scan
	 * interval, and address, description and POI details.
	 */
	public LocationClientOption getDefaultLocationClientOption() {
		if (mOption == null) {
			mOption = new LocationClientOption();
			mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			mOption.setCoorType("bd09ll");
			mOption.setScanSpan(10000);
			mOption.setIsNeedAddress(true);
			mOption.setIsNeedLocationDescribe(true);
			mOption.setNeedDeviceDirect(false);
			mOption.setLocationNotify(false);
			mOption.setIgnoreKillProcess(true);
			mOption.setIsNeedLocationDescribe(true);
			mOption.setIsNeedLocationPoiList(true);
			mOption.SetIgnoreCacheException(false);
		}
		return mOption;
	}
	/**
	 * Polls the current watch's online state after a wake-up: up to 16 queries 2 s apart, about 30
	 * s. It stops early when the watch is online or the screen closes.
	 */
	class GetOnlineTask extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			int counter = 0;
			// The online query takes a list, so the current watch id is wrapped in a one-element
			// list.
			List<Integer> temp = new ArrayList<Integer>() {{add(application.getWristbandId());}};
			while (true) {
				response = SBHttpClient.getrealOnline(temp);
				if(response != null && response.getCode() == SBProtocol.OK){
					try {
						List<Online> onlines = (List<Online>) response.getResult();
						if(onlines.size() > 0 && onlines.get(0).isOnline()){
							return null;
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}	
				}
				// The counter runs from 0 to 14 while sleeping between queries, so the 16th query
				// ends the loop.
				if(counter++ < 15 && isRunning){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}else{
					return null;
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Ends the locate attempt; a watch found online gets a fresh position request.
			if(isRunning && response != null){
				isLocating = false;
				waittingPosition.setVisibility(View.GONE);
				doGetPosition.setEnabled(true);
				if(response.getCode() == SBProtocol.OK){
					List<Online> tempResult = (List<Online>) response.getResult();
					if(tempResult.size() > 0 && tempResult.get(0).isOnline()){
						new GetPosTask().execute();
					}
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Sends the point command once more after a wake-up; only a connection failure is reported.
	 */
	class GetPosTask extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getPositionImmediately(application.getWristbandId(), "2", "7");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && response != null){
				isLocating = false;
				waittingPosition.setVisibility(View.GONE);
				doGetPosition.setEnabled(true);
				if (response.getCode() == SBProtocol.CON_FAIL) {
					showTip(R.string.connectFail);
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Downloads the welcome ad image only when its id differs from the stored one (-1 before any
	 * download). After a successful download, the id, time window and link are saved.
	 */
	class DownloadWelcomeAd extends AsyncTask<WelcomeAd, Void, Void> {
		SResponse response;
		WelcomeAd ad;
		@Override
		protected Void doInBackground(WelcomeAd... params) {
			ad = params[0];
			int currentAdVersion = application.sp.getInt("welcomeAd_id", -1);
			if (ad != null && ad.getAdImageId() != currentAdVersion) {
				response = SBHttpClient.downloadWelcomeAd(ad.getImageURL());
			} else {
				response = null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && response != null){
				if (response.getCode() == SBProtocol.OK) {
					application.sp.edit().putInt("welcomeAd_id", ad.getAdImageId()).commit();
					application.sp.edit().putString("welcomeAd_starttime", ad.getStartTime()).commit();
					application.sp.edit().putString("welcomeAd_endtime", ad.getEndTime()).commit();
					application.sp.edit().putString("welcomeAd_url", ad.getLinkURL()).commit();
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Writes each entry as a watch parameter. response keeps only the last result, so a CALLJT
	 * entry is judged by the last write.
	 */
	class SetSyncParam extends AsyncTask<Map<String, String>, Void, Void> {
		Map<String, String> map;
		SResponse response;
		@Override
		protected Void doInBackground(Map<String, String>... params) {
			map = params[0];
			for (Map.Entry<String, String> entry : map.entrySet()) {
				response = SBHttpClient.setSyncParam(application.getWristbandId(), entry.getKey(), entry.getValue());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(isRunning && response != null){
				progressDialog.dismiss();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					if (entry.getKey().equals("CALLJT")) {
						if (response.getCode() == SBProtocol.OK) {
							makeCall();
						} else if (response.getCode() == SBProtocol.CON_FAIL) {
							showTip(R.string.connectFail);
						} else {
							showTip(SBProtocol.getErrorInfo(response.getMsg(),getResources()));
						}
					} 
				}
			}
		}
	}
	/**
	 * Reads CALLJT before calling. When it is on, the guardian is asked to turn it off first;
	 * SetSyncParam then writes 0 and calls on success. When it is off, the call starts at once. A
	 * connection failure still calls, and other errors show the server message.
	 */
	class GetBatchWatchParam extends AsyncTask<Void, Void, Void> {
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getBatchSyncParam(application.getWristbandId(), "CALLJT");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && response != null){
				progressDialog.dismiss();
				if (response.getCode() == SBProtocol.OK) {
					HashMap<String, String> map = (HashMap<String, String>) response.getResult();
					if (map.containsKey("CALLJT")) {
						if (StringUtils.parseBoolean(map.get("CALLJT"))) {
							makeLongtimehandleDialog(R.string.call,R.string.tip_switch_mode_while_call, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									progressDialog
											.setMessage(getString(R.string.tip_pls_wait));
									progressDialog.show();
									Map<String, String> map = new HashMap<String, String>();
									map.put("CALLJT", String.valueOf(0));
									new SetSyncParam().execute(map);
									longTimeHandleDialog.hide();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									longTimeHandleDialog.hide();
								}
							});
						} else {
							makeCall();
						}
					} 
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					showTip(R.string.connectFail);
					makeCall();
				} else {
					showTip(SBProtocol.getErrorInfo(response.getMsg(),getResources()));
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Runs the support checks in order and caches each OK result: 1 as sp_supportGroup, 2 as
	 * sp_supportFriend, 5 as sp_supportWIFI, 6 as sp_supportP2PVOICE and 7 as sp_support1.3.6. Bad
	 * or missing results are logged and leave the old flag.
	 */
	class GetSupportTask extends AsyncTask<Void, Void, Void>{
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), 1);
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					String key = application.getWristbandId()
							+ "sp_supportGroup";
					try {
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), 2);
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					String key = application.getWristbandId()
							+ "sp_supportFriend";
					try {
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), 5);
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					String key = application.getWristbandId()
							+ "sp_supportWIFI";
					try {
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), 6);
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					String key = application.getWristbandId()+ "sp_supportP2PVOICE";
					try {
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), 7);
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					String key = application.getWristbandId() + "sp_support1.3.6";
					try {
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs when the last check returned anything. It refreshes the call buttons and, for
			// WIFI watches whose last fix was not type 3, requests a new position automatically.
			if(isRunning && response != null){
				setIndepententCall();
				String k = application.getWristbandId() + "sp_supportWIFI";
				if (application.sp.getBoolean(k, false)) {
					try {
						if ((Integer)application.getOnWatch("WatchMap_Position_Type") != 3) {
							new WifiAutoUpdate().execute();
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Fetches the current welcome ad and passes it to DownloadWelcomeAd when it parses.
	 */
	class GetWelcomeAd extends AsyncTask<Void, Void, Void>{
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getWelcomeAd();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && response != null){
				if (response.getCode() == SBProtocol.OK) {
					try {
						WelcomeAd ad = JSON.parseObject(response.getResult().toString(), WelcomeAd.class);
						if (ad != null) {
							new DownloadWelcomeAd().execute(ad);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Requests a position and tries to wake the watch only when the server answers FAIL. The
	 * wake-up needs an OK wristband lookup and a cached SIM number; the task then sends the
	 * wake-up command and polls online up to 9 times, 2 s apart. Only a final online response
	 * leads onPostExecute to send GetPosTask.
	 */
	class WifiAutoUpdate extends AsyncTask<Void, Void, Void>{
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getPositionImmediately(application.getWristbandId(), "2", "7");
			if (response != null) {
				// Any answer other than FAIL ends the task with nothing left to do.
				if (response.getCode() != SBProtocol.FAIL) {
					response = null;
				} else {
					// 命令发送失败，尝试唤醒设备
					response = SBHttpClient.getWristbandById(application.getWristbandId());

					if (response == null || response.getCode() != SBProtocol.OK) {
						response = null;
					} else if (StringUtils.isEmpty((String) application.getOnWatch("WatchMap_SimNo"))) {
						response = null;
					} else {
						response = SBHttpClient.dedicatedSimCommand(application.getWristbandId(), 1);
						if (response != null && response.getCode() == SBProtocol.OK) {
							List<Integer> temp = new ArrayList<Integer>() {{add(application.getWristbandId());}};
							int counter = 0;
							while (true) {
								response = SBHttpClient.getrealOnline(temp);
								if(response != null && response.getCode() == SBProtocol.OK){
									try {
										List<Online> onlines = (List<Online>) response.getResult();
										if(onlines.size() > 0 && onlines.get(0).isOnline()){
											return null;
										}
									} catch (ClassCastException e) {
										e.printStackTrace();
									}	
								}
								if(counter++ < 8 && isRunning){
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}				
								}else{
									return null;
								}
							}
						}
						response = null;
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && response != null){
				if (response.getCode() == SBProtocol.OK) {
					List<Online> tempResult = (List<Online>) response.getResult();
					if (tempResult != null && tempResult.size() > 0) {
						if (tempResult.get(0).isOnline()) {
							new GetPosTask().execute();
						}
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Passes the map snapshot to getMapScreenShot.
	 */
	@Override
	public void onSnapshotReady(Bitmap bitmap) {
		getMapScreenShot(bitmap);
	}
}
