// Stand-in for the AMap SDK's Polyline: a line on its map through the points its options held when it was added.
package com.amap.api.maps.model;

import mapstandin.MapCore;
import mapstandin.PolylineBase;

public final class Polyline extends PolylineBase<LatLng> {

	public Polyline(MapCore map, PolylineOptions options) {
		super(map, options);
	}
}
