<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>桌面</title>
<style>#desk{display:grid;grid-template-columns:repeat(6,1fr);grid-auto-rows:160px;gap:8px}.box{border:1px solid #ccc}.box iframe{width:100%;height:130px;border:0}</style></head>
<body>
<c:choose>
<c:when test="${sessionScope['Edit-Type'] == 1}">
<p>编辑桌面：<select id="page"></select> <button onclick="addBox('/desktop')">添加部件</button>
  <button onclick="call('/desktop', {serviceType: 4, json: layout()}).then(reload)">保存布局</button>
  <button onclick="call('/desktop', {serviceType: 5, json: layout()}).then(reload)">退出编辑</button></p>
<div id="desk" data-edit="1" data-json="<c:out value='${json}'/>"></div>
</c:when>
<c:otherwise>
<p><button onclick="call('/desktop', {serviceType: 0}).then(reload)">编辑桌面</button>
  <button onclick="call('/desktopDef', {serviceType: 0}).then(reload)">编辑桌面模板</button></p>
<div id="desk" data-json="<c:out value='${json}'/>"></div>
</c:otherwise>
</c:choose>
<script src="/desktop.js"></script>
</body></html>
