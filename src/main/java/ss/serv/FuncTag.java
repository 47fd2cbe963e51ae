/*
 * JSP tag that writes a service URL for a named function of the current request's object. It finds
 * the ObjB for the request and looks up the function given by the name attribute. It then splits
 * the JSON parm attribute into values sealed in a token and dynamic values appended to the URL,
 * and adds the parent view object name. Next it makes a token from the original user, service
 * name, parameters and destination, stores the token on the page and writes /service?ssToken=....
 * Errors are logged, not thrown. The tag always returns the superclass's doStartTag result.
 */
package ss.serv;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.obj.ObjB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.token.TokenU;
import ss.user.UserRunB;

public class FuncTag extends TagSupport {

  private static final long serialVersionUID = 1L;
  
  private String name;
  private String parm; //Json格式
  
  private static final Logger log4j= LogManager.getLogger(FuncTag.class);
  
  @Override
  public int doStartTag() throws JspException {
    
    try {
      HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
            
      HashMap<String,String> params= new HashMap<String,String>();
      
      ObjB obj= ObjU.rdObjByReq(request);
      if (obj == null) {
        throw new RuntimeException("ss:func 没找到对象");
      }
      
      // A missing object or function throws here, but the outer catch only logs it, so the page
      // gets no URL.
      ObjFuncB fn= obj.funcMap.get(name);
      if (fn == null) {
        throw  new Exception("function不存在："+ obj.name +"."+name);
      }

      StringBuilder paramSb= new StringBuilder();
      
      if (parm != null) {
        // parm must be a JSON object. An array or a primitive makes getAsJsonObject throw, and the
        // outer catch logs it.
        JsonObject jsonObj= JsonParser.parseString(parm).getAsJsonObject();
        if (jsonObj != null) {
          for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) { 
            if (entry.getValue().isJsonNull()) {
              continue;
            }
            try {
            String key= entry.getKey();
            // getAsString throws on a nested object or array. The inner catch logs that entry and
            // the loop goes on with the rest.
            String val= entry.getValue().getAsString(); //比较直观的是转换成String类型的，不建议使用toString
            // Values accepted by chkDynamicParm are appended after the token as &key=val. All
            // others go into the JSON bound to the token. For example, {"a":"1"} with a
            // non-dynamic value gives params {a=1}.
            if (TokenU.chkDynamicParm(val)) {
              paramSb.append('&').append(key);
              paramSb.append('=').append(val);
            } else {
              params.put(key, val);
            }
            } catch(Exception e) {
                log4j.error("FuncTag.doStartTag() 异常", e);
            }
          }          
        }
      }
      
      //如果是子对象page传过来的，追加其父对象ID参数
      String parentName= request.getParameter("requestParentViewObject");
      // A request attribute overrides the request parameter of the same name. An explicit
      // requestParentViewObject in parm still wins over both, because of the containsKey check.
      if (request.getAttribute("requestParentViewObject") != null) {
        parentName= request.getAttribute("requestParentViewObject").toString();
      }
      if (StringUtils.isNotBlank(parentName)) {
        if (!params.containsKey("requestParentViewObject")) {
          params.put("requestParentViewObject", parentName);
        }
      }
      
      String paramsStr= new Gson().toJson(params).trim();
      
      UserRunB wdYh=(UserRunB)pageContext.getSession().getAttribute("ssOrigUser");
      // Without ssOrigUser in the session, the token is made with a null user id.
      Long yhid= (wdYh == null ? null : Long.valueOf(wdYh.ryid));
      String token= TokenU.makeToken(yhid, fn.servName, paramsStr, fn.dest, false);
      TokenU.wrPageToken( token, pageContext );
      
      StringBuilder sb= new StringBuilder();
      sb.append(ServC.SPATH_root).append("?");
      sb.append(ServC.URL_ssToken).append("=").append(token).append(paramSb);
      // In debug mode a readable P_A value is appended: the service name, dest (empty if null),
      // and parm with every non-alphanumeric character removed. For example, parm {"id":"5"}
      // becomes id5.
      if (AppB.inDebug) {
        sb.append("&P_A=");
        sb.append(fn.servName).append("_");
        sb.append(fn.dest==null ? "" : fn.dest).append("_");
        if (parm != null && !parm.isEmpty()) {
          sb.append(parm.replaceAll("[^a-zA-Z0-9]", ""));
        }
      }
      
      try {
        pageContext.getOut().write(sb.toString());        
        pageContext.getOut().flush();
      } catch (IOException e) {
				log4j.error("FuncTag.doStartTag() 异常", e);
      }
    }
    catch(Exception e) {
				log4j.error("FuncTag.doStartTag() 异常", e);
    }
    return super.doStartTag();
  }
  
  public void setName(String name) {
    this.name=name;
  }
  
  public void setParm(String value) {
    this.parm=value;
  }

}
