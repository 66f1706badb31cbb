/*
 * Shows every place, or a colon-separated list of places from the intent, as map pins inside the
 * sliding-menu map activity, with a category menu that filters the pins. onCreate creates the
 * overlay and fills it, then builds the menu grid from cate_array. Tapping a menu cell records its
 * index and closes the menu, and closing the menu is what re-filters the pins and refits the map.
 * The title always shows the selected category name, and locationHandler keeps one my-location
 * marker in the same overlay.
 */
package pellarix.cityapp.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gonglve.nn.R;
import com.google.android.maps.GeoPoint;

import pellarix.cityapp.map.BaseMapActivity;
import pellarix.cityapp.map.MySlidingMenuMapActivity;
import pellarix.cityapp.model.City;

public class PlacesSlidMenuMapActivity extends MySlidingMenuMapActivity {
    public static final String KEY_PLACE_ID = "place_id";

    private String placeId;

    private String[] cateArray;
    private LinearLayout menuLayout;
    private RelativeLayout holeMenuLayout;
    private TextView titleText;
    private int menuSelectedIndex;


    /**
     * Turns each location message, "lat:lon" text in degrees, into a my-location marker. The
     * previous marker is removed first, so fixes don't pile up in the overlay.
     */
    Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each fix replaces the last marker, so the marker follows my position.
            itemizedOverlay.overlayItems.remove(itemizedOverlay.myLocationOverlayItem);
            String[] latLon = ((String) msg.obj).split(":");
            // Degrees are scaled by 1000000 into GeoPoint microdegrees, so "22.8:108.3" gives
            // (22800000, 108300000).
            itemizedOverlay.myLocationOverlayItem =
                    new PlaceOverlayItem(new GeoPoint((int) (Double.parseDouble(latLon[0]) * 1000000),
                            (int) (Double.parseDouble(latLon[1]) * 1000000)), "me", "me");

            Drawable myLocationDrawable = getResources().getDrawable(R.drawable.tcl_my_location);
            itemizedOverlay.myLocationOverlayItem
                    .setMarker(centerLocationDrawable(myLocationDrawable));

            // The new marker is only added while enableMyLocation is set; otherwise the removed
            // marker is not replaced.
            if (enableMyLocation) {
                itemizedOverlay.overlayItems.remove(getPlaceItemizedOverlay().myLocationOverlayItem);
                itemizedOverlay.overlayItems.add(getPlaceItemizedOverlay().myLocationOverlayItem);
                itemizedOverlay.updateMap();
            }
        }
    };

    /**
     * With a colon-separated placeId, pins each listed place and fits the map around them.
     * Otherwise it shows the category title and pins places by the selected category.
     */
    public void addOverlaysItems() {
        if (!TextUtils.isEmpty(placeId)) {
            String[] sa = placeId.split(":");

            double minLa = 200;
            double maxLa = 0;
            double minLo = 200;
            double maxLo = 0;

            for (int i = 0; i < sa.length; i++) {
                String placeId = sa[i];

                City.CityPlace place = city.getPlace(placeId);
                itemizedOverlay.addItem(place);

                if (place.latitude > maxLa) {
                    maxLa = place.latitude;
                }

                if (place.latitude < minLa) {
                    minLa = place.latitude;
                }

                if (place.longitude > maxLo) {
                    maxLo = place.longitude;
                }

                if (place.longitude < minLo) {
                    minLo = place.longitude;
                }
            }

            itemizedOverlay.update();

            // Each side is padded by 0.03 degrees, so even a single place gets a 0.06 degree box.
            minLa = minLa - 0.03;
            maxLa = maxLa + 0.03;
            minLo = minLo - 0.03;
            maxLo = maxLo + 0.03;

            // A lone place at 22.80, 108.30 gives a center of (22800000, 108300000) and spans of
            // about 60000 microdegrees.
            GeoPoint geoPoint = new GeoPoint((int) ((minLa + maxLa) * 1e6 / 2), (int) ((minLo + maxLo) * 1e6 / 2));
            mMapController.zoomToSpan((int) ((maxLa - minLa) * 1e6), (int) ((maxLo - minLo) * 1e6));

            mMapController.animateTo(geoPoint);
        } else {
            updateMenu();
            updateOverlaysItems();
        }
    }

    @Override
    public BaseMapActivity.PlaceItemizedOverlay getPlaceItemizedOverlay() {
        return itemizedOverlay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createLocationManager(locationHandler);

        myTag = "map";

        placeId = getIntent().getStringExtra(KEY_PLACE_ID);

        /* init cate array */
        cateArray = getResources().getStringArray(R.array.cate_array);

        // The layout and title buttons are the same whether or not place ids were passed.
        title_left_res_id = R.drawable.menu_btn_bg;
        title_right_res_id = R.drawable.location_btn_bg;

        int resId = R.layout.activity_all_places_map;

        setContentView(resId);

        View.OnClickListener titleSelectClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togleMenu();
            }
        };

        findViewById(R.id.title_text_layout).setOnClickListener(titleSelectClickListener);

        titleText = (TextView) findViewById(R.id.title_text);
        holeMenuLayout = (RelativeLayout) findViewById(R.id.hole_menu_layout);
        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);

        Drawable defaultMarker = centerPinDrawable(getResources().getDrawable(
                R.drawable.map_entertainment_pin));

        popviewYOffset = defaultMarker.getIntrinsicHeight();

        itemizedOverlay = new BaseMapActivity.PlaceItemizedOverlay(defaultMarker);

        mMapView.getOverlays().add(itemizedOverlay);

        // Pins are placed before the menu is built. updateMenu then sets the title, including on
        // the id path, which skipped it.
        addOverlaysItems();

        initMenu();
        updateMenu();
    }

    /**
     * Lays cate_array out two per row, so row i takes entries 2i and 2i+1. Six entries give three
     * rows, and with an odd count the last entry gets no cell. Each entry is split at ':': field 0
     * is the cell text, and field 1 picks the drawable named filter_<field>_icon by name. Each
     * cell's tag holds its cate_array index.
     */
    private void initMenu() {

        for (int i = 0; i < cateArray.length / 2; i++) {
            LinearLayout lineChild = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.layout_menu_line_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineChild.setLayoutParams(params);

            /** ************** layout 0 ************** */
            String[] sa0 = cateArray[i * 2].split(":");

            View layout0 = lineChild.findViewById(R.id.layout0);

            TextView text0 = (TextView) layout0.findViewById(R.id.name);
            ImageView icon0 = (ImageView) layout0.findViewById(R.id.icon);

            text0.setText(sa0[0]);
            int resId0 = getResources().getIdentifier(String.format("filter_%s_icon", sa0[1]),
                    "drawable", getPackageName());
            icon0.setImageResource(resId0);

            layout0.setOnClickListener(menuItemClickListener);
            layout0.setTag(i * 2);


            /** ************** layout 1 ************** */
            String[] sa1 = cateArray[i * 2 + 1].split(":");

            View layout1 = lineChild.findViewById(R.id.layout1);

            TextView text1 = (TextView) layout1.findViewById(R.id.name);
            ImageView icon1 = (ImageView) layout1.findViewById(R.id.icon);

            text1.setText(sa1[0]);
            int resId1 = getResources().getIdentifier(String.format("filter_%s_icon", sa1[1]),
                    "drawable", getPackageName());
            icon1.setImageResource(resId1);

            layout1.setOnClickListener(menuItemClickListener);
            layout1.setTag(i * 2 + 1);

            menuLayout.addView(lineChild);
        }
    }

    /**
     * The tag set in initMenu becomes the selection, and togleMenu then closes the open menu,
     * which applies the filter.
     */
    private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            menuSelectedIndex = (Integer) v.getTag();
            togleMenu();
        }
    };

    /**
     * Closing an open menu re-filters the pins before hiding it; opening the menu changes no pins.
     * In both cases the title is refreshed to the current selection.
     */
    private void togleMenu() {
        if (holeMenuLayout.getVisibility() == View.VISIBLE) {
            updateOverlaysItems();

            holeMenuLayout.setVisibility(View.GONE);
        } else {
            holeMenuLayout.setVisibility(View.VISIBLE);
        }

        updateMenu();
    }

    private void updateMenu() {
        String text = cateArray[menuSelectedIndex].split(":")[0];
        titleText.setText(text);
    }


    /**
     * Rebuilds the pins from city.all_place for the selected index and fits the map to them. Index
     * 0 keeps all places, and index k keeps places whose category equals exactly 1 << (k-1). So
     * index 2 keeps category 2 and index 4 keeps category 8, while a category of 3 matches no
     * single index.
     */
    private void updateOverlaysItems() {
        itemizedOverlay.clear();

        // The extreme-double seeds let the first matching place set every bound.
        double minLa = Double.MAX_VALUE;
        double maxLa = -Double.MAX_VALUE;
        double minLo = Double.MAX_VALUE;
        double maxLo = -Double.MAX_VALUE;

        for (int i = 0; i < city.all_place.size(); i++) {
            City.CityPlace place = city.all_place.get(i);

            if (menuSelectedIndex == 0 || place.category == 1 << (menuSelectedIndex - 1)) {

                if (place.latitude > maxLa) {
                    maxLa = place.latitude;
                }

                if (place.latitude < minLa) {
                    minLa = place.latitude;
                }

                if (place.longitude > maxLo) {
                    maxLo = place.longitude;
                }

                if (place.longitude < minLo) {
                    minLo = place.longitude;
                }

                itemizedOverlay.addItem(place);
            }
        }

        // update() runs once, after the loop.
        itemizedOverlay.update();

        // The same 0.03 degree padding is applied on each side before the center and span are
        // derived.
        minLa = minLa - 0.03;
        maxLa = maxLa + 0.03;
        minLo = minLo - 0.03;
        maxLo = maxLo + 0.03;

        GeoPoint geoPoint = new GeoPoint((int) ((minLa + maxLa) * 1e6 / 2), (int) ((minLo + maxLo) * 1e6 / 2));
        mMapController.zoomToSpan((int) ((maxLa - minLa) * 1e6), (int) ((maxLo - minLo) * 1e6));
        mMapController.animateTo(geoPoint);
    }
}
