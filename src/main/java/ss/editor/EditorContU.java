/*
 * Entry points that convert editor HTML between its stored, displayed and editable forms. Each one
 * parses the HTML with Jsoup and runs every converter in comperArr over the document. Edit and
 * save share a per-session token map, kept under the ueditorTokenMap attribute and created on
 * first use, while display collects its tokens into a list instead. The makeDownloadUrl overloads
 * build a dlByHttp token whose parameter carries the source path, record it in whatever collection
 * they are given, and return a /service URL for it.
 */
package ss.editor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ss.editor.impl.ImgContComper;
import ss.token.TokenU;

public class EditorContU {

	/**
	 * Converters run on a document in the order of this array.
	 */
	private final static ContComper[] comperArr = {new ImgContComper()};

	private static final Logger log4j = LogManager.getLogger(EditorContU.class);

	// ued转展示
	public static String compToPlay(String content) {
		if (StringUtils.isBlank(content)) {
			return content;
		}
		// On any Throwable the original content is returned with the stack trace appended inside
		// an HTML comment, so display conversion never throws.
		try {
			var doc = Jsoup.parse(content);
			Stream.of(comperArr).forEach(trans -> trans.compPlayCont(doc));
			return doc.body().html();
		} catch (Throwable e) {
			log4j.error("EditorContU.compToPlay() 异常",e);
			var out = new StringWriter();
			try(var ps = new PrintWriter(out);){
				e.printStackTrace(ps);
				return content + "<!-- ueditor转换异常"+out+" -->";
			}
		}

	}

	// ued转编辑
	public static String compToEdit(String content, HttpSession session) {
		if (StringUtils.isBlank(content)) {
			return content;
		}
		var doc = Jsoup.parse(content);
		// rdTokenMap is called once per converter. After the first call it returns the map already
		// stored in the session.
		Stream.of(comperArr).forEach(trans -> trans.compEditCont(doc,rdTokenMap(session)));
		return doc.body().html();
	}

	// ued转存储
	public static String compToSave(String content, HttpSession session) {
		if (StringUtils.isBlank(content)) {
			return content;
		}
		var doc = Jsoup.parse(content);
		Stream.of(comperArr).forEach(trans -> trans.compSaveCont(doc,rdTokenMap(session)));
		// Every script element is removed before the body is returned for storage.
		doc.select("script").remove();
		return doc.body().html();
	}

	private static Map<String, String> rdTokenMap(HttpSession session) {
		Objects.requireNonNull(session);
		// Whatever object sits under this attribute is cast to a string map. newTokenMap stores a
		// ConcurrentHashMap there.
		return Optional.ofNullable(session.getAttribute("ueditorTokenMap"))
					.map(o -> (Map<String, String>) o)
					.orElseGet(()->newTokenMap(session));
	}

	private static Map<String, String> newTokenMap(HttpSession session){
		var result = new ConcurrentHashMap<String, String>();
		session.setAttribute("ueditorTokenMap",result);
		return result;
	}

	// 通过路径获取展示内容
	public static String rdToPlay(File file) throws IOException {
		if (EditorU.chkFile(file)) {
			var content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			content = EditorContU.compToPlay(content);
			return content;
		}
		// A file rejected by EditorU.chkFile yields an empty string rather than an error.
		return "";

	}

	// 通过路径获取编辑内容
	public static String rdToEdit(File file, HttpSession session) throws IOException {
		if (EditorU.chkFile(file)) {
			var content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			content = EditorContU.compToEdit(content, session);
			return content;
		}
		return "";
	}

	private static final String[] NOT_EMPTYCONTENT_SELECTOR = {"img","[wdimg]"};
	/**
	 * Content counts as blank only when its body has no visible text and holds neither an img
	 * element nor an element with a wdimg attribute. A lone image is therefore not blank.
	 */
	public static boolean isBlank(String content) {
		var body = Jsoup.parse(content).body();
		return body.text().trim().isEmpty() &&
				Stream.of(NOT_EMPTYCONTENT_SELECTOR).map(body::select).allMatch(ArrayList::isEmpty);
	}

	/**创建下载方法tokenId (img标签专用)*/
	public static String makeDownloadUrl(String src, List<String> tokenList) {
		// escParam lets the path sit inside the single-quoted value. For example a'b becomes a\'b.
		var param = "{type:'UEditor',path:'"+escParam(src)+"'}";
		var token = TokenU.makeToken(null,"dlByHttp",param,null,false);
		// The list variant records only the token, which display later hands to the cleanup
		// script.
		Optional.ofNullable(tokenList).ifPresent(l-> l.add(token));
		return "/service?ssToken="+token;
	}

	/**创建下载方法tokenId (img标签专用)*/
	public static String makeDownloadUrl(String src, Map<String, String> tokenMap) {
		var param = "{type:'UEditor',path:'"+escParam(src)+"'}";
		var token = TokenU.makeToken(null,"dlByHttp",param,null,false);
		// The map variant records token to original src, which reviseTokenSrc later reads back.
		Optional.ofNullable(tokenMap).ifPresent(m-> m.put(token,src));
		return "/service?ssToken="+token;
	}

	/**创建下载方法tokenId (img标签专用)*/
	public static String makeDownloadUrl(String src, HttpServletRequest request) {
		var param = "{type:'UEditor',path:'"+escParam(src)+"'}";
		var token = TokenU.makeToken(null,"dlByHttp",param,null,false);
		// The request variant stores the pair in the session token map and creates that map if it
		// is absent.
		rdTokenMap(request.getSession()).put(token,src);
		return "/service?ssToken="+token;
	}

	private static String escParam(String s) {
		// Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
		// added for each quote would be doubled too.
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
	}

}
