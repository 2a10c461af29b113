/*
 * Builds an XPath NamespaceContext by scanning every element of a DOM document for xmlns
 * attributes and mapping each declared prefix to its URI. The context, such as one handed to
 * EXMLUtils, resolves only prefix to URI; the reverse lookups return no prefix.
 */
package org.eclipse.ebpm.xmlutil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Helpers over XML documents.
 */
public class DOM4JUtils {

	/**
	 * The namespaces declared anywhere in the document, by prefix; a default namespace
	 * (xmlns="...") has the empty prefix.
	 */
	public static NamespaceContext getNamespaceContext(Document document) {
		final Map<String, String> namespaces = new HashMap<String, String>();
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				if (attribute.getName().equals(XMLConstants.XMLNS_ATTRIBUTE)) {
					// Scopes are flattened into one map, so when a prefix is bound on several
					// elements the binding met last in document order wins.
					namespaces.put(XMLConstants.DEFAULT_NS_PREFIX, attribute.getValue());
				}
				else if (attribute.getName().startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
					// Strips the "xmlns:" part, so xmlns:ns="u" stores key "ns" with value "u".
					namespaces.put(attribute.getName().substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1), attribute.getValue());
				}
			}
		}
		return new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.get(prefix);
				// An unknown prefix yields the empty URI instead of null.
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return Collections.<String>emptyList().iterator();
			}
		};
	}

}
