/*
 * Refreshes content records for this review and its linked one when the content is text-only. It
 * then maps the review decision to a transition name: "chaincontinue" for an agreed chained node,
 * "agree" or "reject" as given, otherwise null. Exceptions are not caught here and reach the
 * caller.
 */
package ss.bpm.dec.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.impl.ShPo;

/**
 * @Description: 二审分支判断 审核文件和 抄送
 */
public class SndTaskEndDec extends Dec {

    private static final long serialVersionUID = 1L;

    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
        String ret = null;
        BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
        Db gdba = bpmparam.dba;
        ShPo sh = bpmparam.sh;
        //根据表名和条件查询数据

        Set<String> setCol = Set.of("shid", "ynrid", "csc");
        gdba.doSelPoByPo(sh, setCol);
        if (sh.getYnrid() != null && CmsU.isTxtonly(sh.getYnrid(), gdba)) {
            BpmU.updShSmByCms(sh.getYnrid(), sh.getShid(), gdba);
            // csc must hold a JSON object of strings whose "encode_shid" value parses as a long;
            // if csc is null or the key is missing, the next lines throw.
            Map<String, String> shbl = new Gson().fromJson(sh.getCsc(), new TypeToken<Map<String, String>>() {
            }.getType());
            BpmU.updShSmByCms(sh.getYnrid(), Long.valueOf(shbl.get("encode_shid")), gdba);
        }

        if (StringUtils.isNotBlank(descipt.chain) && "agree".equals(bpmparam.dec)) {
            ret = "chaincontinue";
        } else if (("agree".equals(bpmparam.dec)) || ("reject".equals(bpmparam.dec))) {
            ret = bpmparam.dec;
        }
        return ret;
    }
}
