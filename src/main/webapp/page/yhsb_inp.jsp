<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- the input page of an object (InpServ.initInp): its record under the object's name, its buttons' services --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>设备录入</title><ss:ichk name="yhsb"/></head>
<body>
<ss:data name="obj"/><ss:inper/>
<c:set var="o" value="${requestScope[ssObjName]}"/>
<p class="msg"><c:out value="${msg}"/></p>
<form method="post" action="<ss:serv name="${save}" dest="${saveDest}" parm="${saveParam}"/>">
  <input type="hidden" name="ryid" value="<c:out value="${o.ryid}"/>">
  <%-- the record's id (the bs check leaves the record itself out); a save the checks refuse comes back on this input page --%>
  <input type="hidden" name="rysbid" value="<c:out value="${o.rysbid}"/>">
  <input type="hidden" name="wdInputURL" value="/service?ssServ=yhsb_lr&amp;ssDest=yhsb_inp&amp;rysbid=<c:out value="${o.rysbid}"/>">
  <label>人员 <ss:objp name="ryid" obj="ry" field="ryid"/></label>
  <label>设备名称 <input name="mc" value="<c:out value="${o.mc}"/>"></label>
  <label>设备标识 <input name="bs" value="<c:out value="${o.bs}"/>"></label>
  <label>设备类别 <select name="fwsblbm"><ss:cbOpt cb="fwsblb" defVal="${o.fwsblbm}"/></select></label>
  <%-- checked before the save (ichkServMap), kept by no column --%>
  <label>身份证号 <input name="sfzh"></label> <label>出生日期 <input name="csrq"></label> <label>性别 <input name="xbm"></label>
  <label>重量 <input name="zl"></label> <label>价格 <input name="jg"></label>
  <button type="submit" name="btn" value="save"><c:out value="${saveButtonValue}"/></button>
  <c:if test="${not empty saveAndCommit}"><button class="subm" type="submit" name="btn" value="saveAndCommit"
    formaction="<ss:serv name="${saveAndCommit}" dest="${saveAndCommitDest}" parm="${saveAndCommitParam}"/>"><c:out value="${saveAndCommitButtonValue}"/></button></c:if>
</form>
<c:if test="${not empty delete}"><a class="del" href="<ss:serv name="${delete}" dest="${deleteDest}" parm="${deleteParam}"/>"><c:out value="${deleteButtonValue}"/></a></c:if>
<p class="inputter">申请人：<c:out value="${inputter.ynrid}"/></p>
</body></html>
