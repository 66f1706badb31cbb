package pellarix.cityapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.gonglve.nn.R;

import pellarix.cityapp.activity.LogoActivity;

/**
 * Does the host's part for tests and the start example, as Android would: starts the activities
 * and services that the app asks for, and runs the main thread while background work goes on.
 */
public class AppHost {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private int startId;

	/** The build starts the stand-in server beside the tests; the host waits until it answers. */
	public AppHost() {
		// Retries every 100 ms for at most 20 s of real time. A refused connection means the
		// server is not listening yet.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The port comes from the http.proxyPort system property on each try. The socket is
			// closed at once; only the connect matters.
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.getInteger("http.proxyPort"))) {
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the stand-in server does not answer", e);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					throw new AssertionError(e1);
				}
			}
		}
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible. idle()
		// then runs what those steps posted to the main looper.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		idle();
		return controller.get();
	}

	/** Starts the activity that the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public Activity follow() {
		// The started intent is taken off the queue, so each request is followed once. A second
		// call moves on to another intent, or returns null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the app asks for an activity, then starts it. */
	public Activity next() {
		// peek leaves the intent queued for follow to take.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow();
	}

	/** Starts the app as a phone's launcher does, and returns the screen it routes to. */
	public Activity launch() {
		start(LogoActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		return next();
	}

	/**
	 * Does what a user does to open a city (its Chinese name) from the catalogue: its tab, a tap on
	 * its download button, and a second tap once it is downloaded. Returns the city's home.
	 */
	public Activity openCity(String name) {
		Activity catalogue = launch();
		if (row(catalogue, name) == null) {
			catalogue.findViewById(R.id.tab2).performClick();
		}
		// The row is looked up anew for each step rather than kept, so a list that rebinds its
		// children is still read correctly.
		row(catalogue, name).findViewById(R.id.collection_down).performClick();
		// The row shows 阅读 once the download is done; only then does the second tap open the city.
		waitFor(() -> texts(row(catalogue, name)).contains("阅读"));
		row(catalogue, name).findViewById(R.id.collection_down).performClick();
		return next();
	}

	/** Pulls a list down from its top with the finger and lets go, as a user does to refresh it. */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Ten moves, 10 ms and 30 px apart, drag the finger from y=100 to y=400. The up at t+120
		// releases it after a 300 px pull.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + i * 30, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The catalogue's row of a city, or null when the shown tab has none. */
	public View row(Activity catalogue, String name) {
		ListView list = (ListView) catalogue.findViewById(R.id.c_listview);
		// The adapter may fill the list after the screen starts. This fails after 30 s if the list
		// stays empty.
		waitFor(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Carries out every startService the app has made: one service object per class, as Android does. */
	@SuppressWarnings("unchecked")
	public void runServices() {
		Intent intent;
		// Drains the started-service queue. A service started from inside onStartCommand is queued
		// and handled in the same loop.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			// A service that stopped itself gets a new instance for the next start, as Android
			// creates one.
			if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
				try {
					controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			// startId grows across all services, so every start gets a distinct id.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread, its clock and the services until the condition holds, or fails after thirty seconds. */
	public void waitFor(BooleanSupplier condition) {
		// The timeout counts real time, not the looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each round advances the looper clock 20 ms so delayed posts run. It then sleeps 20
			// ms of real time so background threads get on.
			idleFor(20);
			runServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown text views under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is hidden or gone is skipped together with its children. Empty text views
		// add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
