package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPathInterface;
import com.ralnoro.ci.webanalytics.services.WebMartService;
import com.ralnoro.ci.webanalytics.services.WebPathService;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service object for path methods.
 */
public class PathService extends WebAnalyticsService
{
	private Dom _dom = new Dom();

	//////////
	// CONSTRUCTORS
	//////////

	/** Constructor. */
    public PathService() {}
    
	//////////
	// PATH DEFINITION METHODS
	//////////
     
	/**
	 * Update a path in the repository.
	 * @param data an xml Document containing the path data
	 * @return an xml Document indicating the response (Status) of the operation
	 */
	public Document savePath(Document data)
	{
		Document document = null;
		Status status = new Status("savepath");
		System.out.println("savePath()\n"+_dom.nodestring(data));
		WebPathInterface pi = null;

		try
		{
			Element root = data.getDocumentElement();

			// Decoding must happen before any value is read, so the date, action, id and support
			// value are all seen in their decoded form.
			if (root.getAttribute("decode").equalsIgnoreCase("true")) new Dom().urlDecode(root, false);

			//check date value
			String date = _dom.getString(root, "date");
			checkDates(date, getDataInterface().getLocale());

			//get the action
			String action = root.getAttribute("action");

			//get the id
			String id = root.getAttribute("id");

			// The support value arrives in the user's locale and is rewritten in US form before
			// the facade stores it, e.g. "12,5" in a German locale becomes "12.5".
			unformatSupportValue(data);
			WebMartServiceFacade sf = getWebMartServiceFacade();

			//add
			if (action.equalsIgnoreCase("add"))
			{
				DataInterface di = getDataInterface();
				String webmartid = root.getAttribute("webmart");
				WebMartInterface wmi = WebMartService.getWebMartInterface(webmartid, di);
				pi = sf.createPath(root, wmi);
			}
			else
			{
				//get the object
				pi = getPath(id);

				// An unknown id gives a null path, and an unknown action with a known id changes
				// nothing; both return the initial "savepath" status unchanged.
				if (pi != null)
				{
					//modify
					if (action.equalsIgnoreCase("update"))
					{
						status = sf.update(root, pi);
					}
					//copy
					else if (action.equalsIgnoreCase("set"))
					{
						//copy the data into the object
						status = sf.fromXml(root, pi);
					}
					//delete
					else if (action.equalsIgnoreCase("delete"))
					{
						sf.delete(pi);
						status = new Status("deletepath");
					}
				}
			}

		}
		catch (Throwable t)
		{
			t.printStackTrace();

			status.setCode(-1);
			status.setMessage(t.getMessage());
		}
		finally
		{
			// The response document is built here so it is produced even when an exception was
			// caught, carrying either the operation status or the error code -1 and message.
			document = status.toXml();

			//set the object key in case it was an add
			if (pi != null)
			{
				try
				{
					document.getDocumentElement().setAttribute("id", pi.getMetadataInterface().getEntityKey());
				}

				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		// The cache is cleared after every save, including failed ones, so later reads reload the
		// path from the repository.
		clearCache();
		return document;
	}

	/**
	 * The cast assumes the stored object under this key is a path; any other object type fails
	 * with a ClassCastException.
	 */
	private WebPathInterface getPath(String key) throws Exception
	{
		DataInterface di = getDataInterface();
		return (WebPathInterface) getServiceObject(di, key);
	}

	/**
	 * Create a Document containing the name, label, webmart, pages associated to a path, Path definition data including the webmart key, profile definition (csv and profile operand), and subprofile definition (subprofile csv and subprofile operand), and a list of associated profiles.
	 * @param key the uri of the path
	 * @return an xml Document of the data
	 */
	public Document getFullPathDefinition(String key)
	{
		//is path id well formed
		if (!key.endsWith("/Transformation")) key += "/Transformation";
		
		//definition
		Document result = _dom.create("path");
		Element root = result.getDocumentElement();
		root.setAttribute("id", key);

		try
		{
			Document definition = getPathDefinition(key);
			// The helpers answer a failure with an exception document, which is the result then.
			if ("exception".equals(definition.getDocumentElement().getTagName())) return definition;
			Element fd = _dom.findElement(definition.getDocumentElement(), "data");
	
			//definition/data
			root.setAttribute("webmart", definition.getDocumentElement().getAttribute("webmart"));
			
			if (fd != null)
			{
				NodeList items = fd.getChildNodes();

				// Each child of the definition's data element becomes a direct child of the result
				// root, flattening one level of nesting.
				for (int i = 0; i < items.getLength(); i++)
					root.appendChild(result.importNode(items.item(i), true));
			}
			else
			{
				System.out.println("WARNING: No data element found in definiton for path: " + key);
			}			

			//pages
			//generate pages result as a sequence of data objects in a pages document
			Element resultPages = _dom.addElement(root, "pages");

			Document pages = getPathPages(key);			
			if ("exception".equals(pages.getDocumentElement().getTagName())) return pages;
			NodeList items = pages.getElementsByTagName("data");

			for (int i = 0; i < items.getLength(); i++)
				resultPages.appendChild(result.importNode(items.item(i), true));

			//profiles
			//generate profiles result as a sequence of data objects in a profiles document
			Element resultProfiles = _dom.addElement(root, "profiles");
			Document profiles = getPathProfiles(key);
			if ("exception".equals(profiles.getDocumentElement().getTagName())) return profiles;
			items = profiles.getElementsByTagName("data");

			for (int i = 0; i < items.getLength(); i++)
				resultProfiles.appendChild(result.importNode(items.item(i), true));

			System.out.println("FULL PATH DEFINTION: "+_dom.nodestring(result));

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure replaces the whole partial result, so callers get either the complete
			// definition or only an error document.
			result  = Data.formatExceptionDocument(e, 10, getLocale());
		}

		return result;
	}

	/**
	 * Returns the definition of a path.
	 * @param key the uri of the path
	 * @return an xml Document definition of the data
	 */
	public Document getPathDefinition(String key)
	{
		Document result = null;

		try
		{
			result = getPath(key).getDefinition();
			// Stored support values are in US form; they are converted to the user's locale here
			// so the client displays them correctly.
			formatSupportValue(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = Data.formatExceptionDocument(e, 10, getLocale());
		}

		System.out.println("getPathDefinition("+key+"):"+_dom.nodestring(result));
		
		return result;
	}

	/**
	 * Returns a Document containing page data associated with this path object.
	 * @param key the key a specific path
	 * @return an xml document
	 */
	public Document getPathPages(String key)
	{
		Document document = null;

		try
		{
			document = getPath(key).getPages();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			document = Data.formatExceptionDocument(e, 10, getLocale());
		}

		return document;
	}

	/**
	 * Returns a Document containing profile data associated with this path object.
	 * @param key the key to a specific path
	 * @return an xml document
	 */
	public Document getPathProfiles(String key)
	{
		Document document = null;

		try
		{
			document = getPath(key).getProfiles();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			document = Data.formatExceptionDocument(e, 10, getLocale());
		}

		return document;
	}

	/**
	 * Returns profilesCsv corresponding to the path profiles Document.
	 * @param key the key to a specific path
	 * @return a string containing comma delimted profile keys
	 */
	public String getPathProfilesCsv(String key)
	{
		String result = null;
		Document profiles = null;
		try
		{
			profiles = getPath(key).getProfiles();
			
			System.out.println("getPathProfilesCsv("+key+")\n"+_dom.nodestring(profiles));
			
			// Returns null when the profiles cannot be read, since the failure is only logged.
			result = getProfilesCsv(_dom.findElement(profiles.getDocumentElement(), "results"));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		System.out.println("getPathProfilesCsv("+key+") = "+result);
		
		return result;
		
	}
	
	/**
	 * Counterpart of unformatSupportValue: parses with US rules and formats with the user's
	 * locale, and only when the style is "pctsup".
	 */
	private void formatSupportValue(Document definition)
	{
    	Element r = definition.getDocumentElement();
	    Element data = _dom.findElement(r, "data");    		

	    //get the style
		String style = _dom.getString(data, "support_style");

		// if support style is pctsup format value correctly
		if ("pctsup".equalsIgnoreCase(style))
		{
		    //get the support value
			String value = _dom.getString(data, "support_value");

			//format the value using the users locale
		    NumberFormat nf = NumberFormat.getNumberInstance(getDataInterface().getLocale());

		    //create enUS for parsing
		    NumberFormat unf = NumberFormat.getNumberInstance(Locale.US);

		    _dom.setElement(data, "support_value", convertNbr(value, unf, nf));		    			
		}
			
	}

	/**
	 * Unlike formatSupportValue, the style and value are read from directly under the root,
	 * matching the layout of saved and full definitions.
	 */
	private void unformatSupportValue(Document definition)
	{		
    	Element r = definition.getDocumentElement();

    	String style = _dom.getString(r, "support_style");

		// if support style is pctsup format value correctly
		if ("pctsup".equalsIgnoreCase(style))
		{
		    //get the support value
			String value = _dom.getString(r, "support_value");

			//parse the value using the users locale
		    NumberFormat nf = NumberFormat.getNumberInstance(getDataInterface().getLocale());

		    //create enUS for formatting
		    NumberFormat unf = NumberFormat.getNumberInstance(Locale.US);

		    _dom.setElement(r, "support_value", convertNbr(value, nf, unf));		    			
		}
	}

	/**
	 * Both formats are capped at two fraction digits, so "1.23456" becomes "1.23". A value that
	 * cannot be parsed is returned unchanged.
	 */
	private String convertNbr(String value, NumberFormat from, NumberFormat to)
	{
	    String result = value;
	    
	    from.setMaximumFractionDigits(2);
	    to.setMaximumFractionDigits(2);
	    
		try
		{
			// parse reads the longest valid prefix, so "12abc" still converts to "12".
			result = to.format(from.parse(value));
		}
		catch (ParseException pe)
		{
			pe.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a path definition from an existing definition, using default analysis settings
	 * and the given start and end pages.
	 * @param definition the definition providing webmart, profile, subprofile and date values
	 * @param startPageSks comma delimited start page keys, may be null
	 * @param endPageSks comma delimited end page keys, may be null
	 * @param label the label of the new path
	 * @return an xml Document definition of the path
	 */
	public Document getPathDefinitionUsingDef(Document definition, String startPageSks, String endPageSks, String label)
	{
		System.out.println("getPathDefinitionUsingDef() def = \n"+_dom.nodestring(definition));
		System.out.println("getPathDefinitionUsingDef(start="+startPageSks+", end="+endPageSks+", label="+label+")");

		Document pathDefinition = _dom.create("path");
		Element root = pathDefinition.getDocumentElement();
		Element fd = definition.getDocumentElement();

		String webmart = fd.getAttribute("webmart");
		root.setAttribute("webmart", webmart);

		_dom.addElement(root, "webmart", webmart);
		_dom.addElement(root, "profilesCsv", _dom.getString(fd, "profilesCsv"));
		_dom.addElement(root, "profile_operator", _dom.getString(fd, "profile_operator"));
		_dom.addElement(root, "subprofilesCsv", _dom.getString(fd, "subprofilesCsv"));
		_dom.addElement(root, "subprofile_operator", _dom.getString(fd, "subprofile_operator"));
		_dom.addElement(root, "date", _dom.getString(fd, "date"));
		_dom.addElement(root, "label", label);

		//default analysis settings
		_dom.addElement(root, "topn", "10");
		// These defaults match the values the exploratory analysis reads back by the same element
		// names.
		_dom.addElement(root, "max_sequence_length", "20");
		_dom.addElement(root, "min_sequence_length", "2");
		_dom.addElement(root, "isentry", "0");
		_dom.addElement(root, "isexit", "0");
		_dom.addElement(root, "min_page_num_n_session", "2");
		_dom.addElement(root, "max_page_num_n_session", "150");
		_dom.addElement(root, "data_source", "full");
		_dom.addElement(root, "count_style", "freqpath");
		_dom.addElement(root, "support_style", "pctsup");
		_dom.addElement(root, "support_value", "1");

		//pages
		Element pages = _dom.addElement(root, "pages");
		// Each start and end page is a data element of its own, with its type, page_sk and label.
		Element pData;

		if (startPageSks != null)
		{
			// An empty string yields one empty key, so callers should pass null rather than "" for
			// no pages.
			String[] s = startPageSks.split(",");

			for (int i = 0; i < s.length; i++)
			{
				pData = _dom.addElement(pages, "data");
				_dom.addElement(pData, "type", "start");
				_dom.addElement(pData, "page_sk", s[i]);
				_dom.addElement(pData, "label", getPageUrlTxt(webmart, s[i]));
			}
		}

		if (endPageSks != null)
		{
			String[] s = endPageSks.split(",");

			for (int i = 0; i < s.length; i++)
			{
				pData = _dom.addElement(pages, "data");
				_dom.addElement(pData, "type", "end");
				_dom.addElement(pData, "page_sk", s[i]);
				_dom.addElement(pData, "label", getPageUrlTxt(webmart, s[i]));
			}
		}

		return pathDefinition;
	}


	//////////
	// STORED PROCESS WEB SERVICE METHODS
	//////////
	  
	/**
	 * Executes the stored process to calculate path exploratory associations,
	 * and returns an xml document containing the associations
	 * @param fullDefinition a complete definition of path parameters
	 * @param datestring string the date range of the data to be used (used primarily when moving between dates)
	 * @return an xml Document
	 */
	public Document getExploratoryPathAssociation(Document fullDefinition, String datestring)
	{
		Document document = null;
		String name = "";
		String webmart = "";
		String webmartName = "";
		String title = "";

		System.out.println("getExploratoryPathAssociation(datestring="+datestring+")"+_dom.nodestring(fullDefinition));
		DataInterface di = getDataInterface();

		try
		{
			Element data = fullDefinition.getDocumentElement();

			// A null date string falls back to the date saved in the definition.
			if (datestring == null) datestring = _dom.getString(data, "date");

			//check date value
			checkDates(datestring, di.getLocale());

			//convert support value into canonicalized localized number format for stored procesess
			unformatSupportValue(fullDefinition);

			//profile and subprofile criteria
			String profilesCsv = _dom.getString(data, "profilesCsv");
			String profileop = _dom.getString(data, "profile_operator");
			String subprofilesCsv = _dom.getString(data, "subprofilesCsv");
			String subprofileop = _dom.getString(data, "subprofile_operator");

			//create a webmart service
			WebMartInterface wmi = WebMartService.getWebMartInterface(data.getAttribute("webmart"), di);

			name = _dom.getString(data, "label");
			webmart = wmi.getWebMart();
			webmartName = wmi.getName();
			title = getTitle(wmi, datestring, profilesCsv, profileop, subprofilesCsv, subprofileop, di.getLocale());

			//perform the analysis stored process via the WeSPI
			Element pages = _dom.findElement(fullDefinition.getDocumentElement(), "pages");
			String startStr = null;
			String endStr = null;

			if (pages != null)
			{
				List<Element> items = _dom.getChildren(pages, "data");
				StringBuffer s_sb = new StringBuffer();
				StringBuffer e_sb = new StringBuffer();

				for (int i = 0; i < items.size(); i++)
				{
					Element e = items.get(i);
					String type = _dom.getString(e, "type");

					if ("start".equalsIgnoreCase(type))
					{
						// Keys are joined comma separated, e.g. start pages 3 and 7 become "3,7";
						// a definition with no pages of a type yields an empty string, not null.
						if (s_sb.length() > 0) s_sb.append(",");
						s_sb.append(_dom.findString(e, "page_sk"));
					}
					else if ("end".equalsIgnoreCase(type))
					{
						if (e_sb.length() > 0) e_sb.append(",");
						e_sb.append(_dom.findString(e, "page_sk"));
					}
					else
					{
						System.err.println("ERROR: unknown page type ("+type+") in path");
					}
				}

				startStr = s_sb.toString();
				endStr = e_sb.toString();
			}

			String datasource = _dom.getString(data, "data_source");

			String supportStyle = _dom.getString(data, "support_style");
			String supportValue = _dom.getString(data, "support_value");
			String countStyle = _dom.getString(data, "count_style");

			int minLength = _dom.getInt(data, "min_sequence_length");
			int maxLength = _dom.getInt(data, "max_sequence_length");
			int topN = _dom.getInt(data, "topn");
			int vReqMin = _dom.getInt(data, "min_page_num_n_session");
			int vReqLimit = _dom.getInt(data, "max_page_num_n_session");
			boolean isEntry = 1 == _dom.getInt(data, "isentry");
			boolean isExit = 1 == _dom.getInt(data, "isexit");

			Document[] documents = wmi.getExploratoryPath(startStr, endStr, datestring, datasource, minLength,
			                                              maxLength, topN, vReqMin, vReqLimit, profilesCsv, profileop,
			                                              subprofilesCsv, subprofileop, supportStyle, supportValue,
			                                              countStyle, isEntry, isExit, di.getLocale());

			for (int i = 0; i < documents.length; i++)
			{
			   System.out.println("documents["+i+"]: "+_dom.nodestring(documents[i]));
			}

			// The stored process must return exactly two documents: the results first and the
			// message document second.
			int expectedLength = 2;
			if (documents.length != expectedLength)
			{
				String msg = MessageFormat.format(RB.getStringResource("Stp.Invalid.Documents.ex.fmt", di.getLocale()),
				                                  documents.length, expectedLength );

				throw new IllegalArgumentException(msg);
			}
			else
			{
				document = documents[0];

				//set messages
				if (documents[1] != null)
					setMessages(documents[1], document);
			}

		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// If the failure came before any results, a bare "PathError" document carries the
			// error so the finally block always has a root to annotate.
			if (document == null) document = _dom.create("PathError");
			_dom.addElement(document.getDocumentElement(), "error", getStpErrorMessage(t));
		}
		finally
		{
			//set the name attribute
			Element root = document.getDocumentElement();
			root.setAttribute("name", name);
			root.setAttribute("webmart", webmart);
			root.setAttribute("webmartname", webmartName);

			_dom.setStringValue(_dom.addElement(root, "title"), title);
			Date[] range = Data.resolveDates(datestring);
			
			//set the muliple ranges into one value
			String dates = "";

			// Date ranges become their epoch milliseconds joined by a comma, with only the first
			// two dates kept.
			if (range.length > 0)
			{
				dates += (""+range[0].getTime());

				if (range.length > 1)
				{
					dates += ("," + range[1].getTime());
				}
			}
			
			root.setAttribute("dates", dates);
			root.setAttribute("datestring", datestring);
		}
		
		System.out.println("getExploratoryPathAssociation() = "+_dom.nodestring(document));
		return document;

	}

	/**
	 * Executes the stored process to calculate the path associations,
	 * and returns an xml document containing the associations
	 * @param key the key of the path
	 * @param datestring string the date range of the data to be used (used primarily when moving between dates)
	 * @param subprofilesCsv the subofiles to be analyzed
	 * @param subprofileop the operator on the subprofiles
	 * @return an xml Document
	 */
	public Document getPathAssociation(String key, String datestring, String subprofilesCsv, String subprofileop)
	{
		WebPathInterface pi = null;
		Document document = null;
		String name = "";
		String webmart = "";
		String webmartName = "";
		String title = "";
		System.out.println("getPathAssociation("+key+", "+datestring+", ["+subprofilesCsv+"], "+subprofileop+")");

		DataInterface di = getDataInterface();

		try
		{
			Document definition = getPathDefinition(key);
			Element data = _dom.findElement(definition.getDocumentElement(), "data");
			
			if (datestring == null) datestring = _dom.getString(data, "date");

			//check date value
			checkDates(datestring, di.getLocale());

			String profileop = _dom.getString(data, "profile_operator");
			// Profiles come from the saved path itself, while subprofiles and the date may be
			// overridden by the caller.
			String profilesCsv = getPathProfilesCsv(key);


			//perform the analysis stored process via the WeSPI
			pi = getPath(key);

			WebMartInterface wmi = pi.getWebMartInterface();

			name = _dom.getString(data, "label");
			webmart = wmi.getWebMart();
			webmartName = wmi.getName();
			title = getTitle(wmi, datestring, profilesCsv, profileop, subprofilesCsv, subprofileop, di.getLocale());

			document = pi.getAssociationData(datestring, subprofilesCsv, subprofileop, di.getLocale());
			
			// The cast assumes every path interface returned by getPath is a WebPathService.
			Document info = ((WebPathService)pi).getStoredProcessInfo();
			if (info != null) setMessages(info, document);
		}
		catch (Throwable t)
		{
			if (document == null) document = _dom.create("PathError");

			//check if pi's stp field has info (associations may have been performed and errors occurred later
			t.printStackTrace();
			// Stored process messages are preferred over the raw exception, because the analysis
			// may have run before the failure.
			if (pi != null)
			{
				Document info = ((WebPathService)pi).getStoredProcessInfo();

				if (info != null)
					setMessages(info, document);
				else
				{
					System.err.println("Path error: No STP Info");
					_dom.addElement(document.getDocumentElement(), "error", getStpErrorMessage(t));
				}

			}
			else
			{
				System.err.println("Path error: No path object");
				_dom.addElement(document.getDocumentElement(), "error", getStpErrorMessage(t));
			}

		}
		finally
		{
			//set the name attribute
			Element root = document.getDocumentElement();
			root.setAttribute("name", name);
			root.setAttribute("webmart", webmart);
			root.setAttribute("webmartname", webmartName);

			_dom.setElement(root, "title", title);

			//separate the dates
			Date[] range = Data.resolveDates(datestring);
			//set the muliple ranges into one value
			String dates = "";

			if (range.length > 0)
			{
				dates += (""+range[0].getTime());

				if (range.length > 1)
				{
					dates += ("," + range[1].getTime());
				}
			}
			
			root.setAttribute("dates", dates);
			root.setAttribute("datestring", datestring);
		}
		
		System.out.println("getPathAssociation("+key+") = "+_dom.nodestring(document));
		
		return document;
	}

}
