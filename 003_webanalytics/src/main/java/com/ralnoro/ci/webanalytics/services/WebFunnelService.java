package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Guid;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Funnel configuration object backed by the wacnfg library tables cnfg_wafunnel (definition),
 * cnfg_wafuninp (levels) and cnfg_wafunpro (profiles), with query results cached in fields until
 * clear() is called.
 */
public class WebFunnelService extends WebAnalyticsService implements WebFunnelInterface
{
  /**
  Constructor
  @param mi A MetadataInterface describing this object.
  */
  public WebFunnelService(MetadataInterface mi)
  {
    super(mi);
  }

  
	/**
	Updates the funnel definition in the cnfg_wafunnel table.
	@param data Data to be updated.
  @return Status code describing the outcome
	*/
	public Status update(Element data) throws Exception
	{
		DataInterface di = getDataInterface();
		WebMartInterface wmi = getWebMartInterface();

    String url = wmi.getLibraryUrl("wacnfg");
		url += "/cnfg_wafunnel";
		// The status id is overwritten after the update, so callers see "updatefunnel" whatever id
		// the data layer set.
		Status status = di.update(url,data);	
    status.setId("updatefunnel");

    // Attempt to update the metadata interface name, from the label value in the payload:
    String value = new Dom().getString(data,"label");
    // An empty or absent label, or a failed table update, leaves the metadata name unchanged.
    if (value.length()>0 && status.getCode()==0) { _mi.setName(value); }

		addAuditInfo("updated", status);
		return status;
	}

  /**
  Returns an XML representation of this data element.
  @return The data element as an XML document.
  */
  public Document toXml() throws Exception
  {
    Dom dom = new Dom();
    Document document = dom.create("funnel");

    // These three calls each return their cached document when present, so toXml reflects the
    // cache rather than the tables until clear() runs.
    Document definition = getDefinition(); // cnfg_wafunnel
    Document levels = getLevels(); // cnfg_wafuninp
    Document profiles = getProfiles(); // cnfg_wafunpro

    Element results, data;

    // Description:
    if ((results=dom.getElement(definition.getDocumentElement(),"results"))  != null &&
        (data=dom.getElement(results,"data"))                               != null)
    {
      // Only the children of the first results/data row are copied, flattening the definition
      // columns directly under the funnel root.
      Iterator it = dom.getChildren(data,"*").iterator();
      while (it.hasNext())
      {
        Element element = (Element)it.next();
        Node node = document.importNode(element,true);
        document.getDocumentElement().appendChild(node);
      }
    }

    // Levels:
    Element levelelement = dom.addElement(document.getDocumentElement(),"levels");
    if ((results = dom.getElement(levels.getDocumentElement(),"results")) != null)
    {
      Iterator it = dom.getChildren(results,"data").iterator();
      while (it.hasNext())
      {
        Element element = (Element)it.next();
        Node node = document.importNode(element,true);
        levelelement.appendChild(node);
      }
    }
    
    // Profiles:
    Element profileelement = dom.addElement(document.getDocumentElement(),"profiles");
    if ((results = dom.getElement(profiles.getDocumentElement(),"results")) != null)
    {
      Iterator it = dom.getChildren(results,"data").iterator();
      while (it.hasNext())
      {
        Element element = (Element)it.next();
        Node node = document.importNode(element,true);
        profileelement.appendChild(node);
      }
    }
    
    return document;
  }

  /**
   Updates the data. Throws an exception on failure 
   @return <code>Status</code> showing the results
  */
  public Status fromXml(Element data) throws Exception
  {
    Dom dom = new Dom();

    // Validation (funnels must have at least two levels):
    Element levels = dom.getElement(data,"levels");
    // A missing levels element and fewer than two level rows raise the same message, so both fail
    // before any row is deleted.
    if (levels == null)
    {
      throw new Exception(RB.getStringResource("Funnel.TwoLevels.txt",getDataInterface().getLocale()));
    }
    List list = dom.getChildren(levels,"data");
    if (list.size() < 2)
    {
      throw new Exception(RB.getStringResource("Funnel.TwoLevels.txt",getDataInterface().getLocale()));
    }

    DataInterface di = getDataInterface();

    // Force the webmart to be updated based on the passed URI:
    String webmart = data.getAttribute("webmart");
    // Switching webmart only happens when a non-empty webmart attribute differs from the current
    // one.
    if (webmart != null && webmart.length()>0 && !webmart.equals(getWebMart()))
    {
      // Get the metadata for the webmart:
      MetadataInterface mi = WebMartService.getWebMartMetadata(di,webmart);
      if (mi != null && !mi.getReposId().equals(getWebMart()))
      {
        // Wrong webmart number; update.
        setInt("cnfg_wafunnel","isdeleted",1); // Delete the old record
        setWebMart(mi.getReposId());
      }
    }

    WebMartInterface wmi = getWebMartInterface();

    // Delete the existing funnel, level and profile rows before inserting the new ones:
    Connection conn = getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
    if (conn != null)
    {
      String libref = wmi.getLibref("wacnfg");
      String id = getId(); // cnfg_wafunnel
      // If either the libref or the id is null, nothing is deleted and the insert below adds rows
      // beside any existing ones.
      try {
      if (libref != null && id != null)
      {
        executesql(conn,"delete from "+libref+".cnfg_wafunnel where id='"+id+"'");
        executesql(conn,"delete from "+libref+".cnfg_wafuninp where funnelid='"+id+"'");
        executesql(conn,"delete from "+libref+".cnfg_wafunpro where funnelid='"+id+"'");
      }
      } finally {
        conn.close();
      }
    }

    // Perform the insert on cnfg_wafunnel:
		String url = wmi.getLibraryUrl("wacnfg");
		url += "/cnfg_wafunnel";

    // Force the ID:
    String id = getId();
    // The stored id always comes from getId(), replacing any id in the payload.
    Element element = dom.getElement(data,"id");
    if (element == null) { element = dom.addElement(data,"id"); }
    dom.setStringValue(element,id);

    // Force the label to URL encode:
    element = null;
    // Label lookup order is name, then label, then LABEL; only the first one found is synced to
    // metadata and URL-encoded.
    if ((element = dom.getElement(data,"name")) == null)
    {
      if ((element = dom.getElement(data,"label")) == null)
      {
        element = dom.getElement(data,"LABEL");
      }
    }
    if (element != null)
    {
      String label = dom.getStringValue(element);
      // The metadata name is compared with the decoded label, so it is updated only on a real
      // change, before encoding.
      if (!label.equals(_mi.getName()))
      {
        _mi.setName(label);
        _mi.update();
      }

      label = Data.encode(label,true);
      dom.setStringValue(element,label);
    }

    // Force the prospect and nonprospect labels to URL encode:
    dom.urlEncode(data,"prospects_label",true);
    dom.urlEncode(data,"nonprospects_label",true);

    // Force needed values:
    Map values = new HashMap();
    values.put("srcdata",".");
    values.put("enable","1");
    values.put("isactive","0");
    values.put("isdeleted","0");
    values.put("graph_number","30");
    values.put("date_retention","30");
    setValues(data,values);

    // Make duplicate level labels unique by appending a counter to repeated labels:
    if (levels != null)
    {
      Iterator it = dom.getChildren(levels,"data").iterator();
      Map counts = new HashMap();
      while (it.hasNext())
      {
        Element elem = (Element)it.next();
        if ((element = dom.getElement(elem,"label")) == null) { element = dom.getElement(elem,"LABEL"); }
        if (element != null)
        {
          String label = dom.getStringValue(element);
          Integer count;
          // The first occurrence keeps its label; later ones get a suffix, e.g. three "Home"
          // levels become "Home", "Home [1]", "Home [2]". The suffix is added before addLevels
          // encodes the label.
          if ((count=(Integer)counts.get(label)) != null)
          {
            count = new Integer(count.intValue()+1);
            dom.setStringValue(element,label+" ["+count.intValue()+"]");
          }
          else
          {
            count = new Integer(0);
          }
          counts.put(label,count);
        }
      }
    }

		// Levels are added only if the funnel row inserts, and profiles only if all levels insert;
		// the first non-zero status is returned.
		Status status = di.insert(url,data);
    if (status.getCode() == 0)
    {
      status = addLevels(levels);
      if (status.getCode() == 0)
      {
        // Add the profiles:
        Element profiles = dom.getElement(data,"profiles");
        if (profiles != null)
        {
          status = addProfiles(profiles);
        }
      }
    }

    if (status.getCode() == 0)
    {
      // Any success is reported as "createfunnel", replacing the per-step status.
      status = new Status("createfunnel");
    }

    // Adjust the date if given:
    String date = dom.getString(data,"date");
    // The date is set whether or not the inserts succeeded.
    if (date.length()>0) { setDate(date); }

    // Force clearing all cached data:
    clear();

    addAuditInfo("updated", status);
    return status;
  }

  /**
   * Soft delete: the row is flagged isdeleted=1 rather than removed, and only when a connection,
   * libref and id are all available.
   */
  public void cleanup() throws Exception
  {
    WebMartInterface wmi = getWebMartInterface();

    // Mark the funnel as deleted:
    Connection conn = getDataInterface().sqlconnection(wmi.getLibraryUrl("wacnfg"));
    if (conn != null)
    {
      String libref = wmi.getLibref("wacnfg");
      String id = getId(); // cnfg_wafunnel
      if (libref != null && id != null)
      {
        setInt("cnfg_wafunnel","isdeleted",1);
      }
      conn.close();
    }
  }


  /**
  Returns the definition of the funnel from the cnfg_wafunnel dataset.
  @return Data received from the <code>getId()</code> and <code>getWebMart()</code> methods.
  */
  public Document getDefinition() throws Exception
  {
    // Cached after the first call; clear() is the only way to force a reload.
    if (_definition != null) { return _definition; }

    String id = getId(); // cnfg_wafunnel
    WebMartInterface wmi = getWebMartInterface();
    DataInterface di = getDataInterface();
    String url = wmi.getLibraryUrl("wacnfg");
    String libref = wmi.getLibref("wacnfg");
    String query = "select * from "+libref+".cnfg_wafunnel where id='"+id+"'";

  	_definition = di.sql(url, query, null);
    // The name and webmart attributes are set on every fresh load, even when the query returns no
    // data row.
    _definition.getDocumentElement().setAttribute("name",getName());
    _definition.getDocumentElement().setAttribute("webmart",getWebMart());

    // Perform decoding and get the isactive value:
    Dom dom = new Dom();
    Element element;
    if ((element=dom.search(_definition.getDocumentElement(),"data",null,null,null)) != null)
    {
      // Get the "is active" value:
      int isactive = dom.getInt(element,"isactive");
      // _isactive is refreshed only when a data row exists; otherwise it keeps its earlier value.
      _isactive = (isactive==1)?(true):(false);

      // Decode values:
	    dom.urlDecode(element,"label",true);
	    dom.urlDecode(element,"prospects_label",true);
	    dom.urlDecode(element,"nonprospects_label",true);

      // Add the date:
      dom.addElement(element,"date",getDate());
    }

  	return _definition;
  }

  /**
  Returns the level data for a given level name
  @param name The level name
  @return Data element
  */
  public Element getLevel(String name) throws Exception
  {
    Document document = getLevels();
    Element element;
    // Levels are matched on the "_name_" column; null means no level with that name.
    element = new Dom().search(document.getDocumentElement(),"_name_",null,null,name);
    return element == null ? null : (Element)element.getParentNode();
  }

  public String getLevelLabel(String name) throws Exception
  {
    // An unknown level name yields an empty label rather than null.
    String label = "";
    Element element = getLevel(name);
    if (element != null)
    {
      label = new Dom().getString(element,"_label_");
    }

    return label;
  }

  /**
  Returns the levels associated with this funnel
  */
  public Document getLevels() throws Exception
  {
    if (_levels != null) { return _levels; }
    DataInterface di = getDataInterface();
    WebMartInterface wmi = getWebMartInterface();
    String url = wmi.getLibraryUrl("wacnfg");
    String libref = wmi.getLibref("wacnfg");
    String query = "select * from "+libref+".cnfg_wafuninp where funnelid='"+getId()+"'";

  	_levels = di.sql(url,query,"id");

    // Decode the levels:
    Dom dom = new Dom();
    Element results = dom.getElement(_levels.getDocumentElement(),"results");
    if (results != null)
    {
      Iterator it = dom.getChildren(results,"data").iterator();
      while (it.hasNext())
      {
        Element data = (Element)it.next();
        Element element;
        // Only lowercase "label" is decoded, although addLevels encodes "LABEL" when "label" is
        // absent.
        if ((element = dom.getElement(data,"label")) != null)
        {
          String label = dom.getStringValue(element);
          label = Data.decode(label,true);
          dom.setStringValue(element,label);
        }
      }
    }

    return _levels;
  }


  /**
  Returns the profiles associated with this funnel
  @return XML data element
  */
  public Document getProfiles() throws Exception
  {
    if (_profiles != null) { return _profiles; }

    DataInterface di = getDataInterface();
    WebMartInterface wmi = getWebMartInterface();
    String url = wmi.getLibraryUrl("wacnfg");
    String libref = wmi.getLibref("wacnfg");
    String query = "select * from "+libref+".cnfg_wafunpro where funnelid='"+getId()+"'";

  	_profiles = di.sql(url,query,"id");

    // The operator is copied from the definition onto the profiles root; it may be null when the
    // definition has no data row.
    _profiles.getDocumentElement().setAttribute("operator",getProfileOperator());
    return _profiles;
  }

  /**
  Returns the profile operator associated with this funnel (OR or AND)
  */
  public String getProfileOperator() throws Exception
  {
    Element data, results;
    Dom dom = new Dom();

    String profileop = null;
    Document definition = getDefinition();    
    
    if ((results = dom.getElement(definition.getDocumentElement(),"results")) != null &&
        (data = dom.getElement(results,"data")) != null)
    {
      profileop = dom.getString(data,"profile_operator");
    }

    return profileop;
  }

  /**
  Adds a set of funnel levels to the funnel
  */
  public Status addLevels(Element data) throws Exception
  {
		DataInterface di = getDataInterface();
		WebMartInterface wmi = getWebMartInterface();
    String url = wmi.getLibraryUrl("wacnfg");
		url += "/cnfg_wafuninp";

    // Give each child row a new guid and the id of this funnel:
    Dom dom = new Dom();
    // Each row is marked for insert and given a fresh guid, so reinserting the same levels never
    // reuses an id.
    Iterator it = dom.getChildren(data,"data").iterator();
    String id = getId();
    Element element, value;
    Status status = new Status();
    
    while (it.hasNext())
    {
      element = (Element)it.next();
      element.setAttribute("action","insert");
      if ((value = dom.getElement(element,"id")) == null) { value = dom.addElement(element,"id"); }

      // Force a new guid:
      String guid = Guid.guid("-");
      dom.setStringValue(value,guid);

      // Force a funnel id:
      if ((value = dom.getElement(element,"funnelid")) == null) { value = dom.addElement(element,"funnelid"); }
      dom.setStringValue(value,id);

      // Force the level labels to URL-encoded values:
      if ((value = dom.getElement(element,"label")) == null) { value = dom.getElement(element,"LABEL"); }
      if (value != null)
      {
        String label = dom.getStringValue(value);
        label = Data.encode(label,true);
        dom.setStringValue(value,label);
      }
      
      // Save it:
      status = di.insert(url,element);
      // Insertion stops at the first failure; rows already written stay in the table.
      if (status.getCode()!=0) { break; }
    }

    // With no level rows the loop never runs and the status is the result of new Status().
    if (status.getCode() == 0)
    {
      status = new Status("addlevels");
    }

    // Force clearing all cached data:
    clear();

    return status;
  }

  /**
  Adds a set of profiles to the funnel
  */
  public Status addProfiles(Element data) throws Exception
  {
    DataInterface di = getDataInterface();
    WebMartInterface wmi = getWebMartInterface();
    String url = wmi.getLibraryUrl("wacnfg");
    url += "/cnfg_wafunpro";

    // Give each child row a new guid and the id of this funnel:
    Dom dom = new Dom();
    Iterator it = dom.getChildren(data,"data").iterator();
    String id = getId();
    Element element, value;
    Status status = new Status();

    while (it.hasNext())
    {
      element = (Element)it.next();
      element.setAttribute("action","insert");
      if ((value = dom.getElement(element,"id")) == null) { value = dom.addElement(element,"id"); }

      // Force a new guid:
      String guid = Guid.guid("-");
      dom.setStringValue(value,guid);

      // Force a funnel id:
      if ((value = dom.getElement(element,"funnelid")) == null) { value = dom.addElement(element,"funnelid"); }
      dom.setStringValue(value,id);

      // Save it:
      status = di.insert(url,element);
      if (status.getCode()!=0) { break; }
    }

    if (status.getCode() == 0)
    {
      status = new Status("addprofiles");
    }

    // Force clearing all cached data:
    clear();

    return status;
  }

  /**
  Returns the volume data as an XML document.
  If already cached for the same dates and profiles, returns the cached value;
  otherwise runs the funnel stored process via getData().
  @param dates Optional dates; if empty, the funnel date or today is used
  @param locale Optional locale to be used to perform the retrieval.
  @return Data element as an XML document.
  */
  public Document getVolumeData(String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    // The cache hit needs matching dates and profiles. _currentDates holds the resolved date, so a
    // call with empty dates compares against that value and normally misses.
    if (_volumeData != null && _currentDates.equals(dates) && compareProfiles(profiles,profileop)) { return _volumeData; }
    getData(dates, profiles, profileop, locale);
    return _volumeData;
  }

  /**
  Returns the volume data for a given page as an XML element (the element is &lt;e&gt;).
  @param page Page name to be retrieved
  @param dates Optional dates to be passed to getVolumeData()
  @param locale Optional locale to be used to perform the retrieval.
  @return Data element as an XML element &lt;e&gt;.
  */
  public Element getVolumePage(String page, String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    Dom dom = new Dom();
    Document document = getVolumeData(dates, profiles, profileop, locale);
    Element element = dom.findElement(document.getDocumentElement(),"e","page",page);
    return element;
  }

  /**
  Returns the flow data as an XML document.
  If already cached for the same dates and profiles, returns the cached value;
  otherwise runs the funnel stored process via getData().
  @param dates Optional dates; if empty, the funnel date or today is used
  @param locale Optional locale to be used to perform the retrieval.
  @return Data element as an XML document.
  */
  public Document getFlowData(String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    // Volume and flow come from one stored-process run, so a miss here refreshes both caches.
    if (_flowData != null && _currentDates.equals(dates) && compareProfiles(profiles,profileop)) { return _flowData; }
    getData(dates, profiles, profileop, locale); // force re-run
    return _flowData;
  }

  /**
  Returns the flow data for a given page as an XML element (the element is &lt;e&gt;).
  @param page Level name (page name) to be retrieved
  @param dates Optional dates to be passed to getFlowData()
  @param locale Optional locale to be used to perform the retrieval.
  @return Data element as an XML element &lt;e&gt;.
  */
  public Element getFlowPage(String page, String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    Dom dom = new Dom();
    Document document = getFlowData(dates, profiles, profileop, locale);
    Element element = dom.findElement(document.getDocumentElement(),"e","page",page);
    return element;
  }

  /**
  Runs the funnel stored process and caches the result.
  Input parameters funnelid, dates and numlev are set based on the state of this object;
  subprofiles and subprofile_operator are set from the given profiles.
  The result is marked with name, key, dates, profiles and webmart attributes.
  @param dates Dates to use; if empty, the funnel date or today is used
  @param profiles Optional comma separated subprofiles
  @param profileop Optional subprofile operator (AND or OR)
  @param locale Optional locale to be used to perform the retrieval.
  @return Stored process output as an XML document.
  */
  public Document run(String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    // Handle dates:
    if (dates == null || dates.length() == 0)
    {
      // Date fallback: the funnel's own date first, then today formatted with Data.getDate9String.
      dates = getDate();
      if (dates == null) { dates = Data.getDate9String(new Date()); }
    }

    // _master is a separate cache from the volume/flow documents, but it shares _currentDates and
    // _currentProfiles with getData, so each drops the other's cache when it sets them.
    if (_master != null && _currentDates.equals(dates) && compareProfiles(profiles,profileop)) { return _master; }

    _currentDates = dates;
    _currentProfiles = profiles+":"+profileop;
    _volumeData = _flowData = null;

    DataInterface di = getDataInterface();

    Map parms = new HashMap();
    if (profiles != null && profiles.length()>0)
    {
      String op = "OR";
      // Any operator other than a case-insensitive "and" becomes "OR", including null.
      if (profileop != null && profileop.length()>0 && profileop.equalsIgnoreCase("and")) { op = "AND"; }
      // A comma-separated list is sent space-separated, e.g. "a,b,c" becomes "a b c".
      parms.put("subprofiles", profiles.replaceAll(",", " "));
      parms.put("subprofile_operator", op);
    }
    
    Date[] dt = Data.resolveDates(dates,null);
    String url = getStoredProcessUrl(di,dt,parms,locale);
    _master = di.ods(url,null,parms,false,APPLICATION_NAME);

    // Mark response with extra information:
    _master.getDocumentElement().setAttribute("name",getName()); // name
    if (_mi != null) { _master.getDocumentElement().setAttribute("key",_mi.getReposKey()); } // key
    _master.getDocumentElement().setAttribute("datestring",dates); // requested date in 9 string format
    _master.getDocumentElement().setAttribute("type","Funnel"); // type
    _master.getDocumentElement().setAttribute("webmart",getWebMart()); // repositoryId
    WebMartInterface wmi = getWebMartInterface();
    if (wmi!=null) { _master.getDocumentElement().setAttribute("webmartname",wmi.getName()); } // name of webmart

    // Dates:
    StringWriter sw = new StringWriter();
    for (int i=0; i<dt.length; i++)
    {
      if (i>0) { sw.write(","); }
      // Each date is written as epoch milliseconds, comma-joined, e.g. two dates give "t1,t2".
      sw.write(""+dt[i].getTime());
    }
    _master.getDocumentElement().setAttribute("dates",sw.toString()); // dates used in the funnel
    
    // Profiles:
    Document funnelProfiles = getProfiles();
    NodeList nodes = funnelProfiles.getDocumentElement().getElementsByTagName("data");
    Dom dom = new Dom();
    sw = new StringWriter();
    for (int i=0; i<nodes.getLength(); i++)
    {
      Element element = (Element)nodes.item(i);
      if (i>0) { sw.write(","); }
      sw.write(dom.getString(element,"profile_sk"));
    }
    _master.getDocumentElement().setAttribute("profiles",sw.toString()); // Profiles used in funnel
    // profileop is the funnel's stored operator, while subprofileop below is the one supplied for
    // this call.
    _master.getDocumentElement().setAttribute("profileop",funnelProfiles.getDocumentElement().getAttribute("operator")); // Operator for first parameter
    
    if (profiles != null)
    {
      _master.getDocumentElement().setAttribute("subprofiles",profiles); // Profiles used in the call
      _master.getDocumentElement().setAttribute("subprofileop",profileop); // Profile operator used in the call
    }

    Element volume, flow;
    Element root = _master.getDocumentElement();
    if ((volume = dom.search(root,"document","id","volume",null)) != null &&
        (flow = dom.search(root,"document","id","flow",null)) != null)
    {
      // This runs only when both the volume and flow documents are present in the output.
      fixData(di,volume,flow);
    }

    return _master;
  }

  /**
  Executes the funnel stored process and caches the results. Only used internally.
  */
  private void getData(String dates, String profiles, String profileop, Locale locale) throws Exception
  {
    // Handle dates:
    if (dates == null || dates.length() == 0)
    {
      dates = getDate();
      if (dates == null) { dates = Data.getDate9String(new Date()); }
    }

    _currentDates = dates;
    _currentProfiles = profiles+":"+profileop;
    _master = null;

    DataInterface di = getDataInterface();

    Map parms = new HashMap();
    if (profiles != null && profiles.length()>0)
    {
      String op = "OR";
      if (profileop != null && profileop.length()>0 && profileop.equalsIgnoreCase("and")) { op = "AND"; }
      parms.put("subprofiles", profiles.replaceAll(",", " "));
      parms.put("subprofile_operator", op);
    }
    
    Date[] dt = Data.resolveDates(dates,null);
    String url = getStoredProcessUrl(di,dt,parms,locale);

    // Clean any existing data:
    _volumeData = null;
    _flowData = null;

    // Get the new data:
    Map map = di.odsmap(url,null,parms,false,APPLICATION_NAME);
    if (map != null)
    {
      _info = (Document)map.get("Data-StoredProcess-Info");
      _volumeData = (Document)map.get("volume");
      _flowData = (Document)map.get("flow");
    }

    // Update:
    if (_volumeData != null && _flowData != null)
    {
      fixData(di,_volumeData.getDocumentElement(),_flowData.getDocumentElement());
    }
  }

  /**
  Copies the page keys of each &lt;e&gt; element into attributes and URL-decodes the page descriptions.
  */
  static void fixData(DataInterface di, Element volumeData, Element flowData) throws Exception
  {
    if (flowData != null)
    {
      Element data, element;
      Dom dom = new Dom();

      // Volume data:
      if ((data=dom.getElement(volumeData,"data")) != null)
      {
        Iterator it = dom.getChildren(data,"e").iterator();
        while (it.hasNext())
        {
          element = (Element)it.next(); // <e>
          // Missing child values are copied as whatever Dom.getString returns, so each e element
          // always gets these attributes.
          element.setAttribute("page_sk",dom.getString(element,"e_page_sk"));
          element.setAttribute("page",dom.getString(element,"e_page"));

          Element labelElement;
          if ((labelElement = dom.getElement(element,"e_page_desc")) != null)
          {
            String text = dom.getStringValue(labelElement);
            text = Data.decode(text,true); // URL decode
            dom.setStringValue(labelElement,text);
            element.setAttribute("page_desc",text);
          }
        }
      }

      // Flow data:
      if ((data=dom.getElement(flowData,"data")) != null)
      {
        Iterator it = dom.getChildren(data,"e").iterator();
        while (it.hasNext())
        {
          element = (Element)it.next(); // <e>
          element.setAttribute("page_sk",dom.getString(element,"e_page_sk"));
          element.setAttribute("page",dom.getString(element,"e_page"));
          // For flow rows the page_desc attribute is read before decoding, so it keeps the encoded
          // text, unlike volume rows.
          element.setAttribute("page_desc",dom.getString(element,"e_page_desc"));

          // Decode after it may have been encoded:
          Element labelElement;
          if ((labelElement = dom.getElement(element,"e_funnel_page_desc")) != null)
          {
            String text = dom.getStringValue(labelElement);
            text = Data.decode(text,true); // URL decode
            dom.setStringValue(labelElement,text);
          }
          
          if ((labelElement = dom.getElement(element,"e_page_desc")) != null)
          {
            String text = dom.getStringValue(labelElement);
            text = Data.decode(text,true); // URL decode
            dom.setStringValue(labelElement,text);
          }
        }
      }
    }
  }

  /**
  Force a clear operation on any cached data.
  */
  public void clear()
  {
    _currentDates = null;
    _currentProfiles = null;
    _volumeData = null;
    _flowData = null;
    _definition = null;
    _levels = null;
    _profiles = null;
    _master = null;
    // Resets _isactive too, so it is false until getDefinition reloads it.
    _isactive = false;
  }

  String getStoredProcessUrl(DataInterface di, Date[] dates, Map parms, Locale locale) throws Exception
  {
    // Set inputs:
    parms.put("funnelid",getId()); // cnfg_wafunnel
    parms.put("dates",getDate9Range(dates)); // Dates requested
    // The level count is sent as a fixed 5, whatever the number of stored levels.
    parms.put("numlev","5"); // Number of levels in the funnel

    return getWebMartInterface().getStoredProcessUrl("funnel",parms,null,locale);
  }

  @Override
  public Document getStoredProcessInfo()
  {
    return _info;
  }

  private String getWebFunnelTableUrl() throws Exception
  {
    String url = getWebMartInterface().getLibraryUrl("wacnfg");
    url += "/cnfg_wafunnel";
    return url;
  }

  private boolean compareProfiles(String profiles, String profileop)
  {
    boolean code = false;
    String match = profiles+":"+profileop;

    // Once a run has recorded profiles, matching is case-insensitive on "profiles:op". Before
    // that, only an empty profile request counts as a match.
    if (_currentProfiles != null && _currentProfiles.length() != 0)
    {
      code = _currentProfiles.equalsIgnoreCase(match);
    }
    else if (profiles == null || profiles.length()==0)
    {
      code = true;
    }

    return code;
  }

  private Document _volumeData;
  private Document _flowData;
  private Document _info;
  private Document _definition;
  private Document _levels;
  private Document _profiles;
  private Document _master;
  private boolean  _isactive;

  private String _currentDates;
  private String _currentProfiles;
}
