// Stand-in for Google Maps' GoogleMap: keeps the markers, circles, lines, camera, map type and info window that the app sets, answers from them, and calls back on taps, drags and its location source; it draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import mapstandin.MarkerMap;

public final class GoogleMap extends MarkerMap<LatLng, Marker, LocationSource> {

	public interface InfoWindowAdapter extends InfoAdapter<Marker> {
	}

	public interface OnMapClickListener extends MapClickListener<LatLng> {
	}

	public interface OnMarkerClickListener extends MarkerClickListener<Marker> {
	}

	public interface OnMarkerDragListener extends MarkerDragListener<Marker> {
	}

	public interface CancelableCallback {
	}

	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);

	GoogleMap() {
		super(2, 2, 21);
	}

	public void moveCamera(CameraUpdate update) {
		move(update.lat, update.lng, update.zoom, update.bounds, update.padding);
	}

	/** The stand-in does not animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * durationMs and callback are ignored; Google Maps calls the callback's onFinish or onCancel
	 * when the animation ends.
	 */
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

	@Override
	protected void activate(LocationSource source) {
		// Unlike Google's, this listener has no onLocationChanged, so the source cannot report
		// locations to the map.
		source.activate(new LocationSource.OnLocationChangedListener() {
		});
	}

	@Override
	protected void deactivate(LocationSource source) {
		source.deactivate();
	}

	@Override
	protected LatLng latLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}
}
