<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>申请进度</title></head>
<body>
<h1><c:out value="${sq.mc}"/> <small>版本 <c:out value="${version}"/></small></h1>
<p><c:out value="${objectName.desc}"/> <c:out value="${objectName.value}"/>
  <c:forEach items="${categoryNoList}" var="cat"> <c:out value="${cat.desc}"/> <c:out value="${cat.value}"/></c:forEach>
  <c:if test="${not empty button}"><a href="<ss:serv name='${service}' dest='${dest}' parm='{${objectId}:"${ssObjId}"}'/>" target="_blank"><c:out value="${button.buttonName}"/></a></c:if></p>
<table>
<tr><th>节点</th><th>审核人</th><th>代理人</th><th>部门</th><th>意见</th><th>说明</th><th>时间</th></tr>
<c:forEach items="${shList}" var="sh">
<tr><td><c:out value="${sh.jdmc}"/></td><td><c:out value="${sh.shryxm}"/></td><td><c:out value="${sh.dlryxm}"/></td><td><c:out value="${sh.shbm}"/></td>
  <td><c:out value="${sh.shyjm}"/></td><td><c:out value="${sh.sm}"/></td><td><c:out value="${sh.shsj}"/></td></tr>
</c:forEach>
</table>
<c:forEach items="${bbList}" var="bb"><p><a href="<ss:serv name='${bb.service}' dest='${bb.dest}' parm='${bb.param}'/>" target="_blank"><c:out value="${bb.name}"/></a></p></c:forEach>
<script type="application/json" id="jsonData"><c:out value="${jsonData}"/></script>
</body></html>
