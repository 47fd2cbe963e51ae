/*
 * Wraps a servlet request so that extra name/value pairs from the caller appear as request
 * parameters alongside the original ones. TokenFilter builds it with values taken from a stored
 * service tag. The map is kept by reference, so later changes to it show through.
 */
package ss.token;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ss.cmn.lambda.LambdaOptional;

/**
 * Description:包装HttpServletRequest，添加其他参数
 */
public class SsReq extends HttpServletRequestWrapper {
    public Map<String, String> parmMap;

    public SsReq(Map<String, String> otherParamMap, HttpServletRequest request) {
        super(request);
        parmMap = otherParamMap;
    }

    // 重写四个方法
    // 1,获取指定参数
    public String getParameter(String name) {

        // An extra value wins over an original parameter of the same name; the container is asked
        // only when the map has no entry.
        return Optional.ofNullable((String) parmMap.get(name))
                // parmMap取不到，就调用父类的
                .orElseGet(() -> super.getParameter(name));
        // 如果parmMap中没有相应的parm，则返回本身的
    }


    // 2,获取所有参数
    //代码中增加 其他需要渲染的变量
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> paramMap = super.getParameterMap();
        // The container's parameter map is immutable, so it is copied. Extra entries then replace
        // same-named originals as one-element arrays.
        Map<String, String[]> result = new HashMap<>(paramMap);
        parmMap.forEach((k, v) -> result.put(k, new String[]{v}));
        return result;
    }

    // 3获取所有参数名
    public Enumeration<String> getParameterNames() {
        List<String> list = new ArrayList<>();
        Enumeration<String> names = super.getParameterNames();
        while (names.hasMoreElements()) {
            list.add(names.nextElement());
        }
        for (String item : parmMap.keySet()) {
            // Names already present are skipped, so each name is listed once.
            if (list.contains(item))
                continue;
            list.add(item);
        }
        return Collections.enumeration(list);
    }


    // 4根据参数名字获取对应值
    public String[] getParameterValues(String name) {
        List<String> list = new ArrayList<String>();
        String[] values = super.getParameterValues(name);//原始值

        // Unlike getParameter, this merges both sources: original values first, then the extra
        // one. For example, original ["a"] plus extra "b" gives ["a", "b"].
        LambdaOptional.ifPresent(values, vs -> Collections.addAll(list, vs));
        LambdaOptional.ifPresent((String) parmMap.get(name), list::add);

        return list.toArray(new String[0]);
    }//end getParameterValues
}
