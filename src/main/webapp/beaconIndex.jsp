<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the beacon (烽火台) client's login page (/beaconIndex.do): UserServ.login comes back here with msg --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>登录</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.login">
  <input type="hidden" name="beaconpage" value="1">
  <input type="hidden" name="sbmc" value="<c:out value="${param.sbmc}"/>">
  <input type="hidden" name="sbbs" value="<c:out value="${param.sbbs}"/>">
  <label>用户名 <input name="yhm"></label>
  <label>密码 <input name="mm" type="password"></label>
  <button type="submit">登录</button>
</form>
</body>
</html>
