<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>请重新登录</title></head>
<body><p class="msg"><c:out value="${msg}"/></p><a href="/initLogin" target="_top">重新登录</a></body></html>
