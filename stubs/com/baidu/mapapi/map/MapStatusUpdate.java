// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the camera (target and zoom, or bounds to fit in width x height pixels).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	LatLng target;
	float zoom = Float.NaN;
	LatLngBounds bounds;
	int width, height;

	MapStatusUpdate() {
	}
}
