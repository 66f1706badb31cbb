/*
 * Opens New York's maps and checks what the map view draws, by rendering it to a bitmap canvas and
 * reading Robolectric's LEGACY canvas description back as "name@x,y" pins. The drawn pins are
 * compared with the city model's places: one pin per place in the same order, each from its
 * category's drawable, with the map centred on and spanning their latitude and longitude box.
 * Further tests cover the category filter of the menu map, the pin of the phone's own position,
 * and the bubble a pin tap raises.
 */
package pellarix.cityapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.gonglve.nn.R;
import com.google.android.maps.GeoPoint;

import pellarix.cityapp.AppHost;
import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.activity.PlacesMapActivity;
import pellarix.cityapp.activity.PlacesSlidMenuMapActivity;
import pellarix.cityapp.model.City;

/** The maps (issue 9): pins by category framed on their places, the filter, my pin, the bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapTest {
	/** The pin of each category bit: 1 spot, 2 food, 4 shopping, 8 entertainment, 16 hotel. */
	private static final String[] PINS = { "spot", "food", "shopping", "entertainment", "hotel" };

	/**
	 * A new AppHost per test, so each map starts from a freshly opened city.
	 */
	private final AppHost host = new AppHost();

	/** Opens 纽约 (west of Greenwich), its topic 初到纽约 from the home list, and the map button of that topic. */
	private PlacesMapActivity openTopicMap() {
		Activity home = host.openCity("纽约");
		// The row is found anywhere in the window, through the recursive tapRow below.
		assertTrue(tapRow(home.getWindow().getDecorView(), "初到纽约"));
		Activity topic = host.next();
		topic.findViewById(R.id.title_right_button).performClick();
		return (PlacesMapActivity) host.next();
	}

	/** Taps the row of a shown list that holds this text. */
	static boolean tapRow(View view, String text) {
		// Hidden subtrees are skipped, so a row of a closed list is never clicked.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (AppHost.texts(row).contains(text)) {
					// The position comes from the list itself; the id passed is 0.
					list.performItemClick(row, list.getPositionForView(row), 0);
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The first shown row with the text in any child ends the search.
				if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		// No shown list holds the text; callers assert on this result.
		return false;
	}

	/** What the map draws: one "drawable name @x,y" per pin, in drawing order. */
	private static List<String> drawnPins(BaseMapActivity map) {
		// The bitmap has the map view's size, so drawn coordinates are the view's own.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.mMapView.getWidth(), map.mMapView.getHeight(),
				Bitmap.Config.ARGB_8888));
		map.mMapView.draw(canvas);
		List<String> pins = new ArrayList<String>();
		// The canvas description names each drawn drawable with its coordinates; the signs allow
		// pins drawn left of or above the view.
		Matcher m = Pattern.compile("drawable/(\\w+) at \\((-?\\d+),(-?\\d+)\\)").matcher(shadowOf(canvas).getDescription());
		while (m.find()) {
			pins.add(m.group(1) + "@" + m.group(2) + "," + m.group(3));
		}
		return pins;
	}

	/** The places of the topic that openTopicMap opens, in the topic's order. */
	private static List<City.CityPlace> topicPlaces(PlacesMapActivity map) {
		for (City.CityTopic topic : map.city.city_topics) {
			if (topic.name.equals("初到纽约")) {
				// The topic's places in the order the topic holds them, which the pins must
				// follow.
				return topic.places;
			}
		}
		throw new AssertionError("no topic");
	}

	private static String pinName(String pin) {
		return pin.substring(0, pin.indexOf('@'));
	}

	/** The map shows one pin per place, each its category's pin, and is centred on their box. */
	private static void assertPinsOf(BaseMapActivity map, List<City.CityPlace> places) {
		List<String> pins = drawnPins(map);
		// One pin per place, and no pin besides.
		assertEquals(places.size(), pins.size());
		// Each bound starts at the far end of the int range, so the first place sets it.
		int minLa = Integer.MAX_VALUE, maxLa = -Integer.MAX_VALUE, minLo = Integer.MAX_VALUE, maxLo = -Integer.MAX_VALUE;
		for (int i = 0; i < places.size(); i++) {
			City.CityPlace place = places.get(i);
			// Overlay item i carries place i's id as its snippet, so the order of items matches
			// the places.
			assertEquals(place.id, map.itemizedOverlay.overlayItems.get(i).getSnippet());
			// The category is taken as one bit: for category 4 numberOfTrailingZeros gives 2,
			// PINS[2] is "shopping", and the pin must be map_shopping_pin.
			assertEquals("map_" + PINS[Integer.numberOfTrailingZeros(place.category)] + "_pin", pinName(pins.get(i)));
			// Degrees are scaled to millionths and truncated, the E6 form GeoPoint uses; -74.1724
			// becomes -74172400.
			minLa = Math.min(minLa, (int) (place.latitude * 1e6));
			maxLa = Math.max(maxLa, (int) (place.latitude * 1e6));
			minLo = Math.min(minLo, (int) (place.longitude * 1e6));
			maxLo = Math.max(maxLo, (int) (place.longitude * 1e6));
		}
		GeoPoint centre = map.mMapView.getMapCenter();
		// The centre must lie within 2 millionths of the box's middle.
		assertEquals((minLa + maxLa) / 2, centre.getLatitudeE6(), 2);
		assertEquals((minLo + maxLo) / 2, centre.getLongitudeE6(), 2);
		// The visible span must be wider than the box, so every pin is on screen.
		assertTrue(map.mMapView.getLatitudeSpan() > maxLa - minLa);
		assertTrue(map.mMapView.getLongitudeSpan() > maxLo - minLo);
	}

	@Test
	public void topicMapHoldsOnePinPerPlaceByCategoryCentredOnTheirBoxWestOfGreenwich() {
		PlacesMapActivity map = openTopicMap();
		// The map's title is the topic's name.
		assertEquals("初到纽约", AppHost.texts(map.getWindow().getDecorView()).get(0));
		assertPinsOf(map, topicPlaces(map));
	}

	@Test
	public void menuMapFilterLeavesOnlyThatCategorysPins() {
		Activity home = host.openCity("纽约");
		home.findViewById(R.id.title_left_button).performClick();
		AppHost.idle();
		// The menu is open, so its list is shown and its map row can be tapped.
		assertTrue(tapRow(home.getWindow().getDecorView(), "地图"));
		PlacesSlidMenuMapActivity map = (PlacesSlidMenuMapActivity) host.next();
		// The menu map starts with a pin for every place of the city.
		assertPinsOf(map, map.city.all_place);

		// A tap on the title opens the category filter.
		map.findViewById(R.id.title_text_layout).performClick();
		ViewGroup menu = (ViewGroup) map.findViewById(R.id.menu_layout);
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup line = (ViewGroup) menu.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++) {
				if (AppHost.texts(line.getChildAt(j)).contains("景点")) {
					// The filter is laid out in lines of buttons; the one showing 景点 is clicked.
					line.getChildAt(j).performClick();
				}
			}
		}
		// Choosing closes the filter and the title shows the chosen category.
		assertEquals(View.GONE, map.findViewById(R.id.hole_menu_layout).getVisibility());
		assertEquals("景点", AppHost.texts(map.findViewById(R.id.title_text_layout)).get(0));
		List<City.CityPlace> spots = new ArrayList<City.CityPlace>();
		for (City.CityPlace place : map.city.all_place) {
			// Category 1 is the spot bit, the one 景点 stands for.
			if (place.category == 1) {
				spots.add(place);
			}
		}
		// The filter must drop some places and keep more than one, or the check below would prove
		// little.
		assertTrue(spots.size() > 1 && spots.size() < map.city.all_place.size());
		assertPinsOf(map, spots);
	}

	@Test
	public void locationUpdateMovesMyPinAndTheMapFramesIt() {
		PlacesMapActivity map = openTopicMap();
		LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// the title's location button shows my position
		map.findViewById(R.id.title_right_button).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7357);
		fix.setLongitude(-74.1724);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix carries a current wall time and elapsed time before the location manager
		// delivers it.
		shadowOf(locationManager).simulateLocation(fix);
		AppHost.idle();

		List<String> pins = drawnPins(map);
		// The topic's three places plus one pin of the phone's own, drawn last.
		assertEquals(4, pins.size());
		assertEquals("tcl_my_location", pinName(pins.get(3)));
		GeoPoint me = map.itemizedOverlay.overlayItems.get(3).getPoint();
		// 40.7357 degrees is 40735700 in millionths.
		assertEquals(40735700, me.getLatitudeE6(), 1);
		assertEquals(-74172400, me.getLongitudeE6(), 1);
		// the map now spans my pin too: its west edge is mine
		int east = Integer.MIN_VALUE;
		for (City.CityPlace place : topicPlaces(map)) {
			// The east-most place sets the box's other edge.
			east = Math.max(east, (int) (place.longitude * 1e6));
		}
		// With the phone west of every place, the centre longitude is the middle of its longitude
		// and the east-most place's.
		assertEquals((me.getLongitudeE6() + east) / 2, map.mMapView.getMapCenter().getLongitudeE6(), 2);

		// the next fix, five seconds later, moves it: one pin of mine, where I am now
		AppHost.idleFor(5000);
		fix.setLatitude(40.7);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(fix);
		AppHost.idle();
		// Still four pins: the phone's pin moved rather than a second one being added.
		assertEquals(4, drawnPins(map).size());
		assertEquals(40700000, map.itemizedOverlay.overlayItems.get(3).getPoint().getLatitudeE6(), 1);
	}

	@Test
	public void tappingAPinsBubbleOpensItsPlace() {
		PlacesMapActivity map = openTopicMap();
		// The second pin drawn is the second place's, since pins follow the topic's order.
		String pin = drawnPins(map).get(1);
		String[] at = pin.substring(pin.indexOf('@') + 1).split(",");
		int x = Integer.parseInt(at[0]);
		// The touch goes 5 pixels above the point where the pin was drawn.
		int y = Integer.parseInt(at[1]) - 5;
		long t = SystemClock.uptimeMillis();
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up 80 ms apart at one point make a tap on the map view.
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle();

		City.CityPlace place = topicPlaces(map).get(1);
		// The bubble is the arrow's parent view.
		View bubble = (View) map.findViewById(R.id.popview_arrow).getParent();
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// The bubble's first text is the tapped place's name.
		assertEquals(place.zh_name, AppHost.texts(bubble).get(0));
		map.findViewById(R.id.popview_arrow).performClick();
		Activity opened = host.next();
		assertTrue(opened instanceof PlaceActivity);
		// The place screen gets the place's id under PlaceActivity's key and shows its name.
		assertEquals(place.id, opened.getIntent().getStringExtra(PlaceActivity.KEY_PLACE_ID));
		assertTrue(AppHost.texts(opened.getWindow().getDecorView()).contains(place.zh_name));
	}
}
