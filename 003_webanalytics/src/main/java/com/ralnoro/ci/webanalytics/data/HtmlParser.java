package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.logging.LoggerInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web page fetched over HTTP (redirects followed, response codes kept) and read as a DOM of its
 * HTML; the subclasses read the HTML.
 */
public abstract class HtmlParser {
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
        _origUrl = url;
        _url = url;
        _responseCode = 0;
        _responseMsg = null;
        for (int redirects = 0;; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", _userAgent);
            _responseCode = connection.getResponseCode();
            _responseMsg = connection.getResponseMessage();
            String location = connection.getHeaderField("Location");
            if (followRedirects && _responseCode / 100 == 3 && location != null && redirects < 5) {
                _url = new URL(_url, location);
                connection.disconnect();
                continue;
            }
            if (_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(_url.toString());
            } else if (_responseCode >= 400) {
                throw new IOException("Server returned HTTP response code: " + _responseCode + " for URL: " + _url);
            }
            String type = connection.getContentType();
            if (type != null && !type.toLowerCase(Locale.US).contains("html")) {
                throw new UnsupportedContentTypeException("The page " + _url + " is " + type + ", not HTML.");
            }
            Matcher charset = CHARSET.matcher(type == null ? "" : type);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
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
        return copy ? (Document) _document.cloneNode(true) : _document;
    }

    /**
     * @return the links of the document: its a and area elements with an href
     */
    public List<Element> getLinks(Document document) {
        List<Element> links = new ArrayList<Element>();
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
        return _url.getProtocol() + "://" + _url.getAuthority();
    }

    /**
     * @return the document as HTML text
     */
    public String toHtml(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        StringWriter html = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(html));
        return html.toString();
    }
}
