<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>关于</title></head>
<body>
<c:if test="${not empty bbh}"><p>版本 <span class="bbh"><c:out value="${bbh}"/></span></p></c:if>
<div id="about" data-json="<c:out value='${aboutlist}'/>"></div>
<script>
var about = document.getElementById('about');
JSON.parse(about.dataset.json || '[]').forEach(function (v) {
  var d = document.createElement('section');
  d.innerHTML = '<h2></h2><p></p>' + v.aboutContent;
  d.querySelector('h2').textContent = v.bbh;
  d.querySelector('p').textContent = v.gxsj;
  about.appendChild(d);
});
</script>
</body></html>
