/*
 * Pairs an XPath with a way to build the node it names.
 */
package ss.xml;

import org.dom4j.Node;

/**
 * 节点创建接口
 */
public interface NodeMaker {

	public abstract String rdXpath();
	

	public abstract <H extends Xml> Node doMakeNode(H xml);

	/**
	 * Evaluated on the document node, so a relative rdXpath is resolved from the document rather
	 * than from the root element.
	 */
	public default <H extends Xml> Node selNode(H xml) {
		return xml.doc.selectSingleNode(rdXpath());
	}

}
