/*
 * JSP tag that parses its parm attribute as a JSON object and writes it back to the page, adding
 * CMS service URLs. When the options contain toolbars, it settles a record status code: the jlztm
 * option if given, else the value read from the table of the request's object, else 51. It then
 * builds play or edit URLs according to the mode option. Errors are logged, and the tag's return
 * value comes from TagSupport.
 */
package ss.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjU;
import ss.token.TokenU;

public class EditorTag extends TagSupport{

	private static final long serialVersionUID = 1L;
	private String name;
	private String parm;
	private static final Logger log4j = LogManager.getLogger(EditorTag.class);
	@Override
	public int doStartTag() throws JspException {
		try(Db gdba = Db.makeConn()){
			HttpServletRequest request = (HttpServletRequest)super.pageContext.getRequest();
			HttpSession session = request.getSession();
			// parm must be a JSON object. Otherwise parsing throws, the exception is logged, and
			// nothing is written.
			JsonObject options = JsonParser.parseString(parm).getAsJsonObject();
			// 	加载模板
			if ("template".equals(name)) {
				// Only the name template calls EditorU.loadTagParm, which receives both the parsed
				// options and the raw text.
				EditorU.loadTagParm(options, parm);
			}
			
			if (options.get("toolbars") != null) {
				ObjB obj = ObjU.rdObjByReq(request);
				if(obj == null){
					SsLog.print("没找到对象");
				}
				Integer jlztm = 51;
				if (options.get("jlztm") != null) {
					// jlztm must be a JSON number, because toString of a JSON string keeps its
					// quotes and Integer.valueOf then throws.
					jlztm = Integer.valueOf(options.get("jlztm").toString());
				} else if(obj != null){
					// The table and id column names come from ObjB, and the id value is bound from
					// the request parameter of the same name.
					String sql = "select JLZTM from "+obj.tabName+" where "+obj.idName+"=:"+obj.idName;
					SqlCmd sqlc = new SqlCmd(sql);
					sqlc.wrStrParm(obj.idName,request.getParameter(obj.idName));
					gdba.doSelByC(sqlc);
					if(gdba.rowNum >0) {
						// cms_jlztm is added only when the status is read from the table.
						for(int i=0;i<gdba.rowNum;i++) {
							jlztm = gdba.rdIntCol("jlztm");
							options.addProperty("cms_jlztm", jlztm);
						}
					}
				}
				//根据展示模式加服务地址参数
				String mode = "play";
				if(options.get("mode")!=null) {
					mode = options.get("mode").getAsString();
				}
				// Play, or a missing mode, adds the two play URLs. Edit or change adds cms_edit,
				// and any other mode adds no URL.
				if("play".equals(mode)) {
					options.addProperty("cms_play", 
							TokenU.makeServUrlByJlztm("regCms", null,  "cmsPlay", jlztm, request, session, super.pageContext));
					options.addProperty("cms_play_atom", 
							TokenU.makeServUrlByJlztm("regCms",null, "ccmsPlay", jlztm, request, session, super.pageContext));
				}else if ("edit".equals(mode)|| "change".equals(mode)) {
					options.addProperty("cms_edit", 
							TokenU.makeServUrlByJlztm("regCms",null, "cmsHome", jlztm, request, session, super.pageContext));
				}
				
			}
			super.pageContext.getOut().append(options.toString());
		}catch (Exception e) {
			log4j.error("EditorTag.doStartTag() 异常",e);
		}
		return super.doStartTag();
	}

	// ----------get/set----------------
	public void setName(String name) {
		this.name = name;
	}
	
	public void setParm(String parm) {
		this.parm = parm;
	}

}
