/*
 * Shows one recorded watch position on an AMap map: the Position passed in the launching Intent
 * becomes a child marker with a zero-radius circle, and a custom info window shows the locating
 * method, battery level, alert time and an address. The address is fetched on a worker thread and
 * handed back through a main-thread Handler, which writes it into the info window's description
 * view. initInfoWindow re-creates the info window views on every getInfoWindow call and copies the
 * previous texts across, so text set earlier survives each redraw.
 */
package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements AMap.InfoWindowAdapter so the marker's info window is this activity's own inflated
 * layout.
 */
public class HistoryMapActivity extends BaseActivity implements
		AMap.InfoWindowAdapter {
	private MapView mapView;
	private AMap aMap;
	private Position pos;
	private SBApplication application;
	/**
	 * Value of Message.what for the address result posted by getLocationDescription.
	 */
	private final int HANDLE_ADDRESS = 0;
	private Marker childMarker = null;
	/**
	 * Chosen from the circle radius in addGeoImgOnMap and read later by its delayed camera move.
	 */
	int zoomLevel;
	private TextView tipDesc;
	private ImageView tipType;
	private ImageView tipPower;
	private TextView tipTime;
	private Handler handler;
	private Circle circle;
	private String alarmContent;
	private String alarmTime;
	private boolean isOnline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_map);
		Intent data = getIntent();
		// The Position arrives serialized under key "data" inside the "positions" bundle extra;
		// "isonline" defaults to false, which selects the offline icon.
		pos = (Position) data.getBundleExtra("positions").getSerializable(
				"data");
		alarmContent = data.getStringExtra("alertContent");
		alarmTime = data.getStringExtra("alertTime");
		isOnline = data.getBooleanExtra("isonline", false);
		mapView = (MapView) findViewById(R.id.history_map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		application = SBApplication.getInstance();
		aMap.setInfoWindowAdapter(this);
		// Must run before initMarker, because it creates tipTime, tipDesc and the icon views that
		// initMarker writes to.
		initInfoWindow();
		// Created on the main thread, so handleMessage may touch views; it also runs the delayed
		// camera move from addGeoImgOnMap, which is why it is built before initMarker.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_ADDRESS:
					Bundle bundle = msg.getData();
					String add = bundle.getString("desc");
					// Only a successful lookup gets the alert content appended on a new line; a
					// failure shows just the failure text that getLocationDescription put in
					// "desc".
					if (bundle.getInt("code") == SBProtocol.OK) {
						tipDesc.setText(add + "\n" + alarmContent);
					} else {
						tipDesc.setText(add);
					}
					break;
				}
			}
		};

		initMarker();
		if (pos != null)
			getLocationDescription(pos.getLongitude(), pos.getLatitude());

	}

	/**
	 * 设置地图上的标示
	 */
	private void initMarker() {
		LatLng latLng = new LatLng(pos.getClatitude(), pos.getClongitude());
		LatLng pre = null;
		if (childMarker != null && childMarker.getPosition() != null)
			pre = childMarker.getPosition();
		if (latLng != null) {
			addGeoImgOnMap(0, latLng);
			// First call: create the marker, jump the camera there (pre is null), use icon 1 when
			// online or 2 otherwise, fill the time and open the info window, which calls
			// getInfoWindow.
			if (childMarker == null) {
				addMarkersToMap(latLng);
				moveMap(pre, latLng);
				if (isOnline)
					childMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(getChildIcon(1)));
				else
					childMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(getChildIcon(2)));
				tipTime.setText("" + alarmTime);
				childMarker.showInfoWindow();
			} else {
				// Later calls only move the marker; moveMap animates when the old point is not too
				// far away.
				childMarker.setPosition(latLng);
				moveMap(pre, latLng);
			}
		}
	}

	/**
	 * pointType 0 to 3 picks the alarm, GPS, LBS or Wi-Fi icon; any other value leaves the
	 * layout's default image.
	 */
	private void setView() {
		String singal = pos.getSignal();
		int pointType = pos.getPointType();
		if (pointType == 0) {
			tipType.setImageResource(R.drawable.alarm_white);
		} else if (pointType == 1) {
			tipType.setImageResource(R.drawable.ic_marker_gps);
		} else if (pointType == 2) {
			tipType.setImageResource(R.drawable.ic_marker_lbs);
		} else if (pointType == 3) {
			tipType.setImageResource(R.drawable.ic_marker_wifi);
		}

		// The signal text is comma-separated key=value pairs; items without '=' are skipped and a
		// repeated key keeps its last value.
		String[] signal = singal.split(",");
		Map<String, String> map = new HashMap<String, String>();
		for (String s : signal) {
			if (s.contains("=")) {
				String[] temp = s.split("=");
				map.put(temp[0], temp[1]);
			}
		}
		String strGGP = map.get("strGGP");
		if (!StringUtils.isEmpty(strGGP)) {
			// split("") breaks strGGP into one-character pieces and the piece at index 3 is parsed
			// as a battery digit; for example 5 shows electric_quantity_3_4 and 9 shows
			// electric_quantity_7_8.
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
	}

	/**
	 * 绘制范围图像
	 */
	private void addGeoImgOnMap(int radius, final LatLng latLng) {
		// An existing circle is only recentered and resized; the zoom choice and camera move
		// happen on the first call only.
		if (circle != null) {
			circle.setCenter(latLng);
			circle.setRadius(radius);
		} else {
			circle = aMap.addCircle(new CircleOptions()
					.center(latLng)
					.radius(radius)
					.strokeColor(getResources().getColor(R.color.geo_stroke))
					.fillColor(getResources().getColor(R.color.geo_temp))
					.strokeWidth(2));
			// Smaller radius in metres means a closer zoom: 0 or 250 gives 17, 500 gives 16, 3000
			// gives 13.
			if (radius < 300) {
				zoomLevel = 17;
			} else if (radius < 600) {
				zoomLevel = 16;
			} else if (radius < 1200) {
				zoomLevel = 15;
			} else if (radius < 2400) {
				zoomLevel = 14;
			} else {
				zoomLevel = 13;
			}
			// Delayed 500 ms, so it runs after the immediate camera update moveMap makes in
			// initMarker and sets the final zoom.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CameraUpdate u = CameraUpdateFactory.newLatLngZoom(latLng,
							zoomLevel);
					aMap.moveCamera(u);
				}
			}, 500);
		}
	}

	/**
	 * 移动地图
	 */
	private void moveMap(LatLng pre, LatLng l) {
		// StringUtils.isTooFar decides between a one-second animated pan and an instant jump; both
		// keep the current zoom.
		if (pre != null && !StringUtils.isTooFar(pre, l)) {
			CameraUpdate u = CameraUpdateFactory.newLatLngZoom(l, aMap
					.getCameraPosition().zoom);
			aMap.animateCamera(u, 1000, null);
		} else {
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(l, aMap
							.getCameraPosition().zoom, 0, 0)));
		}
	}

	/**
	 * Inflates a fresh view on every call and points the tip fields at it; the first call shows an
	 * empty time and the loading string.
	 */
	private View initInfoWindow() {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.popwindown_user_info, null);

		tipPower = (ImageView) infoWindow
				.findViewById(R.id.iv_displayElectricQuantity_mapTip);

		String timeTemp = "";
		if (tipTime != null) {
			timeTemp = tipTime.getText().toString();

		}
		tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_info);
		tipTime.setText(timeTemp);

		tipType = (ImageView) infoWindow.findViewById(R.id.iv_type_info);

		String temp = getString(R.string.loading);
		if (tipDesc != null) {
			temp = tipDesc.getText().toString();
		}
		tipDesc = (TextView) infoWindow.findViewById(R.id.tv_address_maptip);
		tipDesc.setText(temp);

		// Must run after the fields point at the new views, since it writes the icons into them.
		setView();
		return infoWindow;
	}

	private void addMarkersToMap(LatLng l) {
		Log.d("add marker", "child");// 测试
		// Anchor (0.5, 1.0) puts the icon's bottom centre on the position; icon 2 stays until
		// initMarker sets the final one.
		childMarker = aMap.addMarker(new MarkerOptions()
				.position(l)
				.icon(BitmapDescriptorFactory.fromBitmap(getChildIcon(2)))
				.title("child").anchor(0.5f, 1.0f));
	}

	/**
	 * 获取自定义图标logo
	 * 
	 * @param i
	 *            1 为在线图标，其他为离线图标
	 * @return 缩放后的图标
	 */
	private Bitmap getChildIcon(int i) {
		// Target is 51 x 75 density-independent pixels; at density 2.0 that is 102 x 150 pixels.
		int newWidth = (int) (51 * (this.getResources().getDisplayMetrics().density));
		int newHeight = (int) (75 * (this.getResources().getDisplayMetrics().density));
		// 设置想要的大小
		Matrix m = new Matrix();
		// 自定义图片空间
		Bitmap logo = null;
		// A stored icon for the current wristband and state is preferred; if the file is missing
		// or fails to decode, the bundled online or offline drawable is used.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w"
				+ application.getWristbandId() + "_" + i + ".jpg";
		if (new File(iconPath).exists()) {
			logo = BitmapFactory.decodeFile(iconPath);
		}
		if (logo == null) {
			if (i == 1) {
				logo = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_online);
			} else {
				logo = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_offline);
			}
		}
		int width = logo.getWidth();
		int height = logo.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		m.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(logo, 0, 0, width, height, m, true);
	}

	/**
	 * function: 获取地址
	 */
	private void getLocationDescription(final double lon, final double lat) {
		Thread t2 = new Thread(new Runnable() {
			@Override
			public void run() {
				final SResponse response = SBHttpClient.getLocationdescription(
						lon, lat);
				// A null response sends no message, so the description keeps the loading text.
				if (response != null) {
					Message message = handler.obtainMessage();
					message.what = HANDLE_ADDRESS;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						bundle.putString("desc", (String) response.getResult());
					} else {
						String result = getString(R.string.tip_getAddressFail);
						bundle.putString("desc", result);
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		});
		t2.start();
	}

	/**
	 * 后退事件
	 */
	public void headerBack(View view) {
		onBackPressed();
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// Each time AMap shows the window the view is rebuilt; getInfoContents returning null is
		// unused because this view is the whole window.
		return initInfoWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

}
