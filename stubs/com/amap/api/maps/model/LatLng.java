// Stand-in for the AMap SDK's LatLng: a latitude and longitude in degrees.
package com.amap.api.maps.model;

import mapstandin.LatLngBase;

public final class LatLng extends LatLngBase {

	public LatLng(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
