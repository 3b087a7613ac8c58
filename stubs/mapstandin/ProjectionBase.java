// Shared part of the Projection stand-ins (Baidu, AMap, Google): converts between places and view pixels with the map's Web-Mercator camera.
package mapstandin;

import android.graphics.Point;

public abstract class ProjectionBase<L extends LatLngBase> {

	private final MapBase<L, ?> map;

	protected ProjectionBase(MapBase<L, ?> map) {
		this.map = map;
	}

	public Point toScreenLocation(L location) {
		return map.toScreen(location.latitude, location.longitude);
	}

	public L fromScreenLocation(Point point) {
		double[] at = map.fromScreen(point.x, point.y);
		return map.latLng(at[0], at[1]);
	}
}
