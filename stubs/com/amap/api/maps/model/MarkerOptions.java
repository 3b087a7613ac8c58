// Stand-in for the AMap SDK's MarkerOptions: what a Marker is made from.
package com.amap.api.maps.model;

import mapstandin.MarkerOptionsBase;

public final class MarkerOptions extends MarkerOptionsBase<LatLng, BitmapDescriptor, MarkerOptions> {

	public MarkerOptions() {
	}
}
