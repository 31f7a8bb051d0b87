/*
 * Renders PDFs with RenderForPdf, reads them back with PdfReader and checks the page content
 * streams. The shown helper pulls each string drawn with Tj, with its text-matrix position where a
 * Tm sets one, so the tests can compare where text sits. Tests cover a table of contents with page
 * numbers and footers, rows and columns of a minimised table with a spanning cell, an image moved
 * to the next page with the following text after it, and RenderUtils' column-width arithmetic on
 * its own.
 */
package com.ralnoro.ci.services.common.report.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;

class RenderForPdfTest {
    private static final LoggerForRenderer LOGGER = new RenderingExample.ExampleLogger();
    /**
     * Group 1 and 2 are x and y of an optional "1 0 0 1 x y Tm" matrix, a font selection in
     * between is skipped, and group 3 is the string shown; only strings written literally in
     * parentheses are matched.
     */
    private static final Pattern SHOWN_TEXT = Pattern.compile("(?:1 0 0 1 ([-\\d.]+) ([-\\d.]+) Tm\\s*)?(?:/\\S+ [\\d.]+ Tf\\s*)?\\((.*?)\\)Tj");

    /** The strings a page shows, in order, each with the position of its text matrix where one is set. */
    private static Map<String, float[]> shown(PdfReader reader, int page) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the stream's bytes survive intact for the
        // pattern.
        Matcher m = SHOWN_TEXT.matcher(new String(reader.getPageContent(page), "ISO-8859-1"));
        Map<String, float[]> texts = new LinkedHashMap<>();
        while (m.find()) {
            // putIfAbsent keeps the first occurrence of each string, so a later repeat neither
            // moves it in the order nor changes its position.
            texts.putIfAbsent(m.group(3), m.group(1) == null ? null
                    : new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)) });
        }
        return texts;
    }

    @Test
    void tableOfContentsGivesThePageEachSectionStartsOnAndEveryPageIsNumbered() throws Exception {
        List<String> sections = Arrays.asList("1. Alpha", "2. Beta", "3. Gamma");
        RendererProperties properties = new RendererProperties(Locale.US,
                new LocalizedProperties("Page", "Page {0} of {1}", "Contents", "Section"), sections, false);
        RenderForPdf pdf = new RenderForPdf(LOGGER, properties);
        for (String name : new String[] { "Alpha", "Beta", "Gamma" }) {
            pdf.addSection(name);
            pdf.addParagraph("About " + name, null);
        }
        PdfReader reader = new PdfReader((byte[]) pdf.closeDocument());

        // One contents page plus one page per section: 1 + 3 = 4.
        assertEquals(4, reader.getNumberOfPages());
        List<String> toc = new ArrayList<>(shown(reader, 1).keySet());
        assertEquals("Contents", toc.get(0));
        for (int i = 0; i < sections.size(); i++) {
            // The page number is the string drawn right after each entry; with contents on page 1,
            // section i from 0 starts on page i + 2, e.g. "2. Beta" on page 3.
            int entry = toc.indexOf(sections.get(i));
            assertEquals(Integer.toString(i + 2), toc.get(entry + 1));
            assertTrue(shown(reader, i + 2).containsKey(sections.get(i)));
        }
        for (int page = 1; page <= 4; page++) {
            // Every footer shows the total of 4, including the contents page drawn before the
            // other pages existed.
            assertTrue(shown(reader, page).containsKey("Page " + page + " of 4"), "footer of page " + page);
        }
    }

    @Test
    void spanningCellTakesARowOfItsOwnInAMinimisedTable() throws Exception {
        RenderForPdf pdf = new RenderForPdf(LOGGER, new RendererProperties(Locale.US, "Page {0} of {1}"));
        TableProperties table = new TableProperties();
        table.setColumns(2);
        // Minimised columns narrow to their content instead of sharing the width evenly.
        table.setMinimizeColumnWidths(true);
        table.setTableHeading("Heading");
        CellProperties cell = new CellProperties(CellProperties.CellAlignment.LEFT, 0);
        CellProperties span = cell.clone();
        span.setSpanColumns(true);
        pdf.beginTable(table);
        pdf.addCellToTable("a1", cell, null);
        pdf.addCellToTable("b1", cell, null);
        // a1 and b1 already fill the row, so the spanning cell starts a row of its own, and a2 and
        // b2 a further one.
        pdf.addCellToTable("across", span, null);
        pdf.addCellToTable("a2", cell, null);
        pdf.addCellToTable("b2", cell, null);
        pdf.endTable();
        Map<String, float[]> at = shown(new PdfReader((byte[]) pdf.closeDocument()), 1);

        // Equal y means the same row; PDF y grows upward, so a smaller y is lower on the page.
        assertEquals(at.get("a1")[1], at.get("b1")[1]);
        assertTrue(at.get("across")[1] < at.get("a1")[1]);
        assertTrue(at.get("a2")[1] < at.get("across")[1]);
        assertEquals(at.get("a1")[0], at.get("a2")[0]);
        assertEquals(at.get("b1")[0], at.get("b2")[0]);
        // minimised: the second column starts right after the short first one, not a third across the page
        assertTrue(at.get("b1")[0] - at.get("a1")[0] < 40);
    }

    @Test
    void anImageThatDoesNotFitBelowTheTextGoesOnTheNextPageAndTheTextFollowsIt() throws Exception {
        RenderForPdf pdf = new RenderForPdf(LOGGER, new RendererProperties(Locale.US, "Page {0} of {1}"));
        // Forty lines take enough of the first page that the 300 by 400 image cannot fit below
        // them.
        for (int i = 0; i < 40; i++) {
            pdf.addParagraph("Line " + i, null);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        pdf.addImage("chart", "chart.png", png.toByteArray());
        pdf.addParagraph("After the chart", null);
        PdfReader reader = new PdfReader((byte[]) pdf.closeDocument());

        assertEquals(2, reader.getNumberOfPages());
        String second = new String(reader.getPageContent(2), "ISO-8859-1");
        // " Do" draws the image, so finding it before "(After the chart)" shows the text follows
        // the image on page 2.
        assertTrue(second.indexOf(" Do") >= 0 && second.indexOf(" Do") < second.indexOf("(After the chart)"), second);
    }

    /**
     * Traced: 530 minus 100 and 50 leaves 380 for the invisible third column, marked by the last
     * argument 2. In the second case a 1:2 split of 300 gives 100 and 200, but the first column
     * stops at 60 and its 40 goes to the second, 200 + 40 = 240.
     */
    @Test
    void minimisedColumnsShareWhatIsLeftOfTheLineByHowFarTheyOverflow() {
        // fits: each column gets its widest cell and the invisible column the rest
        assertArrayEquals(new float[] { 100, 50, 380 }, RenderUtils.calculateOptimalColumnWidths(530,
                new float[] { 0, 0, 0 }, new float[] { 100, 50, 0 }, new float[] { 100, 50, 0 }, 2));
        // too wide: minimums first, then 300 points shared 1:2, but the first column stops at its widest cell
        assertArrayEquals(new float[] { 60, 240 }, RenderUtils.calculateOptimalColumnWidths(300,
                new float[] { 0, 0 }, new float[] { 60, 400 }, new float[] { 100, 200 }, -1));
        // Minimums 20 and 30 are taken first, leaving 250, which is shared 200:300, that is 2:3,
        // as 100 and 150: 20 + 100 = 120 and 30 + 150 = 180, both below their upper limits of 500
        // and 400.
        assertArrayEquals(new float[] { 120, 180 }, RenderUtils.calculateOptimalColumnWidths(300,
                new float[] { 20, 30 }, new float[] { 500, 400 }, new float[] { 200, 300 }, -1));
    }
}
