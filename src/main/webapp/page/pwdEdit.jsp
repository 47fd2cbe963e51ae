<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>修改密码</title></head>
<body>
<p><c:out value="${pwdStrengthMsg}"/></p>
<form method="post" action="<ss:serv name="ss.updPwd"/>">
  <label>新密码 <input name="newPassword" type="password"></label>
  <button type="submit">修改</button>
</form>
</body></html>
