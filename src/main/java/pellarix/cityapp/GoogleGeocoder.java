/*
 * Turns a latitude and longitude into one address line by requesting the Google Geocoding JSON
 * endpoint through the application's HTTP helpers and taking the first result's formatted_address.
 * An empty response, a status other than OK, an empty results array or unparsable JSON all give an
 * empty string. The method declares IOException for the caller.
 */
package pellarix.cityapp;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用 Google Geocoding API 将经纬度转换为地址。
 */
public class GoogleGeocoder
{
    private static final String HOME_URL = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=";
    private MyApplication mApplication;

    public GoogleGeocoder(MyApplication app)
    {
        this.mApplication = app;
    }

    public String parseAddress(double fLat, double fLng) throws IOException
    {
        String strRequestUrl = HOME_URL + "%1$f,%2$f";
        // %f gives six decimals, so 31.2 and 121.5 become "31.200000,121.500000", with a point in
        // every locale.
        strRequestUrl = String.format(Locale.US, strRequestUrl, fLat, fLng);

        HttpEntity httpEntity = mApplication.clientGet(strRequestUrl, null);
        String value = mApplication.parseHttpEntity(httpEntity);

        String strAddress = "";
        if (false == TextUtils.isEmpty(value))
        {
            try
            {
                JSONObject opJson = new JSONObject(value);

                // The service answers status "OK" on success.
                if (opJson.optString("status").equals("OK"))
                {
                    JSONArray opResults = opJson.optJSONArray("results");
                    // A missing or empty results array leaves the address empty.
                    if (opResults != null && opResults.length() > 0)
                    {
                        // Only the first entry of the results array is read.
                        strAddress = opResults.optJSONObject(0).optString("formatted_address");
                    }
                }
            }
            catch (JSONException e)
            {}
        }

        // Malformed JSON is caught above, so the caller gets the empty string in that case as
        // well.
        return strAddress;
    }
}
