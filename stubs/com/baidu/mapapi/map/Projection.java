// Stand-in for the Baidu map SDK's Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	private final BaiduMap map;

	Projection(BaiduMap map) {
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
