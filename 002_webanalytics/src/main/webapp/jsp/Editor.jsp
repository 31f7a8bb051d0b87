<%-- The sample portlet's editor: the state to keep, sent back with Ok or Cancel. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<% String url = (String) request.getAttribute("sample.editok.url"); %>
<html><head><title>Editor</title></head>
<body>
<form method="post" action="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(url) %>">
  <input type="text" name="sample.editfield1.name" value="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(session.getAttribute("sample.key1." + request.getParameter("portlet.id")))) %>"/>
  <input type="submit" name="submit" value="Ok"/>
  <input type="submit" name="submit" value="Cancel"/>
</form>
</body></html>
