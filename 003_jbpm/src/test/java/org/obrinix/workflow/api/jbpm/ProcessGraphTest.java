/*
 * Checks that a process graph comes back exactly as the stored SVG, and that an instance graph
 * recolours the nodes its own recorded transitions reach. It also checks that a stored diagram
 * which fails to parse surfaces as SpagicWorkflowException wrapping a SAXException. Both tests
 * share one QueryAPI and the fixture's deployed Order process.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.jbpm.JbpmConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessDiagram;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The SVG graphs of a process and of one of its instances.
 */
public class ProcessGraphTest {

	static QueryAPI api;

	@BeforeClass
	public static void setUp() {
		// The ProcessEngine gets a lambda that answers an empty list for every user. deploy()
		// returns at once after its first run, so several test classes can call it.
		api = new QueryAPI(JbpmConfiguration.getInstance(), new ProcessEngine(user -> Collections.<String>emptyList()));
		WorkflowFixture.deploy();
	}

	@Test
	public void graphsOfAProcessAndOfARunningInstance() throws Exception {
		assertEquals(WorkflowFixture.DIAGRAM, api.getProcessGraph(WorkflowFixture.orderId));
		long id = WorkflowFixture.startOrder(new HashMap<String, Object>(), null);
		long other = WorkflowFixture.startOrder(new HashMap<String, Object>(), null);
		WorkflowFixture.inMetadata(s -> {
			WorkflowFixture.transition(s, id, "start", "Review", 23);
			WorkflowFixture.transition(s, id, "start", "Review", 21);
			WorkflowFixture.transition(s, other, "Review", "Approve", 22);
			return null;
		});
		String svg = api.getProcessInstanceGraph(id);
		// the latest transition into Review wins; Approve, reached only by another instance, stays as drawn
		assertEquals("yellow", fill(svg, "Review"));
		assertEquals("white", fill(svg, "Approve"));
	}

	@Test
	public void diagramThatDoesNotParseRaisesTheWorkflowException() {
		long processId = (Long) WorkflowFixture.inMetadata(s -> {
			// nanoTime gives each run a process name no earlier run used, since the committed
			// metadata rows stay in the database.
			Process process = WorkflowFixture.process(s, "BrokenDiagram" + System.nanoTime(), "1");
			ProcessDiagram diagram = new ProcessDiagram();
			diagram.setProcess(process);
			// The element is never closed, so parsing it stops with a SAXException.
			diagram.setSvgDiag("<svg><rect id=\"Review\"");
			s.save(diagram);
			return process.getIdProcess();
		});
		try {
			api.getProcessGraph(processId);
			fail("the diagram does not parse");
		} catch (SpagicWorkflowException e) {
			assertTrue(e.getCause() instanceof SAXException);
		}
	}

	private static String fill(String svg, String id) throws Exception {
		// Evaluates the fill attribute of the element with that id as a string, which is empty
		// when no element matches. The id sits inside single quotes in the expression.
		return XPathFactory.newInstance().newXPath().evaluate("//*[@id='" + id + "']/@fill"
				, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(svg))));
	}

}
