<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>桌面模板</title>
<style>#desk{display:grid;grid-template-columns:repeat(6,1fr);grid-auto-rows:160px;gap:8px}.box{border:1px solid #ccc}.box iframe{width:100%;height:130px;border:0}</style></head>
<body>
<p>桌面模板 <span id="gfymid"><c:out value="${gfymid}"/></span>：<select id="page"></select>
  <button onclick="addBox('/desktopDef')">添加部件</button>
  <button onclick="call('/desktopDef', {serviceType: 4, json: layout()}).then(reload)">保存</button>
  <button onclick="call('/desktopDef', {serviceType: 7}).then(reload)">删除</button>
  <button onclick="call('/desktopDef', {serviceType: 10, json: layout()}).then(reload)">退出</button></p>
<form onsubmit="call('/desktopDef', {serviceType: 12, bjjson: layout(), grsymbh: this.grsymbh.value, newMc: this.newMc.value, ms: this.ms.value}).then(reload); return false;">
  编号 <input name="grsymbh"> 名称 <input name="newMc"> 说明 <input name="ms"> <button>另存为</button></form>
<form onsubmit="call('/desktopDef', {serviceType: 9, select: this.select.value}).then(reload); return false;">
  模板ID <input name="select"> <button>加载</button></form>
<div id="desk" data-edit="1" data-json="<c:out value='${json}'/>"></div>
<script src="/desktop.js"></script>
</body></html>
