/*
 * Shows one guru topic of the current city as a list: a header row with the guru avatar,
 * description and place count, then one row per place with its picture, name and distance.
 * onCreate picks the topic from the city's guru list by the index in the intent extra, fills the
 * title and the list, and, when a title text is present, queues a message on guruPageHandler that
 * opens the guru HTML page. Tapping the header opens the same page and tapping a place opens that
 * place. The title's right button opens all of the topic's places on a map, but only when the map
 * flag is set.
 */
package pellarix.cityapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gonglve.nn.R;

import java.io.File;
import java.util.List;

import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.model.City;

public class GurusActivity extends MyShakeActivity {
	
	private ListView listview;
	private TextView leftText;
	private TextView positionText;
	private TextView rightText;
	private TopicAdapter adapter;
	public static final String KEY_TOPIC_POSITION = "topic_position";
	private List<City.CityTopic> topics;
	private City.CityTopic topic;
	private int topicPosition;
	private Bitmap bm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topics = this.city.city_guru;
		// A missing extra gives index 0, so the first guru topic is shown.
		topicPosition = getIntent().getIntExtra(KEY_TOPIC_POSITION, 0);
		String titleText = getIntent().getStringExtra("title_text");
		this.title_left_res_id = R.drawable.back_btn_bg;
		this.title_right_res_id = R.drawable.navi_btn_bg;
		setContentView(R.layout.activity_gurus);
		View.OnClickListener palcesButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (my_application.containsGoogleMapApi) {
					// Joins the ids of the current topic's places with colons, so ids 4, 9 and 12
					// become "4:9:12"; a topic with no places sends an empty string.
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<topic.places.size();i++){
						if(i>0){
							sb.append(":");
						}
						sb.append(topic.places.get(i).id);
					}
					Intent intent = new Intent(getApplicationContext(), PlacesMapActivity.class);
					intent.putExtra("title_text", topic.name);
					intent.putExtra("places_id", sb.toString());	
					startActivity(intent);
				}
			}
		};
		ImageView palcesButton = (ImageView) findViewById(R.id.title_right_button);
		if(my_application.containsGoogleMapApi){
			palcesButton.setVisibility(View.VISIBLE);
			palcesButton.setOnClickListener(palcesButtonClickListener);
		}else{
			palcesButton.setVisibility(View.GONE);
		}
		listview = (ListView) findViewById(R.id.listview);
		leftText = (TextView) findViewById(R.id.title0_text);
		positionText = (TextView) findViewById(R.id.title_text);
		rightText = (TextView) findViewById(R.id.title2_text);
		// topic must be set before TopicAdapter is built, because its constructor takes
		// topic.places.
		topic = topics.get(topicPosition);
		setTitleLayout(topicPosition);
		adapter = new TopicAdapter();
		listview.setAdapter(adapter);	
		listview.setOnItemClickListener(listviewItemClickListener);
		if(!titleText.equals("")){
			// The guru page follows two seconds later, without holding the main thread.
			guruPageHandler.sendEmptyMessageDelayed(1, 2000);
		}
	}
	
	/**
	 * Only the centre title shows the topic name; both side titles are cleared.
	 */
	private void setTitleLayout(int position){
		leftText.setText("");	
		rightText.setText("");	
		positionText.setText(topics.get(position).name);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Releases the avatar bitmap last decoded by the header row.
		this.bitmapRecycle(bm);
	}
	
	/**
	 * Returns null when no location is known. Otherwise location is split at the colon, both parts
	 * go to the place's distance method, and the result is truncated to whole metres. Below 1000
	 * it shows metres (850 gives "850.0 m") and below 999 km it shows kilometres (2500 gives "2.5
	 * km"); beyond that it is capped, so 1,200,000 gives "999+ km".
	 */
	private String getDistance(City.CityPlace place){
		String distance = null;
		if(TextUtils.isEmpty(this.location)){
			
		}else{
			double dis = (int)place.calcDiatance(Double.parseDouble(this.location.split(":")[0]), Double.parseDouble(this.location.split(":")[1]));
			if(dis< 1000){
				distance = String.format("%.1f m", dis);
			}else if(dis>= 1000 && (dis/1000) <999){
				distance = String.format("%.1f km", dis/1000);
			}else{
				distance = "999+ km";
			}
		}
		return distance;
	}

	private final AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row 0 is the header, so list row p maps to place p-1; row 3 opens the third place.
			if (position > 0 && position <= topic.places.size()) {
				City.CityPlace place = topic.places.get(position-1);
				Intent intent = new Intent(getApplicationContext(),
						PlaceActivity.class);
				intent.putExtra("title_text", place.zh_name);
				intent.putExtra("place_id", place.id);
				startActivity(intent);
			} else if (position == 0) {
				// The header row opens the same guru page that the delayed handler message opens.
				Intent intent = new Intent(GurusActivity.this.getApplicationContext(), GuruhtmlActivity.class);
				intent.putExtra("KEY_TOPIC_POSITION", topicPosition);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			}
		}
	};
	
	
	/**
	 * Message 1 only posts message 2, which opens the guru page with a slide-up animation;
	 * onCreate sends message 1 after two seconds.
	 */
	final Handler guruPageHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1) {
			guruPageHandler.sendEmptyMessage(2);
		} else if (msg.what == 2) {
				Intent intent = new Intent(GurusActivity.this.getApplicationContext(), GuruhtmlActivity.class);
				intent.putExtra("KEY_TOPIC_POSITION", topicPosition);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		}
	}
	};

	/**
	 * Adds one leading row to the list: with three places getCount is 4, row 0 is the header, and
	 * rows 1 to 3 show places 0 to 2.
	 */
	class TopicAdapter extends BaseAdapter {

		private List<City.CityPlace> places;

		public TopicAdapter() {
			super();
			this.places = topic.places;
		}

		@Override
		public int getCount() {
			return this.places.size()+1;
		}

		@Override
		public City.CityPlace getItem(int position) {
			City.CityPlace place = null;
			try {
				// Rows 0 and 1 both yield the first place. On an empty list the index error is
				// swallowed and null comes back, which getView accepts only for the header row.
				place = this.places.get(position-1<0?0:position-1);			
			} catch (Exception e) {
			}
			return place;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int layout = R.layout.layout_topic_normal_item;
			if(position==0)layout=R.layout.layout_gurus_top_item;
			// Each call inflates a fresh view, because the header and place rows use different
			// layouts and convertView is not reused.
			convertView = getLayoutInflater().inflate(layout, null);
			TopicHolder holder = new TopicHolder(); 
			City.CityPlace place = getItem(position);
			// The header shows the topic even when it has no places.
			if(place != null || position == 0){    
				holder.handle(convertView,position,topic,place);
				convertView.setTag(holder);
			}
			return convertView;
		}

	}

	class TopicHolder {

		/**
		 * Fills one row in place. For the header, the avatar is a square an eighth of the screen
		 * width wide (135 px on a 1080 px screen). It is loaded only from a local file named by
		 * the hash code of the avatar URL, and the decoded bitmap is kept in bm so that onDestroy
		 * can recycle it.
		 */
		@SuppressLint("NewApi")
		public void handle(View convertView,int position,City.CityTopic topic,City.CityPlace place) {
			if(position==0){
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						my_application.screen_width / 8,
						my_application.screen_width / 8);
				ImageView guruavtar = (ImageView) convertView.findViewById(R.id.gurus_image_avatar);
				guruavtar.setLayoutParams(params);
				String url = my_application.Localurl+topic.guru_avatar.hashCode();
				File file = new File(url);
				if (file.exists()) {
					Log.d("url",url);
					bm = BitmapFactory.decodeFile(url);
					guruavtar.setBackgroundDrawable(new BitmapDrawable(bm));
				}
				TextView short_title_text = (TextView) convertView.findViewById(R.id.short_title_text);
				short_title_text.setText(topic.desc);
				TextView count_text = (TextView) convertView.findViewById(R.id.count_text);
				count_text.setText( String.format(getString(R.string.travel_count_format), topic.places.size()));
			}else{
				// Place rows get an image frame a third of the screen width tall (360 px on a 1080
				// px screen), and the first picture, if any, is fetched at that size.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, my_application.screen_width / 3);
				convertView.findViewById(R.id.topic_image_layout)
						.setLayoutParams(params);		
				ImageView topic_image = (ImageView) convertView.findViewById(R.id.topic_image);
				if(place.pictures.size()>0){
					imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url,topic_image,
							my_application.screen_width,my_application.screen_width / 3);
				}			
				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText(place.zh_name);				
				TextView distance_text = (TextView) convertView.findViewById(R.id.distance_text);
				distance_text.setText(getDistance(place));
			}
		}

	}
}
