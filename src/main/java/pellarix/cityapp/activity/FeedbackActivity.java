/*
 * Collects a feedback message and a contact string and sends them through CityFeedback on a
 * background task. The title's right button checks the input first and starts the task only if it
 * passes. When the send succeeds, a toast is shown and the screen closes.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.gonglve.nn.R;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.model.CityFeedback;

public class FeedbackActivity extends CommonActivity {


	EditText contentEdit;
	EditText contactEdit;
	CityFeedback feedback;
	FeedbackAsyTask task;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_left_res_id=R.drawable.back_btn_bg;
		title_right_text = getString(R.string.title_send);
		setContentView(R.layout.activity_feedback);
		// Created once per screen and used by every send attempt.
		feedback = new CityFeedback(my_application);
		
		contentEdit=(EditText) findViewById(R.id.content_edit);
		contactEdit=(EditText) findViewById(R.id.contact_edit);
		
		findViewById(R.id.title_right_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content=contentEdit.getText().toString();
				String contact=contactEdit.getText().toString();
				// Content must be non-empty and at least 10 characters long, and contact must be
				// non-empty. A 9-character message fails with the same content error as an empty
				// one.
				if (TextUtils.isEmpty(content)) {
					showMyToast(Toast.LENGTH_SHORT, R.string.feedback_content_error);
				}else if (content.length()<10) {
					showMyToast(Toast.LENGTH_SHORT, R.string.feedback_content_error);
				}else if (TextUtils.isEmpty(contact)) {
					showMyToast(Toast.LENGTH_SHORT, R.string.feedback_contact_error);
				}else {
					// Calls cancel on any earlier task before starting a new one, so repeated taps
					// replace the pending send.
					if (task != null) {
						task.cancel();
					}
					task = new FeedbackAsyTask();
					task.execute(content,contact);
				}
			}
		});
	}

	private class FeedbackAsyTask extends MyAsyTask {

		@Override
		protected String doInBackground(Object... params) {
			// Parameters arrive in the order passed to execute: content first, then contact.
			String content=(String) params[0];
			String contact=(String) params[1];
			if (feedback.feedback(content,contact)) {
				return "TRUE";
			} else {
				return "FALSE";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "TRUE" shows the success toast and closes the screen. On "FALSE" this method
			// does nothing more, and the user stays on the form.
			if (result.equals("TRUE")) {
				showMyToast(Toast.LENGTH_SHORT, R.string.feedback_success);
				finish();
			} 
		}
	}
	
}
