/*
 * Reaches the settings screen of a city through the sliding menu and checks what it does with the
 * stub server: the version check, feedback, account binding and sharing by SMS. The static helpers
 * openSettings, share and nextStarted are also used by SnsSendTest, so their steps must keep
 * matching the screens. Server replies come in the background, and the tests wait on the state a
 * reply leaves before they assert.
 */
package pellarix.cityapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.forgotten.sns.SNSManager;
import com.gonglve.nn.R;
import com.slidingmenu.lib.app.SlidingActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pellarix.cityapp.AppHost;
import pellarix.cityapp.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A new AppHost per test, so no screen from another test is on its stack.
	 */
	private final AppHost host = new AppHost();
	private SettingsActivity settings;

	/** Opens a city (its Chinese name), then the menu's settings entry, as a user does. */
	static SettingsActivity openSettings(AppHost host, String city) {
		Activity home = host.openCity(city);
		// The title's left button opens the sliding menu; the idle lets it lay out its rows.
		home.findViewById(R.id.title_left_button).performClick();
		AppHost.idle();
		// The menu's list is looked up under child 1 of the sliding menu.
		ListView menu = (ListView) ((SlidingActivity) home).getSlidingMenu().getChildAt(1).findViewById(R.id.listview);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (AppHost.texts(menu.getChildAt(i)).contains("设置")) {
				// Every shown row with the text is clicked, with its position and an id of 0.
				menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 0);
			}
		}
		return (SettingsActivity) host.next();
	}

	/** Taps the share row and then a button of the share chooser. */
	static void share(SettingsActivity settings, int buttonId) {
		((ViewGroup) settings.findViewById(R.id.share_list_conainer)).getChildAt(0).performClick();
		// The chooser is the latest dialog; its button id picks the channel.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void newerVersionOnTheServerIsShownAndItsRowOpensTheRatingPage() {
		settings = openSettings(host, "北京");
		final TextView desc = (TextView) settings.findViewById(R.id.version_desc_text);
		assertEquals("1.0.0.0", ((TextView) settings.findViewById(R.id.version_text)).getText().toString());
		// The version check runs in the background, so the test waits for the label its reply
		// sets.
		host.waitFor(() -> desc.getText().toString().equals("有新版本"));
		// The update row starts the web screen with the app's page URL.
		settings.findViewById(R.id.update_list_conainer).performClick();
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://cityapps.example/", web.getStringExtra("url"));
	}

	@Test
	public void aVersionReplyWithoutTheLatestVersionLeavesTheLabel() {
		// 纽约's server answers the check without latest_ver
		settings = openSettings(host, "纽约");
		// This reply leaves no label change to wait for, so the test waits until no update thread
		// is alive and then idles for posted work.
		host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MyApplication.Updatethread));
		AppHost.idle();
		// With no latest version in the reply, the label keeps the default string.
		assertEquals(settings.getString(R.string.version_desc),
				((TextView) settings.findViewById(R.id.version_desc_text)).getText().toString());
	}

	@Test
	public void feedbackIsSentToTheServerAndShortTextOrNoContactIsRefused() throws Exception {
		settings = openSettings(host, "北京");
		((ViewGroup) settings.findViewById(R.id.about_list_conainer)).getChildAt(1).performClick();
		final FeedbackActivity feedback = (FeedbackActivity) host.next();
		TextView content = (TextView) feedback.findViewById(R.id.content_edit);
		TextView contact = (TextView) feedback.findViewById(R.id.contact_edit);
		View send = feedback.findViewById(R.id.title_right_button);

		// Nine characters are refused; the toast sets the least at ten.
		content.setText("一二三四五六七八九");
		contact.setText("me@example.org");
		send.performClick();
		assertEquals("反馈内容不能少于10个字", toast());
		// The time stamp makes the text unique to this run, so a match in the log can only come
		// from this send.
		String text = "地图上的故宫位置不对，请更正 " + System.nanoTime();
		content.setText(text);
		// Long enough content with an empty contact is refused too, and the screen stays open.
		contact.setText("");
		send.performClick();
		assertEquals("请留下联系方式", toast());
		assertFalse(feedback.isFinishing());

		contact.setText("me@example.org");
		send.performClick();
		// The send is done in the background; the screen finishes once it is.
		host.waitFor(() -> feedback.isFinishing());
		assertEquals("反馈已发送，谢谢！", toast());
		// The stub server appends each feedback it gets to this file, relative to the working
		// directory.
		Path log = Paths.get("stubs/server/feedback.log");
		String stored = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		assertTrue(stored.contains(text));
		// The refused nine-character text never reached the server.
		assertFalse(stored.contains("\"一二三四五六七八九\""));
	}

	@Test
	public void bindingThenUnbindingAnAccountFlipsItsSwitchAndSession() {
		settings = openSettings(host, "北京");
		// The second row of the share section is the account row with the switch.
		View row = ((ViewGroup) settings.findViewById(R.id.share_list_conainer)).getChildAt(1);
		CheckBox sina = (CheckBox) row.findViewById(R.id.switch_button);
		assertFalse(sina.isChecked());
		sina.performClick();
		assertTrue(sina.isChecked());
		assertTrue(AppHost.texts(row).contains("已绑定"));
		// A new SNSManager reads the stored session, so binding must be saved, not only shown.
		assertTrue(new SNSManager(settings).isSessionValid());
		sina.performClick();
		assertFalse(sina.isChecked());
		assertTrue(AppHost.texts(row).contains("未绑定"));
		assertFalse(new SNSManager(settings).isSessionValid());
	}

	@Test
	public void shareChoosersSmsOpensTheSmsComposerWithTheAppsLink() {
		settings = openSettings(host, "北京");
		share(settings, R.id.sns_sms_button);
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS composer gets a smsto: URI and the app's link in the body.
		assertEquals("smsto", sms.getData().getScheme());
		assertTrue(sms.getStringExtra("sms_body").contains("http://cityapps.example/"));
	}

	private static String toast() {
		// The first text of the latest toast's view is its message.
		return AppHost.texts(ShadowToast.getLatestToast().getView()).get(0);
	}
}
