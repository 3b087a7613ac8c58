// Shared part of the AMap and Google MarkerOptions stand-ins: what a Marker is made from; each setter returns the SDK's own options for chaining.
package mapstandin;

public abstract class MarkerOptionsBase<L extends LatLngBase, B, S extends MarkerOptionsBase<L, B, S>> {

	L position;
	B icon;
	String title;
	String snippet;
	float anchorX = 0.5f, anchorY = 1f;
	boolean draggable;

	@SuppressWarnings("unchecked")
	private S self() {
		return (S) this;
	}

	public S position(L position) {
		this.position = position;
		return self();
	}

	public S icon(B icon) {
		this.icon = icon;
		return self();
	}

	public S title(String title) {
		this.title = title;
		return self();
	}

	public S snippet(String snippet) {
		this.snippet = snippet;
		return self();
	}

	public S anchor(float x, float y) {
		anchorX = x;
		anchorY = y;
		return self();
	}

	public S draggable(boolean draggable) {
		this.draggable = draggable;
		return self();
	}
}
