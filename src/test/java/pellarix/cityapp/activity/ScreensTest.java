/*
 * Opens menu screens of Beijing through MenuTest.tapMenu and checks what each shows or starts.
 * Robolectric's WebView does not load or navigate pages, so the tests play its part: they wait for
 * the data the app hands it, push history entries, and call the app's WebViewClient callbacks by
 * hand, as a real WebView would. The last test only waits for the list filled from the server's
 * answer.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;
import pellarix.cityapp.MenuTest;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final AppHost host = new AppHost();

	@Test
	public void infoShowsTheServersTipsPageAndItsPlaceLinksOpenThePlace() {
		Activity info = MenuTest.tapMenu(host, host.openCity("北京"), "旅行贴士");
		final WebView webview = (WebView) info.findViewById(R.id.webview);
		final ShadowWebView page = shadowOf(webview);
		// The tips page arrives from the server in the background and is loaded as data with a
		// base URL.
		host.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
		String html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("北京旅行贴士"));

		// a tap on a link, as the WebView hands it to its client
		Matcher place = Pattern.compile("href=\"(http://guide.example/beijing/places/(\\d+))\"").matcher(html);
		assertTrue(place.find());
		WebViewClient client = page.getWebViewClient();
		// true means the app takes the link itself instead of letting the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(webview, place.group(1)));
		Activity opened = host.follow();
		assertTrue(opened instanceof PlaceActivity);
		assertEquals(place.group(2), opened.getIntent().getStringExtra("place_id"));
		// a link to no place of the city opens nothing
		assertTrue(client.shouldOverrideUrlLoading(webview, "http://guide.example/beijing/places/9999"));
		// An id unknown to the city is still taken by the app, but no screen starts, so follow
		// returns null.
		assertNull(host.follow());
	}

	@Test
	public void bookingSharesThePageShownAfterBack() {
		Activity booking = MenuTest.tapMenu(host, host.openCity("北京"), "酒店预订");
		WebView webview = (WebView) booking.findViewById(R.id.webview);
		ShadowWebView page = shadowOf(webview);
		WebViewClient client = page.getWebViewClient();
		// The first page the booking screen loaded; the share at the end must point back to it.
		String hotels = page.getLastLoadedUrl();
		// the WebView's part: each page it shows goes into its history and is reported when loaded
		page.pushEntryToHistory(hotels);
		client.onPageFinished(webview, hotels);
		String link = "http://guide.example/beijing/places/108";
		assertTrue(client.shouldOverrideUrlLoading(webview, link));
		page.pushEntryToHistory(link);
		// Now the history holds the hotels page and then the place link, with the link reported as
		// shown.
		client.onPageFinished(webview, link);

		booking.findViewById(R.id.webview_back_button).performClick();
		// After back, the test reports the page the WebView's history now returns, as a real load
		// would.
		client.onPageFinished(webview, webview.getUrl());
		booking.findViewById(R.id.webview_share_button).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Share opens the page shown at that moment, which is the hotels page again.
		assertEquals(hotels, view.getDataString());
	}

	@Test
	public void moreAppsListsTheServersCityApps() {
		Activity more = MenuTest.tapMenu(host, host.openCity("北京"), "更多应用");
		final ListView list = (ListView) more.findViewById(R.id.listview);
		// The rows come from the server's answer, so the test waits until both are laid out.
		host.waitFor(() -> list.getChildCount() == 2);
		// Each row gives two texts, the app's name and then its country and city.
		assertEquals(Arrays.asList("上海城市指南", "中国 · 上海", "纽约城市指南", "美国 · 纽约"), AppHost.texts(list));
	}
}
