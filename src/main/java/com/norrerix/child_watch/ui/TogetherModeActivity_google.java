/*
 * Reads the watch's name, two position strings, a time and two ids from the launching intent, then
 * draws two markers and moves the camera to the watch. Each position string goes through
 * StringUtils.parseGMapLatLng every time it is used. A marker's bitmap comes from a cached photo
 * under SBProtocol.TBIT_FILE_ICON when that file exists and decodes, and from a bundled drawable
 * otherwise. The watch icon is stretched to a fixed dp size, and the guardian icon is cut to a
 * circle by TbitUtil.
 */
package com.norrerix.child_watch.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.TbitUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows on a Google map the watch's position, with its name and the formatted curTime, and the
 * guardian's own position. Opened from MapActivity_google's together-mode notification, which
 * passes watchId and guardianId as ints.
 */
public class TogetherModeActivity_google extends FragmentActivity {

	/**
	 * Taken from the layout's map fragment in onCreate; every marker and camera call goes through
	 * it.
	 */
	private GoogleMap gMap;
	private String wristbandName;
	private String myLocation;
	private String watchLocation;
	/**
	 * curTime formatted as yyyy-MM-dd HH:mm:ss in the default locale. It becomes the watch
	 * marker's snippet.
	 */
	private String disconnectTime;
	private int watchId;
	private int guardianId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_togethermode_google);

		gMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_togetherMode_google)).getMap();
		// getExtras must not be null here, so the launching intent has to carry these extras.
		wristbandName = getIntent().getExtras().getString("wristbandName");
		myLocation = getIntent().getExtras().getString("myPosition");
		watchLocation = getIntent().getExtras().getString("watchPosition");
		// curTime is epoch milliseconds. getLong returns 0 when the key is absent.
		Long time = getIntent().getExtras().getLong("curTime");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		disconnectTime = sdf.format(new Date(time));
		watchId = getIntent().getExtras().getInt("watchId");
		guardianId = getIntent().getExtras().getInt("guardianId");
		// Runs after the ids are read above, because the icons are looked up by them.
		addChildLocation();
		addGuardianIcon();
		// Centres on the watch, keeps the current zoom and resets tilt and bearing to 0.
		gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(StringUtils.parseGMapLatLng(watchLocation), gMap.getCameraPosition().zoom, 0, 0)));
	}

	private void addChildLocation() {
		// Anchor (0.5, 1) places the icon's bottom centre on the position.
		gMap.addMarker(new MarkerOptions().position(StringUtils.parseGMapLatLng(watchLocation)).icon(BitmapDescriptorFactory.fromBitmap(getChildIcon()))
				.title(wristbandName).snippet(disconnectTime).anchor(0.5f, 1));
	}

	private void addGuardianIcon() {
		gMap.addMarker(new MarkerOptions().position(StringUtils.parseGMapLatLng(myLocation)).icon(BitmapDescriptorFactory.fromBitmap(getGuardianIcon()))
				.title(getString(R.string.myLocation)).anchor(0.5f, 1));
	}

	private Bitmap getChildIcon() {
		// This is 51 × 75 dp in pixels.
		int width = (int) (51 * this.getResources().getDisplayMetrics().density);
		int height = (int) (75 * this.getResources().getDisplayMetrics().density);
		Matrix m = new Matrix();
		// For example, watchId 7 gives the prefix followed by w7_1.jpg.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "w" + watchId + "_" + 1 + ".jpg";
		Bitmap b = null;
		if (new File(iconPath).exists()) {
			b = BitmapFactory.decodeFile(iconPath);
		}
		// Covers both a missing file and a file that fails to decode.
		if (b == null)
			b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_online);
		int width2 = b.getWidth();
		int height2 = b.getHeight();
		// Width and height scale separately, so the image is stretched to exactly width × height.
		// For example, density 2 gives 102 × 150 px, and a 204 × 300 photo scales by 0.5 both
		// ways.
		float scaleWidth = ((float) width / width2);
		float scaleHeight = ((float) height / height2);
		m.postScale(scaleWidth, scaleHeight);

		// filter true smooths the scaled pixels.
		return Bitmap.createBitmap(b, 0, 0, width2, height2, m, true);
	}

	private Bitmap getGuardianIcon() {
		// This is 51 dp in pixels, passed to createCircleBitmap.
		int width = (int) (51 * this.getResources().getDisplayMetrics().density);
		// For example, guardianId 3 gives the prefix followed by g3.jpg. Unlike the watch icon,
		// the name has no _1 part.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g" + guardianId + ".jpg";
		Bitmap b = null;
		if (new File(iconPath).exists()) {
			Log.d("map activity", "icon on sdCard");
			b = BitmapFactory.decodeFile(iconPath);
		}
		if (b == null) {
			Log.d("map activity", "default icon");
			b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_guardian);
		}

		// width is the target size for the circle, for example 153 px at density 3.
		return TbitUtil.createCircleBitmap(b, width);
	}
}
