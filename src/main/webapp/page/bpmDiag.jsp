<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- process models of a business and their versions (BpmDiagServ.initBpmDiag) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程设计</title></head>
<body>
<ul class="biz"><c:forEach items="${businessMap}" var="b"><li><c:out value="${b.key}"/> <c:out value="${b.value.desc}"/></li></c:forEach></ul>
<ul class="bpm"><c:forEach items="${bpmxmlList}" var="f"><li><c:out value="${f.fileName}"/> <c:out value="${f.desc}"/> <c:out value="${f.version}"/></li></c:forEach></ul>
</body></html>
