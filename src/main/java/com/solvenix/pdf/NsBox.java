/*
 * Base for positioned layout boxes that subclasses render onto a PDF page.
 */
package com.solvenix.pdf;

public abstract class NsBox {
	float x, y, width, height;
	public NsBox() {
	}
	public void adjustX( final float dx) {
		x += dx;
	}
	protected abstract void renderPdf( PdfPage p);
}
