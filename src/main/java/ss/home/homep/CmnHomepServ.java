/*
 * Writes as JSON the homepPageMap entry for the request's type, or an empty list when the map has
 * no entry for it.
 */
package ss.home.homep;

import java.util.List;

import ss.AppB;
import ss.serv.Serv;

public class CmnHomepServ extends Serv {

	/**
	 * 按首页类型（参数type）以JSON列出可加入首页的组件页面（AppB.homepPageMap），供新增部件时选择
	 */
	public String homepByType() throws Exception {
		String type = req.getParameter("type");
		wrJsonByResp(AppB.homepPageMap.getOrDefault(type, List.of()));
		return null;
	}
}
