<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>系统日期</title></head>
<body><p>系统日期 <span class="date"><c:out value="${defaultDate}"/></span></p></body></html>
