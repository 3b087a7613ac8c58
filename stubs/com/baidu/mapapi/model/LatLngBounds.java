// Stand-in for the Baidu map SDK's LatLngBounds: the box that holds the points given to its Builder.
package com.baidu.mapapi.model;

import mapstandin.BoundsBase;
import mapstandin.BoundsBuilder;

public final class LatLngBounds extends BoundsBase<LatLng> {

	LatLngBounds(LatLng northeast, LatLng southwest) {
		super(southwest, northeast);
	}

	public static final class Builder extends BoundsBuilder<LatLng, LatLngBounds, Builder> {

		public Builder() {
		}

		@Override
		protected LatLngBounds bounds(double south, double west, double north, double east) {
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
