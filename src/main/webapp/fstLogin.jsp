<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${sessionScope.projectUrlDesc} 登录</title></head>
<body>
<h1>${sessionScope.projectUrlDesc}</h1>
<p class="msg"><%= request.getAttribute("msg") == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("msg"))) %></p>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.login">
  <label>用户名 <input name="yhm"></label>
  <label>密码 <input name="mm" type="password"></label>
  <button type="submit">登录</button>
</form>
</body>
</html>
