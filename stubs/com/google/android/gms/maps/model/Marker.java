// Stand-in for Google Maps' Marker: a point on its map with icon, title and snippet; the map uses its place for taps, drags and its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import mapstandin.MarkerBase;

public final class Marker extends MarkerBase<LatLng, BitmapDescriptor> {

	public Marker(GoogleMap map, MarkerOptions options) {
		super(map, options);
	}

	public void remove() {
		removeFromMap();
	}
}
