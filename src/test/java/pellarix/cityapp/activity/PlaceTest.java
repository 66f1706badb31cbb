/*
 * Drives Beijing's topic and place screens the way a user would: AppHost opens the city, a home
 * row leads to a TopicActivity, and a topic row leads to a PlaceActivity, with each started screen
 * picked up by host.follow or host.next. The helpers share one AppHost and the home field, and
 * every test builds its own chain of screens from the start. Assertions compare the flattened
 * texts of a window, drawable resource ids and the intents the app starts. NATIVE graphics mode
 * gives real bitmaps, which the pixel checks on pictures need.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;

/** Topics, places and their pictures (issue 7), reached from Beijing's home as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceTest {
	/**
	 * JUnit builds a new instance for each test, so every test starts with its own AppHost.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Set by openTopic and by the ratings test, whose waitFor lambda reads the home's texts.
	 */
	private Activity home;

	/** Opens Beijing and taps the home's row of a topic. */
	private TopicActivity openTopic(String topic) {
		home = host.openCity("北京");
		// tapRow throws an AssertionError when no shown row holds the topic's text, so a missing
		// topic fails at this line.
		Touches.tapRow((ListView) home.findViewById(R.id.listview), topic);
		// The cast fails unless the tap started a TopicActivity.
		return (TopicActivity) host.follow();
	}

	private static ListView page(TopicActivity topic) {
		// The tests rely on child 0 of the flow being the list of the topic now shown, also after
		// a swipe: the first test swipes and then finds the next topic's place in this child.
		return (ListView) ((ViewGroup) topic.findViewById(R.id.viewflow)).getChildAt(0);
	}

	private PlaceActivity openPlace(TopicActivity topic, String place) {
		Touches.tapRow(page(topic), place);
		return (PlaceActivity) host.follow();
	}

	private static List<String> texts(Activity activity) {
		// Every text under the window's decor view, in the order AppHost.texts collects them.
		return AppHost.texts(activity.getWindow().getDecorView());
	}

	@Test
	public void topicListsItsPlacesAndASwipeShowsTheNextTopic() {
		// the phone is at Tian'anmen
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The location is set before the topic opens, so the distances on its rows are measured
		// from here.
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		TopicActivity topic = openTopic("皇城根下");
		assertEquals("", ((TextView) topic.findViewById(R.id.title0_text)).getText().toString());
		// Near distances show in metres with one decimal and far ones in kilometres, for example
		// 故宫 at 845.0 m against 天坛 at 3.2 km.
		assertEquals("[皇城根下, 京城美食, 故宫、天坛和景山，一天读懂皇城。, 共3个地点, 故宫, 845.0 m, 天坛, 3.2 km, 景山公园, 1.9 km]",
				texts(topic).toString());

		// the map button gets the topic's places
		topic.findViewById(R.id.title_right_button).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The place ids of the shown topic, joined with colons in the topic's order: three places
		// give three ids.
		assertEquals("101:102:107", map.getStringExtra("places_id"));

		// A finger moving from 80% to 20% of the width, right to left, brings the next topic.
		Touches.swipe(topic.findViewById(R.id.viewflow), 0.8f, 0.2f);
		assertEquals("[皇城根下, 京城美食, 购物与夜生活, 烤鸭和簋街的小龙虾。, 共2个地点, 全聚德（前门店）, 1.1 km, 簋街, 4.1 km]",
				texts(topic).toString());
		// a tap opens the place of the topic now shown
		PlaceActivity place = openPlace(topic, "簋街");
		// The place screen's title is the tapped place's name.
		assertEquals("簋街", ((TextView) place.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void placeShowsTheRowsOfItsInfo() {
		PlaceActivity place = openPlace(openTopic("皇城根下"), "故宫");
		// texts holds the title first, then the info rows, then the two section headers and their
		// places.
		List<String> texts = texts(place);
		// a row for each key of its info, in the app's order; no rating has come from the server yet
		assertEquals("[故宫, 明清两代的皇家宫殿, 世界上现存规模最大的木质结构古建筑群。, 东城区景山前街4号, 地铁1号线天安门东站, "
				+ "8:30-17:00，周一闭馆, www.dpm.org.cn, 010-85007421, 旺季60元，淡季40元, 从午门进，神武门出。, 搜索附近的酒店]",
				texts.subList(0, texts.indexOf("附近的地点")).toString());
		// the places related through its topics
		assertEquals("[景山公园, 1.0 km, 天坛, 4.0 km]", texts.subList(texts.indexOf("相关的地点") + 1, texts.size()).toString());

		// the page scrolls, and a web row opens its page
		View scroll = place.findViewById(R.id.my_scrollview);
		// The scroll offset before the drag; an upward drag from 90% to 20% of the height must
		// raise it.
		int top = scroll.getScrollY();
		Touches.drag(scroll, 0.5f, 0.9f, 0.5f, 0.2f);
		assertTrue(scroll.getScrollY() > top);
		((View) Touches.find(place.getWindow().getDecorView(), "www.dpm.org.cn").getParent()).performClick();
		// The web row's text lacks a scheme, but the started screen gets a full http URL.
		assertEquals("http://www.dpm.org.cn", host.follow().getIntent().getStringExtra("url"));

		// a related place takes the screen; back shows the first place again, then leaves
		View related = Touches.find(place.getWindow().getDecorView(), "天坛");
		// The text view itself has no listener, so the loop climbs to the first ancestor that has
		// one.
		while (!related.hasOnClickListeners()) {
			related = (View) related.getParent();
		}
		related.performClick();
		assertEquals("[天坛, 明清皇帝祭天之所]", texts(place).subList(0, 2).toString());
		// The place screen keeps the places it showed: the first back returns to 故宫 inside the
		// same activity, and only the second back finishes it.
		place.onBackPressed();
		assertEquals("[故宫, 明清两代的皇家宫殿]", texts(place).subList(0, 2).toString());
		assertFalse(place.isFinishing());
		place.onBackPressed();
		assertTrue(place.isFinishing());
	}

	@Test
	public void placeWhoseRatingTheServerSentShowsItsStars() {
		// This test opens the home itself because it must pull the list before choosing a topic.
		home = host.openCity("北京");
		ListView list = (ListView) home.findViewById(R.id.listview);
		// pulled down, the home syncs with the server, which sends the ratings
		Touches.drag(list, 0.5f, 0.1f, 0.5f, 0.9f);
		// The sync runs in the background, so the test waits for the text the server's reply
		// brings.
		host.waitFor(() -> texts(home).contains("当地人带你玩转北京"));
		Touches.tapRow(list, "皇城根下");
		PlaceActivity place = openPlace((TopicActivity) host.follow(), "天坛");

		// The rating and its review count appear only after the sync; the other tests see no
		// rating.
		assertTrue(texts(place).containsAll(Arrays.asList("3.5", "来自 6210 条到到网点评")));
		int[] stars = { R.id.daodao1, R.id.daodao2, R.id.daodao3, R.id.daodao4, R.id.daodao5 };
		int full = R.drawable.place_daodao_rating_full, half = R.drawable.place_daodao_rating_half;
		int[] shown = new int[5];
		for (int i = 0; i < 5; i++) {
			shown[i] = Touches.imageRes((ImageView) place.findViewById(stars[i]));
		}
		// A rating of 3.5 gives three full stars, a half star for the fourth and an empty fifth.
		assertArrayEquals(new int[] { full, full, full, half, R.drawable.place_daodao_rating_zero }, shown);
	}

	@Test
	public void favouriteIsAddedThenRemoved() {
		TopicActivity topic = openTopic("皇城根下");
		PlaceActivity place = openPlace(topic, "故宫");
		// Before any tap the button shows the add image, so the place starts outside the
		// favourites.
		assertEquals(R.drawable.add_fav_btn_normal, Touches.backgroundRes(place.findViewById(R.id.title_right_button1)));
		place.findViewById(R.id.title_right_button1).performClick();
		assertEquals(R.drawable.save_fav_normal, Touches.backgroundRes(place.findViewById(R.id.title_right_button1)));

		// opened again, the place is among the favourites; a tap removes it
		place.onBackPressed();
		// Reopened from the same topic, the new screen reads the stored favourite state, not the
		// closed screen's.
		place = openPlace(topic, "故宫");
		assertEquals(R.drawable.save_fav_normal, Touches.backgroundRes(place.findViewById(R.id.title_right_button1)));
		place.findViewById(R.id.title_right_button1).performClick();
		place.onBackPressed();
		place = openPlace(topic, "故宫");
		// After the second tap and a reopen, the add image is back, so removal was stored too.
		assertEquals(R.drawable.add_fav_btn_normal, Touches.backgroundRes(place.findViewById(R.id.title_right_button1)));
	}

	@Test
	public void callAsksThenDialsTheNumber() {
		PlaceActivity place = openPlace(openTopic("皇城根下"), "故宫");
		((View) Touches.find(place.getWindow().getDecorView(), "010-85007421").getParent()).performClick();
		// The tap on the number row raises a confirmation dialog first.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(place.getString(R.string.call_tip), shadowOf(ask).getMessage().toString());
		// Nothing is started before the user agrees.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work posted by the button's handler run before the started intent is read.
		AppHost.idle();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The number from the info row goes into a tel: URI unchanged, dashes included.
		assertEquals("tel:010-85007421", dial.getDataString());
	}

	@Test
	public void placeWithoutPicturesIsSharedWithoutAnImage() {
		home = host.openCity("纽约");
		// 吃和买, the third topic, holds 第五大道, which has no pictures
		((ListView) home.findViewById(R.id.listview)).performItemClick(null, 4, 4);
		PlaceActivity place = openPlace((TopicActivity) host.follow(), "第五大道");
		// On the place screen this title button opens the share chooser.
		place.findViewById(R.id.title_right_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sns_sina_button).performClick();
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SNSSendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("", send.getStringExtra("sns_icon"));
		// With no picture the icon extra is empty, and the content is the place's short text.
		assertEquals("名店云集", send.getStringExtra("sns_content"));
	}

	/** Whether the pictures screen shows a picture of this colour. */
	private static boolean shows(Activity pictures, int colour) {
		return Touches.shows((ImageView) pictures.findViewById(R.id.imageview), colour);
	}

	@Test
	public void picturesScreenPagesThroughEveryPictureFromTheFileOrTheServer() throws Exception {
		// the first of the Forbidden City's two pictures is on disk, the second only on the server
		File images = new File(Environment.getExternalStorageDirectory(), "pellarix/beijing/file/beijing/images");
		images.mkdirs();
		Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A 40×30 bitmap filled with green marks the picture read from disk.
		green.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(new File(images, "gugong_1_big.jpg"));
		green.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The colour the second picture, served by the server, is expected to show.
		int server = Color.rgb(196, 48, 43);

		PlaceActivity place = openPlace(openTopic("皇城根下"), "故宫");
		// the place's photos flip with a swipe: the map, then each picture
		ViewFlipper photos = (ViewFlipper) place.findViewById(R.id.view_flipper);
		// The flipper opens on child 1, the first picture, with the map before it at child 0.
		assertEquals(1, photos.getDisplayedChild());
		Touches.swipe(photos, 0.2f, 0.8f);
		assertEquals(0, photos.getDisplayedChild());
		Touches.swipe(photos, 0.8f, 0.2f);
		// Two swipes forward from the map reach child 2, the second picture.
		Touches.swipe(photos, 0.8f, 0.2f);
		assertEquals(2, photos.getDisplayedChild());

		Touches.tap(photos);
		// A tap on the flipper opens the full-screen pictures screen.
		Activity pictures = host.follow();
		View flow = pictures.findViewById(R.id.viewflow), dots = pictures.findViewById(R.id.viewflowindic);
		// Pictures load in the background, so each check waits until the image view shows the
		// expected colour.
		host.waitFor(() -> shows(pictures, Color.GREEN));
		assertEquals("1/2", Touches.dots(dots));
		Touches.swipe(flow, 0.8f, 0.2f);
		host.waitFor(() -> shows(pictures, server));
		assertEquals("2/2", Touches.dots(dots));
		// the last picture stays at a further swipe
		Touches.swipe(flow, 0.8f, 0.2f);
		assertEquals("2/2", Touches.dots(dots));
		// A swipe from left to right goes back to the first picture, read from the file again.
		Touches.swipe(flow, 0.2f, 0.8f);
		host.waitFor(() -> shows(pictures, Color.GREEN));
		assertEquals("1/2", Touches.dots(dots));
	}
}
