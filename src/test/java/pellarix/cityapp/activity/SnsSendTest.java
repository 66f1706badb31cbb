/*
 * Puts the message composer on screen before each test, through SettingsTest's helpers, and checks
 * its counter, its send and the binding it leaves behind. The second test needs no tap: the
 * composer it reaches from an unbound account is expected to bind the account by itself, which
 * settings shows when it resumes.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gonglve.nn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pellarix.cityapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SnsSendTest {
	private final AppHost host = new AppHost();
	private SettingsActivity settings;
	private SNSSendActivity send;

	/** Settings, then the share chooser's Sina Weibo choice. */
	@Before
	public void setUp() {
		settings = SettingsTest.openSettings(host, "北京");
		SettingsTest.share(settings, R.id.sns_sina_button);
		// The chooser's choice starts the composer, which follow returns.
		send = (SNSSendActivity) host.follow();
	}

	@Test
	public void composingCountsTheCharactersLeftAndSendingReportsBackAndCloses() {
		TextView content = (TextView) send.findViewById(R.id.content_edit);
		// The composer starts with the app's link in its text.
		assertTrue(content.getText().toString().contains("http://cityapps.example/"));
		content.setText("故宫一日游");
		// Five characters leave 135, which the counter shows as text.
		assertEquals("135", ((TextView) send.findViewById(R.id.rest_text)).getText().toString());
		send.findViewById(R.id.title_right_button).performClick();
		// Sending runs in the background; the composer finishes when it reports back.
		host.waitFor(() -> send.isFinishing());
	}

	@Test
	public void composingForAnUnboundAccountBindsItAndSettingsShowsThatOnReturn() {
		// The activity below the composer is settings; pausing and resuming it is what a return to
		// it does.
		host.activities.get(host.activities.size() - 2).pause().resume();
		CheckBox sina = (CheckBox) ((ViewGroup) settings.findViewById(R.id.share_list_conainer))
				.getChildAt(1).findViewById(R.id.switch_button);
		// The switch is on after the resume, though the test never touched it.
		assertTrue(sina.isChecked());
	}
}
