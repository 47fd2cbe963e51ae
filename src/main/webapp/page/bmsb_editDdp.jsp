<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- drag-and-drop selection (DdpServ.editDdp): the records offered (ddpOptList) and chosen (selList), each {ddpid, ddpdesc};
     the search (currentService, fieldsList, hasKeyWord, hasPobj with pFieldList), ssPaging, and the save service ddpSaveServ {name, parm} --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>选择部门设备</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<c:if test="${not empty currentService}"><form method="post" action="<ss:serv name="${currentService.service}" dest="${currentService.dest}" parm="${currentService.param}"/>">
  <ss:equal val="${hasKeyWord}" val2="true"><label>关键字 <input name="ssKeyword" value="<c:out value="${param.ssKeyword}"/>"></label></ss:equal>
  <ss:rpt id="f" name="fieldsList"><label><c:out value="${f.desc}"/> <input name="<c:out value="${f.name}"/>" value="<c:out value="${param[f.name]}"/>"></label></ss:rpt>
  <ss:equal val="${hasPobj}" val2="true"><label>上级 <input name="ddpSelPobjId" value="<c:out value="${param.ddpSelPobjId}"/>"></label>
    <ss:rpt id="f" name="pFieldList"><label><c:out value="${f.desc}"/> <input name="<c:out value="${f.name}"/>"></label></ss:rpt></ss:equal>
  <button type="submit" name="ssSearch" value="1">查询</button>
</form></c:if>
<ul class="opt"><ss:rpt id="o" name="ddpOptList"><li class="opt" data-id="<c:out value="${o.ddpid}"/>"><c:out value="${o.ddpdesc}"/></li></ss:rpt></ul>
<p class="paging">共<c:out value="${ssPaging.rowNum}"/>条，第<c:out value="${ssPaging.pageNo}"/>页</p>
<ul class="sel"><ss:rpt id="o" name="selList"><li class="sel" data-id="<c:out value="${o.ddpid}"/>"><c:out value="${o.ddpdesc}"/></li></ss:rpt></ul>
<%-- ddpSelectedId: the chosen records in their order, [{"ID":ddpid},...] --%>
<c:if test="${not empty ddpSaveServ}"><form class="save" method="post" action="<ss:serv name="${ddpSaveServ.name}" dest="info" parm="${ddpSaveServ.parm}"/>">
  <input name="ddpSelectedId"> <button type="submit">保存</button>
</form></c:if>
</body></html>
