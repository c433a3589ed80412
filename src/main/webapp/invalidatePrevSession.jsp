<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Signed in elsewhere</title></head>
<body>
<p>You are signed in in another session. Continue here and end the other sessions?</p>
<form method="post" action="<%= request.getContextPath() %>/j_confirm_invalidate_previous_session">
    <input type="submit" value="Continue">
</form>
</body>
</html>
