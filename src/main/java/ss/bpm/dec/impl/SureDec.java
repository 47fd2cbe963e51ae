package ss.bpm.dec.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

/**
 * 不同意会导致yourid，ynrid（ynrzh）但是操作数据在另一个cmd中，
 * 这里添加一个判定条件，读取页面是否确定更新这些值，如果确定再更新
 */

@SuppressWarnings("deprecation")
public class SureDec extends Dec {

    private static final long serialVersionUID = 1L;

    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descript) throws Exception {
        // nodeParmStr is JSON with string values; without it json is null and no transition is taken.
        Map<String,String> json = new Gson().fromJson(descript.nodeParmStr, new TypeToken<Map<String, String>>() {
        }.getType());
        // Only "1" takes the confirm transition; anything else falls through to the default.
        if (json != null && "1".equals(json.get("confirmthis"))) return "confirm";
        return null;
    }

}
