<%-- The sample portlet's error page. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Error</title></head>
<body><p class="error"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("sample.errormessage"))) %></p></body></html>
