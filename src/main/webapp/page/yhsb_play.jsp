<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- one device (DbServ.selById, ins, updById, saveThenSubmAdd): the record under yhsb, its state and its functions --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>设备</title></head>
<body>
<ss:data name="obj"/><ss:data name="miniInfo"/>
<p class="msg"><c:out value="${msg}"/></p>
<p class="rec">设备 <c:out value="${ssObjId}"/>：<c:out value="${yhsb.mc}"/>，标识 <c:out value="${yhsb.bs}"/>，类别 <ss:cbTrans cb="fwsblb" val="${yhsb.fwsblbm}"/></p>
<ss:rpt id="mi" name="objectList"><p class="state">权限：<c:out value="${mi.service.state}"/></p></ss:rpt>
<c:if test="${not empty applicationName}"><p class="sq">申请：<c:out value="${applicationName}"/></p></c:if>
<a class="edit" href="<ss:func name="edit" parm='{"rysbid":"${yhsb.rysbid}"}'/>">编辑</a>
<ss:tab name="edit,del"/>
<ul><ss:rpt id="t" name="tabList"><li><a class="tab" href="<ss:serv name="${t.service}" dest="${t.dest}" parm="${t.param}"/>"><c:out value="${t.desc}"/></a></li></ss:rpt></ul>
</body></html>
