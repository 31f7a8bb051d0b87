package com.ralnoro.ci.webanalytics.data;

import java.util.Locale;

/**
 * The HTML options of a DataTable diagram, from the run's properties: "title" names the diagram.
 * A standalone diagram is a whole page, otherwise a fragment to put in one.
 */
public class Html {
    private final String _title;
    private final boolean _standalone;
    private final Locale _locale;

    public Html(NameValue properties, boolean standalone, Locale locale) {
        // A missing properties object or a missing "title" gives "Paths".
        _title = properties != null && properties.get("title") != null ? properties.get("title") : "Paths";
        _standalone = standalone;
        _locale = locale == null ? Locale.getDefault() : locale;
    }

    String getTitle() {
        return _title;
    }

    boolean isStandalone() {
        return _standalone;
    }

    Locale getLocale() {
        return _locale;
    }

    /**
     * @return the text with &amp;, &lt;, &gt; and &quot; escaped
     */
    static String escape(String text) {
        // & is escaped first, so the ampersands of entities added afterwards are not escaped
        // again. Single quotes stay as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
