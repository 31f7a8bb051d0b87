/*
 * Groups operations that forward to a passed-in delegate and return its result; the delegate is a
 * web mart, an analytics object or a DataInterface. Most methods are single calls. The metadata
 * edits for page overlay content, name, description and keywords combine several repository calls
 * and build a Status describing the change. The compile-time type of the delegate argument picks
 * which update overload runs.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.PageOverlayInterface;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPathInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceInsightInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.ci.webanalytics.services.PageOverlayService;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebMartServiceFacade
{
	public WebPerformanceMonitorInterface createPerformanceMonitor( Element data, WebMartInterface delegate )
		throws Exception
	{
		return delegate.createPerformanceMonitor( data );
	}

	public WebPerformanceInsightInterface createPerformanceInsight( Element data, WebMartInterface delegate )
		throws Exception
	{
		return delegate.createPerformanceInsight( data );
	}

	public WebFunnelInterface createFunnel( Element data, WebMartInterface delegate )
		throws Exception
	{
	    return delegate.createFunnel( data );
	}

	public WebPathInterface createPath( Element data, WebMartInterface delegate )
	    throws Exception
	{
	    return delegate.createPath( data );	
	}
	
	public Status fromXml( Element data, WebAnalyticsInterface delegate )
		throws Exception
	{
		return  delegate.fromXml( data );
	}

	public Status update( Element data, WebPerformanceMonitorInterface delegate )
	throws Exception
	{
		return delegate.update( data );
	}

	public Status update( Element data, WebPerformanceInsightInterface delegate )
	throws Exception
	{
		return delegate.update( data );
	}

	public Status update( Element data, WebFunnelInterface delegate )
		throws Exception
	{
	    return delegate.update( data );
	}

	public Status update( Element data, WebPathInterface delegate )
    throws Exception
	{
	    return delegate.update( data );
	}

	public void delete( WebAnalyticsInterface delegate )
			throws Exception
	{
		delegate.delete();
	}

	public Status deleteMetadata( String key, DataInterface di) throws Exception
	{
		return di.deleteMetadata( key );
	}

	public Status createFrom( String key, String destination, String name, DataInterface di ) throws Exception
	{
		// The status is tagged with the source key passed in, not a key for the new copy, and
		// nothing from copyMetadata goes into it.
		Status status = new Status("copymetadata");
		di.copyMetadata( key, destination, name);
		status.addTag("key", key );
		return status;
	}

	public PageOverlayInterface createPageOverlay( String folder, String name, String webmart, Element data,
		WebMartInterface delegate ) throws Exception
	{
		return delegate.createPageOverlay( folder, name, webmart, data );
	}
	
	public PageOverlayInterface update( String key, Document data, DataInterface delegate ) throws Exception
	{
		// Content is written before the fetch, so the returned PageOverlayService wraps metadata
		// read after the change; the role is then set on that fetched object.
		delegate.setMetadataContent(key, data);
		MetadataInterface mi = delegate.fetch( key );
		delegate.setMetadataRoles (mi, "Modified");
		return new PageOverlayService ( mi );
	}
	
	public Status setName( MetadataInterface mi, String name ) throws Exception
	{
		// Read before setName so the status can report both names. The result has the form
		// "type:Old changed to New", where type is the browse smart type.
		String oldName = mi.getName();
		mi.setName(name);
		// update persists the change before browseFetch re-reads the entity by its entity key to
		// get its smart type.
		mi.update();
		BrowseMetadataInterface bmi = mi.getRepository().browseFetch(mi.getEntityKey(),null);
		Status status = new Status();
		status.setId("setName");
		status.addTag("updated", bmi.getSmartType() + ":" + oldName + " changed to " + mi.getName());
		return status;
	}

	public Status setDescription( MetadataInterface mi, String description ) throws Exception
	{
		mi.setDescription( description );
		mi.update();
		BrowseMetadataInterface bmi = mi.getRepository().browseFetch(mi.getEntityKey(),null);
		Status status = new Status();
		status.setId("setDescription");
		// Unlike setName, the tag carries only the smart type and current name, not the
		// description itself.
		status.addTag("updated", bmi.getSmartType() + ":" + mi.getName());
		return status;
	}

	public Status setKeywords( DataInterface di, String key, String keywords ) throws Exception
	{
		MetadataInterface mi = di.fetch( key );
		Status status = new Status();
		status.setId("setKeywords");

		// When the key resolves to no metadata, no keywords are written and the status has its id
		// but no updated tag.
		if( mi != null )
		{
			di.setMetadataKeywords( key, keywords );
			BrowseMetadataInterface bmi = mi.getRepository().browseFetch(mi.getEntityKey(),null);
			status.addTag("updated", bmi.getSmartType() + ":" + mi.getName());
		}
		return status;
	}
}
