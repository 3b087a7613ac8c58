// Stand-in for the AMap SDK's Circle: a circle on its map with centre, radius in metres, stroke and fill.
package com.amap.api.maps.model;

import mapstandin.MapCore;

public final class Circle {

	private LatLng center;
	private double radius;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	public Circle(MapCore map, CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
		map.add(this, null);
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
