package com.ralnoro.portal.portlet.remote;

import com.ralnoro.portal.portlet.RemotePortletContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the vendor portal's remote portlet toolkit. The portal stand-in is the client: it
 * sends the portlet's context in the request parameters portlet.id, portlet.key and portlet.mode,
 * the action in portlet.action (none: "default") and a log-off as portlet.logoff=true.
 */
public class RemotePortletToolkitUtil {
    public static boolean isLogoffRequest(HttpServletRequest request) {
        return "true".equals(request.getParameter("portlet.logoff"));
    }

    /** @return the context the request carries, or null when it carries none */
    public static RemotePortletContext getRemotePortletContext(HttpServletRequest request) {
        String id = request.getParameter("portlet.id");
        return id == null ? null : new RemotePortletContext(id, request.getParameter("portlet.key"),
                request.getParameter("portlet.mode") == null ? "view" : request.getParameter("portlet.mode"));
    }

    public static String getAction(HttpServletRequest request, RemotePortletContext context) {
        String action = request.getParameter("portlet.action");
        return action == null ? "default" : action;
    }
}
