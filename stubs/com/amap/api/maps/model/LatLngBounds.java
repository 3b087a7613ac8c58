// Stand-in for the AMap SDK's LatLngBounds: the box that holds the points given to its Builder.
package com.amap.api.maps.model;

import mapstandin.BoundsBase;
import mapstandin.BoundsBuilder;

public final class LatLngBounds extends BoundsBase<LatLng> {

	LatLngBounds(LatLng southwest, LatLng northeast) {
		super(southwest, northeast);
	}

	public static final class Builder extends BoundsBuilder<LatLng, LatLngBounds, Builder> {

		public Builder() {
		}

		@Override
		protected LatLngBounds bounds(double south, double west, double north, double east) {
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
