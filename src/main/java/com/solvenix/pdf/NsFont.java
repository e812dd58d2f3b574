/*
 * Measures text for PDF layout from a fixed table of per-character advances, and registers itself
 * as a font resource on the current page. The constructor takes a new resource id from the
 * context, uses its sequence as fontIndex, and adds the font to the current page, so that page
 * must exist first. Widths are scaled from the table's design units to the requested size in
 * points, then converted into the context's units.
 */
package com.solvenix.pdf;

import com.solvenix.pdf.font.TrueTypeFont;

/**
 * A super class to implement Type1 fonts (helvetica) or TrueType
 * fonts such as DejaVu.
 */
public class NsFont {
	private PdfResource resourceId;
	private NsContext context;
	
	/** advances used for arial! */
	float arialMaxWidth = 2000;
	/**
	 * getWidthOfChar divides each advance by arialMaxWidth, so an advance equal to it is exactly
	 * one font size wide.
	 */
	float arialMaxHeight = 2079;
	/**
	 * Indexed by char code from 0 to 255. Entries of 0, and any char above 255, measure as zero
	 * width.
	 */
	float arialAdvances[] = {
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0, // 0-31
			569,
			569,
			727,
			1139,
			1139,
			1821,
			1366,
			391,
			682,
			682,
			797,
			1196,
			569,
			682,
			569,
			569,
			// 32-47
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			569,
			569,
			1196,
			1196,
			1196,
			1139, // 48-63
			2079,
			1366,
			1366,
			1479,
			1479,
			1366,
			1251,
			1593,
			1479,
			569,
			1024,
			1366,
			1139,
			1706,
			1479,
			1593, // 64-79
			1366,
			1593,
			1479,
			1366,
			1251,
			1479,
			1366,
			1933,
			1366,
			1366,
			1251,
			569,
			569,
			569,
			961,
			1139, // 80-95
			682,
			1139,
			1139,
			1024,
			1139,
			1139,
			569,
			1139,
			1139,
			455,
			455,
			1024,
			455,
			1706,
			1139,
			1139, // 96-111
			1139,
			1139,
			682,
			1024,
			569,
			1139,
			1024,
			1479,
			1024,
			1024,
			1024,
			684,
			532,
			684,
			1196,
			0, // 112-127
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0, // 128-143
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0, // 144-159
			569,
			682,
			1139,
			1139,
			1139,
			1139,
			532,
			1139,
			682,
			1509,
			758,
			1139,
			1196,
			682,
			1509,
			1131, // 160-175
			819,
			1124,
			682,
			682,
			682,
			1180,
			1100,
			682,
			682,
			682,
			748,
			1139,
			1708,
			1708,
			1708,
			1251, // 176-191
			1366,
			1366,
			1366,
			1366,
			1366,
			1366,
			2048,
			1479,
			1366,
			1366,
			1366,
			1366,
			569,
			569,
			569,
			569, // 192-207
			1479,
			1479,
			1593,
			1593,
			1593,
			1593,
			1593,
			1196,
			1593,
			1479,
			1479,
			1479,
			1479,
			1366,
			1366,
			1251, // 208-223
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1821,
			1024,
			1139,
			1139,
			1139,
			1139,
			569,
			569,
			569,
			569, // 224-239
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1139,
			1124,
			1251,
			1139,
			1139,
			1139,
			1139,
			1024,
			1139,
			1024        // 240-255
	};
	protected final int fontIndex;
	protected String fontName;
	
	public NsFont( NsContext context, String fontName, String... n) {
		this.context = context;
		this.fontName = fontName;
		this.resourceId = context.createResourceId();
		// fontIndex is fixed at construction, taken from the sequence of the resource id just
		// created.
		this.fontIndex = resourceId.sequence;
		// Requires the context to already have a current page, which receives this font.
		context.getCurrentPage().addFont( this);
	}
	
	public PdfResource getResourceId() { return resourceId; }

	public String getReference() { return resourceId.getReference(); }

	public void aliasFontAdvance( TrueTypeFont otherFont) {
		
	}
	/**
	 * Returns the width of a char in the units of the context.
	 */
	public float getWidthOfChar( int size, char c) {
		// Chars outside the table keep w at 0 and so add no width.
		float w = 0;
		if (c >= 0 && c < arialAdvances.length)
			w = arialAdvances[ c];
		// For example, a size of 12 with an advance of 1000 gives 12 * (1000 / 2000) = 6 points.
		float thisWidth = ((float) size) * (w / arialMaxWidth);

		// Converts points into context units by dividing by the unit's toPoints factor.
		float cWidth = thisWidth / context.getUnit().toPoints();
		return cWidth;
	}

	/**
	 * Returns the line height for text in the units of the context.
	 */
	public float getLineHeight(int size) { 
		// The line height is the font size itself, converted from points into context units the
		// same way as widths.
		return (size) / context.getUnit().toPoints();
	}

	/**
	 * Returns the width of a range of chars in the units of the context.
	 */
	public float charsWidth( int size, char[] s, int start, int length) { 
		// Sums the width of each char from start to start + length - 1; a length of 0 returns 0.
		// Indexes past the array end throw ArrayIndexOutOfBoundsException.
		float ascent = 0;
		int i = start;
		while (i < start+length) {
			ascent += getWidthOfChar( size, s[i]);
			i++;
		}
		return ascent;
	}

	public float charsWidth( int size, char[] s) { 
		return charsWidth( size, s, 0, s.length);
	}

	public float charsWidth( int size, String s) { 
		// Measures the whole string through a copy of its chars.
		return charsWidth( size, s.toCharArray());
	}
}
