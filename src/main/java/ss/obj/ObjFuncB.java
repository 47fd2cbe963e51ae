/*
 * Describes one function of a business object: its names and descriptions, target service, dialog
 * and scan flags, parameters, button style and filter settings. It can be copied with clone.
 */
package ss.obj;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DBODY流程数据对象--对象功能菜单信息类
 */
public class ObjFuncB implements Serializable, Cloneable {
    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = 1592021116926847617L;

	/*功能名,描述,播放描述,是否完全描述*/
    public String name, desc, playDesc;

    public boolean isFullDesc = false;

    /*服务名*/
    public String servName;
    public String dest;
    /*是否为页对话框*/
    public boolean isDlg = false;

    public boolean scannable;

    /*参数*/
    public Map<String, String> parmMap;

    /**
     * 功能播放按钮样式
     */
    public String btn;

    /*过滤字段索引*/
    public Map<String, List<String>> filterMap = new HashMap<>();

    /*过滤字段服务名称*/
    public String filterServName = null;

    /**
     * Makes a shallow copy through Object.clone, so parmMap and filterMap are shared with the
     * original and editing a copy's map changes the original's too.
     */
    @Override
    public ObjFuncB clone() throws CloneNotSupportedException {
        return (ObjFuncB) super.clone();
    }

    public String getName() {
        return name;
    }
}
