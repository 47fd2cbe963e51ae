/*
 * A JSP tag that reads the shid and encode_shid request parameters, loads the matching ShPo
 * records through a fresh Db connection, and publishes an "inputter" map with ynrid, encode_shid
 * and encode_ynrid. An absent or unloaded value is stored as the string "null", not as a Java
 * null.
 */
package ss.inp;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.db.impl.ShPo;

/**
 * 页面处理选择的输入人员
 */
public class InperTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger log4j = LogManager.getLogger(InperTag.class);

    @Override
    public int doStartTag() throws JspException {
        // try-with-resources closes the connection on every exit path, including exceptions.
        try (Db gdba = Db.makeConn()) {
            // 请求中提取
            ServletRequest request = pageContext.getRequest();
            // 人员id
            Long ynrid = null;
            String shidStr = request.getParameter("shid");
            if (StringUtils.isNotBlank(shidStr)) {
                ShPo sh = new ShPo();
                sh.setShid(Long.parseLong(shidStr));
                // Only the ynrid column is requested for this lookup.
                gdba.doSelPoByPo(sh, Collections.singleton("ynrid"));
                ynrid = sh.getYnrid();
            }

            // 转办，处理的人员
            ShPo encode_sh = null;
            String convShidStr = request.getParameter("encode_shid");
            if (StringUtils.isNotBlank(convShidStr)) {
                encode_sh = new ShPo();
                encode_sh.setShid(Long.parseLong(convShidStr));
                // This lookup requests shid as well as ynrid; encode_shid below is read back from
                // this bean.
                gdba.doSelPoByPo(encode_sh, Set.of("shid", "ynrid"));
            }
            Long encode_ynrid = encode_sh == null ? null : encode_sh.getYnrid();

            // 申请人(输入人员)
            Map<String, Object> data = new HashMap<>();
            data.put("ynrid", ynrid == null ? "null" : ynrid);
            // 转办的'委托编码'与'委托对象'
            data.put("encode_shid",
                    encode_sh == null ? "null" : String.valueOf(encode_sh.getShid()));
            data.put("encode_ynrid",
                    encode_ynrid == null ? "null" : encode_ynrid.toString());
            request.setAttribute("inputter", data);
        } catch (SQLException e) {
            log4j.error("InperTag.doStartTag() 异常", e);
        }

        // 返回 SKIP_BODY，不处理标签体
        return 0;
    }
}
