/*
 * Parses a TrueType font held in memory just far enough to turn characters into advance widths.
 * The constructor reads the table directory first, because every later reader finds its table
 * through that tag-to-location map: head and maxp give the glyph count, hhea and hmtx give one
 * metric per glyph, and cmap gives the character-to-glyph subtables. All readers share one
 * TrueTypeFontData cursor and seek before reading. Glyph lookup also moves that cursor, so the
 * position is not stable between calls. A width query maps a character to a glyph index through
 * the first format 4 subtable, then takes that glyph's advance width from the hmtx list.
 */
package com.solvenix.pdf.font;

import com.solvenix.log.Syslog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the tables of a TrueType font that are needed to measure the width of characters.
 */
public class TrueTypeFont {

    /**
     * Single read cursor shared by every reader in this class and by the inner cmap subtables.
     */
    private final TrueTypeFontData file;

    // Offset subtable
    protected int scalarType;
    protected int searchRange;
    protected int entrySelector;
    protected int rangeShift;
    /**
     * Directory entries keyed by their four-character tag; a repeated tag replaces the earlier
     * entry.
     */
    HashMap<String, TableLocation> tables = new HashMap<String, TableLocation>();

    protected int version;
    protected int fontRevision;
    protected int checksumAdjustment;
    protected int magicNumber;
    protected int flags;
    protected int unitsPerEm;
    protected Object created;
    protected Object modified;
    protected int xMin;
    protected int yMin;
    protected int xMax;
    protected int yMax;
    protected int macStyle;
    protected int lowestRecPPEM;
    protected int fontDirectionHint;
    protected int indexToLocFormat;
    protected int glyphDataFormat;

    // character to glyph mapping table
    private ArrayList<CMapSubTable> cMapTable = new ArrayList<CMapSubTable>();
    /**
     * One entry per glyph, in glyph index order, so a glyph index is also the list index.
     */
    ArrayList<HorizontalMetric> hMetrics = new ArrayList<HorizontalMetric>();

    /**
     * Number of glyphs from the maxp table; the hhea reader requires its metric count to equal
     * this.
     */
    private int glyphCount;

    public TrueTypeFont(TrueTypeFontData data2) {
        file = data2;
        init();
    }

    public TrueTypeFont(byte[] b) {
        file = new TrueTypeFontData(b);
        init();
    }

    public TrueTypeFont(InputStream is) throws IOException {
        this(new TrueTypeFontData(is));
    }

    /**
     * The order matters: the directory must be read before any table can be found, and the glyph
     * count from maxp must be known before hhea is checked against it.
     */
    private void init() {
        readOffsetTables();
        readHeadTable();
        readHorizontalMetricHeader();
        readCharacterMap();
    }

    /**
     * Expects the cursor at the start of the data, where the offset subtable and then the 16-byte
     * directory entries follow one after another.
     */
    protected void readOffsetTables() {
        scalarType = file.getUint32();
        int numTables = file.getUint16();
        searchRange = file.getUint16();
        entrySelector = file.getUint16();
        rangeShift = file.getUint16();

        for (int i = 0; i < numTables; i++) {
            String tag = file.getString(4);
            TableLocation tl = new TableLocation();
            tables.put(tag, tl);
            tl.checksum = file.getUint32();
            tl.offset = file.getUint32();
            tl.length = file.getUint32();

            // Offsets and lengths are unsigned 32-bit values held in an int, so a value with the
            // top bit set becomes negative and fails these checks.
            testTrue(tl.offset >= 0 && tl.offset <= file.data.length, "table offset");
            testTrue(tl.length >= 0 && tl.length <= file.data.length, "table length");
            if (!tag.equals("head")) {
                // the checksum of the head table is not checked
                TableLocation tl2 = tables.get(tag);
                if (tl2 != null) {
                    // The checksum pass seeks away and then restores the cursor, so the next
                    // directory entry is still read from the right place.
                    int calculateTableChecksum = calculateTableChecksum(tl2.offset, tl2.length);
                    testTrue(calculateTableChecksum == tl2.checksum, "checksum for "+tag);
                } else {
                    Syslog.e("table location is null");
                }
            } else {
                Syslog.noop();
            }
        }
    }

    protected int getGlyphIndex(int c) {
        // Only the first subtable listed in the cmap whose segment arrays were read is consulted.
        int glyphIndex = -1;
        // Returns -1 when no subtable was read as format 4, which makes every width zero.
        for (CMapSubTable sub : cMapTable) {
            if (sub.endCode != null) {
                glyphIndex = sub.getGlyphIndex(c);
                break;
            }
        }
        Syslog.noop("index for "+c+" "+glyphIndex);
        return glyphIndex;
    }

    /**
     * Any cmap version other than 0, or zero subtables, stops construction with an exception.
     */
    protected void readCharacterMap() {
        getSeekToTable("cmap");
        int cmapStart = file.tell();
        // Records the cmap start as the mark, so getOffset on the data is counted from here.
        file.mark();
        int cversion = file.getUint16();
        int numberOfSubs = file.getUint16();
        if (cversion != 0) {
            throw new IllegalStateException("expected character map version number to be 0");
        }
        if (numberOfSubs <= 0) {
            throw new IllegalStateException("expected number of subtables > 0 got " + numberOfSubs);
        }
        // Every encoding record is read first, in sequence, because reading a subtable body seeks
        // elsewhere and would lose the record position.
        for (int i = 0; i < numberOfSubs; i++) {
            CMapSubTable subTable = new CMapSubTable(cmapStart, file);
            cMapTable.add(subTable);
        }
        Iterator<CMapSubTable> iterator = cMapTable.iterator();
        while (iterator.hasNext()) {
            CMapSubTable cmst = iterator.next();
            cmst.readSubTable();
        }
    }

    /**
     * Any failed check aborts parsing with an IllegalStateException naming the check.
     */
    private void testTrue(boolean b, String name) {
        if (!b) {
            throw new IllegalStateException("assertion failed: " + name);
        }
    }

    /**
     * Sums the table as 32 bit words and restores the read position afterwards.
     */
    protected int calculateTableChecksum(int offset, int length2) {
        // Rounds the length up to whole 32-bit words, so a 6-byte table sums 2 words (8 bytes).
        // The int sum wraps on overflow, which matches comparing with the stored unsigned checksum
        // held as an int.
        int save = file.seek(offset);
        int sum = 0;
        int length = length2;
        int nLongs = (length + 3) / 4;
        while (nLongs-- > 0) {
            sum += file.getUint32();
        }
        file.seek(save);
        return sum;
    }

    protected void readHeadTable() {
        getSeekToTable("head");
        // getFixed keeps only the integer part, so version 1.0 (0x00010000) is stored as 1.
        version = file.getFixed();
        fontRevision = file.getFixed();
        checksumAdjustment = file.getUint32();
        magicNumber = file.getUint32();
        // A wrong magic value means this is not a valid head table, so construction fails.
        testTrue(magicNumber == 0x5F0F3CF5, "header magic number");
        flags = file.getUint16();
        unitsPerEm = file.getUint16();
        created = file.getDate();
        modified = file.getDate();
        xMin = file.getFword();
        yMin = file.getFword();
        xMax = file.getFword();
        yMax = file.getFword();
        macStyle = file.getUint16();
        lowestRecPPEM = file.getUint16();
        fontDirectionHint = file.getInt16();
        indexToLocFormat = file.getInt16();
        glyphDataFormat = file.getInt16();

        // the glyph count is read from the "maxp" table
        getSeekToTable("maxp");
        // These two halves of the maxp version are read only to reach numGlyphs, which follows
        // them.
        int version2 = file.getInt16();
        int subVersion = file.getInt16();
        glyphCount = file.getUint16();
    }

    /**
     * Most fields here are read only to advance the cursor: numberOfHMetrics sits 34 bytes into
     * hhea.
     */
    protected void readHorizontalMetricHeader() {
        getSeekToTable("hhea");
        int version3 = file.getFixed();
        int ascent = file.getFword();
        int descent = file.getFword();
        int linegap = file.getFword();
        int advanceWidthMax = file.getUFword();
        int minLeftSideBearing = file.getFword();
        int minRightSideBearing = file.getFword();
        int xMaxExtent = file.getFword();
        int caretSlopeRise = file.getInt16();
        int caretSlopeRun = file.getInt16();
        int caretOffset = file.getFword();
        int reserved1 = file.getInt16();
        int reserved2 = file.getInt16();
        int reserved3 = file.getInt16();
        int reserved4 = file.getInt16();
        int metricDataFormat = file.getInt16();
        int numberOfHMetrics = file.getUint16();
        // Requiring one full metric per glyph means hmtx is read as glyphCount pairs, with no
        // trailing left-side-bearing array.
        if (numberOfHMetrics != glyphCount) {
            throw new IllegalStateException("data mismatch in glyph count");
        }

        getSeekToTable("hmtx");
        for (int i = 0; i < numberOfHMetrics; i++) {
            HorizontalMetric metric = new HorizontalMetric(file);
            hMetrics.add(metric);
        }
    }

    private void getSeekToTable(String name) {
        getSeekToTable(name, 0);
    }

    /**
     * Throws if the font lacks the named table, so cmap, head, maxp, hhea and hmtx are all
     * required; the offset argument does not affect the seek.
     */
    private void getSeekToTable(String tableName, int offset) {
        TableLocation tl = tables.get(tableName);
        if (tl == null) {
            throw new IllegalStateException("cannot find index for " + tableName);
        }
        file.seek(tl.offset);
    }

    /**
	 * calculate the total width of an array of characters.
     */
    public int charsWidth(char[] chars, int start, int count) {
        // Widths are in font units and sum directly, so a count of 0 gives 0. The range start to
        // start+count-1 must lie inside the array.
        int sum = 0;
        for (int i = start; i < start + count; i++) {
            int charWidth = charsWidth(chars[i]);
            sum += charWidth;
        }
        return sum;
    }

    public int charsWidth(char[] chars) {
        return charsWidth(chars, 0, chars.length);
    }

    public int charsWidth(String s) {
        return charsWidth(s.toCharArray());
    }

    public int charsWidth(char ch) {
        int index = getGlyphIndex(ch);
        int width = 0;
        // An unmapped character (-1) or a glyph index beyond the metrics list contributes width 0.
        if (index >= 0 && index < hMetrics.size()) {
            HorizontalMetric hMetric = hMetrics.get(index);
            width = hMetric.advanceWidth;
        }
        return width;
    }

    private static class TableLocation {
        public int checksum;
        public int offset;
        public int length;
    }

    /**
     * Reads one 4-byte hmtx entry: an unsigned advance width, then a signed left side bearing.
     */
    static class HorizontalMetric {

        protected int advanceWidth;
        protected int leftSideBearing;

        public HorizontalMetric(TrueTypeFontData file2) {
            advanceWidth = file2.getUint16();
            leftSideBearing = file2.getInt16();
        }
    }

    /**
     * A subtable of the character to glyph mapping table.
     */
    class CMapSubTable {
        /**
         * Start of the cmap table; the subtable body is found at addr plus offset.
         */
        private int addr;
        private int offset;
        private int platformID;
        private int platformSpecificID;
        private int[] startCode;
        private int[] endCode;
        private int[] idDelta;
        private int[] idRangeOffset;
        private int format;
        private int addressOfIdRangeOffset;
        private int[] glyphIndexArray;

        /**
         * Reads one 8-byte encoding record at the current position: platform, platform-specific
         * encoding and a 32-bit offset from the cmap start.
         */
        public CMapSubTable(int mark, TrueTypeFontData file2) {
            addr = mark;
            int start = file2.getOffset();
            platformID = file2.getUint16();
            platformSpecificID = file2.getUint16();
            offset = file2.getUint32();
        }

        /**
         * Only format 4 fills the segment arrays; other formats leave endCode null, so the lookup
         * skips them.
         */
        public void readSubTable() {
            file.seek(addr + offset);
            format = file.getUint16();
            if (format == 4) {
                readFormat4SubTable();
            } else if (format == 0) {
                Syslog.noop();
            } else if (format == 2) {
                Syslog.noop();
            }
        }

        private void readFormat4SubTable() {
            int start = file.tell();
            int length = file.getUint16();
            int language = file.getUint16();
            int segCountX2 = file.getUint16();
            // These assign the enclosing font's fields, replacing the values read from the offset
            // subtable.
            searchRange = file.getUint16();
            entrySelector = file.getUint16();
            file.getUint16();
            // The table stores twice the segment count, so 0x0014 means 10 segments.
            int segmentCount = segCountX2 / 2;
            endCode = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                endCode[i] = file.getUint16();
            }
            int reservedPad = file.getUint16();
            if (reservedPad != 0) {
                throw new IllegalStateException("misaligned - reservedPad != 0");
            }
            startCode = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                startCode[i] = file.getUint16();
            }
            idDelta = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                idDelta[i] = file.getUint16();
            }
            // Kept so that lookups can address glyphIdArray relative to the idRangeOffset array,
            // which comes right before it.
            addressOfIdRangeOffset = file.tell();
            idRangeOffset = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                idRangeOffset[i] = file.getUint16();
            }
            // Whatever remains of the subtable after idRangeOffset is glyphIdArray, so its byte
            // count must be non-negative and even.
            int rlen = length - (file.tell() - start);
            if (rlen < 0 || rlen % 2 != 0) {
                throw new IllegalStateException("Something went wrong - invalid glyphIdArray[].length=" + rlen);
            }
        }

        /**
         * @return the glyph index for the character, or -1 if no segment contains it
         */
        int getGlyphIndex(int c) {
            // Scans the segments in order and uses the first one whose start-to-end range contains
            // c.
            int i = 0;
            for (i = 0; i < endCode.length; i++) {
                int end = endCode[i];
                int start = startCode[i];
                if (end >= c && start <= c) {
                    int offset2 = idRangeOffset[i];
                    int glyphIndex;
                    if (offset2 == 0) {
                        // idDelta is held as an unsigned 16-bit value, so the sum is reduced
                        // modulo 0x10000. For example, delta 0xFFFF (meaning -1) plus 'A' (0x41)
                        // gives 0x10040, which becomes glyph 0x40.
                        glyphIndex = (idDelta[i] + c);
                        if (glyphIndex >= 0x10000) {
                            glyphIndex -= 0x10000;
                        }
                    } else {
                        // Counts 16-bit words from idRangeOffset[i]: half the byte offset, plus c
                        // - start, plus i to step from the array start to entry i. With i=1,
                        // offset 4 and c - start = 2, the element is 5, read at base + 10.
                        int element = offset2 / 2;
                        element += c - start;
                        element += i;

                        int seek = addressOfIdRangeOffset + element * 2;
                        file.seek(seek);
                        glyphIndex = file.getUint16();
                        // Glyph 0 means the character is missing and is returned unchanged;
                        // otherwise the delta is added modulo 0x10000.
                        if (glyphIndex != 0) {
                            glyphIndex = (glyphIndex + idDelta[i]) % 0x10000;
                        }
                    }
                    return glyphIndex;
                }
            }
            return -1;
        }
    }
}
