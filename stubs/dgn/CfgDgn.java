// Stand-in for the outside design tool that writes the program's configuration into WEB-INF/cfg/ser/
// (the Java-serialized maps ss.SsListener.deser reads at start); that tool is not part of this project.
// pom.xml runs it at process-classes with the webapp folder, so `mvn jetty:run` and the tests start with
// its files in place; they are not committed (WEB-INF/cfg/ is git-ignored).
// It writes the plainest configuration that lets each job run: one method per map, each area adds its
// own entries there. A map it does not write stays absent, and SsListener.deser makes it empty.
package dgn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import base.po.RyPo;

import org.apache.commons.lang3.SerializationUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.TriggerBuilder;

import ss.AppB;
import ss.biz.BizB;
import ss.bpm.BpmB;
import ss.bpm.BpmEndB;
import ss.bpm.BpmFuncB;
import ss.bpm.BpmKeyB;
import ss.bpm.BpmStartB;
import ss.bpm.BpmTaskB;
import ss.cb.CbB;
import ss.cmn.ser.SerU;
import ss.db.impl.RysbPo;
import ss.db.Po;
import ss.db.SqlB;
import ss.db.SqlCmd;
import ss.db.SqlOrderB;
import ss.db.SqlParmB;
import ss.db.SqlWhereB;
import ss.dict.DictB;
import ss.ext.ExtBizB;
import ss.ext.ExtMsgB;
import ss.home.homep.HomepTypeB;
import ss.ichk.IchkB;
import ss.ichk.IchkC;
import ss.ichk.IchkFieldB;
import ss.menu.MenuB;
import ss.menu.MenuCatE;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFieldB;
import ss.obj.ObjChildB;
import ss.obj.ObjFuncB;
import ss.page.PageB;
import ss.page.PageC;
import ss.page.PageU;
import ss.serv.ServB;
import ss.skin.SkinB;
import ss.skin.SkinC;
import ss.timer.JobRun;
import ss.timer.TimerB;
import ss.timer.TimerC;
import ss.xss.XssB;

public class CfgDgn {
	/** the business the platform's own objects, services and pages belong to (MenuU's "env") */
	private static final String BIZ_env = "env";

	private static String serDir;

	/**
	 * @param args args[0]: the webapp folder (the one `mvn jetty:run` serves)
	 */
	public static void main(String[] args) throws IOException {
		serDir = args[0] + "/WEB-INF/cfg/ser/";
		new File(serDir).mkdirs();

		wr("xss", xss());
		wr("skinMap", skins());
		Map<String, ObjB> objMap = objs();
		bpmObj(objMap.get("yhsb"));
		objMap.putAll(extObjs());
		objMap.putAll(pickObjs(objMap.get("ry")));
		wr("objMap", objMap);
		Map<String, CbB> cbMap = cbs();
		cbMap.putAll(bpmCbs());
		cbMap.putAll(pickCbs());
		wr("cbMap", cbMap);
		Map<String, ServB> servMap = servs();
		servMap.putAll(cmnServs());
		servMap.putAll(bpmServs());
		servMap.putAll(pickServs());
		wr("servMap", servMap);
		Map<String, DictB> dictMap = bpmDicts();
		dictMap.putAll(extDicts());
		dictMap.putAll(pickDicts());
		wr("dictMap", dictMap);
		Map<String, BpmB> bpmMap = bpmMap();
		bpmMap.putAll(pickBpms());
		wr("bpmMap", bpmMap);
		bpmFiles(args[0]);
		extBpmFile(args[0]);
		pickBpmFile(args[0]);
		wr("ichkMap", ichks());
		wr("ichkServMap", ichkServs());
		wr("timerMap", timers());
		Map<String, PageB> pageMap = pages();
		pageMap.putAll(homePages());
		pageMap.putAll(bpmPages());
		pageMap.putAll(pickPages());
		wr("pageMap", pageMap);
		Map<String, BizB> bizMap = bizs();
		bizMap.putAll(bpmBizs());
		wr("bizMap", bizMap);
		wr("menuMap", menus());
		wr("homepTypeMap", homepTypes());
		wr("homepPageMap", homepPages(pageMap));
		wr("noticeFuncList", noticeFuncs());
		wr("extBizMap", extBizs());
		wr("extMsgMap", extMsgs());
		wr("sqlMap", statSqls());
		// SsListener.deser reads each input page again from a file of its own name
		for (PageB p : pageMap.values()) {
			if (p.name.endsWith(PageC.PAGE_inpSfx) || p.name.endsWith(PageC.PAGE_miniInpSfx)) {
				wr(p.name, p);
			}
		}
	}

	private static void wr(String name, Object cfg) throws IOException {
		SerU.doSer(cfg, serDir + name);
		System.out.println("CfgDgn: " + serDir + name + (cfg instanceof Map ? " " + ((Map<?, ?>) cfg).keySet() : ""));
	}

	/**
	 * XssReq HTML-escapes every parameter value (and every string inside a JSON value); parameters
	 * named in parmWhitelist arrive as sent.
	 */
	static XssB xss() {
		XssB x = new XssB();
		// EditorServ.savePsContByA writes it to a file as the HTML it is
		x.parmWhitelist.add("html");
		// BpmDiagServ.rlsBpm publishes the process XML the designer sends
		x.parmWhitelist.add("jpdlXML");
		return x;
	}

	/**
	 * The default skin. Its folder src/main/webapp/skin/site/ is also the one SkinTag links before
	 * login (SkinC.SKIN_siteBasePath + "Site.css").
	 */
	static Map<String, SkinB> skins() {
		Map<String, SkinB> m = new HashMap<>();
		SkinB s = new SkinB();
		s.name = "site";
		s.desc = "默认";
		s.isDef = Boolean.TRUE;
		s.path = SkinC.SKIN_basePath + s.name + "/";
		m.put(s.name, s);
		return m;
	}

	static Map<String, ObjB> objs() {
		Map<String, ObjB> m = new HashMap<>();
		ObjB ry = ry();
		Stream.of(fts(yhsb()), ry, rysb(ry)).forEach(o -> m.put(o.name, o));
		return m;
	}

	/**
	 * Demo object 用户设备 over table RYSB (ss.db.impl.RysbPo); "yhsb" is the name UserServ.login looks
	 * it up by. A box object: its records stay in state 1 and are listed, edited and saved without
	 * the workflow. It has no order list: SearchU.makeOrderSql writes "nulls last", which MariaDB
	 * can't run (README). isDataObj: RauthU weighs the rules of table ZG (and of the file
	 * appRoot/data/auth/yhsb, when there is one) for each record listed.
	 */
	static ObjB yhsb() {
		ObjB o = new ObjB();
		o.name = "yhsb";
		o.biz = BIZ_env;
		o.desc = "用户设备";
		o.playDesc = "设备";
		o.poClazz = RysbPo.class;
		o.tabName = "rysb";
		o.idName = "rysbid";
		o.isBox = true;
		o.hasFts = false;

		ObjFieldB id = fld("rysbid", ObjC.FIELD_numType, "设备ID");
		id.isKey = id.isId = true;
		id.editable = false;
		ObjFieldB jlztm = fld("jlztm", ObjC.FIELD_numType, "记录状态");
		jlztm.editable = false;
		ObjFieldB ryid = fld("ryid", ObjC.FIELD_numType, "人员ID");
		ObjFieldB mc = fld("mc", ObjC.FIELD_txtType, "设备名称");
		ObjFieldB bs = fld("bs", ObjC.FIELD_txtType, "设备标识");
		ObjFieldB fwsblbm = fld("fwsblbm", ObjC.FIELD_numType, "设备类别");
		fwsblbm.cbName = "fwsblb";
		// DbServ.ins fills them from the session's user (DbU.wrSsFieldByPo); the scopes own and department search by them
		ObjFieldB cjryid = fld("cjryid", ObjC.FIELD_numType, "创建人员ID");
		ObjFieldB glbmid = fld("glbmid", ObjC.FIELD_numType, "管理部门ID");
		cjryid.editable = glbmid.editable = false;
		Stream.of(id, jlztm, ryid, mc, bs, fwsblbm, cjryid, glbmid).forEach(f -> o.fieldMap.put(f.name, f));
		o.nameField = mc;
		o.keywordFieldList.add(mc);
		o.keywordFieldList.add(bs);
		o.searchFieldList.add(mc);
		o.searchFieldList.add(fwsblbm);
		o.catFieldList.add(bs);
		o.catFieldList.add(fwsblbm);
		o.isDataObj = true;

		// SearchU appends the conditions to searchCobjSql, SearchServ the id to the other two
		o.searchCobjSql = "select * from rysb where ";
		o.searchPobjDbSql = "select * from rysb where rysbid=";
		o.searchCobjDraftSql = o.searchPobjDbSql;

		ObjFuncB add = func(ObjC.FUNC_addName, "yhsb_lr", "yhsb_inp", "新增");
		o.funcMap.put(add.name, add);
		o.funcMap.put(ObjC.FUNC_editName, func(ObjC.FUNC_editName, "yhsb_lr", "yhsb_inp", "编辑"));
		o.funcMap.put(ObjC.FUNC_saveBaseInfoName, func(ObjC.FUNC_saveBaseInfoName, "yhsb_save", "yhsb_inp", "保存"));
		o.rootFuncList.add(add);
		// the input page's other buttons (InpServ.initInp), and the record's own page
		o.funcMap.put(ObjC.FUNC_submAddName, func(ObjC.FUNC_submAddName, "yhsb_saveSubm", "yhsb_play", "确定"));
		o.funcMap.put(ObjC.FUNC_delName, func(ObjC.FUNC_delName, "yhsb_del", "info", "删除"));
		o.funcMap.put(ObjC.FUNC_infoName, func(ObjC.FUNC_infoName, "yhsb_sel", "yhsb_play", "详情"));
		// its entry in the main menu and the key of a personal shortcut to it, yhsb_search
		// (MenuU.premakeMenuByFuncName), and its view (UrgeHomepServ.searchTask's button, TaskHomepServ's drafts)
		o.funcMap.put(ObjC.FUNC_searchName, func(ObjC.FUNC_searchName, "yhsb_cx", "yhsb_cx", "查询"));
		o.funcMap.put(ObjC.FUNC_playName, func(ObjC.FUNC_playName, "yhsb_sel", "yhsb_play", "查看"));
		return o;
	}

	/**
	 * Full-text search of an object (ss.fts): SearchServ.searchObj with management=99 and the mixed
	 * search find it in the index named after it, which BpmU.saveFts fills (FtsU.makeObjData). The index
	 * keeps a keyword field as wdKeyword&lt;keywordNo&gt; and a search field under its own name, so the
	 * keyword fields get their numbers on copies of their own.
	 */
	static ObjB fts(ObjB o) {
		o.hasFts = true;
		for (int i = 0; i < o.keywordFieldList.size(); i++) {
			ObjFieldB k = SerializationUtils.clone(o.keywordFieldList.get(i));
			k.keywordNo = i + 1;
			o.keywordFieldList.set(i, k);
		}
		return o;
	}

	/**
	 * 人员 over table RY (base.po.RyPo), the parent of rysb: DbServ.delById removes a person's devices
	 * with the person, and its page lists them in a tab (ss:tab name="child").
	 */
	static ObjB ry() {
		ObjB o = new ObjB();
		o.name = "ry";
		o.biz = BIZ_env;
		o.desc = o.playDesc = "人员";
		o.poClazz = RyPo.class;
		o.tabName = "ry";
		o.idName = "ryid";
		o.hasFts = false;
		ObjFieldB id = fld("ryid", ObjC.FIELD_numType, "人员ID");
		id.isKey = id.isId = true;
		ObjFieldB zh = fld("zh", ObjC.FIELD_txtType, "账号");
		Stream.of(id, fld("jlztm", ObjC.FIELD_numType, "记录状态"), zh).forEach(f -> o.fieldMap.put(f.name, f));
		o.nameField = zh;
		o.funcMap.put(ObjC.FUNC_playName, func(ObjC.FUNC_playName, "ry_sel", "ry_play", "查看"));
		o.funcMap.put(ObjC.FUNC_delName, func(ObjC.FUNC_delName, "ry_del", "info", "删除"));
		return o;
	}

	/**
	 * 人员设备: the devices of one person, a child object of ry over the same table RYSB. Its list
	 * (rysb_cx) needs the person (requestParentViewObject=ry and ryid); its button 新增 shows only
	 * while the person has no device (filter ss.noCobjRow). Its name field is the person it refers
	 * to (robj), which DbServ.selRefById reads.
	 */
	static ObjB rysb(ObjB ry) {
		ObjB o = new ObjB();
		o.name = "rysb";
		o.biz = BIZ_env;
		o.desc = "人员设备";
		o.playDesc = "设备";
		o.poClazz = RysbPo.class;
		o.tabName = "rysb";
		o.idName = "rysbid";
		o.isBox = true;
		o.hasFts = false;
		o.isRoot = false;
		ObjFieldB id = fld("rysbid", ObjC.FIELD_numType, "设备ID");
		id.isKey = id.isId = true;
		ObjFieldB ryid = fld("ryid", ObjC.FIELD_numType, "人员ID");
		ryid.isPobjId = true;
		Stream.of(id, fld("jlztm", ObjC.FIELD_numType, "记录状态"), ryid, fld("mc", ObjC.FIELD_txtType, "设备名称"))
			.forEach(f -> o.fieldMap.put(f.name, f));
		o.pobjIdField = o.nameField = ryid;
		o.robj = ry;
		o.searchCobjSql = "select * from rysb where ";
		o.searchPobjDbSql = "select * from rysb where rysbid=";
		o.searchCobjDraftSql = o.searchPobjDbSql;
		o.funcMap.put(ObjC.FUNC_searchName, func(ObjC.FUNC_searchName, "rysb_cx", "yhsb_cx", "设备"));
		o.funcMap.put(ObjC.FUNC_editName, func(ObjC.FUNC_editName, "yhsb_lr", "yhsb_inp", "编辑"));
		ObjFuncB add = func(ObjC.FUNC_addName, "yhsb_lr", "yhsb_inp", "新增");
		add.filterServName = "ss.noCobjRow";
		o.funcMap.put(add.name, add);
		o.rootFuncList.add(add);

		ObjChildB c = new ObjChildB();
		c.name = o.name;
		c.key = c.parentKey = ry.idName;
		c.obj = o;
		c.typeList.add(ObjC.CHILD_normType);
		ry.childMap.put(c.name, c);
		return o;
	}

	/** Codebooks: fwsblb, the device classes of RYSB.FWSBLBM (UserServ.login registers 51 and 61). */
	static Map<String, CbB> cbs() {
		Map<String, CbB> m = new HashMap<>();
		CbB c = new CbB();
		c.name = "fwsblb";
		c.desc = "设备类别";
		c.cacheable = true;
		c.optMap = new LinkedHashMap<>(Map.of("1", "普通设备"));
		c.optMap.put("51", "首台设备");
		c.optMap.put("61", "其他设备");
		m.put(c.name, c);
		return m;
	}

	/**
	 * Public services (isPub), so no permission is needed; they get their object from parmMap.
	 * ry_del is not public: ServS lets through only a post whose GW.FWC names it. A token of yhsb_save
	 * or yhsb_saveSubm runs once (rptable false): the same form sent again is refused.
	 */
	static Map<String, ServB> servs() {
		Map<String, ServB> m = new HashMap<>();
		Stream.of(
				serv("yhsb_cx", "ss.search.SearchServ", "searchObj", "yhsb", "查询设备"),
				serv("yhsb_lr", "ss.inp.InpServ", "initInp", "yhsb", "录入设备"),
				serv("yhsb_save", "ss.db.DbServ", "saveBaseInfo", "yhsb", "保存设备"),
				serv("yhsb_saveSubm", "ss.db.DbServ", "saveThenSubmAdd", "yhsb", "保存并提交设备"),
				serv("yhsb_ins", "ss.db.DbServ", "ins", "yhsb", "新增设备"),
				serv("yhsb_upd", "ss.db.DbServ", "updById", "yhsb", "修改设备"),
				serv("yhsb_sel", "ss.db.DbServ", "selById", "yhsb", "设备详情"),
				serv("yhsb_del", "ss.db.DbServ", "delById", "yhsb", "删除设备"),
				serv("ry_sel", "ss.db.DbServ", "selById", "ry", "人员详情"),
				serv("ry_del", "ss.db.DbServ", "delById", "ry", "删除人员"),
				serv("rysb_cx", "ss.search.SearchServ", "searchObj", "rysb", "人员的设备"),
				serv("rysb_selRef", "ss.db.DbServ", "selRefById", "rysb", "设备的人员"))
			.forEach(s -> m.put(s.name, s));
		m.get("yhsb_save").rptable = false;
		m.get("yhsb_saveSubm").rptable = false;
		m.get("ry_del").isPub = false;
		// the same two with a Po class in place of an object (DbServ's field po)
		Stream.of(serv("rysb_selPo", "ss.db.DbServ", "selById", null, "设备记录"),
				serv("rysb_selRefPo", "ss.db.DbServ", "selRefById", null, "设备记录"))
			.forEach(s -> {
				s.parmMap.remove("obj");
				s.parmMap.put("po", RysbPo.class.getName());
				m.put(s.name, s);
			});
		cmsServs().forEach(s -> m.put(s.name, s));
		return m;
	}

	/**
	 * Built-in services that code names without the "ss." prefix, which ServU.rdServB then looks up
	 * here: "regCms" (the content URLs of EditorTag), "dlByHttp" (image URLs of EditorContU).
	 */
	static List<ServB> cmsServs() {
		ServB reg = new ServB("regCms", "ss.cms.CmsServ", "regCmsBySess", true);
		reg.desc = reg.playDesc = "登记内容";
		ServB dl = new ServB("dlByHttp", "ss.ftp.FtpServ", "dlByHttp", true);
		dl.desc = dl.playDesc = "下载文件";
		List<ServB> l = List.of(reg, dl);
		l.forEach(s -> s.biz = BIZ_env);
		return l;
	}

	/**
	 * Page name = /page/&lt;name&gt;.jsp; a list page is named after its _cx service, an input page
	 * &lt;obj&gt;_inp (ObjU.rdObjPageName).
	 */
	static Map<String, PageB> pages() {
		Map<String, PageB> m = new LinkedHashMap<>();
		PageB inp = page("yhsb_inp", "yhsb", "设备录入", 600, 400);
		inp.isInp = true;
		Stream.of(page("yhsb_cx", "yhsb", "设备列表", 900, 600), inp, page("yhsb_play", "yhsb", "设备", 600, 400),
				page("ry_play", "ry", "人员", 600, 400), page("rysb_play", "rysb", "设备记录", 600, 300))
			.forEach(p -> m.put(p.name, p));
		return m;
	}

	/**
	 * Timers SsTimer.start schedules, keyed by name. UserServ.chkMyQrcodeExp drops the personal QR
	 * codes (AppB.myQrcodeMap) whose "timeout" (10 minutes after wrMyQrcodeByCache) is past; nothing
	 * else calls it. JobRun makes a new UserServ at each firing and calls it.
	 */
	static Map<String, TimerB> timers() {
		Map<String, TimerB> m = new HashMap<>();
		TimerB t = new TimerB();
		t.grpName = "user";
		t.name = "myQrcodeExp";
		t.desc = "移除过期的个人二维码";
		t.job = JobBuilder.newJob(JobRun.class).withIdentity(t.name, t.grpName).withDescription(t.desc)
				.usingJobData(TimerC.ATR_clazzName, "ss.user.UserServ").usingJobData(TimerC.ATR_methodName, "chkMyQrcodeExp")
				.build();
		// every 10 seconds
		t.trigger = TriggerBuilder.newTrigger().withIdentity(t.name, t.grpName)
				.withSchedule(CronScheduleBuilder.cronSchedule("0/10 * * * * ?")).build();
		m.put(t.name, t);
		return m;
	}

	/**
	 * Checks of the demo object's input, with the built-in checkers of AppB.ichkerSsMap: IchkTag writes
	 * their browser side on the input page, IchkU.isIchkOk runs their server side before the save
	 * service. sfzh/csrq/xbm (the holder's ID number, birth date and sex: 1 male, 2 female), zl (weight)
	 * and jg (price) are only checked; table RYSB keeps none of them.
	 */
	static Map<String, IchkB> ichks() {
		IchkB b = new IchkB();
		b.name = b.objName = yhsb().name;
		b.fieldList = new ArrayList<>(List.of(
				ichkFld("chkNotBlank", "设备名称", "mc"),
				ichkFld("chkAlo", "设备名称、设备标识", "mc", "bs"),
				ichkFld("chkInt", "人员ID", "ryid"),
				ichkFld("chkIdcardNo", "身份证号：", "sfzh", "csrq", "xbm"),
				ichkFld("chkFloat", "重量", "zl"),
				ichkFld("chkMoney", "价格", "jg")));
		// the browser alone runs this one: it asks ss.chkNotDup whether another record has the value
		IchkFieldB dup = ichkFld("chkNotDup", "设备标识", "bs");
		dup.scope = IchkC.ICHK_browserScope;
		dup.parmMap.put("table", yhsb().tabName);
		dup.parmMap.put("field", "bs");
		dup.parmMap.put("idName", yhsb().idName);
		b.fieldList.add(dup);
		b.jsFileSet = new HashSet<>();
		b.fieldList.forEach(f -> b.jsFileSet.add(f.chker.prgMap.get(IchkC.ICHKER_jsPrg).jsFile));
		Map<String, IchkB> m = new HashMap<>();
		m.put(b.name, b);
		return m;
	}

	/** The demo object's checks, run before its save services (保存 and 确定). */
	static Map<String, Set<IchkB>> ichkServs() {
		Map<String, Set<IchkB>> m = new HashMap<>();
		Stream.of(ObjC.FUNC_saveBaseInfoName, ObjC.FUNC_submAddName)
			.forEach(f -> m.put(yhsb().funcMap.get(f).servName, new HashSet<>(ichks().values())));
		return m;
	}

	private static IchkFieldB ichkFld(String chker, String msgPrefix, String... fields) {
		IchkFieldB f = new IchkFieldB();
		f.name = String.join(",", fields);
		f.fieldArr = fields;
		f.type = IchkC.ICHK_errType;
		f.scope = IchkC.ICHK_allScope;
		f.chker = AppB.ichkerSsMap.get(chker);
		// a HashMap: ServU.runMethod finds the checker method by the argument's class, taking HashMap for Map
		f.parmMap = new HashMap<>();
		f.parmMap.put("msgPrefix", msgPrefix);
		return f;
	}

	/**
	 * Services a configuration names; CmnServ.rdSysDate puts today's date into defaultDate for the page sysDate.
	 * UserServ.wrMyQrcodeByCache gives the logged-in user a personal QR code for 10 minutes (page myQrcode).
	 */
	static Map<String, ServB> cmnServs() {
		Map<String, ServB> m = new HashMap<>();
		ServB s = new ServB("rdSysDate", "ss.CmnServ", "rdSysDate", true);
		s.biz = BIZ_env;
		s.desc = s.playDesc = "系统日期";
		m.put(s.name, s);
		ServB q = serv("wrMyQrcodeByCache", "ss.user.UserServ", "wrMyQrcodeByCache", null, "我的二维码");
		m.put(q.name, q);
		return m;
	}

	/**
	 * Formulas of the statistic indicators (AppB.sqlMap, keyed by TJZB.JSGS): StatU runs the one an
	 * indicator names, without parameters, and takes the number it selects as the indicator's SL.
	 * The indicators schema.sql seeds count the demo object's devices (RYSB) by class.
	 */
	static Map<String, SqlB> statSqls() {
		Map<String, SqlB> m = new HashMap<>();
		Stream.of(new String[] {"yhsbPt", "select count(*) from RYSB where FWSBLBM=1"},
				new String[] {"yhsbQt", "select count(*) from RYSB where FWSBLBM<>1"}).forEach(a -> {
					SqlB s = new SqlCmd(a[1]).copySqlB();
					s.name = a[0];
					m.put(s.name, s);
				});
		return m;
	}

	/** premakeCfgRunMenu reads each menu's business description from here. */
	static Map<String, BizB> bizs() {
		Map<String, BizB> m = new LinkedHashMap<>();
		BizB b = new BizB();
		b.name = BIZ_env;
		b.desc = "平台";
		m.put(b.name, b);
		return m;
	}

	/**
	 * The system menu (MenuCatE.sys, all devices), hung under the business root "env"; each dest is a
	 * page of homePages() (destSysUser's page asks before it runs ss.destSysUser).
	 * SysUserServ.destSysUser drops the entry named destSysUser once done.
	 */
	static Map<String, MenuB> menus() {
		Map<String, MenuB> m = new LinkedHashMap<>();
		Stream.of(menu("menuDef", "ss.editMenuDef", "菜单定义"), menu("sysDate", "rdSysDate", "系统日期"),
				menu("destSysUser", null, "销毁sys用户"), menu("about", "ss.loadAbout", "关于"))
			.forEach(e -> m.put(e.name, e));
		return m;
	}

	private static MenuB menu(String name, String servName, String desc) {
		MenuB e = new MenuB();
		e.no = 0;
		e.name = e.dest = name;
		e.bizName = BIZ_env;
		e.servName = servName;
		e.grpE = MenuCatE.sys;
		e.desc = e.playDesc = desc;
		return e;
	}

	/**
	 * Home widgets (desktop boxes, width x height in grid cells; DesktopU loads each through its
	 * built-in service &lt;name&gt;_load) and the pages the menus and services above forward to.
	 * md5Name keys a page's help files (HelpFinder).
	 */
	static Map<String, PageB> homePages() {
		Map<String, PageB> m = new LinkedHashMap<>();
		Stream.of(page("infoHomep", null, "通知", 2, 1), page("taskHomep", null, "待办", 2, 2), page("urgeHomep", null, "我的申请", 2, 2))
			.forEach(p -> {
				p.isHomep = true;
				m.put(p.name, p);
			});
		Stream.of(page("urgeHomepTask", null, "申请进度", 800, 600), page("menuDef", null, "菜单定义", 800, 600),
				page("sysDate", null, "系统日期", 300, 100), page("destSysUser", null, "销毁sys用户", 400, 200),
				page("about", null, "关于", 600, 400))
			.forEach(p -> m.put(p.name, p));
		m.values().forEach(p -> p.md5Name = PageU.md5PageName(p.name));
		return m;
	}

	static Map<String, HomepTypeB> homepTypes() {
		Map<String, HomepTypeB> m = new LinkedHashMap<>();
		HomepTypeB t = new HomepTypeB();
		t.name = "cmn";
		t.desc = "通用";
		m.put(t.name, t);
		return m;
	}

	/** The widgets of each home type, offered by ss.homepByType when a widget is added. */
	static Map<String, List<PageB>> homepPages(Map<String, PageB> pageMap) {
		Map<String, List<PageB>> m = new HashMap<>();
		m.put("cmn", new ArrayList<>(List.of(pageMap.get("infoHomep"), pageMap.get("taskHomep"), pageMap.get("urgeHomep"))));
		return m;
	}

	/** Functions the info widget (InfoHomepServ) lists for whoever may use them. */
	static List<ObjFuncB> noticeFuncs() {
		ObjFuncB f = func(ObjC.FUNC_addName, "yhsb_lr", "yhsb_inp", "新增");
		f.desc = "新增设备";
		return new ArrayList<>(List.of(f));
	}

	// ===workflow: the demo object's processes (ss.bpm.BpmServ) and their models (ss.sys.bpm.BpmDiagServ)

	/** the business the demo object's process models belong to (the designer lists one business's models) */
	private static final String BIZ_bpm = "sbgl";
	/** the service of each review step: its page (SH.CSC service_url) and the permission AsgAuthChker checks */
	private static final String SERV_sh = "yhsb_sh";

	static Map<String, BizB> bpmBizs() {
		Map<String, BizB> m = new LinkedHashMap<>();
		BizB b = new BizB();
		b.name = BIZ_bpm;
		b.desc = "设备管理";
		m.put(b.name, b);
		return m;
	}

	/** A change of the device class goes through approval (BpmServ.sureChg applies the other fields at once). */
	static void bpmObj(ObjB yhsb) {
		yhsb.fieldMap.get("fwsblbm").isKey = true;
	}

	/**
	 * Dictionaries the steps name (DictU): who handles a step (types 2, 5) and which way a decision goes (3).
	 * yhsbRy: the person the device record names (RYSB.RYID); szbm: every member of the submitter's
	 * department; bmn: the chain dictionary ChainDec asks, here for one member of a joint review;
	 * yhsbLb: devices of class 61 go to the joint review n3, the others to the department review n2.
	 */
	static Map<String, DictB> bpmDicts() {
		Map<String, DictB> m = new LinkedHashMap<>();
		DictB ry = dict("yhsbRy", 2, "设备的人员", "rdBpmHandler");
		ry.parmMap = new HashMap<>(Map.of("ssFieldName", "ryid"));
		DictB lb = dict("yhsbLb", 3, "按设备类别", "cmptBpmDec");
		lb.parmMap = new HashMap<>(Map.of("ssDictName", lb.name, "ssFieldName", "fwsblbm",
				"ssForkJson", "[{\"cmpMode\":2,\"cmpVal\":\"61\",\"val\":\"n3\"},{\"cmpMode\":0,\"val\":\"n2\"}]"));
		lb.forkValList = new ArrayList<>(List.of("n2", "n3"));
		Stream.of(ry, dict("szbm", 2, "所在部门", "rdSzbm"), dict("bmn", 5, "部门链", "rdBmn"), lb).forEach(d -> m.put(d.name, d));
		return m;
	}

	private static DictB dict(String name, int type, String desc, String method) {
		DictB d = new DictB();
		d.name = name;
		d.type = type;
		d.desc = d.playDesc = desc;
		d.serv = new ServB(name, "ss.dict.impl.EnvDict", method, true);
		return d;
	}

	/**
	 * Process models (AppB.bpmMap): yhsb submits a device (request type 1), yhsbTy suspends it (51; its
	 * version is chosen by the device class, the model's key), yhsbQy resumes it (55).
	 */
	static Map<String, BpmB> bpmMap() {
		Map<String, BpmB> m = new LinkedHashMap<>();
		Map<String, DictB> dicts = bpmDicts();
		BpmB sb = bpm("yhsb", "设备申报", new ArrayList<>(dicts.values()), bpmTask("n1", "设备人员审核", "yhsbRy"),
				bpmTask("n2", "部门审核", "szbm"), bpmTask("n3", "会审", "bmn"));
		BpmB ty = bpm("yhsbTy", "设备停用", new ArrayList<>(List.of(dicts.get("yhsbRy"))), bpmTask("n1", "停用审核", "yhsbRy"));
		BpmKeyB key = new BpmKeyB();
		key.name = "fwsblbm";
		key.desc = "设备类别";
		key.cbName = "fwsblb";
		ty.keyList.add(key);
		BpmB qy = bpm("yhsbQy", "设备启用", new ArrayList<>(List.of(dicts.get("yhsbRy"))), bpmTask("n1", "启用审核", "yhsbRy"));
		Stream.of(sb, ty, qy).forEach(b -> m.put(b.name, b));
		return m;
	}

	private static BpmB bpm(String name, String desc, List<DictB> dicts, BpmTaskB... tasks) {
		BpmB b = new BpmB();
		b.biz = BIZ_bpm;
		b.name = name;
		b.desc = desc;
		b.type = 1;
		b.start = new BpmStartB();
		b.start.func = bpmFunc("ss.begBpm", null);
		b.agr = new BpmEndB();
		b.agr.func = bpmFunc("ss.agrBpm", null);
		b.agr.msgTitle = desc + "已同意";
		b.rej = new BpmEndB();
		b.rej.func = bpmFunc("ss.rejBpm", null);
		b.rej.msgTitle = desc + "被退回";
		b.taskList = new ArrayList<>(List.of(tasks));
		b.subbpmList = new ArrayList<>();
		b.keyList = new ArrayList<>();
		b.dictList = dicts;
		return b;
	}

	private static BpmTaskB bpmTask(String name, String desc, String handler) {
		BpmTaskB t = new BpmTaskB();
		t.name = name;
		t.desc = desc;
		t.handler = handler;
		t.func = bpmFunc(SERV_sh, SERV_sh);
		t.msgTitle = "待办：" + desc;
		return t;
	}

	private static BpmFuncB bpmFunc(String servName, String dest) {
		BpmFuncB f = new BpmFuncB();
		f.servName = servName;
		f.dest = dest;
		return f;
	}

	/**
	 * Services of the demo object's processes (BpmServ reads obj and bpm from parmMap). The built-in
	 * ss.agrTask, ss.rejTask, ss.forceClBpm, ss.selSq, ss.selSh ... need neither and are called as they are.
	 */
	static Map<String, ServB> bpmServs() {
		Map<String, ServB> m = new HashMap<>();
		String c = "ss.bpm.BpmServ";
		Stream.of(bpmServ(serv("yhsb_submPage", c, "submStateChg", "yhsb", "申报设备"), "yhsb"),
				bpmServ(serv("yhsb_subm", c, "sureSubm", "yhsb", "确定申报"), "yhsb"),
				bpmServ(serv("rysb_subm", c, "sureChildSubm", "rysb", "申报人员设备"), "yhsb"),
				serv(SERV_sh, c, "selSqById", "yhsb", "审核设备"),
				serv("yhsb_updSubm", c, "updThenSubmEnd", "yhsb", "修改并办结"),
				bpmServ(serv("yhsb_sus", c, "sureSus", "yhsb", "停用设备"), "yhsbTy"),
				bpmServ(serv("yhsb_res", c, "sureRes", "yhsb", "启用设备"), "yhsbQy"),
				serv("yhsb_saveChg", c, "saveBaseInfoChg", "yhsb", "保存设备变动"),
				bpmServ(serv("yhsb_submChg", c, "submChg", "yhsb", "提交设备变动"), "yhsb"),
				bpmServ(serv("yhsb_sureChg", c, "sureChg", "yhsb", "确定设备变动"), "yhsb"))
			.forEach(s -> {
				s.biz = BIZ_bpm;
				m.put(s.name, s);
			});
		m.get("yhsb_submPage").parmMap.put("sureChgServName", "yhsb_subm");
		// without a process: the request is kept as a draft of type chgType, and its page shows the draft
		ServB draft = serv("yhsb_draft", c, "sureSubm", "yhsb", "存为草稿");
		draft.parmMap.put("chgType", "1");
		ServB draftPage = serv("yhsb_draftPage", c, "submStateChg", "yhsb", "草稿申报");
		draftPage.parmMap.put("sureChgServName", "yhsb_subm");
		Stream.of(draft, draftPage).forEach(s -> {
			s.biz = BIZ_bpm;
			m.put(s.name, s);
		});
		return m;
	}

	private static ServB bpmServ(ServB s, String bpm) {
		s.parmMap.put("bpm", bpm);
		return s;
	}

	/** The workflow's pages (a review step's service_url names its page, which must be here: ServU.toServJsonByUrl). */
	static Map<String, PageB> bpmPages() {
		Map<String, PageB> m = new LinkedHashMap<>();
		Stream.of(page("yhsb_subm", "yhsb", "申报", 600, 300), page(SERV_sh, "yhsb", "审核", 800, 600), page("yhsb_redo", "yhsb", "重做", 600, 300),
				page("yhsb_delChg", "yhsb", "删除变动", 600, 300), page("bpmSq", null, "申请", 800, 600), page("bpmShHis", null, "审核过程", 800, 600),
				page("bpmChg", null, "变动", 800, 600), page("bpmDiag", null, "流程设计", 800, 600), page("bpmJson", null, "流程图", 800, 600),
				page("bpmKey", null, "流程关键字", 800, 600), page("bpmKeyEdit", null, "流程版本", 800, 600))
			.forEach(p -> {
				p.biz = BIZ_bpm;
				m.put(p.name, p);
			});
		return m;
	}

	/** Codebooks the designer's pages fill from its code-book services. */
	static Map<String, CbB> bpmCbs() {
		Map<String, CbB> m = new HashMap<>();
		Stream.of(new String[] {"bpmByBiz", "jsonBpmByBiz", "流程版本"}, new String[] {"usableBpm", "usableBpmByBiz", "可改版流程"},
				new String[] {"bpmForm", "bpmForm", "表格模板"}).forEach(a -> {
					CbB c = new CbB();
					c.name = a[0];
					c.desc = a[2];
					c.serv = new ServB(a[1], "ss.sys.bpm.BpmDiagServ", a[1], true);
					m.put(c.name, c);
				});
		return m;
	}

	/**
	 * WEB-INF/cfg/bpm/: each model's .bpm.json (its versions' attributes, and objectKey for a model with
	 * keys) and its jPDL as the designer publishes it (ss.rlsBpm), and the start-up processes
	 * SsListener.bpmRunOnce deploys and then deletes. Activity names follow BpmU.rdNodeId: a task is its
	 * node id (n1), the node's other activities are &lt;id&gt;_&lt;role&gt;, its foreach &lt;id&gt;Foreach.
	 */
	static void bpmFiles(String webapp) throws IOException {
		File dir = new File(webapp + "/WEB-INF/cfg/bpm/");
		dir.mkdirs();
		bpmFile(dir, "yhsb.bpm.json", "{\"attribute\":{\"1\":{\"name\":\"设备申报\",\"submitName\":\"设备申报\",\"showName\":\"设备申报\"}}}");
		bpmFile(dir, "yhsbTy.bpm.json", "{\"attribute\":{\"1\":{\"name\":\"设备停用\"}},\"objectKey\":{\"1\":[[{\"name\":\"fwsblbm\",\"value\":\"1\"},"
				+ "{\"name\":\"fwsblbm\",\"value\":\"51\"},{\"name\":\"fwsblbm\",\"value\":\"61\"}]]}}");
		bpmFile(dir, "yhsbQy.bpm.json", "{\"attribute\":{\"1\":{\"name\":\"设备启用\"}}}");
		// submit: n1 the device's person; then by device class n2 the submitter's department (one of them
		// handles it) or n3 a joint review by the people the n1 handler picks (ryidList), one veto rejects
		bpmFile(dir, "yhsb.jpdl.xml", jpdl("yhsb.1", "设备申报", 1, 2, "n1_start",
				node("n1", 1, "yhsbRy", "设备人员审核", "", "d1")
				+ act("decision", "d1", lsn("ss.bpm.handle.impl.DecDictHandle", "handler", "dictName", "yhsbLb"), tr("n2", "n2_start") + tr("n3", "n3_start"))
				+ node("n2", 2, "szbm", "部门审核", "", "agr")
				+ act("decision", "n3_start", startDec("n3", "bmn", "会审", "1"), tr(null, "n3_each"))
				+ dec("n3_each", "EachDec", tr(null, "n3Foreach"))
				+ "<foreach name=\"n3Foreach\" var=\"user\" in=\"#{n3users}\">" + tr(null, "n3_es") + "</foreach>"
				+ dec("n3_es", "EachStartDec", tr(null, "n3_chain"))
				+ dec("n3_chain", "ChainDec", tr(null, "n3") + tr("agree", "n3_ee"))
				+ taskAct("n3", 2, "bmn", "会审", "1", "ss.vetoEach", "n3_chain")
				+ dec("n3_ee", "EachEndDec", tr(null, "n3_join"))
				+ "<join name=\"n3_join\" multiplicity=\"#{n3taskNum}\">" + tr(null, "n3_je") + "</join>"
				+ dec("n3_je", "JoinEndDec", tr(null, "agr"))));
		bpmFile(dir, "yhsbTy.jpdl.xml", jpdl("yhsbTy.1", "设备停用", 51, 1, "n1_start", node("n1", 1, "yhsbRy", "停用审核", "", "agr")));
		bpmFile(dir, "yhsbQy.jpdl.xml", jpdl("yhsbQy.1", "设备启用", 55, 1, "n1_start", node("n1", 1, "yhsbRy", "启用审核", "", "agr")));
		// start-up processes, plainest: null.1 is what bpmRunOnce starts to warm the engine up (its start
		// listener fails outside a request, as SsListener expects)
		for (String name : List.of("csbm_zj", "csgw_zj", "csry_zj", "csbm_bd", "csgw_bd", "csry_bd")) {
			bpmFile(dir, name + ".1.jpdl.xml", "<process key=\"" + name + ".1\" name=\"" + name + "\" xmlns=\"http://jbpm.org/4.4/jpdl\">"
					+ act("start", "start", "", tr(null, "agr")) + "<end name=\"agr\"/></process>");
		}
		bpmFile(dir, "null.1.jpdl.xml", "<process key=\"null.1\" name=\"null\" xmlns=\"http://jbpm.org/4.4/jpdl\">"
				+ "<on event=\"start\">" + lsn("ss.bpm.BpmListener", "event-listener", "actnType", "start") + "</on>"
				+ act("start", "start", "", tr(null, "agr")) + "<end name=\"agr\"/></process>");
	}

	private static void bpmFile(File dir, String name, String text) throws IOException {
		java.nio.file.Files.writeString(new File(dir, name).toPath(), text);
	}

	/**
	 * A process: its start listener (request type chgType, steps taskNum; ss.begBpm sets the record
	 * state), start, the nodes, and the ends agr (ss.agrBpm; its end command in use writes the record to
	 * the full-text index, BpmU.saveFts) and rej (ss.rejBpm) with their notices.
	 */
	private static String jpdl(String key, String name, int chgType, int taskNum, String first, String nodes) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><process key=\"" + key + "\" name=\"" + name + "\" xmlns=\"http://jbpm.org/4.4/jpdl\">"
				+ "<on event=\"start\">" + lsn("ss.bpm.BpmListener", "event-listener", "actnType", "start", "chgType", String.valueOf(chgType),
						"taskNum", String.valueOf(taskNum), "servName", "ss.begBpm") + "</on>"
				+ act("start", "start", "", tr(null, first)) + nodes
				+ "<end name=\"agr\"><on event=\"start\">" + lsn("ss.bpm.BpmListener", "event-listener", "actnType", "agree", "servName", "ss.agrBpm",
						"endCmdStr", "{\"inUse\":true}", "msgTitle", name + "已同意") + "</on></end>"
				+ "<end name=\"rej\"><on event=\"start\">" + lsn("ss.bpm.BpmListener", "event-listener", "actnType", "reject", "servName", "ss.rejBpm",
						"msgTitle", name + "被退回") + "</on></end></process>";
	}

	/** A review node: StartDec &lt;id&gt;_start, the task &lt;id&gt;, AgrDec &lt;id&gt;_agr after agree, the end rej after reject. */
	private static String node(String id, int no, String dict, String desc, String chain, String next) {
		return act("decision", id + "_start", startDec(id, dict, desc, chain), tr(null, id))
				+ taskAct(id, no, dict, desc, chain, null, id + "_agr")
				+ dec(id + "_agr", "AgrDec", tr(null, next));
	}

	private static String startDec(String id, String dict, String desc, String chain) {
		return lsn("ss.bpm.dec.impl.StartDec", "handler", "chain", chain, "dictName", dict, "servName", SERV_sh, "nodeParm", nodeParm(id, desc));
	}

	/** The task: TaskAsg writes an SH row per handler; its end runs BpmListener completeTask (step no, and servName). */
	private static String taskAct(String id, int no, String dict, String desc, String chain, String servName, String agreeTo) {
		String done = servName == null ? lsn("ss.bpm.BpmListener", "event-listener", "actnType", "completeTask", "taskNo", String.valueOf(no))
				: lsn("ss.bpm.BpmListener", "event-listener", "actnType", "completeTask", "taskNo", String.valueOf(no), "servName", servName);
		return act("task", id, lsn("ss.bpm.asg.TaskAsg", "assignment-handler", "chain", chain, "dictName", dict, "servName", SERV_sh,
				"handleUrl", "/service?ssServ=" + SERV_sh + "&ssDest=" + SERV_sh, "nodeParm", nodeParm(id, desc), "msgTitle", "待办：" + desc)
				+ "<on event=\"end\">" + done + "</on>", tr("agree", agreeTo) + tr("reject", "rej"));
	}

	private static String nodeParm(String id, String desc) {
		return "{\"jdid\":\"" + id + "\",\"jdmc\":\"" + desc + "\"}";
	}

	private static String dec(String name, String clazz, String transitions) {
		return act("decision", name, lsn("ss.bpm.dec.impl." + clazz, "handler"), transitions);
	}

	private static String act(String type, String name, String inner, String transitions) {
		return "<" + type + " name=\"" + name + "\">" + inner + transitions + "</" + type + ">";
	}

	private static String tr(String name, String to) {
		return "<transition" + (name == null ? "" : " name=\"" + name + "\"") + " to=\"" + to + "\"/>";
	}

	/** A handler or listener element with its String fields (name, value, ...); blank values are left out. */
	private static String lsn(String clazz, String elem, String... fields) {
		StringBuilder s = new StringBuilder("<" + elem + " class=\"" + clazz + "\">");
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null && !fields[i + 1].isEmpty()) {
				s.append("<field name=\"").append(fields[i]).append("\"><string value=\"")
					.append(fields[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/></field>");
			}
		}
		return s.append("</" + elem + ">").toString();
	}

	// ===external interface /extRoot (ss.ext.ExtServS): the visitor object, its businesses, message and process

	/** the visitor object's WBLP.CSC: per /extRoot type its view (dest) and task keys (ExtC.TASK_*) */
	private static final String EXT_fkdjCsc = "[{type:1,dest:'ext_fkdj_code'},{type:2,dest:'ext_fkdj_inp',warn:'请填写来访信息'},"
			+ "{type:3,dest:'ext_info',title:'访客登记',cont:'xm,sjh,sy',mgr:'fkbm'},{type:4,dest:'ext_fkdj_play'},"
			+ "{type:5,dest:'ext_fkdj_code'},{type:6,dest:'ext_info',bpm:'fkdj'},{type:11,dest:'ext_fkdj_play'},"
			+ "{type:12,dest:'ext_fkdj_code'},{type:13,dest:'ext_fkdj_play'},{type:14,dest:'ext_info',handler:'fxryid',time:'fxsj'}]";

	/**
	 * 访客登记 over table FKDJ (dgn.FkdjPo), and its child 随行人员 over FKSX (dgn.FksxPo), which ExtServS
	 * reads and writes by the child's name. A visitor signs in through /extRoot; the WeCom card to the
	 * person visited (bfryid) and the WeChat message back show the fields' descriptions.
	 */
	static Map<String, ObjB> extObjs() {
		ObjB fkdj = extObj("fkdj", "访客登记", FkdjPo.class, "访客姓名");
		Stream.of(fld("sjh", ObjC.FIELD_txtType, "手机号"), fld("sy", ObjC.FIELD_txtType, "来访事由"), fld("bfryid", ObjC.FIELD_numType, "被访人员ID"))
			.forEach(f -> fkdj.fieldMap.put(f.name, f));
		ObjB fksx = extObj("fksx", "随行人员", FksxPo.class, "姓名");
		fksx.isRoot = false;
		return Map.of(fkdj.name, fkdj, fksx.name, fksx);
	}

	private static ObjB extObj(String name, String desc, Class<? extends Po> poClazz, String xmDesc) {
		ObjB o = new ObjB();
		o.name = o.tabName = name;
		o.biz = BIZ_env;
		o.desc = o.playDesc = desc;
		o.poClazz = poClazz;
		o.idName = name + "id";
		o.hasFts = false;
		o.nameField = fld("xm", ObjC.FIELD_txtType, xmDesc);
		o.fieldMap.put(o.nameField.name, o.nameField);
		return o;
	}

	/**
	 * External businesses (AppB.extBizMap), keyed by /extRoot's biz: fkdj, a visitor registers himself (22,
	 * WeChat openid, input mode 1); fkdjDb, a member of staff registers a visitor (21 then 25, or 23; WeCom
	 * userid, mode 3: he is the person visited). fkdj_ccInfo names the copy view of a done step (31, 32).
	 */
	static Map<String, ExtBizB> extBizs() {
		Map<String, ExtBizB> m = new LinkedHashMap<>();
		for (String[] a : new String[][] {{"fkdj", "访客登记", "1", null}, {"fkdjDb", "代访客登记", "3", "ext_fkdj_inp"},
				{"fkdj_ccInfo", "访客登记抄送", "0", "ext_fkdj_ccInfo"}}) {
			ExtBizB b = new ExtBizB();
			b.name = a[0];
			b.desc = a[1];
			b.objName = "fkdj";
			b.handlerFieldName = "bfryid";
			b.childNameStr = "fksx";
			b.inpMode = Integer.parseInt(a[2]);
			b.initDest = "ext_fkdj_code";
			b.dest = a[3];
			b.parmStr = EXT_fkdjCsc;
			m.put(b.name, b);
		}
		return m;
	}

	/** WeChat template messages (AppB.extMsgMap): fkdjTh tells the visitor his record was sent back, linking /extRoot type 18. */
	static Map<String, ExtMsgB> extMsgs() {
		ExtMsgB d = new ExtMsgB();
		d.name = "fkdjTh";
		d.desc = "访客登记退回";
		d.defId = "tpl_fkdj_th";
		d.srcFieldNameList = new ArrayList<>(List.of("xm", "sy"));
		d.tgtFieldNameList = new ArrayList<>(List.of("thing1", "thing2"));
		d.urlType = 18;
		d.parmStr = "[{type:18,dest:'ext_fkdj_play'}]";
		return new HashMap<>(Map.of(d.name, d));
	}

	/** fkdjRy: the person a visit record names (FKDJ.BFRYID), the handler of process fkdj. */
	static Map<String, DictB> extDicts() {
		DictB d = dict("fkdjRy", 2, "被访人员", "rdBpmHandler");
		d.parmMap = new HashMap<>(Map.of("ssFieldName", "bfryid"));
		return Map.of(d.name, d);
	}

	/**
	 * Process fkdj (/extRoot type 6): one review n1 by the person visited; its steps' SH.CSC service_bjid
	 * names the view of /extRoot types 31 and 32 (ext_ + it).
	 */
	static void extBpmFile(String webapp) throws IOException {
		File dir = new File(webapp + "/WEB-INF/cfg/bpm/");
		dir.mkdirs();
		String parm = "{\"jdid\":\"n1\",\"jdmc\":\"被访人审核\",\"service_bjid\":\"fkdj_play\"}";
		String done = lsn("ss.bpm.BpmListener", "event-listener", "actnType", "completeTask", "taskNo", "1");
		bpmFile(dir, "fkdj.jpdl.xml", jpdl("fkdj.1", "访客登记", 1, 1, "n1_start",
				act("decision", "n1_start", lsn("ss.bpm.dec.impl.StartDec", "handler", "dictName", "fkdjRy", "nodeParm", parm), tr(null, "n1"))
				+ act("task", "n1", lsn("ss.bpm.asg.TaskAsg", "assignment-handler", "dictName", "fkdjRy", "nodeParm", parm, "msgTitle", "待办：访客登记")
						+ "<on event=\"end\">" + done + "</on>", tr("agree", "n1_agr") + tr("reject", "rej"))
				+ dec("n1_agr", "AgrDec", tr(null, "agr"))));
	}

	// ===object picker, codebooks, dictionaries, drag-and-drop selection and ordering (ss.objp, ss.cb, ss.dict, ss.ddp)

	/** the department the step 部门核实 of process yhsbHs names (zdbm); schema.sql seeds it */
	private static final String BMID_hs = "8001";

	/**
	 * Codebooks the object picker (ss.loadObjpOpt) lists and translates, and CbU.transCb uses for lists and
	 * titles. Sources: SQL (dw; bmByDw one level under it, by the unit picked there: upperValue), a
	 * configured map (biz over AppB.bizMap), a code-book service (ryByKey, objByBiz under biz, ppRy:
	 * EnvCbServ), the cached list fwsblb (cbs()), and SQL whose codes take their names from another
	 * codebook (ryFwsblb). Translation of a code: by a bare object (transObj), a static map (transCfg), an
	 * object of objMap (sb) or a table with columns mc and &lt;name&gt;m (nrlb).
	 */
	static Map<String, CbB> pickCbs() {
		Map<String, CbB> m = new HashMap<>();
		CbB ryByKey = cb("ryByKey", "人员", "ryid", "xm");
		ryByKey.serv = AppB.servSsMap.get("ryByKey");
		ryByKey.transObj = transObj("ry", "ryid", "xm");
		CbB ppRy = cb("ppRy", "可替换人员", "ryid", "xm");
		ppRy.serv = AppB.servSsMap.get("ppRy");
		ppRy.transObj = ryByKey.transObj;
		CbB objByBiz = cb("objByBiz", "对象", "name", "playDesc");
		objByBiz.serv = AppB.servSsMap.get("objByBiz");
		objByBiz.transCfg = "objMap";
		CbB biz = cb("biz", "业务", "name", "desc");
		biz.cfgName = "bizMap";
		biz.cacheable = true;
		CbB dw = cb("dw", "单位", "dwid", "mc");
		dw.sql = cbSql("select DWID,MC from DW where JLZTM=51");
		dw.transObj = transObj("dw", "dwid", "mc");
		CbB bmByDw = cb("bmByDw", "单位的部门", "bmid", "mc");
		bmByDw.sql = cbSql("select BMID,MC from BM where JLZTM=51 and DWID=:dwid");
		bmByDw.transObj = transObj("bm", "bmid", "mc");
		CbB ryFwsblb = cb("ryFwsblb", "人员的设备类别", "fwsblbm", "mc");
		ryFwsblb.sql = new SqlCmd("select distinct FWSBLBM from RYSB where RYID=:ryid").copySqlB();
		ryFwsblb.nameCbName = "fwsblb";
		CbB sb = cb("sb", "设备", "rysbid", "mc");
		sb.objName = "yhsb";
		CbB nrlb = cb("nrlb", "内容类别", "nrlbm", "mc");
		nrlb.objName = "nrlb";
		Stream.of(ryByKey, ppRy, objByBiz, biz, dw, bmByDw, ryFwsblb, sb, nrlb).forEach(c -> m.put(c.name, c));
		return m;
	}

	private static CbB cb(String name, String desc, String codeFieldName, String descFieldName) {
		CbB c = new CbB();
		c.name = name;
		c.desc = desc;
		c.codeFieldName = codeFieldName;
		c.descFieldName = descFieldName;
		return c;
	}

	/** A codebook's SQL: the picker appends its where block "keyword" (by name) and orders by MC. */
	private static SqlB cbSql(String sql) {
		SqlB b = new SqlCmd(sql).copySqlB();
		SqlWhereB kw = new SqlWhereB();
		kw.name = "keyword";
		kw.cmd = "and MC like '%'||:kw||'%'";
		SqlParmB p = new SqlParmB();
		p.name = "kw";
		p.type = 1;
		kw.parmList.add(p);
		b.whereMap.put(kw.name, kw);
		SqlOrderB o = new SqlOrderB();
		o.fieldName = "MC";
		b.orderList = new ArrayList<>(List.of(o));
		return b;
	}

	/** The table, id and name column CbU.transCbByC translates a code by. */
	private static ObjB transObj(String tabName, String idName, String nameField) {
		ObjB o = new ObjB();
		o.name = o.tabName = tabName;
		o.idName = idName;
		o.nameField = fld(nameField, ObjC.FIELD_txtType, null);
		return o;
	}

	/**
	 * 部门 over table BM, and 部门设备 over BMSB (dgn.BmsbPo), its devices: the devices a department uses,
	 * picked by drag and drop from the devices in use (yhsb, narrowed by their person, ry) and put in order
	 * (xh, the seqField). The link object's name is its table's and its id is &lt;name&gt;id (DdpServ builds
	 * both); its name field is the device, translated by codebook sb. People (ry) are searched by their account
	 * when they narrow the devices offered (ss.searchDdpPobj).
	 */
	static Map<String, ObjB> pickObjs(ObjB ry) {
		ry.keywordFieldList.add(ry.nameField);
		ObjB bm = new ObjB();
		bm.name = bm.tabName = "bm";
		bm.biz = BIZ_env;
		bm.desc = bm.playDesc = "部门";
		bm.idName = "bmid";
		bm.hasFts = false;
		ObjFieldB bmid = fld("bmid", ObjC.FIELD_numType, "部门ID");
		bmid.isKey = bmid.isId = true;
		bm.nameField = fld("mc", ObjC.FIELD_txtType, "部门名称");
		Stream.of(bmid, fld("jlztm", ObjC.FIELD_numType, "记录状态"), bm.nameField).forEach(f -> bm.fieldMap.put(f.name, f));

		ObjB o = new ObjB();
		o.name = o.tabName = "bmsb";
		o.biz = BIZ_env;
		o.desc = "部门设备";
		o.playDesc = "设备";
		o.poClazz = BmsbPo.class;
		o.idName = "bmsbid";
		o.isBox = true;
		o.hasFts = false;
		o.isRoot = false;
		ObjFieldB id = fld("bmsbid", ObjC.FIELD_numType, "ID");
		id.isKey = id.isId = true;
		ObjFieldB pid = fld("bmid", ObjC.FIELD_numType, "部门ID");
		pid.isPobjId = true;
		ObjFieldB rysbid = fld("rysbid", ObjC.FIELD_numType, "设备");
		rysbid.cbName = "sb";
		ObjFieldB xh = fld("xh", ObjC.FIELD_numType, "序号");
		Stream.of(id, fld("jlztm", ObjC.FIELD_numType, "记录状态"), pid, rysbid, xh).forEach(f -> o.fieldMap.put(f.name, f));
		o.pobjIdField = pid;
		o.nameField = rysbid;
		o.seqField = xh;
		return new HashMap<>(Map.of(bm.name, bm, o.name, o));
	}

	/**
	 * The bare name "loadObjpOpt" ObjpTag's token URLs (TagC.OBJP_serv) name, looked up here as regCms and
	 * dlByHttp are (cmsServs()); the link object's services (DdpServ reads obj, and names &lt;obj&gt;_saveDdp
	 * and &lt;obj&gt;_saveSeq for the pages); ry_cx, the list service DdpServ reads the search filter of when
	 * people (ry) narrow the devices offered (ss.searchDdpPobj); yhsb_submHs, which submits a device to
	 * process yhsbHs (pickBpms()).
	 */
	static Map<String, ServB> pickServs() {
		Map<String, ServB> m = new HashMap<>();
		ServB objp = new ServB("loadObjpOpt", "ss.objp.ObjpServ", "loadOptByA", true);
		objp.biz = BIZ_env;
		objp.desc = objp.playDesc = "选项";
		String c = "ss.ddp.DdpServ";
		Stream.of(objp, serv("bmsb_editDdp", c, "editDdp", "bmsb", "选择部门设备"), serv("bmsb_saveDdp", c, "saveDdp", "bmsb", "保存部门设备"),
				serv("bmsb_sortSeq", c, "sortSeq", "bmsb", "排列部门设备"), serv("bmsb_saveSeq", c, "saveSeq", "bmsb", "保存部门设备次序"),
				serv("ry_cx", "ss.search.SearchServ", "searchObj", "ry", "查询人员"))
			.forEach(s -> m.put(s.name, s));
		ServB hs = bpmServ(serv("yhsb_submHs", "ss.bpm.BpmServ", "sureSubm", "yhsb", "申报设备核实"), "yhsbHs");
		hs.biz = BIZ_bpm;
		m.put(hs.name, hs);
		return m;
	}

	/** The drag-and-drop pages: the choice (bmsb_editDdp) and the order (bmsb_sortSeq). */
	static Map<String, PageB> pickPages() {
		Map<String, PageB> m = new LinkedHashMap<>();
		Stream.of(page("bmsb_editDdp", "bmsb", "选择部门设备", 800, 600), page("bmsb_sortSeq", "bmsb", "部门设备次序", 600, 400))
			.forEach(p -> m.put(p.name, p));
		return m;
	}

	/** Dictionaries of the steps of process yhsbHs: zdbm, the department the model names; sqry, the submitter. */
	static Map<String, DictB> pickDicts() {
		Map<String, DictB> m = new LinkedHashMap<>();
		Stream.of(dict("zdbm", 5, "指定部门", "rdZdbm"), dict("sqry", 2, "申请人", "rdSqry")).forEach(d -> m.put(d.name, d));
		return m;
	}

	/** Process yhsbHs (设备核实): n1 the department BMID_hs checks the device, n2 its submitter confirms. */
	static Map<String, BpmB> pickBpms() {
		List<DictB> dicts = new ArrayList<>(pickDicts().values());
		BpmB b = bpm("yhsbHs", "设备核实", dicts, bpmTask("n1", "部门核实", "zdbm"), bpmTask("n2", "申请人确认", "sqry"));
		return new HashMap<>(Map.of(b.name, b));
	}

	static void pickBpmFile(String webapp) throws IOException {
		File dir = new File(webapp + "/WEB-INF/cfg/bpm/");
		dir.mkdirs();
		bpmFile(dir, "yhsbHs.bpm.json", "{\"attribute\":{\"1\":{\"name\":\"设备核实\"}}}");
		// n1 as node() writes it, with the department (scopeParm) that zdbm returns
		String parm = nodeParm("n1", "部门核实");
		String n1 = act("decision", "n1_start", lsn("ss.bpm.dec.impl.StartDec", "handler", "dictName", "zdbm", "scopeParm", BMID_hs,
				"servName", SERV_sh, "nodeParm", parm), tr(null, "n1"))
				+ act("task", "n1", lsn("ss.bpm.asg.TaskAsg", "assignment-handler", "dictName", "zdbm", "scopeParm", BMID_hs, "servName", SERV_sh,
						"handleUrl", "/service?ssServ=" + SERV_sh + "&ssDest=" + SERV_sh, "nodeParm", parm, "msgTitle", "待办：部门核实")
						+ "<on event=\"end\">" + lsn("ss.bpm.BpmListener", "event-listener", "actnType", "completeTask", "taskNo", "1") + "</on>",
						tr("agree", "n1_agr") + tr("reject", "rej"))
				+ dec("n1_agr", "AgrDec", tr(null, "n2_start"));
		bpmFile(dir, "yhsbHs.jpdl.xml", jpdl("yhsbHs.1", "设备核实", 1, 2, "n1_start", n1 + node("n2", 2, "sqry", "申请人确认", "", "agr")));
	}

	private static ObjFieldB fld(String name, int type, String desc) {
		ObjFieldB f = new ObjFieldB();
		f.name = name;
		f.type = type;
		f.desc = desc;
		return f;
	}

	private static ObjFuncB func(String name, String servName, String dest, String playDesc) {
		ObjFuncB f = new ObjFuncB();
		f.name = name;
		f.servName = servName;
		f.dest = dest;
		f.playDesc = playDesc;
		return f;
	}

	private static ServB serv(String name, String clazzName, String methodName, String obj, String desc) {
		ServB s = new ServB(name, clazzName, methodName, true);
		s.biz = BIZ_env;
		s.desc = s.playDesc = desc;
		s.parmMap.put("obj", obj);
		return s;
	}

	private static PageB page(String name, String objName, String desc, int width, int height) {
		PageB p = new PageB();
		p.name = name;
		p.objName = objName;
		p.biz = BIZ_env;
		p.desc = desc;
		p.width = width;
		p.height = height;
		return p;
	}
}
