<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>我的申请</title></head>
<body>
<ul>
<c:forEach items="${sqList}" var="sq">
  <li><a href="<ss:serv name='ss.urgeHomep_searchTask' dest='urgeHomepTask' parm='{sqid:"${sq.sqid}"}'/>" target="_blank"><c:out value="${sq.mc}"/></a>
    <c:out value="${sq.status}"/> (<c:out value="${sq.percentage}"/>%) <c:out value="${sq.sqsj}"/></li>
</c:forEach>
</ul>
</body></html>
