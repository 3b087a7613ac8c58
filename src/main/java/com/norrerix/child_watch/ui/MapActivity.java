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
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapScreenShotListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.Projection;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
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
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends ActionBarActivity implements
		OnMarkerClickListener, OnClickListener, OnMapClickListener,
		InfoWindowAdapter, AMapLocationListener, OnMapScreenShotListener,
		LocationSource {
	private final String WATCH_PARAM_TIMEZONE = "TZ";
	private final String WATCH_PARAM_CALLMOND = "THMODE";
	private final int CHECK_UNREAD_VOICE = 1;
	private final int CHECK_UNREAD_ALARM = 2;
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
	// 最低电量提醒电量
	private static final Float notityCharge = 15F;
	// 功能点检查的来源：菜单或消息中心
	private final int GETFUN_FROM_MENU = 0;
	private final int GETFUN_FROM_MCENTRE = 1;
	private Dialog dialog, otherDialog;
	private ImageView toVoice, toWarn, doGetPosition, waittingPosition,
			toIndepententCall;
	private ImageButton toMore;
	private Button unreadVoiceSum, unreadWarnSum, unreadGroupApply, unreadSum;
	private ImageView showOtherDialog, tipType, tipPower;
	private TextView wristbandName, tipTime, tipDesc;
	private LeftSlidingMenuFragment_new leftFragment;
	private ImageButton ivTitleBtnLeft;
	private SBApplication application;
	private GroupGridViewAdapter adapter;
	private CustomProgressDialog progressDialog;
	private BroadcastReceiver mapReceiver;
	private IntentFilter filter;
	private DrawerLayout drawer;
	private LongTimeHandleDialog noClosedialoCustomDialog = null;
	private LongTimeHandleDialog togetherModeDialog = null;
	private boolean isMsgNotify = false;
	private NotificationManager notificationManager;
	private Notification notification, msgNoti;
	private UiSettings uiSettings;
	private Marker childMarker = null, guardianMarker = null;
	private AMap aMap;
	private boolean isLocating = false;
	private long exitTimeMillis = 0L;
	// 某个小孩在地图显示的时候收到新的语音或者警告，是否提醒，默认提醒
	private boolean needVoice = true, showNotification = true;
	private int alarmDistance = 100;
	private boolean groupApply = false, friendApply = false;
	// 是否是pt03，是否支持语音与通话同在
	private boolean isCallVoiceTogether = false;
	// 当前是否运行
	private boolean isRunning;
	private boolean isBackgroundRun = false;
	// 定位精度对象
	private Circle circle;
	// gps相关
	private LocationManagerProxy locationManager;
	// 画线构造参数
	private Polyline locationLine;
	private List<LatLng> pointList = new LinkedList<LatLng>();
	// 下载图标管理器
	private DownIconManager downIconManager;
	private MediaPlayer mMediaPlayer;
	private int togetherMode_distance = 0;
	private CustomDialog gpsDialog, simFeeDialog;
	private LongTimeHandleDialog teamLimitDialog, longTimeHandleDialog;
	// 上一次计算的位置
	private LatLng lastLocation = null;
	// team提醒计时器
	private TimerTask teamLimitTask;
	private Timer teamLimitTimer;
	private List<Integer> chargeWristbandIds = new ArrayList<Integer>();
	// 更新
	private UpdateManager manager;
	private final String TAG = "kareme_map";
	// 线程池
	private ExecutorService pool;
	private Handler mainHandler;
	private HandlerThread handlerThread;
	private Handler handler;
	private final String SP_POS = "POSITION", SP_TOGETHER = "togetherMode",
			SP_TOGETHER_DISTANCE = "togetherModeDistance",
			SP_GUIDE_SWITCH_MODE = "switchModeGuide";
	// db
	private MyDatabaseHelper dbHelper;
	// 此activity是否继续
	private boolean doResume = true;
	private boolean needCalculate = false;
	private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm",
			Locale.getDefault());
	// 精度
	private int intPrecision;
	// 是否已经zoom
	private int isZoomMap = 0;
	private final long TEAM_LIMIT_DELAY = 5 * 60 * 1000;
	private Map<Integer, Boolean> onceToExecuteMap = new HashMap<Integer, Boolean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;
		setContentView(R.layout.activity_map);
		leftFragment = (LeftSlidingMenuFragment_new) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		getSupportActionBar().hide();
		application = SBApplication.getInstance();
		application.setMapType(SBProtocol.MAP_GAODE);
		if (application.getOnGlobal() == null) {
			Log.e("watch map", "null|" + application.watchs);
			doResume = false;
			finish();
		} else {
			doResume = true;
			for (int i : application.watchId) {
				onceToExecuteMap.put(i, false);
			}
			onceToExecuteMap.put(application.getWristbandId(), true);
			AppManager.getAppManager().addActivity(this);
			initMsgNoti();
			// 初始化两个handler
			handlerThread = new HandlerThread("threadTag");
			handlerThread.start();
			mainHandler = createMainHandler();
			handler = createHandler();
			dbHelper = new MyDatabaseHelper(getApplicationContext(),
					MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);
			pool = Executors.newFixedThreadPool(2);
			pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, false));// 设定模式
			pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));// 设定时区
			pool.execute(getLocationInfo());// 定位
			pool.execute(getOnlinesInfo());// 在线状态
			pool.execute(getMessageInfo());// 消息
			pool.execute(getAllGuardianRunnable());// 监护关系
			pool.execute(getCharge());// 收费
			pool.execute(getWorkMode());// 工作模式
			pool.execute(getActivityMessages());// 活动消息

			new GetSupportTask().execute();
			new GetWelcomeAd().execute();
			// 团队限制消息
			teamLimitTimer = new Timer();
			teamLimitTask = new TimerTask() {
				@Override
				public void run() {
					StringBuilder sb = new StringBuilder();
					if (application != null && application.watchs != null
							&& isRunning) {
						for (int id : application.watchId) {
							boolean isMain = StringUtils
									.parseBoolean(((Bound) application
											.getOnWatch(id, "WatchMap_Bound"))
											.getIsMain());
							if (isMain) {
								sb.append(id + ",");
							}
						}
						if (sb.length() != 0) {
							sb.deleteCharAt(sb.length() - 1);
							pool.execute(getTeamLimitMessages(sb.toString()));
						}
						// 活动消息
						pool.execute(getActivityMessages());
					}
				}
			};
			teamLimitTimer.scheduleAtFixedRate(teamLimitTask, TEAM_LIMIT_DELAY,
					TEAM_LIMIT_DELAY);

			if (aMap == null) {
				aMap = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();
			}
			String temp = application.sp.getString(SP_POS, "");
			if (!StringUtils.isEmpty(temp)) {
				try {
					String[] pos = temp.split(",");
					aMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(new LatLng(
									Double.parseDouble(pos[0]), Double
											.parseDouble(pos[1])), 20f, 0f,
									0f)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			initView();

			progressDialog = new CustomProgressDialog(this);

			// 注册接收数据广播
			mapReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context arg0, Intent intent) {
					String type = intent.getAction();
					if (application.watchs != null && isRunning) {
						if (type.equals("tbit.position")) {
							if (AppManager.currentActivity() instanceof MapActivity) {
								manager.tryShowNoticDialog();
							}
							// 再判断时区是否存在
							if (!application.getOnGlobal().containsKey(
									"WatchMap_timeZone")) {
								pool.execute(getWatchsParam(
										WATCH_PARAM_TIMEZONE, false));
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
							application.setWristbandId(intent.getExtras()
									.getInt("tbit_intent_watchId"));
							if (!application.getOnGlobal().containsKey(
									"WatchMap_timeZone")) {
								pool.execute(getWatchsParam(
										WATCH_PARAM_TIMEZONE, false));
							}
							changeChild(intent.getExtras().getString(
									"tbit_intent_watchRemark"));
							setIndepententCall();
							setVoiceOrCall();
							pool.execute(getWorkMode());// 工作模式
							if (onceToExecuteMap.get(application
									.getWristbandId()) == null
									|| !onceToExecuteMap.get(application
											.getWristbandId())) {
								new GetSupportTask().execute();
								onceToExecuteMap.put(
										application.getWristbandId(), true);
							}
							isZoomMap = 1;
							otherDialog = null;
							if (isLocating) {
								isLocating = false;
								waittingPosition.setVisibility(View.GONE);
								doGetPosition.setEnabled(true);
							}
						} else if (type.equals("tbit_goSetWatch")) {
							application.setWristbandId(intent.getExtras()
									.getInt("tbit_intent_watchId"));
							changeChild(intent.getExtras().getString(
									"tbit_intent_watchRemark"));
							Intent temp = new Intent(MapActivity.this,
									More_setWatchInfo_Activity.class);
							startActivity(temp);
						}

					}
				}
			};
			filter = new IntentFilter();
			filter.addAction("tbit.position");
			filter.addAction("tbit.online");
			filter.addAction("tbit.message");
			filter.addAction("tbit.linkFali");
			filter.addAction("tbit_changeWatch");
			filter.addAction("tbit_goSetWatch");
			registerReceiver(mapReceiver, filter);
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
			initMap();
			pool.execute(getPushRunnable());
			// 检查更新
			manager = new UpdateManager(this);
			manager.tryShowNoticDialog();
			// 显示新版本介绍
			if (!application.sp.contains("sp_edition_"
					+ getString(R.string.app_version))) {
				application.putNobelongGlobal("WatchMap_Edition_Introduce", 1);
				putMessageTime("INTRODUCE");
				setTipImg();
			}
			// 下载图标
			downIconManager = new DownIconManager(this);
			downIconManager.start();
			// 检查是否保持togetherMode
			isKeepTogetherMode();
			// 设置保存在SD卡上的监护者头像
			resetGuardianIcon();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isRunning && application.watchs != null) {
					super.handleMessage(msg);
					Bundle bundle;
					int code;
					switch (msg.what) {
					case HANDLER_SET_MODE:// 设置模式
						bundle = msg.getData();
						code = bundle.getInt("code");
						if (code == SBProtocol.OK) {
							handler.post(getLocationInfo());
							handler.post(getOnlinesInfo());
							handler.post(getMessageInfo());
						}
						break;
					case 3:
						progressDialog.dismiss();
						code = msg.getData().getInt("code");
						if (code == SBProtocol.OK) {
							if (StringUtils.isEmpty((String) application
									.getOnWatch("WatchMap_SimNo"))) {
								Toast.makeText(MapActivity.this,
										R.string.tip_setSimNoFirst,
										Toast.LENGTH_SHORT).show();
								Intent temp = new Intent(MapActivity.this,
										More_SMS_Activity.class);
								temp.putExtra("hasGetSim", true);
								startActivity(temp);
								dialog.dismiss();
								isLocating = false;
								waittingPosition.setVisibility(View.GONE);
								doGetPosition.setEnabled(true);
							} else {
								progressDialog
										.setMessage(getString(R.string.tip_awakeningWatch));
								progressDialog.show();
								dedicatedWakeup();
							}
						} else {
							Toast.makeText(MapActivity.this,
									R.string.tip_getSimNoFail,
									Toast.LENGTH_SHORT).show();
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						}
						break;
					case 4:
						changeMarkerIcon();
						break;
					case HANDLER_CHECK_FUNCTION:
						bundle = msg.getData();
						code = bundle.getInt("code");
						if (code == SBProtocol.OK) {
							Toast.makeText(MapActivity.this,
									R.string.tip_sendCommandSuc,
									Toast.LENGTH_SHORT).show();
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						} else if (code == SBProtocol.FAIL) {
							showWakeUpDialog();
						} else {
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
							Toast.makeText(MapActivity.this,
									R.string.connectFail, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 6:
						bundle = msg.getData();
						code = bundle.getInt("code");
						if (code == SBProtocol.OK) {
							dialog.dismiss();
							Toast.makeText(MapActivity.this,
									R.string.tip_orientationSendSuc,
									Toast.LENGTH_SHORT).show();
						} else if (code == SBProtocol.FAIL) {
							Toast.makeText(
									MapActivity.this,
									SBProtocol.getErrorInfo(
											bundle.getString("msg"),
											getResources()), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(MapActivity.this,
									R.string.connectFail, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					}
				}
			}
		};
	}

	@SuppressLint("HandlerLeak")
	private Handler createMainHandler() {
		return new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (isRunning && application.watchs != null) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:// 在线状态
						if (msg.getData().getInt("code") == SBProtocol.OK) {
							changeMarkerIcon();
						}
						break;
					case CHECK_TEAM_LIMIT_ALERT:// 团队
						Bundle teamLimitAlertBundle = msg.getData();
						if (teamLimitAlertBundle.getInt("code") == SBProtocol.OK) {
							try {
								List<TeamMessageLimitBean> tempBeans = JSON
										.parseArray(
												teamLimitAlertBundle
														.getString("data"),
												TeamMessageLimitBean.class);
								if (tempBeans != null
										&& isTeamLimitAlertNeedFresh(
												application.teamLimitMessages,
												tempBeans)) {
									startActivity(new Intent(MapActivity.this,
											DialogActivity.class));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							Log.d("asd", "teamLimitError: "
									+ teamLimitAlertBundle.getString("msg"));
						}
						break;
					case CHECK_WORK_MODE:// 工作模式
						Bundle bundleWm = msg.getData();
						int code = bundleWm.getInt("code");
						if (code == SBProtocol.OK) {
							int workMode = bundleWm.getInt("workmode");
							if (workMode != 0
									&& application.sp.getBoolean(
											application.getWristbandId()
													+ "tbit.workmode", true)) {
								// 你的手表当前的模式可能会使你接受不到消息
								if (AppManager.currentActivity() instanceof MapActivity) {
									showWorkModeDialog();
								}
							}
						}
						break;
					case CHECK_GET_CHARGE:// 收费
						if (AppManager.currentActivity() instanceof MapActivity) {
							showSimFeeDialog(String
									.format(getString(R.string.recharge_notice_message),
											String.valueOf(chargeWristbandIds
													.size()), notityCharge));
						}
						break;
					case 7:// 地址
						Bundle bundle1 = msg.getData();
						if (bundle1.getInt("code") == SBProtocol.OK) {
							tipDesc.setText(bundle1.getString("desc"));
							String tempStr = "";
							if (isOnTogetherMode(application.getWristbandId())
									&& togetherMode_distance > 0) {
								tempStr = "("
										+ getString(R.string.togetherMode_distance)
										+ togetherMode_distance
										+ getString(R.string.meter)
										+ ")";
							} else if (intPrecision > 0) {
								tempStr = "";
							}
							tipDesc.setText(tipDesc.getText().toString()
									+ tempStr);
						}
						break;
					case CHECK_UPDATE:// 更新
						application
								.watchAddOne(application.getWristbandId(),
										"WatchMap_System_New");
						putMessageTime("SYSTEM");
						setTipImg();
						break;
					case HANDLE_SET_CALL_MODE:// 设置模式
						Bundle callModeBundle = msg.getData();
						int callModeCode = callModeBundle.getInt("code");
						if (callModeCode == SBProtocol.OK) {
							application.putOnWatch("WatchMap_CallMode",
									!isCallMode());
							setVoiceOrCall();
							setTipImg();
						} else if (callModeCode == SBProtocol.FAIL) {
							Toast.makeText(
									MapActivity.this,
									SBProtocol.getErrorInfo(
											callModeBundle.getString("msg"),
											getResources()), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(MapActivity.this,
									R.string.tip_checkNetwork,
									Toast.LENGTH_SHORT).show();
						}
						break;
					case HANDLER_SET_MODE:// 一起模式
						Bundle togetherBundle = msg.getData();
						if (togetherBundle.getInt("code") == SBProtocol.OK) {
							int mode = togetherBundle.getInt("mode");
							if (mode == 0) {// 关闭
								Toast.makeText(MapActivity.this,
										R.string.togetherMode_closeSuc,
										Toast.LENGTH_SHORT).show();
							} else {// 开启
								aMap.setMyLocationEnabled(true);
								togetherModeDialog.hide();
								togetherModeDialog = null;
								Toast.makeText(MapActivity.this,
										R.string.togetherMode_openSuc,
										Toast.LENGTH_SHORT).show();
								setTogetherId(application.getWristbandId());
								// 检测是否打开GPS
								if (!locationManager.isProviderEnabled("gps")) {
									showGpsDialog();
								}
							}
						} else {// 操作失败
							int mode = togetherBundle.getInt("mode");
							if (mode == 2) {
								// 开启
								Toast.makeText(MapActivity.this,
										R.string.togetherMode_openFail,
										Toast.LENGTH_SHORT).show();
								togetherModeDialog.showAndHideView(true, false);
								togetherModeDialog.setCancleBtnEnable(true);
								togetherModeDialog
										.setCancleText(R.string.cancle);
							} else {// 关闭
								Toast.makeText(MapActivity.this,
										R.string.togetherMode_closeFail,
										Toast.LENGTH_SHORT).show();
							}
						}
						break;
					case 3:// 最近定位
						if (msg.getData().getInt("code") == SBProtocol.OK) {
							String latlngStr = (String) application
									.getOnWatch("WatchMap_Position_latlng");
							LatLng latLng = StringUtils
									.parseLatLng(latlngStr);
							LatLng pre = null;
							if (childMarker != null
									&& childMarker.getPosition() != null) {
								pre = childMarker.getPosition();
							}
							if (latLng != null) {
								setMarkerTipContent();
								if (childMarker == null) {
									addMarkersToMap(latLng, true);
									changeMarkerIcon();
									moveMap(pre, latLng);
									// 在位置存入sp
									application.sp
											.edit()
											.putString(
													SP_POS,
													latLng.latitude
															+ ","
															+ latLng.longitude)
											.commit();
									if (msg.getData().getBoolean("jump")) {
										jumpPoint(childMarker);
									}
									childMarker.showInfoWindow();
								} else {
									childMarker.setPosition(latLng);
									moveMap(pre, latLng);
								}
							}
						}
						break;
					case 4:// 唤醒
						progressDialog.dismiss();
						dialog.dismiss();
						Bundle bundle = msg.getData();
						code = bundle.getInt("code");
						if (code == SBProtocol.OK) {
							dialog.dismiss();
							Toast.makeText(MapActivity.this,
									R.string.tip_awakenSendSuc,
									Toast.LENGTH_SHORT).show();
							new GetOnlineTask().execute();
						} else if (code == SBProtocol.FAIL) {
							MySendMessage(
									"*#WAKEUP#*,",
									(String) application
											.getOnWatch("WatchMap_SimNo"));
							new GetOnlineTask().execute();
						} else {
							Toast.makeText(MapActivity.this,
									R.string.connectFail, Toast.LENGTH_SHORT)
									.show();
							isLocating = false;
							waittingPosition.setVisibility(View.GONE);
							doGetPosition.setEnabled(true);
						}
						break;
					case HANDLER_CHECK_FUNCTION:// 检测功能后的界面
						progressDialog.dismiss();
						Bundle b_checkFunction = msg.getData();
						int c_checkFunction = b_checkFunction.getInt("code");
						if (c_checkFunction == SBProtocol.OK) {
							if (b_checkFunction.getInt("from") == GETFUN_FROM_MENU) {
								showOtherDialog();
							} else if (b_checkFunction.getInt("from") == GETFUN_FROM_MCENTRE) {
								startActivity(new Intent(MapActivity.this,
										MessageCentreActivity.class));
							}
						} else if (c_checkFunction == SBProtocol.FAIL) {
							Toast.makeText(
									MapActivity.this,
									SBProtocol.getErrorInfo(
											b_checkFunction.getString("msg"),
											getResources()), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(MapActivity.this,
									R.string.connectFail, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case CHECK_ACTIVITY_MSG:// 活动消息
						Bundle activityMsgBundle = msg.getData();
						if (activityMsgBundle.getInt("code") == SBProtocol.OK) {
							try {
								int activityMsgCount = Integer
										.parseInt(activityMsgBundle
												.getString("data"));
								application.putNobelongGlobal(
										"WatchMap_Activity", activityMsgCount);
								if (activityMsgCount > 0) {
									putMessageTime("ACTIVITY");
									setTipImg();
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
			}
		};
	}

	private Runnable getLocationInfo() {
		return new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient
						.getrealPosition(application.watchId, SBProtocol.MAP_GAODE);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 3;
					bundle.putInt("code", response.getCode());
					bundle.putBoolean("jump", false);
					if (response.getCode() == SBProtocol.OK) {
						@SuppressWarnings("unchecked")
						List<Position> temp = (List<Position>) response
								.getResult();
						if (temp != null && temp.size() > 0) {
							for (Position p : (List<Position>) response
									.getResult()) {
								application.putOnWatch(
										p.getWristbandId(),
										"WatchMap_Position_latlng",
										p.getClatitude()
												+ ","
												+ p.getClongitude()
												+ ","
												+ p.getLatitude()
												+ ","
												+ p.getLongitude());
								application.putOnWatch(
										p.getWristbandId(),
										"WatchMap_Position_Signal",
										p.getSignal());
								application.putOnWatch(p.getWristbandId(),
										"WatchMap_Position_Time",
										p.getPointTime());
								application.putOnWatch(p.getWristbandId(),
										"WatchMap_Position_Type",
										p.getPointType());
							}
						}
						message.setData(bundle);
					}
					mainHandler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 初始化消息
	 */
	private void initMsgNoti() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		msgNoti = new Notification(R.drawable.logo_01,
				getString(R.string.tip_notification_new_message),
				System.currentTimeMillis());
	}

	/**
	 * 通知栏提示有信息
	 */
	private void setMsgNorti() {
		if (!AppManager.getAppManager().isForeground()) {
			if (msgNoti == null || notificationManager == null) {
				initMsgNoti();
			}
			Intent notifiIntent = new Intent(this, MapActivity.class);
			notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(this, 0, notifiIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			msgNoti.setLatestEventInfo(this,
					getString(R.string.tip_notification_title),
					getString(R.string.tip_notification_new_message), pi);
			notificationManager.notify(2, msgNoti);
		}
	}

	private void sendPointCommand() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getPositionImmediately(
						application.getWristbandId(), "2", "7");
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_CHECK_FUNCTION;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private Runnable getOnlinesInfo() {
		return new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = 1;
				SResponse response = SBHttpClient
						.getrealOnline(application.watchId);
				if (response != null) {
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						for (Online o : (List<Online>) response.getResult()) {
							application.putOnWatch(o.getWristbandId(),
									"WatchMap_Online", o.isOnline());
						}
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 退出程序（通知服务器已下线）
	 */
	private void appExit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!application.needPush) {
					PushManager.getInstance().stopService(
							getApplicationContext());
				} else {
					// 1分钟一次
					PushManager.getInstance().setHeartbeatInterval(
							getApplicationContext(), 60);
				}
				// 退出
				SBHttpClient.exit();
			}
		}).start();
	}

	/**
	 * 移动地图到新位置
	 */
	private void moveMap(LatLng pre, LatLng l) {
		if (pre != null && !StringUtils.isTooFar(pre, l)) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(l,
					aMap.getCameraPosition().zoom), 1000, null);
		} else {
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(l,
							aMap.getCameraPosition().zoom, 0f, 0f)));
		}
	}

	/**
	 * 获取推送状态
	 */
	private Runnable getPushRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient.getPushStatus();
				if (response != null && response.getCode() == SBProtocol.OK) {
					application.needPush = (Boolean) response.getResult();
				}
			}
		};
	}

	private Runnable getMessageInfo() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getMessage();
				if (response != null && response.getCode() == SBProtocol.OK) {
					com.norrerix.child_watch.bean.Message m = (com.norrerix.child_watch.bean.Message) response
							.getResult();
					Intent intent = new Intent();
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
					if (groupApply) {
						getAllGroupMsg();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isRunning && application.watchs != null) {
									setMsgNorti();
								}
							}
						});
					}
					if (friendApply) {
						getAllFriendMsg();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isRunning && application.watchs != null) {
									setMsgNorti();
								}
							}
						});
					}
					boolean hasNew = false;
					if (m != null
							&& m.getAlarmMessages() != null
							&& m.getAlarmMessages().length > 0) {
						for (AlarmMessage a : m.getAlarmMessages()) {
							if (application.getOnGlobal(a.getWristbandId()) != null) {
								hasNew = true;
								if ((int) application.getOnWatch(
										a.getWristbandId(),
										"WatchMap_Alarm_hasNew") < 20) {
									application.watchAddOne(a.getWristbandId(),
											"WatchMap_Alarm_hasNew");
								}
								application.watchAddOne(a.getWristbandId(),
										"WatchMap_Alarm_New");
								dbHelper.insertAlarmData(a.getWristbandId(),
										a.getTime(), a.getContent(),
										getWatchIsOnline(a.getWristbandId()));
								putMessageTime(a.getWristbandId(), "WARN");
							} else {
								hasNew = false;
							}
						}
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
					if (m != null
							&& m.getVoiceMessages() != null
							&& m.getVoiceMessages().length > 0) {
						for (VoiceMessage voice : m.getVoiceMessages()) {
							System.out.println("new voice come from "
									+ voice.getWristbandId());
							if (application.getOnGlobal(voice.getWristbandId()) != null) {
								hasNew = true;
								application.watchAddOne(voice.getWristbandId(),
										"WatchMap_Voice_hasNew");
								if (voice.getType() == 5) {
									application.watchAddOne(
											voice.getWristbandId(),
											"Voice_hasNew_CHILD");
								} else {
									application.watchAddOne(
											voice.getWristbandId(),
											"Voice_hasNew_GROUP");
								}
								application.watchAddOne(voice.getWristbandId(),
										"WatchMap_Voice_New");
								// 判断是否是通话模式
								if (isCallMode(voice.getWristbandId())) {
									callModeChange = true;
								}
								dbHelper.insertVoiceData(voice.getVoiceId(),
										voice.getGuardId(),
										voice.getWristbandId(),
										voice.getTime(), voice.getLength(), 0,
										1, voice.getType());
								if (voice.getGuardId().intValue() == -100
										|| voice.getType() == 2) {
									if (voice.getWristbandId().equals(
											application.getWristbandId())) {
										Intent i = new Intent();
										i.setAction("tbit.monitor");
										sendBroadcast(i);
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
							if (callModeChange) {
								pool.execute(getWatchsParam(
										WATCH_PARAM_CALLMOND, false));
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isRunning && application.watchs != null) {
										setMsgNorti();
										setTipImg();
										MapActivity.this.sendBroadcast(intent);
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
	 * 获取手表的SimNO
	 */
	private void getSimNO() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient
						.getWristbandById(application.getWristbandId());
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 3;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						application.putOnWatch("WatchMap_SimNo",
								((Wristband) response.getResult())
										.getSimNO());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 批量获取手表参数（时区/通话模式）
	 */
	private Runnable getWatchsParam(final String param,
			final boolean isGoVoice) {
		return new Runnable() {
			@Override
			public void run() {
				Log.i("kareme_map", "getWatchParam");
				SResponse response = SBHttpClient.getSyncParamBatch(
						application.watchId, param);
				if (response == null || response.getCode() != SBProtocol.OK) {
					return;
				}
				if (param.equals(WATCH_PARAM_TIMEZONE)) {
					List<ParamResult> results = (List<ParamResult>) response
							.getResult();
					for (ParamResult r : results) {
						int result = Integer.parseInt(r.getValue());
						// 存入数据
						application
								.sp.edit()
								.putInt("tz_" + r.getWristbandId(), result / 10)
								.commit();
						application.putOnWatch(r.getWristbandId(),
								"WatchMap_timeZone", result / 10);
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isRunning && application.watchs != null) {
								setMarkerTipContent();
								Intent intent = new Intent("tbit.hasNewVoice");
								sendBroadcast(intent);
								intent.setAction("tbit.hasNewWarn");
								sendBroadcast(intent);
							}
						}
					});
				} else if (param.equals(WATCH_PARAM_CALLMOND)) {
					boolean result;
					for (int id : application.watchId) {
						application.putOnWatch(id, "WatchMap_CallMode", false);
					}
					List<ParamResult> results = (List<ParamResult>) response
							.getResult();
					for (ParamResult r : results) {
						result = StringUtils.parseBoolean(r.getValue());// 0代表语音，1代表通话
						application.putOnWatch(r.getWristbandId(),
								"WatchMap_CallMode", result);
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isRunning && application.watchs != null) {
								progressDialog.dismiss();
								setVoiceOrCall();
								if (isGoVoice) {
									if (isCallVoiceTogether) {
										startActivityForResult(new Intent(
												MapActivity.this,
												Map_Voice_Activity_New.class),
												2);
									} else {
										if (!isCallMode()) {
											startActivityForResult(new Intent(
													MapActivity.this,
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
		};
	}

	private Runnable getWorkMode() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getSyncParam(
						application.getWristbandId(), "WMODE");
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = CHECK_WORK_MODE;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						int workModeNum = Integer
								.parseInt((String) response.getResult());
						bundle.putInt("workmode", workModeNum);
					} else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		};
	}

	private Runnable getUpdate() {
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
	 * 获取团队消息限制提醒
	 * 
	 * @param mainGuardians
	 */
	private Runnable getTeamLimitMessages(final String mainGuardians) {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient
						.getTeamMessageLimitAlert(mainGuardians);
				if (response != null) {
					Message message = mainHandler.obtainMessage();
					message.what = CHECK_TEAM_LIMIT_ALERT;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						bundle.putString("data", response.getResult()
								.toString());
					} else {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					message.sendToTarget();
				}
			}
		};
	}

	private Runnable getActivityMessages() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getActivityMsgCount();
				if (response != null) {
					Message message = mainHandler.obtainMessage();
					message.what = CHECK_ACTIVITY_MSG;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						bundle.putString("data", response.getResult()
								.toString());
					} else {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					message.sendToTarget();
				}
			}
		};
	}

	/**
	 * 设置语音或通话按钮图标
	 */
	private void setVoiceOrCall() {
		if (isCallVoiceTogether) {
			toVoice.setImageResource(R.drawable.ic_map_voice);
		} else {
			if (isCallMode()) {
				toVoice.setImageResource(R.drawable.ic_map_call);
			} else {
				toVoice.setImageResource(R.drawable.ic_map_voice);
			}
		}
	}

	private boolean isCallMode() {
		return isCallMode(application.getWristbandId());
	}

	private boolean isCallMode(int wristbandId) {
		boolean result = false;
		try {
			if (application.getOnGlobal(wristbandId).containsKey(
					"WatchMap_CallMode")) {
				Boolean mode = (Boolean) application.getOnWatch(wristbandId,
						"WatchMap_CallMode");
				if (mode != null) {
					result = mode;
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 专项唤醒
	 */
	private void dedicatedWakeup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.dedicatedSimCommand(
						application.getWristbandId(), 1);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 4;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		}).start();
	}

	private void getAllFriendMsg() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse onlyResponse = SBHttpClient
						.getAllFriendApplyMessage(getMainGuardedString());
				if (onlyResponse != null
						&& onlyResponse.getCode() == SBProtocol.OK) {
					try {
						List<FriendsApply> friendsApplies = JSON.parseArray(
								onlyResponse.getResult().toString(),
								FriendsApply.class);
						boolean execuceOnce;
						for (int id : application.watchId) {
							application.putOnWatch(id, "WatchMap_Friend_New", 0);
							execuceOnce = false;
							for (FriendsApply friendsApply : friendsApplies) {
								if (friendsApply.getFriendWristbandId() == id) {
									application.watchAddOne(id,
											"WatchMap_Friend_New");
									if (!execuceOnce) {
										putMessageTime(id, "FRIEND");
										execuceOnce = true;
									}
								}
							}
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isRunning && application.watchs != null) {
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

	private void getAllGroupMsg() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse onlyResponse = SBHttpClient.getGroupApplyList();
				if (onlyResponse != null
						&& onlyResponse.getCode() == SBProtocol.OK) {
					try {
						List<GroupApply> groupApplies = JSON.parseArray(
								onlyResponse.getResult().toString(),
								GroupApply.class);
						boolean execuceOnce;
						for (int id : application.watchId) {
							application.putOnWatch(id, "WatchMap_Group_New", 0);
							execuceOnce = false;
							for (GroupApply groupApply : groupApplies) {
								if (groupApply.getWristbandId() == id) {
									application.watchAddOne(id,
											"WatchMap_Group_New");
									if (!execuceOnce) {
										putMessageTime(id, "GROUP");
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
							if (isRunning && application.watchs != null) {
								setTipImg();
							}
						}
					});
				}
			}
		}).start();
	}

	private void changeMarkerIcon() {
		if (childMarker != null) {
			if (curWatchIsOnline()) {
				childMarker.setIcon(BitmapDescriptorFactory
						.fromBitmap(getChildIcon(1)));
			} else {
				childMarker.setIcon(BitmapDescriptorFactory
						.fromBitmap(getChildIcon(2)));
			}
		}
	}

	private boolean curWatchIsOnline() {
		boolean result = false;
		try {
			Boolean online = (Boolean) application
					.getOnWatch("WatchMap_Online");
			if (online != null && online) {
				result = true;
			}
		} catch (ClassCastException e) {
		}
		return result;
	}

	private boolean getWatchIsOnline(int wristbandId) {
		boolean result;
		try {
			result = (Boolean) application.getOnWatch(wristbandId,
					"WatchMap_Online");
		} catch (NullPointerException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private String getMainGuardedString() {
		StringBuilder sb = new StringBuilder();
		if (application != null && application.watchs != null) {
			for (int id : application.watchId) {
				boolean isMain = StringUtils.parseBoolean(((Bound) application
						.getOnWatch(id, "WatchMap_Bound")).getIsMain());
				if (isMain) {
					sb.append(id + ",");
				}
			}
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length() - 1);
			} else {
				sb.append("");
			}
			Log.d("asd", "getMainGuardedString: " + sb.toString());
			return sb.toString();
		} else {
			return "";
		}
	}

	private void putMessageTime(int wristbandId, String type) {
		Date curDate = new Date(System.currentTimeMillis());
		String dateString = formatter.format(curDate);
		application.sp.edit()
				.putString(wristbandId + type, dateString)
				.commit();
	}

	private void putMessageTime(String type) {
		Date curDate = new Date(System.currentTimeMillis());
		String dateString = formatter.format(curDate);
		application.sp.edit().putString(type, dateString).commit();
	}

	/**
	 * 添加小孩或监护人标记
	 * 
	 * @param isChild
	 */
	private void addMarkersToMap(LatLng l, boolean isChild) {
		if (isChild) {
			childMarker = aMap.addMarker(new MarkerOptions().position(l)
					.icon(BitmapDescriptorFactory.fromBitmap(getChildIcon(2)))
					.title("child").anchor(0.5f, 1));
		} else {
			guardianMarker = aMap.addMarker(new MarkerOptions().position(l)
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(getGuardianIcon()))
					.title(getString(R.string.myLocation)).anchor(0.5f, 1));
		}
	}

	private Bitmap getGuardianIcon() {
		int size = (int) (51 * getResources().getDisplayMetrics().density);
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g"
				+ application.getGuardianId() + ".jpg";
		Bitmap b = null;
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

	private void resetGuardianIcon() {
		File simFile = new File(SBProtocol.TBIT_FILE_ICON
				+ application.getGuardianPhone() + ".jpg");
		File newFile = new File(SBProtocol.TBIT_FILE_ICON + "g"
				+ application.getGuardianId() + ".jpg");
		FileUtil.copyFile(newFile, simFile, true);
	}

	/**
	 * 设置边框Bitmap
	 * 
	 * @param state
	 *            1代表在线，2代表离线
	 */
	private Bitmap getChildIcon(int state) {
		int newWidth = (int) (51 * getResources().getDisplayMetrics().density), newHeight = (int) (75 * getResources()
				.getDisplayMetrics().density);
		Matrix matrix = new Matrix();
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w"
				+ application.getWristbandId() + "_" + state + ".jpg";
		Bitmap b = null;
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
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 不需要使用postRotate函数进行处理
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;// 返回false则执行默认行为
	}

	@Override
	public void onMapClick(LatLng arg0) {
		if (childMarker != null && childMarker.isInfoWindowShown()) {
			childMarker.hideInfoWindow();
		}
		if (guardianMarker != null && guardianMarker.isInfoWindowShown()) {
			guardianMarker.hideInfoWindow();
		}
	}

	private void initMap() {
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		initInfoWindow();
		uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(true);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isRunning && application.watchs != null) {
					aMap.setMyLocationEnabled(false);
				}
			}
		}, 2000);
	}

	private View initInfoWindow() {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.popwindown_user_info, null);
		tipPower = (ImageView) infoWindow
				.findViewById(R.id.iv_displayElectricQuantity_mapTip);
		tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_info);
		tipType = (ImageView) infoWindow.findViewById(R.id.iv_type_info);
		String temp = getString(R.string.loading);
		if (tipDesc != null) {
			temp = tipDesc.getText().toString();
		}
		tipDesc = (TextView) infoWindow.findViewById(R.id.tv_address_maptip);
		tipDesc.setText(temp);
		Log.d("info", "start");
		setMarkerTipContent();
		Log.d("info", "end");
		return infoWindow;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		drawer = (DrawerLayout) findViewById(R.id.dl_drawer_map);
		drawer.setDrawerListener(new DrawerListener() {
			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (leftFragment != null) {
					leftFragment.updateUnread();
				}
			}

			@Override
			public void onDrawerClosed(View arg0) {
			}
		});
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setTiltGesturesEnabled(true);
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapClickListener(this);
		unreadVoiceSum = (Button) findViewById(R.id.btn_unreadVoiceSum_map);
		unreadWarnSum = (Button) findViewById(R.id.btn_unreadWarnSum_map);
		unreadGroupApply = (Button) findViewById(R.id.btn_unreadGroupApply_map);
		unreadSum = (Button) findViewById(R.id.btn_unreadSum_map);
		wristbandName = (TextView) findViewById(R.id.tv_wristbandName_map);
		try {
			wristbandName.setText(((Bound) application
					.getOnWatch("WatchMap_Bound")).getWristbandRemark());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ivTitleBtnLeft = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		ivTitleBtnLeft.setOnClickListener(this);
		showOtherDialog = (ImageView) findViewById(R.id.tv_otherDialog_map);
		showOtherDialog.setOnClickListener(this);
		waittingPosition = (ImageView) findViewById(R.id.iv_waittingPosition_map);
		AnimationDrawable animationDrawable = (AnimationDrawable) waittingPosition
				.getBackground();
		animationDrawable.start();
		doGetPosition = (ImageView) findViewById(R.id.tv_doGetPosition_map);
		doGetPosition.setOnClickListener(this);
		toWarn = (ImageView) findViewById(R.id.tv_toWarn_map);
		toWarn.setOnClickListener(this);
		toVoice = (ImageView) findViewById(R.id.tv_toVoice_map);
		toVoice.setOnClickListener(this);
		toVoice.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (isCallVoiceTogether) {
					return false;
				} else {
					MobclickAgent.onEvent(MapActivity.this, "umeng_longclickSwitchmode");
					showCallModeDialog();
					return true;
				}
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
		// 一次性逻辑
		if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
			pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));
		}
		switch (v.getId()) {
		case R.id.iv_call:
			String key = application.getWristbandId() + "sp_support1.3.6";
			if (application.sp.getBoolean(key, false)) {
				progressDialog.setMessage(getString(R.string.tip_pls_wait));
				progressDialog.show();
				new GetBatchWatchParam().execute();
			} else {
				makeCall();
			}
			break;
		case R.id.tv_toVoice_map:// 跳转到语音界面
			if (isCallVoiceTogether) {
				startActivityForResult(new Intent(this,
						Map_Voice_Activity_New.class), 2);
			} else {
				if (application.getOnGlobal().containsKey("WatchMap_CallMode")) {
					if (isCallMode()) {
						makeCall();
					} else {
						startActivityForResult(new Intent(this,
								Map_Voice_Activity.class), 2);
					}
				} else {
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.show();
					pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, true));
				}
			}
			break;
		case R.id.tv_doGetPosition_map:// 刷新位置
			isZoomMap = 0;
			if (!isLocating) {
				MobclickAgent.onEvent(MapActivity.this, "umeng_getPosition");
				isLocating = true;
				waittingPosition.setVisibility(View.VISIBLE);
				doGetPosition.setEnabled(false);
				sendPointCommand();
			}
			break;
		case R.id.tv_toWarn_map:// 跳转到警告
			boolean isMain2 = StringUtils
					.parseBoolean(((Bound) application
							.getOnWatch("WatchMap_Bound")).getIsMain());
			if (isMain2// 主监护人要查看是否支持功能点
					&& (!application.sp.contains(application
							.getWristbandId() + "sp_supportGroup") || !application.sp
							.contains(application.getWristbandId()
									+ "sp_supportFriend"))) {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				new Thread(checkFunction(GETFUN_FROM_MCENTRE)).start();
			} else {
				startActivity(new Intent(this, MessageCentreActivity.class));
			}
			break;
		case R.id.tv_otherDialog_map:// 底部更多，中心菜单
			boolean isMain = StringUtils
					.parseBoolean(((Bound) application
							.getOnWatch("WatchMap_Bound")).getIsMain());
			if (isMain// 主监护人要查看是否支持功能点
					&& (!application.sp.contains(application
							.getWristbandId() + "sp_supportGroup") || !application.sp
							.contains(application.getWristbandId()
									+ "sp_supportFriend"))) {
				Log.v("other dialog", "no get support");
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				new Thread(checkFunction(GETFUN_FROM_MENU)).start();
			} else {
				Log.v("other dialog", "had get support");
				showOtherDialog();
			}
			break;
		case R.id.ivTitleBtnLeft:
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

	private void showOtherDialog() {
		if (otherDialog == null) {
			otherDialog = new Dialog(this, R.style.mapOtherDialog);
			otherDialog.setContentView(R.layout.activity_map_other);
			Window window = otherDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = TbitUtil.getScreenWidth(MapActivity.this)
					- TbitUtil.dip2px(MapActivity.this, 40);
			lp.height = TbitUtil.dip2px(MapActivity.this, 220);
			window.setAttributes(lp);
			GridView mGridView = (GridView) otherDialog
					.findViewById(R.id.gv_otherOperation_map);
			final List<MenuBean> names = new ArrayList<MenuBean>() {
				{
					add(new MenuBean("history", getString(R.string.history)));
					add(new MenuBean("share", getString(R.string.map_share)));
					add(new MenuBean("changemap",
							getString(R.string.changeMap)));
					add(new MenuBean("bbs", getString(R.string.map_bbs)));
					add(new MenuBean("together", getString(R.string.togetherMode)));
					add(new MenuBean("group", getString(R.string.map_group)));
					add(new MenuBean("friend", getString(R.string.friend_manage)));
				}
			};
			final List<MenuBean> imgs = new ArrayList<MenuBean>() {
				{
					add(new MenuBean("history", R.drawable.ic_other_history));
					add(new MenuBean("share", R.drawable.ic_other_share));
					add(new MenuBean("changemap", R.drawable.ic_other_mapchange));
					add(new MenuBean("bbs", R.drawable.ic_other_bbs));
					add(new MenuBean("together", R.drawable.ic_other_together));
					add(new MenuBean("group", R.drawable.ic_group));
					add(new MenuBean("friend", R.drawable.ic_group_child));
				}
			};
			mGridView.setSelector(new StateListDrawable());
			adapter = new GroupGridViewAdapter(this, imgs, names);
			mGridView.setAdapter(adapter);
			mGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							otherDialog.dismiss();
							String menuKey = names.get(position).getKey();
							if (menuKey.equals("history")) {
								startActivity(new Intent(MapActivity.this,
										History_Activity.class));
							} else if (menuKey.equals("share")) {
								MobclickAgent.onEvent(MapActivity.this, "umeng_shareMap");
								progressDialog
										.setMessage(getString(R.string.loading));
								progressDialog.show();
								getMapScreenShot(MapActivity.this.getWindow()
										.getDecorView());
							} else if (menuKey.equals("baidu")) {
								startActivity(new Intent(MapActivity.this,
										MapActivity_Baidu.class));
								finish();
							} else if (menuKey.equals("changemap")) {// 更换地图
								MobclickAgent.onEvent(MapActivity.this, "umeng_switchSatlite");
								aMap.setMapType(aMap.getMapType() == AMap.MAP_TYPE_NORMAL ? AMap.MAP_TYPE_SATELLITE
										: AMap.MAP_TYPE_NORMAL);
							} else if (menuKey.equals("bbs")) {
								MobclickAgent.onEvent(MapActivity.this, "umeng_bbs");
								Intent intent = new Intent(MapActivity.this,
										Web_Activity.class);
								intent.putExtra("title",
										getString(R.string.map_bbs));
								intent.putExtra("web_url",
										"http://www.forum.example/bbs/forum-40-1.html");
								startActivity(intent);
							} else if (menuKey.equals("together")) {
								if (isTogetherModeOpen()
										&& !isOnTogetherMode(application
												.getWristbandId())) {
									showTip(R.string.togetherMode_onlyOne);
								} else {
									if (isOnTogetherMode(application
											.getWristbandId())) {
										new Thread(setWatchParm(0)).start();
										aMap.setMyLocationEnabled(false);
										setTogetherId(0);
										if (guardianMarker != null) {
											guardianMarker.destroy();
											guardianMarker = null;
										}
									} else {
										MobclickAgent.onEvent(MapActivity.this, "umeng_togetherMode");
										showTogetherModeDialog();
									}
								}
							} else if (menuKey.equals("group")) {
								groupApply = false;
								Intent groupIntent = new Intent(
										MapActivity.this, GroupActivity.class);
								groupIntent
										.putExtra(
												"isMain",
												StringUtils
														.parseBoolean(((Bound) application
																.getOnWatch("WatchMap_Bound"))
																.getIsMain()));
								groupIntent.putExtra("applyMessage",
										groupApply);
								startActivity(groupIntent);
							} else if (menuKey.equals("friend")) {
								friendApply = false;
								startActivity(new Intent(MapActivity.this,
										FriendsActivity.class));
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
			if (!isMain || (isMain && !groupSupport)) {
				Iterator<MenuBean> its = names.iterator();
				while (its.hasNext()) {
					if (its.next().getKey().equals("group")) {
						its.remove();
					}
				}
				its = imgs.iterator();
				while (its.hasNext()) {
					if (its.next().getKey().equals("group")) {
						its.remove();
					}
				}
			}
			if (!isMain || (isMain && !friendSupport)) {
				Iterator<MenuBean> its = names.iterator();
				while (its.hasNext()) {
					if (its.next().getKey().equals("friend")) {
						its.remove();
					}
				}
				its = imgs.iterator();
				while (its.hasNext()) {
					if (its.next().getKey().equals("friend")) {
						its.remove();
					}
				}
			}
		}
		adapter.setTogetherMode(isOnTogetherMode(application.getWristbandId()));
		adapter.notifyDataSetChanged();
		otherDialog.show();
	}

	private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setSilent(false);
		oks.setTitle(getString(R.string.share_title));
		oks.setText(getString(R.string.share_text));
		oks.setDialogMode();
		oks.setTitleUrl("http://www.share.example");
		oks.setImagePath(SBProtocol.TBIT_FILE + "mapSreccnShot.png");
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * 获取地图截屏图片
	 * 
	 * @param view
	 */
	public void getMapScreenShot(View view) {
		aMap.getMapScreenShot(this);
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		if (bitmap != null) {
			try {
				FileOutputStream fos = new FileOutputStream(SBProtocol.TBIT_FILE
						+ "mapSreccnShot.png");
				boolean saved = bitmap.compress(
						Bitmap.CompressFormat.PNG, 100, fos);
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
				if (saved) {
					showShare();
				} else {
					ToastUtil.show(
							MapActivity.this,
							R.string.share_loadFail);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable setWatchParm(final int mode) {
		return new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = HANDLER_SET_MODE;
				SResponse response = SBHttpClient.setSyncParam(
						application.getWristbandId(),
						"WMODE", String.valueOf(mode));
				if (response != null) {
					bundle.putInt("code", response.getCode());
					bundle.putInt("mode", mode);
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		};
	}

	private void setCallMode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = mainHandler.obtainMessage();
				Bundle bundle = new Bundle();
				message.what = HANDLE_SET_CALL_MODE;
				SResponse response = SBHttpClient.setSyncParam(
						application.getWristbandId(), WATCH_PARAM_CALLMOND,
						isCallMode() ? "0" : "1");
				if (response != null) {
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 检查群组与好友功能点支持
	 * 
	 * @param from
	 *            哪里跳转
	 */
	private Runnable checkFunction(final int from) {
		return new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = HANDLER_CHECK_FUNCTION;
				SResponse response = SBHttpClient.checkFunctionSupport(
						application.getWristbandId(), 1);
				if (response != null) {
					if (response.getCode() == SBProtocol.OK) {
						String key = application.getWristbandId()
								+ "sp_supportGroup";
						Boolean data = (Boolean) response.getResult();
						application.sp.edit().putBoolean(key, data).commit();
						SResponse response2 = SBHttpClient.checkFunctionSupport(
								application.getWristbandId(), 2);
						if (response2 == null) {
							return;
						}
						bundle.putInt("code", response2.getCode());
						if (response2.getCode() == SBProtocol.OK) {
							key = application.getWristbandId()
									+ "sp_supportFriend";
							Boolean data1 = (Boolean) response2.getResult();
							application.sp.edit().putBoolean(key, data1).commit();
							bundle.putInt("from", from);
						} else {
							bundle.putString("msg", response2.getMsg());
						}
					} else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putInt("code", SBProtocol.FAIL);
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					mainHandler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 获取收费信息
	 */
	private Runnable getCharge() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getCharge();
				if (response != null && response.getCode() == SBProtocol.OK) {
					@SuppressWarnings("unchecked")
					List<Charge> charges = (List<Charge>) response.getResult();
					for (Charge c : charges) {
						if (c.getCharge() != null
								&& c.getCharge() < notityCharge) {
							chargeWristbandIds.add(c.getWristbandId());
						}
					}
					if (chargeWristbandIds.size() > 0) {
						mainHandler.sendEmptyMessage(CHECK_GET_CHARGE);
					}
				}
			}
		};
	}

	private void showTogetherModeDialog() {
		if (togetherModeDialog == null) {
			togetherModeDialog = new LongTimeHandleDialog(this, R.string.togetherMode);
			togetherModeDialog.showAndHideView(true, false);
			togetherModeDialog.setDialogText(R.string.togetherMode_open);
			togetherModeDialog.setConfirmText(R.string.open);
			togetherModeDialog.setCancleable(false);
			togetherModeDialog.setInputShow(true);
			int tempDistance = application.sp.getInt(
					SP_TOGETHER_DISTANCE + application.curWristbandId, 300);
			togetherModeDialog.setInput(tempDistance + "");
			togetherModeDialog.setConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (togetherModeDialog.getInput() >= 300
								&& togetherModeDialog.getInput() <= 5000) {
							new Thread(setWatchParm(2)).start();
							togetherModeDialog.showAndHideView(false, true);
							togetherModeDialog.setCancleText(R.string.confirm);
							togetherModeDialog.setCancleBtnEnable(false);
							alarmDistance = togetherModeDialog.getInput();
							application
									.sp.edit()
									.putInt(SP_TOGETHER_DISTANCE
											+ application.curWristbandId,
											alarmDistance).commit();
						} else {
							showTip(R.string.togetherMode_distanceError);
						}
					} catch (NumberFormatException e) {
						showTip(R.string.togetherMode_distanceParamError);
					} catch (Exception e) {
						showTip(R.string.togetherMode_distanceParamError);
					}
				}
			});
			togetherModeDialog.setCancleListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setTogetherId(0);
					togetherModeDialog.hide();
					togetherModeDialog = null;
				}
			});
			togetherModeDialog.show();
		}
	}

	private int getTogetherId() {
		return application.sp.getInt(SP_TOGETHER, 0);
	}

	private void setTogetherId(int id) {
		application.sp.edit().putInt(SP_TOGETHER, id).commit();
	}

	private boolean isTogetherModeOpen() {
		int key = application.sp.getInt(SP_TOGETHER, 0);
		return key != 0;
	}

	private boolean isOnTogetherMode(int wristbandId) {
		return getTogetherId() == wristbandId;
	}

	/**
	 * 开启了别的小孩的定位模式
	 */
	private void isKeepTogetherMode() {
		if (isTogetherModeOpen() && application.watchId.contains(getTogetherId())) {
			noClosedialoCustomDialog = new LongTimeHandleDialog(this,
					R.string.togetherMode);
			noClosedialoCustomDialog.showAndHideView(true, false);
			noClosedialoCustomDialog.setConfirmText(R.string.open);
			noClosedialoCustomDialog.setCancleText(R.string.close);
			String dialogText = String
					.format(getString(R.string.togetherMode_noClose),
							((Bound) application.getOnWatch(getTogetherId(),
									"WatchMap_Bound")).getWristbandRemark());
			noClosedialoCustomDialog.setDialogText(dialogText);
			noClosedialoCustomDialog.setCancleable(false);
			noClosedialoCustomDialog.setConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("tbit_changeWatch");
					intent.putExtra("tbit_intent_watchRemark",
							((Bound) application.getOnWatch(getTogetherId(),
									"WatchMap_Bound")).getWristbandRemark());
					intent.putExtra("tbit_intent_watchId", getTogetherId());
					sendBroadcast(intent);
					showTogetherModeDialog();
					noClosedialoCustomDialog.hide();
					noClosedialoCustomDialog = null;
				}
			});
			noClosedialoCustomDialog.setCancleListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setTogetherId(0);
					new Thread(setWatchParm(0)).start();
					noClosedialoCustomDialog.hide();
					noClosedialoCustomDialog = null;
				}
			});
			noClosedialoCustomDialog.setCancleable(false);
			aMap.setMyLocationEnabled(false);
			if (guardianMarker != null) {
				guardianMarker.destroy();
				guardianMarker = null;
			}
			noClosedialoCustomDialog.show();
		}
	}

	/**
	 * GPS提示框
	 */
	private void showGpsDialog() {
		if (gpsDialog == null) {
			gpsDialog = new CustomDialog(this, R.string.togetherMode, 2);
			gpsDialog.setWhichViewShow(1,
					new int[] { R.string.togetherMode_noGps });
			gpsDialog.setConfirmBtnListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					gpsDialog.dismiss();
				}
			});
		}
		gpsDialog.show();
	}

	/**
	 * 打开侧边栏
	 */
	public void switchContent(Fragment fragment) {
		drawer.openDrawer(Gravity.START);
	}

	/**
	 * 切换小孩
	 */
	public void changeChild(String name) {
		drawer.closeDrawer(Gravity.START);
		wristbandName.setText(name);
		aMap.clear();
		childMarker = null;
		guardianMarker = null;
		if (isTogetherModeOpen() && locationManager != null) {
			locationManager.requestLocationData("lbs", -1, 10, this);
		}
		circle = null;
		locationLine = null;
		lastLocation = null;
		pointList.clear();
		if (!curWatchIsOnline()) {
			Toast.makeText(this, R.string.tip_watchIsOffline, Toast.LENGTH_SHORT).show();
		}
		tipDesc.setText(getString(R.string.tip_getAddressFail));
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

	private Runnable getAllGuardianRunnable() {
		return new Runnable() {
			@SuppressLint("UseSparseArrays")
			@Override
			public void run() {
				SResponse response = SBHttpClient.getByWristbandId(application
						.getWristbandId());
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 0;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						Map<Integer, String> map = new HashMap<Integer, String>();
						for (Bound b : (List<Bound>) response.getResult()) {
							map.put(b.getGuardianId(), b.getGuardianRemark());
						}
						application.putOnWatch("WatchMap_OtherRemark", map);
					}
					return;
				}
			}
		};
	}

	public void appError() {
		drawer.openDrawer(Gravity.START);
		setResult(1);
		finish();
	}

	/**
	 * 设置顶部消息和底部消息
	 */
	private void setTipImg() {
		int sum = getUnread(CHECK_UNREAD_VOICE, false);
		if (sum > 0) {
			if (isCallMode() && !isPt03()) {
				unreadVoiceSum.setVisibility(View.GONE);
			} else {
				unreadVoiceSum.setVisibility(View.VISIBLE);
				if (sum > 99) {
					unreadVoiceSum.setText("99+");
				} else {
					unreadVoiceSum.setText(String.valueOf(sum));
				}
			}
		} else {
			unreadVoiceSum.setVisibility(View.GONE);
		}
		Log.d("voice sum", String.valueOf(sum));
		sum = getUnread(CHECK_UNREAD_ALARM, false) + getCurMessageCentreUnread()
				+ getSystemUnread();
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
				+ getUnread(CHECK_UNREAD_VOICE, true) + getAllMessageCentreUnread();
		if (sum > 0) {
			unreadSum.setVisibility(View.VISIBLE);
			if (sum > 99) {
				unreadSum.setText("99+");
			} else {
				unreadSum.setText(String.valueOf(sum));
			}
		} else {
			unreadSum.setVisibility(View.INVISIBLE);
		}
		Log.d("all sum", String.valueOf(sum));
	}

	/**
	 * 设置单独的通话按钮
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

	private boolean isPt03(int wristbandId) {
		String key = wristbandId + "sp_supportP2PVOICE";
		return application.sp.getBoolean(key, false);
	}

	private boolean isPt03() {
		return isPt03(application.getWristbandId());
	}

	private int getUnread(int type, boolean isAll) {
		String key;
		if (type == CHECK_UNREAD_ALARM) {
			key = "WatchMap_Alarm_hasNew";
		} else if (type == CHECK_UNREAD_VOICE) {
			key = "WatchMap_Voice_hasNew";
		} else {
			return 0;
		}
		Integer curHadUnread;
		if (isAll) {
			int unReadSum = 0;
			Integer allHasUnread;
			for (int id : application.watchId) {
				if (id != application.getWristbandId()) {
					allHasUnread = (Integer) application.getOnWatch(id, key);
					if (allHasUnread != null
							&& (isPt03(id) || key != "WatchMap_Voice_hasNew"
							|| !isCallMode(id))) {
						unReadSum += allHasUnread;
					}
				}
			}
			return unReadSum;
		} else {
			Log.d("get unread", (key == "WatchMap_Voice_hasNew") + " | "
					+ isCallMode());
			if (isPt03() || key != "WatchMap_Voice_hasNew" || !isCallMode()) {
				curHadUnread = (Integer) application.getOnWatch(key);
				if (curHadUnread != null) {
					Log.d("get unread", curHadUnread.toString());
				} else {
					Log.d("get unread", "null");
					curHadUnread = 0;
				}
				return curHadUnread;
			}
		}
		return 0;
	}

	private int getSystemUnread() {
		Integer introduceUnread = (Integer) application
				.getNobelong("WatchMap_Edition_Introduce");
		Integer activitiesUnread = (Integer) application
				.getNobelong("WatchMap_Activity");
		return introduceUnread + activitiesUnread;
	}

	/**
	 * get云平台通知、好友通知与群组通知的数量
	 * 
	 * @param wristbandId
	 */
	private int getMessageCentreUnread(int wristbandId) {
		Integer groupUnread = (Integer) application.getOnWatch(wristbandId,
				"WatchMap_Group_New");
		Integer friendUnread = (Integer) application.getOnWatch(wristbandId,
				"WatchMap_Friend_New");
		Integer systemUnread = (Integer) application.getOnWatch(wristbandId,
				"WatchMap_System_New");
		if (groupUnread == null || friendUnread == null
				|| systemUnread == null) {
			return 0;
		} else {
			return groupUnread + friendUnread + systemUnread;
		}
	}

	/**
	 * get其他小孩通知的总数量
	 */
	private int getAllMessageCentreUnread() {
		int sum = 0;
		for (int id : application.watchId) {
			if (id != application.getWristbandId()) {
				sum += getMessageCentreUnread(id);
			}
		}
		return sum;
	}

	/**
	 * get当前小孩通知数量
	 */
	private int getCurMessageCentreUnread() {
		return getMessageCentreUnread(application.getWristbandId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			drawer.openDrawer(Gravity.START);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!drawer.isDrawerOpen(Gravity.START)) {
				if ((System.currentTimeMillis() - exitTimeMillis) > 3000) {
					Toast.makeText(this, R.string.tip_clickAgainToExit,
							Toast.LENGTH_SHORT).show();
					exitTimeMillis = System.currentTimeMillis();
					return false;
				} else {
					MobclickAgent.onProfileSignOff();
					application.exit = true;
					appExit();
					finish();
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (application.watchs == null) {
			doResume = false;
		}
		if (doResume) {
			MobclickAgent.onResume(this);
			if (isBackgroundRun) {
				String key = application.getWristbandId() + "sp_supportWIFI";
				if (application.sp.getBoolean(key, false)) {
					new WifiAutoUpdate().execute();
				}
				isBackgroundRun = false;
			}
			isMsgNotify = false;
			if (notificationManager != null) {
				notificationManager.cancel(2);
			}
			setVoiceOrCall();
			needVoice = application.sp
					.getBoolean("sp_tipVoice", true);
			if (wristbandName != null && application.getOnGlobal() != null) {
				wristbandName.setText(((Bound) application
						.getOnWatch("WatchMap_Bound")).getWristbandRemark());
			}
			setTipImg();
			Log.i("watch", "加载 MapActivity 结束");
		}
	}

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		stopLocation();
		// 取消广播接收
		if (mapReceiver != null) {
			unregisterReceiver(mapReceiver);
		}
		if (teamLimitTimer != null) {
			Log.d("asd", "timer cancled");
			teamLimitTimer.cancel();
		}
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return marker.getTitle().equals("child") ? initInfoWindow() : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	/**
	 * 显示唤醒对话框
	 */
	private void showWakeUpDialog() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.AwakenDialog);
			dialog.setContentView(R.layout.dialog_custom);
			// 初始化显示的内容
			TextView titleDialog = (TextView) dialog
					.findViewById(R.id.tv_title_dialog);
			titleDialog.setText(R.string.map_orientation);
			TextView contentBigDialog = (TextView) dialog
					.findViewById(R.id.tv_contentBig_dialog);
			contentBigDialog.setText(R.string.orientation_fail);
			Button doCancle = (Button) dialog
					.findViewById(R.id.btn_doCancle_dialog);
			doCancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					isLocating = false;
					waittingPosition.setVisibility(View.GONE);
					doGetPosition.setEnabled(true);
				}
			});
			Button doEnsure = (Button) dialog
					.findViewById(R.id.btn_doEnsure_diglog);
			doEnsure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					progressDialog
							.setMessage(MapActivity.this
									.getString(R.string.tip_acquireSimNo));
					progressDialog.show();
					getSimNO();
				}
			});
		}
		dialog.show();
	}

	/**
	 * 弹出收费提示框
	 *
	 * @param msg
	 */
	private void showSimFeeDialog(String msg) {
		simFeeDialog = new CustomDialog(MapActivity.this,
				R.string.recharge_notice_title, 2);
		simFeeDialog.setWhichViewShow(1,
				new String[] { msg });
		simFeeDialog.setBtnText(R.string.pay_recharge_text);
		simFeeDialog.setConfirmBtnListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(MapActivity.this, PayActivity.class);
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
	 * 显示工作模式
	 */
	private void showWorkModeDialog() {
		final LongTimeHandleDialog dialog = new LongTimeHandleDialog(this, R.string.workMode);
		dialog.showAndHideView(true, false);

		dialog.setConfirmText(R.string.ensure);
		dialog.setDialogText(R.string.wm_not_power_saving_mode);

		dialog.setCancleable(true);
		dialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});

		dialog.setCancleText(R.string.not_tip_anymore);
		dialog.setCancleListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				application.sp
						.edit()
						.putBoolean(
								application.getWristbandId()
										+ "tbit.workmode",
								false).commit();
				dialog.hide();
			}
		});
		dialog.show();
	}

	/**
	 * 显示团队未删除/新增限制警告
	 */
	private void showTeamLimitAlertDialog() {
		if (teamLimitDialog == null) {
			teamLimitDialog = new LongTimeHandleDialog(this, R.string.message);
			teamLimitDialog.showAndHideView(true, false);
			teamLimitDialog.setConfirmText(R.string.go_check);
			teamLimitDialog.setDialogText(R.string.group_tip_up_to_limit);
			teamLimitDialog.setConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MapActivity.this,
							TeamLimitAlertActivity.class));
					teamLimitDialog.hide();
				}
			});
			teamLimitDialog.setCancleText(R.string.ignore);
			teamLimitDialog.setCancleListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					teamLimitDialog.hide();
				}
			});
		}
		teamLimitDialog.show();
	}

	/**
	 * 设置模式（语音模式/通话模式）
	 */
	private void showCallModeDialog() {
		final LongTimeHandleDialog callModeDialog = new LongTimeHandleDialog(this, R.string.voice_switch_mode);
		callModeDialog.showAndHideView(true, false);
		callModeDialog.setDialogText(isCallMode() ? R.string.tip_changeTo_voiceMode
				: R.string.tip_changeTo_callMode);
		callModeDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallMode();
				callModeDialog.hide();
			}
		});
		callModeDialog.setCancleListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callModeDialog.hide();
			}
		});
		callModeDialog.show();
	}

	/**
	 * 根据小孩位置设置信息窗口的类型、时间、电量与精度
	 *
	 */
	private void setMarkerTipContent() {
		Log.d("child radius", "set marker tip content");
		String latlngStr = (String) application
				.getOnWatch("WatchMap_Position_latlng");
		LatLng latLng = StringUtils.parseLatLng(latlngStr);
		if (latLng == null) {
			return;
		} else {
			int pointType = (int) application
					.getOnWatch("WatchMap_Position_Type");
			String pointTime = (String) application
					.getOnWatch("WatchMap_Position_Time");
			String singal = (String) application
					.getOnWatch("WatchMap_Position_Signal");
			LatLng originLatlng = StringUtils
					.parseLatLngOrginal((String) application
							.getOnWatch("WatchMap_Position_latlng"));
			try {
				getLocationDescription(originLatlng.longitude, originLatlng.latitude);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (pointType == 0) {// 警告
				tipType.setImageResource(R.drawable.alarm_white);
			} else if (pointType == 1) {// GPS
				tipType.setImageResource(R.drawable.ic_marker_gps);
				if (locationManager != null && isOnTogetherMode(application.getWristbandId())) {
					needCalculate = true;
					locationManager.requestLocationData("lbs", -1, 10, this);
				}
			} else if (pointType == 2) {// 基站
				tipType.setImageResource(R.drawable.ic_marker_lbs);
			} else if (pointType == 3) {// WIFI
				tipType.setImageResource(R.drawable.ic_marker_wifi);
			}
			// 时间设置
			int timeDifference;
			if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
				timeDifference = 0;
			} else {
				timeDifference = (int) application
						.getOnWatch("WatchMap_timeZone");
			}
			tipTime.setText(StringUtils.disposeTime(pointTime, timeDifference,
					getResources()));
			Log.d("child singal", singal);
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
				// 电量
				if (!StringUtils.isEmpty(strGGP)) {
					int electircQuantity = Integer
							.parseInt(strGGP.split("")[3]);
					switch (electircQuantity) {
					case 0:
						tipPower
								.setImageResource(R.drawable.electric_quantity_0);
						break;
					case 1:
					case 2:
					case 3:
						tipPower
								.setImageResource(R.drawable.electric_quantity_1_2);
						break;
					case 4:
					case 5:
						tipPower
								.setImageResource(R.drawable.electric_quantity_3_4);
						break;
					case 6:
					case 7:
						tipPower
								.setImageResource(R.drawable.electric_quantity_5_6);
						break;
					case 8:
					case 9:
						tipPower
								.setImageResource(R.drawable.electric_quantity_7_8);
						break;
					default:
						break;
					}
				}
				String precision = map.get("precision");
				Log.d("child radius", String.valueOf(intPrecision));
				if (precision != null && !precision.equals("")) {
					intPrecision = Integer.parseInt(precision);
					if (intPrecision > 0) {
						addGeoImgOnMap(intPrecision);
					} else {
						addGeoImgOnMap(0);
					}
				}
			}
		}

	}

	/**
	 * 添加精度圆圈
	 *
	 * @param radius
	 */
	private void addGeoImgOnMap(int radius) {
		String latlngStr = (String) application
				.getOnWatch("WatchMap_Position_latlng");
		LatLng latLng = StringUtils.parseLatLng(latlngStr);
		if (circle != null) {
			circle.setCenter(latLng);
			circle.setRadius(radius);
			if (isZoomMap < 2) {
				if (radius < 100) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							19));
				} else if (radius < 300) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							18));
				} else if (radius < 600) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							17));
				} else if (radius < 2000) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							16));
				} else {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							14));
				}
				isZoomMap++;
			}
		} else {
			circle = aMap.addCircle(new CircleOptions()
					.center(latLng)
					.radius(radius)
					.strokeColor(getResources().getColor(R.color.geo_stroke))
					.fillColor(getResources().getColor(R.color.geo_temp))
					.strokeWidth(2));
			if (radius < 100) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19));
			} else if (radius < 300) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
			} else if (radius < 600) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
			} else if (radius < 1200) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			} else if (radius < 2400) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
			} else {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
			}
		}
	}

	/*
	 * 获取位置详情
	 */
	private void getLocationDescription(final double lon, final double lat) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (lastLocation == null
						|| TbitUtil.getDistance(lastLocation, new LatLng(lat,
								lon)) > 10) {
					SResponse response = SBHttpClient.getLocationdescription(
							lon, lat);
					if (response != null) {
						Message message = new Message();
						message.what = 7;
						Bundle bundle = new Bundle();
						bundle.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							bundle.putString("desc",
									(String) response.getResult());
							lastLocation = new LatLng(lat, lon);
						} else {
							bundle.putString("desc",
									getString(R.string.tip_getAddressFail));
						}
						message.setData(bundle);
						mainHandler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	private void MySendMessage(String content, String phone) {
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(), 0);
		if (content.length() >= 70) {
			List<String> ms = smsManager.divideMessage(content);
			for (String str : ms) {
				smsManager.sendTextMessage(phone, null, str, sentIntent, null);
			}
		} else {
			smsManager.sendTextMessage(phone, null, content, sentIntent, null);
		}
	}

	/**
	 * 判断团队未删限制提醒是否需要显示
	 *
	 * @param origin
	 *            原来的数据
	 * @param newData
	 *            新数据
	 * @return false 为不需要，true为需要
	 */
	private boolean isTeamLimitAlertNeedFresh(
			List<TeamMessageLimitBean> origin,
			List<TeamMessageLimitBean> newData) {
		// 原来没有，新的有时候
		boolean needFresh = true;
		if (origin.size() == 0 && newData.size() != 0) {
			setTeamLimitAlertData(newData);
		}
		// 原来有，现在没有
		else if (newData.size() == 0 && origin.size() != 0) {
			setTeamLimitAlertData(newData);
			needFresh = false;
		}
		// 都没有，或者都有
		else {
			// 都有的话还要判断内部值是否一样
			if (newData.size() != 0 || origin.size() != 0) {
				boolean hasNewId = true;
				for (TeamMessageLimitBean newBean : newData) {
					for (TeamMessageLimitBean originBean : origin) {
						if (newBean.getTeamId() == originBean.getTeamId()
								&& newBean.getWristbandId() == originBean
										.getWristbandId()
								&& newBean.getMaxRouteCnt() == originBean
										.getMaxRouteCnt()) {
							hasNewId = false;
							break;
						}
					}
					if (hasNewId) {
						setTeamLimitAlertData(newData);
						return needFresh;
					} else {
						hasNewId = true;
					}
				}
				if (newData.size() != origin.size()) {
					setTeamLimitAlertData(newData);
				}
				return needFresh = false;
			}
			needFresh = false;
		}
		return needFresh;
	}

	private void setTeamLimitAlertData(List<TeamMessageLimitBean> newData) {
		application.teamLimitMessages.clear();
		application.teamLimitMessages.addAll(newData);
	}

	// 图标跳动
	public void jumpPoint(Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		final LatLng latLng = StringUtils
				.parseLatLng((String) application
						.getOnWatch("WatchMap_Position_latlng"));
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isRunning && application.watchs != null && latLng != null) {
					long elapsed = SystemClock.uptimeMillis() - start;
					float t = interpolator.getInterpolation((float) elapsed
							/ duration);
					double lng = t * latLng.longitude + (1 - t)
							* startLatLng.longitude;
					double lat = t * latLng.latitude + (1 - t)
							* startLatLng.latitude;
					marker.setPosition(new LatLng(lat, lng));
					if (t < 1.0) {
						handler.postDelayed(this, 16);
					}
				}
			}
		});
	}

	private void initNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notification = new Notification(R.drawable.logo_01,
				getString(R.string.app_name), System.currentTimeMillis());
		// 添加提示性内容
		notification.defaults = Notification.DEFAULT_ALL;
	}

	private void showTip(int tipId) {
		showTip(getString(tipId));
	}

	private void showTip(String tipContent) {
		Toast.makeText(this, tipContent, Toast.LENGTH_SHORT).show();
	}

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

	private void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Log.d("on location change",
					needCalculate + " | " + geoLat + " | "
							+ location.getAccuracy());
			if (needCalculate && geoLat > 0
					&& location.getAccuracy() < 100) {
				String latlngStr = (String) application
						.getOnWatch(getTogetherId(),
								"WatchMap_Position_latlng");
				LatLng watchLatlng = StringUtils
						.parseLatLng(latlngStr);
				LatLng myLatlng = new LatLng(geoLat, geoLng);
				togetherMode_distance = (int) TbitUtil.getDistance(
						watchLatlng, myLatlng);
				Log.d("on locatino change",
						"calculate distance | " + showNotification + " | "
								+ togetherMode_distance);
				int pointType = (int) application
						.getOnWatch("WatchMap_Position_Type");
				if (showNotification && togetherMode_distance > alarmDistance
						&& (pointType == 2 || pointType == 3)) {
					// 发送之前先更新一下notification
					initNotification();
					Intent intent = new Intent(this, TogetherModeActivity.class);
					intent.putExtra(
							"wristbandName",
							((Bound) application.getOnWatch(getTogetherId(),
									"WatchMap_Bound")).getWristbandRemark());
					intent.putExtra("myPosition", geoLat + "," + geoLng);
					intent.putExtra("watchPosition",
							(String) application.getOnWatch(getTogetherId(),
									"WatchMap_Position_latlng"));
					intent.putExtra("curTime", System.currentTimeMillis());
					intent.putExtra("watchId",
							String.valueOf(application.getWristbandId()));
					intent.putExtra("guardianId",
							String.valueOf(application.getGuardianId()));
					PendingIntent pi = PendingIntent.getActivity(this, 0,
							intent, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(this,
							getString(R.string.app_name),
							getString(R.string.togetherMode), pi);
					notificationManager.notify(1, notification);
					showNotification = false;
				} else if (togetherMode_distance <= alarmDistance) {
					showNotification = true;
				}
				Message message = new Message();
				message.what = 7;
				Bundle bundle = new Bundle();
				bundle.putInt("code", SBProtocol.OK);
				bundle.putString("desc",
						tipDesc.getText().toString().split("\\(")[0]);
				message.setData(bundle);
				mainHandler.sendMessage(message);
			}
			if (isOnTogetherMode(application.getWristbandId())) {
				if (guardianMarker == null) {
					addMarkersToMap(new LatLng(geoLat, geoLng), false);
				} else if (geoLat > 0 && geoLng > 0) {
					guardianMarker.setPosition(new LatLng(geoLat, geoLng));
				}
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener arg0) {
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(this);
			locationManager.requestLocationData("lbs", 10 * 1000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	/**
	 * 设置模式提示
	 */
	@SuppressWarnings("unused")
	private void showErrorDialog() {
		Dialog dialog = new Dialog(this, R.style.NewFeatureStyle);
		TextView view1 = (TextView) findViewById(R.id.switchCallmode_guide);
		dialog.setContentView(R.layout.dialog_learn_switch_mode);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow
				.getAttributes();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp.x = TbitUtil.dip2px(this, 45);
		lp.y = TbitUtil.dip2px(this, 70);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(false);
		ImageView iv = (ImageView) dialog
				.findViewById(R.id.switchCallmode_guide_btn);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				application.sp.edit().putBoolean(SP_GUIDE_SWITCH_MODE, false)
						.commit();
			}
		});
		dialog.show();
	}

	/**
	 * 拨打电话并进行处理
	 */
	private void makeCall() {
		String simno;
		String simNo = (String) application.getOnWatch("WatchMap_SimNo");
		Bound bound = (Bound) application.getOnWatch("WatchMap_Bound");
		if (bound != null && bound.getWatchShortPhone() != null
				&& !"".equals(bound.getWatchShortPhone())) {
			simNo = bound.getWatchShortPhone();
		}
		simno = simNo;
		if (!StringUtils.isEmpty(simNo)) {
			String dialogText = String
					.format(getString(R.string.dialog_call_text), simNo);
			makeLongtimehandleDialog(getString(R.string.call), dialogText,
					new OnClickListener() {// 点击拨打按钮
						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(MapActivity.this, "umeng_callButton");
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + simno));
							startActivity(intent);
							longTimeHandleDialog.hide();
						}
					}, new OnClickListener() {// 点击取消按钮
						@Override
						public void onClick(View v) {
							longTimeHandleDialog.hide();
						}
					});
		} else {
			Toast.makeText(this,
					R.string.tip_setSimNoFirst, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示一个带确认和取消按钮的dialog
	 *
	 * @param title
	 * @param dialogText
	 * @param okListener
	 * @param cancleListener
	 */
	private void makeLongtimehandleDialog(int title, int dialogText,
			OnClickListener okListener, OnClickListener cancleListener) {
		longTimeHandleDialog = new LongTimeHandleDialog(this, title);
		longTimeHandleDialog.showAndHideView(true, false);
		longTimeHandleDialog.setDialogText(dialogText);
		longTimeHandleDialog.setCancleable(false);
		longTimeHandleDialog.setConfirmListener(okListener);
		longTimeHandleDialog.setCancleListener(cancleListener);
		longTimeHandleDialog.show();
	}

	private void makeLongtimehandleDialog(String title, String dialogText,
			OnClickListener okListener, OnClickListener cancleListener) {
		longTimeHandleDialog = new LongTimeHandleDialog(this, title);
		longTimeHandleDialog.showAndHideView(true, false);
		longTimeHandleDialog.setDialogText(dialogText);
		longTimeHandleDialog.setCancleable(false);
		longTimeHandleDialog.setConfirmListener(okListener);
		longTimeHandleDialog.setCancleListener(cancleListener);
		longTimeHandleDialog.show();
	}

	class GetOnlineTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			List<Integer> temp = new ArrayList<Integer>() {
				{
					add(application.getWristbandId());
				}
			};
			int counter = 0;
			boolean online = false;
			while (true) {
				response = SBHttpClient.getrealOnline(temp);
				if (response != null && response.getCode() == SBProtocol.OK) {
					try {
						List<Online> onlines = (List<Online>) response
								.getResult();
						if (onlines.size() > 0) {
							online = onlines.get(0).isOnline();
							if (online) {
								break;
							}
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}

				}
				if (counter >= 15 || !isRunning) {
					break;
				} else {
					counter++;
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				isLocating = false;
				waittingPosition.setVisibility(View.GONE);
				doGetPosition.setEnabled(true);
				if (response.getCode() == SBProtocol.OK) {
					@SuppressWarnings("unchecked")
					List<Online> tempResult = (List<Online>) response
							.getResult();
					if (tempResult.size() > 0 && tempResult.get(0).isOnline()) {
						new GetPosTask().execute();
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	class GetPosTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getPositionImmediately(
					application.getWristbandId(), "2", "7");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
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
	 * 专项通话获取功能点跟参数
	 */
	class GetBatchWatchParam extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getBatchSyncParam(
					application.getWristbandId(), "CALLJT");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				progressDialog.dismiss();
				if (response.getCode() == SBProtocol.OK) {
					HashMap<String, String> map = (HashMap<String, String>) response
							.getResult();
					if (map.containsKey("CALLJT")) {
						if (StringUtils.parseBoolean(map.get("CALLJT"))) {
							makeLongtimehandleDialog(R.string.call,
									R.string.tip_switch_mode_while_call,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											progressDialog
													.setMessage(getString(R.string.tip_pls_wait));
											progressDialog.show();
											HashMap<String, String> map2 = new HashMap<String, String>();
											map2.put("CALLJT", 0 + "");
											new SetSyncParam().execute(map2);
											longTimeHandleDialog.hide();
										}
									}, new OnClickListener() {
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
					showTip(SBProtocol.getErrorInfo(response.getMsg(),
							getResources()));
				}
				super.onPostExecute(result);
			}
		}
	}

	class WifiAutoUpdate extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getPositionImmediately(
					application.getWristbandId(), "2", "7");
			if (response != null) {
				if (response.getCode() != SBProtocol.FAIL) {
					response = null;
				} else {
					response = SBHttpClient.getWristbandById(application
							.getWristbandId());
					if (response == null || response.getCode() != SBProtocol.OK) {
						response = null;
					} else if (StringUtils.isEmpty((String) application
							.getOnWatch("WatchMap_SimNo"))) {
						response = null;
					} else {
						response = SBHttpClient
								.dedicatedSimCommand(
										application.getWristbandId(), 1);
						if (response != null && response.getCode() == SBProtocol.OK) {
							List<Integer> temp = new ArrayList<Integer>() {
								{
									add(application.getWristbandId());
								}
							};
							int counter = 0;
							boolean online = false;
							while (true) {
								response = SBHttpClient.getrealOnline(temp);
								if (response != null
										&& response.getCode() == SBProtocol.OK) {
									try {
										List<Online> onlines = (List<Online>) response
												.getResult();
										if (onlines.size() > 0) {
											online = onlines.get(0).isOnline();
											if (online) {
												break;
											}
										}
									} catch (ClassCastException e) {
										e.printStackTrace();
									}

								}
								if (counter >= 8 || !isRunning) {
									break;
								} else {
									counter++;
								}
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							response = null;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					List<Online> tempResult = (List<Online>) response
							.getResult();
					if (tempResult != null && tempResult.size() > 0
							&& tempResult.get(0).isOnline()) {
						new GetPosTask().execute();
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	class SetSyncParam extends AsyncTask<Map<String, String>, Void, Void> {
		private Map<String, String> map;
		private SResponse response;

		@Override
		protected Void doInBackground(Map<String, String>... params) {
			map = params[0];
			for (Entry<String, String> entry : map.entrySet()) {
				response = SBHttpClient.setSyncParam(
						application.getWristbandId(), entry.getKey(),
						entry.getValue());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isRunning && response != null) {
				progressDialog.dismiss();
				for (Entry<String, String> entry : map.entrySet()) {
					if (entry.getKey().equals("CALLJT")) {
						if (response.getCode() == SBProtocol.OK) {
							makeCall();
						} else if (response.getCode() == SBProtocol.CON_FAIL) {
							showTip(R.string.connectFail);
						} else {
							showTip(SBProtocol.getErrorInfo(response.getMsg(),
									getResources()));
						}
					}
				}
			}
		}
	}

	class GetSupportTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.checkFunctionSupport(
					application.getWristbandId(), 1);
			if (response != null && response.getCode() == SBProtocol.OK) {
				String key = application.getWristbandId() + "sp_supportGroup";
				try {
					Boolean data = (Boolean) response.getResult();
					application.sp.edit().putBoolean(key, data).commit();
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			response = SBHttpClient.checkFunctionSupport(
					application.getWristbandId(), 2);
			if (response != null && response.getCode() == SBProtocol.OK) {
				String key = application.getWristbandId() + "sp_supportFriend";
				try {
					Boolean data = (Boolean) response.getResult();
					application.sp.edit().putBoolean(key, data).commit();
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			response = SBHttpClient.checkFunctionSupport(
					application.getWristbandId(), 5);
			if (response != null && response.getCode() == SBProtocol.OK) {
				String key = application.getWristbandId() + "sp_supportWIFI";
				try {
					Boolean data = (Boolean) response.getResult();
					application.sp.edit().putBoolean(key, data).commit();
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			response = SBHttpClient.checkFunctionSupport(
					application.getWristbandId(), 6);
			if (response != null && response.getCode() == SBProtocol.OK) {
				String key = application.getWristbandId()
						+ "sp_supportP2PVOICE";
				try {
					Boolean data = (Boolean) response.getResult();
					application.sp.edit().putBoolean(key, data).commit();
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			response = SBHttpClient.checkFunctionSupport(
					application.getWristbandId(), 7);
			if (response != null && response.getCode() == SBProtocol.OK) {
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
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				setIndepententCall();
				String key = application.getWristbandId() + "sp_supportWIFI";
				if (application.sp.getBoolean(key, false)) {
					try {
						if ((int) application
								.getOnWatch("WatchMap_Position_Type") != 3) {
							Log.d("asd", "support wifi --> last status not wifi --> autoupdate");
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

	/* ----------------- welcomeAd ---------------------- */
	class GetWelcomeAd extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getWelcomeAd();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					try {
						WelcomeAd ad = JSON.parseObject(response.getResult().toString(),
								WelcomeAd.class);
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

	class DownloadWelcomeAd extends AsyncTask<WelcomeAd, Void, Void> {
		private SResponse response;
		private WelcomeAd ad;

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
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					Log.d("asd", "ad downloaded");
					application.sp.edit()
							.putInt("welcomeAd_id", ad.getAdImageId())
							.commit();
					application.sp.edit()
							.putString("welcomeAd_starttime",
									ad.getStartTime()).commit();
					application.sp
							.edit()
							.putString("welcomeAd_endtime", ad.getEndTime())
							.commit();
					application.sp.edit()
							.putString("welcomeAd_url", ad.getLinkURL())
							.commit();
				}
				super.onPostExecute(result);
			}
		}
	}

}
