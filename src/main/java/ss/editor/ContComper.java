/*
 * Base for converters that rewrite chosen elements of editor HTML for three uses: display, editing
 * and storage. Each compXxxCont method runs select() on the document and passes every matched
 * element to the matching abstract hook. Display collects the issued tokens into one list and
 * appends a single tokenCleanser script for them. Storage clears every key of the token map once
 * all elements are saved. reviseTokenSrc maps a token back to its source path, first through the
 * token map and then through the JSON parameters stored with the token.
 */
package ss.editor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ss.log.SsLog;
import ss.token.TokenU;

public abstract class ContComper {

	public abstract void play(Element ele, List<String> tokenList);
	
	public abstract void edit(Element ele, Map<String, String> tokenMap);
	
	public abstract void save(Element ele, Map<String, String> tokenMap);
	
	public abstract Elements select(Document doc);
	
	/* ued转换 - 展示*/
	public void compPlayCont(Document doc) {
		var tokenList = new ArrayList<String>();
		// One list is shared by all play calls, so tokens from every matched element end up in a
		// single cleanup script.
		this.select(doc).forEach(ele-> this.play(ele,tokenList));
		this.addClearTokenJs(doc,tokenList);
	}

	/**加token清理js*/
	protected void addClearTokenJs(Document doc, List<String> tokenList) {
		// Nothing is appended when the list is null or empty, or when the built script is blank.
		// Duplicates are dropped first, so tokens [a,b,a] become "a,b".
		Optional.ofNullable(tokenList).filter(l-> !l.isEmpty())
				.map(items-> items.stream().distinct().toArray(String[]::new))
				.map(this::createRemveTokenJs)
				.filter(StringUtils::isNotBlank)
				.ifPresent(js->{
					var valueOf = String.valueOf(System.nanoTime());
					SsLog.print(js);
					// The script is added as the last child of body, and its _name attribute holds
					// the current nanoTime as text.
					var script = doc.body().appendElement("script");
					script.attr("_name",valueOf).html(js);
				});
	}

	/**创建js : tokenCleanser*/
	private String createRemveTokenJs(String[] tokens){
		var url = TokenU.makeClearTokenUrl(null);
		var tks = String.join(",", tokens);
		var obj = new JsonObject();
		obj.addProperty("tokenList",tks);
		// The result looks like tokenCleanser('<url>',{"tokenList":"a,b"}); with the url placed
		// inside single quotes.
		return String.format("tokenCleanser('%1$s',%2$s);",url,obj);
	}

	/* ued转换 - 编辑 */
	public void compEditCont(Document doc, Map<String, String> tokenMap) {
		this.select(doc).forEach(ele-> this.edit(ele,tokenMap));
	}
	
	/* ued转换 - 存储，并清理token */
	public void compSaveCont(Document doc, Map<String, String> tokenMap) {
		this.select(doc).forEach(ele-> this.save(ele,tokenMap));
		// Clearing runs only after every element is saved, because save may still read the map.
		// Every key of the given map is cleared, whether or not its token appeared in this
		// document.
		tokenMap.keySet().forEach(TokenU::clearToken);
	}

	protected String reviseTokenSrc(String token, Map<String, String> tokenMap) {
		// A non-null map entry wins. A missing map, a missing entry or a null value falls back to
		// the parameters stored with the token itself.
		return Optional.ofNullable(tokenMap).map(m -> m.get(token))
				.orElseGet(()->getPathFromTokenMap(token));
	}

	private String getPathFromTokenMap(String token) {
		var tag =  Optional.ofNullable(token).map(TokenU::rdServTag)
				.map(t->t.parmStr);
		var gson = new Gson();
		// The result is null unless the parameter text parses to a JSON object whose path member
		// is a primitive. For example {"path":"a/b.png"} yields a/b.png.
		return tag.map(s -> parseJson(gson, s)).filter(JsonElement::isJsonObject)
				.map(JsonElement::getAsJsonObject)
				.filter(o->o.has("path")).map(e->e.get("path"))
				.filter(JsonElement::isJsonPrimitive)
				.map(JsonElement::getAsString)
				.orElse(null);
	}

	/**解析token参数文本，无法解析时返回null*/
	private static JsonElement parseJson(Gson gson, String text) {
		try {
			// Malformed text becomes null, so the Optional chain above ends empty instead of
			// throwing.
			return gson.fromJson(text, JsonElement.class);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
