<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${sessionScope.projectUrlDesc}"/> 登录</title></head>
<body>
<h1><c:out value="${sessionScope.projectUrlDesc}"/></h1>
<p class="msg"><c:out value="${msg}"/></p>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.login">
<% ss.user.UserDevRunB yhsb = (ss.user.UserDevRunB) request.getAttribute("YHSB"); if (yhsb != null) { %>
  <input type="hidden" name="sbbs" value="<%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(yhsb.id) %>">
  <input type="hidden" name="mdToken" value="<%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(yhsb.token) %>">
<% } %>
  <label>用户名 <input name="yhm"></label>
  <label>密码 <input name="mm" type="password"></label>
  <button type="submit">登录</button>
</form>
</body>
</html>
