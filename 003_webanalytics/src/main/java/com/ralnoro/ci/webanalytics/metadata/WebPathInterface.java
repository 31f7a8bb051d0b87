/*
 * Declares the operations on a web path metadata object. It reads the path's definition, profiles
 * and pages as DOM documents, finds one page element by URL, and reports the entry path and sample
 * data flags. It also updates the path from an XML definition and fetches its data in four shapes.
 */
package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface provides methods to access information associated with
 * Web Path metadata objects.
 */
public interface WebPathInterface extends WebAnalyticsInterface
{
  public Document getDefinition() throws Exception;
  public Document getProfiles() throws Exception;
  public Document getPages() throws Exception;
  public Element getPage(String pageUrl) throws Exception;
  public boolean isEntryPath() throws Exception;
  public boolean usesSampleData() throws Exception;
  public Status update(Element definition) throws Exception;
  public String getProfileOperator() throws Exception;
  /**
   * All four data methods take the same profile, metric, domain and locale arguments, so a caller
   * can switch shape without changing inputs.
   */
  public Document getData(String profile, String metric, String domain, Locale locale) throws Exception;
  public Document getHierarchicalData(String profile, String metric, String domain, Locale locale) throws Exception;
  public Document getAssociationData(String profile, String metric, String domain, Locale locale) throws Exception;
  public Document getFlexData(String profile, String metric, String domain, Locale locale) throws Exception;
}
