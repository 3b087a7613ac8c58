// Stand-in for Google Maps' LocationSource: what the map activates while my-location is on.
package com.google.android.gms.maps;

public interface LocationSource {

	interface OnLocationChangedListener {
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
