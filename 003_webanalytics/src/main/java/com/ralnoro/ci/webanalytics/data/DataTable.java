package com.ralnoro.ci.webanalytics.data;

import java.io.Writer;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * The table form of path analysis results: a hierarchy of pages, a flat list of associations, the
 * Flex chart form and an HTML diagram.
 */
public class DataTable {
    private final Document _data;
    private final Html _html;
    private final boolean _transpose;
    private final Locale _locale;

    public DataTable(Document data, boolean transpose, Locale locale) {
        this(data, null, transpose, null, locale);
    }

    public DataTable(Document data, Html html, boolean transpose, Object options, Locale locale) {
        _data = data;
        _html = html;
        _transpose = transpose;
        _locale = locale;
    }

    public Document getXml() throws Exception {
        throw new UnsupportedOperationException("DataTable.getXml");
    }

    public Document getFlex() throws Exception {
        throw new UnsupportedOperationException("DataTable.getFlex");
    }

    public Document getFlatXml() throws Exception {
        throw new UnsupportedOperationException("DataTable.getFlatXml");
    }

    public void writeHtml(Writer writer) throws Exception {
        throw new UnsupportedOperationException("DataTable.writeHtml");
    }
}
