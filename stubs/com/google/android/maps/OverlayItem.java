// Stand-in for Google Maps v1's OverlayItem: one pin of an ItemizedOverlay, a point with a title,
// a snippet and its own marker (or the overlay's default marker when none is set).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The marker's bounds place it relative to the point, which is the drawable's (0, 0). */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
