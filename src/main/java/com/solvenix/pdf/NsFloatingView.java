/*
 * Wraps another view placed at an offset: the layout steps go to the content, while this view
 * draws nothing itself. Until setContent is called, the content is an empty placeholder whose
 * layout hooks only clear its modified flag.
 */
package com.solvenix.pdf;

/**
 * Floating view wraps a view – for instance a text view.
 */
public class NsFloatingView extends NsView {
	protected NsView content;
	protected float offsetx, offsety;
	public NsFloatingView(NsContext context) {
		super(context);
		content = new NsView(context) {
			@Override
			protected void renderPdf(PdfPage p) { }
			
			@Override
			protected void computeInitialPreferredDimensions() {
				setModified( false);		
			}

			@Override
			protected NsView computeViewHeight() {
				return null;
			}
		};
	}

	/**
	 * Keeps the pair as an offset for the content in fields of this class, without calling the
	 * base setLocation.
	 */
	@Override
	public void setLocation( float offsetx, float offsety) { 
		this.offsetx = offsetx; this.offsety = offsety;
	}
	
	public void setContent( NsView content, float offsetx, float offsety) {
		this.content = content;
		this.setLocation(offsetx, offsety);
	}
	
	@Override
	protected NsView computeViewHeight() {
		// The content's result is dropped, and this wrapper is returned in its place.
		this.content.computeViewHeight();
		return this;
	}
	
	@Override
	protected void computeInitialPreferredDimensions() {
		this.setModified( false);
		this.content.computeInitialPreferredDimensions();
	}

	@Override
	protected void renderPdf(PdfPage p) {
	}

}
