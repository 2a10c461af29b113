package org.eclipse.ebpm.graph.parser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Renders the stored SVG diagram of a process: as it is, or with each step of one process
 * instance filled with the colour of the state of the instance's latest transition into it. A
 * step is the SVG element whose id attribute is the step's node name.
 */
public class SvgParser {

	private static final int STATE_OPEN = 21;
	private static final int STATE_CLOSED = 22;
	private static final int STATE_FAULT = 23;

	private static final String COLOUR_OPEN = "yellow";
	private static final String COLOUR_CLOSED = "lightgreen";
	private static final String COLOUR_FAULT = "red";

	private String svg;
	private Long processInstanceId;
	private IProcessInfo info;

	/**
	 * A parser for the process view of the diagram; processId names the process the diagram
	 * belongs to.
	 */
	public SvgParser(long processId, String svg, IProcessInfo info) {
		this.svg = svg;
		this.info = info;
	}

	/**
	 * A parser for the view of one instance of the process.
	 */
	public SvgParser(long processId, long processInstanceId, String svg, IProcessInfo info) {
		this(processId, svg, info);
		this.processInstanceId = Long.valueOf(processInstanceId);
	}

	/**
	 * The stored diagram unchanged, once it is known to parse as XML.
	 */
	public String createProcessSvgString() throws Exception {
		parse();
		return svg;
	}

	/**
	 * The diagram with the fill of each reached step set by its state. States other than open,
	 * closed and fault, and ids that match no element, leave the diagram as it is.
	 */
	public String createProcessInstanceSvgString() throws Exception {
		if (processInstanceId == null) {
			throw new IllegalStateException("This parser was created without a process instance id");
		}
		Document document = parse();
		Map<String, Integer> stepStates = info.getStepStates(processInstanceId.longValue());
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			Integer state = stepStates.get(element.getAttribute("id"));
			String colour = (state == null) ? null : colourOf(state.intValue());
			if (colour != null) {
				setFill(element, colour);
			}
		}
		return serialize(document);
	}

	private static String colourOf(int state) {
		switch (state) {
		case STATE_OPEN:
			return COLOUR_OPEN;
		case STATE_CLOSED:
			return COLOUR_CLOSED;
		case STATE_FAULT:
			return COLOUR_FAULT;
		default:
			return null;
		}
	}

	/**
	 * Sets the fill attribute; a fill in the style attribute would win over it, so it is replaced
	 * there as well.
	 */
	private static void setFill(Element element, String colour) {
		element.setAttribute("fill", colour);
		String style = element.getAttribute("style");
		if (style.length() > 0) {
			StringBuilder newStyle = new StringBuilder();
			for (String declaration : style.split(";")) {
				String property = declaration.split(":", 2)[0].trim();
				if (property.length() > 0 && !property.equals("fill")) {
					newStyle.append(declaration.trim()).append(';');
				}
			}
			newStyle.append("fill:").append(colour);
			element.setAttribute("style", newStyle.toString());
		}
	}

	private Document parse() throws Exception {
		if (svg == null) {
			throw new IllegalArgumentException("The process has no SVG diagram");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// SVG files often name the SVG DTD: it is neither fetched nor are external entities resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// a parse error is thrown, not printed
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new InputSource(new StringReader(svg)));
	}

	private static String serialize(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DocumentType doctype = document.getDoctype();
		if (doctype != null) {
			if (doctype.getPublicId() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
			}
			if (doctype.getSystemId() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
		}
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

}
