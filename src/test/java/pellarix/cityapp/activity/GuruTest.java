/*
 * Checks the local-guru screens that appear after a content sync. Setup opens Beijing, pulls the
 * home list, waits until the adapter's row count grows, and taps the guru row. That leaves `gurus`
 * holding the guru list. The tests check a row's texts and avatar. Tapping the row's count area
 * opens that guru's places, and the top row there opens the guru page. Tapping the row's text
 * opens the list screen, and the guru page follows about two seconds later.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;

/** Local gurus (issue 8): Beijing's guru arrives with the first content sync. */
@RunWith(RobolectricTestRunner.class)
public class GuruTest {
	private final AppHost host = new AppHost();
	private ListView gurus;

	/** Opens Beijing, pulls its home list to sync, and taps the home's guru row. */
	@Before
	public void openTheGuruList() {
		Activity home = host.openCity("北京");
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The row count is taken before the pull, so the wait below ends when the sync adds rows
		// rather than after a fixed delay.
		int rows = list.getAdapter().getCount();
		AppHost.pull(list);
		host.waitFor(() -> list.getAdapter().getCount() > rows);
		// After the sync, position 2 holds the guru row: header and cover first, then the new guru
		// topic.
		list.performItemClick(null, 2, 2);
		gurus = (ListView) host.follow().findViewById(R.id.listview);
	}

	@Test
	public void guruListShowsThePackagesGurus() {
		assertEquals(1, gurus.getChildCount());
		View row = gurus.getChildAt(0);
		assertEquals(Arrays.asList("李建国", "李师傅的老北京", "　三轮车夫带你逛胡同、吃夜宵。", "2", "个地点"),
				AppHost.texts(row));
		ImageView avatar = (ImageView) row.findViewById(R.id.guru_normal_image);
		// The avatar loads asynchronously, so the test waits for its drawable instead of checking
		// it at once.
		host.waitFor(() -> avatar.getDrawable() != null);
	}

	@Test
	public void tapListsThatGurusPlacesAndItsTopRowOpensTheGuruPage() {
		// The part of the row that is tapped picks the flow. guru_layout_count lists the places,
		// and guru_layout_text goes to the guru list, as the last test shows.
		gurus.getChildAt(0).findViewById(R.id.guru_layout_count).performClick();
		Activity places = host.follow();
		List<String> texts = AppHost.texts(places.getWindow().getDecorView());
		assertEquals(Arrays.asList("李师傅的老北京", "共2个地点", "三轮车夫带你逛胡同、吃夜宵。", "簋街", "南锣鼓巷"),
				texts.subList(0, 5));
		// Sent with an empty title, the guru's page does not open by itself.
		AppHost.idleFor(3000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		ListView list = (ListView) places.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity page = host.follow();
		// The default of -1 separates a missing extra from position 0.
		assertEquals(0, page.getIntent().getIntExtra("KEY_TOPIC_POSITION", -1));
		assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("胡同三轮车夫"));
	}

	@Test
	public void guruPageOpensByItselfWhenGuruPresentIsSetAndShowsThatGuru() {
		gurus.getChildAt(0).findViewById(R.id.guru_layout_text).performClick();
		assertTrue(host.follow() instanceof GurusActivity);
		// the page follows two seconds after the list, the main thread running meanwhile
		AppHost.idleFor(1000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Activity page = host.next();
		assertTrue(page instanceof GuruhtmlActivity);
		assertEquals(0, page.getIntent().getIntExtra("KEY_TOPIC_POSITION", -1));
		assertEquals(Arrays.asList("李建国", "李建国", "胡同三轮车夫", "在什刹海蹬了二十年三轮。",
				"跟着我，去看游客找不到的四合院，再去簋街吃一顿小龙虾。"),
				AppHost.texts(page.getWindow().getDecorView()));
		page.findViewById(R.id.title_left_button).performClick();
		// The title's left button finishes the page.
		assertTrue(page.isFinishing());
	}
}
