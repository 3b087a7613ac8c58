// Stand-in for the Baidu map SDK's Circle: a circle overlay with its centre, radius in metres, stroke and fill.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {

	private LatLng center;
	private int radius;
	private final Stroke stroke;
	private final int fillColor;

	Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		stroke = options.stroke;
		fillColor = options.fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
