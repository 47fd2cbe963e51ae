/*
 * Prepares the input page for one business object. initInp finds the object definition by the obj
 * field, and uses the id parameter or attribute to decide whether the data is new or stored. It
 * then builds button parameters through ObjU.wrBtnParmByReq. All button calls share one param map,
 * so a value put into it stays for later buttons unless it is removed. For stored data the Po is
 * loaded through the service's Db and change functions are listed. Pending after-values from an
 * application's csc JSON are then written over the Po before request attributes and input values
 * are set.
 */
package ss.inp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.impl.SqPo;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjChildB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.serv.Serv;

public class InpServ extends Serv {

    /**
     * Key into AppB.objMap. It must be set before initInp runs, or the lookup misses and the page
     * forwards with a not-found msg.
     */
    private String obj;
    private static final Logger log4j = LogManager.getLogger(InpServ.class);

    public String initInp() throws Exception {
        HttpServletRequest request = req;
        // bdlbm defaults to 0 when absent. It is parsed before the try, so a non-numeric value
        // throws NumberFormatException without reaching the error log below.
        int bdlbm = 0;
        String bdlbmStr = request.getParameter("bdlbm");
        if (StringUtils.isNotBlank(bdlbmStr)) {
            bdlbm = Integer.parseInt(bdlbmStr);
        }

        try {
            ObjB vo = AppB.objMap.get(obj);
            if (vo == null) {
                request.setAttribute("msg", "对象没找到：" + obj);
                return "default_forward";
            }

            request.setAttribute("ssObjName", vo.name);

            // 如果数据id为0，表明是新增数据。若有值，表明是重填
            String id = request.getParameter(vo.idName);
            // An id of "0" is treated like no id. The request attribute of the same name is read
            // only when the parameter is absent or "0", and it is cleared only when it equals the
            // String "0".
            if ("0".equals(id))
                id = null;
            if (id == null) {
                Object attrVal = request.getAttribute(vo.idName);
                if ("0".equals(attrVal))
                    attrVal = null;
                id = attrVal == null ? null : attrVal.toString();
            }

            // poClazz needs an accessible no-argument constructor; otherwise reflection throws,
            // and the catch below logs the exception and rethrows it.
            Po bean = (Po) vo.poClazz.getDeclaredConstructor().newInstance();

            // 功能按钮参数（id，外键id等等）
            Map<String, String> param = new HashMap<>();
            // 没有id，则是新增数据
            if (id != null) {
                param.put(vo.idName, id);
            } else if (!vo.isRoot) {
                // 新增子业务，取父业务id字段
                String pFieldName = ObjU.rdPobjIdNameByReq(vo, request);
                // A child object's parent id is copied only when the field name resolves and the
                // request carries that parameter; otherwise the buttons get no parent key.
                if (pFieldName != null && request.getParameter(pFieldName) != null) {
                    param.put(pFieldName, request.getParameter(pFieldName));
                }
            }
            // 对象名加入参数
            param.put("thisViewObject", vo.name);
            // inp页面需要取它，生成父对象的poMap
            if (request.getParameter("requestParentViewObject") != null) {
                param.put("requestParentViewObject",
                        request.getParameter("requestParentViewObject"));
            }

            // 数据id为空，是新增数据
            if (StringUtils.isBlank(id)) {
                request.setAttribute("dataType", "update");
                // 新增数据只显示 '保存'、'确定' 按钮
                for (ObjFuncB fn : Arrays.asList(vo.funcMap.get("saveBaseInfo"), vo.funcMap.get("submAdd"))) {
                    if (fn == null)
                        continue;
                    Map<String, Object> wholeMap = new HashMap<>();
                    // New data has no stored row, so the bean map used by the buttons is built
                    // from request parameters.
                    wholeMap.put("thisbeanmap", DbU.rdPoMapByReq(vo, request));
                    wholeMap.put("thisfunction", fn);
                    wholeMap.put("request", request);

                    // 主业务保存按钮参数
                    if ("saveBaseInfo".equals(fn.name) && vo.isRoot) {
                        // ssNextTabNo lives only for this one call: it is put, used by
                        // wrBtnParmByReq, then removed, so the following submAdd button does not
                        // carry it.
                        param.put("ssNextTabNo", "2");
                        ObjU.wrBtnParmByReq(fn, InpC.PARM_savePre, vo, param, wholeMap, request);
                        param.remove("ssNextTabNo");
                    }

                    // 主业务
                    if (vo.isRoot) {
                        if ("submAdd".equals(fn.name)) {
                            // 只适用于主业务普通业务，子业务按钮在子页面赋值
                            int inputCount = 0;
                            // Counts the children whose typeList contains "normal". For example,
                            // with two children of which one has "normal", the count is 1 and no
                            // submit button is written.
                            for (ObjChildB c : vo.childMap.values()) {
                                if (c.typeList.contains("normal")) {
                                    inputCount++;
                                }
                            }
                            if (inputCount == 0) {
                                // 无必填输入项，才让显示提交按钮
                                param.put("dataType", "update");
                                ObjU.wrBtnParmByReq(fn, InpC.PARM_submAddPre, vo, param, wholeMap, request);
                            }
                        }
                    } else {
                        // 子业务
                        if (vo.isBox && "saveBaseInfo".equals(fn.name)) {
                            // A child object gets a save button only when isBox is set. The
                            // dataType "update" put here stays in param for the rest of the loop.
                            param.put("dataType", "update");
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_savePre, vo, param, wholeMap, request);
                        } else if ("submAdd".equals(fn.name)) {
                            param.put("dataType", "update");
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_submAddPre, vo, param, wholeMap, request);
                        }
                    }
                }

            } else {
                // 修改数据或查看数据
                bean.wrIdVal(Long.parseLong(id));
                Db gdba = super.fetchDba();
                gdba.doSelPoByPo(bean, null);

                // jlztm chooses the button set below. A null jlztm skips the change functions, yet
                // it falls into the else branch of the button loop, not the jlztm == 1 branch.
                Integer jlztm = (Integer) DbU.rdFieldValByPo("jlztm", bean);
                // 有无变更按钮
                List<ObjFuncB> changeNoFuns = vo.chgFuncList;
                if (jlztm != null && jlztm != 1 && changeNoFuns != null) {

                    // One bean map and one wholeMap serve all change functions. Only thisfunction
                    // is replaced on each pass, so makeFuncMap sees the current function with the
                    // same bean data.
                    Map<String, Object> beanMap = DbU.toMapByPo(bean, true);
                    List<Map<String, Object>> x = new ArrayList<>();

                    // 变更功能
                    Map<String, Object> wholeMap = new HashMap<>();
                    wholeMap.put("thisbeanmap", beanMap);
                    wholeMap.put("request", request);

                    for (ObjFuncB fn : changeNoFuns) {
                        // 验证权限过滤
                        if (!ObjU.chkFuncFilter(fn, beanMap, gdba, request, resp))
                            continue;
                        wholeMap.put("thisfunction", fn);
                        Map<String, Object> result = ObjU.makeFuncMap(fn, vo, wholeMap, false);
                        x.add(result);
                    }

                    // 这里不考虑单独run申请界面
                    if (bdlbm != 11) {
                        // When bdlbm is 11 the list is still built but not published, so the page
                        // gets neither changeNoFunctions nor changeNoSize.
                        request.setAttribute("changeNoFunctions", x);
                        request.setAttribute("changeNoSize", x.size());
                    }
                }
                // 显示按钮 '保存'、'确定'、'变更'、'删除'、'重做'
                for (ObjFuncB fn : Arrays.asList(vo.funcMap.get("saveBaseInfo"),
                        vo.funcMap.get("saveBaseInfoChg"), vo.funcMap.get("del"),
                        vo.funcMap.get("submAdd"), vo.funcMap.get("submChg"),
                        vo.funcMap.get("submSus"), vo.funcMap.get("delChildChg")
                )) {
                    // The fixed list order also fixes the order of param changes. For example, the
                    // dataType "change" put for submChg is still present when submSus is written.
                    if (fn == null)
                        continue;
                    // 主表数据
                    Map<String, Object> wholeMap = new HashMap<>();
                    // Each button gets its own wholeMap and bean map, unlike the change functions
                    // above, which share one.
                    wholeMap.put("thisbeanmap", DbU.toMapByPo(bean, true));
                    wholeMap.put("request", request);
                    // 功能模型
                    wholeMap.put("thisfunction", fn);

                    // The null check guards the unboxing. jlztm == 1 shows save (root or box
                    // only), submAdd and del; any other value, or null, shows the change-side
                    // buttons.
                    if (jlztm != null && jlztm == 1) {
                        if ("saveBaseInfo".equals(fn.name)) {
                            if (vo.isRoot || vo.isBox) {
                                // 保存按钮于重做按钮调整页号
                                param.put("ssNextTabNo", "2");
                                ObjU.wrBtnParmByReq(fn, InpC.PARM_savePre, vo, param, wholeMap, request);
                                param.remove("ssNextTabNo");
                            }
                        } else if ("submAdd".equals(fn.name)) {
                            // 显示 '确定' 按钮
                            param.put("dataType", "update");
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_submAddPre, vo, param, wholeMap, request);
                        } else if ("del".equals(fn.name)) {
                            // 显示 '删除' 按钮
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_delPre, vo, param, wholeMap, request);
                        }
                    } else {
                        if (vo.isRoot && "saveBaseInfoChg".equals(fn.name)) {
                            // 保存按钮于重做按钮调整页号
                            param.put("ssNextTabNo", "2");
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_savePre, vo, param, wholeMap, request);
                            param.remove("ssNextTabNo");
                        } else if (!vo.isRoot && bdlbm == 11
                                && "delChildChg".equals(fn.name)) {
                            // 子业务作为列表输入项，才出 '删除' 按钮
                            param.put("sqid", request.getParameter("sqid"));
                            // sqid is copied from the request as it is, possibly null. delChildChg
                            // is last in the list, so no later button sees it.
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_delChildChgPre, vo, param, wholeMap, request);
                        } else if ("submChg".equals(fn.name)) {
                            // 显示 '确定(change)' 按钮
                            param.put("dataType", "change");
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_submAddPre, vo, param, wholeMap, request);
                        } else if (changeNoFuns == null && "submSus".equals(fn.name)) {
                            // 没有变更按钮
                            ObjU.wrBtnParmByReq(fn, InpC.PARM_submSusPre, vo, param, wholeMap, request);
                        }
                    }
                }
            }

            // 从申请里得到被修改项的修改前后值
            if (bean.rdIdVal() > 0) {
                // Only stored data can have a pending application; its after-values overwrite the
                // loaded fields before the bean is written to the request.
                loadPoBySqCsc(bean, vo.name);
            }

            // 修改数据，主要为页面按钮调用函数作数据转换用
            request.setAttribute("ssObjIdName", vo.idName);
            if (bean.rdIdVal() > 0) {
                request.setAttribute("ssObjId", bean.rdIdVal());
            }

            // 没有id时
            if (bean.rdIdVal() == 0) {
                // With no stored row, bean fields are filled from request parameters before
                // wrPoByReq writes the bean's values for the input boxes.
                DbU.loadPoFieldByReq(bean, null, vo.poClazz, request);
            }

            // 初始化输入框的值
            DbU.wrPoByReq(vo, bean, request);

            return "default_forward";
        } catch (Exception e) {
            log4j.error("InpServ.initInp() 异常", e);
            throw e;
        }
    }

    /**
     * 从申请里得到被修改项的修改前后值
     */
    private void loadPoBySqCsc(Po bean, String dxm) throws Exception {
        SqPo sq = BpmU.selSqByInEdit(Collections.singleton("csc"),
                dxm, bean.rdIdVal(), super.fetchDba());
        if (sq == null)
            return;
        String csc = sq.getCsc();
        if (StringUtils.isBlank(csc))
            return;
        Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
        // Gson throws on malformed csc, and nothing here catches it, so the error reaches
        // initInp's catch.
        Map<String, String> objF = new Gson().fromJson(csc, mapType);
        // This local obj shadows the obj field. It maps each changed field name to the value list
        // that BpmU.rdChgField derives from objF.
        Map<String, List<String>> obj = BpmU.rdChgField(objF);
        if (obj != null) {
            for (Map.Entry<String, List<String>> en : obj.entrySet()) {
                // Each field gets its own try, so a bad field name, an unconvertible value or a
                // list shorter than two entries is logged and the remaining fields still apply.
                try {
                    // 第二个值是变更后的值
                    DbU.wrPoField(en.getKey(), en.getValue().get(1), bean);
                } catch (Exception e) {
                    SsLog.print("字段名 = " + en.getKey() + "，值 = " + en.getValue());
                    log4j.error("InpServ.loadPoBySqCsc( 异常", e);
                }
            }
        }
    }
}
