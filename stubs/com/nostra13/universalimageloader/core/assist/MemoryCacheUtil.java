// Stand-in for Universal Image Loader's MemoryCacheUtil: the memory-cache key of an image, which
// the app records to free exactly the bitmaps a screen loaded.
package com.nostra13.universalimageloader.core.assist;

public final class MemoryCacheUtil {
	private MemoryCacheUtil() {
	}

	public static String generateKey(String imageUri, ImageSize targetSize) {
		return imageUri + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
	}
}
