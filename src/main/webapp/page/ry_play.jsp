<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- a person (DbServ.selById of ry, or selRefById of a device): its tabs, the devices and its delete --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>人员</title></head>
<body>
<p class="rec">人员 <c:out value="${ry.ryid}"/>：<c:out value="${ry.zh}"/></p>
<%-- a tag a tab, put under its name: a refused 删除 (not public, state 1 only) gives way to the notice alone --%>
<ss:tab name="child"/><ss:tab name="del"/>
<ul><c:forEach items="${[child, del]}" var="t"><c:if test="${not empty t}"><li><a class="tab" href="<ss:serv name="${t.service}" dest="${t.dest}" parm="${t.param}"/>"><c:out value="${t.desc}"/></a></li></c:if></c:forEach></ul>
</body></html>
