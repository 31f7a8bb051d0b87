package com.ralnoro.portal.portlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the vendor portal: the URL that brings a remote portlet an action, with the
 * portlet's context in the request parameters the portal toolkit stand-in reads.
 */
public class NavigationUtil {
    public static String buildBaseURL(RemotePortletContext context, HttpServletRequest request, String action) {
        return request.getContextPath() + request.getServletPath() + "?portlet.id=" + context.getId() + "&portlet.key="
                + context.getPortletEntityKey() + "&portlet.mode=" + context.getMode() + "&portlet.action=" + action;
    }
}
