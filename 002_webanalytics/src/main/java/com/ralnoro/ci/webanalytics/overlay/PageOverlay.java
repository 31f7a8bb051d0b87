package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.HtmlParser;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.text.SASFormat;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * PageOverlay carries all the state and behavior related to Page Overlay and
 * calling or incoming arc reports.
 * <p>
 * The PageOverlay state consists of a PageOverlayParameters object, which builds
 * and contains the actual parameters for the stored process, a global STP result
 * XML document (the masterDocument), and a collection of document section
 * pointers - one for the standard overlay data section, and a second for the
 * linked overlay data section. The JavaScript rendering facility that sits on the
 * client system speaks HTML.
 */
public class PageOverlay
{
	/**
	 * Set once in the static block when the system property is non-empty. While set, runStp reads
	 * this canned XML instead of calling the STP.
	 */
	public static String _stpResultUrl = null;

   /**
    * If the weba.overlay.stp.result.url system property is set to the URL of a
    * canned page overlay result XML document, that XML is used instead of the
    * XML that would be produced by actually running the STP, and no real
    * metrics are fetched.
    */
   static
   {
      String p = System.getProperty("weba.overlay.stp.result.url");
      if (p != null && p.length() > 0) {
         System.err.println("NOTE: Using canned overlay STP result URL = " + p);
         _stpResultUrl = p;
      }
   }

   PageOverlay(PageOverlayParameters p)
   {
      _parameters = p;
      // Each array has one list per metric kind, indexed by M_ALL, M_COUNT and M_PERCENT. So the
      // array length must match NBR_METRICS.
      _metrics = new List[NBR_METRICS];
      for (int i = 0; i < _metrics.length; i++) {
         _metrics[i] = new LinkedList();
      }
      _linkMetrics = new List[NBR_METRICS];
      for (int i = 0; i < _linkMetrics.length; i++) {
         _linkMetrics[i] = new LinkedList();
      }
   }

   /**
    * Provides access to the key that must be used to access all PageOverlay object state.
    */
   public String getKey()
   {
      return _parameters.getKey();
   }

   public Document getMasterDocument()
   {
      return _masterDocument;
   }

   public Element getResults()
   {
      return getSubdocument("page_overlay_results");
   }

   public Element getLinkResults()
   {
      return getSubdocument("link_rpt");
   }

   private Element getSubdocument(String id)
   {
      Dom dom = new Dom();
      // Picks the document element with the given id. When it is absent, an element named "empty"
      // stands in, so tag lookups return empty lists and never null.
      Element e = dom.findElement(getMasterDocument().getDocumentElement(), "document", "id", id);
      if (e == null) {
         e = dom.create("empty").getDocumentElement();
      }
      return e;
   }

   public void setNoLinksFound(boolean b)
   {
      _noLinksFound = b;
   }
   
   public boolean getNoLinksFound()
   {
      return _noLinksFound;
   }

   public NodeList getElementsByTagName(String tag)
   {
      return getResults().getElementsByTagName(tag);
   }

   public NodeList getLinkElementsByTagName(String tag)
   {
      return getLinkResults().getElementsByTagName(tag);
   }

   public NodeList getGlobalElementsByTagName(String tag)
   {
      return getMasterDocument().getElementsByTagName(tag);
   }

   /**
    * Run the Page Overlay STP to gather the requested data and put it into the
    * PageOverlay object's _masterDocument. Since this method consults DataInterface
    * to familiarize itself with general product state (environment is one example),
    * the caller must pass it an instance of the DataInterface implementation it wants.
    * The same thing applies to WebMartInterface.
    *
    * If the weba.overlay.stp.result.url system property is set, this class will
    * get its Page Overlay data from the document at that URL instead of doing what
    * this method normally does, which is running the Page Overlay STP.
    */
   void runStp(
         DataInterface di,
         WebMartInterface wmi,
         boolean lookInDav)
         throws Exception
   {
      // When a canned result URL is set, the DAV cache and the STP are both skipped. A load
      // failure is thrown.
      if (_stpResultUrl != null) {
         //
         // This branch is for testing and debugging. It loads Page Overlay data
         // from an XML file instead of running the STP.
         //
         System.err.println("NOTE: Using canned overlay STP result URL = " + _stpResultUrl);
         try {
            _masterDocument = new Dom().create(new URL(_stpResultUrl), false);
         } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t);
         }
      }
      else {
         long start = System.currentTimeMillis();

         /*
          * First try to obtain the results from the cache in DAV
          */
         if (lookInDav
                  && _parameters.guid != null
                  && _parameters.guid.length() > 0)
         {
            String root = "Content+dav://WebDAV/Shared/cache/" + _parameters.guid;
            String key = root + "/Content";
            String url = root + "/item";

            if (di.fetch(url) != null) {
               String s = di.getMetadataContent(key);
               System.out.println("Found page overlay STP results in DAV!");

               _masterDocument = new Dom().create(new InputSource(
                        new StringReader(s)));
               System.out.println("PERFORMANCE: PO-dav-cache-get "
                        + (System.currentTimeMillis() - start)
                        + "ms");
            }
            else {
               System.out.println(url + " NOT FOUND in DAV");
            }
         }

         /*
          * Then try to do the real thing by invoking STP
          */
         if (_masterDocument == null) {

            Map parms = _parameters.getStpParameters();
            String stpUrl = wmi.getStoredProcessUrl("pageoverlay", parms, null, di
                     .getLocale());
            try {
               di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug(parms.toString());
            } catch (Throwable t) {
               ;
            }
            _masterDocument = di.ods(stpUrl, null, parms, true,
                     PageOverlayServlet.getAppname());
            String m = "[" + wmi.getId() + ":" + wmi.getName() + ":" + stpUrl + "]";
            System.out.println("PERFORMANCE: PO-STP " + m + " "
                     + (System.currentTimeMillis() - start)
                     + "ms");

            if (_masterDocument == null) {
               throw new Exception(RB.getStringResource(
                        "PageOverlay.NoStpDataEx.txt", di.getLocale()));
            }

            // The overlay key is stamped on the root element. Cached and canned documents are not
            // stamped.
            _masterDocument.getDocumentElement().setAttribute("overlay-key", getKey());
         }
      }

      // The metric lists are filled from whatever document was loaded. This assumes setup runs
      // once per object, since it only appends.
      setupOverlayMetrics();
   }

   public static final int M_ALL = 0;
   public static final int M_COUNT = 1;
   public static final int M_PERCENT = 2;
   public static final int NBR_METRICS = 3;

   /**
    * Get a list of the <tt>field</tt> elements already contained within this (new)
    * PageOverlay for those fields whose metric is a count.
    */
   public List getCntMetrics()
   {
      return _metrics[M_COUNT];
   }

   /**
    * Get a list of the <tt>field</tt> elements already contained within this (new)
    * PageOverlay for those fields whose metric is a percentage.
    */
   public List getPctMetrics()
   {
      return _metrics[M_PERCENT];
   }

   /**
    * Get a list of the <tt>field</tt> elements already contained within this (new)
    * PageOverlay for those fields whose metric is either a percentage or a count.
    */
   public List getAllMetrics()
   {
      return _metrics[M_ALL];
   }
   
   public List getLinkCntMetrics()
   {
      return _linkMetrics[M_COUNT];
   }

   public List getLinkPctMetrics()
   {
      return _linkMetrics[M_PERCENT];
   }

   public List getLinkAllMetrics()
   {
      return _linkMetrics[M_ALL];
   }
   
   /**
    * Link metrics come before page metrics, so the info popup lists them first.
    */
   public List getGlobalMetrics()
   {
      List metrics = new LinkedList();
      metrics.addAll(getLinkAllMetrics());
      metrics.addAll(getAllMetrics());
      return metrics;
   }
   
   public List getGlobalCntMetrics()
   {
      List metrics = new LinkedList();
      metrics.addAll(getLinkCntMetrics());
      metrics.addAll(getCntMetrics());
      return metrics;
   }
   
   public List getGlobalPctMetrics()
   {
      List metrics = new LinkedList();
      metrics.addAll(getLinkPctMetrics());
      metrics.addAll(getPctMetrics());
      return metrics;
   }

   /**
    * Find all of the metrics that are currently in this overlay and record
    * references to them in the appropriate lists: metrics that are counts,
    * metrics that are percentages, and all metrics of either kind. This is
    * done for both the overlay results and the link results.
    */
   private void setupOverlayMetrics()
   {
      setupMetrics(getElementsByTagName("field"), _metrics);
      setupMetrics(getLinkElementsByTagName("field"), _linkMetrics);
   }
   
   private void setupMetrics(NodeList nodes, List[] metrics)
   {
      for (int i = 0; i < nodes.getLength(); i++) {
         Element e = (Element) nodes.item(i);
         String s = e.getAttribute("column").toLowerCase();
         // Column names are compared in lowercase. Only _pct and _cnt columns count as metrics,
         // and each one also goes into M_ALL.
         if (s.endsWith("_pct") || s.endsWith("_cnt")) {
            if (s.endsWith("_pct")) {
               metrics[M_PERCENT].add(e);
            }
            else {
               metrics[M_COUNT].add(e);
            }
            metrics[M_ALL].add(e);
         }
      }      
   }

   /**
    * Builds the outer layout: a title row and a content row. The content row's inner table has
    * optional incoming and outgoing cells on either side of the always-present page cell.
    */
   public static Element getPrintableContainer(
            Document d,
            boolean showIn,
            boolean showOut)
   {
      Dom dom = new Dom();
      Element contentTable = d.createElement("table");
      contentTable.setAttribute("class", "WebAnaltyicsContent");
      contentTable.setAttribute("width", "100%");
      contentTable.setAttribute("cellspacing", "0");
      contentTable.setAttribute("cellpadding", "0");

      Element tr = dom.addElement(contentTable, "tr");
      Element td = dom.addElement(tr, "td");
      td.setAttribute("id", "TitleCell");
      td.setAttribute("class", "TitleCell");
      td.setAttribute("colspan", "3");
      // The title cell gets a non-breaking space so it is not empty.
      dom.setStringValue(td, "&nbsp;");

      tr = dom.addElement(contentTable, "tr");
      td = dom.addElement(tr, "td");
      td.setAttribute("id", "ContentCell");
      td.setAttribute("class", "ContentCell");

      Element innerTable = dom.addElement(td, "table");
      innerTable.setAttribute("width", "100%");
      innerTable.setAttribute("cellspacing", "0");
      innerTable.setAttribute("cellpadding", "0");

      tr = dom.addElement(innerTable, "tr");

      if (showIn) {
         td = dom.addElement(tr, "td");
         td.setAttribute("id", "PageOverlayIncomingCell");
         td.setAttribute("class", "PageOverlayIncoming");

         Element tdDiv = dom.addElement(td, "div");
         tdDiv.setAttribute("id", "PageOverlayIncoming");
      }

      td = dom.addElement(tr, "td");
      td.setAttribute("id", "PageOverlayPageCell");
      Element tdDiv2 = dom.addElement(td, "div");
      tdDiv2.setAttribute("id", "PageOverlayPage");
      tdDiv2.setAttribute("class", "PageOverlayPage");

      if (showOut) {
         td = dom.addElement(tr, "td");
         td.setAttribute("id", "PageOverlayOutgoingCell");
         td.setAttribute("class", "PageOverlayOutgoing");

         Element tdDiv = dom.addElement(td, "div");
         tdDiv.setAttribute("id", "PageOverlayOutgoing");
      }

      return contentTable;
   }

   /**
    * Given the already fetched raw HTML representing the content of arbitrary
    * page into an HtmlParser, construct the necessary
    * Page Overlay overlay elements and return a new HTML document that can be rendered
    * (as HTML) along with the necessary page overlay data.
    */
   public org.w3c.dom.Document getOverlayPageHtml(DataInterface di,
                                                  WebMartInterface wmi, 
                                                  HtmlParser parser,
                                                  String fullServletContext,
                                                  String colorStr,
                                                  String currentIndicator)
                                                  throws Exception
   {
      perfInfo("getOverlayPageHtml() ->");
      org.w3c.dom.Document html = parser.getDocument(true);
      Dom dom = new Dom();
      Locale locale = di.getLocale();
      int pagesk = Integer.parseInt(_parameters.page);
      String domain = wmi.getPageDomain(pagesk);

      /*
       * Build a structure to represent the pages directed to from the current
       * page (the one Overlay is being asked to augment). The key will be the
       * NEXT page path. Page overlay data for the subject page will be in the
       * next page objects. The object value for a key will be a reference to
       * the entire data object from the STP report, for the requested target.
       */
      perfDebug("getOverlayPageHtml(): start nextpages construction");
      Map nextpages = new HashMap();
      Map linkIds = new HashMap();
      NodeList nodes = getElementsByTagName("e");
      for (int i = 0; i < nodes.getLength(); i++) {
         Element element = (Element) nodes.item(i);
         // Only e rows whose source page matches the page being overlaid are kept. The key is
         // domain plus e_link_page_nm, so it must match the absolute href form that the page's
         // links are looked up by. A later row with the same key replaces an earlier one.
         if (dom.getInt(element, "e_source_page_sk") == pagesk) {
            String page_nm = getNextPageKeyFromStp(element, domain, wmi);
            String key = page_nm;
            nextpages.put(key, element);
            di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("nextpages.put(" + key + ", "+ element +");");
         }
      }
      
      nodes = getLinkElementsByTagName("e");
      for (int i = 0; i < nodes.getLength(); i++) {
    	     Element element = (Element) nodes.item(i);
    	     String lid = getLinkIdFromStp(dom, element);
    	     // Link rows without an e_link_id cannot be matched to an anchor and are skipped.
    	     // Duplicate ids keep the last row.
    	     if (lid != null && lid.length() > 0) {
    	        linkIds.put(lid, element);
    	        di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("linkIds.put(" + lid + ", "+ element +");");
    	     }
      }
      perfDebug("getOverlayPageHtml(): end nextpages construction");

      /*
       * Walk through the list of links. There will be one "overlay link
       * indicator" table for each qualifying link on the page.
       */
      int anchorId = 1;
      List linkElements = parser.getLinks(html);
      
      Element root = html.getDocumentElement();
      Element body = null;
      if (root != null) {
    	  body = dom.findElement(root, "body");
      }
      // The body is required because indicator and info tables are appended to it. A document
      // without a root or body is rejected with a localized error.
      if (root == null || body == null) {
         throw new Exception(RB.getStringResource(
                  "PageOverlay.NotAnHtmlDocumentEx.txt", di.getLocale()));
      }
      
      // Adds pageOverlayInit() to the body's onload. Any existing handler is kept and runs first.
      fixupBodyTag(body);

      BaseColor baseColor = new BaseColor(colorStr);
      di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("base (r g b) = " + baseColor);

      /*
       * Walk over all of the links appearing on the current page, and consult
       * the Page Overlay data for each link, to find data for the next page.
       */
      perfDebug("getOverlayPageHtml(): begin: getIndicatorMaxValues()");      
      Map maxValues = getIndicatorMaxValues(di, linkElements, nextpages, "href", getPctMetrics(), parser);
      Map clickMaxValues = getIndicatorMaxValues(di, linkElements, linkIds, "id", getLinkPctMetrics(), parser);
      perfDebug("getOverlayPageHtml(): end: getIndicatorMaxValues()");      
      perfInfo("getOverlayPageHtml(): begin: overlay info construction");
      for (int i = 0; i < linkElements.size(); i++)
      {
         Element indicatorTable = null;

         Element element = (Element) linkElements.get(i);

         // anchorId only advances for links that have data, so overlay ids run 1, 2, 3 over
         // matched links with no gaps, in document order.
         String overlayId = getOverlayId(anchorId);

         String style = element.getAttribute("style");
         style += ";text-decoration:none";
         element.setAttribute("style", style);

         /*
          * Is the target of the link in the page overlay data?
          */
         String href = element.getAttribute("href");
         String linkId = element.getAttribute("id");
         
         Element nextPageData = (Element) nextpages.get(href);
         Element linkData = (Element) linkIds.get(linkId);

         // Links with no overlay data open in a new window, so leaving the overlay view is not
         // done in place.
         boolean none = nextPageData == null && linkData == null;
         if (none) {
            element.setAttribute("target", "_blank");
            di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("nextpage(" + href + ") not found");
         }
         else {
            /*
             * Remove the HTML title attribute, otherwise our custom pop-up
             * would have to compete with the browser's built-in one.
             */
            element.removeAttribute("title");
            String title = getNextPageTitle(href, parser, domain);

            /*
             * The actual pop-up is just a table (somewhere in the body of the
             * document) which gets shown/hidden when the pointer enters/leaves
             * the indicator associated with the anchor link. Here, the tables
             * for an anchor link are constructed with rows and cells for all
             * of the appropriate metrics.
             */
            body.appendChild(indicatorTable = createIndicatorTable(html, overlayId));

            boolean choseIndicator;
            // Link metrics are added first, and their result is passed into the page-metric call.
            // Swapping the order would change which cell is visible by default.
            choseIndicator = populateIndicatorTable(di, overlayId, i, indicatorTable, getLinkPctMetrics(), clickMaxValues, 
            		                                linkData, baseColor, html, currentIndicator, fullServletContext, false);
            
            choseIndicator = populateIndicatorTable(di, overlayId, i, indicatorTable, getPctMetrics(), maxValues, 
                    															   nextPageData, baseColor, html, currentIndicator, 
                    															   fullServletContext, choseIndicator);

            populateInfoTables(html, body, nextPageData, linkData, title, overlayId, locale);

            String sk = getPageSkFromData(nextPageData, linkData);
            // An sk of "0" is what getPageSkFromData returns when neither data row has
            // e_link_page_sk. Those links keep their original href.
            if (sk != null && sk.length() > 0 && !"0".equals(sk)) {
               String js;
               // A link that already targets _blank calls overlay_nw instead. The target attribute
               // is removed because the JavaScript call now decides the window.
               if ("_blank".equalsIgnoreCase(element.getAttribute("target"))) {
                  js = "javascript:overlay_nw('" + sk + "')";
                  element.removeAttribute("target");
               }
               else {
                  js = "javascript:overlay('" + sk + "')";
               }
               element.setAttribute("href", js);
            }
            else {
               System.err.println("e_link_page_sk not found for href = " + href);
            }

            String anchorid = overlayId + "-overlaylink";
            element.setAttribute("id", anchorid);
            anchorId++;
         }
      }
      perfInfo("getOverlayPageHtml(): end: overlay info construction");
      /*
       * To the <head> of the document, add the JavaScript include for pop-up
       * rendering.
       */
      Element head = dom.findElement(html.getDocumentElement(), "head");
      if (head != null) {
         Element script = html.createElement("script");
         script.setAttribute("src", fullServletContext + "/scripts/WebAnalyticsTools.js");
         // Each insert goes before the current first child, so the final head order is the reverse
         // of this code: PageOverlay.css, PageOverlay.js, Dom.js, then WebAnalyticsTools.js.
         head.insertBefore(script, head.getFirstChild());

         script = html.createElement("script");
         script.setAttribute("src", fullServletContext + "/scripts/Dom.js");
         head.insertBefore(script, head.getFirstChild());

         script = html.createElement("script");
         script.setAttribute("src", fullServletContext + "/scripts/PageOverlay.js");
         head.insertBefore(script, head.getFirstChild());

         Element css = html.createElement("link");
         css.setAttribute("rel", "stylesheet");
         css.setAttribute("type", "text/css");
         css.setAttribute("href", fullServletContext + "/styles/PageOverlay.css");
         head.insertBefore(css, head.getFirstChild());

         Element pagedata = html.createElement("span");
         pagedata.setAttribute("id", "wa-pageoverlay-pagedata");
         pagedata.setAttribute("pagesk", (new Integer(pagesk)).toString());
         pagedata.setAttribute("style", "display:none");
         // The page's sk is placed in a hidden span at the top of the body for the client scripts.
         // This only happens when a head element was found.
         body.insertBefore(pagedata, body.getFirstChild());
      }
      else {
         di.getLogger(this).error("No 'head' tag found in HTML page.");
      }
      
      // anchorId starts at 1, so a value still at or below 1 means no link matched any overlay
      // data.
      if (anchorId <= 1) {
    	  di.getLogger(this).info("Overlay data returned by STP, but none of the current page's links correspond");
         _noLinksFound = true;
      }

      perfInfo("getOverlayPageHtml() " + anchorId + " <-");

      return html;
   }

   private Element createIndicatorTable(Document html, 
			                                String overlayId)
   {
	   Element indicatorTable = html.createElement("table");
	   indicatorTable.setAttribute("id", overlayId + "-indicators");
	   indicatorTable.setAttribute("class", "PageOverlayIndicator");
	   indicatorTable.setAttribute("cellspacing", "0");
	   indicatorTable.setAttribute("cellpadding", "0");

	   return indicatorTable;
   }

   private boolean populateIndicatorTable(DataInterface di,
                                          String overlayId,
                                          int index, 
                                          Element indicatorTable,
                                   		  List indicators,
                                   		  Map maxValues,
                                   		  Element data,
                                   		  BaseColor baseColor,
                                   		  Document html,
                                   		  String currentIndicator,
                                   		  String fullServletContext,
                                   		  boolean choseIndicator)
   {
	   Dom dom = new Dom();
	   Element indicatorRow = dom.addElement(indicatorTable, "tr");

      /*
       * Populate the cells of this anchor link's indicator table
       * (row). The color of the cell is determined by the value
       * of this indicator relative to the largest value of the
       * same indicator among the page's links.
       */
      Iterator indicatorit = indicators.iterator();
      for (int j = 0; indicatorit.hasNext(); j++) {

         Element indicator = (Element) indicatorit.next();

         String tag = indicator.getAttribute("tag");

         double max;
         Double maxD = (Double) maxValues.get(tag);

         if (maxD != null) {
            max = maxD.doubleValue();
         }
         else {
            max = 100;
         }
         //
         // Avoid plus infinity under any circumstances
         //
         if (max == 0) {
            max = 100;
         }

         String column = indicator.getAttribute("column");

         double value = 0;
         if (data != null) {
            value = dom.getDouble(data, tag);
         }

         // Gives the indicator's share of the largest value on the page. For example, a value of
         // 30 against a max of 120 gives a factor of 0.25, which then scales the base color.
         double factor = value / max;

         try {
            di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug(
                     "value = " + value + " max(" + tag + ") = " + max + " factor = " +
                              factor);
         } catch (Exception e) {
            ;
         }
         /*
          * Use the factor of the base color and fill
          * the indicator in that color.
          */
         int r = Math.min(255, baseColor.fR(factor));
         int g = Math.min(255, baseColor.fG(factor));
         int b = Math.min(255, baseColor.fB(factor));

         String style = "background:" + BaseColor.rgbstring("#", r, g, b);

         // The id combines column, link index and indicator position, so it stays unique across
         // every link and row of the page. For example, "PageOverlay-visits_pct-4-0".
         String indicatorid = "PageOverlay-";
         indicatorid += indicator.getAttribute("column");
         indicatorid += "-";
         indicatorid += index;
         indicatorid += "-";
         indicatorid += j;

         Element indicatorCell = html.createElement("td");
         indicatorCell.setAttribute("class", "PageOverlayIndicator");
         indicatorCell.setAttribute("id", indicatorid);
         indicatorRow.appendChild(indicatorCell);

         // Only one indicator cell per link stays visible. An explicit currentIndicator shows the
         // cell whose column equals it. Otherwise the first cell shown in the whole table wins.
         // choseIndicator carries that choice from the link-metric row into the page-metric row.
         if (currentIndicator != null && currentIndicator.length() > 0) {
            if (!column.equals(currentIndicator))
               style += ";display:none";
            else
               choseIndicator = true;
         }
         else if (!choseIndicator) {
            // With no current indicator, only the first cell (j == 0) of the first row that gets
            // here is shown. Every later cell, in this row or the next, is hidden.
            if (j > 0) {
               style += ";display:none";
            }
            else
               choseIndicator = true;
         }
         else {
            style += ";display:none";
         }

         indicatorCell.setAttribute("style", style);

         dom.setStringValue(
                  indicatorCell,
                  "<img " + "class=\"PageOverlayExpandCollapse\" " + "border=\"0\" " +
                           "src=\"" + fullServletContext +
                           "/assets/images/WaExpand.gif\" " + "/>");

         indicatorCell.setAttribute("onmousedown", "javascript:pageOverlayStick('"
                  + overlayId + "')");

         /*
          * onmouseover means "pointer entered the cell".
          */
         indicatorCell.setAttribute("onmouseover", "javascript:pageOverlayInfo('"
                  + overlayId + "')");

         /*
          * onmouseout means "pointer exited the cell".
          */
         indicatorCell
                  .setAttribute("onmouseout", "javascript:pageOverlayClearInfo()");
         
      }
      return choseIndicator;

   }

   private void populateInfoTables(Document html,
		                           Element body,
		                           Element nextPageData,
		                           Element linkData,
		                           String title,
                                   String overlayId,
                                   Locale locale) 
   {
	  Dom dom = new Dom();
      /* 
       * Build the big "popup" box for the anchor link: a table whose
       * header row (colspan = 3) holds the name (title) of the next page,
       * followed by one row per count metric with its label, its value
       * and its percentage.
       */
      List metrics = getGlobalMetrics();

      /*
       * Format the metric values so they look pretty.
       */
      Map formats = new HashMap();
      Map pctformats = new HashMap();
      NumberFormat nf = NumberFormat.getInstance(Locale.US);
      Iterator metricit = metrics.iterator();
      while (metricit.hasNext()) {
         Element metric = (Element) metricit.next();
         String column = metric.getAttribute("column").toLowerCase();
         int index;
         // Only _pct columns get an entry in pctformats, keyed by tag. An empty type, or one
         // SASFormat does not know, leaves that tag without a format and sends it to the
         // message-format fallback.
         if ((index = column.indexOf("_pct")) == -1) {
            continue;
         }
         String type = metric.getAttribute("type");
         SASFormat instance;
         if (type.length() > 0
             && (instance = SASFormat.getInstance(type, locale)) != null) {
            pctformats.put(metric.getAttribute("tag"), instance);
         }
      }

      Element infoTable = html.createElement("table");
      infoTable.setAttribute("id", overlayId + "-info");
      infoTable.setAttribute("class", "PageOverlayInfo");
      infoTable.setAttribute("cellspacing", "0");
      infoTable.setAttribute("cellpadding", "0");
      infoTable.setAttribute("style", "display:none;position:absolute");

      Element infoRow = dom.addElement(infoTable, "tr");
      Element infoCell = dom.addElement(infoRow, "th");
      infoCell.setAttribute("class", "PageOverlayInfoHeader");
      infoCell.setAttribute("colspan", "3");
      dom.setStringValue(infoCell, title);

      body.appendChild(infoTable);

      metricit = metrics.iterator();
      for (int j = 0; metricit.hasNext(); j++) {
         Element metric = (Element) metricit.next();
         String column = metric.getAttribute("column").toLowerCase();
         // Each non-percentage metric gets a row. Its paired percentage is looked up by replacing
         // the tag's suffix after the last underscore with _pct. For example, visits_cnt becomes
         // visits_pct.
         if (column.indexOf("_pct") == -1) {
            String metricLabel = dom.getString(metric, "label");
            String metricValue = dom.getString(nextPageData, metric.getAttribute("tag"));
            // Values are read from the next-page data first and from the link data only when
            // empty. The same rule applies to the percentage.
            if (metricValue.length() == 0) {
            	metricValue = dom.getString(linkData, metric.getAttribute("tag"));
            }
            String indicatorvalue = "";
            String indicatortag = metric.getAttribute("tag");
            int idx;
            if ((idx = indicatortag.lastIndexOf("_")) != -1) {
               indicatortag = indicatortag.substring(0, idx) + "_pct";
               indicatorvalue = dom.getString(nextPageData, indicatortag);
               if (indicatorvalue.length() == 0) {
            	   indicatorvalue = dom.getString(linkData, indicatortag);
               }
            }
            
            // A metric with neither a value nor a percentage is left out instead of getting an
            // empty row.
            if (metricValue.length() == 0 &&
                indicatorvalue.length() == 0) {
               continue;
            }
            infoRow = dom.addElement(infoTable, "tr");
            // Row striping follows j, which also counts skipped metrics and percentage metrics, so
            // two rows in a row can get the same class.
            if (j % 2 == 0) {
               infoRow.setAttribute("class", "PageOverlayInfoEven");
            }
            else {
               infoRow.setAttribute("class", "PageOverlayInfoOdd");
            }
   
            Format formatter = null;
   
            String type = metric.getAttribute("type");
            // Formats are cached per type string. An unknown or empty type falls back to a locale
            // number format, and that is cached too.
            Object o = (Format) formats.get(type);
            if (o == null && type.length() > 0) {
               SASFormat instance = SASFormat.getInstance(type, locale);
               if (instance != null) {
                  o = instance;
                  formats.put(type, o);
               }
            }
            if (o == null) {
               o = (Format) NumberFormat.getInstance(locale);
               formats.put(type, o);
            }
   
            /* 
             * The term such as "Bytes Transferred" goes into a cell on the left.
             */
            infoCell = dom.addElement(infoRow, "th");
            dom.setStringValue(infoCell, metricLabel);
   
            /* 
             * The value such as "22240465" goes into the next cell.
             */
   
            infoCell = dom.addElement(infoRow, "td");
            Object num;
            try {
               // Raw values are parsed as US-format numbers and then shown in the locale's format.
               // Text that does not parse is shown as it came.
               if ((num = nf.parse(metricValue)) != null) {
                  metricValue = ((Format) o).format(num);
               }
            } catch (Exception e) {}
            dom.setStringValue(infoCell, metricValue);
            
            /*
             * The percentage value goes into its own table cell
             */
            infoCell = dom.addElement(infoRow, "td");
            if (indicatorvalue.length() == 0) {
               dom.setStringValue(infoCell, "&nbsp;");
            }
            else if ((formatter = (Format) pctformats.get(indicatortag)) != null) {
               try {
                  num = nf.parse(indicatorvalue);
                  indicatorvalue = formatter.format(num);
                  dom.setStringValue(infoCell, indicatorvalue);
               } catch (Exception e) {
                  dom.setStringValue(infoCell, MessageFormat.format(RB.getStringResource(
                           "WebAnalyticsOverlay.MetricPercentage.fmt", locale),
                           indicatorvalue));
               }
            }
            else {
               dom.setStringValue(infoCell, MessageFormat.format(RB.getStringResource(
                        "WebAnalyticsOverlay.MetricPercentage.fmt", locale),
                        indicatorvalue));
            }
         }
      }

   }


   /**
    * Given the page's <e> element data
    * construct and return the next page's key, which is
    * the subject page domain followed by the <tt>e_link_page_nm</tt> value.
    * The prefix must be the same as used when the metrics were produced.
    * @param stpData
    * @param subjectPageDomain
    * @param wmi 
    */
   public String getNextPageKeyFromStp(Element stpData, String subjectPageDomain, WebMartInterface wmi)
   {
      Dom dom = new Dom();
      String key = subjectPageDomain + dom.getString(stpData, "e_link_page_nm");
      return key;
   }

   public String getLinkIdFromStp(Dom dom, Element stpData)
   {
      String lid = dom.getString(stpData, "e_link_id");
      return lid; 
   }
   
   
   /**
    * Return the id that identifies the anchor overlay for this link, built
    * from the given number. The numbers are assigned in the order the anchor
    * links are encountered when walking the links top to bottom, in the document.
    * @param anchorId
    */
   public String getOverlayId(int anchorId)
   {
	   return "_weba_" + anchorId;
   }

   /**
    * Return the key that can be used to identify the anchor overlay for this link. 
    * This variant of the method falls back to the next page's numeric key in
    * <tt>e_link_page_sk</tt> when there is no <tt>e_link_id</tt>.
    * @param dom
    * @param stpData This is a PageOverlay results <tt>e</tt> element.
    */
   public String getAnchorKey(Dom dom, Element stpData)
   {
      return getAnchorKey(dom, stpData, "e_link_page_sk");
   }

   /**
    * Return the key that can be used to identify the anchor overlay for this link:
    * the <tt>e_link_id</tt> value, or else a key built from the given tag's value.
    * @param dom
    * @param stpData This is a PageOverlay results <tt>e</tt> element.
    */
   public String getAnchorKey(Dom dom, Element stpData, String tagname)
   {
      String key = dom.getString(stpData, "e_link_id");
      // An empty e_link_id falls back to a "_weba_sk_" key made from the given tag's value.
      if (key == null || key.length() == 0)
    	  key = "_weba_sk_" + dom.getString(stpData, tagname);
      return key;
   }
   
   /**
    * Prefers the next-page row's e_link_page_sk, then the link row's. Returns "0" when neither has
    * one, so the result is never null or empty.
    */
   private String getPageSkFromData(Element nextPageData, Element linkData)
   {
	   Dom dom = new Dom();
	   String sk = null;
	   if (nextPageData != null)
		   sk = dom.getString(nextPageData, "e_link_page_sk");
	   if (sk == null || sk.length() == 0) {
		   if (linkData != null)
			   sk = dom.getString(linkData, "e_link_page_sk");
	   }
	   if (sk == null || sk.length() == 0) {
		   sk = "0";
	   }
	   return sk;
   }

   /**
    * Return the next page title to use for the HREF of the
    * anchor tag being processed. If the HREF is in the
    * same domain as the subject page, just grab the path
    * from it and return that. Otherwise use the whole href as 
    * the title.
    * @param href
    * @param parser
    * @param subjectPageDomain
    */
   private String getNextPageTitle(String href,
                           HtmlParser parser,
                           String subjectPageDomain)
   {
      URL url = null;
      try {
         url = new URL(href);
      } catch (MalformedURLException e0) {
         try {
            url = new URL(parser.getBase() + href);
         } catch (MalformedURLException e1) {
            ;
         }
      }

      // A relative href is resolved against the parser's base. If resolving fails, the raw href is
      // used.
      String urls = url != null ? url.toString() : href;
      // If the text starts with the subject domain, only the path is shown as the title. Otherwise
      // the whole URL is shown.
      return urls.startsWith(subjectPageDomain) ? url.getPath() : urls;

   }

   /**
    * For each indicator (a <tt>field</tt> element), find the largest value
    * among the data entries matched by the given attribute of the links.
    * The result maps indicator tags to their maximum values.
    */
   private Map getIndicatorMaxValues(DataInterface di, List linkElements, Map nextpages, String attribute, List indicators, HtmlParser parser)
   {
      HashMap result = new HashMap();
      Dom dom = new Dom();
      double baseline = (double) 0;
      for (int i = 0; i < linkElements.size(); i++) {
         Element element = (Element) linkElements.get(i);
         String key = element.getAttribute(attribute);
         Element data;
         if ((data = (Element) nextpages.get(key)) != null) {

            Iterator indicatorit = indicators.iterator();
            for (int j = 0; indicatorit.hasNext(); j++) {
               Element indicator = (Element) indicatorit.next();
               String tag = indicator.getAttribute("tag");
               double value = dom.getDouble(data, tag);
               
               Double d = (Double)result.get(tag);
               if (d == null) {
                  // The first matching link seeds the tag at the 0 baseline before it is compared,
                  // so the stored maximum is never negative.
                  d = new Double(baseline);
                  result.put(tag, d);
               }
               if (value > d) {
                  result.put(tag, new Double(value));
                  try {
                     di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("tag " + tag + " max now = " + value);
                  } catch (Exception e) {
                     ;
                  }
               }
            }
         }
      }
      try {
         di.getLogger("com.ralnoro.ci.webanalytics.overlay").debug("getIndicatorMaxValues() = " + result.toString());
      } catch (Exception e) {
         ;
      }
      return result;
   }
   
   private void fixupBodyTag(Element body)
   {
	   String pInit = "pageOverlayInit();";
	   NamedNodeMap attrs = body.getAttributes();
	   boolean found = false;
	   for (int i = 0; i < attrs.getLength(); i++) {
		   Node n = attrs.item(i);
		   String name = n.getNodeName();
		   if ("onload".equalsIgnoreCase(name)) {
			   String onload = n.getNodeValue();
			   body.setAttribute(name, onload + "; " + pInit);
			   found = true;
			   System.out.println("fixupBodyTag(): " + onload + "; " + pInit);
		   }
	   }
	   if (!found) {
		   body.setAttribute("onload", pInit);
		   System.out.println("fixupBodyTag(): " + pInit);
	   }
   }
   
   private void perfInfo(String msg)
   {
	   System.out.println("PageOverlay.perf " + msg);
   }
   
   private void perfDebug(String msg)
   {
   }

   /**
    * This object's PageOverlayParameters, which hold the parameters for the
    * stored process run.
    */
   PageOverlayParameters _parameters;

   private Document         _masterDocument;

   /**
    * The <tt>field</tt> elements of the overlay results, one list per metric
    * kind, indexed by M_ALL, M_COUNT and M_PERCENT.
    */
   List _metrics[];
   
   /**
    * The <tt>field</tt> elements of the link results, indexed like _metrics.
    */
   List _linkMetrics[];
   
   boolean _noLinksFound = false;

   public final static int    INCOMING           = 1;
   public final static int    OUTGOING           = 2;
   public final static String INCOMING_PAGE_ID  = "PageOverlayIncomingPage";
   public final static String OUTGOING_PAGE_ID  = "PageOverlayOutgoingPage";
}
