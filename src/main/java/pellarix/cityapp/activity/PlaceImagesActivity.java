/*
 * Shows one place's pictures in the inherited image flow. The place id from the intent selects a
 * place in city, and that place's picture URLs and file names fill the two parallel lists before
 * init() is called.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;

import com.gonglve.nn.R;

import pellarix.cityapp.ImageFlowActivity;
import pellarix.cityapp.model.City;

public class PlaceImagesActivity extends ImageFlowActivity {
    public static final String KEY_PLACE_ID = "place_id";

    private String place_id;
    private City.CityPlace place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        title_left_res_id = R.drawable.back_btn_bg;
        super.onCreate(savedInstanceState);

        place_id = getIntent().getStringExtra(KEY_PLACE_ID);
        place = city.getPlace(place_id);

        for (int i = 0 ; i < place.pictures.size() ; i++) {
            mImageUrls.add(place.pictures.get(i).url);
            mImageNames.add(place.pictures.get(i).file_name);
        }

        init();
    }
}
