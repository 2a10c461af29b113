package org.eclipse.ebpm.xmlutil;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Evaluates XPath expressions whose prefixes resolve against a given namespace context. Not safe
 * for use by several threads at once.
 */
public class EXMLUtils {

	private XPath xpath;

	public EXMLUtils(NamespaceContext namespaceContext) {
		xpath = XPathFactory.newInstance().newXPath();
		if (namespaceContext != null) {
			xpath.setNamespaceContext(namespaceContext);
		}
	}

	/**
	 * The string value of the expression evaluated on the node ("" when it selects nothing).
	 */
	public String valueOf(Node node, String expression) throws XPathExpressionException {
		return xpath.evaluate(expression, node);
	}

}
