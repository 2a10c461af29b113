package org.eclipse.ebpm.graph.parser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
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

	private static final Map<Integer, String> STATE_COLOURS = new HashMap<Integer, String>();
	static {
		STATE_COLOURS.put(21, "yellow");
		STATE_COLOURS.put(22, "lightgreen");
		STATE_COLOURS.put(23, "red");
	}

	private String svg;
	private long processInstanceId;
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
		this.processInstanceId = processInstanceId;
	}

	/**
	 * The stored diagram unchanged, once it is known to parse as XML.
	 */
	public String createProcessSvgString() throws Exception {
		parse();
		return svg;
	}

	/**
	 * The diagram with the fill of each reached step set by its state.
	 */
	public String createProcessInstanceSvgString() throws Exception {
		Document document = parse();
		Map<String, Integer> stepStates = info.getStepStates(processInstanceId);
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String colour = STATE_COLOURS.get(stepStates.get(element.getAttribute("id")));
			if (colour != null) {
				element.setAttribute("fill", colour);
			}
		}
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	private Document parse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// an SVG file may name the SVG DTD, which is not fetched
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// a parse error is thrown, not printed
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new InputSource(new StringReader(svg)));
	}

}
