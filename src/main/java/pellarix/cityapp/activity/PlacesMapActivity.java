/*
 * Shows places as pins on a map in one of two modes, picked from the intent. When a
 * colon-separated list of place ids is passed, only those places are pinned and the map is fitted
 * around them. Otherwise every place in city is pinned under a category title. onCreate builds
 * itemizedOverlay and adds it to the map before addOverlaysItems runs, because both fill paths
 * write into it. Location fixes arrive through locationHandler, which keeps a single my-location
 * marker in that same overlay.
 */
package pellarix.cityapp.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gonglve.nn.R;
import com.google.android.maps.GeoPoint;

import pellarix.cityapp.map.BaseMapActivity;
import pellarix.cityapp.map.CommonMapActivity;
import pellarix.cityapp.model.City;

public class PlacesMapActivity extends CommonMapActivity {
    public static final String KEY_PLACES_ID = "places_id";

    private String placesId;

    private String[] cateArray;
    private LinearLayout menuLayout;
    private TextView titleText;
    private int menuSelectedIndex;


    /**
     * Each message carries the location as "lat:lon" text in degrees; the marker is built anew at
     * each fix and moved to the end of the overlay list.
     */
    Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each fix replaces the last marker, so the marker follows my position.
            itemizedOverlay.overlayItems.remove(itemizedOverlay.myLocationOverlayItem);
            // The text is split at ':' and each part is scaled by 1000000 into the integer
            // microdegrees GeoPoint takes, so "22.8:108.3" becomes (22800000, 108300000).
            String[] latLon = ((String) msg.obj).split(":");
            itemizedOverlay.myLocationOverlayItem =
                    new PlaceOverlayItem(new GeoPoint((int) (Double.parseDouble(latLon[0]) * 1000000),
                            (int) (Double.parseDouble(latLon[1]) * 1000000)), "me", "me");

            Drawable myLocationDrawable = getResources().getDrawable(R.drawable.tcl_my_location);
            itemizedOverlay.myLocationOverlayItem
                    .setMarker(centerLocationDrawable(myLocationDrawable));

            // The new marker only goes into the overlay while enableMyLocation is set; otherwise
            // the old marker has already been removed and nothing replaces it.
            if (enableMyLocation) {
                itemizedOverlay.overlayItems.remove(getPlaceItemizedOverlay().myLocationOverlayItem);
                itemizedOverlay.overlayItems.add(getPlaceItemizedOverlay().myLocationOverlayItem);
                itemizedOverlay.updateMap();
            }
        }
    };

    /**
     * Fills the overlay for the current mode. With ids, each id is looked up through city.getPlace
     * and pinned, and a latitude and longitude bounding box grows around it. An empty or null
     * placesId takes the category path instead, which sets the title and pins by category.
     */
    public void addOverlaysItems() {
        if (!TextUtils.isEmpty(placesId)) {
            String[] sa = placesId.split(":");

            // Extremes start at the largest and smallest doubles, so the first place sets every
            // bound whatever its sign.
            double minLa = Double.MAX_VALUE;
            double maxLa = -Double.MAX_VALUE;
            double minLo = Double.MAX_VALUE;
            double maxLo = -Double.MAX_VALUE;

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

            // update() runs once, after all the items have been added.
            itemizedOverlay.update();

            // Each side is padded by 0.03 degrees. A single place, where min equals max, still
            // gets a 0.06 degree span.
            minLa = minLa - 0.03;
            maxLa = maxLa + 0.03;
            minLo = minLo - 0.03;
            maxLo = maxLo + 0.03;

            // Center and span are in microdegrees. Places at latitude 22.80 and 22.84 pad to 22.77
            // and 22.87, which gives a center latitude of 22820000 and a latitude span of about
            // 100000.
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

        // placesId picks the mode. Empty or missing gives the all-places layout with a menu
        // button; otherwise the specific-places layout with a back button is used.
        placesId = getIntent().getStringExtra(KEY_PLACES_ID);

        /* init cate array */
        cateArray = getResources().getStringArray(R.array.cate_array);

        int resId;

        if (TextUtils.isEmpty(placesId)) {
            title_left_res_id = R.drawable.menu_btn_bg;
            resId = R.layout.activity_all_places_map;
        } else {
            title_left_res_id = R.drawable.back_btn_bg;
            resId = R.layout.activity_places_map;
        }

        title_right_res_id = R.drawable.location_btn_bg;

        setContentView(resId);

        View.OnClickListener titleSelectClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togleMenu();
            }
        };

        // findViewById gives null when the chosen layout has no such view, so the click handler
        // that toggles the menu is only attached when the view exists.
        View title_text_layout = findViewById(R.id.title_text_layout);

        if (title_text_layout != null) {
            title_text_layout.setOnClickListener(titleSelectClickListener);
        }

        titleText = (TextView) findViewById(R.id.title_text);
        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);

        Drawable defaultMarker = centerPinDrawable(getResources().getDrawable(
                R.drawable.map_entertainment_pin));

        // The popup offset is set to the pin image's own height.
        popviewYOffset = defaultMarker.getIntrinsicHeight();

        itemizedOverlay = new BaseMapActivity.PlaceItemizedOverlay(defaultMarker);

        mMapView.getOverlays().add(itemizedOverlay);

        addOverlaysItems();
    }


    /**
     * Shows or hides the menu layout and refreshes the title. It changes neither the filter nor
     * the pins.
     */
    private void togleMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        } else {
            menuLayout.setVisibility(View.VISIBLE);
        }

        updateMenu();
    }

    /**
     * The title shows the text before the first ':' of the selected cate_array entry.
     */
    private void updateMenu() {
        String text = cateArray[menuSelectedIndex].split(":")[0];
        titleText.setText(text);
    }


    /**
     * Rebuilds the pins from city.all_place for menuSelectedIndex and fits the map the same way as
     * the id path. menuSelectedIndex is never assigned in this class, so here it stays 0 and every
     * place is kept.
     */
    private void updateOverlaysItems() {
        itemizedOverlay.clear();

        double minLa = 200;
        double maxLa = 0;
        double minLo = 200;
        double maxLo = 0;

        for (int i = 0; i < city.all_place.size(); i++) {
            City.CityPlace place = city.all_place.get(i);
            // Index 0 keeps every place, and index k keeps places whose category equals 1 <<
            // (k-1). The test is equality, not a bit test, so a place with category 3 matches
            // neither index 1 nor index 2.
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

        itemizedOverlay.update();

        minLa = minLa - 0.03;
        maxLa = maxLa + 0.03;
        minLo = minLo - 0.03;
        maxLo = maxLo + 0.03;

        GeoPoint geoPoint = new GeoPoint((int) ((minLa + maxLa) * 1e6 / 2), (int) ((minLo + maxLo) * 1e6 / 2));
        mMapController.zoomToSpan((int) ((maxLa - minLa) * 1e6), (int) ((maxLo - minLo) * 1e6));
        mMapController.animateTo(geoPoint);
    }
}
