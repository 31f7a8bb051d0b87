<%-- The sample portlet's help. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Help</title></head>
<body><p>This portlet keeps one value per portlet in the session: edit it, and the viewer shows it.</p></body></html>
