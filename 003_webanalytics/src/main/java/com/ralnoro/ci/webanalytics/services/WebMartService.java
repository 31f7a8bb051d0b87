package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.data.md5;
import com.ralnoro.ci.webanalytics.metadata.PageOverlayInterface;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPathInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceInsightInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.services.information.metadata.ExtensionInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;

import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides web analytics transformation objects.
 * <p>
 * To obtain a WebMartInterface, call the following static method:
 * <ul><b><code>WebMartService.getWebMartInterface(String objectid, DataInterface dataInterface)</code></b><ul>
 * <li><code>objectid</code> - the id of the WebMart metadata object (either the logical object or its transform plug-in instance).</li>
 * <li><code>dataInterface</code> - a reference to a valid DataInterface object.</li></ul></ul>
 * </p>
 * @see com.ralnoro.ci.webanalytics.metadata.WebMartInterface
 */
public class WebMartService extends WebAnalyticsService implements WebMartInterface {

	public static String _systemVersion = "5.4";

	static final String _webmartext = "webanalytics-webmart-id";
	static final String _stpext = "webanalytics-stp-type";
	static final String _libext = "webanalytics-lib-type";

	private static Map _localeCodes;
	
	private Document _profiles;
	private Document _domains;
	private Map _pageinfo;
	private Map _urls;
	private Map _descriptions;
	private Map _libs;
	private Map _stps;
	
	/**
	 * Allocates the interface.
	 * @param mi Metadata interface for this object.
	 */
	public WebMartService(MetadataInterface mi) {
		
		super(mi);
		
	}
	
	/**
	 * Returns the ID of the WebMart.
	 * @return ID of the WebMart.
	 * @exception Exception If the ID could not be obtained.
	 */
	public String getWebMart() throws Exception {
		
		return getId();
		
	}
	
	/**
	 * Creates a performance insight for a WebMart.
	 * @param data A DOM Element representing the insight; should be of name item.
	 * @return A handle to the performance insight interface. 
	 * @exception Exception If the performance insight could not be created.
	 */
	public WebPerformanceInsightInterface createPerformanceInsight(Element data) throws Exception {
		
		WebAnalyticsInterface wai = createEntity(data, "WebPerformanceInsight");
		WebPerformanceInsightInterface si = (WebPerformanceInsightInterface) wai;
		return si;
		
	}
	
	/**
	 * Retrieves the performance insights.
	 * @param interval Not used.
	 * @return An XML document representing all performance insights.
	 * @exception Exception If the insights could not be obtained.
	 */
	public Document getPerformanceInsights(String interval) throws Exception {
			
		DataInterface di = getDataInterface();
		Document document = di.metadata("PublicType=WebPerformanceInsight omi:TransformRole=" + this.getId(), 0);
		return document;
		
	}
	
	/**
	 * Retrieves the performance insights data from the configuration tables.
	 * @return Insight data from the configuration tables.
	 * @exception Exception If the data could not be obtained.
	 */
	public Document getPerformanceInsightsData(String interval) throws Exception {
				
		return getConfigData("cnfg_wains", "WebPerformanceInsight", null);
		
	}
	
	/**
	 * Creates a performance monitor for a WebMart.
	 * @param data A DOM Element representing the monitor; should be of name item.
	 * @return A handle to the performance monitor interface. 
	 * @exception Exception If the performance monitor could not be created.
	 */
	public WebPerformanceMonitorInterface createPerformanceMonitor(Element data) throws Exception {
		
		WebAnalyticsInterface wai = createEntity(data, "WebPerformanceMonitor");
		WebPerformanceMonitorInterface pmi = (WebPerformanceMonitorInterface) wai;
		return pmi;
		
	}
		
	/**
	 * Retrieves the performance monitors.
	 * @param interval Not used.
	 * @return An XML document representing all performance monitors.
	 * @exception Exception If the monitors could not be obtained.
	 */
	public Document getPerformanceMonitors(String interval) throws Exception {
			
		DataInterface di = getDataInterface();
		Document document = di.metadata("PublicType=WebPerformanceMonitor omi:TransformRole=" + this.getId(), 0);
		return document;
		
	}
	
	/**
	 * Retrieves the performance data from the configuration tables.
	 * @return monitor data from the configuration tables.
	 * @exception Exception If the data could not be obtained.
	 */
	public Document getPerformanceMonitorsData(String interval) throws Exception {
				
		return getConfigData("cnfg_wamon", "WebPerformanceMonitor", null);
		
	}
	
	/**
	 * Creates a funnel for a WebMart.
	 * @param data A DOM Element representing the funnel; should be of name item.
	 * @return A handle to the funnel interface. 
	 * @exception Exception If the funnel could not be created.
	 */
	public WebFunnelInterface createFunnel(Element data) throws Exception {
		
		WebAnalyticsInterface wai = createEntity(data, "WebFunnel");
		WebFunnelInterface fi = (WebFunnelInterface) wai;
		return fi;
		
	}
	
	/**
	 * Retrieves the funnels.
	 * @return An XML document representing all funnels.
	 * @exception Exception If the funnels could not be obtained.
	 */
	public Document getFunnels() throws Exception {
			
		DataInterface di = getDataInterface();
		Document document = di.metadata("PublicType=WebFunnel omi:TransformRole=" + this.getId(), 0);
		return document;
		
	}
	
	/**
	 * Retrieves the funnel data from the configuration tables.
	 * @return Funnel data from the configuration tables.
	 * @exception Exception If the data could not be obtained.
	 */
	public Document getFunnelsData() throws Exception {
				
		return getConfigData("cnfg_wafunnel", "WebFunnel", null);
		
	}
	
	/**
	 * Creates a path for a WebMart.
	 * @param data A DOM Element representing the path; should be of name item.
	 * @return A handle to the path interface. 
	 * @exception Exception If the path could not be created.
	 */
	public WebPathInterface createPath(Element data) throws Exception {
		
		WebAnalyticsInterface wai = createEntity(data, "WebPath");
		WebPathInterface pi = (WebPathInterface) wai;
		return pi;
		
	}
	
	/**
	 * Creates a page overlay for a WebMart.
	 * @param folder The parent folder.
	 * @param name The name of the page overlay.
	 * @param webmart The webmart id.
	 * @param data A DOM Element representing the page overlay.
	 * @return A handle to the page overlay interface. 
	 * @exception Exception If the page overlay could not be created.
	 */
	public PageOverlayInterface createPageOverlay(String folder, String name, String webmart, Element data) throws Exception {
		
		Dom dom = new Dom();
		DataInterface di = getDataInterface();
		
		// Trim fetch from URL (e.g., "(folder)").
		int idx = folder.lastIndexOf("(");
		if (idx != -1) folder = folder.substring(0, idx);
		
		String url = folder + "/" + name + "(content)";
		Map attributes = new HashMap();
		attributes.put("{http://www.ralnoro.com/xml/namespace/services.WebAnalytics-1.1}type", "PageOverlay");
		attributes.put("{http://www.ralnoro.com/xml/namespace/services.WebAnalytics-1.1}webmart", webmart);
		MetadataInterface mi = di.createMetadata(url, null, null, attributes, true);
		di.setMetadataRoles(mi, "Created,Modified");
		di.setMetadataContent(mi.getEntityKey(), dom.nodestring(data, false, null), "text/xml");
		
		PageOverlayService pageoverlay = new PageOverlayService(mi);
		return pageoverlay;
		
	}
	
	/**
	 * Retrieves the paths.
	 * @return An XML document representing all paths.
	 * @exception Exception If the paths could not be obtained.
	 */
	public Document getPaths() throws Exception {
			
		DataInterface di = getDataInterface();
		Document document = di.metadata("PublicType=WebPath omi:TransformRole=" + this.getId(), 0);
		return document;
		
	}
	
	/**
	 * Retrieves the path data from the configuration tables.
	 * @return Path data from the configuration tables.
	 * @exception Exception If the data could not be obtained.
	 */
	public Document getPathsData() throws Exception {
				
		return getConfigData("cnfg_wapath", "WebPath", null);
		
	}
	
	/**
	 * Returns a string representation of this object.
	 * This method overrides a WebAnalyticsService method that returns this object as a string.
	 * @return A string representation of this object.
	 */
	public String toString() {
		
		// Falls back to the inherited string when the name cannot be read.
		try {
			return getName();
		}
		catch(Exception e) {}
		
		return super.toString();

	}

	/**
	 * Returns all WebMarts in the repository.
	 * @param di DataInterface allowing access to the repository.
	 * @param dates Boolean indicating whether to include Date ranges in the output
	 * @param libraries Boolean indicating whether to include a library list in the output
	 * @param profiles Boolean indicating whether to include the profile list in the output
	 * @return XML Document containing WebMart elements.
	 * @exception Exception If WebMarts could not be obtained.
	 */
	public static Document getWebMarts(DataInterface di, boolean dates, boolean libraries, boolean profiles) throws Exception {
		
		// Only active WebMarts of the current system version are listed. The interface list below
		// is not filtered on IsActive, so each item is matched to its interface by repository key.
		Document webmarts = di.metadata("PublicType=WebMart omi:IsActive=1 ext:version=" + _systemVersion, 0);
		
		if((dates || libraries || profiles) && webmarts != null) {
			
			List interfaces = getWebMartInterfaces(di);
			NodeList nodes = webmarts.getElementsByTagName("item");
			Dom dom = new Dom();
			
			for(int i = 0; i < nodes.getLength(); i++) {
				
				Element webmart = (Element) nodes.item(i);
				Iterator it = interfaces.iterator();
				
				while(it.hasNext()) {

					WebMartInterface wmi = (WebMartInterface) it.next();
					MetadataInterface mi = wmi.getMetadataInterface();
					
					if(mi.getReposKey().equals(webmart.getAttribute("id"))) {
						
						if(dates) {
							
							Date[] bounds = null;
							try {
								// Each optional section fails quietly: errors in dates, libraries
								// or profiles just leave those attributes or children off the
								// item.
								bounds = wmi.getDateBoundaries();
							}
							catch(Exception e) {}
							
							// Start and end are added only when both boundaries exist, as epoch
							// milliseconds.
							if(bounds != null && bounds[0] != null && bounds[1] != null) {
								
								webmart.setAttribute("start", "" + bounds[0].getTime());
								webmart.setAttribute("end", "" + bounds[1].getTime());
								
							}
							
						}
						
						if(libraries) {
							
							String[] libs = new String[] {"wamart", "wacnfg", "waanly"};
							
							for(int j = 0; j < libs.length; j++) {
								
								String s = null;
								String value = "";
								try {
									// The attribute value is the library URL, followed by
									// ",libref" when the library is Base engine.
									if((s = wmi.getLibraryUrl(libs[j])) != null) {
										
										value = s;
										if((s = wmi.getLibref(libs[j])) != null && s.length() > 0) {
											
											value += ",";
											value += s;
											
										}
										
										webmart.setAttribute(libs[j], value);
										
									}
									
								}
								catch(Exception e) {}
								
							}
							
						}
								
						if(profiles) {
								
							try {
								
								Element element = dom.addElement(webmart, "profiles");
								Document document = wmi.getProfiles();
								NodeList list = document.getDocumentElement().getElementsByTagName("data");
							
								for(int j = 0; j < list.getLength(); j++) {
								
									Element elem = (Element) list.item(j);
									Element profile = dom.addElement(element, "profile", dom.getString(elem, "profile_desc"));
									profile.setAttribute("id", elem.getAttribute("profile_sk"));
									profile.setAttribute("name", dom.getString(elem, "profile_nm"));
									
								}
									
							}
							catch(Exception e) {}
							
						}
							
					}
					
				}
				
			}
			
		}
				
		return webmarts;
		
	}

	/**
	 * Gets a reference to a WebMartInterface.
	 * @param id The ID of the WebMart metadata object (either the logical object or
	 * its plug-in instance).
	 * @param di A reference to a valid DataInterface object.
	 * @exception Exception If the interface could not be obtained.
	 */
	public static WebMartInterface getWebMartInterface(String id, DataInterface di) throws Exception {
		
		if(id == null || id.length() == 0) 
			return null;
		
		// Plain ids are turned into Transformation fetch keys; ids that already end in
		// /Transformation are left unchanged.
		if(id.endsWith("/Transformation") == false)
			id += "/Transformation";
			
		MetadataInterface mi = null;
		mi = di.fetch(id);
						
		if(mi != null) {
			
			System.err.println("CREATE WEBMART: " + id);
			return new WebMartService(mi);
			
		}
				
		return null;
		
	}
	
	/**
	 * Returns all WebMartInterfaces available in the repository.
	 * @param di A reference to a valid DataInterface object. 
	 * @return List of WebMartInterfaces.
	 * @exception Exception If the list could not be obtained.
	 */
	public static List getWebMartInterfaces(DataInterface di) throws Exception {
		
		Iterator it = di.searchFetch("PublicType=WebMart ext:version=" + _systemVersion).iterator();
		List interfaces = new LinkedList();
		
		while(it.hasNext()) {
			
			MetadataInterface mi = (MetadataInterface) it.next();
			interfaces.add(new WebMartService(mi));
			
		}
		
		return interfaces;
		
	}
	
	/**
	 * Gets the named WebMart.
	 * @param di A reference to a valid DataInterface object.
	 * @param name Name of the WebMart.
	 * @return WebMart interface, or null if not found.
	 * @exception Exception If the WebMart could not be retrieved.
	 */
	public static WebMartInterface getWebMartByName(DataInterface di, String name) throws Exception {
		
		// The name is placed inside quotes unchanged, so a name that contains a quote changes the
		// search.
		MetadataInterface mi = di.fetch("Name=\"" + name + "\" PublicType=WebMart ext:version=" + _systemVersion);
		if(mi != null)
			return new WebMartService(mi);
		
		return null;
		
	}
	
	/**
	 * Gets the named WebMart.
	 * @param di A reference to a valid DataInterface object.
	 * @param name Name of the WebMart.
	 * @return Metadata of transform instance.
	 * @exception Exception If the WebMart could not be retrieved.
	 */
	public static MetadataInterface getWebMartMetadataByName(DataInterface di, String name) throws Exception {
		
		MetadataInterface mi = di.fetch("Name=\"" + name + "\" PublicType=WebMart ext:version=" + _systemVersion);
		return mi;
		
	}
	
	/**
	 * Gets the Transformation metadata for a WebMart.
	 * If the "id" parameter is a WebMart ID, gets the plug-in object for that WebMart. If
	 * the ID is a universal metadata ID (includes a folder path), the object for that id is 
	 * resolved and returned.
	 * @param di A reference to a valid DataInterface object.
	 * @param id The id associated with the metadata object.
	 * @return Metadata of transform instance.
	 * @exception Exception If the WebMart could not be retrieved.
	 */
	public static MetadataInterface getWebMartMetadata(DataInterface di, String id) throws Exception {
		
		String fetchKey = null;
		// Only a bare id, with no "+" or "/", gets the Transformation suffix; anything else is
		// fetched as given.
		if(id.indexOf("+") == -1 && id.indexOf("/") == -1) {

			fetchKey = id;
			fetchKey += "/";
			fetchKey += "Transformation";
			
		}
		else
			fetchKey = id;
		
		MetadataInterface mi = null;	
		try {
			
			mi = di.fetch(fetchKey);
			
		}
		catch(Exception e) {
			
			throw new Exception(RB.getStringResource("WebMart.RetrieveWebMartFailed.txt", di.getLocale()));
			
		}
		
		return mi;
		
	}
	
	/**
	 * Gets all of the configuration data for the specified type of object.
	 * This method is used internally to perform configuration queries on behalf
	 * of other "get...Data()" methods.
	 * @param table Table (or view) containing requested field data.
	 * @param type Type of metadata object requested by caller.
	 * @param fields Not used.
	 * @return Content of all configuration requests (additional elements as
	 * <code>&lt;data&gt;</code> elements.
	 * @exception Exception If the config data could not be obtained.
	 */
	private Document getConfigData(String table, String type, Map fields) throws Exception {
		
		Document document;
		DataInterface di = getDataInterface();
		// Builds a quoted, comma-separated id list, for example 'A1','B2', for an SQL IN clause.
		List interfaces = di.searchFetch("PublicType=" + type + " omi:TransformRole=" + this.getId());
		Iterator it = interfaces.iterator();
		String ids = "";
		
		while(it.hasNext()) {
		
			MetadataInterface mi = (MetadataInterface) it.next();
			String id = getId(mi);
			
			if(ids.length() > 0) ids += ",";
			ids += "'";
			ids += id;
			ids += "'";
			
		}
		
		// With no matching objects an empty "data" document is returned instead of running the
		// query, because "in ()" would not be valid SQL.
		if(ids.length() > 0) {
			
			String query = "select * from " + getTable("wacnfg", table) + " where id in (" + ids + ")";
			document = di.sql(this.getLibraryUrl("wacnfg"), query, "id");
			
		}
		else {
			
			Dom dom = new Dom();
			document = dom.create("data");
			
		}
		
		return document;
		
	}
		
	public Document getProfiles() throws Exception {
		
		if(_profiles == null) {
			
			DataInterface di = getDataInterface();
	
			// Get profiles.
			String query = "select * from " + getTable("wamart", "profile_dim");
			_profiles = di.sql(this.getLibraryUrl("wamart"), query, "profile_sk");
			
		}
		
		return _profiles;
		
	}
	
	public Document getDomains() throws Exception {

		if(_domains == null) {
			
			DataInterface di = getDataInterface();
	
			// Get domains.
			String query = "select * from " + getTable("wamart", "domain_dim");
			_domains = di.sql(this.getLibraryUrl("wamart"), query, "domain_sk");
			
		}
		
		return _domains;
		
	}
	
	public Document[] getExploratoryPath(String startpages, String endpages, String dates, String datasource, int minLength, int maxLength, int topN, int visitRequestMin, int visitRequestLimit, String profiles, String profileop, String subprofiles, String subprofileop, String supportStyle, String supportValue, String countStyle, boolean isEntry, boolean isExit, Locale locale) throws Exception {


		String start = "";
		String end = "";
		String ds = "sample";
		int min = 2;
		int max = 20;
		int pathCount = 10;
		int requestMin = 2;
		int requestLimit = 150;
		
		// Page lists arrive comma-separated and are passed on space-separated.
		if(startpages != null)
			start = startpages.replaceAll(",", " ");
		
		if(endpages != null)
			end = endpages.replaceAll(",", " ");
		
		if(datasource != null)
			ds = datasource;
		
		if(minLength > 0)
			min = minLength;
		
		// An explicit maximum is used only when it is not below minLength; otherwise it stays 20,
		// even when the resulting minimum is larger.
		if(maxLength > 0 && maxLength >= minLength)
			max = maxLength;
		
		if(topN > 0)
			pathCount = topN;
		
		if(visitRequestMin > 0)
			requestMin = visitRequestMin;

		if(visitRequestLimit > 0)
			requestLimit = visitRequestLimit;
		
		DataInterface di = getDataInterface();
		Map parms = new HashMap();
		addProfileParameters(parms, "profile", profiles, profileop);
		addProfileParameters(parms, "subprofile", subprofiles, subprofileop);
		
		Date[] dt = Data.resolveDates(dates, null);
		parms.put("type", "exploratory");
		parms.put("start_pages", start);
		parms.put("end_pages", end);
		parms.put("dates", getDate9Range(dt));
		parms.put("data_source", ds);
		parms.put("min_path_length", "" + min);
		parms.put("max_path_length", "" + max);
		parms.put("display_path_cnt", "" + pathCount);
		parms.put("visit_request_min", "" + requestMin);
		parms.put("visit_request_limit", "" + requestLimit);
		parms.put("isentry", (isEntry ? "1" : "0"));
		parms.put("isexit", (isExit ? "1" : "0"));

		if(supportStyle != null) {
			
			parms.put("support_style", supportStyle);
			parms.put("support_value", supportValue);
			
		}
		
		if(countStyle != null)
			parms.put("count_style", countStyle);
			
		String url = getStoredProcessUrl("path", parms, null, locale);
		Map map = di.odsmap(url, null, parms, false, APPLICATION_NAME);
		// Element 0 holds the path rows and element 1 holds the stored process info; either can be
		// null.
		Document[] data = new Document[2];
		if (map == null) return data;
		data[0] = (Document) map.get("pathing_z_final");
		data[1] = (Document) map.get("Data-StoredProcess-Info");
		
		if(data[0] != null) {
			
			Data.format(data[0].getDocumentElement(), "pc_root,confidence,pc_visit", "fmt_", locale);
			
		}
		
		return data;
		
	}
	
	public Document[] getExploratoryFunnel(int[] pages, String[] labels, boolean[] adjacencies, String dates, String profiles, String profileop, String subprofiles, String subprofileop, Locale locale) throws Exception {

		DataInterface di = getDataInterface();
		Map parms = new HashMap();
		parms.put("type", "exploratory");
		// The funnel has one level per page. Each level i gets Lev<i>, Adj<i> and an optional
		// Label<i>, numbered from 1. A missing adjacency array means every level is adjacent, and
		// labels and adjacencies must be at least as long as pages.
		parms.put("maxlev", "" + (pages.length));
		parms.put("numlev", "5");
		addProfileParameters(parms, "profile", profiles, profileop);
		addProfileParameters(parms, "subprofile", subprofiles, subprofileop);
		
		for(int i = 0; i < pages.length; i++) {
			
			parms.put("Lev" + (i + 1), "" + pages[i]);
			if(labels != null && labels[i] != null)
				parms.put("Label" + (i + 1), Data.encode(labels[i], false));
			
			if(adjacencies != null) {
				
				if(adjacencies[i] == true)
					parms.put("Adj" + (i + 1), "1");
				else
					parms.put("Adj" + (i + 1), "0");
				
			}
			else
				parms.put("Adj" + (i + 1), "1");
				
		}

		Date[] dt = Data.resolveDates(dates, null);
		parms.put("dates", getDate9Range(dt));
		parms.put("funnelid", "");
		String url = getStoredProcessUrl("funnel", parms, null, locale);
		Map map = di.odsmap(url, null, parms, false, APPLICATION_NAME);
		// Stays null when the stored process returns no map. Otherwise it holds volume, flow and
		// info, and the two data sets are post-processed only when both exist.
		Document[] data = null;
		
		if(map != null) {
			
			data = new Document[3];
			data[0] = (Document) map.get("volume");
			data[1] = (Document) map.get("flow");
			data[2] = (Document) map.get("Data-StoredProcess-Info");
			
			if(data[0] != null && data[1] != null)
				WebFunnelService.fixData(di, data[0].getDocumentElement(), data[1].getDocumentElement());
			
		}
						
		return data;
		
	}
	
	public String getPageDomain(int pagesk) throws Exception {
		
		Element domain = getPageDomainElement(pagesk);
		if(domain == null) return null;
		
		Dom dom = new Dom();
		String name = dom.getString(domain, "domain_nm");
		String protocol = dom.getString(domain, "protocol_nm");
		if(protocol.length() == 0) protocol = "http";
		String port = dom.getString(domain, "port_no");
		StringWriter sw = new StringWriter();
		sw.write(protocol);
		sw.write("://");
		sw.write(name);
		if(port.length() > 0) sw.write(":" + port);
		
		return sw.toString();

	}
	
	public Element getPageDomainElement(int pagesk) throws Exception {
		
		Element data = getPageInfo(pagesk);
		if(data == null) return null;
		
		Dom dom = new Dom();
		String domainsk = dom.getString(data, "domain_sk");
		Document domains = getDomains();
		Element e = dom.findElement(domains.getDocumentElement(), "data", "domain_sk", domainsk);
		
		return e;
		
	}
	
	public String getUrls(int[] pagesks) throws Exception {
		
		String urls = "";
		
		for(int i = 0; i < pagesks.length; i++) {
			
			if(urls.length() > 0) urls += ","; 
			// A page that cannot be resolved appears as the text "null" in the list.
			urls += getUrl(pagesks[i]);
			
		}
		
		return urls;
		
	}
	
	public String getUrl(int pagesk) throws Exception {
		
		String url;
		
		// The first call only creates the cache; later calls return a cached URL. A page without
		// page_dim data returns null and is not cached.
		if(_urls == null) 
			_urls = new HashMap();
		else if((url = (String) _urls.get(new Integer(pagesk))) != null)
			return url;

		Element data = getPageInfo(pagesk);
		if(data == null) return null;
		
		Dom dom = new Dom();
		String urltxt = dom.getString(data, "page_url_txt");
		StringWriter sw = new StringWriter();
		sw.write(this.getPageDomain(pagesk));
		sw.write(urltxt);
				
		url = sw.toString();
		_urls.put(new Integer(pagesk), url);
		
		return url;
		
	}
	
	public String getUrlTxt(int pagesk) throws Exception {
		
		String result = "";
		
		Element data = getPageInfo(pagesk);
		if(data != null) {
			
			Dom dom = new Dom();
			result = dom.getString(data, "page_url_txt");
			
		}
		
		return result;
		
	}
	
	public int getPageSk(String url) throws Exception {
		
		int pagesk = 0;
		
		try {

			Dom dom = new Dom();
			URL u = new URL(url);
			String domain_sk = getDomainSk(u);
			String path = u.getPath();
			String queryparms = u.getQuery();
			if(queryparms != null) {
				
				path += "?";
				path += queryparms;
				
			}

			if(path.length() == 0) 
				path = " ";
							
			// The lookup key is the MD5 of the lower-cased path plus query, followed by the domain
			// key; the trailing x marks the quoted value as a hex literal. The domain key is empty
			// when no domain matches.
			String query = "select page_sk  from " + 
			getTable("wacnfg", "page_md5") + " where page_md5= '" + md5.hash(path.toLowerCase() + domain_sk) + "'x";

			System.out.println("QUERY(path=" + path + ", domain=" + domain_sk + "): " + query);

			DataInterface di = getDataInterface();
			Document pagedata = di.sql(getLibraryUrl("wacnfg"), query, null);
			
			Element element = dom.findElement(pagedata.getDocumentElement(), "page_sk");
			if(element != null)
				pagesk = dom.getIntValue(element);
			
		}
		catch(Throwable t) {
			
			System.out.println("ERROR(" + t.getMessage() + "): Trying previous getPageSk(" + url + ")");
			pagesk = getPageSkFromPageDim(url);
			
		}
		
		return pagesk;
		
	}
	
	private String getDomainSk(URL url) {
		
		String domain_sk = "";
		
		try {
			
			Dom dom = new Dom();
			Document domains = getDomains();
			NodeList list = domains.getElementsByTagName("data");
			String uDomain = url.getHost().toLowerCase();
			String uProtocol = url.getProtocol().toLowerCase();
			int uPort = url.getPort();
			if(uPort == -1) uPort = url.getDefaultPort();
			if(uPort == -1) uPort = getDefaultPort(uProtocol);
			boolean found = false;
			
			// Stops at the first row whose host, protocol and port all match. Host matching
			// ignores case and surrounding blanks in the table value.
			for(int i = 0; found == false && i < list.getLength(); i++) {
				
				Element domain = (Element) list.item(i);
				
				String dDomain = dom.getString(domain, "domain_nm").toLowerCase().trim();
				if(uDomain.equalsIgnoreCase(dDomain)) {
					
					String dProtocol = dom.getString(domain, "protocol_nm").toLowerCase().trim();
					int dPort = dom.getInt(domain, "port_no");
					if(dProtocol.length() == 0) dProtocol = "http";
					if(dPort == 0) dPort = getDefaultPort(dProtocol);
					
					if(uProtocol.equals(dProtocol) && uPort == dPort) {
						
						domain_sk = dom.getString(domain, "domain_sk");
						found = true;
						
					}
						
				}
				
			}
			
		}
		catch(Throwable t) {
			
			t.printStackTrace();
			
		}
		
		return domain_sk;
		
	}
	
	/**
	 * Returns 0 for any other protocol, which equals an unset table port only when both sides are
	 * unknown.
	 */
	private int getDefaultPort(String protocol) {
		
		if("http".equalsIgnoreCase(protocol))
			return 80;
		
		if("https".equalsIgnoreCase(protocol))
			return 443;
		
		if("ftp".equalsIgnoreCase(protocol))
			return 21;
		
		if("telnet".equalsIgnoreCase(protocol))
			return 23;
				
		return 0;
		
	}
	
	private int getPageSkFromPageDim(String url) throws Exception {
		
		int pagesk = 0;
		
		Dom dom = new Dom();
		URL u = new URL(url);
		String path = u.getPath();
		String queryparms = u.getQuery();
		String query;
		
		// Quotes in URL parts are doubled so they stay inside the SQL string literals.
		query = "select page_sk from " + getTable("wamart", "page_dim");
		// The path and query are matched against page_url_txt exactly as written, case included.
		// The domain is matched by host name only, ignoring protocol and port. Rows with page_sk
		// of 0 or less are excluded.
		query += " where page_url_txt= '" + path.replace("'", "''");
		if(queryparms != null) {
			query += "?";
			query += queryparms.replace("'", "''");
		}
		query += "\' and page_sk > 0";
		query += " and domain_sk =";
		
		query += " (select domain_sk from " + getTable("wamart", "domain_dim");
		query += " where domain_nm=\'" + u.getHost().replace("'", "''") + "\')";
		
		System.out.println("QUERY: " + query);
		
		DataInterface di = getDataInterface();
		Document pagedata = di.sql(getLibraryUrl("wamart"), query, null);
		
		Element element = dom.findElement(pagedata.getDocumentElement(), "page_sk");
		if(element != null)
			pagesk = dom.getIntValue(element);
		
		return pagesk;
		
	}
	
	public Date[] getDateBoundaries() throws Exception {
		
		Iterator it = getMetadataInterface().getExtensions().iterator();
		Date[] dates = null;
		
		while(it.hasNext()) {
			
			ExtensionInterface ei = (ExtensionInterface) it.next();
			
			// Scans extensions until both data-start and data-end have parsed dates. Returns null
			// when neither exists, and an array with a null slot when only one does.
			if(ei.getName().equals("data-start")) {
				
				if(dates == null)
					dates = new Date[] {null, null};
				
				dates[0] = Data.getDate9(ei.getValue());
				
				if(dates[0] != null && dates[1] != null)
					break;

			}
			else if(ei.getName().equals("data-end")) {

				if(dates == null)
					dates = new Date[] {null, null};
								
				dates[1] = Data.getDate9(ei.getValue());
				
				if(dates[0] != null && dates[1] != null)
					break;
				
			}
			
		}
		
		return dates;
		
	}
	
	public String getLibraryUrl(String type) throws Exception {
		
		String value = null;
		SASLibraryInterface sli = getLibraryInterface(type);
		
		if(sli != null)
			value = sli.getReposId() + "/Library";
		
		return value;
		
	}
	
	public String getLibkey(String type) throws Exception {
		
		String value = null;
		SASLibraryInterface sli = getLibraryInterface(type);
		
		if(sli != null)
			value = sli.getEntityKey();
		
		return value;
		
	}
	
	public String getLibref(String type) throws Exception {
		
		String value = null;
		SASLibraryInterface sli = getLibraryInterface(type);
		
		if(sli != null) {
			
			String engine = sli.getEngine();
			
			// Only Base engine libraries yield a libref; other engines give null.
			if(engine != null && engine.equalsIgnoreCase("base")) {
				
				value = sli.getLibref();
				
			}
			
		}
		
		return value;
		
	}
	
	public String getLibkeys(String types) throws Exception {
		
		// Types with no library are skipped, so the list can be shorter than the input or empty.
		String[] s = types.split(",");
		String libkeys = "";

		for(int i = 0; i < s.length; i++) {
			
			String libkey;
			if((libkey = getLibkey(s[i])) != null) {
				
				if(libkeys.length() > 0) libkeys += ",";
				libkeys += libkey;
				
			}
			
		}
			
		return libkeys;
		
	}
	
	public String getLibrefs(String types) throws Exception {
		
		String[] s = types.split(",");
		String librefs = "";

		for(int i = 0; i < s.length; i++) {
			
			String libref;
			if((libref = getLibref(s[i])) != null) {
				
				if(librefs.length() > 0) librefs += ","; 
				librefs += libref;
				
			}
			
		}
			
		return librefs;
		
	}
	
	public String getEngine(String type) throws Exception {
		
		String value = null;
		SASLibraryInterface sli = getLibraryInterface(type);
		
		if(sli != null)
			value = sli.getEngine();
		
		return value;
		
	}
	
	public String getStoredProcessUrl(String type, Map parms, String libs, Locale locale) throws Exception {
		
		String url = null;
		
		if(_stps != null)
			url = (String) _stps.get(type);

		if(url == null) {
			
			if(loadWebmart()) {
				
				// Safe to dereference: loadWebmart returns true only when _stps is non-null.
				url = (String) _stps.get(type);
				
			}

		}
		
		if(url == null) {
			
			String search = "PublicType=" + "StoredProcess";
			search += " ext:" + _webmartext + "=" + getWebMart();
			search += " ext:" + _stpext + "=" + type;
			DataInterface di = getDataInterface();
			
			Element info = getMetadataInfo(di, search);
			// When no stored process exists, the message names the WebMart when its metadata
			// resolves and the type is one of the five known ones; otherwise the generic message
			// is used.
			if(info == null) {
				
				String msg;
				MetadataInterface mi = getWebMartMetadata(di, getWebMart());
				msg = RB.getStringResource("WebAnalytics.NoProcess.txt", di.getLocale());
				
				if(mi != null) {
					
					if(type.equalsIgnoreCase("funnel")) {
					
						msg = MessageFormat.format(RB.getStringResource("WebAnalytics.NoFunnelProcess.fmt", di.getLocale()), mi.getName());
					
					}
					else if(type.equalsIgnoreCase("path")) {
	
						msg = MessageFormat.format(RB.getStringResource("WebAnalytics.NoPathProcess.fmt", di.getLocale()), mi.getName());
					
					}
					else if(type.equalsIgnoreCase("performanceinsight")) {
	
						msg = MessageFormat.format(RB.getStringResource("WebAnalytics.NoInsightProcess.fmt", di.getLocale()), mi.getName());
					
					}
					else if(type.equalsIgnoreCase("performancemonitor")) {
	
						msg = MessageFormat.format(RB.getStringResource("WebAnalytics.NoMonitorProcess.fmt", di.getLocale()), mi.getName());
					
					}
					else if(type.equalsIgnoreCase("pageoverlay")) {
	
						msg = MessageFormat.format(RB.getStringResource("WebAnalytics.NoPageOverlayProcess.fmt", di.getLocale()), mi.getName());
					
					}

				}
				
				throw new Exception(msg);
				
			}
			
			// The "key" attribute of the metadata info is the stored process URL.
			url = info.getAttribute("key");
								
		}
			
		// The caller's map is modified: webmartid and locale are always added, plus one entry per
		// library type in libs whose path resolves.
		parms.put("webmartid", getWebMart());
		parms.put("locale", getLocaleCode(locale));

		if(libs != null) {
			
			String[] s = libs.split(",");
			
			for(int i = 0; i < s.length; i++) {
				
				String libpath;
				if((libpath = getLibraryPath(s[i])) != null) {
					
					parms.put(s[i], libpath);
					
				}
				
			}
			
		}
		
		return url;
		
	}
	
	/**
	 * Queries the Web Analytics page_dim table using the page ID and returns an element corresponding to that row.
	 * @param pagesk Web Analytics page ID.
	 * @return Element representing <code>page_dim</code> information about the page.
	 * @exception Exception If the page information could not be obtained.
	 */
	public Element getPageInfo(int pagesk) throws Exception {
		
		Element pageinfo = null;
		
		// Looked-up rows are cached by page key. A missing row is not cached, so it is queried
		// again on every call.
		if(_pageinfo == null)
			_pageinfo = new HashMap();
		else if((pageinfo = (Element) _pageinfo.get(new Integer(pagesk))) != null)
			return pageinfo;
		
		String query = "select * from " + getTable("wamart", "page_dim") + " where page_sk=";
		query += pagesk;
		DataInterface di = getDataInterface();
		Dom dom = new Dom();
		Document document = di.sql(getLibraryUrl("wamart"), query, null);
		
		if((pageinfo = dom.findElement(document.getDocumentElement(), "data")) == null)
			return null;
		
		_pageinfo.put(new Integer(pagesk), pageinfo);
		
		return pageinfo;
		
	}
		
	private WebAnalyticsInterface createEntity(Element data, String type) throws Exception {
		
		DataInterface di = getDataInterface();
		Dom dom = new Dom();
		
		// Note that this assumes the actual folder name is in "folder" attribute.
		String folder = data.getAttribute("folder");
		
		// Object-id or tree style folder references are resolved to a path URL first; any other
		// value is used as a path directly.
		if(folder.startsWith("sas-oma") || folder.startsWith("Folder+") || folder.endsWith("Tree")) {
			
			FolderInterface fi = di.getFolderInterface(folder);
			if(fi != null) folder = fi.getPathUrl().toString();
			
		}
		
		// Trim fetch from URL (e.g., "(Folder)").
		int index = folder.indexOf("(Folder)");
		if(index != -1) folder = folder.substring(0, index);
		
		String label = dom.getString(data, "label");
		// Accepts the label in either lower or upper case; an upper-case label is used only when
		// the lower-case one is empty.
		if(label.length() == 0) label = dom.getString(data, "LABEL");
		
		String url = folder;
		url += "/";
		url += label;
		url += "(" + type + ")";
		
		System.err.println("URL: " + url);
				
		Map fields = new HashMap();
		fields.put("Name", label);
		fields.put("TransformRole", this.getWebMart());
		// The new object is linked to this WebMart through TransformRole, which is the field the
		// get...Data and get... queries filter on.
		MetadataInterface mi = di.createMetadata(url, fields, null, null, false);
		if(mi == null)
			return null;
		
		di.setMetadataRoles(mi, "Created,Modified");
		// Roles are set before the service object fills itself from the XML.
		WebAnalyticsInterface wai = getServiceObject(mi, di.getLocale());

		wai.fromXml(data);
		
		return wai;
				
	}
	
	public Document toXml() {
		
		return null;
		
	}
	
	public Status fromXml(Element data) {
		
		return null;		
		
	}
	
	public void cleanup() throws Exception {
		
	}
	
	/**
	 * Empties cached objects in the WebMart.
	 */
	public void clear() {
		
		// The URL and description caches are reset to empty maps, not null; getUrl handles both.
		_pageinfo = null;
		_profiles = null;
		_domains = null;
		_libs = null;
		_stps = null;
		_urls = new HashMap();
		_descriptions = new HashMap();
				
	}
	
	/**
	 * Prefixes table <code>table</code> with an appropriate SAS library reference (libref).
	 * Fetches the SAS libref for the library specified by calling
	 * <code>getLibref(type)</code>.
	 * @param type Type of requested table (indicates which library link is requested from the WebMart).
	 * @param table Name of table for which nested SAS two-level data name is requested.
	 * @return Nested two-level SAS data name (libref.table).
	 * @exception Exception If the requested nested name cannot be resolved.
	 */
	public String getTable(String type, String table) throws Exception {
		
		StringWriter sw = new StringWriter();
		String libref = this.getLibref(type);
		// Without a libref, only the table name is returned, for example "page_dim" rather than
		// "lib.page_dim".
		if(libref != null && libref.length() > 0) sw.write(libref + ".");
		sw.write(table);
		return sw.toString();
		
	}
	
	/**
	 * Returns the current version of the analytics system
	 * @return Version of the current system.
	 */	
	public static String getSystemVersion() {

		return _systemVersion;

	}

	/**
	 * Sets the current version of the analytics system
	 * @param value Version of the current system.
	 */	
	public static void setSystemVersion(String value) {

		_systemVersion = value;

	}
	
	private boolean loadWebmart() throws Exception {
				
		boolean code = false;
		String webmart = this.getWebMart();
		if(webmart == null) return code;
		// Both caches are cleared first, so a reload drops entries added earlier by the fallback
		// search in getLibraryInterface.
		_libs = null;
		_stps = null;
		
		DataInterface di = getDataInterface();
		// Reads the transform's extensions; an extension named "lib-<type>" is resolved as a
		// SASLibrary and cached under <type>, one named "stp-<type>" is cached as a ClassifierMap
		// key under <type>. Names without exactly one hyphen are ignored.
		Document info = di.metadata(webmart + "/Transformation", 0x10);
		NodeList list = info.getElementsByTagName("extension");
		Dom dom = new Dom();
		
		for(int i = 0; i < list.getLength(); i++) {
			
			Element extension = (Element) list.item(i);
			String[] s = extension.getAttribute("name").split("-");
			
			if(s.length == 2) {
				
				String prefix = s[0];
				String type = s[1];

				if(prefix.equals("lib")) {
				
					try {
							
						SASLibraryInterface sli;
						if((sli = (SASLibraryInterface) di.fetch(dom.getStringValue(extension) + "/SASLibrary")) != null) {
							
							if(_libs == null) _libs = new HashMap();
							_libs.put(type, sli);
							
						}
						
					}
					catch(Exception e) {
						
					}
					
				}
				else if(prefix.equals("stp")) {
					
					if(_stps == null) _stps = new HashMap();
					_stps.put(type, dom.getStringValue(extension) + "/ClassifierMap");
					
				}
				
			}
				
		}
		
		// Reports success only when at least one library and at least one stored process were
		// found, so callers fall back to a metadata search when either group is missing.
		if(_libs != null && _stps != null) code = true;
		
		return code;
		
	}
	
	private SASLibraryInterface getLibraryInterface(String type) throws Exception {
		
		SASLibraryInterface sli = null;
		
		if(_libs != null)
			sli = (SASLibraryInterface) _libs.get(type);

		if(sli == null) {
			
			// On a cache miss the whole WebMart is reloaded, which refreshes every cached library
			// and stored process, not just the requested type.
			if(loadWebmart()) {
				
				// Safe to dereference: loadWebmart returns true only when _libs is non-null.
				sli = (SASLibraryInterface) _libs.get(type);
				
			}

		}

		if(sli == null) {
			
			String webmart = this.getWebMart();
			if(webmart == null) return null;
			DataInterface di = getDataInterface();
			
			String search = "PublicType=" + "Library";
			search += " ext:" + _webmartext + "=" + webmart;
			search += " ext:" + _libext + "=" + type;

			// The search is run through metadata() before fetch(); the result of this call is not
			// used.
			di.metadata(search, 0);
			if((sli = (SASLibraryInterface) di.fetch(search)) != null) {
				
				// Libraries found by the search are cached, so later lookups of the same type skip
				// the search.
				if(_libs == null) _libs = new HashMap();
				_libs.put(type, sli);
				
			}
						
		}
			
		return sli;		
		
	}


	private String getLocaleCode(Locale locale) {

		// A locale with a country is passed through unchanged, for example fr_CA stays "fr_CA". A
		// language-only locale is mapped to a default country, for example "de" becomes "de_DE",
		// and an unmapped language is returned as is.
		String country = locale.getCountry();
		if(country != null && country.length() > 0)
			return locale.toString();
		
		// The table is built lazily on first use and is shared by all instances.
		if(_localeCodes == null) {
			
			_localeCodes = new HashMap();
			_localeCodes.put("af", "af_ZA");
			_localeCodes.put("ar", "ar_AE");
			_localeCodes.put("be", "be_BY");
			_localeCodes.put("be", "be_BY");
			_localeCodes.put("bg", "bg_BG");
			_localeCodes.put("bn", "bn_IN");
			_localeCodes.put("bs", "bs_BA");
			_localeCodes.put("ca", "ca_ES");
			_localeCodes.put("cs", "cs_CZ");
			_localeCodes.put("da", "da_DK");
			_localeCodes.put("de", "de_DE");
			_localeCodes.put("el", "el_GR");
			_localeCodes.put("en", "en_US");
			_localeCodes.put("es", "es_ES");
			_localeCodes.put("et", "et_EE");
			_localeCodes.put("fa", "fa_IR");
			_localeCodes.put("fi", "fi_FI");
			_localeCodes.put("fo", "fo_FO");
			_localeCodes.put("fr", "fr_FR");
			_localeCodes.put("gv", "gv_GB");
			_localeCodes.put("he", "he_IL");
			_localeCodes.put("hi", "hi_IN");
			_localeCodes.put("hr", "hr_HR");
			_localeCodes.put("hu", "hu_HU");
			_localeCodes.put("id", "id_ID");
			_localeCodes.put("is", "is_IS");
			_localeCodes.put("it", "it_IT");
			_localeCodes.put("iw", "iw_IL");
			_localeCodes.put("ja", "ja_JP");
			_localeCodes.put("kl", "kl_GL");
			_localeCodes.put("ko", "ko_KR");
			_localeCodes.put("kw", "kw_GB");
			_localeCodes.put("lt", "lt_LT");
			_localeCodes.put("lv", "lv_LV");
			_localeCodes.put("mk", "mk_MK");
			_localeCodes.put("mr", "mr_IN");
			_localeCodes.put("ms", "ms_MY");
			_localeCodes.put("mt", "mt_MT");
			_localeCodes.put("nb", "nb_NO");
			_localeCodes.put("nl", "nl_NL");
			_localeCodes.put("nn", "nn_NO");
			_localeCodes.put("no", "no_NO");
			_localeCodes.put("pl", "pl_PL");
			_localeCodes.put("pt", "pt_PT");
			_localeCodes.put("ro", "ro_RO");
			_localeCodes.put("ru", "ru_RU");
			_localeCodes.put("sh", "sh_RS");
			_localeCodes.put("sh", "sh_RS");
			_localeCodes.put("sk", "sk_SK");
			_localeCodes.put("sk", "sk_SK");
			_localeCodes.put("sl", "sl_SI");
			_localeCodes.put("sq", "sq_AL");
			_localeCodes.put("sr", "sr_RS");
			_localeCodes.put("sv", "sv_SE");
			_localeCodes.put("ta", "ta_IN");
			_localeCodes.put("te", "te_IN");
			_localeCodes.put("th", "th_TH");
			_localeCodes.put("tr", "tr_TR");
			_localeCodes.put("uk", "uk_UA");
			_localeCodes.put("vi", "vi_VN");
			_localeCodes.put("zh", "zh_CN");
		
		}
		
		String code = (String) _localeCodes.get(locale.getLanguage());
		if(code != null) return code;
		
		return locale.toString();
		
	}
	
	String getLibraryPath(String type) throws Exception {
		
		String value = null;
		SASLibraryInterface sli = getLibraryInterface(type);
		
		if(sli != null) {
			// Takes the fourth space-separated token of the generated LIBNAME statement and strips
			// its first and last characters. For example, a token "'/data/wamart'" gives
			// /data/wamart. A statement with fewer than four tokens throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = sli.generateLibref().split(" ");
			value = parts[3];
			if(value.length() > 1) {
				value = value.substring(1, value.length() - 1);
			}
		}
		
		return value;
		
	}
	
	private void addProfileParameters(Map p, String name, String profilesCsv, String operator) {
		
		if(profilesCsv != null && profilesCsv.length() > 0) {
			
			String op = "OR";
			// The operator is AND only for "and" in any case; anything else, including null, gives
			// OR. Nothing is added when the profile list is empty.
			if(operator != null && operator.length() > 0 && operator.equalsIgnoreCase("and")) op = "AND";
			p.put(name + "s", profilesCsv.replaceAll(",", " "));
			p.put(name + "_operator", op);
			
		}
		
	}
	
}
