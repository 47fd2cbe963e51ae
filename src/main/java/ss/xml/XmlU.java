package ss.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

public class XmlU {

	/**
	 * Each thread gets its own reader, so concurrent parses never share one.
	 */
	private static final ThreadLocal<SAXReader> thdReader = new ThreadLocal<>();

	private static final OutputFormat outputFormat;

	private static final Logger log4j;

	static {

		outputFormat = OutputFormat.createPrettyPrint();
		outputFormat.setEncoding("UTF-8");

		log4j = LogManager.getLogger(XmlU.class);
	}

	public static Document rdByFileName(String xmlFile) {

		return rdByFile(new File(xmlFile), null);
	}
	
	/**
	 * Parse and I/O errors are logged and turned into a null result, so callers must check for
	 * null.
	 */
	public static Document rdByFile(final File file, final XMLErrorHandler handler) {
		
		// 跳过文件开头可能存在的 BOM
		try (InputStream fis = new FileInputStream(file);
				BOMInputStream bomis = 
						BOMInputStream.builder().setInputStream(fis).get();) {
			
			return rdByStream(bomis, handler);
		} catch (IOException | DocumentException e) {
			log4j.error("XmlU.rdByFile( 异常", e);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static Document rdByStream(final InputStream input, final XMLErrorHandler handler)
			throws DocumentException {
			
		// A null handler leaves whatever handler this thread's reader already has.
		if (handler != null) {
			fetchReader().setErrorHandler(handler);
		}
			
		return fetchReader().read(input);
	}
	
	public static Map<String, Object> rdMapByFile(File file) {

		Map<String, Object> json = new HashMap<String, Object>();
		Document doc = rdByFile(file, null);
		if (doc == null) { // 配置的模板文件可能不在
			return json;
		}
		// Only attributes of the root's direct children are read; a repeated name keeps the later
		// one, so <r><a k="1"/><b k="2"/></r> gives {k=2}; a missing file gives an empty map.
		for (Element ele : doc.getRootElement().elements()) {

			for (Attribute attr : ele.attributes()) {
				json.put(attr.getName(), attr.getValue());
			}
		}
		return json;
	}

	/**
	 *  将业务报文转成Document对象
	 * @param str 业务报文
	 * @return 
	 */
	public static Document toDoc(final CharSequence str, final XMLErrorHandler handler) throws DocumentException {

		// getBytes uses UTF-8, so the bytes must agree with the encoding
		// the parser assumes.
		try (InputStream in = new ByteArrayInputStream(str.toString().getBytes(StandardCharsets.UTF_8))) {
			return rdByStream(in, handler);
		} catch (IOException e) {
			log4j.error("XmlU.toDoc( 异常", e);
			// Wrapping keeps the method's only checked exception a DocumentException.
			throw new DocumentException(e);
		}
	}
	
	public static void saveDoc(Document doc, File dest) throws IOException {
		
		Writer writer = null;
		try {
			writer = new FileWriter(dest, StandardCharsets.UTF_8);
			XMLWriter xWriter = null;
			try {
				xWriter = new XMLWriter(writer, outputFormat);
				xWriter.write(doc);
			} finally {
				// Errors from flushing or closing are logged, not thrown, and the FileWriter is
				// still closed quietly afterwards.
				try {
					xWriter.flush();
					xWriter.close();
				} catch (Exception e) {
					log4j.error("XmlU.toDoc( 异常", e);
				}
			}
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
	
	private static SAXReader fetchReader() {

		// Created lazily on a thread's first parse and kept for that thread's later calls.
		if (thdReader.get() == null) {
			thdReader.set(newReader());
		}
		return thdReader.get();
	}

	private static SAXReader newReader() {
		
		SAXReader _reader = new SAXReader(false);
		_reader.setValidation(false);
		try {
			
			// Stops the parser fetching DTDs named in a DOCTYPE.
			_reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// 不解析外部实体
			_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			// Binds the j2ee prefix so XPath expressions on parsed documents can write j2ee:name.
			Map<String, String> namespaceURIs = new HashMap<>();
			namespaceURIs.put("j2ee", "http://java.sun.com/xml/ns/j2ee");
			_reader.getDocumentFactory().setXPathNamespaceURIs(namespaceURIs);
		} catch (SAXException e) {
			log4j.error("XmlU.newReader() 异常", e);
		}
		return _reader;
	}

	public static int delCmt(Branch node) {
		
		return XmlU.doDelCmt(node.nodeIterator());

	}
	
	/**
	 * Removing through the iterator deletes comments while walking; a root with one comment and a
	 * child holding two returns 3.
	 */
	private static int doDelCmt(Iterator<Node> it) {

		int count = 0;
		while (it.hasNext()) {

			Node n = it.next();
			if (n.getNodeType() == Node.COMMENT_NODE) {

				it.remove();

				count++;
			} else if (n instanceof DefaultElement e) {
				
				// Only DefaultElement children are descended into, so comments under other element
				// implementations are left in place.
				count += doDelCmt(e.nodeIterator());
			}
		}
		return count;
	}
	
}
