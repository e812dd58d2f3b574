/*
 * A page lays out and renders its content as one PDF page. Child views added through
 * createParagraphView, createTableView or append are stacked top to bottom. Header and footer are
 * positioned separately. finish() runs measureHeight (preferred dimensions, then layout) and then
 * renderPdf. renderPdf writes header and footer text into one content stream first. Children then
 * draw through showText, moveTo and lineTo into a shared text stream that is flushed to the
 * writer's output in chunks. The method finally writes the resources object, the image streams and
 * the page object. Coordinates are flipped (pageHeight - y) and scaled to points by the page's
 * unit.
 */
package com.solvenix.pdf;

import com.solvenix.log.Syslog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows text on a page - A paragraph will be added to the page flow - header and footer are treated as paragraphs - for lines
 * <pre>
 *  public void showText(int fontIndex, int size, float vx, float vy, String text)
 * </pre>
 */
public class PdfPage extends NsView
{
    /**
     * Children in the order they were created; computeViewHeight stacks them vertically in this
     * order.
     */
    private ItemList<NsView> views = new ItemList<>();
    /**
     * Collects one object reference per flushed text stream and is written as the page's /Contents
     * array.
     */
    protected NsStringBuilder contents = new NsStringBuilder();
    /**
     * Each stream is written as a separate object by renderPdf, after the resources object and
     * before the page object.
     */
    protected ItemList<PdfResourceStream> imageStreams = new ItemList<>();

    private ItemList<NsFont> fonts = new ItemList<>();
    private NsFont currentFont;
    private float hd = 0;
    protected int currentFontSize;
    private PdfResourceStream textStream;
    /**
     * Bottom edge of the last child, excluding bottom padding and margin.
     */
    private float documentHeight;

    private PdfWriter doc;

    protected final PdfResource pageId;
    protected final PageUnits unit;

    /*
     *  Header and footer are text paragraphs that are added
     *  to every page
     */
    private NsParagraphView header;
    private NsParagraphView footer;
    private int errorCount;
    /**
     * Set by finish() so that a second call is logged instead of rendering the page twice.
     */
    boolean finished;
    protected final PdfPageOrientation orientation;
    /**
     * Locale.ROOT keeps '.' as the decimal separator under any default locale. "#.#" gives at most
     * one decimal, for example 90.0 becomes "90" and 14.1732285 becomes "14.2".
     */
    private static DecimalFormat dfx = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private static DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    protected final PdfPageResources resources;
    protected float pageWidth;
    protected float pageHeight;

    /**
     * Create page and initial parameters
     */
    public PdfPage(PdfWriter doc, float pageWidth, float pageHeight, PageUnits unit,PdfPageOrientation orientation)
    {
        super(doc);
        pageId = doc.createResourceId();
        resources = new PdfPageResources(doc);
        this.doc = doc;
        this.unit = unit;
        header = new NsParagraphView(doc);
        footer = new NsParagraphView(doc);
        this.orientation = orientation;
        marginBottom = doc.marginBottom;
        marginLeft = doc.marginLeft;
        marginRight = doc.marginRight;
        marginTop = doc.marginTop;

        paddingBottom=doc.paddingBottom;
        paddingLeft=doc.paddingLeft;
        paddingRight=doc.paddingRight;
        paddingTop=doc.paddingTop;
        // Any orientation other than PORTRAIT swaps the given sizes. An 8.5 by 11 inch page in
        // LANDSCAPE gets pageWidth 11 and pageHeight 8.5.
        if (orientation == PdfPageOrientation.PORTRAIT)
        {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
        else
        {
            this.pageWidth = pageHeight;
            this.pageHeight = pageWidth;
        }

        width = this.pageWidth;
        height = this.pageHeight;

    }

    public NsParagraphView getHeader()
    {
        return header;
    }

    public NsParagraphView getFooter()
    {
        return footer;
    }

    public float getPageHeight()
    {
        return pageHeight;
    }

    public float getPageWidth()
    {
        return pageWidth;
    }

    public NsParagraphView createParagraphView()
    {
        // The new view copies the page's current font and size once. A later setFont does not
        // change views that already exist.
        NsParagraphView view = new NsParagraphView(context);
        view.currentFontSize = currentFontSize;
        view.currentFont = currentFont;
        views.add(view);
        return view;
    }

    public NsTableView createTableView()
    {
        NsTableView view = new NsTableView(context);
        view.currentFontSize = currentFontSize;
        view.currentFont = currentFont;
        views.add(view);
        return view;
    }


    /**
     * Page positing will be the inner box boundaries
     */
    @Override
    public NsView computeViewHeight()
    {
        //+----------------------- page ----------------+
        //| +------ margin or padding space -----------+ |
        //| |                                          | |
        //| |    pageWidth-(2*margin) viewArea         | |
        //| |                                          | |
        //| +------------------------------------------+ |
        //+----------------------------------------------+
        setViewWidth(pageWidth);

        // Layout always starts at the page origin, so child positions are relative to the top-left
        // of the page.
        y = 0;
        x = 0;

        // children start below the top padding and margin
        float currentPos = y + paddingTop + marginTop;

        // Example: marginTop 20 and paddingTop 10 with child heights 100 and 50 place the children
        // at y 30 and y 130, and documentHeight ends at 180.
        for (NsView child : views)
        {
            child.x = x + paddingLeft + marginLeft;
            child.y = y + currentPos;
            child.sizeWidthFromParent(this);
            child.computeViewHeight();
            currentPos += child.height;
        }
        documentHeight = currentPos;
        setViewHeight(currentPos + (paddingBottom + marginBottom));

        // Header and footer take no part in the stacking. Their width is the page width minus the
        // left and right margins, and padding is ignored.
        header.x = x + marginLeft;
        header.y = 0;
        header.setWidth(pageWidth - marginLeft - marginRight);
        header.computeViewHeight();

        footer.x = x + marginLeft;
        // The footer starts at the top of the bottom margin, so its text falls within that margin.
        footer.y = pageHeight - marginBottom;
        footer.setWidth(pageWidth - marginLeft - marginRight);
        footer.computeViewHeight();
        return this;
    }

    public float getDocumentHeight()
    {
        return documentHeight;
    }

    @Override
    protected void computeInitialPreferredDimensions()
    {
        // This must run before computeViewHeight, which measureHeight guarantees by calling the
        // two in that order.
        header.computeInitialPreferredDimensions();
        footer.computeInitialPreferredDimensions();
        for (NsView child : views)
        {
            child.computeInitialPreferredDimensions();
        }
    }

    @Override
    protected void renderPdf(PdfPage page)
    {
        // MediaBox values are page sizes scaled by the unit ratio and are not rounded, unlike
        // formatCoords.
        float pw = convertUnitsToPoint(pageWidth, unit);
        float ph = convertUnitsToPoint(pageHeight, unit);
        textStream = new PdfResourceStream(doc);

        // Header and footer text is flushed into its own stream object before any child draws, so
        // children start with a fresh stream.
        header.renderPdf(page);
        footer.renderPdf(page);
        flushTextStream();
        textStream = new PdfResourceStream(doc);

        for (NsView child : views)
        {
            child.renderPdf(page);
        }
        if (showBorder)
        {
            super.drawViewBorder(this);
        }

        // After this flush textStream is null, so no drawing call may follow until a new stream is
        // created.
        flushTextStream(); // ensure all text has been written

        NsStringBuilder fonts = new NsStringBuilder();
        // Entries are concatenated as "/F<index> n 0 R". Only fonts passed to this page's addFont
        // appear, and a font added twice is listed twice.
        for (NsFont font : this.fonts)
        {
           fonts.append("/F"+font.fontIndex +" "+font.getReference());
        }
        // The resources object is written after all content streams, so those streams precede it
        // in the output.
        doc.output.beginObject(resources.resourceId);
        if (fonts.length() >0)
        {
            doc.output.appendln("/Font <<"+fonts+">> ");
        }
        if (resources.xObj.length() > 0)
        {
            doc.output.appendln("/XObject <<"+resources.xObj+">> ");
        }
        doc.output.appendln("/ProcSet [/PDF /ImageC]");
        doc.output.endObject(resources.resourceId);

        for (PdfResourceStream stream : imageStreams)
        {
            doc.output.append(stream);
        }
        // Parent refers to the writer's pages object, and /ProcSet above is written for every page
        // regardless of content.
        doc.output.beginObject(pageId);
        doc.output.appendln("/Type /Page");
        doc.output.appendln("/Parent " + doc.pages.resourceId.getReference());
        doc.output.appendln("/Resources " + resources.resourceId.getReference());
        doc.output.appendln("/MediaBox [0 0 " + pw + " " + ph + "]");
        doc.output.appendln("/Contents [ " + contents + " ]");
        doc.output.endObject(pageId);

    }

    protected float convertUnitsToPoint(float coord)
    {
        return convertUnitsToPoint(coord, unit);
    }

    /**
     * Page is expecting unit in points ( 72 points to an inch )
     *
     * @param coord value to convert
     * @param fromUnit unit of the value
     * @return the value in points
     */
    protected final float convertUnitsToPoint(float coord, PageUnits fromUnit)
    {
        // A negative coordinate is still converted. Only the first three are logged, but
        // errorCount counts every one and finish() reports the total.
        if (coord < 0)
        {
            if (errorCount < 3)
            {
                Syslog.e(new Exception("page coordinates are out of bounds"));
            }
            errorCount++;
        }
        // Each listed unit multiplies by its ratio, for example 2 inches gives 144 points and 1
        // centimeter gives 28.346457. The default branch is reached only for a constant not listed
        // here.
        switch (fromUnit)
        {
            case CENTIMETERS:
            case INCHES:
            case POINTS:
            case DOTS:
                return coord * fromUnit.toPoints();
            default:
                throw new IllegalStateException("not implemented page size units of " + fromUnit
                        + " valid options CENTIMETERS, INCHES, POINTS");
        }
    }

    public void setFontSize(int size)
    {
        currentFontSize = size;
    }

    protected String formatCoords(float coord)
    {
        // The value is scaled to points and then formatted with df, for example 1.25 inches
        // becomes "90".
        float f = convertUnitsToPoint(coord, unit);
        return df.format(f);
    }

    public void setFont(NsFont font, int size)
    {
        currentFont = font;
        currentFontSize = size;
    }

    protected void moveTo(float x, float y)
    {
        // Sets a 0.5 line width before each move. Like lineTo and strokeLine, this writes into
        // textStream, so it only works while renderPdf has a stream open.
        textStream.append(" 0.5 w");
        float vx = convertUnitsToPoint(x);
        // PDF measures y upward from the bottom. On an 11 inch page, y = 1 inch becomes 10 inches,
        // which is 720 points.
        float vy = convertUnitsToPoint(pageHeight - y);
        this.textStream.append(" " + dfx.format(vx) + " " + dfx.format(vy) + " m");
    }

    protected void lineTo(float x, float y)
    {
        float vx = convertUnitsToPoint(x);
        float vy = convertUnitsToPoint(pageHeight - y);
        this.textStream.append(" " + dfx.format(vx) + " " + dfx.format(vy) + " l");
    }

    protected void strokeLine()
    {

        // "h" closes the current subpath back to its start point and "S" strokes it.
        this.textStream.append(" h S\n");
    }


    protected void checkBounds(float x, float y)
    {
        // Only logs and never corrects. When x is out of range the y check is skipped, so at most
        // one message is written.
        if (x < 0 || x > pageWidth)
        {
            Syslog.fix("Position of text x=" + x + " y=" + y + " - location vx=" + x + " may cause errors in viewers");
        }
        else if (y < 0 || y > pageHeight - hd)
        {
            Syslog.fix("Position of text x=" + x + " y=" + y + " - location vy=" + y + " may cause errors in viewers");
        }
    }

    /**
     * Show positioned text on page or view - the x/y are the margin off set reference<br/>
     * <p>
     * vy is verified to be on page<br/>
     * vx is not checked ( maybe should be )
     *
     * @param fontIndex index of the font resource
     * @param size font size
     * @param vx horizontal position
     * @param vy vertical position
     * @param text text to show
     */
    public void showText(int fontIndex, int size, float vx, float vy, String text)
    {
        // Only the upper limit is enforced, and vy is cropped to it. A negative vy passes through
        // and is logged later by convertUnitsToPoint.
        if (vy > pageHeight - hd)
        {
            Syslog.fix("cropped coordinates from " + vy + " to " + (pageHeight - hd) + " for text [" + text + "]");
            vy = pageHeight - hd;
        }
        // The check runs before appending, so one stream can exceed 8192 bytes by the length of a
        // single text line.
        if (textStream.size > 8192)
        {
            flushTextStream();
            textStream = new PdfResourceStream(doc);
        }
        // Example: fontIndex 1, size 12, vx 1 and vy 1 inch on an 11 inch page give " BT /F1 12 Tf
        // 72 720 Td(Hello) Tj ET". The font comes from fontIndex and is independent of
        // currentFont.
        textStream.append(" BT /F" + fontIndex + " " + size + " Tf " + formatCoords(vx) + " " + formatCoords(pageHeight - vy) + " Td(" + escaped(text) + ") Tj ET\n");

    }

    private void flushTextStream()
    {
        // The /Length equals size() because the two-argument append writes the data bytes without
        // translation.
        doc.output.append(textStream, "<< /Length " + textStream.size() + " >>");
        contents.append(textStream.resourceId.getReference());
        // Callers that keep drawing must assign a new PdfResourceStream, as renderPdf and showText
        // do. A second flush without one would fail on null.
        this.textStream = null;
    }

    /**
     * Returns a copy of the text with a backslash inserted before each matched character, and
     * every other character unchanged.
     */
    private String escaped(String txt)
    {
        StringBuilder result = new StringBuilder();
        for (char ch : txt.toCharArray())
        {
            // Parentheses and backslashes are escaped so the text cannot end the PDF string literal
            // early or start an escape sequence.
            if (ch == '(' || ch == ')' || ch == '\\' || ch == '$')
            {
                result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }

    private NsParagraphView getLastParagraphView()
    {
        // Text is added to the last view only when that view is a paragraph. After a table, or on
        // an empty page, a new paragraph is created below.
        if (views.isEmpty())
        {
            return createParagraphView();
        }
        else
        {
            NsView view = views.get(views.size() - 1);
            if (view instanceof NsParagraphView)
            {
                return (NsParagraphView) view;
            }
            else
            {
                return createParagraphView();
            }
        }
    }

    public NsParagraphView append(String text)
    {
        NsParagraphView view = getLastParagraphView();
        view.append(text);
        return view;
    }

    public int getDefaultFontSize()
    {
        return currentFontSize;
    }

    public void measureHeight()
    {
        computeInitialPreferredDimensions();
        computeViewHeight();
    }

    public void finish()
    {
        // Rendering releases the children, header, footer and images. The page keeps only what has
        // already been written to the writer's output.
        if (!finished)
        {
            measureHeight();
            renderPdf(this);
            views.clear();
            header = new NsParagraphView(context);
            footer = new NsParagraphView(context);
            imageStreams.clear();
            textStream = null;

            finished = true;
        }
        else
        {
            Syslog.e(new Exception("Page is already finished"));
        }
        // Runs on every call, including a repeated one, so the error total can be logged more than
        // once.
        if (errorCount > 0)
        {
            Syslog.e("page out of bounds error occurred " + errorCount + " times");
        }
    }

    public NsFont getCurrentFont()
    {
        // Helvetica is created and registered on first use. setFont does not register a font, and
        // only addFont puts a font into the /Font dictionary written by renderPdf.
        if (currentFont == null)
        {
            currentFont = new NsFont(this.context,"Helvetica");
            addFont(currentFont);
        }
        return currentFont;
    }

    /**
     * Keep a copy in writer to be added at the end of the document
     */
    protected void addFont(NsFont font)
    {
        // There is no duplicate check, so registering the same font twice adds it to both lists
        // twice.
        fonts.add(font);
        doc.fonts.add(font);
    }

    static class PdfPageResources
    {
        private PdfResource resourceId;

        /**
         * Entries appended here are written inside the /XObject dictionary of the page resources
         * when the builder is not empty.
         */
        NsStringBuilder xObj = new NsStringBuilder();

        PdfPageResources(NsContext context)
        {
            resourceId = context.createResourceId();
        }
    }

}
