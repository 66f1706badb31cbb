// Stand-in for Universal Image Loader's DisplayImageOptions (the patched library the app was
// built with): how one picture is cached, decoded and shown.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public final class DisplayImageOptions {
	final boolean cacheInMemory;
	final boolean cacheOnDisc;
	final Bitmap.Config bitmapConfig;
	/** null: a power-of-two fraction. */
	final ImageScaleType imageScaleType;
	/** null: the bitmap is set as it is. */
	final FadeInBitmapDisplayer displayer;

	private DisplayImageOptions(Builder builder) {
		cacheInMemory = builder.cacheInMemory;
		cacheOnDisc = builder.cacheOnDisc;
		bitmapConfig = builder.bitmapConfig;
		imageScaleType = builder.imageScaleType;
		displayer = builder.displayer;
	}

	public static class Builder {
		private boolean cacheInMemory = false;
		private boolean cacheOnDisc = false;
		private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		private ImageScaleType imageScaleType = null;
		private FadeInBitmapDisplayer displayer = null;

		/** Keeps the decoded bitmap in the loader's memory cache. */
		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		/** Keeps a copy of the loaded file in the disc cache directory. */
		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
			this.bitmapConfig = bitmapConfig;
			return this;
		}

		public Builder imageScaleType(ImageScaleType imageScaleType) {
			this.imageScaleType = imageScaleType;
			return this;
		}

		public Builder displayer(FadeInBitmapDisplayer displayer) {
			this.displayer = displayer;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
