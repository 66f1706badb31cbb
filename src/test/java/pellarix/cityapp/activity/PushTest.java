/*
 * Replays a click on a push notification by sending the broadcast the app listens for, then
 * follows the screens it starts: LogoActivity first, then the screen below the notice, then
 * DialogActivity with the notice's title and text. The two tests differ in whether a city is
 * already open, which chooses the screen below the dialog, and in whether the notice has a link,
 * which decides whether the dialog shows its go button.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;

/** A clicked push notification: the app opens, DialogActivity shows the notice, its button opens the link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * A new AppHost for each test, so no screen from another test is on its stack.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void aClickedNoticeShowsItsDialogOverTheCatalogueAndOpensItsLink() {
		clickNotification("http://cityapps.example/beijing/offers/");
		// With no city opened, the screen under the dialog is the catalogue.
		assertTrue(host.next() instanceof CollectionsActivity);
		Activity dialog = host.follow();
		assertEquals(Arrays.asList("夏日特惠", "故宫夜游开放预约", "关闭", "查看"), AppHost.texts(dialog.getWindow().getDecorView()));

		// The go button starts the web screen with the notice's URL and closes the dialog.
		dialog.findViewById(R.id.dialog_go).performClick();
		Activity web = host.follow();
		assertTrue(web instanceof WebActivity);
		assertEquals("http://cityapps.example/beijing/offers/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void aNoticeWithNoLinkShowsOverTheHomeWithNoButtonToFollow() {
		host.openCity("北京");
		clickNotification(null);
		// When a city's home is already open, the dialog comes over the home instead.
		assertTrue(host.next() instanceof TopicsActivity);
		Activity dialog = host.follow();
		assertEquals(Arrays.asList("夏日特惠", "故宫夜游开放预约", "关闭"), AppHost.texts(dialog.getWindow().getDecorView()));
		// With a null URL, the go button is hidden rather than shown empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_go).getVisibility());
	}

	/** What the push service does when its notification is clicked: a broadcast to the app; then the app starts. */
	private void clickNotification(String url) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
				.putExtra("notification_title", "夏日特惠").putExtra("notification_content", "故宫夜游开放预约")
				.putExtra("URL", url));
		// Lets the receiver's work run before the first started screen is read.
		AppHost.idle();
		assertTrue(host.follow() instanceof LogoActivity);
	}
}
