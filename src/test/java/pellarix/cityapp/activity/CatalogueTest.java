/*
 * Checks what a launch stores from the server's catalogue and how the catalogue's two tabs group
 * it by country. Tests read stored entries and write catalogue fields directly through Dao. They
 * then let the screen or a relaunch show the effect.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gonglve.nn.R;

import edu.down.viking.dao.Dao;
import edu.down.viking.entity.FileState;

import pellarix.cityapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	private final AppHost host = new AppHost();

	/** The stored catalogue entry of a city (either tab), or null. */
	static FileState stored(String en_name) {
		// Promoted entries are searched first, then the rest. This covers both tabs, and the first
		// entry with a matching en_name wins.
		for (boolean promoted : new boolean[] {true, false}) {
			for (FileState fileState : new Dao(RuntimeEnvironment.getApplication()).getFileState(promoted, null)) {
				if (fileState.en_name.equals(en_name)) {
					return fileState;
				}
			}
		}
		return null;
	}

	/** Puts catalogue fields of a city, as a launch does with the server's entries. */
	static void catalogue(String en_name, String key, String value) {
		Context app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("en_name", en_name);
		values.put(key, value);
		// Only en_name and the one field are put. DownloadTest uses this to move a city to the
		// first tab, or to point its download somewhere else.
		new Dao(app).insertFileState(values, app, en_name);
	}

	/** Each shown row of the catalogue: its country header when shown, then its city name. */
	private List<String> rows(Activity catalogue) {
		ListView list = (ListView) catalogue.findViewById(R.id.c_listview);
		host.waitFor(() -> list.getChildCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = AppHost.texts(list.getChildAt(i));
			// If a row's second text starts with a digit, the row has no header: for example,
			// ["上海", "3…"] gives "上海". Otherwise the first two texts are header and city: for
			// example, "中国 北京". Every row must show at least two texts.
			rows.add(texts.get(1).matches("\\d.*") ? texts.get(0) : texts.get(0) + " " + texts.get(1));
		}
		return rows;
	}

	@Test
	public void theLaunchStoresTheCatalogueAndTheTabsGroupItByCountry() {
		Activity catalogue = host.launch();
		assertEquals(Arrays.asList("美国 纽约", "中国 北京"), rows(catalogue));
		catalogue.findViewById(R.id.tab2).performClick();
		assertEquals(Arrays.asList("中国 上海"), rows(catalogue));

		// A second city of a country comes under the first one's header.
		catalogue("shanghai", "ispromote", "true");
		catalogue.findViewById(R.id.tab1).performClick();
		// Shanghai now sits after Beijing under China's header, without its own.
		assertEquals(Arrays.asList("美国 纽约", "中国 北京", "上海"), rows(catalogue));
	}

	@Test
	public void aRelaunchKeepsADownloadedCityAndDropsOneWithdrawnFromTheCatalogue() {
		Activity catalogue = host.launch();
		host.row(catalogue, "北京").findViewById(R.id.collection_down).performClick();
		host.waitFor(() -> AppHost.texts(host.row(catalogue, "北京")).contains("阅读"));
		catalogue("atlantis", "ispromote", "true");

		Activity again = host.launch();
		// State 0 marks a downloaded city; the relaunch must not reset it.
		assertEquals(0, stored("beijing").state);
		assertTrue(AppHost.texts(host.row(again, "北京")).contains("阅读"));
		// Atlantis was stored only locally and is absent from the server's catalogue, so the
		// relaunch drops it.
		assertNull(stored("atlantis"));
	}
}
