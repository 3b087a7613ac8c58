// Stand-in for Google Maps' Polyline: a line on its map through the points its options held when it was added.
package com.google.android.gms.maps.model;

import mapstandin.MapCore;
import mapstandin.PolylineBase;

public final class Polyline extends PolylineBase<LatLng> {

	public Polyline(MapCore map, PolylineOptions options) {
		super(map, options);
	}
}
