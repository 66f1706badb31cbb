// Stand-in for Google Maps v1's MapView. The map renderer and its tile service are not rebuilt:
// this view keeps a centre and a span (in micro-degrees), maps them linearly onto its own bounds,
// draws its overlays there, places children by MapView.LayoutParams and hands a tap to its
// overlays, top one first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	// Until the app moves the map it shows the whole world.
	private GeoPoint center = new GeoPoint(0, 0);
	private int latitudeSpan = 180000000;
	private int longitudeSpan = 360000000;
	private float downX, downY;

	/** Inflated from the layouts; the android:apiKey attribute is not needed by this stand-in. */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		/** Where the child is anchored; null anchors it at the view's top left corner. */
		public GeoPoint point;
		public int alignment;
		/** Pixels added to the anchor's y. */
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** No zoom buttons are drawn: the stand-in zooms only through its controller. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latitudeSpan;
	}

	public int getLongitudeSpan() {
		return longitudeSpan;
	}

	void setView(GeoPoint center, int latitudeSpan, int longitudeSpan) {
		this.center = center;
		this.latitudeSpan = latitudeSpan;
		this.longitudeSpan = longitudeSpan;
		requestLayout();
		invalidate();
	}

	/** The pixel of a point in this view: {x, y}. */
	int[] toPixels(GeoPoint p) {
		int w = getWidth();
		int h = getHeight();
		long dLon = (long) p.getLongitudeE6() - center.getLongitudeE6();
		long dLat = (long) p.getLatitudeE6() - center.getLatitudeE6();
		return new int[] { (int) (w / 2 + dLon * w / Math.max(longitudeSpan, 1)),
				(int) (h / 2 - dLat * h / Math.max(latitudeSpan, 1)) };
	}

	GeoPoint fromPixels(int x, int y) {
		int w = Math.max(getWidth(), 1);
		int h = Math.max(getHeight(), 1);
		return new GeoPoint((int) (center.getLatitudeE6() - (long) (y - h / 2) * latitudeSpan / h),
				(int) (center.getLongitudeE6() + (long) (x - w / 2) * longitudeSpan / w));
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int[] anchor = lp.point == null ? new int[] { 0, 0 } : toPixels(lp.point);
			int x = anchor[0];
			int y = anchor[1] + lp.y;
			int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			} else if (horizontal == Gravity.RIGHT) {
				x -= w;
			}
			if (vertical == Gravity.CENTER_VERTICAL) {
				y -= h / 2;
			} else if (vertical == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A touch that ends where it began is a tap, offered to the overlays from the top down. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
		}
		return true;
	}
}
