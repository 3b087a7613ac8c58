// Shared part of the AMap and Google Polyline stand-ins: a line on its map through the points its options held when it was added.
package mapstandin;

import java.util.ArrayList;
import java.util.List;

public abstract class PolylineBase<L> {

	private final List<L> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	protected PolylineBase(MapCore map, PolylineOptionsBase<L, ?> options) {
		points = new ArrayList<L>(options.getPoints());
		color = options.color;
		width = options.width;
		map.add(this, null);
	}

	public void setVisible(boolean visible) {
		// The value is only stored; unlike the SDKs' polyline, nothing in this stub draws the line
		// or hides it.
		this.visible = visible;
	}
}
