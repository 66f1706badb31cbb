/*
 * A paging screen: its adapter reads two parallel lists, one page per position. onCreate only sets
 * the layout, and init() attaches the adapter and the circle indicator, so both lists have to be
 * filled before init() runs.
 */
package pellarix.cityapp;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gonglve.nn.R;

import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * Full-screen pager of pictures. The subclass fills mImageUrls (remote) and mImageNames (local
 * file first) after onCreate and then calls init().
 */
public class ImageFlowActivity extends CommonActivity {

	/**
	 * The page count comes from this list alone, so mImageNames needs at least as many entries,
	 * because getView reads both lists at the same position.
	 */
	protected List<String> mImageUrls = new ArrayList<String>();
	protected List<String> mImageNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_flow);
	}

	protected void init() {
		ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		// The pager opens on page 0.
		viewFlow.setAdapter(new ImageAdapter(), 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public String getItem(int position) {
			return mImageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled page view is reused, and only a new one is inflated, with no parent.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_image_flow_item, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
			// The local name and the remote url at the same position are passed together, and
			// every page is requested at the full screen size.
			imageDownload(mImageNames.get(position), mImageUrls.get(position), imageView,
					my_application.screen_width, my_application.screen_height);
			return convertView;
		}
	}
}
