/*
 * Launches the catalogue before each test, then taps download buttons and waits, through AppHost,
 * for rows to show 阅读. It checks the unpacked files under the app's files directory and the stored
 * state: 0 downloaded, −1 paused, 2 reset. Relay sits in front of the server as the HTTP proxy, so
 * a test can hold a package part-way and pause it.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pellarix.cityapp.AppHost.texts;
import static pellarix.cityapp.activity.CatalogueTest.catalogue;
import static pellarix.cityapp.activity.CatalogueTest.stored;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.gonglve.nn.R;

import pellarix.cityapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final AppHost host = new AppHost();
	private Activity catalogue;

	@Before
	public void launch() {
		catalogue = host.launch();
	}

	private View row(String name) {
		return host.row(catalogue, name);
	}

	/** Taps a city's download button; returns its row, which the tap updates at once. */
	private View tap(String name) {
		View row = row(name);
		row.findViewById(R.id.collection_down).performClick();
		return row;
	}

	private void waitReadable(String name) {
		host.waitFor(() -> texts(row(name)).contains("阅读"));
	}

	private static File file(String path) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
	}

	@Test
	public void aDownloadBecomesReadableWithTheCityFilesThenOpensTheCityOnce() {
		assertTrue(texts(tap("北京")).contains("下载中"));
		waitReadable("北京");
		for (String name : new String[] {"beijing.db", "Icon@2x.png", "Default@2x.png", "Cover_HeaderPic@2x.png"}) {
			assertTrue(name, file("pellarix/beijing/" + name).isFile());
		}
		assertEquals(0, stored("beijing").state);

		// A second tap while the city loads replaces the first load: the home opens once.
		View open = row("北京").findViewById(R.id.collection_down);
		open.performClick();
		open.performClick();
		AtomicBoolean loaded = new AtomicBoolean();
		// AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order. So once this marker has
		// run, both loads queued by the taps have run too. The idle that follows delivers their
		// results, and a second follow returning null shows only one home was asked for.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
		host.waitFor(loaded::get);
		AppHost.idle();
		assertTrue(host.follow() instanceof TopicsActivity);
		assertNull(host.follow());
	}

	@Test
	public void aPauseKeepsTheBytesAndAResumeFinishes() throws Exception {
		Relay relay = new Relay();
		try {
			tap("北京");
			// Waits until Relay has passed HOLD bytes of the package and is blocking the rest.
			host.waitFor(() -> relay.holding);
			assertTrue(texts(tap("北京")).contains("已暂停"));
			// The pause command must reach the service before the bytes are released. Otherwise
			// the download could simply finish.
			host.runServices();
			relay.release.countDown();
			host.waitFor(() -> stored("beijing").state == -1);
			int kept = stored("beijing").completeSize;
			// The kept size lies strictly between 0 and the full size, and matches the partial
			// file on disk.
			assertTrue(kept > 0 && kept < stored("beijing").fileSize);
			assertEquals(kept, file("download/beijing.zip").length());

			assertTrue(texts(tap("北京")).contains("下载中"));
			waitReadable("北京");
			// The resumed request asks for a byte range, so it continues from the kept bytes
			// rather than starting again.
			assertTrue(relay.requests.toString().contains("\nRange: bytes="));
			assertTrue(file("pellarix/beijing/beijing.db").isFile());
		} finally {
			// Closing puts the old proxy port back, so later tests talk to the server directly.
			relay.close();
		}
	}

	@Test
	public void aThirdRequestWaitsAndStartsWhenASlotFrees() {
		// Promoting Shanghai puts all three cities on the first tab.
		catalogue("shanghai", "ispromote", "true");
		catalogue.findViewById(R.id.tab1).performClick();
		View[] rows = {row("纽约"), row("北京"), row("上海")};
		for (View row : rows) {
			row.findViewById(R.id.collection_down).performClick();
		}
		// With three taps, the second city is still downloading and the third is waiting, so this
		// expects two downloads to run at once.
		assertTrue(texts(rows[1]).contains("下载中"));
		assertTrue(texts(rows[2]).contains("等待中"));
		waitReadable("纽约");
		waitReadable("北京");
		waitReadable("上海");
		assertTrue(file("pellarix/shanghai/shanghai.db").isFile());
	}

	@Test
	public void aFailedDownloadResetsTheRowAndAlerts() {
		// Points Shanghai's download at a package that the test expects to fail.
		catalogue("shanghai", "download_url", "http://cityapps.example/packages/atlantis.zip");
		catalogue.findViewById(R.id.tab2).performClick();
		List<String> before = texts(row("上海"));
		tap("上海");
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(catalogue.getString(R.string.alert_download),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failure, the row shows exactly what it showed before the tap.
		assertEquals(before, texts(row("上海")));
		assertEquals(2, stored("shanghai").state);
	}

	@Test
	public void deletingACityRemovesItsFilesAndItsDownloadedRow() {
		tap("北京");
		waitReadable("北京");
		tap("北京");
		TopicsActivity home = (TopicsActivity) host.next();
		// A pull on the home syncs the city, which keeps its sync time under "beijing1".
		SharedPreferences preferences = catalogue.getSharedPreferences("addcolumn", 0);
		// onRefresh is called directly, instead of a pull, to start the sync.
		home.onRefresh();
		host.waitFor(() -> preferences.contains("beijing1"));
		home.findViewById(R.id.title_text_layout).performClick();

		// This button opens the list of downloaded cities, d_listview.
		catalogue.findViewById(R.id.title_right_button).performClick();
		ListView downloaded = (ListView) catalogue.findViewById(R.id.d_listview);
		host.waitFor(() -> downloaded.getChildCount() == 1);
		downloaded.getChildAt(0).findViewById(R.id.collection_down).performClick();
		// The delete asks for confirmation; this taps the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(() -> downloaded.getChildCount() == 0);
		assertFalse(file("pellarix/beijing/beijing.db").exists());
		assertFalse(file("pellarix/beijing/Icon@2x.png").exists());
		assertEquals(2, stored("beijing").state);
		assertFalse(preferences.contains("en_name"));
		assertFalse(preferences.contains("beijing1"));

		// Back on the catalogue tabs, Beijing's row no longer offers 阅读.
		catalogue.findViewById(R.id.title_left_button).performClick();
		assertFalse(texts(row("北京")).contains("阅读"));
	}

	/**
	 * Stands between the app and the stand-in server as the HTTP proxy. It passes everything on, but
	 * holds the first city package it carries after HOLD bytes, until release.
	 */
	static class Relay implements Runnable {
		/**
		 * This is how many bytes of the package pass before the hold.
		 */
		static final int HOLD = 8192;
		/**
		 * The port of the local server that http.proxyPort named before the Relay replaced it.
		 * Each connection is passed on to it, and close restores it.
		 */
		final String port = System.getProperty("http.proxyPort");
		/**
		 * Port 0 lets the system pick a free port.
		 */
		final ServerSocket server = new ServerSocket(0);
		/**
		 * A StringBuffer because every request pipe thread appends to it.
		 */
		final StringBuffer requests = new StringBuffer();
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Shared by all connections, so only one hold happens in a Relay's life.
		 */
		final AtomicBoolean held = new AtomicBoolean();
		/**
		 * Volatile because the test thread polls it inside waitFor.
		 */
		volatile boolean holding;

		Relay() throws IOException {
			// The accept thread starts before the property points at this relay.
			start(this);
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		}

		public void run() {
			try {
				while (true) {
					Socket app = server.accept();
					Socket stand = new Socket("127.0.0.1", Integer.parseInt(port));
					// Shared by the two pipes of one connection. The request side sets it, and the
					// response side reads it to know it carries a package.
					AtomicBoolean pack = new AtomicBoolean();
					pipe(app.getInputStream(), stand.getOutputStream(), true, pack, stand);
					pipe(stand.getInputStream(), app.getOutputStream(), false, pack, app);
				}
			} catch (IOException e) {
				// closed
			}
		}

		private void pipe(InputStream in, OutputStream out, boolean request, AtomicBoolean pack, Socket to) {
			start(() -> {
				byte[] buffer = new byte[4096];
				long total = 0;
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (request) {
							String text = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
							requests.append(text);
							// Once a request chunk names /packages/, the flag stays true for the
							// rest of the connection.
							pack.compareAndSet(false, text.contains("/packages/"));
						}
						int from = 0;
						// For example, with 6000 bytes already passed and 4096 just read, from is
						// 2192. Exactly 8192 bytes go out, the thread waits for release, and then
						// the other 1904 are sent. The compareAndSet means only the first package
						// that crosses HOLD is held.
						if (pack.get() && !request && total + n > HOLD && held.compareAndSet(false, true)) {
							from = (int) (HOLD - total);
							out.write(buffer, 0, from);
							out.flush();
							holding = true;
							release.await();
						}
						out.write(buffer, from, n - from);
						out.flush();
						total += n;
					}
				} catch (Exception e) {
					// either side closed
				}
				try {
					// Closing the other side's socket when this direction ends lets that peer see
					// the end too.
					to.close();
				} catch (IOException e) {
					// already closed
				}
			});
		}

		private static void start(Runnable runnable) {
			Thread thread = new Thread(runnable);
			// Daemon threads, so a blocked pipe cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		void close() throws IOException {
			System.setProperty("http.proxyPort", port);
			// Counting down lets a still-held pipe go on. Closing the server makes accept throw,
			// which ends the run loop.
			release.countDown();
			server.close();
		}
	}
}
