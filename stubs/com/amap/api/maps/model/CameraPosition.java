// Stand-in for the AMap SDK's CameraPosition: a camera target and zoom; the stand-in map is flat and north-up, so tilt and bearing are not kept.
package com.amap.api.maps.model;

import mapstandin.CameraBase;

public final class CameraPosition extends CameraBase<LatLng> {

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		super(target, zoom);
	}
}
