/*
 * Static helpers that run a named service on a fresh Serv instance and write replies. rdServB
 * looks the name up in a service map. runServByParmByC then creates the class reflectively and
 * fills its declared fields through wrMethodParm: first from servlet parameters, then from
 * configured parmMap values, so configured values win on shared names. It also attaches request,
 * response and db, and calls the method through runMethod. The remaining methods flatten request
 * parameters, turn a /service URL into a JSON-like string, and write msg/ssCode JSON replies or
 * forward to a page.
 */
package ss.serv;

import org.apache.commons.lang3.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.log.SsLog;
import ss.md.MdU;
import ss.page.PageB;

public class ServU {
    private final static Logger log4j = org.apache.logging.log4j.LogManager.getLogger(ServU.class);


    /**
     * 用令牌读取用户id
     *
     * @param token 令牌
     * @return 用户id
     */
    static public Long readUserIdByToken(String token) {
        // The result is null when the token is null, has no entry in AppB.servTagMap, or that
        // entry's userId is null.
        return Optional.ofNullable(token)
                .map(AppB.servTagMap::get)
                .map(s -> s.userId)
                .orElse(null);
    }
    /**
     * 请求转服务参数
     */
    static public Map<String, String> rdParmMapByReq(HttpServletRequest request) {
        // Each value is a String[]. Only its first non-null element is kept, so a=1&a=2 yields
        // "1".
        Map<String, ?> requestMap = request.getParameterMap();
        Map<String, String> paramMap = new HashMap<>();
        requestMap.forEach((name, value) -> {
            try {
                String v = null;
                if (value instanceof String[]) {
                    v = Stream.of((String[]) value)
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null);
                } else if (value != null) {
                    v = value.toString();
                }
                // A null value is stored when the array is empty or all its elements are null, so
                // the key is still present.
                paramMap.put(name, v);
            } catch (Exception e) {
                log4j.error("ServS.readParmMapByReq() 异常", e);
            }

        });
        return paramMap;
    }

    /**
     * 写入成员变量的值
     * 为了省去用set方法设置值里比较麻烦的类型转换
     */
    public static boolean wrMethodParm(Class<? extends Serv> c, Object o, String name, Object value) {
        try {
            // A null value counts as success and leaves the field's current value untouched.
            if (value == null) return true;
            //属性设置前，把属性的访问权放开，设完值后，再恢复应有值
            try {
                // getDeclaredField sees only fields declared on c itself, so an inherited field
                // name takes the NoSuchFieldException path and returns false.
                Field field = c.getDeclaredField(name);
                // The prior access state is saved so it can be restored once the value is written.
                boolean isAccessible = field.canAccess(o);
                field.setAccessible(true);
                // The value is assigned as is, with no conversion: its runtime type must fit the
                // field's type, or set throws and the outer catch returns false.
                field.set(o, value); // 第一个参数是对象,第二个参数是值
                field.setAccessible(isAccessible);
                return true;
            } catch (NoSuchFieldException e) {
                SsLog.log("？？？没找到成员变量：" + name + "。（混杂了 objp 参数 input、visible、name、invisible、codebook");
            }
        } catch (Exception e) {
            log4j.error("ServU.wrFuncParm() 异常", e);
        }
        return false;
    }

    /**
     * 按服务名执行服务，实际执行交给 runServByParmByC 方法
     *
     * @param serviceString 服务名 serv2.intruderNotify
     * @param methodParams  服务方法参数
     * @return 服务返回值
     */
    public static Object runServByParm(String serviceString, Object[] methodParams, Map<String, Object> serviceParams, Db dbaMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A dotted name such as serv2.intruderNotify is resolved against AppB.servSsMap, not
        // AppB.servMap; see rdServB.
        ServB service = rdServB(serviceString, AppB.servMap);
        if (service == null) SsLog.print("!!!!!" + serviceString + "服务不存在！！！");
        return runServByParmByC(service, methodParams, serviceParams, dbaMap, request, response);
    }

    /**
     * 执行服务
     *
     * @param service       servB
     * @param methodParams  方法传入参数
     * @param serviceParams servlet 传入参数
     * @param dbaMap        数据库，连着事务
     * @param request       请求
     * @param response      响应
     * @return 返回值
     * @throws Exception 异常
     */
    public static Object runServByParmByC(ServB service, Object[] methodParams, Map<String, Object> serviceParams, Db dbaMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String className = service.clazzName;
        String funcName = service.methodName;

        // A blank class or method name returns null before anything is instantiated.
        if (StringUtils.isBlank(className) || StringUtils.isBlank(funcName)) return null;
        Class<? extends Serv> clazz = (Class<? extends Serv>) Class.forName(className);

        // The class needs a no-arg constructor. Each call builds a new instance, so injected
        // values never carry over between calls.
        Serv obj = clazz.getDeclaredConstructor().newInstance();

        if (serviceParams != null) {
            for (Map.Entry<String, Object> entry : serviceParams.entrySet()) {
                try {
                    // The boolean result is ignored, so a parameter with no matching declared
                    // field is logged and skipped.
                    wrMethodParm(clazz, obj, entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    log4j.error("ServU.runServByServByC() 异常", e);
                    break;
                }
            }
        }

        //再把配置的值填上
        for (Map.Entry<String, String> param : service.parmMap.entrySet()) {
            try {
                // This runs after the request values, so a configured value overwrites a request
                // value for the same field unless the configured value is null.
                wrMethodParm(clazz, obj, param.getKey(), param.getValue());
            } catch (Exception e) {
                log4j.error("ServU.runServByServByC() 异常", e);
                break;
            }
        }

        // These assignments come after all injection, so they win over any same-named parameter.
        obj.req = request;
        obj.resp = response;
        obj.byServ = true;
        // A null dbaMap leaves the instance's own dba as it is.
        if (dbaMap != null) obj.dba = dbaMap;
        // handleTransaction is false, so runMethod neither rolls back nor closes here; the db
        // passed in stays the caller's to manage.
        return runMethod(obj, funcName, methodParams, false);
    }


    /**
     * 执行实际服务方法
     *
     * @return 若无返回值，返回null
     */
    public static Object runMethod(Serv baseTransaction, String methodName, Object[] methodParams, boolean handleTransaction) throws Exception {
        // Parameter types come from each argument's runtime class and must match the declaration
        // exactly. For that reason every element must be non-null, since getClass is called on it.
        Class<?> clazz = baseTransaction.getClass();
        Class<?>[] methodParamsType = null;
        if (methodParams != null && methodParams.length > 0) {
            int paramCount = methodParams.length;
            methodParamsType = new Class<?>[paramCount];
            for (int i = 0; i < paramCount; i++) {
                Class<?> paramClass = methodParams[i].getClass();
                if (paramClass == HashMap.class) //如果这其中有 HashMap
                {
                    // A HashMap argument is looked up as Map so a method declared with a Map
                    // parameter matches. Other subtypes, such as ArrayList against List, are not
                    // mapped and would not be found.
                    paramClass = Map.class;
                }
                methodParamsType[i] = paramClass;
            }
        }

        // A null type array selects the no-argument method. Only methods declared on the runtime
        // class itself are searched, not inherited ones.
        Method targetMethod = clazz.getDeclaredMethod(methodName, methodParamsType);
        targetMethod.setAccessible(true);

        try {
            // An exception thrown inside the target arrives wrapped in InvocationTargetException;
            // it is logged and rethrown unchanged.
            return targetMethod.invoke(baseTransaction, methodParams);
        } catch (Exception e) {
            log4j.error("ServU.runMethod( 异常", e);
            throw e;
        } finally {
            // When handleTransaction is true, rollback then close run even after a normal return,
            // so the method must commit its own work. Each step is caught separately so a failing
            // rollback still lets close run.
            if (handleTransaction) {
                try {
                    baseTransaction.rollback();
                } catch (Exception e) {
                    log4j.error("ServU.runMethod( 异常", e);
                }
                try {
                    baseTransaction.close();
                } catch (Exception e) {
                    log4j.error("ServU.runMethod( 异常", e);
                }
            }
        }
    }

    /**
     * 根据字串取得serv对象
     *
     * @param servStr 服务
     * @return sev
     */
    public static ServB rdServB(String servStr, Map<String, ServB> servMap) {
        if (servStr == null) return null;
        // With "x" the lookup is servMap.get("x"). With "serv2.intruderNotify" it is
        // AppB.servSsMap.get("intruderNotify"), the prefix is ignored, and servMap is unused. With
        // "a.b.c" a log line is written and null is returned.
        String[] servStrArr = servStr.split("\\.");
        Map<String, ServB> sMap;
        String servName;
        if (servStrArr.length == 1) {
            servName = servStrArr[0];
            sMap = servMap;
        } else if (servStrArr.length == 2) {
            servName = servStrArr[1];
            sMap = AppB.servSsMap;
        } else {
            SsLog.log("服务书写错误" + servStr);
            return null;
        }
        return sMap.get(servName);
    }


    public static String md5ServName(String serviceString) {
        // The name is returned unchanged.
        return serviceString;
    }

    /**
     * 根据url生成原子服务json字串
     */
    public static String toServJsonByUrl(String url) {
        JsonObject obj = new JsonObject();
        String service_name = null;
        String service_dest = null;

        // Only the first "/service?" is removed, so "/service?ssServ=a&x=1" becomes
        // "ssServ=a&x=1".
        String url_copy = url.replaceFirst("/service\\?", "");//去掉头上的 /service?

        String[] urls = url_copy.split("&");

        Map<String, String> param = new HashMap<>();
        for (String u : urls) {
            String[] uu = u.split("=");
            String attributeName = uu[0];
            // "k=v" gives v, while "k", "k=" and "k=a=b" give null, because split drops trailing
            // empty parts. A repeated key keeps its last value.
            String attributeValue = uu.length == 2 ? uu[1] : null;
            param.put(attributeName, attributeValue);
            obj.addProperty(attributeName, attributeValue);
        }

        String wdService = obj.get("ssServ") == null ? null : obj.get("ssServ").getAsString();
        String wdOutputComponent = obj.get("ssDest") == null ? null : obj.get("ssDest").getAsString();
        // These keys are removed and then re-added only after validation; ssIsDemo is dropped from
        // the output.
        param.remove("ssServ");
        param.remove("ssDest");
        param.remove("ssIsDemo");

        if (wdOutputComponent != null) {
            try {
                PageB pageobj = AppB.pageMap.get(wdOutputComponent);
                // An ssDest naming no known page makes the whole result null. The page's own name,
                // not the key, goes into dest.
                if (pageobj == null) return null;
                service_dest = pageobj.name;
            } catch (Exception e) {
                log4j.error("ServU.toServJsonByUrl() 异常", e);
            }
            param.put("ssDest", wdOutputComponent);
        }

        if (wdService != null) {
            service_name = wdService;
            param.put("ssServ", wdService);
        }


        int i = 0;
        Set<Map.Entry<String, String>> set = param.entrySet();
        StringBuilder service_param = new StringBuilder();
        // The counter puts commas only between entries. Order follows the HashMap, and values are
        // not escaped, so a null value prints as "null".
        for (Map.Entry<String, String> entry : set) {
            i++;
            service_param.append(entry.getKey()).append(":\"").append(entry.getValue()).append("\"");
            if (set.size() > i) service_param.append(",");
        }

        // "/service?ssServ=a&x=1" yields {service:"a",param:'{x:"1",ssServ:"a"}'}, with the param
        // order depending on the HashMap.
        String result = "{" + (service_name == null ? "" : ("service:\"" + service_name + "\","))
                + (service_dest == null ? "" : ("dest:\"" + service_dest + "\","))
                + (service_param.isEmpty() ? "" : "param:'{" + service_param + "}'") + "}";

        return result;
    }

    /**
     * 如是md请求，就用md方式输出
     * 如是ajax请求，则直接用json返回
     * 否则转到 fwdPpath 页面进行处理
     */
    public static void wrMsgByReq(String msg, String fwdPpath, Writer writer, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The md check comes first, so an md request that also sends the ajax header gets md
        // output.
        if (MdU.isReqByMd(request)) {
            request.setAttribute("msg", msg);
            MdU.wrRespByMd(request, response);
        } else if (isAjaxReq(request)) {
            JsonObject json = new JsonObject();
            json.addProperty("msg", msg);
            writer.write(new Gson().toJson(json));
        } else {
            request.setAttribute("msg", msg);
            try {
                // A failed forward is only logged; the caller gets no exception.
                request.getRequestDispatcher(fwdPpath).forward(request, response);
            } catch (Exception e) {
                log4j.error("ServU.wrMsgByReq( 异常", e);
            }
        }
    }


    public static boolean isAjaxReq(HttpServletRequest request) {
        // Servlet header lookup ignores case, so X-Requested-With matches too.
        return "XMLHttpRequest".equals(request.getHeader("x-requested-with"));
    }

    /**
     * 错误消息
     */
    public static void wrErrMsgByAjax(Integer errCode, String errMsg, Writer writer) throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (null == errCode) {
            // A null code becomes 1, while the success writers always send 0.
            result.put("ssCode", 1);
        } else {
            result.put("ssCode", errCode);
        }
        result.put("msg", errMsg);
        writer.write(new Gson().toJson(result));
        writer.flush();
    }

    /**
     * 操作成功后，返回数据集
     *
     * @param data 数据集
     */
    public static void wrOkDataByAjax(Object data, Writer writer) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("ssCode", 0);
        result.put("data", data);
        // Unlike the two message writers, this one does not flush, so flushing is left to the
        // caller.
        writer.write(new Gson().toJson(result));
    }

    /**
     * 操作成功后的消息
     */
    public static void wrOkMsgByAjax(String okMsg, Writer writer) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("ssCode", 0);
        result.put("msg", okMsg);
        writer.write(new Gson().toJson(result));
        writer.flush();
    }

}
