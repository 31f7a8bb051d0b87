/*
 * Serves the page overlay as HTML. Each GET builds a DataRequest, and overlay then picks one of
 * two paths: the full page overlay, which rewrites the analysed page with overlay data, or a table
 * of incoming or outgoing pages for that page. Both paths resolve the page key and the session's
 * web mart, parse the page, get a PageOverlay from the request parameters and write the result
 * back as UTF-8 HTML. The table path first maps links found in the page to overlay anchor ids,
 * then collects the matching overlay data rows into a page document, and finally renders that
 * document as table rows. Rendering failures become an HTML error page instead of propagating.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataRequest;
import com.ralnoro.ci.webanalytics.data.DataServlet;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.HtmlParser;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.services.logging.LoggerInterface;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servlet implementation class PageOverlayServlet
 */
@SuppressWarnings("serial")
public class PageOverlayServlet extends DataServlet {
	
	/**
	 * Static, so the value set by the latest init is shared by every instance and read through
	 * getAppname.
	 */
	private static String _appname = "";
	/**
	 * Performance logger, fetched lazily by the first doGet; until then perfInfo and perfDebug
	 * skip logging to it.
	 */
	private LoggerInterface _lip;

    /**
	 * @see DataServlet#init(ServletConfig)
	 */
    public void init(ServletConfig config) {
    	super.init(config);
    	ServletContext context = config.getServletContext();
    	// The application name comes from the context init parameter; it is printed here and in
    	// destroy and exposed through getAppname.
    	_appname = context.getInitParameter("application-name");
    	System.out.println("init(): " + _appname);
    }
    
    public void destroy() {
    	System.out.println("destroy(): " + _appname);
    }
    
    static String getAppname() {
    	return _appname;
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		DataRequest dr = null;
		try {
			DataInterface di = this.getDataInterface(request);
			// The logger is looked up once, on the first request that gets this far, and kept for
			// later requests.
			if (_lip==null){
				_lip = di.getLogger("com.ralnoro.ci.webanalytics.PERFORMANCE");
			}
			dr = new DataRequest(request, response, di.getUserContext());
			dr.parms();
		}
		catch (Throwable t){
			t.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.toString());
			return;
		}
		this.overlay(dr);
	}

	/**
	 * calls an overlay based on input
	 * request "incoming" or "outgoing" parameter -> in or out overlay
	 * otherwise regular page overlay
	 * 
	 * @param request
	 */
	public void overlay(DataRequest request) {
		// incoming (1) or outgoing (2) pages table
		if(request.getparm("incoming").equalsIgnoreCase("true")) {
			// incoming is checked first, so a request with both incoming and outgoing set to true
			// gets the incoming table (type 1).
			int dir = 1;
			overlayInOut(request, dir);
		} else {// overlayOut instead here
			if(request.getparm("outgoing").equalsIgnoreCase("true")) {
				int dir = 2;
				overlayInOut(request, dir);
			} else {
				overlayPage(request);
			}
		}
	}
	/**
	 * Returns either {@link PageOverlayParameters} or {@link SavedPageOverlayParameters}
	 * depending whether an id parameter was specified in the request.
	 * @return the overlay parameters for the request
	 */
	private PageOverlayParameters getPageOverlayParameters(DataRequest request) {
		// A non-empty id means the parameters come from saved metadata; otherwise they are read
		// straight from the request.
		return request.getparm("id").length() > 0 ? new SavedPageOverlayParameters(request) : 
											new PageOverlayParameters(request);
	}
	/**
	 * Overlays the content HTML with overlay information
	 * 
	 * @param request - DataRequest
	 */
	public void overlayPage(DataRequest request) {
		DataInterface di = request.getDataInterface();
		try{
			// The page key is resolved first because both the parser and the overlay work against
			// it; a bad page parameter throws here and ends in the HTML error page.
			int pagesk = this.getPageSk(request);
			WebMartInterface wmi = this.getWebMart(request);
			HtmlParser parser = WebAnalyticsHtmlParser.getParser(request, pagesk, wmi);
			PageOverlay overlay = Overlay.getOverlay(getPageOverlayParameters(request), wmi, di);
			Document html = overlay.getOverlayPageHtml(di, wmi, parser, DataServlet.getFullContext(request.getRequest()), request.getparm("color"), request.getparm("indicator"));
			request.getWriter("text/html;charset=UTF-8").write(parser.toHtml(html));
		}
		catch(Throwable t){
			// Rendering errors become an HTML error page written to the same response rather than
			// an exception passed to the container.
			writeHtmlException(request, t, di.getLocale());
		}
	}
	
	/**
	 * Overlays a table with incoming or outgoing pages
	 * 
	 * @param request - DataRequest
	 * @param type - in (1) or out (2)
	 */
	public void overlayInOut(DataRequest request, int type)  {
		// Entry and exit are logged at debug level to the performance logger so the time spent can
		// be measured.
		perfDebug("overlayInOut() ->");
		try{
			DataInterface di = request.getDataInterface();
			int pagesk = getPageSk(request);				
			WebMartInterface wmi = this.getWebMart(request);
			HtmlParser parser = WebAnalyticsHtmlParser.getParser(request, pagesk, wmi);
			PageOverlay overlay = Overlay.getOverlay(getPageOverlayParameters(request), wmi, di);
			Document document = this.overlayInOutHtmlTable(request, di, pagesk, parser, overlay, type);
			request.getWriter("text/html;charset=UTF-8").write(parser.toHtml(document));
		}
		catch(Throwable t){
			// di is declared inside the try, so the locale is fetched again from the request's
			// DataInterface.
			writeHtmlException(request, t, request.getDataInterface().getLocale());
		}
		perfDebug("overlayInOut() <-");
	}

	private Document overlayInOutHtmlTable(DataRequest request, 
																DataInterface di,
																int pagesk, 
																HtmlParser parser, 
																PageOverlay overlay,
																int type) throws Exception {
		// Builds a standalone table document from the in/out page document; the table is returned
		// even if building its rows fails part way, holding the rows added so far.
		Dom dom = new Dom();
		Document tableDoc = dom.create("table");
		Element table = tableDoc.getDocumentElement();
		try{
			WebMartInterface wmi = getWebMart(request);
			Document document = this.getOverlayInOutDocument(request, di, pagesk, parser, wmi, overlay, type);
			int count = 0;
			// A missing or non-numeric count, such as '(All)', leaves count at 0, which this table
			// treats as showing everything; negative values are clamped to 0.
			try { count = Integer.parseInt(request.getparm("count")); } catch (NumberFormatException e) {}
			count = Math.max(count, 0);
			String tableId = type==1 ? "PageOverlayIncomingPage" : "PageOverlayOutgoingPage"; 
			String tableCaption = document.getDocumentElement().getAttribute("caption");
			
			table.setAttribute("id", tableId);
			table.setAttribute("cellspacing", "0");
			table.setAttribute("cellpadding", "0");
			
			Element header = dom.addElement(table, "th");
			header.setAttribute("colspan", "4");
			header.setAttribute("class", tableId);
			String all = RB.getStringResource("PageOverlay.All.txt", di.getLocale());
			String jsfunc = type==1 ? "inChanged" : "outChanged";
			// links to get 10, 25, or all results
			tableCaption += "&nbsp;[";
			if(count!=10) {
				tableCaption += "&nbsp;<a href=\"javascript:" + jsfunc + "(10)\">10</a>";
			}
			if(count!=25) {
				tableCaption += "&nbsp;<a href=\"javascript:" + jsfunc + "(25)\">25</a>";							
			}
			if(count!=0) {
				tableCaption += "&nbsp;<a href=\"javascript:" + jsfunc + "('(All)')\">" + all + "</a>";
			}
			
			tableCaption += "&nbsp]";
			
			// The caption holds markup and entities; the table is written out as HTML, its text as
			// it stands.
			dom.setStringValue( header, tableCaption);
			
			/*
			 * - prepare the table - now
			 */
			NumberFormat nf = NumberFormat.getInstance(request.getRequest().getLocale());
			// Each page element carries name, anchorid, overlayPageSk and one value child per
			// metric, as produced by getOverlayInOutDocument.
			Iterator pageIt = dom.getChildren(document.getDocumentElement(), "page").iterator();
			int i = 0;
			while(pageIt.hasNext()) {
				Element page = (Element)pageIt.next();
				String name = dom.getString(page, "name");
				String anchorId = dom.getString(page, "anchorid");
				String overlayPageSk = dom.getString(page, "overlayPageSk");
				String title = name;
				String label = name;
				
				// Names longer than 20 characters are cut to 17 plus an ellipsis, which keeps the
				// label at 20 characters; the full name stays in the tooltip.
				if(label.length()>20) {
					label = label.substring(0,17);
					label = label + "...";
				}
				
				// The tooltip appends each non-empty metric to the page name as ' name=value'.
				Iterator vIt = dom.getChildren(page, "value").iterator();
				while(vIt.hasNext()) {
					Element v = (Element)vIt.next();
					String vN = v.getAttribute("name");
					String vV = dom.getStringValue(v);
					if(vV!=null && vV.length()>0) {
						title = title + " " + vN + "=" + vV;
					}
				}
				
				Element tr = dom.addElement(table, "tr");
				// Rows alternate between two classes, the tableId with 0 or 1 appended, e.g.
				// PageOverlayIncomingPage0 then PageOverlayIncomingPage1.
				tr.setAttribute("class", tableId + (i++)%2);
				// TODO use a template instead
				Element td = dom.addElement(tr, "td");
				
				td.setAttribute("class", "tableData " + tableId);
				td.setAttribute("title", title);

				// Only outgoing rows (type 2) have an anchor on the page to highlight, so only
				// they get the hover handlers.
				if(type==2) {
					td.setAttribute("onmouseover", "showInfo('" + anchorId + "')");
					td.setAttribute("onmouseout", "clearInfo()");
				}
				
				Element anchor = dom.addElement(td, "a");
				// A row with an empty or "0" page key gets a label without a link, since there is
				// no page to overlay.
				if(overlayPageSk!=null && overlayPageSk.length()>0 && !"0".equals(overlayPageSk)) {
					anchor.setAttribute("href", "javascript:overlay('" + overlayPageSk + "')");
				}
				
				dom.setStringValue(anchor, label);
				
				vIt = dom.getChildren(page, "value").iterator();
				while(vIt.hasNext()) {
					Element v = (Element)vIt.next();
					Element tdV = dom.addElement(tr, "td");
					
					tdV.setAttribute("class", "tableData " + tableId + "Value");
					tdV.setAttribute("style", "text-align:right");
					// Values that parse as numbers in the request's locale are reformatted in that
					// locale, e.g. with its grouping separators; anything that fails to parse,
					// including a null value, is shown as it is.
					String s = dom.getStringValue(v);
					try {
						Object num;
						if ((num = nf.parseObject(s)) != null) {
							s = nf.format(num);
						}
					}
					catch(Exception e) {}
					dom.setStringValue(tdV, s);
				}
				
			}
		}
		catch(Throwable t){
			// Errors are only printed; the caller still receives the table with whatever was
			// built.
			t.printStackTrace();
		}
		return tableDoc;
	}

	private Document getOverlayInOutDocument(DataRequest request,
																			DataInterface di, 
																			int pagesk, 
																			HtmlParser parser, 
																			WebMartInterface wmi, 
																			PageOverlay po,
																			int type) throws Exception {
		// Parses the subject page and assigns anchor ids to its links, then scans the overlay's
		// global data rows (e) to collect the pages leading to or from the subject page.
		Document html = parser.getDocument(true);
		Map anchorids = this.getOverlayAnchorIds(html, po, parser, pagesk, wmi);
		Dom dom = new Dom();
		// The page key as a string, compared against the page key fields of each data row.
		String subjectPageSk = "" + pagesk;
		Document document = null;
		if(type==1) {
			document = dom.create("incoming");
			document.getDocumentElement().setAttribute("id", "OverlayIncoming");
		} else {
			document = dom.create("outgoing");
			document.getDocumentElement().setAttribute("id", "OverlayOutgoing");
		}
		List metrics = po.getGlobalCntMetrics();
		NodeList nodes = po.getGlobalElementsByTagName("e");
		int nodesLen = nodes.getLength();
		
		String anchorid = null;
		String url = "";
		String lid = null;
		// Rows are first collected into a scratch pages document so that the count limit can be
		// applied afterwards.
		Document pages = dom.create("pages");
		for(int i=0;i<nodesLen;i++) {
			Element data = (Element)nodes.item(i);
			anchorid = null;
			lid = po.getLinkIdFromStp(dom, data);
			
			String linkPageSk = dom.getString(data, "e_link_page_sk");
			String overlayPageSk = linkPageSk;
			String akey;
			String name;
			if(type==1) {
				// Incoming rows are kept only if their link target is the subject page and they
				// are not link-id rows; the kept row then describes the source page.
				if(!subjectPageSk.equals(linkPageSk) || (lid!=null && lid.length()>0)){
					continue;
				}
				overlayPageSk = dom.getString(data, "e_source_page_sk");					
				akey = po.getAnchorKey(dom, data, "e_source_page_sk");
				name = dom.getString(data, "e_source_page_nm").trim();
			} 
			else {
				lid = po.getLinkIdFromStp(dom, data);
				// Outgoing rows with a link id are described by their URL: the path alone for
				// domain type i, otherwise domain plus path.
				if(lid!=null && lid.length()>0) {
					String domainType = dom.getString(data, "e_domain_type");
					String path = dom.getString(data, "e_page");
					String domain = dom.getString(data, "e_domain");
					url = "i".equalsIgnoreCase(domainType)  ? path : domain + path;
					name = url;
				} else {
					String srcSk = dom.getString(data, "e_source_page_sk");
					// Outgoing rows without a link id are kept only when the subject page is their
					// source; the linked page name serves as both name and url.
					if(!subjectPageSk.equals(srcSk)) {
						continue;
					}
					url = name = dom.getString(data, "e_link_page_nm");
				}
				akey = po.getAnchorKey(dom, data);					
			}

			anchorid = (String)anchorids.get(akey);
			
			// Outgoing rows whose anchor key got no anchor id, because the link was not found in
			// the page, are dropped.
			if(type==2) {
				if(anchorid==null) {
					continue;
				}
				// merge the metrics into pages already collected by link id for the same url
				if (lid==null || lid.length()==0){
					NodeList lids = pages.getElementsByTagName("page");				
					for (int j=0; j<lids.getLength(); j++){
						Element lidE = (Element)lids.item(j);
						String lidLid = dom.getString(lidE, "lid");
						if (lidLid!=null && lidLid.length()>0){
							String lidUrl = dom.getString(lidE, "url");
							if (url.equals(lidUrl)){
								Iterator it = metrics.iterator();	
								while (it.hasNext()){ 
									Element metric = (Element)it.next(); 
									String mname = dom.getString(metric, "label");
									String mvalue = dom.getString(data, metric.getAttribute("tag"));
									Element ev = dom.findElement(lidE,"value","name",mname);
									if (ev != null){
										if (mvalue != null && mvalue.length()>0){
											dom.setStringValue(ev, mvalue);
										}
									}
									else {
										Element value = dom.addElement(lidE, "value", mvalue);
										value.setAttribute("name", mname);
									}
								}
							}
						}
					}
				}
			}
			
			// Each collected page holds overlayPageSk, anchorid, name, url, an optional lid and
			// one value per global count metric; each value is named by the metric's label and
			// read from the row tag that the metric names.
			Element element = dom.addElement(pages.getDocumentElement(), "page");
			dom.addElement(element, "overlayPageSk", overlayPageSk);
			dom.addElement(element, "anchorid", anchorid);
			dom.addElement(element, "name", name);
			dom.addElement(element, "url", url);
			if (lid != null)
				dom.addElement(element, "lid", lid);
			Iterator it = metrics.iterator();	
			while (it.hasNext()){ 
				Element metric = (Element)it.next(); 
				Element value = dom.addElement(element, "value", dom.getString(data, metric.getAttribute("tag")));
				value.setAttribute("name", dom.getString(metric, "label"));
			}
		}

		NodeList pageNodes = pages.getElementsByTagName("page");
		// count starts as the number of collected pages, so a missing or non-numeric count
		// parameter keeps them all; a positive count marks the caption as Top N.
		int i, count = pageNodes.getLength();
		boolean countGiven = false;
		try { 
			count = Integer.parseInt(request.getparm("count")); 
			if (count > 0){
				countGiven = true;
			}
		} 
		catch (NumberFormatException e) {}
		count = Math.max(0, count);
		// The first N pages in collection order are copied: with 40 pages, count 10 keeps the
		// first 10 and count 50 keeps all 40.
		int N = Math.min(count, pageNodes.getLength());

		for (i=0;i<N;i++){
			document.getDocumentElement().appendChild(document.importNode(pageNodes.item(i), true));
		}

		// The caption is the plain in/out title or, for a positive count, the Top N format filled
		// with that count; overlayInOutHtmlTable reads it from the root's caption attribute.
		if(type == 1) {
			Element root = document.getDocumentElement();
			String c = RB.getStringResource("PageOverlay.IncomingTitle.txt", di.getLocale());
			if (countGiven){
				c = MessageFormat.format(RB.getStringResource("PageOverlay.TopN.Incoming.fmt", di.getLocale()), Integer.valueOf(count));				
			}
			root.setAttribute("caption", c);
		}
		else {
			Element root = document.getDocumentElement();
			String c = RB.getStringResource("PageOverlay.OutgoingTitle.txt", di.getLocale());
			if (countGiven){
				c = MessageFormat.format(RB.getStringResource("PageOverlay.TopN.Outgoing.fmt", di.getLocale()), Integer.valueOf(count));				
			}
			root.setAttribute("caption", c);
		}
		
		return document;
	}
	
	/**
	 * Assigns overlay anchor ids to the links of the HTML page that lead to pages
	 * or link ids found in the overlay data for the subject page.
	 * 
	 * @param html - Document
	 * @param po - PageOverlay
	 * @param parser - HtmlParser
	 * @param pagesk - int
	 * @param wmi - WebMartInterface
	 * @return Map (key=anchor key, value=anchor id)
	 */
	Map getOverlayAnchorIds(Document html,
												 PageOverlay po,
												 HtmlParser parser, 
												 int pagesk, 
												 WebMartInterface wmi) throws Exception {
		// nextpages maps lookup keys to overlay data rows. It first takes the next-page keys of
		// rows whose source is the subject page, then the link ids of link rows, which replace any
		// earlier entry with the same key.
		Dom dom = new Dom();
		Map nextpages = new HashMap();
		Map anchorids = new HashMap();
		int anchorid = 1;
		String key;
		perfInfo("getOverlayAnchorIds() ->");
		String domain = wmi.getPageDomain(pagesk);
		NodeList nodes = po.getElementsByTagName("e");
		int i;
		for(i=0;i<nodes.getLength();i++){
			Element element = (Element)nodes.item(i);
			if(dom.getInt(element, "e_source_page_sk")==pagesk) {
				key = po.getNextPageKeyFromStp(element, domain, wmi);
				nextpages.put(key, element);
			}
		}
		nodes = po.getLinkElementsByTagName("e");
		for(i=0;i<nodes.getLength();i++){
			Element element = (Element)nodes.item(i);
			String lid = po.getLinkIdFromStp(dom, element);
			if (lid != null && lid.length()>0){
				key = lid;
				nextpages.put(key, element);
			}
		}
		// Each link in the page is looked up first by its id attribute, then by its href.
		List<Element> linkElements = parser.getLinks(html);
		boolean foundById = false;
		boolean foundByHref = false;
		for(i=0;i<linkElements.size();i++) {
			Element element = linkElements.get(i);
			String href = element.getAttribute("href");
			String id = element.getAttribute("id");
			foundByHref = false;
			foundById = false;
			// An id match always assigns the current anchor id, replacing any earlier one for that
			// anchor key.
			Element data = (Element)nextpages.get(id);
			if(data!=null) {
				String akey = po.getAnchorKey(dom, data);
				anchorids.put(akey, po.getOverlayId(anchorid));
				foundById = true;
			} 
			else {
				data = (Element)nextpages.get(href);
				if(data!=null) {
					// An href match assigns an id only when the link has no id and its anchor key
					// has none yet, so the first such link keeps the anchor.
					if(id==null || id.trim().length()==0) {
						String akey = po.getAnchorKey(dom, data);
						if(null==anchorids.get(akey)) {
							anchorids.put(akey, po.getOverlayId(anchorid));
						}
					}
					foundByHref = true;
				}
			}				
			// The counter advances for every matched link even when nothing is stored. For
			// example, links A (id match), B (href match, key already assigned) and C (id match)
			// get numbers 1, 2 and 3, with 2 unused.
			if(foundById || foundByHref) {
				anchorid++;
			}
		}
		perfInfo("getOverlayAnchorIds() <-");
		return anchorids;
	}

	private static void writeHtmlException(DataRequest request, Throwable t, Locale locale) {
		String message = t.getMessage();
		String classname = "PageOverlayException";
		String stylesheet = DataServlet.getFullContext(request.getRequest()) + "/styles/PageOverlay.css";
		String id = "overlayPageException";
		if(message!=null){
			if (message.toLowerCase().trim().startsWith("http://")){
				message = WebAnalyticsHtmlParser.unmarkUrl(message);
			}
		}
		else {
			message = RB.getStringResource("Error.NoInfo.txt", locale);
		}
		t.printStackTrace();
		// Failures while writing the error page are only printed.
		try {
			String ctx = request.getRequest().getContextPath();
			// Writes a minimal HTML page that loads the overlay scripts and calls pageOverlayInit
			// on load; DataServlet.writeHtmlException places the formatted error in the body.
			Writer w = request.getWriter("text/html;charset=UTF-8");
			w.write("<html><head>\n");
			w.write("<script src=\"" + ctx + "/scripts/WebAnalyticsTools.js\"></script>\n");
			w.write("<script src=\"" + ctx + "/scripts/WebAnalytics.js\"></script>\n");
			w.write("<script src=\"" + ctx + "/scripts/PageOverlay.js\"></script>\n");
			w.write("</head>\n");
			w.write("<body onload=\"pageOverlayInit();\">");
			message = MessageFormat.format(RB.getStringResource("PageOverlay.UnhandledError.fmt", request.getDataInterface().getLocale()), message);
			DataServlet.writeHtmlException(request, message, classname, stylesheet, id);
			w.write("</body></html>");
			w.flush();
		}
		catch (Throwable tt) { tt.printStackTrace(); }
	   }

	static WebAnalytics getWebAnalytics(DataRequest request) {
		// One WebAnalytics object per HTTP session, created on first use under the attribute
		// webanalytics.
		WebAnalytics wa = (WebAnalytics)request.getRequest().getSession().getAttribute("webanalytics");
		if(wa == null) {
			wa = new WebAnalytics();
			request.getRequest().getSession().setAttribute("webanalytics", wa);
		}
		return wa;
	}
	
	/**
	 * Returns the WebMart named by the webmart request parameter from the
	 * WebAnalytics object kept in the session.
	 * 
	 * @param request - DataRequest
	 * @return WebMartInterface
	 * @throws Exception - on failure
	 */
	private WebMartInterface getWebMart(DataRequest request) throws Exception {
		return getWebAnalytics(request).getWebMart(request.getparm("webmart"), request.getDataInterface());
	}

	/**
	 * Returns a page key from a full http URL or the value of the request parameter
	 * named page.
	 * 
	 * @param request - DataRequest
	 * @return int - page key
	 * @throws Exception - on failure
	 */
	private int getPageSk(DataRequest request) throws Exception {
		// A non-empty url parameter takes precedence and is resolved through the web mart; the
		// resolved key is written back as the page parameter, so later readers of page see it.
		WebMartInterface wmi = this.getWebMart(request);
		String url = request.getparm("url");
		int pagesk = 0;
		if(url.length()>0) {
			pagesk = wmi.getPageSk(url);
			request.setparm("page", new Integer(pagesk).toString());
		}
		else {
			// Otherwise page must hold an integer; anything else throws NumberFormatException to
			// the caller.
			pagesk = Integer.valueOf(request.getparm("page"));
		}
		return pagesk;
	}
	
	private void perfInfo(String msg){
		if (_lip != null){
			_lip.info(msg);
		}
		// perfInfo always prints to standard output as well, whether or not the logger is set.
		System.out.println(msg);
	}
	
	private void perfDebug(String msg){
		// Debug messages go only to the performance logger and are dropped until it has been
		// fetched.
		if (_lip != null){
			_lip.debug(msg);
		}
	}	
}
