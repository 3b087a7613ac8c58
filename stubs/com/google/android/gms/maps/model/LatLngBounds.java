// Stand-in for Google Maps' LatLngBounds: the box that holds the points given to its Builder or to including.
package com.google.android.gms.maps.model;

import mapstandin.BoundsBase;
import mapstandin.BoundsBuilder;

public final class LatLngBounds extends BoundsBase<LatLng> {

	LatLngBounds(LatLng southwest, LatLng northeast) {
		super(southwest, northeast);
	}

	public LatLngBounds including(LatLng point) {
		return new Builder().include(southwest).include(northeast).include(point).build();
	}

	/**
	 * Unlike Google's, this Builder never spans the 180th meridian; longitudes take plain min and
	 * max.
	 */
	public static final class Builder extends BoundsBuilder<LatLng, LatLngBounds, Builder> {

		public Builder() {
		}

		@Override
		protected LatLngBounds bounds(double south, double west, double north, double east) {
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
