// Shared part of the LatLngBounds.Builder stand-ins (Baidu, AMap, Google): grows a box to hold the points given to it; build makes the SDK's bounds of it.
package mapstandin;

public abstract class BoundsBuilder<L extends LatLngBase, T, S extends BoundsBuilder<L, T, S>> {

	private double north = -90, south = 90, east = -180, west = 180;

	@SuppressWarnings("unchecked")
	public S include(L point) {
		north = Math.max(north, point.latitude);
		south = Math.min(south, point.latitude);
		east = Math.max(east, point.longitude);
		west = Math.min(west, point.longitude);
		return (S) this;
	}

	/**
	 * Before any include this gives an inverted box; Google's build throws IllegalStateException
	 * instead.
	 */
	public T build() {
		return bounds(south, west, north, east);
	}

	protected abstract T bounds(double south, double west, double north, double east);
}
