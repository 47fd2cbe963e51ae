<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- /extRoot types 2 and 25: the visitor's form (prefilled from his last visit), saved by type 3; 随行人员 is a JSON
     list [{"xm":"..."}]. 25 shows the member of staff who registers the visitor (xm) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>访客登记</title></head>
<body>
<h1><c:out value="${title}"/></h1>
<p class="warn"><c:out value="${warnMsg}"/></p>
<c:if test="${not empty xm}"><p class="staff">登记人：<c:out value="${xm}"/></p></c:if>
<form method="post" action="<c:url value='/extRoot'/>">
<input type="hidden" name="type" value="3"><input type="hidden" name="token" value="<c:out value='${token}'/>">
访客姓名 <input name="xm" value="<c:out value='${fkdj.xm}'/>"> 手机号 <input name="sjh" value="<c:out value='${fkdj.sjh}'/>">
来访事由 <input name="sy" value="<c:out value='${fkdj.sy}'/>"> 被访人员ID <input name="bfryid" value="<c:out value='${fkdj.bfryid}'/>">
随行人员 <input name="fksx"> <button>提交</button>
</form>
</body></html>
