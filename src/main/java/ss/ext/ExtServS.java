/*
 * Handles every request to /extRoot by the numeric type parameter. Types 21 to 24 start from an
 * ExtBizB picked by the biz parameter. Every other type first loads a row by the token parameter,
 * from WBLP or, for 8 and 31 to 39, from SH joined to SQ, and derives the object, record id, child
 * names, user field, input mode and target page from it. The switch then reads or writes through
 * one Db connection, commits explicitly, fills request attributes and forwards to the page for
 * dest, or writes a message on the ext_info page. Several types only hand on a follow-up type and
 * token: 1 to 2, 5 to 6, 12 to 13, 21 to 25, 22/23 to 2.
 */
package ss.ext;

import biz.ry.DwU;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmServ;
import ss.bpm.BpmU;
import ss.cmn.str.StrUuid;
import ss.co.wechat.WechatU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.obj.ObjB;
import ss.page.PageU;
import ss.serv.ServU;
import ss.user.UserU;

/**
 * <pre>
 * 扩展处理
 * urlParm:type=
 * 1=获取 code，用于重新获取 openid(传 lp)
 * 2=输入界面(传 lp)
 * 3=保存记录(传 lp)
 * 4=确认界面
 *
 * 5=获取 code，用于重新获取 userId(传 lp)
 * 6=填写申报
 *
 * 8=抄送申请界面
 *
 * 11=表单界面
 * 12=获取 code，用于重新获取 userId(传 lp)
 * 13=放行申请
 * 14=放行
 *
 * 18=拒绝信息
 * 19=推送拒绝信息
 *
 * 21=操作前获取业务信息，biz 传业务标识，返回“输入界面”
 * 22=【初始化该对象】传业务标识，返回“获取代码”
 *
 * 31=审批
 * 32=审批界面
 *
 * </pre>
 */
@WebServlet("/extRoot")
public class ExtServS extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger log4j = LogManager.getLogger(ExtServS.class);

  public ExtServS() {
    super();
  }

  /**
   * Overrides service rather than doGet or doPost, so every HTTP method takes this path. The Db
   * from makeConn is closed by try-with-resources, and work not committed before a return or
   * exception is never committed here.
   */
  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // Computed before the try block so the catch block can still render the error message on the
    // same info page.
    String infoPpath = PageU.cmptPagePath("ext_info");

    Writer writer = response.getWriter();
    try (Db gdba = Db.makeConn()) {
      Map<String, String> urlParmMap = ServU.rdParmMapByReq(request);
      String typeStr = urlParmMap.get("type");
      if (StringUtils.isBlank(typeStr)) {
        ServU.wrMsgByReq("没有指定 type=", infoPpath, writer, request, response);
        return;
      }
      // A non-numeric type makes parseInt throw, which lands in the catch block below, not in a
      // message page.
      int type = Integer.parseInt(typeStr);
      ExtBizB bizDef = null;
      String token = null;
      ObjB obj = null;
      long dxid = 0;
      String childNameStr = "";
      // Starting with an empty array keeps the child loops in cases 3, 4, 8 and 31/32 doing
      // nothing when the row has no ejdxmc.
      String[] childNameArr = new String[0];
      String userFieldName = null;
      int inpMode = 0;
      String dest = null;
      JsonObject taskJo = null;
      long shid = 0;
      long shryid = 0;
      long sqid = 0;
      // Types 21 to 24 need no token; they start from the ExtBizB in AppB.extBizMap keyed by the
      // biz parameter, and the whole token branch below is skipped for them.
      if (type > 20 && type < 25) {
        String biz = urlParmMap.get("biz");
        if (StringUtils.isBlank(biz)) {
          ServU.wrMsgByReq("没有指定业务", infoPpath, writer, request, response);
          return;
        }
        bizDef = AppB.extBizMap.get(biz);
      } else {
        token = urlParmMap.get("token");
        if (StringUtils.isBlank(token)) {
          ServU.wrMsgByReq("没有令牌", infoPpath, writer, request, response);
          return;
        }
        // selWblpMap picks its query by type; null means no row matched the token, so nothing else
        // can be derived.
        Map<String, Object> wblpMap = selWblpMap(token, type, gdba);
        if (wblpMap == null) {
          ServU.wrMsgByReq("令牌不存在：" + token, infoPpath, writer, request, response);
          return;
        }
        String dxm = null;
        // Type 25 follows type 21, whose WBLP row has no record yet, so dest comes from the
        // request and must equal the dest of some configured ExtBizB; no obj, dxid or child names
        // are loaded for it.
        if (type == 25) {
          dest = request.getParameter("dest");
          if (!isBizDest(dest)) {
            ServU.wrMsgByReq("没有部件名：" + type, infoPpath, writer, request, response);
            return;
          }
        } else {
          // The dxm value is the key into AppB.objMap; the ObjB found supplies poClazz, used later
          // to create or load the record.
          dxm = String.valueOf(wblpMap.get("dxm"));
          obj = AppB.objMap.get(dxm);
          if (obj == null) {
            ServU.wrMsgByReq("对象名不存在：" + dxm, infoPpath, writer, request, response);
            return;
          }
          Object dxidObj = wblpMap.get("dxid");
          if (dxidObj != null) {
            dxid = Long.parseLong(String.valueOf(dxidObj));
          }
          // ejdxmc is split on commas, so "a,b" gives childNameArr {"a","b"}; childNameStr keeps
          // the raw string for case 6, which passes it on as childStr.
          Object childObject = wblpMap.get("ejdxmc");
          if (childObject != null) {
            childNameStr = (String) childObject;
            childNameArr = String.valueOf(childObject).split(",");
          }
        }
        // Types 1 to 7 need ryidzdm, the bean field that receives the person id, and lrms, the
        // input mode; mode 3 switches the code exchange to a Wecom user id, and mode 1 skips
        // writing the person field on save.
        if (type > 0 && type < 8) {
          Object user = wblpMap.get("ryidzdm");
          if (user == null) {
            ServU.wrMsgByReq("没有指定用户ID字段名：" + dxm, infoPpath, writer, request, response);
            return;
          }
          userFieldName = String.valueOf(user);

          Object mode = wblpMap.get("lrms");
          if (mode == null) {
            ServU.wrMsgByReq("没有指定录入模式：" + dxm, infoPpath, writer, request, response);
            return;
          }
          inpMode = Integer.parseInt(String.valueOf(mode));
        }
        // These ids come from the SH/SQ query; a missing value turns into the string "null",
        // parseLong throws, and the catch block handles it.
        if ((type > 30 && type < 40) || type == 8) {
          shid = Long.parseLong(String.valueOf(wblpMap.get("shid")));
          shryid = Long.parseLong(String.valueOf(wblpMap.get("shryid")));
          sqid = Long.parseLong(String.valueOf(wblpMap.get("sqid")));
        }

        // csc is a JSON array of entries with a type and dest; the first entry whose type equals
        // the request type gives dest and becomes taskJo, whose other keys (warn, mgr, title,
        // cont, bpm, auth, handler, time) steer the cases below. For csc [{type:2,dest:'x'}] and
        // type 2, dest becomes "x". Types 18 and 19 take their settings from the def parameter,
        // and 25 from the request.
        if (type != 25 && type != 19 && type != 18) {
          JsonArray arr =
              JsonParser.parseString(String.valueOf(wblpMap.get("csc"))).getAsJsonArray();
          for (int i = 0; i < arr.size(); i++) {
            JsonObject jo = arr.get(i).getAsJsonObject();
            if (type == jo.get("type").getAsInt()) {
              dest = jo.get("dest").getAsString();
              taskJo = jo;
              break;
            }
          }
          if (StringUtils.isBlank(dest)) {
            ServU.wrMsgByReq("没有部件名：" + type, infoPpath, writer, request, response);
            return;
          }
        }
      }
      switch (type) {
        // Only hands type 2 and the token to the page at dest; no database work.
        case 1: // 扫码录入，获取 code
          request.setAttribute("type", 2);
          request.setAttribute("token", token);
          break;
        case 2: // 扫码录入界面
          String warnMsg = null;
          String wbid = null;
          Long ryid = null;
          // The code is exchanged through WechatU: for a Wecom user id in mode 3, otherwise for an
          // openid. A blank code leaves wbid null.
          String code = request.getParameter("code");
          if (StringUtils.isNotBlank(code)) {
            wbid = (inpMode == 3) ? WechatU.rdWecomUserid(code) : WechatU.rdWechatOpenid(code);
          }
          // In mode 3 the user id must match exactly one RY row; the ryid found is stored on the
          // WBLP row and committed at once, so case 3 can read it back with selWblpRyid.
          if (inpMode == 3) {
            if (wbid == null) {
              ServU.wrMsgByReq("没有获取到您的企业微信用户ID", infoPpath, writer, request, response);
              return;
            } else {
              ryid = selRyidByWbid(wbid, gdba);
              if (ryid == null) {
                ServU.wrMsgByReq("没找到企业微信用户ID对应的人", infoPpath, writer, request, response);
                return;
              }
              updWblpRyid(ryid, token, gdba);
              gdba.commit();
            }
          } else {
            // Outside mode 3, a missing openid or one not subscribed only produces a warning; the
            // form page is still shown.
            if (wbid == null
                || !WechatU.isSubWechat(
                    WechatU.rdStableToken(base.SsC.WX_api+"/cgi-bin/stable_token"),
                    wbid)) {
              warnMsg = wbid == null ? "没有获取到您的微信 openid。<br>" : "您还没关注公众号。<br>";
            }
          }
          // The warn text from taskJo is appended on every path except the non-mode-3 success, so
          // a warn key is needed for those paths.
          if (warnMsg == null) {
            warnMsg =
                (inpMode == 3)
                    ? ("成功获取您的企业微信用户ID。<br>" + taskJo.get("warn").getAsString())
                    : "成功获取您的微信 openid";
          } else { // 获取 openid 失败或未关注公众号
            warnMsg += taskJo.get("warn").getAsString();
          }
          request.setAttribute("warnMsg", warnMsg);

          // The PO is created by reflection, so poClazz needs an accessible no-argument
          // constructor.
          Po bean = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
          if (wbid != null) {
            // Prefills the form from this user's latest record, then resets id to 0, jlztm to 1
            // and clears wblp, wbid and the user field, so the form carries none of the old
            // record's identity.
            loadLastInp(bean, inpMode, wbid, userFieldName, ryid, gdba);

            DbU.wrPoField(bean.idName, 0L, bean);
            DbU.wrPoField("jlztm", 1, bean);
            DbU.wrPoField("wblp", null, bean);
            DbU.wrPoField("wbid", null, bean);
            DbU.wrPoField(userFieldName, null, bean);
          }
          // Storing wbid on WBLP lets case 3 write it into the new record through selWblpWbid.
          if (wbid != null) {
            updWblpWbid(wbid, token, gdba);
            gdba.commit();
          }
          DbU.wrPoByReq(obj, bean, request);
          request.setAttribute("token", token);
          break;
        // The bean is filled only from request parameters; fieldNameSet collects the names
        // actually set, so doInsPo inserts only those columns.
        case 3: // 录入保存
          bean = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
          Set<String> fieldNameSet = new HashSet<>();
          DbU.loadPoFieldByReq(bean, fieldNameSet, obj.poClazz, request);
          // Mode 1 records no person id, mode 3 records no wbid, and other modes record both; the
          // values come from WBLP, written in case 2, not from the request.
          if (inpMode != 1) {
            DbU.wrPoField(userFieldName, selWblpRyid(token, gdba), bean);
            fieldNameSet.add(userFieldName);
          }
          if (inpMode != 3) {
            DbU.wrPoField("wbid", selWblpWbid(token, gdba), bean);
            fieldNameSet.add("wbid");
          }

          // The optional mgr is a department number turned into glbmid by DwU.selBmidByBmh; an
          // unknown number stops before the insert.
          JsonElement mgrJe = taskJo.get("mgr");
          if (mgrJe != null) { // 有管理部门
            String mgr = mgrJe.getAsString();
            Long bmid = DwU.selBmidByBmh(mgr, gdba);
            if (bmid == null) {
              ServU.wrMsgByReq("找不到部门号对应的记录：" + mgr, infoPpath, writer, request, response);
              return;
            }
            DbU.wrPoField("glbmid", bmid, bean);
            fieldNameSet.add("glbmid");
          }

          // doInsPo returns the new id or null. The id is stored as DXID on WBLP, and later steps
          // for this token (cases 4, 6, 11 and others) load the record by that dxid.
          Long newId = gdba.doInsPo(bean, fieldNameSet);
          if (newId == null) {
            ServU.wrMsgByReq("插入记录失败：" + obj.name, infoPpath, writer, request, response);
            return;
          }
          updWblpDxid(newId, token, gdba);

          // 插入二级对象
          for (String childName : childNameArr) {
            // Children are inserted after the parent so they can carry newId. Each parameter named
            // after a child holds a JSON array of row objects; on the first error the return skips
            // the commit below.
            String childValStr = request.getParameter(childName);
            if (!StringUtils.isBlank(childValStr)) {
              String errMsg = insChild(obj.idName, newId, childName, childValStr, gdba);
              if (errMsg != null) {
                ServU.wrMsgByReq(errMsg, infoPpath, writer, request, response);
                return;
              }
            }
          }

          // 给每个处理人保存申请并发送企业微信消息
          String title = taskJo.get("title").getAsString();
          // cont is checked only after the inserts, so when it is missing, the record and children
          // stay uncommitted as well.
          JsonElement contJo = taskJo.get("cont");
          if (contJo == null) {
            ServU.wrMsgByReq(
                "没有指定提交的企业微信消息内容的字段", infoPpath, writer, request, response);
            return;
          }
          String msgCont = WechatU.combWecomMsgCont(bean, obj, contJo.getAsString());

          // Recipients are the person already in the user field, or else the fzryid list from the
          // handler rules. Each gets an SQ row from BpmU.saveSq tied to this token, and a Wecom
          // message linking to type 4 with the same token.
          Long poRyid = rdRyidByPo(userFieldName, bean);
          List<Long> ryidList = poRyid == null ? selRyidListByHead(taskJo, bean, gdba) : List.of(poRyid);
          for (Long rid : ryidList) {
            BpmU.saveSq(null, bean, obj, 1, null, rid, token, gdba, request);
            WechatU.sendWecomMsg(
                selWbidByRyid(rid, gdba),
                title,
                msgCont,
                WechatU.combExtUrl(4, token, null));
          }
          // One commit covers the record, the DXID update, the children and the SQ rows.
          gdba.commit();

          request.setAttribute("msg", "提交成功！");
          break;
        case 4: // 确认界面
          // True when no SQ row with LCZTM 1 is left for the token, so the confirm page is refused
          // once the draft state is gone.
          if (isSubmDraft(token, gdba)) {
            ServU.wrMsgByReq("已提交", infoPpath, writer, request, response);
            return;
          }
          // Loads the record by dxid; its children are then read through the record's own id
          // column name.
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          DbU.wrPoByReq(obj, bean, request);
          for (String childName : childNameArr) {
            request.setAttribute(
                childName + "List",
                selChildPoList(bean.idName, bean.rdIdVal(), childName, gdba));
          }
          break;

        case 5: // 填写申报，获取 userId
          // Same as type 1, but leads to type 6.
          request.setAttribute("type", 6);
          request.setAttribute("token", token);
          break;
        case 6: // 填写申报，用企业微信用户 ID 确定提交人
          wbid = null;
          code = request.getParameter("code");
          if (StringUtils.isNotBlank(code)) {
            wbid = WechatU.rdWecomUserid(code);
          }
          // Failures here set msg and still forward to dest instead of using the info page.
          if (wbid == null) {
            request.setAttribute("msg", "没有获取到您的企业微信用户ID，无法提交");
            break;
          }
          ryid = selRyidByWbid(wbid, gdba);
          if (ryid == null) {
            request.setAttribute("msg", "没找到企业微信用户ID对应的系统人员，无法提交");
            break;
          }
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          poRyid = rdRyidByPo(userFieldName, bean);
          // The first claimant must own an SQ draft for this token. Their ryid is written into the
          // record, other people's LCZTM 1 drafts for the token are deleted, and this is committed
          // before the process starts. If a different person is already set, the request is
          // refused.
          if (poRyid == null) {
            // 记录还没有提交人，由有草稿的当前人员认领，并删除其他人的草稿
            if (!hasDraft(ryid, token, gdba)) {
              request.setAttribute("msg", "没有找到您的待申报记录，无法提交");
              break;
            }
            DbU.wrPoField(userFieldName, ryid, bean);
            gdba.doUpdPo(bean, Collections.singleton(userFieldName));
            delOthDraft(ryid, token, gdba);
            gdba.commit();
          } else if (!poRyid.equals(ryid)) {
            request.setAttribute("msg", "您不是待申报记录的提交人，无法提交");
            break;
          }

          // The process name comes from the bpm key of taskJo; childNameStr travels as childStr in
          // the parameter map.
          String bpmName = taskJo.get("bpm").getAsString();
          Map<String, String> parmMap = new HashMap<>();
          parmMap.put("childStr", childNameStr);
          BpmServ.startBpm(
              bpmName, 1, bean, obj, parmMap, null, ryid, gdba, request, response);
          gdba.commit();
          request.setAttribute("msg", "申报成功");
          break;

        case 8: // 抄送申请界面
          // Shows the read-only copy view for the SQ row sqid and its record.
          wrCcInfo(request, dxid, obj, childNameArr, sqid, gdba);
          break;

        case 11: // 表单界面
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          DbU.wrPoByReq(obj, bean, request);
          break;

        case 12: // 放行申请，获取用户ID
          // Hands type 13 and the token to the page at dest.
          request.setAttribute("type", 13);
          request.setAttribute("token", token);
          break;
        case 13: // 放行申请，获取用户ID
          wbid = null;
          code = request.getParameter("code");
          if (StringUtils.isNotBlank(code)) {
            wbid = WechatU.rdWecomUserid(code);
          }
          if (wbid == null) {
            ServU.wrMsgByReq("没有获取到您的企业微信用户ID，无法放行", infoPpath, writer, request, response);
            return;
          } else {
            // 检查放行的用户ID对应的系统人员是否有权限
            JsonElement authJo = taskJo.get("auth");
            // The auth key is optional; without it, any resolved Wecom user id may go on to
            // release.
            if (authJo != null) {
              if (!UserU.chkSauthByWbid(wbid, authJo.getAsString(), gdba)) {
                ServU.wrMsgByReq("您还没有检查放行的授权", infoPpath, writer, request, response);
                return;
              }
            }
          }
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          // Storing wbid on WBLP is the only check case 14 makes before writing.
          updWblpWbid(wbid, token, gdba);
          gdba.commit();
          DbU.wrPoByReq(obj, bean, request);
          break;

        case 14: // 放行
          // Relies on the wbid that case 13 stored; no wbid means step 13 was never passed.
          wbid = selWblpWbid(token, gdba);
          if (wbid == null) {
            ServU.wrMsgByReq("您还没有检查放行的授权", infoPpath, writer, request, response);
            return;
          }
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          JsonElement userJe = taskJo.get("handler");
          // handler names the field that receives the releasing person's ryid, and time optionally
          // names a field set to the current time; without handler nothing is written, but the
          // success message is still shown.
          if (userJe != null) { // 有处理人用户名字
            String user = userJe.getAsString();
            DbU.wrPoField(user, selRyidByWbid(wbid, gdba), bean);
            fieldNameSet = new HashSet<>();
            fieldNameSet.add(user);
            JsonElement timeJe = taskJo.get("time");
            if (timeJe != null) {
              String time = timeJe.getAsString();
              fieldNameSet.add(time);
              DbU.wrPoField(time, new Timestamp(System.currentTimeMillis()), bean);
            }
            gdba.doUpdPo(bean, fieldNameSet);
            gdba.commit();
          }
          request.setAttribute("msg", "放行成功！");
          break;

        case 18: // 获取拒绝信息
          String defStr = request.getParameter("def");
          if (StringUtils.isBlank(defStr)) {
            ServU.wrMsgByReq("没有指定消息模板", infoPpath, writer, request, response);
            return;
          }
          // The def parameter picks an ExtMsgB; its parmStr is scanned the same way as csc to find
          // the dest for type 18.
          ExtMsgB msgDef = AppB.extMsgMap.get(defStr);
          JsonArray arr =
              JsonParser.parseString(String.valueOf(msgDef.parmStr)).getAsJsonArray();
          dest = null;
          for (int i = 0; i < arr.size(); i++) {
            JsonObject jo = arr.get(i).getAsJsonObject();
            if (type == jo.get("type").getAsInt()) {
              dest = jo.get("dest").getAsString();
              break;
            }
          }
          if (StringUtils.isBlank(dest)) {
            ServU.wrMsgByReq("没有 Msg 部件名：" + type, infoPpath, writer, request, response);
            return;
          }
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          DbU.wrPoByReq(obj, bean, request);
          // rejMsg falls back to an empty string when no rejection reason is found.
          request.setAttribute("rejMsg", rdRejSm(token, dxid, gdba));
          break;
        case 19: // 推送拒绝微信消息
          defStr = request.getParameter("def");
          if (StringUtils.isBlank(defStr)) {
            ServU.wrMsgByReq("没有指定消息模板", infoPpath, writer, request, response);
            return;
          }
          msgDef = AppB.extMsgMap.get(defStr);
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          // The message is built before the wbid check; the rejection is stored and committed
          // before sending, so a failed send leaves the rejection recorded. The result goes to the
          // info page with no forward.
          JsonObject msg = WechatU.combWechatMsg(bean, obj, msgDef);
          Object wbidObject = DbU.rdFieldValByPo("wbid", bean);
          if (wbidObject == null) {
            ServU.wrMsgByReq(
                "没有微信OpenID，不能发送微信消息", infoPpath, writer, request, response);
            return;
          }
          String rejSm = request.getParameter("sm");
          // Fails unless exactly one draft with LCZTM 1 exists for the token.
          if (!rejByDraft(rejSm, token, gdba)) {
            ServU.wrMsgByReq("写退回状态和退回原因失败", infoPpath, writer, request, response);
            return;
          }
          gdba.commit();
          String errMsg =
              WechatU.sendWechatMsg(
                  String.valueOf(wbidObject),
                  msg,
                  msgDef.defId,
                  WechatU.combExtUrl(msgDef.urlType, token, defStr));
          ServU.wrMsgByReq(
              Objects.requireNonNullElse(errMsg, "发送成功！"), infoPpath, writer, request, response);
          return;

        case 21: // 操作前输入业务信息
          // A new WBLP row with a fresh token is committed first. The page gets type 25, that
          // token, and the business's title and dest as attributes, while the forward goes to
          // initDest.
          String wblp = insWblp(bizDef, gdba);
          gdba.commit();
          request.setAttribute("type", 25);
          request.setAttribute("token", wblp);
          request.setAttribute("title", bizDef.desc);
          request.setAttribute("dest", bizDef.dest);
          dest = bizDef.initDest;
          break;

        case 22: // 初始化对象
        case 23: // 其他类型
          // Types 22 and 23 do the same as 21 but lead to type 2.
          wblp = insWblp(bizDef, gdba);
          gdba.commit();
          request.setAttribute("type", 2);
          request.setAttribute("token", wblp);
          dest = bizDef.initDest;
          break;
        case 25: // 输入界面
          {
            wbid = null;
            code = request.getParameter("code");
            if (StringUtils.isNotBlank(code)) {
              wbid = WechatU.rdWecomUserid(code);
            }
            if (wbid == null) {
              ServU.wrMsgByReq("没有获取到您的企业微信用户ID", infoPpath, writer, request, response);
              return;
            }
            // Resolves the person's xm and ryid from the Wecom user id and stores the ryid on this
            // token's WBLP row.
            Map<String, Object> ry = selRyByWbid(wbid, gdba);
            if (ry == null) {
              ServU.wrMsgByReq("没找到企业微信用户ID对应的人", infoPpath, writer, request, response);
              return;
            }
            String xm = String.valueOf(ry.get("xm"));
            ryid = Long.parseLong(String.valueOf(ry.get("ryid")));
            updWblpRyid(ryid, token, gdba);
            gdba.commit();
            request.setAttribute("xm", xm);
            request.setAttribute("title", request.getParameter("title"));
            request.setAttribute("token", token);
            break;
          }

        case 31: // 审批
        case 32: // 审批界面
          // 已办理时改为显示抄送信息
          if (isSubmTask(token, gdba)) {
            String attr = "msg";
            request.setAttribute(attr, "已办理/已由他人办理");
            wrCcInfo(request, dxid, obj, childNameArr, sqid, gdba);
            dest = rdCcInfoDest(obj.name);
            break;
          }
          bean = gdba.doSelPoById(dxid, obj.poClazz, null);
          DbU.wrPoByReq(obj, bean, request);
          request.setAttribute("shid", shid);
          request.setAttribute("userId", shryid);
          // 二级对象
          for (String childName : childNameArr) {
            request.setAttribute(
                childName + "List",
                selChildPoList(bean.idName, bean.rdIdVal(), childName, gdba));
          }
          // For type 32 the SH row's sjshid is read first, then the sm of that referenced SH row,
          // reusing the same ShPo, and shown as errMsg.
          if (type == 32) {
            ShPo p = new ShPo();
            p.setShid(shid);
            gdba.doSelPoByPo(p, Collections.singleton("sjshid"));
            p.setShid(p.getSjshid());
            gdba.doSelPoByPo(p, Collections.singleton("sm"));
            request.setAttribute("errMsg", p.getSm() );
          }
          break;
        default:
          ServU.wrMsgByReq("Type 值错误：" + type, infoPpath, writer, request, response);
          return;
      }
      // Every case that breaks out of the switch ends here; dest must be set by then.
      request.getRequestDispatcher(PageU.cmptPagePath(dest)).forward(request, response);
    } catch (Exception e) {
      // The error is logged, shown as a message, and then rethrown wrapped, so the container also
      // sees the failure.
      log4j.error("ExtServS.service( 异常", e);
      ServU.wrMsgByReq(
          "ExtServS.service( 异常" + e.getMessage(), infoPpath, writer, request, response);
      throw new RuntimeException(e);
    }
  }

  private boolean isSubmDraft(String token, Db gdba) throws SQLException {
    String sql = "select LCZTM from SQ where WBLP=:lp and LCZTM=1";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", token);
    gdba.doSelByC(cmd);
    // Zero matching rows means the draft is no longer in state 1.
    return gdba.rowNum < 1;
  }

  private boolean isSubmTask(String token, Db gdba) throws SQLException {
    String sql = "select SHYJM from SH where WBLP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", token);
    gdba.doSelByC(cmd);
    // No row or more than one row counts as already handled, as does a single row whose SHYJM is
    // not 1.
    if (gdba.rowNum != 1) {
      return true;
    }
    return gdba.rdIntCol("shyjm").intValue() != 1;
  }

  private void loadLastInp(
      Po bean, int inpMode, String openid, String userFieldName, Long ryid, Db gdba)
      throws SQLException {
    // 读 openid 或 user-id 最新添加的记录，作为初始的输入内容
    String sql =
        "select * from "
            + bean.tabName
            + " t1 where t1.cjsj= (select max(t2.cjsj) from "
            + bean.tabName
            + " t2 where ";
    // The subquery takes the latest cjsj for this user: by the user field with wbid null in mode
    // 3, otherwise by WBID. The bean is filled only when exactly one row has that time, so ties or
    // no rows leave it empty.
    if (inpMode == 3) {
      sql += userFieldName + "=:ryid and wbid is null)";
    } else {
      sql += "WBID=:wbid)";
    }
    SqlCmd cmd = new SqlCmd(sql);
    if (inpMode == 3) {
      cmd.wrStrParm("ryid", ryid);
    } else {
      cmd.wrStrParm("wbid", openid);
    }
    gdba.doSelByC(cmd);
    if (gdba.rowNum == 1) {
      gdba.loadPo(bean);
    }
  }

  /**
   * 保存记录到某个二级对象
   */
  private String insChild(
      String parentIdName, long parentId, String childName, String childValStr, Db gdba)
      throws Exception {
    // childValStr is a JSON array of objects; [{"sl":"2"}] makes one row with the parent id plus
    // sl set to "2". Every value is written as a string, an unknown key stops with a message, and
    // rows already inserted stay in the open transaction.
    ObjB obj = AppB.objMap.get(childName);
    if (obj == null) {
      return "对象名不存在：" + childName;
    }
    JsonArray arr = JsonParser.parseString(childValStr).getAsJsonArray();
    for (JsonElement row : arr) {
      Set<String> fieldNameSet = new HashSet<>();
      Po po = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
      DbU.wrPoField(parentIdName, parentId, po);
      fieldNameSet.add(parentIdName);
      for (Map.Entry<String, JsonElement> colElm : row.getAsJsonObject().entrySet()) {
        String fieldName = colElm.getKey();
        if (!po.fieldTypeMap.containsKey(fieldName)) {
          return "字段名不存在：" + fieldName;
        }
        Object fieldVal = colElm.getValue().getAsString();
        DbU.wrPoField(fieldName, fieldVal, po);
        fieldNameSet.add(fieldName);
      }
      if (gdba.doInsPo(po, fieldNameSet) == null) {
        return "插入二级对象失败：" + childName;
      }
    }
    return null;
  }

  /**
   * 读取某个子对象的所有记录
   */
  private List<? extends Po> selChildPoList(
      String parentIdName, long parentId, String childName, Db gdba) throws Exception {
    ObjB obj = AppB.objMap.get(childName);
    // The child object's name is used directly as the table name, and rows are matched on the
    // parent's id column.
    String sql = "select * from " + childName + " where " + parentIdName + "=:parentId";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrLongParm("parentId", parentId);
    return gdba.doSelPoListByC(cmd, obj.poClazz);
  }

  private Map<String, Object> selWblpMap(String token, int type, Db gdba) throws SQLException {
    // Task types and type 8 read SH joined to SQ; all others read WBLP by LP.
    boolean isTask = (type > 30 && type < 40);
    String sql;
    if (isTask || type == 8) {
      sql =
          "select SHID,SHRYID,sh.SQID,sh.CSC,sq.DXM,sq.DXID,sq.CSC sqbl from SH join SQ on sq.SQID=sh.SQID where sh.WBLP=:lp";
    } else {
      sql = "select DXM,DXID,EJDXMC,RYIDZDM,LRMS,CSC from WBLP where LP=:lp";
    }
    SqlCmd cc = new SqlCmd(sql);
    cc.wrStrParm("lp", token);
    Map<String, Object> result = gdba.doSelMapByC(cc);
    // An empty map means no row matched, and the caller shows "token not found".
    if (result.isEmpty() ) {
      return null;
    }

    if (isTask || type == 8) {
      // For tasks, sq.CSC (aliased sqbl) is parsed as a string map only to get childStr into
      // ejdxmc. sh.CSC is then parsed for service_bjid, and csc is replaced by one synthesized
      // entry: type 31 with service_bjid "x" gives [{type:'31',dest:'ext_x'}], and type 8 with dxm
      // "y" gives dest 'ext_y_ccInfo'.
      Map<String, String> bl =
          new Gson()
              .fromJson(
                  (String) result.get("sqbl"),
                  new TypeToken<Map<String, String>>() {}.getType());
      result.put("ejdxmc", bl.get("childStr"));
      bl =
          new Gson()
              .fromJson(
                  (String) result.get("csc"), new TypeToken<Map<String, String>>() {}.getType());
      if (type == 8) { // 抄送
        result.put("csc", "[{type:'" + type + "',dest:'ext_" + result.get("dxm") + "_ccInfo'}]");
      } else { // 任务
        result.put(
            "csc", "[{type:'" + type + "',dest:'ext_" + bl.get("service_bjid") + "'}]");
      }
    }

    return result;
  }

  private String insWblp(ExtBizB biz, Db gdba) throws SQLException {
    // A new UUID token; DXID, WBID and RYID stay unset until later steps write them.
    String wblp = StrUuid.makeUuid();
    String sql =
        "insert into WBLP(LP,DXM,EJDXMC,RYIDZDM,LRMS,CSC) values(:lp,:dxm,:ejdxmc,:user,:mode,:csc)";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", wblp);
    cmd.wrStrParm("dxm", biz.objName);
    cmd.wrStrParm("ejdxmc", biz.childNameStr);
    cmd.wrStrParm("user", biz.handlerFieldName);
    cmd.wrIntParm("mode", biz.inpMode);
    cmd.wrStrParm("csc", biz.parmStr);
    gdba.doModByC(cmd);
    return wblp;
  }

  private int updWblpDxid(long dxid, String lp, Db gdba) throws SQLException {
    // Ties the token to the record inserted in case 3.
    String sql = "update WBLP set DXID=:dxid where LP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrLongParm("dxid", dxid);
    cmd.wrStrParm("lp", lp);
    return gdba.doModByC(cmd);
  }

  private int updWblpWbid(String wbid, String lp, Db gdba) throws SQLException {
    String sql = "update WBLP set WBID=:wbid where LP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("wbid", wbid);
    cmd.wrStrParm("lp", lp);
    return gdba.doModByC(cmd);
  }

  private int updWblpRyid(long ryid, String lp, Db gdba) throws SQLException {
    String sql = "update WBLP set RYID=:ryid where LP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrLongParm("ryid", ryid);
    cmd.wrStrParm("lp", lp);
    return gdba.doModByC(cmd);
  }

  private String selWblpWbid(String lp, Db gdba) throws SQLException {
    String sql = "select WBID from WBLP where LP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", lp);
    gdba.doSelByC(cmd);
    // Reads the column from the result of the query just run on the shared connection.
    return gdba.rdStrCol("wbid");
  }

  private Long selWblpRyid(String lp, Db gdba) throws SQLException {
    String sql = "select RYID from WBLP where LP=:lp";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", lp);
    gdba.doSelByC(cmd);
    return gdba.rdLongCol("ryid");
  }

  private Long rdRyidByPo(String fieldName, Po bean) {
    // Goes through String.valueOf, so Long, Integer or String field values all parse.
    Object draftMaster = DbU.rdFieldValByPo(fieldName, bean);
    if (draftMaster == null) {
      return null;
    }
    return Long.parseLong(String.valueOf(draftMaster));
  }

  private List<Long> selRyidListByHead(JsonObject taskJo, Po bean, Db gdba) throws SQLException {
    // “handler”是负责人查询的条件
    List<Long> result = new ArrayList<>();
    // handler is a JSON array of rules with a tab and a key list of field names. The first rule
    // whose key fields are all non-null in the bean and whose query returns rows wins. For
    // example, rule {tab:"T",key:["bmid"]} with bmid 5 runs select fzryid from T where bmid=:bmid
    // with 5. No match gives an empty list, so case 3 then saves no SQ rows.
    String headStr = taskJo.get("handler").getAsString();
    JsonArray headJa = JsonParser.parseString(headStr).getAsJsonArray();
    for (JsonElement headEle : headJa) {
      JsonArray keyJa = headEle.getAsJsonObject().get("key").getAsJsonArray();
      boolean isMatch = true;
      List<String> keyNameList = new ArrayList<>();
      List<Object> keyValList = new ArrayList<>();
      for (JsonElement keyEle : keyJa) {
        String keyName = keyEle.getAsString();
        Object keyObj = DbU.rdFieldValByPo(keyName, bean);
        if (keyObj == null) {
          isMatch = false;
          break;
        }
        keyNameList.add(keyName);
        keyValList.add(keyObj);
      }
      if (isMatch) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ")
            .append("fzryid")
            .append(" from ")
            .append(headEle.getAsJsonObject().get("tab").getAsString())
            .append(" where ");
        // Parameters are written while the SQL is still being built, and init sets the text once
        // all conditions are appended.
        SqlCmd cmd = new SqlCmd();
        for (int i = 0; i < keyNameList.size(); i++) {
          String keyName = keyNameList.get(i);
          if (i > 0) {
            sql.append(" and ");
          }
          sql.append(keyName).append("=:").append(keyName);
          cmd.wrLongParm(keyName, Long.parseLong(String.valueOf(keyValList.get(i))));
        }
        cmd.init(sql.toString());
        gdba.doSelByC(cmd);
        if (gdba.rowNum == 0) {
          continue;
        }
        // Reads the current row first, then advances with toNext, collecting every fzryid.
        do {
          result.add(gdba.rdLongCol("fzryid"));
        } while (gdba.toNext());
        return result;
      }
    }
    return result;
  }

  /** 已有草稿 */
  private boolean hasDraft(long ryid, String wblp, Db gdba) throws SQLException {
    // True only for exactly one SQ row for this token and person.
    String sql = "select SQID from SQ where WBLP=:lp and SQRYID=:ryid";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", wblp);
    cmd.wrLongParm("ryid", ryid);
    gdba.doSelByC(cmd);
    return gdba.rowNum == 1;
  }

  /** 删除同一个令牌下其他人的草稿 */
  private int delOthDraft(long ryid, String wblp, Db gdba) throws SQLException {
    // Removes only drafts in LCZTM 1 belonging to other people under the same token.
    String sql = "delete from SQ where WBLP=:lp and SQRYID!=:ryid and LCZTM=1";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", wblp);
    cmd.wrLongParm("ryid", ryid);
    return gdba.doModByC(cmd);
  }

  private boolean rejByDraft(String rejSm, String wblp, Db gdba) throws SQLException {
    // Moves the draft to LCZTM 55 with the reason; any count other than 1 reports failure.
    String sql = "update SQ set THSM=:thsm,LCZTM=55 where WBLP=:lp and LCZTM=1";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("thsm", rejSm);
    cmd.wrStrParm("lp", wblp);
    return gdba.doModByC(cmd) == 1;
  }

  private String rdRejSm(String wblp, long dxid, Db gdba) throws SQLException {
    // The current token's reason is tried first.
    String sm = rdRejSmByWblp(wblp, gdba);
    if (sm != null) {
      return sm;
    }

    // 如果当前令牌没有退回记录，就从同一记录的其他令牌读退回原因
    String sql = "select LP from WBLP where DXID=:dxid and RYIDZDM is not null";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrLongParm("dxid", dxid);
    gdba.doSelByC(cmd);
    if (gdba.rowNum == 1) {
      sm = rdRejSmByWblp(gdba.rdStrCol("lp"), gdba);
      if (sm != null) {
        return sm;
      }
    }
    return "";
  }

  private String rdRejSmByWblp(String wblp, Db gdba) throws SQLException {
    String sql = "select THSM from SQ where WBLP=:lp and LCZTM=55";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("lp", wblp);
    gdba.doSelByC(cmd);
    // Only a single state-55 row gives a reason; none or several give null.
    if (gdba.rowNum == 1) {
      return gdba.rdStrCol("thsm");
    }
    return null;
  }

  private Map<String, Object> selRyByWbid(String wbid, Db gdba) throws SQLException {
    // Only SFYZRY 0 rows count, and a match must be unique; duplicates give null, just as no match
    // does.
    String sql = "select RYID,XM from RY where WBID=:wbid and SFYZRY=0";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("wbid", wbid);
    gdba.doSelByC(cmd);
    if (gdba.rowNum == 1) {
      Map<String, Object> result = new HashMap<>();
      result.put("xm", gdba.rdStrCol("xm"));
      result.put("ryid", gdba.rdLongCol("ryid"));
      return result;
    }
    return null;
  }

  private String selWbidByRyid(long ryid, Db gdba) {
    // SQLException is logged and turned into null, so one failed lookup does not stop the loop
    // over recipients in case 3.
    try {
      String sql = "select WBID from RY where RYID=:ryid";
      SqlCmd cmd = new SqlCmd(sql);
      cmd.wrLongParm("ryid", ryid);
      gdba.doSelByC(cmd);
      if (gdba.rowNum != 1) {
        return null;
      }
      return gdba.rdStrCol("wbid");
    } catch (SQLException e) {
      log4j.error("ExtServS.selWbidByRyid( 异常", e);
    }
    return null;
  }

  private Long selRyidByWbid(String wbid, Db gdba) throws SQLException {
    // The same matching rule as selRyByWbid, returning only the id.
    String sql = "select RYID from RY where WBID=:wbid and SFYZRY=0";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrStrParm("wbid", wbid);
    gdba.doSelByC(cmd);
    if (gdba.rowNum == 1) {
      return gdba.rdLongCol("ryid");
    }
    return null;
  }

  private void wrCcInfo(HttpServletRequest request, long dxid, ObjB obj, String[] childNameArr, long sqid, Db gdba) throws Exception {
    // 读申报内容给页面赋初值
    SqPo sq = new SqPo();
    sq.setSqid(sqid);
    gdba.doSelPoByPo(sq, null);
    request.setAttribute("sq", sq);
    Po bean = gdba.doSelPoById(dxid, obj.poClazz, null);
    DbU.wrPoByReq(obj, bean, request);
    for (String childName : childNameArr) {
      request.setAttribute(
          childName + "List", selChildPoList(bean.idName, bean.rdIdVal(), childName, gdba));
    }
    // 审批步骤信息
    String sql =
        "select (select xm from ry where ryid=sh.shryid) shryxm,"
            + "shyjm,(select mc from shyj where shyj.shyjm=sh.shyjm)shyj,shsj,sm,csc,sjshid"
            + " from sh where sqid=:sqid order by shid asc";
    SqlCmd cmd = new SqlCmd(sql);
    cmd.wrLongParm("sqid", sqid);
    List<Map<String, Object>> shMaps = gdba.doSelMapListByC(cmd);
    Gson gson = new Gson();
    // Each step's csc is replaced by four keys read through BpmU.rdShCscMapByMap, and the list is
    // passed to the page as a JSON string.
    for (Map<String, Object> m : shMaps) {
      Map<String, String> csc = BpmU.rdShCscMapByMap(m);
      m.remove("csc");
      m.put("jdmc", csc.get("jdmc"));
      m.put("jdid", csc.get("jdid"));
      m.put("sfRun", csc.get("sfRun"));
      m.put("sfRedo", csc.get("sfRedo"));
    }
    String shListJson = gson.toJson(shMaps);
    request.setAttribute("shList", shListJson);
  }

  private String rdCcInfoDest(String objName) {
    // The extBizMap entry named objName plus "_ccInfo" must exist; otherwise the null dereference
    // ends in the service catch block.
    return AppB.extBizMap.get(objName + "_ccInfo").dest;
  }

  private boolean isBizDest(String dest) {
    // Scans every configured business and skips null entries; a blank dest never matches.
    if (StringUtils.isBlank(dest)) {
      return false;
    }
    for (ExtBizB biz : AppB.extBizMap.values()) {
      if (biz != null && dest.equals(biz.dest)) {
        return true;
      }
    }
    return false;
  }
}
