package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;

import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <pre>
 * This interface permits the extracting of a Web Funnel from
 *  the middle tier.
 * </pre>
 *
 *
 * @see com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface
 */
public interface FunnelInterface extends WebAnalyticsInterface {
	
	/**
	 * Get the funnel definition document.
	 * 
	 * @return XML Document containing the funnel definition
	 * @throws Exception
	 */
	public Document getDefinition() throws Exception;

	/**
	 * Returns the funnel levels as an XML document.
	 */
	public Document getLevels() throws Exception;
	
	public Document getProfiles() throws Exception;

	public String getProfileOperator() throws Exception;

	/**
	 * dateRange limits the data; profile and filter narrow it further, and locale controls
	 * formatting.
	 */
	Document getVolumeData(Date[] dateRange, String profile, String filter, Locale locale) throws Exception;

	/**
	 * Returns the volume data for the level given by levelName only.
	 */
	Element getVolumePage(String levelName, Date[] dateRange, String profile, String filter, Locale locale)	throws Exception;

	Document getFlowData(Date[] dateRange, String profile, String filter, Locale locale) throws Exception;

	Element getFlowPage(String levelName, Date[] dateRange, String profile, String status, Locale locale) throws Exception;

	Element getLevel(String levelName) throws Exception;
	
	/**
	 * The returned Status reports the outcome of applying the new definition.
	 */
	Status update(Element funnelDefinition) throws Exception;

	void addLevels(Element levels) throws Exception;
}
