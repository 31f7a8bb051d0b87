<%-- The sample portlet's default view: the portlet's metadata key and type. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Portlet</title></head>
<body>
<p>Portlet <span id="portletKey"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("portletKey")) %></span>
<% if (request.getParameter("portletType") != null) { %>
 of type <span id="portletType"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("portletType")) %></span>
<% } %></p>
</body></html>
