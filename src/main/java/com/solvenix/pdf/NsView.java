/*
 * Base class for laid-out PDF elements. It holds the margin and padding around a content box, the
 * width and height settings that decide how a view is sized, preferred, minimum and fixed sizes,
 * and a modified flag that the size setters raise. Subclasses measure themselves in
 * computeInitialPreferredDimensions, set their final height in computeViewHeight once a width is
 * known, and draw in renderPdf. The content accessors convert between the outer size and the space
 * left inside margins and padding.
 */
package com.solvenix.pdf;

import com.solvenix.log.Syslog;

public abstract class NsView extends NsBox {


	/**
	 * Tolerance that lets a size fall slightly below its minimum through float rounding without
	 * being logged.
	 */
	protected static final float	ROUND_OFF_ERROR	= 0.0001f;

		
	/**
	 * Alias, so FILL_PARENT and MATCH_PARENT are the same setting.
	 */
	public static final NsViewAttr	FILL_PARENT		= NsViewAttr.MATCH_PARENT;
	public static final NsViewAttr	WRAP_CONTENT	= NsViewAttr.WRAP_CONTENT;
	public static final NsViewGravity	END		= NsViewGravity.END;
	public static final NsViewGravity	MIDDLE	= NsViewGravity.MIDDLE;
	public static final NsViewGravity	START	= NsViewGravity.START;
	// general attributes for rendering subclasses
	float				paddingTop;
	float				paddingBottom;
	float				paddingLeft;
	float				paddingRight;

	float				marginTop;
	float				marginBottom;
	float				marginLeft;
	float				marginRight;

	protected boolean showBorder;

	private boolean				modified;

	// layout in which we are contained...e.g. a paragraph returns an inline or block flow whereas a document is maybe all blocks flow

	NsViewFlow					viewFlow		= NsViewFlow.HORIZONTAL;

	NsViewAttr					wSetting		= NsViewAttr.MATCH_PARENT;
	NsViewAttr					hSetting		= NsViewAttr.WRAP_CONTENT;

	float						weight;									// proportion of available width if more than one column and resizable
																		// is true

	float						maxWidth;

	float						preferredHeight;
	float						preferredWidth;
	float						fixedHeight;
	float						fixedWidth;
	float						minHeight;
	float						minWidth;

	protected NsContext context;

	public NsView(NsContext context) {
		this.context = context;
	}



	/**
	 * FIXED keeps the current width. MATCH_PARENT, RESIZE_TO_FIT and WEIGHTED take the parent's
	 * content width. WRAP_CONTENT and unknown settings use the preferred width capped at the
	 * parent's content width, so a preferred width of 120 in a parent with 100 gives 100.
	 */
	protected void sizeWidthFromParent(NsView parent) {

		switch (wSetting) {
			case FIXED:
				break;

			case MATCH_PARENT:
				setViewWidth(parent.getContentWidth());
				break;

			case RESIZE_TO_FIT:
			case WEIGHTED:
				setViewWidth(parent.getContentWidth());

				break;

			case WRAP_CONTENT:
			default:
				setViewWidth(preferredWidth < parent.getContentWidth() ? preferredWidth : parent.getContentWidth());

				break;
		}
	}

	/**
	 * Marks the view modified only when the value changes, but always switches the width setting
	 * to FIXED.
	 */
	public NsView setWidth(float newWidth) {
		if (width != newWidth) {
			setModified(true);
			width = newWidth;
			fixedWidth = newWidth;
		}
		setWidth(NsViewAttr.FIXED);
		return this;
	}

	public NsView setWidth(NsViewAttr set) {
		if (wSetting != set) {
			setModified(true);
			wSetting = set;
		}

		return this;
	}

	/**
	 * Marks the view modified only when the value changes, but always switches the height setting
	 * to FIXED.
	 */
	public NsView setHeight(float newHeight) {
		if (height != newHeight) {
			setModified(true);
			height = newHeight;
			fixedHeight = newHeight;
		}
		setHeight(NsViewAttr.FIXED);
		return this;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean aFlag) {
		this.modified = aFlag;
	}

	public NsView setHeight(NsViewAttr hSetting) {
		if (this.hSetting != hSetting) {
			setModified(true);
			this.hSetting = hSetting;
		}
		return this;
	}

	/**
	 * Inverse of getContentHeight: content 100 with padding 5 on each side and margin 2 on each
	 * side gives a height of 114.
	 */
	public void setContentHeight(float renderHeight) {
		height = renderHeight + paddingBottom + paddingTop + marginBottom + marginTop;
	}

	public void setContentWidth(float width) {
		this.width = ((width + paddingLeft + paddingRight) + marginLeft + marginRight);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "\n\n" + //
				"x=" + x + "\n" + //
				"y=" + y + "\n" + //
				"width=" + width + "\n" + //
				"height=" + height + "\n" + //
				"contentWidth=" + getContentWidth() + "\n" + //
				"contentHeight=" + getContentHeight() + "\n" + //
				"minWidth=" + minWidth + "\n" + //
				"minHeight=" + minHeight + "\n" + //
				"prefWidth=" + preferredWidth + "\n" + //
				"prefHeight=" + preferredHeight; //

	}

	abstract protected void computeInitialPreferredDimensions();

	protected abstract NsView computeViewHeight();

	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}

	public void setMargin(float margin) {
		this.marginBottom = margin;
		this.marginTop = margin;
		this.marginRight = margin;
		this.marginLeft = margin;
	}

	public void setPadding(float padding) {
		this.paddingBottom = padding;
		this.paddingTop = padding;
		this.paddingRight = padding;
		this.paddingLeft = padding;
	}

	public float getMinWidth() {
		return minWidth;
	}

	public float getMinHeight() {
		return minHeight;
	}

	public void setLocation(float x2, float y2) {
		this.x = x2;
		this.y = y2;
	}

	protected void setSize(float newWidth, float newHeight) {
		setViewWidth(newWidth);
		setViewHeight(newHeight);

	}

	/**
	 * A width more than ROUND_OFF_ERROR below minWidth is logged but still applied; setViewHeight
	 * does the same for heights.
	 */
	protected void setViewWidth(float w) {
		if (w + ROUND_OFF_ERROR < minWidth) {
			Syslog.fix("Error in calculations...w=" + w + " is less than minWidth=" + minWidth);
		}

		width = w;
	}

	protected void setViewHeight(float h) {
		if (h + ROUND_OFF_ERROR < minHeight) {
			Syslog.fix("Error in calculations...h=" + h + " is less than minHeight=" + minHeight);
		}

		height = h;
	}

	public void setShowBorder(boolean flag) {
		this.showBorder = flag;
	}

	/**
	 * Width left once both margins and both paddings are removed from the outer width.
	 */
	public float getContentWidth() {
		return width - marginLeft - marginRight - paddingLeft - paddingRight;
	}

	public float getContentHeight() {
		return height - marginTop - marginBottom - paddingTop - paddingBottom;
	}

	/**
	 * The border lies inside the margins and encloses the padding and content.
	 */
	protected void drawViewBorder(PdfPage page) {
		drawViewBorder(page, x + marginLeft, y + marginTop, paddingLeft + getContentWidth() + paddingRight, paddingTop + getContentHeight() + paddingBottom);
	}

	/**
	 * Traces the four edges of the rectangle back to the starting corner, then strokes the path
	 * once.
	 */
	protected static void drawViewBorder(PdfPage page, float x, float y, float w, float h) {
		page.moveTo(x, y);
		page.lineTo(x + w, y);
		page.lineTo(x + w, y + h);
		page.lineTo(x, y + h);
		page.lineTo(x, y);
		page.strokeLine();
	}

	@Override
	protected abstract void renderPdf(PdfPage page);

	public final NsContext getContext() {
		return context;
	}

	public float getPaddingTop() {
		return paddingTop;
	}

	public float getPaddingBottom() {
		return paddingBottom;
	}

	public float getPaddingLeft() {
		return paddingLeft;
	}

	public float getPaddingRight() {
		return paddingRight;
	}

	public float getMarginTop() {
		return marginTop;
	}

	public float getMarginBottom() {
		return marginBottom;
	}

	public float getMarginLeft() {
		return marginLeft;
	}

	public float getMarginRight() {
		return marginRight;
	}

	public float getPreferredHeight() {
		return preferredHeight;
	}
	
	public float getPreferredWidth() {
		return preferredWidth;
	}



}
