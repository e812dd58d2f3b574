/*
 * Sizing modes for a view's width and height settings.
 */
package com.solvenix.pdf;

public enum NsViewAttr {
	MATCH_PARENT,
	WRAP_CONTENT,
	RESIZE_TO_FIT,
	FIXED, WEIGHTED;
}
