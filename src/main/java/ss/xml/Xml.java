/*
 * Wraps a dom4j Document whose root element name a subclass fixes, and gives path-based reads and
 * writes on it. Both constructors check the root name before the object is used. Reads go through
 * rdNode, which treats a path starting with a slash as document-relative and any other as
 * root-relative, then convert the hit to text, an Integer or request attributes via pathMap.
 * Writes go through fetchNode, which returns an existing node or asks a NodeMaker cached per path
 * to build one. saveDoc writes the tree back as pretty-printed UTF-8.
 */
package ss.xml;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import ss.cmn.lambda.LambdaFunction;
import ss.cmn.wrapper.ThrowableWrap;
import ss.log.SsLog;
import ss.xml.impl.DefNodeMaker;

/**
 * xml帮助操作类
 *
 */
public abstract class Xml {

	/**
	 * Called from the constructor before subclass fields are initialised, so an override must not
	 * depend on instance fields.
	 */
	public abstract String rdRootName();

	/**
	 * Maps request attribute names to paths; TreeMap makes wrReq set them in key order.
	 */
	protected Map<String, String> pathMap = new TreeMap<>();
	
	public Document doc;
	
	public Element root;
	
	/**
	 * One NodeMaker per path, built on first write to a missing node and reused afterwards.
	 */
	private final Map<String, NodeMaker> nodeMakerMap = new ConcurrentHashMap<>();

	public Xml(Document doc) {

		this.doc = doc;
		root = doc.getRootElement();
		
		chkRootName();
	}
	
	public Xml(File appXmlFile) throws DocumentException, IOException {
		// The file is parsed by XmlU.rdByFile with no error handler, skipping any BOM.
		this(XmlU.rdByFile(appXmlFile, null));
	}
	
	public void chkRootName() {

		String name = root.getName();
		if (!rdRootName().equals(name)) {
			String message = "xml不匹配：rootName:" + rdRootName() + ";实际：" + name;
			throw new RuntimeException(message);
		}
	}

	public long clearNode(String xPath) {

		// Each selected node is detached from its parent; the count is of remove results that pass
		// the equalsTo(true) filter.
		return this.selNodeList(xPath).stream()
			.map(n -> n.getParent().remove(n))
			.filter(LambdaFunction.equalsTo(true)).count();
	}

	/**
	 * 按路径选取节点列表.
	 * 以'/'开始的路径从doc找, 否则从root找.
	 * @param xPath	写法按照dom4j即可
	 * @return
	 */
	public List<Node> selNodeList(String xPath) {

		if (xPath.startsWith("/")) {
			return doc.selectNodes(xPath);
		} else {
			return root.selectNodes(xPath);
		}
	}
	
	public void saveDoc(File dest) {
		

		// A null dest writes nothing; otherwise the file is overwritten, and the XMLWriter is
		// closed before the FileWriter.
		Optional.ofNullable(dest).ifPresent(LambdaFunction.consumer(xf -> {
			
			try (Writer w = new FileWriter(xf, StandardCharsets.UTF_8)) {
				
				OutputFormat format = OutputFormat.createPrettyPrint();
				
				format.setEncoding("UTF-8");

				XMLWriter xw = null;
				
				try {
					
					xw = new XMLWriter(w, format);
					
					xw.write(doc);
					
				} finally {
					if (xw != null) {
						xw.close();
					}
				}
			}
		}));
	}
	
	public void wrReq(HttpServletRequest request) {
		
		// A path with no match stores null under its key.
		pathMap.forEach((requestKey, xpath) -> 
		request.setAttribute(requestKey, rdStrAtr(xpath, null)));
	}


	public static Document makeDoc(final String rootName, final String bizName) {

		Document doc = DocumentHelper.createDocument();
		Element r = doc.addElement(rootName);
		if (bizName != null) {
			r.addAttribute("biz", bizName);
		}
		return doc;
	}
	

	/**
	 * 获得节点.
	 * 路径写法：
	 * <pre>
	 * 	从doc找：传入的path以'/'开始 如 /infMsg/xx
	 * 	从root找：其它写法
	 * </pre>
	 * @param xPath
	 * @return
	 */
	protected Optional<Node> rdNode(String xPath) {

		Node nd;

		if (xPath.startsWith("/")) {
			nd = doc.selectSingleNode(xPath);
		} else {
			nd = doc.getRootElement().selectSingleNode(xPath);
		}
		return Optional.ofNullable(nd);
	}

	/**
	 * 节点转字符串.
	 * 可能是节点、可能是属性.
	 * @param xPath
	 * @param defVal
	 * @return
	 */
	public String rdStrAtr(String xPath, String defVal) {

		return rdNode(xPath).map(n -> {

			// A matched text or comment node yields null here, which Optional turns empty, so
			// defVal is returned as for no match.
			if (n instanceof Element) {

				return ((Element) n).getTextTrim();
			} else if (n instanceof Attribute) {

				return ((Attribute) n).getValue();
			}
			return null;
		}).orElse(defVal);
	}
	
	public Integer rdIntAtr(String xPath, Integer defVal) {
		
		// Element text is trimmed but attribute values are not: element " 42 " gives 42, attribute
		// " 42" makes Integer.valueOf throw NumberFormatException; blank gives defVal.
		return Optional.ofNullable(rdStrAtr(xPath, null))
				.filter(StringUtils::isNotBlank)
				.map(Integer::valueOf)
				.orElse(defVal);
	}
	

	/**
	 * 	写入节点内容, 返回是否产生变化.
	 *  节点不存在时会创建.
	 *  
	 * @param xpath
	 * @param value 为空时写入空串
	 * @return
	 */
	public boolean wrAtrVal(final String xpath, Object value) {

		String ori;
		// null becomes "", and 5 becomes "5", so the casts below always see a String.
		value = Optional.ofNullable(value).map(String::valueOf).orElse("");
		Node node = fetchNode(xpath);

		ori = null;
		if (node instanceof Element element) {
			ori = element.getTextTrim();
			element.setText((String) value);
		} else if (node instanceof Attribute attribute) {
			ori = attribute.getValue();
			attribute.setValue((String) value);
		} else {
			SsLog.print("!!" + node);
		}

		// True only if a previous value existed and differs: old text "a" with value 5 returns
		// true, old "5" with value 5 returns false, and any other node type returns false.
		return ori != null && !ori.equals(value);
	}

	protected Node fetchNode(final String xpath) {

		return rdNode(xpath).orElseGet(() -> makeNode(xpath));
	}

	private Node makeNode(final String xPath) {

		try {
			// computeIfAbsent keeps a single maker per path even under concurrent writes; any
			// failure is rethrown through ThrowableWrap.wrap.
			NodeMaker nodeCreater = this.nodeMakerMap.computeIfAbsent(xPath, LambdaFunction.function(DefNodeMaker::new));
			return nodeCreater.doMakeNode(this);
		} catch (Exception e) {
			throw ThrowableWrap.wrap(e);
		}
	}
}
