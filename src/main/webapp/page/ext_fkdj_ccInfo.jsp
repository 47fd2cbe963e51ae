<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- /extRoot type 8 (a copy sent by ss.sendWecomCcNotice), and 31/32 once the step is done (msg): the request (sq), the
     visit record with its 随行人员, and the review steps as JSON (shList: shryxm, shyj, shsm, shsj, jdmc, sfRun, ...) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>访客登记</title></head>
<body>
<p class="msg"><c:out value="${msg}"/></p>
<h1><c:out value="${sq.mc}"/></h1>
<p class="rec">访客 <c:out value="${fkdj.xm}"/>，手机号 <c:out value="${fkdj.sjh}"/>，事由 <c:out value="${fkdj.sy}"/>，被访人员 <c:out value="${fkdj.bfryid}"/></p>
<ul><c:forEach items="${fksxList}" var="s"><li class="fksx"><c:out value="${s.xm}"/></li></c:forEach></ul>
<script type="application/json" id="shList"><c:out value="${shList}"/></script>
</body></html>
