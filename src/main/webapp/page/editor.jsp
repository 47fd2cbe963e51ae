<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>编辑器</title></head>
<body>
<script type="application/json" id="bodyOpt"><ss:editor parm='{"toolbars":[],"mode":"edit"}'/></script>
<form method="post" action="/service?ssServ=ss.loadEditorBody&amp;mode=play">
  <input type="hidden" name="ueditorpath" value="bodywj">
  <input type="hidden" name="bodywj" id="bodywj"><input type="hidden" name="path" id="path">
  <textarea name="bodyEdit" id="bodyEdit"></textarea>
  <button type="submit">保存</button>
</form>
<script>
fetch('/service?ssServ=ss.loadEditorBody&mode=edit&path=' + encodeURIComponent(new URLSearchParams(location.search).get('path') || ''))
  .then(r => r.json()).then(j => { bodywj.value = path.value = j.path; bodyEdit.value = j.content; });
</script>
</body></html>
