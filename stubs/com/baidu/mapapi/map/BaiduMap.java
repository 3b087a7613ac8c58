// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, camera, map type and info window that the app sets, answers from them, and calls back on taps, drags, load (after layout) and snapshot (a bitmap of the view); it draws no tiles.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import mapstandin.MapBase;

public class BaiduMap extends MapBase<LatLng, Marker> {

	public interface OnMapClickListener extends MapClickListener<LatLng> {
		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener extends MarkerClickListener<Marker> {
	}

	public interface OnMarkerDragListener extends MarkerDragListener<Marker> {
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);

	BaiduMap() {
		super(12, 3, 21);
	}

	/**
	 * Here this only stores the flag; the SDK's BaiduMap shows its my-location layer when enabled.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	public MapStatus getMapStatus() {
		return new MapStatus(new LatLng(lat, lng), zoom);
	}

	/** The stand-in does not animate: the new status holds at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		if (update.bounds != null) {
			fit(update.bounds.southwest.latitude, update.bounds.southwest.longitude,
					update.bounds.northeast.latitude, update.bounds.northeast.longitude, update.width, update.height);
		} else {
			moveTo(update.target != null ? update.target.latitude : Double.NaN,
					update.target != null ? update.target.longitude : Double.NaN, update.zoom);
		}
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		animateMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlay.map = this;
		add(overlay, overlay instanceof Marker ? ((Marker) overlay).spot : null);
		return overlay;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		clearAll();
	}

	public void showInfoWindow(InfoWindow window) {
		showInfo(window.view, null, window.position.latitude, window.position.longitude, window.yOffset);
	}

	public void hideInfoWindow() {
		hideInfo();
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		afterLayout(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(drawView());
			}
		});
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		afterLayout(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	@Override
	protected LatLng latLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}

	/** Baidu markers have no info window of their own; the app shows InfoWindows itself. */
	@Override
	protected View infoWindowOf(Object marker) {
		return null;
	}
}
