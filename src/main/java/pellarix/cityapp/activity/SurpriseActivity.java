/*
 * Shows city offers either as swipeable cards or as a list. Both adapters read the same shared
 * list, city.cityoffer.cityOffers, which onCreate clears and a background task then refills before
 * update() refreshes whichever view is visible. selectPosition tracks the card currently shown,
 * and the card buttons and share handler act on that index; list taps act on the tapped row
 * instead. The title's right button toggles between the two modes, and the title text opens a web
 * page of more offers.
 */
package pellarix.cityapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.forgotten.sns.SNSManager.OnSNSButtonClickListener;
import com.gonglve.nn.R;

import java.io.File;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlow.ViewSwitchListener;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.MySlidingMenuActivity;
import pellarix.cityapp.model.CityOffers.CityOffer;

public class SurpriseActivity extends MySlidingMenuActivity {
	/**
	 * Intent extra key. When it is true, the left title button uses the back drawable and a back
	 * press finishes this activity directly.
	 */
	public static final String KEY_BACK_BUTTON = "back_button";
	
	private View title;
	private LinearLayout moresurprise;
	private boolean backButton;
	private SurpriseAdapter adapter;
	private ListView listview;
	/**
	 * Index of the card the ViewFlow is showing, kept current by viewSwitchListener. It starts at
	 * 0, so the flow opens on the first card.
	 */
	private int selectPosition;
	private ViewFlow viewFlow;
	private ViewGroup viewFlowLayout;
	private CardAdapter cardAdapter;
	
	CityOffersAsyTask task;
	/**
	 * Attached to the title text layout; it opens WebActivity with a fixed URL and title.
	 */
	OnClickListener clickMoreListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent it = new Intent(getApplicationContext(),WebActivity.class);
			it.putExtra("url", "http://cityguide.example/offers");
			it.putExtra("title_text", "更多惊喜与特价");
			startActivity(it);
		}
	};
	
	
	@Override
	public void onBackPressed() {
		// In back-button mode the superclass's back handling is skipped and the screen simply
		// closes.
		if (backButton) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myTag="surprise";
      
        backButton = getIntent().getBooleanExtra(KEY_BACK_BUTTON, false);
        title_left_res_id=backButton?R.drawable.back_btn_bg: R.drawable.menu_btn_bg;
        title_right_res_id=R.drawable.listview_btn_bg;
                   
        setContentView(R.layout.activity_surprise);
        
        
        title=findViewById(R.id.title_layout);
        moresurprise=(LinearLayout) title.findViewById(R.id.title_text_layout);
     
        moresurprise.setOnClickListener(clickMoreListener);
        // Emptying the shared list means both adapters start with no rows and offers from an
        // earlier visit are dropped. Content appears only once CityOffersAsyTask finishes and
        // calls update().
        city.cityoffer.cityOffers.clear();
        
    	listview=(ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(listviewItemClickListener);
		adapter=new SurpriseAdapter();
		listview.setAdapter(adapter);
		
		viewFlowLayout=(ViewGroup) findViewById(R.id.viewflow_layout);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setOnViewSwitchListener(viewSwitchListener);

		cardAdapter = new CardAdapter();
		viewFlow.setAdapter(cardAdapter, selectPosition);
		CircleFlowIndicator indic = (CircleFlowIndicator)findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		
		// isCardOfList starts true, so the first call shows the empty card view and hides the
		// list.
		update();
		if(task!=null){
			task.cancel();
		}
		task=new CityOffersAsyTask();
		task.execute("");
		
		// Each tap flips the mode and calls update(), which swaps the visible view and refreshes
		// its adapter.
		findViewById(R.id.title_layout).findViewById(R.id.title_right_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isCardOfList=!isCardOfList;
				update();
			}
		});
    }
   
   
   /**
    * True shows the ViewFlow cards; false shows the ListView.
    */
   private boolean isCardOfList=true;
   /**
    * Only the adapter of the visible view is notified; the hidden one is refreshed when the mode
    * is switched back or in onResume. The right button shows the icon of the mode a tap switches
    * to, so in card mode it shows the list icon.
    */
   private void update(){
		if(isCardOfList){
			updateRightButton(R.drawable.listview_btn_bg);
			viewFlowLayout.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			cardAdapter.notifyDataSetChanged();
			Log.d("surprise", "2");
		}else{
			updateRightButton(R.drawable.cardview_btn_bg);
			viewFlowLayout.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
		
   }
   
   
   

	@Override
	protected void onResume() {
		super.onResume();
	
		// Both detail paths set isnew to "false" and then leave for WebActivity without refreshing
		// these adapters. Refreshing here makes the cleared "new" badge show on return.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		if(cardAdapter!=null){
			cardAdapter.notifyDataSetChanged();
			Log.d("surprise", "1");
		}
		
		// Paired with onPageEnd in onPause under the same page name, so the two calls bracket the
		// time the page is visible.
		StatService.onPageStart(this,"惊喜与特价");
	}


	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "惊喜与特价");
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("surpriseactivity", "!!!");
	}
   
   
   /**
    * Keeps no fields; each bind looks up the row's views again from convertView.
    */
   class SurpriseHolder{

		public void handle(int position, View convertView, CityOffer cityOffer) {
			TextView contentText=(TextView) convertView.findViewById(R.id.content_text);
			TextView shortDescText=(TextView) convertView.findViewById(R.id.short_desc_text);
			ImageView imageView=(ImageView) convertView.findViewById(R.id.place_image);
			ImageView bookingIcon=(ImageView) convertView.findViewById(R.id.booking_icon);
			ImageView surprise=(ImageView) convertView.findViewById(R.id.surprise_new);
			imageDownload(cityOffer.image,imageView, 70, 70);
			// isnew is a String, so only the exact text "false" hides the badge; any other value,
			// including an empty string, shows it.
			if(cityOffer.isnew.equals("false")){
					surprise.setVisibility(View.INVISIBLE);
				}else{
					surprise.setVisibility(View.VISIBLE);
				}
			  contentText.setText(cityOffer.content);
				// Booking offers show the booking icon in place of the price text.
				if(cityOffer.is_booking){
					bookingIcon.setVisibility(View.VISIBLE);
					shortDescText.setVisibility(View.GONE);
				}else{
					bookingIcon.setVisibility(View.GONE);
					shortDescText.setVisibility(View.VISIBLE);
					shortDescText.setText(cityOffer.price);
				}
			}
		}

	
	/**
	 * Row count and items come straight from the shared offer list, and a row's position is its
	 * id.
	 */
	class SurpriseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return city.cityoffer.cityOffers.size();
		}

		@Override
		public CityOffer getItem(int position) {
			return city.cityoffer.cityOffers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SurpriseHolder holder;
			// A recycled row already carries its holder in its tag; only a new row is inflated and
			// tagged.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.layout_surprise_item, null);
				holder=new SurpriseHolder();
				convertView.setTag(holder);
			} else{
				holder=(SurpriseHolder)convertView.getTag();
			}
			
			CityOffer cityOffer=getItem(position);
			holder.handle(position,convertView,cityOffer);
			
			return convertView;
		}
		
	}
	
	/**
	 * doInBackground fills the shared list off the UI thread. onPostExecute runs on the UI thread,
	 * where update() can safely notify the visible adapter.
	 */
	private class CityOffersAsyTask extends CommonActivity.MyAsyTask{
		@Override
		protected String doInBackground(Object... params) {
			city.cityoffer.initOffers();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			update();
		}
		
	}
	
	/**
	 * Records which card is on screen so the card buttons and the share handler know which offer
	 * to use.
	 */
	ViewSwitchListener viewSwitchListener = new ViewSwitchListener() {
		@Override
		public void onSwitched(View view, int position) {
			selectPosition=position;
		}
	};
	
	/**
	 * Bound to both the share and detail buttons of every card. It acts on the offer at
	 * selectPosition, not on a position read from the clicked view.
	 */
	private View.OnClickListener detailClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
            // The offer is fetched before the branch, so it is also read when the share button is
            // tapped.
            final CityOffer item=city.cityoffer.cityOffers.get(selectPosition);
		if(v.getId()==R.id.share_layout){
			showSNSDialog(onSNSButtonClickListener);
		} else{

			if(v.getId()==R.id.detail_layout){
				StatService.onEvent(SurpriseActivity.this, "surprise_checkdetail", "pass", 1);
				// Marks the offer as read through city.cityoffer.update with its id and clears its
				// badge locally, then refreshes menuAdapter before opening the offer's page.
				city.cityoffer.update(city.cityoffer.cityOffers.get(selectPosition).id);
				city.cityoffer.cityOffers.get(selectPosition).isnew="false";
				menuAdapter.notifyDataSetChanged();
				Intent i =new Intent(getApplicationContext(),WebActivity.class);
				i.putExtra("title_text", item.content);
				i.putExtra("url", item.url);
				startWebActivity(i);
			}
		}
		}
	};	
	
	
	
	/**
	 * Dispatches on the share tag; a tag other than the six handled here does nothing.
	 */
	final OnSNSButtonClickListener onSNSButtonClickListener=new OnSNSButtonClickListener() {
		
		@Override
		public void onSNSClick(String tag) {
			// Both weibo tags open SNSSendActivity. The cached image path is Localurl followed by
			// the decimal hashCode of the image URL, which may be negative. If that file exists,
			// the remote URL and local path are passed; otherwise both extras are empty strings.
			if(tag.equals("sina")||tag.equals("tencent")){
				if(tag.equals("sina")){
					StatService.onEvent(SurpriseActivity.this, "sinaweibo_surprise", "pass", 1);
				} else{
					StatService.onEvent(SurpriseActivity.this, "tcweibo_surprise", "pass", 1);
				}
				Intent i=new Intent(getApplicationContext(),SNSSendActivity.class);
				// cached image file is named after the hash of the image url
				String url =my_application.Localurl+ city.cityoffer.cityOffers.get(selectPosition).image.hashCode();
				File file=new File(url);
				if(file.exists()){
					i.putExtra("sns_icon", city.cityoffer.cityOffers.get(selectPosition).image);
					i.putExtra("sns_local", url);
				}else{
					i.putExtra("sns_icon", "");
					i.putExtra("sns_local", "");
				}
				i.putExtra("sns_tag", tag);
				i.putExtra("sns_content",city.cityoffer.cityOffers.get(selectPosition).content);
				startActivity(i);
			} else if(tag.equals("weixin")){
				StatService.onEvent(SurpriseActivity.this, "wx_friend_surprise", "pass", 1);
				// Sharing to WeChat friends happens only when the cached image file exists;
				// otherwise the tap sends nothing.
				String url =my_application.Localurl+ city.cityoffer.cityOffers.get(selectPosition).image.hashCode();
				File file=new File(url);
				if(file.exists()){
					shareText2WeiXin(city.cityoffer.cityOffers.get(selectPosition).content, "惊喜与特价", city.cityoffer.cityOffers.get(selectPosition).url, url, city.en_city_name);
				}
			} else if(tag.equals("timeline")){
				StatService.onEvent(SurpriseActivity.this, "wx_timeline_surprise", "pass", 1);
				// Timeline sharing follows the same rule: nothing is sent unless the cached image
				// exists.
				String url =my_application.Localurl+ city.cityoffer.cityOffers.get(selectPosition).image.hashCode();
				File file=new File(url);
				if(file.exists()){
					shareText2SceneTimeline(city.cityoffer.cityOffers.get(selectPosition).content, "惊喜与特价", city.cityoffer.cityOffers.get(selectPosition).url, url, city.en_city_name);
				}
			} else if(tag.equals("mail")){
				// The message is "[" + Chinese city name + "城市指南]" followed by the content and URL
				// with no separator. Mail and SMS use this same text.
				email("旅友社", "[" + city.zh_city_name + "城市指南]" +city.cityoffer.cityOffers.get(selectPosition).content+ city.cityoffer.cityOffers.get(selectPosition).url, "");
			}else if(tag.equals("sms")){
				sendSMS("[" + city.zh_city_name + "城市指南]" +city.cityoffer.cityOffers.get(selectPosition).content+ city.cityoffer.cityOffers.get(selectPosition).url);
			} 
		}
	}; 

    
	/**
	 * Serves the card flow from the same shared list as SurpriseAdapter, so both views always show
	 * the same offers in the same order.
	 */
	class CardAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return city.cityoffer.cityOffers.size();
		}

		@Override
		public CityOffer getItem(int position) {
			return city.cityoffer.cityOffers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardHolder holder;
			
			CityOffer offer=getItem(position);
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.layout_card_item, null);
				holder=new CardHolder();
				
				convertView.setTag(holder);
			}else{
				holder=(CardHolder) convertView.getTag();
			}
			holder.handle(position,convertView,offer);
			return convertView;
		}
	}
	
	
	class CardHolder{
		public void handle(int position, View convertView, CityOffer offer) {
			// low-density screens are laid out as tablets
			final boolean isPAD=my_application.density<1.4;
			if(isPAD){
				FrameLayout frame_layout=(FrameLayout) convertView.findViewById(R.id.frame_layout);
				LinearLayout.LayoutParams frameLP=(LinearLayout.LayoutParams) frame_layout.getLayoutParams();
				// The arithmetic runs left to right, so the integer division comes before the
				// density scaling. For example, a screen height of 800 at density 1.0 gives 800*7
				// = 5600, then 5600/12 = 466, then 466.
				frameLP.height=(int) (my_application.screen_height*7/12*my_application.density);

				frame_layout.setLayoutParams(frameLP);
				
				RelativeLayout image_layout=(RelativeLayout) convertView.findViewById(R.id.image_layout);
				LinearLayout.LayoutParams imgeLP=(LinearLayout.LayoutParams) image_layout.getLayoutParams();
				// Uses the same integer arithmetic: with a frame height of 466, 466*4 = 1864 and
				// 1864/5 = 372.
				imgeLP.height=frameLP.height*4/5;
				image_layout.setLayoutParams(imgeLP);

				LinearLayout buttons_layout=(LinearLayout) convertView.findViewById(R.id.buttons_layout);
				LinearLayout.LayoutParams buttonsLP=(LinearLayout.LayoutParams) buttons_layout.getLayoutParams();
				// This margin is 87 raw pixels, unscaled, while the content text's bottom margin
				// below is multiplied by density.
				buttonsLP.topMargin=87;
				buttons_layout.setLayoutParams(buttonsLP);
				
	        	
			}
			TextView contentText=(TextView) convertView.findViewById(R.id.content_text);
			FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)contentText.getLayoutParams();
		if(isPAD){
			
			lp.bottomMargin=(int) (63*my_application.density);
			
		}
			contentText.setLayoutParams(lp);
			TextView titleText=(TextView) convertView.findViewById(R.id.title_text);
			ImageView offerImage=(ImageView) convertView.findViewById(R.id.place_image);
			// Requests the image at four fifths of the screen width and three quarters of its
			// height.
			imageDownload(offer.image, offerImage, my_application.screen_width*4/5, my_application.screen_height*3/4);

			
			ImageView surprise=(ImageView) convertView.findViewById(R.id.surprise_new);
			
			if(offer.isnew.equals("false")){
				surprise.setVisibility(View.INVISIBLE);
				}else{
				surprise.setVisibility(View.VISIBLE);
				}
			// An empty price hides the title as INVISIBLE, so its space in the layout is kept.
			if(offer.price.length()>0){
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(offer.price);
			} else{
				titleText.setVisibility(View.INVISIBLE);
			}
			contentText.setText(offer.content);
			
			// Recycled cards carry the previous offer's styling, so both branches reset gravity,
			// the left drawable and the background.
			if(offer.is_booking){
				contentText.setGravity(Gravity.CENTER);
				contentText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.is_booking_image), null, null, null);
				contentText.setBackgroundResource(R.drawable.card_booking_bg);
			} else{
				contentText.setGravity(Gravity.TOP | Gravity.LEFT);
				contentText.setCompoundDrawables(null, null, null, null);
				contentText.setBackgroundResource(R.drawable.card_normal_bg);
			}
			
			// Both buttons share one listener. It reads selectPosition rather than this card's
			// position, so it is attached again on every bind without per-card state.
			convertView.findViewById(R.id.share_layout).setOnClickListener(detailClickListener);
			convertView.findViewById(R.id.detail_layout).setOnClickListener(detailClickListener);
		}
	}
	
	
	
	private OnItemClickListener listviewItemClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			StatService.onEvent(SurpriseActivity.this, "surprise_checkdetail", "pass", 1);
			// The tapped row is opened; selectPosition stays the card shown, which the card's
			// buttons act on.
			final CityOffer item=city.cityoffer.cityOffers.get(position);
			// Marks the row read the same way the card detail button does, but menuAdapter is
			// refreshed only after the page has been started.
			city.cityoffer.update(city.cityoffer.cityOffers.get(position).id);
			city.cityoffer.cityOffers.get(position).isnew="false";
			Intent i =new Intent(getApplicationContext(),WebActivity.class);
			i.putExtra("title_text", item.content);
			i.putExtra("url", item.url);
			startWebActivity(i);
			menuAdapter.notifyDataSetChanged();
		}
	};

}
