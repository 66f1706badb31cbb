// Stand-in for the ViewFlow library's ViewFlow: a pager that shows one view of its adapter at a
// time. A horizontal swipe (a drag of a third of its width, or a fling) to the left shows the next
// page and one to the right the previous one; each switch is told to the ViewSwitchListener and to
// the flow indicator. Vertical drags stay with the page, e.g. a ListView. Pages switch at once,
// without a sliding animation; the page view is handed back to the adapter as convertView.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int current;
	private View currentView;
	private ViewSwitchListener viewSwitchListener;
	private CircleFlowIndicator indicator;
	private float downX, downY;
	private long downTime;
	private boolean dragging;
	private final int touchSlop;
	private final int minFlingVelocity;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showPage(Math.max(Math.min(current, adapter.getCount() - 1), 0));
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataSetObserver);
		removeAllViews();
		currentView = null;
		showPage(Math.max(Math.min(initialPosition, adapter.getCount() - 1), 0));
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		viewSwitchListener = l;
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setPages(adapter == null ? 0 : adapter.getCount(), current);
	}

	private void showPage(int position) {
		current = position;
		if (adapter.getCount() == 0) {
			removeAllViews();
			currentView = null;
		} else {
			View view = adapter.getView(position, currentView, this);
			if (view != currentView) {
				removeAllViews();
				addView(view);
				currentView = view;
			}
		}
		if (indicator != null) {
			indicator.setPages(adapter.getCount(), current);
		}
	}

	private void switchTo(int position) {
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		showPage(position);
		if (viewSwitchListener != null) {
			viewSwitchListener.onSwitched(currentView, current);
		}
	}

	/** Takes the touch from the page once it moves sideways more than up or down. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downTime = ev.getEventTime();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downTime = ev.getEventTime();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			long time = Math.max(ev.getEventTime() - downTime, 1);
			boolean fling = Math.abs(dx) * 1000 / time > minFlingVelocity;
			if (adapter != null && Math.abs(dx) > touchSlop
					&& (fling || Math.abs(dx) > getWidth() / 3)) {
				// The listener is told at once here; the library's ViewFlow tells it only after
				// its scroll to the page ends.
				switchTo(dx < 0 ? current + 1 : current - 1);
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}
}
