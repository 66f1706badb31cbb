// Stand-in for Google Maps v1's MapActivity: the Activity that hosts a MapView. The map service
// behind it is not rebuilt, so it adds only the method its subclasses must answer.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
