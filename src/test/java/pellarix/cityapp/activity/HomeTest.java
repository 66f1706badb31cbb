/*
 * Exercises a city's home screen: its rows, the pull-to-refresh sync, the offers badge, relaunch
 * and leaving. Each test calls `open`, which builds a fresh AppHost and home. `pull` drags the
 * list and waits until the "正在刷新..." text is gone. `rows` renders every adapter position through
 * getView, so the list is described whatever its scroll. `pictures` and `topicsHolding` read the
 * City model held by MyApplication to check what a sync changed in memory, beside what the screen
 * shows.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;
import pellarix.cityapp.MyApplication;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.City.CityPictrue;
import pellarix.cityapp.model.City.CityTopic;

/** A city's home (TopicsActivity): its rows, the pull-to-refresh sync, the offers badge, leaving. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private AppHost host;
	private Activity home;
	private ListView list;

	/** Opens a city's home (its Chinese name) as a user does. */
	private void open(String city) {
		// A host is made per call, so a test that relaunches uses host.launch rather than calling
		// `open` again.
		host = new AppHost();
		home = host.openCity(city);
		list = (ListView) home.findViewById(R.id.listview);
	}

	@Test
	public void showsThePackagesRowsAndCounts() {
		open("北京");
		assertEquals(Arrays.asList("cover", "皇城根下 3", "京城美食 2", "购物与夜生活 3"), rows());
		assertEquals("3", offerBadge());
		assertEquals(View.VISIBLE, home.findViewById(R.id.first_show).getVisibility());
	}

	@Test
	public void pullSyncsWithTheServerAndASecondPullAddsNothing() {
		open("北京");
		// Before the sync, place 101 has pictures 1001 and 1002. After it, only 1001 is left.
		assertEquals(Arrays.asList("1001", "1002"), pictures("101"));
		pull();
		// the sync deletes 京城美食 with its links; 簋街, which it held, stays in the topics that hold it
		List<String> synced = Arrays.asList("cover", "当地人带你玩转北京 1", "皇城根下 3", "购物与夜生活 3", "胡同与老街 2 new");
		assertEquals(synced, rows());
		// topicsHolding searches the guru topics as well as the topics, so topic 4 can be a guru
		// topic.
		assertEquals(Arrays.asList("4", "5"), topicsHolding("105"));
		assertEquals(Arrays.asList("1001"), pictures("101"));
		// The last sync time is stored under "beijing1" in `addcolumn`, and the list shows it
		// after "上次更新：".
		String time = ((MyApplication) home.getApplication()).addcolumn.getString("beijing1", null);
		assertTrue(AppHost.texts(list).contains("上次更新：" + time));
		assertEquals(View.GONE, home.findViewById(R.id.first_show).getVisibility());

		// A second pull with nothing new on the server must leave the rows as they were, with no
		// duplicates.
		pull();
		assertEquals(synced, rows());
	}

	@Test
	public void theOffersBadgeCountsTheUnreadOffersAcrossASync() {
		open("北京");
		home.findViewById(R.id.title_right_button).performClick();
		Activity surprise = host.follow();
		ListView offers = (ListView) surprise.findViewById(R.id.listview);
		surprise.findViewById(R.id.title_right_button).performClick();
		// The offers fill in asynchronously after the switch to the list, hence the wait for three
		// rows.
		host.waitFor(() -> offers.getChildCount() == 3);
		offers.performItemClick(offers.getChildAt(0), 0, 0);
		surprise.finish();
		// Pausing and resuming the home makes it recount the badge, so opening one of three offers
		// gives "2". The pull that follows shows the sync keeps that read state.
		controller(home).pause().resume();
		assertEquals("2", offerBadge());
		pull();
		assertEquals("2", offerBadge());
	}

	@Test
	public void theTitleLeavesToTheCatalogueAndTheHintShowsOnce() {
		open("北京");
		// Every activity the host started is destroyed before relaunch, so launch starts the app
		// from scratch. The stored city sends it straight to TopicsActivity.
		for (ActivityController<? extends Activity> c : host.activities) {
			c.pause().stop().destroy();
		}
		Activity again = host.launch();
		assertTrue(again instanceof TopicsActivity);
		assertEquals(View.GONE, again.findViewById(R.id.first_show).getVisibility());
		again.findViewById(R.id.title_text_layout).performClick();
		assertTrue(again.isFinishing());
		assertTrue(host.follow() instanceof CollectionsActivity);
	}

	@Test
	public void theExitDialogsOkStopsDownloadsAndClosesTheCatalogue() {
		open("北京");
		// Relies on `open` having started the catalogue as the host's second activity.
		Activity catalogue = host.activities.get(1).get();
		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(home.isFinishing());
		assertTrue(catalogue.isFinishing());
		// The exit also starts a service with flag "stop".
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("stop", stop.getStringExtra("flag"));
	}

	@Test
	public void aTapOnTheFootOfTheListOpensNothing() {
		open("北京");
		// scrolled to its foot with the finger
		Touches.drag(list, 0.5f, 0.7f, 0.5f, 0.1f);
		AppHost.idleFor(500);
		View foot = list.getChildAt(list.getChildCount() - 1);
		// Checks that the last laid-out child is the last adapter position, that is, the list's
		// foot.
		assertEquals(list.getCount() - 1, list.getPositionForView(foot));
		// its top, above the shake control's bar
		Touches.drag(foot, 0.5f, 0.1f, 0.5f, 0.1f);
		AppHost.idleFor(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void aSyncThatCannotBeAppliedLeavesTheLastSyncTimeAndTheCityOpensAgain() {
		// 上海's server sends a place in a new topic, and the topic without the guru's present
		open("上海");
		pull();
		// With no "shanghai1" key, the failed sync recorded no time, and the header shows no
		// "上次更新".
		assertFalse(((MyApplication) home.getApplication()).addcolumn.contains("shanghai1"));
		assertFalse(AppHost.texts(list).toString().contains("上次更新"));
		for (ActivityController<? extends Activity> c : host.activities) {
			c.pause().stop().destroy();
		}
		assertTrue(host.launch() instanceof TopicsActivity);
	}

	/** Pulls the list down at its top with the finger, as a user does, and waits for the sync to end. */
	private void pull() {
		AppHost.pull(list);
		assertTrue(AppHost.texts(list).contains("正在刷新..."));
		host.waitFor(() -> !AppHost.texts(list).contains("正在刷新..."));
	}

	/** Each row of the home list: "cover", or "title count" with " new" when its badge shows. */
	private List<String> rows() {
		// getView(i, null, list) builds a fresh row for each position, so rows scrolled off screen
		// are included too.
		Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row with top_image is the cover and has no title or count.
			if (row.findViewById(R.id.top_image) != null) {
				rows.add("cover");
				continue;
			}
			View badge = row.findViewById(R.id.topic_new);
			rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " "
					+ ((TextView) row.findViewById(R.id.size_text)).getText()
					+ (badge != null && badge.getVisibility() == View.VISIBLE ? " new" : ""));
		}
		return rows;
	}

	private String offerBadge() {
		TextView count = (TextView) home.findViewById(R.id.title_right_cityoffer);
		// Returns null while the badge is hidden, so a hidden badge is told apart from any shown
		// count.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
	}

	private List<String> pictures(String placeId) {
		List<String> ids = new ArrayList<String>();
		for (CityPictrue picture : ((MyApplication) home.getApplication()).city.getPlace(placeId).pictures) {
			ids.add(picture.id);
		}
		return ids;
	}

	private List<String> topicsHolding(String placeId) {
		City city = ((MyApplication) home.getApplication()).city;
		// The topics are copied before addAll, so the model's own city_topics list is not changed.
		List<CityTopic> topics = new ArrayList<CityTopic>(city.city_topics);
		topics.addAll(city.city_guru);
		List<String> ids = new ArrayList<String>();
		for (CityTopic topic : topics) {
			if (topic.places.contains(city.getPlace(placeId))) {
				ids.add(topic.id);
			}
		}
		return ids;
	}

	private ActivityController<? extends Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> c : host.activities) {
			if (c.get() == activity) {
				return c;
			}
		}
		// Fails when the activity was not started through this host.
		throw new AssertionError(activity);
	}
}
