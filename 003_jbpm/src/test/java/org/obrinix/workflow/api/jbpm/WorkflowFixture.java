/*
 * Builds the shared test data once per JVM. deploy() parses order-process.xml into jBPM, then
 * writes the matching metadata rows: processes, steps with property pairs, a transition, a
 * subprocess link, a schema and a diagram. It records the generated ids in static fields.
 * startOrder creates a jBPM instance and its metadata twin and signals it into Review. inJbpm and
 * inMetadata wrap each unit of work in a fresh jBPM context or Hibernate session and close it
 * afterwards; the other helpers expect to run inside one of them.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.Date;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.PoolInstance;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessDiagram;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.SubProcess;
import org.obrinix.metadb.model.Transition;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.TransitionState;

/**
 * Test data shared by the parts' tests: the Order process (order-process.xml) deployed to jBPM
 * with its metadata rows, two versions of a Payment process it calls, and Order instances.
 */
public class WorkflowFixture {

	public static final String ORDER = "Order";
	public static final String PAYMENT = "Payment";
	/**
	 * Both nodes are white, the colour the graph test expects for a node this instance's
	 * transitions have not reached.
	 */
	public static final String DIAGRAM = "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect id=\"Review\" fill=\"white\"/>"
			+ "<rect id=\"Approve\" fill=\"white\"/></svg>";
	public static final String SCHEMA = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"order\" type=\"xs:string\"/></xs:schema>";

	/**
	 * Stays 0 until deploy() has run; deploy() checks it to run only once.
	 */
	public static long orderId;
	public static long payment9Id;
	public static long payment10Id;

	/**
	 * One callback shape for both resources. The result comes back as a plain Object, so callers
	 * cast it.
	 */
	public interface Work<C> {
		Object run(C context);
	}

	/**
	 * Synchronized together with the orderId check, so repeated or parallel calls from different
	 * test classes insert the rows only once.
	 */
	public static synchronized void deploy() {
		if (orderId != 0) {
			return;
		}
		inJbpm(new Work<JbpmContext>() {
			public Object run(JbpmContext context) {
				// The jBPM definition is deployed in its own context before any metadata row is
				// written.
				context.deployProcessDefinition(ProcessDefinition.parseXmlResource("order-process.xml"));
				return null;
			}
		});
		inMetadata(new Work<Session>() {
			public Object run(Session s) {
				Process order = process(s, ORDER, "1", "IsStandalone", "true", "Category", "sales");
				// Version 10 is saved before version 9, and "10" sorts before "9" as text. So
				// neither save order nor text order puts 10 last, yet the query tests expect it as
				// the latest Payment.
				Process payment10 = process(s, PAYMENT, "10", "IsStandalone", "false");
				payment9Id = process(s, PAYMENT, "9").getIdProcess();
				payment10Id = payment10.getIdProcess();
				orderId = order.getIdProcess();
				step(s, order, "start");
				// Codes and values alternate: Review gets seven pairs, among them the indexed task
				// attribute priority=high and the form settings.
				Step review = step(s, order, "Review", "im.servicebindingname", "HumanTask", "NumberOfTaskAttributes", "1"
						, "TaskAttributes[0].name", "priority", "TaskAttributes[0].value", "high"
						, "FormId", "orderSchema", "FormType", "Dynamic", "FormTitle", "Order review");
				review.setDocumentation("Check the order".getBytes());
				review.setDocumentationMimeType("text/plain");
				review.setDocumentationFileName("review.txt");
				// Review leads to the Decide step, whose outgoing values approve and reject are
				// what the query tests expect as Review's outgoing values.
				Transition toDecision = new Transition();
				toDecision.setStepByIdStepSource(review);
				toDecision.setStepByIdStepTarget(step(s, order, "Decide", "im.servicebindingname", "Decision"
						, "OutGoingValue1", "approve", "OutGoingValue2", "reject"));
				s.save(toDecision);
				step(s, order, "Approve", "im.servicebindingname", "HumanTask", "pdfDocument", "pdf://TaskForm.pdf"
						, "urlToSend", "orders.test", "numberOfParameters", "2"
						, "fields[0].fieldName", "customerName", "fields[0].xpath", "/o:order/o:customer"
						, "fields[1].fieldName", "amount", "fields[1].xpath", "/o:order/o:amount"
						, "FormId", "___NoIdRequired__", "FormType", "PdfForm");
				step(s, order, "end");
				SubProcess subProcess = new SubProcess();
				subProcess.setProcessByIdProcess(order);
				subProcess.setProcessByIdSubprocess(payment10);
				// The SubProcess row links the Pay step to Payment 10, not to version 9.
				subProcess.setStepByIdStep(step(s, order, "Pay", "im.isStepSubprocess", "true", "SubProcess", PAYMENT));
				s.save(subProcess);
				SchemaMetadata schema = new SchemaMetadata();
				schema.setIdSchema("orderSchema");
				schema.setDataSchema(SCHEMA);
				s.save(schema);
				ProcessDiagram diagram = new ProcessDiagram();
				diagram.setProcess(order);
				diagram.setSvgDiag(DIAGRAM);
				s.save(diagram);
				return null;
			}
		});
	}

	/**
	 * Starts an Order instance with the given variables and its metadata row, and moves it to the
	 * Review task. A child instance shares its parent's pool. Returns the metadata instance id.
	 */
	public static long startOrder(final Map<String, Object> variables, final Long parentInstanceId) {
		deploy();
		return (Long) inJbpm(new Work<JbpmContext>() {
			public Object run(JbpmContext context) {
				// Variables are set before the first save, so they are stored with the new
				// instance.
				final org.jbpm.graph.exe.ProcessInstance jbpmInstance = context.newProcessInstance(ORDER);
				jbpmInstance.getContextInstance().setVariables(variables);
				context.save(jbpmInstance);
				// The metadata row is written and committed in its own Hibernate session while the
				// jBPM context is still open.
				Long id = (Long) inMetadata(new Work<Session>() {
					public Object run(Session s) {
						ProcessInstance instance = new ProcessInstance();
						instance.setProcess((Process) s.get(Process.class, orderId));
						instance.setIdCorrelation(ProcessEngine.createObrinixCorrelationId(jbpmInstance));
						instance.setStartdate(new Date());
						// A top-level instance gets a new pool, while a child reuses its parent's.
						// The parent id must name an existing row, or getPoolInstance is called on
						// null.
						if (parentInstanceId == null) {
							PoolInstance pool = new PoolInstance();
							s.save(pool);
							instance.setPoolInstance(pool);
						}
						else {
							ProcessInstance parent = (ProcessInstance) s.get(ProcessInstance.class, parentInstanceId);
							instance.setParentProcessInstance(parent);
							instance.setPoolInstance(parent.getPoolInstance());
						}
						s.save(instance);
						return instance.getIdProcessInstance();
					}
				});
				// Signalling only after the metadata row exists moves the token from start to
				// Review, creating the Review task the tests look up.
				jbpmInstance.signal();
				context.save(jbpmInstance);
				return id;
			}
		});
	}

	/**
	 * The open jBPM task instance of that name in the metadata process instance.
	 */
	public static TaskInstance task(JbpmContext context, long processInstanceId, String name) {
		// Maps the metadata instance id to the jBPM instance id through ProcessEngine, then scans
		// that jBPM instance's tasks.
		long jbpmId = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId).getJbpmProcessInstanceId();
		for (Object task : context.loadProcessInstance(jbpmId).getTaskMgmtInstance().getTaskInstances()) {
			// Ended tasks are skipped, so once Review has ended a lookup of Review answers null.
			if (((TaskInstance) task).getName().equals(name) && !((TaskInstance) task).hasEnded()) {
				return (TaskInstance) task;
			}
		}
		return null;
	}

	/**
	 * Records a transition instance of the Order instance between two of its nodes.
	 */
	public static void transition(Session s, long processInstanceId, String from, String to, int state) {
		TransitionInstance transition = new TransitionInstance();
		transition.setProcessInstance((ProcessInstance) s.get(ProcessInstance.class, processInstanceId));
		// Steps are always looked up on the Order process version 1, whatever process the instance
		// belongs to.
		transition.setStepByIdStepSource(AuditDBUtils.getNamedStepForProcess(s, orderId, ProcessEngine.getStepLocalNamePart(ORDER, "1", from)));
		transition.setStepByIdStepTarget(AuditDBUtils.getNamedStepForProcess(s, orderId, ProcessEngine.getStepLocalNamePart(ORDER, "1", to)));
		// The state is loaded by its numeric id; an id with no TransitionState row leaves the
		// state null.
		transition.setTransitionState((TransitionState) s.get(TransitionState.class, state));
		transition.setTransitionStart(new Date());
		s.save(transition);
	}

	/**
	 * A step of the process for the node, with code/value pairs as its properties.
	 */
	public static Step step(Session s, Process process, String node, String... properties) {
		Step step = new Step();
		step.setName(ProcessEngine.getStepLocalNamePart(process.getName(), process.getProcessVersion(), node));
		step.setProcess(process);
		s.save(step);
		// Properties come in code/value pairs. An odd count reads past the array end on the last
		// code and throws ArrayIndexOutOfBoundsException after the step is saved.
		for (int i = 0; i < properties.length; i += 2) {
			PropertyStep link = new PropertyStep();
			link.setStep(step);
			// Step properties carry no process; they belong to the step only through the
			// PropertyStep link row.
			link.setProperty(property(s, null, properties[i], properties[i + 1]));
			s.save(link);
		}
		return step;
	}

	public static Process process(Session s, String name, String version, String... properties) {
		Process process = new Process();
		process.setName(name);
		process.setProcessVersion(version);
		process.setNamespace("urn:obrinix:test");
		// Every process gets the same namespace and technology id.
		process.setIdTechnology(6L);
		s.save(process);
		for (int i = 0; i < properties.length; i += 2) {
			// Process properties hang directly on the process, with no link row.
			property(s, process, properties[i], properties[i + 1]);
		}
		return process;
	}

	private static Property property(Session s, Process process, String code, String value) {
		Property property = new Property();
		property.setProcess(process);
		property.setCode(code);
		property.setValue(value);
		s.save(property);
		return property;
	}

	public static Object inJbpm(Work<JbpmContext> work) {
		JbpmContext context = JbpmConfiguration.getInstance().createJbpmContext();
		try {
			return work.run(context);
		}
		finally {
			// Closed even when the work throws.
			context.close();
		}
	}

	public static Object inMetadata(Work<Session> work) {
		Session session = HibernateUtil.getSessionFactory().openSession();
		// Each call has its own session and transaction, so other sessions see this work only
		// after the commit.
		Transaction tx = session.beginTransaction();
		try {
			Object result = work.run(session);
			tx.commit();
			return result;
		}
		finally {
			// A callback that throws leaves the transaction uncommitted, and the session is still
			// closed.
			session.close();
		}
	}

}
