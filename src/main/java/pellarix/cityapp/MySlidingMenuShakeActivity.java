/*
 * Adds a shake-to-discover overlay to the sliding-menu screen. The control button opens the
 * overlay, and `shakeLayoutShown` then lets accelerometer readings count. Readings are counted
 * when two axes are both over a threshold. On the fifth counted reading, the handler plays a
 * sound, asks `city.getCityPlace` for a place and fills the overlay with that place's name,
 * distance, description, static map and first picture. The location handler stores a
 * colon-separated coordinate string that the distance text reads. The picked place is kept in the
 * shared `my_application.shakedPlace` so the place image can open it. Views are bound in the
 * `setContentView` override, so a subclass's layout must contain every id used there.
 */
package pellarix.cityapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.model.City;

public class MySlidingMenuShakeActivity extends MySlidingMenuActivity {

	private LinearLayout shakeLayout, shakeTipLayout, shakeContentLayout;
	/**
	 * True while the overlay is visible. It gates shake detection and makes Back close the overlay
	 * instead of leaving the screen.
	 */
	private boolean shakeLayoutShown;
	private ImageView controlButton;
	private View control_button_layout;

	/**
	 * Message code used both by the sensor listener and by the refresh button.
	 */
	private final static int SENSOR_SHAKE = 10;

	private ImageView updateButton, place_image;
	private TextView placeText, positionText, picPlaceText, picPositionText,
			descText, tipMessageText;
	private ImageView mapview, mapPin;
	private MediaPlayer mCurrentMediaPlayer;
	private String location;

	private SensorManager mSensorManager;
	private Vibrator vibrator;
	/**
	 * Counts qualifying readings since the last shake. It is not reset by a calm reading, so five
	 * scattered spikes also trigger a shake.
	 */
	private int counter = 0;
	/**
	 * Runs the shake on the activity's main thread. The returned place, possibly null, becomes
	 * `shakedPlace`. A null place resets the overlay to the tip view. The counter is cleared here
	 * too, because the refresh button sends this message without going through the listener.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				playSound(R.raw.pull_event);

				my_application.shakedPlace = city
						.getCityPlace(nearbyCityPlace);
				if (my_application.shakedPlace == null) {
					update(my_application.shakedPlace, true);
				} else {
					update(my_application.shakedPlace, false);
				}
				counter = 0;
				break;
			}
		}
	};
	/**
	 * Passed to `getCityPlace` on every shake.
	 */
	List<City.CityPlace> nearbyCityPlace = new ArrayList<City.CityPlace>(); // 附近地点

	// 传感器检测摇一摇，仅在摇一摇层显示时生效
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent e) {
			float[] values = e.values;
			float x = values[SensorManager.DATA_X];
			float y = values[SensorManager.DATA_Y];
			float z = values[SensorManager.DATA_Z];

			// The threshold is 16. Accelerometer values are in m/s², so gravity alone (about 9.8)
			// on one axis never qualifies.
			int medumValue = 1 << 4;// 摇晃阈值
			// 当x y z中任意两个为medumValue大时发生摇晃
			if (shakeLayoutShown
					&& ((Math.abs(x) > medumValue && Math.abs(y) > medumValue)
							|| (Math.abs(y) > medumValue && Math.abs(z) > medumValue) || (Math
							.abs(x) > medumValue && Math.abs(z) > medumValue))) {
				// Pre-increment makes the fifth qualifying reading fire: 4 becomes 5, and 5 > 4.
				// With the fastest sensor rate this takes only a short burst of shaking.
				if (++counter > 4) {
					counter = 0;
					handler.sendEmptyMessage(SENSOR_SHAKE);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onBackPressed() {
		// While the overlay is open, Back only hides it.
		if (shakeLayoutShown) {
			close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Volume keys then adjust the music stream, which the shake sound plays on by default.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Location results arrive as messages to `mLocationHandler`. That handler is a field
		// initialiser, so it is already set when `onCreate` runs.
		createLocationManager(mLocationHandler);
		// Set after the location manager is created.
		mUseGps = true;
	}

	/**
	 * Binds the overlay views whenever a subclass sets its layout. The layout must contain every
	 * id below, or `findViewById` returns null and the first use throws.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		shakeLayout = (LinearLayout) findViewById(R.id.my_shake_layout);
		// 拦截点击，避免穿透到下层
		shakeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The map frame is one third of the screen width tall; for example, a 720 px width gives
		// 240 px.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				my_application.screen_width / 3);
		View mapFrame = findViewById(R.id.frame_map);
		mapFrame.setLayoutParams(params);

		shakeTipLayout = (LinearLayout) findViewById(R.id.shake_tip_layout);
		shakeContentLayout = (LinearLayout) findViewById(R.id.shake_content_layout);

		control_button_layout = findViewById(R.id.control_button_layout);
		control_button_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		controlButton = (ImageView) findViewById(R.id.control_button);
		controlButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shakeLayoutShown) {
					close();
				} else {
					StatService.onEvent(MySlidingMenuShakeActivity.this,
							"shake-action", "pass", 1);
					// Clearing the place means the `update` call below shows the tip view, not the
					// last result.
					my_application.shakedPlace = null;// 清空已经摇过的地点，重新摇
					control_button_layout
							.setBackgroundColor(getResources()
									.getColor(R.color.half_black));
					shakeLayout.setVisibility(View.VISIBLE);
					shakeLayoutShown = true;
					controlButton.setImageResource(R.drawable.shake_btn_close);

					update(my_application.shakedPlace, false); // 摇一摇
				}

			}
		});

		mapview = (ImageView) findViewById(R.id.mapview);
		mapPin = (ImageView) findViewById(R.id.pinview);

		tipMessageText = (TextView) findViewById(R.id.tip_message_text);
		mapPin.setVisibility(View.GONE);

		// `update()` touches only the tip views and text bound above, so it is safe before
		// `placeText` and the others are found.
		update(); // 初始化shake界面

		findViewById(R.id.place_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (my_application.shakedPlace != null) {
							Intent intent = new Intent(
									getApplicationContext(),
									PlaceActivity.class);
							intent.putExtra("title_text",
									my_application.shakedPlace.zh_name);
							intent.putExtra("place_id",
									my_application.shakedPlace.id);
							startActivity(intent);

							// The overlay is closed half a second after the place screen starts,
							// so it is hidden on return.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									close();
								}
							}, 500);
						}
					}
				});
		positionText = (TextView) findViewById(R.id.position_text);
		placeText = (TextView) findViewById(R.id.goto_text);
		place_image = (ImageView) findViewById(R.id.place_image);
		place_image.setMinimumHeight(my_application.screen_width / 3);

		picPlaceText = (TextView) findViewById(R.id.place_title_text);
		picPositionText = (TextView) findViewById(R.id.distance_text);
		descText = (TextView) findViewById(R.id.desc_text);

		updateButton = (ImageView) findViewById(R.id.refresh_button);
		// The refresh button triggers a shake directly. It bypasses both the threshold and the
		// counter.
		final OnClickListener shakeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SENSOR_SHAKE);
			}
		};
		updateButton.setOnClickListener(shakeListener);
	}

	// define attribute this.location in this activity
	private Handler mLocationHandler = new Handler() {
		// `msg.obj` must be a string of two numbers joined by ":". Anything else makes
		// `parseDouble` or the index throw. The stored string is also read by `getDistance`.
		@Override
		public void handleMessage(Message msg) {
			MySlidingMenuShakeActivity.this.location = (String) msg.obj;
			MySlidingMenuShakeActivity.this.positionText.setText(Utils
					.getCityName(getApplicationContext(), Double.parseDouble(location.split(":")[0]), Double.parseDouble(location.split(":")[1])));
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the last sound player. `playSound` releases earlier ones itself.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is registered in `onResume` and removed here, so shakes count only while
		// the screen is in the foreground.
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mSensorManager.registerListener(mSensorEventListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void close() {
		control_button_layout.setBackgroundColor(Color.TRANSPARENT);
		shakeLayout.setVisibility(View.GONE);
		shakeLayoutShown = false;
		controlButton.setImageResource(R.drawable.shake_btn_open);
	}

	private void playSound(int resId) {
		// The previous player is stopped and released first, so at most one player is alive.
		// `MediaPlayer.create` returns null if the sound cannot be prepared.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
		if (mCurrentMediaPlayer != null)
			mCurrentMediaPlayer.start();
	}

	// 初始化界面
	private void update() {
		// Shows the tip and hides the result, with a tip text built from the city's greeting and
		// Chinese name.
		shakeTipLayout.setVisibility(View.VISIBLE);
		shakeContentLayout.setVisibility(View.GONE);
		tipMessageText.setText(String.format(
				getString(R.string.shake_tip_format), city.getHello(),
				city.zh_city_name));
	}

	/**
	 * With no location yet, it shows the place's English name instead of a distance. Otherwise it
	 * truncates the computed distance to an int and treats it as metres: 850 gives "850.0 m" and
	 * 2345 gives "2.3 km".
	 */
	private String getDistance(City.CityPlace cp) {
		String picPositionStr;
		if (TextUtils.isEmpty(location)) {
			picPositionStr = cp.en_name;
		} else {
			int d = (int) cp.calcDiatance(Double.parseDouble(location.split(":")[0]), Double.parseDouble(location.split(":")[1]));
			if (d < 1000) {
				picPositionStr = String.format("%.1f m", d / 1.0);
			} else if (d >= 1000) {
				picPositionStr = String.format("%.1f km", d / 1000.0);
			} else {
				picPositionStr = "999+ km";// 999 + km 距离太远
			}
		}
		return picPositionStr;
	}

	// 获取摇到的地点 && 初始化shake界面
	private void update(City.CityPlace cityPlace, boolean noNearby) {
		// A statistics event is sent on every call, including resets.
		StatService.onEvent(this, "shake-address", "pass", 1);

		if (cityPlace == null) {
			placeText.setText("");
			picPlaceText.setText("");
			picPositionText.setText("");
			descText.setText("");
			// An empty URL clears the image views, so no earlier place stays visible.
			imageDownload("", mapview);
			mapPin.setVisibility(View.GONE);
			imageDownload("", place_image);

			this.update(); // init shake
		} else {

			placeText.setText(cityPlace.zh_name);
			picPlaceText.setText(cityPlace.zh_name);

			picPositionText.setText(getDistance(cityPlace));
			descText.setText(cityPlace.short_desc);

			// The static map is the screen width wide and 120 dp tall in pixels; for example, at
			// density 2 it is 240 px.
			imageDownload(
					getPlaceStaticImageUrl(cityPlace,
							my_application.screen_width,
							(int) (120 * my_application.density)), mapview);

			mapPin.setVisibility(View.VISIBLE);

			// With no pictures place_image is cleared, so it shows no earlier place's photo.
			if (cityPlace.pictures.size() > 0) {
				// Loads the first picture sized to screen width by one third of it, matching the
				// minimum height set on `place_image`.
				imageDownload(cityPlace.pictures.get(0).file_name,
						cityPlace.pictures.get(0).url, place_image,
						my_application.screen_width,
						my_application.screen_width / 3);
			} else {
				imageDownload("", place_image);
			}

			{
				// Switches from the tip view to the result view.
				shakeContentLayout.setVisibility(View.VISIBLE);
				shakeTipLayout.setVisibility(View.GONE);
				tipMessageText.setText(String.format(
						getString(R.string.shake_tip_format), city.getHello(),
						city.zh_city_name));
			}
		}
	}

}
