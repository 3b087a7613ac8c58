// Stand-in for Google Maps' MarkerOptions: what a Marker is made from.
package com.google.android.gms.maps.model;

import mapstandin.MarkerOptionsBase;

public final class MarkerOptions extends MarkerOptionsBase<LatLng, BitmapDescriptor, MarkerOptions> {

	public MarkerOptions() {
	}
}
