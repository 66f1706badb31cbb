/*
 * Shows city places as pins on a Google map, with a popup bubble for the focused pin. Setting the
 * content view finds the MapView and its controller, then creates the hidden bubble. Callers build
 * a PlaceItemizedOverlay, add places with addItem and call updateMap to frame them. Focus changes
 * on the overlay move the bubble and record the focused item, which the bubble's arrow and
 * navigation buttons read. Marker sizing reads the screen density from the application object set
 * in onCreate, so markers can only be sized after onCreate.
 */
package pellarix.cityapp.map;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.gonglve.nn.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.activity.PlaceActivity;
import pellarix.cityapp.model.City;

public class BaseMapActivity extends MapActivity {
	/** 地图 */
	public MapView mMapView;
	/**
	 * Pixels from the bottom of a pin marker up to its anchor, stored by centerPinDrawable and
	 * used by showPopView to lift the bubble; it stays 0 until a pin has been sized.
	 */
	public int popviewYOffset;
	public MapController mMapController;
	public PlaceItemizedOverlay itemizedOverlay;
	/** 弹出气泡 */
	private View popView;
	/** 新聚焦的Marker */
	private PlaceOverlayItem mNewFocus;
	
	public class PlaceOverlayItem extends OverlayItem{

		/**
		 * The second argument becomes the item's title and the third its snippet, whatever the
		 * parameter names say; addItem passes the place name and then the place id.
		 */
		public PlaceOverlayItem(GeoPoint point, String snippet,
				String title) {
			super(point, snippet, title);
		}
		
	}
	
	/**
     * 状态认中心点坐标Marker
     */
    public Drawable centerLocationDrawable(Drawable marker) {
		// Scales the intrinsic size by density and centres the bounds on the point: a 20x30 marker
		// at density 1.5 gives w=30, h=45 and bounds (-15,-22,15,23).
		int w = (int) (marker.getIntrinsicWidth() * application.density);
		int h = (int) (marker.getIntrinsicHeight() * application.density);
		int xoffset = w >> 1;// w / 2
		int yoffset = h >> 1;// h / 2;
		marker.setBounds(-xoffset, -yoffset, w - xoffset, h - yoffset);
		return marker;
	}
    
    /**
     * 底座对其中心点坐标Marker
     */
    public Drawable centerPinDrawable(Drawable marker) {
		int w = (int) (marker.getIntrinsicWidth() * application.density);
		int h = (int) (marker.getIntrinsicHeight() * application.density);
		int xoffset = w >> 1;// w / 2
		// With h=44 this gives yoffset=40, so the bounds run from -40 to 4 vertically and the geo
		// point lies 4 pixels above the marker's bottom edge.
		int yoffset = h * 40 / 44;
		popviewYOffset = yoffset;
		marker.setBounds(-xoffset, -yoffset, w - xoffset, h - yoffset);
		return marker;
	}
	
	/**
     * 点击聚焦气泡箭头跳转至详情页面
     */
	private final View.OnClickListener arrowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), PlaceActivity.class);
			// The title holds the place name and the snippet the place id, as addItem built them.
			intent.putExtra("title_text", mNewFocus.getTitle());
			intent.putExtra("place_id", mNewFocus.getSnippet());
			startActivity(intent);
		}
	};
	
	/**
     * 点击导航按钮倒转到本地地图导航
     */
	private final View.OnClickListener naviClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Directions need a start point, so the button does nothing while no own-location item
			// is set; the E6 integers are divided by 1E6 to give degrees for navi.
			if(itemizedOverlay.myLocationOverlayItem!=null)
			navi(itemizedOverlay.myLocationOverlayItem.getPoint().getLatitudeE6()/1E6,
					itemizedOverlay.myLocationOverlayItem.getPoint().getLongitudeE6()/1E6,
					mNewFocus.getPoint().getLatitudeE6()/1E6,
					mNewFocus.getPoint().getLongitudeE6()/1E6);
		}
	};
	
	public class PlaceItemizedOverlay extends ItemizedOverlay<PlaceOverlayItem>{
		public List<PlaceOverlayItem> overlayItems;

		public PlaceItemizedOverlay(Drawable marker) {
			super(marker);
			overlayItems = new ArrayList<PlaceOverlayItem>();
			// Registering here lets tapping a pin drive the bubble.
			setOnFocusChangeListener(focusChangerListener);
		}
		
		private final ItemizedOverlay.OnFocusChangeListener focusChangerListener 
		= new ItemizedOverlay.OnFocusChangeListener() {
			
			@Override
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
				// A null focus hides the bubble; the item with snippet "me" leaves both the bubble
				// and mNewFocus on the previous place.
				if (newFocus == null) {
					hidePopView();
				} else
				if(!newFocus.getSnippet().equals("me")){
				showPopView(newFocus.getPoint(), newFocus.getTitle(), newFocus.getSnippet());
				mMapView.getController().animateTo(newFocus.getPoint());
				mNewFocus = (PlaceOverlayItem)newFocus;
				}
			}
		};

		/**
		 * 手动添加需要显示的Overlay
		 */
		public void addItem(City.CityPlace place) {
			// Degrees become truncated integer microdegrees: 22.817 becomes 22817000.
			GeoPoint point = new GeoPoint((int) (place.latitude * 1e6), (int) (place.longitude * 1e6));
			PlaceOverlayItem poi = new PlaceOverlayItem(point, place.zh_name, place.id);
			// Codes 1, 2, 4, 8 and 16 choose a pin name; any other code falls back to
			// "entertainment", the same as 8.
			String category = "entertainment";
			if(place.category == 1){
				category = "spot";
			}else if(place.category == 2){
				category = "food";
			}else if(place.category == 4){
				category = "shopping";
			}else if(place.category == 8){
				category = "entertainment";
			}else if(place.category == 16){
				category = "hotel";
			}
			
			// Looks up the drawable by name at runtime: category 2 gives map_food_pin.
			int resId = getResources().getIdentifier(String.format("map_%1$s_pin", category), "drawable", getPackageName());
			poi.setMarker(centerPinDrawable(getResources().getDrawable(resId)));
			// A newly added item is only drawn after update or updateMap calls populate.
			overlayItems.add(poi);
		}

		/**
		 * 清除已有覆盖模版
		 */
		public void clear() {
			overlayItems.clear();
			// Repopulates so the overlay stops drawing the removed items.
			update();
		}

		@Override
		protected PlaceOverlayItem createItem(int i) {
			// ItemizedOverlay calls size and createItem during populate to read the items.
			return overlayItems.get(i);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		/**
		 * 刷新显示Overlay后重设地图状态
		 */
		public void updateMap(){
			// The first item replaces these sentinels, so after the loop they hold the items'
			// bounding box in microdegrees.
			int minLatitude = Integer.MAX_VALUE;
			int maxLatitude = Integer.MIN_VALUE;
			int minLongitude = Integer.MAX_VALUE;
			int maxLongitude = Integer.MIN_VALUE;
			PlaceOverlayItem poi;
			for(int i=0;i<overlayItems.size();i++){
				poi = overlayItems.get(i);
				if(poi.getPoint().getLatitudeE6()>maxLatitude){
					maxLatitude = poi.getPoint().getLatitudeE6();
				}
				if(poi.getPoint().getLatitudeE6()<minLatitude){
					minLatitude = poi.getPoint().getLatitudeE6();
				}
				if(poi.getPoint().getLongitudeE6()>maxLongitude){
					maxLongitude = poi.getPoint().getLongitudeE6();
				}
				if(poi.getPoint().getLongitudeE6()<minLongitude){
					minLongitude = poi.getPoint().getLongitudeE6();
				}
			}
			update();
			// With no items there is no box to frame, and the map stays where it is.
			if(overlayItems.isEmpty()) return;
			// Pads the box by 30000 microdegrees (0.03°) on every side, so edge pins are not drawn
			// on the map border.
			minLatitude-=30000;
			maxLatitude+=30000;
			minLongitude-=30000;
			maxLongitude+=30000;
			// Takes the midpoint of the padded box: latitudes 22800000 and 22900000 pad to
			// 22770000..22930000, giving a span of 160000 and a centre of 22850000.
			GeoPoint mapViewCenterPoint = new GeoPoint((minLatitude+maxLatitude)/2,
					(minLongitude+maxLongitude)/2);
			mMapController.zoomToSpan(maxLatitude-minLatitude, maxLongitude-minLongitude);
			mMapController.animateTo(mapViewCenterPoint);
		}

		/**
		 * 更新
		 */
		public void update(){
			// Resets the remembered focus to none before the item list is rebuilt, so no earlier
			// index carries over to the new items.
			setLastFocusedIndex(-1);
			populate();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Always passes false for shadow, so no marker shadows are drawn.
			super.draw(canvas, mapView, false);
		}
		
		/**
		 * Not assigned within this class; it supplies the start point for the navigation button.
		 */
		public PlaceOverlayItem myLocationOverlayItem;
	}
	
	/**
	 * 显示气泡需要直接调用
	 */
	public void showPopView(GeoPoint gp, String title, String address) {
        // popView must already exist, which both setContentView overloads ensure through
        // getPopView.
        TextView title_text = (TextView) popView.findViewById(R.id.title_text);
        title_text.setText(title);

        MapView.LayoutParams geoLP = new MapView.LayoutParams(
        		MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
                gp, // 做标也就是用户选中的位置
                MapView.LayoutParams.BOTTOM_CENTER);
		// With BOTTOM_CENTER alignment the bubble's bottom sits on the geo point, so the negative
		// y raises it by the pin's anchor offset to sit above the marker.
		geoLP.y = -popviewYOffset; // 将气泡显示在合适的地方
        mMapView.updateViewLayout(popView, geoLP); // 更新气泡位置

        // 设置显示
		popView.setVisibility(View.VISIBLE);
    }
	
	/**
	 * 隐藏气泡
	 */
    public void hidePopView() {
		if (popView.getVisibility() == View.VISIBLE) {
        	popView.setVisibility(View.GONE);
		}
    }
    
	public View getPopView() {
		// Inflated only once and then reused; it is added to the map with no geo point and stays
		// GONE until showPopView places it.
		if (popView == null) {
			popView = getLayoutInflater().inflate(R.layout.layout_popview, null);
			
			// 将气泡放到地图中去
			popView.findViewById(R.id.popview_arrow).setOnClickListener(arrowClickListener);
			popView.findViewById(R.id.navi_button).setOnClickListener(naviClickListener);
			MapView.LayoutParams geoLP = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT,
					null,
					MapView.LayoutParams.BOTTOM_CENTER);

			mMapView.addView(popView, geoLP);
			popView.setVisibility(View.GONE);
		}
		return popView;
	}
    
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    public void navi(double slat, double slon, double dlat, double dlon) {	
		// Coordinates are put in decimal degrees with %f, so six decimal places are kept, with a
		// point in every locale.
		String uriString = String.format(Locale.US, "http://maps.google.com/maps?f=d&saddr=%1$f %2$f&daddr=%3$f %4$f", 
				slat, slon, dlat, dlon);
	    Uri uri = Uri.parse(uriString);	
	    // The URL opens in whatever app handles ACTION_VIEW for it.
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);			    
	    startActivity(intent);  
	}
    
    @Override
	public void setContentView(int layoutResID) {
		// Both overloads repeat the same setup, so either layout must contain the id mapview;
		// getPopView comes after mMapView is set because it adds the bubble to the map.
		super.setContentView(layoutResID);
// 初始化图层
        mMapView = (MapView) findViewById(R.id.mapview);
        mMapController = mMapView.getController();
        mMapView.setEnabled(true);
        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.getOverlays().clear();
        getPopView();
	}
    
    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
// 初始化图层
        mMapView = (MapView) view.findViewById(R.id.mapview);
        mMapController = mMapView.getController();
        mMapView.setEnabled(true);
        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.getOverlays().clear();
        getPopView();
	}

    
    /** 应用程序对象 */
	private MyApplication application;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any marker sizing, since both Drawable helpers read the density from
        // this field.
        application = (MyApplication)getApplication();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Baidu statistics calls are paired in onResume and onPause around the time the screen is
        // shown.
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
