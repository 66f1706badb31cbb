/*
 * Shows the city's author name and description from `city.city_meta`. One listener dispatches on
 * view id: the feedback button opens `FeedbackActivity`, the title's right button shows an info
 * dialog, and that dialog's apply button dismisses it and composes an email to the author address.
 */
package pellarix.cityapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.gonglve.nn.R;

import pellarix.cityapp.MySlidingMenuActivity;

public class AboutActivity extends MySlidingMenuActivity {

	private ImageView authorImage;
	private TextView authorName, authorDesc;

	/**
	 * Managed dialog id that `onCreateDialog`, `showDialog` and `dismissDialog` share.
	 */
	private static final int INFO_DIALOG_ID = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		myTag = "about";
		title_left_res_id = R.drawable.menu_btn_bg;
		title_right_res_id = R.drawable.info_btn_bg;

		setContentView(R.layout.activity_about);

		authorImage = (ImageView) findViewById(R.id.author_image);
		authorName = (TextView) findViewById(R.id.author_name);
		authorDesc = (TextView) findViewById(R.id.author_desc);
		authorName.setText(city.city_meta.get("author_name"));
		authorDesc.setText(city.city_meta.get("author_desc"));

		findViewById(R.id.feedback_button).setOnClickListener(clickButtonListener);
		findViewById(R.id.title_right_button).setOnClickListener(
				clickButtonListener);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (INFO_DIALOG_ID == id) {

			View view = View.inflate(this, R.layout.dialog_author, null);

			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();

			TextView app_vision = (TextView) view
					.findViewById(R.id.content_text);
			app_vision.setText(city.city_meta.get("app_vision"));

			// The dialog's button shares the activity listener, which tells it apart by its id.
			view.findViewById(R.id.apply_button).setOnClickListener(
					clickButtonListener);

		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	private final OnClickListener clickButtonListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			if (id == R.id.feedback_button) {

				Intent i = new Intent(getApplicationContext(),
						FeedbackActivity.class);
				i.putExtra("title_text", getString(R.string.feedback_us));
				startActivity(i);

			} else if (id == R.id.title_right_button) {

				showDialog(INFO_DIALOG_ID);

			} else if (id == R.id.apply_button) {

				// The dialog is dismissed before the mail screen opens, so it is not left showing
				// behind it.
				dismissDialog(INFO_DIALOG_ID);
				email(getString(R.string.author_want), "",
						getString(R.string.author_email));
			}
		}
	};

}
