/*
 * Handles images marked with a wdimg attribute whose data attribute holds a JSON array of sources,
 * each a plain string or an object with the source under "s". play rewrites the element for
 * display, as a single image or as a multi-image player with its script and stylesheet. edit adds
 * a download URL under "t" to each entry for the editor, and save reverses this, recovering "s"
 * from the "t" URL and dropping "t". All three require data to parse as a JSON array, otherwise
 * getAsJsonArray throws.
 */
package ss.editor.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ss.cmn.str.StrJson;
import ss.editor.ContComper;
import ss.editor.EditorContU;
import ss.log.SsLog;
import ss.token.TokenU;

public class ImgContComper extends ContComper {

	@Override
	public Elements select(Document doc) {
		// Only img tags carrying a wdimg attribute are processed; the attribute's value is not
		// checked.
		return doc.select("img[wdimg]");
	}

	@Override
	public void play(Element element, List<String> tokenList) {
		String datas = element.attr("data");
		JsonElement jsone = JsonParser.parseString(datas);
		// 设置附加属性
		String id = "img_" + System.currentTimeMillis();
		// tplx "2" selects the multi-image player; any other value, including a missing one,
		// renders only the first entry.
		String tplx = element.attr("tplx");
		String gdlx = element.attr("gdlx");
		// 单张和多张
		if ("2".equals(tplx)) {
			//多张
			Element p = element;
			// Each p ancestor up to body is renamed to div and marked src-tag="p", since the
			// element itself is about to become a div, which HTML does not allow inside a p.
			out: while ((p = p.parent()) != null) {
				if ("body".equals(p.tagName())) {
					break out;
				}
				if ("p".equalsIgnoreCase(p.tagName())) {
					p.tagName("div").attr("src-tag", "p");
				}
			}
			element.tagName("div");
			element.appendElement("div").addClass("oPrev").attr("id", "oPrev");
			element.appendElement("div").addClass("oNext").attr("id", "oNext");
			Element ul = element.appendElement("ul");
			// 去除多余的属性
			String ostyle = element.attr("style");
			if (StringUtils.isNotBlank(ostyle)) {
				// Existing width, height and display declarations are removed and rebuilt from the
				// attributes; e.g. style "width:10px;color:red;" with width="300" and no height
				// becomes "width:300px;display:inline-block;color:red;". A declaration without a
				// trailing semicolon is not matched.
				String regex = "(width|height|display):[^;]*?;";
				ostyle = ostyle.replaceAll(regex, "");
			} else {
				ostyle = "";
			}
			String width = element.attr("width");
			if (StringUtils.isNotBlank(width)) {
				width = "width:" + width + "px;";
			}
			String height = element.attr("height");
			if (StringUtils.isNotBlank(height)) {
				height = "height:" + height + "px;";
			}
			String display = "display:inline-block;";
			element.attr("style", width + height + display + ostyle);
			// 解析json插入img
			JsonArray array = jsone.getAsJsonArray();
			for (JsonElement ele : array) {
				if (ele.isJsonNull()) {
					continue;
				}
				// Each non-null entry gets an img appended here; appendChild below moves it into a
				// new li only when its source is not blank.
				Element img = element.appendElement("img");
				String src = null;
				if (ele.isJsonPrimitive()) {
					src = ele.getAsString();
				} else if (ele.isJsonObject()) {
					JsonObject obj = ele.getAsJsonObject();
					setAttributes(img, obj); // 设置属性到元素中
					src = StrJson.rdAtrByJsonObject(obj, "s");
				}
				if (StringUtils.isNotBlank(src)) {
					// The src becomes a download URL built from the source and tokenList by
					// EditorContU.makeDownloadUrl.
					String tokenUrl = EditorContU.makeDownloadUrl(src, tokenList);
					img.attr("src", tokenUrl);
					ul.appendElement("li").appendChild(img);
				}
			}
			// gdlx "2" adds scrolling: the element gets the generated id and an Effect.mid call
			// naming it, placed right after the element.
			if ("2".equals(gdlx)) {
				// 滚动
				element.attr("id", id);
				String script = String.format("Effect.mid({'id': '%1$s',"
						+ "'targetElement': '%1$s',"
						+ "'showMarkers': true,"
						+ "'showControls': true});", id);
				Element scriptE = element.appendElement("script");
				scriptE.html(script);
				element.after(scriptE);
			}
			Element jsE = new Element("script")
					.attr("type", "text/javascript")
					.attr("src", String.format("/wd/js/ueditor/dialogs/wdimage/wdimgplay_2_%1$s.js", gdlx));
			// Each after() inserts directly behind the element, so the final order is element,
			// stylesheet link, player script, then the scrolling script; the player files are
			// chosen by gdlx, e.g. "1" gives wdimgplay_2_1.js.
			element.after(jsE);
			Element cssE = new Element("link")
					.attr("href", String.format("/wd/js/ueditor/dialogs/wdimage/wdimgplay_2_%1$s.css", gdlx))
					.attr("rel", "stylesheet")
					.attr("type", "text/css");
			element.after(cssE);
		} else {
			// 单张
			JsonArray array = jsone.getAsJsonArray();
			// Only the first entry is used; an empty array leaves src unchanged, and an entry that
			// is neither object nor primitive is just logged.
			if (!array.isEmpty()) {
				String src = null;
				JsonElement ele = array.get(0);
				if (ele.isJsonObject()) {
					JsonObject obj = ele.getAsJsonObject();
					src = StrJson.rdAtrByJsonObject(obj, "s");
					setAttributes(element, obj); // 设置属性到元素中
				} else if (ele.isJsonPrimitive()) {
					src = ele.getAsString();
				} else {
					SsLog.print("ImgContComper:play()，单张，???" + ele);
				}
				if (src != null) {
					String tokenUrl = EditorContU.makeDownloadUrl(src, tokenList);
					element.attr("src", tokenUrl);
				}
			}
		}
		// data is dropped in both branches, so the rendered page does not carry the raw source
		// list.
		element.removeAttr("data");
	}

	/**
	 * Copies an entry's other fields as HTML attributes, skipping blank values and those that
	 * begin with a javascript: or vbscript: scheme.
	 */
	private void setAttributes(Element element, JsonObject obj) {
		for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
			String key = en.getKey();
			if (isKeyAttribute(key)) {
				continue;
			}
			String val = StrJson.rdAtrByJsonObject(obj, key);
			if (StringUtils.isNotBlank(val) && !isScriptValue(val)) {
				element.attr(key, val);
			}
		}
	}

	/**
	 * Keys used by this class (data, gdlx, tplx, s, t) and any key starting with "on", ignoring
	 * case and leading spaces, are never copied, which keeps event-handler attributes off the
	 * element.
	 */
	private boolean isKeyAttribute(String key) {
		return "data".equals(key) || "gdlx".equals(key) || "tplx".equals(key) //
				|| "s".equals(key) || "t".equals(key) || key.trim().toLowerCase(Locale.ROOT).startsWith("on");
	}

	private boolean isScriptValue(String val) {
		// Whitespace and control characters are removed before the prefix test, so "
		// Java\tScript:x" is still caught as "javascript:x".
		String v = val.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
		return v.startsWith("javascript:") || v.startsWith("vbscript:");
	}

	/**
	 * Captures a run of 32 or more word characters following "service?token=", allowing spaces
	 * around the equals sign.
	 */
	private static final String REGEXP_TOKEN = ".*service\\?token\\s*=\\s*(\\w{32,}).*";
	/**
	 * Captures the path query value up to the next ampersand; e.g.
	 * ".../service?id=1&path=a/b.png&x=2" yields "a/b.png".
	 */
	private static final String REGEXP_PATH = ".*service\\?(?:.*&)?\\s*path\\s*=\\s*([^&]*)(?:&.*)?";

	@Override
	public void edit(Element element, Map<String, String> tokenMap) {
		// 处理前端的参数
		String data = element.attr("data");
		JsonElement jsone = JsonParser.parseString(data);
		JsonArray array = jsone.getAsJsonArray();
		JsonArray result = new JsonArray();
		for (JsonElement ele : array) {
			if (ele.isJsonNull()) {
				continue;
			}
			// 单个
			String src = null;
			// A string entry is replaced by a fresh object, so it leaves this method holding only
			// "t" and no "s".
			JsonObject obj = new JsonObject();
			if (ele.isJsonObject()) {
				obj = ele.getAsJsonObject();
				src = StrJson.rdAtrByJsonObject(ele.getAsJsonObject(), "s");
			} else if (ele.isJsonPrimitive()) {
				src = ele.getAsString();
			}
			// Entries without a source are left out of the rewritten array.
			if (StringUtils.isBlank(src)) {
				continue;
			}
			// 生成url
			String tokenUrl = EditorContU.makeDownloadUrl(src, tokenMap);
			obj.addProperty("t", tokenUrl);
			result.add(obj);
		}
		// For a single image (tplx "1") the element shows the first entry's URL; otherwise src is
		// copied from the src_preview attribute, which is empty if absent.
		if ("1".equals(element.attr("tplx"))) {
			if (!result.isEmpty() && result.get(0).isJsonObject()) {
				JsonObject asJsonObject = result.get(0).getAsJsonObject();
				Optional.ofNullable(StrJson.rdAtrByJsonObject(asJsonObject, "t"))
						.ifPresent(src -> element.attr("src", src));
			}
		} else {
			element.attr("src", element.attr("src_preview"));
		}

		// data is replaced by the filtered array, so nulls and sourceless entries disappear from
		// it.
		element.attr("data", result.toString());
	}

	@Override
	public void save(Element element, Map<String, String> tokenMap) {
		String imgList = element.attr("data");
		JsonElement jsone = JsonParser.parseString(imgList);
		JsonArray array = jsone.getAsJsonArray();
		for (JsonElement ele : array) {
			if (ele.isJsonNull()) {
				continue;
			}
			// Each non-null entry must be an object here; a plain string makes getAsJsonObject
			// throw.
			JsonObject obj = ele.getAsJsonObject();
			// 计算出来的src优先
			String src = null;
			String url_t = StrJson.rdAtrByJsonObject(obj, "t");
			if (StringUtils.isNotBlank(url_t)) {
				String srcFromUrl = null;
				// A token URL is tried before a path URL; the token is resolved through the
				// parent's reviseTokenSrc with tokenMap and then passed to TokenU.clearToken.
				if (url_t.matches(REGEXP_TOKEN)) {
					System.out.println("from token " + url_t);
					String token = url_t.replaceAll(REGEXP_TOKEN, "$1");
					srcFromUrl = super.reviseTokenSrc(token, tokenMap);
					TokenU.clearToken(token);
				} else if (url_t.matches(REGEXP_PATH)) {
					System.out.println("from path " + url_t);
					srcFromUrl = url_t.replaceAll(REGEXP_PATH, "$1");
				}
				if (StringUtils.isNotBlank(srcFromUrl)) {
					src = srcFromUrl;
				}
			}
			// When "t" is missing or yields nothing, the stored "s" is kept, so the entry's source
			// stays as it was.
			if (StringUtils.isBlank(src)) {
				// 用原始的
				SsLog.print("拿不到token的源路径：" + url_t);
				src = StrJson.rdAtrByJsonObject(obj, "s");
			}
			// Dropping "t" leaves only the source under "s" in the saved data, reversing what edit
			// added; entries are changed in place, so jsone already holds them when serialized.
			obj.remove("t");
			obj.addProperty("s", src);
		}
		element.attr("data", jsone.toString());
	}
}
