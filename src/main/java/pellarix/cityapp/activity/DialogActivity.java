/*
 * Shows a popup with the title and content sent in notification extras. Close and Back both finish
 * it. The go button is visible only when a non-empty "URL" extra exists; it opens that address in
 * `WebActivity` under the same title, then finishes the popup.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gonglve.nn.R;

import pellarix.cityapp.CommonActivity;

public class DialogActivity extends CommonActivity {

	private Button button_close;
	private Button button_go;
	private TextView title;
	private TextView content;
	private LinearLayout layout;

	String title_word;
	String content_word;
	String url_word;

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This must come before `setContentView`, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_dialog);

		layout = (LinearLayout) this.findViewById(R.id.dialog_layout);
		title = (TextView) this.findViewById(R.id.dialog_title);
		content = (TextView) this.findViewById(R.id.dialog_content);
		button_close = (Button) this.findViewById(R.id.dialog_close);
		button_go = (Button) this.findViewById(R.id.dialog_go);

		// Width is two fifths of the screen height and height is two fifths of the screen width;
		// for example, a 1280×720 screen gives 512×288 px.
		LayoutParams params = new LayoutParams(my_application.screen_height * 2 / 5,
				my_application.screen_width * 2 / 5);
		layout.setLayoutParams(params);

		Intent it = this.getIntent();
		title_word = it.getStringExtra("notification_title");
		content_word = it.getStringExtra("notification_content");
		url_word = it.getStringExtra("URL");

		// A missing or empty URL hides the go button, so `WebActivity` is never started without
		// one.
		if (TextUtils.isEmpty(url_word)) {
			button_go.setVisibility(View.GONE);
		}

		title.setText(it.getStringExtra("notification_title"));
		content.setText(it.getStringExtra("notification_content"));

		button_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 finish();
			}
		});

		button_go.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						WebActivity.class);
				it.putExtra("url", url_word);
				it.putExtra("title_text", title_word);
				startActivity(it);

				// The popup closes once the web page is opened, so Back from the page does not
				// return to it.
				finish();
			}
		});

	}
}
