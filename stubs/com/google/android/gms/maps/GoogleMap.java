// Stand-in for Google Maps' GoogleMap: keeps the markers, circles, lines, camera, map type and info window that the app sets, answers from them, and calls back on taps, drags and its location source; it draws no tiles.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import mapstandin.MapCore;

public final class GoogleMap extends MapCore {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface CancelableCallback {
	}

	private int mapType = MAP_TYPE_NORMAL;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;

	GoogleMap() {
		super(2, 2, 21);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			fitPadded(update.bounds.southwest.latitude, update.bounds.southwest.longitude,
					update.bounds.northeast.latitude, update.bounds.northeast.longitude, update.padding);
		} else {
			moveTo(update.lat, update.lng, update.zoom);
		}
	}

	/** The stand-in does not animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(new LatLng(lat, lng), zoom, 0, 0);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(this, options);
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle(this, options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(this, options);
	}

	/** Removes every marker, circle and line, and the info window. */
	public void clear() {
		clearAll();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/** Activates the location source while my-location is on and a source is set, and deactivates it when either goes. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationSource();
	}

	public void setLocationSource(LocationSource source) {
		if (locationActive && source != locationSource) {
			locationActive = false;
			locationSource.deactivate();
		}
		locationSource = source;
		updateLocationSource();
	}

	private void updateLocationSource() {
		boolean wanted = myLocationEnabled && locationSource != null;
		if (wanted && !locationActive) {
			locationActive = true;
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
			});
		} else if (!wanted && locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	@Override
	protected boolean markerClicked(Object marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick((Marker) marker);
	}

	@Override
	protected void mapClicked(double lat, double lng) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(new LatLng(lat, lng));
		}
	}

	@Override
	protected void markerDragged(Object marker, int phase) {
		if (markerDragListener == null) {
			return;
		}
		if (phase == DRAG_START) {
			markerDragListener.onMarkerDragStart((Marker) marker);
		} else if (phase == DRAG_MOVE) {
			markerDragListener.onMarkerDrag((Marker) marker);
		} else {
			markerDragListener.onMarkerDragEnd((Marker) marker);
		}
	}

	/** The adapter's window, else its contents, else the title and snippet as text. */
	@Override
	protected View infoWindowOf(Object object) {
		Marker marker = (Marker) object;
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null && marker.getTitle() != null && context() != null) {
			TextView text = new TextView(context());
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			view = text;
		}
		return view;
	}
}
