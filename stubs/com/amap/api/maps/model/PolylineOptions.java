// Stand-in for the AMap SDK's PolylineOptions: what a Polyline is made from; getPoints is its own live list.
package com.amap.api.maps.model;

import mapstandin.PolylineOptionsBase;

public final class PolylineOptions extends PolylineOptionsBase<LatLng, PolylineOptions> {

	public PolylineOptions() {
	}
}
