/*
 * Abstract base for web analytics service objects, each backed either by a metadata object (_mi)
 * or, when none is set, by locally held id, name, web mart and data interface values. Most
 * accessors check _mi first and fall back to the local fields, so a service built without metadata
 * behaves as a detached value holder. getDataInterface feeds the web mart lookup, which in turn
 * supplies the library reference and connection URL for setString and setInt to update a
 * configuration table row keyed by getId. getServiceObject maps a metadata type name to the
 * matching concrete subclass.
 */
package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class WebAnalyticsService implements WebAnalyticsInterface, Serializable 
{
    static final String APPLICATION_NAME = "SAS Web Analytics";
    /**
     * Logger context passed to getDataInterface().getLogger for the debug output of setInt and
     * executesql.
     */
    private static final String _logcontext = "com.ralnoro.ci.webanalytics";
    private static Map _localeCodes = null;

    private String _id;
    private String _name;
    protected String _webmart;
    protected MetadataInterface _mi;
    /**
     * Only consulted when _mi is null; otherwise getDataInterface builds a fresh Data around _mi.
     */
    private DataInterface _di;
    private String _instance;

    public WebAnalyticsService()
    {
    }

    public WebAnalyticsService(MetadataInterface mi) 
    {
        _mi = mi;
    }
    
    public void setName(String name) 
    {
        _name = name;
    }

    public void setMi(MetadataInterface mi) 
    {
        _mi = mi;
    }
    
    /**
     * Metadata name wins over a name given by setName; with neither set the result is the empty
     * string, not null.
     */
    public String getName() throws Exception
    {
        String name = "";
        if (_mi != null) 
        {
            name = _mi.getName();
        }
        else if (_name != null)
        {
            name = _name;
        }
        return name;
    }
    
    public MetadataInterface getMetadataInterface()
    {
        return _mi;
    }
    
    public void delete() throws Exception
    {
        _mi.delete();
    }
    
    /**
     * Caches the TransformRole field on first call; setWebMart clears the cache when metadata
     * exists so the next call rereads the stored value.
     */
    public String getWebMart() throws Exception 
    {
        if (_webmart == null) 
        {
            _webmart = (String) getDataInterface().getField(_mi, "TransformRole");
        }
        return _webmart;
    }

    public WebMartInterface getWebMartInterface() throws Exception 
    {
        return (WebMartService.getWebMartInterface(getWebMart(), getDataInterface()));
    }
    
    /**
     * With metadata the value is written to the TransformRole field and persisted by update, and
     * the cache is cleared rather than set; without metadata the value is only kept locally.
     */
    public void setWebMart(String webmart) throws Exception
    {
        if (_mi != null) 
        {
            _webmart = null;
            DataInterface di = getDataInterface();
            di.setField(_mi, "TransformRole", webmart);
            _mi.update();
        }
        else
        {
            _webmart = webmart;
        }
    }
    
    /**
     * Builds "update <libref>.<table> set <field>=? where id=?" against the "wacnfg" library,
     * binding value and getId as parameters. Table and field names are concatenated into the text,
     * so only the two values are bound. Returns without writing when there is no web mart
     * interface.
     */
    public void setString(String table, String field, String value) throws Exception
    {
        StringWriter sw = new StringWriter();
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
	        WebMartInterface wmi = getWebMartInterface();
	        if (wmi == null)
	        {
	            return;
	        }
	        
	        String libref = wmi.getLibref("wacnfg");
	        String id = getId();
	        sw.write("update " + libref + "." + table);
	        sw.write(" set " + field + "=?");
	        sw.write(" where id=?");
	        connection = getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
	        statement = connection.prepareStatement(sw.toString());
	        statement.setString(1, value);
	        statement.setString(2, id);
	        statement.executeUpdate();
	        statement.close();
        } catch (Exception e) {
        	System.out.println("SQL: " + sw.toString());
        	e.printStackTrace();
        	return;
        } finally {
            if (statement != null) {
            	statement.close();
            }
        	if (connection != null) {
        		connection.close();
        	}
        }
    }

    /**
     * Same update shape as setString but binds an int and logs the query at debug level; any
     * exception is passed to the caller after the finally block closes what is still open.
     */
    public void setInt(String table, String field, int value) throws Exception
    {
    	Connection conn = null;
    	PreparedStatement statement = null;
    	try {
	        WebMartInterface wmi = getWebMartInterface();
	        if (wmi == null)
	        {
	            return;
	        }
	        conn = getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
	        String libref = wmi.getLibref("wacnfg");
	        String id = getId();
	        String query = "update " + libref + "." + table + " set " + field + "=?";
	        query += " where id=?";
	        getDataInterface().getLogger(_logcontext).debug(query);
	        statement = conn.prepareStatement(query);
	        statement.setInt(1, value);
	        statement.setString(2, id);
	        statement.executeUpdate();
	        statement.close();
	        // Nulling the statement keeps the finally block from closing it again.
	        statement = null;
	        conn.close();
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if (statement != null) {
    			statement.close();
    		}
        	if (conn != null) {
        		conn.close();
        	}
    	}
    }
    
    String getUrlPrefix(DataInterface di) throws Exception 
    {
        String url = "SBIP://";
        url += di.getAuthServerName();
        url += "/";
        return (url);
    }
    
    public void setId(String id) 
    {
        _id = id ; 
    }
    
    /**
     * Repository id of the metadata when present, otherwise whatever setId stored, which may be
     * null.
     */
    public String getId() throws Exception
    {
        String id = null;
        if (_mi != null) 
        {
            id = _mi.getReposId();
        }
        else
        {
            id = _id;
        }
        return id;
    }

    /**
     * Returns the first "item" element of the document di.metadata(parms, 0) returns, or null when
     * the document is null or holds no items.
     */
    Element getMetadataInfo(DataInterface di, String parms) throws Exception
    {
        Element element = null;
        Document info = di.metadata(parms, 0);
        if (info != null) 
        {
            NodeList list = info.getElementsByTagName("item");
            if (list.getLength() > 0) 
            {
                element = (Element) list.item(0);
            }
        }
        return element;
    }
   
    /**
     * A new Data is created on every call when metadata exists, so setDataInterface has no effect
     * for metadata-backed services.
     */
    DataInterface getDataInterface() throws Exception 
    {
        DataInterface di = null;
        if (_mi != null) 
        {
            di = new Data(_mi);
        } 
        else 
        {
            di = _di;
        }
        return di;
    }
    
    public void setDataInterface(DataInterface di) 
    {
        _di = di;
    }
    
    /**
     * Merges name/value pairs into child elements of data: a value of "." deletes an existing
     * element, an existing element is otherwise left unchanged, and a missing one is added. For
     * {a=".", b="x"} with only a present, a is removed and b is added with "x". A null value would
     * throw at the equals check.
     */
    void setValues(Element data, Map values) 
    {
        Dom dom = new Dom();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry me = (Map.Entry) it.next();
            String name = (String) me.getKey();
            String value = (String) me.getValue();
            Element element = dom.getElement(data, name);
            if (value.equals(".")) 
            {
            	// remove this guy
                if (element != null) 
                {
                	element.getParentNode().removeChild(element);
                }
            }
            else if (element != null) 
            {
                continue;
            }
            else 
            {
                element = dom.addElement(data, name, value);
            }
        }
    }
 
    public String getSearchUrl() throws Exception 
    {
        DataInterface di = getDataInterface();
        String url = getUrlPrefix(di);
        String reposkey = _mi.getReposKey();
        String search = "";
        String[] s = reposkey.split("/");
        if (s.length == 2) 
        {
            search = "[";
            search += s[0];
            search += "]";
            search += "(";
            search += s[1];
            search += ")";
        }
        url += search;
        return url;
    }
    
    /**
     * Reads the "wa-date" metadata property; null when there is no metadata or no such property.
     */
    public String getDate() throws Exception
    {
        String value = null;
        if (_mi != null) 
        {
            DataInterface di = getDataInterface();
            PropertyInterface pi = di.getMetadataProperty(_mi, "wa-date", false);
            if (pi != null) 
            {
                value = pi.getValue();
            }
        }
        return value;
    }
    
    /**
     * Silently does nothing when the service has no metadata.
     */
    public void setDate(String value) throws Exception 
    {
        if (_mi != null) 
        {
            DataInterface di = getDataInterface();
            di.setMetadataProperty(_mi, "wa-date", value);
        }
    }

    /**
     * Default returns null; subclasses may override.
     */
    public Document getStoredProcessInfo() 
    {
        return null;
    }
    
    /**
     * Logs the statement at debug level, then runs it on the caller's connection; the caller owns
     * and closes the connection.
     */
    void executesql(Connection conn, String statement) throws Exception
    {
        DataInterface di = getDataInterface();
        di.getLogger(_logcontext).debug(statement);
        Statement stmt = conn.createStatement();
        stmt.executeUpdate(statement);
    }
    
    /**
     * Formats each date with Data.getDate9String and joins them with single spaces; an empty array
     * gives "".
     */
    String getDate9String(Date[] dates) 
    {
        StringWriter sw = new StringWriter();
        for (int i=0; i < dates.length; i++) 
        {
            if (i > 0) 
            {
                sw.write(" ");
            }
            sw.write(Data.getDate9String(dates[i]));
        }
        return sw.toString();
    }
    
    /**
     * Finds the earliest and latest dates in one pass and returns "min:max"; a single date gives
     * the same value on both sides and an empty array gives "". A null element would throw on
     * getTime.
     */
    public static String getDate9Range(Date[] dates)
    {
        Date min = null;
        Date max = null;
        StringWriter sw = new StringWriter();
        for (int i=0; i < dates.length; i++) 
        {
            Date date = dates[i];
            if (min == null || date.getTime() < min.getTime())
            {
                min = date;
            }
            if (max == null || date.getTime() > max.getTime())
            {
                max = date;
            }
        }
        if (min != null && max != null) 
        {
            sw.write(Data.getDate9String(min));
            sw.write(":");
            sw.write(Data.getDate9String(max));
        }
        return (sw.toString());
    }

    public static String getId(MetadataInterface mi) throws Exception
    {
        return mi.getReposId();
    }

    /**
     * Type names are compared in lower case, so "WebMart" and "webmart" both select
     * WebMartService. A missing type descriptor leaves the type empty, and any unmatched type ends
     * in an exception whose message is formatted from the locale's resource with that type.
     */
    public static WebAnalyticsInterface getServiceObject(MetadataInterface mi, Locale locale) throws Exception
    {
        WebAnalyticsInterface wai = null;
        TypeDescriptorInterface tdi = mi.getTypeDescriptor();
        String type = "";
        if (tdi != null) 
        {
            type = tdi.getTypeName().toLowerCase();
            if (type.equals("webmart")) 
            {
                wai = new WebMartService(mi) ;
            } 
            else if (type.equals("webperformancemonitor")) 
            {
                wai = new WebPerformanceMonitorService(mi) ;
            } 
            else if (type.equals("webperformanceinsight")) 
            {
                wai = new WebPerformanceInsightService(mi) ;
            } 
            else if (type.equals("webfunnel")) 
            {
                wai = new WebFunnelService(mi) ;
            } 
            else if (type.equals("webpath")) 
            {
                wai = new WebPathService(mi) ;
            }             
        }
        if (wai == null) 
        {
            throw new Exception(MessageFormat.format(RB.getStringResource("WebAnalytics.InvalidType.fmt", locale), type));
        }
        return wai;
    }
    
    public void setInstanceId(String id) 
    {
        _instance = id;
    }
    
    public String getInstanceId() 
    {
        return _instance;
    }
    
    /**
     * Adds a tag named by the operation with "<smart type>:<name>" to the status. Any Throwable
     * from the metadata lookup is printed and swallowed, so a failed lookup never stops the
     * calling operation.
     */
    protected void addAuditInfo(String operation, Status status) 
    {
        try 
        {
            BrowseMetadataInterface bmi = _mi.getRepository().browseFetch(_mi.getEntityKey(), null);
            status.addTag(operation, bmi.getSmartType() + ":" + _mi.getName());
        }
        catch (Throwable t) 
        {
            t.printStackTrace();
        }
    }
    
}
