/*
 * Shows a map with two markers, one for the watch's position with the time from curTime and one
 * for the guardian's own position, then centres the camera on the watch at the current zoom.
 * onCreate passes the saved state to the MapView, fetches the map once, reads names, positions and
 * ids from the intent extras and then adds the markers. Marker icons load from files under
 * SBProtocol.TBIT_FILE_ICON or fall back to built-in drawables. The other lifecycle methods only
 * pass each call on to the MapView.
 */
package com.norrerix.child_watch.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.MarkerOptions;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.TbitUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TogetherModeActivity extends Activity {
	
	private MapView mapView;
	private AMap aMap;
	private String wristbandName;
	private String myLocation;
	private String watchLocation;
	private String disconnectTime;
	private String watchId;
	private String guardianId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_togethermode);
		
		mapView = (MapView) findViewById(R.id.mv_map_togetherMode);
		// The saved state is passed to the MapView before init fetches the map from it.
		mapView.onCreate(savedInstanceState);
		init();
		wristbandName = getIntent().getExtras().getString("wristbandName");
		myLocation = getIntent().getExtras().getString("myPosition");
		watchLocation = getIntent().getExtras().getString("watchPosition");
		// getLong yields 0 when curTime is absent; the value is shown in the watch marker's
		// snippet as local date and time.
		Long time = getIntent().getExtras().getLong("curTime");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		disconnectTime = sdf.format(new Date(time)).toString();
		watchId = getIntent().getExtras().getString("watchId");
		guardianId = getIntent().getExtras().getString("guardianId");
		addChildLocation();
		addGuardianIcon();
		// Keeps the current zoom and sets tilt and bearing to 0.
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(StringUtils.parseLatLng(watchLocation), aMap.getCameraPosition().zoom, 0, 0)));
	}

	private void addChildLocation() {
		aMap.addMarker(new MarkerOptions().position(StringUtils.parseLatLng(watchLocation)).icon(BitmapDescriptorFactory.fromBitmap(getChildIcon()))
						.title(wristbandName).snippet(disconnectTime).anchor(0.5f, 1));
		
	}
	
	private void addGuardianIcon(){
		// The second anchor call replaces the first, so the icon's bottom centre sits on the
		// position.
		aMap.addMarker(new MarkerOptions().position(StringUtils.parseLatLng(myLocation)).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(getGuardianIcon())).title(getString(R.string.myLocation)).anchor(0.5f, 1));
	}
	
	private Bitmap getChildIcon(){
		// The target size is 51 by 75 dp converted to pixels; at density 2.0 that is 102 by 150,
		// and a 204 by 300 source gets a scale of 0.5 on both axes.
		int width = (int)(51 * this.getResources().getDisplayMetrics().density);
		int height = (int)(75 * this.getResources().getDisplayMetrics().density);
		Matrix m = new Matrix();
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w" + watchId + "_" + 1 + ".jpg";
		Bitmap b = null;
		// decodeFile can still return null for a file it cannot decode, so the null check below
		// also covers that case and falls back to the drawable.
		if(new File(iconPath).exists()){
			b = BitmapFactory.decodeFile(iconPath);
		}
		if(b == null)
			b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_online);
		int width2 = b.getWidth();
		int height2 = b.getHeight();
		float scaleWidth = ((float)width / width2);
		float scaleHeight = ((float)height / height2);
		m.postScale(scaleWidth, scaleHeight);
		
		// Scales the whole source with filtering to exactly the target size, stretching it if the
		// aspect ratios differ.
		return Bitmap.createBitmap(b, 0, 0, width2, height2, m, true);
	}
	
	private Bitmap getGuardianIcon(){
		// Only a width is computed; TbitUtil.createCircleBitmap receives it as the icon size.
		int width = (int)(51 * this.getResources().getDisplayMetrics().density);
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g" + 
						guardianId + ".jpg";
		Bitmap b = null;
		if(new File(iconPath).exists()){
			Log.d("map activity", "icon on sdCard");
			b = BitmapFactory.decodeFile(iconPath);
		}
		if(b == null){
			Log.d("map activity", "default icon");
			b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_guardian);
		}
		
		
		return TbitUtil.createCircleBitmap(b, width);
	}
	
	private void init() {
		// The map is fetched from the MapView only once.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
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
    }

}
