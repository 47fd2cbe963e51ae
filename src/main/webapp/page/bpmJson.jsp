<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- one model for the diagram editor (BpmDiagServ.initJsonBpm); the editor itself is not in the project --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程图</title></head>
<body>
<p><c:out value="${fileName}"/></p>
<ul><c:forEach items="${setFieldList}" var="f"><li><c:out value="${f.objectDesc}"/> <c:out value="${f.fieldDesc}"/> <c:out value="${f.codebook}"/></li></c:forEach></ul>
<script type="application/json" id="jsonData"><c:out value="${jsonData}"/></script>
<script type="application/json" id="bpmcomponentData"><c:out value="${bpmcomponentData}"/></script>
</body></html>
