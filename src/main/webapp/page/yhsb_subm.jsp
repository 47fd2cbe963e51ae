<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- submitting a device (BpmServ.submStateChg): the request's name and the device, then the service that submits it --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>申报</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<form method="post" action="<c:url value='/service'/>">
<input type="hidden" name="ssServ" value="<c:out value='${sureChgServName}'/>"><input type="hidden" name="ssDest" value="info">
<input type="hidden" name="rysbid" value="<c:out value='${param.rysbid}'/>">
<p>设备：<c:out value="${objectName}"/></p>
<p>申请名称 <input name="sqmc" value="<c:out value='${applicationName}'/>"></p>
<button>申报</button>
</form>
</body></html>
