/*
 * JSP body tag that includes or skips its body by checking either a field-level data permission or
 * a service permission. When field is set, the field's settings come from the view object named by
 * the page attribute wdViewObject, and the session map wd.datapermission decides visibility.
 * Otherwise serv is checked against an explicit user number or against the logged-in user,
 * together with a record status found by findJlztm. Any exception is logged and the body is
 * skipped.
 */
package ss.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.obj.ObjB;
import ss.user.UserU;

/**
 * JSP 权限标签：按服务权限或字段数据权限决定是否输出标签内容.
 *<br/><strong>用法如下：</strong>
 *<br/>&lt;w:auth serv="服务名称" user="工号">内容&lt;/w:auth>
 *<br/>&lt;w:auth serv="服务名称">内容&lt;/w:auth>
 *<br/>&lt;w:auth serv="服务名称" user="工号">替换内容&lt;/w:auth> &lt;w:orauth>内容&lt;/w:orauth>
 *<br/>&lt;w:auth serv="服务名称">替换内容&lt;/w:auth> &lt;w:orauth>内容&lt;/w:orauth>
 */
public class AuthTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	/**  功能名(业务服务名称)(唯一键)   
	 */
	private String serv;
	/**  工号    
	 */
	private String user;
	/**  属性名  
	 */
	private String field;
	
	private static final Logger log4j=LogManager.getLogger(AuthTag.class);
	
	/**
	 * Returns EVAL_BODY_INCLUDE to show the body and SKIP_BODY to hide it. A non-blank field takes
	 * priority, so serv and user are ignored in that case.
	 */
	public int doStartTag() throws JspException {
		try {
			if(StringUtils.isNotBlank(field)){
				ObjB vo=null;
				Object v=super.pageContext.getAttribute("wdViewObject");
				if(v!=null) vo=AppB.objMap.get (v.toString());
				
				if(vo!=null && vo.fieldMap.containsKey(field)) {
					// A non-authable field is always shown. An authable one is shown only when the
					// session maps this object's name to a set containing the field; otherwise ***
					// is written in place of the body.
					if(vo.fieldMap.get(field).authable) {
						Map<String,Set<String>> datapermission=(Map<String,Set<String>>)super.pageContext.getSession().getAttribute("wd.datapermission");
						if(datapermission!=null && datapermission.get(vo.name)!=null && datapermission.get(vo.name).contains(field)) {
							return EVAL_BODY_INCLUDE;
						}else {
							pageContext.getOut().print("***");
							return SKIP_BODY;
						}						
					}else {
						return EVAL_BODY_INCLUDE;
					}
				}else {
					// No view object in the page, or the object has no such field: nothing is
					// written.
					return SKIP_BODY;
				}
			}else{
				// Without field or serv there is nothing to check, so the body is hidden.
				if(!StringUtils.isNotBlank(serv)) return SKIP_BODY;
				if(StringUtils.isNotBlank(user)){
					// A connection is opened only for this check and is closed by
					// try-with-resources before the result is returned.
					try(Db gdba=Db.makeConn()){
						if(UserU.chkSauthByWbid(user,serv, gdba)){
							return EVAL_BODY_INCLUDE;
						}else{
							return SKIP_BODY;
						}
					}
				}else{
					// The login check receives the current record's jlztm, which may be null when
					// no record is found.
					if(!UserU.chkSauthByLogin(serv, null,findJlztm(),(HttpServletRequest)pageContext.getRequest())){
						return SKIP_BODY;
					}else{
						return EVAL_BODY_INCLUDE;
					}
				}
			}	
		} catch (Exception e) {
			log4j.error ("AuthTag.doStartTag() 异常",e);
		}
		return SKIP_BODY;
	}

	/**
	 * Finds the status jlztm of the current record. The attribute itemKey names the attribute that
	 * holds the record, and request scope overrides page scope for both lookups. A Map record
	 * gives its jlztm entry, and any other object gives the result of its getJlztm() method. Any
	 * failure, including no object under the key, yields null.
	 */
	private Integer findJlztm(){
		Integer jlztm=null;
		try {
			Object k=pageContext.getAttribute("itemKey");
			if(pageContext.getRequest().getAttribute("itemKey")!=null){
				k=pageContext.getRequest().getAttribute("itemKey");
			}
			if(k!=null){
				Object o=pageContext.getAttribute(k.toString());
				if(pageContext.getRequest().getAttribute(k.toString())!=null){
					o=pageContext.getRequest().getAttribute(k.toString());
				}
				if(o instanceof java.util.Map){
					jlztm=(Integer)((java.util.Map<?, ?>)o).get("jlztm");
				}else{
					Class<?> c=o.getClass();	            	
					Method m=c.getMethod("getJlztm");
					jlztm=(Integer)m.invoke(o);
				}
			}
		} catch (Exception e) {			
		}
		return jlztm;
	}
	
	/**功能名(业务服务名称)(唯一键) */
	public void setServ(String name) {this.serv = name;	}
	/**工号  */
	public void setUser(String name) {this.user = name;	}
	/**属性  */
	public void setField(String name) { this.field = name; }
}
