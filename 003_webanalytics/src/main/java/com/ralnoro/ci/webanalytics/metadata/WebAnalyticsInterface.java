package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.services.information.metadata.MetadataInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <pre>
 * This interface permits the extracting of a Web Analytics objects from
 *  the middle tier using the Repository Service.
 * </pre>
 *
 */
public interface WebAnalyticsInterface {
	/**
	 * Loads the object's state from XML; a Status code of 0 means success.
	 */
	public Status fromXml(Element element) throws Exception;
	public void delete() throws Exception;
	public String getName() throws Exception;
	public MetadataInterface getMetadataInterface();
	public String getId() throws Exception;
	public String getWebMart() throws Exception;
	public WebMartInterface getWebMartInterface() throws Exception;
	public void setWebMart(String id) throws Exception;
	public String getDate() throws Exception;
	public void setDate(String date) throws Exception;
	/**
	 * Returns an XML document whose root element can be given back to fromXml on another instance,
	 * as copyTo does.
	 */
	public Document toXml() throws Exception;
	/**
	 * Writes a single field value to the given table; WebFunnel uses it to keep its label in step
	 * with its name.
	 */
	public void setString(String table, String field, String value) throws Exception;
	
    /**
     * Cleanup of associated data before the object is deleted.
     * 
     */
    public void cleanup() throws Exception;
    
    /**
     * Clear the any contained state information and/or force any cached refernces to metadata to be updated.
     * 
     */
    public void clear();
	/**
	 * The GUID of the instance associated with this implementation
	 **/
    public void setInstanceId(final String id);
    /**
     * The id of the instance associated with this implementation
     **/
    public String getInstanceId();   
}
