package pellarix.cityapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.MySlidingMenuActivity;

/**
 * Book
 */
public class BookingActivity extends MySlidingMenuActivity {

	/**
	 * Intent extra name for the start address.
	 */
	public final static String KEY_URL = "url";

	private WebView webview;
	private String url;

	private ImageView shareButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;

	private boolean backPressed;

	/**
	 * Distinct URLs followed by links, in first-seen order.
	 */
	private List<String> urls = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before `super.onCreate`, unlike the other menu screens in this code, which set them
		// after.
		title_left_res_id = R.drawable.menu_btn_bg;
		myTag = "booking";

		super.onCreate(savedInstanceState);

		url = getIntent().getStringExtra(KEY_URL);
		if (!url.contains("://")) {
			url = toFileScheme(url);
		}

		setContentView(R.layout.activity_web);

		webview = (WebView) findViewById(R.id.webview);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WeiboWebViewClient());
		webview.setWebChromeClient(chromeClient);

		webview.loadUrl(url);

		shareButton = (ImageView) findViewById(R.id.webview_share_button);
		backButton = (ImageView) findViewById(R.id.webview_back_button);
		forwardButton = (ImageView) findViewById(R.id.webview_forward_button);
		refreshButton = (ImageView) findViewById(R.id.webview_refresh_button);
		backButton.setOnClickListener(controlClickListener);
		forwardButton.setOnClickListener(controlClickListener);
		shareButton.setOnClickListener(controlClickListener);
		refreshButton.setOnClickListener(controlClickListener);
		updateButton();
	}

	final WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Below 50% the progress is shown, and from 50% it is dismissed: 30 shows it, 70 hides
			// it.
			if (!url.startsWith("file://") && !backPressed) {
				if (newProgress < 50) {
					showProgress();
				} else {
					dismissProgress();
				}
			}
		}
	};

	private final OnClickListener controlClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.webview_share_button) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Share hands the current page's URL to any app that handles `ACTION_VIEW`.
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
			} else if (v.getId() == R.id.webview_back_button) {
				webview.goBack();
				// History may not have moved yet here. `onPageFinished` refreshes the buttons
				// again once the page loads.
				updateButton();
			} else if (v.getId() == R.id.webview_forward_button) {
				webview.goForward();
				updateButton();
			} else if (v.getId() == R.id.webview_refresh_button) {
				webview.reload();
			}
		}
	};

	public void updateBackButton() {
		// With no history in that direction, the button is not clickable and shows its inactive
		// image.
		if (!webview.canGoBack()) {
			backButton.setClickable(false);
			backButton
					.setBackgroundResource(R.drawable.common_webview_back_button_inactive);
		} else {
			backButton.setClickable(true);
			backButton
					.setBackgroundResource(R.drawable.common_webview_back_button);
		}
	}

	public void updateForwardButton() {
		if (!webview.canGoForward()) {
			forwardButton.setClickable(false);
			forwardButton
					.setBackgroundResource(R.drawable.common_webview_forward_button_inactive);
		} else {
			forwardButton.setClickable(true);
			forwardButton
					.setBackgroundResource(R.drawable.common_webview_forward_button);
		}
	}

	protected void updateButton() {
		updateBackButton();
		updateForwardButton();
	}

	private String toFileScheme(String uri) {
		return "file://" + uri;
	}

	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			// The page shown, also after back or forward, is the url that share uses.
			BookingActivity.this.url = url;
			updateButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the load.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is recorded and loaded in this view. Returning true stops the system from
			// also handling the link.
			if (!urls.contains(url)) {
				urls.add(url);
			}
			BookingActivity.this.url = url;
			view.loadUrl(url);
			return true;
		}
	}

}
