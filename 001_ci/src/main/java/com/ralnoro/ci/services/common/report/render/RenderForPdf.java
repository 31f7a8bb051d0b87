/*
 * Renders a report to PDF bytes with the iText library, keeping one iText document, writer and
 * byte buffer for the report and streaming paragraphs, sections, images and tables into them as
 * the Renderer calls arrive. Table cells are held back until endTable, when column widths can be
 * computed, and blank lines asked for by breaks are held in a counter and written only just before
 * the next paragraph or table. When a table of contents is wanted, the constructor first renders
 * it once into a throwaway document to learn how many pages it fills, so section page numbers can
 * allow for it. closeDocument appends the cover page and table of contents after the body, rotates
 * them to the front, then reads the finished PDF back and stamps a page number on every page.
 */
package com.ralnoro.ci.services.common.report.render;

import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.PngImage;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This renderer renders the report data in a PDF file using the iText pdf libraries.
 */
public class RenderForPdf implements Renderer {
	// Many constant values are given in units of inches * 72 (point units in
    // the iText library)
    protected static final int WIDTH_EXCLUDING_MARGINS = 540;
    
    // Maximum table width, kept a little below the width between the margins
    protected static final int MAX_WIDTH_FOR_TABLE_WITH_BUFFER = 530; 
    /**
     * Gap in points taken off the usable page height when an image is scaled to fit.
     */
    protected static final int VISIBLE_SPACE = 5;
    /**
     * Usable page height in points, 792 for a letter page less two 36 point margins; a table at
     * least this tall is never kept together.
     */
    protected static final int PAGE_HEIGHT = 720;
    
    // Vertical position below which a table that is not kept together is moved to the next page
    protected static final int ORPHAN_CUTOFF = 115;
    
    // Vertical position above which the current position is considered the top of a page
    protected static final int TOP_OF_PAGE = 755; 
    /**
     * Lower bound that, with ORPHAN_CUTOFF, marks the strip near the bottom of a page from which a
     * table is moved to the next page.
     */
    protected static final int NEXT_PAGE_CUTOFF = 64;
    
    // Position after which tables will not be required to be kept together to avoid
    // infinitely starting the table then moving to the next page from having no space left.
    protected static final int KEEP_TOGETHER_CUTOFF = 539;
    /**
     * Half-inch margin used on all four sides of every page.
     */
    protected static final int MARGIN = 36; 
    /**
     * Half of the 792 point letter page height, used to place the cover image.
     */
    protected static final int VERTICAL_CENTER = 396;
    /**
     * Half of the 612 point letter page width; the cover image and the page numbers are centered
     * on it.
     */
    protected static final int HORIZONTAL_CENTER = 306;
    /**
     * The cover image is shrunk to fit within WIDTH_EXCLUDING_MARGINS by this height when it is
     * larger in either direction.
     */
    protected static final int TITLE_PAGE_IMAGE_MAX_HEIGHT = 300;
    /**
     * With TITLE_PAGE_IMAGE_MIN_HEIGHT, the box a cover image is fitted to when it is smaller than
     * this in either direction.
     */
    protected static final int TITLE_PAGE_IMAGE_MIN_WIDTH = 130;
    protected static final int TITLE_PAGE_IMAGE_MIN_HEIGHT = 100;
    /**
     * The logo image is always scaled to fit this box, keeping its proportions.
     */
    protected static final int SAS_LOGO_WIDTH = 150;
    protected static final int SAS_LOGO_HEIGHT = 75; 
	/**
	 * Font sizes are in points.
	 */
	protected static final int FONT_SIZE_FOR_SECTION_TITLE = 14;
	protected static final int FONT_SIZE_FOR_TOC_TITLE = 14;
	protected static final int FONT_SIZE_FOR_TOC_ENTRY = 12;
    /**
     * Size used when no FontProperties are given.
     */
    protected static final int DEFAULT_FONT_SIZE = 10;
    /**
     * Each tab in cell and paragraph text becomes these five spaces.
     */
    protected static final String TAB_REPLACEMENT = "     ";
    
    /**
     * Shared properties for the heading cell that beginTable places at the top of a table.
     */
    protected static final CellProperties TABLE_HEADING_CELL_PROPERTIES = new CellProperties(CellProperties.CellAlignment.LEFT, 0);

    /**
     * Receives debug messages about layout decisions.
     */
    protected LoggerForRenderer _logger;
    /**
     * Supplies the options read here: cover page, table of contents, locale and the texts for the
     * table of contents and page numbers.
     */
    protected RendererProperties _rendererProperties;
    /**
     * The current iText document; createNewDocument replaces it, so the sizing pass and the real
     * render each use their own.
     */
    protected Document _document;
    /**
     * Buffer the writer fills; addPageNumbers reads it back after the document is closed.
     */
    protected ByteArrayOutputStream _baos;
    /**
     * Table being built, or null when none is open; endTable uses null to know there is nothing to
     * finish.
     */
    protected PdfPTable _currentTable;
    protected TableProperties _tableProperties;
    /**
     * Cells of the open table in the order they were added, held until endTable sets the widths.
     */
    protected List<PdfPCell> _allCells;
    protected PdfPCell _invisibleCell; // Invisible cell containing no text used to collapse the table columns
    /**
     * Widest measured cell per column, the natural width when widths are minimized.
     */
    protected float[] _columnWidths;
    /**
     * Widest single word per column, filled only for cells that require a minimum column size.
     */
    protected float[] _columnWidthsMin;
    /**
     * Per column, the sum of how far each cell's width exceeded the column minimum at the time it
     * was added.
     */
    protected float[] _columnWidthsSum;
    /**
     * Zero-based column the next cell goes into; it wraps to 0 at the end of each row.
     */
    protected int _currentColumn;
    protected int _columnCount;
    /**
     * Index of the extra column that only holds invisible cells, or -1 when the table has none.
     */
    protected int _invisibleColumnNumber;
    /**
     * Counts sections so far; it numbers chapter titles and tells addSection whether a page break
     * is needed.
     */
    protected int _sectionCounter;
    protected PdfWriter _writer;
    /**
     * Each entry is a section title, a newline and its page number, which addTableOfContents
     * splits back into two cells.
     */
    protected List<String> _sections = new LinkedList<String>();
    /**
     * Pages the table of contents fills, added to every section page number.
     */
    protected int _pagesInTableOfContents;
    protected String _title;
    protected String _subreportName;
    /**
     * Blank lines waiting to be written; applyBreakBuffer writes them and newPage discards them.
     */
    protected int _breakBuffer;
    protected BaseFont _baseFontGeneral;
    protected BaseFont _baseFontMonospaced;
    protected Font _preformattedFont;
    /**
     * Properties of the last cell added, reused by addRow for the padding cells.
     */
    protected CellProperties _previousCellProperties;
    /**
     * Cover lines: first the title, then the subtitle, then any further lines.
     */
    protected List<String> _coverPageText;
    protected byte[] _coverPageImage;
    /**
     * Logo bytes, the first of the two images given to setCoverPage.
     */
    protected byte[] _sasLogo;

	/**
	 * Fonts must be ready before any Font is built, so initializeFonts runs first; if it fails the
	 * constructor throws a RuntimeException.
	 */
	public RenderForPdf(LoggerForRenderer loggerForRenderer, RendererProperties rendererProperties) {
        _logger = loggerForRenderer;
        _rendererProperties = rendererProperties;
        initializeFonts();
        // Filler cell for the invisible column; it has no border, so it draws nothing.
        _invisibleCell = new PdfPCell(new Paragraph("")); //$NON-NLS-1$
        _invisibleCell.setBorderWidth(0.0f);
        
        try {
            // First render to a temporary document to get the length of the table of contents
            if (_rendererProperties.getIncludeTableOfContents()) {
                // The sizing pass writes into its own document, which is dropped when the second
                // createNewDocument replaces the document, writer, buffer and section list.
                createNewDocument();
                _pagesInTableOfContents = calculatePagesInTableOfContents(rendererProperties.getTableOfContents());
                _logger.debug("number of sections " + _rendererProperties.getTableOfContents().size() + " pages in TOC " + _pagesInTableOfContents); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Now that we know the size of the table of contents, render again including it
            createNewDocument();
            // reorderPages in closeDocument depends on the writer being in linear page mode.
            _writer.setLinearPageMode(); // ensures that pages are in order
        } catch (DocumentException e) { 
            handleDocumentException(e);
        }
        // The document is opened here, so content calls can follow construction directly.
        _document.open();
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addBreaks(int)
     */
	@Override
	public void addBreaks(int breaks) {
        // Breaks are only counted here; they are written by applyBreakBuffer before the next
        // paragraph or table, and a page break discards them.
        endTable(); // Should never be necessary but just in case
        addToBreakBuffer(breaks);
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addCellToTable(String, CellProperties, FontProperties)
     */
	@Override
	public void addCellToTable(String str, CellProperties cellProperties, FontProperties fontProperties) {
        // The text goes through the shared cell path with no link target; a null FontProperties
        // gives the default 10 point font.
        str = replaceTab(str);
        addCell(str, null, cellProperties, convertToITextFont(fontProperties));
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addImage(java.lang.String, java.lang.String, byte[])
     */
	@Override
	public boolean addImage(String id, String name, byte[] imageBytes) {
        // A null byte array is rejected before any open table is ended.
        if (imageBytes == null) {
            throw new UnsupportedOperationException("addImage method of RenderForPdf requires the byte contents of the image"); //$NON-NLS-1$
        }
        try {
        	endTable(); // End any open table before the image is added.

            // The bytes are decoded as PNG only; an IOException from decoding is rethrown
            // unchecked.
            Image pngImage = PngImage.getImage(imageBytes);
            pngImage.setAlignment(Image.LEFT);
            _logger.debug("image width " + pngImage.width() + " height " + pngImage.height() + " vertical position " + _writer.getVerticalPosition(true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            // Scale image if needed. PDF width is expressed in points, equaling 1/72 inch
            int scaleX = 72;
            // LETTER.right(72) is the 612 point page width less 72, that is 540 points.
            int widthAvailable = (int)PageSize.LETTER.right(scaleX);
            // The image may take a page between the margins, less a small gap; in the flow it goes
            // to the next page when it does not fit below the current position, and the text
            // added after it follows it.
            int heightAvailable = (int) (_document.top() - _document.bottom()) - VISIBLE_SPACE;
            // Only larger images are scaled, keeping their proportions; for example 1080 by 400
            // becomes 540 by 200, and a smaller image keeps its own size.
            if (pngImage.width() > widthAvailable || pngImage.height() > heightAvailable) { 
                pngImage.scaleToFit(widthAvailable, heightAvailable);
            }
            _document.add(pngImage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (DocumentException e) {
        	handleDocumentException(e);
		}
        return true; // Render always succeeds
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addPageBreak()
     */
	@Override
	public boolean addPageBreak() {
		// Any open table is ended first and pending breaks are dropped, so the next page starts at
		// its top.
		newPage(true);
        return true;
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addParagraph(java.lang.String, com.ralnoro.ci.services.common.report.render.FontProperties)
     */
	@Override
	public void addParagraph(String string, FontProperties fontProperties) {
        // Any open table is finished and pending blank lines are written before the paragraph, so
        // text never lands inside a table.
        endTable();
        applyBreakBuffer();
        
        Font myFont = convertToITextFont(fontProperties);
        Paragraph p = new Paragraph(replaceTab(string), myFont);
        try {
            _document.add(p);
        } catch (DocumentException e) {
            handleDocumentException(e);
        }
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addRow()
     */
	@Override
	public void addRow() {
        // Pads the rest of the current row with empty cells, styled like the last cell, until the
        // column index wraps to 0; when the row is already complete nothing is added.
        while (_currentColumn != 0) { // Add empty cells until the end of the current row
            addCellToTable("",_previousCellProperties, null); //$NON-NLS-1$
        }
    }

	/**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addSection(java.lang.String)
     */
	@Override
	public void addSection(String sectionName) {
		// Each section after the first starts on a new page and becomes a numbered chapter whose
		// title is also a link destination, recorded with its page number for the table of
		// contents.
		try {
			if(_sectionCounter != 0) { // no page break before the first section
				newPage(true);
			}
			
			// The counter is incremented before use, so the first chapter is numbered 1.
			_sectionCounter++;
			String chapterName = null;
			if(_subreportName != null && !_subreportName.isEmpty()) {
				chapterName = _sectionCounter + ". " + _subreportName + " - " + sectionName;
			}else {
				chapterName = _sectionCounter + ". " + sectionName;
			}
			_logger.debug("PDF renderer: beginning section " + chapterName);
	        // The body is later moved behind the table of contents and cover page, so the page is
	        // shifted by their length; for example writer page 3, a two page table of contents and
	        // a cover give 3 + 2 + 1 = 6.
	        int pageNumber = _writer.getPageNumber() + _pagesInTableOfContents;
	        if (_rendererProperties.getIncludeCoverPage()) {
	        	pageNumber += 1;
	        }
	        
			// Top level section should be larger text
			Font titleFont = new Font(_baseFontGeneral, FONT_SIZE_FOR_SECTION_TITLE, Font.BOLD);
			Chunk chunk = new Chunk(chapterName, titleFont);
			// The destination name is the full chapter title; addTableOfContents links to it by
			// the same string.
			chunk.setLocalDestination(chapterName);
			Paragraph pTitle = new Paragraph(chunk);
			Chapter ch = new Chapter(pTitle, _sectionCounter);
			// The number is already part of the title text, so iText adds none of its own.
			ch.setNumberDepth(0); // means no numbers before chapter name
			_document.add(ch);
	        // A title containing a newline would split into more fields in addTableOfContents,
	        // moving the page number out of the second field.
	        _sections.add(chapterName + "\n" + pageNumber); //$NON-NLS-1$
		} catch (DocumentException e) {
			handleDocumentException(e);
		}
	}
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#addSubreport(java.lang.String)
     */
	@Override
	public void addSubreport(String subReportName) {
    	//nothing to really do for PDF
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#beginTable(com.ralnoro.ci.services.common.report.render.TableProperties)
     */
	@Override
	public void beginTable(TableProperties properties) {
    	// Any open table is ended, one blank line is queued before the new table, and the heading,
    	// if any, becomes its first cell.
    	try {
    		endTable(); // Should never be necessary but just in case
            addToBreakBuffer(1);
            _columnCount = properties.getColumns();
            _currentColumn = 0;
            // An extra invisible column is added only when the table has a heading and minimized
            // widths; _invisibleColumnNumber is its index, one past the requested columns.
            if (properties.getTableHeading() != null && properties.isMinimizeColumnWidths()) {
            	_invisibleColumnNumber = _columnCount;
            	_columnCount++;
            } else {
            	_invisibleColumnNumber = -1; // -1 means no invisible column
            }
            _currentTable = new PdfPTable(_columnCount);
            _columnWidths = new float[_columnCount];
            _columnWidthsMin = new float[_columnCount];
            _columnWidthsSum = new float[_columnCount];
            _allCells = new LinkedList<PdfPCell>();
            // Without minimized widths the table fills the page width, and endTable later fixes it
            // at 540 points.
            if (!properties.isMinimizeColumnWidths()) {
            	_currentTable.setWidthPercentage(100); // table will take up entire page
            	if (_columnCount == 2) { // first column takes a third of the width
            		_currentTable.setWidths(new float[] { 1, 2 });
            	}
            }
            _currentTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The enum ordinal is passed as iText's alignment code, so its order has to follow
            // those codes.
            if (properties.getHorizontalAlignment() != null) {
            	_currentTable.setHorizontalAlignment(properties.getHorizontalAlignment().ordinal());
            }
            _tableProperties = properties;
            // The heading cell spans every column and does not advance the column index.
            if (_tableProperties.getTableHeading() != null) {
            	addHeadingToTable(_tableProperties.getTableHeading(), _tableProperties.getTableHeadingFontProperties());
            }
        } catch (DocumentException e) { 
            handleDocumentException(e);
        }
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#closeDocument()
     */
	@Override
	public Object closeDocument() {
    	// Steps run in a fixed order: end the last table and page, append cover and contents,
    	// rotate them to the front, close, then stamp page numbers on the closed bytes.
    	try {
            _logger.debug("closing document"); //$NON-NLS-1$
            // Ending the page makes the body's page count final before it is read below.
            newPage(true);
            if (_rendererProperties.getIncludeCoverPage() || _rendererProperties.getIncludeTableOfContents()) {
            	// Passing null only returns the current page count, which marks where the appended
            	// pages begin.
            	int totalPriorToToc = _writer.reorderPages(null);
                if (_rendererProperties.getIncludeCoverPage()) {
                    addCoverPage();
                }
                if (_rendererProperties.getIncludeTableOfContents()) {
                    addTableOfContents(true);
                }
                // Brings the cover and contents pages, added last, to the front.
                reorderPages(totalPriorToToc);
            }
            // The document must be closed before its bytes are complete enough for addPageNumbers
            // to read them back.
            _document.close();
            // The returned object is the stamped PDF as a byte array.
            byte[] result = addPageNumbers();
            return result;
        } catch (DocumentException e) { 
            handleDocumentException(e);
        }
    	return null;
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#endTable()
     */
	@Override
	public boolean endTable() {
    	try {
    		// Returns false when no table is open; otherwise the widths are settled, the buffered
    		// cells added, page placement chosen, and the table written.
    		if (_currentTable == null) {
    			return false;
    		}
            _logger.debug("closing table " + _tableProperties.getTableHeading() + " with comments " + _tableProperties.getComments()); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Minimized widths come from the measurements gathered in addCell, bounded by 530
            // points; otherwise the table is fixed at the full 540 point width.
            if (_tableProperties.isMinimizeColumnWidths()) {
                _logger.debug("table stats: " + Arrays.toString(_columnWidthsMin) + " " + Arrays.toString(_columnWidths) + " " + Arrays.toString(_columnWidthsSum)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            	_columnWidths = RenderUtils.calculateOptimalColumnWidths(MAX_WIDTH_FOR_TABLE_WITH_BUFFER, _columnWidthsMin, _columnWidths, _columnWidthsSum, _invisibleColumnNumber);
                _logger.debug("new table widths " + Arrays.toString(_columnWidths)); //$NON-NLS-1$
                _currentTable.setTotalWidth(_columnWidths);
            } else {
            	_currentTable.setTotalWidth(WIDTH_EXCLUDING_MARGINS);
            }
            // Locking the width makes iText use these widths, so the table height is known once
            // the cells are added.
            _currentTable.setLockedWidth(true);
            
            // The column widths are known only now, so all the cells are added at once
            for (PdfPCell cell : _allCells) {
                _currentTable.addCell(cell);
            }
            // The writer's vertical position is measured from the page bottom and falls as content
            // is added; near 756 the page is still empty.
            float verticalPosition = _writer.getVerticalPosition(true);
			// A table is kept together only if it fits on a page and the page already holds
			// content below the cutoff; from the top of an empty page it is allowed to split, so
			// it cannot be pushed on forever.
			boolean keepTogether = _currentTable.getTotalHeight() < PAGE_HEIGHT && verticalPosition < KEEP_TOGETHER_CUTOFF;
			_currentTable.setKeepTogether(keepTogether);
            boolean newPage = false;
            if (!keepTogether) {
            	// A split table starting in the low strip is moved on; for example a position of
            	// 100 lies between 64 and 115 and starts a new page, while 50 or 200 do not.
            	newPage = verticalPosition < ORPHAN_CUTOFF && verticalPosition > NEXT_PAGE_CUTOFF;
            	if (newPage) {
                    newPage(false);
            	}
            }
            _logger.debug("table details: heading " + _tableProperties.getTableHeading() + " height " + _currentTable.getTotalHeight() + " vertical position " + verticalPosition + " cells " + _allCells.size() + " columns " + _columnCount + " keep together " + keepTogether + " new page " + newPage); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            // Pending breaks are written just before the table; newPage above clears them, so a
            // moved table starts at the top of the page.
            applyBreakBuffer();
            _document.add(_currentTable);
            
            // Leave a break after the table
            _logger.debug("new starting position: " + _writer.getVerticalPosition(true)); //$NON-NLS-1$
            // Queues one blank line after the table, written before whatever comes next.
            addToBreakBuffer(1);
            _currentTable = null;
            return true;
        } catch (DocumentException e) { 
            handleDocumentException(e);
        }
        return true;
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#setCoverPage(java.util.List, java.util.List)
     */
	@Override
	public void setCoverPage(List<String> text, List<byte []> images) {
        // Throws unless the properties ask for a cover page.
        if (!_rendererProperties.getIncludeCoverPage()) {
        	throw new UnsupportedOperationException();
        }
        _coverPageText = text;
        // Images are taken only when exactly two are given: the logo first, then the cover image;
        // any other count leaves earlier images unchanged.
        if (images != null && images.size() == 2) {
        	_sasLogo = images.get(0);
            _coverPageImage = images.get(1);        	
        }
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#setSubreportName(java.lang.String)
     */
	@Override
	public void setSubreportName(String subreportName) {
        // A non-empty name is placed between the number and the name in each later section title.
        _subreportName = subreportName;
    }
    
    /**
     * @see com.ralnoro.ci.services.common.report.render.Renderer#setTitle(java.lang.String)
     */
	@Override
	public void setTitle(String title) {
        _title = title;
    }
    
    /**
     * Adds a cell with no heading styling; see the full overload.
     */
    protected void addCell(String str, String goToDestination, CellProperties cellProperties, Font font) {
        addCell(str, goToDestination, cellProperties, font, false);
    }
    
    /**
     * Builds a cell as plain text, an internal link to goToDestination, or an external link,
     * queues it for endTable, applies table then cell styling, and advances the column, measuring
     * text widths when the table minimizes columns.
     */
    @SuppressWarnings("deprecation")
	protected void addCell(String str, String goToDestination, CellProperties cellProperties, Font font, boolean heading) {
    	// A null text becomes an empty cell.
    	if (str == null) {
			str = ""; //$NON-NLS-1$
		}
    	PdfPCell pdfCell;
        // An internal destination takes precedence over a URL when both are present.
        if (goToDestination == null && cellProperties.getUrlLink() == null) {
        	pdfCell = new PdfPCell(new Phrase(str, font));
        } else if (goToDestination != null) {
        	Chunk chunk = new Chunk(str, font);
            chunk.setLocalGoto(goToDestination);
            Paragraph p = new Paragraph(chunk);
            pdfCell = new PdfPCell(p);
        } else { // url link
        	Font urlFont = new Font(font);
        	urlFont.setStyle(Font.UNDERLINE);
        	urlFont.setColor(Color.BLUE);
        	Chunk chunk = new Chunk(str, urlFont);
        	String url = convertUrl(cellProperties.getUrlLink());
        	chunk.setAnchor(url);
        	Paragraph p = new Paragraph(chunk);
        	pdfCell = new PdfPCell(p);
        }
    	// The cell is queued before its styling is set; it is added to the table only in endTable.
    	_allCells.add(pdfCell);
    	// Recorded for addRow to pad the row with matching cells.
    	_previousCellProperties = cellProperties;
    	// Table-wide padding, background and border come first, so a cell background set below
    	// overrides the table's.
    	if (_tableProperties != null) {
    		if (_tableProperties.getCellPadding() != null) {
        		pdfCell.setPadding(calculatePdfCellPadding(_tableProperties.getCellPadding()));        		
        	}
        	if (_tableProperties.getBackgroundColor() != null) {
        		pdfCell.setBackgroundColor(_tableProperties.getBackgroundColor());
        	}
        	if (_tableProperties.getBorder() != null) {
        		pdfCell.setBorderWidth(_tableProperties.getBorder().intValue());
        	}
    	}
    	// Defaulted here for the styling that follows.
    	if (cellProperties == null) {
    		cellProperties = new CellProperties();
    	}
    	// Indent is added on top of the left padding already set.
    	if (cellProperties.getIndent() != 0) {
    		pdfCell.setPaddingLeft(pdfCell.getPaddingLeft() + cellProperties.getIndent());
    	}
    	if (cellProperties.getAlignment() != null) {
    		pdfCell.setHorizontalAlignment(cellProperties.getAlignment().ordinal());
    	}
    	if (cellProperties.getBackgroundColor() != null) {
    		pdfCell.setBackgroundColor(cellProperties.getBackgroundColor());
    	}
		// A heading spans every column, including the invisible one, and is plain white with no
		// border or left padding.
		if (heading) {
			pdfCell.setBorderWidth(0.0f);
        	pdfCell.setBackgroundColor(Color.WHITE);
        	pdfCell.setPaddingLeft(0.0f);
			pdfCell.setColspan(_columnCount);
		}
		else if (cellProperties.isSpanColumns()) {
			// When there is an invisible column, a spanning cell covers the visible columns and an
			// invisible cell fills the last, so the row stays complete; spanning cells do not move
			// the column index.
			if (_invisibleColumnNumber > -1) {
				pdfCell.setColspan(_columnCount - 1);
				_allCells.add(_invisibleCell);
			} else {
				pdfCell.setColspan(_columnCount);
			}
		} 
		else {
        	// Empty or blank cells are not measured, so they do not widen a column.
        	if (_tableProperties.isMinimizeColumnWidths() && str.trim().length() > 0) {
        		Chunk c = new Chunk(str, font);
        		float indentWidth = cellProperties.getIndent();
				// Width of the text plus indent, both paddings and 2 points; for example 40 points
				// of text with 2 points of padding each side and no indent measure 46.
				float cellWidth = c.getWidthPoint() + indentWidth + pdfCell.getPaddingLeft() + pdfCell.getPaddingRight() + 2.0f;
        		_columnWidths[_currentColumn] = Math.max(_columnWidths[_currentColumn], cellWidth);
        		// Each word is measured alone to give the narrowest width the column may take
        		// without breaking a word.
        		if (cellProperties.isMinimumColumnSizeRequired()) {
        			String[] words = str.split("\\s+"); //$NON-NLS-1$
        			for (String word : words) {
        				Chunk chunkWord = new Chunk(word, font);
						float cellWidthChunk = chunkWord.getWidthPoint() + indentWidth + pdfCell.getPaddingLeft() + pdfCell.getPaddingRight() + 2.0f;
						_columnWidthsMin[_currentColumn] = Math.max(_columnWidthsMin[_currentColumn], cellWidthChunk);
        			}
        		}
				// The excess is taken against the minimum known at this moment, so cells added
				// before a wider word count a larger excess.
				if (cellWidth > _columnWidthsMin[_currentColumn]) {
        			_columnWidthsSum[_currentColumn] = _columnWidthsSum[_currentColumn] + (cellWidth - _columnWidthsMin[_currentColumn]);
        		}
        	}
	        // A normal cell fills one column; when the next column is the invisible one, an
	        // invisible cell fills it and the index moves past it.
	        _currentColumn++;
	        if (_currentColumn == _invisibleColumnNumber) {
        		_allCells.add(_invisibleCell);
        		_currentColumn++;
	        }
	        // Wraps to the start of the next row; for example 3 columns plus an invisible one wrap
	        // after index 3 is filled.
	        if (_currentColumn >= _columnCount) {
	            _currentColumn = 0;
	        }
        }
    }
    
    /**
     * Lays out the cover page in the flow: blank lines, a centered title shrunk to one line, more
     * blank lines, the subtitle and further lines, then images placed at fixed positions, ending
     * with a page break.
     */
    protected void addCoverPage() {
		try {
			// Start the title a few lines down the page, shrunk to fit on one line and centered
			for (int i = 0; i < 3; i++) {
				_document.add(new Paragraph(" ", _preformattedFont)); //$NON-NLS-1$
			}
			// Requires at least two cover lines in a list that supports removal, since the title
			// and subtitle are taken out of it.
			String coverTitle = _coverPageText.remove(0);
			Chunk bannerChunk = fitOnOneLine(coverTitle, new Font(_baseFontGeneral, 20.0f, Font.BOLD));
			Paragraph paragraphCoverTitle = new Paragraph(bannerChunk);
			paragraphCoverTitle.setAlignment(Element.ALIGN_CENTER);
			_document.add(paragraphCoverTitle);
			// Add rest of cover page text 
			for (int i = 0; i < 24; i++) {
				_document.add(new Paragraph(" ", _preformattedFont)); //$NON-NLS-1$
			}
			// The subtitle is not shrunk, unlike the title and the lines after it.
			String coverSubTitle = _coverPageText.remove(0);
			Paragraph paragraphCoverSubTitle = new Paragraph(coverSubTitle, new Font(_baseFontGeneral, 16.0f, Font.NORMAL));
			paragraphCoverSubTitle.setAlignment(Element.ALIGN_CENTER);
			_document.add(paragraphCoverSubTitle);
			// Every remaining line is centered and shrunk until it fits the 540 point width.
			for(String line : _coverPageText) {
				Chunk chunk = fitOnOneLine(line, new Font(_baseFontGeneral, 12.0f, Font.NORMAL));
				Paragraph paragraph = new Paragraph(chunk);
				paragraph.setAlignment(Element.ALIGN_CENTER);
				_document.add(paragraph);
			}
	        // Images are drawn on the page's direct content, outside the text flow, so they do not
	        // push text down.
	        if (_coverPageImage != null) {
	        	Image pngImage = PngImage.getImage(_coverPageImage);
				// Large images are shrunk within 540 by 300 and small ones scaled to fit 130 by
				// 100, both keeping proportions; one of each kind of dimension is left as is.
				if(pngImage.width() > WIDTH_EXCLUDING_MARGINS || pngImage.height() > TITLE_PAGE_IMAGE_MAX_HEIGHT) {
					pngImage.scaleToFit(WIDTH_EXCLUDING_MARGINS, TITLE_PAGE_IMAGE_MAX_HEIGHT);
				} else if (pngImage.width() < TITLE_PAGE_IMAGE_MIN_WIDTH || pngImage.height() < TITLE_PAGE_IMAGE_MIN_HEIGHT) {
					pngImage.scaleToFit(TITLE_PAGE_IMAGE_MIN_WIDTH, TITLE_PAGE_IMAGE_MIN_HEIGHT);
	        	}
	        	_logger.debug("title page image " + pngImage.width() + "x" + pngImage.height() + " -> " + pngImage.scaledWidth() + "x" + pngImage.scaledHeight()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Centers the image; for example a 200 by 150 image is placed at x = 306 - 100 =
				// 206.
				float x = HORIZONTAL_CENTER - pngImage.scaledWidth() / 2; 
				// Places the image center 100 points above the page middle; for the 200 by 150
				// example y = 396 - 75 + 100 = 421.
				float y = VERTICAL_CENTER - pngImage.scaledHeight() / 2 + 100;
	            pngImage.setAbsolutePosition(x, y);
				_writer.getDirectContent().addImage(pngImage);
	        }
	        if (_sasLogo != null) {
	        	// The logo is always fitted to 150 by 75 points and drawn with its lower left
	        	// corner at (400, 100).
	        	Image sasImage = PngImage.getImage(_sasLogo);
	        	sasImage.scaleToFit(SAS_LOGO_WIDTH, SAS_LOGO_HEIGHT);
	        	_logger.debug("SAS logo " + sasImage.width() + "x" + sasImage.height() + " -> " + sasImage.scaledWidth() + "x" + sasImage.scaledHeight()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        	sasImage.setAbsolutePosition(400f, 100f);
	        	_writer.getDirectContent().addImage(sasImage);
	        }
	        // Ends the cover page, so the table of contents starts on its own page.
	        newPage(true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (DocumentException e) {
			handleDocumentException(e);
		}
    }
    
    /**
     * The heading uses the given font or the default when null, and the shared left-aligned
     * heading properties.
     */
    protected void addHeadingToTable(String heading, FontProperties fontProperties) {
		Font font = convertToITextFont(fontProperties);
        addCell(heading, null, TABLE_HEADING_CELL_PROPERTIES, font, true);
    }
    
    /**
     * Reads the closed document back and writes each page's number centered 20 points above the
     * bottom edge in 9 point type, returning the new PDF bytes.
     */
    @SuppressWarnings("deprecation")
	protected byte[] addPageNumbers() throws DocumentException {
    	try {
    		byte[] result = null;
    		_logger.debug("adding page numbers"); //$NON-NLS-1$
    		// Works on a copy read from the buffer, so it must run after the document is closed.
    		PdfReader reader = new PdfReader(_baos.toByteArray());
    		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
    		PdfStamper stamper = new PdfStamper(reader, baos2);
    		// Total page count, including the cover and table of contents.
    		int n = reader.getNumberOfPages();
    		String lastPage = Integer.toString(n);
    		for (int i = 1; i <= n; i++) {
    			PdfContentByte over = stamper.getOverContent(i);
    			// The pattern's {0} becomes the page number and {1} the total; for example "Page
    			// {0} of {1}" on page 2 of 7 gives "Page 2 of 7".
    			String text = _rendererProperties.getPageXofY();
    			text = text.replace("{0}", Integer.toString(i)); //$NON-NLS-1$
    			text = text.replace("{1}", lastPage); //$NON-NLS-1$
		        over.beginText();
		        over.setFontAndSize(_baseFontGeneral, 9);
	            over.showTextAligned(PdfContentByte.ALIGN_CENTER, text, HORIZONTAL_CENTER, 20, 0);
		        over.endText();
    		}
    		// Closing the stamper is what writes the output into baos2.
    		stamper.close();
		    reader.close();
		    _logger.debug("done adding page numbers"); //$NON-NLS-1$
		    result = baos2.toByteArray();
		    _logger.debug("returning result of length " + result.length); //$NON-NLS-1$
		    return result;
		} catch (IOException ieo) {
		    throw new RuntimeException(ieo);
		}
    }
    
    /**
     * @param doDestination boolean indicating if there should be link destinations calculated to the corresponding sections
     * @throws DocumentException
     */
    protected void addTableOfContents(boolean doDestination) throws DocumentException {
        // A true argument makes each entry a link to the section's destination; the sizing pass
        // passes false.
        _logger.debug("adding table of contents"); //$NON-NLS-1$
        Font fTitle = new Font(_baseFontGeneral, FONT_SIZE_FOR_TOC_TITLE, Font.NORMAL);
        Paragraph pTitle = new Paragraph(_rendererProperties.getTocText(), fTitle);
        pTitle.setAlignment(Element.ALIGN_CENTER);
        _document.add(pTitle);
        // beginTable queues one more, so two blank lines separate the title from the table.
        addToBreakBuffer(1); // put a break after the title

        // Two columns with minimized widths and no heading, so no invisible column is added.
        TableProperties tableProperties = new TableProperties();
        tableProperties.setMinimizeColumnWidths(true);
        tableProperties.setCellSpacing(1);
        tableProperties.setCellPadding(8);
        tableProperties.setBorder(0);
        tableProperties.setAlignment(TableProperties.TableAlignment.CENTER);
        tableProperties.setColumns(2);
        // The first row holds the column headings for section and page.
        beginTable(tableProperties); // set up 2 column table
        Font cellFont = new Font(_baseFontGeneral, FONT_SIZE_FOR_TOC_ENTRY, Font.NORMAL);
        CellProperties leftCellProperties = new CellProperties(CellProperties.CellAlignment.LEFT, Color.WHITE, 0);
        CellProperties rightCellProperties = new CellProperties(CellProperties.CellAlignment.RIGHT, Color.WHITE, 0);
        // Page cells keep at least their widest word's width, so page numbers do not wrap.
        rightCellProperties.setMinimumColumnSizeRequired(true);
        addCell(_rendererProperties.getReportSectionText(), null, leftCellProperties, cellFont);
        addCell(_rendererProperties.getPageText(), null, rightCellProperties, cellFont);
        // Each entry is split back at the newline into the title and its page number.
        for (String s : _sections) {
            String[] columns = s.split("\n"); //$NON-NLS-1$
            // Both cells of an entry link to the section title's destination.
            if (doDestination) {
                addCell(columns[0], columns[0], leftCellProperties, cellFont);
                addCell(columns[1], columns[0], rightCellProperties, cellFont);
            } else {
                addCell(columns[0], null, leftCellProperties, cellFont);
                addCell(columns[1], null, rightCellProperties, cellFont);
            }
        }
        newPage(true); // force a new page at the end of the table of contents
    }
    
    /**
     * Queues blank lines; they are written later by applyBreakBuffer.
     */
    protected void addToBreakBuffer(int breaks) {
        _breakBuffer += breaks;
    }
    
    /**
     * Writes each queued break as a line separator paragraph unless the position is already at the
     * top of a page or the previous break moved onto a new page, and always empties the counter.
     */
    protected void applyBreakBuffer() {
        try {
            // Starts above any position on a 792 point page, so the first break is never taken as
            // a move to a new page.
            float previousVerticalPosition = 1000.0f;
            while (_breakBuffer != 0) {
                float newVerticalPosition = _writer.getVerticalPosition(true);
                if (newVerticalPosition > TOP_OF_PAGE) { // at top of page, no need
                    // for break
                    _logger.debug("At top of page.  No need to apply break at " + _writer.getVerticalPosition(true)); //$NON-NLS-1$
                } else if (newVerticalPosition > previousVerticalPosition) {
                    _logger.debug("Subsequent break on a new page.  No need to apply break at " + _writer.getVerticalPosition(true)); //$NON-NLS-1$
                } else {
                    // Comparing with the position before the last written break shows when it
                    // wrapped onto a new page, where the position rises.
                    _document.add(new Paragraph(System.getProperty("line.separator"))); //$NON-NLS-1$
                    previousVerticalPosition = newVerticalPosition;
                }
                // Skipped breaks are still counted off, so the loop always ends with the buffer at
                // zero.
                _breakBuffer--;
            }
        } catch (DocumentException e) { 
        	handleDocumentException(e);
        }
    }
    
    /**
     * Renders the table of contents into the sizing document and returns the number of pages it
     * used; an empty section list returns 1 without opening the document.
     */
    protected int calculatePagesInTableOfContents(List<String> mySections) throws DocumentException {
    	if (mySections.isEmpty()) {
    		return 1; // the table of contents takes at least one page
    	}
        // Opening is needed here because the constructor opens only the second document.
        _document.open(); // Must open to get calculation of pages in the table of contents to work
        
        // Use a placeholder page number wide enough for any real one
        for (String section : mySections) {
            _sections.add(section + "\n" + "9999"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // No links are made, since the sizing document holds no chapters.
        addTableOfContents(false);
        _document.close();
        
        boolean testTOC = false;
        if (testTOC) {
            try {
                FileOutputStream fos = new FileOutputStream("C:\\toc.pdf"); //$NON-NLS-1$
                fos.write(_baos.toByteArray());
                fos.close();
            } catch (Exception ex) {
            	System.out.println(ex);
            }
        }
        // The page count is read after close, when the last page has been ended.
        return _writer.getPageNumber() - 1; // Remove the initial blank page
    }
    
    /**
     * Maps the table padding to points: up to 2 is doubled, 3 to 5 gets 2 added, and larger values
     * are used as is; for example 1 gives 2, 4 gives 6, 8 gives 8.
     */
    protected float calculatePdfCellPadding(int cellPadding) {
        if (cellPadding <= 2) {
            return cellPadding * 2;
        } else if (cellPadding <= 5) {
            return cellPadding + 2;
        }
        return cellPadding;
    }
    
    /**
     * Starts a fresh letter-size document writing into a new byte buffer, and empties the section
     * list so sizing entries do not carry into the real render.
     */
    protected void createNewDocument() throws DocumentException {
        _sections = new ArrayList<String>(); // reset sections for the new document
        _document = new Document(PageSize.LETTER, MARGIN, MARGIN, MARGIN, MARGIN);
        _baos = new ByteArrayOutputStream();
        // The writer ties the document to the buffer that addPageNumbers later reads.
        _writer = PdfWriter.getInstance(_document, _baos);
        // what follows an image comes after it, on the next page with it where it does not fit
        _writer.setStrictImageSequence(true);
    }
    
    /**
     * Turns FontProperties into an iText font on the general base font; null gives the 10 point
     * normal default with no color.
     */
    protected Font convertToITextFont(FontProperties fontProperties) {
        BaseFont baseFont = _baseFontGeneral;
        if (fontProperties == null) {
            return new Font(baseFont, DEFAULT_FONT_SIZE, Font.NORMAL, null);
        }
        int fontSize = fontProperties.getSize();
        // The Courier face switches to the monospaced base font; the SANSSERIF face keeps the
        // general font and triples the size.
        if (fontProperties.getFontFace() != null) {
            switch (fontProperties.getFontFace()) {
                case SANSSERIF: fontSize *= 3; 
                    break;
                case COURIER: baseFont = _baseFontMonospaced;
                    break;
                default:
                    break;
            }
        }
        int bold = Font.NORMAL;
        if (fontProperties.isBold()) {
            bold = Font.BOLD;
        }
        return new Font(baseFont, fontSize, bold, fontProperties.getColor());
    }
    
    protected String convertUrl(String url) {
        // Every double backslash is replaced first, then each remaining single backslash becomes a
        // slash.
        if (url.startsWith("\\\\")) { //$NON-NLS-1$
            url = url.replace("\\\\", "file://///"); //$NON-NLS-1$ //$NON-NLS-2$
            url = url.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return url;
    }
    
    /**
     * Lowers the font size one point at a time until the text is no wider than 540 points, and
     * returns the chunk at that size.
     */
    protected Chunk fitOnOneLine(String text, Font font) {
    	// Works on a copy, so the caller's font keeps its size.
    	Font testFont = new Font(font);
    	int fontSize = (int) testFont.getCalculatedSize();
    	Chunk chunk = new Chunk(text, testFont);
    	// The starting size is truncated to a whole number before the first reduction.
    	while(chunk.getWidthPoint() > WIDTH_EXCLUDING_MARGINS) {
    		fontSize--;
    		testFont.setSize(fontSize);
    		chunk = new Chunk(text, testFont);
    	}
        return chunk;
    }
    
    /**
     * Wraps the checked exception in a RuntimeException, so callers never continue past it.
     */
    protected void handleDocumentException(DocumentException e) {
    	throw new RuntimeException(e);
    }
    
    /**
     * Creates the embedded general and monospaced base fonts for the locale and the monospaced
     * font used for the cover page's blank lines.
     */
    protected void initializeFonts() {
        _logger.debug("creating fonts"); //$NON-NLS-1$
        // The JVM default locale is used when the properties give none.
        Locale locale = _rendererProperties.getLocale();
        if (locale == null) {
        	locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String fontFamilyGeneral = BaseFont.HELVETICA; 
        String encodingGeneral = ""; //$NON-NLS-1$
        String fontFamilyFixed = BaseFont.COURIER;
        String encodingFixed = ""; //$NON-NLS-1$
        // Japanese, Korean and Chinese locales get their own font and encoding pair, used for both
        // general and fixed text.
        if (language.equals(Locale.JAPANESE.getLanguage())) {
            fontFamilyGeneral = "HeiseiKakuGo-W5"; //$NON-NLS-1$
            encodingGeneral = "UniJIS-UCS2-H"; //$NON-NLS-1$
            fontFamilyFixed = fontFamilyGeneral;
            encodingFixed = encodingGeneral;
        } else if (language.equals(Locale.KOREAN.getLanguage())) {
            fontFamilyGeneral = "HYGoThic-Medium"; //$NON-NLS-1$
            encodingGeneral = "UniKS-UCS2-H"; //$NON-NLS-1$
            fontFamilyFixed = fontFamilyGeneral;
            encodingFixed = encodingGeneral;
        } else if (language.equals(Locale.CHINESE.getLanguage())) {
            // Chinese is matched by country: mainland China, Hong Kong and Taiwan each get a font;
            // any other country keeps Helvetica and Courier.
            if (country.startsWith(Locale.CHINA.getCountry())) {
                fontFamilyGeneral = "STSong-Light"; //$NON-NLS-1$
                encodingGeneral = "UniGB-UCS2-H"; //$NON-NLS-1$
                fontFamilyFixed = fontFamilyGeneral;
                encodingFixed = encodingGeneral;
            } else if (country.startsWith("HK")) { //$NON-NLS-1$
                fontFamilyGeneral = "MHei-Medium"; //$NON-NLS-1$
                encodingGeneral = "UniCNS-UCS2-H"; //$NON-NLS-1$
                fontFamilyFixed = fontFamilyGeneral;
                encodingFixed = encodingGeneral;
            } else if (country.startsWith(Locale.TAIWAN.getCountry())) {
                fontFamilyGeneral = "MHei-Medium"; //$NON-NLS-1$
                encodingGeneral = "UniCNS-UCS2-H"; //$NON-NLS-1$
                fontFamilyFixed = fontFamilyGeneral;
                encodingFixed = encodingGeneral;
            }
        }
        
        _logger.debug("locale " + language + "_" + country + " will use fonts " + fontFamilyGeneral + "/" + encodingGeneral + " and " + fontFamilyFixed + "/" + encodingFixed); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        
        try {
            // Any failure here is rethrown unchecked, so no renderer is built without fonts.
            _baseFontGeneral = BaseFont.createFont(fontFamilyGeneral, encodingGeneral, BaseFont.EMBEDDED);
            _baseFontMonospaced = BaseFont.createFont(fontFamilyFixed, encodingFixed, BaseFont.EMBEDDED);
            _preformattedFont = new Font(_baseFontMonospaced, DEFAULT_FONT_SIZE);
        } catch (Exception e) { 
            throw new RuntimeException(e);
        }
        _logger.debug("done creating fonts"); //$NON-NLS-1$
    }
    
    /**
     * Starts a new page, first ending any open table when asked, and always drops queued breaks so
     * the new page starts at its top.
     */
    protected void newPage(boolean maybeEndTable) {
    	if (maybeEndTable) {
    		endTable();
    	}
        if (_breakBuffer != 0) {
        	_logger.debug("Clearing nonzero break buffer"); //$NON-NLS-1$
        }
        // endTable can queue a break after a table, so the buffer is cleared after it runs.
        _breakBuffer = 0;
        try {
            _document.newPage();
        } catch (DocumentException e) {
        	handleDocumentException(e);
        }
    }
    
    /**
     * Rotates the pages so those added after totalPriorToToc come first; for example 5 body pages
     * and 2 added pages give the order 6, 7, 1, 2, 3, 4, 5.
     */
    protected void reorderPages(int totalPriorToToc) throws DocumentException {
        int newTotal = _writer.reorderPages(null);
        int[] order = new int[newTotal];
        // Position i takes old page i + totalPriorToToc + 1, wrapping past the total back to page
        // 1.
        for (int i = 0; i < newTotal; i++) {
            order[i] = i + totalPriorToToc + 1;
            if (order[i] > newTotal) {
                order[i] -= newTotal;
            }
        }
        // The writer takes order[i] as the old number of the page that becomes page i + 1.
        _writer.reorderPages(order);
    }
    
    /**
     * Returns an empty string for null, and otherwise replaces each tab with five spaces.
     */
    protected String replaceTab(String string) {
        if (string == null) {
        	return ""; //$NON-NLS-1$
        }
        return string.replaceAll("\t", TAB_REPLACEMENT);		 //$NON-NLS-1$
	}

}
