<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the requests of an object (BpmServ.selSq) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>申请</title></head>
<body>
<table>
<tr><th>申请</th><th>名称</th><th>申请人</th><th>时间</th><th>流程状态</th></tr>
<c:forEach items="${sqList}" var="sq">
<tr><td><c:out value="${sq.sqid}"/></td><td><c:out value="${sq.mc}"/></td><td><c:out value="${sq.sqryid}"/></td><td><c:out value="${sq.sqsj}"/></td><td><c:out value="${sq.lcztm}"/></td></tr>
</c:forEach>
</table>
<p>对象 <c:out value="${ssObjId}"/>，共 <c:out value="${ssPaging.rowNum}"/> 条</p>
</body></html>
