/*
 * Shows an HTML page for the current city in a WebView. A background task fetches the page at the
 * intent's URL and loads non-empty text as HTML; otherwise a tips.html file under the city's
 * folder on external storage is shown. Link taps are intercepted: a link whose last path part is a
 * known place id opens that place, and no link is followed inside the view.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gonglve.nn.R;

import org.apache.http.HttpEntity;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.MySlidingMenuActivity;

public class InfoActivity extends MySlidingMenuActivity {

	private WebView webview;
	private InfoAsyTask task;
	private String url;
	public final static String KEY_BACK_BUTTON = "info";
	private Boolean backButton;
	public final static String KEY_URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myTag = "info";
		backButton = getIntent().getBooleanExtra(KEY_BACK_BUTTON, false);
		// The same extra picks either a back icon or a menu icon, and in onBackPressed it decides
		// whether back simply finishes the activity.
		this.title_left_res_id = backButton?R.drawable.back_btn_bg:R.drawable.menu_btn_bg;
		url = getIntent().getStringExtra(KEY_URL);
		setContentView(R.layout.activity_info);
		if (task != null) {
			task.cancel();
		}
		task = new InfoAsyTask();
		// execute returns at once and onPostExecute runs later on the main thread, so webview is
		// assigned below before any result is loaded into it.
		task.execute("");
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WeiboWebViewClient());
	}
	
    @Override  
    public void onBackPressed() {  
         if(backButton){
        	 finish();
         }else{
        	 super.onBackPressed();
         }
    }  

	private class InfoAsyTask extends CommonActivity.MyAsyTask {

		@Override
		protected String doInBackground(Object... params) {
			HttpEntity entity = my_application.clientGet(url, null);
			return my_application.parseHttpEntity(entity);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!TextUtils.isEmpty(result)){
				webview.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
			}else{
				webview.loadUrl("file:///sdcard/pellarix/" + city.en_city_name
						+ "/file/" + city.en_city_name + "/tips.html");
			}
		}
	}

	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Takes the last path part. split drops trailing empty parts, so both .../places/42
			// and .../places/42/ yield "42". Returning true in every case keeps the WebView from
			// loading any link itself.
			String divide[] = url.split("\\/");
			if (my_application.city.id_place.containsKey(divide[divide.length - 1])) {

					Intent intent = new Intent(getApplicationContext(),
							PlaceActivity.class);
					intent.putExtra("place_id", divide[divide.length - 1]);
					startActivity(intent);

			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Calling cancel stops the page load on any certificate error.
			handler.cancel();
		}
	}
}
