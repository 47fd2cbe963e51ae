/*
 * Provides two notification services that send a message and report the outcome through the "msg"
 * request attribute before forwarding to "default_forward". One service sends a WeChat template
 * message to the business object behind a request, using the request's external token in the link.
 * The other sends a WeCom card to an auditor, creating and committing the audit's external token
 * first if none exists yet. Message building and delivery are handled by WechatU.
 */
package ss.co.wechat;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ss.AppB;
import ss.cmn.str.StrUuid;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.ext.ExtMsgB;
import ss.obj.ObjB;
import ss.serv.Serv;

/**
 * 微信通知服务
 */
public class WechatServ extends Serv {

	/**
	 * 服务：给申请记录的微信用户（记录的 wbid 字段）发公众号模板消息，链接带申请的外部令牌（SQ.WBLP）。<br>
	 * 请求参数：sqid--申请ID，def--消息定义名（AppB.extMsgMap）
	 */
	public String sendWechatNotice() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		String defStr = request.getParameter("def");
		if (StringUtils.isBlank(defStr)) {
			request.setAttribute("msg", "没有指定消息模板");
			return "default_forward";
		}
		// The def name is looked up in the loaded message definitions; msgDef is used below
		// without a null check, so the name must match a configured definition.
		ExtMsgB msgDef = AppB.extMsgMap.get(defStr);
		SqPo sq = new SqPo();
		sq.setSqid(Long.parseLong(request.getParameter("sqid")));
		// Only the token, the object code and the object id are loaded. The object code selects
		// the object definition, and the object id selects the business record whose wbid field
		// holds the recipient's OpenID.
		gdba.doSelPoByPo(sq, Set.of("wblp", "dxm", "dxid"));
		ObjB obj = AppB.objMap.get(sq.getDxm());
		Po bean = gdba.doSelPoById(sq.getDxid(), obj.poClazz, null);
		Object wbid = DbU.rdFieldValByPo("wbid", bean);
		if (wbid == null) {
			request.setAttribute("msg", "没有微信OpenID，不能发送微信消息");
			return "default_forward";
		}
		// The link carries the request's WBLP token, the definition's URL type and the def name,
		// so the external page can identify the message it came from.
		String errMsg = WechatU.sendWechatMsg(String.valueOf(wbid), WechatU.combWechatMsg(bean, obj, msgDef), msgDef.defId,
				WechatU.combExtUrl(msgDef.urlType, sq.getWblp(), defStr));
		// WechatU returns null on success, so a null result is shown as the success text.
		request.setAttribute("msg", Objects.requireNonNullElse(errMsg, "发送成功！"));
		return "default_forward";
	}

	/**
	 * 服务：给审核人发企业微信抄送消息，链接到 /extRoot 的抄送申请界面（type=8）。<br>
	 * 请求参数：shid--审核ID。审核还没有外部令牌（SH.WBLP）时生成一个；收信人是审核人员的 RY.WBID
	 */
	public String sendWecomCcNotice() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		ShPo sh = new ShPo();
		sh.setShid(Long.parseLong(request.getParameter("shid")));
		gdba.doSelPoByPo(sh, Set.of("sqid", "wblp", "shryid"));
		String wblp = sh.getWblp();
		// The token is committed before the message is sent, so the link in the message already
		// resolves even if the send itself fails.
		if (StringUtils.isBlank(wblp)) {
			wblp = StrUuid.makeUuid();
			SqlCmd cmd = new SqlCmd("update SH set WBLP=:lp where SHID=:shid");
			cmd.wrStrParm("lp", wblp);
			cmd.wrLongParm("shid", sh.getShid());
			gdba.doModByC(cmd);
			super.commit();
		}
		SqPo sq = new SqPo();
		sq.setSqid(sh.getSqid());
		gdba.doSelPoByPo(sq, Set.of("mc"));
		SqlCmd cmd = new SqlCmd("select WBID from RY where RYID=:ryid");
		cmd.wrLongParm("ryid", sh.getShryid());
		gdba.doSelByC(cmd);
		// Only an exact single-row result yields a recipient. Otherwise wbid is null, and
		// sendWecomMsg returns its own error text without calling WeCom.
		String wbid = gdba.rowNum == 1 ? gdba.rdStrCol("wbid") : null;
		String errMsg = WechatU.sendWecomMsg(wbid, "抄送通知", sq.getMc(), WechatU.combExtUrl(8, wblp, null));
		request.setAttribute("msg", Objects.requireNonNullElse(errMsg, "发送成功！"));
		return "default_forward";
	}
}
