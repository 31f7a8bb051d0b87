package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.services.WebMartService;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/** 
 * Server component that reloads and maintains Metadata-related interfaces in the session.
 */
public class WebAnalytics implements HttpSessionBindingListener {
	  /**
	   * Webmart definitions keyed by the id exactly as passed in, so "x" and "x/Transformation"
	   * get separate entries that may share one service object.
	   */
	  Map _webmarts = Collections.synchronizedMap(new HashMap());
	  /**
	   * Service objects in insertion order; the head is the oldest and is evicted first once the
	   * size reaches _maxserviceobjects.
	   */
	  List _serviceobjects = new LinkedList();
	  int _maxserviceobjects = 3;
	  
	  /**
	   * Removes all maintained objects.
	   */
	  public synchronized void clear() {
		  _webmarts.clear();
		  _serviceobjects.clear();
	  }
	  
	  public void valueBound(HttpSessionBindingEvent hbse) {
	  }

	  /**
	   * Unbinding from the session drops both caches so the session no longer holds metadata
	   * objects.
	   */
	  public void valueUnbound(HttpSessionBindingEvent hbse) {
		clear();
	  }
	  
	  /**
	   * Finds existing {@link WebMartInterface} for 
	   * specified request, or creates one if it does not yet exist.
	   * @param id 
	   * The repository metadata key or entity key.
	   * @pre DataInterface is not null.
	   * @return a definition for the required WebMart, null if lookup fails.
	   * @exception java.lang.Exception if a Metadata error occurs resolving the WebMart
	   */
	  public WebMartInterface getWebMart(String id, DataInterface di) throws Exception {
		// Always test for existing.
		WebMartInterface wmi = (WebMartInterface) _webmarts.get(id);
		if (wmi == null) {
			// Allow access via Marketing implied UDP metadata folder /Transformation path.
			String webmartId = id;
			// Keys already ending in "/Transformation" are used unchanged, so the suffix is never
			// doubled.
			if (!webmartId.endsWith("/Transformation")) {
				webmartId = webmartId + "/Transformation";
			}
			try {
				wmi = (WebMartInterface) getServiceObject(di, webmartId);
			} catch (ServiceException e) {
				System.err.println("Webmart [" + webmartId + "] not found.");
				// A ServiceException is reported as a plain Exception with a localized message;
				// the original exception is not attached.
				throw new Exception(RB.getStringResource("WebMartResolveError.txt", di.getLocale()));
			}
			// A null result is not cached, so a later call for the same id tries the lookup again.
			if (wmi != null) {
				_webmarts.put(id, wmi);
			} 
		}
		return wmi;
	  }
	  
	  /**
	   * Synchronized so that the scan, eviction and add on the shared list are not interleaved
	   * between threads.
	   */
	  private synchronized Object getServiceObject(DataInterface di, String key) throws Exception {
		  Iterator it = _serviceobjects.iterator();
		  Object service = null;
		  // A "+" in the key marks an entity key; otherwise it is compared as a repository key,
		  // ignoring case in both cases.
		  boolean isEntityKey = true;
		  if (key.indexOf("+") == -1)
			isEntityKey = false;
		  while (it.hasNext()) {
			service = (WebAnalyticsInterface) it.next();
			MetadataInterface mi = ((WebAnalyticsInterface) service).getMetadataInterface();
			// Deleted or destroyed metadata never counts as a match, but it stays in the list
			// until eviction pushes it out.
			if (mi.isDeleted()) {
				service = null;
			} else if (mi.isDestroyed()) {
				service = null;
			} else if (isEntityKey ? mi.getEntityKey().equalsIgnoreCase(key) : mi.getReposKey().equalsIgnoreCase(key)) {
				break;
			} else {
				service = null;
			}
		  }
		  if (service == null) {
			  // load entity.
			  MetadataInterface mi = this.getEntity(di, key);
			  if (mi != null) {
			  	TypeDescriptorInterface tdi = mi.getTypeDescriptor();
			  	if (tdi != null) {
			  		String type = tdi.getTypeName().toLowerCase();
			  		service = null;
			  		// Only metadata whose type name is "webmart" (any case) produces a service;
			  		// other types return null and are not cached.
			  		if (type.equals("webmart")) {
			  			service = new WebMartService(mi);
			  		}
			  		if (service != null) {
			  			// Evict the oldest service object when the cache is full.
			  			if (_serviceobjects.size() == _maxserviceobjects) {
			  				Object first = _serviceobjects.get(0);
			  				_serviceobjects.remove(first);
			  				// An evicted service is cleared when it implements
			  				// WebAnalyticsInterface, even though _webmarts may still reference it.
			  				if (first instanceof WebAnalyticsInterface) {
			  					((WebAnalyticsInterface) first).clear();
			  				}
			  			}
			  			_serviceobjects.add(service);
			  		}
			  	}
			  }
		  }
		  return service;
	  }
	  
	  
	  private synchronized MetadataInterface getEntity(DataInterface di, String key) throws Exception {
		  return di.fetch(key);
	  }
	  
}
