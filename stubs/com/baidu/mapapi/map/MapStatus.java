// Stand-in for the Baidu map SDK's MapStatus: a camera target and zoom; a Builder's unset parts keep the map's own.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import mapstandin.CameraBase;

public final class MapStatus extends CameraBase<LatLng> {

	MapStatus(LatLng target, float zoom) {
		super(target, zoom);
	}

	public static final class Builder {

		private LatLng target;
		private float zoom = Float.NaN;

		public Builder() {
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
