/*
 * Servlet handlers for the editor page and related CMS records. loadBody replies with a JSON
 * object holding a file path and HTML content. Display mode converts an existing file under the
 * editor base directory. Edit and change modes load editable content, fall back to a matching
 * template when it is blank, and pick a new file name when no file exists or the mode is change.
 * The other handlers create CMS records through CmsU, write the display view of one, and save
 * posted HTML as a record's data file after deleting other NR records of the same sh object.
 */
package ss.editor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cms.CmsRunB;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.Serv;
import ss.user.UserRunB;

// 编辑器界面Serv
public class EditorServ extends Serv {

	private static final Logger log4j = LogManager.getLogger(EditorServ.class);

	/**
	 *	初始化body
	 */
	public void loadBody() {

		HttpServletRequest request = req;
		HttpSession session = request.getSession();
		Writer writer = super.fetchWriter();

		try {
			String template = request.getParameter(EditorC.REQ_def); // 模板参数
			String edittemplate = request.getParameter(EditorC.REQ_editDef); // 模板参数
			// When both template parameters are present, the reply is just an empty object.
			if(StringUtils.isNotBlank(edittemplate) && StringUtils.isNotBlank(template)) {
				SsLog.print("编辑模板，通过获取模板的服务获取内容，这里跳过");
				writer.write("{}");
				return;
			}
			
			// 判断模式	
			String mode = request.getParameter(EditorC.REQ_mode);
			String path = request.getParameter(EditorC.REQ_dir);
			// Any mode other than change or edit, including a missing one, is display mode.
			boolean isChange = EditorC.MODE_chg.equalsIgnoreCase(mode);
			boolean isEdit = EditorC.MODE_edit.equalsIgnoreCase(mode);
			boolean isPlay = !isChange && !isEdit;

			JsonObject result = new JsonObject();
			String content = "";
			
			File file = null;
			if (StringUtils.isNotBlank(path)) {
				// The path is appended straight to the base directory and kept only if its
				// canonical form stays inside that directory. Otherwise file stays null.
				File candidate = new File(AppB.editorBaseDir + path);
				if (isInBaseDir(candidate)) {
					file = candidate;
				}
			}
			if (isPlay) { // 展示模式
				content = EditorContU.rdToPlay(file);
			} else {
				// 编辑模式
				// -------- 获取用户本人------------------------
				UserRunB yh = (UserRunB) session.getAttribute("ssOrigUser");
				// Without ssOrigUser in the session, the id is null and is passed as null to
				// cmptFileName.
				Long yhid = Optional.ofNullable(yh).map(b-> b.ryid).orElse(null);
				// --------生成新文件\获取旧内容--------------------
				if (!EditorU.chkFile(file)) {
					// When no existing file passes chkFile, a new name is computed and content
					// stays empty, so the template step below runs.
					path = EditorU.cmptFileName(yhid);
					SsLog.print("create new path: "+path);
				} else {
					content = EditorContU.rdToEdit(file, session);
					SsLog.print(String.format("-------- %s --------", "获取内容"));
				}
				// 若内容为空，去取模板文件
				if (EditorContU.isBlank(content)) {
					SsLog.print("空文本，尝试找模板");
					// The template parameter may be null, in which case rdDef returns empty text
					// and compToEdit returns that blank input unchanged.
					var templateContent = EditorDefU.rdDef(template,request);
					content = EditorContU.compToEdit(templateContent,session);
				}
				// 若用户变动，重新生成文件
				if (isChange) {
					SsLog.print(String.format("-------- %s --------", "变动 --> 创建"));
					// In change mode the loaded content is kept but paired with a new path.
					path = EditorU.cmptFileName(yhid);
				}
				
				// The path is used as the attribute name, and the constant is its value.
				session.setAttribute(path,EditorC.SESS_bodyFileName);
			}
			result.addProperty(EditorC.BODY_dir, path);
			result.addProperty(EditorC.BODY_cont, content);
			writer.write(result.toString());
		} catch (Exception e) {
			log4j.error("EditorServ.loadBody() 异常",e);
			try {
				// The error reply carries err_msg in place of the path and content members.
				writer.write("{err_msg:'" + e.getMessage() + "'}");
			} catch (IOException e1) {
				log4j.error("EditorServ.loadBody() 异常",e);
			}
		}

	}
	
	/** 文件是否位于编辑器根目录下 */
	public static boolean isInBaseDir(File file) throws IOException {
		// Both sides are canonicalized, so .. segments and symbolic links are resolved before the
		// prefix test. Path.startsWith compares whole name elements, so base /data/ed does not
		// contain /data/editor2.
		Path base = new File(String.valueOf(AppB.editorBaseDir)).getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(base);
	}

	/**
	 * 	存档，生成专属Cms
	 */
	public void makePsCms() throws Exception {
		
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		Long shid = null ;
		String shidStr = request.getParameter("shid");
		if(StringUtils.isNotBlank(shidStr)) {
			// A non-numeric shid raises NumberFormatException to the caller.
			shid = Long.valueOf(shidStr);
		}
		String filePath = request.getParameter("filePath");
		SsLog.print("********filePath:"+filePath); // 这里是编辑内容的filePath
		// filePath is only checked for existence; the file is not read here.
		if(filePath != null) {
			File htmlFile = new File(filePath);
			if (!htmlFile.exists()) {
				throw new FileNotFoundException("不存在这个文件:"+ filePath);
			} 
		}

		CmsRunB py = new CmsRunB();
		py.desc = "批示";
		py.userId = "T";
		py.type = 901020;
		py.ttype = 680;
		
		CmsU.doMakeCms(py, null,"sh", shid);
		
		int xgnrlbm = 11;
			
		Map<String,String> resultMap = new HashMap<>();
		// py.nrid is read only after doMakeCms has run on py, and it is combined with userId T to
		// form the id.
		resultMap.put("id", CmsU.cmptCmsId(py.nrid, py.userId));
		// The reply type is always 11.
		resultMap.put("type", "" + xgnrlbm);
		
		Gson gson = new Gson();
		Writer writer = super.fetchWriter();
		writer.write(gson.toJson(resultMap));
		writer.flush();
		writer.close();
	}

	/**
	 * 	展示Cms
	 */
	public void wrPsCmsPlayByA() throws Exception {
		
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		Writer writer = super.fetchWriter();

		String id = request.getParameter("id");

		JsonObject obj = CmsU.rdDgnFile(id);

		// obj must hold nrlbm and nrjslbm. If either member is missing, get returns null and the
		// call throws NullPointerException.
		int nrlbm = obj.get("nrlbm").getAsInt();
		int nrjslbm = obj.get("nrjslbm").getAsInt();
		
		int type;
		String t = request.getParameter("type");
		if(StringUtils.isBlank(t)) {
			// Without a type parameter, type 1 is used.
			type = 1;
		}else {
			type = Integer.parseInt(t);
		}
		
		String data = CmsU.rdCmsTool(type, nrjslbm, nrlbm,super.fetchDba());
		
		CmsU.doWrCmsPlayByA(obj, id, nrjslbm, data, writer);
		
		writer.close();
	}
	
	/**
	 * 	存档，生成专属html
	 */
	public void savePsContByA() throws SQLException, IOException {
		// The connection is closed when the block ends. Any exception is logged and rethrown.
		try (Db gdba = Db.makeConn();){
			HttpServletRequest request = req;
			String id = request.getParameter("id");
			String html = request.getParameter("html");
			if(html == null) {
				html = "";
			}
			long curNrid=CmsU.splitNridByCmsId(id);
			// shid is required: a missing or non-numeric value makes parseLong throw.
			long shid = Long.parseLong(request.getParameter("shid"));
			
			// 根据dxid 查询是否有其他NR数据，有就删除
			SqlCmd cmd = new SqlCmd("select NRID from NR where JLZTM=1 and DXM='sh' and DXID=:dxid and NRID !="+curNrid);
			cmd.wrLongParm("dxid",shid);
			List<Object> blankNridList = gdba.doSelListByC(cmd);
			// For each other NR row, its T-<nrid> folder under appRoot is deleted first; the rows
			// are then deleted and committed. A failed folder delete ends the loop with a
			// RuntimeException before any row is deleted.
			if(blankNridList!= null) {
				blankNridList.forEach(nridObj -> {
					long nrid = Long.parseLong(String.valueOf(nridObj));
					File nrFolder = new File(AppB.appRoot+ CmsU.cmptBaseDir("T-" + nrid));
					try {
						FileUtils.deleteDirectory(nrFolder);
					} catch (IOException e1) {
						throw new RuntimeException(e1);
					}
				});
				cmd = new SqlCmd("delete from NR where JLZTM=1 and DXM='sh' and DXID=:dxid and NRID !="+curNrid);
				cmd.wrLongParm("dxid",shid);
				gdba.doModByC(cmd);
				gdba.commit();
			}
			

			// 保存html
			String dataFolderPath = CmsU.cmptDir(id) +"data/";
			File dataFolderFile = new File(AppB.appRoot+dataFolderPath);
			if(!dataFolderFile.exists()){
				dataFolderFile.mkdirs();
			}
			File htmlFile = new File(AppB.appRoot+dataFolderPath+"html");
			if(!htmlFile.exists()){
				htmlFile.createNewFile();
			}
			// FileWriter replaces the file's contents using the platform default charset.
			FileWriter fw = new FileWriter(htmlFile);
			fw.write(html);
			fw.flush();
			fw.close();
			

		} catch (Exception e) {
			log4j.error("EditorServ.savePsContByA() 异常",e);
			throw e;
		}
	}
	
	/**
	 * 	生成附件Cms
	 */
	public String makeAttCms() throws Exception {
		
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		
		String nrDxm = request.getParameter("ssNrObjName");
		Long nrDxid = null ;
		String dxidStr = request.getParameter("ssNrObjId");
		if(StringUtils.isNotBlank(dxidStr)) {
			nrDxid = Long.valueOf(dxidStr);
		}

		CmsRunB fj = new CmsRunB();
		fj.desc = "附件";
		fj.userId = "T";
		fj.type = 901001;
		fj.ttype = 150;
		
		CmsU.doMakeCms(fj, null ,nrDxm, nrDxid);
		Writer writer = super.fetchWriter();
		// The reply body is only the new nrid as text, and the method itself returns null.
		writer.write(String.valueOf(fj.nrid));
		writer.close();
		return null;
	}
	
}
