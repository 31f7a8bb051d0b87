/*
 * Declares the operations a report builder calls to emit sections, paragraphs, tables, images and
 * breaks in some output format, ending with closeDocument, whose result type depends on the
 * implementation: the HTML renderer returns a String, and the example casts the PDF result to a
 * byte array.
 */
package com.ralnoro.ci.services.common.report.render;

import java.util.List;

public interface Renderer {
	public void addBreaks(int breaks);

	public void addCellToTable(String s, CellProperties cellProperties, FontProperties fontProperties);

	public boolean addImage(String id, String imageName, byte[] imageData);
	
	public boolean addPageBreak();

	public void addParagraph(String text, FontProperties fontProperties);

	public void addRow();

	public void addSection(String sectionName);

	public void addSubreport(String subReportName);

	public void beginTable(TableProperties tableProperties);

	public Object closeDocument();

	public boolean endTable();

	public void setCoverPage(List<String> text, List<byte[]> images);

	public void setSubreportName(String subreportName);

	public void setTitle(String title);
}
