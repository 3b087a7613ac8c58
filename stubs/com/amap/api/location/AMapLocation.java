// Stand-in for the AMap location SDK's AMapLocation: a fix that Android's LocationManager reported, as an android.location.Location with its coordinates unchanged.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	AMapLocation(Location fix) {
		super(fix);
	}
}
