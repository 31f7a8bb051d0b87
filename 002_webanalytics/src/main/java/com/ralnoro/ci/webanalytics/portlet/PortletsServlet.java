package com.ralnoro.ci.webanalytics.portlet;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataServlet;
import com.ralnoro.portal.metadata.PortletInterface;
import com.ralnoro.portal.portlet.NavigationUtil;
import com.ralnoro.portal.portlet.RemotePortletContext;
import com.ralnoro.portal.portlet.remote.RemotePortletToolkitUtil;
import com.ralnoro.services.information.metadata.MetadataInterface;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* This class implements an example portlet keeping a state, called the viewer.
* The state can be changed in edit mode, and displayed in view mode.
*/
public class PortletsServlet extends HttpServlet {
	public final static String ERROR_MESSAGE = "sample.errormessage";
	public final static String EDIT_OK = "sample.editok.url";
	public final static String EDIT_CANCEL = "sample.editcancel.url";
	public final static String EDIT_FIELD1 = "sample.editfield1.name";
	public final static String DATA_KEY1  = "sample.key1.";

	/**
	 * This is the entry point method of the portlet.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		processRequest(request, response);
	}

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    	processRequest(request, response);
	}
	
	public boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		System.err.println("PROCESS");
		try {
			// Get the current http session and servlet context
			HttpSession session = request.getSession();
			ServletContext sc = getServletConfig().getServletContext();

			// Check for logoff
			if (RemotePortletToolkitUtil.isLogoffRequest(request)) {
				// After invalidating the session nothing is forwarded, and false tells the caller
				// no page was rendered.
				session.invalidate();
				return false;
			}
			
			// Get the remote portlet context
			RemotePortletContext pcontext = RemotePortletToolkitUtil.getRemotePortletContext(request);
			if (pcontext == null) {
				request.setAttribute(ERROR_MESSAGE, "No remote portlet context");
                RequestDispatcher rd = sc.getRequestDispatcher("/jsp/Error.jsp");
				rd.forward(request, response);
				return false;
			}
			String pid = pcontext.getId();
			// State is stored per portlet id in the shared session, so two instances of this
			// portlet in one session keep separate values; it is seeded only on the first request
			// for that id.
			if (session.getAttribute(DATA_KEY1+pid) == null)
				session.setAttribute(DATA_KEY1+pid, "initial state");
			
			// Determine the URL to forward the request to
			String jspurl = null;
			String action = RemotePortletToolkitUtil.getAction(request, pcontext);
			// A page refresh and the default action both render the portlet page; action names are
			// matched ignoring case.
			if (action.equalsIgnoreCase("com.ralnoro.portal.remote.portlet.action.pagerefresh") || action.equalsIgnoreCase("default")) {
				// Look up the portlet's metadata and pass its key and type to the portlet page
				DataInterface di = DataServlet.getDataInterface(request);
				MetadataInterface mi = di.fetch(pcontext.getPortletEntityKey());
				jspurl = "/Portlets.jsp";
				jspurl = jspurl + "?";				
				jspurl = jspurl + "portletKey=";			
				// The key is appended to the URL without encoding, and portletType is added only
				// when the fetched metadata is a portlet.
				jspurl = jspurl + Data.getSearchId(mi);
				if (mi instanceof PortletInterface) {
					jspurl = jspurl + "&";				
					jspurl = jspurl + "portletType=";			
					jspurl = jspurl + ((PortletInterface) mi).getPortletType();
				}

			} else if (action.equalsIgnoreCase("urlsubmit")){
				jspurl = "/jsp/Viewer.jsp";
				
			// Handle the viewer form submit
			} else if (action.equalsIgnoreCase("formsubmit")) {
				jspurl = "/jsp/Viewer.jsp";

			// Prepare the edit screen to be displayed
			} else if (action.equalsIgnoreCase("startedit")) {
				// Mode is reset before building the submit URL, so the URL built next reflects the
				// reset mode.
				pcontext.resetMode();
				// Both OK and Cancel post back to the same "endedit" URL; the submit button value
				// tells them apart.
				String submiturl = NavigationUtil.buildBaseURL(pcontext, request, "endedit");
				request.setAttribute(EDIT_OK, submiturl);
				request.setAttribute(EDIT_CANCEL, submiturl);
				jspurl = "/jsp/Editor.jsp";
				
			// Store the edited state if the edit was confirmed, then show the viewer
			} else if (action.equalsIgnoreCase("endedit")) {
				String submit = request.getParameter("submit");
				// Only an "Ok" submit (any case) stores the edited value; cancel or a missing
				// submit parameter leaves the stored state unchanged. A null field value is stored
				// as-is.
				if (submit != null && submit.equalsIgnoreCase("Ok")) {
					String data = request.getParameter(EDIT_FIELD1);
					session.setAttribute(DATA_KEY1+pid, data);
				}
				jspurl = "/jsp/Viewer.jsp";
				
			} else if (action.equalsIgnoreCase("help")) {
				jspurl = "/jsp/Help.jsp";
				
			// Unknown action
			} else {
				request.setAttribute(ERROR_MESSAGE, "Unknown portlet action: " + action);
				jspurl = "/jsp/Error.jsp";
			}
			
			// Forward the request to the current URL
			System.err.println("JSP URL: " + jspurl);
			RequestDispatcher rd = sc.getRequestDispatcher(jspurl);
			rd.forward(request, response);
			
			// True means a page was forwarded, including the error page for an unknown action.
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including forward errors, is rethrown wrapped so the container
			// reports it.
			throw new ServletException(e);
		}
	}
}
