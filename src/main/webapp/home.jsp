<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${sessionScope.projectUrlDesc}"/></title><ss:skin file="Site.css"/></head>
<body>
<header>
  <span class="user"><c:out value="${sessionScope.ssUser.xm}"/></span>
  <a href="<ss:serv dest="pwdEdit"/>">修改密码</a>
  <a href="#" onclick="fetch('/service?ssServ=ss.exit',{headers:{'X-Requested-With':'XMLHttpRequest'}}).then(r=>r.json()).then(j=>location=j.path);return false;">退出</a>
</header>
<iframe src="/initDesktop" style="width:100%;height:90vh;border:0"></iframe>
</body>
</html>
