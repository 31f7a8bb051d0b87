<%-- Shown when a second client starts in a web session that already has one. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Client already running</title></head>
<body><p>This session already has a client running. Close it, or sign in again in a new browser session.</p></body></html>
