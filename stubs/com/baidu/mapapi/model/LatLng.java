// Stand-in for the Baidu map SDK's LatLng: a latitude and longitude in degrees.
package com.baidu.mapapi.model;

import mapstandin.LatLngBase;

public final class LatLng extends LatLngBase {

	public LatLng(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
