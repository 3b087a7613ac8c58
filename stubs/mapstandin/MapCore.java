// Shared part of the map stand-ins (Baidu, AMap, Google): the camera, a Web-Mercator projection over the view, the markers' places, the info window, taps and drags, and the callbacks that wait for layout; it draws no tiles.
package mapstandin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class MapCore {

	/** A marker's place on the map, kept by the map for taps, drags and its info window. */
	public static final class Spot {
		public final Object marker;
		public double lat, lng;
		public boolean draggable;

		public Spot(Object marker, double lat, double lng) {
			this.marker = marker;
			this.lat = lat;
			this.lng = lng;
		}
	}

	public static final int DRAG_START = 0, DRAG_MOVE = 1, DRAG_END = 2;

	private static final int TILE_DP = 256;

	protected double lat, lng;
	protected float zoom;
	private final float minZoom, maxZoom;

	private final List<Object> overlays = new ArrayList<Object>();
	private final List<Spot> spots = new ArrayList<Spot>();
	private final List<Runnable> afterLayout = new ArrayList<Runnable>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private MapFrame frame;

	private View infoView;
	private Spot infoSpot;
	private double infoLat, infoLng;
	private int infoYOffset;

	private Spot downSpot;
	private float downX, downY, grabX, grabY;
	private boolean dragging, moved;

	protected MapCore(float zoom, float minZoom, float maxZoom) {
		this.zoom = zoom;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	// ---- what a map answers for its overlays

	protected abstract boolean markerClicked(Object marker);

	protected abstract void mapClicked(double lat, double lng);

	protected abstract void markerDragged(Object marker, int phase);

	/** The view that the marker's info window shows, or null. */
	protected abstract View infoWindowOf(Object marker);

	// ---- the view

	/** The view of a map made by a fragment, made once. */
	public MapFrame frame(Context context) {
		if (frame == null) {
			new MapFrame(context).attach(this);
		}
		return frame;
	}

	void attached(MapFrame f) {
		frame = f;
		if (infoView != null) {
			f.addView(infoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	protected Context context() {
		return frame == null ? null : frame.getContext();
	}

	private int width() {
		return frame == null ? 0 : frame.getWidth();
	}

	private int height() {
		return frame == null ? 0 : frame.getHeight();
	}

	private void changed() {
		if (frame != null) {
			frame.requestLayout();
			frame.invalidate();
		}
	}

	/** Runs r on the main looper once the view has been laid out. */
	protected void afterLayout(Runnable r) {
		if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
			main.post(r);
		} else {
			afterLayout.add(r);
		}
	}

	void laidOut() {
		if (frame.getWidth() > 0 && frame.getHeight() > 0) {
			for (Runnable r : afterLayout) {
				main.post(r);
			}
			afterLayout.clear();
		}
		if (infoView != null) {
			Point p = toScreen(infoSpot != null ? infoSpot.lat : infoLat, infoSpot != null ? infoSpot.lng : infoLng);
			int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
			int left = p.x - w / 2, top = p.y + infoYOffset - h;
			infoView.layout(left, top, left + w, top + h);
		}
	}

	/** The view as drawn now, in a bitmap of its size; call after layout. */
	protected Bitmap drawView() {
		Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(bitmap));
		return bitmap;
	}

	// ---- camera and projection

	/** Moves the camera; a NaN argument keeps that part as it is. */
	protected void moveTo(double lat, double lng, float zoom) {
		if (!Double.isNaN(lat)) {
			this.lat = lat;
		}
		if (!Double.isNaN(lng)) {
			this.lng = lng;
		}
		if (!Float.isNaN(zoom)) {
			this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		}
		changed();
	}

	/** Centres the bounds and zooms so that they fit in areaWidth x areaHeight pixels. */
	protected void fit(double south, double west, double north, double east, int areaWidth, int areaHeight) {
		double x1 = mercatorX(west), x2 = mercatorX(east), y1 = mercatorY(north), y2 = mercatorY(south);
		float z = Float.NaN;
		// An area of 0 or less keeps the zoom and only centres the box, as when the view is not
		// laid out yet or the padding is half the view or more; Google Maps throws
		// IllegalStateException for a padded bounds update before layout.
		if (areaWidth > 0 && areaHeight > 0) {
			double unit = TILE_DP * density();
			double zx = x2 > x1 ? log2(areaWidth / ((x2 - x1) * unit)) : maxZoom;
			double zy = y2 > y1 ? log2(areaHeight / ((y2 - y1) * unit)) : maxZoom;
			z = (float) Math.min(zx, zy);
		}
		moveTo(latitudeOf((y1 + y2) / 2), longitudeOf((x1 + x2) / 2), z);
	}

	/** Like fit, with the view's size less the padding on each side. */
	protected void fitPadded(double south, double west, double north, double east, int padding) {
		fit(south, west, north, east, width() - 2 * padding, height() - 2 * padding);
	}

	public Point toScreen(double lat, double lng) {
		double world = worldSize();
		return new Point((int) Math.round(width() / 2.0 + (mercatorX(lng) - mercatorX(this.lng)) * world),
				(int) Math.round(height() / 2.0 + (mercatorY(lat) - mercatorY(this.lat)) * world));
	}

	/** The latitude and longitude at a point of the view. */
	public double[] fromScreen(float x, float y) {
		double world = worldSize();
		return new double[] { latitudeOf(mercatorY(lat) + (y - height() / 2.0) / world),
				longitudeOf(mercatorX(lng) + (x - width() / 2.0) / world) };
	}

	private float density() {
		return frame == null ? 1f : frame.getResources().getDisplayMetrics().density;
	}

	private double worldSize() {
		return TILE_DP * density() * Math.pow(2, zoom);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	private static double mercatorX(double lng) {
		return (lng + 180) / 360;
	}

	private static double mercatorY(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double longitudeOf(double x) {
		return x * 360 - 180;
	}

	private static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	// ---- overlays

	/** Keeps an overlay that the app added; spot is its place if it is a marker, else null. */
	public void add(Object overlay, Spot spot) {
		overlays.add(overlay);
		if (spot != null) {
			spots.add(spot);
		}
		changed();
	}

	public void remove(Object overlay) {
		overlays.remove(overlay);
		for (int i = spots.size() - 1; i >= 0; i--) {
			if (spots.get(i).marker == overlay) {
				if (infoSpot == spots.get(i)) {
					hideInfo();
				}
				spots.remove(i);
			}
		}
		changed();
	}

	public boolean has(Object overlay) {
		return overlays.contains(overlay);
	}

	/** A marker's place changed. */
	public void spotMoved() {
		changed();
	}

	protected void clearAll() {
		overlays.clear();
		spots.clear();
		hideInfo();
		changed();
	}

	// ---- the info window

	/** Shows the marker's info window (one at a time), from the map's infoWindowOf. */
	public void showInfo(Spot spot) {
		// With yOffset 0 the window's bottom centre sits on the place itself, over the marker's
		// icon; Google Maps anchors it by default at the icon's top centre.
		showInfo(infoWindowOf(spot.marker), spot, spot.lat, spot.lng, 0);
	}

	/** Shows a given view with its bottom centre yOffset pixels below a place. */
	protected void showInfo(View view, Spot spot, double lat, double lng, int yOffset) {
		hideInfo();
		infoView = view;
		infoSpot = spot;
		infoLat = lat;
		infoLng = lng;
		infoYOffset = yOffset;
		if (frame != null && view != null) {
			frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public void hideInfo() {
		if (frame != null && infoView != null) {
			frame.removeView(infoView);
		}
		infoView = null;
		infoSpot = null;
	}

	public boolean infoShownFor(Spot spot) {
		return spot != null && infoSpot == spot;
	}

	// ---- taps and drags on the view

	boolean touch(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		int slop = ViewConfiguration.get(frame.getContext()).getScaledTouchSlop();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			dragging = false;
			downSpot = spotAt(x, y);
			if (downSpot != null) {
				Point p = toScreen(downSpot.lat, downSpot.lng);
				grabX = x - p.x;
				grabY = y - p.y;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
				moved = true;
			}
			// A drag begins once the finger passes the touch slop, where Google Maps waits for a
			// long press on the marker; a move that drags no marker changes nothing, so the map
			// never pans as Google's does.
			if (moved && downSpot != null && downSpot.draggable) {
				if (!dragging) {
					dragging = true;
					markerDragged(downSpot.marker, DRAG_START);
				}
				double[] at = fromScreen(x - grabX, y - grabY);
				downSpot.lat = at[0];
				downSpot.lng = at[1];
				changed();
				markerDragged(downSpot.marker, DRAG_MOVE);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				markerDragged(downSpot.marker, DRAG_END);
			} else if (!moved) {
				if (downSpot != null) {
					markerClicked(downSpot.marker);
				} else {
					double[] at = fromScreen(x, y);
					mapClicked(at[0], at[1]);
				}
			}
			downSpot = null;
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				markerDragged(downSpot.marker, DRAG_END);
			}
			downSpot = null;
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	/** The topmost marker whose icon (standing on its place) is under the point, or null. */
	private Spot spotAt(float x, float y) {
		// The hit area is a fixed box, 48 dp wide and 60 dp tall, reaching 48 dp above the place
		// and 12 dp below, whatever the icon; Google Maps tests the bounds of the marker's own
		// icon.
		float r = 24 * density();
		for (int i = spots.size() - 1; i >= 0; i--) {
			Point p = toScreen(spots.get(i).lat, spots.get(i).lng);
			if (Math.abs(x - p.x) <= r && y - p.y <= r / 2 && p.y - y <= 2 * r) {
				return spots.get(i);
			}
		}
		return null;
	}
}
