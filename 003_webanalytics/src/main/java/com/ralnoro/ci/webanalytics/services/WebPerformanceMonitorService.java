/*
 * Manages a web performance monitor in one of two modes. A saved monitor is one definition row in
 * cnfg_wamon plus metric rows in cnfg_wamoninp that share its id as monitorid. An exploratory
 * monitor is built in memory from a delimited metrics string. getDefinition and getMetrics load
 * the rows by SQL on first use and cache them as DOM documents. run and getMap call the web mart's
 * "monitor" stored process and cache its output per date and locale. update, updateMetric,
 * addMetrics and deleteMetrics call clear() so the next read refetches. fromXml first calls
 * cleanup to delete the rows for this id, then inserts the new ones.
 */
package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Guid;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebPerformanceMonitorService extends WebAnalyticsService implements WebPerformanceMonitorInterface {
	/**
	 * Cache key shared by run and getMap: the date string and locale the cached output was built
	 * for.
	 */
	private String _currentDate;
	private Locale _currentLocale;
	/**
	 * _definition and _metrics are loaded lazily unless the exploratory constructor has already
	 * built them; _master holds the document run returned last.
	 */
	private Document _definition,_metrics,_master;
	/**
	 * _map holds getMap's output documents keyed by name. _exploratoryProperties is set only by
	 * the exploratory constructor, and setParms switches on it.
	 */
	private Map _map, _exploratoryProperties;

	public WebPerformanceMonitorService(MetadataInterface mi) {
		super(mi);
	}
	/**
	 * The id joins the arguments with hyphens, e.g. webmart "wm", label "Sales", interval "day",
	 * metrics "visits", graph 30 give "wm-Sales-day-visits-30".
	 */
	public WebPerformanceMonitorService(DataInterface di,String webmart,String label,String timeInterval,String metrics,int graphNumber) {
		super(null);
		String id;
		id=webmart;
		id+="-";
		id+=label;
		id+="-";
		id+=timeInterval;
		id+="-";
		id+=metrics;
		id+="-";
		id+=graphNumber;
		setId(id);
		setName(label);
		setDataInterface(di);
		// A failed web mart lookup is swallowed, so the web mart is simply left unset.
		try {
			MetadataInterface mi=WebMartService.getWebMartMetadata(di,webmart);
			if (mi!=null) setWebMart(mi.getReposId());
		}catch(Exception e) {
			//do nothing
		}
		List list=new LinkedList();
		// Records are separated by "|" and fields by "^", in the order of getExploratoryFields;
		// e.g. "visits^up^^^100|orders" yields {_name_=visits, business_dir=up,
		// goal_start_date="", goal_comp_date="", goal_value=100} and {_name_=orders}.
		String[] s=metrics.split("\\|");
		String[] fields=getExploratoryFields();
		for(int i=0;i<s.length;i++) {
			String[] values=s[i].split("\\^");
			Map map;
			list.add(map=new HashMap());
			for(int j=0;j<fields.length;j++) {
				// Fields past the end of a record are left out of the map rather than stored as
				// empty strings.
				if (j<values.length) map.put(fields[j],values[j]);
			}
		}
		_exploratoryProperties=new HashMap();
		_exploratoryProperties.put("label",label);
		_exploratoryProperties.put("interval",timeInterval);
		_exploratoryProperties.put("graph",new Integer(graphNumber));
		_exploratoryProperties.put("metrics",metrics);
		_exploratoryProperties.put("metrics-list",list);

    	// Mirrors the document/results/data shape of the SQL result, so getDefinition, toXml and
    	// getSourceInfo can read time_interval without a query.
    	Dom dom=new Dom();
    	_definition=dom.create("document");
    	_definition.getDocumentElement().setAttribute("name",label);
    	Element results=dom.addElement(_definition.getDocumentElement(),"results");
    	Element data=dom.addElement(results,"data");
    	dom.addElement(data,"label",label);
    	dom.addElement(data,"time_interval",timeInterval);
    	dom.addElement(data,"graph_number",(graphNumber + ""));
    	
    	// One data element per metric, with the name as an attribute and one child per map entry,
    	// matching what getMetric and getSourceInfo search for.
    	_metrics=dom.create("document");
    	results=dom.addElement(_metrics.getDocumentElement(),"results");
    	Iterator it=list.iterator();
    	while(it.hasNext()) {
    		Map map=(Map)it.next();
    		String metric=(String)map.get("_name_");
	    	data=dom.addElement(results,"data");
	    	data.setAttribute("_name_",metric);
	    	Iterator mapit=map.entrySet().iterator();
	    	while(mapit.hasNext()) {
	    		Map.Entry me=(Map.Entry)mapit.next();
	    		String n=me.getKey().toString();
	    		String v=me.getValue().toString();
	    		dom.addElement(data,n,v);
	    	}
    	}
	}
   /**
    * Writes the definition fields to cnfg_wamon and returns the table's status under the id
    * "updateperformancemonitor".
    */
   public Status update(Element data) throws Exception {
		DataInterface di=getDataInterface();
		String url=getWebMartInterface().getLibraryUrl("wacnfg");
		url=url+ "/cnfg_wamon";
		Status status=di.update(url,data);
		status.setId("updateperformancemonitor");
		String value=(new Dom()).getString(data,"name");
		// An empty name in the update, or a failed table update, leaves the metadata name unchanged.
		if (value.length()>0 && status.getCode()==0) _mi.setName(value);
		addAuditInfo("updated",status);
		// Drops cached definition, metrics and run output so the next read reflects the update.
		clear();
		return status;
   }
   /**
    * Writes one metric row to cnfg_wamoninp unless its label clashes with another metric.
    */
   public Status updateMetric(Element data) throws Exception {
	   Dom dom=new Dom();
	   String id=dom.getString(data,"id");
	   String label=dom.getString(data,"_label_");
	   Element metric;
	   metric=getMetricByLabel(label);
	   // A different metric already holding this label gives status -1 with a localized message
	   // and nothing is written; a metric that keeps its own label passes because its id matches.
	   if (metric!=null && !metric.getAttribute("id").equals(id)) return new Status(-1,MessageFormat.format(RB.getStringResource("PerformanceMonitor.DuplicateLabel.fmt",getDataInterface().getLocale()), new Object[] {label}));
	   	
		DataInterface di=getDataInterface();
		String url=getWebMartInterface().getLibraryUrl("wacnfg");
		url=url+ "/cnfg_wamoninp";
		Status status=di.update(url,data);
		status.setId("updatemetric");
		clear();
		return status;
	}

    /**
     * Builds a flat export: the children of the definition's first data element go directly under
     * the root, and each metric data element goes under <metrics>. importNode makes deep copies,
     * so the cached documents are not moved.
     */
    public Document toXml() throws Exception {
    	Dom dom=new Dom();
    	Document document=dom.create("performancemonitor");
    	Document definition=getDefinition();
    	Document metrics=getMetrics();
    	Element results,data;
    	results=dom.getElement(definition.getDocumentElement(),"results");
    	if (results!=null) {
    		if ((data=dom.getElement(results,"data"))!=null) {
    			Iterator it=dom.getChildren(data,"*").iterator();
    			while(it.hasNext()) {
    				Element element=(Element)it.next();
    	    		Node node=document.importNode(element, true);
    	    		document.getDocumentElement().appendChild(node);
    			}
    		}
    	}
    	Element metricelement=dom.addElement(document.getDocumentElement(),"metrics"); 
    	results=dom.getElement(metrics.getDocumentElement(),"results");
    	if (results!=null) {
			Iterator it=dom.getChildren(results,"data").iterator();
    		while(it.hasNext()) {
    			Element element=(Element)it.next();
    			Node node=document.importNode(element, true);
    			metricelement.appendChild(node);
    		}
    	}
    	return document;
    }
    /**
     * Recreates this monitor from an XML element, keeping the current id.
     */
    public Status fromXml(Element data) throws Exception {
    	// Both the definition row and every metric row for this id are deleted before anything is
    	// inserted.
    	cleanup();
		DataInterface di=getDataInterface();
		String webmart=data.getAttribute("webmart");
		// The web mart changes only when the attribute is non-empty, differs from the current one
		// and resolves to metadata.
		if (webmart.length()>0 && !webmart.equals(getWebMart())) {
			MetadataInterface mi=WebMartService.getWebMartMetadata(di,webmart);
			if (mi!=null) {
				if (!mi.getReposId().equals(getWebMart())) setWebMart(mi.getReposId());
			}
		}
		// The table URL is taken after any web mart switch, so the insert goes to the new web
		// mart's library.
		String url=getWebMartInterface().getLibraryUrl("wacnfg");
		url=url+ "/cnfg_wamon";
		Dom dom=new Dom();
		String id=getId();
		Element element;
		// Any id in the input is overwritten with the monitor's own id.
		element=dom.getElement(data, "id");
		if (element==null) element=dom.addElement(data,"id");
		dom.setStringValue(element,id);
		element=null;
		// The label comes from name, else label, else LABEL. A changed label renames and saves the
		// metadata, and the stored value is encoded; getDefinition decodes it on read.
		if ((element=dom.getElement(data, "name"))==null) {
			if ((element=dom.getElement(data, "label"))==null) element=dom.getElement(data, "LABEL");
		}
		if (element!=null) {
			String label=dom.getStringValue(element);
			if (!label.equals(_mi.getName())) {
				_mi.setName(label);
				_mi.update();
			}
			label=Data.encode(label,true);
			dom.setStringValue(element, label);
		}
		// Passed to setValues with the input: enable 1 and graph_number 30.
		Map values=new HashMap();
		values.put("enable","1");
		values.put("graph_number","30");
		setValues(data,values);
		Status status=di.insert(url,data);
		// Metrics are inserted only when the definition insert succeeded; a full success is
		// reported as "createperformancemonitor".
		if (status.getCode()==0) {
			Element metrics=dom.getElement(data,"metrics");
			if (metrics!=null) status=addMetrics(metrics);
		}
		if (status.getCode()==0) status=new Status("createperformancemonitor");
		String date=dom.getString(data,"date");
		if (date.length()>0) setDate(date);
		addAuditInfo("updated",status);
		return status;
    }
    /**
     * Inserts each data child as a new metric row of this monitor.
     */
    public Status addMetrics(Element data) throws Exception {
		DataInterface di=getDataInterface();
		String url=getWebMartInterface().getLibraryUrl("wacnfg");
		url=url+ "/cnfg_wamoninp";
    	Dom dom=new Dom();
    	Iterator it=dom.getChildren(data,"data").iterator();
    	String id=getId();
    	Status status=new Status();
    	while(it.hasNext()) {
    		Element element=(Element)it.next();
    		element.setAttribute("action","insert");
    		Element value;
    		if ((value=dom.getElement(element, "id"))==null) value=dom.addElement(element,"id");
    		// A fresh guid replaces any id given in the input, and monitorid ties the row to this
    		// monitor.
    		dom.setStringValue(value,Guid.guid("-"));
    		if ((value=dom.getElement(element, "monitorid"))==null) value=dom.addElement(element,"monitorid");
    		dom.setStringValue(value,id);
    		if ((value=dom.getElement(element,"_label_"))!=null) {
    			String label=dom.getStringValue(value);
    			label=Data.encode(label,true);
    			dom.setStringValue(value,label);
    		}
    		// Stops at the first failed insert and returns that status; rows inserted before it
    		// remain.
    		status=di.insert(url,element);
    		if (status.getCode()!=0) break;
    	}
    	if (status.getCode()==0) status=new Status("addmetrics");
    	clear();
		return status;
    }
    /**
     * Takes a comma-separated list of metric names and deletes the matching rows of this monitor.
     * Names are not trimmed, so "a, b" matches "a" and " b". The status is always "deletemetrics",
     * whatever the deletes did.
     */
    public Status deleteMetrics(String names) throws Exception {
		DataInterface di=getDataInterface();
		WebMartInterface wmi=getWebMartInterface();
		Status status=new Status("deletemetrics");
		Connection conn;
		conn=di.sqlconnection(wmi.getLibraryUrl("wacnfg"));
		String libref=wmi.getLibref("wacnfg");
		String[] s=names.split(",");
		String id=getId();
		for(int i=0;i<s.length;i++) {
			// quotes are doubled so values cannot end the SQL string literal
			executesql(conn,"delete from " + libref +".cnfg_wamoninp where monitorid='"+id.replace("'","''")+"' and _name_='"+s[i].replace("'","''")+"'");
		}
		conn.close();
    	clear();
		return status;
    }
   	/**
   	 * Does nothing when the library URL, the connection, the libref or the id is null.
   	 */
   	public void cleanup() throws Exception {
		WebMartInterface wmi=getWebMartInterface();
		String url=wmi.getLibraryUrl("wacnfg");
		if (url!=null) {
			Connection conn=getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
			if (conn!=null) {
				String libref=wmi.getLibref("wacnfg");
				String id=getId();
				if (libref!=null && id!=null) {
					executesql(conn,"delete from " + libref +".cnfg_wamon where id='"+id.replace("'","''")+"'");
					executesql(conn,"delete from " + libref +".cnfg_wamoninp where monitorid='"+id.replace("'","''")+"'");
				}
				conn.close();
			}
		}
   	}
	/**
	 * Returns null until getMap has filled _map. Parsing with a ParsePosition returns null instead
	 * of throwing when report_date is missing or not in ddMMMyyyy form.
	 */
	public Date getReportDate() throws Exception {
		Date date=null;
		if (_map!=null) {
			Document document=(Document)_map.get("monitor_kpi_metrics");
			if (document!=null) {
				String s=document.getDocumentElement().getAttribute("report_date");
				SimpleDateFormat df=new SimpleDateFormat("ddMMMyyyy",Locale.US);
				date=df.parse(s,new ParsePosition(0));
			}
		}
		return date;
	}
	public Document getData(String date,Locale locale) throws Exception {
		return (Document)getMap(date,locale).get("monitor_kpi_metrics");
	}
	public Document getForecastData(String metric,String date,Locale locale) throws Exception {
		return getMetricData("forecast_var",metric,date,locale);
	}
	public Document getTrendData(String metric,String date,Locale locale) throws Exception {
		return getMetricData("trend_var",metric,date,locale);
	}
	public Document getGoalData(String metric,String date,Locale locale) throws Exception {
		return getMetricData("gm_var",metric,date,locale);
	}
	/**
	 * Returns the stored process output as one document, with metadata and dates added to the
	 * root.
	 */
	public Document run(String date,Locale locale) throws Exception {
		// An empty date falls back to the monitor's date, then to today in date9 form.
		if (date==null || date.length()==0) {
			date=getDate();
			if (date==null) date=Data.getDate9String(new Date());
		}
		// A cache hit needs the same date string and locale; getMap resets _master, so calls that
		// alternate between run and getMap always refetch.
		if (_master!=null && _currentDate!=null && _currentDate.equals(date) && _currentLocale.toString().equals(locale.toString())) return _master;
		Date dt=Data.resolveDate(date,null);
		_currentDate=date;
		_currentLocale=locale;
		_map=null;
		DataInterface di=getDataInterface();
		Map parms=new HashMap();
		String url=getStoredProcessUrl(di,dt,parms,locale);
		// Same colon-separated class variable spec that getMap passes.
		String classvars="";
		classvars+="monitor_kpi_metrics=var_name";
		classvars+=":forecast_=session_dt";
		classvars+=":trend_=session_dt";
		classvars+=":goal_=session_dt";
		// In exploratory mode setParms replaces the monitorid set by getStoredProcessUrl with an
		// empty string and adds the metric parameters.
		setParms(parms);
		_master = di.ods(url,classvars,parms,false,APPLICATION_NAME);
		MetadataInterface mi=getMetadataInterface();
		WebMartInterface wmi=getWebMartInterface();
		_master.getDocumentElement().setAttribute("type","Monitor");
		_master.getDocumentElement().setAttribute("webmart",getWebMart());
		if (wmi!=null) _master.getDocumentElement().setAttribute("webmartname",wmi.getName());
		if (mi!=null) {
			_master.getDocumentElement().setAttribute("name",mi.getName());
			_master.getDocumentElement().setAttribute("id",Data.getSearchId(mi));
		}else if(_exploratoryProperties!=null) {
			String name=(String)_exploratoryProperties.get("label");
			_master.getDocumentElement().setAttribute("name",name);
		}
		_master.getDocumentElement().setAttribute("datestring",date);
		// "date" holds epoch milliseconds; "formatted-date" uses the caller's locale.
		_master.getDocumentElement().setAttribute("date",dt.getTime() + "");
		_master.getDocumentElement().setAttribute("formatted-date",Data.getDateFormat(locale).format(dt));
		Element document;
		Dom dom=new Dom();
     	// The KPI document gets the entity URL and the interval, has its actual, min and max
     	// values formatted, and has its labels decoded.
     	document=dom.search(_master.getDocumentElement(),"document", "id", "monitor_kpi_metrics", null);
     	if (document!=null) {
     		if (mi!=null) document.setAttribute("url", getMetadataInterface().getEntityURL());
     		Document definition=getDefinition();
     		Element element=dom.findElement(definition.getDocumentElement(),"time_interval");
     		if (element!=null) document.setAttribute("interval",dom.getStringValue(element));
        	Data.format(document,"actual,min,max","format",null,locale);
        	NodeList nodes=document.getElementsByTagName("e__label_");
        	for(int i=0;i<nodes.getLength();i++) {
        		element=(Element)nodes.item(i);
        		String text=dom.getStringValue(element);
        		text=Data.decode(text,true);
        		dom.setStringValue(element,text);
        	}
 
 			// The report date comes from the stored process parameters echoed into the output.
 			Element parmsdoc=dom.getElement(_master.getDocumentElement(),"Data-StoredProcess-Parms");
        	if (parmsdoc!=null) {
 				if ((element = dom.search(parmsdoc, "parm", "name", "report_date", null)) != null) {
 					try {
 						document.setAttribute("report_date", dom.getStringValue(element));
 					}catch(Exception ex) {
 						//do nothing
 					}
 				}
        	}       	
     	}
     	// Forecast, goal and trend series are found by id prefix and formatted through their fmt_
     	// fields.
     	Iterator it=dom.getChildren(_master.getDocumentElement(),"document").iterator();
     	while(it.hasNext()) {
     		document=(Element)it.next();
     		if (document.getAttribute("id").startsWith("forecast_") || document.getAttribute("id").startsWith("goal_") || document.getAttribute("id").startsWith("trend_")) Data.format(document, "fmt_", locale);
     	}
     	return _master;
	}
    /**
     * Finds the KPI "e" element whose id is the metric and reads from it the name of the series
     * dataset for the type. It then fetches that document from getMap's map and restricts it to
     * the type's columns. An unknown type or missing dataset gives null.
     */
    private Document getMetricData(String type,String metric,String date,Locale locale) throws Exception {
		DataInterface di=getDataInterface();
    	Map map=getMap(date,locale);
    	Document data=(Document)map.get("monitor_kpi_metrics");
    	Dom dom=new Dom();
    	Element element=dom.findElement(data.getDocumentElement(),"e","id",metric);
    	Document document=null;
    	if (type.equalsIgnoreCase("trend_var")) {
    		if ((document=(Document)map.get(dom.getString(element,"e_trend_dsn")))!=null) {
        		di.fields(document,"session_dt,actual,trend_line");
    		}
    	}else if (type.equalsIgnoreCase("forecast_var")) {
    		if ((document=(Document)map.get(dom.getString(element,"e_forecast_dsn")))!=null) {
        		di.fields(document,"session_dt,actual,predicted,forecast");
    		}
    	}else if (type.equalsIgnoreCase("gm_var")) {
    		if ((document=(Document)map.get(dom.getString(element,"e_gm_dsn")))!=null) {
        		di.fields(document,"session_dt,actual,predict");
    		}
    	}
    	if (document!=null) {
    		// Sets the root id to the type, so callers can tell which series they received.
    		document.getDocumentElement().setAttribute("id",type);
    	}
    	return document;
    }
	/**
	 * Loads the definition row once per cache lifetime; single quotes in the id are doubled inside
	 * the SQL literal.
	 */
	public Document getDefinition() throws Exception {
		if (_definition!=null) return _definition;
		String id=getId();
		DataInterface di=getDataInterface();
		WebMartInterface wmi=getWebMartInterface();
		String url=wmi.getLibraryUrl("wacnfg");
		String libref=wmi.getLibref("wacnfg");
		String query="select * from "+ libref +".cnfg_wamon where id='"+id.replace("'","''")+"'";
		_definition=di.sql(url,query,"id");
		_definition.getDocumentElement().setAttribute("name",getName());
		_definition.getDocumentElement().setAttribute("webmart",getWebMart());
		Dom dom=new Dom();
		Element data=dom.search(_definition.getDocumentElement(),"data",null,null,null);
		if (data!=null) {
			// Decodes the label stored encoded by fromXml, and adds the monitor's date as an extra
			// element on each load.
			dom.urlDecode(data,"label",true);
			dom.addElement(data,"date",getDate());
		}
		return _definition;
	}
	/**
	 * Synchronized lazy load of this monitor's metric rows; returns null when there is no id.
	 */
	public synchronized Document getMetrics() throws Exception {
		if (_metrics!=null) return _metrics;
		String id=getId();
		if (id==null) return null;
		DataInterface di=getDataInterface();
		WebMartInterface wmi=getWebMartInterface();
		String url=wmi.getLibraryUrl("wacnfg");
		String libref=wmi.getLibref("wacnfg");
		String query="select * from "+ libref +".cnfg_wamoninp where monitorid='"+id.replace("'","''")+"'";
		_metrics=di.sql(url,query,"id");
		Dom dom=new Dom();
		Element results=dom.getElement(_metrics.getDocumentElement(),"results");
		if (results!=null) {
			Iterator it=dom.getChildren(results,"data").iterator();
			while(it.hasNext()) {
				Element data=(Element)it.next();
				dom.urlDecode(data,"_label_",true);
				Element element;
				if ((element=dom.getElement(data,"_name_"))!=null) {
					// Names are lowercased in both the element and the attribute, so getMetric
					// lookups must use lowercase names.
					String metric=dom.getStringValue(element).toLowerCase();
					dom.setStringValue(element,metric);
					data.setAttribute("_name_",metric);
				}
			}
		}
		return _metrics;
	}
	public Element getMetric(String name) throws Exception {
		Document document=getMetrics();
		// Matches the _name_ attribute set by getMetrics or the exploratory constructor.
		Element element=(new Dom()).findElement(document.getDocumentElement(),"data","_name_",name);
		return element;
	}
	public Element getMetricById(String id) throws Exception {
		Document document=getMetrics();
		// Finds a value element named id that holds the given id and returns its parent, which is
		// the whole metric row.
		Element element=(new Dom()).search(document.getDocumentElement(),"value","name","id",id);
		if (element!=null) element=(Element)element.getParentNode();
		return element;
	}
	public Element getMetricByLabel(String label) throws Exception {
		Document document=getMetrics();
		Element element=(new Dom()).search(document.getDocumentElement(),"value","name","_label_",label);
		if (element!=null) element=(Element)element.getParentNode();
		return element;
	}
	/**
	 * Returns an empty string when the metric is absent.
	 */
	public String getMetricProperty(String name,String property) throws Exception {
		String value="";
		Element element=getMetric(name);
		if (element!=null) value=(new Dom()).getString(element,property);
		return value;
	}
	/**
	 * Reads the metric catalogue table for the monitor's interval, e.g. interval "week" gives
	 * waanly/anly_week_metrics. Returns null when the definition has no time_interval. With
	 * excludemetrics, for each metric already monitored, the first field whose column matches its
	 * name is removed.
	 */
	public Document getSourceInfo(boolean excludemetrics) throws Exception {
		Document definition=getDefinition();
		Dom dom=new Dom();
		Element element=dom.findElement(definition.getDocumentElement(),"time_interval");
		if (element==null) return null;
		String interval=dom.getStringValue(element);
		String url=getWebMartInterface().getLibraryUrl("waanly");
		url=url + "/anly_" +interval +"_metrics";
		DataInterface di=getDataInterface();
		Document document=di.table(url,null,null,null,null);
		if (excludemetrics) {
			Document metrics=getMetrics();
			Element results=dom.getElement(metrics.getDocumentElement(),"results");
			Iterator it=dom.getChildren(results,"data").iterator();
			while(it.hasNext()) {
				Element metric=(Element)it.next();
				if ((element=dom.findElement(document.getDocumentElement(),"field","column",metric.getAttribute("_name_")))!=null) element.getParentNode().removeChild(element);
			}
		}
		return document;
	}
	/**
	 * Resets every cache, including the date and locale key, so the next call reloads everything.
	 */
	public void clear() {
		_currentDate=null;
		_currentLocale=null;
		_map=null;
		_definition=null;
		_metrics=null;
		_master=null;
	}
	/**
	 * Puts monitorid and the end date in date9 form into parms, which the caller then passes on to
	 * the stored process.
	 */
	String getStoredProcessUrl(DataInterface di,Date date,Map parms,Locale locale) throws Exception {
		parms.put("monitorid",getId());
		parms.put("end_date",Data.getDate9String(date));
		return getWebMartInterface().getStoredProcessUrl("monitor",parms,null,locale);
	}
	private String getWebPerformanceMonitorTableUrl() throws Exception {
		String url=getWebMartInterface().getLibraryUrl("wacnfg");
		url=url+"/cnfg_wamon";
		return url;
	}
	/**
	 * Same request as run, but returns the output split into named documents instead of one merged
	 * document.
	 */
	public Map getMap(String date,Locale locale) throws Exception {
		if (date==null || date.length()==0) {
			date=getDate();
			if (date==null) date=Data.getDate9String(new Date());
		}
		// Shares _currentDate and _currentLocale with run, so run's cached result, made for the
		// previous key, is dropped here.
		if (_map!=null && _currentDate!=null && _currentDate.equals(date) && _currentLocale.toString().equals(locale.toString())) return _map;
		Date dt=Data.resolveDate(date,null);
		_currentDate=date;
		_currentLocale=locale;
		// Resets run's cached document, since both caches share one key.
		_master=null;
		DataInterface di=getDataInterface();
		Map parms=new HashMap();
		String url=getStoredProcessUrl(di,dt,parms,locale);
		String classvars="";
		classvars+="monitor_kpi_metrics=var_name";
		classvars+=":forecast_=session_dt";
		classvars+=":trend_=session_dt";
		classvars+=":goal_=session_dt";
		setParms(parms);
		_map = di.odsmap(url,classvars,parms,false,APPLICATION_NAME);
		   	Document document=(Document)_map.get("monitor_kpi_metrics");
	    	if (document!=null) {
	    		// The KPI document's root is tagged "performancemonitor" and gets a date formatted
	    		// with the data interface's locale, not the caller's.
	    		document.getDocumentElement().setAttribute("id","performancemonitor");
	    		MetadataInterface mi=getMetadataInterface();
	    		if (mi!=null) document.getDocumentElement().setAttribute("url", getMetadataInterface().getEntityURL());
		    	document.getDocumentElement().setAttribute("date",Data.getFormattedDate(date,di.getLocale()));
		    	Document definition=getDefinition();
		    	Dom dom=new Dom();
		    	Element element=dom.findElement(definition.getDocumentElement(),"time_interval");
		    	if (element!=null) document.getDocumentElement().setAttribute("interval",dom.getStringValue(element));
		       	Data.format(document.getDocumentElement(),"actual,min,max","format","fmt_",locale);
		       	NodeList nodes=document.getDocumentElement().getElementsByTagName("e__label_");
		    	for(int i=0;i<nodes.getLength();i++) {
		    		element=(Element)nodes.item(i);
		    		String text=dom.getStringValue(element);
		    		text=Data.decode(text,true);
		    		dom.setStringValue(element,text);
		    	}
 
				// Here the echoed parameters arrive as a separate map entry instead of an element
				// of the merged document.
				Document parmsdoc=(Document)_map.get("Data-StoredProcess-Parms");
		       	if (parmsdoc!=null) {
	 				if ((element = dom.search(parmsdoc.getDocumentElement(), "parm", "name", "report_date", null)) != null) {
	 					try {
	 						document.getDocumentElement().setAttribute("report_date", dom.getStringValue(element));
	 					}catch(Exception ex) {
	 						//do nothing
	 					}
	 				}
		       	}
	    	}

		return _map;
	}
    /**
     * Saved monitors send only num_metrics 0. Exploratory ones send label, interval, graph number
     * and one parameter per metric, named metric0, metric1 and so on, each a caret-joined string
     * in field order.
     */
    private void setParms(Map parms) {
    	if (_exploratoryProperties!=null) {
        	String label=(String)_exploratoryProperties.get("label");
        	String interval=(String)_exploratoryProperties.get("interval");
        	int graphNumber=(Integer)_exploratoryProperties.get("graph");
        	List metrics=(List)_exploratoryProperties.get("metrics-list");
    		parms.put("monitorid","");
    		parms.put("label",Data.encode(label,true));
    		parms.put("time_interval",interval);
    		parms.put("graph_number","" + graphNumber);
    		parms.put("num_metrics","" + metrics.size());
    		DateFormat df=new SimpleDateFormat("ddMMMyyyy",Locale.getDefault());
    		String[] fields=getExploratoryFields();
    		Iterator it=metrics.iterator();
    		int i=0;
    		while(it.hasNext()) {
    			Map map=(Map)it.next();
    			StringWriter sw=new StringWriter();
    			for(int j=0;j<fields.length;j++) {
    				if (j>0) sw.write("^");
    				String value=(String)map.get(fields[j]);
    				// Goal dates are held as epoch milliseconds and sent as ddMMMyyyy in the
    				// default locale; a non-numeric value makes Long.valueOf throw.
    				if (fields[j].equalsIgnoreCase("goal_start_date") || fields[j].equalsIgnoreCase("goal_comp_date")) {
    					if (value!=null && value.length()>0) {
    						long num=Long.valueOf(value);
    						Date date=new Date();
    						date.setTime(num);
    						value=df.format(date);
    					}
    				}else if (fields[j].equalsIgnoreCase("_label_")) {
    					value=Data.encode(value,true);
    				}
    				// Null or empty fields become one space, so each slot between carets is
    				// non-empty; e.g. _name_ visits with goal_value 100 starts "visits^ ^ ^
    				// ^100^".
    				if (value==null) value=" ";
    				if (value.length()==0) value=" ";
    				sw.write(value);
    			}
    			parms.put("metric" + (0+i),sw.toString());
    			++i;
    		}
    	}else {
    		parms.put("num_metrics","" + 0);
    	}
    }
	@Override
	public Document getStoredProcessInfo() {
		Document info=null;
		if (_map!=null) info=(Document)_map.get("Data-StoredProcess-Info");
		return info;
	}
    /**
     * The field order fixes the slot positions both when the constructor parses caret strings and
     * when setParms builds them.
     */
    private String[] getExploratoryFields() {
    	String[] fields={
    			"_name_",
    			"business_dir",
    			"goal_start_date",
    			"goal_comp_date",
    			"goal_value",
    			"_label_"
    	};
    	return fields;
    }
}
