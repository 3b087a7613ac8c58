// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: makes camera changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.target = status.target;
		update.zoom = status.zoom;
		return update;
	}

	public static MapStatusUpdate newLatLng(LatLng target) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.target = target;
		return update;
	}

	/** Centres the bounds and zooms so that they fit in width x height pixels. */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.bounds = bounds;
		update.width = width;
		update.height = height;
		return update;
	}
}
