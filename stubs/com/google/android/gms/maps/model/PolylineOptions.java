// Stand-in for Google Maps' PolylineOptions: what a Polyline is made from; getPoints is its own live list.
package com.google.android.gms.maps.model;

import mapstandin.PolylineOptionsBase;

public final class PolylineOptions extends PolylineOptionsBase<LatLng, PolylineOptions> {

	public PolylineOptions() {
	}
}
