package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;
import java.io.Serializable;

/**
 * Formatting for one report table. The no-arg constructor leaves every property null (0 columns,
 * no heading, full width), so a renderer writes only what is set.
 */
public class TableProperties implements Serializable {
    /**
     * Fixed, so serialized tables still read after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The order is LEFT, CENTER, RIGHT: the PDF renderer uses the ordinal as the iText alignment.
     */
    public enum TableAlignment { LEFT, CENTER, RIGHT; }

    /**
     * The HTML frame values; the HTML renderer writes them in lower case.
     */
    public enum TableFrame { VOID, ABOVE, BELOW, HSIDES, LHS, RHS, VSIDES, BOX, BORDER; }

    /**
     * The HTML rules values; the HTML renderer writes them in lower case.
     */
    public enum TableRules { NONE, GROUPS, ROWS, COLS, ALL; }

    /**
     * This is a primitive, so unset reads 0, while the other number properties read null.
     */
    private int _columns;
    private String _tableHeading;
    /**
     * null means no font is set for the heading.
     */
    private FontProperties _tableHeadingFontProperties;
    /**
     * false by default, so the table takes the full width.
     */
    private boolean _minimizeColumnWidths;
    private TableAlignment _horizontalAlignment;
    private String _comments;
    /**
     * These are Integer, not int, so that null can mean unset and a renderer writes nothing for
     * them.
     */
    private Integer _cellPadding;
    private Integer _cellSpacing;
    private Integer _border;
    /**
     * Color serializes along with the table. RenderUtils.getColor turns RRGGBB text into a Color.
     */
    private Color _backgroundColor;
    private Color _borderColor;
    private TableFrame _frame;
    private TableRules _rules;

    public int getColumns() {
        return _columns;
    }

    public void setColumns(int columns) {
        _columns = columns;
    }

    public String getTableHeading() {
        return _tableHeading;
    }

    public void setTableHeading(String tableHeading) {
        _tableHeading = tableHeading;
    }

    public FontProperties getTableHeadingFontProperties() {
        return _tableHeadingFontProperties;
    }

    public void setTableHeadingFontProperties(FontProperties fontProperties) {
        _tableHeadingFontProperties = fontProperties;
    }

    /**
     * @return true if the columns take only the width their cells need, rather than the whole page
     */
    public boolean isMinimizeColumnWidths() {
        return _minimizeColumnWidths;
    }

    public void setMinimizeColumnWidths(boolean minimizeColumnWidths) {
        _minimizeColumnWidths = minimizeColumnWidths;
    }

    public TableAlignment getHorizontalAlignment() {
        return _horizontalAlignment;
    }

    /**
     * @param alignment the horizontal alignment of the table on the page
     */
    public void setAlignment(TableAlignment alignment) {
        // Sets the value getHorizontalAlignment returns. null leaves the alignment unset.
        _horizontalAlignment = alignment;
    }

    public String getComments() {
        return _comments;
    }

    public Integer getCellPadding() {
        return _cellPadding;
    }

    public void setCellPadding(Integer cellPadding) {
        _cellPadding = cellPadding;
    }

    public Integer getCellSpacing() {
        return _cellSpacing;
    }

    public void setCellSpacing(Integer cellSpacing) {
        _cellSpacing = cellSpacing;
    }

    public Integer getBorder() {
        return _border;
    }

    public void setBorder(Integer border) {
        _border = border;
    }

    public Color getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public Color getBorderColor() {
        return _borderColor;
    }

    public void setBorderColor(Color borderColor) {
        _borderColor = borderColor;
    }

    public TableFrame getFrame() {
        return _frame;
    }

    public TableRules getRules() {
        return _rules;
    }
}
