package pellarix.cityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDebug;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.gonglve.nn.R;
import com.slidingmenu.lib.app.SlidingActivity;
import com.slidingmenu.lib.app.SlidingMapActivity;

import pellarix.cityapp.activity.AboutActivity;
import pellarix.cityapp.activity.BookingActivity;
import pellarix.cityapp.activity.DiscussActivity;
import pellarix.cityapp.activity.FavActivity;
import pellarix.cityapp.activity.GuruActivity;
import pellarix.cityapp.activity.InfoActivity;
import pellarix.cityapp.activity.MoreActivity;
import pellarix.cityapp.activity.PlacesSlidMenuMapActivity;
import pellarix.cityapp.activity.SettingsActivity;
import pellarix.cityapp.activity.SurpriseActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final AppHost host = new AppHost();

	@Test
	public void menuWithGurusAndMapsListsEveryEntryAndEachTapOpensItsScreen() {
		Activity home = host.openCity("北京");
		// Beijing's gurus arrive with the first sync, which a pull on the home's list starts; the
		// home then lists them and builds its menu again.
		View list = home.findViewById(R.id.listview);
		AppHost.pull(list);
		host.waitFor(() -> AppHost.texts(list).contains("当地人带你玩转北京"));
		ListView menu = openMenu(home);
		// The list holds every text drawn in the menu, in order, including the short numbers shown
		// beside some entries.
		assertEquals(Arrays.asList("浏览", "精选专题", "3", "1", "惊喜优惠", "3", "3", "当地人推荐", "地图", "旅行贴士",
				"酒店预订", "我的收藏", "讨论", "设置", "关于", "更多应用"), AppHost.texts(menu));
		// the menu built again after the sync keeps one ad at its foot
		assertEquals(1, menu.getFooterViewsCount());
		// Only the home's own entry is drawn as current.
		assertMarked(menu, "精选专题");

		// each entry, tapped in the menu of the screen that the entry before opened (the map's too)
		Object[][] entries = {{"惊喜优惠", SurpriseActivity.class}, {"当地人推荐", GuruActivity.class},
				{"地图", PlacesSlidMenuMapActivity.class}, {"旅行贴士", InfoActivity.class},
				{"酒店预订", BookingActivity.class}, {"我的收藏", FavActivity.class}, {"讨论", DiscussActivity.class},
				{"设置", SettingsActivity.class}, {"关于", AboutActivity.class}, {"更多应用", MoreActivity.class},
				{"精选专题", TopicsActivity.class}};
		// Each entry is tapped in the menu of the screen that the previous entry opened, so every
		// screen's menu is checked once.
		Activity screen = home;
		for (Object[] entry : entries) {
			String text = (String) entry[0];
			Activity next = tapMenu(host, screen, text);
			// Opening another screen from the menu finishes the one it was shown on.
			assertTrue(screen.isFinishing());
			assertEquals(text, entry[1], next.getClass());
			if (!(next instanceof TopicsActivity || next instanceof PlacesSlidMenuMapActivity)) {
				assertEquals(text, ((TextView) next.findViewById(R.id.title_text)).getText().toString());
			}
			assertMarked(openMenu(next), text);
			screen = next;
		}
		// the screen's own entry opens nothing and closes the menu
		assertEquals(null, tapMenu(host, screen, "精选专题"));
		assertFalse(menuList(screen).isShown());
	}

	@Test
	public void menuOfACityWithoutGurusHasNoGuruEntry() {
		// No pull is made here, so no sync runs and the guru entry must stay absent.
		Activity home = host.openCity("北京");
		List<String> entries = AppHost.texts(openMenu(home));
		assertFalse(entries.contains("当地人推荐"));
		assertTrue(entries.containsAll(Arrays.asList("精选专题", "惊喜优惠", "地图", "旅行贴士", "更多应用")));
	}

	@Test
	public void adOpensInWebAndOnceClosedStaysClosedOnTheNextStart() {
		Activity home = host.openCity("北京");
		ListView menu = openMenu(home);
		View ad = menu.findViewById(R.id.layout_menu_pic);
		ad.performClick();
		Activity web = host.follow();
		assertTrue(web instanceof WebActivity);
		assertEquals("北京饭店夏季特惠", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
		assertEquals("http://cityapps.example/beijing/hotels/",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// Connections are counted before the close tap. The tap must leave no more connections to
		// beijing.db open than it found.
		int open = openDatabases("beijing.db");
		menu.findViewById(R.id.layout_menu_close).performClick();
		assertTrue(openDatabases("beijing.db") <= open);
		assertFalse(ad.isShown());
		assertFalse(menu.findViewById(R.id.layout_menu_close).isShown());

		// The closed ad is kept across launches: the next menu has no footer.
		Activity again = host.launch();
		assertTrue(again instanceof TopicsActivity);
		assertEquals(0, openMenu(again).getFooterViewsCount());
	}

	/** How many connections to the database file stand open in the app. */
	private static int openDatabases(String file) {
		int open = 0;
		for (SQLiteDebug.DbStats db : SQLiteDebug.getDatabaseInfo().dbStats) {
			if (db.dbName.endsWith(file)) {
				open++;
			}
		}
		return open;
	}

	/** Shows the menu by a tap on the title's menu button, unless it shows, and returns its list, laid out. */
	public static ListView openMenu(Activity screen) {
		ListView menu = menuList(screen);
		// isShown is false while the sliding menu is closed, so calling this on an open menu does
		// not toggle it shut.
		if (!menu.isShown()) {
			screen.findViewById(R.id.title_left_button).performClick();
			AppHost.idle();
		}
		return menu;
	}

	private static ListView menuList(Activity screen) {
		View sliding = screen instanceof SlidingActivity ? ((SlidingActivity) screen).getSlidingMenu()
				: ((SlidingMapActivity) screen).getSlidingMenu();
		// The menu's list is looked up in the sliding menu's second child.
		return (ListView) ((ViewGroup) sliding).getChildAt(1).findViewById(R.id.listview);
	}

	/** Opens the screen's menu, taps the entry with the text, and starts the screen it asks for. */
	public static Activity tapMenu(AppHost host, Activity screen, String text) {
		ListView menu = openMenu(screen);
		View row = row(menu, text);
		// performItemClick wants the adapter position: the first visible position plus the row's
		// index among the shown children.
		menu.performItemClick(row, menu.getFirstVisiblePosition() + menu.indexOfChild(row), 0);
		return host.follow();
	}

	private static View row(ListView menu, String text) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (AppHost.texts(menu.getChildAt(i)).contains(text)) {
				return menu.getChildAt(i);
			}
		}
		throw new AssertionError("no menu entry " + text);
	}

	/** The entry with the text is the only one drawn as the current screen's. */
	private static void assertMarked(ListView menu, String text) {
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i).findViewById(R.id.item_layuout);
			if (item != null && item.isShown()
					&& shadowOf(item.getBackground()).getCreatedFromResId() == R.drawable.menu_item_bg_pressed) {
				marked.add(((TextView) item.findViewById(R.id.item_text)).getText().toString());
			}
		}
		// Comparing lists also fails when no entry is marked or when more than one is.
		assertEquals(Arrays.asList(text), marked);
	}
}
