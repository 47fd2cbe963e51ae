// Browser side of the data checks: IchkTag writes wdVm.add(checker, [fields], {args}, type) for each
// check of an IchkB. At the submit of a form that holds the fields, each checker gets the fields' values
// the args and the form, and answers a message ("" when the values pass); an error (type 1) stops the submit,
// a warning (type 2) asks before going on. The server runs the same checks again (IchkU.isIchkOk).
function ValidationManager() {
	var checks = [], vm = this;
	this.add = function (func, fields, args, type) {
		checks.push({ func: func, fields: fields, args: args, type: type });
	};
	this.run = function (form) {
		var errs = [], warns = [];
		checks.forEach(function (c) {
			var els = c.fields.map(function (f) { return form.elements[f]; });
			if (els.some(function (e) { return !e; }))
				return;
			var fn = c.func.split('.').reduce(function (o, k) { return o && o[k]; }, window);
			var msg = fn(els.map(function (e) { return e.value; }), c.args, form);
			if (msg)
				(c.type == 2 ? warns : errs).push(msg);
		});
		if (errs.length) {
			alert(errs.join('\n'));
			return false;
		}
		return !warns.length || confirm(warns.join('\n'));
	};
	document.addEventListener('submit', function (e) {
		if (!vm.run(e.target))
			e.preventDefault();
	});
}
