<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- a chart's indicators (ss.initPchtSet): grtjid, grtj (mc, tjtlbm), yjtjzbm the first-level indicator, yxlist the chosen
     ones (a second-level one with its chosen sanjzblist), kxlist those on offer, isInit when none is chosen yet; ss.savePcht saves --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>统计图设置</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<p>统计图 <c:out value="${grtjid}"/> <c:out value="${grtj.mc}"/>，一级指标 <span class="yjtjzbm"><c:out value="${yjtjzbm}"/></span><c:if test="${isInit}">（未选指标）</c:if></p>
<p>已选</p>
<ul class="yx">
<c:forEach items="${yxlist}" var="z">
  <li data-id="<c:out value='${z.tjzbm}'/>"><c:out value="${z.mc}"/> <c:out value="${z.sl}"/>
    <c:forEach items="${z.sanjzblist}" var="z3"> / <c:out value="${z3.mc}"/> <c:out value="${z3.sl}"/></c:forEach></li>
</c:forEach>
</ul>
<p>可选</p>
<ul class="kx">
<c:forEach items="${kxlist}" var="z">
  <li data-id="<c:out value='${z.tjzbm}'/>"><c:out value="${z.mc}"/> <c:out value="${z.sl}"/>
    <c:forEach items="${z.sanjzblist}" var="z3"> / <c:out value="${z3.mc}"/> <c:out value="${z3.sl}"/></c:forEach></li>
</c:forEach>
</ul>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.savePcht">
  <input type="hidden" name="grtjid" value="<c:out value='${grtjid}'/>"><input type="hidden" name="tjzbm" value="<c:out value='${yjtjzbm}'/>">
  <input type="hidden" name="dxm" value="<c:out value='${param.dxm}'/>"><input type="hidden" name="grtjmbid" value="<c:out value='${param.grtjmbid}'/>">
  名称 <input name="mc" value="<c:out value='${grtj.mc}'/>"> 图形类别 <input name="tjtlbm" value="<c:out value='${grtj.tjtlbm}'/>">
  指标（ID，逗号分隔）<input name="ids"> <button>保存</button></form>
</body></html>
