// Stand-in for the SlidingMenu library's SlidingMenu: a view holding the screen's content and the
// menu behind it. toggle() shows the menu at the left, with the content moved right so that the
// behind offset of it stays in view, and hides it again. The menu opens only through toggle():
// there is no dragging and no sliding animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private View content;
	private View menu;
	private boolean menuShowing;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The menu always sits at the left, the only mode the app asks for. */
	public void setMode(int mode) {
	}

	/** Without dragging there is no touch area to choose. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** The width of the content that stays in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** The shadow is drawn at the content's left edge while the menu shows. */
	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The menu fades only while sliding, which this stand-in does not do. */
	public void setFadeDegree(float degree) {
	}

	/**
	 * The content comes first among the children, so the activity's findViewById finds an id of
	 * the content before the same id in the menu.
	 */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view, 0);
	}

	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		menu.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		addView(view);
	}

	public void toggle() {
		menuShowing = !menuShowing;
		if (menu != null) {
			menu.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		}
		requestLayout();
		invalidate();
	}

	private int menuWidth() {
		return Math.max(getMeasuredWidth() - behindOffset, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (menu != null && menu.getVisibility() != View.GONE) {
			menu.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = menuShowing ? menuWidth() : 0;
		if (content != null) {
			content.layout(left, 0, left + (r - l), b - t);
		}
		if (menu != null && menu.getVisibility() != View.GONE) {
			menu.layout(0, 0, menuWidth(), b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadowDrawable != null) {
			int left = menuWidth();
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
