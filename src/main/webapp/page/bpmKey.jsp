<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the keys of a model (BpmDiagServ.initBpmKey) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程关键字</title></head>
<body>
<p><c:out value="${fileName}"/></p>
<ul><c:forEach items="${codebookList}" var="k"><li><c:out value="${k.name}"/> <c:out value="${k.desc}"/> <c:out value="${k.codebook}"/></li></c:forEach></ul>
<script type="application/json" id="jsonData"><c:out value="${jsonData}"/></script>
</body></html>
