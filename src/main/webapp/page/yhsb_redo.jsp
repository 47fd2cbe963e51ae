<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- redoing a step (BpmServ.initRedo): the previous handler's remark and the device --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>重做</title></head>
<body>
<p class="err"><c:out value="${errMsg}"/></p>
<p>设备 <c:out value="${yhsb.rysbid}"/>：<c:out value="${yhsb.mc}"/></p>
</body></html>
