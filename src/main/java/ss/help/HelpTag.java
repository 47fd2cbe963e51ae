/*
 * JSP tag that writes online help into the page. It reads the ssToken parameter, resolves it to a
 * service tag, and takes the page id from the token's destination, or from its includepage run
 * parameter when present. It then writes HelpFinder.findScript output. A missing token writes
 * nothing.
 */
package ss.help;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.obj.ObjB;
import ss.obj.ObjU;
import ss.serv.ServTagB;
import ss.token.TokenU;

/**
 * 帮助自定义标签
 * 在浏览界面添加在线帮助脚本
 */
public class HelpTag extends TagSupport{
	private static final long serialVersionUID = 1L;
	private static final Logger log4j = LogManager.getLogger(HelpTag.class);

	@Override
	public int doStartTag() throws JspException {
		try{
			HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
			String tokenstr=request.getParameter("ssToken");
			ServTagB token=tokenstr!=null?TokenU.rdServTag(tokenstr):null;
			if(token==null){
				return TagSupport.SKIP_BODY;
			}
			String bjid=token.dest;
			ObjB vo=ObjU.rdObjByReq(request);
			// includepage overrides the destination, so pages included into another page look up
			// their own help.
			if(token.runParmMap!=null && token.runParmMap.get("includepage")!=null){
				bjid=token.runParmMap.get("includepage");
			}
			HelpFinder hp=new HelpFinder(bjid,vo,request);
			pageContext.getOut().write(hp.findScript(pageContext));
		}catch(Exception e){
			// Exceptions are logged and swallowed, so a help failure never stops the page from
			// rendering.
			log4j.error("HelpTag.doStartTag() 异常",e);
		}
		// The tag has no body to evaluate, so it is always skipped.
		return TagSupport.SKIP_BODY;
		
	}

	
	
}
