// Stand-in for Google Maps' Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

	private final GoogleMap map;

	Projection(GoogleMap map) {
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
