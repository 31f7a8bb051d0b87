package com.ralnoro.ci.services.common.report.render;

import java.awt.Color;
import java.io.Serializable;

/**
 * Font settings for report text; the no-arg constructor leaves face and color null, size 0 and
 * bold false.
 */
public class FontProperties implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum FontFace { SANSSERIF, COURIER; }

    private  FontFace _fontFace;
    private Color _color;
    private int _size;
    private boolean _bold;

    /**
     * Default constructor
     */
    public FontProperties() { }

    /**
     *
     * Constructs a FontProperties instance.
     *
     * @param fontFace
     * @param size
     */
    public FontProperties(FontFace fontFace, int size) {
        // Defaults to non-bold black text.
        this(false, fontFace, size, Color.BLACK);
    }

    /**
     * Constructs a FontProperties instance.
     *
     * @param bold
     * @param fontFace
     * @param size
     * @param color
     */
    public FontProperties(boolean bold, FontFace fontFace, int size, Color color) {
        _fontFace = fontFace;
        _color = color;
        _size = size;
        _bold = bold;
    }

    /**
     * Constructs a FontProperties instance.
     *
     * @param bold
     * @param fontFace
     * @param size
     * @param color
     */
    public FontProperties(boolean bold, FontFace fontFace, int size, String color) {
        // The color string goes through RenderUtils.getColor, so both constructors build the same
        // Color from a name.
        this(bold, fontFace, size, RenderUtils.getColor(color));
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public FontProperties clone() {
        // Shallow copy: both copies share the Color instance, which is safe only while Color stays
        // immutable.
        try {
            return (FontProperties)super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return the fontFace
     */
    public FontFace getFontFace() {
        return _fontFace;
    }

    /**
     * @param fontFace the fontFace to set
     */
    public void setFontFace(FontFace fontFace) {
        _fontFace = fontFace;
    }

    /**
     * @return the color
     */
    public Color getColor() {
        return _color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(Color color) {
        _color = color;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return _size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size) {
        // No range check; a zero or negative size is stored as given.
        _size = size;
    }

    /**
     * @return true if bold, otherwise false
     */
    public boolean isBold() {
        return _bold;
    }

    /**
     * @param bold the bold to set
     */
    public void setBold(boolean bold) {
        _bold = bold;
    }
}
