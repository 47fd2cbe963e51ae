<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>待办</title></head>
<body>
<ul class="sh">
<c:forEach items="${shList}" var="grp"><c:forEach items="${grp}" var="sh">
  <li><c:out value="${sh.name}"/><c:if test="${sh.mark == 'pl'}"> (<c:out value="${sh.taskCount}"/>)</c:if>
    <c:if test="${not empty sh.service}"><a href="<ss:serv name='${sh.service.service}' dest='${sh.service.dest}' parm='${sh.service.param}'/>" target="_blank">办理</a></c:if>
    <c:out value="${sh.fssj}"/></li>
</c:forEach></c:forEach>
</ul>
<ul class="cg">
<c:forEach items="${cgList}" var="cg">
  <li><c:out value="${cg.mc}"/><c:if test="${cg.branch}"> (<c:out value="${cg.taskCount}"/>)</c:if> <c:out value="${cg.sqsj}"/></li>
</c:forEach>
</ul>
</body></html>
