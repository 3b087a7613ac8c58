// Stand-in for the AMap SDK's Marker: a point on its map with icon, title and snippet; the map uses its place for taps, drags and its info window.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import mapstandin.MarkerBase;

public final class Marker extends MarkerBase<LatLng, BitmapDescriptor> {

	public Marker(AMap map, MarkerOptions options) {
		super(map, options);
	}

	public void destroy() {
		removeFromMap();
	}
}
