/*
 * Lists the current city's links, each with an icon, a name and a description. onCreate binds
 * MoreAdapter to the links held by a CityLinks object. A background task then calls updateLinks
 * and, back on the main thread, tells the adapter to redraw. Tapping a row does nothing.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gonglve.nn.R;

import pellarix.cityapp.CommonActivity;
import pellarix.cityapp.MySlidingMenuActivity;
import pellarix.cityapp.model.CityLinks;

public class MoreActivity extends MySlidingMenuActivity {

	private CityLinks cityLinks;
	private ListView listview;
	private MoreAdapter adapter;
	cityLinksAsyTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myTag = "more";
		this.title_left_res_id = R.drawable.menu_btn_bg;
		setContentView(R.layout.activity_more);
		this.cityLinks = new CityLinks(my_application);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(listviewItemClickListener);
		adapter = new MoreAdapter();
		listview.setAdapter(adapter);
		if (task != null) {
			task.cancel();
		}
		task = new cityLinksAsyTask();
		task.execute("");
	}

	private AdapterView.OnItemClickListener listviewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};

	class MoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the CityLinks list directly, so the count reflects whatever updateLinks has
			// loaded by the time the list asks.
			return MoreActivity.this.cityLinks.cityLinks.size();
		}

		@Override
		public CityLinks.CityLink getItem(int position) {
			return MoreActivity.this.cityLinks.cityLinks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SurpriseHolder holder = null;
			// All rows share one layout, so a recycled view keeps its holder in its tag and only
			// the contents are bound again.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_more_item, null);
				holder = new SurpriseHolder();
				convertView.setTag(holder);
			} else {
				holder = (SurpriseHolder) convertView.getTag();
			}
			CityLinks.CityLink cityLink = getItem(position);
			holder.handle(position, convertView, cityLink);
			return convertView;
		}
	}

	class SurpriseHolder {
		public void handle(int position, View convertView, CityLinks.CityLink cityLink) {
		
			TextView titleText = (TextView)convertView.findViewById(R.id.content_text);
			TextView shortDescText = (TextView) convertView.findViewById(R.id.short_desc_text);
			ImageView offerImage = (ImageView) convertView.findViewById(R.id.place_image);
			ImageView actionImage = (ImageView)convertView.findViewById(R.id.action_image);
			// The icon is fetched into the image view by imageDownload; only the icon, name and
			// description are bound.
			imageDownload(cityLink.icon,offerImage);
			titleText.setText(cityLink.name);
			shortDescText.setText(cityLink.desc);
		}
	}

	private class cityLinksAsyTask extends CommonActivity.MyAsyTask {
		@Override
		protected String doInBackground(Object... params) {
			MoreActivity.this.cityLinks.updateLinks();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread after updateLinks has finished, so the list reads the
			// refreshed links.
			adapter.notifyDataSetChanged();
		}
	}
}
