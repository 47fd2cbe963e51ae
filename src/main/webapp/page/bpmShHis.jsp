<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the review history of a request (BpmServ.selSh): the applicant, then the handlers grouped by leaders and departments --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>审核过程</title></head>
<body>
<p>申请人 <c:out value="${sq.xm}"/> <c:out value="${sq.shsj}"/></p>
<c:forEach items="${shList}" var="grp">
<h2><c:out value="${grp.type}"/> (<c:out value="${grp.count}"/>)</h2>
<ul><c:forEach items="${grp.ryList}" var="ry">
<li><c:out value="${ry.xm}"/> <c:out value="${ry.bmmc}"/> <c:out value="${ry.shyjm}"/> <c:out value="${ry.sm}"/> <c:out value="${ry.shsj}"/></li>
</c:forEach></ul>
</c:forEach>
</body></html>
