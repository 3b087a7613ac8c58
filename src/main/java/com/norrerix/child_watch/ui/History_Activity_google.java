/*
 * Shows a watch's location track for one chosen day on a Google map and can replay it point by
 * point. Picking a date clears the map and starts a thread that fetches that day's positions,
 * filters them and sends message 1 to the handler. The handler splits the points into a list of
 * all typed points and a GPS-only list, then draws the line, the marker and the seek bar. Playback
 * posts a runnable every 400 ms that sends message 2, which moves the marker to
 * pointList[playIndex] and advances playIndex. The seek bar, the checkbox and playback all share
 * pointList and playIndex.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.FileterAngleUtils;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class History_Activity_google extends FragmentActivity implements
		GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener,
		DatePickerDialog.OnDateSetListener {
	private GoogleMap gMap;

	/**
	 * Assigned by the fetch thread and read on the UI thread; holds every returned point,
	 * including those of type 0.
	 */
	private List<Position> positionList;
	/**
	 * Type 1 points only, in the same order as gpsPositionList, so one seek bar progress value
	 * indexes both lists.
	 */
	private List<LatLng> pointListNoBS;
	/**
	 * Every point with a nonzero type, in the order getTypedPosition walks positionList.
	 */
	private List<LatLng> pointListHasBS;
	private List<Position> gpsPositionList;

	/**
	 * Recreated by addTrackLine after each gMap.clear().
	 */
	private Marker trackMarker;
	private Polyline trackLine;
	/**
	 * Rebuilt for each fetch result; addTrackLine replaces its points with whichever list is being
	 * shown.
	 */
	private PolylineOptions options;
	private View infoWindow;
	private TextView tipTime;

	private SBApplication application;
	private Handler handler;
	private TextView selectDate;
	private ImageView iconPlay;
	private ImageButton doSearch;
	private CheckBox isShowBaseStation;
	private ImageButton doPlay;
	private SeekBar seekBar;

	private CustomProgressDialog progressDialog;

	private DatePickerDialog datePickerDialog;

	/**
	 * Set to false in onDestroy; GetSupportTask checks it before writing any state.
	 */
	private boolean isRunning;
	
	/**
	 * Milliseconds between playback steps, so a 50-point track takes about 20 seconds to play.
	 */
	private final int HISTORY_PLAY_INTERVAL = 400;

	/**
	 * The list currently drawn; seek bar progress and playIndex are indices into it.
	 */
	private List<LatLng> pointList = new ArrayList<LatLng>();

	private Runnable historyPlay = null;
	
	/**
	 * Next point playback will show; a value above pointList.size() marks a finished run, and the
	 * next play restarts from 0.
	 */
	private int playIndex = 1;

	private boolean isPlayBtn = true;

	/**
	 * Offset read from the watch data, used to shift the times shown in the info window.
	 */
	private int timeDifferent = 0;
	
	/**
	 * Decides whether fetched points are filtered; GetSupportTask may overwrite it with the
	 * server's answer.
	 */
	private boolean isFilterSupport = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_google);
		isRunning = true;
		if(gMap == null){
			gMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mv_map_history)).getMap();
		}
		gMap.setInfoWindowAdapter(this);
		gMap.setOnMarkerClickListener(this);

		application = SBApplication.getInstance();
		// With no data for the current wristband the activity finishes before handler exists;
		// finish wraps its removeCallbacks call in a try.
		if (application.watchs.get(application.getWristbandId()) == null) {
			this.finish();
		} else {
			AppManager.getAppManager().addActivity(this);
			//we need the time different variable to compute the time we get
			if(application.watchs.get(application.getWristbandId()).containsKey("WatchMap_timeZone")){
				timeDifferent = (Integer)application.watchs.get(application.getWristbandId()).get("WatchMap_timeZone");
			}
			progressDialog = new CustomProgressDialog(History_Activity_google.this);
			handler = createHandler();
			Calendar calendar = new GregorianCalendar();
			datePickerDialog = DatePickerDialog.newInstance
					(
					this,calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)
					);
			// Lets the user pick a day in last year or this year only.
			datePickerDialog.setYearRange(calendar.get(Calendar.YEAR)-1,calendar.get(Calendar.YEAR)); 
			initMap();
			initView();
		}
	
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				super.handleMessage(msg);
				// Message 1 carries a fetch result; message 2 is one playback step.
				switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					if (bundle.getInt("code") == SBProtocol.OK) {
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
						if (positionList.size() == 0
								|| positionList == null) {
							Toast.makeText(History_Activity_google.this, R.string.history_noTrack,
									Toast.LENGTH_SHORT).show();
							return;
						}

						options = new PolylineOptions();
						options.color(Color.argb(180, 1, 200, 1));
						options.geodesic(true);
						options.width(10);

						Position temp = positionList.get(0);
						pointListHasBS.clear();
						pointListNoBS.clear();
						if (gpsPositionList != null) {
							gpsPositionList.clear();
						}

							// 有效的定点数据直接加到options中
							for (Position p : positionList) {
								// Points of type 0 are left off the line; every other type goes to
								// pointListHasBS, and type 1 also goes to the GPS lists.
								if(p.getPointType()!=0){
								
									// 所有的有效点添加到pointListHasBS中
									options.add(new LatLng(p.getClatitude(), p
											.getClongitude()));
									pointListHasBS.add(new LatLng(p
											.getClatitude(), p.getClongitude()));

									// GPS定点同时添加到pointListNoBS中
									if (p.getPointType() == 1) {
										if(gpsPositionList == null){
											gpsPositionList = new ArrayList<Position>();
										}
										gpsPositionList.add(p);
										pointListNoBS.add(new LatLng(p
												.getClatitude(), p
												.getClongitude()));
									}
									if (p.getClatitude() == temp.getClatitude()
											&& p.getClongitude() == temp
													.getClongitude()) {
									}
								}

						}
						
						if (options.getPoints().size() > 0) {
							Toast.makeText(History_Activity_google.this,
									R.string.tip_querySuc, Toast.LENGTH_SHORT)
									.show();

							// 根据是否包含GPS定点数据来设置轨迹数据
							pointList.clear();
							// 是否包含GPS点
							if (pointListNoBS.size() > 0) {
								// 是否显示基站
								if (isShowBaseStation.isChecked()) {
									pointList.addAll(pointListHasBS);
								} else {
									pointList.addAll(pointListNoBS);
								}

							} else {
								// If this changes the box's state, its listener draws the track
								// itself; gMap.clear then removes that copy before it is drawn
								// again below.
								isShowBaseStation.setChecked(true);
								gMap.clear();
								pointList.clear();
								pointList.addAll(pointListHasBS);
							}
							addTrackLine(pointList);
							// Max is size minus 1 so progress indexes pointList directly, e.g. 12
							// points give progress 0 to 11.
							seekBar.setMax(pointList.size() - 1);
							// 将轨迹放在屏幕中央
							showAllInMap(pointList);

							// 显示第一个点的信息窗口
							trackMarker.showInfoWindow();
						} else {
							Toast.makeText(History_Activity_google.this,
									R.string.history_noTrack,
									Toast.LENGTH_SHORT).show();
							seekBar.setVisibility(View.GONE);
						}

					} else if (bundle.getInt("code") == SBProtocol.FAIL) {
						Toast.makeText(
								History_Activity_google.this,
								SBProtocol.getErrorInfo(bundle.getString("msg"),
										getResources()), Toast.LENGTH_SHORT)
								.show();
					} else if (bundle.getInt("code") == SBProtocol.CON_FAIL) {
						Toast.makeText(History_Activity_google.this,
								R.string.connectFail, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				    case 2:
				     // After the last point was shown, playback resets the controls and moves the
				     // marker back to the first point; setIndex then sets playIndex to size plus
				     // 1.
				     if(playIndex == pointList.size()){				    	 
				    	 doSearch.setEnabled(true);
				    	 iconPlay.setBackgroundResource(R.drawable.ic_play_track);
				    	 isPlayBtn = true;
				    	 seekBar.setVisibility(View.VISIBLE);
				    	 seekBar.setProgress(0);
				    	 seekBar.setEnabled(true);
				    	 trackMarker.setPosition(pointList.get(0));
				    	 gMap.animateCamera(CameraUpdateFactory  
				    			 .newLatLngZoom(pointList.get(0), gMap.  
				    			        getCameraPosition().zoom)); 
				    	 isShowBaseStation.setEnabled(true);
				     }else{
				    	 seekBar.setProgress(playIndex);
				    	 trackMarker.setPosition(pointList.get(playIndex));
				    	 gMap.animateCamera(CameraUpdateFactory  
			    			 .newLatLngZoom(pointList.get(playIndex), gMap.  
			    			        getCameraPosition().zoom),350,null);
				     }
				     // Advancing through setIndex also disables the checkbox while playIndex lies
				     // between 1 and pointList.size().
				     setIndex(playIndex+1);
					break;

				}

			}

		};
	}

	/**
	 * 查询指定日期的历史轨迹
	 * 
	 * @param date
	 * 
	 */
	private Runnable getHistoryTrack(final String date) {
		return new Runnable() {

			@Override
			public void run() {
				// The query covers the whole chosen day, from midnight to the last second.
				String startTime = date + " 00:00:00";
				String endTime = date + " 23:59:59";
				int timeDifference = 0;
				if(!application.getOnGlobal().containsKey("WatchMap_timeZone")){
					timeDifference = 0;
				}else{
					timeDifference = (Integer)application.getOnWatch("WatchMap_timeZone");
				}
				// A nonzero offset converts both bounds with parseTimeToBeijing before they are
				// sent.
				if(timeDifference!=0){
					startTime = StringUtils.parseTimeToBeijing(startTime, timeDifference);
					endTime = StringUtils.parseTimeToBeijing(endTime, timeDifference);
				}
				SResponse response = SBHttpClient.getHistory(application
						.getWristbandId(), SBProtocol.MAP_GAODE, startTime, endTime);
				// A null response sends no message, so the handler never runs for this query.
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 1;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						positionList = (List<Position>) response.getResult();
						// Filtering happens here on the background thread, in place, before the
						// handler reads positionList.
						if(isFilterSupport){
							removeDuplicate(positionList);
							FileterAngleUtils.filterAngle(positionList);
						}
						for (Position position : positionList) {
							Log.d("ggg", position.getClatitude() + " " + position.getClongitude() +"  " + position.getPointTime());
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
	
	private void addTrackLine(List<LatLng> Points) {
		seekBar.setVisibility(View.VISIBLE);
		seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());
		// Clearing first stops the new list from being appended to the points of the previous
		// drawing.
		options.getPoints().clear();
		options.addAll(Points);

		try {
			trackLine = gMap.addPolyline(options);
			trackLine.setVisible(true);
			doPlay.setEnabled(true);
		} catch (Exception e) {
			System.out.println("add track line exception \n" + e);
		}
		// Places the marker at pointList[0], so callers must have filled pointList with at least
		// one point before calling.
		trackMarker = gMap.addMarker(new MarkerOptions()
				.position(pointList.get(0)).title("history")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_online))
				.anchor(0.5f, 1f));
		trackMarker.showInfoWindow();
		seekBar.setProgress(0);
		
		//转移视角
		gMap.animateCamera(CameraUpdateFactory  
				.newLatLngZoom(pointList.get(0), gMap.  
				        getCameraPosition().zoom)); 
	}

	private void showAllInMap(List<LatLng> pointList) {
		LatLngBounds bounds = null;
		// Bounds are built only for more than 2 points; with 1 or 2 the camera centers on the
		// first point at the current zoom.
		if (pointList.size() > 2) {
			bounds = new LatLngBounds.Builder().include(pointList.get(0))
					.include(pointList.get(1)).build();
			for (int i = 2; i < pointList.size(); i++) {
				bounds = bounds.including(pointList.get(i));
			}
		}
		if (bounds == null) {
			gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(this.pointList
					.get(0), gMap.getCameraPosition().zoom));
		} else {
			// Fits every point in view with 200 pixels of padding.
			gMap.animateCamera(CameraUpdateFactory
					.newLatLngBounds(bounds, 200),1,null);
		}
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		// Opens the map at the watch's last known position at zoom 15, if one is stored.
		Position p = (Position) application.watchs.get(application.getWristbandId()).get("position");
		if(p!=null){
			CameraPosition cameraPosition = new CameraPosition(new LatLng(
					p.getClatitude(), p.getClongitude()), 15, 0, 0);
			gMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition), 1, null);
		}

		gMap.getUiSettings().setZoomControlsEnabled(false);
		// The info window view is inflated once; tipTime lives inside it, so setInfoWindowContent
		// changes the view getInfoWindow returns.
		infoWindow = getLayoutInflater().inflate(
				R.layout.popwindown_track_info, null);
		
		if (tipTime == null) {
			tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_track); // 轨迹信息框中的时间
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		((ImageButton) this.findViewById(R.id.ib_doBack_history))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						History_Activity_google.this.finish();
					}
				});

		selectDate = ((TextView) this.findViewById(R.id.tv_selectDate_history));
		iconPlay = ((ImageView) this.findViewById(R.id.iv_trackIcon_history));
		iconPlay.setBackgroundResource(R.drawable.ic_play_track);
		doSearch = ((ImageButton) this.findViewById(R.id.btn_doSearch_history));
		doSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isAdded keeps a second tap from showing the dialog twice.
				if (!datePickerDialog.isAdded()) {
					datePickerDialog.show(
							getSupportFragmentManager(), "select date");
				}
			}
		});
		
		
		isShowBaseStation = ((CheckBox) this
				.findViewById(R.id.btn_isShowBaseStation_history));
		isShowBaseStation.setEnabled(true);
		isShowBaseStation
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// pointListNoBS stays null until the first successful fetch, so toggling
						// before that does nothing.
						if (pointListNoBS == null) {
							return;
						} else {
							if (isChecked) {
								if(pointListHasBS.size() > 0){
									gMap.clear();
									pointList.clear();
									pointList.addAll(pointListHasBS);
									addTrackLine(pointList);
									seekBar.setMax(pointList.size() - 1);
									showAllInMap(pointList);
								}
								
							} else {
								// Switching to GPS only stops playback and resets playIndex, since
								// indices into the longer list no longer match.
								if (pointListNoBS.size() > 0) {
									handler.removeCallbacks(historyPlay);
									setIndex(0);
									gMap.clear();
									pointList.clear();
									pointList.addAll(pointListNoBS);
									addTrackLine(pointList);
									seekBar.setMax(pointList.size() - 1);
									showAllInMap(pointList);

								} else {
									Toast.makeText(History_Activity_google.this,
											R.string.history_noGps, Toast.LENGTH_SHORT)
											.show();
									// Turning the box back on runs this listener again through the
									// checked branch.
									isShowBaseStation.setChecked(true);
								}
							}
						}
					}

				});

		doPlay = ((ImageButton) this.findViewById(R.id.btn_doPlay_history));
		// Stays disabled until addTrackLine has drawn a track.
		doPlay.setEnabled(false);
		doPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPlayBtn) {
					doSearch.setEnabled(false);
					iconPlay.setBackgroundResource(R.drawable.ic_pause_track);
					isPlayBtn = false;
					seekBar.setEnabled(false);

					// Restarts from the first point when nothing has played yet or the last run
					// finished; otherwise resumes at the paused index.
					if (playIndex== 0
							|| playIndex > pointList.size()) {
						setIndex(0);
					}
					historyPlay = new Runnable() {

						@Override
						public void run() {
						
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							// The check sees playIndex before message 2 is handled, so the
							// runnable posts once more after the last point; that final message
							// hits the end branch and resets the controls.
							if (playIndex <  pointList.size()) {
								handler.postDelayed(this,
										HISTORY_PLAY_INTERVAL);
							}
						}
					};

					handler.post(historyPlay);
				} else {
					doSearch.setEnabled(true);
					seekBar.setEnabled(true);
					iconPlay.setBackgroundResource(R.drawable.ic_play_track);
					isPlayBtn = true;
					// Pausing leaves playIndex as it is, so the next play resumes there.
					handler.removeCallbacks(historyPlay);
				}

			}
		});

		seekBar = (SeekBar) this.findViewById(R.id.sb_selectPoint_history);
		seekBar.setVisibility(View.GONE);
		seekBar.setOnSeekBarChangeListener(new strackLineSeekBarListner());
		// Search is blocked while the bar is being dragged; returning false lets the seek bar
		// still handle the touch.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					doSearch.setEnabled(false);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					doSearch.setEnabled(true);
				}
				return false;
			}
		});

	}

	

	private void setInfoWindowContent(String time) {
		tipTime.setText(time);
		// Hiding then showing makes the map redraw the info window with the new text.
		trackMarker.hideInfoWindow();
		trackMarker.showInfoWindow();
	}

	/**
	 * Returns the index-th position of nonzero type, matching pointListHasBS: for types 0,1,2,0,1
	 * and index 2 it returns the fifth entry; an index past the end returns null.
	 */
	private Position getTypedPosition(int index){
		for(Position p : positionList){
			if(p.getPointType()!=0){
				if(index == 0){
					return p;
				}
				index--;
			}
		}
		return null;
	}

	private void setIndex(int index){
		playIndex = index;
		Log.i("history_playIndex", playIndex + "");
		// The checkbox is enabled only when playback is not in progress: at index 0 or past the
		// end.
		if(playIndex == 0 || playIndex > pointList.size()){
			isShowBaseStation.setEnabled(true);
		}else{
			isShowBaseStation.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets GetSupportTask see that the activity is gone.
		isRunning = false;
		AppManager.getAppManager().finishActivity(this);
	}
	@Override
	public void finish() {
		// Dismisses the dialog and stops pending playback steps so nothing runs after the activity
		// closes.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		try {
			handler.removeCallbacks(historyPlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * 
	 * 导航轨迹播放控制条的
	 * 
	 */
	class strackLineSeekBarListner implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			int index = pointList.size() * progress / 100;
			if (index < pointList.size()) {

			} else {
				int lastIndex = pointList.size() - 1;
			}
			// During playback the bar is disabled, so progress set by the handler does not change
			// playIndex here.
			if (History_Activity_google.this.seekBar.isEnabled()) {
				setIndex(progress);
			}
			String time = null;
			// The time comes from the list that matches pointList: typed points when the box is
			// on, GPS points when it is off.
			if(isShowBaseStation.isChecked()){
				time = getTypedPosition(progress).getPointTime();
			}else{
				time = gpsPositionList.get(progress).getPointTime();
			}
			try {
				// Keeps the part after the first space, the clock time, from a date and time
				// string.
				time = time.split(" ")[1];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 时间校准
			if(timeDifferent != 0){
				// Shifts the clock time by the watch's offset before it is shown.
				time = StringUtils.timeCalibration(time, timeDifferent, 0);
			}
			setInfoWindowContent(time);
			// 把 Marker 滚动到定位的地点的位置
		    trackMarker.setPosition(pointList.get(progress)); 
			gMap.animateCamera(CameraUpdateFactory  
	                .newLatLngZoom(pointList.get(progress), gMap.  
	                        getCameraPosition().zoom),20,null);  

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
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {

		// Always returns a view, so the map uses it and does not fall back to getInfoContents.
		if (infoWindow == null) {
			infoWindow = getLayoutInflater().inflate(
					R.layout.popwindown_track_info, null);
		}
		return infoWindow;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (trackMarker.isInfoWindowShown()) {
			trackMarker.showInfoWindow();
		} else {
			trackMarker.hideInfoWindow();
		}
		// Returning false leaves the map's default marker click handling in place.
		return false;
	}



	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
						  int month, int day) {
		// Stops playback and clears the map before the query, so no old step runs against the new
		// data.
		handler.removeCallbacks(historyPlay);
		setIndex(0);
		isPlayBtn = true;
		pointList.clear();
		progressDialog.setMessage(getString(R.string.history_queringTrack));
		progressDialog.show();
		gMap.clear();
		seekBar.setVisibility(View.GONE);
		doPlay.setEnabled(false);
		// Month is zero-based in the picker, so month 0 and day 5 give "-1-5", without zero
		// padding.
		selectDate.setText(year + "-" + (month + 1) + "-" + day);
		// Runs the query off the UI thread; its result comes back through the handler as message
		// 1.
		new Thread(getHistoryTrack(year + "-" + (month + 1) + "-" + day)).start();
	}
	private void removeDuplicate(List<Position> data){
		// i advances only when nothing is removed, so each run of equal consecutive coordinates
		// keeps its last entry: A,A,B,A becomes A,B,A. Lists with fewer than two entries are left
		// unchanged.
		for(int i=0;i<data.size()-1;){
			
			if(data.get(i).getClatitude().equals(data.get(i+1).getClatitude())
					&& data.get(i).getClongitude().equals(data.get(i+1).getClongitude())){
				data.remove(i);
				Log.d("asd", "removed!!!!");
			}else{
				i++;
			}
		}
	}
	
	/**
	 * Asks the server whether history filtering is supported and stores the answer in
	 * isFilterSupport.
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
			// onPostExecute runs on the UI thread and changes the flag only while the activity is
			// alive and the call returned OK; a result of the wrong type keeps the previous value.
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
