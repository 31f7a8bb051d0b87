/*
 * Manages a web performance insight: its definition row and metric rows in configuration tables
 * reached through the "wacnfg" library, and the stored-process results computed from them. Stored
 * insights are read and written through DataInterface SQL, insert and update calls. The
 * exploratory constructor instead builds the definition and metrics in memory from a packed string
 * and passes them to the stored process as parameters. The definition, the metrics, the run()
 * document and the getMap() map are all cached, and clear() drops every cache. Each write path
 * calls clear() last, so work inside it still sees the state from before the write.
 */
package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Guid;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceInsightInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * The WebPerformanceInsightService class represents a Web Performance Insight
 * service.
 */
public class WebPerformanceInsightService extends WebAnalyticsService
    implements WebPerformanceInsightInterface
{
    /**
     * Date string and locale the cached run() or getMap() result was made for; both methods read
     * and replace them as a shared cache key.
     */
    private String _currentDate;
    private Locale _currentLocale;
    /**
     * Cached definition document; the exploratory constructor sets it directly, otherwise
     * getDefinition() loads it on first use.
     */
    private Document _definition;
    /**
     * Cached metric rows, either loaded by getMetrics() or built by the exploratory constructor
     * with one "data" element per metric holding named "value" children.
     */
    private Document _metrics;
    /**
     * Document returned by run(); getMap() nulls it, so it and _map are never both kept after a
     * fresh load.
     */
    private Document _master;
    /**
     * Result map from getMap(); run() nulls it, so getReportDate() and getStoredProcessInfo()
     * return null after a fresh run() until getMap() loads again.
     */
    private Map _map;
    /**
     * Set only by the exploratory constructor; when non-null, setParms() sends the metric list to
     * the stored process and run() takes the name from its label.
     */
    private Map _exploratoryProperties;
    
/*
 * Create a service for the specified metadata object.
 */
    public WebPerformanceInsightService(MetadataInterface mi)
    {
        super(mi);
    }
    
/*
 * Exploratory constructor.
 */
    public WebPerformanceInsightService(DataInterface di, String webmart, String label,
        String timeinterval, String metrics, int graphnumber)
    {
        // No metadata object exists for an exploratory insight, so the id, name and web mart are
        // set by hand below.
        super(null);
        // Builds the id from every argument, so the same query gives the same id; for example
        // "wm", "Sales", "day", "visits^up^target^Visits" and 30 give
        // "wm-Sales-day-visits^up^target^Visits-30".
        String id = webmart;
        id += "-";
        id += label;
        id += "-";
        id += timeinterval;
        id += "-";
        id += metrics;
        id += "-";
        id += graphnumber;
        setId(id);
        setName(label);
        setDataInterface(di);
        try
        {
            MetadataInterface mi = WebMartService.getWebMartMetadata(di, webmart);
            // Any failure to resolve the web mart is ignored, leaving the web mart unset.
            if (mi != null) setWebMart(mi.getReposId());
        }
        catch (Exception e) {}
        List l = new LinkedList();
        // Metrics are separated by "|" and their fields by "^", in the order given by
        // getExploratoryFields(). For example, "visits^up^target^Visits|pages^up^input" gives two
        // maps, and the second has no "_label_" entry because only three values exist.
        String[] s = metrics.split("\\|");
        String[] fields = getExploratoryFields();
        for (int i=0; i<s.length; i++)
        {
            String[] values = s[i].split("\\^");
            Map m; l.add(m = new HashMap());
            for (int j=0; j<fields.length; j++)
            {
                // Extra values beyond the known fields are dropped, and missing trailing fields
                // are simply absent from the map.
                if (j < values.length) m.put(fields[j], values[j]);
            }
        }
        _exploratoryProperties = new HashMap();
        _exploratoryProperties.put("label", label);
        _exploratoryProperties.put("interval", timeinterval);
        _exploratoryProperties.put("graph", new Integer(graphnumber));
        _exploratoryProperties.put("metrics", metrics);
        _exploratoryProperties.put("metrics-list", l);
        // Builds a definition shaped like results/data/value[@name], so getSourceInfo() and
        // getMap() can find time_interval by its name attribute.
        Dom dom = new Dom();
        _definition = dom.create("document");
        _definition.getDocumentElement().setAttribute("name", label);
        Element results = dom.addElement(_definition.getDocumentElement(), "results");
        Element data = dom.addElement(results, "data");
        Element element = dom.addElement(data, "value", label);
        element.setAttribute("name", "label");
        element = dom.addElement(data, "value", timeinterval);
        element.setAttribute("name", "time_interval");
        element = dom.addElement(data, "value", ""+graphnumber);
        element.setAttribute("name", "graph_number");
        // Each metric becomes a "data" element carrying _name_ as an attribute plus one named
        // "value" child per field present. getTarget() reads this layout.
        _metrics = dom.create("document");
        results = dom.addElement(_metrics.getDocumentElement(), "results");
        for (Iterator it=l.iterator(); it.hasNext(); )
        {
            Map m = (Map)it.next();
            String metric = (String)m.get("_name_");
            data = dom.addElement(results, "data");
            data.setAttribute("_name_", metric);
            for (Iterator mit = m.entrySet().iterator(); mit.hasNext(); )
            {
                Map.Entry me = (Map.Entry)mit.next();
                String n = me.getKey().toString();
                String v = me.getValue().toString();
                element = dom.addElement(data, "value", v);
                element.setAttribute("name", n);
            }
        }
    }
    
/*
 * Update the properties of this object in the repository.
 */
    public Status update(Element data) throws Exception
    {
        DataInterface di = getDataInterface();
        // Writes to the cnfg_wains definition table.
        String url = getWebMartInterface().getLibraryUrl("wacnfg");
        url += "/cnfg_wains";
        Status status = di.update(url, data);
        status.setId("updateperformanceinsight");
        String value = new Dom().getString(data, "label");
        // A non-empty label also renames the metadata object; an empty one leaves the name as it
        // is.
        if (value.length() > 0) _mi.setName(value);
        addAuditInfo("updated", status);
        // The stored row changed, so the cached definition and results are dropped.
        clear();
        return status;
    }

/*
 * Update the properties of the specified metric in the repository.
 */
    public Status updateMetric(Element data) throws Exception
    {
        Dom dom = new Dom();
        String id = dom.getString(data, "id");
        String label = dom.getString(data, "_label_");
        // A label is unique within the insight: another metric with the same label and a different
        // id is rejected before anything is written.
        Element m = getMetricByLabel(label);
        if (m != null && !m.getAttribute("id").equals(id))
        {
            return new Status(-1,
                MessageFormat.format(RB.getStringResource("PerformanceInsight.DuplicateLabel.fmt",
                getDataInterface().getLocale()), label));
        }
        String role = dom.getString(data, "role");
        Element current = getMetricById(id);
        // A metric with no stored row counts as an input, so a new metric may be given any role.
        String currentRole = "input";
        if (current != null)
        {
            currentRole = dom.getString(current, "role");
        }
        // The target role can only move by making another metric the target. Changing the current
        // target to a non-target role directly is refused.
        if (currentRole.equalsIgnoreCase("target") && !role.equalsIgnoreCase("target"))
        {
            return new Status(-1, RB.getStringResource("PerformanceInsight.UnsetTarget.txt",
                getDataInterface().getLocale()));
        }
        DataInterface di = getDataInterface();
        String url = getWebMartInterface().getLibraryUrl("wacnfg");
        url += "/cnfg_wainsinp";
        Status status = di.update(url, data);
        status.setId("updatemetric");
        // When this metric newly becomes the target, the old target is demoted to input with a
        // second update. getTargetMetric() still reads the cached metrics loaded above, because
        // clear() runs only at the end, so it finds the previous target rather than this metric.
        if (role.equalsIgnoreCase("target") && !currentRole.equalsIgnoreCase("target"))
        {
            Element target = getTargetMetric();
            if (target != null)
            {
                id = dom.getString(target, "id");
                Document update = dom.create("update");
                update.getDocumentElement().setAttribute("id", id);
                update.getDocumentElement().setAttribute("action", "updatemetric");
                Element element = dom.addElement(update.getDocumentElement(), "value", id);
                element.setAttribute("name", "id");
                element = dom.addElement(update.getDocumentElement(), "value", "input");
                element.setAttribute("name", "role");
                Status targetstatus = di.update(url, update.getDocumentElement());
                // The demotion's result is attached to the main status rather than replacing it.
                status.addUpdates(targetstatus);
            }
        }
        clear();
        return status;
    }
    
/*
 * Return an XML document for this object.
 */
    public Document toXml() throws Exception
    {
        // Builds one document with the definition's first data row copied field by field under the
        // root, followed by a "metrics" element holding deep copies of every metric row.
        Dom dom = new Dom();
        Document document = dom.create("performanceinsight");
        Document definition = getDefinition();
        Document metrics = getMetrics();
        Element results, data;
        if ((results = dom.getElement(definition.getDocumentElement(), "results"))!=null)
        {
            if ((data = dom.getElement(results, "data"))!=null)
            {
                for (Iterator it=dom.getChildren(data, "*").iterator(); it.hasNext(); )
                {
                    Element element = (Element)it.next();
                    Node node = document.importNode(element, true);
                    document.getDocumentElement().appendChild(node);
                }
            }
        }
        Element metricelement = dom.addElement(document.getDocumentElement(), "metrics");
        if ((results = dom.getElement(metrics.getDocumentElement(), "results"))!=null)
        {
            for (Iterator it=dom.getChildren(results, "data").iterator(); it.hasNext(); )
            {
                Element element = (Element)it.next();
                Node node = document.importNode(element, true);
                metricelement.appendChild(node);
            }
        }
        return document;
    }
    
/*
 * Create/update the properties of this object from the specified XML
 * document.
 */
    public Status fromXml(Element data) throws Exception
    {
        // Deletes any stored row and metrics for this id first, so the insert below replaces
        // rather than duplicates.
        cleanup();
        DataInterface di = getDataInterface();
        String webmart = data.getAttribute("webmart");
        // A different web mart named in the data is resolved to its repository id before the
        // library URL is built.
        if (webmart.length() > 0 && !webmart.equals(getWebMart()))
        {
            MetadataInterface mi = WebMartService.getWebMartMetadata(di, webmart);
            if (mi != null && !mi.getReposId().equals(getWebMart())) setWebMart(mi.getReposId());
        }
        String url = getWebMartInterface().getLibraryUrl("wacnfg");
        url += "/cnfg_wains";
        Dom dom = new Dom();
        Status status;
        String id = getId();
        Element element = dom.getElement(data, "id");
        // The id element is forced to this object's id whatever the caller sent.
        if (element==null) element = dom.addElement(data, "id");
        dom.setStringValue(element, id);
        element = null;
        // The label is taken from the first of "name", "label" or "LABEL" that exists.
        if ((element = dom.getElement(data, "name"))==null &&
            (element = dom.getElement(data, "label"))==null) element = dom.getElement(data, "LABEL");
        if (element!=null)
        {
            String label = dom.getStringValue(element);
            if (!label.equals(_mi.getName()))
            {
                _mi.setName(label);
                // The metadata name is updated only when the label actually differs.
                _mi.update();
            }
            // Labels are stored encoded; getDefinition() url-decodes them on read.
            label = Data.encode(label, true);
            dom.setStringValue(element, label);
        }
        // Default values for enable and graph_number are passed to setValues before the insert.
        Map m = new HashMap();
        m.put("enable", "1");
        m.put("graph_number", "30");
        setValues(data, m);
        status = di.insert(url, data);
        if (status.getCode()==0)
        {
            Element metrics = dom.getElement(data, "metrics");
            // Metrics are added only after the definition row inserted with code 0, and their
            // status then becomes the result.
            if (metrics!=null) status = addMetrics(metrics);
        }
        if (status.getCode()==0)
        {
            status = new Status("createperformanceinsight");
        }
        String date = dom.getString(data, "date");
        // The date is stored even when the insert failed.
        if (date.length() > 0) setDate(date);
        clear();
        addAuditInfo("updated", status);
        return status;
    }
    
/*
 * Add metrics to this object.  A metric consists of a name, label and role.
 * The link to the parent insight is from the metric to the insight.
 * Insertion stops at the first metric that fails.
 */ 
    public Status addMetrics(Element data) throws Exception
    {
        DataInterface di = getDataInterface();
        String url = getWebMartInterface().getLibraryUrl("wacnfg");
        url += "/cnfg_wainsinp";
        Dom dom = new Dom();
        // Every metric gets a fresh GUID id and this insight's id as insightid, overwriting any
        // values sent, so metrics from another insight can be copied in.
        String id = getId();
        String target = null;
        Status status = new Status();
        for (Iterator it=dom.getChildren(data, "data").iterator(); it.hasNext(); )
        {
            Element element = (Element)it.next();
            element.setAttribute("action", "insert");
            Element value;
            if ((value = dom.getElement(element, "id"))==null) value = dom.addElement(element, "id");
            dom.setStringValue(value, Guid.guid("-"));
            if ((value = dom.getElement(element, "insightid"))==null) value = dom.addElement(element, "insightid");
            dom.setStringValue(value, id);
            if ((value = dom.getElement(element, "_label_"))!=null)
            {
                String label = dom.getStringValue(value);
                label = Data.encode(label, true);
                dom.setStringValue(value, label);
            }
            status = di.insert(url, element);
            // Rows inserted before a failure are kept, and the failing status is returned.
            if (status.getCode()!=0) break;
            // Only metrics that inserted successfully can set the target. If several are marked
            // target, the last one wins.
            if (dom.getString(element, "role").equalsIgnoreCase("target"))
            {
                target = dom.getString(element, "_name_");
            }
        }
        // The target's name is mirrored into the "wa-target" metadata property, which is written
        // only when it changes.
        if (target != null)
        {
            MetadataInterface mi = getMetadataInterface();
            if (mi != null)
            {
                PropertyInterface pi = di.getMetadataProperty(mi, "wa-target", true);
                if (!pi.getValue().equals(target))
                {
                    pi.setValue(target);
                    pi.update();
                }
            }
        }
        // A non-zero status from the loop is returned as is. Otherwise the result is the
        // "addmetrics" status.
        if (status.getCode()==0)
        {
            status = new Status("addmetrics");
        }
        clear();
        return status;
    }
    
/*
 * Delete metrics from this object.
 */ 
    public Status deleteMetrics(String names) throws Exception
    {
        DataInterface di = getDataInterface();
        WebMartInterface wmi = getWebMartInterface();
        // The returned status is always "deletemetrics"; the individual delete results are not
        // checked.
        Status status = new Status("deletemetrics");
        Connection conn = di.sqlconnection(wmi.getLibraryUrl("wacnfg"));
        String libref = wmi.getLibref("wacnfg");
        // Names are comma-separated, so "a,b" deletes the metrics named a and b of this insight
        // only.
        String[] s = names.split(",");
        String id = getId();
        for (int i=0; i<s.length; i++)
        {
            // quotes are doubled so a name cannot end the SQL string literal
            String name = s[i].replace("'", "''");
            executesql(conn, "delete from "+libref+".cnfg_wainsinp"+
                " where insightid='"+quoteLiteral(id)+"' and _name_='"+name+"'");
        }
        conn.close();
        clear();
        return status;
    }

/*
 * Cleanup:  delete this object and its metrics from the configuration tables.
 */
    public void cleanup() throws Exception
    {
        WebMartInterface wmi = getWebMartInterface();
        Connection conn = getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
        // With no connection, nothing is deleted and no error is raised.
        if (conn!=null)
        {
            String libref = wmi.getLibref("wacnfg");
            String id = getId();
            // The deletes run only when both the libref and the id are known.
            if (libref!=null && id!=null)
            {
                executesql(conn, "delete from "+libref+".cnfg_wains where id='"+quoteLiteral(id)+"'");
                executesql(conn, "delete from "+libref+".cnfg_wainsinp"+
                    " where insightid='"+quoteLiteral(id)+"'");
            }
            conn.close();
        }
    }

/*
 * Get the insight results for this object.
 */
    public Document getData(String date, Locale locale) throws Exception
    {
        // Loads or reuses the getMap() result for this date and locale and returns only its
        // insight_results document.
        return (Document)getMap(date, locale).get("insight_results");
    }
    
/*
 * Get the response model information for the specified metric.
 */
    public Document getResponseData(String metric, String date, Locale locale) throws Exception
    {
        getDataInterface();
        Map map = getMap(date, locale);
        Document data = (Document)map.get("insight_results");
        Dom dom = new Dom();
        // Finds the metric's "e" row by id; its e_response_dsn value is the key of the response
        // document in the same map.
        Element element = dom.findElement(data.getDocumentElement(), "e", "id", metric);
        Document document = (Document)map.get(dom.getString(element, "e_response_dsn"));
        if (document != null)
        {
            document.getDocumentElement().setAttribute("id", "response");
            // The same document is formatted again on each call.
            Data.format(document.getDocumentElement(), "_0,_5,_10,_15,_20,_25,_30,_35,_40,_45,_50",
                "_format", "fmt", locale);
            Data.format(document.getDocumentElement(), "p5,p10,p15,p20,p25,p30,p35,p40,p45,p50",
                "pformat", "fmt_", locale);
        }
        return document;
    }
    
/*
 * Get the forecast model information for the specified metric.
 */
    public Document getForecastData(String metric, String date, Locale locale) throws Exception
    {
        getDataInterface();
        Map map = getMap(date, locale);
        Document data = (Document)map.get("insight_results");
        Dom dom = new Dom();
        Element element = dom.findElement(data.getDocumentElement(), "e", "id", metric);
        // The metric row's e_forecast_dsn value names the forecast document in the map; null is
        // returned if the map has no such entry.
        Document document = (Document)map.get(dom.getString(element, "e_forecast_dsn"));
        if (document != null)
            document.getDocumentElement().setAttribute("id", "forecast");
        return document;
    }
    
/*
 * Get the definition for this object.
 */
    public Document getDefinition() throws Exception
    {
        if (_definition != null) return _definition;
        String id = getId();
        DataInterface di = getDataInterface();
        WebMartInterface wmi = getWebMartInterface();
        String url = wmi.getLibraryUrl("wacnfg");
        String libref = wmi.getLibref("wacnfg");
        String query = "select * from "+libref+".cnfg_wains"+
            " where id='"+quoteLiteral(id)+"'";
        // One query per cache life; the document gets name and web mart attributes, and its first
        // data row gets a decoded label and a date element.
        _definition = di.sql(url, query, null);
        _definition.getDocumentElement().setAttribute("name", getName());
        _definition.getDocumentElement().setAttribute("webmart", getWebMart());
        Dom dom = new Dom();
        Element element = dom.search(_definition.getDocumentElement(), "data", null, null, null);
        if (element!=null)
        {
            dom.urlDecode(element, "label", true);
            dom.addElement(element, "date", getDate());
        }
        return _definition;
    }
    
/*
 * Get the specified metric.
 */
    public Element getMetric(String name) throws Exception
    {
        Document document = getMetrics();
        // Matches on the _name_ attribute, which getMetrics() stores lowercased for loaded
        // metrics.
        Element element = new Dom().findElement(document.getDocumentElement(), "data", "_name_", name);
        return element;
    }
    
/*
 * Get the metric with the specified ID.
 */
    public Element getMetricById(String id) throws Exception
    {
        Document document = getMetrics();
        // The metric rows carry their id as an attribute, so the match is the whole metric row.
        Element element = new Dom().findElement(document.getDocumentElement(), "data", "id", id);
        return element;
    }
    
/*
 * Get the metric with the specified label.
 */
    public Element getMetricByLabel(String label) throws Exception
    {
        Document document = getMetrics();
        // Matches a "_label_" element whose text is the label and returns its parent, which is the
        // whole metric row.
        Element element = new Dom().search(document.getDocumentElement(), "_label_", null, null, label);
        if (element!=null) element = (Element)element.getParentNode();
        return element;
    }
    
/*
 * Get the target metric.
 */
    public Element getTargetMetric() throws Exception
    {
        Document document = getMetrics();
        // Finds the row whose "role" child reads "target", in the column-per-element layout of
        // loaded metrics.
        Element element = new Dom().search(document.getDocumentElement(), "role", null, null, "target");
        if (element!=null) element = (Element)element.getParentNode();
        return element;
    }
    
/*
 * Get the target metric for this Performance Insight.
 */
    public Element getTarget() throws Exception
    {
        // Called only to fill _metrics.
        getMetrics();
        Dom dom = new Dom();
        Element results = dom.getElement(_metrics.getDocumentElement(), "results");
        if (results!=null)
        {
            Iterator it = dom.getChildren(results, "data").iterator();
            while (it.hasNext())
            {
                Element data = (Element)it.next();
                Element role;
                // Reads the role from value[@name='role'] children, the layout built by the
                // exploratory constructor, and compares it ignoring case.
                if ((role=dom.findElement(data, "value", "name", "role"))!=null &&
                    dom.getStringValue(role).equalsIgnoreCase("target"))
                {
                    return data;
                }
            }
        }
        return null;
    }
    
/*
 * Get the value of the specified property for the named metric.
 */
    public String getMetricProperty(String name, String property) throws Exception
    {
        // Returns "" rather than null when the metric does not exist.
        String value = "";
        Element element = getMetric(name);
        if (element!=null)
            value = new Dom().getString(element, property);
        return value;
    }
    
/*
 * Get the metrics for this insight.
 */
    public Document getMetrics() throws Exception
    {
        if (_metrics != null) return _metrics;
        String id = getId();
        // Without an id there is nothing to query, so null is returned and nothing is cached.
        if (id==null) return null;
        DataInterface di = getDataInterface();
        WebMartInterface wmi = getWebMartInterface();
        String url = wmi.getLibraryUrl("wacnfg");
        String libref = wmi.getLibref("wacnfg");
        String query = "select * from "+libref+".cnfg_wainsinp"+
            " where insightid='"+quoteLiteral(id)+"'";
        _metrics = di.sql(url, query, "id");
        Dom dom = new Dom();
        Element results = dom.getElement(_metrics.getDocumentElement(), "results");
        if (results!=null)
        {
            for (Iterator it = dom.getChildren(results, "data").iterator(); it.hasNext(); )
            {
                Element data = (Element)it.next();
                // Labels are stored encoded by addMetrics(), so they are decoded here once per
                // load.
                dom.urlDecode(data, "_label_", true);
                Element element;
                if ((element = dom.getElement(data, "_name_"))!=null)
                {
                    // Metric names are lowercased in both the child element and the attribute, so
                    // getMetric() and getSourceInfo() match on lowercase names.
                    String metric = dom.getStringValue(element).toLowerCase();
                    dom.setStringValue(element, metric);
                    data.setAttribute("_name_", metric);
                }
            }
        }
        return _metrics;
    }
    
/*
 * Get interval source information for this Performance Insight.
 */
    public Document getSourceInfo(boolean excludemetrics) throws Exception
    {
        Document definition = getDefinition();
        Dom dom = new Dom();
        Element element = dom.findElement(definition.getDocumentElement(), "value", "name", "time_interval");
        // Returns null when the definition has no value[@name='time_interval'], as in the layout
        // built by the exploratory constructor.
        if (element==null) return null;
        String interval = dom.getStringValue(element);
        String url = getWebMartInterface().getLibraryUrl("waanly");
        // The source table is named after the interval; for example "day" reads
        // ".../anly_day_metrics".
        url += "/anly_"+interval+"_metrics";
        DataInterface di = getDataInterface();
        Document document = di.table(url, null, null, null, null);
        if (excludemetrics)
        {
            Document metrics = getMetrics();
            Element results = dom.getElement(metrics.getDocumentElement(), "results");
            for (Iterator it = dom.getChildren(results, "data").iterator(); it.hasNext(); )
            {
                Element metric = (Element)it.next();
                // Only the first field whose column equals a metric's name is removed for each
                // metric.
                if ((element = dom.findElement(document.getDocumentElement(),
                    "field", "column", metric.getAttribute("_name_")))!=null)
                {
                    element.getParentNode().removeChild(element);
                }
            }
        }
        return document;
    }

/*
 * Clear the cached properties.
 */
    public void clear()
    {
        // Drops both caches and their shared key, so the next read reloads from the tables and
        // reruns the stored process.
        _currentDate = null; _currentLocale = null;
        _map = null;
        _definition = _metrics = _master = null;
    }

/*
 * Get the stored process URL for this object.
 */
    String getStoredProcessUrl(DataInterface di, Date date, Map parms, Locale locale) throws Exception
    {
        // Puts insightid and end_date into parms, which callers then pass to setParms() and the
        // stored-process call; setParms() later replaces insightid with "" for exploratory
        // insights.
        parms.put("insightid", getId());
        parms.put("end_date", Data.getDate9String(date));
        return getWebMartInterface().getStoredProcessUrl("insight", parms, null, locale);
    }

/*
 * Get the Web Performance Insight table URL.
 */
    private String getWebPerformanceInsightTableUrl() throws Exception
    {
        String url = getWebMartInterface().getLibraryUrl("wacnfg");
        url += "/cnfg_wains";
        return url;
    }

/*
 * Run the stored process for this object.
 */
    public Document run(String date, Locale locale) throws Exception
    {
        // An empty date falls back to the stored date, then to today in date9 form.
        if (date==null || date.length()==0)
        {
            if ((date=getDate())==null) date = Data.getDate9String(new Date());
        }
        // Reuses _master only if both the date string and the locale string match the last load.
        if (_master!=null && _currentDate!=null && _currentDate.equals(date) &&
            _currentLocale.toString().equals(locale.toString()))
        {
            return _master;
        }
        Date dt = Data.resolveDate(date, null);
        _currentDate = date; _currentLocale = locale;
        // Only one of _master and _map is kept at a time, since both depend on the same key.
        _map = null;
        DataInterface di = getDataInterface();
        Map parms = new HashMap();
        String url = getStoredProcessUrl(di, dt, parms, locale);
        String classvars = "";
        classvars += "insight_results=var_name";
        classvars += ":forecast_=session_dt";
        // Must follow getStoredProcessUrl() so exploratory values replace the entries it put into
        // parms.
        setParms(parms);
        _master = di.ods(url, classvars, parms, false, APPLICATION_NAME);
        MetadataInterface mi = getMetadataInterface();
        WebMartInterface wmi = getWebMartInterface();
        _master.getDocumentElement().setAttribute("type", "Insight");
        _master.getDocumentElement().setAttribute("webmart", getWebMart());
        if (wmi!=null)
            _master.getDocumentElement().setAttribute("webmartname", wmi.getName());
        if (mi!=null)
        {
            _master.getDocumentElement().setAttribute("name", mi.getName());
            _master.getDocumentElement().setAttribute("id", Data.getSearchId(mi));
        }
        else if (_exploratoryProperties!=null)
        {
            String name = (String)_exploratoryProperties.get("label");
            _master.getDocumentElement().setAttribute("name", name);
        }
        _master.getDocumentElement().setAttribute("datestring", date);
        // The date attribute holds epoch milliseconds, while datestring keeps the caller's form.
        _master.getDocumentElement().setAttribute("date", ""+dt.getTime());
        _master.getDocumentElement().setAttribute("formatted-date",
            Data.getDateFormat(locale).format(dt));
        Dom dom = new Dom();
        Element document = dom.search(_master.getDocumentElement(), "document", "id", "insight_results", null);
        if (document!=null)
        {
            Data.format(document, "actual,predict", "format", null, locale);
            if (mi!=null)
                document.setAttribute("url", mi.getEntityURL());
            Document definition = getDefinition();
            Element element;
            // Looks for a "time_interval" element, the column-per-element form of a stored
            // definition row.
            if ((element=dom.findElement(definition.getDocumentElement(), "time_interval", null, null))!=null)
                document.setAttribute("interval", dom.getStringValue(element));
            Element target;
            // Tries the loaded-row layout first, then the "value" layout built by the exploratory
            // constructor.
            if ((target=getTargetMetric())==null)
            {
                if ((target=getTarget())!=null &&
                    (element=dom.findElement(target, "value", "name", "_name_"))!=null)
                    document.setAttribute("target", dom.getStringValue(element));
            }
            else document.setAttribute("target", target.getAttribute("_name_"));
            // Metric labels come back encoded, as they were stored, and are decoded for display.
            NodeList nodes = document.getElementsByTagName("e__label_");
            for (int i=0; i<nodes.getLength(); i++)
            {
                element = (Element)nodes.item(i);
                String text = dom.getStringValue(element);
                text = Data.decode(text, true);
                dom.setStringValue(element, text);
            }
            Element parmsdoc;
            if ((parmsdoc = dom.getElement(_master.getDocumentElement(), "Data-StoredProcess-Parms"))!=null)
            {
                if ((element=dom.search(parmsdoc, "parm", "name", "report_date", null))!=null)
                {
                    // A failure to copy report_date is ignored, so the attribute is simply
                    // missing.
                    try
                    {
                        document.setAttribute("report_date", dom.getStringValue(element));
                    }
                    catch (Exception e) {}
                }
            }
        }
        // Each response_ and forecast_ document is formatted for the locale.
        for (Iterator it=dom.getChildren(_master.getDocumentElement(), "document").iterator(); it.hasNext(); )
        {
            document = (Element)it.next();
            if (document.getAttribute("id").startsWith("response_"))
            {
                Data.format(document, "_0,_5,_10,_15,_20,_25,_30,_35,_40,_45,_50",
                    "_format", null, locale);
                Data.format(document, "p0,p5,p10,p15,p20,p25,p30,p35,p40,p45,p50",
                    "pformat", null, locale);
            }
            else if (document.getAttribute("id").startsWith("forecast_"))
            {
                Data.format(document, "fmt_", locale);
            }
        }
        return _master;
    }

/*
 * Get the map for this object.
 */
    public Map getMap(String date, Locale locale) throws Exception
    {
        // Same date fallback and cache key as run().
        if (date==null || date.length()==0)
        {
            if ((date=getDate())==null) date = Data.getDate9String(new Date());
        }
        // This shares _currentDate and _currentLocale with run(), so run's cached result, made for
        // the previous key, is dropped when the key changes here.
        if (_map!=null && _currentDate!=null && _currentDate.equals(date) &&
            _currentLocale.toString().equals(locale.toString()))
        {
            return _map;
        }
        Date dt = Data.resolveDate(date, null);
        _currentDate = date; _currentLocale = locale;
        // Drops run()'s document because the shared key now describes this map.
        _master = null;
        DataInterface di = getDataInterface();
        Map parms = new HashMap();
        String url = getStoredProcessUrl(di, dt, parms, locale);
        String classvars = "";
        classvars += "insight_results=var_name";
        classvars += ":forecast_=session_dt";
        setParms(parms);
        _map = di.odsmap(url, classvars, parms, false, APPLICATION_NAME);
        Document document = (Document)_map.get("insight_results");
        if (document!=null)
        {
            document.getDocumentElement().setAttribute("id", "performanceinsight");
            MetadataInterface mi = getMetadataInterface();
            if (mi!=null) document.getDocumentElement().setAttribute("url", mi.getEntityURL());
            document.getDocumentElement().setAttribute("date", Data.getFormattedDate(dt, di.getLocale()));
            // Here actual and predict values are formatted with the "fmt_" argument, while run()
            // passes null.
            Data.format(document.getDocumentElement(), "actual,predict", "format", "fmt_", locale);
            Document definition = getDefinition();
            Dom dom = new Dom();
            // Reads the interval from value[@name='time_interval'], unlike run(), which looks for
            // a time_interval element.
            Element element = dom.findElement(definition.getDocumentElement(),
                "value", "name", "time_interval");
            if (element!=null)
                document.getDocumentElement().setAttribute("interval", dom.getStringValue(element));
            NodeList nodes = document.getDocumentElement().getElementsByTagName("e__label_");
            for (int i=0; i<nodes.getLength(); i++)
            {
                element = (Element)nodes.item(i);
                String text = dom.getStringValue(element);
                text = Data.decode(text, true);
                dom.setStringValue(element, text);
            }
            Document parmsdoc = (Document)_map.get("Data-StoredProcess-Parms");
            if (parmsdoc!=null)
            {
                // report_date is taken from the stored-process parameter echo; getReportDate()
                // parses it later.
                if ((element=dom.search(parmsdoc.getDocumentElement(), "parm", "name", "report_date", null))!=null)
                {
                    try
                    {
                        document.getDocumentElement().setAttribute("report_date", dom.getStringValue(element));
                    }
                    catch (Exception e) {}
                }
            }
        }
        return _map;
    }

/*
 * Set the stored process parms.
 */
    private void setParms(Map parms)
    {
        // Stored insights send only num_metrics=0, so the stored process works from insightid.
        // Exploratory insights send an empty insightid and the whole definition.
        if (_exploratoryProperties!=null)
        {
            String label = (String)_exploratoryProperties.get("label");
            String interval = (String)_exploratoryProperties.get("interval");
            int graphnumber = ((Integer)_exploratoryProperties.get("graph")).intValue();
            List metrics = (List)_exploratoryProperties.get("metrics-list");
            parms.put("insightid", "");
            parms.put("label", Data.encode(label, true));
            parms.put("time_interval", interval);
            parms.put("graph_number", ""+graphnumber);
            parms.put("num_metrics", ""+metrics.size());
            // Day-month-year in GMT, for date fields given as epoch milliseconds.
            DateFormat df = new SimpleDateFormat("ddMMMyyyy", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String[] fields = getExploratoryFields();
            int i = 0;
            for (Iterator it = metrics.iterator(); it.hasNext(); )
            {
                Map m = (Map)it.next();
                StringWriter sw = new StringWriter();
                for (int j=0; j<fields.length; j++)
                {
                    if (j>0) sw.write("^");
                    String value = (String)m.get(fields[j]);
                    if (fields[j].equalsIgnoreCase("goal_start_date") ||
                        fields[j].equalsIgnoreCase("goal_comp_date"))
                    {
                        if (value!=null && value.length()>0)
                        {
                            // Assumes the value is epoch milliseconds; any other text makes
                            // Long.valueOf throw.
                            long num = Long.valueOf(value);
                            Date date = new Date(); date.setTime(num);
                            value = df.format(date);
                        }
                    }
                    else if (fields[j].equalsIgnoreCase("_label_"))
                        value = Data.encode(value, true);
                    // Empty or missing values become a single space so the "^" positions stay
                    // fixed; for example, the map for "pages^up^input" is sent as "pages^up^input^
                    // ".
                    if (value==null) value = " ";
                    if (value.length()==0) value = " ";
                    sw.write(value);
                }
                // Metrics are sent as metric0, metric1 and so on, matching the num_metrics count
                // set above.
                parms.put("metric"+(i+0), sw.toString());
                i++;
            }
        }
        else parms.put("num_metrics", "0");
    }
    
/*
 * Return the reported date.
 */
    public Date getReportDate() throws Exception
    {
        Date date = null;
        // Only getMap() results are read; after run() this returns null.
        if (_map!=null)
        {
            Document document = (Document)_map.get("insight_results");
            if (document!=null)
            {
                String s = document.getDocumentElement().getAttribute("report_date");
                // With a ParsePosition, a missing or unparsable attribute gives null instead of
                // throwing.
                date = new SimpleDateFormat("ddMMMyyyy", Locale.US).parse(s, new ParsePosition(0));
            }
        }
        return date;
    }
    
/*
 * Return the Stored Process Server information.
 */
    @Override
    public Document getStoredProcessInfo()
    {
        Document info=null;
        if (_map!=null)
        {
            // Null unless getMap() has loaded since the last clear() or run().
            info = (Document)_map.get("Data-StoredProcess-Info");
        }
        return info;
    }
    
/*
 * Get the exploratory fields.
 */
    private String[] getExploratoryFields()
    {
        // The order of these names fixes both the "^" positions parsed by the exploratory
        // constructor and those written by setParms().
        String[] fields = {"_name_", "business_dir", "role", "_label_"};
        return fields;
    }

/*
 * Double the quotes in a value placed inside an SQL string literal.
 */
    private static String quoteLiteral(String value)
    {
        // Each single quote is doubled, so "a'b" becomes "a''b"; null is passed through unchanged.
        return value==null ? null : value.replace("'", "''");
    }
}
