/*
 * Serves analytics data to a Flex client as XML Documents. Most public methods get a
 * DataInterface, ask WebMartService, a WebMart interface or a saved-report service for a document,
 * and return it. Most of them also turn a caught exception into an error document with
 * Data.formatExceptionDocument. Results are cached in three places: the HTTP session of the
 * current request (WebMarts, folders, dates, response codes), instance maps keyed by WebMart id
 * (profiles, domains, metrics, WebMart interfaces), and a short list of saved-report service
 * objects. Saved monitors, insights, funnels and paths are looked up by key through
 * getServiceObject, which reuses a listed service or builds one from the fetched metadata entity.
 * Each save call empties that list afterwards.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.CICoreServiceInterface;
import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataRequest;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.NameValue;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceInsightInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.ci.webanalytics.services.WebFunnelService;
import com.ralnoro.ci.webanalytics.services.WebMartService;
import com.ralnoro.ci.webanalytics.services.WebPathService;
import com.ralnoro.ci.webanalytics.services.WebPerformanceInsightService;
import com.ralnoro.ci.webanalytics.services.WebPerformanceMonitorService;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import flex.messaging.FlexContext;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inherits getDataInterface and getLocale, which the methods here call for data access and
 * error-document locale, since neither is declared in this class.
 */
public class WebAnalyticsService extends DataService
{
	/**
	 * Final fallback language in getMetrics when the rows match neither the exact locale nor its
	 * language.
	 */
	private static String _defaultLocale = "en";
	/**
	 * Profile documents keyed by WebMart id. They are filled only by calls to getWebmartProfiles
	 * that pass usecache true, are shared by every session using this instance, and clearCache
	 * leaves them in place.
	 */
	Map    _profiles;
	/**
	 * Domain documents keyed by WebMart id. The entry keeps whatever the first caching call built,
	 * so if that call passed addAll true, later calls with addAll false still get the all-domains
	 * row.
	 */
	Map    _domains;
	/**
	 * Metric documents keyed by WebMart id plus locale, e.g. "wm1:fr_CA". getMetrics always reads
	 * and fills this map; it has no flag to bypass it.
	 */
	Map    _metrics;
	
	/**
	 * cache of WebMart interfaces by id
	 */
	Map    _webmarts;
	/**
	 * this list is used to trim out old objects
	 */
	List _serviceObjects;
	/**
	 * Capacity of _serviceObjects. When the list holds this many, getServiceObject removes and
	 * clears the first entry before appending a new one.
	 */
	int  _maxServiceObjects;
	

    /**
     * Runs inside a Flex request context, since it reads the servlet context from FlexContext. The
     * WebMart version is pushed into WebMartService before any map exists, so every later WebMart
     * lookup sees it.
     */
    public WebAnalyticsService()
    {
        System.err.println("CREATE SERVICE");
        
        /**
         * set WebMart version in service first, if configured
         */
		ServletContext context = FlexContext.getServletContext();
    	// When the init parameter is absent, WebMartService keeps its own current version.
    	String  systemVersion  = context.getInitParameter("weba.webmart.version");
        if (systemVersion != null)
        {
           System.out.println("weba.webmart.version = " + systemVersion);
           WebMartService.setSystemVersion(systemVersion);
        }
  
        // Plain HashMaps, shared by all callers of this instance with no locking of their own.
        _profiles = new HashMap();
        _domains  = new HashMap();
        _metrics  = new HashMap();
        _webmarts = new HashMap();
        
        _serviceObjects    = new LinkedList();
        // With a cap of three, a fourth distinct saved report looked up evicts the first one
        // added.
        _maxServiceObjects = 3;
    }

    /**
     * Built once by getFullAppName and then reused for the life of the instance.
     */
    private String _fullAppName = null;
    
    /**
     * Reads WebMartService's system version on the first call and prefixes it with the product
     * name. Later calls return the stored string without reading the version again.
     */
    public String getFullAppName()
    {
    	if (_fullAppName == null)
    	{
    		// The second null check inside the lock means only the first thread to enter builds
    		// the name; a thread that waited sees it already set.
    		synchronized (this)
    		{
    			if (_fullAppName == null)
    			{
		    		String version = WebMartService.getSystemVersion();
		    		// Only the exact string "5.3.1" is shortened, so the title reads "... 5.3";
		    		// any other version is used unchanged.
		    		if ("5.3.1".equals(version))
		    			version = "5.3";
		    		_fullAppName = "SAS Web Analytics " + version;
		    	}
    		}
    	}
    	return _fullAppName;
    }

    /**********************************************************************************
     * WebMart
     **********************************************************************************/
    public Document getWebMarts(boolean dates, boolean libraries, boolean profiles, boolean usecache)
    {
        Document result = null;
        try
        {
           // The session attribute holds one WebMart list per user. Passing usecache false
           // refetches and overwrites it. The dates, libraries and profiles flags are not part of
           // the key, so a cached copy built with other flags is returned as it is.
           HttpServletRequest request = FlexContext.getHttpRequest();
           result = (Document)request.getSession().getAttribute(
        		   "webanalytics-webmarts");
           if (result == null || !usecache)
           {
	           DataInterface di = getDataInterface();
	           result = WebMartService.getWebMarts(di, dates, libraries, profiles);
	           request.getSession().setAttribute(
	        		   "webanalytics-webmarts", result);
           }
        } catch (Exception e) {
        	e.printStackTrace();
           // Every exception, including a missing session or request, becomes an error document in
           // the service locale instead of propagating to the Flex client.
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
        return result;
    }

      
   /**********************************************************************************************
    *   METADATA
    **********************************************************************************************/

    /** 
     *  Metadata - get root folders, cached in the session
     * 
     *  @param flags - passed on to the folder request
     *  @param usecache - use the session copy if there is one
     *  @return folder document */
    public Document getMetadataFolders(int flags, boolean usecache)
    {
        Document result = null;
        try
        {
           HttpServletRequest request = FlexContext.getHttpRequest();
           result = (Document)request.getSession().getAttribute(
        		   "webanalytics-metadata-folders");
           // Same caching rule as getWebMarts: flags are not part of the session key, and usecache
           // false always replaces the stored copy.
           if (result == null || !usecache)
           {
	           DataInterface di = getDataInterface();
	           // Lists the root folder "/" with no type or extra filter, passing the caller's
	           // flags through.
	           result = di.folder("/", null, null, flags);
	           request.getSession().setAttribute(
	        		   "webanalytics-metadata-folders", result);
           }
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
        return result;
    }


    /** 
     *  Metadata - get the items of a folder
     * 
     *  @param key - folder key
     *  @param types - item types to include
     *  @param flags - passed on to the folder request
     *  @return folder document with its items fixed up */
    public Document getMetadataFolder(String key, String types, int flags)
    {
    	Document result = null;
        try
        {
            DataInterface di = getDataInterface();
            result = di.folder(key, types, null, flags);
            if (result != null)
            {
                // getElementsByTagName finds "item" elements at any depth, so nested items also
                // get their WebMart attributes from fixItem.
                NodeList nl = result.getElementsByTagName("item");
                // One Dom helper is shared by the whole loop; fixItem only uses it to search and
                // read values.
                Dom      dom = new Dom();
            	for (int i = 0; i < nl.getLength(); i++)
            	{
            		Element e = (Element)nl.item(i);
            		fixItem(e, di, dom);
            	}
            }
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
        return result;
    }

   /**
    * Resolves the saved report by key through getServiceObject, then returns the profiles of its
    * WebMart. The result is null when the key matches no supported report type.
    */
   public Document getWebmartProfilesForObject(String key, boolean usecache)
   throws Exception
   {
	   Document result= null;
       try
       {
	       Object o = getServiceObject(getDataInterface(), key); 
	       if (o != null && (o instanceof WebAnalyticsInterface))
	       {
	    	   WebAnalyticsInterface wai = (WebAnalyticsInterface)o;
	    	   result = getWebmartProfiles(wai.getWebMart(), usecache);
	       }
       } catch (Exception e) {
       		e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
       }
       return result;
   }
   
   /**
    * Gets the profile document of a WebMart.
    * 
    * @param key - WebMart id
    * @param usecache - use and fill the cache
    * @return profile document
    * @throws Exception
    */
   public Document getWebmartProfiles(String key, boolean usecache)
   throws Exception
   {
       Document result = null;
       try
       {
    	   // With usecache false the map is neither read nor written, so an older cached entry for
    	   // the key stays as it was.
    	   if (usecache)
    		   result = (Document)_profiles.get(key);
           if (result == null)
           {
	           WebMartInterface wmi = getWebMartInterface(key); 
	    	   // If no WebMart interface is found, this dereference throws and an error document
	    	   // is returned; the put below never runs, so errors are not cached.
	    	   result = wmi.getProfiles();
	    	   if (usecache)
	    		   _profiles.put(key, result);
	       }
       } catch (Exception e) {
       		e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
       }
       return result;
   }
   
   public Document getWebmartDates(String webmart, boolean checkSession)
   {
       Document result = null;
       try
       {
    	   HttpServletRequest request = FlexContext.getHttpRequest();
    	   Dom dom = new Dom();
    	   // A null or empty WebMart id skips everything and returns null.
    	   if (webmart!=null && webmart.length() > 0)
    	   {
	           // The session attribute is per WebMart, e.g. "webanalytics-webmart-dates-wm1".
	           // checkSession false forces a fresh read.
	           result = (Document)request.getSession().getAttribute(
	        		   "webanalytics-webmart-dates-"+webmart);
	           if (result == null || !checkSession)
	           {
		           WebMartInterface wmi = getWebMartInterface(webmart); 
		           if (wmi != null)
		           {
			           Date[] dates = wmi.getDateBoundaries();
			           // The document is rebuilt from scratch: a "webmart-dates" root with two
			           // "date" children holding the first two boundaries as epoch milliseconds.
			           // If there are no boundaries, the empty root is stored and returned.
			           result = dom.create("webmart-dates");
			           if (dates != null)
			           {
			               dom.addLong(result.getDocumentElement(), "date", dates[0].getTime());
			               dom.addLong(result.getDocumentElement(), "date", dates[1].getTime());
			           }
		        	   request.getSession().setAttribute(
		        			   "webanalytics-webmart-dates-"+webmart, result);
		           }
	           }
    	   }
       } catch (Exception e) {
           e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
       }
       return result;
   }

   /**
    * Normalize the web domains document.
    * 
    * @param webmartId
    * @param addAll - append an entry standing for all domains
    * @param usecache - use and fill the cache
    * @return domains document
    * @throws Exception
    */
   public Document getWebmartDomains(String webmartId, boolean addAll, boolean usecache)
   throws Exception
   {
       // There is no catch here, so lookup and data errors propagate to the caller instead of
       // becoming an error document.
       Document result = null;
       String key = webmartId;
	   Dom dom = new Dom();
       if (usecache)
    	   result = (Document)_domains.get(key);

       if (result == null)
       {
           WebMartInterface wmi = getWebMartInterface(webmartId); 
           result = wmi.getDomains();
           if (result != null)
           {
		       // A missing "results" element is created so the loop and the all-domains row always
		       // have a parent.
		       Element results = dom.findElement(result.getDocumentElement(), "results");
		       if (results == null)
		    	   results = dom.addElement(result.getDocumentElement(), "results");
               // Only "data" rows under results are visited. Adding "full_domain_nm" children adds
               // no "data" elements, so the length of this live list stays fixed during the loop.
               NodeList nl = results.getElementsByTagName("data");
               for (int i = 0; i < nl.getLength(); i++)
               {
            	   Element e = (Element)nl.item(i);
            	   String dn = dom.getString(e, "domain_nm");
            	   String pn = dom.getString(e, "protocol_nm");
            	   String pt = dom.getString(e, "port_no");
            	   pn = pn.length()==0? "http" : pn.toLowerCase();
            	   String url = pn+"://"+dn;
            	   if (pt.length() > 0)
            		   url = url + ":" + pt;
            	   dom.addElement(e, "full_domain_nm", url);
               }
	           if (addAll)
	           {	// add a default domain at the end for getting/processing across all of them
	               // The extra row uses domain_sk 0 as both attribute and child. getWebmartPages
	               // treats "0" as no domain filter, so picking this row lists pages across all
	               // domains.
	               Element e = dom.addElement(results, "data");
	               e.setAttribute("domain_sk", "0");
	               dom.addElement(e, "domain_sk", "0");
	               dom.addElement(e, "domain_nm", 
	            		   RB.getStringResource("AllDomains.txt", getDataInterface().getLocale()));
	               dom.addElement(e, "full_domain_nm", 
	            		   RB.getStringResource("AllDomains.txt", getDataInterface().getLocale()));
	           }
           }
           // The document is cached after the full_domain_nm and all-domains additions, so later
           // cached calls skip this rebuild.
           if (usecache)
        	   _domains.put(key, result);
       }
       return result;
   }
   
   /**
    * Builds SQL over page_dim rows that are reachable and have a positive page_sk, optionally
    * narrowed to one domain and to filter words. It then pages, sorts and titles the rows. Nothing
    * is caught, so a bad domain key or a data error propagates.
    */
   public Document getWebmartPages(String webmartId, String domainSk, boolean treeIsUrl, int start, int limit, String filter)
   throws Exception
   {
	   DataInterface di = getDataInterface();
       WebMartInterface wmi = getWebMartInterface(webmartId);
       String url = wmi.getLibraryUrl("wamart");
       String libref = wmi.getLibref("wamart");
       String sql = "select page_sk, domain_sk, page_desc, page_url_txt from ";
       Dom dom = new Dom();
       // Without a libref the table name is used unqualified.
       if (libref != null)
       {
    	   sql += libref;
    	   sql += ".";
       }
       sql += "page_dim where reachability_cd='1' and page_sk > 0";
       // An empty domain key and "0", the all-domains row, both leave the domain unrestricted.
       if (domainSk != null && domainSk.length() > 0 && !"0".equals(domainSk))
       {
    	   // numeric key only, so nothing else can reach the query
    	   sql += " and domain_sk=" + Long.parseLong(domainSk.trim());
       }
       
       // Filter words and the sort both apply to the column the client tree shows: URL text or
       // description.
       String tag = treeIsUrl? "page_url_txt" : "page_desc";
       if (filter != null && filter.length() > 0)
       {
    	   // Each space-separated word adds its own condition, so all words must match. For
    	   // example, filter "cart o'x" on descriptions adds upper(page_desc) like '%CART%' and
    	   // upper(page_desc) like '%O''X%'. Two spaces in a row give an empty word and '%%'.
    	   String[] s = filter.split(" ");
    	   for (int i = 0; i < s.length; i++)
    	   {
    		   // quotes are doubled to keep the term inside the literal
    		   sql += " and upper(" + tag + ") like '%" + s[i].toUpperCase().replace("'", "''") + "%'"; 
    	   }
       }
       
       System.out.println("webmart[" + webmartId + "]: " + sql);
       
	   // start and limit page the rows in the data layer; the title below reports the window
	   // actually returned.
	   Document result = di.sqlrows(url, sql, "id", start, limit);
       Element results = dom.findElement(result.getDocumentElement(), "results");
	   // The child list is taken before sorting, and only its size is used afterwards.
	   List children = dom.getChildren(results, "data");
	   dom.sort(results, "data", tag, di.getLocale());
       String title = null;
       if (children.size()>0)
       {
    	   NumberFormat nf = NumberFormat.getInstance(di.getLocale());
    	   // The header shows a one-based range in locale number format. With start 50 and 10 rows
    	   // it shows 51 to 60; start+1L is computed as a long.
    	   String s = nf.format(start+1L);
    	   String e = nf.format(start+children.size());
    	   title = MessageFormat.format(
    			   RB.getStringResource("Messages.PagesHeader.fmt", di.getLocale()), s, e);
       }
       else
       {
    	   title = RB.getStringResource("Messages.PagesHeader.None.txt", di.getLocale());
       }
       // Stamps the WebMart id on the root element so the returned page list records which WebMart
       // it came from.
       result.getDocumentElement().setAttribute("webmart", webmartId);
       dom.addElement(result.getDocumentElement(), "title", title);
       return result;
   }
   
   
   
   // PERFORMANCE MONITOR
   
   public Document getPerformanceMonitorDefinition(String reposKey)
   {
       Document result = null;
       try
       {
           // getPerformanceMonitor casts the service object, so a key that names another report
           // type throws ClassCastException, which comes back as an error document.
           WebPerformanceMonitorInterface pmi = getPerformanceMonitor(reposKey);
           result = pmi.getDefinition();
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document getPerformanceMonitorMetrics(String reposKey)
   {
       Document result = null;
       try
       {
           WebPerformanceMonitorInterface pmi = getPerformanceMonitor(reposKey);
           result = pmi.getMetrics();
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document getPerformanceMonitorData(String reposKey, String dates)
   {
       Document result = null;
       try
       {
           WebPerformanceMonitorInterface pmi = getPerformanceMonitor(reposKey);
           // Runs with the locale of the HTTP request rather than the DataInterface locale used by
           // the listing methods.
           result = pmi.run(dates, FlexContext.getHttpRequest().getLocale()); 
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   /**
    * Runs an unsaved performance monitor built from the given values
    * 
    * @return result document
    */
   public Document viewPerformanceMonitorData(String webmartId, String type, String name, int months, String dims, String dates)
   {
       Document result = null;
       try
       {
           // Builds a transient monitor from the given values. It is not added to _serviceObjects,
           // so nothing is saved or reused.
           WebPerformanceMonitorInterface pmi = 
        	   new WebPerformanceMonitorService(getDataInterface(), webmartId, type, name, dims, months);
           result = pmi.run(dates, FlexContext.getHttpRequest().getLocale()); 
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document savePerformanceMonitor(Document data)
   {
       Document result = null;
       try
       {
    	   // decode any url ascii if needed
	       Element de = data.getDocumentElement();
	       // DOM getAttribute returns an empty string for a missing attribute, so decoding runs
	       // only when "decode" is present and equals "true" in any case.
	       if (de.getAttribute("decode").equalsIgnoreCase("true"))
	    	   (new Dom()).urlDecode(de, false);
    	   
           WebPerformanceMonitorInterface pmi = null;
           Status status = null;
    	   // The action is matched case-insensitively against add, update, set and delete. For any
    	   // other action, or an id that resolves to no monitor, status stays null and the method
    	   // returns null.
    	   String action = de.getAttribute("action");
    	   String id     = de.getAttribute("id");

    	   WebMartServiceFacade sf = getWebMartServiceFacade();
           if (action.equalsIgnoreCase("add"))
           {
        	   String webmartid = de.getAttribute("webmart");
               // The new monitor is created under the WebMart named by the "webmart" attribute.
               pmi = sf.createPerformanceMonitor(de, getWebMartInterface(webmartid));
               status = new Status("createperformancemonitor");
           }
           else if ((pmi = getPerformanceMonitor(id)) != null)
           {
               if (action.equalsIgnoreCase("update"))
               {
                   status = sf.update(de, pmi);
               }
               else if (action.equalsIgnoreCase("set"))
               {
            	   status = sf.fromXml(de, pmi);
               }
               else if (action.equalsIgnoreCase("delete"))
               {
            	   sf.delete(pmi);
                   status = new Status("deleteperformancemonitor");
               }
           }

           if (status != null)        	   
           {
        	   result = status.toXml();
    		   // After a delete pmi is still set, so the returned status carries the key and name
    		   // of the monitor just removed.
    		   if (pmi != null)
    		   {
    			    result.getDocumentElement().setAttribute(
    			    		"key", pmi.getMetadataInterface().getEntityKey());
    	        	result.getDocumentElement().setAttribute(
    	        			"name", pmi.getMetadataInterface().getName());
    		   }
           }
        } catch (Exception e) {
        	e.printStackTrace();
        	result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       // Runs on success and on failure, so every save call empties the service-object list and
       // later lookups rebuild from metadata.
       clearCache();
       return result;
   }

   /**
    * Returns the Status string on success or the exception message on failure, instead of a
    * document.
    */
   public String deletePerformanceMonitor(String key)
   {
	   String result = null;
	   System.out.println("deletePerformanceMonitor("+key+")");
	   
       try
       {
          WebMartServiceFacade wsf = getWebMartServiceFacade();
          wsf.delete(getPerformanceMonitor(key));
		  result = new Status("deleteperformancemonitor").toString();
       }
       catch (Exception e)
       {
   	      e.printStackTrace();
  		  result = e.getMessage();
       }
       return result;
   }

   private WebPerformanceMonitorInterface getPerformanceMonitor(String key)
   throws Exception
   {
       // Shares the service-object cache with the other report types; the cast fails if the key
       // names a different type.
       return (WebPerformanceMonitorInterface)getServiceObject(getDataInterface(), key);
   }
   
   // PERFORMANCE INSIGHT
   
   public Document getPerformanceInsightData(String reposKey, String dates)
   {
       Document result = null;
       try
       {
           WebPerformanceInsightInterface pii = getPerformanceInsight(reposKey);
           // Like the monitor run, this uses the HTTP request locale.
           result = pii.run(dates, FlexContext.getHttpRequest().getLocale());
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   /**
    * Runs an unsaved performance insight built from the given values
    * 
    * @return result document
    */
   public Document viewPerformanceInsightData(String webmartId, String type, String name, int months, String dims, String dates)
   {
       Document result = null;
       try
       {
           // Transient insight built from the given values; it is neither saved nor cached.
           WebPerformanceInsightInterface pii = 
        	   new WebPerformanceInsightService(getDataInterface(), webmartId, type, name, dims, months);
           result = pii.run(dates, FlexContext.getHttpRequest().getLocale());
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document savePerformanceInsight(Document data)
   {
       Document result = null;
       try
       {
    	   // decode any url ascii if needed
	       Element de = data.getDocumentElement();
	       // Same decode rule as savePerformanceMonitor: only when the attribute reads "true", in
	       // any case.
	       if (de.getAttribute("decode").equalsIgnoreCase("true"))
	    	   (new Dom()).urlDecode(de, false);
    	   
           WebPerformanceInsightInterface pii = null;
           Status status = null;
    	   String action = de.getAttribute("action");
    	   String id     = de.getAttribute("id");

    	   WebMartServiceFacade sf = getWebMartServiceFacade();
           if (action.equalsIgnoreCase("add"))
           {
        	   String webmartid = de.getAttribute("webmart");
        	   WebMartInterface wmi = getWebMartInterface(webmartid);
               pii = sf.createPerformanceInsight(de, wmi);
               status = new Status("createperformanceinsight");
           }
           else if ((pii = getPerformanceInsight(id)) != null)
           {
        	   // The WebMart id is read before the action runs, so it is still available to stamp
        	   // on the status after a delete.
        	   String webmartid = pii.getWebMart();
               if (action.equalsIgnoreCase("update"))
               {
                   status = sf.update(de, pii);
               }
               else if (action.equalsIgnoreCase("set"))
               {
            	   status = sf.fromXml(de, pii);
               }
               else if (action.equalsIgnoreCase("delete"))
               {
            	   sf.delete(pii);
                   status = new Status("deleteperformanceinsight");
               }
               // Tags the status with the WebMart of an existing insight; for add, the status is
               // returned without this attribute.
               status.setAttribute("webmartid", webmartid);
           }

           if (status != null)        	   
           {
        	   result = status.toXml();
    		   if (pii != null)
    		   {
    			    result.getDocumentElement().setAttribute(
    			    		"key", pii.getMetadataInterface().getEntityKey());
    	        	result.getDocumentElement().setAttribute(
    	        			"name", pii.getMetadataInterface().getName());
    		   }
           }
        } catch (Exception e) {
        	e.printStackTrace();
        	result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       // Empties the service-object list after every save call, as savePerformanceMonitor does.
       clearCache();
       return result;
   }
   
   public Document getPerformanceInsightDefinition(String reposKey)
   {
       Document result = null;
       try
       {
           WebPerformanceInsightInterface pii = getPerformanceInsight(reposKey);
           result = pii.getDefinition();
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document getPerformanceInsightMetrics(String reposKey)
   {
       Document result = null;
       try
       {
           WebPerformanceInsightInterface pii = getPerformanceInsight(reposKey);
           result = pii.getMetrics();
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }

   private WebPerformanceInsightInterface getPerformanceInsight(String key)
   throws Exception
   {
       // Shares the bounded service-object list with monitors, funnels and paths.
       return (WebPerformanceInsightInterface)getServiceObject(getDataInterface(), key);
   }

   /**
    * gets or creates a service
    * 
    * @param di
    * @param key - entity key if it contains "+", repository key otherwise
    * @return the service object or null
    * @throws Exception
    */
   protected synchronized Object getServiceObject(DataInterface di, String key)
   throws Exception
   {
	   // Scans the list for a live entry whose key matches, case-insensitively. A key containing
	   // "+" is compared with entity keys, any other with repository keys. Deleted or destroyed
	   // entries are skipped but left in the list. On a miss the entity is fetched and a service
	   // is built from its lowercased type name. Only the four listed types produce an object, and
	   // only those are appended.
	   Iterator it = _serviceObjects.iterator();
	   Object o = null;
	   boolean isEntityKey = true;
	   
	   // The presence of "+" alone decides which key kind the lookup compares.
	   if (key.indexOf("+") == -1)
          isEntityKey = false;
	   

       while (it.hasNext())
       {
    	   o = ((WebAnalyticsInterface)it.next());
    	   MetadataInterface mi = ((WebAnalyticsInterface)o).getMetadataInterface();
           if (mi.isDeleted())
           {
               o = null;
               continue;
           }
           if (mi.isDestroyed())
           {
               o = null;
               continue;
           }

           if (isEntityKey? mi.getEntityKey().equalsIgnoreCase(key) :
        	   mi.getReposKey().equalsIgnoreCase(key))
           {
              break;
           }
       	   // Resets the candidate so that, when no entry matches, o is null after the loop rather
       	   // than the last entry scanned.
       	   o = null;
       }
       
       if (o == null)
       {
	       // A null entity or a missing type descriptor leaves o null, and the method returns null
	       // without caching anything.
	       MetadataInterface mi = getEntity(di, key);
	       TypeDescriptorInterface tdi;
	    
	       if (mi != null && (tdi = mi.getTypeDescriptor()) != null)
	       {
		       // Lowercasing lets any capitalisation of the type name match, e.g. "WebPath"
		       // matches "webpath".
		       String type = tdi.getTypeName().toLowerCase();
		       o =null;
		       if (type.equals("webperformancemonitor"))
		           o = new WebPerformanceMonitorService(mi);
		       else if (type.equals("webperformanceinsight"))
		           o = new WebPerformanceInsightService(mi);
		       else if (type.equals("webfunnel"))
		    	   o = new WebFunnelService(mi);
		       else if (type.equals("webpath"))
		    	   o = new WebPathService(mi);
		       
		       if (o != null)
		       {
		    	   // drop the oldest object when the list is full
		    	   if (_serviceObjects.size() == _maxServiceObjects)
		    	   {
		    		   // New objects are appended at the end, so index 0 is the oldest. It is
		    		   // cleared after removal so its held data is released.
		    		   Object oo = _serviceObjects.get(0);
		    		   _serviceObjects.remove(oo);
		    		   if (oo instanceof WebAnalyticsInterface)
		    			   ((WebAnalyticsInterface)oo).clear();
		    	   }
		    	   _serviceObjects.add(o);
		       }
	       }
       }
	   return o;       
   }

   /**
    * gets the entity per key / no caching
    * 
    * @param di
    * @param key
    * @return the entity
    * @throws Exception
    */
   private synchronized MetadataInterface getEntity(DataInterface di, String key)
   throws Exception
   {
	   // Logs the key at debug level and fetches the entity on every call; the cache lives in
	   // getServiceObject.
	   di.getLogger(this).debug("RETRIEVE ENTITY: " + key);
	   MetadataInterface mi = di.fetch(key);
	   return mi;
   }
   /**
    * Gets the metadata items and fixes them up for the client:
    *   <br><li>content items get their names URL-decoded and their "smart" and
    *   "typelabel" attributes set from the analytic type attribute
    *   <br><li>items tied to a WebMart get its name and id
    * 
    * Flag 2 is always added to the given flags.
    */
   @Override
   public Document metadata(String url, int flags)
   {
       Document result = null;
       try
       {
          DataInterface di = getDataInterface();
          
          // OR-ing sets bit 2 whatever the caller passes. Flags 1 become 3, and flags 2 or 3 stay
          // unchanged.
          flags |= 2;
          result = di.metadata(url, flags);
          if (result != null)
          {
              NodeList nl = result.getElementsByTagName("item");
              Dom      dom = new Dom();
          	for (int i = 0; i < nl.getLength(); i++)
          	{
          		Element e = (Element)nl.item(i);
          		// Each "item" at any depth gets its WebMart attributes, and content items also get
          		// their names and types, as in getMetadataFolder.
          		fixItem(e, di, dom);
          	}
          }
        } catch (Exception e) {
        	e.printStackTrace();
        	result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   public Document taggedMetadata(String url, String att, int flags)
   {
	   // metadata returns an error document on failure, so the tags are added to that document
	   // too.
	   Document result= metadata(url, flags);
	   // Each entry NameValue builds from att becomes one attribute on the root element,
	   // overwriting any attribute of the same name.
	   NameValue nv = new NameValue(att); 
	   Iterator it = nv.entrySet().iterator();
	   while (it.hasNext())
	   {
		   Map.Entry me = (Map.Entry)it.next();
		   result.getDocumentElement().setAttribute(me.getKey().toString(), me.getValue().toString());
	   }
	   return result;
   }

   /**
    * Content items get their name URL-decoded, their "smart" and "typelabel" set from the
    * analytics type attribute, and their WebMart taken from the webmart attribute. Other items
    * take their WebMart from the TransformRole field looked up by item id. A WebMart that cannot
    * be resolved sets "webmart" to a localized error text and leaves "webmartid" unset.
    */
   private void fixItem(Element e, DataInterface di, Dom dom)
   {
		   try
		   {
			   if (e.getAttribute("smart").equalsIgnoreCase("content"))
			   {
				   // fix the name
			       String n = e.getAttribute("name");
			       if (n != null)
			       {
			    	   try
			    	   {
			    		   // URLDecoder turns "%20" and "+" into spaces. A malformed escape such
			    		   // as "%zz" throws; the trace is printed and the name is left undecoded.
			    		   e.setAttribute("name", URLDecoder.decode(n, "UTF-8"));
			    	   }
			    	   catch (Throwable t)
			    	   {
			    		   t.printStackTrace();
			    	   }
			       }
			       Element e2;
				   if ((e2 = dom.search(e, "attribute", "name", "{http://www.ralnoro.com/xml/namespace/services.WebAnalytics-1.1}type", null)) != null)
				   {
					    n = dom.getStringValue(e2);
					   	// Both attributes take the same value, so the type replaces "content" as
					   	// the item's smart value.
					   	e.setAttribute("smart", n);
					   	e.setAttribute("typelabel", n);
				   }
				   // set webmart attribute if exists
				   if ((e2 = dom.search(e, "attribute", "name", "{http://www.ralnoro.com/xml/namespace/services.WebAnalytics-1.1}webmart", null)) != null)
				   {
					   String url = dom.getStringValue(e2);
					   if (url != null && url.length() > 0)
					   {
						   try
						   {
							   // getWebMartInterface appends "/Transformation" when it is missing,
							   // so the attribute may hold either form.
							   WebMartInterface wmi = getWebMartInterface(url);
							   if (wmi != null)
							   {
								   e.setAttribute("webmart", wmi.getName());
								   e.setAttribute("webmartid", wmi.getId());
							   }
						   }
						   catch (Exception ex)
						   {
							   e.setAttribute("webmart", 
									   RB.getStringResource("WebMartResolveError.txt", di.getLocale()));
						   }
					   }
				   }
			   }
			   else
			   {
                   /**
                    * check the item's TransformRole for a webmart and store the webmart name, id
                    */
				   String id = (String)di.getField(e.getAttribute("id"), "TransformRole");
				   if (id != null && id.length() > 0)
				   {
					   try
					   {
						   WebMartInterface wmi = getWebMartInterface(id);
						   if (wmi != null)
						   {
							   e.setAttribute("webmart", wmi.getName());
							   e.setAttribute("webmartid", wmi.getId());
						   }
					   }
					   catch (Exception ex)
					   {
						   e.setAttribute("webmart", 
								   RB.getStringResource("WebMartResolveError.txt", di.getLocale()));
					   }
				   }
			   }
		   } catch (Exception ee) {
		   }
   }
   
   
   /**********************************************************************************************
    *   OTHER
    **********************************************************************************************/
   public Document getTableInfo(String webmartId, String libname, String tablename)
   {
       Document result = null;
       try
       {
           DataInterface di = getDataInterface();
           WebMartInterface wmi = getWebMartInterface(webmartId); 
           // The table path is the library URL plus "/" plus the table name, with libname choosing
           // which WebMart library.
           String table = wmi.getLibraryUrl(libname) + "/" + tablename;
           result = di.table(table, null, null, null, null);
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }
   
   /**
    * Extracts the WebMart of an object from Metadata
    * 
    * @param key
    * @return WebMart id, or the error message
    */
   public String getWebMartForObject(String key)
   {
	   // Null when the key resolves to no supported report; the exception message when the lookup
	   // fails.
	   String result = null;
       try
       {
    	   Object o = getServiceObject(getDataInterface(), key);
    	   if (o instanceof WebAnalyticsInterface)
    		   result = ((WebAnalyticsInterface)o).getWebMart();
        } catch (Exception e) {
        	e.printStackTrace();
        	result = e.getMessage();
        }
     return result;
   }
   
   /**
    * Get the list of metrics for the given WebMart in the current locale,
    * cached per WebMart and locale.
    * @throws Exception 
    */
   public Document getMetrics(String webmart)
   throws Exception
   {
       Document result = null;
       try
       {
           DataInterface di = getDataInterface();
           Locale l = di.getLocale();
           // The key includes the full locale, so "fr_CA" and "fr" sessions cache separate
           // documents for the same WebMart.
           String key = webmart + ":" + l.toString();
           result = (Document)_metrics.get(key);
           if (result == null)
           {
	           WebMartInterface wmi = getWebMartInterface(webmart);
	           String library =  wmi.getLibraryUrl("wacnfg");
	           String libref  =  wmi.getLibrefs("wacnfg");
	           String lang    =  l.getLanguage();
	           String localeStr = l.toString();
	           String sql = "select * from ";
	           sql += libref;
	           // Fetches every candidate row in one query: exact locale, language, "en", and rows
	           // with an empty locale. The filtering below keeps one language set.
	           sql += ".cnfg_metrics where locale in('" + localeStr + "','" + lang + "','en','') order by label";
	           result = di.sql(library, sql, "id");
	           
	           /**
	            * Decide on which locale tags to use:
	            * Check if have a set for this exact locale, if so,
	            * delete all others
	            * Else check if we have a match for the language
	            * if so remove all others
	            * Else keep only the default locale
	            */
	           Dom dom = new Dom();
	           // Finds "locale" elements anywhere in the result; the parent node of each is taken
	           // as its row.
	           NodeList nl = result.getElementsByTagName("locale");
	           boolean localePresent = false, languagePresent = false;
	           int i;
	           for (i = 0; i < nl.getLength(); i++)
	        	   {
	        	   Element e = (Element)nl.item(i);
	        	   String s = dom.getStringValue(e);
	        	   if (s.equals(localeStr))
	        		   localePresent = true;
	        	   else if (s.equals(lang))
	        		   languagePresent = true;
	        	   }

	           /**
	            * Rows with an empty locale are always kept
	            */
	           List remove = new LinkedList();
	           // Worked case: for locale fr_CA with rows in fr, en and empty, no row is fr_CA but
	           // one is fr, so the en rows are removed and the fr and empty rows kept.
	           for (i = 0; i < nl.getLength(); i++)
	           {
	        	   Element e = (Element)nl.item(i);
	        	   String s = dom.getStringValue(e);
	        	   if (localePresent)
	        	   {
	        		   if (s.length() > 0 && !s.equals(localeStr))
	        			   remove.add(e.getParentNode());
	        	   }
	        	   else if (languagePresent)
	        	   {
	        		   if (s.length() > 0 && !s.equals(lang))
	        			   remove.add(e.getParentNode());
	        	   }
	        	   else
	        	   {
	        		   if (s.length() > 0 && !s.equals(_defaultLocale))
	        			   remove.add(e.getParentNode());
	        	   }
	           }
	           
	           // Rows are removed only after the scan because the NodeList is live; removing
	           // inside the loop would shift indexes and skip elements.
	           Iterator it = remove.iterator();
	           while (it.hasNext())
	           {
	        	   Element e = (Element)it.next();
	        	   e.getParentNode().removeChild(e);
	           }
	           
	           // decode the label values
	           nl = result.getElementsByTagName("label");
	           for (i = 0; i < nl.getLength(); i++)
	           {
	        	   Element e = (Element)nl.item(i);
	        	   String s = dom.getStringValue(e);
	        	   // Every label value is replaced by its Data.decode result before caching.
	        	   s = Data.decode(s, true);
	        	   dom.setStringValue(e, s);
	           }
	           
	           // metric names in lower case
	           nl = result.getElementsByTagName("name");
	           for (i = 0; i < nl.getLength(); i++)
	           {
	        	   Element e = (Element)nl.item(i);
	        	   // Metric names are stored lowercased in the cached document.
	        	   String s = dom.getStringValue(e).toLowerCase();
	        	   dom.setStringValue(e, s);
	           }
	           
	           // Caches the filtered, decoded document. An exception skips this line, so error
	           // documents are never cached here.
	           _metrics.put(key, result);
           }
        } catch (Exception e) {
        	e.printStackTrace();
            result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }

   /**
    * creates a results doc for the campaign response codes list
    * @param usecache - use the session copy if there is one
    * @throws Exception
    */
   public Document getResponseCodes(boolean usecache)
   throws Exception
   {
       Document result = null;
       try
       {
           HttpServletRequest request = FlexContext.getHttpRequest();
           // Per-session copy under a fixed attribute name; usecache false always fetches again
           // and overwrites it.
           result = (Document)request.getSession().getAttribute(
        		   "webanalytics-campaign-response-codes");
           if (result == null || !usecache)
           {
	           // The request is wrapped with the current response and the DataInterface user
	           // context for the core service call.
	           DataRequest dr  = new DataRequest(request, FlexContext.getHttpResponse(), getDataInterface().getUserContext());
	           result = CICoreServiceInterface.getInstance().getCampaignResponseCodes(dr, true);
	           request.getSession().setAttribute(
	        		   "webanalytics-campaign-response-codes", result);
           }
        } catch (Exception e) {
        	e.printStackTrace();
           result = Data.formatExceptionDocument(e, 10, getLocale());
        }
       return result;
   }

   
   private String getMessage(Throwable t)
   {
       // Prefers the direct cause's message, looking only one level down.
       if (t.getCause() != null)
           return t.getCause().getMessage();
       return t.getMessage();
   }
   
   public String getPageUrl(String webmartId, String pageSk)
   {
       String result = "";
       try
       {
           // Calls WebMartService directly, bypassing the _webmarts cache and the
           // "/Transformation" suffix that getWebMartInterface adds.
           WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
           if (wmi != null)
               result = wmi.getUrl(Integer.parseInt(pageSk));
       } catch (Throwable t) {
           t.printStackTrace();
       }
       return result;
   }
   
   public String getPageUrlTxt(String webmartId, String pageSk)
   {
       String result = "";
       try
       {
           WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
           if (wmi != null)
               result = wmi.getUrlTxt(Integer.parseInt(pageSk));
       } catch (Throwable t) {
           t.printStackTrace();
       }
       return result;
   }
   
   protected WebMartInterface getWebMartInterface(String systemID)
   throws Exception
   {
       // Normalizes the id so "wm1" and "wm1/Transformation" share one cache entry and one lookup.
       if (!systemID.endsWith("/Transformation"))
           systemID += "/Transformation";
       
       WebMartInterface wmi = (WebMartInterface)_webmarts.get(systemID);
       if (wmi == null)
       {
    	   wmi = WebMartService.getWebMartInterface(systemID, getDataInterface());
    	   // A null interface is not cached, so a WebMart that is not found is looked up again on
    	   // the next call; entries are never removed.
    	   if (wmi != null)
    		   _webmarts.put(systemID, wmi);
       }
       return wmi;
   }
   
   protected String getProfilesCsv(Element e)
   {
       // Returns "" for a null element or on any error; otherwise the profile_sk values of the
       // data children, comma-joined, e.g. "3,7,12".
       String result = "";
       Dom dom = new Dom();
       if (e == null)
           return result;

       try
       {
           List<Element> l = dom.getChildren(e, "data");
           StringBuffer sb = new StringBuffer();
           for (int j = 0; j < l.size(); j++)
           {
               if (j > 0)
                   sb.append(",");
               sb.append(dom.getString(l.get(j), "profile_sk"));
           }
           result = sb.toString();
       } catch (Throwable t) {
           t.printStackTrace();
       }
       return result;
   }
   
   protected String getProfileTitle(WebMartInterface wmi, String profiles, String operator, Locale locale)
   throws Exception
   {
       Dom dom = new Dom();
       if (profiles == null)
           profiles = "";
       String profilenames = "";
       int numprofiles = 0;
       if (profiles.length() > 0)
       {
           Document profileDoc = wmi.getProfiles();
           // Ids are not trimmed, so in "3, 7" the second id is " 7". An id with no matching row
           // or without profile_desc is skipped and not counted.
           String[] s = profiles.split(",");
           for (int i = 0; i < s.length; i++)
           {
               Element e;
               if ((e = dom.findElement(profileDoc.getDocumentElement(), "data",
                      "profile_sk", s[i])) != null)
               {
                   Element e2 = dom.findElement(e, "profile_desc");
                   if (e2 != null)
                   {
                       if (profilenames.length() > 0)
                           profilenames += ", ";
                       profilenames += dom.getStringValue(e2);
                       numprofiles++;
                   }
               }
           }
       }
       String result = "";
       // Zero matches give "". One match uses the single-profile format. Several matches use the
       // operator format, joined by "or" unless operator is "and" in any case. For example, ids
       // "3,7" with both found give "desc3, desc7" and the "or" text.
       if (numprofiles == 0)
           result = "";
       else if (numprofiles == 1)
           result = MessageFormat.format(RB.getStringResource("Profile.Title.fmt", locale), profilenames);
       else
       {
           String seloperator = RB.getStringResource("Profile.Title.Or.txt", locale);
           if ("and".equalsIgnoreCase(operator))
               seloperator = RB.getStringResource("Profile.Title.And.txt", locale);
           result = MessageFormat.format(RB.getStringResource("Profile.Title.Operator.fmt", locale), 
                   profilenames, seloperator);
       }
       return result;
   }
   
   protected void setMessages(Document report, Document result)
   {
       Element msgE = null;
       Dom dom = new Dom();
       // A null report adds nothing; the "messages" element is created only when the first "msg"
       // is seen, so a report with no messages adds no empty element.
       if (report == null)
           return;

       NodeList list = report.getElementsByTagName("msg");
       for (int i = 0; i < list.getLength(); i++)
       {
           Element e = (Element)list.item(i);
           if (i == 0)
               msgE = dom.addElement(result.getDocumentElement(), "messages");

           String m = dom.getStringValue(e);
           String em = StringEscapeUtils.escapeHtml(m);
           
           System.out.println("m  = " + m);
           System.out.println("em = " + em);

           // The unescaped message text is the one added to the result.
           dom.addElement(msgE, "message", m);
       }
   }
   
   /**
    * Converts a single date, or a start-end range split on "-",
    * to the standard date string form, "start:end" for a range.
    * 
    * @param datestring
    * @return standard date string, empty if neither form
    */
   protected String getStandardDateRange(String datestring)
   {
       String result = "";
           
       // Splitting on "-" gives one part for a single date and two for a range. Three or more
       // parts, such as a date written with hyphens inside, match neither branch and give "".
       String[] d = datestring.split("-");
       if (d.length == 1)
       {
           String date = d[0];
           Date dd = Data.resolveDate(date, null);
           result = Data.getStandardDateString(dd);
       }
       else if (d.length == 2)
       {
           String startDate = d[0];
           String endDate = d[1];
           Date start = Data.resolveDate(startDate, null);
           Date end = Data.resolveDate(endDate, null);
           result = Data.getStandardDateString(start) + ":" + Data.getStandardDateString(end);
       }
       return result;
   }

   
   protected String getStpErrorMessage(Throwable t)
   {
       // A null throwable or a blank message falls back to the localized stored-process error
       // text.
       String msg = t != null? t.getMessage() : null;
       if (msg == null || msg.trim().length() == 0)
           msg = RB.getStringResource("StoredProcess.Error.txt", getLocale());
       return msg;
   }
   
   protected String getTitle(WebMartInterface wmi, String datestring, 
           String profiles, String profileop, String subprofiles, String subprofileop,
           Locale locale)
   throws Exception
   {
       // The date part is standardized first and then formatted with the locale's date and range
       // separators.
       String dates = Data.getFormattedStandardDates(getStandardDateRange(datestring),
           RB.getStringResource("WebAnalytics.DateSeparator.txt", locale),
           RB.getStringResource("WebAnalytics.DateRangeSeparator.txt", locale),
           locale);

       String profileTitle = null, subprofileTitle = null;
       if (profiles != null && profiles.length() > 0)
           profileTitle = getProfileTitle(wmi, profiles, profileop, locale);
       if (subprofiles != null && subprofiles.length() > 0)
           subprofileTitle = getProfileTitle(wmi, subprofiles, subprofileop, locale);
       String title;
       // Subprofiles choose the longest format, with the "none" text standing in when no profiles
       // were given. A profile list whose ids all fail to match yields "", which is still non-null
       // and so still picks the profile format.
       if (subprofileTitle != null)
       {
           if (profileTitle == null)
               profileTitle = RB.getStringResource("ReportTitle.None.txt", locale);
           title = MessageFormat.format(RB.getStringResource("ReportTitle.Profiles.Subprofiles.fmt", locale),
                   wmi.getName(), profileTitle, subprofileTitle, dates);
       }
       else if (profileTitle != null)
           title = MessageFormat.format(RB.getStringResource("ReportTitle.Profiles.fmt", locale),
                   wmi.getName(), profileTitle, dates);
       else
           title = MessageFormat.format(RB.getStringResource("ReportTitle.fmt", locale),
                   wmi.getName(), dates);
       return title;
   }
   
   public void clearCache()
   {
	   // Replaces the list instead of emptying it; dropped objects are not cleared as evicted ones
	   // are, and the other caches are left in place.
	   _serviceObjects = new LinkedList();
   }
   
   /**
    * Utility routine for validating date ranges
    * @param datestring
    * 
    * @return status response
    */
   public Document validateDateRange(String datestring)
   {
	   Status s = new Status("ValidateDateRange");

	   System.out.println("validateDateRange(" + datestring + ")");
	   
	   try
	   {
		   // Any Throwable, including one from getDataInterface, sets code -1 and its message;
		   // otherwise the status is returned with its defaults.
		   checkDates(datestring, getDataInterface().getLocale());
	   }
	   catch (Throwable t)
	   {
		   t.printStackTrace();
		   s.setCode(-1);
		   s.setMessage(t.getMessage());
	   }
	   
	   return s.toXml();
   }
   
   protected void checkDates(String datestring, Locale l)
   {
	   	// Data.resolveDates must yield exactly two dates; anything else throws with the localized
	   	// no-dates message naming the input.
	   	Date[] ds = Data.resolveDates(datestring);
	   	if (ds == null || ds.length != 2)
	   		throw new IllegalArgumentException(MessageFormat.format(RB.getStringResource("NoDates.ex.fmt", l), datestring));

	   	Date start = ds[0];
	   	Date end = ds[1];
	   	/**
	   	 * end before start
	   	 */
	   	if (end.before(start))
	   		throw new IllegalArgumentException(RB.getStringResource("DateRange.ex.txt", l));
   }
   
   /**
    * Reads the values of the elements with the given comma-separated
    * tag names as Java times in milliseconds and sets their "f" attribute
    * to the long date-time form in the current locale.
    * Values that can't be parsed are skipped.
    * 
    * @param document
    * @return the same document
    */
   public Document formatJavaDates(Document document, String elementName)
   {
	      // Names are split on "," without trimming, so "a, b" looks for " b". One Date object is
	      // reset for each element.
	      String[] s = elementName.split(",");
	      DataInterface di = getDataInterface();
          DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, di.getLocale());
          Dom dom = new Dom();
          NumberFormat nf = NumberFormat.getInstance(di.getLocale());
          Date date = new Date();
          for (int i = 0; i < s.length; i++)
          {
	          NodeList nl = document.getElementsByTagName(s[i]);
	          for (int j = 0; j < nl.getLength(); j++)
	          {
	        	  Element e = (Element)nl.item(j);
	        	  try
	        	  {
	        		  // NumberFormat parses in the DataInterface locale, accepts its grouping
	        		  // separators and stops at the first character it cannot read, so "123abc"
	        		  // gives 123. A fractional value is truncated by longValue. An element that
	        		  // cannot be parsed simply gets no "f" attribute.
	        		  Number n = nf.parse(dom.getStringValue(e));
	        		  date.setTime(n.longValue());
	        		  e.setAttribute("f", df.format(date));
	        	  }
	        	  catch (Throwable t)
	        	  {
	        		  
	        	  }
	          }
          }
          return document;
   }
}
