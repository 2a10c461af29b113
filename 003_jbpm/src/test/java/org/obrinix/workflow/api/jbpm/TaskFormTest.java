/*
 * Exercises the form side of QueryAPI against the fixture's Order process. It covers the form
 * type, title and schema a human task reports, the Approve task's PDF filled from the instance's
 * XML_MESSAGE variable, and an FDF saved to the metadata database and read back as field values.
 * Tests that need an instance start their own and move it to Approve by ending Review. The fields
 * helper turns any PDF the API hands back into a name-to-value map for the assertions.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.Task;
import org.jbpm.JbpmConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.FormData;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.workflow.api.jbpm.pdf.PortableDocumentFormatDocument;
import org.xml.sax.InputSource;

/**
 * A task's form definition, its PDF, and a saved form read back.
 */
public class TaskFormTest {

	static final String TEMPLATE = "pdf://TaskForm.pdf";
	static QueryAPI api;

	@BeforeClass
	public static void setUp() {
		// Set before the QueryAPI is built, so the property is in place for every PDF call in the
		// class.
		System.setProperty("obrinix.pdf.templates.dir", "src/test/resources/pdf-templates");
		api = new QueryAPI(JbpmConfiguration.getInstance(), new ProcessEngine(user -> Collections.<String>emptyList()));
		WorkflowFixture.deploy();
	}

	@Test
	public void formDefinitionOfATask() {
		Task review = api.getHumanTask(WorkflowFixture.orderId, "Review");
		// The step's FormType text maps to a number: Dynamic on Review gives 1, PdfForm on Approve
		// gives 4, and NoForm on Read further down gives 0.
		assertEquals(Integer.valueOf(1), review.getFormType());
		assertEquals("Order review", review.getFormTitle());
		assertEquals("orderSchema", review.getSchemaDefinition().getName());
		assertEquals(WorkflowFixture.SCHEMA, review.getSchemaDefinition().getSchemaText());
		Task approve = api.getHumanTask(WorkflowFixture.orderId, "Approve");
		assertEquals(Integer.valueOf(4), approve.getFormType());
		// No SchemaMetadata row has the id ___NoIdRequired__, so the name comes back with null
		// schema text.
		assertEquals("___NoIdRequired__", approve.getSchemaDefinition().getName());
		assertNull(approve.getSchemaDefinition().getSchemaText());

		String tag = "Forms" + System.nanoTime();
		long processId = (Long) WorkflowFixture.inMetadata(s -> {
			Process process = WorkflowFixture.process(s, tag, "1");
			// Read names a schema id with no row behind it, and Broken names one whose row holds a
			// truncated schema.
			WorkflowFixture.step(s, process, "Read", "FormId", tag + "-missing", "FormType", "NoForm");
			WorkflowFixture.step(s, process, "Broken", "FormId", tag + "-bad", "FormType", "Dynamic");
			SchemaMetadata bad = new SchemaMetadata();
			bad.setIdSchema(tag + "-bad");
			bad.setDataSchema("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element");
			s.save(bad);
			return process.getIdProcess();
		});
		Task read = api.getHumanTask(processId, "Read");
		assertEquals(Integer.valueOf(0), read.getFormType());
		assertEquals(tag + "-missing", read.getSchemaDefinition().getName());
		assertNull(read.getSchemaDefinition().getSchemaText());
		try {
			// A schema that fails to parse fails the whole call, and the message names the schema
			// id.
			api.getHumanTask(processId, "Broken");
			fail("the schema does not parse");
		} catch (SpagicWorkflowException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(tag + "-bad"));
		}
	}

	@Test
	public void pdfOfATaskIsFilledFromTheInstance() throws Exception {
		String message = "<o:order xmlns:o=\"urn:order\"><o:customer>ACME</o:customer><o:amount>42</o:amount></o:order>";
		// XML_MESSAGE holds the order in the urn:order namespace under prefix o, matching the o:
		// prefixes in the Approve step's field xpaths.
		long id = WorkflowFixture.startOrder(Collections.<String, Object>singletonMap("XML_MESSAGE", message), null);
		long taskId = approveTask(id);
		Map<String, String> pdf = fields(api.getPDF(id, taskId).getInputStream());
		// Besides the two mapped fields, the filled form carries the process and task instance
		// ids, and each button submits to a URL built on the step's urlToSend host orders.test.
		assertEquals(String.valueOf(id), pdf.get("processInstanceId"));
		assertEquals(String.valueOf(taskId), pdf.get("taskInstanceId"));
		assertEquals("ACME", pdf.get("customerName"));
		assertEquals("42", pdf.get("amount"));
		assertEquals("http://orders.test:9092/completePDF/", pdf.get("completeButton"));
		assertEquals("http://orders.test:9092/savePDF/", pdf.get("saveButton"));
		// getPDF also leaves a FormData row for the instance and the step Approve that names the
		// template.
		FormData row = (FormData) WorkflowFixture.inMetadata(s -> AuditDBUtils.getFormDataByProcessInstanceIdAndStepName(s, id, "Approve"));
		assertEquals(TEMPLATE, row.getPdfName());

		// the same calls on their own: the empty template, and a template filled from a message
		assertEquals("", fields(api.getDataHandlerFromPDF(api.getEmptyPDF(TEMPLATE), "empty.pdf").getInputStream()).get("customerName"));
		Properties customer = new Properties();
		customer.put("parameterName", "customerName");
		// No prefix here, because this message has no namespace.
		customer.put("parameterValue", "/order/customer");
		DataHandler filled = api.fillDocument(Collections.singletonMap("1", customer), TEMPLATE
				, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<order><customer>ACME</customer></order>"))));
		// The DataHandler is named after the last path segment of the template URL and typed
		// application/pdf.
		assertEquals("TaskForm.pdf", filled.getName());
		assertEquals("application/pdf", filled.getContentType());
		assertEquals("ACME", fields(filled.getInputStream()).get("customerName"));
	}

	@Test
	public void savedFormIsReadBack() throws Exception {
		long id = WorkflowFixture.startOrder(new HashMap<String, Object>(), null);
		long taskId = approveTask(id);
		PDDocument form = ((PortableDocumentFormatDocument) api.getEmptyPDF(TEMPLATE)).getPdf();
		PDAcroForm acroForm = form.getDocumentCatalog().getAcroForm();
		acroForm.getField("processInstanceId").setValue(String.valueOf(id));
		acroForm.getField("taskInstanceId").setValue(String.valueOf(taskId));
		acroForm.getField("customerName").setValue("Bob");
		acroForm.getField("amount").setValue("7");
		// The field values are exported as FDF bytes, the form the database stores, and both
		// documents are closed once the bytes are written.
		FDFDocument fdf = acroForm.exportFDF();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fdf.save(bytes);
		fdf.close();
		form.close();
		WorkflowFixture.inMetadata(s -> {
			// Stored under the instance and the step name Approve, the same key getFDFfromDB reads
			// back by.
			AuditDBUtils.saveFDFtoDB(s, id, "Approve", bytes.toByteArray(), TEMPLATE);
			return null;
		});

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("processInstanceId", String.valueOf(id));
		expected.put("taskInstanceId", String.valueOf(taskId));
		expected.put("customerName", "Bob");
		expected.put("amount", "7");
		Map<String, String> filled = fields(api.getDataHandlerFromPDF(api.getFilledPDF(TEMPLATE, api.getFDFfromDB(id, "Approve")), "f.pdf").getInputStream());
		// The filled template also holds button fields, so only the four text fields are compared.
		filled.keySet().retainAll(expected.keySet());
		assertEquals(expected, filled);
		// The same values come back through the per-field and all-fields queries, keyed by
		// instance and task id.
		assertEquals("Bob", api.getPdfField("customerName", id, taskId));
		assertEquals(expected, api.getAllPdfFields(id, taskId));
	}

	/** Ends the instance's Review task and answers the id of the Approve task it opens. */
	private static long approveTask(long id) {
		// Review is ended and the process instance saved in one jBPM context, so the Approve task
		// it opens can be found in that same context.
		return (Long) WorkflowFixture.inJbpm(c -> {
			org.jbpm.taskmgmt.exe.TaskInstance review = WorkflowFixture.task(c, id, "Review");
			review.end();
			c.save(review.getProcessInstance());
			return WorkflowFixture.task(c, id, "Approve").getId();
		});
	}

	/** The PDF's text field values, and the URL each button submits to. */
	private static Map<String, String> fields(InputStream in) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		PDDocument pdf = PDDocument.load(in);
		try {
			for (Object o : pdf.getDocumentCatalog().getAcroForm().getFields()) {
				PDField field = (PDField) o;
				// A button gives its submit URL, the string at the action dictionary path A/F/F;
				// other fields give their value. Partial names are the keys, so of two fields
				// sharing one, the later wins.
				values.put(field.getPartialName(), "Btn".equals(field.getFieldType())
						? ((COSString) field.getDictionary().getObjectFromPath("A/F/F")).getString() : field.getValue());
			}
		} finally {
			// The document is closed even when reading a field fails.
			pdf.close();
		}
		return values;
	}

}
