/*
 * Menu screen tagged "discuss", with a menu button on the title's left, that shows the
 * `activity_discuss` layout and adds no logic.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;

import com.gonglve.nn.R;

import pellarix.cityapp.MySlidingMenuActivity;

public class DiscussActivity extends MySlidingMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myTag = "discuss";

		title_left_res_id = R.drawable.menu_btn_bg;

		setContentView(R.layout.activity_discuss);

	}
}
