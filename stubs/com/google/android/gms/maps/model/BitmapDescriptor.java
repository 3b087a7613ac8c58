// Stand-in for Google Maps' BitmapDescriptor: a marker icon, kept as the bitmap or the resource id it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import mapstandin.Icon;

public final class BitmapDescriptor extends Icon {

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		super(bitmap, resourceId);
	}
}
