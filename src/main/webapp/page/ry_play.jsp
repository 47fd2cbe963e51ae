<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- a person (DbServ.selById of ry, or selRefById of a device): its tabs, the devices and its delete --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>人员</title></head>
<body>
<p class="rec">人员 <c:out value="${ry.ryid}"/>：<c:out value="${ry.zh}"/></p>
<ss:tab name="child,del"/>
<ul><ss:rpt id="t" name="tabList"><li><a class="tab" href="<ss:serv name="${t.service}" dest="${t.dest}" parm="${t.param}"/>"><c:out value="${t.desc}"/></a></li></ss:rpt></ul>
</body></html>
