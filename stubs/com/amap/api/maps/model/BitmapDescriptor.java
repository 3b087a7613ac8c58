// Stand-in for the AMap SDK's BitmapDescriptor: a marker icon, kept as the bitmap or the resource id it was made from.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

import mapstandin.Icon;

public final class BitmapDescriptor extends Icon {

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		super(bitmap, resourceId);
	}
}
