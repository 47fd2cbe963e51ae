/*
 * Keeps the functions of AppB.noticeFuncList whose servName passes UserU.chkSauthByLogin for this
 * request, in list order, and sets them as the noticeList attribute before default_forward.
 */
package ss.home.homep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ss.AppB;
import ss.obj.ObjFuncB;
import ss.serv.Serv;
import ss.user.UserU;

public class InfoHomepServ extends Serv {

	/**
	 * 信息首页组件：列出当前用户有权使用的通知功能（AppB.noticeFuncList）
	 */
	@Override
	public String load() throws Exception {
		List<Map<String, Object>> noticeList = new ArrayList<>();
		for (ObjFuncB f : AppB.noticeFuncList) {
			if (!UserU.chkSauthByLogin(f.servName, null, null, req))
				continue;
			// Each becomes a fresh map keyed name, desc, dest and service, the last filled from
			// servName.
			Map<String, Object> func = new HashMap<>();
			func.put("name", f.name);
			func.put("desc", f.desc);
			func.put("dest", f.dest);
			func.put("service", f.servName);
			noticeList.add(func);
		}
		req.setAttribute("noticeList", noticeList);
		return "default_forward";
	}
}
