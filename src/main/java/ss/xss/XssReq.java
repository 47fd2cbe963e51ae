/*
 * Wraps an incoming servlet request so that parameter values and the query string are escaped
 * before application code reads them. getParameter, getParameterValues and getParameterMap pass
 * each value through processValue. That method first replaces control-pattern matches in POST
 * requests, then leaves parameters named by the parmWhitelist regexes alone, and sends every other
 * value to xssEncode. xssEncode encodes the keys and string values of JSON in place, and
 * HTML-escapes any other text one character at a time. All rules come from the shared static
 * AppB.xss configuration.
 */
package ss.xss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.str.StrU;
import ss.log.SsLog;

class XssReq extends HttpServletRequestWrapper
{
	private static final Logger log4j = LogManager.getLogger(XssReq.class);
	
	/**
	 * Keeps the unwrapped request so getOriRequest can hand back raw, unescaped values.
	 */
	HttpServletRequest orgRequest;
	
	static String deepEncodeJson(String input)
	{
		if (isObjectDistributeJson(input)) {// 用“@hd…@”包裹的序列化对象，只编码其中的json
			// For text matching the wrapper pattern, only each match's named group "json" is
			// encoded, recursively, and swapped back into that match. quoteReplacement stops any
			// "$" or "\" in the encoded text from being read as group references.
			Matcher m = Pattern.compile(XssC.regex_object_distribute_json).matcher(input);
			StringBuilder buffer = new StringBuilder();
			while (m.find()) {
				String total = m.group();
				String json = m.group("json");
				String ejson = deepEncodeJson(json);
				total = total.replace(json, ejson);
				m.appendReplacement(buffer, Matcher.quoteReplacement(total));
			}
			m.appendTail(buffer);
			return buffer.toString();
		}
		
		// A parse failure throws a RuntimeException here, which processValue catches before
		// falling back to encodeSingle.
		JsonElement jsonElement = JsonParser.parseString(input);
		StringBuffer buffer = new StringBuffer(jsonElement.toString());// 统一写法，值在原文中按其json形式出现
		deepEncodeJson(buffer, jsonElement);
		return buffer.toString();
	}

	/**
	 * 逐个编码json中的key和字符串值，并在原文中替换其json形式第一次出现的位置
	 */
	static void deepEncodeJson(StringBuffer input, JsonElement element)
	{
		if (element.isJsonArray()) {
			for (JsonElement ele : element.getAsJsonArray()) {
				deepEncodeJson(input, ele);
			}
		}
		else if (element.isJsonObject()) {
			JsonObject obj = element.getAsJsonObject();
			for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
				String key = en.getKey();
				String ekey = encodeSingle(key);
				// The key is searched for in its quoted JSON form, so a key name is replaced as
				// "k" and not as a bare substring of some value. Because only the first occurrence
				// is replaced, each visit rewrites one spot in the buffer.
				StrU.replFstByStringBuffer(input, new JsonPrimitive(key).toString(), new JsonPrimitive(ekey).toString());
				deepEncodeJson(input, en.getValue());
			}
		}
		else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String value = element.getAsJsonPrimitive().getAsString();
			String eValue;
			// A string value that itself holds JSON is encoded recursively, so its inner keys and
			// values are escaped rather than its braces and quotes. Numbers, booleans and nulls
			// are never touched.
			if (isJsonString(value)) {
				eValue = deepEncodeJson(value);
			}
			else {
				eValue = encodeSingle(value);
			}
			StrU.replFstByStringBuffer(input, new JsonPrimitive(value).toString(), new JsonPrimitive(eValue).toString());
		}
	}
	
	/**
	 * 单个字符或字符串
	 */
	static String encodeSingle(String input)
	{
		List<String> ignores = AppB.xss.charWhitelist;
		// translateSymbols runs before escaping, so its replacement text is escaped too. toSBC
		// runs after, so characters produced by escaping, such as "&" and ";", can be widened if
		// htmlCharList lists them. With no lists configured, "<a>" becomes "&lt;a&gt;".
		String result = translateSymbols(input)
				.chars().mapToObj(c -> (char)c)
				.map(c -> {
					String v = String.valueOf(c);
					if (XssC.fuscCharList.contains(c)) {
						return v;
					}
					if (ignores.contains(String.valueOf(c))) {
						return v;
					}
					return StringEscapeUtils.escapeHtml4(v);
				}).collect(Collectors.joining());
		return toSBC(result);
	}
	
	public static HttpServletRequest getOriRequest(HttpServletRequest req)
	{
		// Unwraps a single level only: any other wrapper placed around an XssReq is returned as it
		// is.
		if (req instanceof XssReq) {
			return ((XssReq)req).getOriRequest();
		}
		return req;
	}
	
	private static boolean isJsonString(String input)
	{
		if (isObjectDistributeJson(input)) {
			return true;
		}
		
		// Decoding first lets percent-encoded JSON such as %7B%22a%22%3A1%7D count as JSON. A
		// malformed escape is logged and the raw text is parsed instead.
		try {
			try {
				String decoded = URLDecoder.decode(input, StandardCharsets.UTF_8);
				if (!decoded.equals(input)) {
					input = decoded;
				}
			} catch (Exception e) {
				SsLog.print(e.getMessage());
			}
			
			JsonElement je = JsonParser.parseString(input);
			// Only arrays and objects count, so a value like 123 or a bare quoted string is
			// encoded as plain text.
			return je.isJsonArray() //
					|| je.isJsonObject();
		} catch (JsonSyntaxException e) {
			return false;
		}
	}
	
	protected static boolean isObjectDistributeJson(String str) {
		// String.matches requires the whole string to match the pattern, not just part of it.
		return str.matches(XssC.regex_object_distribute_json);
	}
	
	private static boolean isTransBCChar(String charStr)
	{
		// A missing htmlCharList means no character gets widened.
		return Optional.ofNullable(AppB.xss.htmlCharList)
				.map(l -> l.contains(charStr))
				.orElse(false);
	}
	
	static String scriptXSS(String value)
	{
		if (value == null) {
			return null;
		}
		// Patterns are applied in list order, so each one sees the text as the previous removals
		// left it.
		for (Pattern pattern : XssC.patternList) {
			value = pattern.matcher(value).replaceAll("");
		}
		return value;
	}

	public static char toSBC(char input)
	{
		// A space (32) becomes 12288. Every other char below 127 is shifted by 65248, so '<' (60)
		// becomes 65308. Chars of 127 and above stay the same.
		if (input == ' ') {
			input = (char)12288;
		}
		else if (input < 127) {
			input += 65248;
		}
		return input;
	}
	
	private static String toSBC(String input)
	{
		// Blank input, including whitespace only, is returned unchanged. Otherwise only chars
		// listed in htmlCharList are converted.
		if (StringUtils.isBlank(input)) {
			return input;
		}
		char[] charArray = input.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char ch = charArray[i];
			String cStr = String.valueOf(ch);
			if (isTransBCChar(cStr)) {
				charArray[i] = toSBC(ch);
			}
		}
		return new String(charArray);
	}
	
	/**
	 * 按 charConvList 替换字符
	 */
	private static String translateSymbols(String input)
	{
		if (AppB.xss == null || StringUtils.isBlank(input)) {
			return input;
		}
		StringBuffer buffer = new StringBuffer(input);
		// Each pair replaces every arr[0] with arr[1], in list order, so a later pair also sees
		// the output of earlier ones.
		AppB.xss.charConvList.forEach(arr -> StrU.replAllByStringBuffer(buffer, arr[0], arr[1]));
		return buffer.toString();
	}

	
	/**
	 * 服务端获取的数据也是编码后的
	 */
	public static String xssEncode(String input) {
		// Null and blank values pass through unchanged, which lets absent parameters stay null.
		if (StringUtils.isBlank(input)) {
			return input;
		}
		if (isJsonString(input)) {
			return deepEncodeJson(input);
		}
		return encodeSingle(input);
	}
	
	public XssReq(HttpServletRequest request)
	{
		super(request);
		this.orgRequest = request;
	}
	
	public HttpServletRequest getOriRequest()
	{
		return this.orgRequest;
	}
	
	@Override
	public String getParameter(String name)
	{
		return processValue(name,
				super.getParameter(name));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getParameterMap()
	{
		try {
			Map paramMap = super.getParameterMap();
			// A new map is built on each call, keeping the underlying key order. Values of an
			// unsupported type are logged and copied unchanged.
			Map result = new LinkedHashMap<>();
			
			for (Object key : paramMap.keySet()) {
				Object value = paramMap.get(key);
				if (value != null) {
					if (value instanceof String) {
						value = processValue(key.toString(), value.toString());
					}
					else if (value instanceof String[]) {
						value = processStringArrayValue(key.toString(), (String[])value);
					}
					else {
						SsLog.print("不支持的参数数据类型：" + key + ":" + value.getClass());
					}
				}
				result.put(key, value);
			}
			return result;
		} catch (Exception e) {
			log4j.error("XssReq.getParameterMap() 异常", e);
			// Any failure returns the unescaped original map rather than failing the request.
			return super.getParameterMap();
		}
	}
	
	@Override
	public String[] getParameterValues(String name)
	{
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		return processStringArrayValue(name, values);
	}

	@Override
	public String getQueryString()
	{
		String input = super.getQueryString();
		if (StringUtils.isBlank(input)) {
			return input;
		}
		
		// For example, "a=%3Cb%3E&flag&" keeps "flag", which has no '=', and leaves keys
		// unencoded. The value "<b>" is escaped and then URL-encoded again, to %26lt%3Bb%26gt%3B
		// when no lists are configured. split drops the trailing "&", so it is restored below.
		input = processTruncation(input);
		boolean endwith = input.endsWith("&");
		
		String result = Stream.of(input.split("&"))
				.map(s -> s.split("=", 2))
				.map(kv -> {
					if (kv.length < 2) {
						return kv;
					}
					String key = kv[0];
					if (isSkipProcessParam(key)) {
						return kv;
					}
					String value = kv[1];
					try {
						value = URLDecoder.decode(value, StandardCharsets.UTF_8);
					} catch (IllegalArgumentException e) {
						SsLog.print(e.getMessage());
					}
					value = xssEncode(value);
					value = URLEncoder.encode(value, StandardCharsets.UTF_8);
					kv[1] = value;
					return kv;
				}).map(data -> String.join("=", data))//
				.collect(Collectors.joining("&"));
		
		if (endwith) {
			result = result + "&";
		}
		return result;
	}
	
	private boolean isSkipProcessParam(String paramName)
	{
		if (AppB.xss == null) {
			return false;
		}
		// These two checks only print warnings and do not change the result.
		if (paramName.endsWith("Wj")) {
			System.out.println("XXXXXXXX，xss.xml 里的 <parmWhitelist val=\"^.*wj$\"/> 不能涵盖：" + paramName);
		}
		if (paramName.endsWith("optionHtml")) {
			System.out.println("XXXXXXXX，xss.xml 里的 <parmWhitelist val=\"^.*OptionHtml$\"/> 不能涵盖：" + paramName);
		}
		// A name is skipped when any whitelist regex matches the whole name.
		return AppB.xss.parmWhitelist.parallelStream().anyMatch(paramName::matches);
	}

	private String[] processStringArrayValue(String name, String[] values)
	{
		return Stream.of(values).map(value -> {
			return processValue(name, value);
		}).toArray(String[]::new);
	}
	
	public String processTruncation(String input) {
		try {
			if (StringUtils.isBlank(input)) {
				return input;
			}
			// Only POST requests are filtered. Each match of cntrlPattern becomes "_", and on
			// error the input is logged and returned unchanged.
			if (!getMethod().equalsIgnoreCase("post")) {
				return input;
			}
			
			Matcher matcher = XssC.cntrlPattern.matcher(input);
			StringBuilder buffer = new StringBuilder();
			while (matcher.find()) {
				matcher.appendReplacement(buffer, Matcher.quoteReplacement("_"));
			}
			matcher.appendTail(buffer);
			return buffer.toString();
		} catch (Exception e) {
			log4j.error("XssReq.processTruncation() 异常", e);
			return input;
		}
	}
	
	public String processValue(String name, String parameterValue)
	{
		// Truncation runs even for whitelisted names. Only the escaping step is skipped for them.
		String value = processTruncation(parameterValue);
		if (isSkipProcessParam(name)) {
			SsLog.print("cancel: " + name);
			return value;
		}
		try {
			return xssEncode(value);
		} catch (RuntimeException e) {
			log4j.error("XssReq.processValue() 异常，按单个字符串编码：" + name, e);
			// When JSON encoding fails, the value is escaped as plain text instead.
			return encodeSingle(value);
		}
	}
}
