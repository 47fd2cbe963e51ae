<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- a RYSB row read by its Po class (DbServ.selById / selRefById with po): the row under its table's name --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>设备记录</title></head>
<body><p class="msg"><c:out value="${msg}"/></p>
<p class="rec"><c:out value="${itemKey}"/>：<c:out value="${rysb.rysbid}"/> <c:out value="${rysb.mc}"/>，人员 <c:out value="${rysb.ryid}"/></p></body></html>
