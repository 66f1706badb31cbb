package pellarix.cityapp.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pellarix.cityapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherWithNoCityStoredRoutesToTheCatalogue() {
		AppHost host = new AppHost();
		final LogoActivity logo = host.start(LogoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		host.waitFor(() -> logo.isFinishing());
		Activity next = host.follow();
		assertTrue(next instanceof CollectionsActivity);
	}
}
