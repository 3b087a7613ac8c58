/*
 * Shows one day of a watch's location track on a Baidu map, replays it point by point or scrubs it
 * with a seek bar, and shares a map snapshot. Picking a date runs onDateSet, which starts a worker
 * thread that fetches the day's positions, optionally dedupes and angle-filters them, and posts
 * message 1 to the handler. The handler splits the points into an all-points list and a GPS-only
 * list and draws one of them through addTrackLine. Playback posts message 2 every 400 ms, moving
 * the marker to playIndex and advancing it through setIndex. The seek bar reads pointList and
 * positionList or gpsPositionList with the same progress value, and GetSupportTask sets
 * isFilterSupport at startup.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMap.SnapshotReadyCallback;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.FileterAngleUtils;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.ToastUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.date.DatePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the map's marker-click listener and as the date dialog's callback, so a chosen date
 * feeds straight into a new track query.
 */
public class History_Activity_Baidu extends FragmentActivity implements OnMarkerClickListener, DatePickerDialog.OnDateSetListener {
    // 轨迹回放间隔（毫秒）
    private final int HISTORY_PLAY_INTERVAL = 400;

    /**
     * Replaced by a freshly inflated view on every getInfoWindow call; only the latest one is
     * kept.
     */
    private View infoWindow;
    private CustomProgressDialog progressDialog;

    private BaiduMap aMap;
    private MapView mapView;

    /**
     * Built anew on each successful query; addTrackLine swaps its point list for whichever list is
     * being shown.
     */
    private PolylineOptions options;
    private Polyline trackLine;// 轨迹线
    /**
     * Created in addTrackLine at the first point and moved by playback and the seek bar;
     * aMap.clear removes it from the map.
     */
    private Marker trackMarker;
    /**
     * Holds the most recently shown time label, which getInfoWindow reuses when called without
     * text.
     */
    private TextView tipTime;

    /**
     * positionList is the day's server result after optional filtering; gpsPositionList keeps only
     * pointType 1 entries plus an extra copy of its first entry.
     */
    private List<Position> positionList, gpsPositionList;
    /**
     * The list currently drawn, replayed and scrubbed; it is refilled from pointListHasBS or
     * pointListNoBS.
     */
    private List<LatLng> pointList = new ArrayList<LatLng>();
    /**
     * pointListHasBS holds every point including base-station fixes; pointListNoBS holds only
     * pointType 1 points. Both stay null until the first successful query.
     */
    private List<LatLng> pointListHasBS,pointListNoBS;

    private Handler handler;
    private Runnable historyPlay = null;
    /**
     * Index of the next point to show; setIndex keeps the base-station checkbox in step with it.
     */
    private int playIndex = 1;
    /**
     * True while the play button shows the play icon, so the next click starts playback instead of
     * pausing it.
     */
    private boolean isPlayBtn = true;

    private SBApplication application;
    /**
     * Watch time-zone offset used only to adjust displayed point times; 0 means times are shown as
     * received.
     */
    private int timeDifferent = 0;
    /**
     * Stays true until GetSupportTask returns another value, so a query made before that answer
     * arrives is filtered.
     */
    private boolean isFilterSupport = true;

    private DatePickerDialog datePickerDialog;

    private TextView share, selectDate;
    private ImageButton doSearch, doPlay;
    private ImageView iconPlay;
    private CheckBox isShowBaseStation;
    private SeekBar seekBar;
    /**
     * Cleared in finish and onDestroy so GetSupportTask's result is ignored once the activity is
     * closing.
     */
    private boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_baidu);
        mapView = (MapView) findViewById(R.id.mv_map_history);
        isRunning = true;

        // The map reference is needed before the early finish below because the marker listener is
        // set first.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setOnMarkerClickListener(this);

        application = SBApplication.getInstance();
        // Without the global store there is no watch context, so the activity closes before it
        // registers with AppManager or builds its handler.
        if (application.getOnGlobal() == null) {
            this.finish();
            return;
        }
        AppManager.getAppManager().addActivity(this);
        // 获取手表所在时区
        if (application.getOnGlobal().containsKey("WatchMap_timeZone")) {
            // The offset stays 0 when the key is absent, and the seek bar then shows times
            // unchanged.
            timeDifferent = (Integer) application.getOnWatch("WatchMap_timeZone");
        }
        progressDialog = new CustomProgressDialog(this);
        handler = createHandler();

        // datePickerDialog初始
        Calendar calendar = new GregorianCalendar();
        // The dialog opens on today; Calendar months are zero-based, which onDateSet undoes with
        // month + 1.
        datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        // Limits picking to last year and this year; in year Y the range is Y-1 to Y.
        datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.YEAR));

        initMap();
        initView();

        // Fetches the filter-support flag in the background while the user picks a date.
        new GetSupportTask().execute();
    }

    @SuppressLint("HandlerLeak")
    private android.os.Handler createHandler() {
        // Created in onCreate on the main thread, so both message kinds are handled there and may
        // touch views. Message 1 carries a query result; message 2 is one playback step.
        return new Handler() {
            public void handleMessage(Message msg) {
                android.os.Bundle bundle = msg.getData();
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:// 查询
                        progressDialog.dismiss();
                        if (bundle.getInt("code") == SBProtocol.OK) {
                            if(pointListHasBS == null){
                                pointListHasBS = new ArrayList<LatLng>();
                            }else{
                                pointListHasBS.clear();
                            }
                            if(pointListNoBS == null){
                                pointListNoBS = new ArrayList<LatLng>();
                            }else{
                                pointListNoBS.clear();
                            }
                            if(gpsPositionList != null){
                                gpsPositionList.clear();
                            }
                            // Only a non-empty result is drawn; an empty one falls to the no-track
                            // toast.
                            if (positionList.size() != 0 && positionList != null) {
                                // 只有一个点时复制一份，保证能画出轨迹线
                                options = new PolylineOptions();
                                options.color(Color.argb(180, 1, 200, 1));
                                options.width(10);
                                // A single fix is doubled so the polyline has two points; [A]
                                // becomes [A, A].
                                if (positionList.size() == 1) {
                                    positionList.add(positionList.get(0));
                                }
                                // Every position goes into the all-points list, and pointType 1
                                // positions also go into both GPS lists. For example, types [1, 2,
                                // 1] give three all-points entries and two GPS points.
                                for (Position p : positionList) {
                                    pointListHasBS.add(new LatLng(p.getClatitude(), p.getClongitude()));
                                    if (p.getPointType() == 1) {
                                        if(gpsPositionList == null){
                                            gpsPositionList = new ArrayList<Position>();
                                        }
                                        gpsPositionList.add(p);
                                        pointListNoBS.add(new LatLng(p.getClatitude(), p.getClongitude()));
                                    }
                                }
                                // Appends the first GPS position again, so two GPS points give
                                // three gpsPositionList entries here.
                                if(gpsPositionList !=null && gpsPositionList.size() != 0){
                                    gpsPositionList.add(gpsPositionList.get(0));
                                }

                                // When the GPS-only view is selected but no GPS fixes exist, this
                                // warns, copies all points into pointList and returns without
                                // calling addTrackLine.
                                if(!isShowBaseStation.isChecked() && pointListNoBS.size() == 0){
                                    Toast.makeText(History_Activity_Baidu.this, R.string.history_noGps, Toast.LENGTH_SHORT).show();
                                    pointList.addAll(pointListHasBS);
                                    if(pointListHasBS.size() == 1){
                                        pointListHasBS.add(pointListHasBS.get(0));
                                        positionList.add(positionList.get(0));
                                    }
                                    options.points(pointListHasBS);
                                    return;
                                }

                                if (pointListHasBS.size() == 1) {
                                    pointListHasBS.add(pointListHasBS.get(0));
                                    positionList.add(positionList.get(0));
                                }

                                // A lone GPS fix is doubled so the GPS-only line also has two
                                // points.
                                if(pointListNoBS.size() == 1){
                                    pointListNoBS.add(pointListNoBS.get(0));
                                }
                                options.points(pointListHasBS);
                                if (options.getPoints().size() > 0) {
                                    Toast.makeText(History_Activity_Baidu.this, R.string.tip_querySuc, Toast.LENGTH_SHORT)
                                            .show();
                                    pointList.clear();
                                    // Draws the list matching the checkbox. With no GPS points the
                                    // box is forced on; if it was off, its listener redraws from
                                    // pointListHasBS first, and the map is then cleared and drawn
                                    // again here.
                                    if(pointListNoBS.size()>0){
                                        if(isShowBaseStation.isChecked()){
                                            pointList.addAll(pointListHasBS);
                                        }else{
                                            pointList.addAll(pointListNoBS);
                                        }
                                    }else{
                                        isShowBaseStation.setChecked(true);
                                        aMap.clear();
                                        pointList.clear();
                                        pointList.addAll(pointListHasBS);
                                    }
                                    addTrackLine(pointList);
                                    // The seek bar's maximum is the last index, so a progress
                                    // value is used directly as an index into pointList.
                                    seekBar.setMax(pointList.size()-1);
                                }
                            } else {
                                Toast.makeText(History_Activity_Baidu.this, R.string.history_noTrack, Toast.LENGTH_SHORT).show();
                            }
                        } else if (bundle.getInt("code") == SBProtocol.FAIL) {
                            // Server failures carry a message code that SBProtocol turns into
                            // readable text.
                            Toast.makeText(History_Activity_Baidu.this, SBProtocol.getErrorInfo(bundle.getString("msg"), getResources()),
                                    Toast.LENGTH_SHORT).show();
                        } else if (bundle.getInt("code") == SBProtocol.CON_FAIL) {
                            Toast.makeText(History_Activity_Baidu.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // 轨迹回放
                    case 2:
                        // The playback runnable can post one step after the end, so the index is
                        // held at the last point.
                        if (playIndex >= pointList.size())
                            playIndex = pointList.size() - 1;
                        // On the last point, playback ends: the controls are restored, the marker
                        // stays on the final point and the camera returns to the first point.
                        if (playIndex == pointList.size() - 1) {// 终止
                            // 修改doPlay按钮的icon
                            doSearch.setEnabled(true);
                            iconPlay.setBackgroundResource(R.drawable.ic_play_track);
                            isPlayBtn = true;

                            seekBar.setVisibility(View.VISIBLE);
                            seekBar.setProgress(playIndex);
                            seekBar.setEnabled(true);
                            trackMarker.setPosition(pointList.get(playIndex));
                            aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                                    .target(pointList.get(0)).zoom(19).build()));
                            isShowBaseStation.setEnabled(true);
                        } else {
                            seekBar.setProgress(playIndex);
                            trackMarker.setPosition(pointList.get(playIndex));
                            aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                                    .target(pointList.get(playIndex)).zoom(19).build()));
                        }
                        // Moves to the next point; after the end step playIndex equals the list
                        // size, which stops the runnable from posting again.
                        setIndex(playIndex + 1);
                        break;
                }
            }
        };
    }

    /**
     * Runs off the main thread and reports only through the handler, so it touches no views.
     */
    private Runnable getHistoryTrack(final String date) {
        return new Runnable() {
            @Override
            public void run() {
                // For a date D, the query window runs from D 00:00:00 to D 23:59:59 in the watch's
                // local time.
                String startTime = date + " 00:00:00";
                String endTime = date + " 23:59:59";
                int timeDifference = 0;
                if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
                    timeDifference = 0;
                } else {
                    timeDifference = (Integer) application.getOnWatch("WatchMap_timeZone");
                }
                // A nonzero watch offset converts both bounds with parseTimeToBeijing before the
                // request.
                if (timeDifference != 0) {
                    startTime = StringUtils.parseTimeToBeijing(startTime, timeDifference);
                    endTime = StringUtils.parseTimeToBeijing(endTime, timeDifference);
                }
                SResponse response = SBHttpClient.getHistory(
                        application.getWristbandId(), SBProtocol.MAP_BAIDU, startTime, endTime);

                if (response != null) {
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    message.what = 1;
                    bundle.putInt("code", response.getCode());
                    if (response.getCode() == SBProtocol.OK) {
                        // positionList is assigned on this worker thread before the message is
                        // sent, so the handler sees the new list when it handles message 1.
                        positionList = (List<Position>) response.getResult();
                        if (isFilterSupport) {
                            // Adjacent duplicates are removed before the angle filter runs, and
                            // both steps change positionList in place.
                            removeDuplicate(positionList);
                            FileterAngleUtils.filterAngle(positionList);
                        }
                    } else if (response.getCode() == SBProtocol.FAIL) {
                        bundle.putString("msg", response.getMsg());
                    }
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        };
    }

    // 添加轨迹，重绘
    private void addTrackLine(List<LatLng> list) {
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());

        options.getPoints().clear();
        // A one-point list is padded to three copies of that point. Because callers pass pointList
        // itself, this also grows pointList.
        if(list.size()==1){
            list.add(list.get(0));
            list.add(list.get(0));
        }
        options.getPoints().addAll(list);

        try {
            doPlay.setEnabled(true);
            share.setVisibility(View.VISIBLE);
            // Overlay errors are printed and the method goes on to add the marker.
            trackLine = (Polyline) aMap.addOverlay(options);
            trackLine.setVisible(true);
        } catch (Exception e) {
            System.out.println("add track line exception \n" + e);
        }

        // The marker sits at the first point of pointList and uses the watch's icon scaled by
        // getChildIcon.
        trackMarker = (Marker) aMap.addOverlay(new MarkerOptions().position(pointList.get(0))
                .title("history").icon(BitmapDescriptorFactory.fromBitmap(getChildIcon())).anchor(0.5f,1f));

        seekBar.setProgress(0);
        aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(pointList.get(0)).zoom(19).build()));
    }

    /**
     * Zooms to level 19 first, then centers on the watch's last stored position when that string
     * can be parsed.
     */
    private void initMap() {
        aMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .zoom(19).build()));

        LatLng latLng = StringUtils.parseBDLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));
        if(latLng!=null){
            MapStatus ms = new MapStatus.Builder().target(latLng).zoom(19).build();
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(ms);
            aMap.animateMapStatus(update);
        }

        // Hides the map's built-in zoom controls by scanning the MapView's children for a
        // ZoomControls instance.
        int count = mapView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                // 获取地图缩放控件
                child.setVisibility(View.INVISIBLE);// 隐藏掉地图默认的缩放控件
            }
        }
    }

    private void initView() {
        selectDate = (TextView) findViewById(R.id.tv_selectDate_history);

        findViewById(R.id.ib_doBack_history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        share = (TextView) findViewById(R.id.tv_share_history);
        // Sharing takes an asynchronous map snapshot; its callback saves the image in
        // getMapScreenShot, which then opens the share dialog.
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                aMap.snapshot(new SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        getMapScreenShot(snapshot);
                    }
                });
            }
        });
        // Hidden until a track has been drawn.
        share.setVisibility(View.GONE);

        doSearch = (ImageButton) findViewById(R.id.btn_doSearch_history);
        doSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isAdded check stops a second tap from showing the same dialog fragment
                // twice.
                if (!datePickerDialog.isAdded())
                    datePickerDialog.show(getSupportFragmentManager(), "select date");
            }
        });

        isShowBaseStation = (CheckBox) findViewById(R.id.btn_isShowBaseStation_history);
        isShowBaseStation.setEnabled(true);
        isShowBaseStation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before the first successful query pointListNoBS is null, so toggling the box
                // does nothing.
                if(pointListNoBS !=null){
                    if(isChecked){//重新绘制
                        if(pointListHasBS.size()>0){
                            aMap.clear();
                            pointList.clear();
                            pointList.addAll(pointListHasBS);
                            addTrackLine(pointList);
                            seekBar.setMax(pointList.size()-1);
                        }
                    }else{
                        if(pointListNoBS.size()>0){
                            aMap.clear();
                            pointList.clear();
                            pointList.addAll(pointListNoBS);
                            addTrackLine(pointList);
                            seekBar.setMax(pointList.size()-1);
                        }else {
                            Toast.makeText(History_Activity_Baidu.this, R.string.history_noGps, Toast.LENGTH_SHORT).show();
                            isShowBaseStation.setChecked(true);
                        }
                    }
                }
            }
        });
        iconPlay = (ImageView) findViewById(R.id.iv_trackIcon_history);
        iconPlay.setBackgroundResource(R.drawable.ic_play_track);

        doPlay = (ImageButton) findViewById(R.id.btn_doPlay_history);
        // Stays disabled until addTrackLine enables it for a drawn track.
        doPlay.setEnabled(false);
        doPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayBtn) {
                    doSearch.setEnabled(false);
                    // 修改doPlay按钮的icon
                    iconPlay.setBackgroundResource(R.drawable.ic_pause_track);
                    isPlayBtn = false;

                    seekBar.setEnabled(false);
                    // Playback starts over from the first point when at the start or past the end;
                    // otherwise it resumes from playIndex.
                    if (playIndex == 0 || playIndex > pointList.size()-1)
                        setIndex(0);
                    // The check reads playIndex before the just-queued step is handled, so one
                    // extra step follows the end point. That step is clamped in the handler.
                    historyPlay = new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                            if (playIndex < pointList.size())// 如果不是终点
                                handler.postDelayed(this, HISTORY_PLAY_INTERVAL);
                        }
                    };
                    handler.post(historyPlay);
                } else {
                    // Pausing removes the pending runnable but keeps playIndex, so the next play
                    // resumes from the same point.
                    doSearch.setEnabled(true);
                    seekBar.setEnabled(true);
                    iconPlay.setBackgroundResource(R.drawable.ic_play_track);
                    isPlayBtn = true;
                    handler.removeCallbacks(historyPlay);
                }
            }
        });

        // Assigned after the play listener is set; that listener reads the field only when
        // clicked.
        seekBar = (SeekBar) findViewById(R.id.sb_selectPoint_history);
        seekBar.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());
        // Searching is disabled while a finger is on the bar. Returning false lets the seek bar
        // still handle the touch.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    doSearch.setEnabled(false);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    doSearch.setEnabled(true);
                }
                return false;
            }
        });
    }

    // 拖动进度条时移动标记，并显示该点的时间
    class strackLineSeekBarListner implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
            int index = pointList.size() * progress / 100;
            if (index >= pointList.size())
                index = pointList.size() - 1;
            // Only a user-enabled bar updates playIndex, so playback started after scrubbing
            // continues from the scrubbed point.
            if (seekBar.isEnabled())
                setIndex(progress);
            Position position;
            String time = "";
            // The time comes from the list matching the shown track: all positions when the box is
            // checked, GPS-only entries otherwise.
            if(isShowBaseStation.isChecked()){
                position = positionList.get(progress);
                time = position.getPointTime();
            }else{
                position = gpsPositionList.get(progress);
                time = position.getPointTime();
            }

            try {
                // Keeps the clock part after the space, so "yyyy-MM-dd HH:mm:ss" becomes
                // "HH:mm:ss". Without a space the index fails, the exception is printed, and the
                // whole string is kept.
                String[] part = time.split(" ");
                time = part[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shifts the clock time by the watch's zone offset for display.
            if (timeDifferent != 0) {
                time = StringUtils.timeCalibration(time, timeDifferent, 0);
            }
            trackMarker.setPosition(pointList.get(progress));
            // The -200 y offset places the time popup above the marker icon.
            aMap.showInfoWindow(new InfoWindow(getInfoWindow(time),trackMarker.getPosition(),-200));

            MapStatus ms = new MapStatus.Builder().target(pointList.get(progress)).zoom(19).build();
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(ms);
            aMap.animateMapStatus(update);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Writes the snapshot as a PNG at quality 100 to a fixed file, which showShare later attaches.
     * The share dialog opens only if compression succeeded.
     */
    public void getMapScreenShot(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(SBProtocol.TBIT_FILE + "mapSreccnShot.png");
                boolean complete = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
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
                if (complete) {
                    showShare();
                } else {
                    ToastUtil.show(this, R.string.share_loadFail);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the watch's saved photo, or a default drawable when none exists, to 51 by 75 dp. At
     * density 2 that is 102 by 150 pixels, so a 204 by 300 source scales by 0.5 on each axis.
     */
    private Bitmap getChildIcon() {
        int newWidth = (int) (51 * getResources().getDisplayMetrics().density);
        int newHeight = (int) (75 * getResources().getDisplayMetrics().density);
        Matrix m = new Matrix();
        String iconPath = SBProtocol.TBIT_FILE_ICON + "w" + application.getWristbandId() + "_" + 1 + ".jpg";

        Bitmap bitmap;
        if (new File(iconPath).exists()) {
            bitmap = BitmapFactory.decodeFile(iconPath);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_online);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        m.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
    }

    /**
     * The base-station checkbox is enabled only at the start or past the end, so the shown list
     * cannot be swapped in the middle of a replay.
     */
    private void setIndex(int index) {
        playIndex = index;
        Log.i("history_playIndex", index + "");
        if (playIndex == 0 || playIndex >= pointList.size())
            isShowBaseStation.setEnabled(true);
        else
            isShowBaseStation.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView must receive the activity's lifecycle calls to resume and pause its
        // rendering.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
        mapView.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void finish() {
        isRunning = false;

        if (progressDialog != null)
            progressDialog.dismiss();

        try{
            handler.removeCallbacks(historyPlay);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Reuses the last shown time text.
     */
    public View getInfoWindow() {
        return getInfoWindow(null);
    }

    /**
     * Inflates a new popup view on every call. Null content falls back to the previous label's
     * text, or to an empty string when there was none.
     */
    public View getInfoWindow(String content) {
        System.out.println("infoWindow");
        infoWindow = getLayoutInflater().inflate(R.layout.popwindown_track_info, null);

        if (content == null) {
            if (tipTime != null) {
                content = tipTime.getText().toString();
            } else {
                content = "";
            }
        }
        tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_track);
        tipTime.setText(content);
        return infoWindow;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves marker clicks to the map's default handling.
        return false;
    }

    /**
     * Stops playback, resets the play state, clears the map and hides the track controls before a
     * new day's query starts.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        handler.removeCallbacks(historyPlay);
        // 重置播放按钮状态
        setIndex(0);
        isPlayBtn = true;

        pointList.clear();
        progressDialog.setMessage(getString(R.string.history_queringTrack));
        progressDialog.show();
        aMap.clear();

        seekBar.setVisibility(View.GONE);
        doPlay.setEnabled(false);
        share.setVisibility(View.GONE);

        // 开启线程，向服务器请求轨迹
        selectDate.setText(year + "-" + (month + 1) + "-" + day);
        new Thread(getHistoryTrack(year + "-" + (month + 1) + "-" + day)).start();
    }

    /**
     * Opens the share dialog with fixed title and text resources and the snapshot saved by
     * getMapScreenShot.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setSilent(false);
        oks.setTitle(getString(R.string.share_title_history));
        oks.setText(getString(R.string.share_text_history));
        oks.setDialogMode();
        oks.setTitleUrl("http://watch-share.example");
        oks.setImagePath(SBProtocol.TBIT_FILE + "mapSreccnShot.png");
        oks.show(this);
    }

    class GetSupportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries the server reply from the background thread to onPostExecute.
         */
        SResponse response;

        @Override
        protected Void doInBackground(Void... params) {
            response = SBHttpClient.getHistoryFilterSupport(application.getWristbandId());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A reply that arrives after the activity starts closing is ignored.
            if (!isRunning) {
                return;
            }
            if (response != null) {
                if (response.getCode() == SBProtocol.OK) {
                    try {
                        // A result that is not a Boolean is printed and leaves the previous flag
                        // in place.
                        isFilterSupport = (Boolean) response.getResult();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(result);
            }
        }
    }

    // 去掉相邻的重复点，保留带报警信息的点
    private void removeDuplicate(List<Position> data) {
        // Compares coordinates with equals, so only exact repeats count. After a removal, i--
        // makes the loop check the same index against its new neighbor. For example, A, A(alarm),
        // B becomes A(alarm), B, while A(alarm), A, A becomes A(alarm).
        for (int i = 0; i < data.size() - 1; i++) {
            Position pCur = data.get(i);
            Position pNext = data.get(i + 1);
            if (pCur.getClatitude().equals(pNext.getClatitude()) && pCur.getClongitude().equals(pNext.getClongitude())) {
                if (pCur.getAlarm() != null && !pCur.getAlarm().equals("")) {
                    data.remove(i + 1);
                } else {
                    data.remove(i);
                }
                i--;
            }
        }
    }
}
