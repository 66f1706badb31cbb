package pellarix.cityapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Place names for location fixes, cached per grid cell.
 */
public class Utils {

	/** Place names by position rounded to 0.01 degree (about 1 km). */
	private static final Map<String, String> cityNames = new HashMap<String, String>();
	private static String lastName = "";

	/**
	 * The name of the place at this position. Called on the UI thread with every fix, so it never
	 * waits for the network: an unknown position starts a lookup through GoogleGeocoder in the
	 * background and returns the last name known; the next fix shows the new one.
	 */
	public static String getCityName(Context context, double latitude, double longitude) {
		// 48.8566, 2.3522 gives the key "4886:235".
		final String key = Math.round(latitude * 100) + ":" + Math.round(longitude * 100);
		synchronized (cityNames) {
			if (cityNames.containsKey(key)) {
				String name = cityNames.get(key);
				if (name != null) {
					lastName = name;
				}
				return lastName;
			}
			// null marks a lookup in progress
			cityNames.put(key, null);
		}
		final MyApplication application = (MyApplication) context.getApplicationContext();
		final double lat = latitude;
		final double lng = longitude;
		new Thread() {
			@Override
			public void run() {
				String name = "";
				try {
					name = new GoogleGeocoder(application).parseAddress(lat, lng);
				} catch (Exception e) {
				}
				synchronized (cityNames) {
					if (name.length() > 0) {
						// A name once found stays for the life of the process.
						cityNames.put(key, name);
					} else {
						// failed: try again on a later fix
						cityNames.remove(key);
					}
				}
			}
		}.start();
		// Read under the lock, as the map and lastName are written under it.
		synchronized (cityNames) {
			return lastName;
		}
	}
}
