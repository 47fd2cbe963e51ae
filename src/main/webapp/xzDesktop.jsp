<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>桌面</title></head>
<body>
<ul>
<c:forEach items="${xzList}" var="xz">
  <li><c:forEach items="${xz}" var="e"><c:out value="${e.key}"/>: <c:out value="${e.value}"/> </c:forEach></li>
</c:forEach>
</ul>
</body></html>
