// Shared part of the AMap and Google CircleOptions stand-ins: what a Circle is made from; each setter returns the SDK's own options for chaining.
package mapstandin;

public abstract class CircleOptionsBase<L, S extends CircleOptionsBase<L, S>> {

	L center;
	double radius;
	/**
	 * Stroke colour and width start at 0, not at Google's defaults of black and 10 pixels.
	 */
	int strokeColor;
	int fillColor;
	float strokeWidth;

	@SuppressWarnings("unchecked")
	private S self() {
		return (S) this;
	}

	public S center(L center) {
		this.center = center;
		return self();
	}

	public S radius(double radius) {
		this.radius = radius;
		return self();
	}

	public S strokeColor(int color) {
		strokeColor = color;
		return self();
	}

	public S fillColor(int color) {
		fillColor = color;
		return self();
	}

	public S strokeWidth(float width) {
		strokeWidth = width;
		return self();
	}
}
