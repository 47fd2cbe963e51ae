/*
 * Copies the request's result parameter, or a fixed fallback text when it is absent, into the msg
 * request attribute and returns the default_forward key.
 */
package ss.msg;

import jakarta.servlet.http.HttpServletRequest;

import ss.serv.Serv;

/**
 * 执行消息服务
 */

public class MsgServ extends Serv {
    public String playMsg() {
        HttpServletRequest req = this.req;
        String result = req.getParameter("result");
        if (result == null) result = "找不到提示信息";
        req.setAttribute("msg", result);
        return "default_forward";
    }
}
