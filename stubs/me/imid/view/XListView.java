// Stand-in for the XListView pull-to-refresh list (the form the app was built with: refresh only,
// no load-more footer). Its header, at list position 0, grows while the list is pulled down at its
// top and shows whether releasing will refresh; released past the header's full height it stays
// open showing that it refreshes and calls the listener's onRefresh(), until stopRefresh() closes
// it. The header also shows the time given to setRefreshTime. The header is built in code.
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();
	}

	private static final String HINT_PULL = "下拉刷新";
	private static final String HINT_RELEASE = "松开刷新数据";
	private static final String HINT_REFRESHING = "正在刷新...";
	private static final String TIME_LABEL = "上次更新：";
	// The header grows by the pulled distance divided by this.
	private static final float PULL_RATIO = 1.8f;

	private final LinearLayout headerContainer;
	private final TextView hintText;
	private final TextView timeText;
	/** The header's full height: pulled further than this, a release refreshes. */
	private final int headerHeight;
	private IXListViewListener listener;
	private float lastY = -1;
	private boolean pulled;
	private boolean refreshing;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		hintText = new TextView(context);
		hintText.setText(HINT_PULL);
		timeText = new TextView(context);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		content.addView(hintText);
		content.addView(timeText);

		// The container shows the bottom of the content, as much as its height allows.
		headerContainer = new LinearLayout(context);
		headerContainer.setGravity(Gravity.BOTTOM);
		headerContainer.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		LinearLayout header = new LinearLayout(context);
		header.addView(headerContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setRefreshTime(String time) {
		timeText.setText(time == null ? "" : TIME_LABEL + time);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			hintText.setText(HINT_PULL);
			// Closes at once here; the library's XListView scrolls the header shut over a short
			// animation.
			setHeaderVisibleHeight(0);
		}
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		headerContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && !refreshing
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				pulled = true;
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / PULL_RATIO));
				hintText.setText(getHeaderVisibleHeight() > headerHeight ? HINT_RELEASE : HINT_PULL);
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pulled) {
				pulled = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& getHeaderVisibleHeight() > headerHeight) {
					refreshing = true;
					hintText.setText(HINT_REFRESHING);
					// Jumps to full height here, where the library's XListView scrolls the header
					// to it.
					setHeaderVisibleHeight(headerHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderVisibleHeight(0);
				}
				// The list saw no move, so it would take the release for a tap on a row.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
