<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>通知</title></head>
<body>
<ul>
<c:forEach items="${noticeList}" var="f">
  <li><a href="<ss:serv name='${f.service}' dest='${f.dest}'/>" target="_blank"><c:out value="${f.desc}"/></a></li>
</c:forEach>
</ul>
<ss:help/>
</body></html>
