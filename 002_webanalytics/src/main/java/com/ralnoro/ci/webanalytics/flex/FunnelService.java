/*
 * Serves funnel analytics as DOM documents. It reads, saves and runs stored funnels looked up by
 * key through getServiceObject, and it also runs exploratory funnels built from ad hoc parameters.
 * Both run paths turn raw result documents into nodes, links and datas. addNodes builds one node
 * per funnel page plus links between consecutive pages, and records each node in nodeMap. addFlow
 * then adds inflow and outflow links and per-URL detail rows that refer to those nodes, so
 * addNodes must run first. Link-type labels come from getLabelMap, and failures are reported
 * inside the returned document rather than thrown.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.services.WebMartService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FunnelService extends WebAnalyticsService {

	/**
	 * Default link-type labels keyed by each entry of _eTypes, filled by the static block further
	 * down; getLabelMap falls back to them when a definition has no label.
	 */
	static Map<String, String> _defaultLabels;

	/**
	 * Upper bounds on how many page detail rows addFlow keeps under one inflow or outflow link;
	 * the total row of the link is not counted toward them.
	 */
	static int _maxUrlsPerInflow = 5;
	static int _maxUrlsPerOutflow = 3;

	/**
	 * DOM helper shared by the methods for building, reading and logging documents.
	 */
	private Dom _dom = new Dom();


	/**
	 * Resolves a funnel by key through getServiceObject on the current data interface; getFunnel
	 * uses it while running a stored funnel.
	 */
	private WebFunnelInterface getFunnel(String key) throws Exception {
		return (WebFunnelInterface) getServiceObject(getDataInterface(), key);
	}

	/**
	 * Returns the profiles document of the funnel with this key. On any Exception it returns a
	 * document built by Data.formatExceptionDocument instead, so errors reach the caller as a
	 * document rather than as a thrown exception.
	 */
	public Document getFunnelProfiles(String key) {
		Document document = null;
		try {
			document = getFunnelInterface(key).getProfiles();
		}
		catch (Exception e) {
			e.printStackTrace();
			document = Data.formatExceptionDocument(e, 
					10, getLocale());
		}

		System.out.println("getFunnelProfiles("+key+"): " + _dom.nodestring(document));
		return document;
	}

	/**
	 * Same pattern as getFunnelProfiles, returning the funnel's levels document.
	 */
	public Document getFunnelLevels(String key) {
		Document document = null;
		try {
			document = getFunnelInterface(key).getLevels();
		}
		catch (Exception e) {
			e.printStackTrace();
			document = Data.formatExceptionDocument(e, 
					10, getLocale());
		}

		System.out.println("getFunnelLevels("+key+"): " + _dom.nodestring(document));
		return document;
	}

	/**
	 * Applies the action named in the root's action attribute. add creates a funnel in the webmart
	 * named by the webmart attribute, while update, set and delete act on the existing funnel
	 * whose key is the id attribute. The reply is the Status document, and any Throwable sets its
	 * code to -1 with the throwable's message. When a funnel is known, its entity key is written
	 * as the reply's id attribute, which is how a caller learns the key of a newly added funnel.
	 */
	public Document saveFunnel(Document data) {

		Document document = null;
		// Default status, returned unchanged for add, for an unrecognised action and when the id
		// resolves to no funnel.
		Status status = new Status("savefunnel");

		WebFunnelInterface fi = null;
		System.out.println("saveFunnel()\n" + _dom.nodestring(data));

		try {
			Element root = data.getDocumentElement();

			// Decoding is opt-in: only a decode attribute equal to true, in any letter case,
			// URL-decodes the tree before any of the values below are read.
			if (root.getAttribute("decode").equalsIgnoreCase("true")) {
				new Dom().urlDecode(root, false);
			}

			// The date is checked before any action runs.
			checkDates(_dom.getString(root, "date"), getDataInterface().getLocale());
			String action = root.getAttribute("action");
			String id = root.getAttribute("id");
			WebMartServiceFacade sf = getWebMartServiceFacade();

			if (action.equalsIgnoreCase("add")) {
				String webmartid = root.getAttribute("webmart");
				WebMartInterface wmi = getWebMartInterface(webmartid);
				// fi is kept so the finally block can report the new funnel's key.
				fi = sf.createFunnel(root, wmi);
			}
			else if ((fi = getFunnelInterface(id)) != null) {
				 if (action.equalsIgnoreCase("update")) {
					 status = sf.update(root, fi);
				 }
				 else if (action.equalsIgnoreCase("set")) {
					 status = sf.fromXml(root, fi);
				 }
				 else if (action.equalsIgnoreCase("delete")) {
					 sf.delete(fi);
					 // delete yields no status of its own, so a fresh one with its own name is
					 // reported.
					 status = new Status("deletefunnel");
				 }
			}
		}

		catch(Throwable t) {
			t.printStackTrace();
			status.setCode(-1);
			status.setMessage(t.getMessage());
		}
		finally {
			// Built in finally so that the error status set in the catch is returned as well.
			document = status.toXml();
			// fi is set for add and for any existing funnel, including after delete; a failure
			// while reading its key is only logged and the reply is still returned.
			if(fi != null) {
				try {
					document.getDocumentElement().setAttribute("id", fi.getMetadataInterface().getEntityKey());
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}	

		// The cache is cleared after each save attempt, whether it succeeded or not.
		clearCache();
		return document;
	}

	private WebFunnelInterface getFunnelInterface(String key) throws Exception {
		return (WebFunnelInterface) getServiceObject(getDataInterface(), key);
	}

	/**
	 * Same error handling as getFunnelProfiles, returning the funnel's stored definition.
	 */
	public Document getFunnelDefinition(String key) {
		Document document = null;
		try {
			document = getFunnelInterface(key).getDefinition();
		}
		catch (Exception e) {
			e.printStackTrace();
			document = Data.formatExceptionDocument(e, 
					10, getLocale());
		}

		System.out.println("getFunnelDefinition()\n" + _dom.nodestring(document));
		return document;
	}

	/**
	 * Builds an inactive funnel definition from an existing definition and a path given as two
	 * parallel comma-separated lists. For example, pageSks "12,34" with pageUrls "/a,/b" give
	 * level 0 for page 12 labelled /a and level 1 for page 34 labelled /b, both adjacent. Webmart,
	 * date and profile settings are copied from the source definition, and the two link-type
	 * labels come from resource strings for the data interface's locale. The result has the
	 * levels, attributes and children that getExploratoryFunnel reads from its parms.
	 */
	public Document getFunnelDefinitionUsingPathDef(Document definition, String pageSks, String pageUrls, String label) {
		Locale locale = getDataInterface().getLocale();

		System.out.println("getFunnelDefinitionUsingPathDef() def = \n" + _dom.nodestring(definition));
		System.out.println("getFunnelDefinitionUsingPathDef() sks = \n"+pageSks);
		System.out.println("getFunnelDefinitionUsingPathDef() urls = \n"+pageUrls);
		System.out.println("getFunnelDefinitionUsingPathDef() label = \n"+label);

		Document result = _dom.create("funnel");
		Element dRoot = definition.getDocumentElement();
		Element fRoot = result.getDocumentElement();

		fRoot.setAttribute("webmart",dRoot.getAttribute("webmart"));
		_dom.addElement(fRoot, "label",label);
		// These element names match the "<type>s_label" keys that getLabelMap looks up.
		_dom.addElement(fRoot, "prospects_label",RB.getStringResource("Funnel.Default.prospect.Label.txt", locale));
		_dom.addElement(fRoot, "nonprospects_label",RB.getStringResource("Funnel.Default.nonprospect.Label.txt", locale));

		_dom.addElement(fRoot, "date",                   _dom.getString(dRoot,"date"));
		_dom.addElement(fRoot, "isactive",               "0");
		_dom.addElement(fRoot, "profilesCsv",            _dom.getString(dRoot,"profilesCsv"));
		_dom.addElement(fRoot, "profile_operator",       _dom.getString(dRoot,"profile_operator"));
		_dom.addElement(fRoot, "subprofilesCsv",         _dom.getString(dRoot,"subprofilesCsv"));
		_dom.addElement(fRoot, "subprofile_operator",    _dom.getString(dRoot,"subprofile_operator"));

		Element pages = _dom.addElement(fRoot, "levels");

		// pageUrls needs at least as many entries as pageSks, or urls_arr[i] throws
		// ArrayIndexOutOfBoundsException; extra URLs are ignored because the loop is driven by
		// sks_arr.
		String[] sks_arr = pageSks.split(",");
		String[] urls_arr = pageUrls.split(",");

		for (int i=0; i<sks_arr.length; i++) {
			Element data = _dom.addElement(pages, "data");
			_dom.addElement(data, "label",         urls_arr[i]);
			_dom.addElement(data, "page_sk",      sks_arr[i]);
			// levelsequence is the zero-based position in the list, and every level built here is
			// marked adjacent.
			_dom.addElement(data, "levelsequence", ""+i);
			_dom.addElement(data, "isadjacent",    "1");
		}

		return result;
	}

	/**
	 * Maps each entry of _eTypes to the text of its "<type>s_label" child, e.g. prospect to
	 * prospects_label. A missing or blank label is logged and replaced by the entry in
	 * _defaultLabels.
	 */
	private Map<String, String> getLabelMap(Element root) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i=0; i<_eTypes.length; i++) {
			String et = _eTypes[i];
			String label = _dom.getString(root, et+"s_label");
			if (label == null || label.trim().length() == 0) {
				System.err.println("'"+et +"s_label' not found in " + _dom.nodestring(root));
				label = _defaultLabels.get(et); 
			}
			m.put(et, label);
		}
		System.out.println("getLabelMap() = "+m);
		return m;
	}

	/**
	 * Runs the stored funnel for the key and converts its results into nodes, links and datas
	 * under a funnelData root. A null datestring means the definition's own date. Profiles come
	 * from the funnel itself, while the sub-profiles and their operator are passed in. Any
	 * Throwable becomes an error element. The finally block then stamps name, webmart, title and
	 * dates, which stay empty if the failure came before they were set.
	 */
	public Document getFunnel(String key, String datestring, String subprofilesCsv, String subprofileop) {
		WebFunnelInterface fi = null;
		Document result = _dom.create("funnelData");
		Document funnelData = null;
		String name = "";
		String webmart = "";
		String webmartName = "";
		String title = "";

		System.out.println("getFunnel("+key+", "+datestring+", ["+subprofilesCsv+"], "+subprofileop+")");

		DataInterface di = getDataInterface();


		try {
			Document definition = getFunnelDefinition(key);

			// Check if dates are OK
			Element data = _dom.findElement(definition.getDocumentElement(), "data");
			// The definition's first data element supplies the date, label, profile operator and
			// type labels used below.
			if (datestring == null) {
				datestring = _dom.getString(data, "date");
			}
			checkDates(datestring, di.getLocale());

			String profileop = _dom.getString(data, "profile_operator");
			// getFunnelProfilesCsv yields an empty string rather than throwing when the profiles
			// cannot be read.
			String profilesCsv = getFunnelProfilesCsv(key);

			fi = getFunnel(key);
			WebMartInterface wmi = fi.getWebMartInterface();

			name = _dom.getString(data, "label");
			webmart = wmi.getWebMart();
			webmartName = wmi.getName();

			title = getTitle(wmi, datestring, profilesCsv, profileop, subprofilesCsv, subprofileop, di.getLocale());

			// Get the base funnel results 
			funnelData = fi.run(datestring, subprofilesCsv, subprofileop, di.getLocale());

			System.out.println("getFunnel() base results " + _dom.nodestring(funnelData));
			// A null result is turned into an exception, so the catch writes the localized no-data
			// message.
			if (funnelData == null) {
				throw new IllegalArgumentException(RB.getStringResource("Stp.No.Data.ex.txt", di.getLocale()));
			}

			Element nodes = _dom.addElement(result, "nodes");
			Element links = _dom.addElement(result, "links");
			Element datas = _dom.addElement(result, "datas");
			// addNodes fills nodeMap with page_sk to node element, and addFlow reads it to skip
			// flows whose funnel page has no node.
			Map<String, Element> nodeMap = new HashMap<String, Element>();
			Map<String, String> labelMap = getLabelMap(data);

			// The run result holds separate document elements identified by id: volume gives the
			// funnel pages and flow gives the inflows and outflows. Volume is handled first
			// because addFlow depends on the nodes it records.
			Element d = _dom.findElement(funnelData.getDocumentElement(), "document", "id", "volume");
			if (d != null) {
				addNodes(d, nodes, links, nodeMap, labelMap);
			}
			else {
				System.out.println("document/id=volume not found");
			}

			Element f = _dom.findElement(funnelData.getDocumentElement(), "document", "id", "flow");
			if (f != null) {
				addFlow(f, links, datas, nodeMap, labelMap, _maxUrlsPerInflow, _maxUrlsPerOutflow);
			}
			else {
				System.out.println("document/id=flow not found");
			}

			setMessages(funnelData, result);
		}
		catch (Throwable t) {
			if (result == null) {
				result = _dom.create("FunnelError");
			}
			t.printStackTrace();
			_dom.addElement(result.getDocumentElement(), "error", getStpErrorMessage(t));
		}
		finally {
			Element root = result.getDocumentElement();
			root.setAttribute("name", name);
			root.setAttribute("webmart", webmart);
			root.setAttribute("webmartname", webmartName);
			_dom.setStringValue(_dom.addElement(root, "title"), title);

			// Dates are written as epoch milliseconds of the first two resolved dates, comma
			// separated, e.g. "1000,2000"; one date gives a single value and an empty array leaves
			// the attribute empty.
			Date[] range = Data.resolveDates(datestring);
			String dates = "";
			if (range.length > 0) {
				dates += "" + range[0].getTime();
				if (range.length > 1) {
					dates += ","+range[1].getTime();
				}
			}
			root.setAttribute("dates", dates);
			root.setAttribute("datestring", datestring);
		}
		System.out.println("getFunnel() "+ _dom.nodestring(result));
		return result;
	}

	/**
	 * Runs a funnel that is not stored. parms carries the webmart attribute, date, label, profile
	 * and sub-profile settings and a levels list of data elements, in the shape that
	 * getFunnelDefinitionUsingPathDef builds. The level arrays go to the webmart, exactly three
	 * documents are expected back, and nodes, links and datas are built from them as in getFunnel,
	 * with the same error and finally handling.
	 */
	public Document getExploratoryFunnel(Document parms, String datestring) {
		Document result = _dom.create("funnelData");

		// root is taken up front so the finally block can stamp attributes on it even when the try
		// fails early.
		Element root = result.getDocumentElement();
		String name = "";
		String webmart = "";
		String webmartName = "";
		String title = "";

		System.out.println("getExploratoryFunnel()\n" + _dom.nodestring(parms));

		DataInterface di = getDataInterface();

		try {
			Element data = parms.getDocumentElement();
			// A null datestring falls back to the date in parms.
			if (datestring == null) {
				datestring = _dom.getString(data, "date");
			}
			checkDates(datestring, di.getLocale());

			String profilesCsv = _dom.getString(data, "profilesCsv");
			String profileop = _dom.getString(data, "profile_operator");
			String subprofilesCsv = _dom.getString(data, "subprofilesCsv");
			String subprofileop = _dom.getString(data, "subprofile_operator");

			WebMartInterface wmi = WebMartService.getWebMartInterface(data.getAttribute("webmart"), di);

			name = _dom.getString(data, "label");
			webmart = wmi.getWebMart();
			webmartName = wmi.getName();

			title = getTitle(wmi, datestring, profilesCsv, profileop, subprofilesCsv, subprofileop, di.getLocale());

			Element levels = _dom.findElement(data, "levels");
			NodeList ddatas = levels.getElementsByTagName("data");
			int[] pages = new int[ddatas.getLength()];
			String labels[] = new String[ddatas.getLength()];
			boolean[] adjacencies = new boolean[ddatas.getLength()];
			// The three arrays are parallel, with one slot per data element in document order; a
			// level counts as adjacent only when isadjacent equals 1.
			for (int i=0; i<ddatas.getLength(); i++) {
				Element element = (Element) ddatas.item(i);
				pages[i] = _dom.getInt(element, "page_sk");
				labels[i] = _dom.getString(element, "label");
				adjacencies[i] = _dom.getInt(element, "isadjacent") == 1;
			}

			Document[] documents = wmi.getExploratoryFunnel(pages, labels, adjacencies, datestring, 
					profilesCsv, profileop, subprofilesCsv, subprofileop, 
					di.getLocale());

			if (documents == null) {
				throw new IllegalArgumentException(RB.getStringResource("Stp.No.Data.ex.txt", di.getLocale()));
			}

			System.out.println("getExploratoryFunnel()");
			for (int i=0; i<documents.length; i++) {
				System.out.println("documents["+i+"]: " + _dom.nodestring(documents[i]));
			}

			// Index 0 holds the volume data for addNodes, index 1 the flow data for addFlow, and
			// index 2, which may be null, the messages.
			final int expectedLength = 3;
			if (documents.length != expectedLength) {
				String msg =  MessageFormat.format(RB.getStringResource("Stp.Invalid.Documents.ex.fmt", di.getLocale()), documents.length, expectedLength);
				throw new IllegalArgumentException(msg);
			}

			if (documents[2] != null) {
				setMessages(documents[2], result);
			}

			Element nodes = _dom.addElement(result, "nodes");
			Element links = _dom.addElement(result, "links");
			Element datas = _dom.addElement(result, "datas");
			Map<String, Element> nodeMap = new HashMap<String, Element>();
			// Labels are read from the parms root itself, so its prospects_label and
			// nonprospects_label children apply.
			Map<String, String> labelMap = getLabelMap(parms.getDocumentElement());

			addNodes(documents[0].getDocumentElement(), nodes, links, nodeMap, labelMap);
			addFlow(documents[1].getDocumentElement(), links, datas, nodeMap, labelMap, _maxUrlsPerInflow, _maxUrlsPerOutflow);

		}
		catch (Throwable t) {
			if (result == null) {
				result = _dom.create("FunnelError");
			}
			t.printStackTrace();
			_dom.addElement(result.getDocumentElement(), "error", getStpErrorMessage(t));
		}
		finally {
			root.setAttribute("name", name);
			root.setAttribute("webmart", webmart);
			root.setAttribute("webmartname", webmartName);
			_dom.setStringValue(_dom.addElement(root, "title"), title);

			Date[] range = Data.resolveDates(datestring);
			String dates = "";
			if (range.length > 0) {
				dates += "" + range[0].getTime();
				if (range.length > 1) {
					dates += ","+range[1].getTime();
				}
			}
			root.setAttribute("dates", dates);
			root.setAttribute("datestring", datestring);
		}

		System.out.println("getExploratoryFunnel() result = \n" + _dom.nodestring(result));
		return result;
	}

	/**
	 * Chooses the display name of a result entry by its page_sk attribute. "-1" gives an empty
	 * name and a blank page_sk gives the localized exit label. Otherwise the first non-blank of
	 * e_page_desc, then e_page, then the localized no-URL label is used.
	 */
	private String getPageName(Element e) {
		Locale locale = getDataInterface().getLocale();
		String result = null;
		String page_sk = e.getAttribute("page_sk");
		if ("-1".equals(page_sk)) {
			result = "";
		}
		else if (page_sk == null || page_sk.trim().length() == 0) {
			result = RB.getStringResource("Funnel.Visit.Exit.Label.txt", locale);
		}
		else {
			result = _dom.getString(e, "e_page_desc");
			if (result == null || result.trim().length() == 0) {
				result = _dom.getString(e, "e_page");
			}

			if (result == null || result.trim().length() == 0) {
				result = RB.getStringResource("Funnel.No.URL.Path.Label.txt", locale);
			}
		}
		return result;
	}

	/**
	 * Adds one node per valid entry of the first data element of d, in document order, and links
	 * each node to the one before it. The prospect link takes its volume from this entry's
	 * prospect inflow and is added when that volume is zero or more. The nonprospect link takes
	 * the previous node's nonprospectsfun value and is added only when it is above zero. Example:
	 * pages 12 then 34 give uid 12_to_34_prospect, plus 12_to_34_nonprospect with volume 5 if page
	 * 12 reported 5.
	 */
	private void addNodes(Element d, Element nodes, Element links, Map<String, Element> nodeMap, Map<String, String> labelMap) {

		Element data = _dom.findElement(d, "data");
		List pages = _dom.getChildren(data, "e");
		Element previous = null;

		for (int i=0; i<pages.size(); i++) {
			Element e = (Element) pages.get(i);
			String page_sk = e.getAttribute("page_sk");
			// Entries with an empty or zero page_sk are logged and skipped; previous is left as it
			// was, so the next valid page links from the last valid one.
			if (page_sk.length() == 0 || "0".equals(page_sk)) {
				System.err.println("Invalid page in funnel results:\n"+ _dom.nodestring(e));
			}
			else {
				Element node = nodeMap.get(page_sk);
				// Each page may appear only once, because nodeMap and the link uids are keyed by
				// page_sk.
				if(node != null) {
					_dom.nodestring(d);
					throw new IllegalArgumentException("Duplicate node found page_sk = "+page_sk);
				}
				node =  _dom.addElement(nodes, "node");
				_dom.addElement(node, "nld_type", "NODE");
				_dom.addElement(node, "uid",        page_sk);
				_dom.addElement(node, "name",       getPageName(e));
				_dom.addElement(node, "StepSuccess",_dom.getString(e, "e_prev_conv"));
				_dom.addElement(node, "Conversion", _dom.getString(e, "e_overall_conv"));

				for (int t=0; t<_eTypes.length; t++) {
					String et = _eTypes[t];
					_dom.addElement(node, et+"_inflow",_dom.getString(e, "e_"+et+"sin"));
					_dom.addElement(node, et+"_outflow",_dom.getString(e, "e_"+et+"sout"));

				}

				String npt = getNonprospectType();
				// Only the nonprospect type gets a sfun element; it is read back from this node
				// when the next page's nonprospect link is built.
				_dom.addElement(node, npt+"sfun",_dom.getString(e, "e_"+npt+"sfun")).setAttribute("type", "uint");

				nodeMap.put(page_sk, node);

				// A link goes from the previous node into this one, so if
				// there's no previous node we don't add the link.
				if (previous != null) {

					// Add the links flowing into this node
					String linkFrom = _dom.getString(previous, "uid");
					String linkTo = page_sk;

					String pt = getProspectType();
					int pV =_dom.getInt(e, "e_"+pt+"sin");
					int npV = _dom.getInt(previous, npt+"sfun");

					// Prospect links are kept even at zero volume, while nonprospect links below
					// need a positive volume.
					if (pV >= 0) {
						String linkUid = linkFrom + "_to_" + linkTo + "_" + pt;

						Element link = _dom.addElement(links, "link");
						_dom.addElement(link, "nld_type", "LINK");
						_dom.addElement(link, "uid", linkUid);
						_dom.addElement(link, "from_id", linkFrom);
						_dom.addElement(link, "to_id", linkTo);
						_dom.addElement(link, "volume", ""+pV).setAttribute("type", "uint");
						_dom.addElement(link, "ltype", labelMap.get(pt));
					}

					if (npV > 0) {
						String linkUid = linkFrom + "_to_" + linkTo + "_" + npt;

						Element link = _dom.addElement(links, "link");
						_dom.addElement(link, "nld_type", "LINK");
						_dom.addElement(link, "uid", linkUid);
						_dom.addElement(link, "from_id", linkFrom);
						_dom.addElement(link, "to_id", linkTo);
						_dom.addElement(link, "volume",""+npV).setAttribute("type", "uint");
						_dom.addElement(link, "ltype", labelMap.get(npt));
					}
				}

				previous = node;
			}
		}
	}


	/**
	 * Order matters: index 0 is the prospect type and index 1 the nonprospect type, and element
	 * and label names are built from these strings. The declaration must stay above the static
	 * block, which reads it during class initialization.
	 */
	static String[] _eTypes = new String[] { "prospect", "nonprospect"};
	static {
		_defaultLabels = new HashMap<String, String>();
		for (int i=0; i<_eTypes.length; i++) {
			String et = _eTypes[i];
			String key = "Funnel.Default." + et  + ".Label.txt"; 
			String label;
			try {
				label =  RB.getStringResource(key);
			}
			catch (Throwable t) {
				t.printStackTrace();
				label = et;
			}
			_defaultLabels.put(et, label);
		}
	}
	/**
	 * The prospect type is the first entry of _eTypes.
	 */
	private String getProspectType() {
		return _eTypes[0];
	}
	/**
	 * The non-prospect type is the second entry of _eTypes.
	 */
	private String getNonprospectType() {
		return _eTypes[1];
	}

	/**
	 * Direction tests ignore case, so "Inflow" and "INFLOW" both match.
	 */
	private boolean isOutflow(String d) { 
		return "outflow".equalsIgnoreCase(d);
	}
	private boolean isInflow(String d) { 
		return "inflow".equalsIgnoreCase(d);
	}
	private boolean isValidDirection(String d) {
		return isOutflow(d) || isInflow(d);
	}

	/**
	 * Adds flows (from and to nodes) and data (path detail for a given
	 * flow) from the node to nld.
	 * <p><b>Pre-conditions: nodes (and links) already present in nld.</b></p>
	 * <p><code>:/data/data tagged with node (page) pairs, flow direction
	 * and flow type are added to the nld datas element. If any of the
	 * pairs refer to nodes that don't exist already in
	 * nld the data URL(s) will not be added to the nld.</code></p>
	 * 
	 * @param f expected structure:
	 * <code>
	 * &lt:/data<br/>&nbsp;&nbsp;
	 *   &lt:data<br/>&nbsp;&nbsp;
	 *   &lt:e/><br/>&nbsp;&nbsp;&nbsp;&nbsp;
	 *     &lt:e_direction type='String' label='Direction'/><br/>&nbsp;&nbsp;&nbsp;&nbsp;
	 *     &lt:e_funnel_page_sk type='String' label='Funnel page sk'/><br/>&nbsp;&nbsp;&nbsp;&nbsp;
	 *     &lt:e_type type='String' label='Data Type'/><br/>&nbsp;&nbsp;&nbsp;&nbsp;
	 *     &lt:e_page type='String' label='Page'/><br/>&nbsp;&nbsp;&nbsp;&nbsp;
	 *     &lt:e_count type='Integer' label='Visits'/><br/>&nbsp;&nbsp;
	 *   &lt:/e><br/>&nbsp;&nbsp;
	 * &lt:/data><br/>
	 * &lt:/data><br/>
	 * </code>
	 * where direction is one of "inflow"|"outflow",
	 * type is one of "prospect"|"nonprospect";
	 * page is a URL path, or effectively "-1" to indicate
	 * a drop.
	 * 
	 * @param links
	 * @param datas
	 * @param nodeMap
	 * @param labelMap
	 */
	private void addFlow(Element f, Element links, Element datas, Map<String, Element> nodeMap, Map<String, String> labelMap, int maxUrlsPerInflow, int maxUrlsPerOutflow) {
		// Maps each link uid to the data row that holds that link's total; its count attribute
		// tracks how many page rows have been listed under it.
		Map<String, Element> totalTables = new HashMap<String, Element>();

		Element data = _dom.findElement(f, "data");
		List pages = _dom.getChildren(data, "e");
		for (int i=0; i<pages.size(); i++) {
			Element e = (Element) pages.get(i);
			String page_sk = e.getAttribute("page_sk");
			// Entries with page_sk 0 are logged and skipped.
			if ("0".equals(page_sk)) {
				System.err.println("Invalid flow entry in funnel results:\n"+ _dom.nodestring(e));
			}
			else {
				String direction = _dom.getString(e, "e_direction");
				String eType = _dom.getString(e, "e_type");
				// The link is keyed by direction, type and the funnel page it belongs to
				String funnel_page_sk = _dom.getString(e, "e_funnel_page_sk");
				long volume = _dom.getLong(e, "e_count");
				// An unknown direction aborts the whole conversion, and the catch in getFunnel or
				// getExploratoryFunnel turns it into an error element.
				if (!isValidDirection(direction)) {
					_dom.nodestring(f);
					throw new IllegalArgumentException("Invalid flow direction [" + direction + "]");
				}
				// Entries that share direction, type and funnel page share one link uid, e.g.
				// inflow_prospect_34.
				String linkUid = direction + "_" + eType + "_" +funnel_page_sk;
				boolean deduct = false;
				boolean addData = true;
				String countAttr = "count";
				Element totalE = null;
				// A page_sk of -1 marks the total row of a link. It becomes the link itself,
				// attached by to_id for inflow or from_id for outflow, and its data row becomes
				// the running total. Total rows must come before the page rows of the same link,
				// or those page rows find no total and are dropped.
				if ("-1".equals(page_sk)) {
					if ("0".equals(funnel_page_sk)) {
						System.err.println("Invalid funnel_page_sk in funnel results:\n"+ _dom.nodestring(e));
						continue;
					}
					if (null == nodeMap.get(funnel_page_sk)) {
						System.err.println("Node for funnel_page_sk (" + funnel_page_sk + ") not found in funnel results:\n"+ _dom.nodestring(e));
						continue;
					}
					if (volume > 0) {
						String linkElement = isInflow(direction) ? "to_id" : "from_id";
						Element link = _dom.addElement(links, "link");
						_dom.addElement(link, "nld_type", "LINK");
						_dom.addElement(link, "uid", linkUid);
						_dom.addElement(link, linkElement, funnel_page_sk);
						_dom.addElement(link, "volume", "" + volume).setAttribute("type", "uint");
						_dom.addElement(link, "ltype", labelMap.get(eType));
					}
					// A zero-volume total adds neither a link nor a data row, so the later page
					// rows of that link are dropped too.
					addData = volume > 0;
					deduct = false;
				}
				else {
					deduct = true;

					// We only want to add a few data elements per link -
					// we use the total element to count how many we've added.
					// The value of the attribute countAttr should be an integer
					// number giving the elements' count so far.
					totalE = totalTables.get(linkUid);
					if (totalE != null) {
						String n = totalE.getAttribute(countAttr);
						if (n != null && n.length() > 0) {
							// N starts at 1, so an unparseable count is treated as one row already
							// listed.
							int N = 1;
							try {
								N = Integer.parseInt(n);
							}
							catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
							System.out.println("" + linkUid + ": count was " + n + " now " + (N+1));
							totalE.setAttribute(countAttr, "" + (N+1));
							// The count is bumped before the cap check. With maxUrlsPerInflow 5,
							// the first five page rows of an inflow link get counts 1 to 5 and are
							// kept, and the sixth gets 6 and is dropped.
							addData = (N + 1) <= (isInflow(direction) ? maxUrlsPerInflow : maxUrlsPerOutflow);
						}
					}
					else {
						System.err.println("ERROR: Total element not found [" + linkUid + "] while processing\n" + _dom.nodestring(e));
						addData = false;
					}
				}

				if (addData) {
					Element table = _dom.addElement(datas, "data");
					_dom.addElement(table, "nld_type", "DATA");
					_dom.addElement(table, "item_uid", linkUid);
					_dom.addElement(table, "dataset_uid","details");
					_dom.addElement(table, "ltype", labelMap.get(eType));
					_dom.addElement(table, "url", getPageName(e));
					if (!"1".equals(_dom.getString(e, "e_refflg"))) {
						_dom.addElement(table, "page_sk", page_sk);
					}
					_dom.addElement(table, "volume", ""+volume).setAttribute("type", "uint");
					// Handle totals. For a flow to a page we take its volume
					// away from the link's total element. Otherwise this
					// element becomes the total for the link, with its
					// count set to 0.
					if (deduct) {
							if (totalE != null) {
							long tv = _dom.getLong(totalE, "volume");
							System.out.println("Total volume [" + linkUid + "] is " + tv + " need to take away " + volume);
							// Only kept page rows are deducted, so the total ends as the part not
							// listed, e.g. total 100 with kept rows 40 and 30 leaves 30; going
							// below zero aborts the conversion.
							tv -= volume;
							if (tv < 0) {
								throw new IllegalArgumentException("Volume underflow [" + _dom.nodestring(e) + "]");
							}
							_dom.setElement(totalE, "volume", ""+tv);
						}
					}
					else {
						table.setAttribute(countAttr, "0");
						totalTables.put(linkUid, table);
					}
				}
			}
		}			
	}
	
	/**
	 * Returns the funnel's profiles as CSV through getProfilesCsv on the results element of its
	 * profiles document, or an empty string if any step throws.
	 */
	public String
	getFunnelProfilesCsv(String funnelId)  {
		
		String result = "";
		
		try {
			Document doc = getFunnelProfiles(funnelId);
			result = getProfilesCsv(_dom.findElement(doc.getDocumentElement(), "results"));
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
	
}
