/*
 * Provides a shared base for map screens. It builds the title bar once the layout is set, shows
 * and hides one progress dialog around background tasks, drives a location manager through the
 * activity lifecycle, and loads images through a shared image loader with a one-time fade-in.
 * onCreate fills application-wide screen metrics and version info on first use and reads the title
 * from the launching intent, which setContentView then applies. Subclasses set the title button
 * fields before setContentView, call createLocationManager before onResume while mUseGps is true,
 * and supply the overlay that shows or hides the own-location item. Menu tags become intents that
 * replace this screen with another one.
 */
package pellarix.cityapp.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gonglve.nn.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.MyApplication;
import pellarix.cityapp.MyLocationManager;
import pellarix.cityapp.activity.AboutActivity;
import pellarix.cityapp.activity.BookingActivity;
import pellarix.cityapp.activity.DiscussActivity;
import pellarix.cityapp.activity.FavActivity;
import pellarix.cityapp.activity.GuruActivity;
import pellarix.cityapp.activity.InfoActivity;
import pellarix.cityapp.activity.MoreActivity;
import pellarix.cityapp.activity.PlacesSlidMenuMapActivity;
import pellarix.cityapp.activity.SettingsActivity;
import pellarix.cityapp.activity.SurpriseActivity;
import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.model.City;

public abstract class CommonMapActivity extends BaseMapActivity {
	public static final String TAG = CommonActivity.class.getSimpleName();

	/**
	 * Base for background tasks tied to the progress dialog: onPreExecute shows it, and either
	 * onPostExecute or onCancelled hides it, so a run ends with the dialog gone whether it
	 * completes or is cancelled.
	 */
	public abstract class MyAsyTask extends
			AsyncTask<Object, String, String> {

		/**
		 * Cancels the task if it is still running.
		 */
		public void cancel() {
			if (!this.isCancelled()) {
				// Passing false lets a running doInBackground finish instead of interrupting its
				// thread; only onCancelled then runs, not onPostExecute.
				this.cancel(false);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// hide the progress dialog
			dismissProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// a cancelled task gets no onPostExecute, so the dialog goes here
			dismissProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// show the progress dialog
			showProgress();
		}
	}

	/**
	 * Intent extra key for the title: onCreate reads it, initTitleLayout shows it, and the
	 * navigation methods put it on the intents they start.
	 */
	public static final String KEY_TITLE_TEXT = "title_text";

	/**
	 * Base dialog ID.
	 */
	public static final int BASE_DIALOG_ID = 100;

	/**
	 * Exit dialog ID.
	 */
	public final static int EXIT_DIALOG_ID = BASE_DIALOG_ID;

	/**
	 * Progress dialog ID.
	 */
	public final static int PROGRESS_DIALOG_ID = EXIT_DIALOG_ID + 1;

	/**
	 * Image resource id of the left title button.
	 */
	public int title_left_res_id;

	/**
	 * Text of the right title button.
	 */
	public String title_right_text;

	/**
	 * Image resource id of the right title button.
	 */
	public int title_right_res_id;

	/**
	 * Cast from getApplication in onCreate; holds the screen size, version info, current city and
	 * favorite helper shared by all screens.
	 */
	public MyApplication my_application;

	/**
	 * Copied from the application once in onCreate, so a later change to the application's city is
	 * not seen here; the booking tag reads its hotel_link.
	 */
	public City city;

	/**
	 * Whether the own location is shown on the map.
	 */
	public boolean enableMyLocation = false;
	/**
	 * While true, onResume, onPause and onDestroy drive the location manager, so a subclass that
	 * keeps it true must call createLocationManager first or those calls throw
	 * IllegalArgumentException.
	 */
	public boolean mUseGps = true;

	/**
	 * Null until createLocationManager runs.
	 */
	private MyLocationManager mLocationManager;

	/**
	 * Menu tag of this activity.
	 */
	public String myTag;

	/**
	 * May be null when the intent carries no title; initTitleLayout then leaves the layout's title
	 * untouched.
	 */
	private String title_text;

	/**
	 * Process-wide singleton, so clearing its memory cache here empties it for every screen.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Last toast shown, kept so a new toast cancels it instead of queuing behind it.
	 */
	private Toast my_toast;

	/**
	 * Whether the progress dialog is currently shown.
	 */
	private boolean isShownProgress = false;

	/**
	 * Images are cached in memory and on disk and shown with a 300 ms fade.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory().cacheOnDisc()
			.displayer(new FadeInBitmapDisplayer(300)).build();

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized because it is shared by every listener instance and written from
		 * loader callbacks; entries are added and never removed here, so each uri gets the fade at
		 * most once per process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of uri X fades in over 500 ms and records X; a
				// later load of X, such as after the memory cache is cleared on pause, appears
				// without that extra fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// ** listener **
	/**
	 * Resets the progress state when the progress dialog is dismissed.
	 */
	private final DialogInterface.OnDismissListener progressDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The dialog is cancelable, so it can close without dismissProgress; resetting the
			// flag here lets the next showProgress open it again instead of believing it is still
			// shown.
			if (CommonMapActivity.this.isShownProgress) {
				CommonMapActivity.this.isShownProgress = false;
			}
		}
	};

	/**
	 * Handles clicks on the title buttons.
	 */
	private final View.OnClickListener titleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The left button acts only while it shows the back image, and the right one only
			// while it shows the location image; other images make a click do nothing.
			if (R.id.title_left_button == v.getId()) {
				if (title_left_res_id == R.drawable.back_btn_bg) {
					onBackPressed();
				}
			} else if (R.id.title_right_button == v.getId()) {
				if (title_right_res_id == R.drawable.location_btn_bg) {
					togleMyLocation();
				}
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		// Exit animation that pairs with the push_left_in entry animation used in startActivity.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The title bar is set up only after the layout is inflated, because initTitleLayout looks
		// up its views by id.
		initTitleLayout();
	}

	public void showMyToast(int icon_res_id, int message_string_id) {
		showMyToast(icon_res_id, getString(message_string_id));
	}

	/**
	 * Shows a toast with an optional icon and a message.
	 */
	public void showMyToast(int icon_res_id, String message_text) {
		LinearLayout msg_layout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		msg_layout.setLayoutParams(lp);
		msg_layout.setOrientation(LinearLayout.HORIZONTAL);
		msg_layout.setPadding(30, 30, 30, 30);
		msg_layout.setBackgroundResource(R.drawable.my_toast_rounded_rectangle);
		msg_layout.setGravity(Gravity.CENTER);

		// Zero or a negative id means no icon, leaving only the message.
		if (icon_res_id > 0) {
			ImageView icon = new ImageView(getApplicationContext());
			LinearLayout.LayoutParams icon_lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			icon.setLayoutParams(icon_lp);
			icon.setImageResource(icon_res_id);
			msg_layout.addView(icon);
		}

		TextView message = new TextView(getApplicationContext());
		LinearLayout.LayoutParams m_lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		m_lp.leftMargin = 30;
		message.setLayoutParams(m_lp);
		message.setText(message_text);
		message.setTextColor(getResources().getColor(android.R.color.white));
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		message.getPaint().setFakeBoldText(true);
		msg_layout.addView(message);

		// Cancelling the previous toast makes rapid calls replace the message at once rather than
		// queue.
		if (my_toast != null) {
			my_toast.cancel();
			my_toast = null;
		}

		my_toast = new Toast(getApplicationContext());
		// Centered, then offset 12 px right and 40 px down.
		my_toast.setGravity(Gravity.CENTER, 12, 40);
		my_toast.setDuration(Toast.LENGTH_SHORT);
		my_toast.setView(msg_layout);

		my_toast.show();
	}

	public void showExitDialog() {
		// The bundle overload routes to onCreateDialog(int, Bundle), where this id builds the exit
		// confirmation.
		showDialog(EXIT_DIALOG_ID, null);
	}

	/**
	 * Called after the exit dialog was confirmed.
	 */
	public void exitApp() {

	}

	/**
	 * The flag makes repeated calls show one dialog: two tasks starting back to back open one
	 * dialog, and the first to finish removes it.
	 */
	public void showProgress() {
		if (!isShownProgress) {
			showDialog(PROGRESS_DIALOG_ID);
			isShownProgress = true;
		}
	}

	public void dismissProgress() {
		if (isShownProgress) {
			// removeDialog discards the dialog, so onCreateDialog builds a new one on the next
			// showProgress.
			removeDialog(PROGRESS_DIALOG_ID);
			isShownProgress = false;
		}
	}

	private void initAppInfo() {
		// Runs only while both values are still defaults, so the package lookup happens once per
		// process; if the lookup fails they stay defaults and the next screen tries again.
		if (my_application.version_code == 0
				&& my_application.version_name == null) {

			PackageManager manager = this.getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
				my_application.version_name = info.versionName;
				my_application.version_code = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	/**
	 * Stores the screen metrics in the application once.
	 */
	private void initDisplayMetrics() {
		// Filled only while both sizes are zero, so the first screen created stores the metrics
		// for all others.
		if (my_application.screen_width == 0
				&& my_application.screen_height == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			my_application.screen_width = dm.widthPixels;
			my_application.screen_height = dm.heightPixels;
			my_application.density = dm.density;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		my_application = (MyApplication) this.getApplication();
		city = my_application.city;

		initDisplayMetrics();
		initAppInfo();

		title_text = getIntent().getStringExtra(KEY_TITLE_TEXT);
	}

	public abstract PlaceItemizedOverlay getPlaceItemizedOverlay();

	/**
	 * Id 100 builds the exit confirmation, PROGRESS_DIALOG_ID a loading spinner, and any other id
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog result;
		if (BASE_DIALOG_ID == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alert_exit));

			// Not cancelable, so only its two buttons can close it.
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The screen is finished before the exitApp hook runs.
							finish();
							exitApp();
						}
					});
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			result = builder.create();
		} else if (id == PROGRESS_DIALOG_ID) {

			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			// Cancelable by the user; the dismiss listener keeps isShownProgress in step when that
			// happens.
			progressDialog.setCancelable(true);
			progressDialog.setOnDismissListener(progressDismissListener);
			progressDialog.setMessage(getString(R.string.loading));
		} else {
			result = super.onCreateDialog(id, args);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mUseGps)
			destroyLocationManager();

		// Both pause and destroy clear only the memory cache; the disk cache stays, so images
		// reload from disk instead of the network.
		clearMemoryCache();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mUseGps)
			disableMyLocation();

		clearMemoryCache();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Location updates are enabled on every resume and disabled on every pause, keeping them
		// running only while the screen is in front.
		if (mUseGps)
			enableMyLocation();

	}

	public void gotoTopics() {
		Intent i = new Intent(getApplicationContext(), TopicsActivity.class);
		i.putExtra(KEY_TITLE_TEXT, "\u5168\u90e8\u57ce\u5e02");
		startActivity(i);
	}

	public void email(String subject, String body, String emailAddress) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		// The wildcard type lets any ACTION_SEND handler appear in the chooser.
		i.setType("*/*");
		startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
	}

	public void startActivity(Class<?> clazz) {
		startActivity(new Intent(this, clazz));
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every screen change through this activity, including call, email, startActivity(Class)
		// and menu navigation, gets this entry animation.
		overridePendingTransition(R.anim.push_left_in, R.anim.fade);
	}

	/**
	 * @param en_city_name
	 * @return the favorite places of the city
	 */
	public List<Object> getFavitedPlace(String en_city_name) {
		// The result is read from the helper's place_list after the query, so it holds whatever
		// that query left there; the overload below works the same way by id.
		my_application.placeHelper.queryAll(en_city_name);
		return my_application.placeHelper.place_list;
	}

	public List<Object> getFavitedPlace(String group_id, String value) {
		my_application.placeHelper.queryId(group_id, value);
		return my_application.placeHelper.place_list;
	}

	public void deleteFavPlace(String group_id, String value) {
		my_application.placeHelper.delete(group_id, value);
	}

	public void insertFavPlace(String group_id, String value) {
		my_application.placeHelper.insert(group_id, value);
	}

	public void bitmapRecycle(Bitmap mBitmap) {
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
		}
	}

	public void call(String phone_number) {
		// ACTION_CALL dials at once rather than opening the dialer, which needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + phone_number));
		startActivity(intent);
	}

	public void updateRightButton(int res_id) {
		// Forces the right button visible even if the layout hides it.
		ImageView title_right_button = (ImageView) findViewById(R.id.title_right_button);
		title_right_button.setVisibility(View.VISIBLE);
		title_right_button.setImageResource(res_id);
	}

	public void setTitleText(String title_text_res) {
		// A null or empty text leaves the current title unchanged.
		if (!TextUtils.isEmpty(title_text_res)) {
			TextView title_text = (TextView) findViewById(R.id.title_text);
			title_text.setVisibility(View.VISIBLE);
			title_text.setText(title_text_res);
		}
	}

	public void initTitleLayout() {
		if (!TextUtils.isEmpty(title_text)) {
			setTitleText(title_text);
		}

		// Ids above zero count as set; the fields default to 0, so a button stays as the layout
		// defines it unless a subclass sets its field before setContentView.
		if (title_left_res_id > 0) {
			ImageView title_left_button = (ImageView) findViewById(R.id.title_left_button);
			title_left_button.setVisibility(View.VISIBLE);
			title_left_button.setImageResource(title_left_res_id);
			title_left_button.setOnClickListener(titleClickListener);
		}

		if (title_right_res_id > 0) {
			ImageView title_right_button = (ImageView) findViewById(R.id.title_right_button);
			title_right_button.setVisibility(View.VISIBLE);
			title_right_button.setImageResource(title_right_res_id);
			title_right_button.setOnClickListener(titleClickListener);
		}

		// A text right button reuses the same view id as the image right button.
		if (!TextUtils.isEmpty(title_right_text)) {
			TextView title_right_button = (TextView) findViewById(R.id.title_right_button);
			title_right_button.setVisibility(View.VISIBLE);
			title_right_button.setText(title_right_text);
			title_right_button.setOnClickListener(titleClickListener);
		}
	}

	// for ImageLoader
	// ---------------------------------------------------------------------------------------------------------
	/**
	 * Shows the local image if it exists, otherwise the one from the fallback uri.
	 */
	public void imageDownload(String model, String oldModel, ImageView image) {
		if (model.startsWith("assets://")) {
			AssetManager am = getAssets();
			InputStream is = null;
			try {
				is = am.open(model.substring("assets://".length()));
				// The stream is opened only to test that the asset exists, then closed.
				is.close();
			} catch (Exception e) {
				imageDownload(oldModel, image);
				return;
			}
			imageDownload(model, image);
		} else if (model.startsWith("file://")) {
			File file = new File(model.substring("file://".length()));
			if (file.exists()) {
				imageDownload(model, image);
			} else {
				imageDownload(oldModel, image);
			}
			return;
		} else {
			imageDownload(oldModel, image);
		}

	}

	public void imageDownload(String uri, ImageView imageview) {
		imageLoader.displayImage(uri, imageview, options, animateFirstListener);
	}

	public void clearMemoryCache() {
		imageLoader.clearMemoryCache();
	}

	public void clearDiscCache() {
		imageLoader.clearDiscCache();
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; loadAssetDrawable below behaves the
	 * same way for drawables.
	 */
	public Bitmap loadAssetBitmap(String fName) {
		Bitmap mBitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = getAssets().open(fName);
			mBitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
		}
		return mBitmap;
	}

	public Drawable loadAssetDrawable(String fName) {
		Drawable mDrawable = null;
		InputStream inputStream = null;
		try {
			inputStream = getAssets().open(fName);
			mDrawable = Drawable.createFromStream(inputStream, fName);
			inputStream.close();
		} catch (IOException e) {
		}
		return mDrawable;
	}

	/**
	 * Removes all cookies of the webviews.
	 */
	public void removeAllCookie() {
		// The sync manager instance is created before CookieManager is used, as the older webkit
		// cookie API requires.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * Returns true only when it finished this screen and started another. A tag of "null" or one
	 * containing myTag does nothing. Otherwise substrings are tested in a fixed order and the
	 * first match wins: "fav_list" opens FavActivity. A "map" tag without the map API returns
	 * false, and a tag matching none throws IllegalArgumentException.
	 */
	public boolean handleMenuItemTag(String tag, String title_text) {
		boolean is_handled = false;

		if (!tag.equals("null")) {
			if (!tag.contains(myTag)) {

				Intent i = null;

				if (tag.contains("feature")) {
					i = new Intent(getApplicationContext(),
							TopicsActivity.class);
					i.putExtra(KEY_TITLE_TEXT, "\u5168\u90e8\u57ce\u5e02");
				} else if (tag.contains("guru")) {
					i = new Intent(getApplicationContext(), GuruActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("map")) {
					// Without the map API nothing happens and this screen stays open.
					if (my_application.containsGoogleMapApi) {
						i = new Intent(getApplicationContext(),
								PlacesSlidMenuMapActivity.class);
					} else {
						return is_handled;
					}

				} else if (tag.contains("info")) {
					i = new Intent(getApplicationContext(), InfoActivity.class);
					// The info url is built from the application's stored en_name, which defaults
					// to empty.
					i.putExtra(
							"url",
							"http://cityapps.example/"
									+ my_application.addcolumn.getString(
											"en_name", "")
									+ "/tips/");
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("surprise")) {
					i = new Intent(getApplicationContext(),
							SurpriseActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("discuss")) {
					i = new Intent(getApplicationContext(),
							DiscussActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("fav")) {
					i = new Intent(getApplicationContext(), FavActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("settings")) {
					i = new Intent(getApplicationContext(),
							SettingsActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("about")) {
					i = new Intent(getApplicationContext(), AboutActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("more")) {
					i = new Intent(getApplicationContext(), MoreActivity.class);
					i.putExtra(KEY_TITLE_TEXT, title_text);
				} else if (tag.contains("booking")) {
					i = new Intent(getApplicationContext(),
							BookingActivity.class);
					// The booking url comes from the current city's hotel_link meta value.
					i.putExtra("url",
							city.city_meta.get("hotel_link"));
					i.putExtra(KEY_TITLE_TEXT, title_text);
				}

				if (i == null) {
					throw new IllegalArgumentException("i == null");
				} else {
					// Finishing first drops this screen from the back stack, so back from the new
					// screen does not return here.
					finish();
					startActivity(i);
					is_handled = true;
				}
			}
		}

		return is_handled;
	}

	// -- locationManager --
	// --------------------------------------------------------------
	public void createLocationManager(Handler locationHandler) {
		// Must run before onResume whenever mUseGps is true, since the lifecycle methods require
		// the manager to exist.
		mLocationManager = new MyLocationManager(this, locationHandler);
		mLocationManager.create();
	}

	private void destroyLocationManager() {
		if (mLocationManager == null)
			throw new IllegalArgumentException("mLocationManager == null");
		mLocationManager.destroy();
	}

	private void enableMyLocation() {
		if (mLocationManager == null)
			throw new IllegalArgumentException("mLocationManager == null");
		boolean success = mLocationManager.enableMyLocation();
		if (!success) {
			Log.i(TAG, "LocationManager can't enable!");
		}
	}

	private void disableMyLocation() {
		if (mLocationManager == null)
			throw new IllegalArgumentException("mLocationManager == null");
		mLocationManager.disableMyLocation();
	}

	protected void togleMyLocation() {
		// Flips the flag and adds or removes the own-location item in the overlay before
		// redrawing. If no location item exists yet, only the flag changes, and the item is not
		// added until a later toggle turns the flag on again.
		enableMyLocation = !enableMyLocation;

		// show or hide the own location item on the map
		if (enableMyLocation) {
			if (getPlaceItemizedOverlay().myLocationOverlayItem != null) {
				getPlaceItemizedOverlay().overlayItems
						.add(getPlaceItemizedOverlay().myLocationOverlayItem);
				getPlaceItemizedOverlay().updateMap();
			}

		} else {
			if (getPlaceItemizedOverlay().myLocationOverlayItem != null) {
				getPlaceItemizedOverlay().overlayItems
						.remove(getPlaceItemizedOverlay().myLocationOverlayItem);
				getPlaceItemizedOverlay().updateMap();
			}
		}
	}
}
