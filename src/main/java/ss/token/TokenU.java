/*
 * Issues and resolves the one-time tokens behind service links. makeServUrl stores a ServTagB
 * holding the service, a revised JSON parameter string and the dest in AppB.servTagMap under a
 * fresh UUID, records the token on the page and returns a /service?ssToken= URL; TokenFilter later
 * turns that token back into request parameters. Values in ssVal{...} form are kept out of the
 * stored JSON and appended to the URL, while EL-style values are resolved from request attributes
 * when the link is built. Tokens are removed singly, per page or per user, and a separate set
 * keeps one AolTokenB per user.
 */
package ss.token;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.lambda.LambdaFunction;
import ss.cmn.str.StrU;
import ss.cmn.str.StrUuid;
import ss.log.SsLog;
import ss.obj.ObjU;
import ss.serv.ServTagB;
import ss.user.UserU;

/**
 * Description:token 相关
 */
public class TokenU {

    private static final Logger	log4j = LogManager.getLogger(TokenU.class);

    /** 制作service路径字符串，带入触发的jlztm */
    public static String makeServUrlByJlztm(String service, String param, String dest, Integer jlztm, HttpServletRequest request, HttpSession session, PageContext pageContext) {

        // Delegates to makeServUrl with test false. A non-null jlztm is appended, so 3 gives
        // "&jlztm=3", and any failure is rethrown as an unchecked exception.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(makeServUrl(service, param, dest, false, request, session, pageContext));
            if(jlztm != null) {
                sb.append("&jlztm=").append(jlztm);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("token标签出现错误",e);
        }
    }

    /**
     * 制作service路径字符串
     * param 通过传递参数值来实现动态地址 格式为{key1:value1,key2:value2}
     */
    public static String makeServUrl(String service, String param, String dest, boolean test, HttpServletRequest request, HttpSession session, PageContext pageContext) {
        //参数数值 WDEL%{ff}WDEL%
        //账号切换确认码处理
        if (request != null) {//是否需要验证码验证
            Object captchaRequest = request.getAttribute("wdConfirmationCaptcha");
            // The captcha step runs only with a service, a dest and a numeric
            // wdConfirmationCaptcha request attribute.
            if (StringUtils.isNotBlank(service) && StringUtils.isNotBlank(dest) && captchaRequest != null && StringUtils.isNumeric(captchaRequest.toString())) {
                boolean sessionCaptcha = true;
                if (StringUtils.isBlank(param)) {
                    // For example, captcha 1234 on a blank param gives
                    // {wdConfirmationCaptchaService:"1234"}, in the lenient JSON form Gson
                    // accepts.
                    param = "{wdConfirmationCaptchaService:\"" + captchaRequest + "\"}";//自动拼接验证码
                } else if (param.contains("wdConfirmationCaptchaService")) {
                    // A param that already carries the captcha key is left alone, and the session
                    // flag is not reset.
                    sessionCaptcha = false;
                    SsLog.print("no captcha:" + service);//重复验证
                } else {
                    // Inserts before the last closing brace, so {a:1} with 42 becomes
                    // {a:1,wdConfirmationCaptchaService:"42"}; the param must contain a '}'.
                    param = param.substring(0, param.lastIndexOf('}')) + ",wdConfirmationCaptchaService:\"" + captchaRequest + "\"}";//追加验证码
                }
                if (sessionCaptcha) {
                    // Marks the session captcha state as "0" each time a link carrying a new
                    // captcha is built.
                    session.setAttribute("wdConfirmationCaptchaSuccess", "0");//设置验证码校验状态   默认为fail
                }
            }
        }

        String paramV = param;
        if (request != null) {//处理参数中senssion变量问题
            paramV = reviseParm(param, request);//prarm中EL表达式处理，其中key不改变，只对value做el处理
        }
        // tag处理
        Long ryid = null;
        if (request != null) {
            // The tag is bound to the session's original user. Without a request it stays unbound,
            // so TokenFilter can find it only through the anonymous lookup.
            ryid = UserU.rdOrigUserIdBySess(session);
        }
        String token = makeToken(ryid, service, paramV, dest, test);
        if (pageContext != null) {
            // Only calls with a page context register the token in the page's list for cleanup on
            // unload.
            wrPageToken(token, pageContext);//页面token记录，页面卸载调用删除页面token
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/service").append("?");
        sb.append("ssToken").append("=");
        sb.append(token);

        // Reads the original param, not paramV, because reviseParm drops ssVal{...} values. Those
        // values travel on the URL instead, so {id:"ssVal{id}"} adds "&id=ssVal{id}".
        Map<String, String> dynamicParam = rdDynamicParm(param);//构造
        for (Map.Entry<String, String> item : dynamicParam.entrySet()) {
            sb.append("&").append(item.getKey()).append("=").append(item.getValue());
        }
        // In debug mode P_A joins the service, the dest and the param's letters and digits with
        // underscores. For example, service a.b, dest null and param {x:1} give "&P_A=a.b__x1".
        if (AppB.inDebug){//调试模式下附加服务信息
            sb.append("&P_A=");
            sb.append(service).append("_");
            sb.append(null == dest ? "" : dest).append("_");
            if(param != null && !param.isEmpty()) {
                sb.append(param.replaceAll("[^a-zA-Z0-9]", ""));
            }
        }
        return sb.toString();
    }

    /**
     * 制作tag保存在内存AppB.servTagMap，并返回token
     */
    public static String makeToken(Long ryid, String service, String param, String dest, boolean test) {
        ServTagB url = new ServTagB(service, param, dest == null ? "" : dest, test);

        String token = StrUuid.makeUuid();
        // Optional.of throws if makeUuid returns null. Otherwise the user id is set before the tag
        // is published in the shared map.
        Optional.of(token).ifPresent(t -> {
            url.userId = ryid;
            AppB.servTagMap.put(t, url);
        });
        return token;
    }

    /**
     * 记录当前页面生成的token
     * @param token
     * @param pageContext
     */
    public static void wrPageToken(String token, PageContext pageContext) {
        // The list is a comma-separated StringBuilder in page scope; tokens t1 then t2 give
        // "t1,t2", the form clearPageToken splits.
        StringBuilder _tokenList = (StringBuilder) pageContext.getAttribute("wdPageTokenList");
        if (_tokenList == null) {
            _tokenList = new StringBuilder();
            pageContext.setAttribute("wdPageTokenList", _tokenList);
            _tokenList.append(token);
        } else {
            _tokenList.append(",").append(token);
        }
    }

    /**
     * 在内存AppB.servTagMap里搜取token对应的服务配置
     * @param token
     * @return null表示无此服务配置
     */
    public static ServTagB rdServTag(String token) {
        return Optional.ofNullable(token).map(AppB.servTagMap::get).orElse(null);
    }

    public static ServTagB rdServTag(String token, Long ryid) {
        // Narrows the stored tag with LambdaFunction.notNull and LambdaFunction.equals applied to
        // its userId and ryid; unbound tags are looked up with the one-argument overload.
        return Optional.ofNullable(token)//
                .map(AppB.servTagMap::get)//
                .filter(LambdaFunction.notNull(e -> e.userId))//
                .filter(LambdaFunction.equals(ryid, e -> e.userId))//
                .orElse(null);
    }

    /**
     * 清除指定token
     */
    public static void clearToken(String token){
        Optional.ofNullable(token)
                .ifPresent(AppB.servTagMap::remove);
    }

    private static Map<String, String> rdDynamicParm(String param){
        Map<String, String> dynamicParams = new HashMap<>();
        if(StringUtils.isNotBlank(param)) {
            // JsonParser is lenient, so unquoted keys such as {id:"x"} parse. The text must still
            // be a JSON object, or getAsJsonObject throws.
            JsonObject obj = JsonParser.parseString(param).getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
                if(en.getValue().isJsonNull()) {
                    continue;
                }
                String key = en.getKey();
                String val = en.getValue().getAsString();
                // Keeps only ssVal entries, so {a:"ssVal{id}",b:"x"} gives {a=ssVal{id}}.
                if (TokenU.isDynamicParm(val)) {
                    dynamicParams.put(key, val);
                }
            }
        }
        return dynamicParams;
    }

    /**
     * 检测是否传递参数，ssVal{fdfd----}
     *
     * @param keyValue
     * @return
     */
    public static boolean chkDynamicParm(String keyValue) {
        JsonObject jsonObj ;
        try {
            jsonObj = JsonParser.parseString(keyValue).getAsJsonObject();
        }catch (RuntimeException e1){
            return false;
        }
        // The loop returns on the first key, so only that key decides. A later key is reached only
        // when reading an earlier value throws, and an empty object gives false.
        for (Iterator<String> keys = jsonObj.keySet().iterator(); keys.hasNext();) {
            try {
                String key = keys.next();
                String value = jsonObj.get(key).getAsString();
                return TokenU.isDynamicParm(value);
            } catch (Exception e) {
                log4j.error("TokenU.chkDynamicParm() 异常", e);
            }
        }
        return false;
    }

    /**
     * 重新设置参数值，兼容EL中使用ES变量
     * 并且将其中null值的KEY删掉
     * @param param
     * @param request
     * @return param为空时返回null
     */
    private static String reviseParm(String param, HttpServletRequest request) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        // 处理wdEsParam@{ }@包裹的参数，去掉外层标记
        String newParm = param.replaceAll("(\"|')?\\s*wdEsParam@\\{(.*?)\\}@\\s*(\\1)", "$1$2$1");
        newParm = StringEscapeUtils.unescapeXml(newParm);

        JsonObject json=JsonParser.parseString(newParm).getAsJsonObject();
        JsonObject newjson=new JsonObject();
        for (Map.Entry<String, JsonElement> en : json.entrySet()) {
            String key = en.getKey();
            if(en.getValue().isJsonNull()) {
                continue;
            }
            String val = en.getValue().getAsString();
            if (val == null) {
                continue;
            }
            // ssVal values are left out of the stored JSON because makeServUrl puts them on the
            // URL.
            if (isDynamicParm(val)) {//动态参数跳过处理
                continue;
            }
            if (StrU.isSsEl(val)) {
                newjson.addProperty(key, reviseVal(val, request));
            }else {
                newjson.addProperty(key, val);
            }
        }
        // The output is strict JSON with quoted keys even for lenient input, so {a:1} becomes
        // {"a":"1"}.
        newParm = newjson.toString();
        return newParm;
    }

    /**
     * 从el表达式中获取真实值
     * @param name el表达式 类似${user.name}
     */
    private static String reviseVal(String name, HttpServletRequest request) {
        Object o = null;
        // Strips the WDEL%{...}% wrapper and any surrounding quotes, so WDEL%{order.name}% gives
        // order.name.
        String content = name.replaceAll("(\"|')?\\s*WDEL%\\{([^\\{\\}]*)\\}%\\s*(\\1)?", "$2").trim();// WDEL%{ }% => 内容

        // 用户参数
        if (content.matches(".*sessionScope\\s*\\[(['\"])wd\\.yh(\\1)].*")) {
            HttpSession ss = request.getSession();
            ss.getAttribute("");
        } else if (content.matches("(\\w+\\.?)+")) {//WDEL%{response}WDEL%
            // 类型为对象结构 依次取出每级属性
            String[] datas = content.split("\\.");//按.拆分属性路径
            if (datas.length > 0) {
                // The first segment names a request attribute, and each later segment names a
                // property read by ObjU.rdClazzAtr. For example, order.customer.name reads
                // attribute order, then customer, then name; a null stops the walk.
                o = request.getAttribute(datas[0]);
                for (int i = 1; i < datas.length; i++) {
                    if (o == null) {
                        break;
                    }
                    try {
                        o = ObjU.rdClazzAtr(datas[i], o);
                        if (o == null) {
                            break;
                        }
                    } catch (RuntimeException e) {
                        log4j.error("TokenU.reviseVal() 异常", e);
                    }
                }
            }
        }
        SsLog.print("=-=-=-=-=${" + content + "}:->" + o);
        // An unresolved path yields an empty string, not null.
        return o == null ? "" : o.toString();
    }

    /**
     * 运行时传递参数，形如ssVal{fdfd}以与静态的参数区分
     *
     * @param value
     * @return
     */
    private static boolean isDynamicParm(String value) {
        // The whole value must be ssVal{...} holding only letters, digits or underscores, with
        // optional spaces. "ssVal{ id }" matches, but "ssVal{a-b}" and "x ssVal{a}" do not.
        Pattern p = Pattern.compile("ssVal\\{\\s*[A-Za-z0-9_]*\\s*\\}");
        Matcher	m = p.matcher(value);
        return m.matches();
    }

    /**
     * AOL token.
     */
    public static AolTokenB makeAolToken(Long yhid) {
        AolTokenB t = null;
        try {
            // A new token is built on every call. It is stored only when the user has none yet, or
            // when debug mode has removed the old one.
            t = new AolTokenB(yhid);
            for (AolTokenB token : AppB.aolTokenSet) {
                if (token.userId.equals(yhid)) {
                    if (!AppB.inDebug) { //在调试模式下，每次登陆都生成新的token
                        return token;
                    } else {
                        AppB.aolTokenSet.remove(token);
                    }
                }
            }
            AppB.aolTokenSet.add(t);
            return t;
        } catch (Exception e) {
            // On failure the new token is still returned, even if it was never added to the set.
            log4j.error("TokenU.makeAolToken( 异常", e);
        }
        return t;
    }

    /**
     * 生成清除页面token的服务地址
     * @param ryid 人员id
     */
    public static String makeClearTokenUrl(Long ryid) {
        // Binds a tag for service ss.clearPageToken to ryid with an empty param and dest, so the
        // URL carries only the token.
        String token = makeToken(ryid, "ss.clearPageToken","","",false);
        return "/service?ssToken="+token;
    }
    /**
     * 清除当前用户所有的token
     * @param ryid
     */
    public static void clearUserToken(Long ryid){
        // Keys are collected first and removed afterwards, so the map is not changed while it is
        // being streamed.
        Set<String> tokens = AppB.servTagMap.entrySet().parallelStream()
                .filter(LambdaFunction.notNull(e->e.getValue().userId))
                .filter(LambdaFunction.equals(ryid,e->e.getValue().userId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());//removeIf实际为迭代形式删除，在parallelStream中可能导致线程安全问题
        tokens.forEach(t->{
            try {
                clearToken(t);
            }catch (Exception e){
                log4j.error("TokenU.clearUserToken() 异常", e);
            }
        });
        long count = tokens.size();
        SsLog.print("清除了 " + count + " 个token");

    }
}
