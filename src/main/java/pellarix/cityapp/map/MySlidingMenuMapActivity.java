/*
 * Builds the left sliding menu for a map screen and answers taps on it. setContentView places the
 * menu behind the content, fills it and wires the title's left button to open or close it. The
 * menu rows come from one of four string arrays, chosen by whether the application has the map API
 * and whether the city has guru entries. Each entry is split at ':' into text and tag, once for
 * display in MenuHolder.handle and once for dispatch to handleMenuItemTag. When the city has an ad
 * with a non-empty content URL, an ad footer is added: tapping it opens WebActivity, and closing
 * it hides it and marks it not shown in the database.
 */
package pellarix.cityapp.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gonglve.nn.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingMapActivity;

import pellarix.cityapp.activity.TopicsActivity;
import pellarix.cityapp.activity.WebActivity;
import pellarix.cityapp.model.CityOffers;

public abstract class MySlidingMenuMapActivity extends SlidingMapActivity {
	private SlidingMenu mSlidingMenu;
	private LinearLayout menu;
	private MenuAdapter menuAdapter;
	private String[] menu_item_array;
	private View footview;

	/**
	 * Sets up the menu from getSlidingMenu(): it sits on the left, is dragged open only from the
	 * screen margin, takes its offset and shadow from resources, and fades by 0.35. It then
	 * inflates the menu layout, fills it and hands it over.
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

		// The menu must be inflated before initMenu, which looks up title_text and listview inside
		// it.
		menu = (LinearLayout) getLayoutInflater().inflate(
				R.layout.slidingmenu_menu, null);
		initMenu();
		mSlidingMenu.setMenu(menu);

	}

	@Override
	public void onBackPressed() {
		// A null myTag fails the check and takes the else branch, like any tag other than
		// "feature".
		if (myTag != null && myTag.equals("feature")) {
			showExitDialog();
		} else {
			finish();
			// The current screen finishes before TopicsActivity opens with a fixed title_text
			// extra.
			Intent i = new Intent(getApplicationContext(), TopicsActivity.class);
			i.putExtra("title_text", "全部城市");
			startActivity(i);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

		
	/**
	 * The order matters: the menu is prepared first, and super.setContentView must run before
	 * initTitleLayout and the lookup of title_left_button, because that button lives in the
	 * content layout.
	 */
	@Override
	public void setContentView(int id) {
		setBehindContentView(R.layout.slidingmenu_menu);
		initSlidingMenu();
		super.setContentView(id);
		initTitleLayout();
		findViewById(R.id.title_left_button).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						mSlidingMenu.toggle();
					}
				});

	}

	private void initMenu() {
		TextView menu_title_text = (TextView) menu.findViewById(R.id.title_text);

		menu_title_text.setVisibility(View.VISIBLE);
		// The menu title is the formatted string resource filled with the city's zh_city_name.
		menu_title_text.setText(String.format(getString(R.string.menu_title_format), city.zh_city_name));
		
		// The four branches cover every combination of the two conditions. For example, the map
		// API present with zero guru entries selects menu_map_noguru_item_array.
		if(my_application.containsGoogleMapApi&&my_application.city.city_guru.size()>0){
			 menu_item_array = getResources().getStringArray(R.array.menu_map_item_array);
		}else if(!my_application.containsGoogleMapApi&&my_application.city.city_guru.size()>0){
			menu_item_array = getResources().getStringArray(R.array.menu_item_array);
		}else if(my_application.containsGoogleMapApi&&my_application.city.city_guru.size()==0){
			menu_item_array = getResources().getStringArray(R.array.menu_map_noguru_item_array);
		}else if(!my_application.containsGoogleMapApi&&my_application.city.city_guru.size()==0){
			menu_item_array = getResources().getStringArray(R.array.menu_noguru_item_array);
		}

		ListView listview = (ListView) menu.findViewById(R.id.listview);
		
		// The footer is added only for a non-null ad with a non-empty content_url. initAds leaves
		// cityads null when no ad is marked shown.
		if(city.cityads.cityads != null && city.cityads.cityads.content_url.length() >0){	
			footview = getLayoutInflater().inflate(R.layout.layout_menu_ads, null);
			// The ad height is 5/12 of the screen width, so a 720 px wide screen gives a 300 px
			// tall footer.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,my_application.screen_width*5/12);
			footview.findViewById(R.id.layout_ads).setLayoutParams(params);
			// The footer is added before setAdapter below, which older platform versions require
			// for list footers.
			listview.addFooterView(footview);
			listview.setFooterDividersEnabled(false);
			
			final ImageView menu_ads_pic = (ImageView) footview.findViewById(R.id.layout_menu_pic);
			final ImageView menu_ads_close = (ImageView) footview.findViewById(R.id.layout_menu_close);
			
			
			imageDownload(city.cityads.cityads.cover_url, menu_ads_pic);
			menu_ads_pic.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							WebActivity.class);
					i.putExtra("title_text", city.cityads.cityads.content);
					i.putExtra("url", city.cityads.cityads.content_url);
					startActivity(i);
				}
				
			});
			
			menu_ads_close.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The ad is marked isshow "false" in the database, so initAds skips it next
					// time. Here the views are only hidden, and the footer row stays in the list.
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
	 * Serves one row per menu_item_array entry, and the row id is the position. getItem returns
	 * null past the end of the array, which is where the footer position falls.
	 */
	public class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menu_item_array.length;
		}

		@Override
		public String getItem(int position) {
			return position < menu_item_array.length ? menu_item_array[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row reuses the MenuHolder stored in its tag. Inflating and tagging happen
		 * only when there is no view to reuse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MenuHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_menu_item,
						null);
				holder = new MenuHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MenuHolder) convertView.getTag();
			}

			String menuItem = getItem(position);
			holder.handle(convertView, menuItem);
			return convertView;
		}

	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Filters out the footer, whose position equals getCount(). With six entries, a tap at
			// position 6 is ignored.
			if (position < menuAdapter.getCount()) {
				String menuItem = menuAdapter.getItem(position);
				// Splits the entry into text and tag the same way MenuHolder.handle does, then
				// passes both on.
				String[] sa = menuItem.split(":");
				String text = sa[0];
				String tag = sa[1];
				handleMenuItemTag(tag, text);
			}
		}
	};

	/**
	 * Caches a row's views so getView looks them up only once per inflated row.
	 */
	private class MenuHolder {

		public LinearLayout feature_tag_layuout;
		public RelativeLayout item_layuout;
		public TextView item_count_new, item_count_text, item_text;
		public ImageView item_image;

		public MenuHolder(View convertView) {

			feature_tag_layuout = (LinearLayout) convertView
					.findViewById(R.id.feature_tag_layuout);
			// Each row is 1/15 of the screen height, using integer division, so a 1280 px screen
			// gives 85 px rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, my_application.screen_height / 15);
			item_layuout = (RelativeLayout) convertView
					.findViewById(R.id.item_layuout);
			item_layuout.setLayoutParams(params);
			item_text = (TextView) convertView.findViewById(R.id.item_text);
			item_count_text = (TextView) convertView
					.findViewById(R.id.item_count_text);
			item_count_new = (TextView) convertView
					.findViewById(R.id.item_count_new);
			item_image = (ImageView) convertView.findViewById(R.id.item_image);
		}

		// Menu items are "text:tag"; the tag "null" marks a section header,
		// other tags also name the item's drawable.
		public void handle(View convertView, String menuItem) {
			String[] sa = menuItem.split(":");
			String text = sa[0];
			String tag = sa[1];
			if (tag.equals("null")) {
				feature_tag_layuout.setVisibility(View.VISIBLE);
				item_layuout.setVisibility(View.GONE);
			} else if (tag.contains("feature")) {
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);

				item_text.setText(text);

				// getIdentifier resolves the tag as a drawable name in this package and returns 0
				// when no such drawable exists.
				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// The badge shows city.getcountNew() only when it is positive. INVISIBLE keeps its
				// space so the layout stays aligned. The total count shown is the size of
				// city_topics.
				int newCount = city.getcountNew();
				if (newCount > 0) {
					item_count_new.setText(String.valueOf(city.getcountNew()));
					// Views are recycled, so a count hidden for an earlier row is shown again.
					item_count_new.setVisibility(View.VISIBLE);
				} else {
					item_count_new.setVisibility(View.INVISIBLE);
				}
				item_count_text.setText(String.valueOf(city.city_topics.size()));
				item_count_text.setVisibility(View.VISIBLE);
			} else if (tag.contains("surprise")) {

				CityOffers cityoffer = city.cityoffer;
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);

				item_text.setText(text);

				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// The badge uses cityoffer.getOffers(1) and the total uses getOffers(0), with the
				// same positive-only rule as the feature row.
				int newCount = cityoffer.getOffers(1);
				if (newCount > 0) {
					item_count_new.setText(String.valueOf(cityoffer
							.getOffers(1)));
					item_count_new.setVisibility(View.VISIBLE);
				} else {
					item_count_new.setVisibility(View.INVISIBLE);
				}
				item_count_text.setText(String.valueOf(cityoffer.getOffers(0)));
				item_count_text.setVisibility(View.VISIBLE);
			} else {
				feature_tag_layuout.setVisibility(View.GONE);
				item_layuout.setVisibility(View.VISIBLE);
				item_text.setText(text);
				int resId = getResources().getIdentifier(tag, "drawable",
						getPackageName());
				item_image.setImageResource(resId);
				// Plain items hide both counts with GONE. This resets rows that were recycled from
				// feature or surprise rows.
				item_count_new.setVisibility(View.GONE);
				item_count_text.setVisibility(View.GONE);
			}

			// Rows whose tag contains myTag get the pressed background. Every other row is set
			// back to normal, so a recycled highlighted view does not keep its highlight.
			if (tag.contains(myTag)) {
				item_layuout.setBackgroundResource(R.drawable.menu_item_bg_pressed);
			} else {
				item_layuout.setBackgroundResource(R.drawable.menu_item_bg_normal);
			}
		}

	}
}
