<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- a draft change / suspension / resumption before it is deleted (BpmServ.delChildChg) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>删除变动</title></head>
<body>
<p>变动类别 <c:out value="${bdlbm}"/>，对象 <c:out value="${thisViewObject}"/></p>
<p>设备 <c:out value="${yhsb.rysbid}"/>：<c:out value="${yhsb.mc}"/></p>
<form method="post" action="<c:url value='/service'/>">
<input type="hidden" name="ssServ" value="ss.sureChildChgDel"><input type="hidden" name="ssDest" value="info"><input type="hidden" name="sqid" value="<c:out value='${param.sqid}'/>">
<button>删除</button>
</form>
</body></html>
