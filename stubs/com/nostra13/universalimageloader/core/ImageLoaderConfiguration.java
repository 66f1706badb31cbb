// Stand-in for Universal Image Loader's ImageLoaderConfiguration (the patched library the app was
// built with): where the loader keeps its files and how much memory its bitmaps may take.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public final class ImageLoaderConfiguration {
	final Context context;
	final File discCacheDir;
	final int memoryCacheSize;
	final int maxImageWidth;
	final int maxImageHeight;

	private ImageLoaderConfiguration(Builder builder) {
		context = builder.context;
		discCacheDir = builder.discCacheDir;
		memoryCacheSize = builder.memoryCacheSize;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		maxImageWidth = dm.widthPixels;
		maxImageHeight = dm.heightPixels;
	}

	public static class Builder {
		private final Context context;
		private File discCacheDir;
		private int memoryCacheSize;

		/** Defaults: the disc cache in the app's cache directory, 1/8 of the heap for bitmaps. */
		public Builder(Context context) {
			this.context = context.getApplicationContext();
			discCacheDir = this.context.getCacheDir();
			memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		}

		/** Directory of the disc cache; a file is named String.valueOf(uri.hashCode()). */
		public Builder discCacheDir(File discCacheDir) {
			this.discCacheDir = discCacheDir;
			return this;
		}

		/** Bytes the cached bitmaps may take together; the least recently used go first. */
		public Builder memoryCacheSize(int memoryCacheSize) {
			this.memoryCacheSize = memoryCacheSize;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
