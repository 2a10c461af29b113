/*
 * Implements the workflow query API by turning each call into a named command for a command-based
 * process engine. Each method builds a fresh HashMap of parameters under fixed string keys and
 * wraps it, with a command name, in a CmdObject. It passes that object to the engine held since
 * construction, then casts the result of the returned ResultObject to the return type the
 * interface declares. Two methods read the ResultObject's attachment list instead of its result
 * value. The two overloads that take a Process object delegate to their id-based overloads. The
 * only state is the engine reference, which only the constructor assigns, and no method keeps
 * anything between calls.
 */
package org.obrinix.workflow.command;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;

import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.PdfObject;
import org.eclipse.ebpm.workflow.api.ProcessInstance;
import org.eclipse.ebpm.workflow.api.SubProcessTask;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.Variable;
import org.eclipse.ebpm.workflow.api.pdf.IFormsDataFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.w3c.dom.Document;

/**
 * The Class CMDQueryAPI.
 */
public class CMDQueryAPI implements IQueryAPI {

	/** The Constant PROCESS_INSTANCE_ID. */
	public static final String PROCESS_INSTANCE_ID = "processInstanceId";

	/** The engine. */
	private ICommandBasedProcessEngine engine = null;

	/**
	 * Instantiates a new CMD query api.
	 *
	 * @param engine
	 *            the engine
	 */
	public CMDQueryAPI(ICommandBasedProcessEngine engine) {
		// Stores the engine that every query method sends its commands through. A null engine is
		// accepted here, but each later query then throws NullPointerException at its
		// executeCmdObject call.
		this.engine = engine;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTask(long)
	 */
	@Override
	public Task[] getHumanTask(long processId) {
		// The engine gets this query only as this command name plus the parameter map, so the name
		// and the map keys together form the contract with the engine. The id and name overloads
		// of getHumanTask use different command names.
		final String method = "GET_HUMAN_TASK_BY_PROCESS_ID";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The long is autoboxed to a Long, so whatever reads "processId" out of the map gets a
		// Long object, not an Integer.
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		// Both casts throw ClassCastException if the engine returns another type. A null result
		// passes the cast and is returned to the caller as null. Every method below follows this
		// same pattern.
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		Task[] r = (Task[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getHistoricListofTasks(long)
	 */
	@Override
	public TaskInstance[] getHistoricListofTasks(long processInstanceId) {
		// Asks for the past task instances of one process instance, sending only the instance id.
		final String method = "GET_HISTORIC_LIST_OF_TASKS";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		paramMap.put("processInstanceId", processInstanceId);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// The result must be a TaskInstance array; a single TaskInstance or a List would fail this
		// cast.
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTask(java.lang.String)
	 */
	@Override
	public Task[] getHumanTask(String processName) {
		// Looks up human tasks by process name. A null name is stored in the HashMap as a null
		// value without error, and it still reaches the engine.
		final String method = "GET_HUMAN_TASK_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		Task[] r = (Task[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTask(org.eclipse.ebpm
	 * .workflow.api.Process)
	 */
	@Override
	public Task[] getHumanTask(org.eclipse.ebpm.workflow.api.Process process) {
		// Delegates to the id overload, so a Process is matched by its process id alone. A null
		// process throws NullPointerException here, before any command is built.
		return getHumanTask(process.getProcessId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTaskInstances(long)
	 */
	@Override
	public TaskInstance[] getHumanTaskInstances(long processInstanceId) {
		// Returns the human task instances of one process instance, keyed by its id under
		// "processInstanceId".
		final String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTaskInstances(long,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public TaskInstance[] getHumanTaskInstances(long processInstanceId, String attributeName, String attributeValue) {
		// The attribute name and value go in as two separate entries next to the instance id.
		// Either may be null, because HashMap accepts null values.
		final String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("attributeName", attributeName);
		paramMap.put("attributeValue", attributeValue);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getLinkedProcessInstances(long)
	 */
	@Override
	public ProcessInstance[] getLinkedProcessInstances(long processInstanceId) {
		// Fetches the process instances linked to the given one; like the other instance queries,
		// the id goes under "processInstanceId".
		final String method = "GET_LINKED_PROCESS_INSTANCES_FOR_PROCESS_INSTANCE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance[] r = (ProcessInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcess(long)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process getProcess(long processId) {
		// Queries a single process definition by numeric id. The lookup by name below uses a
		// separate command rather than a different key under this one.
		final String method = "GET_PROCESS_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process r = (org.eclipse.ebpm.workflow.api.Process) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcess(java.lang.String)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process getProcess(String processName) {
		// Same lookup as getProcess(long), but the String goes under "processName" and the command
		// name ends in BY_NAME.
		final String method = "GET_PROCESS_BY_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process r = (org.eclipse.ebpm.workflow.api.Process) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessGraph(long)
	 */
	@Override
	public String getProcessGraph(long processId) {
		// The graph of a process definition comes back as a String, cast directly from the result.
		final String method = "GET_PROCESS_GRAPH";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String r = (String) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstanceById(long)
	 */
	@Override
	public ProcessInstance getProcessInstanceById(long processInstanceId) {
		// Returns one ProcessInstance, not an array, so the cast here is to the single type.
		final String method = "GET_PROCESS_INSTANCE_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance r = (ProcessInstance) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstanceGraph(long)
	 */
	@Override
	public String getProcessInstanceGraph(long processInstanceId) {
		// Unlike getProcessGraph, this sends "processInstanceId" rather than "processId", so it
		// describes a running or finished instance, not a definition.
		final String method = "GET_PROCESS_INSTANCE_GRAPH";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String r = (String) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstanceStatus(long)
	 */
	@Override
	public String getProcessInstanceStatus(long processInstanceId) {

		// The status is returned as the String the engine produced; no parsing or mapping to
		// constants happens here.
		final String method = "GET_PROCESS_INSTANCE_STATUS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String r = (String) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstances()
	 */
	@Override
	public ProcessInstance[] getProcessInstances() {

		// An empty map is sent, because this command takes no parameters. It differs from the id
		// and name overloads only by its command name.
		final String method = "GET_ALL_PROCESSES_INSTANCES";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance[] r = (ProcessInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstances(long)
	 */
	@Override
	public ProcessInstance[] getProcessInstances(long processId) {
		// Lists instances of one process definition chosen by id; the name overload below uses
		// another command.
		final String method = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance[] r = (ProcessInstance[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessInstances(java.lang
	 * .String)
	 */
	@Override
	public ProcessInstance[] getProcessInstances(String processName) {
		// Lists instances of one process definition chosen by name, sent under "processName".
		final String method = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance[] r = (ProcessInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcesses()
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getProcesses() {
		// No parameters are sent; the boolean overload getProcesses(boolean) uses a separate
		// command that carries "onlyStandalone".
		final String method = "GET_ALL_PROCESSES";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessesByFilter(java.
	 * lang.String, java.lang.String, boolean)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getProcessesByFilter(String attributeName, String attributeValue,
			boolean onlyStandalone) {
		// The boolean is autoboxed to a Boolean under "onlyStandalone", next to the attribute name
		// and value used as the filter.
		final String method = "GET_ALL_PROCESSES_FILTERED_BY";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("attributeName", attributeName);
		paramMap.put("attributeValue", attributeValue);
		paramMap.put("onlyStandalone", onlyStandalone);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getSubProcessInstances(long)
	 */
	@Override
	public ProcessInstance[] getSubProcessInstances(long parentProcessInstanceId) {
		// The id goes under "parentProcessInstanceId", not "processInstanceId" as in the other
		// instance queries; the engine must read this key for the call to take effect.
		final String method = "GET_SUBPROCESS_INSTANCES_BY_PARENT_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("parentProcessInstanceId", parentProcessInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		ProcessInstance[] r = (ProcessInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getSubProcesses(long)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getSubProcesses(long processId) {
		// Returns sub-process definitions of the process with this id, as a Process array.
		final String method = "GET_SUBPROCESS_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getSubProcesses(java.lang.
	 * String)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getSubProcesses(String processName) {
		// Name-based twin of getSubProcesses(long), with its own command name and the
		// "processName" key.
		final String method = "GET_SUBPROCESS_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getTaskInstanceStatus(long,
	 * long)
	 */
	@Override
	public String getTaskInstanceStatus(long processInstanceId, long taskInstanceId) {
		// Both ids are sent, so the task instance is addressed within its process instance, and
		// the status comes back as a String.
		String method = "GET_HUMAN_TASK_INSTANCE_STATUS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String r = (String) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getHumanTaskOutgoingValues(java.lang.String, java.lang.String)
	 */
	@Override
	public String[] getHumanTaskOutgoingValues(String processName, String taskName) {
		// Outgoing values are looked up by process name and task name together; the task name
		// alone is not enough to pick the task.
		String method = "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_NAME_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String[] r = (String[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getHumanTaskOutgoingValues(long, java.lang.String)
	 */
	@Override
	public String[] getHumanTaskOutgoingValues(long processId, String taskName) {
		// Same query as the name overload, but the process is given by id under "processId", with
		// a different command name.
		String method = "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_ID_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String[] r = (String[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getLatestDefinitionProcesses()
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcesses() {
		// An empty map is sent; the command name alone selects the latest process definitions.
		String method = "GET_LATEST_DEFINITION_PROCESSES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getLatestDefinitionProcesses(boolean)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcesses(boolean onlyStandalone) {
		// The flag is sent even when false, so the engine always receives "onlyStandalone" for
		// this command, as a Boolean.
		String method = "GET_LATEST_DEFINITION_PROCESSES_ONLY_STANDALONE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("onlyStandalone", onlyStandalone);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#
	 * getLatestDefinitionProcessesByFilter(java.lang.String, java.lang.String,
	 * boolean)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcessesByFilter(String attributeName,
			String attributeValue, boolean onlyStandalone) {
		// Combines the attribute filter with the standalone flag. It sends the same three keys as
		// getProcessesByFilter, but under the latest-definition command.
		String method = "GET_LATEST_DEFINITION_PROCESSES_BY_FILTER";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("attributeName", attributeName);
		paramMap.put("attributeValue", attributeValue);
		paramMap.put("onlyStandalone", onlyStandalone);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcesses(boolean)
	 */
	@Override
	public org.eclipse.ebpm.workflow.api.Process[] getProcesses(boolean onlyStandalone) {
		// Same flag handling as getLatestDefinitionProcesses(boolean), applied to all process
		// definitions rather than the latest ones.
		String method = "GET_ALL_PROCESSES_ONLY_STANDALONE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("onlyStandalone", onlyStandalone);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		org.eclipse.ebpm.workflow.api.Process[] r = (org.eclipse.ebpm.workflow.api.Process[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getSubprocessTasks(long)
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(long processId) {
		// Returns the sub-process tasks of a process definition chosen by id, cast to a
		// SubProcessTask array.
		final String method = "GET_SUBPROCESS_TASKS_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		SubProcessTask[] r = (SubProcessTask[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getSubprocessTasks(java.
	 * lang.String)
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(String processName) {
		// Name-based version of getSubprocessTasks, with its own command name and the
		// "processName" key.
		final String method = "GET_SUBPROCESS_TASKS_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		SubProcessTask[] r = (SubProcessTask[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getSubprocessTasks(org.eclipse
	 * .ebpm.workflow.api.Process)
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(org.eclipse.ebpm.workflow.api.Process process) {
		// Delegates by process id, so a null process throws NullPointerException before any
		// command is sent.
		return getSubprocessTasks(process.getProcessId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ebpm.workflow.api.IQueryAPI#getNextTasksNames(long)
	 */
	@Override
	public String[] getNextTasksNames(long processInstanceId) {
		// Names of the next tasks of one process instance come back as a String array, not as Task
		// objects.
		final String method = "GET_NEXT_TASKS_NAMES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		String[] r = (String[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getTaskDocumentation(java.
	 * lang.String, java.lang.String)
	 */
	@Override
	public DataHandler getTaskDocumentation(String processName, String taskName) {
		// Documentation is returned as an attachment rather than as the result value, which is why
		// this method reads getAttachments instead of getResult.
		final String method = "GET_TASK_DOCUMENTATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("taskName", taskName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// Starts as null so that the method returns null when no attachment is present.
		DataHandler result = null;

		// Only the attachment list is read; whatever getResult would hold is ignored.
		List<DataHandler> attachments = resultObject.getAttachments();

		// Both the null check and the size check are needed: a null list and an empty list each
		// leave result null. With three attachments, only the first is returned and the other two
		// are ignored.
		if (attachments != null && attachments.size() > 0)
			result = attachments.get(0);
		return result;
	}

	/**
	 * Gets the engine.
	 *
	 * @return the engine
	 */
	public ICommandBasedProcessEngine getEngine() {
		// Returns the same engine instance the constructor received, so callers can send their own
		// commands to it.
		return engine;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getGeneratedHumanTaskInstances(
	 * java.lang.String, java.lang.String, java.util.Date, java.util.Date,
	 * java.util.Date, java.util.Date, int, long)
	 */
	@Override
	public TaskInstance[] getGeneratedHumanTaskInstances(String processName, String taskName, Date createFrom,
			Date createTo, Date dueDateFrom, Date dueDateTo, int state, long processInstanceId) {
		// Every filter argument is sent, even when null. The engine gets all eight keys and has to
		// treat null entries itself.
		final String method = "GET_GENERATED_HUMAN_TASKS_INSTANCES_FILTERED";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("taskName", taskName);
		paramMap.put("createFrom", createFrom);
		paramMap.put("createTo", createTo);
		paramMap.put("dueDateFrom", dueDateFrom);
		paramMap.put("dueDateTo", dueDateTo);
		// state is autoboxed to an Integer and processInstanceId to a Long, so the engine must
		// read them back as those wrapper types.
		paramMap.put("state", state);
		paramMap.put("processInstanceId", processInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTask(long, java.
	 * lang.String)
	 */
	@Override
	public Task getHumanTask(long processId, String taskName) {
		// Unlike the other getHumanTask overloads, this returns a single Task chosen by process id
		// and task name.
		final String method = "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		Task r = (Task) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getGeneratedHumanTaskInstances()
	 */
	@Override
	public TaskInstance[] getGeneratedHumanTaskInstances() {
		// An empty map is sent. The overload taking a processInstanceId uses this same command
		// name and differs only by that map entry.
		final String method = "GET_GENERATED_HUMAN_TASKS_INSTANCES";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTaskInstancesForActor(
	 * java.lang.String)
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActor(String actorId) {
		// All task instances for one actor are requested, with the actor id sent under "actorId".
		final String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTaskInstancesForActorAndProcess
	 * (long, java.lang.String)
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorId) {
		// Narrows the actor query to one process instance by sending both keys.
		final String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_AND_ACTOR";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("actorId", actorId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessProperties(long)
	 */
	@Override
	public Variable[] getProcessProperties(long processId) {
		// Process properties come back as a Variable array for a definition chosen by id.
		final String method = "GET_PROCESS_PROPERTIES_BY_ID";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		Variable[] r = (Variable[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getProcessProperties(java.
	 * lang.String)
	 */
	@Override
	public Variable[] getProcessProperties(String processName) {
		// Name-based version of getProcessProperties, with its own command name.
		final String method = "GET_PROCESS_PROPERTIES_BY_NAME";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		Variable[] r = (Variable[]) resultObject.getResult();
		return r;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ebpm.workflow.api.IQueryAPI#getHumanTaskInstancesAssignedToActor
	 * (java.lang.String)
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesAssignedToActor(String actorId) {
		// Uses a different command from getHumanTaskInstancesForActor, although both send only
		// "actorId".
		final String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/**
	 * Gets the generated human task instances.
	 *
	 * @param processInstanceId
	 *            the process instance id
	 * @return the generated human task instances
	 */
	@Override
	public TaskInstance[] getGeneratedHumanTaskInstances(long processInstanceId) {
		// This is the same command name as the no-argument getGeneratedHumanTaskInstances; the two
		// calls differ only by the "processInstanceId" entry put below.
		final String method = "GET_GENERATED_HUMAN_TASKS_INSTANCES";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		paramMap.put("processInstanceId", processInstanceId);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;
	}

	/**
	 * Gets the human task instances for actor.
	 *
	 * @param actorId
	 *            the actor id
	 * @param variables
	 *            the variables
	 * @return the human task instances for actor
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActor(String actorId, Variable[] variables) {
		// Adds variables as an extra filter on the actor's assigned task instances.
		final String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_WITH_VARS";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		// The Variable array is stored as it is under "variables"; a null array is stored as a
		// null value.
		paramMap.put("variables", variables);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;
	}

	/**
	 * Gets the empty pdf.
	 *
	 * @param pdfUrl
	 *            the pdf url
	 * @return the empty pdf
	 */
	@Override
	public IPortableDocumentFormatDocument getEmptyPDF(String pdfUrl) {
		// Requests a blank PDF for the given location.
		final String method = "GET_EMPTY_PDF";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The key is spelled "pdfURL", not "pdfUrl" like the parameter; the engine reads it by
		// this exact spelling.
		paramMap.put("pdfURL", pdfUrl);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		IPortableDocumentFormatDocument r = (IPortableDocumentFormatDocument) resultObject.getResult();
		return r;
	}

	/**
	 * Gets the filled pdf.
	 *
	 * @param pdfUrl
	 *            the pdf url
	 * @param fdf
	 *            the fdf
	 * @return the filled pdf
	 */
	@Override
	public IPortableDocumentFormatDocument getFilledPDF(String pdfUrl, IFormsDataFormatDocument fdf) {
		// Sends both the PDF location and the forms data document under "fdf", and gets back the
		// filled PDF as the result value.
		final String method = "GET_FILLED_PDF";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("pdfURL", pdfUrl);
		paramMap.put("fdf", fdf);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		IPortableDocumentFormatDocument r = (IPortableDocumentFormatDocument) resultObject.getResult();
		return r;
	}

	/**
	 * Gets the fD ffrom db.
	 *
	 * @param processInstanceId
	 *            the process instance id
	 * @param taskName
	 *            the task name
	 * @return the fD ffrom db
	 */
	@Override
	public IFormsDataFormatDocument getFDFfromDB(long processInstanceId, String taskName) {
		// Loads the stored forms data for one task of a process instance, addressed by instance id
		// and task name.
		final String method = "GET_FDF_FROM_DB";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskName", taskName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		IFormsDataFormatDocument r = (IFormsDataFormatDocument) resultObject.getResult();
		return r;
	}

	/**
	 * Gets the data handler from pdf.
	 *
	 * @param pdf
	 *            the pdf
	 * @param name
	 *            the name
	 * @return the data handler from pdf
	 */
	@Override
	public DataHandler getDataHandlerFromPDF(IPortableDocumentFormatDocument pdf, String name) {
		// Extracts a DataHandler from a PDF object passed in by the caller.
		final String method = "GET_DATAHANDLER_FROM_PDF";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("pdf", pdf);
		// The parameter called name goes under the key "fileName", so the key and not the Java
		// name is what the command reads.
		paramMap.put("fileName", name);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		DataHandler r = (DataHandler) resultObject.getResult();
		return r;
	}

	/**
	 * Fill document.
	 *
	 * @param mapFieldsInput
	 *            the map fields input
	 * @param pdfUrl
	 *            the pdf url
	 * @param root
	 *            the root
	 * @return the data handler
	 */
	@Override
	public DataHandler fillDocument(Map<String, Properties> mapFieldsInput, String pdfUrl, Document root) {
		// Sends the field map, the PDF location and a DOM document, and reads the filled result
		// from the attachments, not from the result value.
		final String method = "FILL_PDF_DOCUMENT";
		DataHandler r = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();

		// The three keys "fields", "pdfURL" and "inMsgDoc" differ from the parameter names; they
		// must stay exactly as written.
		paramMap.put("fields", mapFieldsInput);
		paramMap.put("pdfURL", pdfUrl);
		paramMap.put("inMsgDoc", root);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// The attachment list is iterated without a null check, so it must be non-null here. An
		// empty list leaves r null.
		List<DataHandler> arrayList = resultObject.getAttachments();

		// keeps the last attachment
		for (Iterator<DataHandler> it = arrayList.iterator(); it.hasNext();)
			r = it.next();

		// With attachments A, B and C, the loop assigns A, then B, then C, so C is returned.
		return r;
	}

	/**
	 * Gets the pdf.
	 *
	 * @param processInstanceId
	 *            the process instance id
	 * @param taskInstanceId
	 *            the task instance id
	 * @return the pdf
	 */
	@Override
	public PdfObject getPDF(long processInstanceId, long taskInstanceId) {
		// Returns a PdfObject for one task instance of a process instance, cast from the result.
		final String method = "GET_PDF_DOCUMENT";
		PdfObject r = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// A null result is returned as null. A result of any other type throws ClassCastException
		// here.
		r = (PdfObject) resultObject.getResult();

		return r;
	}

	/**
	 * Gets the task attributes.
	 *
	 * @param processId
	 *            the process id
	 * @param taskName
	 *            the task name
	 * @return the task attributes
	 */
	@Override
	public Map<String, String> getTaskAttributes(long processId, String taskName) {
		// Task attributes are requested by process id and task name and returned as a
		// String-to-String map.
		final String method = "GET_TASK_ATTRIBUTES";
		Map<String, String> r = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// The generic cast is unchecked: a map holding non-String values passes here and fails
		// later, with ClassCastException, when a caller reads an entry as a String.
		r = (Map<String, String>) resultObject.getResult();

		return r;
	}

	/**
	 * Gets the task instance by filter.
	 *
	 * @param username
	 *            the username
	 * @param tipo
	 *            the profile type
	 * @param variableName
	 *            the variable name
	 * @param valueList
	 *            the value list
	 * @return the task instance by filter
	 */
	@Override
	public TaskInstance[] getTaskInstanceByFilter(String username, String tipo, String variableName,
			List<String> valueList) {
		// Filters task instances by user, profile type and variable values; all four arguments are
		// sent even when null.
		final String method = "GET_TASKS_INSTANCE_BY_FILTER";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		// The map keys "tipoProfilo", "nomeVariabile" and "listaValori" differ from the Java
		// parameter names. The command reads these keys, so renaming them here would change what
		// it sees.
		paramMap.put("username", username);
		paramMap.put("tipoProfilo", tipo);
		paramMap.put("nomeVariabile", variableName);
		paramMap.put("listaValori", valueList);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		TaskInstance[] r = (TaskInstance[]) resultObject.getResult();
		return r;

	}

	/** {@inheritDoc} */
	@Override
	public String getPdfField(String fieldName, long processInstanceId, long taskInstanceId) {

		// Reads one named PDF field of a task instance, returned as a String.
		final String method = "GET_PDF_FIELD";
		String r = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("fieldName", fieldName);
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		// A missing field comes back as whatever the engine sets as the result, and a null passes
		// this cast unchanged.
		r = (String) resultObject.getResult();

		return r;

	}

	/**
	 * Returns every PDF field of a task instance as a map, using the same two ids as getPdfField
	 * but without a field name. The cast on the result is unchecked, like the one in
	 * getTaskAttributes.
	 */
	@Override
	public Map<String, String> getAllPdfFields(long processInstanceId, long taskInstanceId)  {

		final String method = "GET_ALL_PDF_FIELD";
		Map<String, String> r = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);

		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		r = (Map<String, String>) resultObject.getResult();

		return r;

	}
}
