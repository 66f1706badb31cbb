// Stand-in for Universal Image Loader's ImageLoadingListener: told on the main thread when a
// picture starts loading, is shown, or fails.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	/** loadedImage is null for an empty uri. */
	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
}
