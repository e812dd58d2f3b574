package com.solvenix.pdf;

/**
 * it is usually associated with a NsView.
 */
public abstract class NsCanvas {
	
}
