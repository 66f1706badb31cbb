/*
 * Builds the settings screen: share and about rows from string resources, the app version with a
 * new-version hint, and a share dialog that sends a link through weibo, WeChat, mail or SMS.
 * onCreate starts a background update check whose reply comes back through the handler, which
 * compares the server version with a number built from version_name and stores or clears a
 * download URL and flag in the addcolumn preferences. The update row then either opens the stored
 * URL or starts another check. The Sina and Tencent switch rows show bind state when built and
 * again in onResume, and toggling them calls authorize or logout. onResume and the switch listener
 * use the switch and label fields that initShareLayout sets from onCreate.
 */
package pellarix.cityapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.forgotten.sns.SNSManager;
import com.gonglve.nn.R;

import me.imid.view.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.MySlidingMenuActivity;

public class SettingsActivity extends MySlidingMenuActivity {

	private LinearLayout product_layout;
	private RelativeLayout update_layout;
	private TextView version_text;
	private TextView version_desc_text;
	/**
	 * Created with no looper argument, so messages are handled on the thread that builds the
	 * activity; the update thread puts its reply under the "update" key, and a null or empty reply
	 * leaves the screen unchanged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("update");
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					// latest_ver must be a plain integer string; a missing or non-numeric value
					// throws NumberFormatException and leaves the label as it is.
					int version = Integer.valueOf(json.optString("latest_ver"));
					String code = my_application.version_name.substring(0, 1)
							+ my_application.version_name.substring(2, 3)
							+ my_application.version_name.substring(4, 5)
							+ my_application.version_name.substring(6, 7);
					int currentVersion = Integer.valueOf(code);
					String url = json.optString("rating_url");
					// Compared numerically, so a latest_ver of 1240 against 1234 counts as newer,
					// while an equal value takes the else branch.
					if (version > currentVersion) {
						version_desc_text.setText("有新版本");
						version_desc_text.setTextColor(Color.BLUE);
						// Saving the URL makes the update row open it instead of checking again,
						// and the "downloaded" flag makes initUpdateLayout show the new-version
						// label on the next visit.
						my_application.addcolumn
								.edit()
								.putString("downloadappurl",
										url).commit();
						my_application.addcolumn.edit()
								.putString("downloaded", "1").commit();
					} else {
						version_desc_text.setText(R.string.version_desc);
						version_desc_text.setTextColor(Color.rgb(99, 99, 99));
						// Removing both keys sends the next tap on the update row back to a fresh
						// check and shows the normal label on later visits.
						my_application.addcolumn.edit()
								.remove("downloadappurl").commit();
						my_application.addcolumn.edit().remove("downloaded")
								.commit();
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		};
	};

	/**
	 * Dispatches on the tag of the pressed share button; tags other than the six handled here do
	 * nothing.
	 */
	final SNSManager.OnSNSButtonClickListener onSNSButtonClickListener = new SNSManager.OnSNSButtonClickListener() {

		public void onSNSClick(String tag) {
			// The local icon path is Localurl followed by the integer hash code of the asset
			// string, and it is handed to the weibo and WeChat share paths.
			String url = my_application.Localurl + 
					("assets://Icon@2x.png").hashCode();
			// Both weibo tags log their own statistics event and then open SNSSendActivity with
			// the same content, icon and local path, told apart only by sns_tag.
			if (tag.equals("sina") || tag.equals("tencent")) {
				if(tag.equals("sina")){
					StatService.onEvent(SettingsActivity.this,"wb_app_share", "pass", 1);	
				}else{
					StatService.onEvent(SettingsActivity.this,"tcwb_app_share", "pass", 1);	
				}
				Intent i = new Intent(getApplicationContext(),
						SNSSendActivity.class);
				i.putExtra("sns_tag", tag);
				i.putExtra("sns_content", "[好app齐分享]相关链接:" + "http://cityapps.example/");
				i.putExtra("sns_icon", "assets://Icon@2x.png");
				i.putExtra("sns_local", url);
				startActivity(i);
			}else if (tag.equals("weixin")) {
				StatService.onEvent(getApplicationContext(),"wx_app_share", "pass", 1);	
				shareText2WeiXin("[好app齐分享]相关链接:" + "http://cityapps.example/", city.zh_city_name + "城市指南", "http://cityapps.example/", url, "");
			}else if(tag.equals("timeline")){
				StatService.onEvent(getApplicationContext(),"wx_timeline_appshare", "pass", 1);	
				shareText2SceneTimeline("[好app齐分享]相关链接:" + "http://cityapps.example/", city.zh_city_name + "城市指南", "http://cityapps.example/", url, "");
			}else if (tag.equals("mail")) {
				email("旅行助手", "[好app齐分享]相关链接:" + "http://cityapps.example/",
						"");
			}else if (tag.equals("sms")) {
				sendSMS("[好app齐分享]相关链接:" + "http://cityapps.example/");
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myTag = "setting";
		title_left_res_id = R.drawable.menu_btn_bg;
		setContentView(R.layout.activity_settings);
		MyApplication.Updatethread update = my_application.new Updatethread(
				handler);
		update.start();
		mSNSManager.initWeibo();
		initShareLayout();
		initUpdateLayout();
	}

	private View.OnClickListener productClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * 更新界面包含的View
	 */
	private void initUpdateLayout() {
		product_layout = (LinearLayout) findViewById(R.id.product_layout);
		product_layout.setOnClickListener(productClickListener);
		update_layout = (RelativeLayout) findViewById(R.id.update_list_conainer);
		update_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The presence of downloadappurl, written by the handler, decides between opening
				// the update page and starting another check.
				if (my_application.addcolumn.contains("downloadappurl")) {
					Intent i = new Intent(getApplicationContext(),
							WebActivity.class);
					i.putExtra("title_text", "版本更新");
					i.putExtra("url", my_application.addcolumn.getString(
							"downloadappurl", null));
					startWebActivity(i);
				} else {
					Toast.makeText(getApplicationContext(), "检测新版本",
							Toast.LENGTH_SHORT).show();
					MyApplication.Updatethread update = my_application.new Updatethread(
							handler);
					update.start();
				}
			}
		});
		version_text = (TextView) findViewById(R.id.version_text);
		version_desc_text = (TextView) findViewById(R.id.version_desc_text);
		version_text.setText(my_application.version_name);
		// Until the new check replies, the label reflects the flag saved by the last check.
		if (my_application.addcolumn.contains("downloaded")) {
			version_desc_text.setText("有新版本");
			version_desc_text.setTextColor(Color.BLUE);
		} else {
			version_desc_text.setText(R.string.version_desc);
			version_desc_text.setTextColor(Color.rgb(99, 99, 99));
		}
	}

	/**
	 * 分享条目点击事件
	 */
	private View.OnClickListener shareItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// Row tags are the type field of share_settings_array, so only the row whose type is
			// "share" opens the share dialog.
			if(tag.equals("share")){
				showSNSDialog(onSNSButtonClickListener);
			}
		}
	};

	/**
	 * 关于条目点击事件
	 */
	private View.OnClickListener AboutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// Only the "about2" row opens feedback; every other about row shows the author dialog.
			if (tag.equals("about2")) {
				Intent i = new Intent(getApplicationContext(),
						FeedbackActivity.class);
				i.putExtra("title_text", getString(R.string.feedback_us));
				startActivity(i);
			} else {
				showDialog(INFO_DIALOG_ID);
			}
		}
	};

	/**
	 * Set only for the sina and tencent rows in initShareLayout, then read by onResume and the
	 * switch listener.
	 */
	private SwitchButton mSinaSwitchButton;
	private SwitchButton mTencentSwitchButton;
	private TextView mSinaBindText;
	private TextView mTencentBindText;

	/**
	 * 初始化分享界面
	 */
	private void initShareLayout() {
		String[] share_settings_array = getResources().getStringArray(
				R.array.share_settings_array);
		LinearLayout share_list_conainer = (LinearLayout) findViewById(R.id.share_list_conainer);
		share_list_conainer.removeAllViews();
		for (int i = 0; i < share_settings_array.length; i++) {
			String tag = share_settings_array[i];
			// Each entry is split as type:name:widget; an entry with fewer than three parts throws
			// ArrayIndexOutOfBoundsException.
			String[] sa = tag.split(":");
			String type = sa[0];
			String name = sa[1];
			String widget = sa[2];
			RelativeLayout child = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.layout_settings_item, null);
			child.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (40 * my_application.density)));
			if(!type.equals("share")){
				ImageView icon_image = (ImageView)child.findViewById(R.id.icon_image);
				icon_image.setVisibility(View.VISIBLE);
				// The icon is looked up by name, so type "sina" needs a drawable called
				// share_sina.
				int resId = getResources().getIdentifier("share_"+type, "drawable", getPackageName());
				icon_image.setImageResource(resId);
			}
			TextView item_text = (TextView) child.findViewById(R.id.item_text);
			item_text.setText(name);

			// The literal word "null" in the widget field means the row has no switch.
			if (!widget.equals("null")) {
				SwitchButton switchButton = (SwitchButton) child
						.findViewById(R.id.switch_button);
				switchButton.setVisibility(View.VISIBLE);
				switchButton.setOnCheckedChangeListener(switchCheckedListener);
				switchButton.setTag(type);
				if("sina".equals(type)){
					mSinaBindText = item_text;
					mSinaSwitchButton = switchButton;
					// Sina state comes from isSessionValid and Tencent state from hasAuth; the
					// same checks are repeated in onResume.
					if (mSNSManager.isSessionValid()) {
						switchButton.invalidateChecked(true);
						item_text.setText(getString(R.string.share_bind));
					} else {
						switchButton.invalidateChecked(false);
						item_text.setText(getString(R.string.share_unbind));
					}
				}else if("tencent".equals(type)){
					mTencentBindText = item_text;
					mTencentSwitchButton = switchButton;
					if (mSNSManager.hasAuth()) {
						switchButton.invalidateChecked(true);
						item_text.setText(getString(R.string.share_bind));
					} else {
						switchButton.invalidateChecked(false);
						item_text.setText(getString(R.string.share_unbind));
					}
				}
				
			}
			child.setTag(type);
			child.setOnClickListener(shareItemClickListener);
			// The last row hides its divider line so the list does not end with one.
			if (i == share_settings_array.length - 1) {
				View divide_line = child.findViewById(R.id.divid_line);
				divide_line.setVisibility(View.GONE);
			}

			share_list_conainer.addView(child);
		}

		// 关于info
		String[] about_settings_array = getResources().getStringArray(
				R.array.about_settings_array);
		LinearLayout about_list_conainer = (LinearLayout) findViewById(R.id.about_list_conainer);
		about_list_conainer.removeAllViews();
		for (int i = 0; i < about_settings_array.length; i++) {
			String tag = about_settings_array[i];
			// About entries use type:name, and the type becomes the row tag that
			// AboutClickListener checks.
			String[] sa = tag.split(":");
			String type = sa[0];
			String name = sa[1];
			RelativeLayout child = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.layout_settings_item, null);
			child.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					(int) (40 * my_application.density)));
			TextView item_text = (TextView) child.findViewById(R.id.item_text);
			item_text.setText(name);
			child.setTag(type);
			child.setOnClickListener(AboutClickListener);
			if (i == about_settings_array.length - 1) {
				View divide_line = child.findViewById(R.id.divid_line);
				divide_line.setVisibility(View.GONE);
			}
			about_list_conainer.addView(child);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads both bind states each time the screen returns to the foreground, so
		// authorizations changed elsewhere show on the switches.
		if (mSNSManager.isSessionValid()) {
			mSinaSwitchButton.invalidateChecked(true);
			mSinaBindText.setText(getString(R.string.share_bind));
		} else {
			mSinaSwitchButton.invalidateChecked(false);
			mSinaBindText.setText(getString(R.string.share_unbind));
		}
		if (mSNSManager.hasAuth()) {
			mTencentSwitchButton.invalidateChecked(true);
			mTencentBindText.setText(getString(R.string.share_bind));
		} else {
			mTencentSwitchButton.invalidateChecked(false);
			mTencentBindText.setText(getString(R.string.share_unbind));
		}
	}

	private static final int INFO_DIALOG_ID = 200;
	/**
	 * Closes the author dialog first, then calls email with the author_want and author_email
	 * strings.
	 */
	View.OnClickListener clickButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismissDialog(INFO_DIALOG_ID);
			email(getString(R.string.author_want), "",
					getString(R.string.author_email));
		}
	};

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		// The dialog is shown here as it is built; its text comes from the city's "app_vision"
		// metadata and its apply button triggers clickButtonListener.
		if (INFO_DIALOG_ID == id) {
			View view = View.inflate(this, R.layout.dialog_author, null);
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();
			TextView app_vision = (TextView) view
					.findViewById(R.id.content_text);
			app_vision.setText(city.city_meta.get("app_vision"));

			view.findViewById(R.id.apply_button).setOnClickListener(
					clickButtonListener);
		} else {
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	private CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			String tag = (String) buttonView.getTag();
			// The label changes at once from the switch position, without waiting for authorize or
			// logout to finish.
			if (isChecked) {
				authorize(tag);
				if (tag.equals("sina")) {
					mSinaBindText.setText(getString(R.string.share_bind));
				} else if (tag.equals("tencent")) {
					mTencentBindText.setText(getString(R.string.share_bind));
				}
			} else {
				logout(tag);
				if (tag.equals("sina")) {
					mSinaBindText.setText(getString(R.string.share_unbind));
				} else if (tag.equals("tencent")) {
					mTencentBindText.setText(getString(R.string.share_unbind));
				}
			}
		}

	};
}
