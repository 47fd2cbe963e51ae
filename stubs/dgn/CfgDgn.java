// Stand-in for the outside design tool that writes the program's configuration into WEB-INF/cfg/ser/
// (the Java-serialized maps ss.SsListener.deser reads at start); that tool is not part of this project.
// pom.xml runs it at process-classes with the webapp folder, so `mvn jetty:run` and the tests start with
// its files in place; they are not committed (WEB-INF/cfg/ is git-ignored).
// It writes the plainest configuration that lets each job run: one method per map, each issue adds its
// own entries there. A map it does not write stays absent, and SsListener.deser makes it empty.
package dgn;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import ss.cmn.ser.SerU;
import ss.db.impl.RysbPo;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFieldB;
import ss.obj.ObjFieldOrderB;
import ss.obj.ObjFuncB;
import ss.page.PageB;
import ss.page.PageC;
import ss.serv.ServB;
import ss.skin.SkinB;
import ss.skin.SkinC;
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
		wr("objMap", objs());
		wr("servMap", servs());
		Map<String, PageB> pageMap = pages();
		wr("pageMap", pageMap);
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
		ObjB o = yhsb();
		m.put(o.name, o);
		return m;
	}

	/**
	 * Demo object 用户设备 over table RYSB (ss.db.impl.RysbPo); "yhsb" is the name UserServ.login looks
	 * it up by. A box object: its records stay in state 1 and are listed, edited and saved without
	 * the workflow.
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
		Stream.of(id, jlztm, ryid, mc, bs).forEach(f -> o.fieldMap.put(f.name, f));
		o.nameField = mc;
		o.keywordFieldList.add(mc);
		o.searchFieldList.add(mc);
		o.catFieldList.add(bs);
		o.orderList.add(new ObjFieldOrderB(id, 1, false));

		// SearchU appends the conditions to searchCobjSql, SearchServ the id to the other two
		o.searchCobjSql = "select * from rysb where ";
		o.searchPobjDbSql = "select * from rysb where rysbid=";
		o.searchCobjDraftSql = o.searchPobjDbSql;

		ObjFuncB add = func(ObjC.FUNC_addName, "yhsb_lr", "yhsb_inp", "新增");
		o.funcMap.put(add.name, add);
		o.funcMap.put(ObjC.FUNC_editName, func(ObjC.FUNC_editName, "yhsb_lr", "yhsb_inp", "编辑"));
		o.funcMap.put(ObjC.FUNC_saveBaseInfoName, func(ObjC.FUNC_saveBaseInfoName, "yhsb_save", "yhsb_inp", "保存"));
		o.rootFuncList.add(add);
		return o;
	}

	/**
	 * Public services (isPub), so no permission is needed; they get their object from parmMap.
	 */
	static Map<String, ServB> servs() {
		Map<String, ServB> m = new HashMap<>();
		Stream.of(
				serv("yhsb_cx", "ss.search.SearchServ", "searchObj", "yhsb", "查询设备"),
				serv("yhsb_lr", "ss.inp.InpServ", "initInp", "yhsb", "录入设备"),
				serv("yhsb_save", "ss.db.DbServ", "saveBaseInfo", "yhsb", "保存设备"))
			.forEach(s -> m.put(s.name, s));
		return m;
	}

	/**
	 * Page name = /page/&lt;name&gt;.jsp; a list page is named after its _cx service, an input page
	 * &lt;obj&gt;_inp (ObjU.rdObjPageName).
	 */
	static Map<String, PageB> pages() {
		Map<String, PageB> m = new LinkedHashMap<>();
		PageB inp = page("yhsb_inp", "yhsb", "设备录入", 600, 400);
		inp.isInp = true;
		Stream.of(page("yhsb_cx", "yhsb", "设备列表", 900, 600), inp).forEach(p -> m.put(p.name, p));
		return m;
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
