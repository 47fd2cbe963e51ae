<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the changed fields of a change request (BpmServ.submChg, selChgInfo) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>变动</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<p><c:out value="${applicationName}"/><c:out value="${sq.mc}"/> <c:out value="${bdlbm}"/></p>
<table>
<tr><th>字段</th><th>原值</th><th>新值</th></tr>
<c:forEach items="${bdList}" var="f">
<tr><td><c:out value="${f.desc}"/></td><td><c:out value="${f.origVal}"/></td><td><c:out value="${f.newVal}"/></td></tr>
</c:forEach>
</table>
</body></html>
