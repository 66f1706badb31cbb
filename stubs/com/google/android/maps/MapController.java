// Stand-in for Google Maps v1's MapController: moves and zooms its MapView. Nothing is animated;
// the view takes the centre and the span it is given at once.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setView(point, mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setView(mapView.getMapCenter(), latSpanE6, lonSpanE6);
	}
}
