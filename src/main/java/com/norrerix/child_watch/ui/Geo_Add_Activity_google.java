/*
 * Lets the user place a geofence for the current watch on a Google map and save it to the server.
 * A map tap opens a dialog for the name, radius and in/out warnings. Once these pass validation,
 * the fence is stored in the shared geo object, drawn as a marker and circle, and a background
 * lookup of the matching original coordinates starts. Saving happens from the title button or from
 * the unsaved-changes dialog on exit, and it fetches the original coordinates first when they are
 * not yet in hand. Worker threads report back through the handler: message 2 ends a coordinate
 * lookup and message 1 ends an add.
 */
package com.norrerix.child_watch.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * Google地图的电子围栏添加页面
 * 
 */
@SuppressWarnings("deprecation")
public class Geo_Add_Activity_google extends FragmentActivity implements LocationSource {
	private GoogleMap map;
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private Handler handler;
	private ImageButton btnBack;
	private LinearLayout showResult;
	private Button doAddGeo, doAddGeoinTitle, doSetGeo;
	private CheckBox showInWarn, ShowOutWarn;
	private TextView showName, showRadius;
	/**
	 * Fence being edited. A null wristband id means there is nothing to save, which the title
	 * button checks.
	 */
	private Geo geo = new Geo();
	private Dialog dialog;
	private EditText name, radius;
	private String geoName;
	private int geoRadius;
	private Point point;
	/**
	 * True once geo holds the original coordinates returned by the server rather than the tapped
	 * map point.
	 */
	private boolean isOriginal = false;
	private Circle geoCircle;
	private Marker geoCenter;
	/**
	 * Per-meter offset in degrees used to frame the camera. A 300 m radius gives 300 × 0.00001 =
	 * 0.003, which is added to and subtracted from both latitude and longitude.
	 */
	private double meter = 0.00001;
	/**
	 * Set when a fence is confirmed and cleared after a successful add. While it is set, leaving
	 * the screen shows the unsaved-changes dialog.
	 */
	private boolean hasNoSave = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo_add_google);

		application = SBApplication.getInstance();
		AppManager.getAppManager().addActivity(this);
		// 当找不到手表相关信息的时候，不能再对其进行操作，因为此时没有手表数据
		if (application.watchs.get(application.getWristbandId()) == null) {
			// Returning here skips creating the progress dialog, handler, views and map, which is
			// why finish checks the progress dialog for null.
			return;
		}

		progressDialog = new CustomProgressDialog(this);
		handler = createHandler();
		initView();
		initMap();
	}

	private Handler createHandler() {
		return new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int code = b.getInt("code");
				switch (msg.what) {
				case 1: {
					progressDialog.dismiss();

					// A successful add resets the screen: the map and result panel are cleared and
					// both flags drop, so finishing no longer prompts.
					if (code == SBProtocol.OK) {// 添加成功
						showResult.setVisibility(View.GONE);
						// With no wristband id, the title button refuses to save again until a new
						// fence is confirmed.
						geo.setWristbandId(null);
						map.clear();
						Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_addSuc, Toast.LENGTH_SHORT).show();
						isOriginal = false;
						hasNoSave=false;
						
						// Uses the base finish so the override's unsaved check is bypassed.
						if (b.getBoolean("toExit")) {
							Geo_Add_Activity_google.super.finish();
						}
					} else if (code == SBProtocol.FAIL) {
						Toast.makeText(Geo_Add_Activity_google.this,SBProtocol.getErrorInfo(b.getString("msg"), Geo_Add_Activity_google.this.getResources()), Toast.LENGTH_SHORT).show();
					} else if (code == SBProtocol.CON_FAIL) {
						Toast.makeText(Geo_Add_Activity_google.this,R.string.connectFail, Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case 2: {// 请求原始坐标成功之后，再添加电子围栏
					if (code == SBProtocol.OK) {// 获取到原始坐标
						// After a lookup, the add is sent with exit requested, so a save that
						// needed the lookup closes the screen on success.
						addGeo(true);
					} else if (code == SBProtocol.FAIL) {// 通讯正常，请求失败
						progressDialog.dismiss();
						Toast.makeText(Geo_Add_Activity_google.this,SBProtocol.getErrorInfo(b.getString("msg"), Geo_Add_Activity_google.this.getResources()), Toast.LENGTH_SHORT).show();
					} else {// 通讯失败
						progressDialog.dismiss();
						Toast.makeText(Geo_Add_Activity_google.this,R.string.geo_addFail, Toast.LENGTH_SHORT).show();
					}
				}
					break;
				}
			};
		};
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		doAddGeoinTitle = (Button) findViewById(R.id.btn_addGeoAdd_title_addGeo);
		// 添加电子围栏
		doAddGeoinTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog shown here is dismissed by the handler when the add result
				// or a failed lookup arrives.
				if (geo.getWristbandId() != null) {
					progressDialog.setMessage(getString(R.string.geo_addingGeo));
					progressDialog.show();
					if (isOriginal) {// 已经获取到原始坐标，直接添加电子围栏
						addGeo(false);
					} else {// 还未获取到原始坐标，先获取原始坐标，再添加电子围栏
						getOriginalPoint(false);
					}
				} else {
					Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_noData, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnBack = (ImageButton) findViewById(R.id.acre_ibutton_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		showResult = (LinearLayout) findViewById(R.id.rl_addGeoInfo_addGeo);
		showName = (TextView) findViewById(R.id.tv_addGeoName_addGeo);
		showRadius = (TextView) findViewById(R.id.tv_addGeoRadius_addGeo);
		showInWarn = (CheckBox) findViewById(R.id.cb_addGeoInWarn_addGeo);
		ShowOutWarn = (CheckBox) findViewById(R.id.cb_addGeoOutWarn_addGeo);

		// 设置电子围栏名称和半径
		doSetGeo = (Button) findViewById(R.id.btn_addGeoSet_addGeo);
		doSetGeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.show();
			}
		});

		doAddGeo = (Button) findViewById(R.id.btn_addGeoAdd_addGeo);

		doSetGeo.setVisibility(View.GONE);
		doAddGeo.setVisibility(View.GONE);
		showResult.setVisibility(View.GONE);
	}

	private void initMap() {
		if (map == null) {
			// The map is fetched once from the layout's fragment and then reused.
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_showAddGeo_AddGeo)).getMap();
		}

		// Starts the camera on the watch's last known position, if there is one, at zoom 20 over
		// one second.
		Position p = (Position) application.watchs.get(application.getWristbandId()).get("position");
		if (p != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p.getClatitude(), p.getClongitude()), 20), 1000, null);
		}

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(final LatLng point) {
				// A new tap invalidates any original coordinates already fetched for a previous
				// spot.
				isOriginal = false;
				// A fresh dialog is built for each tap, and its confirm handler captures the
				// tapped LatLng.
				dialog = new Dialog(Geo_Add_Activity_google.this, R.style.AwakenDialog);
				dialog.setContentView(R.layout.dialog_geo_add);
				name = (EditText) dialog.findViewById(R.id.et_geoName_addGeoDialog);
				radius = (EditText) dialog.findViewById(R.id.et_geoRadius_addGeoDialog);

				ImageView doComfirm = (ImageView) dialog.findViewById(R.id.iv_doComfirm_addGeoDialog);
				doComfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A non-numeric radius stops here with a toast and leaves the dialog
							// open.
							geoRadius = Integer.parseInt(radius.getText().toString());
						} catch (NumberFormatException e) {
							e.printStackTrace();
							Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_radiusFail, Toast.LENGTH_SHORT).show();
							return;
						}
						geoName = name.getText().toString();
						// Checks run in order, and the first failure shows its toast. The name
						// must be non-empty, the radius must lie between 300 and 100000 inclusive,
						// and the name must be at most 50 by the text length helper and contain no
						// colon. For example, a radius of 250 is rejected as too small, while 300
						// is accepted.
						if (geoName.equals("")) {
							Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_nameNotNull, Toast.LENGTH_SHORT).show();
						} else if (geoRadius < 300) {
							Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_radiusIsBiggerThan300, Toast.LENGTH_SHORT).show();
						} else if(geoRadius>100000) {// 设置半径在100公里内才有效
							Toast.makeText(Geo_Add_Activity_google.this, R.string.geo_radiusTooBig, Toast.LENGTH_SHORT).show();
						} else if (StringUtils.calculateTextLength(geoName) > 50) {
							Toast.makeText(Geo_Add_Activity_google.this, String.format(getString(R.string.tip_tooMany), getString(R.string.geo_name)), Toast.LENGTH_SHORT).show();
						} else if (geoName.contains(":")) {
							Toast.makeText(Geo_Add_Activity_google.this, String.format(getString(R.string.tip_cannotContain), getString(R.string.geo_name),":"), Toast.LENGTH_SHORT).show();
						} else {
							geo.setName(geoName);
							geo.setDeviant(geoRadius);
							CheckBox inWarn = (CheckBox) dialog.findViewById(R.id.cb_inWarn_addGeoDialog);
							if (inWarn.isChecked()) {
								geo.setInWarn(1);
							} else {
								geo.setInWarn(0);
							}

							CheckBox outWarn = (CheckBox) dialog.findViewById(R.id.cb_outWarn_addGeodialog);
							if (outWarn.isChecked()) {
								geo.setOutWarn(1);
							} else {
								geo.setOutWarn(0);
							}
							// Each confirm creates a new Point object, which the prefetch result
							// compares by reference to detect a newer tap.
							Geo_Add_Activity_google.this.point = new Point(point.longitude, point.latitude);
							// Points are stored as longitude then latitude, which the drawing code
							// relies on when splitting.
							geo.setPoints(point.longitude + "," + point.latitude);
							geo.setWristbandId(application.getWristbandId());
							map.clear();
							addGeoImgOnMap();
							// Starts a background lookup of original coordinates so a later save
							// can skip it. The dialog closes without waiting for the result.
							getOriginalPoint(true);
							dialog.dismiss();
							hasNoSave=true;
						}
					}
				});

				ImageView doCancle = (ImageView) dialog.findViewById(R.id.iv_doCancle_addGeoDialog);
				doCancle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

				dialog.show();

			}
		});

		map.setLocationSource(this);
		map.setMyLocationEnabled(true);

	}

	/**
	 * 根据电子围栏信息添加电子围栏图像覆盖物
	 */
	private void addGeoImgOnMap() {
		// Index 0 is longitude and index 1 is latitude, matching how points are written.
		String[] point = geo.getPoints().split(",");
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0])), 15));
		if (geo.getDeviant() > 0) {
			LatLngBounds bounds = null;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Builds a box extending radius × meter degrees each way from the center, so 1000 m
			// gives ±0.01. The camera is then fitted to it with 40 px padding, replacing the
			// animation started just above.
			builder.include(new LatLng(Double.parseDouble(point[1]) + geo.getDeviant() * meter, Double.parseDouble(point[0]) + geo.getDeviant() * meter));
			builder.include(new LatLng(Double.parseDouble(point[1]) - geo.getDeviant() * meter, Double.parseDouble(point[0]) - geo.getDeviant() * meter));
			bounds = builder.build();
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0])), 15));
		}

		// The marker is anchored at its bottom center so its tip sits on the fence center. The
		// circle radius is given in meters.
		geoCenter = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0])))
				.draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_offline)).title("")
				.anchor(0.5f, 1));
		geoCircle = map.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0])))
				.radius(geo.getDeviant()).strokeColor(getResources().getColor(R.color.geo_stroke))
				.fillColor(getResources().getColor(R.color.geo_solid)).strokeWidth(5));

		showResult.setVisibility(View.VISIBLE);
		showName.setText(getString(R.string.tf_name) + " ：" + geo.getName());
		showRadius.setText(getString(R.string.geo_radius) + " ：" + geo.getDeviant() + " " + getString(R.string.geo_meter));
		System.out.println(geo.getInWarn() + "=" + geo.getOutWarn());
		if (geo.getInWarn() == 0) {
			showInWarn.setChecked(false);
		} else {
			showInWarn.setChecked(true);
		}
		if (geo.getOutWarn() == 0) {
			ShowOutWarn.setChecked(false);
		} else {
			ShowOutWarn.setChecked(true);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener arg0) {

	}

	@Override
	public void deactivate() {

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

	@Override
	public void finish() {
		// Dismisses any showing progress dialog first; it may be null when onCreate returned
		// early.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// The back button and every other caller of finish route here, so an unsaved fence prompts
		// instead of closing.
		if (hasNoSave) {
			showNoSaveDialog();
		} else {
			super.finish();
		}
	}

	/**
	 * 获取原始坐标
	 */
	private void getOriginalPoint(final boolean isBeforeAdd) {
		// Remembers which point this lookup was started for.
		final Point requested = point;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getOriginal(point, SBProtocol.MAP_GAODE);
				if (response != null) {
					// In prefetch mode, a success is applied quietly on the main thread and
					// failures are ignored. Otherwise the outcome is sent as message 2 so the
					// handler can either continue to the add or report the failure.
					if(isBeforeAdd){
						if (response.getCode() == SBProtocol.OK) {
							final Point p = (Point) response.getResult();
							System.out.println(p+" || "+geo);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Applied only if no newer spot was confirmed meanwhile.
									if (requested == point) {
										geo.setPoints(p.getX()+","+p.getY());
										isOriginal = true;
									}
								}
							});
						}
					}else{
						Message message = new Message();
						Bundle bundle = new Bundle();
						message.what = 2;
						bundle.putInt("code", response.getCode());
						if (response.getCode() == SBProtocol.OK) {
							Point p = (Point) response.getResult();
							// Geo is updated here before the message is sent, so the add triggered
							// by message 2 uses the original coordinates.
							geo.setPoints(p.getX()+","+p.getY());
							isOriginal = true;
						}
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	/**
	 * 添加电子围栏到服务器
	 * 
	 * @param needToExit
	 *            是否完成之后直接退出
	 */
	private void addGeo(final boolean needToExit) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the fence as it stands. The result comes back as message 1 together with
				// the exit flag, and the server message is included only on FAIL.
				SResponse response = SBHttpClient.addGeo(geo);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 1;
					bundle.putBoolean("toExit", needToExit);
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
	 * 未保存的警告框
	 */
	private void showNoSaveDialog(){
		// Offers saving or leaving. Saving sends the fence as the title button does, but both of
		// its branches end in an add that exits on success.
		final Dialog noSaveDialog = new Dialog(this, R.style.AwakenDialog);
		noSaveDialog.setContentView(R.layout.dialog_geo_nosave);
		
		Button doSave=(Button) noSaveDialog.findViewById(R.id.btn_doSave_noSaveDialog);
		doSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noSaveDialog.dismiss();

				progressDialog.setMessage(getString(R.string.geo_addingGeo));
				progressDialog.show();
				if (isOriginal) {// 已经获取到原始坐标，直接添加电子围栏
					addGeo(true);
				} else {// 还未获取到原始坐标，先获取原始坐标，再添加电子围栏
					getOriginalPoint(false);
				}
			}
		});
		Button doExit=(Button) noSaveDialog.findViewById(R.id.btn_doExit_noSaveDialog);
		doExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noSaveDialog.dismiss();
				// Leaving without saving calls the base finish so this dialog does not reopen.
				Geo_Add_Activity_google.super.finish();
			}
		});
		noSaveDialog.show();
	}
}
