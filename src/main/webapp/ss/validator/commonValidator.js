// The checkers of AppB.ichkerSsMap on the browser side, with the messages of their server side
// (ss.ichk.IchkServ); exists and chkNotMatch ask the server (ss.chkNotDup, ss.chkNotMatch).
wd.commonValidator = (function () {
	var blank = function (s) { return !s || !/\S/.test(s); };
	var num = function (re, msg) {
		return function (v, a) {
			return blank(v[0]) ? a.msgPrefix + '不能为空！' : re.test(v[0]) ? '' : a.msgPrefix + msg;
		};
	};
	var ask = function (serv, parm) {
		var x = new XMLHttpRequest();
		x.open('POST', '/service', false);
		x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
		x.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
		parm.ssServ = serv;
		x.send(Object.keys(parm).map(function (k) { return k + '=' + encodeURIComponent(parm[k] == null ? '' : parm[k]); }).join('&'));
		return JSON.parse(x.responseText);
	};
	// 18 digits: birth date at 7-14, sex by digit 17 (odd male), GB 11643 check character; 15 digits: birth "19" + 7-12, sex by digit 15
	var idcard = function (no) {
		no = no.trim().toUpperCase();
		var long = no.length == 18, b = long ? no.substr(6, 8) : '19' + no.substr(6, 6);
		var d = new Date(b.substr(0, 4) + '-' + b.substr(4, 2) + '-' + b.substr(6, 2) + 'T00:00:00');
		var ok = /^(\d{15}|\d{17}[\dX])$/.test(no) && !isNaN(d) && d.getDate() == +b.substr(6, 2) && d <= new Date();
		if (ok && long) {
			var w = [7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2], s = 0;
			for (var i = 0; i < 17; i++)
				s += no.charAt(i) * w[i];
			ok = '10X98765432'.charAt(s % 11) == no.charAt(17);
		}
		return { birth: b, sex: no.charAt(long ? 16 : 14) % 2 ? '1' : '2', ok: ok };
	};
	return {
		notNull: function (v, a) { return blank(v[0]) ? a.msgPrefix + '不能为空！' : ''; },
		chkAlo: function (v, a) { return v.some(function (s) { return !blank(s); }) ? '' : a.msgPrefix + ' 不能全为空'; },
		idCard: function (v, a) {
			if (blank(v[0]))
				return a.msgPrefix + '不能为空！';
			var no = v[0].trim();
			if (no.length != 15 && no.length != 18)
				return a.msgPrefix + '请输入15位或者18位的身份证号码！';
			var c = idcard(no);
			if (c.birth != v[1].replace(/-/g, ''))
				return a.msgPrefix + '出生日期与身份证号不符！';
			if (c.sex != v[2])
				return a.msgPrefix + '性别与身份证号不符！';
			return c.ok ? '' : a.msgPrefix + '输入的身份证号有误，请重新输入！';
		},
		int: num(/^\d*$/, '必需为整数！'),
		float: num(/^\d+(\.\d+)?$/, '必需为浮点数！'),
		money: num(/^\d+(\.\d{1,2})?$/, '校验值小数部分长度必需小于或等于2！'),
		// args: table, field, idName (the form's field with the record's id: the record itself is no duplicate)
		exists: function (v, a, form) {
			var id = a.idName && form.elements[a.idName];
			return ask('ss.chkNotDup', { table: a.table, field: a.field, value: v[0], id: id ? id.value : '', idName: a.idName }).isFind == 'true'
				? a.msgPrefix + '已存在！' : '';
		},
		// args: table; the fields' names and values go as lists
		chkNotMatch: function (v, a) {
			return ask('ss.chkNotMatch', { table: a.table, field: a.field, value: v.join(',') }).isMatch == 'true'
				? '' : a.msgPrefix + '不匹配！';
		}
	};
})();
