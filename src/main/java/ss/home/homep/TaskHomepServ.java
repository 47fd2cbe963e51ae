/*
 * Builds the home-page task list for the user in the session, and for requests that MdU.isReqByMd
 * does not flag, also that user's draft list. Both results go into request attributes. load reads
 * the newest approval rows where the user is the approver or a delegate, and keeps one row per
 * task, preferring the user's own row. It then groups tasks by a type key and orders each group
 * and the groups newest first. Finally it flattens them into lists in which an optional "pl"
 * header entry comes before its "sh" item entries. loadDraft separately builds a "cg" header and
 * one entry per draft, each with cached play and edit service descriptors.
 */
package ss.home.homep;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.dict.DictU;
import ss.md.MdU;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.serv.Serv;
import ss.user.UserRunB;

public class TaskHomepServ extends Serv {

	/**
	 * Each error logged here is caught inside a loop, so one failing task or draft is skipped
	 * instead of failing the whole page.
	 */
	private static final Logger log4j = LogManager.getLogger(TaskHomepServ.class);

	/**
	 * Fills the request attributes shList, shListJSON and, when drafts are loaded, cgList, then
	 * returns the "default_forward" result name.
	 */
	public String load() throws Exception {
		HttpServletRequest request = req;
		HttpSession session = request.getSession();

		Db gdba = super.fetchDba();
		// A group with more tasks than this becomes a batch with a header entry; for example, a
		// group of 2 tasks gives 2 > 1, so it gets a header.
		int plSize=1;

		List<List<Map<String, Object>>> resultList = new LinkedList<>();
		// The session must hold a UserRunB under "ssOrigUser"; its ryid selects the tasks shown.
		UserRunB wdYh = (UserRunB) session.getAttribute("ssOrigUser");

		// Joins each SH row to its SQ request, keeps rows whose SHYJM is 1 and whose CSC is set,
		// and drops rows with SHLBM 95, where a null SHLBM counts as 0.
		String sql = "select sh.DLRYID,sh.SHRYID,sh.SQID,sh.SHID,sh.CSC,sh.SHH,sh.JDID,sh.FSSJ,sq.CSC sqbl,sq.MC sqmc,"
				+ "sq.SQRYID sqryid,sq.DXM sqdxm,sq.DXID,sq.SJDXID,sq.SJDXM from SH left join SQ on sq.SQID=sh.SQID where nvl(SHLBM,0) <> 95 and sh.SHYJM=1 and sh.CSC is not null";

		sql += " and (SH.SHRYID=" + wdYh.ryid + " or SH.DLRYID=" + wdYh.ryid + ")";

		// The ordering sits inside the subquery so that the rownum limit is applied after sorting,
		// which gives the 100 newest rows by FSSJ.
		sql = "select * from (" + sql + " order by SH.FSSJ desc) where rownum<=100";
		SqlCmd cmd = new SqlCmd(sql);

		// 用于排除重复（本人代办与代理人代办：本人优先）
		List<Map<String, Object>> shList = new LinkedList<>();
		// Rows come back with lower-case column keys, as every lookup below assumes.
		List<Map<String, Object>> preliminaryList = gdba.doSelMapListByC(cmd);

		Map<String, List<Map<String, Object>>> groupShMap = new HashMap<>();
		for (Map<String, Object> map : preliminaryList) {
			// Rows with an SHH use their own SHID as the task id; the others use the taskid held
			// in their CSC parameters. Rows that share a task id are the same task reaching the
			// user directly and through delegation.
			String taskid = map.get("shh") != null ? map.get("shid").toString() : BpmU.rdShCscMapByMap(map).get("taskid");
			if (!groupShMap.containsKey(taskid)) {
				groupShMap.put(taskid, new ArrayList<>());
			}
			groupShMap.get(taskid).add(map);
		}
		for (Map.Entry<String, List<Map<String, Object>>> entry : groupShMap.entrySet()) {
			List<Map<String, Object>> groupSh = entry.getValue();

			boolean havaThisSh = false;
			Map<String, Object> yhSh = null;
			List<Map<String, Object>> dlShList = new LinkedList<>();
			List<Long> dlryidList = new LinkedList<>();
			for (Map<String, Object> map : groupSh) {
				// The user's own row wins. Every other row counts as a delegated copy, and its
				// approver id is recorded.
				if (wdYh.ryid == Long.parseLong(String.valueOf(map.get("shryid")))) {
					havaThisSh = true;
					yhSh = map;
				} else {
					dlShList.add(map);
					dlryidList.add(Long.valueOf(map.get("shryid").toString()));
				}
			}
			if (!havaThisSh) {
				// When the user sees the task only as a delegate, the first delegated row stands
				// for it and carries all the original approver ids. For example, with rows for
				// approvers 7 and 9 and user 5, the row for 7 is kept with dlryidList [7, 9].
				yhSh = dlShList.get(0);
				yhSh.put("dlryidList", dlryidList);
			}

			shList.add(yhSh);
		}


		// set collects the distinct group keys; findListMap holds the tasks under each key.
		Set<String> set = new HashSet<>();
		Map<String, List<Map<String, Object>>> findListMap = new HashMap<>();
		for (Map<String, Object> map : shList) {
			Map<String, String> shbl = BpmU.rdShCscMapByMap(map);
			String type;
			// The group key is the SHH value when present, otherwise JDID and lcmc joined by "|".
			// For example, node 12 of process "A" gives "12|A", and with data object "X", id 3, it
			// becomes "12|AX3".
			if (map.get("shh") != null) {
				type = map.get("shh").toString();
			} else { //无审核人时，就先分组
				type = map.get("jdid").toString() + "|" + shbl.get("lcmc");
			}
			if (map.get("sjdxm") != null && map.get("sjdxid") != null) {
				type += map.get("sjdxm").toString() + map.get("sjdxid").toString();
			}
			String service_key = shbl.get("service_key");
			// When a service_key is set, this loads the request's business object (stored under
			// "baseBean_") and translates the key through DictU.trans. The result is kept under
			// urlParam_ for the item name, and it is folded into the key so that tasks with
			// different translated parameters form separate groups. On failure the empty map is
			// used.
			if (StringUtils.isNotBlank(service_key)) {
				String sqdxm = map.get("sqdxm").toString();
				ObjB vo = AppB.objMap.get(sqdxm);
				BpmU.rdPoByObj(map, vo, Long.parseLong(map.get("dxid").toString()), gdba);
				Po basebean = (Po) map.get("baseBean_");

				Map<String, String> globalValue = BpmU.rdSqCscMapByMap(map);
				Map<String, String> dictionaryResult = Collections.emptyMap();
				try {
					dictionaryResult = (Map<String, String>) DictU.trans(service_key, vo, basebean, globalValue, gdba);
				} catch (Exception e) {
					log4j.error("TaskHomepServ.load() 异常", e);
				}
				map.put("urlParam_", dictionaryResult);
				type += BpmU.mapToUniqueneId(dictionaryResult);
			}

			set.add(type);

			if (findListMap.containsKey(type)) {
				findListMap.get(type).add(map);
			} else {
				List<Map<String, Object>> list = new ArrayList<>();
				list.add(map);
				findListMap.put(type, list);
			}
		}

		List<List<Map<String, Object>>> sortList = new LinkedList<>();
		// Each group is sorted newest first, then the groups are ordered by their first, newest
		// task.
		for (String type : set) {
			List<Map<String, Object>> findList = findListMap.get(type);
			sortSHInnerList(findList);
			sortList.add(findList);
		}

		sortSHList(sortList);

		// 序号
		int index = 0;
		for (int i = 0; i < sortList.size(); i++) {
			List<Map<String, Object>> findList = new ArrayList<>(sortList.get(i));
			Map<String, Object> pl = findList.get(0);
			Map<String, String> shbl = BpmU.rdShCscMapByMap(pl);
			// A batch-service group shows only its first task, and its header counts it as 1.
			boolean isBatchService = shbl.get("service_key") != null;
			//大于1条，批量审批
			boolean isPoly =
					findList.size() > plSize || isBatchService || (pl.get("shh") != null && (pl.get("sjdxm") != null && pl.get("sjdxid") != null));
			// A header is made for groups of several tasks, for batch services, and for process
			// tasks tied to a data object.
			if (isPoly) {
				Map<String, Object> plmap = new HashMap<>();
				String plName;
				// For a data object, the header uses the display value of that object's name
				// field, loaded by sjdxid. When there is no metadata or name field, it falls back
				// to the object name.
				if (pl.get("sjdxm") != null && pl.get("sjdxid") != null) { // 数据对象审核(有个性化显示时特殊处理)
					long sjdxid = Long.parseLong(pl.get("sjdxid").toString());
					String sjdxm = pl.get("sjdxm").toString();
					ObjB vo = AppB.objMap.get(sjdxm);
					ObjFieldB nameField = vo == null ? null : vo.nameField;
					if (vo != null && nameField != null) {
						Map<String, Object> bean = BpmU.rdPoByObj(null, vo, sjdxid, gdba);
						plName = ObjU.toPlayDescByFieldVal(bean.get(nameField.name), nameField);
					} else {
						plName = sjdxm;
					}
				} else if (pl.get("shh") != null) { // 流程审批
					plName = shbl.get("lcmc");
				} else { // 其它审批
					String sqdxm = pl.get("sqdxm").toString();
					ObjB vo = AppB.objMap.get(sqdxm);
					Map<String, String> cservice = BpmU.makeServUrlMap("Cservice_url", pl, vo, gdba, request);
					if (cservice != null) {
						plmap.put("cservice", cservice);
					}
					String xslcmc = shbl.get("xslcmc");
					String jdmc = Optional.ofNullable(shbl.get("xsjdmc")).orElse(shbl.get("jdmc"));
					if (isBatchService) {
						// With xslcmc "P" and node "N", a batch header reads "P" and any other
						// header reads "P.N"; a blank xslcmc gives "N" in both cases.
						plName = StringUtils.isNotBlank(xslcmc) ? xslcmc : jdmc;
					} else {
						plName = StringUtils.isNotBlank(xslcmc) ? xslcmc + "." + jdmc : jdmc;
					}
				}
				plmap.put("mark", "pl");
				plmap.put("time", pl.get("fssj"));
				plmap.put("index", "pl" + index);
				index++;
				plName = StringEscapeUtils.escapeHtml4(plName);
				plmap.put("name", plName);
				plmap.put("taskCount", isBatchService ? "1" : String.valueOf(findList.size()));
				// The header's plid is the group position i, and the items of that group carry the
				// same plid so that the client can match them.
				plmap.put("plid", String.valueOf(i));
				List<Map<String, Object>> temp = new ArrayList<>();
				temp.add(plmap);
				resultList.add(temp);
			}
			List<Map<String, Object>> temp = new ArrayList<>();
			for (int j = 0; j < findList.size(); j++) {
				// An item that throws is logged and left out, while the rest of its group is still
				// listed.
				try {
					Map<String, Object> sh = findList.get(j);
					Map<String, String> shblFindList = BpmU.rdShCscMapByMap(sh);
					Map<String, Object> shmap = new HashMap<>();

					if (isBatchService) { //批量审批
						if (j >= 1) {
							break;
						}
					}
					String shName;
					if (isPoly) {
						shmap.put("plid", String.valueOf(i));
					}
					// Tasks with an SHH are named by their escaped process name, and their service
					// URL is built without object metadata.
					if (sh.get("shh") != null) { //有审核人
						shName = StringEscapeUtils.escapeHtml4(shblFindList.get("lcmc"));
						Map<String, String> service = BpmU.makeServUrlMap("service_url", sh, null, gdba, request);
						if (service != null) {
							shmap.put("service", service);
						}
					} else { // 无审核人
						String sqdxm = sh.get("sqdxm").toString();
						ObjB vo = AppB.objMap.get(sqdxm);
						// Loads the request's business object into the row before the service_url,
						// Iservice_url and p_Iservice_url descriptors are built from it.
						BpmU.rdPoByObj(sh, vo, Long.parseLong(sh.get("dxid").toString()), gdba);
						Map<String, String> service = BpmU.makeServUrlMap("service_url", sh, vo, gdba, request);
						if (service != null) {
							shmap.put("service", service);
						}
						// Iservice_url ,p_Iservice_url 也做相同处理
						Map<String, String> iservice = BpmU.makeServUrlMap("Iservice_url", sh, vo, gdba, request);
						if (iservice != null) {
							shmap.put("iservice", iservice);
						}
						Map<String, String> p_iservice = BpmU.makeServUrlMap("p_Iservice_url", sh, vo, gdba, request);
						if (p_iservice != null) {
							shmap.put("p_iservice", p_iservice);
						}
						// 查询加密审核对应的审核人
						if (shblFindList.get("encode_shid") != null) {
							SqlCmd encode_name = new SqlCmd(
									"select RY.XM,RY.RYID from SH,RY where SH.SHRYID=RY.RYID and SH.SHID=:shid");
							encode_name.wrLongParm("shid", shblFindList.get("encode_shid"));
							gdba.doSelByC(encode_name);
							// The approver's id and name are added only when the SHID lookup finds
							// exactly one row.
							if (gdba.rowNum == 1) {
								shmap.put("encode_shryid", gdba.rdLongCol("ryid"));
								shmap.put("encode_shryxm", gdba.rdStrCol("xm"));
							}
						}

						//名称
						ObjFieldB namef = vo.nameField;
						String beanName = "";
						if (namef != null) {
							try {
								Map<String, Object> bean = BpmU.rdPoByObj(sh, vo, Long.parseLong(sh.get("dxid").toString()), gdba);
								// A failure while reading the name is logged and leaves beanName
								// empty, so the item is still listed.
								beanName = ObjU.toPlayDescByFieldVal(bean.get(namef.name), namef);
								String wdObjectDesc = BpmU.rdSqCscMapByMap(sh).get("wdObjectDetailName");
								if (wdObjectDesc != null) {
									beanName += "(" + wdObjectDesc + ")";
								}
							} catch (Exception e) {
								log4j.error("TaskHomepServ.load() 异常", e);
							}
						}

						// 名称
						String ex = "";
						String processName = null;
						// A batch item shows the node name, replaced by the translated "desc" when
						// there is one. An item inside a group shows only the object name, since
						// the header already names the group. A single task shows the node name,
						// followed by the object name unless MdU flags the request.
						if (isBatchService) {
							ex = Optional.ofNullable(shblFindList.get("xsjdmc")).orElse(shblFindList.get("jdmc"));
							if (sh.get("urlParam_") != null) {
								Map<String, String> dictionaryResult = (Map<String, String>) sh.get("urlParam_");
								if (dictionaryResult.get("desc") != null) {
									ex = dictionaryResult.get("desc");
								}
							}
						} else if (isPoly) {
							ex = beanName;
						} else {
							ex += Optional.ofNullable(shblFindList.get("xsjdmc")).orElse(shblFindList.get("jdmc"));
							if (!MdU.isReqByMd(request)) {
								ex += " " + beanName; //手机端特殊处理
							}
						}
						shmap.put("beanName", StringEscapeUtils.escapeHtml4(beanName));
						shmap.put("processName", StringEscapeUtils.escapeHtml4(processName));
						shName = StringEscapeUtils.escapeHtml4(ex);
					}
					shmap.put("name", shName);
					//查询wdobjectDetail,提示操作用户选择的对象处理详情
					String wdObjectDetail = BpmU.rdSqCscMapByMap(sh).get("wdObjectDetail");
					shmap.put("objectDetail", wdObjectDetail == null ? "" : wdObjectDetail);
					shmap.put("mark", "sh");
					shmap.put("fssj", sh.get("fssj"));
					if (sh.get("jzsj") != null && !"".equals(sh.get("jzsj"))) {
						shmap.put("jzsj", sh.get("jzsj"));
					}
					// taskid and objectId both carry the SHID.
					shmap.put("taskid", sh.get("shid"));
					shmap.put("objectId", sh.get("shid"));
					shmap.put("shryid", sh.get("shryid"));
					shmap.put("sqryid", sh.get("sqryid") == null ? "" : sh.get("sqryid").toString());
					//添加个人代理信息
					if (sh.get("dlryidList") != null && !((List) sh.get("dlryidList")).isEmpty()) {
						shmap.put("dlryidList", sh.get("dlryidList"));
					}
					shmap.put("index", "sh" + index);
					index++;
					temp.add(shmap);
				} catch (Exception e) {
					log4j.error("TaskHomepServ.load() 异常", e);
				}
			}
			// A group whose items all failed adds no item list, although its header, if any, is
			// already in the result.
			if (!temp.isEmpty()) {
				resultList.add(temp);
			}
		}

		request.setAttribute("shList", resultList);
		// The same structure is stored as objects and as a Gson JSON string.
		String shJson = new Gson().toJson(resultList);
		request.setAttribute("shListJSON", shJson);

		//不给MD返回草稿
		if (!MdU.isReqByMd(request)) {
			loadDraft(wdYh, gdba, request);
		}
		return "default_forward";
	}

	/**
	 * Reads up to 100 of the user's requests with LCZTM 1, no SJDXID and a set DXM and DXID,
	 * newest SQID first. The method stores a "cg" header followed by one entry per draft in
	 * cgList.
	 */
	private void loadDraft(UserRunB wdYh, Db gdba, HttpServletRequest request) throws SQLException, Exception {
		String sql = "select DXM,DXID,MC,SQSJ from SQ where SQRYID=:sqryid and SJDXID is null and LCZTM=1 and DXM is not null and DXID is not null order by SQID desc";
		sql = "select * from (" + sql + ") where rownum<=100";
		SqlCmd cmd = new SqlCmd(sql);
		cmd.wrLongParm("sqryid", wdYh.ryid);
		List<Map<String, Object>> list = gdba.doSelMapListByC(cmd);

		// 按草稿对象名分组计数
		Map<String, Long> sort = new HashMap<>();
		for (Map<String, Object> m : list) {
			String dxm = String.valueOf(m.get("dxm"));
			sort.putIfAbsent(dxm, 0l);
			Long count = sort.get(dxm);
			count++;
			sort.put(dxm, count);
		}

		// 生成结果
		int index = 0;
		List<Map<String, Object>> result = new LinkedList<>();
		Map<String, HashMap<String, Object>> playService = new HashMap<>();
		Map<String, HashMap<String, Object>> updateService = new HashMap<>();
		// The header's taskCount is the total number of drafts and its sqsj comes from the newest
		// one; it is added only when a draft exists.
		Map<String, Object> temp = new HashMap<>();
		temp.put("id", "cg");
		temp.put("branch", true);
		temp.put("mc", "草稿");
		temp.put("taskCount", list.size());
		temp.put("sqsj", !list.isEmpty() ? list.get(0).get("sqsj") : null);
		temp.put("index", "cg" + index);
		index++;
		if (!list.isEmpty()) {
			result.add(temp);
		}

		for (Map<String, Object> m : list) {
			// A draft that throws is logged and dropped.
			try {
				String thisDxm = String.valueOf(m.get("dxm"));
				String thisDxid = String.valueOf(m.get("dxid"));
				m.put("branch", false);
				m.put("branchid", "cg");
				m.put("id", thisDxid);
				m.put("index", "cgList" + index);
				index++;
				// When the object name has no ObjB, the draft row is still listed with its raw
				// columns and branch tags.
				ObjB v = AppB.objMap.get(thisDxm);
				if (v != null) {
					Po bean = gdba.doSelPoById(Long.parseLong(thisDxid), v.poClazz, null);
					ObjFieldB f = v.nameField;
					if (f != null) {
						m.put("mc", ObjU.toPlayDescByFieldVal(DbU.rdFieldValByPo(f.name, bean), f));
					} else {
						m.put("mc", v.desc);
					}
					ObjFuncB playFunction = v.funcMap.get("play");
					ObjFuncB updateFunction = v.funcMap.get("edit");
					// The play and edit descriptors are built once per object name from the first
					// draft of that name and then reused for later drafts.
					if (playFunction != null) {
						if (playService.get(thisDxm) == null) {
							Map<String, Object> wholeMap = new HashMap<>();
							wholeMap.put("thisfunction", playFunction);
							wholeMap.put("thisbeanmap", DbU.toMapByPoContCsc(bean));
							HashMap<String, Object> play = (HashMap<String, Object>) ObjU.makeFuncMap(playFunction, v, wholeMap,
									false);
							play.put("title", ObjU.makeTitleByPo(playFunction, v, bean));
							playService.put(thisDxm, play);
						}
					}
					if (updateFunction != null) {
						if (updateService.get(thisDxm) == null) {
							Map<String, Object> wholeMap = new HashMap<>();
							wholeMap.put("thisfunction", updateFunction);
							wholeMap.put("thisbeanmap", DbU.toMapByPoContCsc(bean));
							HashMap<String, Object> play = (HashMap<String, Object>) ObjU.makeFuncMap(updateFunction, v, wholeMap,
									false);
							play.put("title", ObjU.makeTitleByPo(updateFunction, v, bean));
							updateService.put(thisDxm, play);
						}
					}

					// 处理url两类.没取到不输出
					if (playService.get(thisDxm) != null) {
						// Each draft works on a shallow clone so that its own param and title do
						// not change the cached map. For example, idName "ID" with id 5 gives
						// "{ID:5}", and a subpage key K with value 2 gives "{ID:5,K:2}".
						HashMap<String, Object> service = (HashMap<String, Object>) playService.get(thisDxm).clone();
						if (bean != null) {
							if (v.subpageKeyName == null) {
								service.put("param", "{" + bean.idName + ":" + bean.rdIdVal() + "}");
							} else {
								service.put("param", "{" + bean.idName + ":" + bean.rdIdVal() + "," + v.subpageKeyName + ":"
										+ DbU.rdFieldValByPo(v.subpageKeyName, bean) + "}");
							}
						}
						service.put("title", ObjU.makeTitleByPo(playFunction, v, bean));
						m.put("playService", service);
					}
					if (updateService.get(thisDxm) != null) {
						HashMap<String, Object> service = (HashMap<String, Object>) updateService.get(thisDxm).clone();
						if (bean != null) {
							if (v.subpageKeyName == null) {
								service.put("param", "{" + bean.idName + ":" + bean.rdIdVal() + "}");
							} else {
								service.put("param", "{" + bean.idName + ":" + bean.rdIdVal() + "," + v.subpageKeyName + ":"
										+ DbU.rdFieldValByPo(v.subpageKeyName, bean) + "}");
							}
						}
						service.put("title", ObjU.makeTitleByPo(updateFunction, v, bean));
						m.put("updateService", service);
					}
				}

				result.add(m);

			} catch (Exception e) {
				log4j.error("TaskHomepServ.loadDraft( 异常", e);
			}
		}
		request.setAttribute("cgList", result);
	}

	/**
	 * Sorts the list in place, newest fssj first, by parsing String.valueOf(fssj) with millisecond
	 * precision. Two tasks compare as equal when either value fails to parse. A new formatter is
	 * made for each comparison because SimpleDateFormat holds parse state.
	 */
	private List<Map<String, Object>> sortSHInnerList(List<Map<String, Object>> list) {
		list.sort((o1, o2) -> {
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try {
				long time1;
				long time2;
				time1 = formatter2.parse(String.valueOf(o1.get("fssj"))).getTime();
				time2 = formatter2.parse(String.valueOf(o2.get("fssj"))).getTime();
				if (time2 - time1 == 0) {
					return 0;
				} else if (time2 - time1 <= 0) {
					return -1;
				}
				return 1;
			} catch (ParseException e) {
				log4j.error("TaskHomepServ.sortSHInnerList( 异常", e);
			}
			return 0;
		});
		return list;
	}

	/**
	 * Orders groups by the time of each group's first task, newest first, using shsj when fssj is
	 * null. A value that fails to parse leaves its time at 0, so that group sorts after any group
	 * with a later parsed time.
	 */
	private List<List<Map<String, Object>>> sortSHList(List<List<Map<String, Object>>> list) {
		list.sort((o1, o2) -> {
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			long time1 = 0L;
			long time2 = 0L;
			try {
				// fssj为空时按shsj排序
				time1 = formatter2
						.parse(o1.get(0).get("fssj") != null ? o1.get(0).get("fssj").toString() : String.valueOf(o1.get(0).get("shsj")))
						.getTime();
			} catch (ParseException e) {
				log4j.error("TaskHomepServ.sortSHList() 异常", e);
			}
			try {
				time2 = formatter2
						.parse(o2.get(0).get("fssj") != null ? o2.get(0).get("fssj").toString() : String.valueOf(o2.get(0).get("shsj")))
						.getTime();
			} catch (ParseException e) {
				log4j.error("TaskHomepServ.sortSHList() 异常", e);
			}
			if (time2 - time1 == 0) {
				return 0;
			} else if (time2 - time1 > 0) {
				return 1;
			}
			return -1;
		});
		return list;
	}
}
