/*
 * Shows one day of a watch's recorded positions on an AMap map as a line with a movable marker,
 * and can replay that track step by step or share a map screenshot. onCreate sets up the map,
 * views and handler, then GetSupportTask asks the server whether duplicate and angle filtering
 * should run. Picking a date in onDateSet starts a worker thread running getHistoryTrack, which
 * fetches and optionally filters the positions and posts message 1. The handler splits them into
 * an all-points list and a GPS-only list and draws one of them through addTrackLine, chosen by the
 * checkbox. Playback posts message 2 every HISTORY_PLAY_INTERVAL ms, and the seek bar moves the
 * marker and the time label; all of these share playIndex and the point lists, so the lists are
 * rebuilt together after each query.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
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
 * The activity is its own listener for the map info window, marker clicks, the date picker and map
 * screenshots.
 */
public class History_Activity extends FragmentActivity implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		DatePickerDialog.OnDateSetListener, AMap.OnMapScreenShotListener {

	private MapView mapView;
	private AMap aMap;

	private CheckBox isShowBaseStation;
	private TextView selectDate;
	private ImageButton doSearch;

	private ImageView iconPlay;
	
	private SeekBar seekBar;

	private CustomProgressDialog progressDialog;

	/**
	 * Delay in milliseconds between playback steps; a 50-point track replays in about 50 × 400 ms
	 * = 20 s.
	 */
	private final int HISTORY_PLAY_INTERVAL = 400;

	/**
	 * Server result for the queried day, filtered in place when filtering is on; index i matches
	 * pointListHasBS index i, so the seek bar can look up point times here.
	 */
	private List<Position> positionList;
	/**
	 * Only the pointType 1 entries of positionList, in order; index j matches pointListNoBS index
	 * j.
	 */
	private List<Position> gpsPositionList;
	
	/**
	 * The list currently drawn and replayed, always a copy of pointListHasBS or pointListNoBS; the
	 * seek bar max is its size minus one.
	 */
	private List<LatLng> pointList = new ArrayList<LatLng>();
	private List<LatLng> pointListNoBS;
	private List<LatLng> pointListHasBS;
	private PolylineOptions options;
	private Polyline trackLine;
	
	private SBApplication application;
	private Handler handler;
	private Marker trackMarker;

	private TextView tipTime;
	
	private Runnable historyPlay = null;
	/**
	 * Next index playback will show; ranges from 0 to pointList.size(), where size means the
	 * replay has finished.
	 */
	private int playIndex = 1;
	/**
	 * True while the button shows "play", so a tap starts playback rather than pausing it.
	 */
	private boolean isPlayBtn = true;

	private View infoWindow;
	
	private TextView share;

	private ImageButton doPlay;
	
	/**
	 * Watch time-zone value from global storage; when nonzero, displayed point times are corrected
	 * with StringUtils.timeCalibration.
	 */
	private int timeDifferent = 0;
	
	private DatePickerDialog datePickerDialog;
	
	/**
	 * Cleared in finish and onDestroy so GetSupportTask does not apply its result to a closed
	 * screen.
	 */
	private boolean isRunning;
	
	/**
	 * Set by GetSupportTask; a query that completes before that task finishes uses the default.
	 */
	private boolean isFilterSupport = true;//是否支持去掉重复点，默认是
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		mapView = (MapView) findViewById(R.id.mv_map_history);
		mapView.onCreate(savedInstanceState);
		
		isRunning = true;
		
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		
		aMap.setInfoWindowAdapter(this);
		
		aMap.setOnMarkerClickListener(this);
		
		application = SBApplication.getInstance();
		
		// Without global data the activity closes before it is registered with AppManager.
		if(application.getOnGlobal() == null){
			finish();
			return;
		}
		
		AppManager.getAppManager().addActivity(this);
		
		// When the key is absent timeDifferent stays 0, meaning no time correction.
		if(application.getOnGlobal().containsKey("WatchMap_timeZone")){
			timeDifferent = (Integer)application.getOnWatch("WatchMap_timeZone");
		}
		
		progressDialog = new CustomProgressDialog(this);
		
		handler = createHandler();
		
		Calendar calendar = new GregorianCalendar();
		// Opens on today's date; for current year Y, only years Y-1 and Y can be picked.
		datePickerDialog = DatePickerDialog.newInstance(this,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setYearRange(calendar.get(Calendar.YEAR)-1, calendar.get(Calendar.YEAR));
		
		// initMap posts to the handler, so createHandler must run first.
		initMap();
		
		initView();
		
		new GetSupportTask().execute();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Runs on the main thread and handles two messages: 1 carries a query result from
		// getHistoryTrack, 2 is one playback step.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Dismissed first so the dialog closes on every result code.
					progressDialog.dismiss();
					if (data.getInt("code") == SBProtocol.OK) {
						Log.d("asd", "history received");
						// The lists are reused so the checkbox listener reads the new data.
						if (pointListHasBS == null) {
							pointListHasBS = new ArrayList<LatLng>();
						} else {
							pointListHasBS.clear();
						}
						if (pointListNoBS == null) {
							pointListNoBS = new ArrayList<LatLng>();
						} else {
							pointListNoBS.clear();
						}
						if (gpsPositionList != null) {
							gpsPositionList.clear();
						}
						// No points: show a toast and stop; onDateSet already cleared the previous
						// track from the map.
						if (positionList.size() == 0 || positionList == null) {
							Toast.makeText(History_Activity.this,
									R.string.history_noTrack,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Fresh options for each query: semi-transparent green (alpha 180 of 255),
						// geodesic, width 10.
						options = new PolylineOptions();
						options.color(Color.argb(180, 1, 200, 1));
						options.geodesic(true);
						options.width(10);
						
						// Every point goes into the all-points list and pointType 1 points also
						// into the GPS lists, which keeps the index pairs aligned for the seek
						// bar.
						for (Position p : positionList) {
							options.add(new LatLng(p.getClatitude(), p.getClongitude()));
							pointListHasBS.add(new LatLng(p.getClatitude(), p.getClongitude()));
							
							if (p.getPointType() == 1) {
								if (gpsPositionList == null) {
									gpsPositionList = new ArrayList<Position>();
								}
								gpsPositionList.add(p);
								pointListNoBS.add(new LatLng(p.getClatitude(), p.getClongitude()));
							}
						}

						if (options.getPoints().size() > 0) {

							Toast.makeText(History_Activity.this,
									R.string.tip_querySuc, Toast.LENGTH_SHORT)
									.show();

							pointList.clear();

							// With GPS points the checkbox choice is honoured; otherwise only the
							// full list is possible, so the box is forced on.
							if (pointListNoBS.size() > 0) {
								
								if(isShowBaseStation.isChecked()){
									pointList.addAll(pointListHasBS);
								}else{
									pointList.addAll(pointListNoBS);
								}

							} else {
								// If the box was unchecked, setChecked fires the listener, which
								// draws the full list; aMap.clear then removes that drawing so
								// only the line added below remains.
								isShowBaseStation.setChecked(true);
								aMap.clear();
								pointList.clear();
								pointList.addAll(pointListHasBS);
							}

							addTrackLine(pointList);
							// Progress maps one-to-one onto indices: 30 points give progress 0 to
							// 29.
							seekBar.setMax(pointList.size() - 1);
							trackMarker.showInfoWindow();
						}
						
					} else if (data.getInt("code") == SBProtocol.FAIL) {
						Toast.makeText(History_Activity.this, SBProtocol.getErrorInfo(data.getString("msg"),getResources()), Toast.LENGTH_SHORT).show();
					}else if(data.getInt("code") == SBProtocol.CON_FAIL){
						Toast.makeText(History_Activity.this,
								R.string.connectFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// Clamps an index past the end, for example 31 with 30 points becomes 29.
					if (playIndex >= pointList.size())
							playIndex = pointList.size() - 1;
					
					// Last point reached: restore the controls, leave the seek bar on the last
					// point and move the camera back to the start.
					if (playIndex == pointList.size() - 1) {
						doSearch.setEnabled(true);
						iconPlay.setBackgroundResource(R.drawable.ic_play_track);
						isPlayBtn = true;

						seekBar.setVisibility(View.VISIBLE);
						seekBar.setProgress(playIndex);
						seekBar.setEnabled(true);
						
						trackMarker.setPosition(pointList.get(playIndex));
						
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointList.get(0), aMap.getCameraPosition().zoom));
						
						isShowBaseStation.setEnabled(true);
					} else {
						seekBar.setProgress(playIndex);
						trackMarker.setPosition(pointList.get(playIndex));
						// The 350 ms camera animation is shorter than the 400 ms step interval, so
						// it finishes before the next step.
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointList.get(playIndex), aMap.getCameraPosition().zoom),350,null);
						
					}

					// After the last point playIndex becomes size, which stops the Runnable from
					// reposting and re-enables the checkbox in setIndex.
					setIndex(playIndex + 1);

					break;

				}
			}
		};
	}

	// 查询历史轨迹
	private Runnable getHistoryTrack(final String date) {
		// Runs on a worker thread and queries the whole day: for date D, from "D 00:00:00" to "D
		// 23:59:59".
		return new Runnable() {
			@Override
			public void run() {
				String start = date + " 00:00:00";
				String end = date + " 23:59:59";
				int timeMethod = 0;
				if (!application.getOnGlobal().containsKey("WatchMap_timeZone"))
					timeMethod = 0;
				else {
					timeMethod = (Integer) application.getOnWatch("WatchMap_timeZone");
				}
				// A nonzero zone converts both bounds with parseTimeToBeijing before they are
				// sent.
				if (timeMethod != 0) {

					start = StringUtils.parseTimeToBeijing(start, timeMethod);
					end = StringUtils.parseTimeToBeijing(end, timeMethod);
				}
				
				SResponse response = SBHttpClient.getHistory(
						application.getWristbandId(), SBProtocol.MAP_GAODE, start, end);

				// A null response sends no message.
				if (null != response) {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = 1;
					data.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						// Assigned on the worker thread; the handler reads it only after the
						// message below is delivered.
						positionList = (List<Position>) response.getResult();

						for (Position i : positionList) {
							Log.d("asd", i.getClatitude() + " | " + i.getClongitude() + " | " + i.getPointTime() + " | alarm: " + i.getAlarm());
						}
						
						
						// Both steps modify positionList in place: duplicates are removed first,
						// then filterAngle runs on the result.
						if(isFilterSupport){
							//去掉重复点
							removeDuplicate(positionList);
							
							//处理轨迹
							FileterAngleUtils.filterAngle(positionList);
						}
						
						
						Log.d("asd", "================================================================");
						for (Position i : positionList) {
							Log.d("asd", i.getClatitude() + " | " + i.getClongitude() + " | " + i.getPointTime() + " | alarm: " + i.getAlarm());
						}
					} else if (response.getCode() == SBProtocol.FAIL) {
						// Only FAIL carries a message, which the handler turns into text with
						// getErrorInfo.
						data.putString("msg", response.getMsg());
					}
					msg.setData(data);
					handler.sendMessage(msg);

				}

			}
		};
	}

	/**
	 * Draws the given list as the track, puts the marker on its first point and resets the seek
	 * bar to 0.
	 */
	private void addTrackLine(List<LatLng> pointList) {
		
		seekBar.setVisibility(View.VISIBLE);
		
		seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());
		
		// Replaces the points collected in the handler loop, so the line shows only the selected
		// list.
		options.getPoints().clear();

		options.addAll(pointList);

		try {
			doPlay.setEnabled(true);
			share.setVisibility(View.VISIBLE);
			trackLine = aMap.addPolyline(options);
			trackLine.setVisible(true);
			
		} catch (Exception e) {
			System.out.println("add track line exception \n" + e);
		}
		
		// 添加起点
		trackMarker = aMap.addMarker(new MarkerOptions().position(this.pointList.get(0)).title("history")
						.icon(BitmapDescriptorFactory.fromBitmap(getChildIcon())).anchor(0.5f, 1.0f));
		
		trackMarker.showInfoWindow();
		seekBar.setProgress(0);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(this.pointList.get(0), aMap.getCameraPosition().zoom));
	}

	// 在Activity创建时将视图调整到手表最后出现的位置并缩放到19的级别
	private void initMap() {

		// Sets zoom 19 after 500 ms; meanwhile the camera animates over 1000 ms to the watch's
		// last known position.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
				
			}
		},500);

		// The position is stored as a string; if it can't be parsed the camera is not moved.
		LatLng latLng = StringUtils.parseLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));

		if (latLng != null) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getCameraPosition().zoom), 1000, null);
		}

		aMap.getUiSettings().setZoomControlsEnabled(false);

	}

	private void initView() {
		
		selectDate = (TextView) findViewById(R.id.tv_selectDate_history);

		findViewById(R.id.ib_doBack_history).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		share = (TextView) findViewById(R.id.tv_share_history);
		// Shows a loading dialog and asks the map for a screenshot; saving and sharing continue in
		// onMapScreenShot.
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				
				getMapScreenShot(History_Activity.this.getWindow().getDecorView());
				
			}
		});
		// Hidden until addTrackLine draws a track.
		share.setVisibility(View.GONE);
		
		
		
		doSearch = (ImageButton) findViewById(R.id.btn_doSearch_history);
		doSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The isAdded check keeps a fast double tap from showing the same dialog fragment
				// twice.
				if(!datePickerDialog.isAdded()){
					datePickerDialog.show(getSupportFragmentManager(), "select date");
				}
			}
		});

		isShowBaseStation = (CheckBox) findViewById(R.id.btn_isShowBaseStation_history);
		isShowBaseStation.setEnabled(true);
		isShowBaseStation
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Before the first query pointListNoBS is null and toggling does nothing.
						if (pointListNoBS != null) {
							if (isChecked) {
								if(pointListHasBS.size() > 0){
									aMap.clear();
									pointList.clear();
									pointList.addAll(pointListHasBS);
									addTrackLine(pointList);
									
									seekBar.setMax(pointList.size()-1);
								}
								
							} else {
								// With no GPS points the box is rechecked, which runs this
								// listener again and keeps the full list shown.
								if (pointListNoBS.size() <= 0) {

									Toast.makeText(History_Activity.this,
											R.string.history_noGps,
											Toast.LENGTH_SHORT).show();
									isShowBaseStation.setChecked(true);
									return;
								}

								aMap.clear();
								pointList.clear();
								pointList.addAll(pointListNoBS);
								addTrackLine(pointList);
								
								seekBar.setMax(pointList.size()-1);
							}
						}
					}
				});

		iconPlay = (ImageView) findViewById(R.id.iv_trackIcon_history);
		iconPlay.setBackgroundResource(R.drawable.ic_play_track);
		doPlay = (ImageButton) findViewById(R.id.btn_doPlay_history);
		doPlay.setEnabled(false);
		
		// 开始回放轨迹
		doPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting locks the search button and seek bar, and restarts from 0 when at 0 or
				// past the end. The Runnable posts message 2 and reposts itself every 400 ms while
				// playIndex < size; the handler advances playIndex.
				if (isPlayBtn) {
					doSearch.setEnabled(false);
					iconPlay.setBackgroundResource(R.drawable.ic_pause_track);
					isPlayBtn = false;
					
					seekBar.setEnabled(false);
					if(playIndex==0||playIndex>pointList.size()-1)
						setIndex(0);
					
					historyPlay = new Runnable() {
						public void run() {
							
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							if (playIndex < pointList.size()) {
								handler.postDelayed(this, HISTORY_PLAY_INTERVAL);
							}
						}
					};
					handler.post(historyPlay);
				} else {
					doSearch.setEnabled(true);
					seekBar.setEnabled(true);
					
					iconPlay.setBackgroundResource(R.drawable.ic_play_track);
					isPlayBtn = true;
					
					// Pausing only removes the pending Runnable, so playIndex is kept and the next
					// play resumes from there.
					handler.removeCallbacks(historyPlay);
				}
			}
		});
		
		
		seekBar = (SeekBar) findViewById(R.id.sb_selectPoint_history);
		seekBar.setVisibility(View.GONE);
		seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());
		
		// Search is disabled while the seek bar is held; returning false lets the SeekBar still
		// handle the touch.
		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action==MotionEvent.ACTION_DOWN){
					// 按下
					doSearch.setEnabled(false);
				}
				if(action==MotionEvent.ACTION_UP){
					doSearch.setEnabled(true);
				}
				return false;
			}
		});
	
	}
	
	
	public void getMapScreenShot(View v) {
		aMap.getMapScreenShot(this);
	}
	

	// 获取用于显示运动的图标
	private Bitmap getChildIcon() {

		// 根据dpi设置图标的大小
		int width = (int) (51 * this.getResources().getDisplayMetrics().density),
				height = (int) (75 * this.getResources().getDisplayMetrics().density);

		Matrix matrix = new Matrix();

		Bitmap bitmap = null;
		
		String netHeadImgPath = SBProtocol.TBIT_FILE_ICON+"w"+application.getWristbandId()
				+"_" +1+".jpg";
		
		File netFile = new File(netHeadImgPath);
		// Uses the downloaded head image for this watch when the file exists, else the bundled
		// online icon.
		if (netFile.exists())
			bitmap = BitmapFactory.decodeFile(netHeadImgPath);
		else
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.icon_online);

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// 设置当前图、原图的缩放比例
		float scaleWidht = (float) width / w;
		float scaleHeight = (float) height / h;

		// Width and height are scaled independently, so the image is stretched to exactly that
		// size.
		matrix.postScale(scaleWidht, scaleHeight);

		// 重新绘制指定宽、高的图
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

		return bitmap;
	}

	// 更新playIndex
	private void setIndex(int index) {
		playIndex = index;
		Log.i("history_playIndex",playIndex+"");
		// The base-station switch is enabled only at index 0 or past the last point. Any index in
		// between disables it, so the list cannot change mid-track.
		if(playIndex==0 || playIndex>=pointList.size())
			isShowBaseStation.setEnabled(true);
		else 
			isShowBaseStation.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView needs each activity lifecycle call forwarded to it.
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
		mapView.onSaveInstanceState(outState);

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
		
		if(progressDialog!=null)
			progressDialog.dismiss();
		
		try {
			// Stops any pending playback step so it does not run after the activity closes.
			handler.removeCallbacks(historyPlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * Treats progress as an index into pointList and shows that point's time and position.
	 */
	class strackLineSeekBarListner implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			int isleng;
			
			isleng = (pointList.size() * progress) / 100;
			if (isleng >= pointList.size()) {
				isleng = pointList.size() - 1;
			}
			
			// During playback the bar is disabled and the handler calls setIndex itself; otherwise
			// a manual move sets where playback resumes.
			if(History_Activity.this.seekBar.isEnabled()){
				setIndex(progress);
			}
			
			String pointTime;
			// The time comes from the position list that matches the displayed point list.
			if(isShowBaseStation.isChecked())
				pointTime = positionList.get(progress).getPointTime();
			else
				pointTime = gpsPositionList.get(progress).getPointTime();
			
			try {
				// Keeps the text after the first space, for example "D 08:15:30" becomes
				// "08:15:30".
				pointTime = pointTime.split(" ")[1];
				if(timeDifferent != 0){
					//按时区校正时间
					pointTime = StringUtils.timeCalibration(pointTime, timeDifferent, 0);
				}
				tipTime.setText(pointTime);
				
				
				trackMarker.setPosition(pointList.get(progress));
				// The camera follows the marker after 500 ms, with a 19 ms animation.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointList.get(progress), aMap
								.getCameraPosition().zoom), 19, null);
					}
				}, 500);
				
			} catch (Exception e) {
				Toast.makeText(History_Activity.this, "请重新查询", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		System.out.println("infoContent");
		// Returning null here lets getInfoWindow supply the whole window.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		System.out.println("infoWindow");
		// A new view is inflated on each call; it copies the old label's text, then tipTime points
		// at the new label so seek bar updates reach the visible window.
		infoWindow = getLayoutInflater().inflate(
				R.layout.popwindown_track_info, null);
		String time = tipTime != null?tipTime.getText().toString():"";
		tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_track);
		tipTime.setText(time);
		return infoWindow;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		if(trackMarker.isInfoWindowShown())
			trackMarker.showInfoWindow();
		else
			trackMarker.hideInfoWindow();
		// Returning false keeps the map's default click handling.
		return false;
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		
		// Stops playback, resets the index and hides the track controls before a new query.
		handler.removeCallbacks(historyPlay);//停止播放
		
		setIndex(0);
		isPlayBtn = true;
		
		pointList.clear();
		
		progressDialog.setMessage(getString(R.string.history_queringTrack));
		progressDialog.show();
		aMap.clear();
		
		seekBar.setVisibility(View.GONE);
		doPlay.setEnabled(false);
		share.setVisibility(View.GONE);
		
		// The picker month is 0-based, so month 2 is shown and sent as "3"; the date parts are not
		// zero-padded.
		selectDate.setText(year+"-"+String.valueOf(month+1)+"-"+day);
		new Thread(getHistoryTrack(year+"-"+String.valueOf(month+1)+"-"+day)).start();
	}
	
	private void showShare(){
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		oks.setSilent(false);
		// title标题
		oks.setTitle(getString(R.string.share_title_history));
		// text是分享文本
		oks.setText(getString(R.string.share_text_history));
		
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://share.example");

		// imagePath是图片的本地路径
		oks.setImagePath(SBProtocol.TBIT_FILE + "mapSreccnShot.png"); 
		
		// 启动分享GUI
		oks.show(this);
	}
	
	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		/**
		 * 将截屏生成的bitmap保存至存储卡，成功后分享
		 */
		if (bitmap != null) {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(SBProtocol.TBIT_FILE+"mapSreccnShot.png");
				// PNG is lossless, so the quality value 100 has no effect; sharing only starts if
				// compress returned true.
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
				if (b)
					showShare();
				else
					ToastUtil.show(this, R.string.share_loadFail);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 去掉重复点
	 * @param positionList
	 */
	private void removeDuplicate(List<Position> positionList){
		
		// Removes only consecutive points with equal latitude and longitude. Stepping i back
		// rechecks the same slot after the shift: A, A, A, B becomes A, B, while repeats that are
		// not next to each other stay.
		for(int i = 0;i<positionList.size() - 1;i++){
			
			if(positionList.get(i).getClatitude().equals(positionList.get(i + 1).getClatitude()) && 
					positionList.get(i).getClongitude().equals(positionList.get(i + 1).getClongitude())){
				positionList.remove(i);

				i--;
			}
		}
	}
	
	/**
	 * Fetches in the background whether the server wants history points filtered; the result is
	 * applied on the main thread.
	 */
	class GetSupportTask extends AsyncTask<Void, Void, Void>{

		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			
			response = SBHttpClient.getHistoryFilterSupport(application.getWristbandId());
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// The result is applied only while the activity is running and the code is OK; a
			// result of another type is caught and leaves the default.
			if(isRunning){
				if(response != null){
					if(response.getCode() == SBProtocol.OK){
						try {
							isFilterSupport = (Boolean) response.getResult();
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
					}
					
					super.onPostExecute(result);
				}
			}

		}
		
	}

}
