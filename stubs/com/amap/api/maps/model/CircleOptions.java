// Stand-in for the AMap SDK's CircleOptions: what a Circle is made from.
package com.amap.api.maps.model;

import mapstandin.CircleOptionsBase;

public final class CircleOptions extends CircleOptionsBase<LatLng, CircleOptions> {

	public CircleOptions() {
	}
}
