// Stand-in for Google Maps v1's ItemizedOverlay: a layer of pins. populate() takes the items from
// the subclass (createItem/size); each is drawn with its own marker or the default one, its
// marker's bounds placed at the item's point. A tap inside a pin's marker focuses that pin and
// tells the OnFocusChangeListener; a tap beside every pin drops the focus and tells it null.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	/** Index of the focused item among the populated ones, -1 for none. */
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again; call it after they change. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		if (lastFocusedIndex >= items.size()) {
			lastFocusedIndex = -1;
		}
	}

	/** Sets the focused index without telling the listener. */
	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		onFocusChangeListener = l;
	}

	/** The item at index was tapped: it takes the focus. */
	protected boolean onTap(int index) {
		if (index != lastFocusedIndex) {
			lastFocusedIndex = index;
			if (onFocusChangeListener != null) {
				onFocusChangeListener.onFocusChanged(this, items.get(index));
			}
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		int[] tap = mapView.toPixels(p);
		// Items drawn later lie on top, so they are hit first.
		for (int i = items.size() - 1; i >= 0; i--) {
			int[] at = mapView.toPixels(items.get(i).getPoint());
			if (markerOf(items.get(i)).getBounds().contains(tap[0] - at[0], tap[1] - at[1])) {
				return onTap(i);
			}
		}
		if (lastFocusedIndex != -1) {
			lastFocusedIndex = -1;
			if (onFocusChangeListener != null) {
				onFocusChangeListener.onFocusChanged(this, null);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			int[] at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at[0], at[1]);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}
