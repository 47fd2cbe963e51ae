<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- /extRoot: a visit record (fkdj) and its 随行人员 (fksxList), with the next step of the type shown: confirm (4, then
     5), release (11, 13, then 12, 14), the reason it was sent back (18, rejMsg; 19 sends it), a review step (31, 32:
     shid, userId, the previous step's note errMsg) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>访客登记</title></head>
<body>
<p class="rec">访客 <c:out value="${fkdj.xm}"/>，手机号 <c:out value="${fkdj.sjh}"/>，事由 <c:out value="${fkdj.sy}"/>，被访人员 <c:out value="${fkdj.bfryid}"/>，放行时间 <c:out value="${fkdj.fxsj}"/></p>
<ul><c:forEach items="${fksxList}" var="s"><li class="fksx"><c:out value="${s.xm}"/></li></c:forEach></ul>
<c:if test="${not empty rejMsg}"><p class="rej">退回原因：<c:out value="${rejMsg}"/></p></c:if>
<c:if test="${not empty errMsg}"><p class="err">上一步说明：<c:out value="${errMsg}"/></p></c:if>
<c:set var="next" value="${param.type == '4' ? 5 : param.type == '11' ? 12 : param.type == '13' ? 14 : null}"/>
<c:if test="${not empty next}"><a class="next" href="<c:url value='/extRoot'><c:param name='type' value='${next}'/><c:param name='token' value='${token}'/></c:url>">继续</a></c:if>
<c:if test="${param.type == '18'}">
<form method="post" action="<c:url value='/extRoot'/>">
<input type="hidden" name="type" value="19"><input type="hidden" name="token" value="<c:out value='${token}'/>"><input type="hidden" name="def" value="<c:out value='${param.def}'/>">
退回原因 <input name="sm"> <button>退回</button>
</form>
</c:if>
<c:if test="${not empty shid}">
<form method="post" action="<c:url value='/service'/>">
<input type="hidden" name="ssServ" value="ss.agrTask"><input type="hidden" name="ssDest" value="info"><input type="hidden" name="shid" value="<c:out value='${shid}'/>"><input type="hidden" name="userId" value="<c:out value='${userId}'/>">
说明 <input name="shsm"> <button>同意</button>
</form>
</c:if>
</body></html>
