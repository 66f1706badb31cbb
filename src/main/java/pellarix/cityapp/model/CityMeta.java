/*
 * Fetches the "info" endpoint and passes the raw text, when non-empty, to
 * application.city.updateCityMeta.
 */
package pellarix.cityapp.model;

import android.text.TextUtils;

import pellarix.cityapp.MyApplication;

public class CityMeta extends CityModel{

	private static final String METHOD="info";
	public CityMeta(MyApplication application) {
		super(application, METHOD);
	}
	
	public void updateInfo(){
		String info=request();
		if (!TextUtils.isEmpty(info)) {
			application.city.updateCityMeta(info);
		}
	}

}
