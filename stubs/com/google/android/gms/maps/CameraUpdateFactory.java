// Stand-in for Google Maps' CameraUpdateFactory: makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		CameraUpdate update = newLatLng(target);
		update.zoom = zoom;
		return update;
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		CameraUpdate update = new CameraUpdate();
		update.bounds = bounds;
		update.padding = padding;
		return update;
	}

	public static CameraUpdate newLatLng(LatLng target) {
		CameraUpdate update = new CameraUpdate();
		update.lat = target.latitude;
		update.lng = target.longitude;
		return update;
	}

	/**
	 * Keeps only the target and zoom, unlike Google Maps, which also applies the position's tilt
	 * and bearing.
	 */
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return newLatLngZoom(position.target, position.zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		CameraUpdate update = new CameraUpdate();
		update.zoom = zoom;
		return update;
	}
}
