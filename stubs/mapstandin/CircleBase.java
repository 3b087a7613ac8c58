// Shared part of the AMap and Google Circle stand-ins: a circle on its map with centre, radius in metres, stroke and fill.
package mapstandin;

public abstract class CircleBase<L> {

	private L center;
	private double radius;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	protected CircleBase(MapCore map, CircleOptionsBase<L, ?> options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
		map.add(this, null);
	}

	public L getCenter() {
		return center;
	}

	public void setCenter(L center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
