<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<% if (request.getParameter("error") != null) { %>
<p>Sign-in failed (error <%= StringEscapeUtils.escapeHtml(request.getParameter("error")) %><%
    if (request.getParameter("surplusAttempts") != null) {
        %>, attempts left: <%= StringEscapeUtils.escapeHtml(request.getParameter("surplusAttempts")) %><%
    } %>).</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
    <label>User <input type="text" name="j_username"></label>
    <label>Password <input type="password" name="j_password"></label>
    <input type="submit" value="Sign in">
</form>
</body>
</html>
