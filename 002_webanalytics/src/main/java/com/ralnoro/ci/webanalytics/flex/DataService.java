/*
 * Gives a Flex client remote access to per-session data operations: metadata, folders, information
 * maps, stored processes, SQL, and application properties. Most public methods call
 * getDataInterface, which keeps one DataInterface per HTTP session under the "data-interface"
 * attribute. It builds that interface from a user context already in the session or, failing that,
 * from the servlet init parameters the constructor reads. Calls are then forwarded, and failures
 * are caught and returned in-band, either as the document built by Data.formatExceptionDocument or
 * as the exception message string. Rename, description, keyword and delete operations go through a
 * WebMartServiceFacade that is created on first use.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.user.UserContextInterface;

import flex.messaging.FlexContext;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;

public class DataService
{
  /**
   * Connection settings from the servlet init parameters; only getDataInterface reads them, to
   * build the fallback connection string and its log line.
   */
  private String _host;
  private int _port;
  private String _user;
  private String _password;
  private String _domain;
  private String _services;
  private String _config;
 
  /**
   * Spring web application context for this servlet context; it stays null if the lookup throws or
   * no root context is registered.
   */
  BeanFactory  _beanFactory = null;

  /**
   * Created lazily by getWebMartServiceFacade and owned by this DataService instance rather than
   * by any one session.
   */
  private WebMartServiceFacade _webMartServiceFacade = null;

  
  /**
   * Needs a live Flex context, since FlexContext.getServletContext supplies every init parameter
   * read here; missing parameters simply leave the matching fields null.
   */
  public DataService()
  {
    ServletContext context = FlexContext.getServletContext();
    _host = context.getInitParameter("bi-host");
    // Default port, kept when "bi-port" is absent or not an integer. A null parameter makes
    // Integer.valueOf throw, and so does text such as "abc"; the empty catch below keeps this
    // value in both cases.
    _port = 8561;
    try {
    _port = Integer.valueOf(context.getInitParameter("bi-port")).intValue();
    } catch (Exception exp) {
      
    }
    _user = context.getInitParameter("bi-user");
    _password = context.getInitParameter("bi-password");
    _domain = context.getInitParameter("bi-domain");
    _services = context.getInitParameter("bi-services");
    _config = context.getInitParameter("bi-config");
    
  //try to get the spring bean factory...
    try
    {
        // Throwables are caught so that a missing or broken Spring setup cannot stop the
        // constructor; the field then stays null.
        _beanFactory = WebApplicationContextUtils.getWebApplicationContext(context);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }	  
  }

  /**
   * Builds a "midtierInfo" document with a "locale" child and, when the timestamp parses, a
   * "build_timestamp" child holding the date in the data interface's locale. If getDataInterface
   * returns null, the NullPointerException is caught and neither child is added. If only parsing
   * fails, the locale child stays and just the warning is printed.
   */
  public Document getMidTierInfo(String timestamp)
  {
	System.out.println("getMidTierInfo("+timestamp+")");
    Dom dom = new Dom();
    Document info = dom.create("midtierInfo");
    String fmtTS = null;
    try
    {
      Locale locale = getDataInterface().getLocale();
      dom.addElement(info.getDocumentElement(), "locale", locale.toString());

      // Input must start with 14 digits: year, month, day, hour, minute, second. Parsing reads
      // from the start and does not need to consume the whole string.
      SimpleDateFormat idf = new SimpleDateFormat("yyyyMMddHHmmss");
      // 2 is DateFormat.MEDIUM and this is a date-only formatter, so the hour, minute and second
      // parsed above are dropped from the output.
      DateFormat odf = DateFormat.getDateInstance(2, locale);

      fmtTS = odf.format(idf.parse(timestamp));
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }

    if (fmtTS != null)
    {
      dom.addElement(info.getDocumentElement(), "build_timestamp", fmtTS);
    }
    else
    {
      System.out.println("WARNING: Unable to determine build timestamp from [" + timestamp + "]");
    }

    return info;
  }

  /**
   * Lightweight round trip for the client; it touches no session and no data interface.
   */
  public void ping()
  {
    System.out.println("PING()");
  }

  /**
   * Falls back to the person's plain name when the display name is null or empty. On failure it
   * returns the exception message, so callers receive an error text in place of a name.
   * setMetadataRoles stores this result as its "user" attribute.
   */
  public String getDisplayName()
  {
    String value = null;
    try
    {
      value = getDataInterface().getUserContext().getPerson().getDisplayName();
      if ((value == null) || (value.length() == 0))
        value = getDataInterface().getUserContext().getPerson().getName();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Returns the authentication server name, or the exception message if getDataInterface or the
   * lookup fails.
   */
  public String getAuthServerName()
  {
    String value = null;
    try
    {
      value = getDataInterface().getAuthServerName();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * request.getSession creates a session if none exists. The query part is added only when the
   * session holds "saspfs_sessionid". For example, context path "/app", session id "abc" and
   * locale en_US give "/app/Logoff?saspfs_sessionid=abc&_locale=en_US"; without that attribute the
   * result is just "/app/Logoff".
   */
  public String getLogoffUrl() {
    String value = null;

    HttpServletRequest request = FlexContext.getHttpRequest();
    HttpSession session = request.getSession();

    try {
      value = request.getContextPath() + "/Logoff";

      String sessionid = (String)session.getAttribute("saspfs_sessionid");
      if (sessionid != null) {
        value = value + "?saspfs_sessionid=";
        value = value + sessionid;
        value = value + "&_locale=";
        value = value + request.getLocale().toString();
      }
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  public String getUrlPrefix() throws Exception
  {
    String value = null;
    try
    {
      value = "SBIP://";
      value = value + getDataInterface().getAuthServerName();
      value = value + "/";
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * The document-returning delegates follow this shape: forward the call, and on any exception
   * return the exception document built with the current request's locale.
   */
  public Document getInformationMap(String key)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getInformationMap(key);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Logs the request parameters at debug level through the data interface's logger, then fetches
   * the data. It stamps "documentId" and "userdata" on the root element, so the client can match
   * an asynchronous reply to its request. Unlike the other document methods, a failure returns
   * null here and not an exception document.
   */
  public Document getInformationMapData(String key, String datasource, String items, String filters, Map properties, String docid, String userdata)
  {
    Document document = null;

    try
    {
      DataInterface di = getDataInterface();
      LoggerInterface li = di.getLogger(this);

      StringWriter sw = new StringWriter();
      sw.write("\nGet Information Map Data\n");
      sw.write("\tMap:" + key + "\n");
      sw.write("\tDatasource:" + datasource + "\n");
      sw.write("\tDataitems: " + items + "\n");
      sw.write("\tFilters: " + filters + "\n");

      if (properties != null) {
        sw.write("\tProperties: " + properties.toString() + "\n");
      }
      sw.write("Done Get Information Map Data");
      li.debug(sw.toString());

      document = di.getInformationMapData(key, datasource, items, filters, properties);

      if (docid != null) {
        // Runs only when a document came back. A null result with a non-null docid throws inside
        // the try, and the method then returns null.
        document.getDocumentElement().setAttribute("documentId", docid);
      }
      if (userdata != null)
        document.getDocumentElement().setAttribute("userdata", userdata);
    }
    catch (Exception exp) {
      exp.printStackTrace();
    }
    return document;
  }

  /**
   * Returns the repository key of the new folder, null when the data interface returns no folder,
   * or the exception message on failure.
   */
  public String createFolder(String key, String name)
  {
    String value = null;
    try
    {
      FolderInterface fi = getDataInterface().createFolder(key, name);
      if (fi != null)
        value = fi.getReposKey();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  public Document folder(String key, String parms, int flags)
  {
    Document document = null;
    try
    {
      // The third argument is passed as null; the caller cannot supply it through this method.
      document = getDataInterface().folder(key, parms, null, flags);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Builds a "rename" document and returns it empty when the key does not resolve. On success it
   * holds the new name and the key. Errors are turned into an exception document without printing
   * a stack trace.
   */
  public Document rename(String key, String name)
  {
    Document document = null;
    try
    {
      MetadataInterface mi = getDataInterface().fetch(key);

      Dom dom = new Dom();
      document = dom.create("rename");

      if (mi != null) {
        getWebMartServiceFacade().setName(mi, name);

        dom.addElement(document.getDocumentElement(), "name", name);
        document.getDocumentElement().setAttribute("key", key);
      }
    }
    catch (Exception exp) {
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * True only when the folder resolves and an item is found. A null type looks the item up by name
   * alone; otherwise both name and type must match. Any exception yields false, so a failed lookup
   * reads the same as an absent item.
   */
  public boolean exists(String folder, String name, String type)
  {
    boolean code = false;
    try
    {
      FolderInterface fi = getDataInterface().getFolderInterface(folder);
      MetadataInterface mi = null;
      if (fi != null)
        if (type == null)
          mi = fi.getItem(name);
        else
          mi = fi.getItemByType(name, type);
      if (mi != null)
        code = true;
      else
        code = false;
    }
    catch (Exception e)
    {
    }

    return code;
  }

  public Document getStoredProcess(String url)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getStoredProcess(url);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Forwards every argument unchanged, including the parameter map and the metadata flag.
   */
  public Document ods(String url, String classvars, Map parms, boolean sendmetainfo, String appname)
  {
    Document document = null;
    try
    {
      document = getDataInterface().ods(url, classvars, parms, sendmetainfo, appname);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document getLibrary(String key)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getLibrary(key);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document getTypes()
  {
    Document document = null;
    try
    {
      document = getDataInterface().getTypes();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document getMetadataFields(String key, String list)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getMetadataFields(key, list);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document getMetadataProperties(String key)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getMetadataProperties(key);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public String getMetadataProperty(String key, String name)
  {
    String value = null;
    try
    {
      value = getDataInterface().getMetadataProperty(key, name);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  public String getMetadataContent(String key)
  {
    String value = null;
    try
    {
      value = getDataInterface().getMetadataContent(key);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  public String getUrl(String key)
  {
    String value = null;
    try
    {
      value = getDataInterface().getUrl(key);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Converts whatever object the data interface returns with toString; a null field stays null.
   */
  public String getField(String key, String name)
  {
    String value = null;
    try
    {
      Object o = getDataInterface().getField(key, name);
      if (o != null)
        value = o.toString();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Keys that do not resolve are skipped without notice, and exceptions are only printed, so the
   * client gets no result either way.
   */
  public void setField(String key, String name, String value)
  {
    try
    {
      DataInterface di = getDataInterface();
      MetadataInterface mi = di.fetch(key);

      if (mi != null)
        di.setField(mi, name, value);
    }
    catch (Exception exp) {
      exp.printStackTrace();
    }
  }

  public Document getGroups(String key, int flags)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getGroups(key, flags);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document metadata(String parms, int flags)
  {
    Document document = null;
    try
    {
      document = getDataInterface().metadata(parms, flags);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Splits the comma list without trimming, so "a, b" yields " b", and an empty string yields one
   * empty key. Keys are deleted in order and each is tagged in the status. If one fails, earlier
   * deletions remain but the reply becomes the exception document alone.
   */
  public Document deleteMetadata(String keys)
  {
    Document document = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("delete");
      for (int i = 0; i < k.length; i++) {
        getWebMartServiceFacade().deleteMetadata(k[i], di);
        status.addTag("key", k[i]);
      }
      document = status.toXml();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Returns the new entity key, null when nothing was created, or the exception message.
   */
  public String createMetadata(String url, Map fields, Map extensions, Map attributes, boolean overwrite)
  {
    String value = null;
    try
    {
      MetadataInterface mi = getDataInterface().createMetadata(url, fields, extensions, attributes, overwrite);
      if (mi != null)
        value = mi.getEntityKey();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Copies every key to the same destination under the same name, and merges each per-key Status
   * into one combined reply.
   */
  public Document copyMetadata(String keys, String destination, String name)
  {
    Document document = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("copymetadata");
      for (int i = 0; i < k.length; i++) {
        Status copy = di.copyMetadata(k[i], destination, name);
        status.addValues(copy);
      }
      document = status.toXml();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Moves keys one at a time; a failure part way leaves earlier moves done and returns only the
   * exception document.
   */
  public Document moveMetadata(String keys, String destination)
  {
    Document document = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("movemetadata");
      for (int i = 0; i < k.length; i++) {
        di.moveMetadata(k[i], destination);
        status.addTag("key", k[i]);
      }
      document = status.toXml();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public String getApplicationConnection(String application)
  {
    String value = null;
    try
    {
      value = getDataInterface().getApplicationConnection(application);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  public String getApplicationProperty(String application, String name)
  {
    String value = null;
    try
    {
      value = getDataInterface().getApplicationProperty(application, name);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * No result reaches the client, so failures show up only in the printed stack trace.
   */
  public void setApplicationProperty(String application, String name, String value, boolean create)
  {
    try
    {
      getDataInterface().setApplicationProperty(application, name, value, create);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }

  public Document getApplicationCapabilities(String application)
  {
    Document document = null;
    try
    {
      document = getDataInterface().getApplicationCapabilities(application);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Forwards all five arguments unchanged; any failure comes back as the exception document.
   */
  public Document table(String key, String id, String fields, String filters, String tag)
  {
    Document document = null;
    try
    {
      document = getDataInterface().table(key, id, fields, filters, tag);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document schemas(String url)
  {
    Document document = null;
    try
    {
      document = getDataInterface().schemas(url);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document schema(String url)
  {
    Document document = null;
    try
    {
      document = getDataInterface().schema(url);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public Document sql(String url, String statement, String classes)
  {
    Document document = null;
    try
    {
      document = getDataInterface().sql(url, statement, classes);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  /**
   * Forwards the record number and record count unchanged; interpreting them is left to the data
   * interface.
   */
  public Document sqlrows(String url, String statement, String classes, int recordnum, int records)
  {
    Document document = null;
    try
    {
      document = getDataInterface().sqlrows(url, statement, classes, recordnum, records);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      document = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return document;
  }

  public String schemaname(String url)
  {
    String value = null;
    try
    {
      value = getDataInterface().schemaname(url);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Returns the Status as a string rather than a document, like the other setters in this group.
   */
  public String addMetadataKeywords(String keys, String keywords)
  {
    String value = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("keywords");
      for (int i = 0; i < k.length; i++) {
        di.addMetadataKeywords(k[i], keywords);
        status.addTag("key", k[i]);
      }
      value = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Records the description once as a "value" tag before any keys. Keys whose fetch returns null
   * are skipped and not tagged, so the reply lists only the items actually updated.
   */
  public String setMetadataDescription(String keys, String description)
  {
    String s = null;
    try
    {
      getDataInterface();
      MetadataInterface mi;
      String k[] = keys.split(",");
      Status status = new Status("description");
      status.addTag("value", description);
      for (int i = 0; i < k.length; i++) {
        if ((mi = getDataInterface().fetch(k[i])) != null) {
          getWebMartServiceFacade().setDescription(mi, description);
          status.addTag("key", k[i]);
        }
      }
      s = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      s = exp.getMessage();
    }
    return s;
  }

  /**
   * Hands the data interface and the raw key to the facade with no fetch here, so every key is
   * tagged, whether or not it resolved.
   */
  public String setMetadataKeywords(String keys, String keywords)
  {
    String value = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("keywords");
      status.addTag("value", keywords);
      for (int i = 0; i < k.length; i++) {
        getWebMartServiceFacade().setKeywords(di, k[i], keywords);
        status.addTag("key", k[i]);
      }
      value = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Tags the status with the caller's display name. If getDisplayName failed, that attribute holds
   * its exception message instead.
   */
  public String setMetadataRoles(String keys, String roles)
  {
    String value = null;
    try
    {
      DataInterface di = getDataInterface();

      String k[] = keys.split(",");
      Status status = new Status("roles");
      status.setAttribute("user", getDisplayName());
      for (int i = 0; i < k.length; i++) {
        di.setMetadataRoles(k[i], roles);
        status.addTag("key", k[i]);
      }
      value = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Like setMetadataDescription, it tags only keys whose fetch succeeded.
   */
  public String setMetadataProperty(String keys, String name, String value)
  {
    String s = null;
    try
    {
      DataInterface di = getDataInterface();
      MetadataInterface mi;
      String k[] = keys.split(",");
      Status status = new Status("property");
      for (int i = 0; i < k.length; i++) {
        if ((mi = getDataInterface().fetch(k[i])) != null) {
          di.setMetadataProperty(mi, name, value);
          status.addTag("key", k[i]);
        }
      }
      s = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      s = exp.getMessage();
    }
    return s;
  }

  /**
   * Applies the whole property map to each key; the constant true is passed on to the data
   * interface for every key.
   */
  public String setMetadataProperties(String keys, Map properties)
  {
    String value = null;
    try
    {
      DataInterface di = getDataInterface();
      String k[] = keys.split(",");
      Status status = new Status("properties");
      for (int i = 0; i < k.length; i++) {
        di.setMetadataProperties(k[i], properties, true);
        status.addTag("key", k[i]);
      }
      value = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Both setMetadataContent overloads name their status "property", so the client cannot tell them
   * apart by the status name.
   */
  public String setMetadataContent(String keys, Document document)
  {
    String s = null;
    try
    {
      DataInterface di = getDataInterface();
      String k[] = keys.split(",");
      Status status = new Status("property");
      for (int i = 0; i < k.length; i++) {
        di.setMetadataContent(k[i], document);
        status.addTag("key", k[i]);
      }
      s = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      s = exp.getMessage();
    }
    return s;
  }

  public String setMetadataContent(String keys, String content, String type)
  {
    String s = null;
    try
    {
      DataInterface di = getDataInterface();
      String k[] = keys.split(",");
      Status status = new Status("property");
      for (int i = 0; i < k.length; i++) {
        di.setMetadataContent(k[i], content, type);
        status.addTag("key", k[i]);
      }
      s = status.toString();
    }
    catch (Exception exp) {
      exp.printStackTrace();
      s = exp.getMessage();
    }
    return s;
  }

  /**
   * Returns the Status of the update as a string, or the exception message.
   */
  public String sqlupdate(String url, String statement)
  {
    String value = null;
    try
    {
      Status status = getDataInterface().sqlupdate(url, statement);
      value = status.toString();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      value = exp.getMessage();
    }
    return value;
  }

  /**
   * Passes the root element of the given document on; a null document throws inside the try and
   * gives the exception document. The "action" attribute lets the client tell insert, update and
   * delete replies apart.
   */
  public Document insert(String url, Document document)
  {
    Document doc = null;
    try
    {
      Status status = getDataInterface().insert(url, document.getDocumentElement());
      doc = status.toXml();
      doc.getDocumentElement().setAttribute("action", "insert");
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      doc = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return doc;
  }

  public Document update(String url, Document document)
  {
    Document doc = null;
    try
    {
      Status status = getDataInterface().update(url, document.getDocumentElement());
      doc = status.toXml();
      doc.getDocumentElement().setAttribute("action", "update");
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      doc = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return doc;
  }

  public Document _delete(String url, Document document)
  {
    Document doc = null;
    try
    {
      Status status = getDataInterface().delete(url, document.getDocumentElement());
      doc = status.toXml();
      doc.getDocumentElement().setAttribute("action", "delete");
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
      doc = Data.formatExceptionDocument(exp, 10, getLocale());
    }
    return doc;
  }

  /**
   * Reads the user context from the session attribute that getDataInterface also writes when it
   * connects with the init parameters. A missing attribute returns null.
   */
  public UserContextInterface getCommonUserContext(HttpServletRequest request)
    throws Exception
  {
    UserContextInterface uci = (UserContextInterface)request.getSession().getAttribute("sasRemote.UserContext_s");
    return uci;
  }

  /**
   * Returns the session's cached DataInterface and creates it on the first call in a session. It
   * first wraps a user context already stored in the session. Otherwise it opens a connection from
   * the init parameters, but only when "bi-user" was set. It may return null, and callers then
   * fail inside their own try blocks.
   */
  public DataInterface getDataInterface()
  {
    HttpServletRequest request = FlexContext.getHttpRequest();
    HttpSession session = request.getSession();

    DataInterface di = (DataInterface)session.getAttribute("data-interface");
    if (di == null) {
      // Locks on the session so that concurrent requests from one session create a single
      // interface; the second read inside the lock catches one built while this thread waited.
      synchronized (session)
      {
        di = (DataInterface)session.getAttribute("data-interface");
        if (di == null)
        {
          try {
            UserContextInterface uci = getCommonUserContext(request);
            if (uci != null) {
              di = new Data(uci);
              session.setAttribute("data-interface", di);
            }
          }
          catch (Exception exp) {
            exp.printStackTrace();
          }

          // Runs only when no interface came from the session context, including when that attempt
          // threw.
          if ((di == null) && (_user != null))
          {
            try {
              // Connection string form is host:port/user:password, then /domain if set; for
              // example host "h", port 8561, user "u", password "p" and domain "D" give
              // "h:8561/u:p/D".
              StringWriter sw = new StringWriter();
              sw.write(_host + ":" + _port);
              sw.write("/");
              sw.write(_user + ":" + _password);
              if (_domain != null) {
                sw.write("/");
                sw.write(_domain);
              }
              String root = session.getServletContext().getRealPath("/");
              // The config path is resolved against the web application's real root directory.
              di = Data.createdata(sw.toString(), _services, root + _config, null);

              session.setAttribute("data-interface", di);
              // Stores the new user context under both attribute names, so later calls to
              // getCommonUserContext find it.
              session.setAttribute("sasRemote.UserContext_s", di.getUserContext());
              session.setAttribute("sasUserContext_s", di.getUserContext());
            }
            catch (Exception exp) {
              exp.printStackTrace();
            }
          }

          // Logs the request header names and the connection details once, when a session's
          // interface is first created.
          if (di != null) {
            System.out.println("----------------------------");
            Enumeration e = request.getHeaderNames();
            while (e.hasMoreElements()) {
              String name = (String)e.nextElement();
              System.out.println("[" + name + "]");
            }
            System.out.println("----------------------------");

            System.out.print("Data Service Initialized (session " + session.getId());
            if (_host != null) {
              System.out.print(", " + _host + ":" + _port + "/" + _user + "/" + _domain + "/" + _config);
            }
            System.out.println();
          }
        }
      }
    }

    // Runs on every call, including when the interface was cached, so a session follows the locale
    // of each incoming request.
    if (di != null) {
      // A request without an Accept-Language header reports the server's default locale.
      Locale locale = request.getLocale();
      if (!di.getLocale().equals(locale)) {
        System.out.println("Setting data interface locale to: " + locale + ", was: " + di.getLocale());

        di.setLocale(locale);
      }
    }

    return di;
  }

  public void refresh() {
    try {
      getDataInterface().refresh();
    }
    catch (Exception exp) {
      exp.printStackTrace();
    }
  }

  public Date resolveDate(String s, Date origin) {
    return Data.resolveDate(s, origin);
  }

  public Date[] resolveDates(String s, Date origin)
  {
    return Data.resolveDates(s, origin);
  }

  /**
   * Calendar.add with field 5 (DAY_OF_MONTH), 2 (MONTH) or 1 (YEAR); a negative value steps
   * backward. Month steps clamp to the end of a shorter month, so one month after the 31st lands
   * on the next month's last day. Any other unit returns the same instant unchanged, and a null
   * unit throws to the caller.
   */
  public Date calendarMath(Date date, int value, String unit)
  {
    Calendar calendar = Calendar.getInstance(Locale.US);
    calendar.setTime(date);
    if (unit.equalsIgnoreCase("day")) {
      calendar.add(5, value);
    }
    else if (unit.equalsIgnoreCase("month")) {
      calendar.add(2, value);
    }
    else if (unit.equalsIgnoreCase("year")) {
      calendar.add(1, value);
    }
    return calendar.getTime();
  }

  public static String getFullContext()
  {
    HttpServletRequest request = FlexContext.getHttpRequest();
    // Joins scheme, "://", server name, ":", port and context path, and always includes the port,
    // even the scheme's default.
    String context = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();

    return context;
  }

  /**
   * @return the request's locale, which getDataInterface gives the data interface; there may be none
   */
  Locale getLocale()
  {
    // Reads the request rather than the data interface, so exception documents still get a locale
    // when getDataInterface itself failed.
    return FlexContext.getHttpRequest().getLocale();
  }

  String getSessionId()
  {
    HttpServletRequest request = FlexContext.getHttpRequest();
    // getSession creates a session if the request has none, so this returns a new id in that case.
    HttpSession session = request.getSession();
    return session.getId();
  }

  /**
   * Created on first use and then reused by this instance for every session it serves.
   */
  protected WebMartServiceFacade getWebMartServiceFacade() {
    if (_webMartServiceFacade == null) {
      _webMartServiceFacade = new WebMartServiceFacade();
    }
    return _webMartServiceFacade;
  }
}
