/*
 * Starts LogoActivity with a launcher intent through AppHost. It checks that, with no city stored,
 * the app routes to CollectionsActivity. It also checks that two back presses before the catalogue
 * arrives still start it only once.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pellarix.cityapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherWithNoCityStoredRoutesToTheCatalogue() {
		AppHost host = new AppHost();
		final LogoActivity logo = host.start(LogoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Logo finishes itself once routing is done.
		host.waitFor(() -> logo.isFinishing());
		Activity next = host.follow();
		assertTrue(next instanceof CollectionsActivity);
	}

	@Test
	public void backPressedTwiceBeforeTheCatalogueArrivesStartsTheCatalogueOnce() throws InterruptedException {
		AppHost host = new AppHost();
		LogoActivity logo = host.start(LogoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		logo.onBackPressed();
		logo.onBackPressed();
		AppHost.idle();
		assertTrue(host.follow() instanceof CollectionsActivity);
		// the fetch ends, and its message comes 1.5 s later
		host.waitFor(() -> CatalogueTest.stored("newyork") != null);
		// Forty rounds give 4 s of looper time, past the 1.5 s message delay. The real 25 ms
		// sleeps leave time for work on other threads.
		for (int i = 0; i < 40; i++) {
			AppHost.idleFor(100);
			Thread.sleep(25);
		}
		// No second catalogue was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}
}
