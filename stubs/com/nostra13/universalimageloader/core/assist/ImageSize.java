// Stand-in for Universal Image Loader's ImageSize (the patched library the app was built with):
// the width and height an image is decoded at.
package com.nostra13.universalimageloader.core.assist;

public class ImageSize {
	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
