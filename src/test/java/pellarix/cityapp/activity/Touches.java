package pellarix.cityapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import pellarix.cityapp.AppHost;

/** What a user's finger does on the screens of PlaceTest and OffersTest, and what they see. */
class Touches {
	/** A finger drawn across a view, between these fractions of its width and height, through its window. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		int[] at = new int[2];
		// Events go to the root view, so the coordinates must be in window space, not relative to
		// the view.
		view.getLocationInWindow(at);
		float x0 = at[0] + view.getWidth() * fromX, x1 = at[0] + view.getWidth() * toX;
		float y0 = at[1] + view.getHeight() * fromY, y1 = at[1] + view.getHeight() * toY;
		// Every event of one gesture carries the same down time.
		long t = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Five moves 20 ms apart. Example: going from 0.8 to 0.2 on a width of 480 moves x from
		// 384 to 96, in steps of 57.6.
		for (int i = 1; i <= 5; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		// The finger lifts 20 ms after the last move, 120 ms after it went down.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		// Lets the scroll or fling work posted by the gesture run.
		AppHost.idle();
	}

	/** A horizontal swipe across a view's middle. */
	static void swipe(View view, float from, float to) {
		drag(view, from, 0.5f, to, 0.5f);
	}

	/** A finger put down and lifted at a view's middle. */
	static void tap(View view) {
		// A drag of zero length, which views take as a tap.
		drag(view, 0.5f, 0.5f, 0.5f, 0.5f);
	}

	/** The text view under root that shows this text. */
	static TextView find(View root, String text) {
		// A depth-first search that returns the first match in child order, or null if no text
		// view matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown row of a list that shows this text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				// Children are only the rows laid out, so the adapter position adds the first
				// visible position.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The shown row of a list that shows this text. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The resource a view's image or background was made from. */
	static int imageRes(ImageView view) {
		// The shadow records the resource id a drawable was made from, so it can be compared with
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static int backgroundRes(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Whether an image view shows a picture of this colour (as near as a 16-bit bitmap holds it). */
	static boolean shows(ImageView view, int colour) {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Only the centre pixel is sampled.
		int shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared. The tolerance of
		// 8 covers a 5-bit channel dropping its low 3 bits, which loses up to 7.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((shown >> shift & 0xff) - (colour >> shift & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The dots a page indicator draws, as "current/count": it is drawn, and each square cell of its
	 * padded height holds one dot, filled when it is the current one.
	 */
	static String dots(View indicator) {
		int w = indicator.getWidth(), h = indicator.getHeight();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(b));
		// Each dot's cell is as wide as the height inside the padding. Example: height 20 with no
		// padding and width 40 gives cells of 20 and a count of 2.
		int cell = h - indicator.getPaddingTop() - indicator.getPaddingBottom();
		// The indicator must be laid out with some height inside its padding, or cell is zero and
		// the division throws.
		int count = (w - indicator.getPaddingLeft() - indicator.getPaddingRight()) / cell;
		String filled = "";
		for (int i = 0; i < count; i++) {
			// Each cell's centre is sampled at mid height; any non-transparent pixel counts as a
			// filled dot.
			if (b.getPixel(indicator.getPaddingLeft() + i * cell + cell / 2, h / 2) != 0) {
				// If several dots were filled, their numbers would run together, as in "12/2".
				filled += i + 1;
			}
		}
		return filled + "/" + count;
	}
}
