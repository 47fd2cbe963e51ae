/*
 * Finds or builds the dom4j node that an XPath names. The constructor parses the expression with
 * Jaxen. doMakeNode returns selNode's result when it is non-null. Otherwise it walks the steps
 * rdStepList accepts, starting from the document for a leading "/" or from the root element. At
 * each local name it descends to an existing child, or appends an element or an empty attribute
 * where none exists, so repeated calls reuse nodes created earlier.
 */
package ss.xml.impl;

import java.util.List;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;
import org.jaxen.expr.AllNodeStep;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.Step;
import org.jaxen.saxpath.Axis;

import ss.xml.NodeMaker;
import ss.xml.Xml;

public class DefNodeMaker implements NodeMaker
{
	private final String xpathStr;
	private final Dom4jXPath xpath;
	
	public DefNodeMaker(String xPath) throws JaxenException 
	{
		xpathStr = xPath;
		xpath = new Dom4jXPath(xPath);
	}
	
	@Override
	public Node doMakeNode(Xml helper)
	{
		Document doc = helper.doc;
		String rootName = helper.rdRootName();
		
		Node result;
		if ((result = selNode(helper)) != null) {
			return result;
		}
		
		Object object;
		if (xpathStr.startsWith("/")) {
			object = doc;
		}
		else {
			object = doc.getRootElement();
		}
		
		for (Step step : rdStepList()) {
			String type = Axis.lookup(step.getAxis());
			
			if (!(step instanceof NameStep)) {
				throw new RuntimeException("不支持的 Step 类型 " + step.getClass() + "：" + step);
			}
			NameStep nameStep = (NameStep)step;
			String name = nameStep.getLocalName();
			// A step matching the root name, as "cfg" in "/cfg/db", moves onto the existing root
			// rather than adding a second element under the document.
			if (object == doc && rootName.contentEquals(name)) {
				object = doc.getRootElement();
				continue;
			}
			
			// The lookup uses the bare local name, so for "/cfg/db/@url" the step "url" is sought
			// as a child element. When none exists, the attribute branch adds url with an empty
			// value and returns that attribute.
			Node node = ((Node)object).selectSingleNode(name);
			if (node != null) {
				object = node;
			}
			else {
				// An axis other than child or attribute with no match leaves the current node
				// unchanged.
				switch (type) {
					case "child":
						object = addElement((Node)object, name);
						break;
					
					case "attribute":
						object = addAttribute((Node)object, name);
						break;
				}
			}
		}
		
		return (Node)object;
	}


	@Override
	public String rdXpath() {
		return xpathStr;
	}
	
	private Node addElement(Node par, String name) {
		if (par instanceof Branch) {
			return ((Branch) par).addElement(name);
		}
		throw new RuntimeException("par is not Element " + par + "：" + par.getClass());		
	}
	
	private Node addAttribute(Node par, String name) {
		if (par instanceof Element) {
			((Element) par).addAttribute(name, "");
			return ((Element) par).attribute(name);
		}
		throw new RuntimeException("par is not Element " + par + "：" + par.getClass());
	}
	
	public List<Step> rdStepList()
	{
		
		Expr rootExpr = this.xpath.getRootExpr();

		if (!(rootExpr instanceof LocationPath)) {
			throw new RuntimeException("不是locationpath");
		}
		
		List<Step> steps = ((LocationPath) rootExpr).getSteps();

		if (hasAllNodeStep(steps)) {
			throw new RuntimeException("不支持 “//”");
		}
		
		if (hasFunctionCall(steps)) {
			throw new RuntimeException("暂不支持函数 “[xxxx('xxxx')]”");
		}
		
		if (hasBinaryExpr(steps)) {
			throw new RuntimeException("暂不支持 “[@abcd=111]”");
		}
		
		return steps;
	}
	
	private boolean hasAllNodeStep(List<Step> yList) {
		return yList.stream().anyMatch(s -> s instanceof AllNodeStep);
	}
	
	private boolean hasFunctionCall(List<Step> yList) {
		return yList.stream().anyMatch(s->{
			return s.getPredicates().stream().anyMatch(p -> p instanceof FunctionCallExpr);
		});
	}

	private boolean hasBinaryExpr(List<Step> yList) {
		return yList.stream().anyMatch(s -> {
			List<Predicate> pList = s.getPredicates();
			return pList.stream().map(Predicate::getExpr).anyMatch(p -> p instanceof BinaryExpr);
		});
	}

}
