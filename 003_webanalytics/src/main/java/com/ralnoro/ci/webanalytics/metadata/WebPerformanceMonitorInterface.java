package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;

import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface provides methods to access information associated with
 * Web Performance Monitor metadata objects.
 */
public abstract interface WebPerformanceMonitorInterface extends WebAnalyticsInterface
{
  public abstract Document getDefinition() throws Exception;
  /**
   * Runs the monitor for the given date and returns the result as XML.
   */
  public abstract Document run(String runDate, Locale locale) throws Exception;
  public abstract Status update(Element definition) throws Exception;
  public abstract Date getReportDate() throws Exception;
  public abstract Document getSourceInfo(boolean sample) throws Exception;
  public abstract Document getMetrics() throws Exception;
  public abstract Document getData(String displayMetric, Locale locale) throws Exception;
  /**
   * Goal and forecast data are limited to the fromDate to toDate range and are given as strings.
   */
  public abstract Document getGoalData(String fromDate, String toDate, Locale locale) throws Exception;
  public abstract Document getForecastData(String fromDate, String toDate, Locale locale) throws Exception;
  /**
   * Trend data is read for one display metric within the given trend domain.
   */
  public abstract Document getTrendData(String displayMetric, String trendDomain, Locale locale) throws Exception;
  public abstract Element getMetric(String metricId) throws Exception;
  public abstract String getMetricProperty(String objid, String propname) throws Exception;
  public abstract Status updateMetric(Element metric) throws Exception;
  /**
   * Takes the metrics to delete as a single string, while addMetrics takes an XML element.
   */
  public abstract Status deleteMetrics(String metrics) throws Exception;
  public abstract Status addMetrics(Element metrics) throws Exception;
}
