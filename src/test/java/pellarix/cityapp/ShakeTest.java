/*
 * Drives the New York and Beijing homes through AppHost and checks the shake panel and the
 * location line. It feeds fake accelerometer readings through the shadow SensorManager and GPS
 * fixes through the shadow LocationManager. setUp registers an accelerometer before any home
 * starts, so the app has one to listen to. Some tests change the JVM-wide default time zone or
 * locale; the @After method puts both back so later tests see the old ones.
 */
package pellarix.cityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.gonglve.nn.R;

import pellarix.cityapp.model.City;

/** The shake panel and the location (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
	private final AppHost host = new AppHost();
	private final TimeZone zone = TimeZone.getDefault();
	private final Locale locale = Locale.getDefault();
	private SensorManager sensors;
	private Sensor accelerometer;
	private LocationManager locations;

	@Before
	public void setUp() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow SensorManager here because, in this setup, no
		// sensors are listed until a test adds them.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void restoreClockAndLocale() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/** City.getTime reads the hour of Calendar.getInstance(): the zone makes the local time 20:00 now. */
	private static void setLocalTimeToEightPm() {
		long day = 24 * 3600000L;
		// The + day keeps the value non-negative, because Java's % can give a negative result. For
		// example, at 03:00 UTC: (20 h − 3 h + 24 h) % 24 h = 17 h. Since 17 h is more than 12 h,
		// the next line uses 17 h − 24 h = −7 h, and 03:00 UTC becomes 20:00 local.
		long offset = (20 * 3600000L - System.currentTimeMillis() % day + day) % day;
		// The offset is folded into −12 h..+12 h. It keeps its minutes and seconds, so the local
		// time is exactly 20:00 when this runs.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
	}

	/** The phone's next fix, 5 s after the last one (the app asks for one each 5 s at most). */
	private void fix(double latitude, double longitude) {
		AppHost.idleFor(5000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped on both the wall clock and the elapsed-realtime clock, so it carries
		// the present time on each.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		AppHost.idle();
	}

	/** Shakes the phone hard on x and y: the app counts readings past 16 m/s² on two axes. */
	private void shake(int readings, float x, float y) {
		for (int i = 0; i < readings; i++) {
			// Every reading puts gravity on z and the given values on x and y.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { x, y, 9.8f }).build());
		}
		AppHost.idle();
	}

	private static String text(Activity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void shakeWithThePanelOpenShowsAPlaceThatSuitsTheHourAndItsDistance() {
		setLocalTimeToEightPm();
		Activity home = host.openCity("纽约");
		fix(40.7580, -73.9855);
		home.findViewById(R.id.control_button).performClick();
		// The greeting checks that the home read the 20:00 hour set above.
		assertTrue(text(home, R.id.tip_message_text).startsWith("晚上好"));

		// After four readings hard on both axes the content stays hidden. Five readings with only
		// x past the mark do not show it either. One more two-axis reading does show it, and that
		// one has a negative y, so the check goes by size, not sign.
		shake(4, 20, 20);
		shake(5, 30, 5);
		assertEquals(View.GONE, home.findViewById(R.id.shake_content_layout).getVisibility());
		shake(1, 20, -20);
		assertEquals(View.VISIBLE, home.findViewById(R.id.shake_content_layout).getVisibility());

		City.CityPlace place = null;
		// place stays null if no place has the shown name, and then the next assertion fails with
		// a NullPointerException.
		for (City.CityPlace p : ((MyApplication) home.getApplication()).city.all_place) {
			if (p.zh_name.equals(text(home, R.id.goto_text))) {
				place = p;
			}
		}
		// evening: fit_time has the EVENING bit (4), or is ALLDAY (8)
		assertTrue(place.fit_time == City.ALLDAY || (place.fit_time & City.EVENING) != 0);
		assertEquals(place.short_desc, text(home, R.id.desc_text));
		float[] metres = new float[1];
		Location.distanceBetween(40.7580, -73.9855, place.latitude, place.longitude, metres);
		String[] distance = text(home, R.id.distance_text).split(" ");
		// The text is a number and a unit split on a space: for example, "1.2 km" gives 1200 m.
		// The 100 m tolerance covers the rounding of the shown number.
		assertEquals(metres[0], Double.parseDouble(distance[0]) * (distance[1].equals("km") ? 1000 : 1), 100);

		home.findViewById(R.id.place_image).performClick();
		assertEquals(place.id, host.next().getIntent().getStringExtra("place_id"));
	}

	@Test
	public void aShakenPlaceWithoutPicturesShowsNoEarlierPhoto() {
		setLocalTimeToEightPm();
		Activity home = host.openCity("纽约");
		home.findViewById(R.id.control_button).performClick();
		ImageView photo = (ImageView) home.findViewById(R.id.place_image);
		// in the evening the refresh button gives 中央公园 and Katz 熟食店, with photos, then 第五大道, without
		home.findViewById(R.id.refresh_button).performClick();
		AppHost.idle();
		assertEquals("中央公园", text(home, R.id.goto_text));
		// The photo loads in the background, so the host runs the main thread and services until
		// it arrives. Without a photo, the null check below would prove nothing.
		host.waitFor(() -> photo.getDrawable() != null);
		home.findViewById(R.id.refresh_button).performClick();
		home.findViewById(R.id.refresh_button).performClick();
		AppHost.idle();
		assertEquals("第五大道", text(home, R.id.goto_text));
		assertNull(photo.getDrawable());
	}

	@Test
	public void shakeWithThePanelClosedDoesNothing() {
		Activity home = host.openCity("纽约");
		// The listener is registered even while the panel is closed. So it is the app's own check,
		// not a missing listener, that leaves shakedPlace null.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		shake(10, 20, 20);
		assertNull(((MyApplication) home.getApplication()).shakedPlace);
		home.findViewById(R.id.control_button).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.shake_content_layout).getVisibility());
		assertEquals("", text(home, R.id.goto_text));
	}

	@Test
	public void locationUpdateShowsTheNameOfTheNearestCity() {
		final Activity home = host.openCity("北京");
		home.findViewById(R.id.control_button).performClick();
		// the phone is in Shanghai: the panel names the city where the phone is, not the guide's,
		// whatever decimal mark the phone's language writes
		Locale.setDefault(Locale.GERMANY);
		host.waitFor(() -> {
			// Each round of waitFor sends a new fix 5 s after the last one, until the panel names
			// the city.
			fix(31.2304, 121.4737);
			return text(home, R.id.position_text).contains("上海");
		});
	}

	@Test
	public void destroyedScreenLeavesNoLocationListener() {
		Activity home = host.openCity("纽约");
		// This copy keeps the listeners from before the topic opens, for the comparisons below.
		List<LocationListener> before = new ArrayList<LocationListener>(shadowOf(locations).getLocationUpdateListeners());
		ListView list = (ListView) home.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains("初到纽约")) {
				list.performItemClick(list.getChildAt(i), list.getPositionForView(list.getChildAt(i)), 0);
			}
		}
		Activity topic = host.next();
		// Opening the topic screen must add exactly one location listener.
		assertEquals(before.size() + 1, shadowOf(locations).getLocationUpdateListeners().size());

		topic.onBackPressed();
		assertTrue(topic.isFinishing());
		// Finishing alone does not run the lifecycle here. So the controller of the last started
		// activity, the topic, is driven through pause, stop and destroy by hand, and only then
		// should its listener be gone.
		host.activities.get(host.activities.size() - 1).pause().stop().destroy();
		// The list is compared with the earlier copy in full, order included, not just by size.
		assertEquals(before, shadowOf(locations).getLocationUpdateListeners());
	}
}
