// Stand-in for the AMap SDK's Polyline: a line on its map through the points its options held when it was added.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

import mapstandin.MapCore;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	public Polyline(MapCore map, PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.color;
		width = options.width;
		map.add(this, null);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
