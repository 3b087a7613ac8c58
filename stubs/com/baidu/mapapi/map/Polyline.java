// Stand-in for the Baidu map SDK's Polyline: a line overlay through the points its options held when it was added.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> points;
	private final int color;
	private final int width;
	private boolean visible = true;

	Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.color;
		width = options.width;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
