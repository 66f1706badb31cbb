/*
 * Picks one guru from the current city's city_guru by the position extra and fills the page's
 * views from that guru's fields. A missing extra gives position 0, the first guru.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.gonglve.nn.R;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.model.City;

/**
 * A local guru's page: avatar, name, title, introduction and what the guru presents. GurusActivity
 * opens it sliding up with the guru's position under the literal key "KEY_TOPIC_POSITION".
 */
public class GuruhtmlActivity extends CommonActivity {

	public static final String KEY_TOPIC_POSITION = "KEY_TOPIC_POSITION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title_left_res_id = R.drawable.nav_btn_close;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guruhtml);

		City.CityTopic guru = city.city_guru.get(getIntent().getIntExtra(KEY_TOPIC_POSITION, 0));
		setTitleText(guru.guru_name);
		ImageView avatar = (ImageView) findViewById(R.id.guru_avatar_image);
		// The avatar is requested as a square a quarter of the screen width, e.g. 180 by 180 on a
		// 720-pixel-wide screen.
		imageDownload(guru.guru_avatar, avatar, my_application.screen_width / 4,
				my_application.screen_width / 4);
		((TextView) findViewById(R.id.guru_name_text)).setText(guru.guru_name);
		((TextView) findViewById(R.id.guru_title_text)).setText(guru.guru_title);
		((TextView) findViewById(R.id.guru_intro_text)).setText(Html.fromHtml(guru.guru_intro));
		TextView present = (TextView) findViewById(R.id.guru_present_text);
		present.setText(Html.fromHtml(guru.guru_present));
		// Without LinkMovementMethod, the links that Html.fromHtml keeps in the text would show
		// but would not respond to taps.
		present.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
