/*
 * Servlet handler whose loadCfg reads the page name from the bjid request parameter. The request
 * and response come from the req and resp fields inherited from Serv, and getSession creates a
 * session if none exists. When a non-blank tokenstring is sent, the token's dest replaces bjid and
 * the linked object is loaded through ObjU.
 */
package ss.page;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ss.obj.ObjB;
import ss.obj.ObjU;
import ss.serv.Serv;
import ss.serv.ServTagB;
import ss.token.TokenU;

/**
 *<p> Title: 主页面</p >
 */
public class TabPageServ extends Serv {
	
    public void loadCfg() throws IOException {

        HttpServletRequest request = req;
        HttpServletResponse response = resp;
        
        HttpSession session = request.getSession();
        Map<String, String> bjInfoMap = new HashMap<>();
        String bjid = request.getParameter("bjid");
        String tokenString=request.getParameter("tokenstring");
        ObjB vo = null;

            if(StringUtils.isNotBlank(tokenString)){
                ServTagB token=TokenU.rdServTag(tokenString);
                // The token's dest takes precedence over any bjid sent in the request.
                bjid = token.dest;
                vo = ObjU.rdObjByToken(token);
            }

        		
    }
}
