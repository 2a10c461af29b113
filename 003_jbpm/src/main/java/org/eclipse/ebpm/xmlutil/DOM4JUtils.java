package org.eclipse.ebpm.xmlutil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

	private DOM4JUtils() {
	}

	/**
	 * The namespaces declared anywhere in the document, prefix -> uri; a default namespace
	 * (xmlns="...") has the empty prefix. When a prefix is declared more than once, the first
	 * declaration in document order wins. Works on namespace-aware and plain DOM trees alike.
	 */
	public static NamespaceContext getNamespaceContext(Document document) {
		Map<String, String> namespaces = new LinkedHashMap<String, String>();
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				String attributeName = attribute.getName();
				String prefix = null;
				if (attributeName.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
					prefix = XMLConstants.DEFAULT_NS_PREFIX;
				} else if (attributeName.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
					prefix = attributeName.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1);
				}
				if (prefix != null && !namespaces.containsKey(prefix)) {
					namespaces.put(prefix, attribute.getValue());
				}
			}
		}
		return new DeclaredNamespaceContext(namespaces);
	}

	/**
	 * A fixed prefix -> uri map, plus the xml and xmlns prefixes every document has.
	 */
	private static class DeclaredNamespaceContext implements NamespaceContext {

		private Map<String, String> namespaces;

		DeclaredNamespaceContext(Map<String, String> namespaces) {
			this.namespaces = namespaces;
		}

		public String getNamespaceURI(String prefix) {
			if (prefix == null) {
				throw new IllegalArgumentException("Null prefix");
			}
			if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
				return XMLConstants.XML_NS_URI;
			}
			if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}
			String uri = namespaces.get(prefix);
			return (uri == null) ? XMLConstants.NULL_NS_URI : uri;
		}

		public String getPrefix(String namespaceURI) {
			Iterator<String> prefixes = getPrefixes(namespaceURI);
			return prefixes.hasNext() ? prefixes.next() : null;
		}

		public Iterator<String> getPrefixes(String namespaceURI) {
			if (namespaceURI == null) {
				throw new IllegalArgumentException("Null namespace URI");
			}
			List<String> prefixes = new ArrayList<String>();
			if (namespaceURI.equals(XMLConstants.XML_NS_URI)) {
				prefixes.add(XMLConstants.XML_NS_PREFIX);
			} else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
				prefixes.add(XMLConstants.XMLNS_ATTRIBUTE);
			} else {
				for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
					if (namespace.getValue().equals(namespaceURI)) {
						prefixes.add(namespace.getKey());
					}
				}
			}
			return prefixes.iterator();
		}

	}

}
