<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>错误</title></head>
<body><p class="msg"><c:out value="${msg}"/></p><a href="javascript:history.back()">返回</a></body></html>
