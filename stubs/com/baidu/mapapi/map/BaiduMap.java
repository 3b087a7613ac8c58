// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, camera, map type and info window that the app sets, answers from them, and calls back on taps, drags, load (after layout) and snapshot (a bitmap of the view); it draws no tiles.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import mapstandin.MapCore;

public class BaiduMap extends MapCore {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;

	BaiduMap() {
		super(12, 3, 21);
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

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

	/** Baidu markers have no info window of their own; the app shows InfoWindows itself. */
	@Override
	protected View infoWindowOf(Object marker) {
		return null;
	}
}
