/*
 * Shows one page in a WebView with JavaScript on and keeps the back and forward buttons in step
 * with the view's history. updateButton runs at start, after each finished page, and after each
 * back or forward tap. Share hands the page currently shown, not the starting url, to another app
 * through ACTION_VIEW.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.gonglve.nn.R;

import pellarix.cityapp.CommonActivity;

/**
 * Shows the page of the "url" extra under the "title_text" extra. Opened sliding up, so it closes
 * sliding down. A null or empty url shows an empty page.
 */
public class WebActivity extends CommonActivity {

	public final static String KEY_URL = "url";

	private WebView webview;
	private ImageView backButton;
	private ImageView forwardButton;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title_left_res_id = R.drawable.nav_btn_close;
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra(KEY_URL);
		setContentView(R.layout.activity_web);

		webview = (WebView) findViewById(R.id.webview);
		// JavaScript stays on for every page reached from here, including ones opened by links.
		webview.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps tapped links inside this view instead of an outside
		// browser, and onPageFinished refreshes the buttons once the history has changed.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateButton();
			}
		});
		backButton = (ImageView) findViewById(R.id.webview_back_button);
		forwardButton = (ImageView) findViewById(R.id.webview_forward_button);
		backButton.setOnClickListener(controlClickListener);
		forwardButton.setOnClickListener(controlClickListener);
		findViewById(R.id.webview_refresh_button).setOnClickListener(controlClickListener);
		findViewById(R.id.webview_share_button).setOnClickListener(controlClickListener);
		// Before any page has loaded there is no history, so both buttons start inactive.
		updateButton();
		if (!TextUtils.isEmpty(url)) {
			webview.loadUrl(url);
		}
	}

	private final OnClickListener controlClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.webview_share_button) {
				// getUrl is the page now shown, which can differ from the starting url after link
				// taps, and nothing is sent while no page has loaded.
				if (!TextUtils.isEmpty(webview.getUrl())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webview.getUrl())));
				}
			} else if (v.getId() == R.id.webview_back_button) {
				webview.goBack();
				updateButton();
			} else if (v.getId() == R.id.webview_forward_button) {
				webview.goForward();
				updateButton();
			} else if (v.getId() == R.id.webview_refresh_button) {
				webview.reload();
			}
		}
	};

	private void updateButton() {
		// A button with no history is made unclickable and given its inactive drawable, so tapping
		// it does nothing.
		backButton.setClickable(webview.canGoBack());
		backButton.setBackgroundResource(webview.canGoBack() ? R.drawable.common_webview_back_button
				: R.drawable.common_webview_back_button_inactive);
		forwardButton.setClickable(webview.canGoForward());
		forwardButton.setBackgroundResource(webview.canGoForward() ? R.drawable.common_webview_forward_button
				: R.drawable.common_webview_forward_button_inactive);
	}
}
