<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- /extRoot's message page (ss.ext.ExtServS): its errors, and the result of a save (3), submit (6) or release (14) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>提示</title></head>
<body><p class="msg"><c:out value="${msg}"/></p></body></html>
