// Stand-in for the Baidu location SDK's BDLocation: a fix that Android's LocationManager reported, with its coordinates passed through unchanged (no conversion to bd09ll).
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final float radius;

	BDLocation(Location fix) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		radius = fix.getAccuracy();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The accuracy in metres. */
	public float getRadius() {
		return radius;
	}
}
