package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;
import java.io.Serializable;

/**
 * Formatting for one report cell; the no-arg constructor leaves alignment and color null and
 * indent 0.
 */
public class CellProperties implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum CellAlignment { LEFT, CENTER, RIGHT; }

    private CellAlignment _alignment;
    private Color _backgroundColor;
    private int _indent;
    private String _urlLink;
    private boolean _spanColumns;
    private boolean _minimumColumnSizeRequired;


    /**
     * Default constructor
     */
    public CellProperties() { }

    /**
     * Constructs a CellProperties instance.
     *
     * @param align
     * @param indent
     */
    public CellProperties(CellAlignment align, int indent) {
        // The cast picks the Color overload; a bare null would be ambiguous with the String one.
        this(align, (Color)null, indent);
    }

    /**
     * Constructs a CellProperties instance.
     *
     * @param align
     * @param bgColor
     * @param indent
     */
    public CellProperties(CellAlignment align, Color bgColor, int indent) {
        _alignment = align;
        _backgroundColor = bgColor;
        _indent = indent;
    }

    /**
     * Constructs a CellProperties instance.
     *
     * @param align
     * @param bgColor
     * @param indent
     */
    public CellProperties(CellAlignment align, String bgColor, int indent) {
        // The color string is converted with RenderUtils.getColor; what strings it accepts depends
        // on that method.
        this(align, RenderUtils.getColor(bgColor), indent);
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public CellProperties clone() {
        // Shallow copy: the clone shares the same Color instance, and the URL string and flags are
        // copied as values.
        try {
            return (CellProperties)super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return the _alignment
     */
    public CellAlignment getAlignment() {
        return _alignment;
    }

    /**
     * @param align the alignment to set
     */
    public void setAlignment(CellAlignment align) {
        _alignment = align;
    }

    /**
     * @return the _backgroundColor
     */
    public Color getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * @param bgColor the bgColor to set
     */
    public void setBgColor(Color bgColor) {
        _backgroundColor = bgColor;
    }

    /**
     * @return the _indent
     */
    public int getIndent() {
        return _indent;
    }

    /**
     * @param indent the indent to set
     */
    public void setIndent(int indent) {
    	_indent = indent;
    }

    /**
     * @return the UrlLink
     */
    public String getUrlLink() {
        return _urlLink;
    }

    /**
     * @param urlLink, the UrlLink to set
     */
    public void setUrlLink(String urlLink) {
        _urlLink = urlLink;
    }

    /**
     * @return if set the flag indicates that the cell should span any and all columns
     */
    public boolean isSpanColumns() {
		return _spanColumns;
	}

    /**
     * Setting this property means that the cell should span all of it's columns
     * @param spanColumns
     */
	public void setSpanColumns(boolean spanColumns) {
		_spanColumns = spanColumns;
	}

	/**
	 * @return flag setting
	 */
	public boolean isMinimumColumnSizeRequired() {
		return _minimumColumnSizeRequired;
	}

	/**
	 * Indicates that this cell should take into account the minimum size for the 
	 * table it is in.
	 * 
	 * @param b true if the minimum column size applies
	 */
	public void setMinimumColumnSizeRequired(boolean b) {
		_minimumColumnSizeRequired = b;
	}
}
