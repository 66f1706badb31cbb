/*
 * Runs a shake-to-discover panel: while the panel is open, accelerometer readings or a tap on the
 * refresh button post SENSOR_SHAKE to handler, which plays a sound, asks the city for a place and
 * fills the panel through update(CityPlace, boolean). The location handler keeps the latest
 * "latitude:longitude" string in location, and getDistance reads that string to show how far the
 * chosen place is. Views are bound in setContentView, and both handlers write to them. The chosen
 * place is held in my_application.shakedPlace so that a tap on its picture can open it.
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
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.model.City.CityPlace;

public class MyShakeActivity extends CommonActivity {

	/**
	 * Latest position as "latitude:longitude"; while it is empty, getDistance shows the place's
	 * en_name in place of a distance.
	 */
	public String location;
	private Vibrator vibrator;

	private Handler mLocationHandler = new Handler() {// 接收定位结果（"纬度:经度"）并显示所在城市
		@Override
		public void handleMessage(Message msg) {
			// The first half of the string is parsed as latitude and the second as longitude, the
			// same way getDistance splits it.
			location = (String) msg.obj;
			positionText.setText(Utils.getCityName(getApplicationContext(),
					Double.parseDouble(location.split(":")[0]),
					Double.parseDouble(location.split(":")[1])));
		}
	};

	@Override
	public void onBackPressed() {
		// While the panel is open, Back only closes it; the activity is left on a second press.
		if (shakeLayoutShown) {
			close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		createLocationManager(mLocationHandler);
		mUseGps = true;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		shakeLayout = (LinearLayout) findViewById(R.id.my_shake_layout);
		// The empty listener makes the panel clickable, so taps on it are consumed and do not
		// reach the views beneath it.
		shakeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			};
		});

		// The map frame is a third of the screen width tall, e.g. a 1080-pixel-wide screen gives a
		// 360-pixel frame.
		LinearLayout.LayoutParams mapFrameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				my_application.screen_width / 3);
		findViewById(R.id.frame_map).setLayoutParams(mapFrameParams);

		shakeTipLayout = (LinearLayout) findViewById(R.id.shake_tip_layout);
		shakeContentLayout = (LinearLayout) findViewById(R.id.shake_content_layout);
		control_button_layout = findViewById(R.id.control_button_layout);
		control_button_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		controlButton = (ImageView) findViewById(R.id.control_button);
		controlButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The control button toggles the panel. Opening it clears the previous place, and
				// update(null, false) then resets every field and shows the tip text.
				if (shakeLayoutShown) {
					close();
				} else {
					StatService.onEvent(MyShakeActivity.this, "shake-action",
							"pass", 1);
					my_application.shakedPlace = null;
					control_button_layout.setBackgroundColor(getResources()
							.getColor(R.color.half_black));
					shakeLayout.setVisibility(View.VISIBLE);
					shakeLayoutShown = true;
					controlButton.setImageResource(R.drawable.shake_btn_close);
					update(my_application.shakedPlace, false);
				}
			}
		});

		mapview = (ImageView) findViewById(R.id.mapview);
		mapPin = (ImageView) findViewById(R.id.pinview);
		tipMessageText = (TextView) findViewById(R.id.tip_message_text);

		// The pin stays hidden until a place is shown. tipMessageText is bound just above because
		// update() writes to it.
		mapPin.setVisibility(View.GONE);
		update();

		findViewById(R.id.place_image).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no place chosen yet, taps on the picture do nothing.
						if (my_application.shakedPlace != null) {
							Intent placeIntent = new Intent(
									getApplicationContext(),
									PlaceActivity.class);
							placeIntent.putExtra("title_text",
									my_application.shakedPlace.zh_name);
							placeIntent.putExtra("place_id",
									my_application.shakedPlace.id);
							startActivity(placeIntent);
							// The panel is closed 500 ms later, after the place screen has been
							// started.
							new Handler().postDelayed(new Runnable() {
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
		OnClickListener shakeListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on refresh takes the same message path as a physical shake.
				handler.sendEmptyMessage(SENSOR_SHAKE);
			}
		};
		updateButton.setOnClickListener(shakeListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The last sound player is released here; playSound releases each earlier one as it
		// creates the next.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while the activity is paused and starts again in onResume, so readings
		// only arrive while the screen is in front.
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(mSensorEventListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private MediaPlayer mCurrentMediaPlayer;
	private SensorManager mSensorManager;

	/**
	 * Undoes what the control button does when it opens the panel: clear background, hidden panel,
	 * open icon.
	 */
	private void close() {
		control_button_layout.setBackgroundColor(Color.TRANSPARENT);
		shakeLayout.setVisibility(View.GONE);
		shakeLayoutShown = false;
		controlButton.setImageResource(R.drawable.shake_btn_open);
	}

	private void playSound(int resId) {
		// Only one player exists at a time; a sound still playing is cut off before the next one
		// starts.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
		// MediaPlayer.create returns null when the resource cannot be prepared; in that case no
		// sound plays.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();
		}
	}

	private TextView picPlaceText;
	private TextView picPositionText;
	private ImageView place_image;

	/**
	 * Shows the tip text and hides the place content.
	 */
	private void update() {
		shakeTipLayout.setVisibility(View.VISIBLE);
		shakeContentLayout.setVisibility(View.GONE);
		tipMessageText.setText(String.format(
				getString(R.string.shake_tip_format), city.getHello(),
				city.zh_city_name));
	}

	/**
	 * Distance to the place from the stored location. Under 1000 it is shown in metres, otherwise
	 * in kilometres.
	 */
	private String getDistance(CityPlace cityPlace) {
		String distance = "";
		if (TextUtils.isEmpty(location)) {
			distance = cityPlace.en_name;
		} else {
			// The cast drops the fraction before formatting, e.g. 850.6 becomes "850.0 m" and
			// 1234.7 becomes 1234, shown as "1.2 km".
			double d = (int) cityPlace.calcDiatance(
					Double.parseDouble(location.split(":")[0]),
					Double.parseDouble(location.split(":")[1]));
			if (d < 1000)
				distance = String.format("%.1f m", d);
			else if (d >= 1000)
				distance = String.format("%.1f km", d / 1000);
			else
				distance = "999+ km";
		}
		return distance;
	}

	/**
	 * Fills the panel for a place, or clears it and falls back to the tip when the place is null.
	 * Every call is logged as a shake-address event, including the reset made when the panel
	 * opens.
	 */
	private void update(CityPlace cityPlace, boolean empty) {
		StatService.onEvent(this, "shake-address", "pass", 1);
		if (cityPlace == null) {
			placeText.setText("");
			picPlaceText.setText("");
			picPositionText.setText("");
			descText.setText("");
			imageDownload("", mapview);
			mapPin.setVisibility(View.GONE);
			imageDownload("", place_image);

			update();
		} else {
			placeText.setText(cityPlace.zh_name);
			picPlaceText.setText(cityPlace.zh_name);
			picPositionText.setText(getDistance(cityPlace));
			descText.setText(cityPlace.short_desc);
			// The static map image spans the screen width and is 120 density-independent pixels
			// tall, e.g. 360 pixels at density 3.
			imageDownload(
					getPlaceStaticImageUrl(cityPlace,
							my_application.screen_width,
							(int) (120 * my_application.density)), mapview);
			mapPin.setVisibility(View.VISIBLE);
			// The place picture is loaded only when the place has at least one picture; otherwise
			// the image is cleared.
			if (cityPlace.pictures.size() > 0) {
				imageDownload(cityPlace.pictures.get(0).file_name,
						cityPlace.pictures.get(0).url, place_image,
						my_application.screen_width,
						my_application.screen_width / 3);
			} else {
				imageDownload("", place_image);
			}

			shakeContentLayout.setVisibility(View.VISIBLE);
			shakeTipLayout.setVisibility(View.GONE);
			tipMessageText.setText(String.format(
					getString(R.string.shake_tip_format), city.getHello(),
					city.zh_city_name));

		}
	}

	/**
	 * List passed to city.getCityPlace on each shake.
	 */
	List<CityPlace> nearbyCityPlace = new ArrayList<CityPlace>();
	private ImageView mapview;
	private ImageView mapPin;
	private TextView tipMessageText;
	private TextView positionText;
	private TextView placeText;
	private TextView descText;

	private View control_button_layout;
	private ImageView controlButton;
	private LinearLayout shakeLayout;
	private LinearLayout shakeContentLayout;
	private LinearLayout shakeTipLayout;

	/**
	 * Decides both whether shakes are counted and what Back does.
	 */
	private boolean shakeLayoutShown;

	private ImageView updateButton;

	private static final int SENSOR_SHAKE = 10;

	/**
	 * Counts qualifying sensor readings since the last shake message.
	 */
	private int counter = 0;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// The sound plays before a place is looked up, even when none is found.
				playSound(R.raw.pull_event);
				my_application.shakedPlace = city
						.getCityPlace(nearbyCityPlace);
				if (my_application.shakedPlace == null) {
					update(my_application.shakedPlace, true);
				} else {
					update(my_application.shakedPlace, false);
				}
				// Reset here as well, so a refresh tap also restarts the count of sensor readings.
				counter = 0;
				break;
			default:
				break;
			}
		}
	};

	private final SensorEventListener mSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[SensorManager.DATA_X];
			float y = values[SensorManager.DATA_Y];
			float z = values[SensorManager.DATA_Z];

			int medumValue = 16;
			// Readings are ignored while the panel is closed.
			if (shakeLayoutShown) {
				// A reading qualifies when at least two axes exceed 16 m/s² at once; strong
				// movement along a single axis is not enough.
				if ((Math.abs(x) > medumValue && Math.abs(y) > medumValue)
						|| (Math.abs(y) > medumValue && Math.abs(z) > medumValue)
						|| (Math.abs(x) > medumValue && Math.abs(z) > medumValue)) {
					// The fifth qualifying reading sends the message and restarts the count.
					if (++counter > 4) {
						counter = 0;
						handler.sendEmptyMessage(SENSOR_SHAKE);
					}
				}
			}
		}
	};

}
