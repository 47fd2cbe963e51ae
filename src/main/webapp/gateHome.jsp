<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>门禁</title></head>
<body><p>已退出</p><a href="/initLogin">登录</a></body></html>
