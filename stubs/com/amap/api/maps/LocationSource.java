// Stand-in for the AMap SDK's LocationSource: what the map activates while my-location is on.
package com.amap.api.maps;

public interface LocationSource {

	interface OnLocationChangedListener {
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
