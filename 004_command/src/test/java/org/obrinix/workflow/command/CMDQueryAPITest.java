/*
 * Asks each QueryAPI query through CMDQueryAPI, which packs it into a CmdObject that
 * QueryCommandProcessEngine unpacks and runs on the real QueryAPI. Every assertion therefore also
 * checks the parameter keys both sides agree on. All tests share one database and the fixture's
 * Order and Payment definitions. Tests that need instances start their own, so lists that other
 * tests also fill are checked for inclusion rather than equality. names turns returned arrays into
 * sorted lists, while taskIds keeps the order returned.
 */
package org.obrinix.workflow.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.obrinix.workflow.api.jbpm.WorkflowFixture.ORDER;
import static org.obrinix.workflow.api.jbpm.WorkflowFixture.PAYMENT;
import static org.obrinix.workflow.api.jbpm.WorkflowFixture.orderId;
import static org.obrinix.workflow.api.jbpm.WorkflowFixture.payment10Id;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;

import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.Process;
import org.eclipse.ebpm.workflow.api.ProcessInstance;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.SubProcessTask;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.Variable;
import org.jbpm.JbpmConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obrinix.stubs.StubProfileService;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.api.jbpm.QueryAPI;
import org.obrinix.workflow.api.jbpm.WorkflowFixture;

/**
 * The QueryAPI jobs, each asked through CMDQueryAPI and the command engine as the program joins
 * them.
 */
public class CMDQueryAPITest {

	/**
	 * The command path the tests ask through; queryAPI is the same QueryAPI, called directly for
	 * the one listing checked without commands.
	 */
	private static IQueryAPI api;
	private static QueryAPI queryAPI;

	@BeforeClass
	public static void setUp() {
		// Roles for the stub profile service: carla is a clerk, root is SuperUser and clerk, and
		// any other actor has no entry.
		Properties roles = new Properties();
		roles.setProperty("carla", "clerk");
		roles.setProperty("root", "SuperUser,clerk");
		ProcessEngine engine = new ProcessEngine(new StubProfileService(roles));
		queryAPI = new QueryAPI(JbpmConfiguration.getInstance(), engine);
		api = new CMDQueryAPI(new QueryCommandProcessEngine(queryAPI));
		WorkflowFixture.deploy();
	}

	private static long start(String customer) {
		Map<String, Object> variables = new HashMap<String, Object>();
		// The customer variable is what the variable filters in the work-list test match on.
		variables.put("customer", customer);
		return WorkflowFixture.startOrder(variables, null);
	}

	private static List<String> names(Object[] items) {
		List<String> names = new ArrayList<String>();
		for (Object item : items) {
			// Any item that is not a Process, ProcessInstance or TaskInstance is cast to Variable,
			// so other types fail with ClassCastException.
			names.add(item instanceof Process ? ((Process) item).getName() + " " + ((Process) item).getVersion()
					: item instanceof ProcessInstance ? String.valueOf(((ProcessInstance) item).getProcessInstanceId())
					: item instanceof TaskInstance ? ((TaskInstance) item).getTaskName() + " " + ((TaskInstance) item).getStatus()
					: ((Variable) item).getName() + "=" + ((Variable) item).getValue());
		}
		// Sorted so comparisons do not depend on the order a query returns.
		Collections.sort(names);
		return names;
	}

	private static List<Long> taskIds(TaskInstance[] tasks) {
		List<Long> ids = new ArrayList<Long>();
		// Order is kept, so assertions on these lists also check the query's ordering.
		for (TaskInstance task : tasks) {
			ids.add(task.getTaskInstanceId());
		}
		return ids;
	}

	private static long reviewTaskId(final long instanceId) {
		// Throws NullPointerException once the instance's Review task has ended, since task then
		// answers null.
		return (Long) WorkflowFixture.inJbpm(context -> WorkflowFixture.task(context, instanceId, "Review").getId());
	}

	@Test
	public void findsProcessDefinitions() {
		assertEquals(ORDER, api.getProcess(orderId).getName());
		assertEquals("10", api.getProcess(PAYMENT).getVersion());
		// Sorted as text, so "Payment 10" comes before "Payment 9".
		assertEquals(Arrays.asList("Order 1", "Payment 10", "Payment 9"), names(api.getProcesses()));
		assertEquals(Arrays.asList("Order 1"), names(api.getProcesses(true)));
		assertEquals(Arrays.asList("Order 1"), names(api.getProcessesByFilter("Category", "sales", false)));
		// Version 10 counts as the latest Payment, though it was saved before version 9 and sorts
		// before it as text.
		assertEquals(Arrays.asList("Order 1", "Payment 10"), names(api.getLatestDefinitionProcesses()));
		assertEquals(Arrays.asList("Order 1"), names(api.getLatestDefinitionProcesses(true)));
		// The filter value FALSE finds the process stored with false; restricting to standalone
		// processes then leaves none.
		assertEquals(Arrays.asList("Payment 10"), names(api.getLatestDefinitionProcessesByFilter("IsStandalone", "FALSE", false)));
		assertEquals(0, api.getLatestDefinitionProcessesByFilter("IsStandalone", "false", true).length);
		try {
			api.getProcess(987654L);
			fail();
		}
		catch (SpagicWorkflowException e) {
			assertEquals("No process with id 987654", e.getMessage());
		}
	}

	@Test
	public void readsProcessProperties() {
		assertEquals(Arrays.asList("Category=sales", "IsStandalone=true"), names(api.getProcessProperties(orderId)));
		assertEquals(Arrays.asList("IsStandalone=false"), names(api.getProcessProperties(PAYMENT)));
	}

	@Test
	public void findsSubProcessesAndTheirTasks() {
		// Only version 10, the one the SubProcess row names, is reported.
		assertEquals(Arrays.asList("Payment 10"), names(api.getSubProcesses(orderId)));
		assertEquals(Arrays.asList("Payment 10"), names(api.getSubProcesses(ORDER)));
		Process order = api.getProcess(orderId);
		// The id, name and Process overloads must each find the single Pay step.
		for (SubProcessTask[] tasks : Arrays.asList(api.getSubprocessTasks(orderId), api.getSubprocessTasks(ORDER), api.getSubprocessTasks(order))) {
			assertEquals(1, tasks.length);
			assertEquals("Pay", tasks[0].getTaskName());
			assertEquals(payment10Id, tasks[0].getSubProcessId());
			assertEquals(PAYMENT, tasks[0].getSubProcessName());
		}
	}

	@Test
	public void findsProcessInstances() {
		long parent = start("ACME");
		// The child shares its parent's pool, and the instances linked to the child are expected
		// to be exactly these two.
		long child = WorkflowFixture.startOrder(new HashMap<String, Object>(), parent);
		ProcessInstance instance = api.getProcessInstanceById(parent);
		assertEquals(ORDER, instance.getName());
		assertEquals(orderId, instance.getProcess().getProcessId());
		// Other tests add instances too, so only inclusion is checked.
		assertTrue(names(api.getProcessInstances()).containsAll(Arrays.asList("" + parent, "" + child)));
		assertTrue(names(api.getProcessInstances(orderId)).containsAll(Arrays.asList("" + parent, "" + child)));
		assertTrue(names(api.getProcessInstances(ORDER)).contains("" + child));
		assertEquals(Arrays.asList("" + child), names(api.getSubProcessInstances(parent)));
		assertEquals(names(new ProcessInstance[] { instance, api.getProcessInstanceById(child) }), names(api.getLinkedProcessInstances(child)));
		try {
			api.getLinkedProcessInstances(987654L);
			fail();
		}
		catch (SpagicWorkflowException e) {
			assertEquals("No process instance with id 987654", e.getMessage());
		}
	}

	@Test
	public void readsStatusVariables() {
		final long id = start("ACME");
		WorkflowFixture.inJbpm(context -> {
			org.jbpm.graph.exe.ProcessInstance instance = WorkflowFixture.task(context, id, "Review").getProcessInstance();
			// The variable names come from ProcessEngine's helpers, the same ones the status
			// queries read.
			instance.getContextInstance().setVariable(ProcessEngine.getProcessInstanceStatusVariableName(id), "RUNNING");
			instance.getContextInstance().setVariable(ProcessEngine.getTaskInstanceStatusVariableName(ORDER, "Review"), "WAITING");
			return null;
		});
		assertEquals("RUNNING", api.getProcessInstanceStatus(id));
		assertEquals("WAITING", api.getTaskInstanceStatus(id, reviewTaskId(id)));
	}

	@Test
	public void namesTheNextTasksFromTheOpenTransitions() {
		final long id = start("ACME");
		WorkflowFixture.inMetadata(s -> {
			// Two transition rows with different states; the expected next task is Approve, the
			// target of the Review to Approve row.
			WorkflowFixture.transition(s, id, "start", "Review", 22);
			WorkflowFixture.transition(s, id, "Review", "Approve", 21);
			return null;
		});
		assertArrayEquals(new String[] { "Approve" }, api.getNextTasksNames(id));
	}

	@Test
	public void describesHumanTasks() throws Exception {
		Task[] tasks = api.getHumanTask(orderId);
		// The fixture's HumanTask steps are Review and Approve; their order in the array is not
		// fixed, so Review is picked by name.
		assertEquals(2, tasks.length);
		Task review = tasks[0].getTaskName().equals("Review") ? tasks[0] : tasks[1];
		assertEquals(Arrays.asList("clerk"), review.getEnabledRoles());
		assertEquals(Collections.singletonMap("priority", "high"), review.getTaskAttributes());
		assertEquals(2, api.getHumanTask(ORDER).length);
		assertEquals(2, api.getHumanTask(api.getProcess(orderId)).length);
		Task form = api.getHumanTask(orderId, "Review");
		assertEquals("Order review", form.getFormTitle());
		assertEquals(Integer.valueOf(1), form.getFormType());
		assertEquals("orderSchema", form.getSchemaDefinition().getName());
		// Task attributes give the raw step property, so FormType reads as the text Dynamic, not
		// the number the task reports.
		assertEquals("Dynamic", api.getTaskAttributes(orderId, "Review").get("FormType"));
		// approve and reject are the outgoing values of the Decide step that Review leads to.
		assertArrayEquals(new String[] { "approve", "reject" }, api.getHumanTaskOutgoingValues(ORDER, "Review"));
		assertArrayEquals(new String[] { "approve", "reject" }, api.getHumanTaskOutgoingValues(orderId, "Review"));
		DataHandler documentation = api.getTaskDocumentation(ORDER, "Review");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		documentation.writeTo(content);
		// The bytes and file name are the ones the fixture stored on the Review step.
		assertEquals("Check the order", content.toString());
		assertEquals("review.txt", documentation.getName());
	}

	@Test
	public void listsTheTaskInstancesOfOneInstance() {
		final long id = start("ACME");
		// Approve is listed although only Review has been reached, with a different status number.
		assertEquals(Arrays.asList("Approve 0", "Review 1"), names(api.getHumanTaskInstances(id)));
		assertEquals(Arrays.asList("Review 1"), names(api.getHumanTaskInstancesForActorAndProcess(id, "carla")));
		// An actor with no roles gets no tasks.
		assertEquals(0, api.getHumanTaskInstancesForActorAndProcess(id, "nobody").length);
		assertEquals(Arrays.asList("Review 1"), names(api.getHumanTaskInstances(id, "priority", "high")));
		WorkflowFixture.inJbpm(context -> {
			WorkflowFixture.task(context, id, "Review").end();
			return null;
		});
		TaskInstance[] history = api.getHistoricListofTasks(id);
		// After Review ends, the history lists it first, then the Approve task it opened.
		assertEquals("Review", history[0].getTaskName());
		assertEquals("Approve", history[1].getTaskName());
	}

	@Test
	public void listsTaskInstancesAcrossInstances() {
		long first = start("ACME");
		long second = start("Initech");
		long review = reviewTaskId(first);
		// Only inclusion is checked, since other tests' instances are listed too.
		assertTrue(taskIds(api.getGeneratedHumanTaskInstances()).containsAll(Arrays.asList(review, reviewTaskId(second))));
		assertEquals(Arrays.asList(review), taskIds(api.getGeneratedHumanTaskInstances(first)));
		// The instance id narrows the listing, and process name, task name and state 1 must all
		// match Review.
		assertEquals(Arrays.asList(review), taskIds(api.getGeneratedHumanTaskInstances(ORDER, "Review", null, null, null, null, 1, first)));
		// Approve with state 0, and any task with state 4, match nothing in this instance.
		assertEquals(0, api.getGeneratedHumanTaskInstances(null, "Approve", null, null, null, null, 0, first).length);
		assertEquals(0, api.getGeneratedHumanTaskInstances(null, null, null, null, null, null, 4, first).length);
		// The no-argument listing is asked of queryAPI directly, not through the command path.
		assertTrue(names(queryAPI.getHumanTaskInstances()).contains("Approve 0"));
		assertTrue(taskIds(queryAPI.getHumanTaskInstances()).contains(review));
	}

	@Test
	public void buildsWorkListsOfActors() {
		long acme = start("Globex");
		long initech = start("Initech");
		final long assigned = start("Umbrella");
		long acmeReview = reviewTaskId(acme);
		final long assignedReview = reviewTaskId(assigned);
		WorkflowFixture.inJbpm(context -> {
			// Starting the task as carla assigns it to her, moving it from her available list to
			// her assigned one.
			WorkflowFixture.task(context, assigned, "Review").start("carla");
			return null;
		});
		List<Long> available = taskIds(api.getHumanTaskInstancesForActor("carla"));
		assertTrue(available.containsAll(Arrays.asList(acmeReview, reviewTaskId(initech))));
		assertFalse(available.contains(assignedReview));
		// Only the Globex instance's task has a matching customer variable.
		assertEquals(Arrays.asList(acmeReview), taskIds(api.getHumanTaskInstancesForActor("carla", new Variable[] { new Variable("customer", "Globex") })));
		assertEquals(0, api.getHumanTaskInstancesForActor("nobody").length);
		assertEquals(Arrays.asList(assignedReview), taskIds(api.getHumanTaskInstancesAssignedToActor("carla")));
		// root also sees the task carla has started.
		assertTrue(taskIds(api.getHumanTaskInstancesForActor("root")).containsAll(Arrays.asList(acmeReview, assignedReview)));
		assertTrue(taskIds(api.getHumanTaskInstancesAssignedToActor("root")).contains(assignedReview));
		// The order is checked: the task assigned to carla comes first, ahead of the Globex one,
		// although its own customer is Umbrella.
		assertEquals(Arrays.asList(assignedReview, acmeReview), taskIds(api.getTaskInstanceByFilter("carla", "clerk", "customer", Arrays.asList("Globex"))));
	}

	@Test
	public void refusesAnUnknownCommand() {
		try {
			// The unknown command never reaches a query: the engine's default case throws first.
			new QueryCommandProcessEngine(api).executeCmdObject(new CmdObject("NO_SUCH_QUERY", new HashMap<String, Object>()));
			fail();
		}
		catch (SpagicWorkflowException e) {
			assertTrue(e.getMessage().contains("NO_SUCH_QUERY"));
		}
	}

}
