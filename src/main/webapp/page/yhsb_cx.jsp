<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="jakarta.tags.core" %><%@ taglib prefix="ss" uri="/WEB-INF/ss.tld" %>
<%-- the list page of an object (SearchServ.searchObj): objectList, buttonList, fieldsList, ssPaging, currentService --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>设备列表</title></head>
<body>
<form method="post" action="<ss:serv name="${currentService.service}" dest="${currentService.dest}" parm="${currentService.param}"/>">
  <ss:equal val="${hasKeyWord}" val2="true"><label>关键字 <input name="ssKeyword" value="<c:out value="${param.ssKeyword}"/>"></label></ss:equal>
  <ss:rpt id="f" name="fieldsList"><label><c:out value="${f.desc}"/>
    <ss:equal val="${f.cbName}" val2="null"><input name="<c:out value="${f.name}"/>" value="<c:out value="${param[f.name]}"/>"></ss:equal>
    <ss:notEqual val="${f.cbName}" val2="null"><select name="<c:out value="${f.name}"/>"><option value=""></option>
      <ss:cbRpt cb="${f.cbName}"><option value="<c:out value="${codebookKey}"/>"><c:out value="${codebookValue}"/></option></ss:cbRpt></select></ss:notEqual>
  </label></ss:rpt>
  <c:if test="${not empty param.management}"><input type="hidden" name="management" value="<c:out value="${param.management}"/>"></c:if>
  <input type="hidden" name="rowNumPer" value="<c:out value="${ssPaging.rowNumPer}"/>">
  <button type="submit" name="ssSearch" value="1">查询</button>
  <c:if test="${ssPaging.pageNo * ssPaging.rowNumPer lt ssPaging.rowNum}"><button class="next" type="submit" name="pageNo" value="<c:out value="${ssPaging.pageNo + 1}"/>">下一页</button></c:if>
</form>
<p class="btns"><ss:rpt id="b" name="buttonList"><a class="btn" href="<ss:serv name="${b.service}" dest="${b.dest}" parm="${b.param}"/>"><c:out value="${b.buttonName}"/></a></ss:rpt></p>
<ul>
<ss:rpt id="item" name="objectList">
  <li class="item" data-id="<c:out value="${item.ssObjId}"/>" data-state="<c:out value="${item.service.state}"/>"><ss:txt val="${item.first.value}" len="40"/>
    <ss:rpt id="row" name="${item.third}"><ss:rpt id="cell" name="${row}"><span class="cell"><c:out value="${cell.field.desc}"/>：<ss:equal
      val="${cell.field.cbName}" val2="null"><c:out value="${cell.value}"/></ss:equal><ss:notEqual
      val="${cell.field.cbName}" val2="null"><ss:cbTrans cb="${cell.field.cbName}" val="${cell.value}"/></ss:notEqual></span></ss:rpt></ss:rpt>
    <c:if test="${not empty item.service.play}"><a class="play" href="<ss:serv name="${item.service.play.service}" dest="${item.service.play.dest}" parm="${item.service.play.param}"/>"><c:out value="${item.service.play.name}"/></a></c:if>
    <c:if test="${not empty item.service.update}"><a class="update" href="<ss:serv name="${item.service.update.service}" dest="${item.service.update.dest}" parm="${item.service.update.param}"/>"><c:out value="${item.service.update.name}"/></a></c:if>
  </li>
</ss:rpt>
</ul>
<p class="paging">共<c:out value="${ssPaging.rowNum}"/>条，第<c:out value="${ssPaging.pageNo}"/>页</p>
</body></html>
