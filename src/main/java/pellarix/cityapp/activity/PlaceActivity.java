/*
 * Shows one city place in a scrolling screen with three parts: a swipeable image pager, a list of
 * info rows built from the place's JSON info, and groups of nearby or related places. The pager's
 * first page is a static map and its later pages are the place's pictures. updatePlace rebuilds
 * all of it from place_id, which onCreate takes from the intent and which tapping a related place
 * or pressing back changes. placeIds keeps a short history of shown ids, and PmemoryCacheKey
 * gathers image cache keys so they can be dropped when going back. Gestures on the pager flip
 * pages or open the map or picture screens, and the title bar buttons toggle the favourite and
 * open share targets.
 */
package pellarix.cityapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.forgotten.sns.SNSManager;
import com.gonglve.nn.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityDaodaos;
import pellarix.cityapp.widget.MyScrollView;

/**
 * Uses fields and helpers it does not declare, such as city, my_application and imageDownload;
 * city must already hold the place named by place_id when updatePlace runs.
 */
public class PlaceActivity extends CommonActivity {
	private static final String TAG = PlaceActivity.class.getSimpleName();
	/**
	 * Intent extra key whose string value onCreate reads as the first place id to show.
	 */
	public static final String KEY_PLACE_ID = "place_id";
	private String place_id;
	private City.CityPlace place;
	private LinearLayout contentLayout;
	private FrameLayout viewFliperLayout;
	private ViewFlipper viewFlipper;
	private TextView shortTitleText;
	private LinearLayout pointLayout;
	private MyScrollView myScrollView;
	/**
	 * Memory cache keys for the pager and tile images of the current place, kept without
	 * duplicates; onBackPressed passes them to clearBitmapinMemoryCache and empties the list
	 * before showing the previous place.
	 */
	private List<String> PmemoryCacheKey = new ArrayList<String>();
	/**
	 * Handles taps on info rows by reading the view tag that initContent set. For rows with a
	 * value, the tag is the JSON key, the literal "SPLIT", then the value, and split("SPLIT")[1]
	 * gets the value back. Branches test key names with contains in the order shown; the
	 * description row's tag matches none of them, so tapping it does nothing.
	 */
	private final View.OnClickListener scrollViewItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String tag = (String) v.getTag();
			if (tag.contains("phoneNumber")) {
				// A phone number is dialled only after the user confirms the call prompt.
				showAlert(getString(R.string.call_tip),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								call(tag.split("SPLIT")[1]);
							}
						});
			} else if (tag.contains("website")) {
				String url = tag.split("SPLIT")[1];
				if (!url.contains("://")) {
					url = "http://" + url;
				}
				Intent i = new Intent(getApplicationContext(), WebActivity.class);
				i.putExtra("title_text", place.zh_name);
				i.putExtra("url", url);
				startWebActivity(i);
			} else if (tag.contains("daodao_id")) {
					// The value here is the numeric id that initContent parsed, and it is appended
					// into a fixed detail-page URL template.
					String url = tag.split("SPLIT")[1];
					url = "http://www.daodao.com/WidgetEmbed-daodaopropertydetail?display=true&locationId=" +
							url + "&partnerId=YOUR_DAODAO_PARTNER_ID";
					Intent i = new Intent(getApplicationContext(), WebActivity.class);
					i.putExtra("title_text", place.zh_name);
					i.putExtra("url", url);
					startWebActivity(i);

				} else if (tag.contains("nearby_hotel")) {
					String url = tag.split("SPLIT")[1];
					if(!url.contains("://")){
						url="http://"+url;
					}
					Intent i = new Intent(getApplicationContext(), WebActivity.class);
					i.putExtra("title_text", place.zh_name);
					i.putExtra("url", url);
					startWebActivity(i);

				} else if (tag.contains("address")) {
					// The address row jumps the pager back to page 0, the map, and scrolls to the
					// top. The dot of the page being left is reset and the map pin is marked
					// active, with pin icons for index 0 and dot icons elsewhere.
					int childIndex = viewFlipper.getDisplayedChild();
					pointLayout.getChildAt(childIndex)
							.setBackgroundResource(childIndex==0?R.drawable.pin_icon_normal:R.drawable.dot_icon_normal);
					viewFlipper.setDisplayedChild(0);
					myScrollView.scrollTo(0, 0);
					childIndex = viewFlipper.getDisplayedChild();
					pointLayout.getChildAt(childIndex)
							.setBackgroundResource(childIndex==0?R.drawable.pin_icon_active:R.drawable.dot_icon_active);

				}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		place_id = intent.getStringExtra(KEY_PLACE_ID);
		// Each entry of this array has the form "title:tag"; initGroupPictures splits it on ":"
		// and needs both parts, so an entry without a colon throws.
		groupImagesArray = getResources().getStringArray(
				R.array.group_images_array);

		title_right_res_id = R.drawable.share_btn_bg;
		title_left_res_id = 	R.drawable.back_btn_bg;
		setContentView(R.layout.activity_place);
		favButton = (ImageView) findViewById(R.id.title_right_button1);
		favButton.setVisibility(View.VISIBLE);
		favButton.setBackgroundResource(R.drawable.add_fav_btn_normal);
		favButton.setOnClickListener(favOnClickListener);
		myScrollView = (MyScrollView) findViewById(R.id.my_scrollview);

		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		viewFliperLayout = (FrameLayout) findViewById(R.id.viewflow_layout);
		// The pager area is as wide as the screen and three quarters as tall, so a 1080 px wide
		// screen gives a 1080 by 810 box. The same ratio sizes the pages and the map image and
		// sets the tap bounds in gestureListener.
		LinearLayout.LayoutParams lpPage = new LinearLayout.LayoutParams(my_application.screen_width, my_application.screen_width*3/4);
		viewFliperLayout.setLayoutParams(lpPage);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		shortTitleText = (TextView) findViewById(R.id.short_title_text);
		pointLayout = (LinearLayout) findViewById(R.id.point_layout);
        // One detector serves both the scroll view and the flipper's touch listener, so taps and
        // flings on the pager reach gestureListener from either.
        detector = new GestureDetector(gestureListener);
		myScrollView.setGestureDetector(detector);
		// Being long clickable makes the flipper's own touch handling consume the down event, so
		// move and up events keep arriving even though onDown returns false.
		viewFlipper.setLongClickable(true);
		viewFlipper.setOnTouchListener(viewFilpperTouchListener);
		// Routes the share dialog's choice. The "sina" and "tencent" tags open SNSSendActivity
		// with text and a cached image, "weixin" and "timeline" share only when a cached image
		// file exists, and mail and sms send the city name plus the place's short description as
		// text.
		SNSManager.OnSNSButtonClickListener onSNSButtonClickListener = new SNSManager.OnSNSButtonClickListener() {
			@Override
			public void onSNSClick(String tag) {
				if(tag.equals("sina") || tag.equals("tencent")){
					if(tag.equals("sina")){
						StatService.onEvent(PlaceActivity.this, "wb_share", "pass", 1);
					}
					else{
						StatService.onEvent(PlaceActivity.this, "tcwb_share", "pass", 1);};
					Intent i = new Intent(getApplicationContext(), SNSSendActivity.class);
					// The share image is looked up as a file in the local cache directory named by
					// the hash code of the picture's file_name, with a fallback to the hash of its
					// url. A place without pictures has neither file.
					String url1 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).file_name.hashCode();
					String url2 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).url.hashCode();
					File file1 = new File(url1);
					File file2 = new File(url2);
					// The cache file named from file_name wins over the one named from url; with
					// neither, empty strings are passed, so the send screen gets no image.
					if(file1.exists()){
						i.putExtra("sns_icon", place.pictures.get(0).file_name);
						i.putExtra("sns_local", url1);
					}
					else if(file2.exists()){
						i.putExtra("sns_icon", place.pictures.get(0).url);
						i.putExtra("sns_local", url2);
					}else{
						i.putExtra("sns_icon", "");
						i.putExtra("sns_local", "");
					}
					i.putExtra("sns_tag", tag);
					i.putExtra("sns_content", place.short_desc);
					startActivity(i);
					

				}
				else if(tag.equals("weixin")){
					StatService.onEvent(PlaceActivity.this, "wx_friend", "pass", 1);
					// With no cached file under either hash, this branch does nothing beyond
					// recording the event.
					String url1 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).file_name.hashCode();
					String url2 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).url.hashCode();
					File file1 = new File(url1);
					File file2 = new File(url2);
					if(file1.exists()){
						shareText2WeiXin(place.short_desc, place.zh_name, place.id,
								url1, city.en_city_name);
					}
					else if(file2.exists()){
						shareText2WeiXin(place.short_desc, place.zh_name, place.id,
								url2, city.en_city_name);
					}
				}
				else if(tag.equals("timeline")){
					StatService.onEvent(PlaceActivity.this, "wx_timeline", "pass", 1);
					String url1 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).file_name.hashCode();
					String url2 = place.pictures.isEmpty() ? "" : my_application.Localurl + place.pictures.get(0).url.hashCode();
					File file1 = new File(url1);
					File file2 = new File(url2);
					if(file1.exists()){
						shareText2SceneTimeline(place.short_desc, place.zh_name, place.id,
								url1, city.en_city_name);
					}
					else if(file2.exists()){
						shareText2SceneTimeline(place.short_desc, place.zh_name, place.id,
								url2, city.en_city_name);
					}
				}
				else if (tag.equals("mail")){
					email("示例旅行", "[" + city.zh_city_name + "城市指南]" + place.short_desc, "");
				}
				else if(tag.equals("sms")){
					sendSMS("[" + city.zh_city_name + "城市指南]" + place.short_desc);
				}
			}
		};
		findViewById(R.id.title_right_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSNSDialog(onSNSButtonClickListener);

			}
		});
		// The first place id seeds the history list that onBackPressed and imageClickListener trim
		// and pop.
		placeIds.add(place_id);
		updatePlace();
	}


    /**
     * Rebuilds the whole screen for place_id. It runs again whenever the shown place changes, so
     * it first clears dots, pages, content rows and the group map before adding new ones. The
     * pager is built first, then the info rows, then the group images, so the groups sit below the
     * info rows in contentLayout.
     */
    private void updatePlace(){

		myScrollView.scrollTo(10,10);

        // getPlace must find place_id, since every later step reads place.
        place = city.getPlace(place_id);
        setTitleText(place.zh_name);
		// A non-empty result from the favourites lookup means this place is saved for this city.
		favorited = !getFavitedPlace(place_id,city.en_city_name).isEmpty();
        shortTitleText.setText(place.short_desc);

        // lpPoint is one LayoutParams object shared by every dot, so the margin set here applies
        // to all of them; at density 2.0 it is 20 px.
        lpPoint.rightMargin = (int) (10 * my_application.density);
        pointLayout.removeAllViews();
        viewFlipper.removeAllViews();
        contentLayout.removeAllViews();
        groupImagesMap.clear();

        // There are pictures.size() + 1 pages: index 0 is the map and index i is picture i - 1.
        // Each dot starts normal except the one for index 1, which starts active, because showNext
        // below moves from the map to the first picture. With no pictures there is one page, and
        // showNext wraps back to the map.
        for (int i = 0; i < place.pictures.size() + 1; i++) {
            View child;
            ImageView icon = new ImageView(getApplicationContext());
            icon.setLayoutParams(lpPoint);
            icon.setBackgroundResource(i == 0 ? R.drawable.pin_icon_normal
                    : 1 == i?R.drawable.dot_icon_active:R.drawable.dot_icon_normal);
            pointLayout.addView(icon);
            child = getViewAtPostion(i);
            viewFlipper.addView(child);
            // The page's index is kept as its tag.
            child.setTag(i);
        }
        viewFlipper.showNext();
        initContent();
        initGroupPictures();
        updateFavButton();

    }
	@Override
	protected void onResume() {
		super.onResume();
		// Arms the one-screen-per-resume guard that onSingleTapUp checks.
		onResume = true;
		// Rereads the favourite state on every resume, so the button matches stored state after
		// returning from another screen.
		favorited = !getFavitedPlace(place_id, city.en_city_name).isEmpty();
		updateFavButton();
	}

	private void updateFavButton() {
		favButton.setBackgroundResource(favorited?R.drawable.save_fav_normal:R.drawable.add_fav_btn_normal);
	}

	/**
	 * Shared by all dot views in pointLayout.
	 */
	final LinearLayout.LayoutParams lpPoint = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	String[] groupImagesArray;
	/**
	 * Maps each group's tag from groupImagesArray to its inflated layout; updatePlace clears it
	 * and initGroupPictures refills it.
	 */
	Map<String, LinearLayout> groupImagesMap = new HashMap<String, LinearLayout>();

	/**
	 * Adds one section per groupImagesArray entry, each with up to four place tiles in two rows:
	 * slots 0 and 1 in the first row, slots 2 and 3 in layout_two. It then hides what has no
	 * place. An empty slot 0 hides the whole section. A filled slot 0 with an empty slot 1 keeps
	 * slot 1's space blank and drops the second row. Empty slots 2 and 3 drop the second row, and
	 * a filled slot 2 with an empty slot 3 keeps slot 3's space blank. Example: three filled slots
	 * give a full first row and a second row with only its left tile.
	 */
	private void initGroupPictures() {
		// The related list is computed once for the current place and shared by every slot of
		// group 1.
		List<City.CityPlace> places = city.calcRelativePlaceList(place);
		for (int groupIndex = 0; groupIndex < groupImagesArray.length; ++groupIndex) {
			LinearLayout images_layout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.layout_place_images_item, null);
			contentLayout.addView(images_layout);

			String[] parts = groupImagesArray[groupIndex].split(":");
			String title = parts[0];
			String tag = parts[1];

			TextView title_text = (TextView) images_layout
					.findViewById(R.id.title_text);
			title_text.setText(title);
			groupImagesMap.put(tag, images_layout);
			boolean layout1 = handleImageLayout(
					(FrameLayout) images_layout.findViewById(R.id.layout0), 0,
					groupIndex, places);
			boolean layout2 = handleImageLayout(
					(FrameLayout) images_layout.findViewById(R.id.layout1), 1,
					groupIndex, places);
			boolean layout3 = handleImageLayout(
					(FrameLayout) images_layout.findViewById(R.id.layout2), 2,
					groupIndex, places);
			boolean layout4 = handleImageLayout(
					(FrameLayout) images_layout.findViewById(R.id.layout3), 3,
					groupIndex, places);

			LinearLayout layout_two = (LinearLayout) images_layout
					.findViewById(R.id.layout_two);
			if (layout1 == false) {
				images_layout.setVisibility(View.GONE);
			}
			if (layout1 && layout2 == false) {
				images_layout.findViewById(R.id.layout1).setVisibility(
						View.INVISIBLE);
				layout_two.setVisibility(View.GONE);
			}
			if ((layout3 == false) && (layout4 == false)) {
				layout_two.setVisibility(View.GONE);
			}
			if (layout3 && layout4 == false) {
				images_layout.findViewById(R.id.layout3).setVisibility(
						View.INVISIBLE);
			}
		}
	}

	/**
	 * Fills the slot at position and returns whether it holds a place. Group 0 takes
	 * city.all_place entry position + 1, so entries 1 to 4, and shows it only when it lies under
	 * 100 km from the current place by calcDiatance, read as metres as in getDistance. Group 1
	 * takes entry position + 1 of places and returns false when the list has no such index. With
	 * three related places, slots 0 and 1 show entries 1 and 2, and slots 2 and 3 stay empty.
	 */
	private boolean handleImageLayout(FrameLayout frameLayout, int position,
			int groupIndex, List<City.CityPlace> places) {
		if (groupIndex == 0) {
			City.CityPlace place = this.city.all_place.get(position + 1);
			int distance = (int) this.place.calcDiatance(place);
			if (distance < 100 * 1000) {
				handleImageLayout(frameLayout, place);
			} else {
				return false;
			}
		} else if (groupIndex == 1) {
			// Equivalent to places.size() <= position + 1.
			if ((places.size() == position + 1) || (places.size() < position + 1)) {
				return false;
			} else {
				City.CityPlace place = places.get(position + 1);
				handleImageLayout(frameLayout, place);
			}
		}
		return true;
	}

	/**
	 * Sets the tile height to a quarter of the screen width, 270 px on a 1080 px screen. It loads
	 * the place's first picture when there is one and shows the distance and zh_name. The place id
	 * goes into the tag so imageClickListener can switch the screen to that place.
	 */
	private void handleImageLayout(FrameLayout frameLayout,
			City.CityPlace place) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout
				.getLayoutParams();
		lp.height = my_application.screen_width / 4;
		frameLayout.setLayoutParams(lp);
		ImageView image = (ImageView)frameLayout.findViewById(R.id.image);
		TextView distance_text = (TextView) frameLayout
				.findViewById(R.id.distance_text);
		TextView title_text = (TextView) frameLayout
				.findViewById(R.id.title_text);

		if(place.pictures.size() > 0){
			imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url, image, my_application.screen_width,  my_application.screen_width / 3);
			String url;
			if(place.pictures.get(0).file_name.startsWith("file://")){
				File file1= new File(place.pictures.get(0).file_name.substring("file://".length()));
				if(file1.exists()){
					url = place.pictures.get(0).file_name;
				}else{
					url = place.pictures.get(0).url;
				}
			}
			else{
				url = place.pictures.get(0).url;
			}
			ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(image, my_application.screen_width / 2,
					my_application.screen_width / 4);
			if(!PmemoryCacheKey.contains(MemoryCacheUtil.generateKey(url,targetSize))){
				PmemoryCacheKey.add(MemoryCacheUtil.generateKey(url,targetSize));

			}
		}
		distance_text.setText(getDistance(place));
		title_text.setText(place.zh_name);
		frameLayout.setTag(place.id);
		frameLayout.setOnClickListener(imageClickListener);
	}

	/**
	 * Truncates calcDiatance to whole metres and formats it with one decimal: 850 gives "850.0 m",
	 * 2340 gives "2.3 km", and from 999000 up the text is "999+ km". String.format follows the
	 * default locale, so the decimal mark can differ.
	 */
	private String getDistance(City.CityPlace place) {
		int distance = (int) this.place.calcDiatance(place);
		String text;
		if (distance < 1000) {
			text = String.format("%.1f m", (double) distance);
		} else if ((distance >= 1000) && (distance / 1000.0 < 999)) {
			text = String.format("%.1f km", distance / 1000.0);
		} else {
			text = "999+ km";
		}
		return text;
	}

	/**
	 * Turns place.info, a JSON object, into rows in a fixed order: description, daodao_id,
	 * address, arriveMethod, openTime, website, phoneNumber, ticketInfo, tips, nearby_hotel. Each
	 * pass of the loop takes the first key of that list still present, builds its row and removes
	 * the key. So the JSON order does not matter, and the loop ends when the object is empty.
	 */
	private void initContent() {
		try {
			JSONObject jsonInfo = new JSONObject(place.info);
			// A key outside the handled list is never removed. child stays null, and the
			// IllegalArgumentException below leaves the method, because only JSONException is
			// caught.
			while (jsonInfo.length() > 0) {
				String tag;
				View child = null;
				// Each row gets its own params: full width, with 10 density-scaled px margins on
				// the left, right and top.
				LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lpChild.leftMargin = (int) (10 * my_application.density);
				lpChild.rightMargin = (int) (10 * my_application.density);
				lpChild.topMargin = (int) (10 * my_application.density);
				if (jsonInfo.has("description")) {
					tag = "description";
					String description = jsonInfo.optString(tag);
					TextView descriptionText = new TextView(
							getApplicationContext());
					descriptionText.setTextColor(Color.GRAY);
					descriptionText.setText(description);
					descriptionText.setLineSpacing(0, 1.2f);
					child = descriptionText;
					jsonInfo.remove(tag);
					child.setTag(tag);
					child.setOnClickListener(scrollViewItemClickListener);
				} else if (jsonInfo.has("daodao_id")) {
					tag = "daodao_id";
					// Request the daodao tracking pixel in the background
					new Thread(new Runnable() {
						@Override
						public void run() {
							my_application.clientGet(
									"http://www.daodao.com/img/cdsi/img2-daodao/branding/transparent_pixel-17633-4.gif",
									null);

						}
					}).start();
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_daodao_item, null);
					// daodao_id must be an integer string after trimming, or Integer.valueOf
					// throws NumberFormatException, which is not caught here. The id is looked up
					// in my_application.city's rating map; without an entry the row is still
					// added, but hidden.
					int daodaoid = Integer.valueOf(jsonInfo.optString(tag).trim());
					if(my_application.city.citydaodaos.city_daodao.containsKey(daodaoid)){
						CityDaodaos.Citydaodao daodao = my_application.city.citydaodaos.city_daodao.get(daodaoid);
						ImageView daodao1 = (ImageView) child.findViewById(R.id.daodao1);
						ImageView daodao2 = (ImageView) child.findViewById(R.id.daodao2);
						ImageView daodao3 = (ImageView) child.findViewById(R.id.daodao3);
						ImageView daodao4 = (ImageView) child.findViewById(R.id.daodao4);
						ImageView daodao5 = (ImageView) child.findViewById(R.id.daodao5);
						Log.d("daodaodao", String.valueOf(daodao.overall_rating));
						// Icon k of five is set half when the rating is above k - 1 and below k -
						// 0.4, and full when it is k or more; in other cases the layout's own
						// image stays. A rating of 3.5 gives icons 1 to 3 full, icon 4 half and
						// icon 5 unchanged.
						if(daodao.overall_rating > 0 && daodao.overall_rating < 0.6 ){
							daodao1.setImageResource(R.drawable.place_daodao_rating_half);
						}
						else if(daodao.overall_rating  > 1 ||  daodao.overall_rating  == 1  ){
							daodao1.setImageResource(R.drawable.place_daodao_rating_full);
						}

						if(daodao.overall_rating > 1 && daodao.overall_rating < 1.6 ){
							daodao2.setImageResource(R.drawable.place_daodao_rating_half);
						}
						else if(daodao.overall_rating  > 2 ||  daodao.overall_rating  == 2  ){
							daodao2.setImageResource(R.drawable.place_daodao_rating_full);
						}

						if(daodao.overall_rating > 2 && daodao.overall_rating < 2.6 ){
							daodao3.setImageResource(R.drawable.place_daodao_rating_half);
						}
						else if(daodao.overall_rating  > 3 ||  daodao.overall_rating  == 3  ){
							daodao3.setImageResource(R.drawable.place_daodao_rating_full);
						}

						if(daodao.overall_rating > 3 && daodao.overall_rating < 3.6 ){
							daodao4.setImageResource(R.drawable.place_daodao_rating_half);
						}
						else if(daodao.overall_rating ==4 ||  daodao.overall_rating  > 4  ){
							daodao4.setImageResource(R.drawable.place_daodao_rating_full);
						}

						if(daodao.overall_rating > 4 && daodao.overall_rating < 4.6 ){
							daodao5.setImageResource(R.drawable.place_daodao_rating_half);
						}
						else if(daodao.overall_rating ==5 ||  daodao.overall_rating  > 5  ){
							daodao5.setImageResource(R.drawable.place_daodao_rating_full);
						}


						TextView score = (TextView) child.findViewById(R.id.score);
						score.setText(String.valueOf(daodao.overall_rating));
						score.setTextSize(20);
						TextView text = (TextView) child.findViewById(R.id.text);
						text.setText("来自 " + daodao.review_num + " 条到到网点评");
						text.setTextSize(10);
						ImageView icon = (ImageView) child.findViewById(R.id.icon);
						icon.setImageResource(R.drawable.place_daodao_icon);
						// Only rows with a rating entry get the key-SPLIT-id tag and the listener,
						// so the hidden row takes no taps.
						child.setTag(tag + "SPLIT" + daodaoid);
						child.setOnClickListener(scrollViewItemClickListener);
					}else{
						child.setVisibility(View.GONE);
					}


					jsonInfo.remove(tag);

				} else if (jsonInfo.has("address")) {
					tag = "address";
					String address = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(address);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.address);
					// The address row's tag is just the key, since the listener only needs to know
					// which row was tapped.
					child.setTag(tag);
					child.setOnClickListener(scrollViewItemClickListener);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("arriveMethod")) {
					tag = "arriveMethod";
					String arriveMethod = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(arriveMethod);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.arrivemethod);
					// Rows that lead nowhere hide their arrow and get no tag or listener;
					// arriveMethod, openTime, ticketInfo and tips all follow this.
					ImageView arrow = (ImageView) child.findViewById(R.id.arrow);
					arrow.setVisibility(View.GONE);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("openTime")) {
					tag = "openTime";
					String openTime = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(openTime);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.opentime);
					ImageView arrow = (ImageView) child.findViewById(R.id.arrow);
					arrow.setVisibility(View.GONE);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("website")) {
					tag = "website";
					String website = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(website);
					text.setTextColor(Color.BLUE);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.website);
					child.setTag(tag + "SPLIT" + website);
					child.setOnClickListener(scrollViewItemClickListener);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("phoneNumber")) {
					tag = "phoneNumber";
					String phoneNumber = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(phoneNumber);
					text.setTextColor(Color.BLUE);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.phonenumber);
					child.setTag(tag + "SPLIT" + phoneNumber);
					child.setOnClickListener(scrollViewItemClickListener);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("ticketInfo")) {
					tag = "ticketInfo";
					String ticketInfo = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(ticketInfo);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.ticketinfo);
					ImageView arrow = (ImageView) child.findViewById(R.id.arrow);
					arrow.setVisibility(View.GONE);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("tips")) {
					tag = "tips";
					String tips = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					text.setText(tips);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.tips);
					ImageView arrow = (ImageView) child.findViewById(R.id.arrow);
					arrow.setVisibility(View.GONE);
					jsonInfo.remove(tag);
				} else if (jsonInfo.has("nearby_hotel")) {
					tag = "nearby_hotel";
					String nearbyHotel = jsonInfo.optString(tag);
					child = (RelativeLayout) getLayoutInflater().inflate(
							R.layout.layout_icon_text_item, null);
					TextView text = (TextView) child.findViewById(R.id.text);
					// The row shows fixed text; the JSON value is kept only in the tag, for the
					// listener to open.
					text.setText("搜索附近的酒店");
					text.setTextColor(Color.BLUE);
					ImageView icon = (ImageView) child.findViewById(R.id.icon);
					icon.setImageResource(R.drawable.nearby_hotel);
					child.setTag(tag + "SPLIT" + nearbyHotel);
					child.setOnClickListener(scrollViewItemClickListener);
					jsonInfo.remove(tag);
				}
				if (child == null) {
					throw new IllegalArgumentException("child == null");
				}
				child.setLayoutParams(lpChild);
				contentLayout.addView(child);
				// Checked after the key's removal, so a divider follows every row but the last.
				if (jsonInfo.length() > 0) {
					addLine();
				}

			}
		} catch (JSONException e) {
			// A malformed info string stops row building; rows already added stay.
			Log.e(TAG, "json", e);
		}
	}

	/**
	 * Draws a full-width divider 2 px tall, with the same 10-unit left, right and top margins as
	 * the rows.
	 */
	private void addLine() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 2);
		lp.setMargins((int) (10 * my_application.density),
				(int) (10 * my_application.density),
				(int) (10 * my_application.density), 0);
		View line = getLayoutInflater().inflate(R.layout.two_divider_line,
				null);
		line.setLayoutParams(lp);
		contentLayout.addView(line);
	}

	/**
	 * Asks the inherited helper for a static map image at the place's coordinates, sized like the
	 * pager: screen width by three quarters of it.
	 */
	private String getPlaceStaticImageUrl() {
		return getStaticImageUrl(place.latitude, place.longitude,
				my_application.screen_width,
				my_application.screen_width * 3 / 4);
	}

	/**
	 * Builds pager page position: page 0 is the static map and page n is picture n - 1, both sized
	 * screen width by three quarters of it. For pictures, the memory cache key is recorded with
	 * the full page size, choosing the local file uri when it exists, the same way the group tiles
	 * do.
	 */
	private View getViewAtPostion(int position) {
		View convertView;
		if (position == 0) {
			convertView = getLayoutInflater().inflate(
					R.layout.layout_location_image_item, null);
			convertView.setLayoutParams(new LinearLayout.LayoutParams(
					my_application.screen_width,
					my_application.screen_width * 3 / 4));
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.imageview);
			imageDownload(getPlaceStaticImageUrl(), imageview);

		} else {
			convertView = getLayoutInflater().inflate(
					R.layout.layout_image_item, null);
			convertView.setLayoutParams(new LinearLayout.LayoutParams(
					my_application.screen_width,
					my_application.screen_width * 3 / 4));
			City.CityPictrue picture = place.pictures.get(position - 1);
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.imageview);
			imageDownload(picture.file_name, picture.url, imageview,
					my_application.screen_width, my_application.screen_width * 3
							/ 4);
			String url;
			if(picture.file_name.startsWith("file://")){
				File file1= new File(picture.file_name.substring("file://".length()));
				if(file1.exists()){
					url = picture.file_name;
				}else{
					url = picture.url;
				}
			}
			else{
				url = picture.url;
			}
			ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageview, my_application.screen_width,
					my_application.screen_width * 3 / 4);
			if(!PmemoryCacheKey.contains(MemoryCacheUtil.generateKey(url,targetSize))){
				PmemoryCacheKey.add(MemoryCacheUtil.generateKey(url,targetSize));

			}

		}
		return convertView;
	}
	private GestureDetector detector;
	/**
	 * Handles taps and flings on the pager region only. Events whose content-space y, scrollY plus
	 * the touch y, lies below the pager's height of three quarters of the screen width return
	 * false and are left to the scroll view.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
			// Example: on a 1080 px screen the pager ends at 810, so a tap at y 300 after
			// scrolling 600 px lands at 900 and is ignored.
			if(myScrollView.getScrollY() + e.getY()> my_application.screen_width *3 / 4){
				return false;
			}
			// The onResume flag lets one tap open a screen. Further taps are consumed without
			// action until onResume sets the flag again, so quick double taps do not start two
			// screens.
			if (!onResume) {
				return true;
			}
			onResume = false;
			Integer index = viewFlipper.getDisplayedChild();
			// Page 0, the map, opens PlacesMapActivity when the map API is available; any picture
			// page opens PlaceImagesActivity for this place.
			if (index == 0) {
				if (my_application.containsGoogleMapApi) {
					Intent intent = new Intent(getApplicationContext(),
							PlacesMapActivity.class);
					intent.putExtra("title_text", place.zh_name);
					intent.putExtra("places_id", place.id);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(getApplicationContext(),
						PlaceImagesActivity.class);
				intent.putExtra("title_text", place.zh_name);
				intent.putExtra("place_id", place.id);
				startActivity(intent);
			}
			return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A positive deltaX means the finger moved left.
			float deltaX = e1.getX() - e2.getX();

			if(myScrollView.getScrollY() + e2.getY()> my_application.screen_width *3 / 4){
				return false;
			}
			// A swipe of more than 20 px to the left goes forward. The bound check uses the
			// pictures count because the last index equals pictures.size(), so the last photo stays.
			if (deltaX > 20) {
				int childIndex = viewFlipper.getDisplayedChild();
				if((childIndex)>=place.pictures.size()){
					return false;
				}
				else{
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.push_left_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.push_left_out));
					// Index 0 uses the pin icons and the other pages use dot icons. The dot of the
					// page being left is reset before the flip, and the new page's dot is marked
					// active after it.
					pointLayout.getChildAt(childIndex)
							.setBackgroundResource(childIndex == 0 ? R.drawable.pin_icon_normal : R.drawable.dot_icon_normal);
					viewFlipper.showNext();

					childIndex = viewFlipper.getDisplayedChild();
					pointLayout.getChildAt(childIndex)
							.setBackgroundResource(childIndex == 0 ? R.drawable.pin_icon_active : R.drawable.dot_icon_active);

					return true;
				}

			} else if (deltaX < -20) {
				int childIndex = viewFlipper.getDisplayedChild();
				// Page 0, the map, is the first page, so a right swipe there returns false.
				if((childIndex)<=0){
					return false;
				}
				else{
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.push_right_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.push_right_out));
					pointLayout.getChildAt(childIndex)
							.setBackgroundResource(childIndex == 0 ? R.drawable.pin_icon_normal : R.drawable.dot_icon_normal);
					viewFlipper.showPrevious();

					childIndex = viewFlipper.getDisplayedChild();

					pointLayout.getChildAt(viewFlipper.getDisplayedChild())
							.setBackgroundResource(childIndex == 0 ? R.drawable.pin_icon_active : R.drawable.dot_icon_active);
					return true;
				}

			}
			return false;
        }
    };

	/**
	 * Feeds every touch on the flipper to the shared detector, and its return value decides
	 * whether the event counts as handled.
	 */
	private final View.OnTouchListener viewFilpperTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
		}
	};

	/**
	 * Pops the current id from placeIds and redraws the previous place, dropping the recorded
	 * memory cache entries first; with one id left, the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		try{
			if(placeIds.size() > 1){
				placeIds.remove(placeIds.size()-1);
				place_id = placeIds.get(placeIds.size()-1);
				clearBitmapinMemoryCache(PmemoryCacheKey);
				PmemoryCacheKey.clear();
				updatePlace();
			}
			else{
				finish();
			}
		}catch(Exception e){

		}
	}
	/**
	 * Whether the current place is saved as a favourite; updatePlace and onResume set it from
	 * storage, and favOnClickListener flips it.
	 */
	boolean favorited;
	/**
	 * Based on the current flag, deletes or inserts the favourite for place_id in the current city
	 * and shows a matching toast, then flips the flag and the button image.
	 */
	private View.OnClickListener favOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(favorited){
				deleteFavPlace(place_id,city.en_city_name);
				showMyToast(R.drawable.add_fav_btn_normal, R.string.delete_fav);
				}else{
				StatService.onEvent(PlaceActivity.this, "add_fav", "pass", 1);
				insertFavPlace(place_id,city.en_city_name);
				showMyToast(R.drawable.add_fav_btn_pressed, R.string.insert_fav);
			}
			favorited = !favorited;
			updateFavButton();

		}
	};
	ImageView favButton;
	/**
	 * History of shown place ids, newest last, holding at most two after a related tile is tapped.
	 * Example: from [A], tapping B gives [A, B], and tapping C gives [A, B, C], trimmed to [B, C];
	 * back then shows B with [B], and a second back finishes.
	 */
	List<String> placeIds = new ArrayList<String>();
	private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};
	boolean onResume;
	/**
	 * Switches this screen to the tapped tile's place without starting a new activity; the tile's
	 * tag holds the place id that handleImageLayout set.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			place_id = (String) v.getTag();
			placeIds.add(place_id);
			if(placeIds.size() >2){
				placeIds.remove(0);
			}
			updatePlace();
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("placeactivity", "!!!");
	}
}
