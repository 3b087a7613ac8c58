// Stand-in for the AMap SDK's AMap: keeps the markers, circles, lines, camera, map type and info window that the app sets, answers from them, and calls back on taps, drags, load (after layout), screenshot (a bitmap of the view) and its location source; it draws no tiles.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import mapstandin.MarkerMap;

public class AMap extends MarkerMap<LatLng, Marker, LocationSource> {

	public interface InfoWindowAdapter extends InfoAdapter<Marker> {
	}

	public interface OnMapClickListener extends MapClickListener<LatLng> {
	}

	public interface OnMarkerClickListener extends MarkerClickListener<Marker> {
	}

	public interface OnMarkerDragListener extends MarkerDragListener<Marker> {
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapScreenShotListener {
		void onMapScreenShot(Bitmap bitmap);
	}

	public interface CancelableCallback {
	}

	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);

	AMap() {
		super(10, 3, 20);
	}

	public void moveCamera(CameraUpdate update) {
		move(update.lat, update.lng, update.zoom, update.bounds, update.padding);
	}

	/** The stand-in does not animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * The duration and callback are ignored here, and the callback is never called, unlike AMap,
	 * which calls its onFinish or onCancel.
	 */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		// Tilt and bearing are always 0 in this stub, unlike AMap, which reports the camera's
		// current ones.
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
		source.activate(new LocationSource.OnLocationChangedListener() {
		});
	}

	@Override
	protected void deactivate(LocationSource source) {
		source.deactivate();
	}

	public void getMapScreenShot(final OnMapScreenShotListener listener) {
		afterLayout(new Runnable() {
			@Override
			public void run() {
				listener.onMapScreenShot(drawView());
			}
		});
	}

	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		afterLayout(new Runnable() {
			@Override
			public void run() {
				listener.onMapLoaded();
			}
		});
	}

	@Override
	protected LatLng latLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}
}
