<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>内容播放</title></head>
<body>
<h1><c:out value="${nrmc}"/></h1>
<p>内容：<c:out value="${param.nrid}"/>，类别：<c:out value="${nrlb}"/>（<c:out value="${nrlbm}"/>）</p>
</body></html>
