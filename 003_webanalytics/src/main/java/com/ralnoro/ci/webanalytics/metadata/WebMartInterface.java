/*
 * Declares the entry point for a web mart, which is itself a web analytics object since it extends
 * WebAnalyticsInterface. It builds performance monitor, performance insight, funnel, path and page
 * overlay objects from XML definition elements. It returns listings and data as DOM documents, and
 * converts between page keys, URLs and domains. It also answers library, engine and stored process
 * questions. Every method except getStoredProcessInfo declares throws Exception, so callers must
 * handle failure on each call.
 */
package com.ralnoro.ci.webanalytics.metadata;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface WebMartInterface
  extends WebAnalyticsInterface
{
  /**
   * Each create method takes the XML Element describing the new object and returns the matching
   * typed interface from this package.
   */
  public WebPerformanceMonitorInterface createPerformanceMonitor(Element definition) throws Exception;
  
  public WebPerformanceInsightInterface createPerformanceInsight(Element definition) throws Exception;
  
  public WebFunnelInterface createFunnel(Element definition) throws Exception;
  
  public WebPathInterface createPath(Element definition) throws Exception;
  
  /**
   * Unlike the other create methods, a page overlay also takes its name, page URL and domain as
   * separate arguments beside the definition.
   */
  public PageOverlayInterface createPageOverlay(String name, String pageUrl, String domain, Element definition) throws Exception;
  
  /**
   * Each getX and getXData pair takes the same arguments, a filter String for insights and
   * monitors and none for funnels and paths.
   */
  public Document getPerformanceInsights(String filter) throws Exception;
  
  public Document getPerformanceInsightsData(String filter) throws Exception;
  
  public Document getPerformanceMonitors(String filter) throws Exception;
  
  public Document getPerformanceMonitorsData(String filter) throws Exception;
  
  public Document getFunnels() throws Exception;
  
  public Document getFunnelsData() throws Exception;
  
  public Document getPaths() throws Exception;
  
  public Document getPathsData() throws Exception;
  
  public Document getProfiles() throws Exception;
  
  public Document getDomains() throws Exception;
  
  /**
   * Returns an array of documents rather than a single one, and takes its date range as two
   * Strings.
   */
  public Document[] getExploratoryPath(String profile, String metric, String domain, String startPage, int depth, int breadth, int minCount, int maxNodes, int pageSk, String fromDate, String toDate, String includePattern, String excludePattern, String sortBy, String options, String format, boolean entryPath, boolean sampleData, Locale locale) throws Exception;
  
  public Document[] getExploratoryFunnel(int[] pageSks, String[] urls, boolean[] flags, String profile, String metric, String domain, String fromDate, String toDate, Locale locale) throws Exception;
  
  /**
   * getPageSk maps a URL to the int that getPageDomain, getUrl and getUrlTxt accept, and getUrls
   * takes several such ints and returns one String.
   */
  public String getPageDomain(int pagesk) throws Exception;
  
  public String getUrl(int pagesk) throws Exception;
  
  public String getUrlTxt(int pagesk) throws Exception;
  
  public String getUrls(int[] pagesks) throws Exception;
  
  public int getPageSk(String url) throws Exception;
  
  /**
   * Returns Date objects, unlike the String dates passed to the exploratory methods.
   */
  public Date[] getDateBoundaries() throws Exception;
  
  public String getLibraryUrl(String library) throws Exception;
  
  public String getSearchUrl() throws Exception;
  
  /**
   * The plural forms take their names in one String and return one String.
   */
  public String getLibkeys(String names) throws Exception;
  
  public String getLibkey(String name) throws Exception;
  
  public String getLibrefs(String names) throws Exception;
  
  public String getLibref(String name) throws Exception;
  
  public String getEngine(String library) throws Exception;
  
  public String getStoredProcessUrl(String program, Map parameters, String fileName, Locale locale) throws Exception;
  
  public Document getStoredProcessInfo();
}
