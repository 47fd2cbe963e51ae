/*
 * Reads and writes per-user JSON value files stored at appRoot/data/user/<user id>/<key>.
 * rdPvalByKey parses a file into a PvalB, putting top-level entries in atrMap and the object under
 * dev, when present, in devAtrMap keyed by device identifier. Each entry is an object with val and
 * def fields. Callers pick a map with rdPvalAtrByDev, which never creates one, or fetchPval, which
 * creates missing maps. After changing entries, wrPval writes the whole PvalB back to fileName.
 */
package ss.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.log.SsLog;

public class PvalU
{
    private static final Logger log4j = LogManager.getLogger(PvalU.class);

    /**
     * Returns a PvalB with only fileName set when the file is missing or blank, and returns null
     * when reading or parsing throws.
     */
    public static PvalB rdPvalByKey(long yyyhid, String key)
    {
        try {
            String path = cmptPvalFileName(yyyhid, key);

            PvalB result = new PvalB();
            result.fileName = path;

            String str = null;
            if (new File(path).isFile()) {
                str = FileU.rdStr(path);
            }
            if (StringUtils.isBlank(str)) {
                return result;
            }

            JsonObject json = JsonParser.parseString(str).getAsJsonObject();
            // toPvalAtrMap skips the dev key, so device entries do not also appear among the
            // top-level entries.
            result.atrMap = toPvalAtrMap(json);
            if (json.has("dev") && json.get("dev").isJsonObject()) {
                result.devAtrMap = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.get("dev").getAsJsonObject().entrySet()) {
                    result.devAtrMap.put(entry.getKey(), toPvalAtrMap(entry.getValue()));
                }
            }

            return result;
        } catch (Exception e) {
            log4j.error("PvalU.rdPvalByPage( 异常", e);
            return null;
        }
    }

    /**
     * Each value must be an object with val and def members; otherwise this logs the JSON and
     * rethrows. def counts as true only when its string form is exactly true.
     */
    public static Map<String, PvalAtrB> toPvalAtrMap(JsonElement json)
    {
        try {
            Map<String, PvalAtrB> result = new HashMap<>();

            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                String name = entry.getKey();
                if (PvalC.ATR_devName.equals(name)) {
                    continue;
                }

                String value = entry.getValue().getAsJsonObject().get(PvalC.ATR_valName).getAsString();
                boolean def = "true".equals(entry.getValue().getAsJsonObject().get(PvalC.ATR_defName).getAsString());
                result.put(name, new PvalAtrB(name, value, def));
            }

            return result;
        } catch (Exception e) {
            SsLog.print("parseToZhiItem error:" + json);
            log4j.error("PvalU.toPvalAtrMap( 异常", e);
            throw e;
        }
    }

    private static String cmptPvalFileName(long yhid, String key)
    {
        String result = AppB.appRoot + "data/user/" + yhid + "/" + key;
        SsLog.print(result);
        return result;
    }

    /**
     * A blank bs selects the top-level map. Otherwise it returns the device's map, or null when
     * there is no device section or no entry for bs.
     */
    public static Map<String, PvalAtrB> rdPvalAtrByDev(PvalB zhi, String bs)
    {
        if (StringUtils.isBlank(bs)) {
            return zhi.atrMap;
        }

        if (zhi.devAtrMap == null) {
            return null;
        }

        return zhi.devAtrMap.get(bs);
    }

    /**
     * Creates and attaches any missing map, so the result is never null and entries added to it
     * are written by wrPval.
     */
    public static Map<String, PvalAtrB> fetchPval(PvalB zhi, String bs)
    {
        if (StringUtils.isBlank(bs)) {
            if (zhi.atrMap == null) {
                zhi.atrMap = new HashMap<>();
            }
            return zhi.atrMap;
        }

        if (zhi.devAtrMap == null) {
            zhi.devAtrMap = new HashMap<>();
        }
        zhi.devAtrMap.computeIfAbsent(bs, k -> new HashMap<>());

        return zhi.devAtrMap.get(bs);
    }

    /*
     * 保存首选值 （request中的）
     * 非默认项的值改为request中的同名参数值
     */
    public static void wrDefVal(PvalB zhi, HttpServletRequest request)
    {
        // Only entries with isDef false are updated, each taking the request parameter of the same
        // name, and a missing parameter becomes an empty string. The file is rewritten only if at
        // least one such entry exists.
        Map<String, PvalAtrB> zhiItem = PvalU.rdPvalAtrByDev(zhi, UserU.rdDevId(request));
        if (zhiItem == null) {
            return;
        }
        List<PvalAtrB> zhiItems = zhiItem.values().stream().filter(a -> !a.isDef).toList();
        for (PvalAtrB z : zhiItems) {
            String mc = z.name;
            z.val = StringUtils.defaultString(request.getParameter(mc));
        }
        if (!zhiItems.isEmpty()) {
            PvalU.wrPval(zhi);
        }
    }

    public static void wrPval(PvalB zhi)
    {
        try {
            String path = zhi.fileName;
            String str = toJsonStr(zhi);

            File f = new File(path);
            // Creates the user's directory on the first write.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            FileU.wrStr(path, str != null ? str.trim() : null);
        } catch (Exception e) {
            log4j.error("PvalU.wrPval( 异常", e);
        }
    }

    /**
     * Top-level entries become the root object and device maps nest under dev; when both maps are
     * null the result is {}.
     */
    public static String toJsonStr(PvalB zhi)
    {
        JsonObject result = new JsonObject();

        if (zhi.atrMap != null) {
            result = toJsonObject(zhi.atrMap);
        }

        if (zhi.devAtrMap != null) {
            JsonObject wddevice = new JsonObject();
            zhi.devAtrMap.forEach((key, value) -> wddevice.add(key, toJsonObject(value)));
            result.add(PvalC.ATR_devName, wddevice);
        }

        return result.toString();
    }

    /**
     * Keys are taken from each entry's name, and def is written as the string true or false,
     * matching what toPvalAtrMap reads back.
     */
    public static JsonObject toJsonObject(Map<String, PvalAtrB> zhiItem)
    {
        JsonObject json = new JsonObject();
        zhiItem.values().forEach(v -> {
            JsonObject j = new JsonObject();
            j.addProperty(PvalC.ATR_valName, v.val);
            j.addProperty(PvalC.ATR_defName, v.isDef ? "true" : "false");
            json.add(v.name, j);
        });

        return json;
    }

    /**
     * Same shape as toJsonObject but built as nested maps; Collectors.toMap throws if two entries
     * share a name.
     */
    public static Map<String, Map<String, String>> toMap(Map<String, PvalAtrB> zhiItem)
    {
        return zhiItem.values().stream().collect(Collectors.toMap(v -> v.name,
                v -> {
                    Map<String, String> a = new HashMap<>(2);
                    a.put(PvalC.ATR_valName, v.val);
                    a.put(PvalC.ATR_defName, v.isDef ? "true" : "false");
                    return a;
                }));
    }
}
