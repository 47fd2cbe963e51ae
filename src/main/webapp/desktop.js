// Boxes of the desktop (desktop.jsp) and of a desktop template (page/desktopDefHome.jsp): each box
// shows its widget page (initurl / serviceUrl) in a frame; in edit mode its place can be changed
// or it can be taken off, and the layout goes back to the servlet (url: /desktop or /desktopDef).
var desk = document.getElementById('desk');
function box(id, col, row, sizeX, sizeY, url) {
  var b = document.createElement('div');
  b.className = 'box';
  b.dataset.id = id; b.dataset.sizeX = sizeX; b.dataset.sizeY = sizeY;
  b.style.gridColumn = (col > 0 ? col : 'auto') + ' / span ' + sizeX;
  b.style.gridRow = (row > 0 ? row : 'auto') + ' / span ' + sizeY;
  if (desk.dataset.edit) {
    b.innerHTML = '列<input class="col" size="2"> 行<input class="row" size="2"> <button type="button">移除</button><br>';
    b.querySelector('.col').value = col; b.querySelector('.row').value = row;
    b.querySelector('button').onclick = function () { b.remove(); };
  }
  var f = document.createElement('iframe');
  f.src = url;
  b.appendChild(f);
  desk.appendChild(b);
}
function layout() {
  return JSON.stringify(Array.from(desk.querySelectorAll('.box')).map(function (b) {
    return {id: +b.dataset.id, col: +b.querySelector('.col').value, row: +b.querySelector('.row').value,
      size_x: +b.dataset.sizeX, size_y: +b.dataset.sizeY};
  }));
}
function call(url, parm) {
  return fetch(url, {method: 'POST', body: new URLSearchParams(parm)}).then(function (r) { return r.json(); });
}
function reload(j) { if (j && j.msg) alert(j.msg); location.reload(); }
function addBox(url) {
  var page = document.getElementById('page').value;
  call(url, {serviceType: 2, sybjsyId: page, sybjsjLb: page}).then(function (j) {
    box(j.bjId, 0, 0, j.size_x, j.size_y, j.serviceUrl);
  });
}
JSON.parse(desk.dataset.json).forEach(function (w) { box(w.id, w.col, w.row, w.size_x, w.size_y, w.initurl); });
var pages = document.getElementById('page');
if (pages) {
  fetch('/service?ssServ=ss.homepByType&type=cmn').then(function (r) { return r.json(); }).then(function (l) {
    l.forEach(function (p) { pages.add(new Option(p.desc, p.name)); });
  });
}
