/*
 * Shows one recorded watch position on a Baidu map: the Position from the launching Intent becomes
 * a child marker with a zero-radius circle, and the camera zooms in on it. No info window is shown
 * at first; only when the worker-thread address lookup returns does the main-thread Handler build
 * one through initInfoWindow with the address text and open it above the marker. setView fills the
 * locating-method and battery icons from the Position as the AMap screen does.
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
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
 * Baidu info windows are built as InfoWindow objects and shown explicitly from the handler, so no
 * adapter interface is implemented.
 */
public class HistoryMapActivity_Baidu extends BaseActivity {
	private MapView mapView;
	private BaiduMap aMap;
	private Position pos;
	private SBApplication application;
	private final int HANDLE_ADDRESS = 0;
	private Marker childMarker = null;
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
		setContentView(R.layout.activity_history_map_baidu);
		Intent data = getIntent();
		// Position comes under "data" in the "positions" bundle extra; "isonline" defaults to
		// false, selecting the offline icon.
		pos = (Position) data.getBundleExtra("positions").getSerializable(
				"data");
		alarmContent = data.getStringExtra("alertContent");
		alarmTime = data.getStringExtra("alertTime");
		isOnline = data.getBooleanExtra("isonline", false);
		mapView = (MapView) findViewById(R.id.history_map);
		aMap = mapView.getMap();
		application = SBApplication.getInstance();
		// Built on the main thread so handleMessage can create and show views; childMarker is set
		// by then because initMarker runs before the lookup thread starts.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_ADDRESS:
					Bundle bundle = msg.getData();
					String add = bundle.getString("desc");
					String content;
					// Success appends the alert content below the address; failure shows only the
					// failure text.
					if (bundle.getInt("code") == SBProtocol.OK) {
						content = add + "\n" + alarmContent;
					} else {
						content = add;
					}
					// Anchored at the marker with a y offset of -220, placing the window above the
					// marker's point.
					InfoWindow info = new InfoWindow(initInfoWindow(content),childMarker.getPosition(),-220);
					aMap.showInfoWindow(info);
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
			// Only the first call adds the marker and sets its icon, 1 when online, otherwise 2;
			// with a marker already present only the circle is updated.
			if (childMarker == null) {
				addMarkersToMap(latLng);
				if (isOnline)
					childMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(getChildIcon(1)));
				else
					childMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(getChildIcon(2)));
			}
		}
	}

	/**
	 * pointType 0 to 3 picks the alarm, GPS, LBS or Wi-Fi icon; other values leave the default
	 * image.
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

		// Comma-separated key=value pairs; items without '=' are skipped, a repeated key keeps its
		// last value.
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
			// The piece at index 3 of strGGP split into single characters is the battery digit,
			// e.g. 2 shows electric_quantity_1_2.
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
		if (circle != null) {
			circle.setCenter(latLng);
			circle.setRadius(radius);
		} else {
			// addOverlay returns a general overlay, cast to Circle because CircleOptions was
			// passed; the stroke is 2 wide.
			circle = (Circle) aMap
					.addOverlay(new CircleOptions()
							.center(latLng)
							.radius(radius)
							.stroke(new Stroke(
									2,
									getResources().getColor(
											R.color.geo_stroke)))
							.fillColor(
									getResources().getColor(R.color.geo_temp)));
			// Only the zoom is set here, so the centre comes from the later update in
			// addMarkersToMap.
			MapStatus ms = new MapStatus.Builder().zoom(
					getZoomLevelByDistance(radius)).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
			aMap.animateMapStatus(u);
		}
	}

	private int getZoomLevelByDistance(int radius) {
		int zoomLevel;
		// Same radius bands as the AMap screen but one zoom level closer: 0 gives 18, 1000 gives
		// 16, 5000 gives 14.
		if (radius < 300)
			zoomLevel = 18;
		else if (radius < 600)
			zoomLevel = 17;
		else if (radius < 1200)
			zoomLevel = 16;
		else if (radius < 2400)
			zoomLevel = 15;
		else
			zoomLevel = 14;
		return zoomLevel;
	}


	/**
	 * Inflates a new view on each call and repoints the tip fields at it, then fills the icons
	 * through setView.
	 */
	private View initInfoWindow(String content) {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.popwindown_user_info, null);

		tipPower = (ImageView) infoWindow
				.findViewById(R.id.iv_displayElectricQuantity_mapTip);

		String timeTemp = "";
		// A missing alert time shows as empty text.
		if (alarmTime != null) {
			timeTemp = alarmTime;

		}
		tipTime = (TextView) infoWindow.findViewById(R.id.tv_time_info);
		tipTime.setText(timeTemp);

		tipType = (ImageView) infoWindow.findViewById(R.id.iv_type_info);

		String temp = getString(R.string.loading);
		// Null or empty content shows the loading string.
		if (content != null && content.length() != 0) {
			temp = content;
		}
		tipDesc = (TextView) infoWindow.findViewById(R.id.tv_address_maptip);
		tipDesc.setText(temp);

		setView();
		return infoWindow;
	}

	private void addMarkersToMap(LatLng l) {
		Log.d("add marker", "child");// 测试
		childMarker = (Marker) (aMap.addOverlay(new MarkerOptions()
				.position(l)
				.icon(BitmapDescriptorFactory.fromBitmap(getChildIcon(2)))
				.title("child").anchor(0.5f, 1.0f)));
		// Centres on the new marker at zoom 19, following the zoom-only update issued just before
		// by addGeoImgOnMap.
		MapStatus ms = new MapStatus.Builder().target(l).zoom(19).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		aMap.animateMapStatus(u);
	}

	/**
	 * 获取自定义图标logo
	 * 
	 * @param i
	 *            1 为在线图标，其他为离线图标
	 * @return 缩放后的图标
	 */
	private Bitmap getChildIcon(int i) {
		// 51 x 75 density-independent pixels; at density 3.0 that is 153 x 225 pixels.
		int newWidth = (int) (51 * (this.getResources().getDisplayMetrics().density));
		int newHeight = (int) (75 * (this.getResources().getDisplayMetrics().density));
		// 设置想要的大小
		Matrix m = new Matrix();
		// 自定义图片空间
		Bitmap logo = null;
		// A stored icon for the current wristband and state is tried first; if it is missing or
		// fails to decode, the bundled online or offline drawable is used.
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
				// A null response sends no message, so no info window is ever shown.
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
	protected void onDestroy() {
		super.onDestroy();
		// Releases the map view together with the activity.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

}
