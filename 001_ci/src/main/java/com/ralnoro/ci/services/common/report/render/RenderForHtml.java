/*
 * Builds an HTML report in memory by appending markup to one shared buffer as callers add
 * sections, paragraphs, images, breaks and table cells, then wraps that buffer in a fixed page
 * template when the document is closed. Table state lives in two counters: a nonzero column count
 * means a table is open, and the current column says where the next cell goes. addBreaks,
 * addImage, addParagraph, addSection and beginTable first call endTable, so any open row and table
 * are closed before other markup follows. closeDocument should come last, since it returns the
 * finished page text.
 */
package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

public class RenderForHtml implements Renderer {
	protected static final String NEWLINE = System.getProperty("line.separator");

	protected static final String TOKEN_INSERT_BODY = "@INSERT_BODY@";
	protected static final String TOKEN_INSERT_TITLE = "@INSERT_TITLE@";
	/**
	 * Five non-breaking spaces stand in for each tab, but only in fixed-width (courier) text; see
	 * replaceSpecialChars.
	 */
	protected static final String TAB_REPLACEMENT = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

	/**
	 * closeDocument fills the two tokens through createHtmlWithTitle: the title token sits inside
	 * head and the body token inside a font element wrapping the whole body.
	 */
	protected static final String HTML_TEMPLATE = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"  />" + "  " + TOKEN_INSERT_TITLE + "</head>"
			+ "<body leftmargin=\"8\" rightmargin=\"8\" bgcolor=\"#FFFFFF\">"
			+ "<font face=\"sansserif\" size=\"3\" color=\"#002288\">" + TOKEN_INSERT_BODY + "</font></body></html>";

	protected LoggerForRenderer _logger;

	protected StringBuffer _sb = new StringBuffer();
	/**
	 * Zero means no table is open; endTable tests this and resets it, and beginTable sets it from
	 * the table properties.
	 */
	protected int _columnsInTable;
	/**
	 * Index of the next cell in the current row; createNewRow resets it to 0 and a spanning cell
	 * jumps it straight to the column count.
	 */
	protected int _currentColumn;
	/**
	 * Incremented before use, so the first section is numbered 1.
	 */
	protected int _sectionCounter;
	protected List<String> _allSections = new LinkedList<String>();
	protected String _subreportName;
	protected String _title;
	/**
	 * Remembered so addRow can pad a row with empty cells styled like the last real one.
	 */
	protected CellProperties _previousCellProperties;

	public RenderForHtml(LoggerForRenderer logger, RendererProperties rendererProperties) {
		_logger = logger;
		if (rendererProperties.getIncludeTableOfContents()) {
			// The HTML renderer does not produce a table of contents; only warn about it.
			logger.warn("HTML generator does not currently support table of contents");
		}
	}

	/**
	 * The table is closed first so the breaks land after it; zero or a negative count adds no
	 * breaks.
	 */
	public void addBreaks(int breaks) {
		endTable();
		for (int i = 0; i < breaks; i++) {
			addBreak();
		}
	}

	public void addCellToTable(String s, CellProperties cellProperties, FontProperties fontProperties) {
		addCell(s, cellProperties, fontProperties);
	}

	/**
	 * The src is id and imageName joined as they are, so id "img/" and name "chart.png" give src
	 * "img/chart.png"; the method always returns false.
	 */
	public boolean addImage(String id, String imageName, byte[] imageData) {
		if (id == null || imageName == null) {
			throw new UnsupportedOperationException("addImage method of RenderForHtml requires a valid id and image name");
		}
		endTable();
		String imageUrl = id + imageName;
		String htmlFragment = NEWLINE + "<br></br><img src=\"" + imageUrl + "\"></img><br></br><br></br><br></br>" + NEWLINE;
		_sb.append(htmlFragment);

		return false;
	}

	/**
	 * HTML has no pages, so a page break is a single line break; returns false.
	 */
	public boolean addPageBreak() {
		addBreak();
		return false;
	}

	/**
	 * No cell properties are passed, so the text gets no td wrapper, only the bold and font tags
	 * plus escaping.
	 */
	public void addParagraph(String string, FontProperties fontProperties) {
		endTable();
		String styledText = createHtmlForText(string, null, fontProperties);
		_sb.append(NEWLINE + "<p>" + styledText + "</p>" + NEWLINE);
	}

	/**
	 * Pads the row with empty cells until the column count is reached; e.g. in a 2-column table
	 * after one cell the current column is 1, so one empty cell brings it to 2 and the next
	 * addCell starts a new row. With no table open the count is 0 and nothing is added.
	 */
	public void addRow() {
		while (_currentColumn < _columnsInTable) {
			addCellToTable("", _previousCellProperties, null);
		}
	}

	/**
	 * E.g. the third section named "Totals" under subreport "Sales" becomes "3. Sales - Totals";
	 * the full name serves as both the anchor id and the heading text.
	 */
	public void addSection(String sectionName) {
		endTable();

		_sectionCounter++;

		String fullSectionName = null;
		if (_subreportName == null || _subreportName.isEmpty()) {
			fullSectionName = _sectionCounter + ". " + sectionName;
		} else {
			fullSectionName = _sectionCounter + ". " + _subreportName + " - " + sectionName;
		}
		_sb.append(NEWLINE + "<h1><a id=\"" + fullSectionName + "\">" + fullSectionName + "</a></h1>" + NEWLINE);

		_logger.debug("HTML renderer: beginning section " + fullSectionName);
		_allSections.add(fullSectionName);
	}

	/**
	 * Separates a subreport by closing any table and adding five line breaks; the subreport name
	 * itself is stored through setSubreportName.
	 */
	public void addSubreport(String subReportName) {
		addBreaks(5);
	}

	/**
	 * The heading is written before the column count is set, so the endTable call inside
	 * addParagraph sees no table and adds no closing tags.
	 */
	public void beginTable(TableProperties tableProperties) {
		endTable();
		if (tableProperties.getTableHeading() != null) {
			addBreak();
			addParagraph(tableProperties.getTableHeading(), tableProperties.getTableHeadingFontProperties());
		}
		_columnsInTable = tableProperties.getColumns();
		_sb.append(NEWLINE + "<table " + createHtmlForTable(tableProperties) + ">");
		createNewRow();
	}

	/**
	 * Closing the table here puts its final row and table end tags inside the body before it is
	 * wrapped in the template.
	 */
	public String closeDocument() {
		endTable();
		return createHtmlWithTitle(_sb.toString(), _title);

	}

	/**
	 * Returns true only when it actually closed a table; resetting the count to zero makes further
	 * calls no-ops.
	 */
	public boolean endTable() {
		if (_columnsInTable != 0) {
			closeCurrentRow();
			_sb.append("</table><br></br><br></br>" + NEWLINE);
			_columnsInTable = 0;
			return true;
		}
		return false;

	}

	public void setCoverPage(List<String> text, List<byte[]> images) {
		// TODO Add implementation
	}

	public void setSubreportName(String subreportName) {
		_subreportName = subreportName;
	}

	public void setTitle(String title) {
		_title = title;
	}

	protected void addBreak() {
		_sb.append("<br></br>");
	}

	/**
	 * A row is closed and a new one opened once the current column reaches the count; e.g. in 2
	 * columns, Header1 moves it to 1, Header2 to 2, and the next cell first starts a new row.
	 */
	protected void addCell(String s, CellProperties cellProperties, FontProperties fontProperties) {
		if (_currentColumn >= _columnsInTable) {
			closeCurrentRow();
			createNewRow();
		}
		_sb.append(createHtmlForText(s, cellProperties, fontProperties));

		// A spanning cell fills the rest of the row, so whatever cell comes next always begins a
		// fresh row.
		if (cellProperties.isSpanColumns()) {
			_currentColumn = _columnsInTable;
		} else {
			_currentColumn++;
		}
		_previousCellProperties = cellProperties;
	}

	protected void closeCurrentRow() {
		_sb.append("</tr>");
	}

	/**
	 * Null yields an empty string, so optional attributes can be appended without checks; the
	 * trailing space separates consecutive attributes.
	 */
	protected String createAttribute(String property, String value) {
		if (value != null) {
			return property + "=\"" + value + "\" ";
		} else {
			return "";
		}
	}

	/**
	 * With cell properties the text is wrapped in a td carrying only the attributes that are set;
	 * without them only inline tags are produced. Tags are closed in reverse order of opening:
	 * font, then b, then td.
	 */
	protected String createHtmlForText(String text, CellProperties cellProperties, FontProperties fontProperties) {
		StringBuffer result = new StringBuffer();

		if (cellProperties != null) {
			result.append(NEWLINE + "<td ");

			CellProperties.CellAlignment align = cellProperties.getAlignment();
			Color bgColor = cellProperties.getBackgroundColor();
			int indent = cellProperties.getIndent();

			if (align != null) {
				result.append(createAttribute("align", align.toString().toLowerCase()));
			}
			if (bgColor != null) {
				result.append(createAttribute("bgcolor", RenderUtils.getColorAsHexWithPound(cellProperties.getBackgroundColor())));
			}
			if (cellProperties.isSpanColumns()) {
				// A spanning cell's colspan equals the full column count of the current table.
				result.append(createAttribute("colspan", Integer.toString(_columnsInTable)));
			}
			if (indent != 0) {
				result.append(createAttribute("style", "padding-left: " + indent + "px"));
			}
			result.append(">");
		}

		boolean fixedFont = false;
		boolean customFontPresent = false;
		boolean bold = false;
		if (fontProperties != null) {

			// substring(1) drops the pound sign, leaving the six hex digits.
			String fontColor = RenderUtils.getColorAsHexWithPound(fontProperties.getColor()).substring(1);
			String fontFace = fontProperties.getFontFace().toString().toLowerCase();
			String fontSize = new Integer(fontProperties.getSize()).toString();
			// Courier text is forced to size 3 and flagged as fixed-width so its tabs get expanded
			// during escaping.
			if (fontFace.equals("courier")) {
				fontSize = "3";
				fixedFont = true;
			}
			bold = fontProperties.isBold();
			if (bold) {
				result.append("<b>");
			}
			customFontPresent = (fontColor != null || fontFace != null || fontSize != null);
			if (customFontPresent) {
				result.append("<font ");
				result.append(createAttribute("face", fontFace));
				result.append(createAttribute("size", fontSize));
				result.append(createAttribute("color", fontColor));
				result.append(">");
			}
		}

		// Put non-breaking spaces in empty cells
		String newText = prepareString(text, fixedFont);
		result.append(newText);

		if (customFontPresent) {
			result.append("</font>");
		}
		if (bold) {
			result.append("</b>");
		}
		if (cellProperties != null) {
			result.append("</td>");
		}

		return result.toString();
	}

	/**
	 * Builds the attribute string for the table tag, adding each property only when it is
	 * non-null; enum values are written as their lowercased names.
	 */
	protected String createHtmlForTable(TableProperties tableProperties) {
		StringBuffer result = new StringBuffer();

		Color bgColor = tableProperties.getBackgroundColor();
		Integer border = tableProperties.getBorder();
		Color borderColor = tableProperties.getBorderColor();
		Integer cellPadding = tableProperties.getCellPadding();
		Integer cellSpacing = tableProperties.getCellSpacing();
		TableProperties.TableFrame frame = tableProperties.getFrame();
		TableProperties.TableRules rules = tableProperties.getRules();

		if (bgColor != null) {
			result.append(createAttribute("bgcolor", RenderUtils.getColorAsHexWithPound(bgColor)));
		}
		if (border != null) {
			result.append(createAttribute("border", border.toString()));
		}
		if (borderColor != null) {
			result.append(createAttribute("bordercolor", RenderUtils.getColorAsHexWithPound(borderColor)));
		}
		if (cellPadding != null) {
			result.append(createAttribute("cellpadding", cellPadding.toString()));
		}
		if (cellSpacing != null) {
			result.append(createAttribute("cellSpacing", cellSpacing.toString()));
		}
		if (frame != null) {
			result.append(createAttribute("frame", frame.toString().toLowerCase()));
		}
		if (rules != null) {
			result.append(createAttribute("rules", rules.toString().toLowerCase()));
		}

		return result.toString();
	}

	/**
	 * The body is placed into the template first and the title tag second; a null title becomes
	 * the text "null" through string concatenation.
	 */
	protected String createHtmlWithTitle(String body, String title) {

		StringBuffer sb = new StringBuffer();
		String bodyWithLinks = sb + body;

		// substitute in body and title
		String withBody = RenderUtils.replaceToken(HTML_TEMPLATE, TOKEN_INSERT_BODY, bodyWithLinks);

		String titleTag = "<title>" + title + "</title>";
		return RenderUtils.replaceToken(withBody, TOKEN_INSERT_TITLE, titleTag);
	}

	protected void createNewRow() {
		_currentColumn = 0;
		_sb.append("<tr>");
	}

	/**
	 * Null or whitespace-only text becomes one non-breaking space so an empty cell still holds
	 * content.
	 */
	protected String prepareString(Object text, boolean fixedFont) {
		if (text == null) {
			return "&nbsp;";
		}
		String s = text.toString();
		if (RenderUtils.isWhitespaceOnly(s)) {
			return "&nbsp;";
		}
		return replaceSpecialChars(s, fixedFont);
	}

	/**
	 * Ampersands are escaped first so the entities produced by the later replacements are not
	 * escaped a second time; each newline becomes a paragraph tag.
	 */
	protected String replaceSpecialChars(String source, boolean fixedFont) {
		/*
		 * Replace any <, >, ", ', or & characters that are in the description
		 * of the cell.
		 */
		source = source.replaceAll("&", "&amp;");
		source = source.replaceAll("<", "&lt;");
		source = source.replaceAll(">", "&gt;");
		source = source.replaceAll("\"", "&quot;");
		source = source.replaceAll("\'", "&#39;");
		if (fixedFont) {
			source = source.replaceAll("\t", TAB_REPLACEMENT);
		}
		source = source.replaceAll("\n", "<p>");

		return source;
	}
}
