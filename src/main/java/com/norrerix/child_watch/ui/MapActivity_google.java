package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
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
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.UpdateManager;
import com.norrerix.child_watch.bean.AlarmMessage;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.MenuBean;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.ParamResult;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.TeamMessageLimitBean;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.ui.Friends.FriendsActivity;
import com.norrerix.child_watch.util.DownIconManager;
import com.norrerix.child_watch.util.FileUtil;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.TbitUtil;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.DialogActivity;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.io.File;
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

public class MapActivity_google extends ActionBarActivity implements
        OnMarkerClickListener, OnClickListener, OnMapClickListener, InfoWindowAdapter, AMapLocationListener {
    /**
     * 地图控制类
     */
    private GoogleMap gMap;
    /**
     * app全局对象类
     */
    private SBApplication application;
    /**
     * 地图界面的广播接收器
     */
    private BroadcastReceiver mapReceiver;
    /**
     * 头像下载管理类
     */
    private DownIconManager downIconManager;
    /**
     * 广播的过滤器
     */
    private IntentFilter filter;
    /**
     * 其他操作窗口GridView的Adapter
     */
    private GroupGridViewAdapter adapter;
    /**
     * 用于数据库的创建和操作
     */
    private MyDatabaseHelper dbHelper;
    /**
     * 用于线程的池管理
     */
    private ExecutorService pool;
    /**
     * 进度对话框
     */
    private CustomProgressDialog progressDialog;
    /**
     * 时区参数
     */
    private final String WATCH_PARAM_TIMEZONE = "TZ";
    /**
     * 声音通话模式
     */
    private final String WATCH_PARAM_CALLMOND = "THMODE";
    /**
     * 检测未读语音
     */
    private final int CHECK_UNREAD_VOICE = 1;
    /**
     * 检测未读报警
     */
    private final int CHECK_UNREAD_ALARM = 2;
    /**
     * 设置工作模式
     */
    private final int HANDLER_SET_MODE = 2;
    /**
     * 检测功能支持
     */
    private final int HANDLER_CHECK_FUNCTION = 5;
    /**
     * 获取好友申请
     */
    private final int HANDLER_GET_FRIEND_APPLY = 15;
    /**
     * 获取群组申请
     */
    private final int HANDLER_GET_GROUP_APPLY = 16;
    /**
     * 检查手表模式是否为非省电模式
     */
    private final int CHECK_WORK_MODE = 9;
    private final int CHECK_UPDATE = 10;
    private final int CHECK_TEAM_LIMIT_ALERT = 11;
    private final int HANDLE_SET_CALL_MODE = 12;
    private final int CHECK_ACTIVITY_MSG = 13;
    /**
     * 功能检测的来源：其他操作菜单或信息中心
     */
    private final int GETFUN_FROM_MENU = 0, GETFUN_FROM_MCENTRE = 1;
    /**
     * 声音报警提示
     */
    private MediaPlayer mMediaPlayer;
    private HandlerThread handlerThread;
    /**
     * 用于各线程向主线程传送信息
     */
    private Handler handler, mainHandler;
    /**
     * 界面是否在运行
     */
    private boolean isRunning;
    /**
     * 定位失败时的唤醒对话框
     */
    private Dialog dialog;
    /**
     * 侧滑栏
     */
    private DrawerLayout drawer;
    /**
     * 更多按钮
     */
    private ImageButton toMore;
    /**
     * 定位等待动画，独立通话按钮
     */
    private ImageView waittingPosition, toIndepententCall;
    /**
     * 侧滑栏的打开按钮
     */
    private ImageButton ivTitleBtnLeft;
    /**
     * 其他操作对话框
     */
    private Dialog otherDialog;
    /**
     * 地图上的操作按钮
     */
    private ImageView doGetPosition, toWarn, toVoice, showOtherDialog;
    /**
     * 未读数量按钮
     */
    private Button unreadVoiceSum, unreadWarnSum, unreadGroupApply, unreadSum;
    /**
     * 观察对象名
     */
    private TextView wristbandName;
    /**
     * 描述tip
     */
    private TextView tipTime, tipDesc;
    /**
     * 电量及定位类型图标
     */
    private ImageView tipPower, tipType;
    /**
     * UI界面的一些组件
     */
    private UiSettings uiSettings;
    /**
     * 是否正在定位
     */
    private boolean isLocating = false;
    private long exitTimeMillis = 0L;
    private boolean needVoice = true;
    /**
     * 通知
     */
    private Notification notification, msgNoti;
    private NotificationManager notificationManager;
    private CustomDialog gpsDialog;
    private LongTimeHandleDialog noClosedialoCustomDialog = null, togetherModeDialog = null;
    private boolean isMsgNotify = false, showNotification = true;
    private int alarmDistance = 300;
    private View infoWindow;
    private Marker childMarker = null, guardianMarker = null;
    private Circle circle;
    private UpdateManager manager;
    private double meter = 0.00001;
    private int intPrecision;
    private boolean isMapLoadSuc = false;
    private LeftSlidingMenuFragment_new leftFragment;
    private boolean groupApply = false, friendApply = false;
    private boolean isCallVoiceTogether = false, isBackgroundRun = false;
    private List<LatLng> pointList = new LinkedList<LatLng>();
    private int togetherMode_distance = 0;

    private final String TAG = "kareme_map_google";
    private final String SP_POS = "POSITION", SP_TOGETHER = "togetherMode",
            SP_TOGETHER_DISTANCE = "togetherModeDistance";
    private boolean doResume = true;
    private boolean needCalculate = false;

    private LatLng lastLocation = null;

    private LocationManagerProxy locationManager;

    private TimerTask teamLimitTask;
    private Timer teamLimitTimer;
    private LongTimeHandleDialog teamLimitDialog;
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm",
            Locale.getDefault());

    private int isZoomMap = 0;

    private final long TEAM_LIMIT_DELAY = 5 * 60 * 1000L;

    /**
     * 用于记录该手表是否第一次在地图上选中
     */
    private Map<Integer, Boolean> onceToExecuteMap = new HashMap<Integer, Boolean>();

    /**
     * 创建时的初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_google_nd);
        isRunning = true;
        leftFragment = (LeftSlidingMenuFragment_new) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        getSupportActionBar().hide();
        if (gMap == null) {
            gMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
        }
        application = SBApplication.getInstance();
        application.setMapType(SBProtocol.MAP_GAODE);
        if (application.getOnGlobal() != null) {
            for (int wristbandId : application.watchId) {
                /**
                 * 用于判断第一次切换到该手表时的监听
                 */
                onceToExecuteMap.put(wristbandId, false);
            }
            onceToExecuteMap.put(application.getWristbandId(), true);
            AppManager.getAppManager().addActivity(this);
            initMsgNoti();
            if (gMap == null) {
                final Dialog dialog = new Dialog(this, R.style.AwakenDialog);
                dialog.setContentView(R.layout.dialog_custom);
                dialog.setCancelable(false);
                TextView title = (TextView) dialog
                        .findViewById(R.id.tv_title_dialog);
                title.setText(getResources().getString(R.string.tip));
                TextView content = (TextView) dialog
                        .findViewById(R.id.tv_contentBig_dialog);
                content.setText(getResources().getString(
                        R.string.tip_loadGmapFail));
                Button doCancle = (Button) dialog
                        .findViewById(R.id.btn_doCancle_dialog);// 否
                doCancle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        dialog.dismiss();
                        AppManager.toLogin(false);
                    }
                });
                Button doEnsure = (Button) dialog
                        .findViewById(R.id.btn_doEnsure_diglog);// 是
                doEnsure.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        dialog.dismiss();
                        finish();
                        Intent intent = new Intent(MapActivity_google.this,
                                MapActivity.class);
                        application.isShowGMap = false;
                        startActivity(intent);
                    }
                });
                dialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        return true;
                    }
                });
                dialog.show();
            } else {
                handlerThread = new HandlerThread("threadTag");
                handlerThread.start();
                mainHandler = createMainHandler();
                handler = createHandler();
                dbHelper = new MyDatabaseHelper(getApplicationContext(),
                        MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);
                pool = Executors.newFixedThreadPool(2);
                pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, false));
                pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));
                pool.execute(getLocationInfo());
                pool.execute(getOnlinesInfo());
                pool.execute(getMessageInfo());
                pool.execute(getAllGuardianRunnable());
                pool.execute(getWorkMode());
                pool.execute(getActivityMessages());
                new GetSupportTask().execute();

                teamLimitTimer = new Timer();
                teamLimitTask = new TimerTask() {

                    @Override
                    public void run() {
                        StringBuilder sb = new StringBuilder();
                        if (application == null
                                || application.watchs == null) {
                            return;
                        }
                        for (int id : application.watchId) {
                            boolean isMain = StringUtils.parseBoolean(((Bound) application
                                    .getOnWatch(id, "WatchMap_Bound"))
                                    .getIsMain());
                            if (isMain) {
                                sb.append(new StringBuilder().append(id)
                                        .append(",").toString());
                            }
                        }
                        if (sb.length() != 0) {
                            sb.deleteCharAt(sb.length() - 1);
                            Log.d("asd", sb.toString());
                            pool.execute(getTeamLimitMessages(sb.toString()));
                        }
                        pool.execute(getActivityMessages());
                    }
                };
                teamLimitTimer.scheduleAtFixedRate(teamLimitTask,
                        TEAM_LIMIT_DELAY, TEAM_LIMIT_DELAY);

                String temp = application.sp.getString(SP_POS, "");
                if (!StringUtils.isEmpty(temp)) {
                    try {
                        String[] pos = temp.split(",");
                        gMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(new LatLng(Double
                                        .parseDouble(pos[0]), Double
                                        .parseDouble(pos[1])), 20, 0, 0)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressDialog = new CustomProgressDialog(this);
                /**
                 * 广播接收器的定义
                 */
                mapReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        String type = intent.getAction();
                        if (application.watchs == null) {
                            ;
                        } else if (type.equals("tbit.position")) {
                            if (AppManager.currentActivity() instanceof MapActivity_google) {
                                manager.tryShowNoticDialog();
                            }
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
                            try {
                                manager.tryShowNoticDialog();
                            } catch (NullPointerException e) {

                            }

                            application
                                    .setWristbandId(intent.getExtras().getInt(
                                            "tbit_intent_watchId"));
                            if (!application.getOnGlobal().containsKey(
                                    "WatchMap_timeZone")) {
                                pool.execute(getWatchsParam(
                                        WATCH_PARAM_TIMEZONE, false));
                            }
                            changeChild(intent.getExtras().getString(
                                    "tbit_intent_watchRemark"));
                            setIndepententCall();
                            setVoiceOrCall();
                            pool.execute(getWorkMode());// 再次查询手表的工作模式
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
                            application
                                    .setWristbandId(intent.getExtras().getInt(
                                            "tbit_intent_watchId"));
                            changeChild(intent.getExtras().getString(
                                    "tbit_intent_watchRemark"));
                            Intent goSetWatchIntent = new Intent(
                                    MapActivity_google.this,
                                    More_setWatchInfo_Activity.class);
                            startActivity(goSetWatchIntent);
                        }
                    }
                };
                /**
                 * 注册广播接收器
                 */
                filter = new IntentFilter();
                filter.addAction("tbit.position");
                filter.addAction("tbit.online");
                filter.addAction("tbit.message");
                filter.addAction("tbit.linkFali");
                filter.addAction("tbit_changeWatch");
                filter.addAction("tbit_goSetWatch");
                registerReceiver(mapReceiver, filter);
                /**
                 * 消息提示音
                 */
                mMediaPlayer = MediaPlayer.create(getApplicationContext(),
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
                initMap();
                pool.execute(getPushRunnable());
                manager = new UpdateManager(this);
                manager.tryShowNoticDialog();
                // 设置img状态提醒消息
                if (!application.sp.contains("sp_edition_"
                        + getString(R.string.app_version))) {
                    application.putNobelongGlobal("WatchMap_Edition_Introduce",
                            1);
                    putMessageTime("INTRODUCE");
                    setTipImg();
                }
                downIconManager = new DownIconManager(this);
                downIconManager.start();
                isKeepTogetherMode();
                resetGuardianIcon();
            }
        } else {
            Log.e("watch map", "null|" + application.watchs);
            doResume = false;
            finish();
        }
    }

    /**
     * 主线程会跑的Handler
     *
     * @return
     */
    @SuppressLint("HandlerLeak")
    private Handler createHandler() {
        Handler result = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isRunning && application.watchs != null) {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    int code;
                    switch (msg.what) {
                    case HANDLER_SET_MODE:
                        code = bundle.getInt("code");
                        if (code == SBProtocol.OK)
                        {
                            handler.post(getLocationInfo());
                            handler.post(getOnlinesInfo());
                            handler.post(getMessageInfo());
                        }
                        break;
                    case 3:// 获取SIM卡号的结果
                        progressDialog.dismiss();
                        if (msg.getData().getInt("code") == SBProtocol.OK) {
                            if (StringUtils.isEmpty((String) application
                                    .getOnWatch("WatchMap_SimNo"))) {
                                Toast.makeText(MapActivity_google.this,
                                        R.string.tip_setSimNoFirst,
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(
                                        MapActivity_google.this,
                                        More_SMS_Activity.class);
                                intent.putExtra("hasGetSim", true);
                                startActivity(intent);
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
                            Toast.makeText(MapActivity_google.this,
                                    R.string.tip_getSimNoFail, 0).show();
                            isLocating = false;
                            waittingPosition.setVisibility(View.GONE);
                            doGetPosition.setEnabled(true);
                        }
                        break;
                    case 4:// 更新标记图标
                        changeMarkerIcon();
                        break;
                    case 5:// 定位命令的结果
                        code = bundle.getInt("code");
                        if (code == SBProtocol.OK) {
                            Toast.makeText(MapActivity_google.this,
                                    R.string.tip_sendCommandSuc,
                                    Toast.LENGTH_SHORT).show();
                            isLocating = false;
                            waittingPosition.setVisibility(View.GONE);
                            doGetPosition.setEnabled(true);
                        } else if (code == SBProtocol.FAIL) {
                            showWakeUpDialog();
                        } else { // 通讯连网失败
                            Toast.makeText(MapActivity_google.this,
                                    R.string.connectFail, Toast.LENGTH_SHORT)
                                    .show();
                            isLocating = false;
                            waittingPosition.setVisibility(View.GONE);
                            doGetPosition.setEnabled(true);
                        }
                        break;
                    case 6:
                        code = bundle.getInt("code");
                        if (code == SBProtocol.OK) {
                            dialog.dismiss();
                            Toast.makeText(MapActivity_google.this,
                                    R.string.tip_orientationSendSuc,
                                    Toast.LENGTH_SHORT).show();
                        } else if (code == SBProtocol.FAIL) {
                            Toast.makeText(
                                    MapActivity_google.this,
                                    SBProtocol.getErrorInfo(
                                            bundle.getString("msg"),
                                            MapActivity_google.this
                                                    .getResources()),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MapActivity_google.this,
                                    R.string.connectFail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        };
        return result;
    }

    /**
     * 用于更新UI的Handler
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    private Handler createMainHandler() {
        Handler result = new Handler() {
            Bundle b;
            LatLng latLng;

            @SuppressLint("ShowToast")
            @Override
            public void handleMessage(Message msg) {
                if (isRunning && application.watchs != null) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case 1:// 在线状态更新
                        b = msg.getData();
                        if (b.getInt("code") == SBProtocol.OK) {
                            changeMarkerIcon();
                        }
                        return;
                    case HANDLER_SET_MODE:// 设置工作模式的结果
                        if (msg.getData().getInt("code") == SBProtocol.OK) {
                            if (msg.getData().getInt("mode") == 0) {
                                Toast.makeText(MapActivity_google.this,
                                        R.string.togetherMode_closeSuc,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (togetherModeDialog != null) {
                                    togetherModeDialog.hide();
                                }
                                togetherModeDialog = null;
                                Toast.makeText(MapActivity_google.this,
                                        R.string.togetherMode_openSuc,
                                        Toast.LENGTH_SHORT).show();

                                if (getTogetherId() == 0) {
                                    setTogetherId(application.getWristbandId());
                                }
                                if (locationManager == null) {
                                    locationManager = LocationManagerProxy
                                            .getInstance(MapActivity_google.this);
                                }

                                locationManager.requestLocationData("lbs",
                                        10 * 1000, 10, MapActivity_google.this);

                                if (!locationManager
                                        .isProviderEnabled("gps")) {
                                    showGpsDialog();
                                }

                            }

                        } else {
                            int mode = msg.getData().getInt("mode");
                            if (mode == 2) {
                                Toast.makeText(MapActivity_google.this,
                                        R.string.togetherMode_openFail,
                                        Toast.LENGTH_SHORT).show();
                                togetherModeDialog.showAndHideView(true, false);
                                togetherModeDialog.setCancleBtnEnable(true);
                                togetherModeDialog
                                        .setCancleText(R.string.cancle);
                            } else {
                                Toast.makeText(MapActivity_google.this,
                                        R.string.togetherMode_closeFail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        return;
                    case 3:// 改变点位信息
                        // 首先判断有无从网络返回来的状态码，以及和点位有关的跳转信息

                        if (msg.getData().getInt("code") == SBProtocol.OK) {

                            // 检查该位置是否有改变，把之前的位置拿出来
                            latLng = StringUtils
                                    .parseGMapLatLng((String) application
                                            .getOnWatch("WatchMap_Position_latlng"));
                            LatLng pre = null;
                            if (childMarker != null
                                    && childMarker.getPosition() != null) {
                                pre = childMarker.getPosition();
                            }
                            // 若返回来的信息不为null
                            if (latLng != null) {
                                setMarkerTipContent();
                                if (childMarker == null) { // 如果marker为空，则先加点，然后改变各种动作
                                    addMarkersToMap(latLng, true);
                                    changeMarkerIcon();
                                    moveMap(pre, latLng);
                                    application.sp
                                            .edit()
                                            .putString(
                                                    SP_POS,
                                                    new StringBuilder().append(
                                                            latLng.latitude)
                                                            .append(",")
                                                            .append(latLng.longitude)
                                                            .toString())
                                            .commit();
                                    if (msg.getData().getBoolean("jump")) {
                                        jumpPoint(childMarker);
                                    }
                                    childMarker.showInfoWindow();
                                } else {// 更新点位
                                    childMarker.setPosition(latLng);
                                    moveMap(pre, latLng);
                                }
                            }
                        }
                        break;
                    case 4:// 专属唤醒
                        progressDialog.dismiss();
                        dialog.dismiss();
                        if (msg.getData().getInt("code") == SBProtocol.OK) {
                            Toast.makeText(MapActivity_google.this,
                                    R.string.tip_awakenSendSuc,
                                    Toast.LENGTH_SHORT).show();
                            // 轮询手表在线状态
                            new GetOnlineTask().execute();
                        } else if (msg.getData().getInt("code") == SBProtocol.FAIL) {
                            MySendMessage("*#WAKEUP#*,",
                                    (String) application
                                            .getOnWatch("WatchMap_SimNo"));
                            // 轮询手表在线状态
                            new GetOnlineTask().execute();
                        } else { // 通讯连网失败
                            Toast.makeText(MapActivity_google.this,
                                    R.string.connectFail, Toast.LENGTH_SHORT)
                                    .show();
                            isLocating = false;
                            waittingPosition.setVisibility(View.GONE);
                            doGetPosition.setEnabled(true);
                        }
                        break;
                    case HANDLER_CHECK_FUNCTION:// 功能支持检测的结果
                        progressDialog.dismiss();
                        Bundle b_checkFunction = msg.getData();
                        int c_checkFunction = b_checkFunction.getInt("code");
                        if (c_checkFunction == SBProtocol.OK) {
                            if (b_checkFunction.getInt("from") == GETFUN_FROM_MENU) {
                                showOtherDialog();
                            } else if (b_checkFunction.getInt("from") == GETFUN_FROM_MCENTRE) {
                                Intent intent = new Intent(
                                        MapActivity_google.this,
                                        MessageCentreActivity.class);
                                startActivity(intent);
                            }
                        } else if (c_checkFunction == SBProtocol.FAIL) {
                            Toast.makeText(MapActivity_google.this,
                                    SBProtocol.getErrorInfo(
                                            b_checkFunction.getString("msg"),
                                            getResources()), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(MapActivity_google.this,
                                    R.string.connectFail, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 7:// 获取地址并发送到主线程（地址信息在getLocationDescription方法当中）
                        final Bundle bb = msg.getData();
                        if (bb.getInt("code") == SBProtocol.OK) {
                            tipDesc.setText(bb.getString("desc"));
                            String tempStr = "";
                            if (isOnTogetherMode(application.getWristbandId())
                                    && togetherMode_distance > 0) {
                                tempStr = new StringBuilder("(")
                                        .append(getString(R.string.togetherMode_distance))
                                        .append(togetherMode_distance)
                                        .append(getString(R.string.meter))
                                        .append(")").toString();
                            } else {
                                if (intPrecision > 0) {
                                    tempStr = "";
                                }
                            }
                            tipDesc.setText(tipDesc.getText().toString()
                                    + tempStr);
                            if (childMarker != null) {
                                childMarker.hideInfoWindow();
                                childMarker.showInfoWindow();
                            }
                        }
                        break;
                    case CHECK_WORK_MODE:
                        final Bundle bundleWm = msg.getData();
                        if (bundleWm.getInt("code") == SBProtocol.OK) {
                            if (bundleWm.getInt("workmode") != 0) {
                                if (application.sp
                                        .getBoolean(
                                                application.getWristbandId()
                                                        + "tbit.workmode", true)
                                        && AppManager.currentActivity() instanceof MapActivity_google) {
                                    showWorkModeDialog();
                                }
                            }

                        }
                        break;
                    case CHECK_UPDATE: // 有新版本时提示系统消息
                        application.watchAddOne(application.getWristbandId(),
                                "WatchMap_System_New");
                        putMessageTime("SYSTEM");
                        setTipImg();
                        break;
                    case CHECK_TEAM_LIMIT_ALERT:
                        final Bundle teamLimitAlertBundle = msg.getData();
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
                                    startActivity(new Intent(
                                            MapActivity_google.this,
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
                    case HANDLE_SET_CALL_MODE:
                        final Bundle callModeBundle = msg.getData();
                        if (callModeBundle.getInt("code") == SBProtocol.OK) {
                            application
                                    .putOnWatch("WatchMap_CallMode",
                                            !isCallMode());
                            setVoiceOrCall();
                            setTipImg();
                        } else if (callModeBundle.getInt("code") == SBProtocol.FAIL) {
                            Toast.makeText(
                                    MapActivity_google.this,
                                    SBProtocol.getErrorInfo(
                                            callModeBundle.getString("msg"),
                                            getResources()), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(MapActivity_google.this,
                                    R.string.tip_checkNetwork,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case CHECK_ACTIVITY_MSG:
                        final Bundle activityMsgBundle = msg.getData();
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
                    default:
                        return;
                    }
                }
            }
        };
        return result;
    }

    /**
     * 获取定位信息的Runnable
     *
     * @return
     */
    private Runnable getLocationInfo() {
        Runnable result = new Runnable() {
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
                        List<Position> temp = (List<Position>) response
                                .getResult();
                        if (temp != null && temp.size() > 0) {
                            for (Position p : (List<Position>) response
                                    .getResult()) {
                                application.putOnWatch(p.getWristbandId(),
                                        "WatchMap_Position_latlng", p
                                                .getClatitude()
                                                + "," + p.getClongitude());
                                application.putOnWatch(p.getWristbandId(),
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
        return result;
    }

    private void initMsgNoti() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        msgNoti = new Notification(R.drawable.logo_01,
                getString(R.string.tip_notification_new_message),
                System.currentTimeMillis());

    }

    private void setMsgNorti() {
        if (!AppManager.getAppManager().isForeground()) {
            if (msgNoti == null || notificationManager == null) {
                initMsgNoti();
            }
            Intent notifiIntent = new Intent(this, MapActivity_google.class);
            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 0, notifiIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            msgNoti.setLatestEventInfo(this,
                    getString(R.string.tip_notification_title),
                    getString(R.string.tip_notification_new_message), pi);
            notificationManager.notify(2, msgNoti);
        }
    }

    /**
     * 发送定位命令
     */
    private void sendPointCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SResponse response = SBHttpClient.getPositionImmediately(
                        application.getWristbandId(), "2", "7");
                if (response != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    message.what = 5;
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

    /**
     * 获取在线状态的Runnable
     *
     * @return
     */
    private Runnable getOnlinesInfo() {
        Runnable result = new Runnable() {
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
        return result;
    }

    /**
     * 退出时停止或保留推送服务，并通知服务器退出
     */
    private void appExit() {
        new Thread(new Runnable() {
            @Override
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
     * 点位时，地图动画变化结构
     *
     * @param pre
     * @param latLng
     */
    private void moveMap(LatLng pre, LatLng latLng) {
        if (pre != null && !StringUtils.isTooFar(pre, latLng)) {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, gMap
                    .getCameraPosition().zoom), 1000, null);
        } else {
            gMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(new CameraPosition(latLng, gMap
                            .getCameraPosition().zoom, 0, 0)));
        }
    }

    /**
     * 相当于getPushStatus
     *
     * @return
     */
    private Runnable getPushRunnable() {
        Runnable result = new Runnable() {

            @Override
            public void run() {
                SResponse response = SBHttpClient.getPushStatus();
                if (response != null) {
                    if (response.getCode() == SBProtocol.OK) {
                        application.needPush = (Boolean) response.getResult();
                    }
                }
            }
        };
        return result;
    }

    /**
     * 获取一些未读消息
     *
     * @return
     */
    private Runnable getMessageInfo() {
        Runnable result = new Runnable() {
            @Override
            public void run() {
                final SResponse response = SBHttpClient.getMessage();
                if (response != null) {
                    if (response.getCode() == SBProtocol.OK) {
                        com.norrerix.child_watch.bean.Message messageInfo = (com.norrerix.child_watch.bean.Message) response
                                .getResult();
                        final Intent intent = new Intent();
                        if (messageInfo.getApplyMessages() > 0) {
                            groupApply = true;
                        } else {
                            groupApply = false;
                        }
                        if (messageInfo.getFriendApplyMessages() > 0) {
                            friendApply = true;
                        } else {
                            friendApply = false;
                        }
                        if (groupApply) {
                            getAllGroupMsg();
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isRunning
                                            && application.watchs != null) {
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
                                    if (isRunning
                                            && application.watchs != null) {
                                        setMsgNorti();
                                    }
                                }
                            });
                        }
                        boolean hasNew = false;
                        if (messageInfo != null
                                && messageInfo.getAlarmMessages() != null
                                && messageInfo.getAlarmMessages().length > 0) {
                            for (AlarmMessage alarm : messageInfo
                                    .getAlarmMessages()) {
                                if (application.getOnGlobal(alarm
                                        .getWristbandId()) != null) {
                                    hasNew = true;
                                    if ((Integer) application.getOnWatch(
                                            alarm.getWristbandId(),
                                            "WatchMap_Alarm_hasNew") < 20) {
                                        application.watchAddOne(
                                                alarm.getWristbandId(),
                                                "WatchMap_Alarm_hasNew");
                                    }
                                    application.watchAddOne(
                                            alarm.getWristbandId(),
                                            "WatchMap_Alarm_New");
                                    dbHelper.insertAlarmData(
                                            alarm.getWristbandId(),
                                            alarm.getTime(),
                                            alarm.getContent(),
                                            getWatchIsOnline(alarm
                                                    .getWristbandId()));
                                    putMessageTime(alarm.getWristbandId(),
                                            "WARN");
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
                                        if (isRunning
                                                && application.watchs != null) {
                                            setMsgNorti();
                                            setTipImg();
                                            sendBroadcast(intent);
                                        }
                                    }
                                });
                            }
                        }
                        hasNew = false;
                        boolean callModeChange = false;
                        if (messageInfo != null
                                && messageInfo.getVoiceMessages() != null
                                && messageInfo.getVoiceMessages().length > 0) {
                            for (VoiceMessage voice : messageInfo
                                    .getVoiceMessages()) {
                                System.out.println("new voice come from "
                                        + voice.getWristbandId());
                                if (application.getOnGlobal(voice
                                        .getWristbandId()) != null) {
                                    hasNew = true;
                                    application.watchAddOne(
                                            voice.getWristbandId(),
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
                                    application.watchAddOne(
                                            voice.getWristbandId(),
                                            "WatchMap_Voice_New");
                                    if (isCallMode(voice.getWristbandId())) {
                                        callModeChange = true;
                                    }
                                    dbHelper.insertVoiceData(
                                            voice.getVoiceId(),
                                            voice.getGuardId(),
                                            voice.getWristbandId(),
                                            voice.getTime(),
                                            voice.getLength(), 0, 1,
                                            voice.getType());
                                    if ((voice.getGuardId() == -100 || voice
                                            .getType() == 2)
                                            && voice.getWristbandId().equals(
                                                    application
                                                            .getWristbandId())) {
                                        Intent i = new Intent();
                                        i.setAction("tbit.monitor");
                                        sendBroadcast(i);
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
                                        if (isRunning
                                                && application.watchs != null) {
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
        return result;
    }

    /**
     * 根据手表ID查询该手表的信息，从而获取SimNO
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
     * 获取同一个Watch内的参数结果
     *
     * @param param
     * @param isGoVoice
     * @return
     */
    private Runnable getWatchsParam(final String param,
            final boolean isGoVoice) {
        Runnable result = new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "getWatchParam");
                SResponse response = SBHttpClient.getSyncParamBatch(
                        application.watchId, param);
                if (response != null) {
                    if (response.getCode() == SBProtocol.OK) {
                        if (param.equals(WATCH_PARAM_TIMEZONE)) {
                            List<ParamResult> results = (List<ParamResult>) response
                                    .getResult();
                            int result;
                            for (ParamResult r : results) {
                                result = Integer.parseInt(r.getValue());
                                application.sp
                                        .edit()
                                        .putInt(
                                                new StringBuilder()
                                                        .append("tz_")
                                                        .append(r
                                                                .getWristbandId())
                                                        .toString(), result / 10)
                                        .commit();
                                application.putOnWatch(r.getWristbandId(),
                                        "WatchMap_timeZone", result / 10);
                            }
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isRunning
                                            && application.watchs != null) {
                                        setMarkerTipContent();
                                        Intent intent = new Intent(
                                                "tbit.hasNewVoice");
                                        sendBroadcast(intent);
                                        intent.setAction("tbit.hasNewWarn");
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                        } else if (param.equals(WATCH_PARAM_CALLMOND)) {
                            for (int id : application.watchId) {
                                application.putOnWatch(id, "WatchMap_CallMode",
                                        false);
                            }
                            List<ParamResult> results = (List<ParamResult>) response
                                    .getResult();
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
                                        if (isGoVoice) {
                                            if (isCallVoiceTogether) {
                                                startActivityForResult(
                                                        new Intent(
                                                                MapActivity_google.this,
                                                                Map_Voice_Activity_New.class),
                                                        2);
                                            } else if (!isCallMode()) {
                                                startActivityForResult(
                                                        new Intent(
                                                                MapActivity_google.this,
                                                                Map_Voice_Activity.class),
                                                        2);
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
        return result;
    }

    /**
     * 获取工作模式
     *
     * @return
     */
    private Runnable getWorkMode() {
        Runnable result = new Runnable() {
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
                        int workModeNum = Integer.parseInt((String) response
                                .getResult());
                        bundle.putInt("workmode", workModeNum);
                    } else if (response.getCode() == SBProtocol.FAIL) {
                        bundle.putString("msg", response.getMsg());
                    }
                    message.setData(bundle);
                    mainHandler.sendMessage(message);
                }
            }
        };
        return result;
    }

    private Runnable getUpdate() {
        Runnable result = new Runnable() {

            @Override
            public void run() {
                if (manager.checkUpdate()) {
                    mainHandler.sendEmptyMessage(CHECK_UPDATE);
                }
            }
        };
        return result;
    }

    private Runnable getTeamLimitMessages(final String mainGuardians) {
        Runnable result = new Runnable() {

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
        return result;
    }

    private Runnable getActivityMessages() {
        Runnable result = new Runnable() {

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
        return result;
    }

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
        boolean isCall = false;
        try {
            if (application.getOnGlobal(wristbandId).containsKey(
                    "WatchMap_CallMode")) {
                Boolean mode = (Boolean) application.getOnWatch(wristbandId,
                        "WatchMap_CallMode");
                if (mode != null) {
                    isCall = mode;
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return isCall;
    }

    /**
     * 发送专属唤醒命令
     */
    private void dedicatedWakeup() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SResponse response = SBHttpClient.dedicatedSimCommand(
                        application.getWristbandId(), 1); // startCommond的值为1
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

    /**
     * 联网获取好友申请
     */
    private void getAllFriendMsg() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SResponse response = SBHttpClient
                        .getAllFriendApplyMessage(getMainGuardedString());
                if (response != null && response.getCode() == SBProtocol.OK) {
                    try {
                        List<FriendsApply> friendsApplies = JSON.parseArray(
                                response.getResult().toString(),
                                FriendsApply.class);
                        for (int id : application.watchId) {
                            application.putOnWatch(id, "WatchMap_Friend_New",
                                    0);
                            boolean execuceOnce = false;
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
                                if (isRunning
                                        && application.watchs != null) {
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
                SResponse response = SBHttpClient.getGroupApplyList();
                if (response != null && response.getCode() == SBProtocol.OK) {
                    try {
                        List<GroupApply> groupApplies = JSON.parseArray(
                                response.getResult().toString(),
                                GroupApply.class);
                        for (int id : application.watchId) {
                            application.putOnWatch(id, "WatchMap_Group_New", 0);
                            boolean execuceOnce = false;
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
                            if (isRunning
                                    && application.watchs != null) {
                                setTipImg();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 更改手表显示图标的显示
     */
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

    /**
     * 当前手表是否在线
     *
     * @return
     */
    private boolean curWatchIsOnline() {
        boolean isOnline = false;
        try {
            Boolean online = (Boolean) application
                    .getOnWatch("WatchMap_Online");
            if (online != null) {
                if (online) {
                    isOnline = true;
                }
            }
        } catch (ClassCastException e) {

        }
        return isOnline;
    }

    /**
     * 指定手表是否在线
     *
     * @param wristbandId
     * @return
     */
    private boolean getWatchIsOnline(int wristbandId) {
        boolean isOnline = false;
        try {
            isOnline = (Boolean) application.getOnWatch(wristbandId,
                    "WatchMap_Online");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return isOnline;
    }

    /**
     * 获取作为主监护人的手表ID，以逗号分隔
     *
     * @return
     */
    private String getMainGuardedString() {
        StringBuilder sb = new StringBuilder();
        if (application == null || application.watchs == null) {
            return "";
        }
        for (int id : application.watchId) {
            boolean isMain = StringUtils.parseBoolean(((Bound) application
                    .getOnWatch(id, "WatchMap_Bound")).getIsMain());
            if (isMain) {
                sb.append(new StringBuilder().append(id).append(",").toString());
            }
        }
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append("");
        }
        Log.d("asd", "getMainGuardedString: " + sb.toString());
        return sb.toString();
    }

    private void putMessageTime(int wristbandId, String type) {
        Date curDate = new Date(System.currentTimeMillis());
        String dateString = formatter.format(curDate);
        application.sp.edit()
                .putString(wristbandId + type, dateString).commit();
    }

    private void putMessageTime(String type) {
        Date curDate = new Date(System.currentTimeMillis());
        String dateString = formatter.format(curDate);
        application.sp.edit().putString(type, dateString).commit();
    }

    /**
     * 添加坐标点
     *
     * @param l
     * @param isChild
     */
    private void addMarkersToMap(LatLng l, boolean isChild) {
        if (isChild) {
            Log.d("add marker", "child");
            childMarker = gMap.addMarker(new MarkerOptions().position(l)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(getChildIcon(2))).title("child")
                    .anchor(0.5f, 1));
        } else {
            Log.d("add maerk", "guardian");
            guardianMarker = gMap.addMarker(new MarkerOptions()
                    .position(l)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(getGuardianIcon()))
                    .title(getString(R.string.myLocation)).anchor(0.5f, 1));
        }
    }

    /**
     * 获取监护人的圆形头像图标
     *
     * @return
     */
    private Bitmap getGuardianIcon() {
        Bitmap b;
        int size = (int) (51 * getResources().getDisplayMetrics().density);
        String iconPath = new StringBuilder().append(SBProtocol.TBIT_FILE_ICON)
                .append("g").append(application.getGuardianId()).append(".jpg")
                .toString();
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
     * 获取手表的标记图标
     *
     * @param iconType
     * @return
     */
    private Bitmap getChildIcon(int iconType) {
        int newWidth = (int) (51 * getResources().getDisplayMetrics().density);
        int newHeight = (int) (75 * getResources().getDisplayMetrics().density);
        Matrix matrix;
        Bitmap b, newBitmap;
        String iconPath;
        iconPath = new StringBuilder().append(SBProtocol.TBIT_FILE_ICON)
                .append("w").append(application.getWristbandId()).append("_")
                .append(iconType).append(".jpg").toString();
        b = null;
        if (new File(iconPath).exists()) {
            b = BitmapFactory.decodeFile(iconPath);
        }
        if (b == null) {
            if (iconType == 1) {
                b = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_online);
            } else {
                b = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_offline);
            }
        }
        int width, height;
        width = b.getWidth();
        height = b.getHeight();
        float scaleWidth, scaleHeight;
        scaleWidth = ((float) newWidth) / width;
        scaleHeight = ((float) newHeight) / height;
        matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        newBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        return newBitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * 当点击地图其他地方时，关闭InfoWindow
     */
    @Override
    public void onMapClick(LatLng point) {
        if (childMarker != null && childMarker.isInfoWindowShown()) {
            childMarker.hideInfoWindow();
        }
        if (guardianMarker != null && guardianMarker.isInfoWindowShown()) {
            guardianMarker.hideInfoWindow();
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        gMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        View mapView = getSupportFragmentManager().findFragmentById(R.id.map)
                .getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OnGlobalLayoutListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            Position p = (Position) application.watchs.get(
                                    application.getWristbandId()).get(
                                    "position");
                            if (p != null) {
                                String signal = p.getSignal();
                                if (signal != null && !signal.equals("")
                                        && signal.contains(",")) {
                                    String[] s = signal.split(",");
                                    Map<String, String> map = new HashMap<String, String>();
                                    for (String t : s) {
                                        if (t.contains("=")) {
                                            String[] temp = t.split("=");
                                            map.put(temp[0], temp[1]);
                                        }
                                    }
                                    String precision = map.get("precision");
                                    if (precision != null
                                            && !precision.equals("")) {
                                        intPrecision = Integer
                                                .parseInt(precision);
                                        addGeoImgOnMap(intPrecision);
                                    }
                                }
                            }
                            isMapLoadSuc = true;
                        }
                    });
        }
        infoWindow = getLayoutInflater().inflate(R.layout.popwindown_user_info,
                null);
        if (tipPower == null) {
            tipPower = (ImageView) infoWindow
                    .findViewById(R.id.iv_displayElectricQuantity_mapTip);
        }
        if (tipTime == null) {
            tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_info);
        }
        if (tipType == null) {
            tipType = (ImageView) infoWindow.findViewById(R.id.iv_type_info);
        }
        if (tipDesc == null) {
            tipDesc = (TextView) infoWindow
                    .findViewById(R.id.tv_address_maptip);
        }
        uiSettings = gMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * 初始化观察者，各按钮，各TextView等数据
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
                // 每次打开时都刷新未读数
                if (leftFragment != null) {
                    leftFragment.updateUnread();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

        });
        gMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.getUiSettings().setTiltGesturesEnabled(true);
        unreadVoiceSum = (Button) findViewById(R.id.btn_unreadVoiceSum_map);
        unreadWarnSum = (Button) findViewById(R.id.btn_unreadWarnSum_map);
        unreadGroupApply = (Button) findViewById(R.id.btn_unreadGroupApply_map);
        unreadSum = (Button) findViewById(R.id.btn_unreadSum_map);
        wristbandName = (TextView) findViewById(R.id.tv_wristbandName_map);
        gMap.setOnMarkerClickListener(this);
        gMap.setInfoWindowAdapter(this);
        gMap.setOnMapClickListener(this);
        if (application.watchs.get(application.getWristbandId()) == null) {
            finish();
        }
        try {
            wristbandName
                    .setText(((Bound) application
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
                boolean consumed = true;
                if (isCallVoiceTogether) {
                    consumed = false;
                } else {
                    showCallModeDialog();
                }
                return consumed;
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
        if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
            pool.execute(getWatchsParam(WATCH_PARAM_TIMEZONE, false));
        }
        switch (v.getId()) {
        case R.id.tv_toVoice_map:
            if (isCallVoiceTogether) {
                startActivityForResult(new Intent(this,
                        Map_Voice_Activity_New.class), 2);
            } else {
                if (application.getOnGlobal().containsKey(
                        "WatchMap_CallMode")) {
                    if (!isCallMode()) {
                        startActivityForResult(new Intent(this,
                                Map_Voice_Activity.class), 2);
                    } else {

                        String simNo = (String) application
                                .getOnWatch("WatchMap_SimNo");
                        Bound bound = (Bound) application
                                .getOnWatch("WatchMap_Bound");
                        if (bound != null
                                && bound.getWatchShortPhone() != null
                                && !"".equals(bound.getWatchShortPhone())) {
                            simNo = bound.getWatchShortPhone();
                        }
                        if (!StringUtils.isEmpty(simNo)) {
                            Intent intent = new Intent("android.intent.action.CALL",
                                    Uri.parse("tel:" + simNo));
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.tip_setSimNoFirst, 0).show();
                        }
                    }
                } else {
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                    pool.execute(getWatchsParam(WATCH_PARAM_CALLMOND, true));
                }
            }
            break;
        case R.id.tv_doGetPosition_map:
            if (!isLocating) {
                isLocating = true;
                waittingPosition.setVisibility(View.VISIBLE);
                doGetPosition.setEnabled(false);
                sendPointCommand();
            }
            break;
        case R.id.tv_toWarn_map:// 去信息中心
            boolean isMain2 = StringUtils
                    .parseBoolean(((Bound) application
                            .getOnWatch("WatchMap_Bound")).getIsMain());
            if (isMain2
                    && (!application.sp.contains(application.getWristbandId()
                            + "sp_supportGroup") || !application.sp
                            .contains(application.getWristbandId()
                                    + "sp_supportFriend"))) {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                new Thread(checkFunction(GETFUN_FROM_MCENTRE)).start();
            } else {
                Intent intent = new Intent(MapActivity_google.this,
                        MessageCentreActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.tv_otherDialog_map:// 弹出其它功能的Dialog
            boolean isMain = StringUtils
                    .parseBoolean(((Bound) application
                            .getOnWatch("WatchMap_Bound")).getIsMain());
            if (isMain
                    && (!application.sp.contains(application.getWristbandId()
                            + "sp_supportGroup") || !application.sp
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
        case R.id.iv_call:
            String simNo = (String) application
                    .getOnWatch("WatchMap_SimNo");
            Bound bound = (Bound) application
                    .getOnWatch("WatchMap_Bound");
            if (bound != null && bound.getWatchShortPhone() != null
                    && !"".equals(bound.getWatchShortPhone())) {
                simNo = bound.getWatchShortPhone();
            }
            if (!StringUtils.isEmpty(simNo)) {
                Intent intent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + simNo));
                startActivity(intent);
            }else {
                Toast.makeText(this,R.string.tip_setSimNoFirst,0).show();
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
            Intent intent = new Intent(MapActivity_google.this,
                    More_Activity.class);
            startActivityForResult(intent, 1);
            break;
        default:
            break;
        }
    }

    /**
     * 显示其他操作的窗口
     */
    private void showOtherDialog() {
        if (otherDialog == null) {
            otherDialog = new Dialog(this, R.style.mapOtherDialog);
            otherDialog.setContentView(R.layout.activity_map_other);
            Window window = otherDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = TbitUtil.getScreenWidth(this)
                    - TbitUtil.dip2px(this, 40);
            lp.height = TbitUtil.dip2px(this, 220);
            window.setAttributes(lp);
            GridView mGridView = (GridView) otherDialog
                    .findViewById(R.id.gv_otherOperation_map);
            final List<MenuBean> names = new ArrayList<MenuBean>() {
                {
                    add(new MenuBean("history", getString(R.string.history)));
                    add(new MenuBean("changemap", getString(R.string.changeMap)));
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
                    add(new MenuBean("history",
                            R.drawable.ic_other_history));
                    add(new MenuBean("changemap",
                            R.drawable.ic_other_mapchange));
                    add(new MenuBean("bbs", R.drawable.ic_other_bbs));
                    add(new MenuBean("together",
                            R.drawable.ic_other_together));
                    add(new MenuBean("group", R.drawable.ic_group));
                    add(new MenuBean("friend", R.drawable.ic_group_child));
                }
            };
            mGridView.setSelector(new StateListDrawable());
            adapter = new GroupGridViewAdapter(this, imgs, names);
            mGridView.setAdapter(adapter);
            mGridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    otherDialog.dismiss();
                    String menuKey = names.get(position).getKey();
                    if (menuKey.equals("history")) {
                        Intent intent = new Intent(MapActivity_google.this,
                                History_Activity_google.class);
                        startActivity(intent);

                    } else if (menuKey.equals("changemap")) {
                        gMap.setMapType(gMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE
                                : GoogleMap.MAP_TYPE_NORMAL);
                    } else if (menuKey.equals("bbs")) {

                        Intent intent = new Intent(MapActivity_google.this,
                                Web_Activity.class);
                        intent.putExtra("title", getString(R.string.map_bbs));
                        intent.putExtra("web_url",
                                "https://bbs.example/");

                        startActivity(intent);
                    } else if (menuKey.equals("together")) {
                        if (locationManager == null) {
                            locationManager = LocationManagerProxy
                                    .getInstance(MapActivity_google.this);
                        }
                        if (!isTogetherModeOpen()
                                || isOnTogetherMode(application.getWristbandId())) {
                            if (isOnTogetherMode(application.getWristbandId())) {
                                new Thread(setWatchParm(0)).start();
                                stopLocation();
                                setTogetherId(0);
                                if (guardianMarker != null) {
                                    guardianMarker.remove();
                                    guardianMarker = null;
                                }
                            } else {
                                showTogetherModeDialog();
                            }
                        } else {
                            showTip(R.string.togetherMode_onlyOne);
                            locationManager.requestLocationData("lbs", -1, 10,
                                    MapActivity_google.this);
                        }

                    } else if (menuKey.equals("group")) {
                        groupApply = false;
                        Intent groupIntent = new Intent(
                                MapActivity_google.this, GroupActivity.class);
                        groupIntent.putExtra("isMain", StringUtils
                                .parseBoolean(((Bound) application
                                        .getOnWatch("WatchMap_Bound"))
                                        .getIsMain()));
                        groupIntent.putExtra("applyMessage", groupApply);
                        startActivity(groupIntent);
                    } else if (menuKey.equals("friend")) {
                        friendApply = false;
                        Intent intent = new Intent(MapActivity_google.this,
                                FriendsActivity.class);
                        startActivity(intent);
                    }
                }
            });
            boolean isMain = StringUtils
                    .parseBoolean(((Bound) application
                            .getOnWatch("WatchMap_Bound")).getIsMain());
            boolean groupSupport = application.sp.getBoolean(application
                    .getWristbandId() + "sp_supportGroup", false);
            boolean friendSupport = application.sp.getBoolean(application
                    .getWristbandId() + "sp_supportFriend", false);
            if (!isMain || (isMain && !groupSupport)) {
                for (Iterator<MenuBean> it = names.iterator(); it.hasNext();) {
                    if (it.next().getKey().equals("group")) {
                        it.remove();
                    }
                }
                for (Iterator<MenuBean> it = imgs.iterator(); it.hasNext();) {
                    if (it.next().getKey().equals("group")) {
                        it.remove();
                    }
                }
            }
            if (!isMain || (isMain && !friendSupport)) {
                for (Iterator<MenuBean> it = names.iterator(); it.hasNext();) {
                    if (it.next().getKey().equals("friend")) {
                        it.remove();
                    }
                }
                for (Iterator<MenuBean> it = imgs.iterator(); it.hasNext();) {
                    if (it.next().getKey().equals("friend")) {
                        it.remove();
                    }
                }
            }
        }
        adapter.setTogetherMode(isOnTogetherMode(application.getWristbandId()));
        adapter.notifyDataSetChanged();
        otherDialog.show();
    }

    /**
     * 设置手表工作模式参数
     *
     * @param mode
     */
    private Runnable setWatchParm(final int mode) {
        Runnable result = new Runnable() {

            @Override
            public void run() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                message.what = HANDLER_SET_MODE;
                SResponse response = SBHttpClient.setSyncParam(
                        application.getWristbandId(), "WMODE",
                        String.valueOf(mode));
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
        return result;
    }

    /**
     * 切换手表的通话模式
     */
    private void setCallMode() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message message = mainHandler
                        .obtainMessage();
                Bundle bundle = new Bundle();
                message.what = HANDLE_SET_CALL_MODE;
                SResponse response = SBHttpClient
                        .setSyncParam(
                                application
                                        .getWristbandId(),
                                WATCH_PARAM_CALLMOND,
                                isCallMode() ? "0"
                                        : "1");
                if (response != null) {
                    bundle.putInt("code",
                            response.getCode());
                    if (response.getCode() == SBProtocol.FAIL) {
                        bundle.putString("msg",
                                response.getMsg());
                    }
                    message.setData(bundle);
                    mainHandler
                            .sendMessage(message);
                }
            }
        }).start();
    }

    private Runnable checkFunction(final int from) {
        Runnable result = new Runnable() {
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
                        response = SBHttpClient.checkFunctionSupport(
                                application.getWristbandId(), 2);
                        if (response != null) {
                            bundle.putInt("code", response.getCode());
                            if (response.getCode() == SBProtocol.OK) {
                                key = application.getWristbandId()
                                        + "sp_supportFriend";
                                Boolean data1 = (Boolean) response.getResult();
                                application.sp.edit().putBoolean(key, data1)
                                        .commit();
                                bundle.putInt("from", from);
                            } else {
                                bundle.putString("msg", response.getMsg());
                            }
                        } else {
                            return;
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
        return result;
    }

    /**
     * 显示开启TogetherMode的对话框
     */
    private void showTogetherModeDialog() {
        if (togetherModeDialog == null) {
            togetherModeDialog = new LongTimeHandleDialog(this,
                    R.string.togetherMode);
            togetherModeDialog.showAndHideView(true, false);
            togetherModeDialog.setDialogText(R.string.togetherMode_open);
            togetherModeDialog.setConfirmText(R.string.open);
            togetherModeDialog.setCancleable(false);
            togetherModeDialog.setInputShow(true);
            int tempDistance = application.sp.getInt(SP_TOGETHER_DISTANCE
                    + application.curWristbandId, 300);
            togetherModeDialog.setInput(new StringBuilder().append(
                    tempDistance).toString());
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
                            application.sp.edit()
                                    .putInt(
                                            SP_TOGETHER_DISTANCE
                                                    + application.curWristbandId,
                                            alarmDistance).commit();
                        } else {
                            showTip(R.string.togetherMode_distanceError);
                        }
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

    /**
     * 获取当前设置共享模式的手表
     *
     * @return
     */
    private int getTogetherId() {
        return application.sp.getInt(SP_TOGETHER, 0);
    }

    /**
     * 设置当前设置共享模式的手表，0为不设置或者关闭
     *
     * @param id
     */
    private void setTogetherId(int id) {
        application.sp.edit().putInt(SP_TOGETHER, id).commit();
    }

    private boolean isTogetherModeOpen() {
        int id = application.sp.getInt(SP_TOGETHER, 0);
        boolean isOpen = true;
        if (id == 0) {
            isOpen = false;
        }
        return isOpen;
    }

    /**
     * 判断当前手表是否处于共享模式,true 处于 ; false 不处于
     *
     * @return
     */
    private boolean isOnTogetherMode(int wristbandId) {
        return getTogetherId() == wristbandId;
    }

    private void isKeepTogetherMode() {
        if (isTogetherModeOpen() && application.watchId.contains(getTogetherId())) {
            noClosedialoCustomDialog = new LongTimeHandleDialog(this,
                    R.string.togetherMode);
            noClosedialoCustomDialog.showAndHideView(true, false);
            noClosedialoCustomDialog.setConfirmText(R.string.open);
            noClosedialoCustomDialog.setCancleText(R.string.close);
            String dialogText = "";
            System.out.println();
            dialogText = String.format(getString(R.string.togetherMode_noClose),
                    ((Bound)application.getOnWatch(getTogetherId(), "WatchMap_Bound")).getWristbandRemark());

            noClosedialoCustomDialog.setDialogText(dialogText);
            noClosedialoCustomDialog.setCancleable(false);
            noClosedialoCustomDialog
                    .setConfirmListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("tbit_changeWatch");
                            intent.putExtra(
                                    "tbit_intent_watchRemark",
                                    ((Bound)application.getOnWatch(getTogetherId(),
                                            "WatchMap_Bound"))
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
                    .setCancleListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            System.out.println("取消&&&&&&&&&&&&");
                            setTogetherId(0);
                            new Thread(setWatchParm(0)).start();
                            noClosedialoCustomDialog.hide();
                            noClosedialoCustomDialog = null;
                        }
                    });
            noClosedialoCustomDialog.setCancleable(false);
            noClosedialoCustomDialog.show();
        }
    }

    private void showGpsDialog() {
        if (gpsDialog == null) {
            gpsDialog = new CustomDialog(this, R.string.togetherMode,
                    2);
            gpsDialog.setWhichViewShow(1,
                    new int[] { R.string.togetherMode_noGps });
            gpsDialog.setConfirmBtnListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(intent);
                    gpsDialog.dismiss();
                }

            });
        }
        gpsDialog.show();
    }

    public void switchContent(Fragment fragment) {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * 当更换所要观察的宝贝时，地图图标的更新，观察者信息的更新，点位信息以及各种监听广播的更新
     *
     * @param name
     */
    public void changeChild(String name) {
        drawer.closeDrawer(Gravity.START);
        wristbandName.setText(name);
        gMap.clear();
        childMarker = null;
        guardianMarker = null;
        if (isTogetherModeOpen() && locationManager != null) {
            locationManager.requestLocationData("lbs", -1, 10,
                    MapActivity_google.this);
        }
        circle = null;
        lastLocation = null;
        pointList.clear();
        if (!curWatchIsOnline()) {
            Toast.makeText(this, R.string.tip_watchIsOffline, Toast.LENGTH_SHORT)
                    .show();
        }
        tipDesc.setText(getString(R.string.tip_getAddressFail));
        Message msg = new Message();
        msg.what = 3;
        Bundle b = new Bundle();
        b.putInt("code", SBProtocol.OK);
        b.putBoolean("jump", true);
        msg.setData(b);
        mainHandler.sendMessage(msg);
        setTipImg();
        if (application.getOnWatch("WatchMap_OtherRemark") == null) {
            pool.execute(getAllGuardianRunnable());
        }
    }

    /**
     * 获取当前手表所有监护人的备注名
     *
     * @return
     */
    private Runnable getAllGuardianRunnable() {
        Runnable result = new Runnable() {
            @SuppressLint("UseSparseArrays")
            @Override
            public void run() {
                SResponse response = SBHttpClient
                        .getByWristbandId(application.getWristbandId());
                if (response != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    message.what = 0;
                    bundle.putInt("code", response.getCode()); // 将联网请求得到的状态码放在bundle里
                    if (response.getCode() == SBProtocol.OK) {// 成功时遍历该手表的全部监护人，记录其备注名
                        Map<Integer, String> map = new HashMap<Integer, String>();
                        for (Bound b : (List<Bound>) response.getResult()) {
                            map.put(b.getGuardianId(), b.getGuardianRemark());
                        }
                        application
                                .putOnWatch("WatchMap_OtherRemark", map);
                        return;
                    }
                }
            }
        };
        return result;
    }

    /**
     * 出错时结束当前界面
     */
    public void appError() {
        drawer.openDrawer(Gravity.START);
        setResult(1);
        finish();
    }

    /**
     * 通过未读消息来设置信息中心的按钮显示
     */
    private void setTipImg() {
        int sum = getUnread(CHECK_UNREAD_VOICE, false);
        if (sum > 0) {
            if (isCallMode(application.getWristbandId()) && !isPt03()) {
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
            unreadSum.setVisibility(View.INVISIBLE);
        }
        Log.d("all sum", String.valueOf(sum));
    }

    private void setIndepententCall() {
        isCallVoiceTogether = isPt03();
        if (isCallVoiceTogether) {
            toVoice.setImageResource(R.drawable.ic_map_voice);
            ((RelativeLayout) findViewById(R.id.rl_call)).setVisibility(View.VISIBLE);
        } else {
            ((RelativeLayout) findViewById(R.id.rl_call)).setVisibility(View.GONE);
        }
    }

    private boolean isPt03(int wristbandId) {
        boolean isSupport = false;
        String key = wristbandId + "sp_supportP2PVOICE";
        isSupport = application.sp.getBoolean(key, false);
        return isSupport;
    }

    private boolean isPt03() {
        return isPt03(application.getWristbandId());
    }

    /**
     * 精确到某一手表的报警或语音的各自未读数目
     *
     * @param type
     * @param isAll
     * @return
     */
    private int getUnread(int type, boolean isAll) {
        int unReadSum = 0;
        String key = "";
        if (type == CHECK_UNREAD_ALARM) {
            key = "WatchMap_Alarm_hasNew";
        } else if (type == CHECK_UNREAD_VOICE) {
            key = "WatchMap_Voice_hasNew";
        } else {
            return unReadSum;
        }
        if (isAll) {
            for (int id : application.watchId) {
                if (id != application.getWristbandId()) {
                    Integer allHasUnread = (Integer) application.getOnWatch(id,
                            key);
                    if (allHasUnread != null) {
                        if (isPt03(id) || key != "WatchMap_Voice_hasNew"
                                || !isCallMode(id)) {
                            unReadSum += allHasUnread;
                        }
                    }
                }
            }
        } else {
            Log.d("get unread", String.valueOf(key != "WatchMap_Voice_hasNew"
                    ? false : true) + " | " + isCallMode());
            if (isPt03() || key != "WatchMap_Voice_hasNew" || !isCallMode()) {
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
     * 获取版本介绍与活动消息的未读数目
     *
     * @return
     */
    private int getSystemUnread() {
        int unReadSum = 0;
        Integer introduceUnread = (Integer) application
                .getNobelong("WatchMap_Edition_Introduce");
        Integer activitiesUnread = (Integer) application
                .getNobelong("WatchMap_Activity");
        unReadSum = introduceUnread + activitiesUnread;
        return unReadSum;
    }

    /**
     * 获取具体某一手表的信息中心未读数目
     *
     * @param wristbandId
     * @return
     */
    private int getMessageCentreUnread(int wristbandId) {
        int sum = 0;
        Integer groupUnread = (Integer) application.getOnWatch(wristbandId,
                "WatchMap_Group_New");
        Integer friendUnread = (Integer) application.getOnWatch(wristbandId,
                "WatchMap_Friend_New");
        Integer systemUnread = (Integer) application.getOnWatch(wristbandId,
                "WatchMap_System_New");
        if (groupUnread != null && friendUnread != null
                && systemUnread != null) {
            sum = groupUnread + friendUnread + systemUnread;
        }
        return sum;
    }

    /**
     * 其他手表的信息中心未读数目之和
     *
     * @return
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
     * 当前选中的手表的消息未读条数
     *
     * @return
     */
    private int getCurMessageCentreUnread() {
        return getMessageCentreUnread(application.getWristbandId());
    }

    /**
     * 菜单键打开侧滑栏，返回键连按两次退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && event.getRepeatCount() == 0) {
            drawer.openDrawer(Gravity.START);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && !drawer.isDrawerOpen(Gravity.START)) {
            if (System.currentTimeMillis() - exitTimeMillis > 3000) {
                Toast.makeText(this, R.string.tip_clickAgainToExit,
                        Toast.LENGTH_SHORT).show();
                exitTimeMillis = System.currentTimeMillis();
            } else {
                application.exit = true;
                appExit();
                finish();
            }
        }
        return false;
    }

    /**
     * 重新进入界面时刷新相关信息
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (application.watchs == null) {
            doResume = false;
        }
        if (doResume) {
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
            needVoice = application.sp.getBoolean("sp_tipVoice", true);
            if (wristbandName != null && application.getOnGlobal() != null) {
                wristbandName
                        .setText(((Bound) application
                                .getOnWatch("WatchMap_Bound"))
                                .getWristbandRemark());
            }
            // 更新界面
            setTipImg();
        }
    }

    /**
     * 记录应用是否进入后台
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
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 销毁时停止定位、注销广播并取消定时任务
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation();
        isRunning = false;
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

    /**
     * 只有手表标记使用自定义的信息窗口
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View view = null;
        if (marker.getTitle().equals("child")) {
            view = infoWindow;
        } else {
            view = null;
        }
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
        case 1:
            setResult(1);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 定位命令失败时，提示获取SimNo并唤醒手表
     */
    private void showWakeUpDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.AwakenDialog);
            dialog.setContentView(R.layout.dialog_custom);
            TextView title = (TextView) dialog
                    .findViewById(R.id.tv_title_dialog);
            title.setText(R.string.map_orientation);
            TextView content = (TextView) dialog
                    .findViewById(R.id.tv_contentBig_dialog);
            content.setText(R.string.orientation_fail);
            Button doCancle = (Button) dialog
                    .findViewById(R.id.btn_doCancle_dialog);// 否
            doCancle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    dialog.dismiss();
                    isLocating = false;
                    waittingPosition.setVisibility(View.GONE);
                    doGetPosition.setEnabled(true);
                }
            });
            Button doEnsure = (Button) dialog
                    .findViewById(R.id.btn_doEnsure_diglog);// 是
            doEnsure.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    progressDialog.setMessage(getString(R.string.tip_acquireSimNo));
                    progressDialog.show();
                    getSimNO();
                }
            });
        }
        dialog.show();
    }

    private void showWorkModeDialog() {
        final LongTimeHandleDialog dialog = new LongTimeHandleDialog(this,
                R.string.workMode);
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
                                application.getWristbandId() + "tbit.workmode",
                                false).commit();
                dialog.hide();
            }
        });
        dialog.show();
    }

    private void showTeamLimitAlertDialog() {
        if (teamLimitDialog == null) {
            teamLimitDialog = new LongTimeHandleDialog(this, R.string.message);
            teamLimitDialog.showAndHideView(true, false);
            teamLimitDialog.setConfirmText(R.string.go_check);
            teamLimitDialog.setDialogText(R.string.group_tip_up_to_limit);
            teamLimitDialog.setConfirmListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MapActivity_google.this,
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
     * 显示长按语音键弹出的选择通话模式对话框
     */
    private void showCallModeDialog() {
        final LongTimeHandleDialog callModeDialog = new LongTimeHandleDialog(
                this, R.string.voice_switch_mode);
        callModeDialog.showAndHideView(true, false);
        callModeDialog
                .setDialogText(isCallMode() ? R.string.tip_changeTo_voiceMode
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
     * 设置点位最新的描述
     */
    private void setMarkerTipContent() {
        Log.d("child radius", "set marker tip content");
        LatLng latLng = StringUtils
                .parseGMapLatLng((String) application
                        .getOnWatch("WatchMap_Position_latlng"));
        if (latLng != null) {
            int pointType = (int) application
                    .getOnWatch("WatchMap_Position_Type");
            String pointTime = (String) application
                    .getOnWatch("WatchMap_Position_Time");
            String singal = (String) application
                    .getOnWatch("WatchMap_Position_Signal");
            getLocationDescription(latLng.longitude, latLng.latitude);
            if (pointType == 0) {
                tipType.setImageResource(R.drawable.alarm_white);
            } else if (pointType == 1) {
                tipType.setImageResource(R.drawable.ic_marker_gps);
                if (locationManager != null
                        && isOnTogetherMode(application.getWristbandId())) {
                    needCalculate = true;
                    locationManager.requestLocationData("lbs", -1, 10,
                            MapActivity_google.this);
                }
            } else if (pointType == 2) {
                tipType.setImageResource(R.drawable.ic_marker_lbs);
            }
            int timeDifference = 0;
            if (application.getOnWatch("WatchMap_timeZone") == null) {
                timeDifference = 0;
            } else {
                timeDifference = (int) application
                        .getOnWatch("WatchMap_timeZone");
            }
            Log.d("asd",
                    "timeDiff: "
                            + application.getOnWatch("WatchMap_timeZone")
                            + timeDifference);
            tipTime.setText(StringUtils.disposeTime(pointTime, timeDifference,
                    getResources()));
            if (!StringUtils.isEmpty(singal) && singal.contains(",")) {
                String[] s = singal.split(",");
                Map<String, String> map = new HashMap<String, String>();
                for (String t : s) {
                    if (t.contains("=")) {
                        String[] temp = t.split("=");
                        map.put(temp[0], temp[1]);
                    }
                }
                String strGGP = map.get("strGGP");
                if (!StringUtils.isEmpty(strGGP)) {
                    String[] powerStrs = strGGP.split("");
                    int electircQuantity = Integer.parseInt(powerStrs[3]);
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
                if (precision != null && !precision.equals("") && isMapLoadSuc) {
                    intPrecision = Integer.parseInt(precision);
                    if (intPrecision > 0) {
                        addGeoImgOnMap(intPrecision);
                    }else {
                        addGeoImgOnMap(0);
                    }
                }

            }
        }
        if (childMarker != null) {
            childMarker.hideInfoWindow();
            childMarker.showInfoWindow();
        }
    }

    /**
     * 添加手表点位精度的图形到地图上
     *
     * @param radius
     */
    private void addGeoImgOnMap(int radius) {
        LatLng latLng = StringUtils
                .parseGMapLatLng((String) application
                        .getOnWatch("WatchMap_Position_latlng"));
        if (circle != null) {
            circle.setCenter(latLng);
            circle.setRadius(radius);
        } else {
            circle = gMap
                    .addCircle(new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeColor(getResources().getColor(R.color.geo_stroke))
                            .fillColor(getResources().getColor(R.color.geo_temp))
                            .strokeWidth(2));
            DisplayMetrics dm;
            if (radius > 0) {
                dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(
                                new LatLng(latLng.latitude + radius * meter,
                                        latLng.longitude + radius * meter))
                        .include(
                                new LatLng(latLng.latitude - radius * meter,
                                        latLng.longitude - radius * meter))
                        .build();
                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                        dm.widthPixels / 5));
            } else {
                gMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    /**
     * 获取手表的地址描述
     *
     * @param lon
     * @param lat
     */
    private void getLocationDescription(final double lon, final double lat) {
        final int what = 7;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (lastLocation == null
                        || TbitUtil.getDistance(lastLocation, new LatLng(lat,
                                lon)) > 10) {
                    String response = SBHttpClient.getAddress(lon, lat,
                            SBApplication.lang,
                            getString(R.string.tip_getAddressFail));
                    if (response != null) {
                        Message message = new Message();
                        message.what = what;
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", SBProtocol.OK);
                        bundle.putString("desc", response);
                        message.setData(bundle);
                        mainHandler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    private void MySendMessage(String message, String phoneNumber) {
        // 直接调用短信接口发短信，70个字及以上时分条发送
        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(), 0);
        if (message.length() >= 70) {
            List<String> ms = smsManager.divideMessage(message);

            for (String str : ms) {
                smsManager.sendTextMessage(phoneNumber, null, str, sentIntent,
                        null);
            }
        } else {
            smsManager
                    .sendTextMessage(phoneNumber, null, message, sentIntent, null);
        }

    }

    private boolean isTeamLimitAlertNeedFresh(
            List<TeamMessageLimitBean> origin, List<TeamMessageLimitBean> newData) {
        boolean needFresh = true;
        if (origin.size() == 0 && newData.size() != 0) {
            setTeamLimitAlertData(newData);
            return needFresh;
        } else if (newData.size() == 0 && origin.size() != 0) {
            setTeamLimitAlertData(newData);
            return false;
        } else if (newData.size() == 0 && origin.size() == 0) {
            return false;
        }

        boolean hasNewId = true;
        for (TeamMessageLimitBean newBean : newData) {
            for (TeamMessageLimitBean originBean : origin) {
                if (newBean.getTeamId() == originBean.getTeamId()
                        && newBean.getWristbandId() == originBean
                                .getWristbandId()) {
                    if (newBean.getMaxRouteCnt() == originBean
                            .getMaxRouteCnt()) {
                        hasNewId = false;
                        break;
                    }
                }
            }
            if (hasNewId) {
                setTeamLimitAlertData(newData);
                return needFresh;
            }
            hasNewId = true;
        }
        if (newData.size() != origin.size()) {
            setTeamLimitAlertData(newData);
        }
        return false;
    }

    private void setTeamLimitAlertData(List<TeamMessageLimitBean> newData) {
        application.teamLimitMessages.clear();
        application.teamLimitMessages.addAll(newData);
    }

    /**
     * 标记从上方弹跳落到手表位置的动画
     *
     * @param marker
     */
    public void jumpPoint(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = gMap.getProjection();
        Point startPoint;
        final LatLng startLatLng;
        final LatLng latLng = StringUtils
                        .parseGMapLatLng((String) application
                                .getOnWatch("WatchMap_Position_latlng"));
        startPoint = proj.toScreenLocation(latLng);
        startPoint.offset(0, -100);
        startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1500;

        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isRunning && application.watchs != null
                        && latLng != null) {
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
        if (downIconManager != null && application.watchs != null) {
            downIconManager.cancle();
        }
        stopLocation();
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
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * 高德定位SDK返回的手机位置
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            System.out.println("位置变化");
            Double geoLat = location.getLatitude();
            Double geoLng = location.getLongitude();
            Log.d("on location change",
                    String.valueOf(needCalculate) + " | " + geoLat + " | "
                            + location.getAccuracy());
            if (this.needCalculate && geoLat > 0
                    && location.getAccuracy() < 100) {
                togetherMode_distance = (int) TbitUtil.getDistance(
                        StringUtils.parseGMapLatLng((String) application
                                .getOnWatch(getTogetherId(),
                                        "WatchMap_Position_latlng")),
                        new LatLng(geoLat, geoLng));
                Log.d("on locatino change", "calculate distance | "
                        + showNotification + " | " + togetherMode_distance);
                if (showNotification && togetherMode_distance > alarmDistance) {
                    initNotification();
                    Intent intent = new Intent(this,
                            TogetherModeActivity_google.class);
                    intent.putExtra(
                            "wristbandName",
                            ((Bound)application.getOnWatch(getTogetherId(),
                                    "WatchMap_Bound"))
                                    .getWristbandRemark());
                    intent.putExtra("myPosition", geoLat + "," + geoLng);
                    intent.putExtra(
                            "watchPosition",
                            (String) application.getOnWatch(getTogetherId(),
                                    "WatchMap_Position_latlng"));
                    intent.putExtra("curTime", System.currentTimeMillis());
                    intent.putExtra("watchId", application.getWristbandId());
                    intent.putExtra("guardianId", application.getGuardianId());
                    PendingIntent pi = PendingIntent.getActivity(this, 0,
                            intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    notification.setLatestEventInfo(this,
                            getString(R.string.app_name),
                            getString(R.string.togetherMode), pi);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(1, notification);
                    showNotification = false;
                } else if (togetherMode_distance <= alarmDistance) {
                    showNotification = true;
                }
                Message message = new Message();
                message.what = 7;
                Bundle bundle = new Bundle();
                bundle.putInt("code", SBProtocol.OK);
                bundle.putString("desc", tipDesc.getText().toString()
                        .split("\\(")[0]);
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

    /**
     * 重新设置监护人头像文件
     */
    private void resetGuardianIcon() {
        File simFile = new File(new StringBuilder()
                .append(SBProtocol.TBIT_FILE_ICON)
                .append(application.getGuardianPhone()).append(".jpg")
                .toString());
        File newFile = new File(new StringBuilder()
                .append(SBProtocol.TBIT_FILE_ICON).append("g")
                .append(application.getGuardianId()).append(".jpg").toString());
        FileUtil.copyFile(newFile, simFile, true);
    }

    class GetOnlineTask extends AsyncTask<Void, Void, Void> {

        SResponse response;

        /**
         * 每2秒查询一次手表在线状态，直到在线或超过次数
         *
         * @param params
         * @return
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<Integer> temp = new ArrayList<Integer>() {
                {
                    add(application.getWristbandId());
                }
            };
            int counter = 0;
            while (true) {
                response = SBHttpClient.getrealOnline(temp);
                if (response != null && response.getCode() == SBProtocol.OK) {
                    try {
                        List<Online> onlines = (List<Online>) response
                                .getResult();
                        if (onlines.size() > 0 && onlines.get(0).isOnline()) {
                            break;
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
                if (counter < 15 && isRunning) {
                    counter++;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            return null;
        }

        /**
         * 手表在线时发送定位命令
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isRunning && response != null) {
                isLocating = false;
                waittingPosition.setVisibility(View.GONE);
                doGetPosition.setEnabled(true);
                if (response.getCode() == SBProtocol.OK) {
                    List<Online> tempResult = (List<Online>) (response
                            .getResult());
                    if (tempResult.size() > 0 && tempResult.get(0).isOnline()) {
                        new GetPosTask().execute();
                    }
                }
                super.onPostExecute(result);
            }
        }
    }

    class GetPosTask extends AsyncTask<Void, Void, Void> {

        SResponse response;

        /**
         * 在异步线程发送定位命令
         *
         * @param params
         * @return
         */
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
     * 这个类仅仅通过AsyncTask执行获取当前手表的相关功能支持
     *
     */
    class GetSupportTask extends AsyncTask<Void, Void, Void> {

        SResponse response;

        @Override
        protected Void doInBackground(Void... params) {
            response = SBHttpClient.checkFunctionSupport(
                    application.getWristbandId(), 1);
            if (response != null && response.getCode() == SBProtocol.OK) {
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
            response = SBHttpClient.checkFunctionSupport(
                    application.getWristbandId(), 2);
            if (response != null && response.getCode() == SBProtocol.OK) {
                String key = application.getWristbandId()
                        + "sp_supportFriend";
                try {
                    Boolean data = (Boolean) response.getResult();
                    application.sp.edit()
                            .putBoolean(key, data).commit();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            response = SBHttpClient.checkFunctionSupport(
                    application.getWristbandId(), 5);
            if (response != null && response.getCode() == SBProtocol.OK) {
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

    class WifiAutoUpdate extends AsyncTask<Void, Void, Void> {

        SResponse response;

        /**
         * 定位命令失败时，若已有SimNo则发送专属唤醒命令，并每2秒查询一次手表在线状态，最多8次
         *
         * @param params
         * @return
         */
        @Override
        protected Void doInBackground(Void... params) {
            response = SBHttpClient.getPositionImmediately(
                    application.getWristbandId(), "2", "7");
            if (response != null && response.getCode() == SBProtocol.FAIL) {
                response = SBHttpClient.getWristbandById(application
                        .getWristbandId());
                if (response != null && response.getCode() == SBProtocol.OK) {
                    if (!StringUtils
                            .isEmpty((String) application
                                    .getOnWatch("WatchMap_SimNo"))) {
                        response = SBHttpClient.dedicatedSimCommand(
                                application.getWristbandId(), 1); // startCommond的值为1
                        if (response != null && response.getCode() == SBProtocol.OK) {
                            List<Integer> temp = new ArrayList<Integer>() {
                                {
                                    add(application.getWristbandId());
                                }
                            };
                            int counter = 0;
                            while (true) {
                                response = SBHttpClient.getrealOnline(temp);
                                if (response != null
                                        && response.getCode() == SBProtocol.OK) {
                                    try {
                                        List<Online> onlines = (List<Online>) response
                                                .getResult();
                                        if (onlines.size() > 0
                                                && onlines.get(0).isOnline()) {
                                            break;
                                        }
                                    } catch (ClassCastException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (counter < 8 && isRunning) {
                                    counter++;
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                        } else {
                            response = null;
                        }
                    } else {
                        response = null;
                    }
                } else {
                    response = null;
                }
            } else {
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isRunning && response != null) {
                if (response.getCode() == SBProtocol.OK) {
                    List<Online> tempResult = (List<Online>) (response
                            .getResult());
                    if (tempResult != null && tempResult.size() > 0
                            && tempResult.get(0).isOnline()) {
                        new GetPosTask().execute();
                    }
                }
                super.onPostExecute(result);
            }
        }
    }
}
