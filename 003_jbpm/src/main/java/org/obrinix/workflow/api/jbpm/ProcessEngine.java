package org.obrinix.workflow.api.jbpm;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.ebpm.workflow.api.IControlAPI;
import org.eclipse.ebpm.workflow.api.IProcessEngine;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.Variable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.PooledActor;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.Step;

/**
 * The jBPM process engine: runs the commands of the workflow APIs inside a jBPM context and a
 * metadata session, and holds the naming conventions that join jBPM to the metadata database.
 */
public class ProcessEngine implements IProcessEngine {

	/** Prefix of the correlation id of a jBPM process instance and of the message ids. */
	public static final String JBPM_PREFIX = "JBPM-";
	public static final String MESSAGE_ID_PREFIX_TOKEN = "-T";
	public static final String MESSAGE_ID_PREFIX_START_NODE = "-S";
	public static final String MESSAGE_ID_PREFIX_DESTINATION_NODE = "-D";
	public static final String MESSAGE_ID_PREFIX_TIMESTAMP = "-TS";

	/** Separates process name, version and node name in a step's name. */
	private static final String STEP_NAME_SEPARATOR = "/";

	/** Task instance status codes. */
	public static final int TASK_NOT_GENERATED = 0;
	public static final int TASK_CREATED = 1;
	public static final int TASK_STARTED = 4;

	/** Setting: the role that makes an actor a super user. */
	public static final String SUPER_USER_ROLE_PROPERTY = "obrinix.superUserRole";

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("org.obrinix.workflow.api.jbpm.messages");

	private IProfileService profileService;

	private IControlAPI controlAPI = new IControlAPI() {
		public Variable getGlobalVariable(long processInstanceId, final String name) {
			return (Variable) doWithinJBPM("ControlAPI.getGlobalVariable()"
					, ProcessEngine.this
					, new IObrinixJBPMCommand() {
						public Object execute(ProcessEngine processEngine
								, JbpmContext jbpmContext
								, Session obrinixSession
								, ProcessInstanceExecutionContext instanceExecutionContext
						) {
							ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(instanceExecutionContext.getJbpmProcessInstanceId());
							return new Variable(name, jbpmProcessInstance.getContextInstance().getVariable(name));
						}
					}
					, buildProcessInstanceExecutionContext(processInstanceId)
					, true);
		}
	};

	public ProcessEngine(IProfileService profileService) {
		this.profileService = profileService;
	}

	public IProfileService getProfileService() {
		return profileService;
	}

	public IControlAPI getControlAPI() {
		return controlAPI;
	}

	public ResourceBundle getMessages() {
		return MESSAGES;
	}

	public static String formatMsg(String key, Object[] args, ResourceBundle messages) {
		return MessageFormat.format(messages.getString(key), args);
	}

	// ---------------------------------------------------------------------
	// Running commands

	/**
	 * Runs the command in a metadata session and transaction.
	 */
	public static Object doQueryWithinObrinix(String name, ProcessEngine processEngine
			, IObrinixJBPMCommand command, ProcessInstanceExecutionContext instanceExecutionContext) {
		return run(processEngine, command, instanceExecutionContext, false, true, false);
	}

	/**
	 * Runs the command in a jBPM context and a metadata session and transaction.
	 */
	public static Object doQueryWithinJBPMAndObrinix(String name, ProcessEngine processEngine
			, IObrinixJBPMCommand command, ProcessInstanceExecutionContext instanceExecutionContext) {
		return run(processEngine, command, instanceExecutionContext, true, true, false);
	}

	/**
	 * Runs the command in a jBPM context only; a read-only command saves nothing to jBPM.
	 */
	public static Object doWithinJBPM(String name, ProcessEngine processEngine
			, IObrinixJBPMCommand command, ProcessInstanceExecutionContext instanceExecutionContext
			, boolean readOnly) {
		return run(processEngine, command, instanceExecutionContext, true, false, readOnly);
	}

	/**
	 * Opens what the command needs, runs it, then closes the jBPM context (which saves its process
	 * instances, so the monitor still sees the metadata session) and commits the metadata
	 * transaction; on failure both are rolled back and the failure is rethrown.
	 */
	private static Object run(ProcessEngine processEngine, IObrinixJBPMCommand command
			, ProcessInstanceExecutionContext instanceExecutionContext
			, boolean withJbpm, boolean withObrinix, boolean readOnly) {
		Session previousSession = ObrinixSessionAccessor.getSession();
		Session obrinixSession = null;
		Transaction tx = null;
		JbpmContext jbpmContext = null;
		boolean done = false;
		try {
			if (withObrinix) {
				obrinixSession = HibernateUtil.getSessionFactory().openSession();
				tx = obrinixSession.beginTransaction();
				ObrinixSessionAccessor.setSession(obrinixSession);
			}
			if (withJbpm) {
				jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
			}
			Object result = command.execute(processEngine, jbpmContext, obrinixSession, instanceExecutionContext);
			done = true;
			return result;
		}
		finally {
			if (jbpmContext != null) {
				if (!done || readOnly) {
					jbpmContext.setRollbackOnly();
				}
				jbpmContext.close();
			}
			if (obrinixSession != null) {
				ObrinixSessionAccessor.setSession(previousSession);
				if (tx.isActive()) {
					if (done) {
						tx.commit();
					}
					else {
						tx.rollback();
					}
				}
				obrinixSession.close();
			}
		}
	}

	/**
	 * The jBPM process instance behind the metadata process instance with this id.
	 */
	public static ProcessInstanceExecutionContext buildProcessInstanceExecutionContext(final long processInstanceId) {
		return (ProcessInstanceExecutionContext) doQueryWithinObrinix("ProcessEngine.buildProcessInstanceExecutionContext()"
				, null
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						org.obrinix.metadb.model.ProcessInstance processInstance = AuditDBUtils.getProcessInstanceById(obrinixSession, processInstanceId);
						if (processInstance == null) {
							Object args[] = { processInstanceId };
							throw new SpagicWorkflowException(formatMsg("QueryAPI.ProcessInstanceNotFound", args, MESSAGES));
						}
						return new ProcessInstanceExecutionContext(processInstance.getIdCorrelation());
					}
				}
				, null);
	}

	// ---------------------------------------------------------------------
	// Naming conventions

	public static String createObrinixCorrelationId(ProcessInstance jbpmProcessInstance) {
		return JBPM_PREFIX + jbpmProcessInstance.getId();
	}

	public static org.obrinix.metadb.model.ProcessInstance getObrinixProcessInstanceFromJBPMProcessInstance(
			ProcessInstance jbpmProcessInstance, Session obrinixSession) {
		return AuditDBUtils.getProcessInstanceByIdCorrelation(obrinixSession, createObrinixCorrelationId(jbpmProcessInstance));
	}

	/**
	 * The name of the metadata step of a node: process name, version and node name.
	 */
	public static String getStepLocalNamePart(String processName, String version, String nodeName) {
		return processName + STEP_NAME_SEPARATOR + version + STEP_NAME_SEPARATOR + nodeName;
	}

	/**
	 * The node name of a step name built by getStepLocalNamePart; any other name is returned as it is.
	 */
	public static String getShortTaskName(String stepName) {
		int versionEnd = stepName.indexOf(STEP_NAME_SEPARATOR, stepName.indexOf(STEP_NAME_SEPARATOR) + 1);
		return versionEnd < 0 ? stepName : stepName.substring(versionEnd + 1);
	}

	public static String getProcessInstanceStatusVariableName(long processInstanceId) {
		return "PROCESS_INSTANCE_STATUS_" + processInstanceId;
	}

	public static String getTaskInstanceStatusVariableName(String processName, String taskName) {
		return "TASK_INSTANCE_STATUS_" + processName + "_" + taskName;
	}

	/**
	 * The latest definition of the process: the one with the highest version.
	 */
	public static Process getLastDefinitionForProcess(Session obrinixSession, String processName) {
		String version = AuditDBUtils.getCurrentProcessVersion(processName, obrinixSession);
		return version == null ? null : AuditDBUtils.getProcessByNameAndVersion(obrinixSession, processName, version);
	}

	public static String getTaskNameByTaskId(final long taskInstanceId) {
		return (String) doWithinJBPM("ProcessEngine.getTaskNameByTaskId()"
				, null
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						return jbpmContext.getTaskInstance(taskInstanceId).getTask().getName();
					}
				}
				, null
				, true);
	}

	// ---------------------------------------------------------------------
	// Actors and task instances

	/**
	 * An actor holding the super-user role, a setting.
	 */
	public boolean isSuperUser(String actorID) {
		return actorID != null
				&& profileService.getUserRoles(actorID).contains(System.getProperty(SUPER_USER_ROLE_PROPERTY, "SuperUser"));
	}

	/**
	 * An open task instance is assignable to a super user, to the actor it is assigned to, and,
	 * while unassigned, to an actor holding one of its pooled roles.
	 */
	public boolean isTaskAssignableToUser(String actorID, TaskInstance ti, org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance) {
		if (jbpmTaskInstance.hasEnded()) {
			return false;
		}
		if (isSuperUser(actorID) || actorID.equals(jbpmTaskInstance.getActorId())) {
			return true;
		}
		if (jbpmTaskInstance.getActorId() != null || jbpmTaskInstance.getPooledActors() == null) {
			return false;
		}
		List<String> roles = profileService.getUserRoles(actorID);
		for (Object pooledActor : jbpmTaskInstance.getPooledActors()) {
			if (roles.contains(((PooledActor) pooledActor).getActorId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the task instance when its process instance runs and the actor may take it, once.
	 */
	public void addToTaskInstanceList(String actorID, TaskInstance ti, ProcessInstance jbpmProcessInstance
			, org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance, List<TaskInstance> taskInstances) {
		if (jbpmProcessInstance.hasEnded() || !isTaskAssignableToUser(actorID, ti, jbpmTaskInstance)) {
			return;
		}
		for (TaskInstance listed : taskInstances) {
			if (listed.getTaskInstanceId() == ti.getTaskInstanceId()) {
				return;
			}
		}
		taskInstances.add(ti);
	}

	public TaskInstance fillObrinixTaskInstanceFromJbpmTaskInstance(Session obrinixSession, org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance) {
		TaskInstance ti = new TaskInstance();
		ti.setTaskInstanceId(jbpmTaskInstance.getId());
		ti.setTaskName(jbpmTaskInstance.getName());
		ti.setAssignedTo(jbpmTaskInstance.getActorId());
		ti.setStatus(jbpmTaskInstance.getStart() == null ? TASK_CREATED : TASK_STARTED);
		ti.setCreateDate(jbpmTaskInstance.getCreate());
		ti.setStartDate(jbpmTaskInstance.getStart());
		ti.setEndDate(jbpmTaskInstance.getEnd());
		ti.setDueDate(jbpmTaskInstance.getDueDate());
		ProcessInstance jbpmProcessInstance = jbpmTaskInstance.getProcessInstance();
		ti.setProcessName(jbpmProcessInstance.getProcessDefinition().getName());
		org.obrinix.metadb.model.ProcessInstance processInstance = getObrinixProcessInstanceFromJBPMProcessInstance(jbpmProcessInstance, obrinixSession);
		if (processInstance != null) {
			Process process = processInstance.getProcess();
			ti.setProcessInstanceId(processInstance.getIdProcessInstance());
			Step step = AuditDBUtils.getNamedStepForProcess(obrinixSession, process.getIdProcess()
					, getStepLocalNamePart(process.getName(), process.getProcessVersion(), jbpmTaskInstance.getTask().getName()));
			if (step != null) {
				ti.setTaskId(step.getIdStep());
			}
		}
		return ti;
	}

	/**
	 * A placeholder for a task of the process that has no instance yet.
	 */
	public TaskInstance getNotGeneratedObrinixTaskInstanceFromJBPMProcessInstance(Task task, long processInstanceId) {
		TaskInstance ti = new TaskInstance();
		ti.setTaskId(task.getTaskId());
		ti.setTaskName(task.getTaskName());
		ti.setProcessName(task.getProcessName());
		ti.setProcessInstanceId(processInstanceId);
		ti.setStatus(TASK_NOT_GENERATED);
		return ti;
	}

}
