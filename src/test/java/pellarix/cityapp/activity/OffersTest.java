/*
 * Tests the offers screen, SurpriseActivity, opened from Beijing's home, with native graphics so
 * drawables can be inspected. `openOffers` waits until the cards show NIGHT_TOUR. `list` switches
 * to the list view with the title's right button. `isNew` reads the is_new column straight from
 * the city database file, so a tap is checked in storage. `backHome` resumes the home so its badge
 * recounts. The tests cover the list's marks, marking an offer read, paging the cards, which
 * offer's details a card opens, and the booking mark.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;

/** The offers screen (issue 11), opened from Beijing's home; the server sends three offers, all new. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {
	/**
	 * These are the titles of the three offers the server sends. The tests find rows and cards by
	 * these texts.
	 */
	private static final String NIGHT_TOUR = "故宫夜游特别场，限量预约", HOTEL = "北京饭店长安街景观房", CRAYFISH = "簋街小龙虾晚市八折";
	private final AppHost host = new AppHost();
	private Activity home;

	/** Opens Beijing and taps the offers button of the home's title; the cards show the offers. */
	private SurpriseActivity openOffers() {
		home = host.openCity("北京");
		home.findViewById(R.id.title_right_button).performClick();
		SurpriseActivity offers = (SurpriseActivity) host.follow();
		// The cards fill asynchronously, so the test waits for the first offer's text.
		host.waitFor(() -> AppHost.texts(offers.findViewById(R.id.viewflow)).contains(NIGHT_TOUR));
		return offers;
	}

	/** Switches the offers screen to its list. */
	private static ListView list(SurpriseActivity offers) {
		// The same button switches back to the cards, as another test uses it.
		offers.findViewById(R.id.title_right_button).performClick();
		AppHost.idle();
		return (ListView) offers.findViewById(R.id.listview);
	}

	private static boolean marked(View offer) {
		return offer.findViewById(R.id.surprise_new).getVisibility() == View.VISIBLE;
	}

	/** is_new of an offer in the city database. */
	private static String isNew(int id) {
		// The city database sits under the app's files directory, and it is opened read-only.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pellarix/beijing/beijing.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select is_new from city_surprise where id = ?", new String[] { String.valueOf(id) });
		// An id with no row makes getString throw, which fails the test.
		c.moveToFirst();
		String isNew = c.getString(0);
		c.close();
		db.close();
		return isNew;
	}

	private String newCount() {
		return ((TextView) home.findViewById(R.id.title_right_cityoffer)).getText().toString();
	}

	/** Back from the offers screen to the home, which resumes. */
	private void backHome(SurpriseActivity offers) {
		offers.onBackPressed();
		// Only the home's controller is paused and resumed, which makes it recount its badge.
		for (ActivityController<? extends Activity> controller : host.activities) {
			if (controller.get() == home) {
				controller.pause().resume();
			}
		}
	}

	@Test
	public void listShowsTheServersOffersWithTheNewOnesMarked() {
		SurpriseActivity offers = openOffers();
		assertEquals("3", newCount());
		ListView list = list(offers);
		assertEquals(3, list.getChildCount());
		assertEquals(Arrays.asList(NIGHT_TOUR, "¥120"), AppHost.texts(list.getChildAt(0)));
		// The hotel row has no price text; it is a booking.
		assertEquals(Arrays.asList(HOTEL), AppHost.texts(list.getChildAt(1)));
		assertEquals(Arrays.asList(CRAYFISH, "¥88"), AppHost.texts(list.getChildAt(2)));
		for (int i = 0; i < 3; i++) {
			assertTrue(marked(list.getChildAt(i)));
		}
	}

	@Test
	public void openingAnOfferMarksItReadAndLowersTheNewCount() {
		SurpriseActivity offers = openOffers();
		ListView list = list(offers);
		// The tap marks only offer 13, CRAYFISH, as read, and offer 11 stays new.
		Touches.tapRow(list, CRAYFISH);
		assertEquals("false", isNew(13));
		assertEquals("true", isNew(11));
		assertEquals(WebActivity.class, host.follow().getClass());

		backHome(offers);
		assertEquals("2", newCount());
		// opened again, the list marks the others only
		home.findViewById(R.id.title_right_button).performClick();
		SurpriseActivity again = (SurpriseActivity) host.follow();
		host.waitFor(() -> AppHost.texts(again.findViewById(R.id.viewflow)).contains(NIGHT_TOUR));
		list = list(again);
		assertTrue(marked(Touches.row(list, NIGHT_TOUR)));
		// After reopening, only the offer that was read loses its mark.
		assertTrue(!marked(Touches.row(list, CRAYFISH)));
	}

	@Test
	public void cardsPageToTheNextOfferAndTheDotsFollow() {
		SurpriseActivity offers = openOffers();
		View flow = offers.findViewById(R.id.viewflow), dots = offers.findViewById(R.id.viewflowindic);
		assertEquals(Arrays.asList("¥120", NIGHT_TOUR, "分享", "查看详情"), AppHost.texts(flow));
		// The dots read "1/3" on the first of the three cards.
		assertEquals("1/3", Touches.dots(dots));

		// Swiping from right to left moves to the next card.
		Touches.swipe(flow, 0.8f, 0.2f);
		assertEquals(Arrays.asList(HOTEL, "分享", "查看详情"), AppHost.texts(flow));
		assertEquals("2/3", Touches.dots(dots));
		// a booking: its mark beside the text, no price
		TextView content = (TextView) flow.findViewById(R.id.content_text);
		// The left compound drawable, index 0, is the booking image.
		assertEquals(R.drawable.is_booking_image, shadowOf(content.getCompoundDrawables()[0]).getCreatedFromResId());
		// the details are those of the card shown
		flow.findViewById(R.id.detail_layout).performClick();
		// Opening details from the second card marks offer 12 as read.
		assertEquals("false", isNew(12));
		assertEquals("true", isNew(11));
		assertEquals("http://cityapps.example/beijing/hotels/", host.follow().getIntent().getStringExtra("url"));
	}

	@Test
	public void aCardsDetailsAfterAListRowWasOpenedAreThoseOfTheCardShown() {
		SurpriseActivity offers = openOffers();
		Touches.tapRow(list(offers), CRAYFISH);
		// Closes the details screen opened from the row and returns to the offers screen.
		host.follow().finish();
		// back on the cards, which show the first offer
		offers.findViewById(R.id.title_right_button).performClick();
		AppHost.idle();
		View flow = offers.findViewById(R.id.viewflow);
		assertTrue(AppHost.texts(flow).contains(NIGHT_TOUR));
		flow.findViewById(R.id.detail_layout).performClick();
		// The details must carry the title of the card shown, not of the row last opened.
		assertEquals(NIGHT_TOUR, host.follow().getIntent().getStringExtra("title_text"));
	}

	@Test
	public void bookingOfferShowsTheBookingMarkInsteadOfAPrice() {
		SurpriseActivity offers = openOffers();
		ListView list = list(offers);
		View hotel = Touches.row(list, HOTEL), tour = Touches.row(list, NIGHT_TOUR);
		// A booking row shows booking_icon in place of short_desc_text, and the priced tour row
		// does the reverse.
		assertEquals(View.VISIBLE, hotel.findViewById(R.id.booking_icon).getVisibility());
		assertEquals(View.GONE, hotel.findViewById(R.id.short_desc_text).getVisibility());
		assertEquals(View.GONE, tour.findViewById(R.id.booking_icon).getVisibility());
		assertEquals(View.VISIBLE, tour.findViewById(R.id.short_desc_text).getVisibility());
	}
}
