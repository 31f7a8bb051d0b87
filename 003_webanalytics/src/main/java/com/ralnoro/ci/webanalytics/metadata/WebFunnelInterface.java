/*
 * Declares the web funnel operations on top of WebAnalyticsInterface: updating the definition,
 * running the funnel, reading the definition, levels and profiles, fetching volume and flow data
 * or single pages, and adding levels or profiles. The update and add methods return a Status, run
 * and the readers return DOM Documents or Elements, and every method may throw.
 */
package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;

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
public interface WebFunnelInterface extends WebAnalyticsInterface {
	
	public Status update(Element element) throws Exception;
	public Document run(String funnel, String profile, String status, Locale locale) throws Exception;
	public Document getDefinition() throws Exception;
	public Document getLevels() throws Exception;
	public Document getProfiles() throws Exception;
	public String getProfileOperator() throws Exception;
	public Document getVolumeData(String profile, String status, String filter, Locale locale) throws Exception;
	public Element getVolumePage(String levelName, String profile, String status, String filter, Locale locale)	throws Exception;
	/**
	 * The flow queries take a duration where the volume queries take a status; both also take a
	 * filter and a locale.
	 */
	public Document getFlowData(String profile, String duration, String filter, Locale locale) throws Exception;
	public Element getFlowPage(String flow, String profile, String duration, String filter, Locale locale) throws Exception;
	public Element getLevel(String level) throws Exception;
	public Status addLevels(Element levels) throws Exception;
	public Status addProfiles(Element profiles) throws Exception;
}
