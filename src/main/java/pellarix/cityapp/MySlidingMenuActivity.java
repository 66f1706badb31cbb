/*
 * Base activity that adds a left sliding menu and a title bar to any subclass layout.
 * setContentView installs the menu first, then the subclass layout and title, and wires the
 * title's left button to toggle the menu or finish. initMenu picks one of four "text:tag" string
 * arrays based on map support and whether the city has gurus, adds an optional ad footer and binds
 * MenuAdapter. MenuHolder renders each row from its tag, and the item click listener passes the
 * tag to handleMenuItemTag. initMenu can be called again to rebuild the menu.
 */
package pellarix.cityapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.CityOffers;

public class MySlidingMenuActivity extends SlidingActivity {
	private String[] menu_item_array;
	private LinearLayout menu;
	public MenuAdapter menuAdapter;
	private SlidingMenu mSlidingMenu;
	private View footview;

	/**
	 * Configures the left menu and builds its content; menu must be inflated before initMenu,
	 * which reads views from it.
	 */
	public void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		menu = (LinearLayout) getLayoutInflater().inflate(
				R.layout.slidingmenu_menu, null);
		initMenu();
		// This replaces the behind view that setContentView set just before with the populated
		// menu.
		mSlidingMenu.setMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// On the feature screen Back asks before exiting. Any other screen closes itself and opens
		// the all-cities topics screen.
		if (myTag != null && myTag.equals("feature")) {
			showExitDialog();
		} else {
			finish();
			Intent i = new Intent(getApplicationContext(), TopicsActivity.class);
			i.putExtra("title_text", "全部城市");
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int id) {
		// Order matters: the menu is set up before the subclass layout, and the title bar is
		// initialised only after that layout exists.
		setBehindContentView(R.layout.slidingmenu_menu);
		initSlidingMenu();
		super.setContentView(id);
		initTitleLayout();
		findViewById(R.id.title_left_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The drawable set on the left title button decides whether it toggles the
						// menu or finishes.
						if (title_left_res_id == R.drawable.menu_btn_bg) {
							mSlidingMenu.toggle();
						} else if (title_left_res_id == R.drawable.back_btn_bg) {
							finish();
						}
					}
				});
	}

	public void initMenu() {

		TextView menu_title_text = (TextView) menu.findViewById(R.id.title_text);
		menu_title_text.setVisibility(View.VISIBLE);
		menu_title_text.setText(String.format(getString(R.string.menu_title_format), city.zh_city_name));

		// The four branches cover every combination of map support and an empty or non-empty guru
		// list, so exactly one array is chosen.
		if (my_application.containsGoogleMapApi
				&& my_application.city.city_guru.size() > 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_map_item_array);
		} else if (!my_application.containsGoogleMapApi
				&& my_application.city.city_guru.size() > 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_item_array);
		} else if (my_application.containsGoogleMapApi
				&& my_application.city.city_guru.size() == 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_map_noguru_item_array);
		} else if (!my_application.containsGoogleMapApi
				&& my_application.city.city_guru.size() == 0) {
			menu_item_array = getResources().getStringArray(
					R.array.menu_noguru_item_array);
		}

		ListView listview = ((ListView) menu.findViewById(R.id.listview));
		// initMenu runs again after a sync (TopicsActivity); the ad footer of the last run goes first.
		if (footview != null) {
			listview.removeFooterView(footview);
		}

		// The ad footer is added only when the city has an ad with a non-empty content URL.
		if (city.cityads.cityads!=null&& city.cityads.cityads.content_url.length() > 0) {
			footview = getLayoutInflater().inflate(R.layout.layout_menu_ads,null);
			// The footer is five twelfths of the screen width tall, e.g. 450 pixels on a
			// 1080-pixel-wide screen.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, my_application.screen_width * 5 / 12);
			footview.findViewById(R.id.layout_ads).setLayoutParams(params);
			listview.addFooterView(footview);
			listview.setFooterDividersEnabled(false);
			final ImageView menu_ads_pic = (ImageView) footview
					.findViewById(R.id.layout_menu_pic);
			final ImageView menu_ads_close = (ImageView) footview
					.findViewById(R.id.layout_menu_close);

			imageDownload(city.cityads.cityads.cover_url, menu_ads_pic, my_application.screen_width, my_application.screen_width * 5/ 12);
			menu_ads_pic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),WebActivity.class);
					i.putExtra("title_text",city.cityads.cityads.content);
					i.putExtra("url", city.cityads.cityads.content_url);
					startActivity(i);
				}
			});
			menu_ads_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the ad records its id through cityads.update and hides the footer
					// images; the footer view itself stays in the list.
					city.cityads.update(city.cityads.cityads.id);
					menu_ads_close.setVisibility(View.GONE);
					menu_ads_pic.setVisibility(View.GONE);
				}
			});

		}

		menuAdapter = new MenuAdapter();
		listview.setAdapter(menuAdapter);
		listview.setOnItemClickListener(itemClickListener);
	}

	/**
	 * One row per entry of menu_item_array; entries have the form "text:tag".
	 */
	public class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menu_item_array.length;
		}

		@Override
		public String getItem(int position) {
			// Positions past the array, such as the footer, give null.
			return position < menu_item_array.length ? menu_item_array[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * menu item value: text:tag (the tag also names the item's drawable)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuHolder menuHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_menu_item, null);
				menuHolder = new MenuHolder(convertView);
				convertView.setTag(menuHolder);
			} else {
				menuHolder = (MenuHolder) convertView.getTag();
			}
			String menuItem = getItem(position);
			menuHolder.handle(convertView, menuItem);
			return convertView;
		}
	}

	/**
	 * Holds one row's views so recycled rows skip the id lookups.
	 */
	private class MenuHolder {
		public RelativeLayout item_layuout;
		public LinearLayout feature_tag_layuout;
		public TextView item_text;
		public TextView item_count_text;
		public TextView item_count_new;
		public ImageView item_image;

		public MenuHolder(View convertView) {
			feature_tag_layuout = (LinearLayout) convertView
					.findViewById(R.id.feature_tag_layuout);

			// Each row is a fifteenth of the screen height, e.g. 128 pixels on a 1920-pixel-tall
			// screen.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, my_application.screen_height / 15);
			item_layuout = (RelativeLayout) convertView
					.findViewById(R.id.item_layuout);
			item_layuout.setLayoutParams(layoutParams);

			item_text = (TextView) convertView.findViewById(R.id.item_text);
			item_count_text = (TextView) convertView
					.findViewById(R.id.item_count_text);
			item_count_new = (TextView) convertView
					.findViewById(R.id.item_count_new);
			item_image = (ImageView) convertView.findViewById(R.id.item_image);
		}

		/**
		 * Renders a row by its tag. The tag "null" marks a section header. Tags containing
		 * "feature" show the new-item count and the topic total. Tags containing "surprise" show
		 * offer counts. All other rows hide both counts.
		 */
		public void handle(View convertView, String menuItem) {
			String text = menuItem.split(":")[0];
			String tag = menuItem.split(":")[1];
			if (tag.equals("null")) {
				feature_tag_layuout.setVisibility(View.VISIBLE);
				item_layuout.setVisibility(View.GONE);
			} else if (tag.contains("feature")) {
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				// The icon is the drawable whose name equals the tag; getIdentifier returns 0 when
				// no drawable has that name.
				int resid = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resid);

				if(city.getcountNew()>0){
					item_count_new.setText(String.valueOf(city.getcountNew()));
					// Views are recycled, so a count hidden for an earlier row is shown again.
					item_count_new.setVisibility(View.VISIBLE);
				}else{
					item_count_new.setVisibility(View.INVISIBLE);
				}
				List<City.CityTopic> citytopic = new ArrayList<City.CityTopic>();
				citytopic.addAll(city.city_topics);
				item_count_text.setText(String.valueOf(citytopic.size()));
				item_count_text.setVisibility(View.VISIBLE);
			} else if (tag.contains("surprise")) {
				CityOffers cityoffer = city.cityoffer;
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				int resid = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resid);
				// getOffers(1) feeds the new-item badge and getOffers(0) the total count.
				if(cityoffer.getOffers(1)>0){
					item_count_new.setText(String.valueOf(cityoffer.getOffers(1)));
					item_count_new.setVisibility(View.VISIBLE);
				}else{
					item_count_new.setVisibility(View.INVISIBLE);
				}
				item_count_text.setText(String.valueOf(cityoffer.getOffers(0)));
				item_count_text.setVisibility(View.VISIBLE);
			} else {
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				int resid = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resid);
				item_count_new.setVisibility(View.GONE);
				item_count_text.setVisibility(View.GONE);
			}

			// The row whose tag contains the current screen's myTag is drawn as pressed to mark
			// where the user is.
			if (tag.contains(myTag)) {
				item_layuout
						.setBackgroundResource(R.drawable.menu_item_bg_pressed);
			} else {
				item_layuout
						.setBackgroundResource(R.drawable.menu_item_bg_normal);
			}
		}

	}

	private final OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> p, View item, int position,
				long id) {
			// A tap on the ad footer has a position equal to getCount, so it is skipped here.
			if (position < menuAdapter.getCount()) {
				String[] s = menuAdapter.getItem(position).split(":");
				String text = s[0];
				String tag = s[1];
				// When handleMenuItemTag returns false, the menu is toggled closed.
				if (!handleMenuItemTag(tag, text)) {
					toggle();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The page start and the page end in onPause use the same page name, so the stats service
		// can pair them.
		StatService.onPageStart(this, "菜单页");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "菜单页");
	}
}
