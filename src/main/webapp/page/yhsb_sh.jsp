<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- a review step's page (SH.CSC service_url, BpmServ.selSqById): the request, its review rows, and agree / reject --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>审核</title></head>
<body>
<h1><c:out value="${sq.mc}"/></h1>
<p>申请 <c:out value="${sqid}"/>，流程状态 <c:out value="${sq.lcztm}"/>，第 <c:out value="${sq.dqb}"/>/<c:out value="${sq.zbs}"/> 步</p>
<table>
<tr><th>节点</th><th>审核人</th><th>意见</th><th>说明</th><th>时间</th></tr>
<c:forEach items="${shList}" var="sh">
<tr><td><c:out value="${sh.jdid}"/></td><td><c:out value="${sh.shryid}"/></td><td><c:out value="${sh.shyjm}"/></td><td><c:out value="${sh.sm}"/></td><td><c:out value="${sh.shsj}"/></td></tr>
</c:forEach>
</table>
<c:if test="${not empty param.shid}">
<form method="post" action="<c:url value='/service'/>">
<input type="hidden" name="ssServ" value="ss.agrTask"><input type="hidden" name="ssDest" value="info"><input type="hidden" name="shid" value="<c:out value='${param.shid}'/>">
说明 <input name="shsm"> 会审人员 <input name="ryidList"> <button>同意</button>
</form>
<form method="post" action="<c:url value='/service'/>">
<input type="hidden" name="ssServ" value="ss.rejTask"><input type="hidden" name="ssDest" value="info"><input type="hidden" name="shid" value="<c:out value='${param.shid}'/>">
说明 <input name="shsm"> <button>退回</button>
</form>
</c:if>
</body></html>
