package com.ralnoro.ci.webanalytics.data;

import java.net.URL;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

/**
 * Reads a page, fetched by the JDK's HTTP client, with jsoup's HTML parser, as browsers read it.
 */
public class HybridHtmlParser extends HtmlParser {

    public HybridHtmlParser(Locale locale) {
        super(locale);
    }

    protected Document parse(String html, URL url) {
        // The base URI resolves relative links. Without namespaces the elements keep plain tag
        // names, as getLinks and the Dom lookups expect.
        return new W3CDom().namespaceAware(false).fromJsoup(Jsoup.parse(html, url.toString()));
    }
}
