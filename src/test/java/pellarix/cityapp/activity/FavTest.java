/*
 * Runs the favourites flow end to end under Robolectric. Each test opens Beijing's home through
 * AppHost. It saves places by going from the home to a topic to a place and tapping that place's
 * favourite button. It then opens the favourites screen from the sliding menu and checks its list,
 * its long-press dialog, the fav table and the map intent. The `saved` list records each place id
 * at the moment it is saved, so the database and map checks can compare against those ids. Calls
 * must run in order: `save` before `menu`, because the favourites screen is only read after it
 * opens.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;
import pellarix.cityapp.MySlidingMenuActivity;

/** Favourites (issue 12): places saved from their screen, listed by FavActivity from the menu. */
@RunWith(RobolectricTestRunner.class)
public class FavTest {
	/**
	 * JUnit builds a new FavTest for each test method, so each test gets its own host and its own
	 * empty `saved` list.
	 */
	private final AppHost host = new AppHost();
	private Activity home;
	/** The ids of the places saved, in the order saved. */
	private final List<String> saved = new ArrayList<String>();

	@Before
	public void openBeijing() {
		home = host.openCity("北京");
	}

	/** Opens the first topic from the home, its place in the given row, and taps its favourite button. */
	private void save(int placeRow) {
		((ListView) home.findViewById(R.id.listview)).performItemClick(null, 2, 2);
		// The click above is at position 2, with the list's header and the cover row at 0 and 1.
		// The click starts the topic screen, which follow returns.
		Activity topic = host.follow();
		// The places list is the first child of the viewflow container, so `placeRow` indexes the
		// rows of that first page.
		ListView places = (ListView) ((ViewGroup) topic.findViewById(R.id.viewflow)).getChildAt(0);
		places.performItemClick(null, placeRow, placeRow);
		Activity place = host.follow();
		// The id is read from the intent before the favourite tap, so `saved` keeps ids in save
		// order. The map test relies on that order.
		saved.add(place.getIntent().getStringExtra("place_id"));
		place.findViewById(R.id.title_right_button1).performClick();
	}

	/** Opens the sliding menu of a screen and taps its entry with the given text. */
	private Activity menu(Activity screen, String entry) {
		MySlidingMenuActivity activity = (MySlidingMenuActivity) screen;
		// The menu is opened first. Its ListView is then found by searching the whole decor view
		// for the list that shows `menuAdapter`, not by a view id.
		activity.findViewById(R.id.title_left_button).performClick();
		ListView menu = find(activity.getWindow().getDecorView(), activity.menuAdapter);
		for (int i = 0; i < activity.menuAdapter.getCount(); i++) {
			// Matching on `entry + ":"` avoids picking another entry that only starts with the
			// same words.
			if (activity.menuAdapter.getItem(i).startsWith(entry + ":")) {
				menu.performItemClick(null, i, i);
				return host.follow();
			}
		}
		// If no entry matches, the test fails with the entry text as the message.
		throw new AssertionError(entry);
	}

	/**
	 * Searches depth-first, in child order, for the ListView whose adapter is `adapter` by
	 * identity. A list with header or footer views wraps its adapter in a HeaderViewListAdapter,
	 * so that wrapper is unwrapped before comparing. Returns null when no list in the tree
	 * matches.
	 */
	private static ListView find(View view, ListAdapter adapter) {
		if (view instanceof ListView) {
			ListAdapter shown = ((ListView) view).getAdapter();
			if (shown instanceof HeaderViewListAdapter) {
				shown = ((HeaderViewListAdapter) shown).getWrappedAdapter();
			}
			if (shown == adapter) {
				return (ListView) view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i), adapter);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Holds a row down past the long-press time, releases it, and returns the dialog shown. */
	private static AlertDialog longPress(ListView list, int position) {
		// getChildAt counts laid-out rows, so `position` is a row on screen. It matches an adapter
		// position only while the list is at its top.
		View row = list.getChildAt(position);
		// The touch lands at the row's vertical middle and 10 pixels in from the left.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Idles past the tap timeout plus the long-press timeout, with 100 ms to spare, so the
		// long press fires before ACTION_UP arrives.
		AppHost.idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		// The release reuses the same down time, so the view treats it as the end of the same
		// gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		AppHost.idle();
		// This is null if the long press opened no dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's entries; a tap on the one with the given text. */
	private static List<String> choose(AlertDialog dialog, String entry) {
		// The entries are read before the tap and then returned. If `entry` is absent, indexOf
		// gives -1, and that -1 is passed as the clicked position.
		List<String> entries = AppHost.texts(dialog.getListView());
		int which = entries.indexOf(entry);
		dialog.getListView().performItemClick(null, which, which);
		// Lets work posted by the dialog's click handler run before the caller checks the list.
		AppHost.idle();
		return entries;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads only rows that are laid out, not every adapter position.
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		return names;
	}

	@Test
	public void placeSavedFromItsScreenIsListedAndSurvivesARestart() {
		save(1);
		ListView list = (ListView) menu(home, "我的收藏").findViewById(R.id.listview);
		assertEquals(Arrays.asList("故宫"), names(list));

		// A fresh launch of the app must still list the place, so the favourite lives in storage
		// and not only in the first screen.
		Activity again = host.launch();
		list = (ListView) menu(again, "我的收藏").findViewById(R.id.listview);
		assertEquals(Arrays.asList("故宫"), names(list));
	}

	@Test
	public void deleteRemovesItFromTheDatabase() {
		save(1);
		ListView list = (ListView) menu(home, "我的收藏").findViewById(R.id.listview);
		// With a single favourite, the row is both first and last, so the dialog offers only "删除".
		assertEquals(Arrays.asList("删除"), choose(longPress(list, 0), "删除"));
		// The long press only offers the dialog: its release opens no place.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// Deleting removes the row from the open list without reopening the screen.
		assertEquals(0, list.getChildCount());

		// Opens the "PlaceHelper" database read-only, straight from its file, to show the row is
		// gone from storage and not just hidden.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("PlaceHelper").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The query uses the id that `save` recorded.
		Cursor rows = db.rawQuery("SELECT * FROM fav WHERE place_id = ?", new String[] { saved.get(0) });
		assertEquals(0, rows.getCount());
		rows.close();
		db.close();
	}

	@Test
	public void movingTheLastItemUpPutsTheFirstLast() {
		save(1);
		save(2);
		ListView list = (ListView) menu(home, "我的收藏").findViewById(R.id.listview);
		assertEquals(Arrays.asList("故宫", "天坛"), names(list));
		// The first item offers no move up, the last no move down.
		AlertDialog first = longPress(list, 0);
		// The first row offers "下移" but no "上移".
		assertEquals(Arrays.asList("删除", "下移"), AppHost.texts(first.getListView()));
		first.dismiss();
		// The second row offers "上移" but no "下移". Choosing it swaps the two rows in place.
		assertEquals(Arrays.asList("删除", "上移"), choose(longPress(list, 1), "上移"));
		assertEquals(Arrays.asList("天坛", "故宫"), names(list));
	}

	@Test
	public void mapButtonSendsAllFavouritesIds() {
		save(1);
		save(2);
		Activity fav = menu(home, "我的收藏");
		fav.findViewById(R.id.title_right_button).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlacesMapActivity.class.getName(), map.getComponent().getClassName());
		// Both ids are joined with ":" in save order, for example a first id `a` and a second id
		// `b` give "a:b".
		assertEquals(saved.get(0) + ":" + saved.get(1), map.getStringExtra("places_id"));
	}
}
