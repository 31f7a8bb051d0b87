package com.ralnoro.ci.webanalytics.data;

import java.util.Locale;

/**
 * The HTML options of a DataTable diagram, taken from the run's properties.
 */
public class Html {
    private final NameValue _properties;
    private final boolean _standalone;
    private final Locale _locale;

    public Html(NameValue properties, boolean standalone, Locale locale) {
        _properties = properties;
        _standalone = standalone;
        _locale = locale;
    }
}
