/*
 * Fetches and parses the HTML page that a WebMart maps to a page id, returning a configured
 * HtmlParser or throwing an exception with a localized message. The request form of getParser
 * builds the key from the webmart parameter and page id, reads the User-Agent header, and hands
 * both to the second form. That form picks the parser class from the mode read at class load, adds
 * a marker parameter to the URL, and retries once without the marker on a 500 response. Static
 * state holds the mode, the marker switch and a cache of parsers grouped by user agent.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataRequest;
import com.ralnoro.ci.webanalytics.data.HtmlParser;
import com.ralnoro.ci.webanalytics.data.HybridHtmlParser;
import com.ralnoro.ci.webanalytics.data.JdkHtmlParser;
import com.ralnoro.ci.webanalytics.data.UnsupportedContentTypeException;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility with rules for caching already-parsed HTML files.
 */
public class WebAnalyticsHtmlParser {
	/**
	 * Only static members are used, so instances are never created.
	 */
	private WebAnalyticsHtmlParser() {}
	
	/**
	 * Name-value pair that markUrl appends to page URLs and unmarkUrl strips out again.
	 */
	final static String _urlNvp = "sasweba_po=1";
	/**
	 * When false, markUrl and unmarkUrl return their input unchanged.
	 */
	static boolean _includeUrlNvp = true;
	final static String _delimiter = "-";
	/**
	 * Largest number of per-user-agent lists kept in _parsers.
	 */
	final static int    _maxua = 5;
	/**
	 * Largest number of parsers kept in one user agent's list.
	 */
	final static int    _maxparsers = 10;
	/**
	 * Each inner list holds parsers for one user agent; the list is identified by the user agent
	 * of its first element.
	 */
	static List<List>   _parsers = new LinkedList<List>();
	static String       _parserMode = "hybrid"; // can be jdk
	static {
		// A Throwable while reading properties, such as a SecurityException, is printed and the
		// defaults stay in effect.
		try {
			String p = System.getProperty("weba.html.parser.includeUrlNvp");
			if (p != null && p.equalsIgnoreCase("false")) {
				_includeUrlNvp = false;
			}
			p = System.getProperty("weba.html.parser.mode");
			if (p != null && p.length() > 0) {
				_parserMode = p;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.println("WebAnalyticsHtmlParser.mode          = " + _parserMode);
		System.out.println("WebAnalyticsHtmlParser.includeUrlNvp = " + _includeUrlNvp);
	}
	
	/**
	 * For example, webmart "wm1" and page 7 give the key "wm1-7".
	 */
	public static String makeKey(String webmartId, int pageid) {
		return webmartId + _delimiter + pageid;
	}
	static String makeKey(DataRequest request, int pageid) {
		String webmart = request.getparm("webmart");
		return webmart + _delimiter + pageid;
	}
	
	
	private static List<HtmlParser> findList(String ua) {
		Iterator<List> it = _parsers.iterator();
		List<HtmlParser> result = null;
		while (result == null && it.hasNext()) {
			// Find list for same user agent.
			List<HtmlParser> cList = it.next();
			// Lists are created and filled in the same call to addParser, so the empty check only
			// guards the get(0).
			if (!cList.isEmpty() && cList.get(0).getUserAgent().equals(ua)) {
				result = cList;
			}
		}
		return result;
	}

	private static HtmlParser find(String key, String ua) {
		HtmlParser result = null;
		List<HtmlParser> list = findList(ua);
		if (list != null) {
			Iterator<HtmlParser> it = list.iterator();
			while (result == null && it.hasNext()) {
				// HtmlParsers are regarded as equal if their keys are the same.
				final HtmlParser candidate = it.next();
				// The first parser whose key matches wins; a user agent mismatch is already
				// excluded by findList.
				if (candidate.getKey().equals(key)) {
					result = candidate;
				}
			}
		}
		if (result != null) {
			System.out.println("[" + key + "]: cached parser found.");
		}
		return result;
	}
	
	/*
	 * Adds the specified HtmlParser to the cache list.
	 */
	private static void addParser(HtmlParser p) {
		List<HtmlParser> list = findList(p.getUserAgent());
		// Limit size of cache lists related to different user agent.
		if (list == null) {
			// With five user agent lists present, the oldest list is dropped and emptied before a
			// list for the new agent is added.
			if (_parsers.size() >= _maxua) {
				List<HtmlParser> rm = _parsers.remove(0);
				if (rm != null)
				rm.clear();
			}
			_parsers.add(list = new LinkedList<HtmlParser>());
		} else if (list.size() >= _maxparsers) {
			list.remove(0);
		}
		list.add(p);
	}
	public static String unmarkUrl(String url) {
		if (_includeUrlNvp && url != null) {
			url = url.replace(_urlNvp, "");
			 if (url.endsWith("?") || url.endsWith("&")) {
				 url = url.substring(0, url.length()-1);
			 }
		}
		return url;
	}
	public static String markUrl(String url) {
		if (_includeUrlNvp && url != null) {
			// A URL without "?" gets "?sasweba_po=1"; one that already has a query gets
			// "&sasweba_po=1".
			if (url.indexOf("?") == -1) {
				url = url + "?";
			} else {
				url = url + "&";
			}
			url = url + _urlNvp;
		}
		return url;
	}
	/**
	 * Generates an HtmlParser for the specified request,
	 * where request contains attribute webmart with value equal to the WebMartId.
	 * 
	 * @param request 
	 * 			 request with attribute webmart.
	 * @pre request != null
	 * @pre  request.getparm("webmart") != null
	 * 
	 * @param pageid
	 * 			  page of interest within WebMart.
	 * @param wmi 
	 * 			  The WebMartInterface corresponding to webmartid. 
	 * @return 
	 * 			  A non-null HtmlParser for the requested page.
	 */
	public static synchronized HtmlParser getParser(final DataRequest request, final int pageid, final WebMartInterface wmi) throws Exception {
		request.getparm("webmart");
		String key = makeKey(request, pageid);
		DataInterface di = request.getDataInterface();
		String ua = request.getRequest().getHeader("User-Agent");
		return getParser(di, key, ua, pageid, wmi);
	}//getParser
	
	public static HtmlParser getParser(DataInterface di, String key, String ua, int pageid, WebMartInterface wmi) throws Exception {
		// A missing header is stored and logged as an empty string.
		if (ua == null) ua = "";
		HtmlParser parser = null;
		if (parser == null) {
			// Mode "jdk" or "sun", in any case, selects JdkHtmlParser; every other value,
			// including the default "hybrid", selects HybridHtmlParser.
			if ("jdk".equalsIgnoreCase(_parserMode) || "sun".equalsIgnoreCase(_parserMode)) {
				// Select Java SE parser.
				parser = new JdkHtmlParser(di.getLocale());
			} else {
				// Select hybrid parser.
				parser = new HybridHtmlParser(di.getLocale());
			}
			parser.setKey(key);
			parser.setUserAgent(ua);
			// add the diagnostic logger.
			try {
				// Failing to get a logger is printed and otherwise ignored, so parsing still
				// proceeds.
				parser.setLogger(di.getLogger(parser));
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// The marked URL is fetched first, while the original string is kept for display and
			// for the retry.
			final String urlstring = wmi.getUrl(pageid);
			String nUrlString = markUrl(urlstring);
			// Escaped to prevent XSS
			final String uiUrl = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeHtml(urlstring));
			
			try {
				di.getLogger("com.ralnoro.ci.webanalytics.overlay").info(key + ": user-agent: " + ua);
				di.getLogger("com.ralnoro.ci.webanalytics.overlay").info(key + ": Retrieve  : " + urlstring);
			} catch (final Throwable t) {}
			// A malformed URL throws here, before any retrieval attempt.
			URL url = new URL(nUrlString);
			
			// Autoretry with the unmarked URL if the first response code was a 500.
			int attempt = 0;
			boolean done = true;
			
			// The loop runs at most twice: the second pass happens only after a 500 on the first.
			do {
				// Assume unsuccessful retrieval.
				boolean bubbleUp = true;
				Exception bubbleUpException = null;
				String msg = null;
				++attempt;
				// Reset on every pass so only the retry branch can request another attempt.
				done = true;
				try {
					parser.processUrl(url, true);
					bubbleUp = false;
					msg = null;
					di.getLogger("com.ralnoro.ci.webanalytics.overlay").info(key + ": Retrieved : " + url.toString());
				} catch (FileNotFoundException e) {
					msg = MessageFormat.format(RB.getStringResource("HtmlParser.UrlNotFound.fmt", di.getLocale()), uiUrl);
				} catch (UnsupportedContentTypeException uct) {
					msg = uct.getMessage();
					bubbleUpException = uct;
				} catch (ConnectException ce) {
					msg = MessageFormat.format(RB.getStringResource("HtmlParser.ConnectFailure.fmt", di.getLocale()), ce.getLocalizedMessage(), uiUrl);
					System.err.println();
					System.err.println("  http.proxyHost = [" + System.getProperty("http.proxyHost") + "]");
					System.err.println("  http.proxyPort = [" + System.getProperty("http.proxyPort") + "]");
					System.err.println();
				} catch (SSLHandshakeException she) {
					msg = RB.getStringResource("HtmlParser.SSL.Handshake.txt", di.getLocale());
					bubbleUpException = she;
				} catch (UnknownHostException uhe) {
					msg = MessageFormat.format(RB.getStringResource("HtmlParser.UnknownHost.fmt", di.getLocale()), uhe.getMessage());
				} catch (Exception e) {
					// On attempt 1 with code 500, the unmarked URL is tried; continue still runs
					// the finally block, but done is false there, so nothing is thrown.
					if (attempt == 1 && parser.getResponseCode() == 500) {
						url = new URL(urlstring);
						di.getLogger("com.ralnoro.ci.webanalytics.overlay").warn(key + ": (retry [attempt = " + attempt + "]) Retrieve  : " + url.toString());
						done = false;
						continue;
					}
					// Access forbidden by the server.
					if (403 == parser.getResponseCode()) {
						e.printStackTrace();
						msg = RB.getStringResource("HtmlParser.Forbidden.txt", di.getLocale());
					} else {
						final String hMsg = e.getMessage();
						final String pMsg = parser.getResponseMsg();
						if (pMsg != null) {
							msg = MessageFormat.format(RB.getStringResource("HtmlParser.UrlLoadFailed.ServerMsg.fmt", di.getLocale()), hMsg, pMsg);
						} else {
							msg = MessageFormat.format(RB.getStringResource("HtmlParser.UrlLoadFailed.NoServerMsg.fmt", di.getLocale()), hMsg);
						}
						bubbleUpException = e;
					}
				} finally {
					// Errors are reported only on the last pass; success clears bubbleUp, so the
					// finally block throws nothing after a successful fetch.
					if (done) {
						// Report the error.
						if (bubbleUp && msg != null) {
							// include the redirect target if redirected.
							if (parser.wasRedirected()) {
								final String uiNewUrl = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeHtml(unmarkUrl(parser.getUrl().toString())));
								msg = msg + " " + MessageFormat.format(RB.getStringResource("HtmlParser.RedirectNote.fmt", di.getLocale()), uiUrl, uiNewUrl);
							}
							
							// Unsupported content type, SSL handshake and generic load failures
							// keep their cause; the other caught cases throw with the message
							// only.
							if (null != bubbleUpException) {
								throw new Exception(msg, bubbleUpException);
							} else {
								throw new Exception(msg);
							}
						}
					}
				}
			} while (!done);
		} else {
			di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug(key + ": Found cached parser for: " + parser.getUrl());
		}
		return parser;
	}//getParser
	
	
	
}
