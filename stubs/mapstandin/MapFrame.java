// Shared view of the map stand-ins: a FrameLayout that shows the info window at its place, passes taps and drags to its map, and draws no tiles.
package mapstandin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapFrame extends FrameLayout {

	private MapCore map;

	public MapFrame(Context context) {
		super(context);
	}

	public MapFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void attach(MapCore map) {
		this.map = map;
		map.attached(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (map != null) {
			map.laidOut();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return map != null ? map.touch(event) : super.onTouchEvent(event);
	}
}
