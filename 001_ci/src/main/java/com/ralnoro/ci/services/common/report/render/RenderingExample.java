/*
 * Demonstrates the renderer calls by writing the same sample content once to an HTML file and
 * three times to PDF files: without a table of contents, with one, and with a cover page. Each
 * renderer is filled by addContent through the Renderer interface, then closed and written by a
 * format-specific helper that casts the closeDocument result to a String or a byte array. Files go
 * under C:\ on Windows and /tmp elsewhere; a failed write prints its stack trace and yields an
 * empty path.
 */
package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RenderingExample {
	public static void main(String[] str) {
		// Create an example logging object.
		LoggerForRenderer logger = new ExampleLogger();

		// Create rendering properties
		RendererProperties rendererPropertiesWithoutTOC = new RendererProperties(null, "Page {0} of {1}");
		// These labels are shared by the contents and cover-page property sets.
		LocalizedProperties localizedProperties = new LocalizedProperties("Page", "Page {0} of {1}",
				"Table of Contents for MyReport", "Report Section");
		RendererProperties rendererPropertiesWithTOC = new RendererProperties(null, localizedProperties,
				new ArrayList<String>(), false);
		RendererProperties rendererPropertiesWithCover = new RendererProperties(null, localizedProperties,
				new ArrayList<String>(), true);

		String filePath1 = null;
		String filePath2 = null;
		String filePath3 = null;
		String filePath4 = null;

		// Create an HTML file
		RenderForHtml htmlRenderer = new RenderForHtml(logger, rendererPropertiesWithoutTOC);
		addContent(rendererPropertiesWithoutTOC, htmlRenderer);
		filePath1 = writeToHtmlFile(htmlRenderer);

		// Create a PDF without a table of contents
		RenderForPdf pdfRenderer = new RenderForPdf(logger, rendererPropertiesWithoutTOC);
		addContent(rendererPropertiesWithoutTOC, pdfRenderer);
		filePath2 = writeToPdfFile(pdfRenderer, "WithoutTOC");

		// Create a PDF with a table of contents
		RenderForPdf pdfRenderer2 = new RenderForPdf(logger, rendererPropertiesWithTOC);
		addContent(rendererPropertiesWithTOC, pdfRenderer2);
		filePath3 = writeToPdfFile(pdfRenderer2, "WithTOC");

		// Create a PDF with a cover page
		RenderForPdf pdfRenderer3 = new RenderForPdf(logger, rendererPropertiesWithCover);
		addContent(rendererPropertiesWithCover, pdfRenderer3);
		filePath4 = writeToPdfFile(pdfRenderer3, "WithCoverPage");

		System.out.println("RendererExample finished.  Created files " + filePath1 + ", " + filePath2 + ", and "
				+ filePath3 + ", and " + filePath4 + ".");
		System.out.println("Look at the example files created.");

	}

	public static void addContent(RendererProperties rendererProperties, Renderer renderer) {
		// A cover page is set only when the properties ask for it, and it is given no images.
		if (rendererProperties.getIncludeCoverPage()) {
			// Create and set list of text strings.
			List<String> titlePageText = new ArrayList<String>();
			titlePageText.add("Campaign Name");
			titlePageText.add("Campaign Report");
			titlePageText.add("Created by Jordan Example");
			titlePageText.add("Generated on January 3, 2013 12:13 AM");
			titlePageText.add("Unless otherwise specified, time stamps in this report are in Eastern Daylight Time.");

			// There are no images on this cover page.
			renderer.setCoverPage(titlePageText, null);
		}

		// Create a standard cell alignment and font
		CellProperties cellProperties = new CellProperties(CellProperties.CellAlignment.CENTER, "F0F0F0", 0);
		FontProperties fontProperties = new FontProperties(false, FontProperties.FontFace.SANSSERIF, 3, Color.BLACK);
		FontProperties headerFontProperties = new FontProperties(false, FontProperties.FontFace.SANSSERIF, 4, Color.BLUE);

		// Add Introduction
		renderer.addSection("Introduction");
		// Runs for 1 through 9, adding nine paragraphs.
		for (int i = 1; i < 10; i++) {
			String s = "This is paragraph " + i + ".";
			renderer.addParagraph(s, fontProperties);
		}

		// Add table 1
		renderer.addSection("Section With Tables");
		TableProperties tableProperties = new TableProperties();
		tableProperties.setColumns(2);
		tableProperties.setCellPadding(2);
		tableProperties.setBorder(1);
		tableProperties.setMinimizeColumnWidths(true);
		tableProperties.setBackgroundColor(RenderUtils.getColor("F0F0F0"));
		tableProperties.setTableHeading("Example table heading");
		tableProperties.setTableHeadingFontProperties(fontProperties);

		renderer.addParagraph("Below is an example table #1.", fontProperties);
		createExampleTable(renderer, tableProperties, cellProperties, headerFontProperties, fontProperties);

		// The table's last cell spans all columns, so this cell starts a new row and addRow pads
		// it; in this 2-column table one empty cell follows it.
		renderer.addCellToTable("test addRow ", cellProperties, fontProperties);
		renderer.addRow();

		// Add table 2 (with no borders)
		tableProperties.setBorderColor(Color.WHITE);
		tableProperties.setBorder(0);
		tableProperties.setBackgroundColor(Color.WHITE);
		cellProperties.setBgColor(Color.WHITE);
		cellProperties.setAlignment(CellProperties.CellAlignment.LEFT);

		renderer
				.addParagraph(
						"Below is an example table #2.  Note that the cell borders are hidden and the cells are left-justified.",
						fontProperties);
		createExampleTable(renderer, tableProperties, cellProperties, headerFontProperties, fontProperties);

		// Add Final Section
		renderer.addSection("Final Section");
		renderer.addParagraph("This is a test.", fontProperties);
	}

	public static String writeToPdfFile(Renderer renderer, String endOfName) {
		try {
			// The cast expects the renderer to return a byte array; any other result type throws
			// and is caught below.
			byte[] bytes = (byte[]) renderer.closeDocument();
			String filePath = getExampleFilePath(endOfName, "pdf");
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(bytes);
			fos.close();
			return filePath;
		}
		catch (Throwable th) {
			th.printStackTrace();
			return "";
		}
	}

	public static String writeToHtmlFile(Renderer renderer) {
		try {
			String s = (String) renderer.closeDocument();
			// The HTML file always gets the "WithoutTOC" suffix.
			String filePath = getExampleFilePath("WithoutTOC", "html");
			File f = new File(filePath);
			FileUtils.writeStringToFile(f, s, "UTF-8");
			return filePath;
		}
		catch (Throwable th) {
			th.printStackTrace();
			return "";
		}
	}

	// Returns the filename to use for storing examples.
	protected static String getExampleFilePath(String endOfName, String extension) {
		String fileName = "RendererExample" + endOfName + "." + extension;
		// Picks the output directory from the operating system name.
		if (System.getProperty("os.name").startsWith("Windows")) {
			return "C:\\" + fileName;
		}
		else {
			return "/tmp/" + fileName;
		}
	}

	// This is an example logger that just prints log messages to standard output.
	// Use a logging object from your application.
	protected static class ExampleLogger implements LoggerForRenderer {
		protected void logMessage(String level, Object message) {
			System.out.println(new Date() + " " + level + " " + message);
		}

		public void error(Object message, Throwable cause) {
			logMessage("ERROR", message);
			cause.printStackTrace();
		}

		public void warn(Object message) {
			logMessage("WARN", message);
		}

		public void info(Object message) {
			logMessage("INFO", message);
		}

		public void debug(Object message) {
			logMessage("DEBUG", message);
		}
	}

	/**
	 * Produces a header row, a row with one spanning cell, ten rows of "1a"/"1b" through
	 * "10a"/"10b", and a final spanning row; the table is left open for the caller's next call to
	 * close. The spanning properties are a clone so the span flag does not leak into the shared
	 * cell properties.
	 */
	protected static void createExampleTable(Renderer renderer, TableProperties tableProperties,
			CellProperties cellProperties, FontProperties headerFontProperties, FontProperties fontProperties) {
		renderer.beginTable(tableProperties);

		CellProperties cellPropertiesForColumnSpan = cellProperties.clone();
		cellPropertiesForColumnSpan.setSpanColumns(true);

		renderer.addCellToTable("Header1", cellProperties, headerFontProperties);
		renderer.addCellToTable("Header2", cellProperties, headerFontProperties);
		renderer.addCellToTable("Example of cell that spans all columns", cellPropertiesForColumnSpan, fontProperties);

		for (int i = 1; i <= 10; i++) {
			renderer.addCellToTable(new Integer(i).toString() + "a", cellProperties, fontProperties);
			renderer.addCellToTable(new Integer(i).toString() + "b", cellProperties, fontProperties);
		}

		renderer.addCellToTable("Example of cell that spans all columns", cellPropertiesForColumnSpan, fontProperties);
	}
}
