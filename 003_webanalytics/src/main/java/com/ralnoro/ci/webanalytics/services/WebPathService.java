package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataTable;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Guid;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPathInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebPathService extends WebAnalyticsService implements WebPathInterface
{
	private String _currentDates;
	private String _currentProfiles;
	private String _currentLocale;
	private Document _data;
	private Document _info;
	private Document _definition;
	private Document _profiles;
	private Document _pages;
    	
	public WebPathService(MetadataInterface mi)
	{
		super(mi);
	}
		 
    
   /**
    *  update - this method updates a path
    *
    *  Path properties may be updated using this function.  If the data
    *  contains a non-empty <i>label</i> the path is renamed as well.
    * <p>
    * @param data xml specifying the path modifications
    * @return the status of the update
	*/
	public Status update (Element data) throws Exception
	{			
		// get the data access object
		DataInterface di = getDataInterface();		
		
		// get the path table url
		String url = getWebMartInterface().getLibraryUrl("wacnfg");
		url += "/cnfg_wapath";

		// write the data to the sas table
		Status status = di.update(url, data);
		status.setId("updatepath");

		// get the path name from the input and set it
		String value = new Dom().getString(data, "label");
		// An empty label, or a failed table update, leaves the metadata name unchanged.
		if(value.length() > 0 && status.getCode() == 0) _mi.setName(value);
						
		// write the audit info
		addAuditInfo("updated", status);

		return(status);
   }
   
   
   /**
    * toXml - this method returns a complete xml document describing a path and its children
    *
    * The children of the definition's <i>results/data</i> element are copied to the
    * top level of a <i>path</i> document.  The page inputs are copied below a
    * <i>pages</i> element and the profiles below a <i>profiles</i> element.
    * 
    * <pre>
    *	var xmlobj = path.toXml();
    * </pre>
    * @return  An xml document that describes the path and its definition
	*/
	// convert the entire path definition to an xml document
	public Document toXml() throws Exception
	{	
		Dom dom = new Dom();

		// create a new document
		Document document = dom.create("path");
		
		Document definition = getDefinition();
		Document pages      = getPages();
		Document profiles   = getProfiles();
		
		Element results,data;
		
		// Only the first data row of the definition is flattened into the path root. The pages and
		// profiles elements are always added, even when empty, so fromXml can read the document
		// back.
		if((results = dom.getElement(definition.getDocumentElement(), "results")) != null)
		if((data = dom.getElement(results, "data")) != null)
		{
			Iterator it = dom.getChildren(data, "*").iterator();
			while(it.hasNext())
			{
				Element element = (Element)it.next();
				Node node = document.importNode(element, true);
				document.getDocumentElement().appendChild(node);
			}
		}

		Element pageelement = dom.addElement(document.getDocumentElement(), "pages");
		if((results = dom.getElement(pages.getDocumentElement(), "results")) != null)
		{
			Iterator it = dom.getChildren(results, "data").iterator();
			while(it.hasNext())
			{
				Element element = (Element)it.next();
				Node node = document.importNode(element, true);
				pageelement.appendChild(node);
			}
		}
		
		Element profileelement = dom.addElement(document.getDocumentElement(), "profiles");
		if((results = dom.getElement(profiles.getDocumentElement(), "results")) != null)
		{
			Iterator it = dom.getChildren(results, "data").iterator();
			while(it.hasNext())
			{
				Element element = (Element)it.next();
				Node node = document.importNode(element, true);
				profileelement.appendChild(node);
			}
		}
		
		return(document);
	}

    /**
    * fromXml - this method creates a new path from an xml document
    *
    * All existing rows of this path are removed first.  The definition is
    * then inserted with default values for the settings that are missing,
    * followed by the page inputs found below the <i>pages</i> element and
    * the profiles found below the <i>profiles</i> element.  Each of these
    * contains <i>data</i> elements holding the values to insert.
    * 
    * <xmp>
    *	<path webmart="...">
    *		<label>web path</label>
    *		<topn>10</topn>
    *		...
    *		<pages>
    *			<data>
    *				<url>web path</url>
    *				<url_search_type>starts</url_search_type>
    *			</data>
    *		</pages>
    *		<profiles>
    *			<data>...</data>
    *		</profiles>
    *	</path>
    * </xmp>   
    * 
    * 	<pre>
    *	path.fromXml(xml); 
 	*	</pre>
	*  
    * @param data is path definition xml documents
    * @return the status of the insertion 
    */
	public Status fromXml(Element data) throws Exception
	{
		// remove the existing path rows
		cleanup();
		
		// get the data interface
		DataInterface di = getDataInterface();
	
		// if a webmart is defined then resolve what that implies
		String webmart = data.getAttribute("webmart");
		// The webmart is only switched when the attribute names a different one, and only when it
		// resolves to metadata whose repository id differs from the current one.
		if(webmart.length() > 0 && !webmart.equals(getWebMart()))
		{
			// resolve the webmart uuid to its location metadata
			MetadataInterface mi = WebMartService.getWebMartMetadata(di, webmart);

			// was the webmart location resolved?
			if(mi != null && !mi.getReposId().equals(getWebMart())) setWebMart(mi.getReposId());
		}
		
		// use the info associated with this service interface
		String url = getWebMartInterface().getLibraryUrl("wacnfg");
		url += "/cnfg_wapath";
		
		Dom dom = new Dom();
		Element element;
		
		// get the path id
		String id = getId();
		
		// overwrite/set the id to that of the path
		if(((element = dom.getElement(data, "id")) == null))
		{
			element = dom.addElement(data, "id");
		}
		dom.setStringValue(element, id);
			
		// update the label
		element = null;
		// The label may arrive as name, label or LABEL, tried in that order. Whichever is found
		// first is renamed in metadata and then stored encoded.
		if(
			((element = dom.getElement(data, "name")) == null) &&
			((element = dom.getElement(data, "label")) == null)
		) element = dom.getElement(data, "LABEL");
		
		// replace with the new value
		if(element != null)
		{
			String label = dom.getStringValue(element);

			// set if changed
			if(!label.equals(_mi.getName()))
			{
				_mi.setName(label);
				// Metadata is written back only when the name really changes, which avoids a
				// repository update on every import.
				_mi.update();
			}
			// The stored label is encoded; getDefinition url-decodes it again on read, so the two
			// must stay paired.
			label = Data.encode(label, true);
			dom.setStringValue(element, label);
		}
		
		// set some default values
		Map values = new HashMap();
		values.put("isactive",             "0");
		values.put("topn",                 "10");
		values.put("min_sequence_length",  "3");
		values.put("max_sequence_length",  "50");
		values.put("min_page_num_n_session", "2");
		values.put("max_page_num_n_session", "150");
		
		// Defaults fill in only the settings missing from the input. For example, input with only
		// topn=20 keeps 20, while min_sequence_length becomes 3 and max_sequence_length 50.
		setValues(data, values);
		
		// set the definition
		Status status = di.insert(url, data);
		
		// add the page inputs into the region
		if(status.getCode() == 0)
		{
			Element pages = dom.getElement(data, "pages");
			if(pages != null)
			{
				status = addPages(pages);
			}

			// add the profiles inputs into the region
			if(status.getCode() == 0)
			{
				Element profiles = dom.getElement(data, "profiles");
				if(profiles != null)
				{
					status = addProfiles(profiles);
				}
			}
		}
		
		// report newly created 
		if(status.getCode() == 0)
		{
			// Any success is reported as createpath, hiding the addpages and addprofiles codes. A
			// failure keeps the status of the step that failed.
			status = new Status("createpath");
		}
		
		// set the state of this instance
		String date = dom.getString(data, "date");
		if(date.length() > 0) setDate(date);

		// clear the caches
		clear();
		
		// write the audit information for a change
		addAuditInfo("updated", status);
		
		return(status);
	}
	

	/**
     *   cleanup - removes the path definition together with
     * 		its page inputs and profiles.
     *  
     *   To clean out a path definition
     *   <xmp>
     *   	path.cleanup();
     *   </xmp>
	 */
	public void cleanup() throws Exception
	{
		// get the connection
		Connection conn = getDataInterface().sqlconnection(getWebMartInterface().getLibraryUrl("wacnfg"));
		// With no SQL connection, nothing is deleted and no error is raised; fromXml then inserts
		// on top of any existing rows.
		if(conn != null)
		{
			// get the library reference and table reference id
			String libref = getWebMartInterface().getLibref("wacnfg");
			String id     = getId();

			//	delete
			if(libref != null && id != null)
			{
				// The path row and its page and profile rows are all keyed by the same path id.
				// Deleting all three keeps no orphan inputs behind for a fromXml that reuses the
				// id.
				executesql(conn, "delete from " + libref + ".cnfg_wapath where id='" + id + "'");
				executesql(conn, "delete from " + libref + ".cnfg_wapathinp where pathid='" + id + "'");
				executesql(conn, "delete from " + libref + ".cnfg_wapathpro where pathid='" + id + "'");
			}

			// disconnect
			conn.close();
		}
	}
  
  	/**
     *  getDefinition - get xml that defines the path
     *  
     *  The definition deals with the path itself but 
     *  not with its page inputs or profiles.
     *  
     *  <pre>
     *  	var xmlobj = path.getDefinition();
     *  </pre>
	 * @return  an xml doc representing the definition of the path
    */
	public Document getDefinition() throws Exception
	{
		 // The definition is cached until clear() is called. Both getProfiles and getType read it
		 // through this method.
		 if(_definition != null) return(_definition);

		// get the path id
		String id = getId();

		// get the stored process data interface
		DataInterface di = getDataInterface();
		
		// get the url, libref and libname
		WebMartInterface wmi = getWebMartInterface();
		String url    = wmi.getLibraryUrl("wacnfg");
		String libref = wmi.getLibref("wacnfg");

		// build the query
		String query = "select * from " + libref + ".cnfg_wapath where id='" + id + "'";

		// execute the query
		_definition = di.sql(url, query, null);
		_definition.getDocumentElement().setAttribute("name",    _mi.getName());
		_definition.getDocumentElement().setAttribute("webmart", getWebMart());

		// decode the label and add the date
		Dom dom = new Dom();
		// Only the first data row gets the decoded label and the date; the definition query
		// selects by id, so at most one row is expected.
		Element element = dom.search(_definition.getDocumentElement(), "data", null, null, null);
		if(element != null)
		{
			dom.urlDecode(element, "label", true);
			dom.addElement(element, "date", getDate());
		}
		
		// return the result
		return(_definition);
	}
	
	/**
     *   getPage - get the xml that defines the page
     *  
     *   Get the data associated with the page by a unique _name_ within the path
	 *  @param name is the name of the page
     *   <pre>
     *   	var xmlobj = path.getPage('Home');
    *   </pre>
	 *  @return the xml element of the given name 
	*/
	public Element getPage(String name) throws Exception
	{
		// get the page inputs
		Document document = getPages();
		Dom dom = new Dom();
		
		// search for the element with a '_name_' attribute value 'name'
		Element element = dom.findElement(document.getDocumentElement(), "data", "_name_", name);
		return(element);
	} 

	/**
     *   addProfiles - adds profiles to the path
     *  
     *   Each <i>data</i> child is inserted with a new id and the id of this path.
     *   
     *   @param data is a profile definition
	 *  @return the status of the action
	*/
	public Status addProfiles(Element data) throws Exception
	{
			// get the data interface
			DataInterface di = getDataInterface();
			
			// get the url of the profile table
			String url = getWebMartInterface().getLibraryUrl("wacnfg");
			url += "/cnfg_wapathpro";

			// extract each profile element
			Dom dom = new Dom();
			Iterator it = dom.getChildren(data, "data").iterator();
			String id = getId();
			
			Status status = new Status();
			
			// add each profile
			while(it.hasNext())
			{
				Element element = (Element)it.next();

				element.setAttribute("action", "insert");
				
				Element value;
				
				if((value = dom.getElement(element, "id")) == null)
				{
					value = dom.addElement(element, "id");
				}
				// Every inserted profile gets a fresh id, even if the input already carried one,
				// so re-importing an exported path does not collide with existing rows.
				dom.setStringValue(value, Guid.guid("-"));
				
				if((value = dom.getElement(element, "pathid")) == null)
				{
					value = dom.addElement(element, "pathid");
				}
				dom.setStringValue(value, id);

				// insert the element as data into the table
				status = di.insert(url, element);
				// Stops at the first failed insert; earlier profiles stay inserted. An input with
				// no data children returns addprofiles with nothing written.
				if(status.getCode() != 0) break; 			
			}
			
			// done
			if(status.getCode() == 0) status = new Status("addprofiles");
			
			return(status);
	}

	/**
     *   getPageProperty - gets the property of a given page name
     * 
     * This method provides a simpler interface to getting
     * a property for a given page name.  The page name is
     * the unique attribute _name_.
     * <pre>
     * 	var name = path.getPageProperty('Home', 'url');
     * </pre>
     * 
     * @param   name is the name of the page
     * @param   property is one of the page properties (e.g. url)
     * @return  the value of the property, or an empty string if the page is not found.
    */
	public String getPageProperty(String name, String property) throws Exception
	{
		String label = "";
		Element element = getPage(name);
		
		if(element != null)
		{
			Dom dom = new Dom();
			label = dom.getString(element, property);
		}
		return(label);
	}
	
	/**
     *   getPages - get xml that defines the page inputs of the path
     *  
     *   The rows are keyed by the _name_ attribute.
   		*  <pre>
		 *     var xmlobj = path.getPages();
		 *   </pre>
		 *   @return the page xml document
	*/
	public Document getPages() throws Exception
	{
		// The cached pages are reused until clear(); pages added through addPages are not seen
		// until then.
		if(_pages != null) return(_pages);

		// get the data interface
		DataInterface di = getDataInterface();
		
		// get the url, libref and libname
		WebMartInterface wmi = getWebMartInterface();
		String url    = wmi.getLibraryUrl("wacnfg");
		String libref = wmi.getLibref("wacnfg");
		// Pages are keyed by _name_, which is what getPage searches on.
		String query  = "select * from " + libref + ".cnfg_wapathinp where pathid='" + getId(_mi) + "'";
		
		_pages = di.sql(url, query, "_name_");
		
		return(_pages);
	}

	/**
     *   getProfiles - get the profiles xml used in the path
     *  
     *   The root element carries the profile operator in its <i>operator</i> attribute.
     *   
     *   <pre>
		 *     var xmlobj = path.getProfiles();
   		 *   </pre>
     *   @return the xml profile document
	*/
	public Document getProfiles() throws Exception
	{
		if(_profiles != null) return(_profiles);
		
		// get the data interface
		DataInterface di = getDataInterface();
		
		// get the url, libref and libname
		WebMartInterface wmi = getWebMartInterface();
		String url    = wmi.getLibraryUrl("wacnfg");
		String libref = wmi.getLibref("wacnfg");
		String query  = "select * from " + libref + ".cnfg_wapathpro where pathid='" + getId(_mi) + "'";
		
		_profiles = di.sql(url, query, "id");
		// Calls getDefinition, which may load and cache the definition too.
		_profiles.getDocumentElement().setAttribute("operator", getProfileOperator());

		return(_profiles);
	}

	/**
     *   getProfileOperator - get the operator used to combine the profiles
     * 
     *  <p>
     *   @return the profile_operator of the definition, or null if there is no definition data
	*/
	public String getProfileOperator() throws Exception
	{		
		Dom dom = new Dom();
		
		String profileop = null;

		// attempt to get the definition
		Document definition = getDefinition();
		
		// get the definition data
		Element results, data;
		if((results = dom.getElement(definition.getDocumentElement(), "results")) != null)
		if((data = dom.getElement(results, "data")) != null)
		{
			// get the profile operator
			profileop = dom.getString(data, "profile_operator");
		}
		
		return(profileop);
	}
	
	/**
     *   addPages - adds a series of pages as inputs to the path
     * 
    * Each <i>data</i> child is inserted with a new id and the id of this path.
    *
    * <p>
    * @param data is an xml object representing the pages to be added (see example)
    * @return the status
    * <xmp>
    *	 var xmldoc = <pages>
    * 					<data>
    * 						<url>web path</url>
    * 						<url_search_type>starts</url_search_type>
    * 					</data>
    * 					<data>
    * 						<url>web path</url>
    * 						<url_search_type>starts</url_search_type>
    * 					</data>
    * 			</pages>
    * </xmp>
    * <pre>
    * 	var status = path.addPages(xmldoc);
    * </pre>
	*/
	public Status addPages(Element data) throws Exception
	{
			// get the data interface
			DataInterface di = getDataInterface();
			
			// get the url of the page input table
			String url = getWebMartInterface().getLibraryUrl("wacnfg");
			url += "/cnfg_wapathinp";

			// extract each page element
			Dom dom = new Dom();
			Iterator it = dom.getChildren(data, "data").iterator();
			String id = getId();
			
			Status status = new Status();
			
			// add each page input
			while(it.hasNext())
			{
				Element element = (Element)it.next();

				element.setAttribute("action", "insert");
				
				Element value;
				
				if((value = dom.getElement(element, "id")) == null)
				{
					value = dom.addElement(element, "id");
				}
				// Each page input gets a fresh id as well, for the same reason as profiles.
				dom.setStringValue(value, Guid.guid("-"));
				
				if((value = dom.getElement(element, "pathid")) == null)
				{
					value = dom.addElement(element, "pathid");
				}
				dom.setStringValue(value, id);

				// insert the element as data into the table
				status = di.insert(url, element);
				// Stops at the first failed insert, leaving earlier pages in place.
				if(status.getCode() != 0) break; 			
			}
			
			// done
			if(status.getCode() == 0) status = new Status("addpages");
			
			return(status);
	}

	/**
	 *  getHierarchicalData - get a hierarchical representation of the paths from xml
	 *  @param dates is a comma seperated list of 9 character sas dates. 
	 *  @param profiles is a comma seperated list of profile ids
	 *  @param profileop is the profile operator - can be 'AND' or 'OR'
	 *  @param locale is the locale
	 *	@return the hierarchical representation of the path data in an xml document
	 *  The tree is built by the DataTable object; the name, dates and datestring
	 *  attributes of the data are copied to the result.
	*/
	public Document getHierarchicalData(String dates, String profiles, String profileop, Locale locale) throws Exception
	{
		// get the stored process data
		Document data = getData(dates, profiles, profileop, locale);
		
		// Get the tree representation of the data
		DataTable dt = new DataTable(data, false, locale);
		Document document = dt.getXml();
		
		//copy the atributes for the dates over
		if(data != null){
			document.getDocumentElement().setAttribute("name",data.getDocumentElement().getAttribute("name"));
			document.getDocumentElement().setAttribute("dates",data.getDocumentElement().getAttribute("dates"));
			document.getDocumentElement().setAttribute("datestring",data.getDocumentElement().getAttribute("datestring"));
		}
		
		return(document);
	}

	/**
	 * getAssociationData - get association xml data of paths
	 *  @param dates - is a comma seperated list of 9 character sas dates. 
	 *  @param profiles - is a comma seperated list of profile ids
	 *  @param profileop - is the profile operator - can be 'AND' or 'OR'
	 *  @param locale - is the locale
	 *	@return the path data as returned by getData
	*/
	public Document getAssociationData(String dates, String profiles, String profileop, Locale locale) throws Exception
	{	
		// get the stored process data
		Document document = getData(dates, profiles, profileop, locale);
		return(document);
	}
	
	/**
	 *  getFlexData - get flex data
	 *  @param dates - is a comma seperated list of 9 character sas dates. 
	 *  @param profiles - is a comma seperated list of profile ids
	 *  @param profileop - is the profile operator - can be 'AND' or 'OR'
	 *  @param locale - is the locale
	 *	@return the flex representation of the data in an xml document
	 *  The name, dates and datestring attributes of the data are copied to the result.
	*/
	public Document getFlexData(String dates, String profiles, String profileop, Locale locale) throws Exception
	{
		// get the stored process data
		Document data = getData(dates, profiles, profileop, locale);
		
		// Get the flex representation of the data
		DataTable dt = new DataTable(data, false, locale);
		Document document = dt.getFlex();
		
		//copy the atributes for the dates over
		if(data != null){
			document.getDocumentElement().setAttribute("name",data.getDocumentElement().getAttribute("name"));
			document.getDocumentElement().setAttribute("dates",data.getDocumentElement().getAttribute("dates"));
			document.getDocumentElement().setAttribute("datestring",data.getDocumentElement().getAttribute("datestring"));
		}
		
		return(document);
	}
	
	/**
	 *  getData - get the raw xml data of paths
	 *  @param dates - is a comma seperated list of 9 character sas dates. 
	 *  @param profiles - is a comma seperated list of profile ids
	 *  @param profileop - is the profile operator - can be 'AND' or 'OR'
	 *  @param locale - is the locale
	 *	@return the path data from the stored process, or null if none was returned
	 *  <p>
	 *  The result is cached until the dates, profiles or locale change.
	*/
	public Document getData(String dates, String profiles, String profileop, Locale locale) throws Exception
	{	
		// use the last start and end dates
		if(((dates == null) || (dates.length() == 0)))
		{
			// set to the last start and end date
			if((dates = getDate()) == null)
			{
				// fall back to the current date
				dates = Data.getDate9String(new Date());
			}
		}
		
		// has the data changed
		if((_data != null) && (_currentDates.equals(dates)) && compareProfiles(profiles, profileop) && _currentLocale.equals(locale.toString()))
		{
			// Cache hit only when dates, profiles plus operator, and locale all match the last
			// run. _data is non-null only after a run, so the current-state fields are set and
			// their equals calls cannot see null.
			return(_data);
		}
		
		// reset
		_data        = null;
		_info        = null;
		_currentDates = dates;
		// Stored as "profiles:profileop", so a null operator becomes the text "null";
		// compareProfiles builds its match string the same way, so both sides agree.
		_currentProfiles = profiles + ":" + profileop;
		_currentLocale = locale.toString();
		
		// get the data interface
		DataInterface di = getDataInterface();
				
		// define the parms and substitute the stored process
		Map parms = new HashMap();
		parms.put("type", getType());
		
		// add the profiles if provided
		if((profiles != null) && (profiles.length() > 0))
		{
			// set the default
			String op = "OR";
			
			// reset if and operator defined
			if(((profileop != null) && (profileop.length() > 0)) && profileop.equalsIgnoreCase("and"))
			{
				op = "AND";
			}

			parms.put("subprofiles", profiles.replaceAll(",", " "));
			parms.put("subprofile_operator", op);
		}
		
		// resolve all the requested dates
		Date[] dt = Data.resolveDates(dates, null);
	
		// construct the url
		String url = getStoredProcessUrl(di, dt, parms, locale);

		// execute the stored process
		Map  map = di.odsmap(url, null, parms, false, APPLICATION_NAME);

		// extract the data
		if(map != null)
		{
			_info = (Document)map.get("Data-StoredProcess-Info");
			if((_data = (Document)map.get("pathing_z_final")) != null)
			{
				// set the state of the xml document
				_data.getDocumentElement().setAttribute("name", getName());
				if(_mi != null) _data.getDocumentElement().setAttribute("key", _mi.getReposKey());
				_data.getDocumentElement().setAttribute("datestring", dates);
				
				// add the dates in seperated by commas
				StringWriter sw = new StringWriter();
				// Dates are written as epoch milliseconds joined by commas, for example
				// "1000,2000". The datestring attribute keeps the dates text as requested.
				for(int i=0; i<dt.length; i++)
				{
					if(i > 0) sw.write(",");
					sw.write("" + dt[i].getTime());
				}
				_data.getDocumentElement().setAttribute("dates", sw.toString());
				
				// format the data for this locale
				Data.format(_data.getDocumentElement(), "pc_root,confidence,pc_visit", "fmt_", locale);
				
			}
		}
		
		return(_data);
	}

	/**
	 * @return the info from the last stored process run, or null if there is none
	 */
	@Override
	public Document getStoredProcessInfo()
	{
		return(_info);
	}
	
   /**
    * clear - clears the local cache of stored routines
    *
    *  <pre>
    *  	path.clear();
    *  </pre>
    *   
	*/
	// clear the local cache
	public void clear()
	{
		_definition  = null;
		// Clearing the current-state fields as well as _data forces the next getData to query
		// again. _info is left as it was, so getStoredProcessInfo still reports the last run.
		_currentDates = null;
		_currentProfiles = null;
		_currentLocale = null;
		_data        = null;
		_definition  = null;
		_pages       = null;
		_profiles    = null;
	}
	
	/**
	 * getStoredProcessUrl
	 * @param di - the data interface
	 * @param dates - the resolved dates
	 * @param parms - parms like profiles and the profile operator
	 * @param locale - the locale
	 * @return the stored process url command
	 */
	// get the stored process from the definition
	String getStoredProcessUrl(DataInterface di, Date dates[], Map parms, Locale locale) throws Exception
	{
		// getStoredProcessUrl adds pathid and the date9 range to the caller's map, so parms passed
		// into odsmap carries them too.
		parms.put("pathid", getId());
		parms.put("dates",  getDate9Range(dates));
		
		return(getWebMartInterface().getStoredProcessUrl("path", parms, null, locale));
	}

	// url of the path storage table
	private String getWebPathTableUrl() throws Exception
	{
		// get the path data
		String url = getWebMartInterface().getLibraryUrl("wacnfg");
		url += "/cnfg_wapath";
		return(url);
	}

	// have the profiles changed
	private boolean compareProfiles(String profiles, String profileop)
	{
		// get the current profiles
		boolean code = false;
		
		// create the new profile string to exam current profiles
		String match = profiles + ":" + profileop;
		
		// compare old profiles
		if((_currentProfiles != null) && (_currentProfiles.length() != 0)) code = _currentProfiles.equalsIgnoreCase(match);
		
		// the rule is that if no new profiles are specified then keep the old
		else
		if((profiles == null) || (profiles.length() == 0)) code = true;
		
		return(code);
	}
	
	/**
	 *  getAssociationData - convert a path document to flat xml
	 * @param document is the path document
	 * @param locale is the locale
	 * @return the flat xml document built by DataTable
	*/
	public static Document getAssociationData(Document document, Locale locale) throws Exception
	{
		DataTable dt = new DataTable(document, false, locale);
		Document data = dt.getFlatXml();
		
		return(data);
	}
	
	/**
	 *  getHierarchicalData - converts a path doc into a hierarchical representation of the path
	 *  @param document is the path document
	 *  @param locale is the locale
	 *	@return the hierarchical xml document built by DataTable
	*/
	public static Document getHierarchicalData(Document document, Locale locale) throws Exception
	{
		DataTable dt = new DataTable(document, false, locale);
		
		Document data = dt.getXml();
		return(data);
	}
	
	/**
	 *  getFlexData - converts a path doc into a flex representation
	 *  @param document is the path document
	 *  @param locale is the locale
	 *	@return the flex xml document built by DataTable
	*/
	public static Document getFlexData(Document document, Locale locale) throws Exception
	{
		DataTable dt = new DataTable(document, false, locale);
		
		Document data = dt.getFlex();
		return(data);
	}
	
	// determine whether the path starts from the entry page
	public boolean isEntryPath() throws Exception
	{
		boolean code = false;
		
		// get the handle
		Document definition = getDefinition();
		
		Dom dom = new Dom();
		
		// get the flag
		Element element = dom.search(definition.getDocumentElement(), "isentry", null, null, null);
		if(element != null)
		{
			// get the value
			String s = dom.getStringValue(element);
			
			// check the value
			if(s.equals("1")) code = true;
		}
		return(code);
	}
	
	// determine whether the path is built from sample data
	public boolean usesSampleData() throws Exception
	{
		boolean code = false;
		
		// get the handle
		Document definition = getDefinition();
		
		Dom dom = new Dom();
		
		// get the flag
		Element element = dom.search(definition.getDocumentElement(), "data_source", null, null, null);
		if(element != null)
		{
			// get the value
			String s = dom.getStringValue(element);
			
			// check the value
			if(s.equals("sample")) code = true;
		}
		return(code);
	}
	
	// get the type
	private String getType() throws Exception
	{
		// The path type is active only when isactive is exactly "1"; any other value, or no value,
		// gives named.
		String type = "named";
		
		// get the handle
		Document definition = getDefinition();
		
		Dom dom = new Dom();
		
		// get the flag
		Element element = dom.search(definition.getDocumentElement(), "isactive", null, null, null);
		if(element != null)
		{
			// get the value
			String s = dom.getStringValue(element);
			
			// check the value
			if(s.equals("1")) type = "active";
		}
		return(type);
	}
}
