<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- a table statistic's forms (ss.addPform, ss.initPformSet): grtjid, yxlist the chosen table forms (BGMB), kxlist those on
     offer whose service the user may run, msg; ss.savePform saves the list ddpSelectedId=[{"ID":"<bgmbid>"},...] --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>统计表设置</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<p>统计表 <c:out value="${grtjid}"/></p>
<p>已选</p>
<ul class="yx"><c:forEach items="${yxlist}" var="b"><li data-id="<c:out value='${b.bgmbid}'/>"><c:out value="${b.mc}"/></li></c:forEach></ul>
<p>可选</p>
<ul class="kx"><c:forEach items="${kxlist}" var="b"><li data-id="<c:out value='${b.bgmbid}'/>"><c:out value="${b.mc}"/></li></c:forEach></ul>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.savePform"><input type="hidden" name="ssDest" value="info">
  <input type="hidden" name="grtjid" value="<c:out value='${grtjid}'/>">
  <input type="hidden" name="dxm" value="<c:out value='${param.dxm}'/>"><input type="hidden" name="grtjmbid" value="<c:out value='${param.grtjmbid}'/>">
  名称 <input name="mc"> 表格 <input name="ddpSelectedId" size="60"
    value='[<c:forEach items="${yxlist}" var="b" varStatus="s">{"ID":"<c:out value="${b.bgmbid}"/>"}<c:if test="${!s.last}">,</c:if></c:forEach>]'>
  <button>保存</button></form>
</body></html>
