/*
 * Lets the user place or edit a circular fence for the current wristband on a Google map and send
 * it to the server. In add mode (the extra is_add_new_geo is true), a draggable center marker and
 * a 300 m circle appear at the last known watch position. In edit mode, the stored point is first
 * sent for calibration, and the result is drawn read-only until the modify button unlocks it.
 * Saving converts the circle center through getOriginalPoint, whose HANDLER_ORIGINAL_GET reply
 * triggers addGeo or editGeo. Each request runs on a worker thread and reports back through the
 * Handler. Fields such as geo, newGeo, point and isOriginal are written by those threads and read
 * on the UI thread.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

// 添加步骤：
// 1.点击地图中心点，加载图标。
// 2.位置校正，校正
// 3.原始坐标转换，调用设置电子围栏中心点的接口
public class Geo_Add_Activity_google_new extends FragmentActivity
		implements
			LocationSource,
			GoogleMap.InfoWindowAdapter {

	/**
	 * Fetched once in initMap from the layout's SupportMapFragment; every marker, circle and
	 * camera call goes through it.
	 */
	private GoogleMap map;

	private ImageButton btnBack;

	private EditText name;
	private EditText radius;
	private CheckBox inWarn;
	private CheckBox outWarn;
	private Button doSave;
	private Button reset;
	private CustomProgressDialog progressDialog;
	private SBApplication application;
	private Handler handler;
	/**
	 * Message.what values that tell the handler which request finished; each message's Bundle
	 * carries the SBProtocol result under "code".
	 */
	private final int HANDLER_GEO_ADD = 1;
	private final int HANDLER_ORIGINAL_GET = 2;
	private final int HANDLER_CALIBRATION_GET = 3;
	private final int HANDLER_GEO_EDIT = 4;

	/**
	 * Starting radius, in meters, of the circle drawn when add mode opens.
	 */
	private final int GEO_DEFAULT_RADIUS = 300;

	private String geoName;
	private int geoRadius;

	/**
	 * The fence being added, or the stored fence being edited; in edit mode it keeps the intent's
	 * values so the save button can compare it with newGeo.
	 */
	private Geo geo = new Geo();
	/**
	 * Set once the circle center has been converted through getOriginal and written into the
	 * points, so the no-save dialog can call addGeo directly.
	 */
	private boolean isOriginal = false;

	private Circle geoCircle;
	private Marker geoCenter;

	/**
	 * Degrees added per meter of area when building camera bounds; for example, area 300 gives an
	 * offset of 0.003 degrees each way.
	 */
	private double meter = 0.00001;
	/**
	 * When true, finish() asks through showNoSaveDialog whether to save first; a successful add
	 * resets it to false.
	 */
	private boolean hasNoSave = false;

	private CustomDialog dialog;

	/**
	 * Lets a map tap place a new fence; set after the reset animation in add mode and cleared by
	 * addGeoImgOnMap.
	 */
	private boolean mCanAddNew = false;

	/**
	 * True when the intent extra is_add_new_geo is set; it chooses between the add and edit paths
	 * everywhere below.
	 */
	private boolean mIsCome4Add;

	/**
	 * Edit-mode center as x (longitude) and y (latitude): parsed from the stored points, then
	 * replaced by the calibrated result, and used to restore the marker on cancel.
	 */
	private Point point = new Point();
	private LinearLayout inputGeoInfo;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar;
	private TextView bottom_geoName;
	private TextView bottom_geoRadius;
	private CheckBox bottom_geoInWarn;
	private CheckBox bottom_geoOutWarn;
	private Button bottom_geoModification;
	/**
	 * Edit-mode flag that lets marker drags move the circle; set by the modify button and cleared
	 * by cancel.
	 */
	private boolean mCanModify = false;
	private TextView tip_reChoice;
	/**
	 * Edited copy built by verifyInput in edit mode; it stays null in add mode, which is how
	 * getOriginalPoint decides where the converted point goes.
	 */
	private Geo newGeo;
	/**
	 * Makes the first global layout zoom to the default circle only once.
	 */
	private boolean isAutoZoom = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_efence_add_google);

		application = SBApplication.getInstance();
		// If application.watchs has no entry for the current wristband id, AppManager.toLogin is
		// called and neither the views nor the map are set up.
		if (application.watchs.get(application.getWristbandId()) == null) {
			AppManager.toLogin(false);
		} else {
			progressDialog = new CustomProgressDialog(Geo_Add_Activity_google_new.this);
			handler = createHandler();

			// getExtras() has to be non-null here; the boolean extra decides add mode versus edit
			// mode.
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
				
				System.out.println("原始： " + geo.getPoints());
				
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				
				// Stored points are "x,y"; for example, "113.9,22.5" gives x 113.9 and y 22.5. The
				// calibrate request then runs on a worker thread while the loading dialog stays up
				// until HANDLER_CALIBRATION_GET.
				String[] temp = geo.getPoints().split(",");
				point.setX(Double.parseDouble(temp[0]));
				point.setY(Double.parseDouble(temp[1]));
				getCalibratePoint();
			}
			// These run on the main thread before onCreate returns, so the calibrate reply,
			// handled on the same thread, cannot arrive before map and the views exist.
			initView();
			initMap();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int code = b.getInt("code");
				switch (msg.what) {
					case HANDLER_GEO_ADD :
						progressDialog.dismiss();
						if (code == SBProtocol.OK) {
							// After a successful add, the map and the wristband id on geo are
							// cleared and both save flags reset; with toExit set, the activity
							// closes via super.finish(), skipping this class's unsaved-changes
							// check.
							geo.setWristbandId(null);
							map.clear();
							Toast.makeText(Geo_Add_Activity_google_new.this, R.string.geo_addSuc, Toast.LENGTH_SHORT).show();
							isOriginal = false;
							hasNoSave = false;

							if (b.getBoolean("toExit")) {
								Geo_Add_Activity_google_new.super.finish();
							}
						} else if (code == SBProtocol.FAIL) {
							Toast.makeText(Geo_Add_Activity_google_new.this,
									SBProtocol.getErrorInfo(b.getString("msg"), getResources()), Toast.LENGTH_SHORT).show();
						} else if (code == SBProtocol.CON_FAIL) {
							Toast.makeText(Geo_Add_Activity_google_new.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
						}
						break;
					case HANDLER_CALIBRATION_GET :
						progressDialog.dismiss();
						if (code == SBProtocol.OK) {
							// Calibrated points are longitude,latitude, so index 1 becomes the
							// LatLng latitude and index 0 the longitude.
							String[] point = geo.getPoints().split(",");
							LatLng latLng = new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
							addGeoImgOnMap(latLng, geo.getDeviant());
							showAllInMap(latLng, geo.getDeviant(), false);
							// Edit mode starts read-only: the marker cannot be dragged until the
							// modify button is pressed.
							geoCenter.hideInfoWindow();
							geoCenter.setDraggable(false);
						} else if (code == SBProtocol.FAIL) {
							Toast.makeText(Geo_Add_Activity_google_new.this,
									SBProtocol.getErrorInfo(b.getString("msg"), getResources()), Toast.LENGTH_SHORT).show();
						} else if (code == SBProtocol.CON_FAIL) {
							// On connection failure the error dialog receives a fresh calibrate
							// runnable so the request can be run again.
							application.showErrorDialog(Geo_Add_Activity_google_new.this,
									getCalibrateRunnable(),
									getString(R.string.geo));
						}
						break;
					case HANDLER_ORIGINAL_GET :
						// A successful conversion is only a midpoint, so the progress dialog stays
						// up and the add or edit request is sent next.
						if (code == SBProtocol.OK) {
							if (mIsCome4Add) {
								addGeo(true);
							} else {
								editGeo();
							}
						} else if (code == SBProtocol.FAIL) {
							progressDialog.dismiss();
							Toast.makeText(Geo_Add_Activity_google_new.this,
									SBProtocol.getErrorInfo(b.getString("msg"), getResources()), Toast.LENGTH_SHORT).show();
						} else {
							progressDialog.dismiss();
							Toast.makeText(Geo_Add_Activity_google_new.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
						}
						break;
					case HANDLER_GEO_EDIT :
						progressDialog.dismiss();
						if (code == SBProtocol.OK) {
							Toast.makeText(Geo_Add_Activity_google_new.this, R.string.tip_modificationSuc, Toast.LENGTH_SHORT).show();
							// This goes through the finish() override, which dismisses the
							// progress dialog and checks hasNoSave.
							finish();
						} else if (code == SBProtocol.FAIL) {
							Toast.makeText(Geo_Add_Activity_google_new.this,
									SBProtocol.getErrorInfo(b.getString("msg"), getResources()), Toast.LENGTH_SHORT).show();
						} else if (code == SBProtocol.CON_FAIL) {
							Toast.makeText(Geo_Add_Activity_google_new.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
						}
						break;
					default :
						break;
				}
			};
		};
	}

	/**
	 * Binds two panels, topBar holding the editable inputGeoInfo fields and bottomBar showing the
	 * saved fence read-only in edit mode; the listeners below switch between them.
	 */
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.ib_doBack_addEfence);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		name = (EditText) findViewById(R.id.et_efenceName_addEfence);
		radius = (EditText) findViewById(R.id.et_efenceRadius_addEffence);
		// Same value as GEO_DEFAULT_RADIUS.
		radius.setText("300");
		radius.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int inputRadius;
				try {
					// Empty or non-numeric text is ignored, so partial input while typing does not
					// touch the circle.
					inputRadius = Integer.parseInt(s.toString());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Only radii from 100 to 100000 redraw the circle, and the camera is fitted to 1.3
				// times the radius; for example, 1000 m frames about 1300 m around the center.
				// Saving still applies verifyInput's own range.
				if (inputRadius >= 100 && inputRadius <= 100000) {
					geoCircle.setRadius(inputRadius);
					showAllInMap(geoCircle.getCenter(), (int) (inputRadius * 1.3), true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		inWarn = (CheckBox) findViewById(R.id.cb_inWarn_fenceTop);
		outWarn = (CheckBox) findViewById(R.id.cb_outWarn_fenceTop);

		doSave = (Button) findViewById(R.id.btn_saveFence);
		doSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verifyInput()) {
					// In edit mode, saving goes ahead only when newGeo, just built by verifyInput,
					// differs from geo according to Geo's equals.
					if (mIsCome4Add || !geo.equals(newGeo)) {
						progressDialog.setMessage(getString(R.string.geo_addingGeo));
						progressDialog.show();
						// Point takes longitude then latitude; passing false makes
						// getOriginalPoint report through HANDLER_ORIGINAL_GET, which then adds or
						// edits.
						getOriginalPoint(false, new Point(Double.valueOf(geoCircle.getCenter().longitude), Double.valueOf(geoCircle.getCenter().latitude)));
					} else {
						Toast.makeText(Geo_Add_Activity_google_new.this, R.string.tip_noChange, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		reset = (Button) findViewById(R.id.btn_resetFence);
		if (!mIsCome4Add) {
			reset.setText(getString(R.string.cancle));
		}
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top bar slides up by the input panel's height over 500 ms; the state change
				// waits for the animation to end.
				Animation animation = new TranslateAnimation(0, 0, 0, -inputGeoInfo.getMeasuredHeight());
				animation.setDuration(500);
				topBar.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// In add mode the fence is discarded and the next map tap places a new
						// one.
						if (mIsCome4Add) {
							inputGeoInfo.setVisibility(View.GONE);
							tip_reChoice.setVisibility(View.VISIBLE);
							map.clear();
							mCanAddNew = true;
						} else {
							// In edit mode the marker and circle return to the calibrated point
							// and stored radius, and the read-only bottom bar comes back.
							LatLng latLng = new LatLng(point.getY(), point.getX());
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

		bottom_geoName = (TextView) findViewById(R.id.tv_name_fenceInfo);
		bottom_geoRadius = (TextView) findViewById(R.id.tv_radius_fenceInfo);
		bottom_geoInWarn = (CheckBox) findViewById(R.id.cb_inWarn_fenceBottom);
		bottom_geoOutWarn = (CheckBox) findViewById(R.id.cb_outWarn_fenceBottom);
		bottom_geoModification = (Button) findViewById(R.id.btn_modity_fenceInfo);
		bottom_geoModification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is nothing to modify until the calibrated fence has been drawn.
				if (geoCenter == null) {
					return;
				}
				mCanModify = true;
				geoCenter.setDraggable(true);
				topBar.setVisibility(View.VISIBLE);
				inputGeoInfo.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.GONE);
				// The slide starts at minus the panel height, so the panel drops into view.
				Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
				inputGeoInfo.setVisibility(View.VISIBLE);
				tip_reChoice.setVisibility(View.GONE);
				animation.setDuration(500);
				topBar.startAnimation(animation);
				// The form is refilled from geo each time, discarding any earlier unsaved edits in
				// the fields.
				radius.setText(geo.getDeviant() + "");
				name.setText(geo.getName());
				inWarn.setChecked(geo.getInWarn() == 1);
				outWarn.setChecked(geo.getOutWarn() == 1);
				showAllInMap(new LatLng(point.getY(), point.getX()), geo.getDeviant(), true);
			}
		});

		// These views are bound after the listeners above are attached; the listeners only read
		// them when clicked, by which point all are set.
		tip_reChoice = (TextView) findViewById(R.id.tv_tip_resetGeo);
		tip_reChoice.setVisibility(View.GONE);
		inputGeoInfo = (LinearLayout) findViewById(R.id.ll_fenceInfo);

		topBar = (RelativeLayout) findViewById(R.id.rl_topBar_addFence);
		bottomBar = (RelativeLayout) findViewById(R.id.rl_bottomBar_addFence);
		bottomBar.setVisibility(View.GONE);
		// Edit mode opens on the read-only summary of the stored fence.
		if (!mIsCome4Add) {
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			bottom_geoName.setText(geo.getName());
			bottom_geoRadius.setText(geo.getDeviant() + "");
			bottom_geoInWarn.setChecked(geo.getInWarn() == 1);
			bottom_geoOutWarn.setChecked(geo.getOutWarn() == 1);
		}
	}

	private void initMap() {
		if (map == null) {
			// The map is fetched only while the field is still null.
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_map_addFence)).getMap();
		}

		// The camera target is the map's current one unless the last watch position stored under
		// WatchMap_Position_latlng parses to a LatLng; it then zooms to level 20 over one second.
		LatLng latLng = StringUtils.parseGMapLatLng((String) application.getOnWatch("WatchMap_Position_latlng"));

		LatLng cameraLatLng = map.getCameraPosition().target;
		if (latLng != null) {
			cameraLatLng = latLng;
		}

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraLatLng, 20), 1000, null);
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
			}

			@Override
			public void onMarkerDrag(Marker marker) {
				// Dragging the marker moves the circle only in add mode or after the modify
				// button; a null circle is skipped.
				if (mIsCome4Add || mCanModify) {
					if (geoCircle != null)
						geoCircle.setCenter(marker.getPosition());
				}
			}
		});
		// With both adapter methods returning null, the map draws its default info window from the
		// marker's title and snippet.
		map.setInfoWindowAdapter(this);

		// Add mode places the default fence right away at the camera target.
		if (mIsCome4Add) {
			addGeoImgOnMap(cameraLatLng, GEO_DEFAULT_RADIUS);
			geoCenter.showInfoWindow();
		}

		final View mapView = getSupportFragmentManager().findFragmentById(R.id.mv_map_addFence).getView();

		// The bounds zoom waits for a layout pass of the map view, and isAutoZoom limits it to the
		// first one.
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if (isAutoZoom && mIsCome4Add) {
						isAutoZoom = false;
						showAllInMap(geoCenter.getPosition(), 300, true);
					}
				}
			});
		}

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// Taps place a fence only after the add-mode reset; addGeoImgOnMap clears
				// mCanAddNew, so a second tap does nothing.
				if (mCanAddNew) {
					addGeoImgOnMap(point, 300);
					Animation animation = new TranslateAnimation(0, 0, -inputGeoInfo.getMeasuredHeight(), 0);
					inputGeoInfo.setVisibility(View.VISIBLE);
					tip_reChoice.setVisibility(View.GONE);
					animation.setDuration(500);
					topBar.startAnimation(animation);
					radius.setText("300");
					name.setText("");
					showAllInMap(point, 300, true);
				}
			}
		});
	}

	/**
	 * Checks the form in order, showing a toast and returning false at the first failure; on
	 * success it copies the values into geo (add) or a new newGeo (edit).
	 */
	private boolean verifyInput() {

		if (radius.getText().length() <= 0) {
			Toast.makeText(this, R.string.geo_inputRadius, Toast.LENGTH_SHORT).show();
			return false;
		}

		try {
			// A parse failure, such as a value past Integer.MAX_VALUE, shows the too-big message.
			geoRadius = Integer.parseInt(radius.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.geo_radiusTooBig, Toast.LENGTH_SHORT).show();
			return false;
		}

		geoName = name.getText().toString();
		if (geoName.equals("")) {
			Toast.makeText(this, R.string.geo_nameNotNull, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Accepted radii are 300 to 100000 meters inclusive; for example, 250 fails here and
		// 100001 fails below.
		if (geoRadius < 300) {
			Toast.makeText(this, R.string.geo_radiusIsBiggerThan300, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (geoRadius > 100000) {
			Toast.makeText(this, R.string.geo_radiusTooBig, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Length is measured by StringUtils.calculateTextLength rather than String.length, with a
		// limit of 50.
		if (StringUtils.calculateTextLength(geoName) > 50) {
			Toast.makeText(this, String.format(getString(R.string.tip_tooMany), getString(R.string.geo_name)), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (geoName.contains(":")) {
			Toast.makeText(this, String.format(getString(R.string.tip_cannotContain), getString(R.string.geo_name), ":"), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (mIsCome4Add) {
			geo.setName(geoName);
			geo.setDeviant(geoRadius);
			geo.setInWarn(inWarn.isChecked() ? 1 : 0);
			geo.setOutWarn(outWarn.isChecked() ? 1 : 0);
			geo.setWristbandId(application.getWristbandId());
		} else {
			newGeo = new Geo();
			newGeo.setName(geoName);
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
			// newGeo takes the displayed center as longitude,latitude; getOriginalPoint later
			// overwrites it with the converted point.
			newGeo.setPoints(geoCircle.getCenter().longitude + "," + geoCircle.getCenter().latitude);
			newGeo.setWristbandId(application.getWristbandId());
		}
		return true;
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
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * Fits the camera to a square area*meter degrees on each side of the center with 100 px
	 * padding, then shifts the center north by half that offset when hasMore is true, or south by
	 * 0.3 of it otherwise. For area 300, bounds span ±0.003 degrees and the shift is +0.0015 or
	 * −0.0009 degrees of latitude.
	 */
	private void showAllInMap(LatLng latLng, int area, boolean hasMore) {
		System.out.println("show all in map");
		LatLngBounds latLngBounds = new LatLngBounds.Builder()
		// 东北方
				.include(new LatLng(latLng.latitude + area * meter, latLng.longitude + area * meter))
				// 西南方
				.include(new LatLng(latLng.latitude - area * meter, latLng.longitude - area * meter)).build();
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
		// The second move keeps the zoom from the bounds fit and only recenters.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude + (hasMore ? area * meter * 0.5 : -area * meter * 0.3), latLng.longitude)));
	}

	/**
	 * Adds a draggable marker anchored at its bottom center and a circle of the given radius in
	 * meters, storing them in geoCenter and geoCircle; earlier ones stay on the map unless
	 * map.clear() ran. Only add mode shows a hint snippet.
	 */
	private void addGeoImgOnMap(LatLng latLng, int radius) {
		if (mIsCome4Add) {
			geoCenter = map.addMarker(new MarkerOptions().position(latLng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_online))
					.title(getString(R.string.geo_changeGeoTitle)).snippet(getString(R.string.geo_changeGeoSnippet))
					.anchor(0.5f, 1));
		} else {
			geoCenter = map.addMarker(new MarkerOptions().position(latLng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_online))
					.title(getString(R.string.geo_changeGeoTitle)).snippet("")
					.anchor(0.5f, 1));
		}
		geoCircle = map.addCircle(new CircleOptions()
				.center(latLng)
				.radius(radius)
				.strokeColor(getResources().getColor(R.color.geo_stroke))
				.fillColor(getResources().getColor(R.color.geo_solid))
				.strokeWidth(5));
		geoCenter.showInfoWindow();
		// Placing a fence ends the tap-to-place state.
		mCanAddNew = false;
	}

	/**
	 * Sends newGeo from a worker thread and posts its code as HANDLER_GEO_EDIT; a null response
	 * posts nothing.
	 */
	private void editGeo() {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.editGeo(newGeo);

				if (response != null) {
					Message msg = new Message();
					Bundle b = new Bundle();

					msg.what = HANDLER_GEO_EDIT;

					b.putInt("code", response.getCode());
					msg.setData(b);

					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Converts a displayed center through SBHttpClient.getOriginal on a worker thread. With
	 * isBeforeAdd, the result only updates the points on geo. Otherwise, the converted point goes
	 * to newGeo in edit mode or geo in add mode, and the code is posted as HANDLER_ORIGINAL_GET.
	 */
	private void getOriginalPoint(final boolean isBeforeAdd, final Point p) {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getOriginal(p, SBProtocol.MAP_GAODE);

				if (response != null) {
					if (isBeforeAdd) {
						if (response.getCode() == SBProtocol.OK) {
							Point result = (Point) response.getResult();

							System.out.println(result + " || " + geo);
							
							geo.setPoints(result.getX() + "," + result.getY());

							isOriginal = true;
						}
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();

						msg.what = HANDLER_ORIGINAL_GET;
						b.putInt("code", response.getCode());

						if (response.getCode() == SBProtocol.OK) {
							Point result = (Point) response.getResult();

							// newGeo is non-null only after verifyInput has run in edit mode.
							if (newGeo == null) {
								geo.setPoints(result.getX() + "," + result.getY());
							} else {
								newGeo.setPoints(result.getX() + "," + result.getY());
							}

							isOriginal = true;
						}

						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	private void getCalibratePoint() {
		new Thread(getCalibrateRunnable()).start();
	}

	/**
	 * Builds a new request each time so the error dialog can rerun it; on OK the calibrated point
	 * replaces both the points on geo and the point field, which cancel uses to restore the
	 * marker.
	 */
	private Runnable getCalibrateRunnable() {
		return new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.getCalibrate(point, SBProtocol.MAP_GAODE);

				if (response != null) {
					Message msg = new Message();
					Bundle b = new Bundle();

					msg.what = HANDLER_CALIBRATION_GET;
					b.putInt("code", response.getCode());

					if (response.getCode() == SBProtocol.OK) {
						Point result = (Point) response.getResult();

						geo.setPoints(result.getX() + "," + result.getY());

						point = result;
					}

					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		};
	}

	/**
	 * Posts geo from a worker thread; the bundle carries toExit as true and, on FAIL, the server
	 * message for SBProtocol.getErrorInfo.
	 */
	private void addGeo(final boolean needToExit) {
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.addGeo(geo);

				if (response != null) {
					Message msg = new Message();
					Bundle b = new Bundle();

					msg.what = HANDLER_GEO_ADD;
					b.putBoolean("toExit", true);
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL) {
						b.putString("msg", response.getMsg());
					}
					msg.setData(b);

					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void finish() {
		if (progressDialog != null)
			progressDialog.dismiss();
		if (hasNoSave) {
			showNoSaveDialog();
		} else {
			super.finish();
		}
	}

	/**
	 * Save either adds directly when the point is already converted, or first converts the circle
	 * center, whose reply then adds; exit closes without saving through super.finish().
	 */
	private void showNoSaveDialog() {
		final Dialog dialog = new Dialog(this, R.style.AwakenDialog);

		dialog.setContentView(R.layout.dialog_geo_nosave);
		Button btn = (Button) dialog.findViewById(R.id.btn_doSave_noSaveDialog);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				progressDialog.setMessage(getString(R.string.geo_addingGeo));
				progressDialog.show();
				if (isOriginal) {
					addGeo(true);
				} else {
					getOriginalPoint(false, new Point(Double.valueOf(geoCircle.getCenter().longitude), Double.valueOf(geoCircle.getCenter().latitude)));
				}
			}
		});
		btn = (Button) dialog.findViewById(R.id.btn_doExit_noSaveDialog);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Geo_Add_Activity_google_new.super.finish();
			}
		});

		dialog.show();
	}

	/**
	 * Empty LocationSource methods; this activity supplies no location updates.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener arg0) {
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
