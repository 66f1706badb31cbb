/*
 * Lists the current city's guru topics, sizing each row from the screen width and colouring rows
 * in a three-colour cycle. Tapping a row's text area or count area opens GurusActivity for that
 * topic. Page-view tracking through StatService starts in onResume and ends in onPause. When
 * started with the back-button extra, the title shows a back icon and Back finishes the screen.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import java.util.List;

import pellarix.cityapp.MySlidingMenuActivity;
import pellarix.cityapp.model.City.CityTopic;

public class GuruActivity extends MySlidingMenuActivity{
	
	/**
	 * Intent extra key; when true, the title shows a back icon and Back closes this screen.
	 */
	public static final String KEY_BACK_BUTTON="back_button";
	private ListView listview;
	private boolean backButton;
	private List<CityTopic> city_guru;
	private TopicsAdapter adapter;
	
	@Override  
	public void onBackPressed() {  
	  // With the extra set, Back finishes directly and skips the superclass's handling.
	  if(backButton)  
	    finish();  
	  else  
	    super.onBackPressed();  
	}  
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		myTag="guru";
		// Keeps the city's own topic list; the adapter and the click listeners index into it by
		// row position.
		city_guru=city.city_guru;
		backButton=getIntent().getBooleanExtra(KEY_BACK_BUTTON, false);
		title_left_res_id=backButton?R.drawable.back_btn_bg:R.drawable.menu_btn_bg;
        setContentView(R.layout.activity_guru);
        listview=(ListView) findViewById(R.id.listview);
        adapter = new TopicsAdapter();
        listview.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts page tracking; onPause ends it with the same label so the visit is counted as one
		// page.
		StatService.onPageStart(this, "当地人界面");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "当地人界面");
	}
	
	class TopicsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return city_guru.size();
		}

		@Override
		public CityTopic getItem(int position) {
			return city_guru.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored. The holder stored in
			// the tag is not read back here.
			int layout=R.layout.layout_guru_normal;
			
			convertView = getLayoutInflater().inflate(layout, null);
			TopicsHolder holder = new TopicsHolder();
			CityTopic guru = getItem(position);
			holder.handle(convertView, position, guru);
			convertView.setTag(holder);

			return convertView;
		}
	}
	
	class TopicsHolder{
		
		public void handle(View convertView, final int position,CityTopic topic) {
			
			// All sizes come from the screen width. At 720 px the row is 360 tall, the left column
			// is 180 by 360, the avatar is 180 by 180, and the name is 51 tall (720/14 using
			// integer division).
			AbsListView.LayoutParams param=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,my_application.screen_width/2);
			convertView.findViewById(R.id.guru_normal_layout).setLayoutParams(param);
			LinearLayout.LayoutParams param2=new LinearLayout.LayoutParams(my_application.screen_width/4,my_application.screen_width/2);
			LinearLayout left_layout=(LinearLayout) convertView.findViewById(R.id.left);
			left_layout.setLayoutParams(param2);
			LinearLayout textLayout=(LinearLayout) convertView.findViewById(R.id.guru_layout_text);
			LinearLayout countLayout=(LinearLayout) convertView.findViewById(R.id.guru_layout_count);
			// Both areas open GurusActivity with the row's topic_position. The text area passes
			// the topic's guru_present as the title, and the count area passes an empty title.
			textLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), GurusActivity.class);
					intent.putExtra("topic_position", position);
					intent.putExtra("title_text", city_guru.get(position).guru_present);
					startActivity(intent);
				}
			});
			countLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), GurusActivity.class);
					intent.putExtra("topic_position", position);
					intent.putExtra("title_text", "");
					startActivity(intent);
				}
			});
			// While a finger is down, the count area shows the "1" variant of the row's cycle
			// colour. Any other touch action puts back the base colour set below.
			countLayout.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						if (position%3==0) {
							v.setBackgroundResource(R.color.guru_first1);
						}else if(position%3==1){
							v.setBackgroundResource(R.color.guru_second1);
						}else{
							v.setBackgroundResource(R.color.guru_thrid1);
						}
					}else {
						if (position%3==0) {
							v.setBackgroundResource(R.color.guru_first);
						}else if(position%3==1){
							v.setBackgroundResource(R.color.guru_second);
						}else{
							v.setBackgroundResource(R.color.guru_thrid);
						}
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires.
					return false;
				}
			});
			ImageView normalImage = (ImageView) convertView.findViewById(R.id.guru_normal_image);
			imageDownload(topic.guru_avatar, normalImage,my_application.screen_width/4,my_application.screen_width/4);
			TextView title_name = (TextView) convertView.findViewById(R.id.guru_normal_name);
			title_name.setHeight(my_application.screen_width/14);
			title_name.setText(topic.guru_name);
			TextView title_count = (TextView) convertView.findViewById(R.id.guru_normal_text);
			title_count.setText(String.valueOf(topic.places.size()));
			// Rows cycle through three colours by position: 0, 3, 6 use the first, 1, 4, 7 the
			// second, and 2, 5, 8 the third.
			if (position%3==0) {
				countLayout.setBackgroundResource(R.color.guru_first);
			}else if(position%3==1){
				countLayout.setBackgroundResource(R.color.guru_second);
			}else{
				countLayout.setBackgroundResource(R.color.guru_thrid);
			}
			TextView title_title = (TextView) convertView.findViewById(R.id.guru_normal_title);
			title_title.setText(String.valueOf(topic.name));
			TextView title_desc = (TextView) convertView.findViewById(R.id.guru_normal_content);
			// The description is indented with a leading full-width space.
			title_desc.setText("　"+topic.desc);
		}
	}
	
}
