/*
 * Lets the user draw, name and save a circular geofence on an AMap map, either as a new area or as
 * an edit of an existing one, chosen by the "is_add_new_geo" intent extra. In edit mode the stored
 * centre is sent to the server for calibration, and the calibrated point is drawn as a marker and
 * circle that become draggable only after the modify button is pressed. On save, verifyInput fills
 * geo (add) or newGeo (edit), and getOriginalPoint converts the circle centre back to original
 * coordinates. The handler then runs addGeo or editGeo. Worker threads report results to the
 * main-thread handler through the HANDLER_* codes, and they read and write the shared geo, newGeo,
 * point and geoCircle fields.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

public class Geo_Add_Activity extends BaseActivity implements
		LocationSource, InfoWindowAdapter {
	private AMap aMap;
	private MapView mapView;
	private Point point;
	/**
	 * geo holds the fence as loaded or being added; in edit mode newGeo is rebuilt on every save
	 * press and compared against geo.
	 */
	private Geo geo, newGeo; //newGeo用于做暂存的数据
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private EditText name, radius;
	private CheckBox inWarn, outWarn;
	private RelativeLayout bottomBar, topBar;
	private LinearLayout inputGeoInfo;
	private Marker geoCenter;
	private Circle geoCircle;
	/**
	 * mCanModify is set by the modify button and cleared by cancel; mCanAddNew is set only by
	 * reset in add mode and cleared as soon as a new marker is drawn.
	 */
	private boolean mIsCome4Add, mCanModify, mCanAddNew;//true则为添加区域  false为修改区域
	private Handler handler;
	private TextView tip_reChoice;
	
	/**
	 * Message.what codes that tell the handler which background request finished.
	 */
	private final int HANDLER_GEO_ADD = 1, HANDLER_ORIGINAL_GET = 2,
			HANDLER_CALIBRATION_GET = 3, HANDLER_GEO_EDIT = 4;
	/**
	 * Also the minimum radius that both the radius watcher and verifyInput accept.
	 */
	private final int GEO_DEFAULT_RADIUS = 300;
	/**
	 * Rough degrees per metre used to turn a radius in metres into a map bounding box.
	 */
	private final double METER = 0.00001;

	/**
	 * geo and point must exist before onCreate, because edit mode fills them from extras straight
	 * away.
	 */
	public Geo_Add_Activity() {
		geo = new Geo();
		mCanAddNew=false;
		point = new Point();
		mCanModify=false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_efence_add);

		mapView = (MapView) findViewById(R.id.map_showMap_addEfence);
		mapView.onCreate(savedInstanceState);
		application = SBApplication.getInstance();

		// Without global session data the user is sent to login and no views or map are set up.
		if (application.getOnGlobal() == null) {
			AppManager.toLogin(false);
		} else {
			progressDialog = new CustomProgressDialog(this);
			handler = createHandler();

			// Edit mode needs the extras id, type, deviant, in, out, name and point, where point
			// is "x,y" with x as longitude.
			mIsCome4Add = getIntent().getExtras().getBoolean("is_add_new_geo");
			if (!mIsCome4Add) {
				Bundle bundle = getIntent().getExtras();

				geo.setWristbandId(application.getWristbandId());
				geo.setGeoId(bundle.getInt("id"));
				geo.setType(bundle.getInt("type"));
				geo.setDeviant(bundle.getInt("deviant"));
				geo.setInWarn(bundle.getInt("in"));
				geo.setOutWarn(bundle.getInt("out"));
				geo.setName(bundle.getString("name"));
				geo.setPoints(bundle.getString("point"));
				
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				
				// 设置geoCircle的位置
				String[] temp = geo.getPoints().split(",");
				// point keeps the uncalibrated coordinates until the calibration response replaces
				// them.
				point.setX(Double.parseDouble(temp[0]));
				point.setY(Double.parseDouble(temp[1]));

				// The request runs on a worker thread; its handler message is processed only after
				// onCreate returns, so initView and initMap have already run when the fence is
				// drawn.
				getCalibratePoint();
			}

			initView();
			initMap();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				// Every worker puts its SBProtocol result code under "code"; only addGeo adds
				// "msg", and only on FAIL.
				int code = b.getInt("code");
				switch (msg.what) {
				case HANDLER_ORIGINAL_GET: // 获取原始坐标后添加或修改区域
					if (code == SBProtocol.OK) {
						if (mIsCome4Add) {
							// Add mode: geo.points already holds the original coordinates written
							// by getOriginalPoint.
							addGeo(true);
						} else {
							editGeo();
						}
					} else {
						progressDialog.dismiss();
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}

					break;
				case HANDLER_CALIBRATION_GET: // 用于设置区域中心位置
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						String[] point = geo.getPoints().split(",");
						// Points are stored as "longitude,latitude", so the second value becomes
						// LatLng's latitude.
						LatLng latLng = new LatLng(Double.parseDouble(point[1]),
								Double.parseDouble(point[0]));
						
						addGeoImgOnMap(latLng, geo.getDeviant() );
						showAllInMap(latLng, geo.getDeviant(), false);
						// An existing fence starts read-only; the modify button turns dragging
						// back on.
						geoCenter.hideInfoWindow();
						geoCenter.setDraggable(false);
					} else {
						// The base-class error handler also receives a fresh calibration runnable
						// and the geo title string.
						handleConnectionNotSuc(code, b.getString("msg"), true,getCalibrateRunnable(),R.string.geo);
					}
					break;

				case HANDLER_GEO_ADD:
					progressDialog.dismiss();

					if (code == SBProtocol.OK) {
						// After a successful add the wristband id is cleared and the map is
						// emptied.
						geo.setWristbandId(null);
						aMap.clear();
						showTip(R.string.geo_addSuc);
						// addGeo always puts true here, so a successful add closes the screen;
						// super.finish is called directly because the dialog was already
						// dismissed.
						if(b.getBoolean("toExit"))
							Geo_Add_Activity.super.finish();
					} else {
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				case HANDLER_GEO_EDIT:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						showTip(R.string.tip_modificationSuc);
						finish();
					} else {
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				}
			}
		};
	}

	// 初始化控件
	private void initView() {

		// 返回键
		findViewById(R.id.ib_doBack_addEfence).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 围栏名称
		name = (EditText) findViewById(R.id.et_efenceName_addEfence);
		radius = (EditText) findViewById(R.id.et_efenceRadius_addEffence);
		radius.setText("" + GEO_DEFAULT_RADIUS);
		// 半径输入框
		radius.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int inputRadius;
				try {
					// Non-numeric or empty text throws here and leaves the circle unchanged.
					inputRadius = Integer.parseInt(s.toString());
					// Only radii in 300..100000, the range verifyInput accepts, resize the circle.
					// The camera is then framed at 1.3× the radius, so 1000 frames as 1300.
					if(inputRadius < GEO_DEFAULT_RADIUS || inputRadius > 100000)
						return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// 半径数值变化时 改变地图上的大小
				
				geoCircle.setRadius(inputRadius);
				// 半径变化之后 地图中心区域也发生变化
				showAllInMap(geoCircle.getCenter(), (int) (inputRadius*1.3),
						true);
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inWarn = (CheckBox) findViewById(R.id.cb_inWarn_fenceTop);
		outWarn = (CheckBox) findViewById(R.id.cb_outWarn_fenceTop);

		findViewById(R.id.btn_saveFence).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

						if (verifyInput()) {
							// In edit mode both objects hold map-space points, because geo.points
							// was overwritten with the calibrated value, so an unmoved, unedited
							// fence counts as unchanged.
							if (!mIsCome4Add
									&& geo.equals(newGeo)) {
								showTip(R.string.tip_noChange);
							} else {
								progressDialog.setMessage(getString(mIsCome4Add?R.string.geo_addingGeo:R.string.geo_settingGeo));
								
								progressDialog.show();
								// Passing false makes the worker post HANDLER_ORIGINAL_GET, which
								// then triggers the add or the edit.
								getOriginalPoint(false);
							}
						}
					}
				});

		Button reset = (Button) findViewById(R.id.btn_resetFence);
		// In edit mode this button acts as cancel instead of reset.
		if(!mIsCome4Add)
			reset.setText(getString(R.string.cancle));
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides the top bar up by the height of the input panel before switching state in
				// onAnimationEnd.
				Animation animation = new TranslateAnimation(0, 0, 0, -inputGeoInfo.getMeasuredHeight());
				animation.setDuration(500);
				topBar.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Add mode: hides the form, empties the map and lets the next map click
						// place a fresh fence.
						if(mIsCome4Add){
							inputGeoInfo.setVisibility(View.GONE);
							tip_reChoice.setVisibility(View.VISIBLE);
							aMap.clear();
							mCanAddNew=true;
						}else{
							// Edit mode: puts the marker and circle back at the calibrated point
							// with the saved radius and returns to the read-only bottom bar.
							LatLng latLng = new LatLng(point.getY(),point.getX());
							geoCenter.setPosition(latLng);
							geoCircle.setCenter(latLng);
							geoCircle.setRadius(geo.getDeviant());
							mCanModify = false;
							geoCenter.setDraggable(false);
							topBar.setVisibility(View.INVISIBLE);
							bottomBar.setVisibility(View.VISIBLE);
							
							showAllInMap(latLng, geo.getDeviant(), false);
						}
					}
				});
			}
		});
		findViewById(R.id.btn_modity_fenceInfo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored until calibration has drawn the existing fence.
				if (geoCenter == null) {
					return;
				}
				mCanModify=true;
				geoCenter.setDraggable(true);
				topBar.setVisibility(View.VISIBLE);
				inputGeoInfo.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.GONE);
				
				Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
				inputGeoInfo.setVisibility(View.VISIBLE);
				tip_reChoice.setVisibility(View.GONE);
				animation.setDuration(500);
				topBar.startAnimation(animation);
				
				// The form is refilled from geo each time, so unsaved edits from an earlier modify
				// session are discarded.
				radius.setText(geo.getDeviant() + "");
				name.setText(geo.getName());
				inWarn.setChecked(geo.getInWarn() == 1);
				outWarn.setChecked(geo.getOutWarn() == 1);
				
				// Frames the saved fence, shifted so it sits clear of the top form.
				showAllInMap(new LatLng(point.getY(), point.getX()), geo.getDeviant(), true); 
			}
		});
		
		// 提示重选区域
		tip_reChoice = (TextView) findViewById(R.id.tv_tip_resetGeo);
		tip_reChoice.setVisibility(View.GONE);
		
		inputGeoInfo = (LinearLayout) findViewById(R.id.ll_fenceInfo);
		topBar = (RelativeLayout) findViewById(R.id.rl_topBar_addFence);
		bottomBar = (RelativeLayout) findViewById(R.id.rl_bottomBar_addFence);
		
		
		// Add mode starts with the input form; edit mode starts with the bottom summary filled
		// from geo.
		bottomBar.setVisibility(View.GONE);
		if(!mIsCome4Add){
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_name_fenceInfo)).setText(geo.getName());
			((TextView)findViewById(R.id.tv_radius_fenceInfo)).setText(geo.getDeviant()+"");
			((CheckBox)findViewById(R.id.cb_inWarn_fenceBottom)).setChecked(geo.getInWarn() == 1);
			((CheckBox)findViewById(R.id.cb_outWarn_fenceBottom)).setChecked(geo.getOutWarn() == 1);
			
		}
		
	}

	// 设置相关
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		
		//初始化地图中心位置
		LatLng latLng = StringUtils.parseLatLng(
				(String) application.getOnWatch("WatchMap_Position_latlng"));
		//将中心点定位在初始化位置
		LatLng temp = aMap.getCameraPosition().target;
		// Falls back to the current camera target when no stored watch position can be parsed.
		if(latLng != null)
			temp = latLng;
		// Zoom 20 over 1000 ms; showAllInMap later reframes around the fence.
		aMap.animateCamera(
				CameraUpdateFactory.newLatLngZoom(temp, 20), 1000, null);
		
		aMap.setOnMarkerDragListener(new OnMarkerDragListener(){

			@Override
			public void onMarkerDragStart(Marker arg0) {}

			@Override
			public void onMarkerDragEnd(Marker arg0) {}

			// 只有添加或修改时圆才跟着标记移动
			@Override
			public void onMarkerDrag(Marker arg0) {
				// The circle follows the marker only while adding or modifying, even though the
				// marker itself is draggable.
				if(mIsCome4Add || mCanModify)
					if (geoCircle != null) {
						geoCircle.setCenter(arg0.getPosition());
					}
			}

			
		});
		
		aMap.setInfoWindowAdapter(this);

		if(mIsCome4Add){
			// Add mode places a default 300 m fence at the start position immediately.
			addGeoImgOnMap(temp, GEO_DEFAULT_RADIUS);
			geoCenter.showInfoWindow();
		}
		
		
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				// Reframes once tiles are loaded, since framing done before loading may not take
				// effect.
				if(mIsCome4Add)
					showAllInMap(geoCenter.getPosition(), GEO_DEFAULT_RADIUS, true);
			}
		});
		
		aMap.setOnMapClickListener(new OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				// mCanAddNew is cleared inside addGeoImgOnMap, so each reset allows exactly one
				// click-placed fence.
				if(mCanAddNew){
					addGeoImgOnMap(point, GEO_DEFAULT_RADIUS);
					Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
					inputGeoInfo.setVisibility(View.VISIBLE);
					tip_reChoice.setVisibility(View.GONE);
					animation.setDuration(500);
					topBar.startAnimation(animation);
					
					radius.setText(GEO_DEFAULT_RADIUS + "");
					name.setText("");
					showAllInMap(point, GEO_DEFAULT_RADIUS, true); 
				}
			}
		});
	}
	
	private boolean verifyInput() {
		int radiu = 0;

		if (radius.getText().length() > 0) {
			try{
			// Text that cannot be parsed, for example a value beyond int range, is reported as a
			// radius that is too big.
			radiu = Integer.parseInt(radius.getText().toString());
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
				showTip(R.string.geo_radiusTooBig);
				return false;
			}
		} else {
			showTip(R.string.geo_inputRadius);
			return false;
		}
		String geoName = name.getText().toString();
		int maxRadius = 100000, minRadius = 300;
		if (geoName.equals("")) {
			showTip(R.string.geo_nameNotNull);
			return false;
		}  else {
			// Out-of-range radii show a tip and fall through to the final return false.
			if (radiu < minRadius) {
				showTip(R.string.geo_radiusIsBiggerThan300);
			} else if (radiu > maxRadius) {
				showTip(R.string.geo_radiusTooBig);
			} else {
				// The name is limited to 50 units as measured by StringUtils.calculateTextLength.
				if (StringUtils.calculateTextLength(geoName) > 50) {
					showTip(String.format(getString(R.string.tip_tooMany),
							getString(R.string.geo_name)));
				} else if (geoName.contains(":")) {
					showTip(String.format(
							getString(R.string.tip_cannotContain),
							getString(R.string.geo_name), ":"));
				} else {
					// Add mode writes straight into geo; its points are filled afterwards by
					// getOriginalPoint.
					if (mIsCome4Add) {
						geo.setName(geoName);
						geo.setDeviant(radiu);
						geo.setInWarn(inWarn.isChecked() ? 1 : 0);
						geo.setOutWarn(outWarn.isChecked() ? 1 : 0);
						geo.setWristbandId(application.getWristbandId());
					} else {
						// Edit mode builds a separate candidate so the loaded geo stays intact for
						// the no-change check and for cancel.
						newGeo = new Geo();
						newGeo.setName(geoName);
						newGeo.setDeviant(radiu);
						newGeo.setGeoId(geo.getGeoId());
						newGeo.setType(geo.getType());

						if (inWarn.isChecked())
							newGeo.setInWarn(1);
						else
							newGeo.setInWarn(0);
						if (outWarn.isChecked())
							newGeo.setOutWarn(1);
						else
							newGeo.setOutWarn(0);
						
						// Circle centre in map coordinates as "longitude,latitude";
						// getOriginalPoint later replaces this with original coordinates.
						newGeo.setPoints(geoCircle.getCenter().longitude
								+ "," + geoCircle.getCenter().latitude);
						
						
						newGeo.setWristbandId(application.getWristbandId());
						return true;
					}
					return true;
				}
			}
		}
		return false;
	}

	// 居中
	private void showAllInMap(LatLng start, int radius, boolean isTop) {
		System.out.println("show all in map");
		// Builds a square of ±METER*radius degrees around start; radius 300 gives ±0.003°.
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(new LatLng(start.latitude + METER*radius,
						start.longitude + METER*radius))
				.include(new LatLng(start.latitude - METER*radius,
						start.longitude - METER*radius)).build();
		// Fits the square with 100 px padding.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		
		
		// Recentres without zooming: isTop moves the centre north by half the radius offset (300 →
		// +0.0015°), otherwise south by 0.3 of it (300 → −0.0009°).
		aMap.moveCamera(CameraUpdateFactory
				.changeLatLng(new LatLng(start.latitude + (isTop?METER*radius*0.5:-METER*radius*0.3), start.longitude)));
	}

	// 画图
	private void addGeoImgOnMap(LatLng startLatLng, int radius) {
		// The two marker setups differ only in that add mode adds a snippet to the info window.
		if (mIsCome4Add)
			geoCenter = aMap.addMarker(new MarkerOptions().position(startLatLng)
					.draggable(true)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_online))
					.title(getString(R.string.geo_changeGeoTitle))
					.snippet(getString(R.string.geo_changeGeoSnippet))
					.anchor(0.5f, 1));
		else
			geoCenter = aMap.addMarker(new MarkerOptions().position(startLatLng)
					.draggable(true)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_online))
					.title(getString(R.string.geo_changeGeoTitle))
					.anchor(0.5f, 1));

		// geoCircle改变的时候 相应的圆也要改变
		geoCircle = aMap.addCircle(new CircleOptions()
				.center(startLatLng)
				.radius(radius)
				.strokeColor(getResources().getColor(R.color.geo_stroke))
				.fillColor(getResources().getColor(R.color.geo_solid))
				.strokeWidth(5f));
		// Shows the title info window at once; getInfoWindow and getInfoContents return null, so
		// AMap draws its default window.
		geoCenter.showInfoWindow();
		mCanAddNew=false;
	}

	private void editGeo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only a non-null response is reported to the handler.
				SResponse response = SBHttpClient.editGeo(newGeo);

				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GEO_EDIT;
					bundle.putInt("code", response.getCode());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private void getOriginalPoint(final boolean isBeforeAdd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Converts the circle centre from AMap coordinates to original coordinates on the
				// worker thread.
				SResponse response = SBHttpClient.getOriginal(
						new Point(geoCircle.getCenter().longitude, geoCircle
								.getCenter().latitude), SBProtocol.MAP_GAODE);

				if (response != null) {
					if (isBeforeAdd) {
						// 在添加之前获取原点的
						if (response.getCode() == SBProtocol.OK) {
							Point p = (Point) response.getResult();
							System.out.println(p + " || " + geo);
							geo.setPoints((p.getX() + "," + p.getY()));
						}
					} else {
						// 保存原始坐标后通知添加或修改
						Message message = new Message();
						Bundle bundle = new Bundle();
						message.what = HANDLER_ORIGINAL_GET;
						bundle.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							Point p = (Point) response.getResult();
							// newGeo is assigned only in edit mode, so null here means the point
							// belongs to the new geo.
							if (newGeo == null)
								geo.setPoints((p.getX() + "," + p.getY()));
							else
								newGeo.setPoints((p.getX() + "," + p.getY()));
						}

						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	private void getCalibratePoint() {
		new Thread(getCalibrateRunnable()).start();
	}
	
	private Runnable getCalibrateRunnable(){
		return new Runnable() {
			@Override
			public void run() {
				// Converts the stored original point into AMap coordinates for display.
				SResponse response = SBHttpClient.getCalibrate(point, SBProtocol.MAP_GAODE);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_CALIBRATION_GET;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						Point p = (Point) response.getResult();
						// 把信息保存
						geo.setPoints((p.getX() + "," + p.getY()));

						// point now holds the calibrated position that cancel uses to restore the
						// marker.
						point = p;
					}

					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	private void addGeo(boolean needToExit) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.addGeo(geo);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GEO_ADD;
					// Always true, whatever needToExit is, so the handler closes the screen after
					// a successful add.
					bundle.putBoolean("toExit", true);
					bundle.putInt("code", response.getCode());
					// A server message is attached only for FAIL responses.
					if (response.getCode() == SBProtocol.FAIL)
						bundle.putString("msg", response.getMsg());

					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView must receive each lifecycle callback from its host activity.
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
		super.onDestroy();
		mapView.onDestroy();

		// Removes this activity from the AppManager stack after the map is destroyed.
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public void finish() {
		// progressDialog is null when onCreate redirected to login.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * LocationSource callbacks do nothing; no location updates are pushed to the map.
	 */
	@Override
	public void activate(OnLocationChangedListener arg0) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}
}
