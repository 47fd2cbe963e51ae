<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单定义</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<form action="/service">
  <input type="hidden" name="ssServ" value="ss.editMenuDef"><input type="hidden" name="ssDest" value="menuDef">
  <select name="cdz"><option value="1">导航菜单</option><option value="8">系统菜单</option><option value="2">开始</option>
    <option value="3">查询</option><option value="5">个人</option></select> <button>编辑</button></form>
<c:if test="${not empty param.cdz}">
<p>菜单：<code class="tree"><c:out value="${menuTree}${startTree}${searchTree}${personalTree}"/></code></p>
<p>模板菜单（<c:out value="${menuRootGroupId}"/> 为根）：<code class="mbdata"><c:out value="${mbdata}"/></code></p>
<ul>
<c:forEach items="${gfmbList}" var="mb">
  <li><c:out value="${mb.grcdmbid}"/> <c:out value="${mb.mc}"/> <c:out value="${mb.ms}"/>
    <c:if test="${mb.grcdmbid != 0}"><a href="/service?ssServ=ss.editMenuDef&amp;ssDest=menuDef&amp;cdz=<c:out value='${param.cdz}'/>&amp;del=<c:out value='${mb.grcdmbid}'/>">删除</a></c:if></li>
</c:forEach>
</ul>
<form method="post" action="/service">
  <input type="hidden" name="ssServ" value="ss.saveMenuDef"><input type="hidden" name="ssDest" value="menuDef">
  <input type="hidden" name="cdz" value="<c:out value='${param.cdz}'/>">
  模板ID <input name="grcdmbid" value="0"> 或另存为 <input name="newMc"><br>
  菜单（{组ID:{groupId,name,members:{成员ID:{memberId,name}}}}）<br><textarea name="shortcutMenuInfo" rows="6" cols="80"></textarea><br>
  根下的组ID <input name="shortcutGroup"> <button>保存</button></form>
</c:if>
</body></html>
