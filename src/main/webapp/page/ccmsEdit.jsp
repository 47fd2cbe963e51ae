<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>子内容修改</title></head>
<body>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.saveCcms"><input type="hidden" name="ssDest" value="info">
  <input type="hidden" name="nrid" value="<c:out value="${nr.mswj}"/>">
  <p>类别：<c:out value="${nr.nrlbm}"/> / <c:out value="${nr.nrjslbm}"/></p>
  <label>名称 <input name="mc" value="<c:out value="${nr.mc}"/>"></label>
  <label>文件 <input name="dataFileName" value="<c:out value="${nr.wj}"/>"></label>
  <input type="hidden" name="dataBaseName" value="<c:out value="${nr.wj}"/>">
  <label>缩略图 <input name="thnFileName" value="<c:out value="${nr.sltwj}"/>"></label>
  <label>图标 <input name="iconFileName" value="<c:out value="${nr.tbwj}"/>"></label>
  <button type="submit">保存</button>
</form>
</body></html>
