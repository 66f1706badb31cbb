// Stand-in for Google Maps v1's Overlay: a layer that a MapView draws over the map and offers taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap at p was handled, so the layers below do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
