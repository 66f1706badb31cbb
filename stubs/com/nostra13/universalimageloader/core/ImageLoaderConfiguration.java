// Stand-in for Universal Image Loader's ImageLoaderConfiguration (the patched library the app was
// built with): where the loader keeps its files and how much memory its bitmaps may take.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public final class ImageLoaderConfiguration {
	final Context context;
	final File discCacheDir;
	/** Bytes the cached bitmaps may take together: 1/8 of the heap. */
	final int memoryCacheSize;
	final int maxImageWidth;
	final int maxImageHeight;

	private ImageLoaderConfiguration(Builder builder) {
		context = builder.context;
		discCacheDir = builder.discCacheDir;
		memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		maxImageWidth = dm.widthPixels;
		maxImageHeight = dm.heightPixels;
	}

	public static class Builder {
		private final Context context;
		private File discCacheDir;

		/** Default: the disc cache in the app's cache directory. */
		public Builder(Context context) {
			this.context = context.getApplicationContext();
			// Always the internal cache directory here; Universal Image Loader prefers the
			// external cache directory when it may write there.
			discCacheDir = this.context.getCacheDir();
		}

		/** Directory of the disc cache; a file is named String.valueOf(uri.hashCode()). */
		public Builder discCacheDir(File discCacheDir) {
			this.discCacheDir = discCacheDir;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
