<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- the logged-in user's personal QR code (UserServ.wrMyQrcodeByCache): valid 10 minutes --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>我的二维码</title></head>
<body><p>我的二维码 <span class="code"><c:out value="${code}"/></span>（<c:out value="${serviceID}"/>，10分钟内有效）</p></body></html>
