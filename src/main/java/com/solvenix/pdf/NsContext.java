/*
 * Supplies the resource ids, current page and units that layout objects share.
 */
package com.solvenix.pdf;

interface NsContext {
	PdfResource createResourceId();
	PdfPage getCurrentPage();
	void add(PdfResource r);
	PageUnits getUnit();
	int getResourceSequence();
}
