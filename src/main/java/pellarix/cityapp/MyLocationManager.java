package pellarix.cityapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Location updates from the GPS and network providers. Each fix is posted to the handler as a
 * message whose obj is the String "latitude:longitude".
 */
public class MyLocationManager {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };
	/**
	 * At most one update per provider every 5000 ms, with no minimum distance.
	 */
	private static final long MIN_TIME = 5000;

	private Context mContext;
	private Handler mHandler;
	private LocationManager mLocationManager;

	/**
	 * One listener serves both providers, so a single removeUpdates stops both.
	 */
	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			postLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Must run before enableMyLocation, disableMyLocation or destroy, which all use the manager.
	 */
	public void create() {
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks every enabled provider for updates and posts the newest last known fix.
	 * Returns true when a provider could be asked.
	 */
	public boolean enableMyLocation() {
		boolean enabled = false;
		Location last = null;
		for (String provider : PROVIDERS) {
			// A provider the app has no permission for throws SecurityException and is skipped.
			try {
				if (!mLocationManager.isProviderEnabled(provider)) {
					continue;
				}
				// Updates arrive on the calling thread's Looper, so call this from a thread that
				// has one.
				mLocationManager.requestLocationUpdates(provider, MIN_TIME, 0, mListener);
				enabled = true;
				Location location = mLocationManager.getLastKnownLocation(provider);
				// The newest fix by time wins over the other provider's fix.
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			} catch (SecurityException e) {
			}
		}
		if (last != null) {
			postLocation(last);
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	public void destroy() {
		disableMyLocation();
		// create() must run again before this object is reused.
		mLocationManager = null;
	}

	private void postLocation(Location location) {
		// For example "48.8566:2.3522".
		mHandler.obtainMessage(0, Double.toString(location.getLatitude()) + ":"
				+ Double.toString(location.getLongitude())).sendToTarget();
	}
}
