/*
 * Lets the user place a new circular fence for the current wristband on a Baidu map, or view and
 * change an existing one passed in through intent extras. In add mode the map opens on the stored
 * watch position with a draggable marker and a 300 m circle. In edit mode the stored point is
 * first sent to SBHttpClient.getCalibrate and drawn from the returned point. Saving validates the
 * form, sends the circle centre to SBHttpClient.getOriginal, and only then calls addGeo or
 * editGeo. Every network call runs on its own thread and reports back as a Message to the handler,
 * which updates the UI on the main thread; the Geo, Point, overlay and mode fields are shared by
 * all of these steps.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMarkerDragListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.TbitUtil;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * 添加电子围栏Activity
 */
public class Geo_Add_Activity_Baidu extends BaseActivity {

	/**
	 * Form fields; the radius text drives geoCircle's radius live once it holds a value from 300
	 * to 100000.
	 */
	private EditText name, radius;
	private CheckBox inWarn, outWarn;
	private LinearLayout inputGeoInfo;
	private RelativeLayout topBar, bottomBar;
	/**
	 * 记录该Activity是由添加进入还是修改进入
	 */
	private boolean mIsCome4Add;
	/**
	 * 将要添加到地图上的地点中心标记
	 */
	private Marker geoCenter;
	/**
	 * 将要添加到地图上的圆
	 */
	private Circle geoCircle;
	/**
	 * Values for Message.what; each background request posts exactly one of these to handler when
	 * its response is non-null.
	 */
	private final int HANDLER_GEO_ADD = 1;
	private final int HANDLER_ORIGINAL_GET = 2;
	private final int HANDLER_CALIBRATION_GET = 3;
	private final int HANDLER_GEO_EDIT = 4;
	/**
	 * 接收后台线程的请求结果
	 */
	private Handler handler;
	private CustomProgressDialog progressDialog;
	/**
	 * 提示用户重新选中地点的TextView
	 */
	private TextView tip_reChoice;
	/**
	 * Both the default radius for a new fence and the smallest radius accepted; verifyInput
	 * repeats the literal 300, so the two must change together.
	 */
	private final int GEO_DEFAULT_RADIUS = 300;
	private MapView mapView;
	private BaiduMap aMap;
	/**
	 * Rough degrees per metre used by showAllInMap to size the view, e.g. a 300 m radius becomes
	 * 0.003 degrees.
	 */
	private final double METER = 0.00001;
	/**
	 * geo is the fence being added, or the saved values in edit mode; newGeo is built by
	 * verifyInput only in edit mode and compared with geo to detect changes.
	 */
	private Geo geo;
	private Geo newGeo;
	/**
	 * 记录地图是否可以选点添加
	 */
	private boolean mCanAddNew;
	private SBApplication application;
	/**
	 * 从服务器获取到的或者用户选定的点
	 */
	private Point point;

	/**
	 * 用户点击”修改“按钮后可以修改地点和详细信息
	 */
	private boolean mCanModify;

	/**
	 * geo and point are allocated here so onCreate can fill them from the extras before any view
	 * exists.
	 */
	public Geo_Add_Activity_Baidu() {
		super();
		geo = new Geo();
		mCanAddNew = false;
		point = new Point();
		mCanModify = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_efence_add_baidu);
		mapView = (MapView) findViewById(R.id.map_showMap_addEfence);
		application = SBApplication.getInstance();
		// Without a global session the user is sent to login, and progressDialog, handler and aMap
		// stay unset.
		if (application.getOnGlobal() == null) {
			AppManager.toLogin(false);
		} else {
			progressDialog = new CustomProgressDialog(this);
			handler = createHandler();
			// The extras must hold is_add_new_geo; every other key read below is only needed in
			// edit mode.
			mIsCome4Add = this.getIntent().getExtras()
					.getBoolean("is_add_new_geo");
			if (!mIsCome4Add) {
				Bundle bundle = this.getIntent().getExtras();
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
				// The point extra is "x,y" with x as longitude and y as latitude, e.g.
				// "116.4,39.9" gives x=116.4 and y=39.9.
				String[] temp = geo.getPoints().split(",");
				point.setX(Double.parseDouble(temp[0]));
				point.setY(Double.parseDouble(temp[1]));
				// The dialog stays open until HANDLER_CALIBRATION_GET arrives, which draws the
				// fence for editing.
				getCalibratePoint();
			}
			// initView must run before initMap, because the map listeners use the views it looks
			// up.
			initView();
			initMap();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Created on the main thread, so handleMessage runs there while the worker threads only
		// send Messages carrying "code" and sometimes "msg".
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int code = b.getInt("code");
				switch (msg.what) {
				case HANDLER_GEO_EDIT:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						showTip(R.string.tip_modificationSuc);
						finish();
					} else {
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				case HANDLER_GEO_ADD:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						// After a successful add the map overlays are cleared and the wristband id
						// is reset on geo.
						geo.setWristbandId(null);
						aMap.clear();
						showTip(R.string.geo_addSuc);

						// addGeo always sets toExit to true, so a successful add closes the
						// activity; the dialog was already dismissed above.
						if (b.getBoolean("toExit")) {
							Geo_Add_Activity_Baidu.super.finish();
						}
					} else {
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				// Second step of saving: the converted point is now in geo or newGeo, so the add
				// or edit request is sent; on failure the dialog is closed here because no later
				// step will close it.
				case HANDLER_ORIGINAL_GET:
					if (code == SBProtocol.OK) {
						if (mIsCome4Add) {
							addGeo(true);
						} else {
							// 修改电子围栏
							editGeo();
						}
					} else {
						progressDialog.dismiss();
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				case HANDLER_CALIBRATION_GET:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						// geo now holds the calibrated "x,y"; LatLng takes latitude first, hence
						// index 1 before index 0.
						String[] point = geo.getPoints().split(",");
						final LatLng latLng = new LatLng(Double
								.parseDouble(point[1]), Double
								.parseDouble(point[0]));
						addGeoImgOnMap(latLng, geo.getDeviant());
						// The view moves 500 ms later to the centre at a zoom chosen from the
						// radius, e.g. a 500 m radius gives zoom 17.
						Geo_Add_Activity_Baidu.this.handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								MapStatus ms = new MapStatus.Builder()
										.target(latLng).zoom(
												getZoomlevelByDistance(geo
														.getDeviant())).build();
								MapStatusUpdate u = MapStatusUpdateFactory
										.newMapStatus(ms);
								aMap.animateMapStatus(u);
							}
						}, 500);
						// The fence starts locked in edit mode; the modify button makes the marker
						// draggable.
						aMap.hideInfoWindow();
						geoCenter.setDraggable(false);
					} else {
						// On failure the same calibration runnable is handed over so the request
						// can be retried.
						handleConnectionNotSuc(code, b.getString("msg"), true,
								getCalibrateRunnable(), R.string.geo);
					}
					break;
				default:
					break;
				}
			}

		};
		return handler;
	}

	/**
	 * @function 界面相关的初始化
	 */
	private void initView() {
		findViewById(R.id.ib_doBack_addEfence).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		name = (EditText) findViewById(R.id.et_efenceName_addEfence);
		radius = (EditText) findViewById(R.id.et_efenceRadius_addEffence);
		radius.setText("" + GEO_DEFAULT_RADIUS);
		radius.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Values that are not numbers or fall outside 300 to 100000 are ignored and the
				// circle is left as it is; typing "3", "30", "300" only applies at "300".
				int inputRadius = 0;
				try {
					inputRadius = Integer.parseInt(s.toString());
					if (inputRadius < GEO_DEFAULT_RADIUS || inputRadius > 100000) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				geoCircle.setRadius(inputRadius);
				// The view is fitted to 1.3 times the radius so the circle has a margin, e.g. 1000
				// m gives 1300.
				showAllInMap(geoCircle.getCenter(), (int) (inputRadius * 1.3),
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
						// The soft keyboard is hidden before validation so tips and the dialog are
						// not covered.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
						if (verifyInput()) {
							// In edit mode nothing is sent unless newGeo differs from geo
							// according to Geo.equals.
							if (mIsCome4Add || !geo.equals(newGeo)) {
								progressDialog
										.setMessage(getString(mIsCome4Add ? R.string.geo_addingGeo
												: R.string.geo_settingGeo));
								progressDialog.show();
								// Passing false routes the result through HANDLER_ORIGINAL_GET,
								// which then starts the add or edit request.
								getOriginalPoint(false);
							} else {
								showTip(R.string.tip_noChange);
							}
						}
					}
				});
		// In edit mode the reset button is relabelled as cancel and restores the saved fence
		// instead of clearing the map.
		Button reset = (Button) findViewById(R.id.btn_resetFence);
		if (!mIsCome4Add) {
			reset.setText(getString(R.string.cancle));
		}
		reset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top bar slides up by the form's height over 500 ms, and the state change
				// waits for the animation to end.
				Animation animation = new TranslateAnimation(0, 0, 0, -inputGeoInfo.getMeasuredHeight());
				animation.setDuration(500);
				topBar.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Add mode: the form is hidden, a hint is shown and overlays are removed,
						// so the next map tap places a fresh fence.
						if (mIsCome4Add) {
							inputGeoInfo.setVisibility(View.GONE);
							tip_reChoice.setVisibility(View.VISIBLE);
							aMap.clear();
							mCanAddNew = true;
						} else {
							// Edit mode: the marker and circle go back to point and the saved
							// radius, dragging is locked and the summary bar returns.
							LatLng latLng = new LatLng(point.getY(),
									point.getX());
							geoCenter.setPosition(latLng);
							geoCircle.setCenter(latLng);
							geoCircle.setRadius(geo.getDeviant());
							mCanModify = false;
							geoCenter.setDraggable(mCanModify);
							topBar.setVisibility(View.INVISIBLE);
							bottomBar.setVisibility(View.VISIBLE);
							showAllInMap(latLng, geo.getDeviant(),false);
						}
					}
				});
			}
		});
		findViewById(R.id.btn_modity_fenceInfo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// geoCenter exists only after calibration succeeded and drew the fence, so
						// the button does nothing before then.
						if (geoCenter == null) {
							return;
						}
						mCanModify = true;
						geoCenter.setDraggable(mCanModify);
						topBar.setVisibility(View.VISIBLE);
						inputGeoInfo.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
						// The form slides in from above its own height back to its resting place.
						Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
						inputGeoInfo.setVisibility(View.VISIBLE);
						tip_reChoice.setVisibility(View.GONE);
						animation.setDuration(500);
						topBar.startAnimation(animation);
						radius.setText(geo.getDeviant() + "");
						name.setText(geo.getName());
						// Warning flags are stored as 1 for on and 0 for off.
						inWarn.setChecked(geo.getInWarn() == 1 ? true : false);
						outWarn.setChecked(geo.getOutWarn() == 1 ? true : false);
						showAllInMap(new LatLng(point.getY(), point.getX()),
								geo.getDeviant(), true);
					}
				});
		tip_reChoice = (TextView) findViewById(R.id.tv_tip_resetGeo);

		tip_reChoice.setVisibility(View.GONE);

		inputGeoInfo = (LinearLayout) findViewById(R.id.ll_fenceInfo);
		topBar = (RelativeLayout) findViewById(R.id.rl_topBar_addFence);
		bottomBar = (RelativeLayout) findViewById(R.id.rl_bottomBar_addFence);
		bottomBar.setVisibility(View.GONE);
		// Edit mode opens on the read-only summary bar filled from geo, with the form hidden.
		if (!mIsCome4Add) {
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_name_fenceInfo)).setText(geo
					.getName());
			((TextView) findViewById(R.id.tv_radius_fenceInfo)).setText(geo
					.getDeviant() + "");
			((CheckBox) findViewById(R.id.cb_inWarn_fenceBottom)).setChecked(geo
					.getInWarn() == 1 ? true : false);
			((CheckBox) findViewById(R.id.cb_outWarn_fenceBottom)).setChecked(geo
					.getOutWarn() == 1 ? true : false);
		}
	}

	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		// Starts from the last watch position kept by the application and falls back to the map's
		// current target.
		LatLng latLng = StringUtils.parseBDLatLng((String) application
				.getOnWatch("WatchMap_Position_latlng"));
		if (latLng == null) {
			latLng = aMap.getMapStatus().target;
		}
		if (mIsCome4Add) {
			// 设置地图中心地址
			MapStatus ms = new MapStatus.Builder().target(latLng).zoom(18)
					.build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			aMap.animateMapStatus(u);
		}
		aMap.setOnMarkerDragListener(new OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
				aMap.hideInfoWindow();
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
			}

			@Override
			public void onMarkerDrag(Marker marker) {
				// The circle follows the dragged marker only in add mode or after modify was
				// pressed.
				if (mIsCome4Add || mCanModify) {
					if (geoCircle != null) {
						geoCircle.setCenter(marker.getPosition());
					}
				}
			}
		});

		if (mIsCome4Add) {
			addGeoImgOnMap(latLng, GEO_DEFAULT_RADIUS);
		}
		// Once the map has loaded, add mode fits the default circle into view.
		aMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				if (mIsCome4Add) {
					showAllInMap(geoCenter.getPosition(), GEO_DEFAULT_RADIUS,
							true);
				}
			}
		});
		aMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// Taps place a fence only after reset has cleared the map; addGeoImgOnMap then
				// turns this off again.
				if (mCanAddNew) {
					addGeoImgOnMap(point, GEO_DEFAULT_RADIUS);
					Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
					inputGeoInfo.setVisibility(View.VISIBLE);
					tip_reChoice.setVisibility(View.GONE);
					animation.setDuration(500);
					topBar.startAnimation(animation);
					// The radius text is set after the new circle exists, because the text watcher
					// resizes geoCircle.
					radius.setText("" + GEO_DEFAULT_RADIUS);
					name.setText("");
					showAllInMap(point, GEO_DEFAULT_RADIUS, true);
				}
			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
		});
	}

	/**
	 * 
	 * @function 验证用户输入的合法性(名称长度和半径长度)
	 * 
	 * @return true代表输入合法,否则不合法,会弹出提示
	 */
	private boolean verifyInput() {
		// Checks run in order: empty radius, non-numeric radius (including overflow, reported as
		// too big), empty name, below 300, above 100000, name length above 50, colon in name; the
		// first failure shows a tip and returns false.
		boolean isInputFine = false;
		if (radius.getText().length() <= 0) {
			showTip(R.string.geo_inputRadius);
		} else {
			String geo_name = name.getText().toString();
			final int geoRadius;
			try {
				geoRadius = Integer.parseInt(radius.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				showTip(R.string.geo_radiusTooBig);
				return isInputFine;
			}
			if (geo_name.equals("")) {
				showTip(R.string.geo_nameNotNull);
			} else if (geoRadius < 300) {
				showTip(R.string.geo_radiusIsBiggerThan300);
			} else if (geoRadius > 100000) {
				showTip(R.string.geo_radiusTooBig);
			} else if (StringUtils.calculateTextLength(geo_name) > 50) {
				showTip(String.format(getString(R.string.tip_tooMany),
						getString(R.string.geo_name)));
			} else if (geo_name.contains(":")) {
				showTip(String.format(getString(R.string.tip_cannotContain),
						getString(R.string.geo_name), ":"));
			} else {
				// Add mode writes straight into geo; edit mode builds newGeo so geo keeps the
				// saved values for comparison and for cancel.
				if (mIsCome4Add) {
					geo.setName(geo_name);
					geo.setDeviant(geoRadius);
					geo.setInWarn(inWarn.isChecked() ? 1 : 0);
					geo.setOutWarn(outWarn.isChecked() ? 1 : 0);
					geo.setWristbandId(application.getWristbandId());
				} else {
					newGeo = new Geo();
					newGeo.setName(geo_name);
					newGeo.setDeviant(geoRadius);
					newGeo.setGeoId(geo.getGeoId());
					newGeo.setType(geo.getType());
					if (inWarn.isChecked()) {
						newGeo.setInWarn(1);
					} else {
						newGeo.setInWarn(0);
					}
					if (outWarn.isChecked()) {
						newGeo.setOutWarn(1);
					} else {
						newGeo.setOutWarn(0);
					}
					// Points are written as "longitude,latitude" of the current circle centre, the
					// same "x,y" order as the extras.
					newGeo.setPoints(geoCircle.getCenter().longitude + ","
							+ geoCircle.getCenter().latitude);
					newGeo.setWristbandId(application.getWristbandId());
				}
				isInputFine = true;
			}
		}
		return isInputFine;
	}

	/**
	 * @function 调整地图视野以显示整个围栏
	 * @param center
	 *            围栏中心位置
	 * @param radius
	 *            围栏半径
	 * @param isTop
	 *            true时视野中心上移，否则下移
	 */
	private void showAllInMap(LatLng center, int radius, boolean isTop) {
		System.out.println("show all in map");
		// The bounds form a square of plus and minus radius*METER degrees around the centre.
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(
						new LatLng(center.latitude + radius * METER,
								center.longitude + radius * METER))
				.include(
						new LatLng(center.latitude - radius * METER,
								center.longitude - radius * METER)).build();

		aMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds,
				100, 100));
		// The centre is then shifted north by half the radius when isTop, else south by 0.3 of it,
		// e.g. 300 m with isTop adds 0.0015 degrees of latitude.
		aMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(
				center.latitude + (isTop ? radius * METER * 0.5 : (-radius * METER) * 0.3),
				center.longitude)));
	}

	/**
	 * @function 将表示地点的图标添加到地图上
	 * @param center
	 *            需要添加的点的中心位置
	 * @param radius
	 *            圆圈的半径
	 */
	private void addGeoImgOnMap(LatLng center, int radius) {
		// Each call adds new overlays and overwrites geoCenter and geoCircle; older overlays stay
		// on the map unless aMap.clear runs.
		geoCenter = (Marker) aMap.addOverlay(new MarkerOptions()
				.position(center)
				.draggable(true)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_online))
				.title(getString(R.string.geo_changeGeoTitle) + "\n"
						+ getString(R.string.geo_changeGeoSnippet))
				.anchor(0.5f, 1f));
		geoCircle = (Circle) aMap.addOverlay(new CircleOptions()
				.center(center)
				.radius(radius)
				.stroke(
						new Stroke(5, getResources().getColor(
								R.color.geo_stroke)))
				.fillColor(getResources().getColor(R.color.geo_solid)));

		// The hint popup is raised 73 dp above the marker's position.
		aMap.showInfoWindow(new InfoWindow(getInfoWindow(" "
				+ getString(R.string.geo_changeGeoTitle) + " \n "
				+ getString(R.string.geo_changeGeoSnippet)), geoCenter
				.getPosition(), -TbitUtil.dip2px(this, 73)));
		// Turns off tap-to-place until reset turns it on again.
		mCanAddNew = false;
	}

	/**
	 * @function 修改当前用户所选的电子围栏
	 */
	private void editGeo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on a worker thread; a null response sends nothing to the handler.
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

	/**
	 * @function 获取当前地点的原始经纬度
	 */
	@SuppressWarnings("unchecked")
	private void getOriginalPoint(final boolean isBeforeAdd) {
		// With isBeforeAdd true only geo's points are updated and no message is sent; the save
		// button passes false.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient.getOriginal(new Point(
						geoCircle.getCenter().longitude,
						geoCircle.getCenter().latitude), SBProtocol.MAP_BAIDU);
				if (response != null) {
					if (isBeforeAdd) {
						if (response.getCode() == SBProtocol.OK) {
							Point p = (Point) response.getResult();
							System.out.println(p + " || " + geo);
							geo.setPoints(p.getX() + "," + p.getY());
						}

					} else {
						Message message = new Message();
						Bundle bundle = new Bundle();
						message.what = HANDLER_ORIGINAL_GET;
						bundle.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							Point p = (Point) response.getResult();
							// newGeo is null in add mode, so the converted point goes into geo; in
							// edit mode it goes into newGeo.
							if (newGeo == null) {
								geo.setPoints(p.getX() + "," + p.getY());
							} else {
								newGeo.setPoints(p.getX() + "," + p.getY());
							}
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

	/**
	 * A fresh runnable is built each time so the handler can retry the same request after a
	 * failure.
	 */
	private Runnable getCalibrateRunnable() {
		return new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Sends the point field filled in onCreate; on success point is replaced by the
				// result, which cancel later restores the fence to.
				SResponse response = SBHttpClient.getCalibrate(point, SBProtocol.MAP_BAIDU);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_CALIBRATION_GET;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						Point p = (Point) response.getResult();
						geo.setPoints(p.getX() + "," + p.getY());
						point = p;
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * @function 添加围栏，完成后退出当前Activity
	 */
	private void addGeo(final boolean needToExit) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient.addGeo(geo);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GEO_ADD;
					// toExit is always true, so the handler finishes the activity after a
					// successful add.
					bundle.putBoolean("toExit", true);
					bundle.putInt("code", response.getCode());
					// The server message is kept only on FAIL for the handler's error display.
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView has to receive the activity's lifecycle calls to manage its own rendering.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Removes this activity from the AppManager stack.
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public void finish() {
		// progressDialog is null when onCreate sent the user to login.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * Radius to zoom: up to 300 gives 18, up to 600 gives 17, up to 2000 gives 16, anything larger
	 * gives 15.
	 */
	private int getZoomlevelByDistance(int distance) {
		int zoomlevel = 18;
		if (distance <= 300) {
			zoomlevel = 18;
		} else if (distance <= 600) {
			zoomlevel = 17;
		} else if (distance <= 2000) {
			zoomlevel = 16;
		} else {
			zoomlevel = 15;
		}
		return zoomlevel;
	}

	/**
	 * Builds the popup text with a black background, white 12sp text, and empty text for null.
	 */
	private View getInfoWindow(String content) {
		TextView popupText = new TextView(this);
		popupText.setBackgroundResource(R.drawable.popup_black);
		popupText.setTextColor(Color.WHITE);

		popupText.setText(content == null ? "" : content);
		popupText.setTextSize(12f);
		return popupText;
	}
}
