/*
 * Picks the content of a rich-text template for a module code. The code leads through
 * AppB.editorDefMap to an object name, and that name leads through AppB.editorDefRunMap to its
 * runtime templates. The first template whose keywords all match the request wins. With no request
 * or no match, the first template with an empty keyword map is used, and when there is no template
 * at all the result is empty text.
 */
package ss.editor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import ss.AppB;
import ss.cmn.lambda.LambdaFunction;

/**
 * 文本模板工具
 */
public class EditorDefU {
	
	/* 获取对应模板内容  */
	public static String rdDef(String dxm,HttpServletRequest request){
		Collection<EditorDefRunB> templates = Optional.ofNullable(dxm)
				.map(AppB.editorDefMap::get).map(d->d.objName)
				.map(AppB.editorDefRunMap::get).map(Map::values)
				.orElseGet(Collections::emptyList);
		EditorDefRunB def = Optional.ofNullable(request)
				.flatMap(matchTemplateByRequestParam(templates))
				.orElseGet(getCommonTemplate(templates));
		return def==null?"":def.cont;
	}

	private static Supplier<EditorDefRunB> getCommonTemplate(Collection<EditorDefRunB> templates) {
		// "First" here follows the iteration order of the map's values().
		return ()-> templates.stream().filter(LambdaFunction.isEmptyMap(d->d.keyMap)).findFirst().orElse(null);
	}

	/**不传入请求时，只查找通用模板*/
	private static Function<HttpServletRequest, Optional<EditorDefRunB>>
				matchTemplateByRequestParam(Collection<EditorDefRunB> templates) {
		return r -> templates.stream().filter(template-> match(template,r)).findFirst();
	}

	private static boolean match(EditorDefRunB template, HttpServletRequest request) {
		// A template with no keywords matches every request. A value list containing * accepts any
		// parameter value, even a missing one. Otherwise the request value must be in the list;
		// for example vals [a,b] match param b.
		return request != null && template.keyMap.entrySet().stream().allMatch(entry->{
			var key = entry.getKey();
			var vals = entry.getValue();
			var paramVal = request.getParameter(key);
			return vals.contains("*") || vals.contains(paramVal);
		});
	}

}
