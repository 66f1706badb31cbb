/*
 * Shows the current city's saved favourite places as a list, with each row giving the name, short
 * description, first picture and distance from the last known location. onResume reloads the
 * favourites through getFavitedPlace into favPlaceList, which FavAdapter reads directly. A tap
 * opens PlaceActivity for that place. A long press records the row in selectedPosition and opens a
 * menu for deleting the place or moving it up or down. The title's right button, shown only when
 * the map API is present and there are favourites, opens all of them together in
 * PlacesMapActivity.
 */
package pellarix.cityapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import pellarix.cityapp.MySlidingMenuActivity;
import pellarix.cityapp.model.City;
import pellarix.cityapp.model.City.CityPlace;

public class FavActivity extends MySlidingMenuActivity {

	/**
	 * Dialog ids, chosen by where the pressed row sits: 1 for a middle row, 2 for the last row, 3
	 * for the first row, 4 for the only row. Each one uses its own item array, so it only offers
	 * the moves that make sense there.
	 */
	private static final int DIALOG_LIST1=1;
	private static final int DIALOG_LIST2=2;
	private static final int DIALOG_LIST3=3;
	private static final int DIALOG_LIST4=4;
	private RelativeLayout fav_background;
	private ListView listview;
	private FavAdapter adapter;
	/**
	 * Set by the long-press listener before any dialog is shown, and read by every dialog callback
	 * as the index into favPlaceList.
	 */
	private int selectedPosition;
	/**
	 * Last string delivered to mLocationHandler. getDistance splits it at ':' into two numbers,
	 * and while it is empty getDistance returns null.
	 */
	public String location;
	/**
	 * Backing list for FavAdapter. onResume refills it, and the dialog callbacks remove or reorder
	 * its entries in place.
	 */
	private List<CityPlace> favPlaceList=new ArrayList<City.CityPlace>();
	private Handler mLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			location = (String) msg.obj;
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Gives the location handler to the superclass's location set-up, which is how the
		// location field gets filled.
		createLocationManager(mLocationHandler);
		mUseGps=true;
		myTag="fav";
		title_left_res_id=R.drawable.menu_btn_bg;
		title_right_res_id=R.drawable.navi_btn_bg;
        setContentView(R.layout.activity_fav);
        fav_background=(RelativeLayout) findViewById(R.id.fav_background);
        listview=(ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(listviewItemClickListener);
        listview.setOnItemLongClickListener(listviewItemLongClickListener);
        // The adapter starts with an empty list and gets its rows when onResume runs after
        // onCreate.
        adapter=new FavAdapter();
        listview.setAdapter(adapter);
	}

	private OnItemClickListener listviewItemClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position indexes favPlaceList directly, because the adapter's getCount and
			// getItem read the same list.
			CityPlace place=favPlaceList.get(position);
			Intent intent=new Intent(getApplicationContext(), PlaceActivity.class);
			intent.putExtra("title_text", place.zh_name);
			intent.putExtra("place_id", place.id);
			startActivity(intent);
		}
	};
	
	private OnItemLongClickListener listviewItemLongClickListener=new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			selectedPosition=position;
			// With four favourites, position 0 opens dialog 3, position 3 opens dialog 2, and
			// positions 1 and 2 open dialog 1. With a single favourite only dialog 4 (delete) is
			// offered.
			if (favPlaceList.size()==1) {
				showDialog(DIALOG_LIST4);
			} else if (position==0) {
				showDialog(DIALOG_LIST3);
			} else if(position==favPlaceList.size()-1){
				showDialog(DIALOG_LIST2);
			}else{
				showDialog(DIALOG_LIST1);
			}
			// The long press is consumed, so its release does not also open the place.
			return true;
		}
	};
	
	/**
	 * Dialogs created here are cached per id, so each callback reads the current selectedPosition field
	 * rather than capturing the position.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LIST1:
			dialog = new AlertDialog.Builder(this).setItems(R.array.select_dialog_items1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CityPlace place=favPlaceList.get(selectedPosition);
					if (which==0) {
						// Deleting removes the place from the list and also calls deleteFavPlace
						// for the current city. The move actions below only change the in-memory
						// order.
						favPlaceList.remove(selectedPosition);
						deleteFavPlace(place.id,city.en_city_name);
					}else if (which==1) {
						if (selectedPosition==0) {
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(place);
						}else{
							// Moving up takes the place out and reinserts it one index lower; from
							// [A,B,C,D] with B at 1, B goes back in at 0, giving [B,A,C,D].
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(selectedPosition-1,place);
						}
					}else if(which==2){
						if (selectedPosition==favPlaceList.size()-1) {
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(0,place);
						}else{
							// Moving down takes the place out and reinserts it one index higher in
							// the shortened list; from [A,B,C,D] with B at 1, removal leaves
							// [A,C,D] and B goes in at 2, giving [A,C,B,D].
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(selectedPosition+1,place);
						}
					}
					// Called after every choice so the ListView redraws from the changed list.
					adapter.notifyDataSetChanged();
				}
			}).create();
			break;
		case DIALOG_LIST2:
			dialog = new AlertDialog.Builder(this).setItems(R.array.select_dialog_items2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CityPlace place=favPlaceList.get(selectedPosition);
					if (which==0) {
						favPlaceList.remove(selectedPosition);
						deleteFavPlace(place.id,city.en_city_name);
					}else if (which==1) {
						if (selectedPosition==0) {
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(place);
						}else{
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(selectedPosition-1,place);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}).create();
			break;
		case DIALOG_LIST3:
			dialog = new AlertDialog.Builder(this).setItems(R.array.select_dialog_items3, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CityPlace place=favPlaceList.get(selectedPosition);
					if (which==0) {
						favPlaceList.remove(selectedPosition);
						deleteFavPlace(place.id,city.en_city_name);
					}else if(which==1){
						if (selectedPosition==favPlaceList.size()-1) {
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(0,place);
						}else{
							favPlaceList.remove(selectedPosition);
							favPlaceList.add(selectedPosition+1,place);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}).create();
			break;
		case DIALOG_LIST4:
			dialog = new AlertDialog.Builder(this).setItems(R.array.select_dialog_items4, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CityPlace place=favPlaceList.get(selectedPosition);
					if (which==0) {
						favPlaceList.remove(selectedPosition);
						deleteFavPlace(place.id,city.en_city_name);
					}
					adapter.notifyDataSetChanged();
				}
			}).create();
			break;
		// Ids other than the four above are handled by the superclass.
		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Uses the list position as the item id, so ids shift whenever a row is deleted or moved.
	 */
	class FavAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return favPlaceList.size();
		}

		@Override
		public Object getItem(int position) {
			return favPlaceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavHolder holder;
			// A row layout is inflated only when the ListView has no recycled view, and its holder
			// is kept in the view's tag for reuse.
			if (null==convertView) {
				convertView=getLayoutInflater().inflate(R.layout.layout_fav_item, null);
				holder=new FavHolder();
				convertView.setTag(holder);
			}else{
				holder=(FavHolder) convertView.getTag();				
			}
			CityPlace place=(CityPlace) getItem(position);
			holder.handle(position,convertView,place);
			return convertView;
		}
		
	}
	
	class FavHolder{
		/**
		 * Looks up the row's views again on every call, because the holder keeps no view
		 * references.
		 */
		public void handle(int position,View convertView,CityPlace place){
			TextView titleText= (TextView) convertView.findViewById(R.id.title_text);
			TextView distanceText= (TextView) convertView.findViewById(R.id.distance_text);
			TextView shortDescText= (TextView) convertView.findViewById(R.id.short_desc_text);
			ImageView placeImage=(ImageView) convertView.findViewById(R.id.place_image);
			titleText.setText(place.zh_name);
			shortDescText.setText(place.short_desc);
			distanceText.setText(getDistance(place));
			// The image is only requested when the place has a picture; otherwise a recycled row
			// is cleared of the image it showed before.
			if (place.pictures.size()>0) {
				imageDownload(place.pictures.get(0).file_name, place.pictures.get(0).url, placeImage, 60, 60);
			} else {
				imageDownload("", placeImage);
			}
			
		}
	}
	
	/**
	 * Returns null when no location has arrived yet. Otherwise it returns a formatted distance
	 * from that location to the place.
	 */
	private String getDistance(CityPlace place){
		String distance=null;
		if (TextUtils.isEmpty(location)) {
			return distance;
		}
		// The result is cast to int first, so metres are truncated before formatting; location
		// must hold two numbers joined by ':', or parsing throws.
		double d = (int) place.calcDiatance(
				Double.parseDouble(location.split(":")[0]),
				Double.parseDouble(location.split(":")[1])
				);
		// Because d was truncated to whole metres, 850.9 becomes "850.0 m" and 1534.7 becomes "1.5
		// km". Any distance of 999000 m or more shows as "999+ km".
		if (d < 1000) {
			distance = String.format("%.1f m", d);
		} else {
			if (d >= 1000.0 && d / 1000.0 < 999) {
				distance = String.format("%.1f km", d / 1000.0);
			} else {
				distance = "999+ km";
			}
		}
		return distance;
	}

	private OnClickListener palcesButtonClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Joins the favourite ids with ':' in list order, so places 5, 9 and 12 are passed as
			// "5:9:12".
			if (my_application.containsGoogleMapApi) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < favPlaceList.size(); i++) {
					if (i > 0) {
						sb.append(":");
					}
					sb.append(favPlaceList.get(i).id);
				}
				Intent intent=new Intent(getApplicationContext(), PlacesMapActivity.class);
				intent.putExtra("title_text", title_text);
				intent.putExtra("places_id", sb.toString());
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// This local list hides the field of the same name; the field is reached through
		// this.favPlaceList below.
		List<Object> favPlaceList=getFavitedPlace(city.en_city_name);
		ImageView palcesButton=(ImageView) findViewById(R.id.title_right_button);
		// The map button is shown only when the map API is available and at least one favourite
		// exists.
		if (my_application.containsGoogleMapApi && favPlaceList.size()>0) {
			palcesButton.setVisibility(View.VISIBLE);
			palcesButton.setOnClickListener(palcesButtonClickListener);
		}else {
			palcesButton.setVisibility(View.GONE);
		}
		
		// The field is cleared and refilled instead of replaced, because the adapter reads this
		// same list object. Each element is cast to CityPlace.
		this.favPlaceList.clear();
		for (int i = 0; i < favPlaceList.size(); i++) {
			this.favPlaceList.add((CityPlace)favPlaceList.get(i));
		}
		adapter.notifyDataSetChanged();
		// The background resource is changed only when there is at least one favourite; with none,
		// the layout keeps its own background.
		if (this.favPlaceList.size()>0) {
			fav_background.setBackgroundResource(R.color.common_bg);
		}
	}

}
