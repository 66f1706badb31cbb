/*
 * Shows a city's topics as horizontally swiped pages, one list of places per topic, with the names
 * of the neighbouring topics in the title bar. onCreate reads the starting index from the intent,
 * fills the title and gives PageAdapter to the ViewFlow. Each page is a ListView backed by a
 * TopicAdapter: row 0 is a header and the later rows are places, drawn by TopicHolder. The topic
 * field tracks the page on screen; it is set in onCreate and on every switch, and both the map
 * button and the row click listener read it.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.ViewFlow;

import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.model.City;

public class TopicActivity extends MyShakeActivity{
	/**
	 * Intent extra with the index into city_topics of the page to open first; when it is absent, 0
	 * is used.
	 */
	public static final String KEY_TOPIC_POSITION = "topic_position";
	
	/**
	 * Keeps topic and the title bar in step with the page that just became visible, and scrolls
	 * that page's list back to its first row.
	 */
	ViewFlow.ViewSwitchListener viewSwitchListener = new ViewFlow.ViewSwitchListener() {
		
		@Override
		public void onSwitched(View view, int position) {
			topic = topics.get(position);
			setTitleLayout(position);
			ListView lv = (ListView)view;
			lv.setSelection(0);
		}
	};
	
	private ViewFlow viewFlow;
	private TextView leftText,positionText,rightText;
	private List<City.CityTopic> topics;
	private City.CityTopic topic;
	private PageAdapter pagerAdapter;
	
	/**
	 * Memory-cache keys of images shown in place rows, ordered by last display with the newest at
	 * the end; this class only adds or moves entries.
	 */
	public List<String> TmemoryCacheKey = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// topics must hold more than topic_position entries, because topics.get below is called
		// with that index unchecked.
		topics = city.city_topics;
		
		int topic_position = getIntent().getIntExtra(KEY_TOPIC_POSITION, 0);
		
		title_left_res_id = R.drawable.back_btn_bg;
		title_right_res_id = R.drawable.navi_btn_bg;
		setContentView(R.layout.activity_topic);
		View.OnClickListener palcesButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(my_application.containsGoogleMapApi == true){
					// Joins the place ids with ':' separators, so ids 4, 9 and 12 give "4:9:12"; a
					// topic with no places gives an empty string.
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<topic.places.size();i+=1){
						if(i>0) sb.append(":");
						sb.append(topic.places.get(i).id);
					}
					Intent intent = new Intent(getApplicationContext(), PlacesMapActivity.class);
					intent.putExtra("title_text", topic.name);
					intent.putExtra("places_id", sb.toString());
					startActivity(intent);
				}else{
					//not support
				}
			}
		};
		
		ImageView palcesButton = (ImageView)findViewById(R.id.title_right_button);
		if(my_application.containsGoogleMapApi == true){
			palcesButton.setVisibility(View.VISIBLE);
			palcesButton.setOnClickListener(palcesButtonClickListener);
		}else{
			//not support
			palcesButton.setVisibility(View.GONE);
		}
		
		leftText = (TextView)findViewById(R.id.title0_text);
		positionText = (TextView)findViewById(R.id.title_text);
		rightText = (TextView)findViewById(R.id.title2_text);
		// topic and the title are set before the adapter is attached, because both click listeners
		// read topic.
		topic = topics.get(topic_position);
		setTitleLayout(topic_position);
		
		pagerAdapter = new PageAdapter();
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setAdapter(pagerAdapter, topic_position);
		viewFlow.setOnViewSwitchListener(viewSwitchListener);
	}
	
	/**
	 * Shows the current topic in the middle and its neighbours on each side, blank at either end.
	 * With three topics, pos 0 gives "", topic 0, topic 1, and pos 2 gives topic 1, topic 2, "". A
	 * single topic leaves both sides blank.
	 */
	private void setTitleLayout(int pos){
		if(pos == 0){
			leftText.setText("");
		} else {
			leftText.setText(topics.get(pos - 1).name);
		}
		if(pos == topics.size()-1){
			rightText.setText("");	
		} else {
			rightText.setText(topics.get(pos + 1).name);
		}
		positionText.setText(topics.get(pos).name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page name for the stats service; onPause ends the same name, so each visit is recorded
		// as a start and end pair.
		StatService.onPageStart(this, "主题列表页");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "主题列表页");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("topicactivity", "!!!");
	}
	
	/**
	 * Supplies one ListView per topic to the ViewFlow. A recycled list is reused by pointing its
	 * TopicAdapter at the new topic, so the footer is added only once, when the list is first
	 * built.
	 */
	class PageAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return topics.size();
		}
		
		@Override
		public City.CityTopic getItem(int position) {
			return topics.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			City.CityTopic topic = getItem(position);
			ListView listview;
			if(convertView == null){
				View footerView = TopicActivity.this.getLayoutInflater().inflate(R.layout.layout_topic_footer, null);
				listview = (ListView)TopicActivity.this.getLayoutInflater().inflate(R.layout.layout_activity_topic_list, null);
				TopicAdapter topicAdapter = new TopicAdapter();
				// The footer is added before setAdapter, which older ListView versions require.
				listview.addFooterView(footerView);
				topicAdapter.setTopic(topic);
				listview.setAdapter(topicAdapter);
				convertView = listview;
				// The tag carries the adapter, so the recycled branch can re-point it without
				// rebuilding the list.
				convertView.setTag(topicAdapter);
			}else{
				listview = (ListView)convertView;
				TopicAdapter topicAdapter = (TopicAdapter)convertView.getTag();
				topicAdapter.setTopic(topic);
				topicAdapter.notifyDataSetChanged();
			}
			
			listview.setOnItemClickListener(listviewItemClickListener);
			// Rewinds a reused list to its top so it does not keep the previous topic's scroll
			// position.
			listview.setSelection(0);
			return convertView;
		}
	}
	
	/**
	 * Reads the activity's topic field, which is the page on screen, not the list that raised the
	 * click. The footer sits at position places.size()+1, fails the bound check and is ignored, as
	 * is the header.
	 */
	private final AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// row 0 is the topic header, places start at row 1
			if(position > 0 && position - 1 < topic.places.size() ){

				City.CityPlace place = topic.places.get(position-1);
				
				Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
				intent.putExtra("title_text", place.zh_name);
				intent.putExtra("place_id", place.id);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * setTopic must be called before the list asks for rows, because getCount reads places.
	 */
	class TopicAdapter extends BaseAdapter {
		private City.CityTopic topic;
		private List<City.CityPlace> places;

		public TopicAdapter() {

		}

		@Override
		public int getCount() {
			// One header row plus one row per place, so a topic with no places still shows its
			// header.
			return places.size()+1;
		}

		@Override
		public City.CityPlace getItem(int location) {
			City.CityPlace place = null;
			try{
				// Row 0 is the header and maps to the first place; an index past the end is
				// swallowed and yields null.
				place = places.get(location - 1 < 0?0:location - 1);
			}catch(Exception e){}
			return place;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int layout = R.layout.layout_topic_normal_item;
			if(position == 0) layout = R.layout.layout_topic_top_item;
			// A fresh row is inflated on every call and convertView is ignored, so each row gets
			// its own holder and image view.
			View view = getLayoutInflater().inflate(layout, null);
			TopicHolder holder = new TopicHolder();
			City.CityPlace place = getItem(position);
			// A null place leaves a place row blank and untagged; the header shows the topic even
			// when it has no places.
			if(place != null || position == 0){
				holder.handle(view, position, topic, place);
				view.setTag(holder);
			}
			return view;
		}

		public void setTopic(City.CityTopic topic) {
			this.topic = topic;
			this.places = topic.places;
		}
	}

	/**
	 * Fills a row: row 0 gets the topic description and place count; other rows get the place's
	 * first picture, name and distance.
	 */
	class TopicHolder {
		public void handle(View v,int position,City.CityTopic topic, City.CityPlace place) {
			if (position == 0) {
				TextView short_title_text = (TextView) v.findViewById(R.id.short_title_text);
				short_title_text.setText(topic.desc);
				TextView count_text = (TextView) v.findViewById(R.id.count_text);
				count_text.setText(String.format(getString(R.string.travel_count_format),topic.places.size()));
			}else{
				// The image area is a third of the screen width tall; a 1080 px wide screen gives
				// 360 px.
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						my_application.screen_width / 3);
				
				v.findViewById(R.id.topic_image_layout).setLayoutParams(layoutparams);
				
				ImageView topic_image = (ImageView)v.findViewById(R.id.topic_image);
				if(place.pictures.size()>0){
					imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url, topic_image,my_application.screen_width/2,my_application.screen_width/4);
					String imageUri;
					if(place.pictures.get(0).file_name.startsWith("file://") && new File(place.pictures.get(0).file_name.substring("file://".length())).exists()) imageUri = place.pictures.get(0).file_name;
					else imageUri = place.pictures.get(0).url;
					ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(topic_image, my_application.screen_width/2,my_application.screen_width/4);
					// keep the most recently shown cache key at the end of the list
					if(!TmemoryCacheKey.contains(MemoryCacheUtil.generateKey(imageUri,targetSize))){
						TmemoryCacheKey.add(MemoryCacheUtil.generateKey(imageUri,targetSize));
					}else{
						// Removing and then adding moves a repeated key to the end, so the list
						// never holds duplicates.
						TmemoryCacheKey.remove(MemoryCacheUtil.generateKey(imageUri,targetSize));
						TmemoryCacheKey.add(MemoryCacheUtil.generateKey(imageUri,targetSize));
					}
				}
				
				TextView title_text = (TextView) v.findViewById(R.id.title_text);
				title_text.setText(place.zh_name);
				TextView distance_text = (TextView) v.findViewById(R.id.distance_text);
				distance_text.setText(getDistance(place));
				ImageView position_icon = (ImageView)v.findViewById(R.id.position_icon);
				// getDistance returns null when there is no location, so the pin is hidden
				// whenever no distance text is shown.
				if(TextUtils.isEmpty((distance_text.getText().toString().trim()))){
					position_icon.setVisibility(View.INVISIBLE);
				}else{
					position_icon.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Splits location on ':' and passes its two parts to calcDiatance. The result is cut to a
	 * whole number before formatting: 850.7 shows as "850.0 m", 12345 as "12.3 km", and 999000 or
	 * more as "999+ km". Returns null when location is empty.
	 */
	private String getDistance(City.CityPlace place) {
		String distanceStr = null;
		if(!TextUtils.isEmpty(location)){
			double distance = (int) place.calcDiatance(Double.parseDouble(location.split(":")[0]),  Double.parseDouble(location.split(":")[1]));
			if(distance < 1000){
				distanceStr = String.format("%.1f m", distance);
			}else if(distance >=1000 && (distance / 1000) < 999){
				distanceStr = String.format("%.1f km", distance / 1000);
			}else{
				//too far
				distanceStr = "999+ km";
			}
		}
		return distanceStr;
	}
}
