<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- ordering (DdpServ.sortSeq): the records in their order, seqList {seqid, seqdesc}, and the save service seqSaveServ --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>部门设备次序</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<ol class="seq"><ss:rpt id="o" name="seqList"><li class="seq" data-id="<c:out value="${o.seqid}"/>"><c:out value="${o.seqdesc}"/></li></ss:rpt></ol>
<%-- seqSelectedId: the records in their new order, [{"ID":seqid},...] --%>
<c:if test="${not empty seqSaveServ}"><form class="save" method="post" action="<ss:serv name="${seqSaveServ}" dest="info"/>">
  <input name="seqSelectedId"> <button type="submit">保存</button>
</form></c:if>
</body></html>
