// Stand-in for the AMap SDK's CameraUpdate: a change of the camera (target and zoom, NaN keeping the map's own, or bounds to fit with a padding).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

	double lat = Double.NaN, lng = Double.NaN;
	float zoom = Float.NaN;
	LatLngBounds bounds;
	int padding;

	CameraUpdate() {
	}
}
