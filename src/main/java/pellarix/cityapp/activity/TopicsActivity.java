/*
 * Shows a city's topics as a pull-to-refresh list: a cover row, a local-guide row when the city
 * has guide entries, then one row per topic, built by TopicsAdapter and filled in by TopicsHolder.
 * The rows start as copies of city.city_topics and city.city_guru. A pull runs NetThread, which
 * syncs city with the server off the UI thread and posts message 1 to handler. The handler
 * recopies the lists, updates the offer badge and the menu, and clears the refreshing flag. Item
 * clicks open tips, the guide page or a topic, while a left fling or a tap on the title closes the
 * page.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.XListView;
import me.imid.view.XListView.IXListViewListener;

import pellarix.cityapp.MySlidingMenuShakeActivity;
import pellarix.cityapp.model.City.CityTopic;
import pellarix.cityapp.model.CityOffers;

/**
 * The activity is its own gesture listener, its list's touch listener and its list's refresh
 * listener, so onTouch, onFling and onRefresh are all driven by the list.
 */
public class TopicsActivity extends MySlidingMenuShakeActivity implements OnGestureListener, OnTouchListener, IXListViewListener {

	/**
	 * Hint text shown only on the first visit; it is hidden again on the first pull.
	 */
	private TextView first_show;
	/**
	 * Offer badge in the title bar, showing the value of getOffers(1).
	 */
	private TextView count;
	private String title_word,content_word,url_word;
	private View footerView;
    private XListView listview;
    private View title;
    private LinearLayout app_collection;
    private GestureDetector mGestureDetector;
    
  //顶部图片上的按钮：跳到列表第三项
    OnClickListener clickButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			listview.setSelection(2);
		}
	};
    
  //点击标题：离开本页，必要时打开城市选择
    OnClickListener clickAppcollectionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A missing key reads as an empty string, so the city picker opens only when the
			// stored value is exactly yes; the page finishes in both cases.
			if (my_application.addcolumn.getString("collection_dead", "").equals("yes")) {
				
				Intent it = new Intent(getApplicationContext(), CollectionsActivity.class);
	        	it.putExtra("title_text", "城市选择");
				startCollectionActivity(it);
			} 
			
			finish();
			overridePendingTransition(R.anim.zoomin, R.anim.fade);
		}
	};
	
    //是否正在刷新
	private boolean refreshing = false;

    
    //刷新用的网络线程
	private NetThread netthread = null;
	//touch后与click事件区分
	private boolean isclickortouch = false;

     //刷新完成后更新列表
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {

                
				// The synced data is copied into the staging lists first, because setTopics
				// empties the adapter's own lists before refilling them.
				topics1.clear();
				topics1.addAll(city.city_topics);
				guru1.clear();
				guru1.addAll(city.city_guru);

				adapter.setTopics(topics1, guru1);
				adapter.notifyDataSetChanged();
				

				try {
					// The key is the city's English name with 1 appended, so a city named rome
					// uses rome1; a missing key passes null.
					listview.setRefreshTime(my_application.addcolumn.getString(my_application.city.en_city_name + "1", null));//城市名+1存储的刷新时间
					CityOffers cityoffer = city.cityoffer;
					
					// Whether the badge shows depends on getOffers(0), but the number shown is
					// getOffers(1).
					if (cityoffer != null && cityoffer.getOffers(0) > 0) {
						count.setVisibility(View.VISIBLE);
						count.setText(String.valueOf(cityoffer.getOffers(1)));
					} else {
						count.setVisibility(View.GONE);
					}
					if (menuAdapter != null) {
						initMenu();
						menuAdapter.notifyDataSetChanged();
					}

				} catch (Exception e) {

				}
				// These two steps run after the try, so a failure in the badge or menu update
				// still stops the spinner and lets the next pull start a new thread.
				listview.stopRefresh();

				refreshing = false;
			}

		}

	};
	
	
    //ListViewAdapter
	private TopicsAdapter adapter = null;
    
  //列表项点击；滑动之后不再响应点击
	private final OnItemClickListener listviewItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
			// A qualifying fling sets isclickortouch, so a tap that comes with it opens nothing;
			// onResume clears the flag.
			if (!isclickortouch) {
				
                    
                    // Click positions run one above the adapter's row numbers. Position 1 is the
                    // cover row (adapter row 0), position 2 is the guide row when guides exist,
                    // and topics follow.
                    if (position == 1) {//info
						Intent i = new Intent(getApplicationContext(), InfoActivity.class);
						i.putExtra("url", "http://cityapps.example/" + my_application.addcolumn.getString("en_name", "") + "/tips/");
						i.putExtra("title_text", "旅行贴士");
						i.putExtra("info", true);
						startActivity(i);
					}
                    
					//有当地人推荐时，话题从第3项之后开始
					if (city.city_guru.size() > 0) {  
						if (position > 2) {//当地人推荐存在的时候，点击的是话题
							// The new mark is cleared both locally and in city before the topic
							// opens, so the badge is gone when onResume redraws the list.
							topics.get(position - 3).isnew = "false";
							city.deleteNew(topics.get(position - 3).id);
                            
							Intent intent = new Intent(getApplicationContext(), TopicActivity.class);
							// The index is into topics, which has the same order as
							// city.city_topics after every copy. With guides present, click
							// position 5 gives index 2.
							intent.putExtra("topic_position", position - 3);
							startActivity(intent);
							
							menuAdapter.notifyDataSetChanged();
                            
						} else if (position == 2) {
							Intent intent = new Intent(getApplicationContext(), GuruActivity.class);
							intent.putExtra("back_button", true);
							intent.putExtra("title_text", "当地人推荐");
							startActivity(intent);
						}
					} else {
						if (position > 1) {//当地人推荐不存在的时候，点击的是话题
                            
							topics.get(position - 2).isnew = "false";
							city.deleteNew(topics.get(position - 2).id);
                            
							Intent intent = new Intent(getApplicationContext(), TopicActivity.class);
							intent.putExtra("topic_position", position - 2);
							startActivity(intent);

							menuAdapter.notifyDataSetChanged();
                            
						}

					}
				}
		}
	};

	private List<CityTopic> topics = null;
	private List<CityTopic> guru = null;
	private List<CityTopic> topics1 = null;
	private List<CityTopic> guru1 = null;
	
    //该类定义了listview的两个部件，每部件分别进行item的处理；
	class TopicsAdapter extends BaseAdapter {

		/**
		 * These are the same list objects passed in from onCreate, so the click listener reads
		 * exactly what the adapter draws.
		 */
		private List<CityTopic> topic;
		private List<CityTopic> guru;

		public TopicsAdapter(List<CityTopic> topics, List<CityTopic> gurus) {
			topic = topics;
			guru = gurus;
		}

		/**
		 * Each list is cleared before it is copied into, so passing the adapter's own lists here
		 * would leave them empty.
		 */
		public void setTopics(List<CityTopic> topics, List<CityTopic> gurus) {
			topic.clear();
			topic.addAll(topics);
			guru.clear();
			guru.addAll(gurus);
		}

		@Override
		public int getCount() {

			// Example: 5 topics and 3 guides give 7 rows (cover, guide row, 5 topics); with no
			// guides the count is 6.
			if (guru.size() > 0)//当地人推荐存在的时候
				return topic.size() + 2;
			else
				return topic.size() + 1;//当地人推荐不存在的时候

		}

		@Override
		public CityTopic getItem(int position) {
			int location = -2;
			if (location < 0)
				location = 0;
			return topic.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored, so each row
			// starts from its layout defaults. For that reason the new badge only ever needs to be
			// made visible.
			int layoutid = R.layout.layout_topics_normal_item;

			if (position == 0)
				layoutid = R.layout.layout_topics_top_item;
			
			if (guru.size() > 0 && position == 1)//当地人推荐存在的时候
				layoutid = R.layout.layout_topics_normal_title_item;

			convertView = getLayoutInflater().inflate(layoutid, null);
			TopicsHolder holder = new TopicsHolder();
			CityTopic topicc = null;


			// The topic index is the position minus the rows above it. With guides, row 4 shows
			// topic 2; without guides, it shows topic 3.
			if (guru.size() > 0 && position > 1)//当地人推荐存在，且当前属于话题部分
				topicc = topic.get(position - 2);
			else if (position > 0)//当前属于话题部分
				topicc = topic.get(position - 1);

				try{
				// An error while filling a row is printed, and the bare inflated row is still
				// returned.
				holder.handle(convertView, position, topicc, guru);
				}catch (Exception e) {
					e.printStackTrace();
				}
			

			convertView.setTag(holder);
			return convertView;

		}
	}
	
    //定义listview的不同部件的绘制问题
	class TopicsHolder {

		/**
		 * The position and guru.size() pick one of three row kinds, matching the layout that
		 * getView inflated; topic is null for the cover row and is not read there.
		 */
		public void handle(View convertView, int position, final CityTopic topic,List<CityTopic> guru) {

			if (position == 0)// TopicsActivity的布局构造
			{

				// The cover is half the screen width tall, for example 540 px on a 1080 px screen,
				// and the image is requested at that size.
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,my_application.screen_width / 2);
				convertView.findViewById(R.id.top_layout).setLayoutParams(params);

				ImageView topImage = (ImageView) convertView.findViewById(R.id.top_image);
				imageDownload(city.cover_head_pic, topImage, my_application.screen_width,my_application.screen_width / 2);
				ImageView clickButton = (ImageView) convertView.findViewById(R.id.click_button);
				clickButton.setOnClickListener(clickButtonOnClickListener);

			} else if (guru.size() > 0 && position == 1)//当地人推荐的构造
			{
                
				// Guide and topic rows are a third of the screen width tall, which is 360 px on a
				// 1080 px screen.
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,my_application.screen_width / 3);
				convertView.findViewById(R.id.normal_layout).setLayoutParams(params);
				TextView size_text = (TextView) convertView.findViewById(R.id.size_text);
				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText("当地人带你玩转" + my_application.addcolumn.getString("zh_name", ""));
				size_text.setText(String.valueOf(guru.size()));
                
			} else//话题的构造
			{
                
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,my_application.screen_width / 3);
				convertView.findViewById(R.id.normal_layout).setLayoutParams(params);

				ImageView normalImage = (ImageView) convertView.findViewById(R.id.normal_image);

				imageDownload(topic.cover_pic, topic.getUrl(topic.cover), normalImage, my_application.screen_width,my_application.screen_width / 3);

				ImageView isnew = (ImageView) convertView.findViewById(R.id.topic_new);
				// isnew holds the string true or false; a null value throws here and is caught in
				// getView.
				if (topic.isnew.equals("true"))//isnew取 true false
					isnew.setVisibility(View.VISIBLE);

				

				TextView size_text = (TextView) convertView.findViewById(R.id.size_text);
				// The number shown is the count of places in the topic.
				size_text.setText(String.valueOf(topic.places.size()));

				TextView title_text = (TextView) convertView.findViewById(R.id.title_text);
				title_text.setText(String.valueOf(topic.name));

			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myTag = "feature";


			title_word = getIntent().getStringExtra("notification_title");
			content_word = getIntent().getStringExtra("notification_content");
			url_word = getIntent().getStringExtra("URL");
			// goDialog reads the three fields set just above, so it must run after them.
			goDialog(title_word);
			// 手势检测设置
			mGestureDetector = new GestureDetector(this);
			// 初始列表数据取自city
			topics = new ArrayList<CityTopic>();
			guru = new ArrayList<CityTopic>();
			topics.addAll(city.city_topics);
			guru.addAll(city.city_guru);
			
			// Staging lists for the refresh handler; they stay empty until the first sync.
			topics1 = new ArrayList<CityTopic>();
			guru1 = new ArrayList<CityTopic>();

			title_left_res_id = R.drawable.menu_btn_bg;
			title_right_res_id = R.drawable.surprise_btn_bg;

			setContentView(R.layout.activity_topics);

			first_show = (TextView) findViewById(R.id.first_show);
			// Once the first key is written, later launches never show the hint again.
			if (!my_application.addcolumn.contains("first")) 
			{
				first_show.setVisibility(View.VISIBLE);
				my_application.addcolumn.edit().putString("first", "first").commit();
			} else {
				first_show.setVisibility(View.GONE);
			}

			title = findViewById(R.id.title_layout);
			app_collection = (LinearLayout) title.findViewById(R.id.title_text_layout);
			app_collection.setOnClickListener(clickAppcollectionListener);

			count = (TextView) title.findViewById(R.id.title_right_cityoffer);
			// Here the badge goes by getOffers(1). onResume, which runs next, decides it again
			// from getOffers(0).
			if (city.cityoffer != null&& city.cityoffer.getOffers(1) > 0) {

				count.setVisibility(View.VISIBLE);
				count.setText(String.valueOf(city.cityoffer.getOffers(1)));
			}

			footerView = getLayoutInflater().inflate(R.layout.layout_topics_footer, null);
			listview = (XListView) findViewById(R.id.listview);
			// The footer is only room at the foot of the list, so a tap on it is no item click.
			listview.addFooterView(footerView, null, false);
			listview.setOnItemClickListener(listviewItemClickListener);
			listview.setXListViewListener(this);
			// Touches on the list feed the gesture detector, which is how a fling over the list
			// reaches onFling.
			listview.setOnTouchListener(this);
			try {
				listview.setRefreshTime(my_application.addcolumn.getString(	my_application.city.en_city_name + "1", null));
			} catch (Exception e) {

			}
	
			adapter = new TopicsAdapter(topics, guru);
			listview.setAdapter(adapter);
			findViewById(R.id.title_right_button).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The stats event is sent before the page opens.
					StatService.onEvent(TopicsActivity.this, "surprise_main", "pass",1);

					Intent i = new Intent(getApplicationContext(), SurpriseActivity.class);
					
					i.putExtra("back_button", true);
					i.putExtra("title_text", getString(R.string.surprise));
					startActivity(i);
				}
			});

	}
	
    
	/**
	 * Reads the title, content and URL fields, not its argument; when the title is null or empty,
	 * no dialog page starts.
	 */
	private void goDialog(String word) {
		if(!TextUtils.isEmpty(title_word)){
			Intent aIntent=new Intent();
			aIntent.setClass(TopicsActivity.this, DialogActivity.class);
			aIntent.putExtra("notification_title", title_word);
			aIntent.putExtra("notification_content", content_word);
			aIntent.putExtra("URL", url_word);
			startActivity(aIntent);
		}
		
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the fling flag so that clicks work again when the user returns to this page.
		isclickortouch = false;

		// Paired with onPageEnd in onPause; both calls must use the same page name.
		StatService.onPageStart(TopicsActivity.this, "封面页");
		// Each return scrolls back to the cover and redraws the rows, so topics opened in the
		// meantime lose their new badge.
		listview.setSelection(0);
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}


		if (city.cityoffer != null && city.cityoffer.getOffers(0) > 0) {

			count.setVisibility(View.VISIBLE);
			count.setText(String.valueOf(city.cityoffer.getOffers(1)));
		} else {
			count.setVisibility(View.GONE);
		}
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}

	
		
	}



    @Override
    protected void onPause() {
    	super.onPause();
		StatService.onPageEnd(TopicsActivity.this, "封面页"); 
    }
    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("topicsactivity", "!!!");


	}

    
	/**
	 * The run sends message 1 whether the sync works or throws, so the handler always gets to end
	 * the refresh.
	 */
	class NetThread extends Thread {

		private Handler handler;

		public NetThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {

			try {
				
				city.getnetwork(); //和服务器端同步数据
				
			} catch (Exception e) {

			}
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);

		}
	}
    
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
    
  //向左滑动时离开本页，必要时打开城市选择
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        
		// Example: a move from x 300 to x 200 gives -100, under -50; with 10 px of vertical drift,
		// under 20, it closes the page.
		if (e2.getX() - e1.getX() < -50 && Math.abs(e2.getY() - e1.getY()) < 20) {  //防上下滑动误操作
			
			isclickortouch = true;
				
				if (my_application.addcolumn.getString("collection_dead", "").equals("yes")) {
					
					Intent it = new Intent(getApplicationContext(), CollectionsActivity.class);
		            it.putExtra("title_text", "城市选择");
					startCollectionActivity(it);
					
				} 
				
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
        
		// Returning false leaves the event unhandled, so the list keeps its normal touch handling.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

        //来自手势的检测消息传给ontouchEvent
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Each callback in this class returns false, so touches are reported as unhandled and the
		// list still scrolls, takes clicks and pulls to refresh.
		return mGestureDetector.onTouchEvent(event);

	}

    @Override
	public void onRefresh() {

        //线程数目控制在1以内，屏蔽onrefresh()的快速重复触发
		try {
			// The refreshing flag allows at most one sync thread at a time. It is cleared only by the
			// handler after the thread posts its message.
			if (!refreshing) {//refreshing是标识位，是否发生了refresh触发
                
				// The handler passed in is the UI-thread one, so the result of the sync is applied
				// on the UI thread.
				netthread = new NetThread(handler);//传入Handler，线程结束后sendmessage
				netthread.start();
				// refreshing is set only after start succeeds. If starting throws, a later pull can
				// retry.
				refreshing = true;
                
                //刷新后，首次提示消失
				first_show.setVisibility(View.GONE);
                
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
