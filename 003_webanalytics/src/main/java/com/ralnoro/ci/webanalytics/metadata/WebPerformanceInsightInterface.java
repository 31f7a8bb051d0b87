/*
 * Declares the operations on a web performance insight metadata object. It returns the insight's
 * definition, runs it for a run date given as a String, and updates it from an XML element. It
 * reads the report date, source info, metrics and several data views. Its metric list is edited in
 * place: one metric is read by id or updated as an Element, several are deleted through one String
 * or added as one Element.
 */
package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;

import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface provides methods to access information associated with
 * Web Performance Insight metadata objects.
 */
public interface WebPerformanceInsightInterface extends WebAnalyticsInterface
{
  public Document getDefinition() throws Exception;
  public Document run(String runDate, Locale locale) throws Exception;
  public Status update(Element definition) throws Exception;
  public Date getReportDate() throws Exception;
  public Document getSourceInfo(boolean sample) throws Exception;
  public Document getMetrics() throws Exception;
  public Document getData(String parameters, Locale locale) throws Exception;
  /**
   * Response and forecast data are both selected by a metric and a dimension.
   */
  public Document getResponseData(String metric, String dimension, Locale locale) throws Exception;
  public Document getForecastData(String metric, String dimension, Locale locale) throws Exception;
  public Element getTarget() throws Exception;
  public Element getMetric(String metricId) throws Exception;
  /**
   * Reads one named property of the object identified by objid, returned as a String.
   */
  public String getMetricProperty(String objid, String propname) throws Exception;
  public Status updateMetric(Element metric) throws Exception;
  public Status deleteMetrics(String metrics) throws Exception;
  public Status addMetrics(Element metrics) throws Exception;
}
