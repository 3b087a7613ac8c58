// Stand-in for the AMap SDK's Circle: a circle on its map with centre, radius in metres, stroke and fill.
package com.amap.api.maps.model;

import mapstandin.CircleBase;
import mapstandin.MapCore;

public final class Circle extends CircleBase<LatLng> {

	public Circle(MapCore map, CircleOptions options) {
		super(map, options);
	}
}
