// Stand-in for the ViewFlow library's CircleFlowIndicator: a row of dots, one per page of the
// ViewFlow it is given to, the current page's dot filled and the others drawn as rings.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int count;
	private int current;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Radius and colours are fixed here; the library's CircleFlowIndicator reads them from the
		// layout's XML attributes.
		radius = 4 * getResources().getDisplayMetrics().density;
		activePaint.setColor(Color.GRAY);
		activePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(Color.GRAY);
		inactivePaint.setStyle(Paint.Style.STROKE);
	}

	/** Called by the ViewFlow when its page or its number of pages changes. */
	void setPages(int count, int current) {
		if (count != this.count) {
			this.count = count;
			requestLayout();
		}
		this.current = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes a cell of four radii.
		int width = (int) (count * 4 * radius) + getPaddingLeft() + getPaddingRight();
		int height = (int) (4 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The dots are centred in the view.
		float left = (getWidth() - count * 4 * radius) / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + (4 * i + 2) * radius, cy, radius,
					i == current ? activePaint : inactivePaint);
		}
	}
}
