package org.obrinix.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.obrinix.metadb.model.PoolInstance;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessDiagram;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.Step;
import org.obrinix.stubs.StubProfileService;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.api.jbpm.QueryAPI;
import org.obrinix.workflow.command.CMDQueryAPI;
import org.obrinix.workflow.command.QueryCommandProcessEngine;

/**
 * Runs the library end to end on the in-memory database: deploys the sample Order process
 * (order-process.xml) to jBPM and writes its metadata rows, starts one instance and has the clerk
 * carla complete its Review task, so that the monitor traces its transitions, then prints the
 * answers of a few queries sent through CMDQueryAPI. The sample actors get their roles from
 * roles.properties through the profile-service stand-in.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		Properties roles = new Properties();
		try (InputStream in = Example.class.getResourceAsStream("/roles.properties")) {
			roles.load(in);
		}
		ProcessEngine engine = new ProcessEngine(new StubProfileService(roles));
		IQueryAPI api = new CMDQueryAPI(new QueryCommandProcessEngine(new QueryAPI(JbpmConfiguration.getInstance(), engine)));

		ProcessDefinition definition = ProcessDefinition.parseXmlResource("order-process.xml");
		ProcessEngine.doWithinJBPM("Example.deploy", engine, (e, jbpm, session, c) -> {
			jbpm.deployProcessDefinition(definition);
			return null;
		}, null, false);
		long processId = (Long) ProcessEngine.doQueryWithinObrinix("Example.metadata", engine, (e, jbpm, session, c) -> {
			return writeMetadata(session, definition);
		}, null);

		// The jBPM instance is saved first, so that its id gives the correlation id of its metadata row.
		long instanceId = (Long) ProcessEngine.doQueryWithinJBPMAndObrinix("Example.start", engine, (e, jbpm, session, c) -> {
			org.jbpm.graph.exe.ProcessInstance jbpmInstance = jbpm.newProcessInstance(definition.getName());
			jbpm.save(jbpmInstance);
			PoolInstance pool = new PoolInstance();
			session.save(pool);
			ProcessInstance instance = new ProcessInstance();
			instance.setProcess((Process) session.get(Process.class, processId));
			instance.setIdCorrelation(ProcessEngine.createObrinixCorrelationId(jbpmInstance));
			instance.setStartdate(new Date());
			instance.setPoolInstance(pool);
			session.save(instance);
			jbpmInstance.signal();
			jbpm.save(jbpmInstance);
			return instance.getIdProcessInstance();
		}, null);
		ProcessEngine.doQueryWithinJBPMAndObrinix("Example.review", engine, (e, jbpm, session, c) -> {
			org.jbpm.graph.exe.ProcessInstance jbpmInstance = jbpm.loadProcessInstance(c.getJbpmProcessInstanceId());
			org.jbpm.taskmgmt.exe.TaskInstance review = (org.jbpm.taskmgmt.exe.TaskInstance) jbpmInstance.getTaskMgmtInstance()
					.getUnfinishedTasks(jbpmInstance.getRootToken()).iterator().next();
			review.start("carla");
			review.end();
			jbpm.save(jbpmInstance);
			return null;
		}, ProcessEngine.buildProcessInstanceExecutionContext(instanceId));

		System.out.println("Processes:");
		for (org.eclipse.ebpm.workflow.api.Process process : api.getProcesses()) {
			System.out.println("  " + process.getProcessId() + " " + process.getName() + " version " + process.getVersion());
		}
		System.out.println("Task instances of instance " + instanceId + " for mario:");
		for (TaskInstance task : api.getHumanTaskInstancesForActorAndProcess(instanceId, "mario")) {
			System.out.println("  " + task.getTaskInstanceId() + " " + task.getTaskName() + " status " + task.getStatus()
					+ " assigned to " + task.getAssignedTo());
		}
		System.out.println("Next tasks of instance " + instanceId + ": " + Arrays.toString(api.getNextTasksNames(instanceId)));
		System.out.println("Graph of instance " + instanceId + ":");
		System.out.println(api.getProcessInstanceGraph(instanceId));
	}

	/**
	 * The metadata rows of the deployed process: the process (jBPM is technology 6), a step for each
	 * node, a human-task property on the task steps, and the diagram. Returns the process id.
	 */
	private static Long writeMetadata(Session session, ProcessDefinition definition) {
		Process process = new Process();
		process.setName(definition.getName());
		process.setProcessVersion(String.valueOf(definition.getVersion()));
		process.setNamespace("urn:obrinix:example");
		process.setIdTechnology(6L);
		session.save(process);
		session.save(property(process, "IsStandalone", "true"));
		for (Object node : definition.getNodes()) {
			Step step = new Step();
			step.setName(ProcessEngine.getStepLocalNamePart(process.getName(), process.getProcessVersion(), ((Node) node).getName()));
			step.setProcess(process);
			session.save(step);
			if (node instanceof org.jbpm.graph.node.TaskNode) {
				Property property = property(null, "im.servicebindingname", "HumanTask");
				session.save(property);
				PropertyStep link = new PropertyStep();
				link.setStep(step);
				link.setProperty(property);
				session.save(link);
			}
		}
		ProcessDiagram diagram = new ProcessDiagram();
		diagram.setProcess(process);
		try (Scanner svg = new Scanner(Example.class.getResourceAsStream("/order-process.svg"), "UTF-8")) {
			diagram.setSvgDiag(svg.useDelimiter("\\A").next());
		}
		session.save(diagram);
		return process.getIdProcess();
	}

	private static Property property(Process process, String code, String value) {
		Property property = new Property();
		property.setProcess(process);
		property.setCode(code);
		property.setValue(value);
		return property;
	}

}
