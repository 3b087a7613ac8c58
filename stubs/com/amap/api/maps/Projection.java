// Stand-in for the AMap SDK's Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {

	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng location) {
		return map.toScreen(location.latitude, location.longitude);
	}

	public LatLng fromScreenLocation(Point point) {
		double[] at = map.fromScreen(point.x, point.y);
		return new LatLng(at[0], at[1]);
	}
}
