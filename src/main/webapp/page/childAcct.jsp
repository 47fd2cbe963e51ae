<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>子女账号</title></head>
<body>
<%-- a switch logs in again (ss.login answers with the redirect to /home.jsp), so the links name no ssDest --%>
<ul>
<c:forEach items="${znList}" var="zn">
  <li><c:out value="${zn.xm}"/>
    <c:if test="${zn.ryid == chkRyid}">(当前)</c:if>
    <a href="/service?ssServ=ss.bindChildAcct&amp;znryid=<c:out value='${zn.ryid}'/>">切换</a></li>
</c:forEach>
</ul>
<c:if test="${not empty bindRyid}"><a href="/service?ssServ=ss.unbindChildAcct">回到本人账号</a></c:if>
</body></html>
