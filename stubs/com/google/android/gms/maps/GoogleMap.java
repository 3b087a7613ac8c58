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

import mapstandin.MapBase;

public final class GoogleMap extends MapBase<LatLng, Marker> {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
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
	private InfoWindowAdapter infoWindowAdapter;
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

	@Override
	protected LatLng latLng(double lat, double lng) {
		return new LatLng(lat, lng);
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
