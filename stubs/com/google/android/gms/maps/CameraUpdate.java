// Stand-in for Google Maps' CameraUpdate: a change of the camera (target and zoom, NaN keeping the map's own, or bounds to fit with a padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	double lat = Double.NaN, lng = Double.NaN;
	float zoom = Float.NaN;
	LatLngBounds bounds;
	int padding;

	CameraUpdate() {
	}
}
