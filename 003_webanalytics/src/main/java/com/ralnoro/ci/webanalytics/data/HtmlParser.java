package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.logging.LoggerInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A web page fetched over HTTP (redirects followed, response codes kept) and read as a DOM of its
 * HTML; the subclasses read the HTML.
 */
public abstract class HtmlParser {
    /**
     * These void elements are written without a closing tag or content.
     */
    private static final List<String> EMPTY = Arrays.asList("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
            "source", "track", "wbr");
    /**
     * For "text/html; charset=ISO-8859-1" this captures "ISO-8859-1"; surrounding quotes are not
     * captured.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    protected final Locale _locale;
    private String _key;
    private String _userAgent = "";
    private LoggerInterface _logger;
    private URL _origUrl;
    private URL _url;
    private int _responseCode;
    private String _responseMsg;
    private Document _document;

    protected HtmlParser(Locale locale) {
        _locale = locale;
    }

    /**
     * @return the DOM of the HTML text
     */
    protected abstract Document parse(String html, URL url) throws Exception;

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    public String getUserAgent() {
        return _userAgent;
    }

    public void setUserAgent(String userAgent) {
        _userAgent = userAgent;
    }

    public void setLogger(LoggerInterface logger) {
        _logger = logger;
    }

    /**
     * Fetches the page and reads it.
     *
     * @param followRedirects true to follow the server's redirects (at most 5)
     * @throws FileNotFoundException when the server does not have the page
     * @throws UnsupportedContentTypeException when the page is not HTML
     * @throws IOException for any other failing response; getResponseCode tells which
     */
    public void processUrl(URL url, boolean followRedirects) throws Exception {
        // State is reset first, so the getters describe this call even when it throws.
        _origUrl = url;
        _url = url;
        _responseCode = 0;
        _responseMsg = null;
        for (int redirects = 0;; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
            // The loop follows redirects itself, so each hop's code and URL are kept.
            // HttpURLConnection alone would not follow a redirect between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", _userAgent);
            _responseCode = connection.getResponseCode();
            _responseMsg = connection.getResponseMessage();
            String location = connection.getHeaderField("Location");
            // After 5 hops, or without a Location header, a 3xx response is read as the page
            // itself.
            if (followRedirects && _responseCode / 100 == 3 && location != null && redirects < 5) {
                // Location is resolved against the current URL, so relative locations work.
                _url = new URL(_url, location);
                connection.disconnect();
                continue;
            }
            // 404 becomes FileNotFoundException and any other code from 400 up becomes
            // IOException; all lower codes are read.
            if (_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(_url.toString());
            } else if (_responseCode >= 400) {
                throw new IOException("Server returned HTTP response code: " + _responseCode + " for URL: " + _url);
            }
            String type = connection.getContentType();
            // A response without a Content-Type is read as HTML.
            if (type != null && !type.toLowerCase(Locale.US).contains("html")) {
                throw new UnsupportedContentTypeException("The page " + _url + " is " + type + ", not HTML.");
            }
            Matcher charset = CHARSET.matcher(type == null ? "" : type);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            // Without a charset in the header the body is decoded as UTF-8. An unknown charset
            // name throws UnsupportedEncodingException.
            _document = parse(body.toString(charset.find() ? charset.group(1) : "UTF-8"), _url);
            if (_logger != null) {
                _logger.debug(_key + ": read " + _url + " (" + _responseCode + ")");
            }
            return;
        }
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getResponseMsg() {
        return _responseMsg;
    }

    public boolean wasRedirected() {
        // URL.equals resolves host names, so this may do a name lookup.
        return _origUrl != null && !_origUrl.equals(_url);
    }

    /** @return the URL the page was read from, after redirects */
    public URL getUrl() {
        return _url;
    }

    public URL getOrigUrl() {
        return _origUrl;
    }

    /**
     * @param copy true for a copy that may be changed
     */
    public Document getDocument(boolean copy) {
        // This is valid only after processUrl has succeeded; before that there is no document.
        return copy ? (Document) _document.cloneNode(true) : _document;
    }

    /**
     * @return the links of the document: its a and area elements with an href
     */
    public List<Element> getLinks(Document document) {
        List<Element> links = new ArrayList<Element>();
        // All a elements come before all area elements, not in document order.
        for (String tag : new String[] {"a", "area"}) {
            NodeList elements = document.getElementsByTagName(tag);
            for (int i = 0; i < elements.getLength(); i++) {
                if (((Element) elements.item(i)).hasAttribute("href")) {
                    links.add((Element) elements.item(i));
                }
            }
        }
        return links;
    }

    /**
     * @return the page's server, "http://host[:port]", which a site path such as "/a.html" is read
     *         against
     */
    public String getBase() {
        // getAuthority keeps any user info and includes the port only when the URL names one.
        return _url.getProtocol() + "://" + _url.getAuthority();
    }

    /**
     * @return the document as HTML text; the text of the document is written as it stands, so text
     *         that holds markup (as the page overlay's cells do) comes out as markup
     */
    public String toHtml(Document document) {
        StringBuilder html = new StringBuilder();
        write(document.getDocumentElement(), html);
        return html.toString();
    }

    private void write(Node node, StringBuilder html) {
        if (node instanceof Element) {
            String tag = ((Element) node).getTagName();
            html.append('<').append(tag);
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Only & and " are escaped, which is enough inside a double-quoted value.
                html.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                        .append(attributes.item(i).getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
            }
            html.append('>');
            if (!EMPTY.contains(tag.toLowerCase(Locale.US))) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    write(child, html);
                }
                html.append("</").append(tag).append('>');
            }
        } else if (node instanceof Text) {
            html.append(node.getNodeValue());
        } else if (node instanceof Comment) {
            html.append("<!--").append(node.getNodeValue()).append("-->");
        }
    }
}
