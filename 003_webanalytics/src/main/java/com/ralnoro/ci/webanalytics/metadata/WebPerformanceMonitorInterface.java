/*
 * Declares the operations on a web performance monitor metadata object. Its definition, run,
 * update, report date, source info and metric editing methods match those of the performance
 * insight interface. Its data views differ: current data is chosen by a display metric, goal and
 * forecast data by a from and to date range given as Strings, and trend data by a display metric
 * and a trend domain.
 */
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
public interface WebPerformanceMonitorInterface extends WebAnalyticsInterface
{
  public Document getDefinition() throws Exception;
  public Document run(String runDate, Locale locale) throws Exception;
  public Status update(Element definition) throws Exception;
  public Date getReportDate() throws Exception;
  public Document getSourceInfo(boolean sample) throws Exception;
  public Document getMetrics() throws Exception;
  public Document getData(String displayMetric, Locale locale) throws Exception;
  /**
   * The date range arrives as two Strings, so any parsing happens in the implementation.
   */
  public Document getGoalData(String fromDate, String toDate, Locale locale) throws Exception;
  public Document getForecastData(String fromDate, String toDate, Locale locale) throws Exception;
  public Document getTrendData(String displayMetric, String trendDomain, Locale locale) throws Exception;
  public Element getMetric(String metricId) throws Exception;
  public String getMetricProperty(String objid, String propname) throws Exception;
  public Status updateMetric(Element metric) throws Exception;
  /**
   * Both the delete and add methods report their outcome as a Status instead of throwing on every
   * failure.
   */
  public Status deleteMetrics(String metrics) throws Exception;
  public Status addMetrics(Element metrics) throws Exception;
}
