// Stand-in for Google Maps' CircleOptions: what a Circle is made from.
package com.google.android.gms.maps.model;

import mapstandin.CircleOptionsBase;

public final class CircleOptions extends CircleOptionsBase<LatLng, CircleOptions> {

	public CircleOptions() {
	}
}
