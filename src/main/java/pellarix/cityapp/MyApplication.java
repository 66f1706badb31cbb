package pellarix.cityapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import pellarix.cityapp.helper.PlaceHelper;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityMeta;

/**
 * The app's shared state: screen and version info (filled by the first CommonActivity), the
 * preferences, the one City model, the favourites helper, the HTTP helpers and the image loader.
 */
public class MyApplication extends Application {

	private static final int TIMEOUT = 20000;

	public int screen_width;
	public int screen_height;
	public float density;
	public String version_name;
	public int version_code;
	public SharedPreferences addcolumn;
	public City city;
	public PlaceHelper placeHelper;
	public boolean containsGoogleMapApi;
	public City.CityPlace shakedPlace;
	/** The image loader's disc cache folder; files in it are named by the URI's hashCode(). */
	public String Localurl;
	public Typeface Bold;
	public Typeface Light;

	@Override
	public void onCreate() {
		super.onCreate();
		addcolumn = getSharedPreferences("addcolumn", MODE_PRIVATE);
		// City first: PlaceHelper reads it.
		city = new City(this);
		placeHelper = new PlaceHelper(this);
		try {
			// Only detects whether the maps library is present. Throwable also catches the linkage
			// errors a missing library can raise.
			Class.forName("com.google.android.maps.MapActivity");
			containsGoogleMapApi = true;
		} catch (Throwable e) {
			containsGoogleMapApi = false;
		}
		Bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		// Where no light family exists, the default typeface is returned.
		Light = Typeface.create("sans-serif-light", Typeface.NORMAL);

		File cacheDir = new File(getCacheDir(), "images");
		cacheDir.mkdirs();
		// Ends in a separator so a name can be appended, as in Localurl + uri.hashCode().
		Localurl = cacheDir.getAbsolutePath() + File.separator;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.discCacheDir(cacheDir)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Every caller puts its values in the url and passes null params.
	 */
	public HttpEntity clientGet(String url, Map<String, Object> params) {
		// params is never read; a failure of any kind returns null.
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * params must not be null. Each value is sent as String.valueOf, so a null value goes as
	 * "null". Any failure returns null.
	 */
	public HttpEntity clientPost(String url, Map<String, Object> params) {
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return execute(post);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the body, or null for a null entity or when it cannot be read.
	 */
	public String parseHttpEntity(HttpEntity entity) {
		if (entity == null) {
			return null;
		}
		try {
			// UTF-8 applies only when the response names no charset.
			return EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One client per request; it goes through the JVM's proxy setting. A status other than 200
	 * counts as a failure (null).
	 */
	private HttpEntity execute(HttpUriRequest request) throws Exception {
		// No connection is reused between requests.
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager()
				.getSchemeRegistry(), ProxySelector.getDefault()));
		HttpParams httpParams = client.getParams();
		// 20 s to connect and 20 s for each wait on the socket.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (entity != null) {
				// Consumes the body so the connection is released before null is returned.
				entity.consumeContent();
			}
			return null;
		}
		// The caller reads the body, e.g. with parseHttpEntity.
		return entity;
	}

	/**
	 * Fetches the current city's info (CityMeta) and posts it to the handler under "update"; the
	 * JSON holds latest_ver and rating_url. A failed fetch posts null.
	 */
	public class Updatethread extends Thread {
		private Handler handler;

		public Updatethread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// The request runs on this thread; the handler gets the result on its own thread.
			String info = new CityMeta(MyApplication.this).request();
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("update", info);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
