// Shared part of the AMap and Google map stand-ins over MapBase: camera moves by place or bounds, the info window adapter that the SDKs' InfoWindowAdapter extends, and a location source that is active while my-location is on and a source is set.
package mapstandin;

import android.view.View;
import android.widget.TextView;

public abstract class MarkerMap<L extends LatLngBase, M extends MarkerBase<L, ?>, S> extends MapBase<L, M> {

	public interface InfoAdapter<M> {
		View getInfoWindow(M marker);

		View getInfoContents(M marker);
	}

	private InfoAdapter<M> infoWindowAdapter;
	private S locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;

	protected MarkerMap(float zoom, float minZoom, float maxZoom) {
		super(zoom, minZoom, maxZoom);
	}

	/** Fits the bounds with the padding if there are bounds, else moves to the place and zoom (NaN keeping the map's own). */
	protected void move(double lat, double lng, float zoom, BoundsBase<L> bounds, int padding) {
		if (bounds != null) {
			fitPadded(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude,
					bounds.northeast.longitude, padding);
		} else {
			moveTo(lat, lng, zoom);
		}
	}

	/** Calls the SDK source's activate with a listener of the SDK's type. */
	protected abstract void activate(S source);

	protected abstract void deactivate(S source);

	/** Activates the location source while my-location is on and a source is set, and deactivates it when either goes. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationSource();
	}

	public void setLocationSource(S source) {
		if (locationActive && source != locationSource) {
			locationActive = false;
			deactivate(locationSource);
		}
		locationSource = source;
		updateLocationSource();
	}

	private void updateLocationSource() {
		// With no source set, nothing is activated and no location is supplied, unlike Google
		// Maps, where a null source means its built-in default source is used.
		boolean wanted = myLocationEnabled && locationSource != null;
		if (wanted && !locationActive) {
			locationActive = true;
			activate(locationSource);
		} else if (!wanted && locationActive) {
			locationActive = false;
			deactivate(locationSource);
		}
	}

	public void setInfoWindowAdapter(InfoAdapter<M> adapter) {
		infoWindowAdapter = adapter;
	}

	/** The adapter's window, else its contents, else the title and snippet as text. */
	@SuppressWarnings("unchecked")
	@Override
	protected View infoWindowOf(Object object) {
		M marker = (M) object;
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
