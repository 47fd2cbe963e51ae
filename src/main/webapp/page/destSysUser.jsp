<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>销毁sys用户</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<form method="post" action="/service" onsubmit="return confirm('销毁 sys 用户？')">
  <input type="hidden" name="ssServ" value="ss.destSysUser"><input type="hidden" name="ssDest" value="destSysUser">
  <button>销毁 sys 用户</button></form>
</body></html>
