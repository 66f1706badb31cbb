// Stand-in for Universal Image Loader's ImageSizeUtils: the size a picture is decoded at for a
// view. The loader computes it the same way, so the app can predict its memory-cache keys.
package com.nostra13.universalimageloader.utils;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public final class ImageSizeUtils {
	private ImageSizeUtils() {
	}

	/**
	 * Each side is the view's fixed layout size, else its measured size, else its maximum size,
	 * else the given maximum.
	 */
	public static ImageSize defineTargetSizeForView(ImageView imageView, int maxImageWidth, int maxImageHeight) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		int width = params != null && params.width > 0 ? params.width : imageView.getWidth();
		if (width <= 0 && imageView.getMaxWidth() < Integer.MAX_VALUE) width = imageView.getMaxWidth();
		if (width <= 0) width = maxImageWidth;
		int height = params != null && params.height > 0 ? params.height : imageView.getHeight();
		if (height <= 0 && imageView.getMaxHeight() < Integer.MAX_VALUE) height = imageView.getMaxHeight();
		if (height <= 0) height = maxImageHeight;
		return new ImageSize(width, height);
	}
}
