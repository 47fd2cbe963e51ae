// The object picker <ss:objp> writes (ss.objp.ObjpTag): a text box; as the user types it asks the
// picker's service (ss.objp.ObjpServ.loadOptByA) and lists the answer's result {code: text}; a choice
// puts the code into the form's field `name` and the text into the box.
var wd = window.wd || {};
wd.edit = wd.edit || {};
wd.edit.objectPicker = (function () {
	var ask = function (sservice, parm, then) {
		var x = new XMLHttpRequest();
		x.open('GET', sservice + '&' + Object.keys(parm).map(function (k) { return k + '=' + encodeURIComponent(parm[k]); }).join('&'));
		x.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
		x.onload = function () { then(JSON.parse(x.responseText).result || {}); };
		x.send();
	};
	return {
		createObjectPicker: function (name, field, object, input, defaultValue, param, sservice, miniplay, codebookdata, addButton, instant, drop, filterField, helptip) {
			var at = document.currentScript, form = at.closest('form');
			var code = form.elements[name];
			if (!code) {
				code = document.createElement('input');
				code.type = 'hidden';
				code.name = name;
				form.appendChild(code);
			}
			var box = document.createElement('input'), list = document.createElement('select');
			box.className = 'objectPicker';
			box.autocomplete = 'off';
			list.size = 5;
			list.hidden = true;
			at.after(box, list);
			box.oninput = function () {
				ask(sservice, { objectpickertype: 1, objectpickerinput: box.value, objectpickerparam: param, objectpickerdropdown: drop == 'false' ? 0 : 1 }, function (r) {
					list.innerHTML = '';
					Object.keys(r).forEach(function (c) { list.add(new Option(r[c], c)); });
					list.hidden = !list.length;
				});
			};
			list.onchange = function () {
				code.value = list.value;
				box.value = list.options[list.selectedIndex].text;
				list.hidden = true;
			};
			// the value shown at the start: defaultValue, else the field's own
			var v = defaultValue && defaultValue != 'null' ? defaultValue : code.value;
			if (v && v != '0')
				ask(sservice, { objectpickertype: 2, objectpickervalue: v, objectpickerparam: param }, function (r) {
					code.value = v;
					box.value = r[v] || '';
				});
		}
	};
})();
