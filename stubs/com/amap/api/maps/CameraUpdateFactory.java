// Stand-in for the AMap SDK's CameraUpdateFactory: makes camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		CameraUpdate update = changeLatLng(target);
		update.zoom = zoom;
		return update;
	}

	public static CameraUpdate zoomTo(float zoom) {
		CameraUpdate update = new CameraUpdate();
		update.zoom = zoom;
		return update;
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		// The position's tilt and bearing are dropped here, unlike AMap, which applies them too.
		return newLatLngZoom(position.target, position.zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		CameraUpdate update = new CameraUpdate();
		update.bounds = bounds;
		update.padding = padding;
		return update;
	}

	public static CameraUpdate changeLatLng(LatLng target) {
		CameraUpdate update = new CameraUpdate();
		update.lat = target.latitude;
		update.lng = target.longitude;
		return update;
	}
}
