// Shared part of the AMap and Google PolylineOptions stand-ins: what a Polyline is made from; getPoints is its own live list; each setter returns the SDK's own options for chaining.
package mapstandin;

import java.util.ArrayList;
import java.util.List;

public abstract class PolylineOptionsBase<L, S extends PolylineOptionsBase<L, S>> {

	private final List<L> points = new ArrayList<L>();
	int color;
	float width;
	boolean geodesic;

	@SuppressWarnings("unchecked")
	private S self() {
		return (S) this;
	}

	public S color(int color) {
		this.color = color;
		return self();
	}

	public S geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return self();
	}

	public S width(float width) {
		this.width = width;
		return self();
	}

	public S add(L point) {
		points.add(point);
		return self();
	}

	public S addAll(Iterable<L> points) {
		for (L point : points) {
			this.points.add(point);
		}
		return self();
	}

	public List<L> getPoints() {
		return points;
	}
}
