package pellarix.cityapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.gonglve.nn.R;

import pellarix.cityapp.activity.LogoActivity;

/**
 * The start example (README): the host starts the launcher as a phone would, then carries out what
 * the app asks for: the city catalogue, a city's download, and the city's home. It prints what each
 * screen shows. Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		final AppHost host = new AppHost();
		final LogoActivity logo = host.start(LogoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		show(logo);
		Activity catalogue = host.next();
		final ListView list = (ListView) catalogue.findViewById(R.id.c_listview);
		// Called only for its wait: it returns once the catalogue list has rows.
		host.row(catalogue, "北京");
		show(catalogue);

		System.out.println("-- tap the first city's download button");
		// Row 0 stays the same city while its text changes to 阅读.
		list.getChildAt(0).findViewById(R.id.collection_down).performClick();
		host.waitFor(() -> AppHost.texts(list.getChildAt(0)).contains("阅读"));
		show(catalogue);

		System.out.println("-- tap it again to open the city");
		list.getChildAt(0).findViewById(R.id.collection_down).performClick();
		show(host.next());
	}

	private static void show(Activity activity) {
		// Idles first so that updates still queued on the main thread are shown.
		AppHost.idle();
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
			System.out.println("   " + text);
		}
	}
}
