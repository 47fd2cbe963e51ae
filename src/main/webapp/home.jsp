<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${sessionScope.projectUrlDesc}"/></title><ss:skin file="Site.css"/></head>
<body>
<header>
  <span class="user"><c:out value="${sessionScope.ssUser.xm}"/></span>
  <a href="<ss:serv dest="pwdEdit"/>">修改密码</a>
  <a href="#" onclick="fetch('/service?ssServ=ss.exit',{headers:{'X-Requested-With':'XMLHttpRequest'}}).then(r=>r.json()).then(j=>location=j.path);return false;">退出</a>
<c:if test="${sessionScope.isLockScreen != 'true'}">
  <a href="#" onclick="fetch('/service?ssServ=ss.wrLockStat').then(()=>location.reload());return false;">锁屏</a>
</c:if>
</header>
<c:choose>
<c:when test="${sessionScope.isLockScreen == 'true'}">
<form id="unlock" onsubmit="fetch('/service',{method:'POST',body:new URLSearchParams({ssServ:'ss.unlockByPwd',mm:this.mm.value})}).then(r=>r.json()).then(j=>{if(j.code==0)location.reload();else this.querySelector('.msg').textContent=j.msg;});return false;">
  已锁屏。密码 <input name="mm" type="password"> <button>解锁</button> <span class="msg"></span></form>
</c:when>
<c:otherwise>
<c:if test="${not empty sessionScope.ssOrigUser}"><ss:menu/>
<nav id="menu"></nav>
<script>
// the menu tag's entries (menuInfo: system menus and personal shortcuts) as links into the frame win2;
// a shortcut of an object's function (id "sub#<n>#<obj>_<func>", url "null") takes the url of that function's menu entry
var menuById = {};
[].concat(menuInfo, startInfo, searchInfo, personalInfo).forEach(m => menuById[m.id] = menuById[m.id] || m);
menuInfo.forEach(m => { var f = menuById[m.id.split('#').pop()]; if (m.url == 'null' && m.id.indexOf('#') >= 0 && f) m.url = f.url; });
menuInfo.filter(m => m.url && m.url != 'null' && !m.url.startsWith('javascript')).forEach(m => {
  var a = document.createElement('a');
  a.href = m.url; a.target = 'win2'; a.textContent = m.name + ' ';
  document.getElementById('menu').appendChild(a);
});
</script>
</c:if>
<iframe name="win2" src="/initDesktop" style="width:100%;height:90vh;border:0"></iframe>
</c:otherwise>
</c:choose>
</body>
</html>
