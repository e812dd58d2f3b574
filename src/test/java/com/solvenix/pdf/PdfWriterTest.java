/*
 * Writes small PDFs with PdfWriter into a temporary folder and checks them by running the external
 * pdftotext program, whose text output the assertions search. pdfToText fails the test when the
 * program exits non-zero or prints "Error", so every test also checks that its file can be read.
 */
package com.solvenix.pdf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Needs pdftotext (poppler-utils) on the path.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String pdfToText(File pdf) throws Exception {
        // -layout keeps a table row's cells on one line, which the row patterns below rely on; "-"
        // sends the text to standard output, and merging standard error into it lets the "Error"
        // check see the program's complaints.
        Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the program cannot stall on a full
        // pipe.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String text = out.toString("UTF-8");
        // The output is the failure message, so a failed conversion shows what pdftotext printed.
        assertEquals(text, 0, process.waitFor());
        assertFalse(text, text.contains("Error"));
        return text;
    }

    @Test
    public void pdfWithParagraphAndTableShowsItsText() throws Exception {
        File file = new File(tmp.getRoot(), "report.pdf");
        PdfWriter doc = new PdfWriter(file);
        PdfPage page = doc.createPage();
        page.setFontSize(9);
        page.createParagraphView().setFontSize(18).setText("Mileage Summary");
        // getPageCount already counts the page just created, so the footer reads "Page 1".
        page.getFooter().setText("Page " + doc.getPageCount());

        NsTableView table = page.createTableView();
        table.getHeader().setFontSize(10).setText("Summary of Details");
        table.setFontSize(9);
        table.setWidth(NsView.WRAP_CONTENT);
        NsTableView.NsTableRow row = table.createTableRow();
        row.createTableCell().append("Category").setWidth(1.0f);
        row.createTableCell().append("Trips").setWidth(1.0f);
        row.createTableCell().append("Distance").setWidth(1.0f);
        row = table.createTableRow();
        row.createTableCell().append("Business");
        // An int is appended here; the text check expects it to appear as 12.
        row.createTableCell().append(12);
        row.createTableCell().append("345.6");
        page.finish();
        doc.close();

        String text = pdfToText(file);
        assertTrue(text, text.contains("Mileage Summary"));
        assertTrue(text, text.contains("Summary of Details"));
        // (?s) lets the dot match line breaks so the pattern can span the whole output, and \s+
        // between the words accepts any column gap.
        assertTrue(text, text.matches("(?s).*Category\\s+Trips\\s+Distance.*"));
        assertTrue(text, text.matches("(?s).*Business\\s+12\\s+345\\.6.*"));
        assertTrue(text, text.contains("Page 1"));
    }

    /**
     * Characters that delimit or escape a PDF string show as written.
     */
    @Test
    public void textWithPdfStringDelimitersShowsAsWritten() throws Exception {
        File file = new File(tmp.getRoot(), "text.pdf");
        PdfWriter doc = new PdfWriter(file);
        PdfPage page = doc.createPage();
        page.setFontSize(9);
        // As text this is Est.($) (C:\notes\b): parentheses delimit PDF literal strings and a
        // backslash escapes inside them, and \n and \b are themselves PDF escape sequences, so
        // each must be escaped to show as written.
        page.createParagraphView().setText("Est.($) (C:\\notes\\b)");
        page.finish();
        doc.close();
        String text = pdfToText(file);
        assertTrue(text, text.contains("Est.($) (C:\\notes\\b)"));
    }

    /**
     * A document closed without pages still gets a page and opens.
     */
    @Test
    public void documentWithoutPagesStillOpens() throws Exception {
        File file = new File(tmp.getRoot(), "empty.pdf");
        PdfWriter doc = new PdfWriter(file);
        doc.close();
        // Read after close, so close itself is what adds the page.
        assertEquals(1, doc.getPageCount());
        // Only the conversion's success is checked here, not any text.
        pdfToText(file);
    }
}
