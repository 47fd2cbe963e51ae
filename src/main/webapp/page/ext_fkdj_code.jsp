<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- /extRoot types 1, 5, 12 and a new token (21-23): the next type and the token (21 also dest, title). The page
     in WeChat/WeCom sends the browser through the sign-in (OAuth) page, which comes back to this link with &code= --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>访客登记</title></head>
<body>
<h1><c:out value="${title}"/></h1>
<a class="next" href="<c:url value='/extRoot'><c:param name='type' value='${type}'/><c:param name='token' value='${token}'/><c:if test='${not empty dest}'><c:param name='dest' value='${dest}'/><c:param name='title' value='${title}'/></c:if></c:url>">继续</a>
</body></html>
