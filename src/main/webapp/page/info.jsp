<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>提示</title></head>
<body><p class="msg"><c:out value="${msg}"/></p></body></html>
