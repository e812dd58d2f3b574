/*
 * Lays out a paragraph of text runs, images, tables and nested views into lines and draws them
 * onto a PDF page. Append calls store a flat list of boxes: font markers, word runs, collapsed
 * whitespace, newlines and child views. computeInitialPreferredDimensions walks that list to set
 * the min and preferred sizes. computeViewHeight walks it again with the real content width,
 * wrapping items into PdfLine rows whose PdfText pieces and views get absolute positions, then
 * shifts rows for horizontal gravity. renderPdf draws those rows, then any child views not held in
 * a row, so it depends on the layout pass having run first.
 */
package com.solvenix.pdf;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.log.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NsParagraphView extends NsView {

    /**
     * Size used by appendText for later runs; the default is 8 until setFontSize or setFont
     * changes it.
     */
    protected int currentFontSize = 8;
    /**
     * Lazily filled from the page's current font by initFont when not set explicitly.
     */
    protected NsFont currentFont;
    /**
     * Set true whenever content is added and cleared at the start of the measuring pass.
     */
    protected boolean modified;
    protected ItemList<NsFloatingView> excludedText = new ItemList<>();
    /**
     * Flat, ordered list of everything appended; both layout passes and renderPdf iterate it in
     * this order.
     */
    protected ItemList<NsBox> content = new ItemList<>();
    protected NsViewGravity horizontalGravity = NsViewGravity.START;
    protected NsViewGravity verticalGravity = NsViewGravity.START;
    /**
     * Rows produced by computeViewHeight; replaced with a new list on each layout pass.
     */
    private ItemList<PdfLine> pdfLines = new ItemList<>();
    /**
     * Row currently being filled during computeViewHeight.
     */
    private PdfLine line;
    /**
     * Text piece currently receiving characters on the current row; null means the next text item
     * must open a new PdfText at the row's current width.
     */
    private PdfText text;
    /**
     * Running height of the finished rows during layout, excluding margins and padding.
     */
    private float contentHeight;
    private float contentWidth;
    /**
     * Shared by all instances, so the zero-content-width message is logged at most twice per class
     * load.
     */
    private static int counter;

    public NsParagraphView(NsContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Creates a table bound to this paragraph's context, appends it to the content and returns it
     * so the caller can fill it.
     */
    public NsTableView createTableView() {
        NsTableView tv = new NsTableView(context);
        add(tv);
        return tv;
    }

    /**
     * Creates a nested paragraph, appends it to the content and returns it for chaining on the
     * child.
     */
    public NsParagraphView createParagraphView() {
        NsParagraphView paragraphView = new NsParagraphView(context);
        add(paragraphView);
        return paragraphView;
    }

    @Override
    protected void computeInitialPreferredDimensions() {
        // Measures min and preferred sizes from the content without a known width, using Content
        // as a scratch line tracker. Children are measured recursively first.
        setModified(false);
        Content content = new Content();

        minWidth = 0;
        minHeight = 0;
        preferredWidth = 0;
        preferredHeight = 0;

        // Each kind of entry is measured differently. Text and whitespace flow along the current
        // line, newlines close it, and tables always stack vertically whatever viewFlow says.
        for (NsBox entry : this.content) {
            if (entry instanceof TextViewFont) {
                // font changes take no space
            } else if (entry instanceof TextViewText) {
                adjustLineForFlowLayout(content, entry.width, entry.height, entry.width, entry.height);
            } else if (entry instanceof TextViewWhiteSpace) {
                adjustLineForFlowLayout(content, entry.width, entry.height, entry.width, entry.height);
            } else if (entry instanceof TextViewNewline) {
                content.doNewLine(entry.height);
            } else if (entry instanceof NsTableView) {
                NsTableView tvv = (NsTableView) entry;
                tvv.computeInitialPreferredDimensions();
                adjustPropertiesForVerticalFlow(content, tvv);
            } else if (entry instanceof NsView) {
                NsView vv = (NsView) entry;
                vv.computeInitialPreferredDimensions();
                switch (viewFlow) {
                    case VERTICAL:
                        adjustPropertiesForVerticalFlow(content, vv);
                        break;
                    case HORIZONTAL:
                        adjustPropertyForHorizontalFlow(content, vv);
                        break;
                    case FLOW_HORIZONTAL:
                        adjustLineForFlowLayout(content, vv.preferredWidth, vv.preferredHeight,
                                vv.minWidth, vv.minHeight);
                        break;
                    default:
                        throw new IllegalStateException("unsupported view flow " + viewFlow);
                }
            } else {
                Syslog.e("unknown class in view " + entry.getClass().getName());
                adjustLineForFlowLayout(content, entry.width, entry.height, entry.width, entry.height);
            }
        }

        // Closes the last open line so its height is counted; with height 0 an empty line adds
        // nothing.
        content.doNewLine(0);

        minWidth += marginLeft + marginRight + paddingLeft + paddingRight;
        preferredWidth += marginLeft + marginRight + paddingLeft + paddingRight;
        // Added rather than assigned because vertical and horizontal children have already added
        // their heights to preferredHeight. For example, a 30-high child plus 12 of text lines and
        // 10 of margins and padding gives 52.
        preferredHeight += content.contentHeight + marginTop + marginBottom + paddingTop + paddingBottom;

        if (preferredHeight > minHeight) {
            minHeight = preferredHeight;
        }

        if (minWidth > preferredWidth + ROUND_OFF_ERROR) {
            Syslog.fix("error in calculations... this should not be hit");
        }

        // A fixed width overrides the measured width but never lowers minWidth below it. For
        // example, minWidth 120 with fixedWidth 100 keeps minWidth 120, and the next check then
        // raises preferredWidth to 120.
        if (wSetting == NsViewAttr.FIXED) {
            if (minWidth < fixedWidth) {
                minWidth = fixedWidth;
            }
            width = fixedWidth;
            preferredWidth = width;
        }

        if (minWidth > preferredWidth) {
            preferredWidth = minWidth;
        }

        // A fixed height can only raise preferredHeight, never shrink it below the measured
        // content.
        if (hSetting == NsViewAttr.FIXED) {
            if (minHeight < fixedHeight) {
                minHeight = fixedHeight;
            }
            height = fixedHeight;
            if (height > preferredHeight) {
                preferredHeight = height;
            }
        }
    }

    /**
     * Side by side: widths add up while heights take the tallest child. For example, children of
     * width 40 and 60 give preferredWidth 100.
     */
    private void adjustPropertyForHorizontalFlow(Content content, NsView vv) {
        preferredWidth += vv.preferredWidth;
        minWidth += vv.minWidth;
        if (vv.minHeight > minHeight) {
            minHeight = vv.minHeight;
        }
        if (vv.preferredHeight > preferredHeight) {
            preferredHeight = vv.preferredHeight;
        }
    }

    /**
     * Stacked: closes the current text line first so the child starts below it. Heights add up
     * while widths take the widest child.
     */
    private void adjustPropertiesForVerticalFlow(Content content, NsView vv) {
        content.doNewLine(0);
        preferredHeight += vv.preferredHeight;
        minHeight += vv.minHeight;

        if (vv.minWidth > minWidth) {
            minWidth = vv.minWidth;
        }
        if (vv.preferredWidth > preferredWidth) {
            preferredWidth = vv.preferredWidth;
        }
    }

    /**
     * With a fixed width, the line breaks before this item when the line so far plus horizontal
     * padding exceeds fixedWidth. The check uses the width before this item is added.
     */
    private void adjustLineForFlowLayout(Content content, float width, float height, float minWidth, float minHeight) {
        if (wSetting == NsViewAttr.FIXED) {
            if (content.lineWidth + paddingLeft + paddingRight > fixedWidth) {
                content.doNewLine(0);
            }
        }

        // preferredWidth tracks the widest line seen, while minWidth only needs to fit the widest
        // single item.
        content.lineWidth += width;
        if (content.lineWidth > preferredWidth) {
            preferredWidth = content.lineWidth;
        }

        if (height > content.lineHeight) {
            content.lineHeight = height;
        }
        if (minWidth > this.minWidth) {
            this.minWidth = minWidth;
        }
        if (minHeight > 0.26) {
            Syslog.w("");
        }
        if (minHeight > this.minHeight) {
            this.minHeight = minHeight;
        }
    }

    /**
     * appendText and computeViewHeight call this so a font is available even if setFont was never
     * called.
     */
    private NsFont initFont() {
        if (currentFont == null) {
            currentFont = context.getCurrentPage().getCurrentFont();
        }
        return currentFont;
    }

    /**
     * Records a font marker first, so the font and size in force now apply to this text during
     * layout even if they change later. The text is then split into newline, whitespace and word
     * boxes.
     */
    public NsParagraphView appendText(String s) {
        initFont();

        float fontHeight = currentFont.getLineHeight(currentFontSize);
        float whiteSpace = currentFont.getWidthOfChar(currentFontSize, ' ');

        TextViewFont font = new TextViewFont(currentFont, currentFontSize);
        content.add(font);
        setModified(true);

        // A null or empty string still adds one space-wide whitespace box after the font marker.
        if (s != null && !s.isEmpty()) {
            ItemList<TextViewText> text = new ItemList<>();
            char[] chars = s.toCharArray();
            TextViewWhiteSpace textViewWhite = null;
            TextViewText textViewText = null;
            for (char c : chars) {
                // A newline box carries the font's line height, so a blank line still advances by
                // one line.
                if (c == '\n') {
                    TextViewNewline tvn = new TextViewNewline();
                    tvn.height = fontHeight;
                    content.add(tvn);
                    textViewWhite = null;
                    textViewText = null;
                } else if (Character.isWhitespace(c)) {
                    if (textViewWhite == null) {
                        textViewWhite = new TextViewWhiteSpace();
                        textViewWhite.height = fontHeight;
                        textViewWhite.width = whiteSpace;
                        content.add(textViewWhite);
                    }

                    textViewText = null;
                } else if (c >= 32 && c <= 126) {
                    if (textViewText == null) {
                        textViewText = new TextViewText();
                        content.add(textViewText);
                        text.add(textViewText);
                    }
                    textViewText.string.append(c);
                    textViewWhite = null;
                } else {
                    Syslog.e("no character mapping for char [" + c + "]");
                }
            }

            // Widths are measured only after the loop, once each run's characters are complete.
            for (TextViewText wie : text) {
                wie.height = fontHeight;
                wie.width = currentFont.charsWidth(currentFontSize, wie.string.toString());
            }
        } else {
            TextViewWhiteSpace textViewWhite = new TextViewWhiteSpace();
            textViewWhite.height = fontHeight;
            textViewWhite.width = whiteSpace;
            content.add(textViewWhite);
        }

        return this;
    }

    /**
     * Opens the file, delegates, and closes the stream in finally even if reading fails. Unlike
     * the other overloads it returns this paragraph, not the image view.
     */
    public NsParagraphView appendImage(File file, float width, float height) throws IOException {
        InputStream ios = new BufferedFileInputStream(file);
        try {
            appendImage(ios, width, height);
        } finally {
            ios.close();
        }
        return this;
    }

    /**
     * Size is applied after the image has been read and added.
     */
    public NsImageView appendImage(InputStream inputStream, float width, float height) throws IOException {
        NsImageView nsImageView = appendImage(inputStream);
        nsImageView.setHeight(height);
        nsImageView.setWidth(width);
        return nsImageView;
    }

    public NsImageView appendImage(byte[] data, float width, float height) {
        NsImageView nsImageView = appendImage(data);
        nsImageView.setHeight(height);
        nsImageView.setWidth(width);
        return nsImageView;
    }

    /**
     * The image is read from the stream before being added, so a read failure throws and adds
     * nothing.
     */
    public NsImageView appendImage(InputStream inputStream) throws IOException {
        NsImageView nsImageView = new NsImageView(context);
        nsImageView.readImage(inputStream);
        add(nsImageView);
        return nsImageView;
    }

    public NsImageView appendImage(byte[] data) {
        NsImageView nsImageView = new NsImageView(context);
        nsImageView.setByte(data);
        add(nsImageView);
        return nsImageView;
    }

    /**
     * Every child view enters through here so the modified flag stays in step with the content.
     */
    private void add(NsView view) {
        content.add(view);
        setModified(true);
    }

    /**
     * Appends, like appendText; earlier content is kept.
     */
    public NsParagraphView setText(String s) {
        return appendText(s);
    }

    /**
     * Null behaves like an empty string and adds a single space box; anything else is added as its
     * String.valueOf text.
     */
    public NsParagraphView append(Object obj) {
        if (obj == null) {
            return appendText(null);
        } else {
            return appendText(String.valueOf(obj));
        }
    }

    /**
     * Affects only text appended afterwards, since earlier runs already carry their own font
     * marker.
     */
    public NsParagraphView setFontSize(int fontSize) {
        this.currentFontSize = fontSize;
        return this;
    }

    public NsParagraphView setFont(NsFont currentFont, int currentFontSize) {
        this.currentFont = currentFont;
        this.currentFontSize = currentFontSize;
        return this;
    }

    /**
     * Layout-pass wrapping against the real content width. If adding the item would exceed
     * contentWidth plus the rounding tolerance, the current row is closed and a new one started.
     * For example, with contentWidth 200 and a row of width 190, a 20-wide word moves to a new
     * row.
     */
    private void adjustLineForFlowLayout(float width, float height) {
        float lineWidth = line.width + width;
        if (lineWidth > this.contentWidth + ROUND_OFF_ERROR) {
            if (contentWidth == 0 && counter < 2) {
                Syslog.fix("content width was " + contentWidth);
                counter++;
            }
            contentHeight += line.height;
            createPdfLine();
        }
        // The PdfText is created before width is added, so its x marks where this item starts on
        // the row.
        if (text == null) {
            text = line.createPdfText(0, currentFont, currentFontSize, context.getUnit());
        }
        line.width += width;
        line.adjustHeight(height);
    }

    /**
     * A new row starts at the left content edge, just below the rows finished so far. Clearing
     * text forces the next characters into a PdfText on this row.
     */
    private void createPdfLine() {
        line = new PdfLine();
        line.x = x + paddingLeft + marginLeft;
        line.y = y + contentHeight + paddingTop + marginTop;
        pdfLines.add(line);
        text = null;
    }

    /**
     * Adds the finished row's height to the running total before opening the next row, so the next
     * row's y sits below it.
     */
    private void endPdfLine() {
        contentHeight += line.height;
        createPdfLine();
    }

    /**
     * Raises the row to at least the given height before closing it, which is how a newline on an
     * otherwise empty row still takes a line's height.
     */
    private void endPdfLine(float height) {
        if (height > line.height)
            line.height = height;
        endPdfLine();
    }

    @Override
    protected NsView computeViewHeight() {
        // Layout pass: rebuilds all rows from the content list using the width the parent has
        // assigned, then stores the resulting content height.
        initFont();

        pdfLines = new ItemList<>();

        contentHeight = 0f;
        contentWidth = getContentWidth();

        // Top-left corner of the content area inside margin and padding, used to place child
        // views.
        float oppSideX = x + marginLeft + paddingLeft;
        float oppSideY = y + marginTop + paddingTop;

        createPdfLine();
        for (NsBox entry : content) {
            if (entry instanceof TextViewText) {
                TextViewText tv = (TextViewText) entry;
                adjustLineForFlowLayout(entry.width, entry.height);
                text.data.append(tv.string);
            } else if (entry instanceof TextViewWhiteSpace) {
                adjustLineForFlowLayout(entry.width, entry.height);
                // Whitespace always renders as a single space character regardless of the stored
                // width.
                text.data.append(' ');
            } else if (entry instanceof TextViewNewline) {
                endPdfLine(entry.height);
            } else if (entry instanceof TextViewFont) {
                TextViewFont f = (TextViewFont) entry;
                currentFont = f.font;
                currentFontSize = f.fontSize;
                // Text after a change of font or size needs a PdfText of its own.
                if (text != null && (text.font != f.font || text.size != f.fontSize)) {
                    text = null;
                }
            } else if (entry instanceof NsTableView) {
                // Tables get rows of their own: the current row is closed before and after. A
                // non-fixed table takes its preferred width clamped to contentWidth when wrapping,
                // otherwise the full content width.
                endPdfLine(0);
                NsTableView tvv = (NsTableView) entry;
                tvv.x = oppSideX;
                tvv.y = contentHeight + oppSideY;
                if (tvv.wSetting != NsViewAttr.FIXED) {
                    if (tvv.wSetting == WRAP_CONTENT) {
                        float w1 = tvv.preferredWidth;
                        if (w1 > contentWidth) {
                            w1 = contentWidth;
                        }
                        tvv.setViewWidth(w1);
                    } else {
                        tvv.setViewWidth(contentWidth);
                    }
                }

                tvv.computeViewHeight();
                adjustLineForFlowLayout(tvv.width, tvv.height);

                // The table is not added to the row's data, so renderPdf draws it in its second
                // loop.
                endPdfLine(0);
            } else if (entry instanceof NsView) {
                NsView vv = (NsView) entry;

                switch (viewFlow) {
                    // A vertically flowing view is placed on its own row and added to that row's
                    // data, so the row draws it and gravity shifts it.
                    case VERTICAL:
                        endPdfLine(0);
                        vv.x = oppSideX;
                        vv.y = contentHeight + oppSideY;
                        if (vv.wSetting != NsViewAttr.FIXED) {
                            if (vv.wSetting == WRAP_CONTENT) {
                                float w1 = vv.preferredWidth;
                                if (w1 > contentWidth) {
                                    w1 = contentWidth;
                                }
                                vv.setViewWidth(w1);
                            } else {
                                vv.setViewWidth(contentWidth);
                            }
                        }
                        vv.computeViewHeight();
                        adjustLineForFlowLayout(vv.width, vv.height);
                        line.add(vv);

                        endPdfLine(0);
                        break;
                    // Horizontal flow puts every view on the current row at the top of the content
                    // area without wrapping. Each view is clamped to the width left on the row,
                    // and text is cleared so later text starts after the view.
                    case HORIZONTAL:
                        text = null;
                        vv.x = oppSideX + line.width;
                        vv.y = oppSideY;
                        if (vv.wSetting != NsViewAttr.FIXED) {
                            if (vv.wSetting == NsViewAttr.WRAP_CONTENT) {
                                vv.setViewWidth(getAllowableWidth(vv.preferredWidth));
                            } else {
                                vv.setViewWidth(getAllowableWidth(contentWidth));
                            }
                        }
                        vv.computeViewHeight();
                        line.width += vv.width;
                        line.adjustHeight(vv.height);
                        line.add(vv);
                        break;
                    // In flow mode the view is positioned and measured first, then the row may
                    // wrap. The view is not added to the row, so renderPdf draws it separately.
                    case FLOW_HORIZONTAL:
                        vv.x = oppSideX + line.width;
                        vv.y = oppSideY + contentHeight;
                        vv.computeViewHeight();
                        adjustLineForFlowLayout(getAllowableWidth(vv.width), vv.height);
                        text = null;
                        break;
                    default:
                        throw new IllegalStateException("unsupported view flow " + viewFlow);
                }
            }
        }

        // Flushes the last row so its height is counted.
        endPdfLine(0);

        float viewAdjustments = marginBottom + marginTop + paddingTop + paddingBottom;

        // The content grows to fill minHeight minus margins and padding. For example, minHeight
        // 100, adjustments 20 and contentHeight 50 give 80.
        if (contentHeight < minHeight - viewAdjustments) {
            contentHeight = minHeight - viewAdjustments;
        }

        adjustGravity();
        setContentHeight(contentHeight);
        return this;
    }

    @Override
    public void adjustX(float deltaX) {
        for (PdfLine pdfLine : pdfLines) {
            for (NsBox nsBox : pdfLine.data) {
                nsBox.adjustX(deltaX);
            }
        }
        super.adjustX(deltaX);
    }

    /**
     * Shifts each row independently by its unused width. For example, contentWidth 200 and a row
     * 150 wide shift that row by 50 for END and by 25 for MIDDLE; START leaves rows untouched.
     */
    private void adjustGravity() {
        if (horizontalGravity == NsViewGravity.END) {
            for (PdfLine pdfLine : pdfLines) {
                float x2 = contentWidth - pdfLine.width;
                for (NsBox nsBox : pdfLine.data) {
                    nsBox.adjustX(x2);
                }
            }
        } else if (horizontalGravity == NsViewGravity.MIDDLE) {
            for (PdfLine pdfLine : pdfLines) {
                float x2 = (contentWidth - pdfLine.width) / 2;
                for (NsBox nsBox : pdfLine.data) {
                    nsBox.adjustX(x2);
                }
            }
        }
    }

    /**
     * Clamps a width to the space left on the current row. For example, contentWidth 200, row
     * width 150 and a requested 80 give 50.
     */
    private float getAllowableWidth(float width) {
        return width > contentWidth - line.width ? contentWidth - line.width : width;
    }

    @Override
    protected void renderPdf(PdfPage page) {
        for (NsParagraphView.PdfLine pdfLine : pdfLines) {
            pdfLine.renderPdf(page);
        }

        for (NsBox entry : content) {
            if (entry instanceof NsView && !isInLine(entry)) {
                entry.renderPdf(page);
            }
        }
        if (showBorder) {
            drawViewBorder(page, x + marginLeft, y + marginTop, getContentWidth() + paddingLeft + paddingRight,
                    getContentHeight() + paddingTop + paddingBottom);
        }
    }

    /**
     * Identity search through every row's boxes; cost grows with rows times boxes for each child
     * view checked.
     */
    private boolean isInLine(NsBox box) {
        for (PdfLine pdfLine : pdfLines) {
            for (NsBox nsBox : pdfLine.data) {
                if (nsBox == box) {
                    return true;
                }
            }
        }
        return false;
    }

    public final NsParagraphView setHorizontalGravity(NsViewGravity horizontalGravity) {
        this.horizontalGravity = horizontalGravity;
        return this;
    }

    public final NsParagraphView setAlignment(NsViewGravity horizontalGravity) {
        this.horizontalGravity = horizontalGravity;
        return this;
    }

    public final NsParagraphView setVerticalGravity(NsViewGravity verticalGravity) {
        this.verticalGravity = verticalGravity;
        return this;
    }

    /**
     * One laid-out row: its x, y, width and height are absolute, and it owns the text pieces and
     * views drawn on it.
     */
    static class PdfLine extends NsBox {

        ItemList<NsBox> data = new ItemList<>();

        @Override
        public void renderPdf(PdfPage page) {
            for (NsBox entry : data) {
                entry.renderPdf(page);
            }
        }

        public void add(NsBox vv) {
            data.add(vv);
        }

        /**
         * A row is as tall as its tallest item; smaller heights leave it unchanged.
         */
        private void adjustHeight(float height) {
            if (height > this.height) {
                this.height = height;
            }
        }

        /**
         * The new text starts at the row's left edge plus its current width, so it follows
         * whatever is already on the row.
         */
        public PdfText createPdfText(float rightSpace, NsFont currentFont, int currentFontSize, PageUnits unit) {
            PdfText pdfText = new PdfText(this, currentFont, currentFontSize, unit);
            data.add(pdfText);
            pdfText.x = x + width + rightSpace;
            pdfText.y = y;
            return pdfText;
        }
    }

    /**
     * A run of characters drawn with a single font and size on one row.
     */
    static class PdfText extends NsBox {

        StringBuilder data = new StringBuilder();
        final NsFont font;
        final int size;
        float ascender;
        final PdfLine line;

        public PdfText(PdfLine line, NsFont font, int size, PageUnits unit) {
            // A fifth of the font's line height, used to raise the baseline above the row's bottom
            // edge.
            ascender = font.getLineHeight(size) * 0.2f;
            this.font = font;
            this.size = size;
            this.line = line;
        }

        @Override
        public void renderPdf(PdfPage page) {
            String s = data.toString();
            // skip text that is only whitespace
            if (!s.trim().isEmpty()) {
                // The vertical position comes from the owning row at draw time, so it reflects the
                // row's final height. For example, row y 100, height 12 and ascender 2.4 put the
                // baseline at 109.6.
                page.showText(font.fontIndex, size, x, line.y + line.height - ascender, s);
            }
        }

        @Override
        public String toString() {
            return "x=" + x + " y=" + line.y + " s=" + data;
        }
    }

    /**
     * Marker that ends a row during layout; it draws nothing itself.
     */
    private static class TextViewNewline extends NsBox {

        public TextViewNewline() {
        }

        @Override
        public String toString() {
            return "<NewLine> h=" + height;
        }

        @Override
        protected void renderPdf(PdfPage page) {
            // nothing done here
        }
    }

    /**
     * Collapsed whitespace marker; its width is one space of the font in force when it was
     * appended.
     */
    private static class TextViewWhiteSpace extends NsBox {
        public TextViewWhiteSpace() {
        }

        @Override
        public String toString() {
            return "<Space> " + width;
        }

        @Override
        protected void renderPdf(PdfPage page) {
            // nothing done here
        }
    }

    /**
     * Records the font and size for the boxes that follow it in the content list.
     */
    private static class TextViewFont extends NsBox {

        NsFont font;
        int fontSize;

        public TextViewFont(NsFont font, int fontSize) {
            this.font = font;
            this.fontSize = fontSize;
        }

        @Override
        public String toString() {
            return "<Font " + font.fontName + " size=" + fontSize + ">";
        }

        @Override
        protected void renderPdf(PdfPage page) {
            // nothing done here
        }
    }

    /**
     * A word run of printable characters, measured with the font in force when it was appended.
     */
    private static class TextViewText extends NsBox {

        StringBuilder string = new StringBuilder();

        public TextViewText() {

        }

        @Override
        public String toString() {
            return "x=" + x + " y=" + y + " w=" + width + " h=" + height + " data=\"" + string + "\"";
        }

        @Override
        protected void renderPdf(PdfPage page) {
            // nothing done here
        }
    }

    /**
     * Scratch line tracker for the measuring pass: the current line's width and height plus the
     * total height of the finished lines.
     */
    private static class Content {

        private float contentHeight;
        private float lineWidth;
        private float lineHeight;

        /**
         * Ends the current line, optionally raising it to the given height first, and adds its
         * height to the total. A newline box on an empty line therefore still counts one line
         * height.
         */
        private void doNewLine(float height) {
            if (height > lineHeight) {
                lineHeight = height;
            }

            contentHeight += lineHeight;
            lineWidth = 0f;
            lineHeight = 0f;
        }
    }

}
