/*
 * Mirrors the library's scale types one for one, because DisplayImageOptions converts between the
 * two enums by name.
 */
package com.dalvozo.universalimageloader.core.assist;

/** Universal Image Loader's scale types, by the same names. */
public enum ImageScaleType {
	NONE, NONE_SAFE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED
}
