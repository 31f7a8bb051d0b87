<%-- The sample portlet's viewer: the state the portlet keeps in the session. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Viewer</title></head>
<body>
<p>State: <span id="state"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(session.getAttribute("sample.key1." + request.getParameter("portlet.id")))) %></span></p>
</body></html>
