/*
 * Builds a page-flow graph of web sessions as an XML document from SQL against the wamart library,
 * and offers helper queries for search terms and profiles. getSessionNetViewXml assembles a query
 * over detail, referrer and session facts. _getSessionNetViewXml turns the ordered rows into
 * referrer and page nodes and weighted links, recording session, search term, profile, time and
 * entry/exit counts on each node. The finished graph is written to two temporary text files that
 * three stored processes read; their community, hubauth and k-core values are merged back into the
 * nodes, and nodes are then grouped by path and by k-core. Static synchronized maps cache the
 * maximum session key per library, raw query results and built graphs for the life of the class.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.services.WebMartService;

import java.io.File;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Apart from _dom and the static caches, all state of a graph build lives in method locals, and
 * each build creates its own Dom and link maps.
 */
public class SessionService extends WebAnalyticsService
{
	/**
	 * Used by the public query helpers to tag and print their results; the graph build works
	 * through its own Dom instance instead.
	 */
	private Dom		_dom	= new Dom();

	/** 
	 * Adds session, search term and profile info to a node and updates its view count and time.
	 * 
	 * @param e
	 * @param resultNode
	 * @param profilesXsessions
	 */
	private void addSessionInfo(Dom dom, Element e, Element resultNode, Document profilesXsessions)
	{
		// Reads the keys from the SQL row resultNode and files them under the graph node e; a node
		// reached by many rows collects each distinct session and search term once.
		String session_sk = dom.getString(resultNode, "session_sk");
		String st_sk = dom.getString(resultNode, "search_term_sk");
		Element sessions = dom.findElement(e, "session_sks");
		Element keywords = dom.findElement(e, "search_term_sks");
		if (sessions == null)
		{
			sessions = dom.addElement(e, "session_sks");
			sessions.setAttribute("type", "xml");
		}
		if (keywords == null)
		{
			keywords = dom.addElement(e, "search_term_sks");
			keywords.setAttribute("type", "xml");
		}
		// An existing sk child holding the same key is reused, so repeat visits from the same
		// session do not add a second entry.
		Element sk = dom.findElementByValue(sessions, "sk", session_sk, true);
		if (sk == null)
		{
			sk = dom.addElement(sessions, "sk", session_sk);
		}
		sk = dom.findElementByValue(keywords, "sk", st_sk, true);
		if (sk == null)
		{
			sk = dom.addElement(keywords, "sk", st_sk);
		}
		// From here sk is the search-term entry, so views counts the rows with this search term
		// that reached the node; session entries carry no count. An absent attribute reads as an
		// empty string, parseInt throws and the catch still yields 1, while a stored "3" becomes
		// 4; the finally writes the value either way.
		String ws = sk.getAttribute("views");
		int w = 0;
		try
		{
			w = Integer.parseInt(ws);
			w++;
		}
		catch (Throwable t)
		{
			w++;
		}
		finally
		{
			sk.setAttribute("views", "" + w);
		}

		// Profiles, the node's total views and its time are updated once per row, after the key
		// lists.
		addProfileInfo(dom, e, session_sk, profilesXsessions);
		addViews(dom, e);
		// The same detail row is passed for the referrer node and for the landing page node, so
		// only the page node accumulates seconds; a referrer node's seconds_on_page is reset to 0
		// on every call.
		if (!"referrer".equals(dom.getString(e, "type")))
		{
			addTimeInfo(dom, e, resultNode);
		}
		else
		// initialize time for referrer nodes
		{
			dom.setInt(e, "seconds_on_page", 0, 0).setAttribute("type", "uint");
		}
	}

    /**
     * Accumulates the seconds spent on the page into the node.
     *
     * @param e
     * @param resultNode
     */
    private void addTimeInfo(Dom dom, Element e, Element resultNode)
    {
        // Adds the row's seconds to the running total on the node; for example 12 stored plus a
        // row of 30 gives 42, marked with type uint like the other counters.
        int secs   = dom.getInt(resultNode, "seconds_spent_on_page_cnt");
        int oTime  = dom.getInt(e, "seconds_on_page");
        dom.setInt(e, "seconds_on_page", (secs + oTime), 0).setAttribute("type", "uint");
	}

	private Document getCommunities(String webmartId, String linksFilename, String nodesFilename)
	{
		// Each of the four wrappers only picks the stored process name; the same pair of files
		// feeds all of them.
		return runOptgraph(webmartId, "optgraph-community", linksFilename, nodesFilename);
	}

	private Document getKCore(String webmartId, String linksFilename, String nodesFilename)
	{
		return runOptgraph(webmartId, "optgraph-k-core", linksFilename, nodesFilename);
	}

	private Document getHubAuth(String webmartId, String linksFilename, String nodesFilename)
	{
		return runOptgraph(webmartId, "optgraph-hubauth", linksFilename, nodesFilename);
	}

	private Document getCycles(String webmartId, String linksFilename, String nodesFilename)
	{
		return runOptgraph(webmartId, "optgraph-getcycles", linksFilename, nodesFilename);
	}

	private Document runOptgraph(String webmartId, String stpName, String linksFilename, String nodesFilename)
	{
		// Returns null without a request when either filename is missing, and also when the lookup
		// or the request throws, so callers treat null as no data.
		Document result = null;
		if (linksFilename == null)
		{
			System.err.println("ERROR: Links filename is null.");
			return null;
		}
		if (nodesFilename == null)
		{
			System.err.println("ERROR: Nodes filename is null.");
			return null;
		}

		try
		{
			DataInterface di = getDataInterface();
			WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, di);

			// The same parameter map builds the stored process URL and is sent with the request;
			// the two file entries are the temporary files written by _getSessionNetViewXml.
			HashMap params = new HashMap();
			params.put("webmartid", webmartId);
			params.put("linksFile", linksFilename);
			params.put("nodesFile", nodesFilename);

			String stpUrl = wmi.getStoredProcessUrl(stpName, params, null, di.getLocale());
			System.out.println("STP-URL[" + stpName + "] = " + stpUrl);
			// di.ods issues the request and returns its answer as a Document; the final string
			// argument is passed through unchanged.
			result = di.ods(stpUrl, null, params, true, "SAS Web Analytics 5.3");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}

    /**
     * Merges the hubauth values into each node of result. Rows of the returned data are matched
     * through an e_label child equal to the node id, and the row element, the parent of e_label,
     * is handed on. Nodes with no matching row are left untouched.
     */
    private void setHubAuthInformation(String webmartId, String linksFilename, String nodesFilename,
										Dom dom, Document result)
    {
		try
		{
			Document hubAuth = getHubAuth(webmartId, linksFilename, nodesFilename);

			if (hubAuth != null)
			{
				// getElementsByTagName gathers node elements anywhere in result, which covers
				// referrer and page nodes alike.
				NodeList nList = result.getElementsByTagName("node");

				Element data = dom.findElement(hubAuth.getDocumentElement(), "data");
				if (data != null)
				{
					for (int j = 0; j < nList.getLength(); j++)
					{
						Element n = (Element) nList.item(j);
						String id = dom.getString(n, "id");
						//find the hubAuth "e" node with e_label = id
						Element hnode = dom.findElementByValue(data, "e_label", id, true);
						if (hnode != null)
						{
							addHubAuthInfo(dom, n, (Element) hnode.getParentNode());
						}
					}
				}
				else
				{
					System.out.println("WARNING: No hub/auth <data> element found.");
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
    }
    
    /**
     * Order significant: the first element marks a node as already processed.
     */
    private static String [] hubAuthElements = new String [] {"centr_hub_wt","centr_auth_wt","centr_influence1_wt","centr_influence2_wt","centr_influence1_unwt","centr_influence2_unwt"};
    /**
     * Highest community level probed when looking for the largest e_comm_id_N element in the
     * community data.
     */
    private static final int MAX_COMMUNITY = 20;

	/**
	 * Each value is read from the e_-prefixed column, multiplied by one million and truncated to a
	 * long, so 0.0123456789 becomes 12345 and anything below one millionth becomes 0. The early
	 * return keeps a second call for the same node from adding duplicate children.
	 */
	private void addHubAuthInfo(Dom dom, Element node, Element hnode)
    {
        //defensive programming:
        if (null != dom.findElement(node, hubAuthElements[0]))
        {
            return;
        }

        if (hnode != null)
        {
        	for (int j = 0; j < hubAuthElements.length; j++)
        	{
        		String t = hubAuthElements[j];
        		double d = dom.getDouble(hnode, "e_"+ t);
        		dom.addLong(node, t, (long) (d * 1e6)).setAttribute("type", "uint");
        	}
        }
    }

    /**
     * Adds community ids to nodes matched by e_label and records on the root, as maxCommunityId,
     * the highest community level present in the data.
     */
    private void setCommunityInformation(String webmartId, String linksFilename, String nodesFilename,
										Dom dom, Document result)
    {
		try
		{
			Document communities = getCommunities(webmartId, linksFilename, nodesFilename);
		
			if (communities != null)
			{
				NodeList nList = result.getElementsByTagName("node");

				Element data = dom.findElement(communities.getDocumentElement(), "data");
				if (data != null)
				{
					// Probes from 20 downward and stops at the first e_comm_id_N found; if
					// e_comm_id_3 is the highest present, levels 20 to 4 miss and the loop breaks
					// at 3. If none exists the loop runs out and reports 0.
					int highestCommunity = MAX_COMMUNITY;
                    for (; highestCommunity > 0; --highestCommunity)
                    {
                       Element e = dom.findElement(data, "e_comm_id_" + highestCommunity);
                       if (e != null) break;
                    }

					System.out.println("HIGHEST COMMUNITY ID: " + highestCommunity);
					result.getDocumentElement().setAttribute("maxCommunityId", "" + highestCommunity);

					for (int j = 0; j < nList.getLength(); j++)
					{
						Element n = (Element) nList.item(j);
						String id = dom.getString(n, "id");
						// Rows are matched by their e_label child; the row itself, its parent,
						// carries the community columns.
						Element cnode = dom.findElementByValue(data, "e_label", id, true);
						if (cnode != null)
						{
							addCommunityInfo(dom, n, (Element) cnode.getParentNode());
						}
					}
				}
				else
				{
					System.out.println("WARNING: No communities <data> element found.");
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
    }
    
    /**
     * Copies up to four community levels, comm_id_1 to comm_id_4, from the row's e_comm_id_N
     * columns, skipping empty values; an existing comm_id_1 marks the node as already processed.
     */
    private void addCommunityInfo(Dom dom, Element node, Element cnode)
    {
        //defensive programming:
        if (null != dom.findElement(node, "comm_id_" + 1))
        {
            return;
        }

    	if (cnode != null)
        {
    		for (int j = 1; j <= 4; j++){
    			String t = "comm_id_" + j;
    			String c = dom.getString(cnode,"e_" + t);
				if (c != null && c.length() > 0) dom.addElement(node, t, c);
        	}
    	}
    }

    /**
     * Copies each node's k-core number, then, when options contains kcore, puts still ungrouped
     * nodes into kcore_N groups. It runs after groupNodesByPath, so nodes already in a path group
     * keep that group.
     */
    private void setKCoreInformation(String webmartId, String linksFilename, String nodesFilename,
										Dom dom, Document result, String options)
    {
		try
		{
            Document kcore = getKCore(webmartId, linksFilename, nodesFilename);
		
			if (kcore != null)
			{
                NodeList nList = result.getElementsByTagName("node");

                Element data = dom.findElement(kcore.getDocumentElement(), "data");
                // groups is the element created by _getSessionNetViewXml; new _group entries are
                // appended to it.
                Element groups = dom.findElement(result.getDocumentElement(), "groups");

				if (data != null)
				{
					for (int j = 0; j < nList.getLength(); j++)
					{
						Element n = (Element) nList.item(j);
						String id = dom.getString(n, "id");
						Element knode = dom.findElementByValue(data, "e_label", id, true);
						if (knode != null)
						{
							addKCoreInfo(dom, n, (Element) knode.getParentNode());
						}
					}
				}
				else
				{
					System.out.println("WARNING: No communities <data> element found.");
				}

                if (options.indexOf("kcore") != -1)
                {
                    int cutoff = 1;
                    // The cutoff comes from a kcore=N token: for options "optgraph kcore=3 x" the
                    // substring from kcore= splits on '=' and space into kcore, 3 and x, giving 3.
                    // Without the =N part, or when N does not parse, the cutoff stays 1.
                    int idx = options.indexOf("kcore=");
                    if (idx != -1)
                    {
                        String rest = options.substring(idx);
                        String[] s = rest.split("[= ]");
                        try
                        {
                            cutoff = Integer.parseInt(s[1]);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }

                    // Groups are built from the cutoff down to 1, and a node joins only when its
                    // group reads as empty and its kcore equals g exactly, so nodes above the
                    // cutoff stay ungrouped. A _group element is added only when at least one node
                    // joined, with group_size set to that count.
                    for (int g = cutoff; g >= 1; g--)
                    {
                        int nbrFound = 0;
                        String groupName = "kcore_" + g;
                        String groupId = groupName;
                        for (int j = 0; j < nList.getLength(); j++)
					    {
						    Element n = (Element) nList.item(j);
                            if ("".equals(dom.getString(n, "group")) &&
                                dom.getInt(n, "kcore") == g)
                            {
                                ++nbrFound;
                                dom.addElement(n, "group", groupId);
                            }
                        }

                        if (nbrFound > 0)
                        {
                            Element group = dom.addElement(groups, "_group");
                            dom.addElement(group, "id", groupId);
                            dom.addElement(group, "name", groupName);
                            dom.addElement(group, "nldType", "GROUP");
                            dom.addElement(group, "type", "group");
                            dom.addElement(group, "group_size", "" + nbrFound);
                        }
                    }
                }
            }
				
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
    }

    /**
     * Copies e_kcore as kcore when it is non-empty; an existing kcore child marks the node as
     * already processed.
     */
    private void addKCoreInfo(Dom dom, Element node, Element knode)
    {
        //defensive programming:
        if (null != dom.findElement(node, "kcore"))
        {
            return;
        }

        if (knode != null)
        {
            String t = "kcore";
            String k = dom.getString(knode,"e_" + t);
            if (k != null && k.length() > 0)
            {
                dom.addElement(node, t, k);
            }
        }
    }

    /**
     * Attaches cycle ids to nodes: each e row of the cycles data names a node by e_node_label,
     * matched against node ids under nodes. The highest e_cycle_id over all rows, matched or not,
     * is written to the root as maxCycleId and stays 0 when there are no rows.
     */
    private void setCycleInformation(String webmartId, String linksFilename, String nodesFilename,
										Dom dom, Document result, String options)
    {
		try
		{
			Document cycles = getCycles(webmartId, linksFilename, nodesFilename);
            System.out.println("Cycles: " + dom.nodestring(cycles));
		
            int highestCycleId = 0;

			if (cycles != null)
			{
                Element nodes = dom.findElement(result.getDocumentElement(), "nodes");
                Element data = dom.findElement(cycles.getDocumentElement(), "data");

				if (data != null)
                {
                    NodeList cList = data.getElementsByTagName("e");

                    for (int j = 0; j < cList.getLength(); j++)
                    {
                        Element c = (Element) cList.item(j);
                        String id = dom.getString(c, "e_node_label");
                        Element n = dom.findElementByValue(nodes, "id", id, true);
                        if (n != null)
                        {
                            addCycleInfo(dom, n, c);
                        }
                        highestCycleId = Math.max(highestCycleId, dom.getInt(c, "e_cycle_id"));
                    }
                    System.out.println("HIGHEST CYCLE ID: " + highestCycleId);
                    result.getDocumentElement().setAttribute("maxCycleId", "" + highestCycleId);    
                }
                else
                {
                    System.out.println("WARNING: No cycles <data> element found.");
                }
            }
        }
        catch (Throwable t)
		{
			t.printStackTrace();
		}
    }

    /**
     * Keeps one cycles child per node with distinct cycle_id entries, so a node on several cycles
     * lists each id once.
     */
    private void addCycleInfo(Dom dom, Element node, Element cnode)
    {
        Element cycles = dom.findElement(node, "cycles");
        if (cycles == null)
        {
            cycles = dom.addElement(node, "cycles");
			cycles.setAttribute("type", "xml");
        }

        if (cnode != null)
        {
            String cid = dom.getString(cnode, "e_cycle_id");
            Element cycle = dom.findElementByValue(cycles, "cycle_id", cid, true);
			if (cycle == null) dom.addElement(cycles, "cycle_id", cid);
        }
    }

	/**
	 * views counts the rows that reached the node; addSessionInfo calls it once per row.
	 */
	private void addViews(Dom dom, Element e)
    {
        int newWt = 1 + dom.getInt(e, "views");
		dom.setInt(e, "views", newWt, 0).setAttribute("type", "uint");
	}

    /**
     * Counts sessions that entered the graph at this node; the caller invokes it only on the first
     * row of a session.
     */
    private void addFirstPageCount(Dom dom, Element e)
    {
        int newWt = 1 + dom.getInt(e, "first_page_cnt");
		dom.setInt(e, "first_page_cnt", newWt, 0).setAttribute("type", "uint");
	}

    /**
     * Counts sessions whose last row landed on this node; the caller passes isBounce true for a
     * one-page session, which also raises bounce_cnt.
     */
    private void addLastPageCount(Dom dom, Element e, boolean isBounce)
    {
        int newWt = 1 + dom.getInt(e, "last_page_cnt");
		dom.setInt(e, "last_page_cnt", newWt, 0).setAttribute("type", "uint");
        if (isBounce)
        {
            int newB = 1 + dom.getInt(e, "bounce_cnt");
		    dom.setInt(e, "bounce_cnt", newB, 0).setAttribute("type", "uint");
        }
	}

    /**
     * Adds a link between two pages or increases the flow of an existing one.
     *
     * @return 0 = new link, 1 = duplicate link, 2 = loopback link (self-reference), 3 = duplicate but 2-way link
     */
	private int addLink(Dom dom, Element links, HashMap<String,Element> linkMap, HashMap<String,Element> loopbackLinkMap,
				String page_sk, String parent_sk,
				boolean eliminateLoopback, boolean eliminateTwoWay)
	{
		// Links are keyed as L_parent:page. With eliminateTwoWay a new link is also stored under
		// the reversed key, so a later step the other way finds it. Example: A to B creates L_A:B
		// with flow 1 and result 0; A to B again gives result 1 and flow 2; B to A then finds the
		// same link, sets the arrow to BOTH, returns 3 and raises flow to 3.
		int result = 0;

        //loopback/self-referencing link:
        if (parent_sk.equals(page_sk) && eliminateLoopback)
        {
            result = 2;
            String lid = "L_" + parent_sk + ":" + page_sk;
		    Element link = loopbackLinkMap.get(lid);

		    if (link == null)
		    {
			    link = dom.addElement(links, "link");
			    dom.addElement(link,"id", lid);
			    dom.addElement(link,"nldType", "LINK");
			    dom.addElement(link,"from", parent_sk);
			    dom.addElement(link,"to", page_sk);
			    dom.addElement(link,"arrow", "TO");
			    dom.addInt(link,"flow", 1).setAttribute("type", "uint");
                loopbackLinkMap.put(lid, link);
                // The loopback link is built under links and then detached, so it lives only in
                // loopbackLinkMap: it is absent from the result document and from later
                // getElementsByTagName("link") lists, yet its flow keeps growing here and it is
                // written to the links file.
                link.getParentNode().removeChild(link);
            }
            else
            {
			    int newFlow = 1 + dom.getInt(link,"flow");
			    dom.setInt(link, "flow", newFlow, 0).setAttribute("type", "uint");
            }
        }
        else
        {
            // Self links arrive here when eliminateLoopback is false; d1 and d2 are then the same
            // key and they behave as ordinary links.
            String d1 = "L_" + parent_sk + ":" + page_sk;
		    String d2 = "L_" + page_sk + ":" + parent_sk;

            Element link = linkMap.get(d1);
            if (link != null)
            {
                // A match whose from equals the current parent repeats the same direction;
                // otherwise it was found through the reversed key.
                if (parent_sk.equals(dom.getString(link, "from")))
                {
                    result = 1;
                }
                else
                {
                    result = 3;
                    dom.setElement(link,"arrow", "BOTH");
                }
            }

            if (link == null)
            {
                link = dom.addElement(links, "link");
			    dom.addElement(link,"id", d1);
			    dom.addElement(link,"nldType", "LINK");
			    dom.addElement(link,"from", parent_sk);
			    dom.addElement(link,"to", page_sk);
			    dom.addElement(link,"arrow", "TO");
			    dom.addInt(link,"flow", 1).setAttribute("type", "uint");
            
                linkMap.put(d1, link);
                if (eliminateTwoWay)
                {
                    linkMap.put(d2, link);
                }
            }
            else
            {
                int newFlow = 1 + dom.getInt(link,"flow");
			    dom.setInt(link, "flow", newFlow, 0).setAttribute("type", "uint");
            }
        }

        return(result);
	}

	/** 
	 * note: the basic v1 data model assumption is "zero, one or many profiles per session":
	 * 
	 * @param dom
	 * @param e
	 * @param session_sk
	 * @param profilesXsessions
	 */
	private void addProfileInfo(Dom dom, Element e, String session_sk, Document profilesXsessions)
	{

		// Scans every data row of profilesXsessions for the session key and files each distinct
		// profile_sk under profile_sks, so a session with no profile adds nothing and one with
		// several adds each. The scan is linear and runs once per graph row.
		Element profiles = dom.findElement(e, "profile_sks");
		if (profiles == null)
		{
			profiles = dom.addElement(e, "profile_sks");
			profiles.setAttribute("type", "xml");
		}

		NodeList items = profilesXsessions.getElementsByTagName("data");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element pxs_e = (Element) items.item(i);
			String pxs_s_sk = dom.getString(pxs_e, "session_sk");
			if (session_sk.equals(pxs_s_sk))
			{
				String profile_sk = dom.getString(pxs_e, "profile_sk");
				Element sk = dom.findElementByValue(profiles, "sk", profile_sk, true);
				if (sk == null)
				{
					sk = dom.addElement(profiles, "sk", profile_sk);
				}
			}
		}

	}

	/**
	 * Returns the qt parameter of URLs containing /search/, URL-decoded as UTF-8, or null;
	 * /search/find?x=1&qt=red+shoes gives "red shoes". A qt with an empty value or an extra '=' is
	 * ignored because the split must give exactly two parts; when several qt parameters match the
	 * last wins, and a value that fails to decode is kept raw.
	 */
	private String getSiteSearchTerm(String url)
	{
		String result = null;

		if (-1 != url.indexOf("/search/"))
		{
			int qm = url.indexOf('?');
			if (qm > 0)
			{
				String qs = url.substring(1 + qm);
				String[] qp = qs.split("&");
				for (int q = 0; q < qp.length; q++)
				{
					if (qp[q].startsWith("qt="))
					{
						String[] nvp = qp[q].split("=");
						if (nvp.length == 2)
						{
							result = nvp[1];
							try
							{
								result = URLDecoder.decode(nvp[1], "UTF-8");
							}
							catch (Throwable t)
							{
							}
						}
					}
				}
			}
		}

		return (result);
	}

	/**
	 * Collects the search terms found in node names into a site_search_terms results table and
	 * tags each page node with its term's key. Keys are numbered 1, 2, 3 in order of first
	 * appearance among nodes, and a repeated term reuses its key via the parent data element of
	 * the matching site_search_term_txt.
	 */
	private void assembleInternalSearchInfo(Dom dom, Document result)
	{
		Element siteTerms = dom.addElement(result, "site_search_terms");
		Element results = dom.addElement(siteTerms, "results");

		try
		{
			NodeList nList = result.getElementsByTagName("node");
			Element searchTermE = null;
			int nextSk = 1;

            for (int i = 0; i < nList.getLength(); i++)
			{
				searchTermE = null;
				Element n = (Element) nList.item(i);
				String type = dom.getString(n, "type");

				if (!"referrer".equals(type))
				{
					String url = dom.getString(n, "name");
					String term = getSiteSearchTerm(url);
					if (term != null)
					{
						Element e = dom.findElementByValue(results, "site_search_term_txt", term, false);
						String st_sk;

						if (e == null)
						{
							Element d = dom.addElement(results, "data");
							st_sk = "" + nextSk;
							dom.addInt(d, "site_search_term_sk", nextSk++);
							dom.addElement(d, "site_search_term_txt", term);
						}
						else
						{
							st_sk = dom.getString((Element) e.getParentNode(), "site_search_term_sk");
						}

						Element nodeTerms = dom.findElement(n, "site_search_term_sks");
						if (nodeTerms == null)
						{
							nodeTerms = dom.addElement(n, "site_search_term_sks");
							nodeTerms.setAttribute("type", "xml");
						}
						Element sk = dom.findElementByValue(nodeTerms, "sk", st_sk, true);
						if (sk == null)
						{
							sk = dom.addElement(nodeTerms, "sk", st_sk);
						}
						// Same count pattern as in addSessionInfo: an absent views attribute
						// yields 1, an existing one grows by one.
						String ws = sk.getAttribute("views");
						int w = 0;
						try
						{
							w = Integer.parseInt(ws);
							w++;
						}
						catch (Throwable t)
						{
							w++;
						}
						finally
						{
							sk.setAttribute("views", "" + w);
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Buckets every node by page_path and makes each bucket of at least minGroupSize nodes a
	 * pathgroup whose id and name are the path; pages /a?x=1 and /a?x=2 share the path /a.
	 * Referrer nodes take part too, since their page_path is the referrer text. HashMap iteration
	 * has no fixed order, so the order of the _group elements can vary between runs.
	 */
	private void groupNodesByPath(Dom dom, Document result, int minGroupSize)
	{
		try
		{
			Element groups = dom.findElement(result.getDocumentElement(), "groups");
			HashMap<String,LinkedList<Element>> pathToNodeList = new HashMap<String,LinkedList<Element>>();
			NodeList nList = result.getElementsByTagName("node");

			for (int i = 0; i < nList.getLength(); i++)
			{
				Element n = (Element) nList.item(i);

				String path = dom.getString(n, "page_path");
				LinkedList list = pathToNodeList.get(path);
				if (list == null)
				{
					list = new LinkedList();
					pathToNodeList.put(path, list);
				}
				list.add(n);
			}

			for (Iterator<LinkedList<Element>> lists = pathToNodeList.values().iterator(); lists.hasNext();)
			{
				LinkedList<Element> list = lists.next();
				if (list.size() >= minGroupSize)
				{
					String groupName = dom.getString(list.getFirst(), "page_path");
					String groupId = groupName;
					System.out.println("group(" + groupName + ") size = " + list.size());

					for (int j = 0; j < list.size(); j++)
					{
						dom.addElement(list.get(j), "group", groupId);
					}

					Element group = dom.addElement(groups, "_group");
					dom.addElement(group, "id", groupId);
					dom.addElement(group, "name", groupName);
					dom.addElement(group, "nldType", "GROUP");
					dom.addElement(group, "type", "pathgroup");
					dom.addElement(group, "group_size", "" + list.size());
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Maximum session_sk per library URL, read once and reused for the life of the class, so
	 * session windows stay anchored at the value first read.
	 */
	private static Map<String,String> maxSessionSks = Collections.synchronizedMap(new HashMap<String,String>());

	/**
	 * Builds a clause selecting the newest session keys: with a maximum of 5000, maxSessions "100"
	 * and prefix detail_fact. it yields (detail_fact.session_sk > (5000 - 100)), keys above 4900.
	 * maxSessions is checked before it is spliced in.
	 */
	private String getSessionExpr(String url, String prefix, String maxSessions) throws Exception
	{
		String key = url;
		String maxSk = maxSessionSks.get(key);
		if (maxSk == null)
		{
			Document result = getDataInterface().sql(url, "select max(session_sk) as max from wamart.session_fact", null);
			Dom dom = new Dom();
			maxSk = dom.findString(result.getDocumentElement(), "max");
			maxSessionSks.put(key, maxSk);
		}

		return "(" + prefix + "session_sk > (" + maxSk + " - " + checkedNumberList(maxSessions) + "))";
   	}

	// only a comma separated list of integers may be spliced into the sql text
	private static String checkedNumberList(String s)
	{
		// Accepts a blank string or a comma separated list of optionally negative integers with
		// optional spaces, such as " 3, -4,5 "; anything else raises IllegalArgumentException, and
		// null passes through unchanged.
		if (s != null && !s.matches("\\s*(-?\\d+(\\s*,\\s*-?\\d+)*)?\\s*"))
		{
			throw new IllegalArgumentException("Invalid number list: " + s);
		}
		return s;
	}

	//note: these caches are never cleared, they grow with every distinct query.
	private static Map<String,Document> queryResults = Collections.synchronizedMap(new HashMap<String,Document>());

	/**
	 * Runs queryString against the wamart library of the mart and caches the Document under
	 * webmartId::queryString. Callers receive the cached instance itself, so changes they make
	 * show up on later hits; null results are not cached, so the query runs again next time.
	 */
	private Document runSqlQuery(String webmartId, String queryString) throws Exception
	{
		String key = webmartId + "::" + queryString;
		Document result = queryResults.get(key);
		if (result == null)
		{
			DataInterface di = getDataInterface();
			WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, di);
			String url = wmi.getLibraryUrl("wamart");
			System.out.println("WEBMART [" + webmartId + "] url = " + url);
			System.out.println(url + ": " + queryString);
			long start = System.currentTimeMillis();
			result = di.sql(url, queryString, null);
			long duration = System.currentTimeMillis() - start;
			System.out.println("Query took " + duration + " ms");
			if (result != null) queryResults.put(key, result);
		}

		return result;
	}

	/**
	 * Restricts the search-term counts to an explicit, checked list of session keys.
	 */
	public Document getSearchTermsForSessions(String webmartId, String sessionList, String keywords, String profileSks, String options) throws Exception
	{
		return runSearchTermsQuery(webmartId, "session_fact.session_sk in (" + checkedNumberList(sessionList) + ")", keywords, profileSks, options);
	}

	public Document getSearchTerms(String webmartId, String maxSessions, String keywords, String profileSks, String options) throws Exception
	{
		WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
		String url = wmi.getLibraryUrl("wamart");

        // A maxSessions containing a parenthesis is replaced by 100000 before the relative window
        // is built.
        if (maxSessions.indexOf("(") != -1) maxSessions = "100000";

		return runSearchTermsQuery(webmartId, getSessionExpr(url, "session_fact.", maxSessions), keywords, profileSks, options);
	}

	/**
	 * Counts hits per search term over sessions matching sessionWhere, optionally narrowed to
	 * sessions of given profiles and to given term keys, ordered by hits and then text. Given
	 * keywords are also written into the result as search_term_sks, which lands in the cached
	 * Document.
	 */
	private Document runSearchTermsQuery(String webmartId, String sessionWhere, String keywords, String profileSks, String options) throws Exception
	{
		WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
		wmi.getLibraryUrl("wamart");

		String queryString = "select distinct(search_term_dim.search_term_sk) "
								+ "     ,search_term_dim.search_term_txt "
								+ "     ,count(*) as hits "
								+ " from wamart.search_term_dim,wamart.session_fact "
								+ " where search_term_dim.search_term_sk = session_fact.search_term_sk "
								+ "   and " + sessionWhere;

		if (profileSks != null && profileSks.length() > 0)
		{
			queryString += "    and session_fact.session_sk in (select session_sk "
							+ " from wamart.profile_x_session where profile_sk in (" + checkedNumberList(profileSks) + "))";
		}

		if (keywords != null && keywords.length() > 0)
		{
			queryString += "  and search_term_dim.search_term_sk in (" + checkedNumberList(keywords) + ")";
		}

		queryString += " group by search_term_dim.search_term_sk order by hits desc, search_term_txt";

		Document result = runSqlQuery(webmartId, queryString);
		if (keywords != null && keywords.length() > 0)
		{
			_dom.setElement(result, "search_term_sks", keywords);
		}

		if (options.indexOf("showresult") != -1) System.out.println(_dom.nodestring(result));

		return result;
	}

	/**
	 * Lists profile keys and descriptions: all of them when profileSks is empty, otherwise the
	 * checked subset, which is echoed into the result as profile_sks.
	 */
	public Document getDistinctProfiles(String webmartId, String profileSks, String options) throws Exception
	{
		WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
		wmi.getLibraryUrl("wamart");

		String queryString;

		if (profileSks != null && profileSks.length() > 0)
		{
			queryString = "select profile_sk,profile_desc "
						+ " from wamart.profile_dim where profile_dim.profile_sk in (" + checkedNumberList(profileSks) + ")";
		}
		else
		{
			queryString = "select profile_sk,profile_desc "
						+ " from wamart.profile_dim";
		}

		Document result = runSqlQuery(webmartId, queryString);
		if (profileSks != null && profileSks.length() > 0)
		{
			_dom.setElement(result, "profile_sks", profileSks);
		}

		if (options.indexOf("showresult") != -1) System.out.println(_dom.nodestring(result));
		
		return result;
	}

	/**
	 * Fetches session-to-profile pairs over the same session window as the graph query; the empty
	 * prefix leaves session_sk unqualified. The result feeds addProfileInfo.
	 */
	private Document getProfilesXSessions(String webmartId, String url, String maxSessions, String profileSks,
										  String options) throws Exception
	{
		String queryString = "select session_sk,profile_sk "
				+ " from wamart.profile_x_session where " + getSessionExpr(url, "", maxSessions);
		if (profileSks != null && profileSks.length() > 0)
		{
			queryString += " and profile_sk in (" + checkedNumberList(profileSks) + ")";
		}

		Document result = runSqlQuery(webmartId, queryString);
		if (options.indexOf("showresult") != -1)
		{
			Dom dom = new Dom();
			System.out.println(dom.nodestring(result));
		}

		return result;
	}

	/**
	 * Built graphs keyed by every argument of getSessionNetViewXml; a failed build throws before
	 * it can be stored.
	 */
	private static Map<String,Document> nodeLinkResults = Collections.synchronizedMap(new HashMap<String,Document>());

	public Document getSessionNetViewXml(String webmartId,
										 Date startDate,
										 Date endDate,
										 String maxSessions,
										 String keywords,
										 String profileSks,
										 String maxSeqNo,
										 String options) throws Exception
	{
		// Dates enter the key through Date.toString and are handed to the builder; the SQL selects
		// sessions by key window only.
		String key = webmartId + ":" + startDate + ":" + endDate + ":" + maxSessions + ":" + keywords + ":" +
						profileSks + ":" + maxSeqNo + ":" + options;
		Document result = nodeLinkResults.get(key);
		if (result == null)
		{
			WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
			String url = wmi.getLibraryUrl("wamart");

			String queryString;
			// Each row is one page view with its previous page, referrer, time on page and session
			// keys; page and parent URLs come from correlated lookups in page_dim. Rows with
			// status 302 and pages ending in .swf are left out.
			queryString = "   select page_sk"
						+ "          ,previous_page_sk"
						+ "          ,detail_fact.referrer_sk"
                        + "           ,detail_fact.seconds_spent_on_page_cnt"
						+ "           ,session_fact.session_sk"
						+ "           ,session_fact.search_term_sk"
						+ "           ,session_fact.search_engine_sk"
                        + "           ,referrer_txt"
						+ "          ,(select page_url_txt from wamart.page_dim where page_dim.page_sk = detail_fact.page_sk) as page_url_txt"
						+ "         ,(select page_url_txt from wamart.page_dim where page_dim.page_sk = detail_fact.previous_page_sk) as parent_url_txt"
						+ "      from wamart.detail_fact,wamart.referrer_dim,wamart.session_fact"
						+ "    where detail_fact.referrer_sk = referrer_dim.referrer_sk"
						+ "       and detail_fact.session_sk = session_fact.session_sk"
                        + "      and detail_fact.status_cd <> 302"
                        + "      and detail_fact.page_sk not in (select page_sk from wamart.page_dim where page_url_txt like '%.swf')"
						+ "      and " + getSessionExpr(url, "detail_fact.", maxSessions);
			if (maxSeqNo != null && maxSeqNo.length() > 0)
			{
				queryString += "      and (detail_fact.sequence_no <= " + checkedNumberList(maxSeqNo) + ")";
			}

			if (keywords != null && keywords.length() > 0)
			{
				queryString += "      and session_fact.search_term_sk in (" + checkedNumberList(keywords) + ")";
			}

			if (profileSks != null && profileSks.length() > 0)
			{
				queryString += "    and detail_fact.session_sk in (select distinct session_sk "
						+ " from wamart.profile_x_session where profile_sk in (" + checkedNumberList(profileSks) + "))";
			}
			// Ordering by detail_sk fixes the row order the builder walks: each change of
			// session_sk between consecutive rows starts a new session, and the previous row's
			// page becomes the parent.
			queryString += "    order by detail_fact.detail_sk";

			if (options == null) options = "";
			
			// One flag drives both loopback and two-way elimination in addLink.
			boolean optimize = true;
			result = _getSessionNetViewXml(webmartId, startDate, endDate, queryString, maxSessions, profileSks, options, optimize, optimize);
			if (result != null) nodeLinkResults.put(key, result);
		}
		else
		{
			System.out.println("nodeLink cache hit " + key);
		}
		// options can still be null on a cache hit, hence the second default.
		if (options == null) options = "";

		if (options.indexOf("showresult") != -1) System.out.println(_dom.nodestring(result));
		// fileresult writes the graph to a file under /tmp/nld named after maxSessions.
		if (options.indexOf("fileresult") != -1) _dom.outfile(result.getDocumentElement(), "/tmp/nld/combined-" + maxSessions + ".xml");

		return result;
	}

	/**
	 * Builds the graph in three phases: walk the SQL rows into nodes and links, export links and
	 * nodes to temporary files and normalise flows, then annotate with groups, search terms and
	 * stored process results.
	 */
	private Document _getSessionNetViewXml(String webmartId, Date startDate, Date endDate, String queryString,
											String maxSessions, String profileSks, String options,
											boolean eliminateLoopback, boolean eliminateTwoWay) throws Exception
	{
		Dom dom = new Dom();
		Document result = dom.create("netViewData");
		if (options == null) options = "";
		System.out.println("OPTIONS: " + options);
        // nCnt and lCnt become the node_cnt and link_cnt attributes; sCnt and dCnt count loopback
        // and two-way steps for the log.
        int nCnt = 0;
        int lCnt = 0;
        int sCnt = 0;
        int dCnt = 0;
        int cnCnt = 0;
        int cpCnt = 0;
        // linkMap holds every visible link under its key and, with two-way elimination, under its
        // reversed key; loopbackLinkMap holds the detached self links.
        HashMap<String,Element> linkMap = new HashMap<String,Element>();
        HashMap<String,Element> loopbackLinkMap = new HashMap<String,Element>();
        int linkStatus;
		int maxFlow = 0;

		try
		{
			getDataInterface();
			WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
			String url = wmi.getLibraryUrl("wamart");
			Document document = runSqlQuery(webmartId, queryString);
			if (document != null)
			{
				Element nodes = dom.addElement(result, "nodes");
				Element links = dom.addElement(result, "links");
				dom.addElement(result, "groups");
				// Fetched once per build and scanned by addProfileInfo for every row.
				Document profileD = getProfilesXSessions(webmartId, url, maxSessions, profileSks, options);

				NodeList items = document.getElementsByTagName("data");
				Element node = null;
				String last_rnode_sk = null; //track last referrer node to link it to the next one
				// Lets the first referrer-to-referrer link also mark the very first referrer node
				// r_linked, since no earlier referrer existed to link it when it was created.
				boolean firstRhookup = true;
				Element parentE = null;
				String lastSessionSk = null;
				boolean newSession = false;
				// Counts the rows of the current session; it decides the bounce flag when the
				// session is closed.
				int sessionLen = 0;

				for (int i = 0; i < items.getLength(); i++)
				{
					Element e = (Element) items.item(i);
					String session_sk = dom.getString(e, "session_sk");
					String page_sk = dom.getString(e, "page_sk");
					String page_url;
					String parent_url;
					String parent_sk;

					// A change of session key starts a session with no parent page, so the row is
					// hooked to a referrer node below.
					if (!session_sk.equals(lastSessionSk))
					{
						parent_sk = parent_url = "";
                        newSession = true;
                        // Closes the previous session on its last page before the counters reset;
                        // a session of exactly one page also counts as a bounce. The final session
                        // of the result set is closed after the loop.
                        if (node != null) addLastPageCount(dom, node, sessionLen == 1);
                        sessionLen = 1;
					}
					else
					{
						// Within a session the parent is the node of the previous row; parentE is
						// set at the end of every iteration.
						parent_sk = dom.getString(parentE, "page_sk");
						parent_url = dom.getString(parentE, "page_path");
                        newSession = false;
                        ++sessionLen;
					}

					// ------------------------------------------
					// External hookup...
					// ------------------------------------------
					page_url = dom.getString(e, "page_url_txt");
                    // An empty URL becomes "(No URI)", so such pages still get a name and a path.
                    if (page_url.length() == 0)
                    {
                        page_url = "(No URI)";
                    }
					String page_path = page_url;
					String parent_path = parent_url;
					// Paths drop the query string, so /a?x=1 gives /a; a '?' at position 0 is
					// kept.
					int qm = page_path.indexOf('?');
					if (qm > 0) page_path = page_path.substring(0, qm);
					qm = parent_path.indexOf('?');
					if (qm > 0) parent_path = parent_path.substring(0, qm);

					// is a (session start true) hookup
					if (parent_sk.length() == 0)
					{
						// Handle R_n -> P_1 relationship
						String refer_sk = dom.getString(e, "referrer_sk");
						String r_name = dom.getString(e, "referrer_txt");
						// Referrers with a key share one node r_<key>; rows without a referrer key
						// each get their own node R_<row index>.
						String rid = (refer_sk.length() > 0) ? "r_" + refer_sk : "R_" + i;
						Element rnode = dom.findElement(nodes, "node", "id", rid);

						if (rnode == null)
						{
							rnode = dom.addElement(nodes, "node");
							nCnt++;
							if (r_name.length() == 0)
							{
								r_name = "Referrer_" + refer_sk;
							}
							rnode.setAttribute("id", rid);
							rnode.setAttribute("page_path", r_name);  //for sorting popular access paths
							dom.addElement(rnode, "id", rid);
							dom.addElement(rnode, "page_sk", rid);
							dom.addElement(rnode, "name", r_name);
							dom.addElement(rnode, "page_path", r_name);  //same as above to provide path
							dom.addElement(rnode, "nldType", "NODE");
							dom.addElement(rnode, "type", "referrer");
							dom.addInt(rnode, "views", 0);
							dom.addElement(rnode, "state", "notlinked");
                            dom.addElement(rnode, "first_page_cnt", "0").setAttribute("type", "uint");
                            dom.addElement(rnode,  "last_page_cnt", "0").setAttribute("type", "uint");
                            dom.addElement(rnode,  "bounce_cnt", "0").setAttribute("type", "uint");
							// Each new referrer node is chained to the previously created one by
							// an undirected link of flow 1, so referrer nodes form a chain in
							// creation order; the chain link counts in lCnt.
							if (last_rnode_sk != null)
							{
								lCnt++;
								Element rlink = dom.addElement(links, "link");
								dom.addElement(rlink,"id", "L_" + last_rnode_sk + ":" + rid);
								dom.addElement(rlink,"nldType", "LINK");
								dom.addElement(rlink,"from", last_rnode_sk);
								dom.addElement(rlink,"to", rid);
								dom.addElement(rlink,"arrow", "NONE");
								dom.addInt(rlink,"flow", 1).setAttribute("type", "uint");
								dom.setElement(rnode, "state", "r_linked");
								if (firstRhookup)
								{
									Element l = dom.findElement(nodes, "node", "id", last_rnode_sk);
									if (l != null)
									{
										dom.setElement(l, "state", "r_linked");
									}
									else
									{
										System.out.println("ERROR: can't find last rnode: " + last_rnode_sk);
									}
									firstRhookup = false;
								}
							}
							last_rnode_sk = rid;
						}

						// The referrer node receives the session keys of the starting row and then
						// becomes the parent, so the first page links from it.
						addSessionInfo(dom, rnode, e, profileD);
						parent_sk = rid;
						parent_path = r_name;
						parent_url = r_name;
					}

					// ------------------------------------------
					// Normal page hookup...
					// ------------------------------------------
					// Note that Page_path is the path w/o query string info.  Use this for grouping.
					// page_url is the full url.
					// page_name (currently) is the full URL and is only (still) used for display
					String page_name = page_url;
					// Page nodes are keyed by page_sk; a page seen again reuses its node and only
					// accumulates counters.
					node = dom.findElement(nodes, "node", "id", page_sk);
					if (node == null)
					{
						nCnt++;
						node = dom.addElement(nodes, "node");
						node.setAttribute("id", page_sk);
						node.setAttribute("page_sk", page_sk);
						node.setAttribute("page_path", page_path);
						dom.addElement(node, "id", page_sk);
						dom.addElement(node, "page_sk", page_sk);
						dom.addElement(node, "page_path", page_path);
						dom.addElement(node, "name", page_name);
						dom.addElement(node, "nldType", "NODE");
						dom.addElement(node, "type", "page");
						dom.addElement(node, "state", "notlinked");
                        dom.addElement(node, "first_page_cnt", "0").setAttribute("type", "uint");
                        dom.addElement(node, "last_page_cnt", "0").setAttribute("type", "uint");
                        dom.addElement(node, "bounce_cnt", "0").setAttribute("type", "uint");
					}

                    addSessionInfo(dom, node, e, profileD);
                    // first_page_cnt is raised on the first page of a session, not on the
                    // referrer.
                    if (newSession) addFirstPageCount(dom, node);

					// Handles addLink's code: a new link marks both ends linked; loopback and
					// two-way steps are counted; a plain duplicate needs nothing more because
					// addLink already raised the flow.
					linkStatus = addLink(dom, links, linkMap, loopbackLinkMap, page_sk, parent_sk, eliminateLoopback, eliminateTwoWay);
					switch (linkStatus)
					{
						case 0: //new link
							lCnt++;
							dom.setElement(node, "state", "linked");
							Element p = dom.findElement(nodes, "node", "id", parent_sk);
							if (p != null)
							{
								dom.setElement(p, "state", "linked");
							}
							else
							{
								System.out.println("ERROR: can't find parent node: " + parent_sk);
							}
							break;
						case 1: //duplicate link
							; break;
                        case 2: //loopback/self-referencing link
                            ++sCnt; break;
                        case 3: //duplicate link that told us the intersection of from/to is 2-way
                            ++dCnt; break;
                        default: throw new IllegalArgumentException("ERROR: unknown link status: " + linkStatus);
                    }

					// The current node becomes the next row's parent if the session continues.
					parentE = node;
					lastSessionSk = session_sk;
				}
				if (node != null) addLastPageCount(dom, node, sessionLen == 1);
			}
		}
		catch (Exception e)
		{
            e.printStackTrace();
            // a failed build is not a graph, and is not cached
            throw e;
		}

		// These lists are taken after the build step and after loopback links were detached, so
		// loopback links are not included here.
		NodeList lList = result.getElementsByTagName("link");
		NodeList nList = result.getElementsByTagName("node");
		Element links = dom.findElement(result.getDocumentElement(), "links");
		Element nodes = dom.findElement(result.getDocumentElement(), "nodes");

		File linksFile = null;
		File nodesFile = null;
		PrintStream lps = null;
		PrintStream nps = null;
		String linksFilename = null;
		String nodesFilename = null;

		try
		{
			// Each file step is guarded on its own; when a file cannot be created or opened its
			// stream stays null, nothing is written to it, and its name is passed on as "ERROR".
			linksFile = File.createTempFile("optgraph-links", ".txt");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			nodesFile = File.createTempFile("optgraph-nodes", ".txt");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			lps = new PrintStream(linksFile);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			nps = new PrintStream(nodesFile);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		linksFilename = (linksFile != null) ? linksFile.getAbsolutePath() : "ERROR";
		nodesFilename = (nodesFile != null) ? nodesFile.getAbsolutePath() : "ERROR";

		//stream link data to optgraph for community support...
		if (options.indexOf("optgraph") != -1) System.out.println("---------- BEGIN OPTGRAPH LINK DATA (from, to, flow) (file: " + linksFilename + ") ----------");
		// Writes one "from to flow" line per visible link; only links with a page at one end or
		// both are kept, which drops the referrer chain. A link from r_7 to 42 with flow 3 becomes
		// "r_7 42 3".
		for (int i = 0; i < lList.getLength(); i++)
		{
			Element e = (Element) lList.item(i);
			String from = dom.getString(e, "from");
			String to = dom.getString(e, "to");
			Element f = dom.findElement(nodes, "node", "id", from);
			Element t = dom.findElement(nodes, "node", "id", to);

			if (f == null || t == null)
			{
				System.out.println("BOGUS LINK " + dom.getString(e, "id") + " " + f + " " + t);
			}

			int flow  = dom.getInt(e,"flow");
			// maxFlow covers all visible links, including those not written to the file, but no
			// loopback links.
			maxFlow = Math.max(flow, maxFlow);
			String ft = dom.getString(f, "type");
			String tt = dom.getString(t, "type");
			//only links touching a page node are passed to optgraph
			if ("page".equals(ft) || "page".equals(tt))
			{
				if (options.indexOf("optgraph") != -1) System.out.println(from + " " + to + " " + flow);
				if (lps != null) lps.println(from + " " + to + " " + flow);	
			}
		}

        //Output loop-back links weighted by flow:
        if (lps != null)
        {
            // Detached loopback links are appended after the visible ones, each with its
            // accumulated flow.
            Iterator<Element> loopbackLinks = loopbackLinkMap.values().iterator();
            int j = 0;
            while (loopbackLinks.hasNext())
            {
                Element loopbackE = loopbackLinks.next();
                String from = dom.getString(loopbackE, "from");
                String to = dom.getString(loopbackE, "to");
                int flow = dom.getInt(loopbackE,"flow");
                lps.println(from + " " + to + " " + flow);	
                if (options.indexOf("optgraph") != -1) System.out.println(">>include optgraph loopback<< " + from + " " + to + " " + flow);
                ++j;
            }
        }
		if (options.indexOf("optgraph") != -1) System.out.println("---------- END OPTGRAPH LINK DATA ----------\n");

		//stream node data to optgraph for community support...
        if (options.indexOf("optgraph") != -1) System.out.println("---------- BEGIN OPTGARPH NODE DATA (id, label, weight) (file: " + nodesFilename + ") ----------");
		// Writes "index id weight" per node, the index being the node's position in document
		// order.
		for (int j = 0; j < nList.getLength(); j++)
		{
			Element n = (Element) nList.item(j);
			String id = dom.getString(n,"id");
            //weight by seconds on page when requested, otherwise by views
            String wt = (options.indexOf("secs_on_page") == -1) ? dom.getString(n,"views") : dom.getString(n,"seconds_on_page");

			// These two searches only feed the diagnostic for a node with no link either way;
			// nodes still marked notlinked are logged as well.
			Element flink = dom.search(links,"from", null, null, id);
			Element tlink = dom.search(links,"to", null, null, id);

			if (flink == null && tlink == null)
			{
				System.out.println("BOGUS NODE " + id + " " + flink + " " + tlink);
			}

			String state = dom.getString(n, "state");
			if ("notlinked".equals(state))
			{
				System.out.println("BOGUS NODE (not linked): " + id);
			}

            if (options.indexOf("optgraph") != -1) System.out.println(j + " " + id + " " + wt);
			if (nps != null) nps.println(j + " " + id + " " + wt);
		}
		if (options.indexOf("optgraph") != -1) System.out.println("---------- END OPTGRAPH NODE DATA ----------");
        System.out.println("maxFlow = " + maxFlow);
		// Closing here, before the stored processes run, completes both files before they are
		// read; the files are deleted only after all three requests.
		if (lps != null) lps.close();
		if (nps != null) nps.close();

		//scale link flow to the range 1..50 when the maximum flow exceeds 50
		for (int i = 0; i < lList.getLength(); i++)
		{
			Element e = (Element) lList.item(i);
			int flow = dom.getInt(e, "flow");

			// Example: with maxFlow 200, flow 10 gives 10/200*50 = 2.5, stored as 2, and flow 1
			// gives 0.25, raised to 1. When maxFlow is 50 or less, nflow equals flow.
			if (maxFlow > 50)
			{
				double newFlow = Math.max(1.0 * flow / maxFlow * 50.0, 1.0);
				dom.setInt(e,"nflow", (int) newFlow, 0).setAttribute("type", "uint");
			}
			else
			{
				dom.setInt(e,"nflow", flow, 0).setAttribute("type", "uint");
			}
		}

		// Path grouping runs before setKCoreInformation, which only groups nodes left without a
		// group; no.path.groups skips it so k-core groups can take every node.
		if (options.indexOf("no.path.groups") == -1) groupNodesByPath(dom, result, 5);
		assembleInternalSearchInfo(dom, result);
		setCommunityInformation(webmartId, linksFilename, nodesFilename, dom, result);
		setHubAuthInformation(webmartId, linksFilename, nodesFilename, dom, result);
		setKCoreInformation(webmartId, linksFilename, nodesFilename, dom, result, options);
		if (linksFile != null) linksFile.delete();
		if (nodesFile != null) nodesFile.delete();

		// node_cnt counts the referrer and page nodes created; link_cnt counts chain links and new
		// page links, not loopbacks or repeats.
		result.getDocumentElement().setAttribute("node_cnt", "" + nCnt);
		result.getDocumentElement().setAttribute("link_cnt", "" + lCnt);
        System.out.println(nCnt + " nodes " + lCnt + " links: " + loopbackLinkMap.size() + " self-refs and " + dCnt + " dups eliminated.");
        if (cnCnt > 0 || cpCnt > 0)
        {
            System.out.println("   -> compressed " + cnCnt + " nodes and " + cpCnt + " parent nodes");
        }

		return (result);
	}

	public Document getFunnels(String webmartId) throws Exception
	{
		// Funnel definitions come straight from the mart interface of the given mart.
		getDataInterface();
		WebMartInterface wmi = WebMartService.getWebMartInterface(webmartId, getDataInterface());
		return wmi.getFunnels();
	}

}
