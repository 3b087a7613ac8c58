// Stand-in for the Baidu map SDK's PolylineOptions: what a Polyline is made from; getPoints is its own live list, points() copies into it.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	int color;
	int width;

	public PolylineOptions() {
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	/**
	 * Any count passes here; the SDK's version throws IllegalArgumentException for fewer than two
	 * points.
	 */
	public PolylineOptions points(List<LatLng> points) {
		if (points != this.points) {
			this.points.clear();
			this.points.addAll(points);
		}
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	@Override
	Overlay newOverlay() {
		return new Polyline(this);
	}
}
