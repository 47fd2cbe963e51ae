<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${sessionScope.projectUrlDesc}"/> 登录</title><ss:skin/></head>
<body>
<h1><c:out value="${sessionScope.projectUrlDesc}"/></h1>
<p class="msg"><c:out value="${msg}"/></p>
<c:if test="${forceUpdatePwd == '1'}">
<p><c:out value="${pwdStrengthMsg}"/></p>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.updPwd">
  <label>新密码 <input name="newPassword" type="password"></label>
  <button type="submit">修改密码</button>
</form>
</c:if>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.login">
  <label>用户名 <input name="yhm"></label>
  <label>密码 <input name="mm" type="password"></label>
  <button type="submit">登录</button>
</form>
</body>
</html>
