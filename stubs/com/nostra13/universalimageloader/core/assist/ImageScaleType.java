// Stand-in for Universal Image Loader's ImageScaleType: how far a picture is scaled down while it
// is decoded. Options without a scale type decode at a power-of-two fraction.
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
	/** Decodes at a whole-number fraction (1/2, 1/3, 1/4, ...) of the source size. */
	IN_SAMPLE_INT
}
