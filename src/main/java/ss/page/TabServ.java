/*
 * Request handler that reports, for each token in a JSON-array request parameter, whether its list
 * tab has something to show. Only tokens whose service name ends in "_cx" are checked. Unless
 * dataType is "play", it first counts approval rows in SQ for the parent object and reports
 * {"cgxList":true} when any exist. Otherwise it counts child-table rows linked to the parent id
 * with JLZTM in 51, 22 or 25 and reports {"objectList":true|false}. Other tokens and failures give
 * null, so the JSON array written to the response lines up by position with the input tokens.
 */
package ss.page;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.log.SsLog;
import ss.serv.Serv;
import ss.serv.ServTagB;
import ss.token.TokenU;

public class TabServ extends Serv{
    private static final Logger log4j = LogManager.getLogger(TabServ.class);
    public String wrTabStateByA() throws Exception {
        List<Map<String, Boolean>> result = new LinkedList<>();
        HttpServletRequest request = req;
        HttpServletResponse response = resp;

        Db gdba = super.fetchDba();
        Gson gson = new Gson();
        String dataType = request.getParameter("dataType");
        String tokenList = request.getParameter("tokenList");
        // A missing tokenList parameter makes tokens null, and the print below then throws out of
        // the method before anything is written.
        List<String> tokens = gson.fromJson(tokenList, new TypeToken<List<String>>(){}.getType());
        SsLog.print("tokenList:"+tokens.toString());
        for(String tokenStr :tokens){
            try{
                ServTagB tokenEntry = TokenU.rdServTag(tokenStr);
                // Every path through this loop body adds exactly one element, which is what keeps
                // the output aligned with the input.
                if(tokenEntry != null && tokenEntry.servName.endsWith("_cx")){
                    String pobjIdVal = request.getParameter("ssObjId");
                    // 对象ID只允许数字，防止拼入SQL
                    if(pobjIdVal == null || !pobjIdVal.matches("-?[0-9]+")){
                        pobjIdVal = "null";
                    }
                    if(!"play".equals(dataType)){
	                    //1 判断有不有审批中的
	                    String dxm = tokenEntry.servName.split("_")[0];
	                    String sql = "select count(*) rowcnt from SQ where LCZTM=1 and DXM='"+dxm.replace("'", "''")+"' and SJDXID="+pobjIdVal;
	                    gdba.doSel(sql);
	                    if(gdba.rowNum > 0 && gdba.rdIntCol("rowcnt") > 0){
	                    	Map<String, Boolean> temp = new HashMap<>();
	                    	temp.put("cgxList",true);
	                    	result.add(temp);
	                        continue;
	                    }
                    }
                    //2 是否有可查询的记录
                    String pobjName = request.getParameter("ssObjName");
                    // Parent and child table and column names come from AppB.objMap; an unknown
                    // name throws, which the catch turns into a null entry.
                    String pobjIdName = AppB.objMap.get(pobjName).idName;
                    // The child object name is the service name without its trailing "_cx", mapped
                    // to its table name.
                    String cobjName = StringUtils.substringBeforeLast(tokenEntry.servName,"_cx");
                    cobjName = AppB.objMap.get(cobjName).tabName;
                    String sql = "select count(*) rowcnt from "+cobjName+" where "+pobjIdName+"="+pobjIdVal+" and JLZTM in(51,22,25)";
                    gdba.doSel(sql);
                    Map<String, Boolean> temp = new HashMap<>();
                    temp.put("objectList",gdba.rowNum > 0 && gdba.rdIntCol("rowcnt") > 0);
                	result.add(temp);
                    continue;
                }
                result.add(null);
            }catch(Exception e){
                result.add(null);
               log4j.error("TagServ.wrTabStateByA() 异常", e);
            }
        }
        // The list is written as a JSON array to the response writer, and null is returned.
        super.fetchWriter().write(new Gson().toJson(result));
        return null;
    }
}
