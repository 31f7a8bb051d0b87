/*
 * Renders a two-column HTML table with RenderForHtml and checks the exact markup for the title,
 * table colour and border, cell alignment, background, padding indent, font, escaping and a
 * spanning cell.
 */
package com.ralnoro.ci.services.common.report.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class RenderForHtmlTest {

    @Test
    void cellsCarryTheirAlignmentColoursIndentAndSpan() {
        RenderForHtml html = new RenderForHtml(new RenderingExample.ExampleLogger(),
                new RendererProperties(Locale.US, "Page {0} of {1}"));
        html.setTitle("Report");
        TableProperties table = new TableProperties();
        table.setColumns(2);
        table.setBorder(1);
        table.setBackgroundColor(RenderUtils.getColor("F0F0F0"));
        // Right alignment, background FFCC00 and indent 4 become align, bgcolor "#FFCC00" and
        // padding-left: 4px.
        CellProperties cell = new CellProperties(CellProperties.CellAlignment.RIGHT, "FFCC00", 4);
        // The clone shares those settings, so colspan is the only difference in the spanning
        // cell's expected markup.
        CellProperties span = cell.clone();
        span.setSpanColumns(true);
        html.beginTable(table);
        html.addCellToTable("x<y", cell, new FontProperties(true, FontProperties.FontFace.SANSSERIF, 2, Color.BLUE));
        // The row ends after one of its two cells; the expected markup shows the empty second cell
        // written as &nbsp; with the same properties before the row closes.
        html.addRow();
        html.addCellToTable("both", span, null);
        String page = html.closeDocument();

        String td = "<td align=\"right\" bgcolor=\"#FFCC00\" style=\"padding-left: 4px\" >";
        assertTrue(page.contains("<title>Report</title>"), page);
        assertTrue(page.contains("<table bgcolor=\"#F0F0F0\" border=\"1\" >"), page);
        // "<" is escaped as &lt;, bold wraps the font tag, and Color.BLUE is written as 0000FF
        // without a "#".
        assertTrue(page.contains(td + "<b><font face=\"sansserif\" size=\"2\" color=\"0000FF\" >x&lt;y</font></b></td>"), page);
        assertTrue(page.contains(td + "&nbsp;</td></tr><tr>"), page);
        assertTrue(page.contains("<td align=\"right\" bgcolor=\"#FFCC00\" colspan=\"2\" style=\"padding-left: 4px\" >both</td></tr></table>"), page);
    }
}
