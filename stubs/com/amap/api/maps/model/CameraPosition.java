// Stand-in for the AMap SDK's CameraPosition: a camera target and zoom; the stand-in map is flat and north-up, so tilt and bearing are not kept.
package com.amap.api.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
	}
}
