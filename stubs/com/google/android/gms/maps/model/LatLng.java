// Stand-in for Google Maps' LatLng: a latitude and longitude in degrees.
package com.google.android.gms.maps.model;

import mapstandin.LatLngBase;

public final class LatLng extends LatLngBase {

	public LatLng(double latitude, double longitude) {
		// Kept as given, while Google's LatLng clamps latitude to -90..90 and wraps longitude into
		// -180..180.
		super(latitude, longitude);
	}
}
