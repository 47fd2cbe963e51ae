/*
 * Resolves the ssToken request parameter to a stored service tag and passes that tag's data down
 * the chain as extra request parameters. A tag bound to the logged-in session user is looked up
 * first, and that user's saved record values are loaded into request attributes. Failing that, a
 * tag bound to no user is accepted. The tag's servName, dest, JSON parmStr and demo flag become
 * ssServ, ssDest, the parsed keys and ssIsDemo in a map handed to SsReq. A request without a
 * usable token still passes on, wrapped with an empty map.
 */
package ss.token;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.log.SsLog;
import ss.obj.ObjU;
import ss.serv.ServTagB;
import ss.user.PvalAtrB;
import ss.user.PvalB;
import ss.user.PvalU;
import ss.user.UserRunB;
import ss.user.UserU;

//@formatter:off

/**
 * Description:随机校验码过滤器 ssToken 校验地址是否错误以及ssServ过渡
 */
@WebFilter(filterName = "TokenFilter")public class TokenFilter implements Filter{
    private static final Logger log4j = LogManager.getLogger(TokenFilter.class);

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // 有效性校验
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String token = null;//请求中的ssToken
        // A blank token stays null, so both lookups below return null.
        if (StringUtils.isNotBlank(request.getParameter("ssToken"))) {
            token = request.getParameter("ssToken");
        }

        // 当前登录用户
        UserRunB yh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
        Long ryid = null;
        if (yh != null) {
            ryid = yh.ryid;
        }

        //tag名称对照ServTagB.servName变量
        ServTagB url = null;
        final Map<String, String> otherParamMap = new HashMap<>();//存储跳转参数<地址名, 值>
        // A failure in the user-bound lookup is logged and leaves url null, so the anonymous
        // lookup below still runs.
        try {
            url = TokenU.rdServTag(token, ryid);
            queryWdRecord(ryid, url, request);//填值到页面&请求属性
        } catch (Exception e) {
            SsLog.print("获取token的ryid为null");
            log4j.error("TokenFilter.doFilter() 异常", e);
        }
        if (url == null) {//未取到当前用户的tag时，按token查找未绑定用户的tag
            ServTagB anonTag = TokenU.rdServTag(token);
            // Only tags with no user id are accepted here, so a tag bound to another user is never
            // used by this request.
            if (anonTag != null && anonTag.userId == null) {
                url = anonTag;
            }
        }
        if (url != null) {//服务地址
            if (StringUtils.isNotBlank(url.servName)) {//是否存在目标地址
                otherParamMap.put("ssServ", url.servName);//追加到参数集合中
                request.setAttribute("ssServ", url.servName);//服务地址，依据该地址显示目标地址页面
            }
            if (StringUtils.isNotBlank(url.dest)) {//目标address 追加到参数集合中
                otherParamMap.put("ssDest", url.dest);//目标地址名称
            }
            if (StringUtils.isNotBlank(url.parmStr)) {// 跳转参数
                // For Object values Gson maps JSON numbers to Double, so a value of 1 arrives as
                // "1.0".
                Map<String, Object> map = new Gson().fromJson(url.parmStr, new TypeToken<Map<String, Object>>() {}.getType());//其他参数解析
                // fromJson returns null for input such as the literal null.
                if (map == null) {
                    SsLog.log("tokenParam error:" + url.parmStr);
                } else {
                    // These entries are written after ssServ and ssDest, so a parmStr key of the
                    // same name replaces them.
                    map.forEach((k, v) -> otherParamMap.put(k, v.toString()));
                }
            }
            if (url.isDemo) {
                otherParamMap.put("ssIsDemo", "true");
            }
        }

        //包装HttpServletRequest，添加其他参数
        SsReq wdRequest = new SsReq(otherParamMap, request);
        filterChain.doFilter(wdRequest, response); // 带着新参数
    }

    /**
     * 查询孖记录
     *
     * @param ryid    人员id
     * @param wdServ
     * @param request
     */
    private void queryWdRecord(Long ryid, ServTagB wdServ, HttpServletRequest request) {
        // Every exception is logged here, so a failure while loading records never stops the
        // filter.
        try {
            // Runs only for a logged-in user whose tag names both a dest and a servName.
            if (ryid == null || wdServ == null || StringUtils.isBlank(wdServ.dest) || StringUtils.isBlank(wdServ.servName)) {
                return;
            }
            // 本次请求是否由展示孖记录数据的页面queryRecord.jsp发起，用来在某些场景下判断页面控件是否需要回显孖记录
            String wdComponentID = request.getParameter("wdComponentID");
            // True when the page sends the tag's own dest as wdComponentID. In that case only the
            // default values below are written and the latest record is not loaded.
            boolean isfromQueryService = wdServ.dest.equals(wdComponentID);

            // 按孖单、孖流程编号查询而刷新页面时，加载孖单/孖流程对象
            ObjU.rdObjByToken(wdServ);

            if (StringUtils.isNotBlank(wdComponentID)) {
                PvalB zhi = PvalU.rdPvalByKey(ryid, wdComponentID);
                PvalU.wrDefVal(zhi, request);
            }
            if (isfromQueryService) {
                return;
            }
            PvalB zhi = PvalU.rdPvalByKey(ryid, wdServ.dest);//取最新的孖记录实例
            // Reads that record's attributes for the value UserU.rdDevId returns. When nothing
            // comes back, wdRecordValue is left unset.
            Map<String, PvalAtrB> zhiItem = PvalU.rdPvalAtrByDev(zhi, UserU.rdDevId(request));//赋值
            if (zhiItem != null) {
                request.setAttribute("wdRecordValue", new Gson().toJson(PvalU.toMap(zhiItem)));
            }
        } catch (Exception e) {
            log4j.error("TokenFilter.queryWdRecord( 异常", e);
        }
    }
}
