/*
 * Works out which skin a session uses and builds the skin map from skin.xml. rdSkinBySess takes
 * the preferred skin name from the session's "ssOrigUser" user, clears it when the session's
 * no-custom-skin flag is set, and passes it to rdSkinByName. rdSkinByName looks the name up in
 * AppB.skinMap, falling back to a default skin. rdSkinMap turns each skin element into a SkinB
 * with its web path and sorted preview image paths.
 */
package ss.skin;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

import ss.AppB;
import ss.user.UserRunB;

/**
 * 皮肤工具
 */
public class SkinU {
    public static SkinB rdSkinBySess(HttpSession session) {
        UserRunB wdYh = (UserRunB) session.getAttribute("ssOrigUser");
        String pfm = null;
        if (wdYh != null) pfm = wdYh.pfm;

        // The session flag overrides the user's choice, so the lookup falls back to the default
        // skin.
        if (noCustomSkin(session)) pfm = null;

        return rdSkinByName(pfm);
    }

    public static SkinB rdSkinByName(String pfm) {
        //找不到对应皮肤时，使用默认皮肤
        if (AppB.skinMap.get(pfm) == null) {
            // Returns the first entry with isDef in HashMap iteration order; if none is marked
            // default, the loop ends and the get below returns null.
            for (SkinB d : AppB.skinMap.values()) {
                if (d.isDef) return d;
            }
        }

        return AppB.skinMap.get(pfm);
    }

    /**
     * 根据参数判断是否不使用用户自己的样式
     */
    public static boolean noCustomSkin(HttpSession session) {
        Object v = session.getAttribute(SkinC.SESS_noCustomSkin);
        // Only the String "1" counts; an Integer 1 or any other value gives false.
        return "1".equals(v); //为1时不用自己的样式，用系统默认的
    }

    /**
     * 从 skin.xml 中取得皮肤
     *
     * @param doc skin.xml 内容
     */
    public static Map<String, SkinB> rdSkinMap(Document doc) {
        Map<String, SkinB> skinMap = new HashMap<>();

        Element root = doc.getRootElement();
        if (root == null) return skinMap;//不存在时，无皮肤
        for (Element element : root.elements("skin")) {
            SkinB bean = new SkinB();
            bean.name = element.attributeValue("name");
            bean.desc = element.attributeValue("desc");
            // Missing def, or any text other than "true" in any case, gives false.
            bean.isDef = Boolean.parseBoolean(element.attributeValue("def"));
			bean.auth = element.attributeValue("auth");

			bean.site = element.attributeValue( "site");
			bean.path = SkinC.SKIN_basePath + bean.name + "/";


			File previewFolder = new File(AppB.webRoot + SkinC.SKIN_baseDir + bean.name + "/" + SkinC.SKIN_previewDir);// bean.path 是网页路径
			//preview 不是必须的，如没有，整个清单就为空
			bean.previewList = new ArrayList<>();
            if (previewFolder.exists()) {
                //通过 path + 图片名称取得图片路径
				File[] files = previewFolder.listFiles();
                if (files != null) {
                    //排序（fileList 与 files 共用同一数组）
                    List<File> fileList = Arrays.asList(files);
                    // Directories come before files, then entries sort by name; the loop reads
                    // files, which this sort reorders.
                    fileList.sort((o1, o2) -> {
                        if (o1.isDirectory() && o2.isFile())
                            return -1;
                        if (o1.isFile() && o2.isDirectory())
                            return 1;
                        return o1.getName().compareTo(o2.getName());
                    });
                    for (File file1 : files) {
                        bean.previewList.add(bean.path + SkinC.SKIN_previewDir + file1.getName());
                    }
                }
            }
			// A later skin with the same name replaces the earlier one.
			skinMap.put(bean.name, bean);
		}

		return skinMap;
	}

}
