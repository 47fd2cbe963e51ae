<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- one version's key values and attributes (BpmDiagServ.editBpmKey) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程版本</title></head>
<body>
<p><c:out value="${fileName}"/>：<c:out value="${inputName}"/> <c:out value="${inputDesc}"/> <c:out value="${submitName}"/> <c:out value="${showName}"/> <c:out value="${bgmbid}"/> <c:out value="${bgmbidList}"/></p>
<ul><c:forEach items="${codebookList}" var="k"><li><c:out value="${k.name}"/> <c:out value="${k.desc}"/>:<c:forEach items="${k.data}" var="v"> <c:out value="${v.value}"/></c:forEach></li></c:forEach></ul>
<script type="application/json" id="jsonData"><c:out value="${jsonData}"/></script>
</body></html>
