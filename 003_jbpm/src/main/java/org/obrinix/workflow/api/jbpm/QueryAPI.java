package org.obrinix.workflow.api.jbpm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.eclipse.ebpm.graph.parser.SvgParser;
import org.eclipse.ebpm.metadata.SchemaDefinition;
import org.eclipse.ebpm.workflow.api.IProcessEngine;
import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.PdfObject;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.SubProcessTask;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.Variable;
import org.eclipse.ebpm.workflow.api.pdf.IFormsDataFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.eclipse.ebpm.xmlutil.DOM4JUtils;
import org.eclipse.ebpm.xmlutil.EXMLUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.FormData;
import org.obrinix.metadb.model.ProcessDiagram;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.SubProcess;
import org.obrinix.metadb.model.Transition;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.workflow.api.jbpm.pdf.FormsDataFormatDocument;
import org.obrinix.workflow.api.jbpm.pdf.PortableDocumentFormatDocument;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Read-only queries over the jBPM engine and the Obrinix metadata database. Public methods wrap
 * their work in an IObrinixJBPMCommand run by ProcessEngine, which supplies the jBPM context and
 * the Obrinix session. Methods that take a Session run inside a caller's command and open nothing
 * themselves.
 */
public class QueryAPI implements IQueryAPI {

	private static Logger log = LoggerFactory.getLogger(QueryAPI.class);

	/**
	 * Code fragment passed to getStepPropertyWithNameLike in getStepOutgoingValues to collect a
	 * decision step's outgoing condition values.
	 */
	private static final String OUTGOING_CONDITION_VALUE_PREFIX = "OutGoingValue";

	// Form properties
	public static final String     PROPERTY_FORM_ID            = "FormId";
	/**
	 * getTask maps this property's value to a form type number: "NoForm" to 0, "Dynamic" to 1,
	 * "PdfForm" to 4, and anything else or a missing property to null.
	 */
	public static final String     PROPERTY_FORM_TYPE          = "FormType";
	public static final String     PROPERTY_FORM_TITLE         = "FormTitle";
	public static final String     PROPERTY_FORM_APPLICATION    = "FormApplication";
	public static final String     PROPERTY_FORM_FORM          = "FormForm";
	private static final String    PROPERTY_FORM_TASK          = "FormTask";

	// Task Attribute ... the beginnings
	private static final String PROPERTY_ATTRIBUTE_TASK_BEGIN = "TaskAttributes[";
	/**
	 * Task attribute codes are assembled as BEGIN + j + END_NAME or END_VALUE, so for j = 2 the
	 * code is "TaskAttributes[2].name" and its partner is "TaskAttributes[2].value".
	 */
	private static final String PROPERTY_ATTRIBUTE_TASK_END_NAME = "].name";
	private static final String	PROPERTY_ATTRIBUTE_TASK_END_VALUE = "].value";
	/**
	 * Step property whose integer value gives how many indexed task attribute pairs
	 * getTaskAttributesfromStep reads. The code is compared case-insensitively.
	 */
	private static final String NUMBER_TASK_ATTRIBUTES = "NumberOfTaskAttributes";


	private static final String TASK_VARIABLE_NOTATION = "_[Task]_".intern();

	/**
	 * Set once in the constructor and then only read. It supplies the message bundle, profile
	 * service, control API and task conversion helpers, and every query command runs against it.
	 */
	private ProcessEngine jbpmEngine = null;

	/**
	 * The JbpmConfiguration argument is not kept. processEngine must be a ProcessEngine, because
	 * the cast throws ClassCastException for any other IProcessEngine.
	 */
	public QueryAPI(JbpmConfiguration jbpmConfiguration
			, IProcessEngine processEngine ) {
		jbpmEngine = (ProcessEngine) processEngine;
	}


	// ---------------------------------------------------------------------
	// Query on human task
	public Task[] getHumanTask(long processId) {
		// We look if the process exists in the obrinix database
		org.eclipse.ebpm.workflow.api.Process aProcess = getProcess(processId);
		if ( aProcess == null ) {
			Object args[] = { processId };
			String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound1",  args,
					jbpmEngine.getMessages());
			throw new SpagicWorkflowException( msg );
		}
		// Delegates to the Process overload, which finds the jBPM definition from the process name
		// and version carried by the looked-up Process.
		return getHumanTask(aProcess);
	}


	/**
	 * getProcess(String) resolves the latest Obrinix definition with this name, so the tasks
	 * returned belong to that version.
	 */
	public Task[] getHumanTask(String processName) {
		// We look if the process exists in the obrinix database
		org.eclipse.ebpm.workflow.api.Process aProcess = getProcess(processName);
		if ( aProcess == null ) {
			Object args[] = { processName };
			String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound2",  args,
					jbpmEngine.getMessages());
			throw new SpagicWorkflowException( msg );
		}
		return getHumanTask(aProcess);
	}


	/**
	 * Lists the human tasks defined in the jBPM definition of the given process. Each task is
	 * joined with its Obrinix step by local name.
	 */
	public Task[] getHumanTask(final org.eclipse.ebpm.workflow.api.Process process){

		// The context argument is null because only definitions are read and no process instance
		// has to be loaded.
		return (Task[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTask()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						ProcessDefinition def = null;
						// An unparsable version falls back to 0, and 0 selects the latest jBPM
						// definition. For example, version "3" loads definition 3 of the name,
						// while "abc" or "0" load the newest one.
						int jbpmVersion = 0;
						try {
							jbpmVersion = new Integer(process.getVersion()).intValue();
						}
						catch (Exception ex) {
							jbpmVersion = 0;
						}

						if ( jbpmVersion == 0) {
							def = jbpmContext.getGraphSession().findLatestProcessDefinition(process.getName());
						}
						else {
							def = jbpmContext.getGraphSession().findProcessDefinition(process.getName(), jbpmVersion );
						}

						// A process unknown to jBPM yields an empty array instead of an exception,
						// so callers cannot tell this case apart from a process that has no tasks.
						if ( def == null ) {
							log.warn("Process ["+ process.getName()+"] Version["+ process.getVersion()+ "] is not a Obrinix Workflow process");
							return new Task[0];
						}

						// The Obrinix Db retrieved. This allows us to get the Obrinix Steps by name
						org.obrinix.metadb.model.Process obrinixProcess = AuditDBUtils.getProcessByNameAndVersion(obrinixSession, process.getName(), process.getVersion() );

						// The array is sized to the jBPM task map and one slot is filled per key.
						// The order of the result follows the map's key iteration, not the graph.
						Map<String, org.jbpm.taskmgmt.def.Task> jbpmTasks = def.getTaskMgmtDefinition().getTasks();
						Task[] tasks = new Task[jbpmTasks.size()];
						int i=0;
						for ( String str : jbpmTasks.keySet() ) {
							org.jbpm.taskmgmt.def.Task jbpmTask = jbpmTasks.get(str);
							tasks[i] = new Task();
							// We retrieve the step info from the Obrinix DB
							Step step = AuditDBUtils.getNamedStepForProcess(obrinixSession, obrinixProcess.getIdProcess(),
																			ProcessEngine.getStepLocalNamePart(process.getName()
																											, process.getVersion()
																											, jbpmTask.getName()));

							// Every jBPM task needs a matching Obrinix step. The step id becomes
							// the task id, and the jBPM task id becomes the internal id.
							tasks[i].setTaskId( step.getIdStep());
							// Task id and internal id come from two stores: the id holds the
							// Obrinix step id and the internal id holds the jBPM task definition
							// id. Callers must not mix them up.
							tasks[i].setInternalId(jbpmTask.getId());
							tasks[i].setTaskName(jbpmTask.getName());

							// TaskAttributes
							tasks[i].setTaskAttributes( getTaskAttributesfromStep ( step ) );
							//Pooled Actors
							String pooledActorsExpression = jbpmTask.getPooledActorsExpression();
							// The pooled actors expression is split on commas without trimming.
							// For example, "admin, clerk" gives the roles "admin" and " clerk",
							// with a leading space. Tasks without an expression keep whatever
							// enabled roles the Task constructor sets.
							if (pooledActorsExpression != null) {
								String[] roles = pooledActorsExpression.split(",");
								tasks[i].setEnabledRoles(Arrays.asList(roles));
							}

							// Process name and id are taken from the Obrinix record found by name
							// and version, not from the jBPM definition.
							tasks[i].setProcessName( obrinixProcess.getName());
							tasks[i].setProcessId( obrinixProcess.getIdProcess());
							i++;
						}

						return tasks;
					}
				}
				, null);
	}

	// ---------------------------------------------------------------------
	// Query on human task instances
	public TaskInstance[] getHumanTaskInstances(long processInstanceId) {
		// Passes a null actor. In getHumanTaskInstances(long, String) a null actor means no
		// assignability filter, and outside the super-user branch it also selects the
		// generated-plus-placeholder listing.
		return getHumanTaskInstances(processInstanceId, null);
	}

	// ---------------------------------------------------------------------
	// Query on human task instances assigned to the actor or available to the actor
	public TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorID) {
		return getHumanTaskInstances(processInstanceId, actorID);
	}

	// ---------------------------------------------------------------------
	// Query on human task instances assigned to the actor or available to the actor having process
	//  variables matching the specified ones
	public TaskInstance[] getHumanTaskInstancesForActor(String actorID, final Variable[] variables) {

		// If no variables are specified then we call the service with no variables
		if ( variables == null || variables.length == 0 ) {
			// With no variables, this goes through the actor-only query, which also gives super
			// users every open task instance. The variable-filtered path below makes no super-user
			// check.
			return getHumanTaskInstancesForActor(actorID);
		}
		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstancesForActor()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						//Check if we find assigned tasks based on the actorID
						List<String> rolesForActor = jbpmEngine.getProfileService().getUserRoles(actorID);
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						// An actor without roles gets an empty array, because pooled lookups match
						// on role names as pooled actor ids.
						if ( !rolesForActor.isEmpty() ) {
							Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
							// The HQL runs on jBPM's own Hibernate session from the context, not
							// on the Obrinix session that is used to convert the results.
							jbpmTaskInstances = findPooledTaskInstances(jbpmContext.getSession(), rolesForActor, variables);
							for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {

								TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
								// ProcessEngine.addToTaskInstanceList decides whether the
								// converted instance goes into the list, so the result can be
								// shorter than the pooled set.
								jbpmEngine.addToTaskInstanceList(actorID, ti, jbpmTaskInstance.getProcessInstance(), jbpmTaskInstance, taskInstances);
							}
						}
						// toArray fills the presized array, so for zero matches the result is an
						// empty array, never null.
						TaskInstance[] returnedTaskInstances = new TaskInstance[taskInstances.size()];
						returnedTaskInstances = taskInstances.toArray(returnedTaskInstances);
						return returnedTaskInstances;
					}
				}
				, null);

	}


	/**
	 * Finds open, unsuspended, unassigned task instances pooled to any of the given actor ids
	 * whose process instance holds every listed variable with the listed value. Each variable
	 * becomes "name###value". The HQL compares that string with the concatenated variable name and
	 * value, groups by task instance and keeps only groups whose matched variable count equals the
	 * number of variables given. For example, {status=open, region=north} yields two strings and
	 * varCount 2, and an instance matching only status counts 1 and is dropped.
	 */
	public List<org.jbpm.taskmgmt.exe.TaskInstance> findPooledTaskInstances(Session jbpmSession, List<String> actorIds, Variable[] variables) {
		List<org.jbpm.taskmgmt.exe.TaskInstance> result = null;
		String queryStr;
		try{
			// The cross join of task, process and variable instances produces one row per matching
			// variable, and the having clause turns that row count into an all-variables-match
			// test.
			queryStr = "select ti from org.jbpm.taskmgmt.exe.TaskInstance ti, " +
					"org.jbpm.graph.exe.ProcessInstance pi, " +
					"org.jbpm.context.exe.VariableInstance vi " +
					"join ti.pooledActors pooledActor " +
					"where pooledActor.actorId in ( :actorIds ) " +
					"and ti.actorId is null " +
					"and ti.isSuspended != true " +
					"and ti.isOpen = true " +
					"and ti.processInstance.id = pi.id " +
					"and pi.id = vi.processInstance.id " +
					"and concat(vi.name, '###', vi.value) in ( :varNamesAndValues ) " +
					"group by ti.id " +
					"having count(vi) = :varCount ";

			Query query = jbpmSession.createQuery(queryStr);

			// The value part is built by string concatenation, so a null variable value is sent as
			// "name###null" and matches only a stored value concatenated the same way.
			List<String> varNamesAndValues = new ArrayList<String>(variables.length);
			for (int i=0; i<variables.length; i++)
				varNamesAndValues.add( variables[i].getName() + "###" + variables[i].getValue());

			query.setParameterList("actorIds", actorIds);
			query.setParameterList("varNamesAndValues", varNamesAndValues);
			// setLong is used because the HQL count() produces a long, and the comparison needs
			// the same type.
			query.setLong("varCount", variables.length);

			result = query.list();
		}
		catch ( Exception ex ) {
			// Any failure inside the try, including a null variables array at variables.length, is
			// logged and rethrown as a JbpmException with the localized findPooledTaskInstances
			// message and the actor ids as argument.
			log.error("Error executing query: ", ex);
			Object args[] = { actorIds };
			String msg =  ProcessEngine.formatMsg("QueryAPI.findPooledTaskInstances",  args,
					jbpmEngine.getMessages());
			throw new JbpmException( msg, ex
			);
		}

		return result;
	}

	// ---------------------------------------------------------------------
	// Query on human task instances assigned to the actor or available to the actor
	public TaskInstance[] getHumanTaskInstancesForActor(String actorID) {
		// If a Super User Profile is provided then we search all the HumanTaskInstances available
		// in any process in the system

		if (jbpmEngine.isSuperUser(actorID) ) {
			// A super user skips the pool and role checks entirely and receives every open task
			// instance in the system.
			return getGeneratedHumanTaskInstances();
		}

		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstancesForActor()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						//Check if we find assigned tasks based on the actorID
						List<String> rolesForActor = jbpmEngine.getProfileService().getUserRoles(actorID);
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						if ( !rolesForActor.isEmpty() ) {
							Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
							// jBPM's task management session finds the instances pooled to any of
							// the actor's roles. Here each role name is used as a pooled actor id.
							jbpmTaskInstances = jbpmContext.getTaskMgmtSession().findPooledTaskInstances(rolesForActor);
							for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
								TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
								// Inclusion is again decided by addToTaskInstanceList for this
								// actor, as in the variable-filtered overload.
								jbpmEngine.addToTaskInstanceList(actorID, ti, jbpmTaskInstance.getProcessInstance(), jbpmTaskInstance, taskInstances);
							}
						}
						TaskInstance[] returnedTaskInstances = new TaskInstance[taskInstances.size()];
						returnedTaskInstances = taskInstances.toArray(returnedTaskInstances);
						return returnedTaskInstances;
					}
				}
				, null);

	}


	/**
	 * Checks whether the task instance is assigned (status 4) to the given actor.
	 */
	private boolean checkIsAssigned( TaskInstance t, String actorID) {
		boolean result = false;
		// Only the started status counts. A created or any other status returns false even when
		// assignedTo equals actorID.
		if ( t.getStatus() == ProcessEngine.TASK_STARTED
				&& t.getAssignedTo().equals(actorID)) {
			result = true;
		}
		return result;
	}

	/**
	 * Lists the task instances of one process instance in one of three ways. A super user gets
	 * every instance, filtered by assignability when an actor is given. An ordinary actor with
	 * roles gets only the instances assignable to them. A null actor outside the super-user branch
	 * gets the generated instances plus placeholders for tasks that have no instance yet.
	 */
	@SuppressWarnings("unchecked")
	public TaskInstance[] getHumanTaskInstances(final long processInstanceId, final String actorID) {
		// The context maps the Obrinix instance id to the jBPM one, and the command reads that id
		// back to load the jBPM instance.
		ProcessInstanceExecutionContext iec = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);
		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstances()"
				, jbpmEngine // processEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						ProcessInstance jbpmProcessInstance
						= jbpmContext.loadProcessInstance(instanceExecutionContext.getJbpmProcessInstanceId());

						// We need to handle the per process vs per instance based on user

						//Build a List of TaskInstances for Instances

						// Find the process
						String processName= jbpmProcessInstance.getProcessDefinition().getName();
						// The lookup runs a nested command and throws SpagicWorkflowException when
						// no Obrinix process has the jBPM definition's name.
						org.eclipse.ebpm.workflow.api.Process aProcess =  getProcess(processName);
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						//Check if we find assigned tasks based on the actorID
						List<String> rolesForActor = new ArrayList<String>();
						// Task names already put in the result. In the null-actor branch they keep
						// each task name to a single entry across the two passes below.
						List<String> addedTask = new ArrayList<String>();
						// If a Super User Profile is provided then we search all the HumanTaskInstances available
						// in the process specified by processInstanceId :

						if (jbpmEngine.isSuperUser(actorID) ) {
							Collection <org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
							jbpmTaskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
							for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
								// Every jBPM instance is converted before the filter runs, so the
								// conversion cost is paid for each instance, including the ones
								// that are dropped.
								TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
								//If actorID null no filtering.
								if ( actorID != null && !jbpmEngine.isTaskAssignableToUser(actorID, ti, jbpmTaskInstance) )
									continue;
								taskInstances.add(ti);
							}
						}
						else {


							// NON SUPER USER
							if ( actorID != null) {
								//Retrieved active task
								rolesForActor = jbpmEngine.getProfileService().getUserRoles(actorID);
								// An actor with no roles falls through with an empty result.
								if ( !rolesForActor.isEmpty() ) {

									Collection <org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
									jbpmTaskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
									for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
										TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
										//If actorID null no filtering.
										if ( actorID != null && !jbpmEngine.isTaskAssignableToUser(actorID, ti, jbpmTaskInstance)  )
											continue;
										taskInstances.add(ti);
										addedTask.add(ti.getTaskName());

									}
								}

							}else{

								//Add task that have to instantiate yet
								TaskInstance [] staticTasksInstances = getAllHumanTaskInstances(processInstanceId);
								// getAllHumanTaskInstances returns an empty array rather than null
								// when nothing matches. Only the first instance of each task name
								// is kept, so a task with two instances appears once, in
								// criteria.list order.
								if(staticTasksInstances != null){
									int max = staticTasksInstances.length;
									for(int i = 0; i < max ; i++ ){
										if(!addedTask.contains(staticTasksInstances[i].getTaskName())){
											taskInstances.add(staticTasksInstances[i]);
											addedTask.add(staticTasksInstances[i].getTaskName());
										}
									}
								}

								//Add task not yet started
								Task[] staticTasksForProcess = getHumanTask(processName);
								// Adds a placeholder for each defined task that has no instance
								// yet. For example, with definition tasks A, B and C and an
								// instance only for A, the result is A's instance followed by
								// placeholders for B and C.
								if(staticTasksForProcess != null){
									int max = staticTasksForProcess.length;
									for(int i = 0; i < max; i++){
										if(!addedTask.contains(staticTasksForProcess[i].getTaskName())){
											TaskInstance ti = jbpmEngine.getNotGeneratedObrinixTaskInstanceFromJBPMProcessInstance(
													staticTasksForProcess[i], processInstanceId);
											taskInstances.add(ti);
											addedTask.add(staticTasksForProcess[i].getTaskName());
										}
									}
								}
							}
						}

						// The presized array is filled by toArray, giving an empty array when
						// nothing was collected.
						TaskInstance[] returnedTaskInstances = new TaskInstance[taskInstances.size()];
						returnedTaskInstances = taskInstances.toArray(returnedTaskInstances);
						return returnedTaskInstances;
					}
				}
				, iec);
	}

	/**
	 * Keeps the instances of a process instance whose step declares the given task attribute name
	 * and value. The instance list and the process name are fetched first, each in its own
	 * command, and the matching runs in a third command.
	 */
	public TaskInstance[] getHumanTaskInstances(long processInstanceId,
			final String attributeName, final String attributeValue) {
		final TaskInstance[] ti = getHumanTaskInstances(processInstanceId);
		final String processName = this.getProcessInstanceById(processInstanceId).getProcess().getName();
		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						List<TaskInstance> taskInstances = null;


						// Steps are resolved in the latest definition of the process name, not in
						// the version this instance was started from.
						org.obrinix.metadb.model.Process obrinixProcess = ProcessEngine.getLastDefinitionForProcess(obrinixSession, processName);
						taskInstances = new ArrayList<TaskInstance>();
						for ( int i = 0;i<ti.length;i++ ) {
							Step step = AuditDBUtils.getNamedStepForProcess(obrinixSession, obrinixProcess.getIdProcess(),
									ProcessEngine.getStepLocalNamePart(processName, obrinixProcess.getProcessVersion(),
											ti[i].getTaskName()));

							// Properties whose code looks like "TaskAttributes" come back. Each
							// ".name" entry is paired with the ".value" entry sharing the prefix
							// up to its last dot, so "TaskAttributes[1].name" pairs with
							// "TaskAttributes[1].value"; "TaskAttributes[10].value" does not
							// match, because the prefix includes the closing bracket.
							List<Property>  props = AuditDBUtils.getStepPropertyWithNameLike(obrinixSession, step, "TaskAttributes");
							for ( Property aProperty : props ) {
								String code = aProperty.getCode();
								String name = null;
								String value = null;
								if ( code.endsWith(".name") ) {
									name = aProperty.getValue();
									// Easy find the value
									for ( Property aPropertyName : props ) {
										String codeVal = aPropertyName.getCode();
										if ( codeVal.startsWith(code.substring(0, code.lastIndexOf(".")) )
												&& codeVal.endsWith(".value") ){
											// If several codes match, the last one seen wins.
											value = aPropertyName.getValue();
										}
									}

									if ( name != null && value != null ) {
										// The comparison is exact and case-sensitive. An instance
										// is added once for each of its attribute pairs that
										// matches, so two matching pairs add it twice.
										if ( name.equals(attributeName) && value.equals(attributeValue) ) {
											taskInstances.add(ti[i]);
										}
									}
								}
							}

						}
						TaskInstance[] toReturn = new TaskInstance[taskInstances.size()];
						toReturn = taskInstances.toArray(toReturn);
						return toReturn;
					}
				}
				, null);
	}



	// ---------------------------------------------------------------------
	// Query on process and process instances

	public org.eclipse.ebpm.workflow.api.Process getProcess ( final long processId )
	{
		// Only the Obrinix session is needed. The lookup and the not-found error are in the
		// Session overload.
		return (org.eclipse.ebpm.workflow.api.Process) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcess()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						return getProcess(aSession, processId);
					}
				}

				, null);
	}


	/**
	 * Usable inside an already running command with its session. Throws SpagicWorkflowException
	 * with the ProcessNotFound1 message when the id is unknown, so it never returns null.
	 */
	public  org.eclipse.ebpm.workflow.api.Process getProcess ( Session aSession, long processId )
	{
		org.obrinix.metadb.model.Process obrinixMetaDBProcess = AuditDBUtils.getProcessById(aSession, processId);

		if ( obrinixMetaDBProcess == null ) {
			Object args[] = { processId };
			String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound1",  args,
					jbpmEngine.getMessages());
			throw new SpagicWorkflowException( msg );
		}


		return getProcessBO(obrinixMetaDBProcess);
	}


	// ---------------------------------------------------------------------
	// Query on process and process instances
	public org.eclipse.ebpm.workflow.api.Process getProcess ( final String processName ) {
		return (org.eclipse.ebpm.workflow.api.Process) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcess()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						// Picks the latest Obrinix definition for the name, so older versions
						// cannot be reached through this overload.
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);

						if ( obrinixMetaDBProcess == null ) {
							Object args[] = { processName };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound2",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}

						return getProcessBO(obrinixMetaDBProcess);
					}
				}

				, null);
	}

	// ---------------------------------------------------------------------
	public String getProcessGraph(final long processId)
	{
		// Renders the SVG diagram of a process definition from its stored diagram text.
		return (String) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessGraph()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						org.obrinix.metadb.model.Process process = AuditDBUtils.getProcessById(aSession, processId);
						// The first element of the diagram set is used. A process must have at
						// least one diagram, and with several of them the choice follows the set's
						// iteration order.
						ProcessDiagram processDiagram = process.getProcessDiagrams().iterator().next();
						String svgString = processDiagram.getSvgDiag();
						try {
							// ProcessInfo is built over the same session, so the parser's lookups
							// run inside this command. Parser exceptions are wrapped in
							// SpagicWorkflowException.
							SvgParser parser = new SvgParser(processId, svgString, new ProcessInfo(aSession));
							return parser.createProcessSvgString();
						} catch (Exception e) {
							throw new SpagicWorkflowException(e);
						}
					}
				}

				, null);
	}






	// ---------------------------------------------------------------------
	// Query on process and process instances
	public org.eclipse.ebpm.workflow.api.ProcessInstance getProcessInstanceById ( final long processInstanceId )
	{
		// Converts the Obrinix instance record into the API ProcessInstance, throwing the
		// ProcessInstanceNotFound message for an unknown id.
		return (org.eclipse.ebpm.workflow.api.ProcessInstance) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessInstanceById()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);

						if ( obrinixProcessInstance == null ) {
							Object args[] = { processInstanceId };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessInstanceNotFound",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}

						return getProcessInstanceBO (obrinixProcessInstance);
					}
				}

				, null);



	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.ProcessInstance getProcessInstanceBO(
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance) {
		// Copies name, id, start and end dates and state, then nests the owning process through
		// getProcessBO, so the name is both the instance's and the process's name.
		org.eclipse.ebpm.workflow.api.ProcessInstance processInstance = new  org.eclipse.ebpm.workflow.api.ProcessInstance();
		processInstance.setName(obrinixProcessInstance.getProcess().getName());
		processInstance.setProcessInstanceId(obrinixProcessInstance.getIdProcessInstance());
		processInstance.setStart(obrinixProcessInstance.getStartdate());
		processInstance.setEnd(obrinixProcessInstance.getEnddate());
		processInstance.setState(obrinixProcessInstance.getState());
		processInstance.setProcess(getProcessBO( obrinixProcessInstance.getProcess()));

		return processInstance;
	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.Process getProcessBO(org.obrinix.metadb.model.Process obrinixProcess) {
		// Only id, name and version are copied, through setProcessBO. Steps and properties are not
		// carried over.
		org.eclipse.ebpm.workflow.api.Process process = new org.eclipse.ebpm.workflow.api.Process();
		setProcessBO( obrinixProcess, process );
		return process;
	}

	// ---------------------------------------------------------------------
	public void setProcessBO(org.obrinix.metadb.model.Process obrinixProcess
			, org.eclipse.ebpm.workflow.api.Process process) {
		process.setProcessId(obrinixProcess.getIdProcess());
		process.setName(obrinixProcess.getName());
		process.setVersion(obrinixProcess.getProcessVersion());
	}


	// ---------------------------------------------------------------------
	public String getProcessInstanceGraph(final long processInstanceId) {
		// Renders the SVG for one instance: the process diagram is parsed with both the process id
		// and the instance id, and the parser builds the instance view.
		return (String) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessInstanceGraph()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						org.obrinix.metadb.model.ProcessInstance processInstance = AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
						org.obrinix.metadb.model.Process process = processInstance.getProcess();

						// Like the definition graph, this takes the first diagram of the process,
						// and the process needs at least one.
						ProcessDiagram processDiagram = process.getProcessDiagrams().iterator().next();
						String svgString = processDiagram.getSvgDiag();
						try {
							SvgParser parser = new SvgParser(process.getIdProcess().longValue(), processInstanceId, svgString, new ProcessInfo(aSession));
							return parser.createProcessInstanceSvgString();
						} catch (Exception e) {
							throw new SpagicWorkflowException(e);
						}
					}
				}

				, null);
	}

	/**
	 * Returns every process record, one entry per stored version, each converted with
	 * getProcessBO.
	 */
	public org.eclipse.ebpm.workflow.api.Process[] getProcesses()
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcesses()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = AuditDBUtils.getAllProcesses(aSession);

						org.eclipse.ebpm.workflow.api.Process[] toReturnProcesses =new org.eclipse.ebpm.workflow.api.Process[obrinixMetaDBProcesses.size()];
						int i=0;
						for ( org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses ) {
							toReturnProcesses[i] = getProcessBO(obrinixProcess);
							i++;
						}

						return toReturnProcesses;

					}
				}

				, null);
	}

	public org.eclipse.ebpm.workflow.api.Process[] getProcesses(boolean onlyStandalone)
	{
		// With the standalone flag, the property filter is asked for IsStandalone=true with
		// onlyStandalone false, so the same property is not checked twice.
		if (!onlyStandalone)
			return getProcesses();

		return getProcessesByFilter("IsStandalone", "true", false); // onlyStandalone false so I don't check this property
	}


	/**
	 * The attribute filter runs in the database through getProcessesFilteredByPropertyName. When
	 * onlyStandalone is set, each match additionally needs an IsStandalone property equal to
	 * "true" ignoring case, and a process without that property is left out.
	 */
	public org.eclipse.ebpm.workflow.api.Process[] getProcessesByFilter(final String attributeName, final String attributeValue, final boolean onlyStandalone)
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessesByFilter())"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses =
								AuditDBUtils.getProcessesFilteredByPropertyName(aSession, attributeName, attributeValue);
						List<org.eclipse.ebpm.workflow.api.Process> toReturnProcesses = new ArrayList<org.eclipse.ebpm.workflow.api.Process>();

						for ( org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses ) {

							if(onlyStandalone) // se voglio solo i processi standalone devo controllare la prop anche qui
							{
								Property standaloneProperty = AuditDBUtils.getProcessProperty(aSession, obrinixProcess, "IsStandalone");

								if (standaloneProperty != null)
									if ( standaloneProperty.getValue().equalsIgnoreCase("true") ) // se esiste la prop deve essere a true, altrimenti no
									 	toReturnProcesses.add(getProcessBO(obrinixProcess));
							}
							else
								toReturnProcesses.add(getProcessBO(obrinixProcess)); // altrimenti tutti
						}

						org.eclipse.ebpm.workflow.api.Process[] toReturnProcessesArray = new org.eclipse.ebpm.workflow.api.Process[toReturnProcesses.size()];
						return toReturnProcesses.toArray(toReturnProcessesArray);
					}
				}

				, null);
	}

	/**
	 * Like getProcesses but restricted to the latest definition of each process.
	 */
	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcesses()
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getLatestDefinitionProcesses()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = AuditDBUtils.getAllLatestDefinitionProcesses(aSession);

						org.eclipse.ebpm.workflow.api.Process[] toReturnProcesses =new org.eclipse.ebpm.workflow.api.Process[obrinixMetaDBProcesses.size()];
						int i=0;
						for ( org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses ) {
							toReturnProcesses[i] = getProcessBO(obrinixProcess);
							i++;
						}

						return toReturnProcesses;

					}
				}

				, null);
	}

	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcesses(boolean onlyStandalone)
	{
		if (!onlyStandalone)
			return getLatestDefinitionProcesses();

		return getLatestDefinitionProcessesByFilter("IsStandalone", "true", false); // onlyStandalone false so I don't check this property
	}

	/**
	 * Unlike getProcessesByFilter, this matches in memory over the latest definitions. A process
	 * needs the named property with a value equal to attributeValue ignoring case, so "TRUE"
	 * matches a stored "true". Processes lacking the property are skipped.
	 */
	public org.eclipse.ebpm.workflow.api.Process[] getLatestDefinitionProcessesByFilter(final String attributeName, final String attributeValue, final boolean onlyStandalone)
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getLatestDefinitionProcessesByFilter()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<org.obrinix.metadb.model.Process> obrinixMetaDBProcesses = AuditDBUtils.getAllLatestDefinitionProcesses(aSession);
						List<org.eclipse.ebpm.workflow.api.Process> toReturnProcesses = new ArrayList<org.eclipse.ebpm.workflow.api.Process>();

						for (org.obrinix.metadb.model.Process obrinixProcess : obrinixMetaDBProcesses)
						{
							Property attributeMatchProperty = AuditDBUtils.getProcessProperty(aSession, obrinixProcess, attributeName);

							if(attributeMatchProperty != null)
								if(attributeMatchProperty.getValue().equalsIgnoreCase(attributeValue))
								{
									if (onlyStandalone)
									{
										// The standalone check works as in getProcessesByFilter:
										// the property must exist and equal "true" ignoring case.
										Property standaloneProperty = AuditDBUtils.getProcessProperty(aSession, obrinixProcess, "IsStandalone");
										if (standaloneProperty != null)
											if (standaloneProperty.getValue().equalsIgnoreCase("true")) // se esiste la prop deve essere a true, altrimenti no
												toReturnProcesses.add(getProcessBO(obrinixProcess));
									}
									else
										toReturnProcesses.add(getProcessBO(obrinixProcess)); // altrimenti tutti
								}
						}

						org.eclipse.ebpm.workflow.api.Process[] toReturnProcessesArray = new org.eclipse.ebpm.workflow.api.Process[toReturnProcesses.size()];
						return toReturnProcesses.toArray(toReturnProcessesArray);
					}
				}

				, null);
	}

	/**
	 * Lists the direct children of a process instance from the Obrinix parent record's child set.
	 * The result order follows that set, and grandchildren are not included.
	 */
	public org.eclipse.ebpm.workflow.api.ProcessInstance[] getSubProcessInstances(final long parentProcessInstanceId) {
		return (org.eclipse.ebpm.workflow.api.ProcessInstance[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubProcessInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						org.obrinix.metadb.model.ProcessInstance parentProcessInstance = AuditDBUtils.getProcessInstanceById(aSession, parentProcessInstanceId);
						Set<org.obrinix.metadb.model.ProcessInstance> childProcesses =  parentProcessInstance.getChildProcessInstances();
						org.eclipse.ebpm.workflow.api.ProcessInstance[] result = new org.eclipse.ebpm.workflow.api.ProcessInstance[childProcesses.size()];
						int index =0;
						for ( org.obrinix.metadb.model.ProcessInstance childProcess : childProcesses ) {
							result[index++] = getProcessInstanceBO(childProcess);
						}


						return result;

					}
				}

				, null);
	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.Process[] getSubProcesses(final long processId)
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubProcesses()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						// I look if I have such process .. unlikely to fail
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = AuditDBUtils.getProcessById(aSession, processId);
						if ( obrinixMetaDBProcess == null ) {
							Object args[] = { processId };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound1",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}
						// Subprocesses are found from the step properties of this exact version.
						org.eclipse.ebpm.workflow.api.Process[] result = getSubProcesses(aSession, obrinixMetaDBProcess);
						return result;
					}
				}

				, null);

	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.Process[] getSubProcesses(final String processName)
	{
		return (org.eclipse.ebpm.workflow.api.Process[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubProcesses()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						// I look if I have such process .. unlikely to fail
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);
						if ( obrinixMetaDBProcess == null ) {
							Object args[] = { processName };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound2",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}
						// Same as the id overload, but the process is the latest definition of the
						// name.
						org.eclipse.ebpm.workflow.api.Process[] result = getSubProcesses(aSession, obrinixMetaDBProcess);


						return result;
					}
				}

				, null);

	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.Process[] getSubProcesses ( Session aSession
			, org.obrinix.metadb.model.Process obrinixMetaDBProcess) {

		// Collects the processes called by steps of this process. A step counts when its
		// im.isStepSubprocess property equals "true" ignoring case. Its SubProcess property gives
		// the name, and the current version of that name is resolved. Duplicates are removed with
		// contains, which relies on the API Process class's equals.
		List<org.eclipse.ebpm.workflow.api.Process> toReturnProcesses = new ArrayList<org.eclipse.ebpm.workflow.api.Process>();


		// I retrieve all the process referenced inside this process. Start looking
		// for all steps in the process
		Set<Step> steps = obrinixMetaDBProcess.getSteps();
		for ( Step aStep : steps ) {
			Property isSubProcessProperty = AuditDBUtils.getStepPropertyByName(aSession, aStep, "im.isStepSubprocess");
			if ( isSubProcessProperty != null ) {
				if ( isSubProcessProperty.getValue().equalsIgnoreCase("true")) {
					Property subProcessNameP = AuditDBUtils.getStepPropertyByName(aSession, aStep, "SubProcess");
					// A subprocess step is expected to carry the SubProcess property whenever its
					// flag is true.
					String subProcessName = subProcessNameP.getValue();
					String currenteSubProcessVersion = AuditDBUtils.getCurrentProcessVersion(subProcessName, aSession);
					// A called process that has no current version is logged and skipped, so the
					// result may omit steps that point to missing processes.
					if ( currenteSubProcessVersion == null ) {
						// No Process found
						log.warn("Step ["+ aStep.getName()+"] Refer to a SubProcess Called ["+subProcessName+"] NOT FOUND");
						continue;
					}
					org.obrinix.metadb.model.Process metaDBSubProcess = AuditDBUtils.getProcessByNameAndVersion(aSession, subProcessName, currenteSubProcessVersion);
					org.eclipse.ebpm.workflow.api.Process process = getProcessBO(metaDBSubProcess);
					if ( ! toReturnProcesses.contains(process)) {
						toReturnProcesses.add(process);
					}
				}
			}
		}



		org.eclipse.ebpm.workflow.api.Process[] toReturnProcessesArray = new org.eclipse.ebpm.workflow.api.Process[toReturnProcesses.size()];
		return toReturnProcesses.toArray(toReturnProcessesArray);
	}

	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// Utility method for creating Obrinix BO object
	//


	protected org.jbpm.taskmgmt.exe.TaskInstance
		findTaskInstanceForTask(Collection<org.jbpm.taskmgmt.exe.TaskInstance> taskInstances,
					String taskName) {

		// Returns the first instance whose name equals taskName exactly, in collection order, or
		// null when none does.
		for ( org.jbpm.taskmgmt.exe.TaskInstance ti : taskInstances )
		{
			if (ti.getName().equals(taskName)) {
				return ti;
			}
		}

		return null;
	}



	/**
	 * Finds the step of the task in the latest definition of the named process and returns the
	 * condition values of the decision that step leads to.
	 */
	public String[] getHumanTaskOutgoingValues(final String processName, final String taskName) {
		return (String[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getHumanTaskOutgoingValues()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						org.obrinix.metadb.model.Process obrinixProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);

						// Retrieve outgoing section in the parameters of the next step.
						Step step = AuditDBUtils.getNamedStepForProcess(aSession, obrinixProcess.getIdProcess()
								, ProcessEngine.getStepLocalNamePart( processName, obrinixProcess.getProcessVersion(), taskName));
						return getStepOutgoingValues(aSession, step);

					}
				}

				, null);
	}



	/**
	 * Same as the name overload, but the version is the one of the given process id, not the
	 * latest.
	 */
	public String[] getHumanTaskOutgoingValues (final long processId, final String taskName) {
		return (String[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getHumanTaskOutgoingValues()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						org.obrinix.metadb.model.Process obrinixProcess = AuditDBUtils.getProcessById(aSession, processId);

						// Retrieve outgoing section in the parameters of the next step.
						Step step = AuditDBUtils.getNamedStepForProcess(aSession, obrinixProcess.getIdProcess()
								, ProcessEngine.getStepLocalNamePart( obrinixProcess.getName(), obrinixProcess.getProcessVersion(), taskName));
						return getStepOutgoingValues(aSession, step);

					}
				}

				, null);
	}



	/**
	 * Retrieve the Decision Step following a Step. The Decision Step may be the
	 * step or the one connected following the step
	 * @param aSession
	 * @param aStep
	 * @return the Step of type dicision following the step
	 */
	protected Step getDecisionStepForStep(Session aSession, Step aStep) {

		// The Property im.servicebindingname is equals to Decision the answer is the step itself.
		// O/W navigate to the next step and return that
		Property property = AuditDBUtils.getStepPropertyByName(aSession, aStep, "im.servicebindingname");
		// The step must have the im.servicebindingname property. A value of "Decision", ignoring
		// case, makes the step itself the decision.
		if ( property.getValue().equalsIgnoreCase("Decision")) {
			return aStep;
		}

		// O/W navigate to the next step and return that
		Set<Transition> outgoingTransitions =  aStep.getTransitionsForIdStepSource();
		// Otherwise the target of the first outgoing transition is returned, one hop only, and it
		// is not checked for being a Decision. With several outgoing transitions, the set's
		// iteration order picks the target.
		if (outgoingTransitions.size()>0) {
			Step decisionStep = outgoingTransitions.iterator().next().getStepByIdStepTarget();
			return decisionStep;
		}

		return null;
	}


	/**
	 * Retrieve the outgoing values defined on the Decision Step following a Step.
	 * @param aSession
	 * @param step
	 * @return the outgoing values, an empty array if no decision step is found
	 */
	protected String[] getStepOutgoingValues(Session aSession, Step step) {

		// Starts as an empty array so that a step without a next step yields no values instead of
		// null.
		String[] returnValues = new String[0];
		Step decisionStep = getDecisionStepForStep(aSession, step);
		if ( decisionStep != null ) {
			// Retrieve the outgoing section of the proprerties
			List<Property> outgoingValues =
				AuditDBUtils.getStepPropertyWithNameLike(aSession, decisionStep, OUTGOING_CONDITION_VALUE_PREFIX);
			// Values keep the order of the property list returned by the like-query, one entry per
			// OutGoingValue property.
			returnValues = new String[outgoingValues.size()];
			int k=0;
			for ( Property aProperty : outgoingValues ) {
				returnValues[k] = aProperty.getValue();
				k++;
			}
			return returnValues;
		}
		return returnValues;
	}




	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// Query on process instances
	//

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.ProcessInstance[] getProcessInstances(final long processId)
	{
		// Lists the instances of exactly this process version, converted one by one.
		return (org.eclipse.ebpm.workflow.api.ProcessInstance[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<org.obrinix.metadb.model.ProcessInstance> instances = AuditDBUtils.getProcessInstancesForProcess(aSession, processId);
						org.eclipse.ebpm.workflow.api.ProcessInstance[]  toReturn = new org.eclipse.ebpm.workflow.api.ProcessInstance[instances.size()];
						int i=0;
						for ( org.obrinix.metadb.model.ProcessInstance pi : instances ) {
							toReturn[i] = getProcessInstanceBO(pi);
							i++;
						}

						return toReturn;

					}
				}

				, null);
	}




	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.ProcessInstance[] getProcessInstances(final String processName)
	{
		return (org.eclipse.ebpm.workflow.api.ProcessInstance[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						// Only instances of the latest definition are returned. Instances of older
						// versions with the same name are not included.
						org.obrinix.metadb.model.Process obrinixProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);
						List<org.obrinix.metadb.model.ProcessInstance> instances = AuditDBUtils.getProcessInstancesForProcess(aSession, obrinixProcess.getIdProcess());
						org.eclipse.ebpm.workflow.api.ProcessInstance[]  toReturn = new org.eclipse.ebpm.workflow.api.ProcessInstance[instances.size()];
						int i=0;
						for ( org.obrinix.metadb.model.ProcessInstance pi : instances ) {
							toReturn[i] = getProcessInstanceBO(pi);
							i++;
						}

						return toReturn;

					}
				}

				, null);
	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.ProcessInstance[] getProcessInstances()
	{
		return (org.eclipse.ebpm.workflow.api.ProcessInstance[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {


						// Lists instances across all processes through
						// getAllProcessInstancesByTechnology with the fixed id 6.
						List<org.obrinix.metadb.model.ProcessInstance> instances = AuditDBUtils.getAllProcessInstancesByTechnology(aSession, 6L);
						org.eclipse.ebpm.workflow.api.ProcessInstance[]  toReturn = new org.eclipse.ebpm.workflow.api.ProcessInstance[instances.size()];
						int i=0;
						for ( org.obrinix.metadb.model.ProcessInstance pi : instances ) {
							toReturn[i] = getProcessInstanceBO(pi);
							i++;
						}

						return toReturn;

					}
				}

				, null);
	}

	// ---------------------------------------------------------------------
	public org.eclipse.ebpm.workflow.api.ProcessInstance[] getLinkedProcessInstances(final long processInstanceId) {
		return (org.eclipse.ebpm.workflow.api.ProcessInstance[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getLinkedProcessInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						// An unknown id raises the ProcessInstanceNotFound message before the pool
						// lookup.
						org.obrinix.metadb.model.ProcessInstance processInstance = AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
						if (processInstance == null)
						{
							Object args[] = { processInstanceId };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessInstanceNotFound",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}

						// The linked set is every instance recorded in the same pool as this
						// instance. The pool is read from the instance's pool instance.
						List<org.obrinix.metadb.model.ProcessInstance> processInstances
								= AuditDBUtils.getProcessInstancesByIdPool(aSession, processInstance.getPoolInstance().getIdPool());

						org.eclipse.ebpm.workflow.api.ProcessInstance[] result = new org.eclipse.ebpm.workflow.api.ProcessInstance[processInstances.size()];
						int index = 0;

						for(org.obrinix.metadb.model.ProcessInstance currentProcessInstance: processInstances)
							result[index++] = getProcessInstanceBO(currentProcessInstance);

						return result;
					}
				}
				, null);
	}

	// ---------------------------------------------------------------------
	public String getProcessInstanceStatus(long processInstanceId) {
		// The status lives in a global process variable whose name ProcessEngine derives from the
		// instance id. String.valueOf turns a null value into "null".
		final String processInstanceStatusVariableName = ProcessEngine.getProcessInstanceStatusVariableName(processInstanceId);
		return String.
				valueOf(jbpmEngine.getControlAPI().getGlobalVariable(processInstanceId, processInstanceStatusVariableName).getValue());
	}

	// ---------------------------------------------------------------------
	public String getTaskInstanceStatus(long processInstanceId, String taskName) {
		// we get the process instance and then we can compute the process definition name
		// and then the correct process variable used for storing the Task Instance
		org.eclipse.ebpm.workflow.api.ProcessInstance pi = getProcessInstanceById(processInstanceId);
		// The variable name is built from the process name and the task name, so the status is per
		// task name, not per task instance.
		String taskStatusVariableName = ProcessEngine.getTaskInstanceStatusVariableName( pi.getName(), taskName);
		return String.valueOf(jbpmEngine.getControlAPI().getGlobalVariable(processInstanceId, taskStatusVariableName).getValue());

	}

	public String getTaskInstanceStatus(long processInstanceId, long taskInstanceId) {
		// Maps the task instance id to its task name and reuses the name-based lookup.
		String taskName = ProcessEngine.getTaskNameByTaskId(taskInstanceId);
		return getTaskInstanceStatus(processInstanceId, taskName);
	}


	// ---------------------------------------------------------------------
	// ---------------------------------------------------------------------
	// Methods section for SubProcess Task
	//


	public SubProcessTask[] getSubprocessTasks(final long processId)
	{
		return (SubProcessTask[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						// I look if I have such process .. unlikely to fail
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = AuditDBUtils.getProcessById(aSession, processId);
						if ( obrinixMetaDBProcess == null ) {
							Object args[] = { processId };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound1",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}
						SubProcessTask[] result = getSubProcessTasks(obrinixMetaDBProcess);
						return result;
					}
				}

				, null);

	}

	// ---------------------------------------------------------------------
	public SubProcessTask[] getSubprocessTasks(final String processName)
	{
		return (SubProcessTask[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						// I look if I have such process .. unlikely to fail
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);
						if ( obrinixMetaDBProcess == null ) {
							Object args[] = { processName };
							String msg =  ProcessEngine.formatMsg("QueryAPI.ProcessNotFound2",  args,
									jbpmEngine.getMessages());
							throw new SpagicWorkflowException( msg );
						}
						SubProcessTask[] result = getSubProcessTasks(obrinixMetaDBProcess);


						return result;
					}
				}

				, null);

	}

	// ---------------------------------------------------------------------
	public SubProcessTask[] getSubprocessTasks(org.eclipse.ebpm.workflow.api.Process process)
	{
		// Delegates by the process's id, so only that exact version is read.
		return getSubprocessTasks(process.getProcessId());
	}
	// ---------------------------------------------------------------------
	public SubProcessTask[] getSubProcessTasks ( org.obrinix.metadb.model.Process obrinixMetaDBProcess) {


		// Unlike getSubProcesses, this reads the SubProcess link records of the process, each
		// linking a step to the process it calls.
		Set<SubProcess> subProcesses = obrinixMetaDBProcess.getSubProcessesForIdProcess();
		List<SubProcessTask> toReturnTasks =
			new ArrayList<SubProcessTask>();

		Step step = null;
		org.obrinix.metadb.model.Process theMetaDbSubProcess = null;
		SubProcessTask t = null;

		for ( SubProcess subProcess : subProcesses ) {
			step =  subProcess.getStepByIdStep();
			theMetaDbSubProcess = subProcess.getProcessByIdSubprocess();
			t = new SubProcessTask();
			// The task id is the Obrinix step id, and the name is shortened with getShortTaskName.
			t.setTaskId(step.getIdStep());
			// The task name may be prefixed
			t.setTaskName(ProcessEngine.getShortTaskName(step.getName()));

			t.setSubProcessId(theMetaDbSubProcess.getIdProcess());
			t.setSubProcessName(theMetaDbSubProcess.getName());
			toReturnTasks.add(t);
		}


		SubProcessTask[] toReturnProcessesArray = new SubProcessTask[toReturnTasks.size()];
		return toReturnTasks.toArray(toReturnProcessesArray);
	}

	/**
	 * Returns the short names of the steps targeted by the instance's currently active
	 * transitions, in the order of the list getTransitionInstancesActiveJbpm returns.
	 */
	public String[] getNextTasksNames(final long processInstanceId)
	{
		return (String[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getSubprocessTasks()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						List<TransitionInstance> l = AuditDBUtils.getTransitionInstancesActiveJbpm(aSession, processInstanceId );

						String[] toReturnArray = new String[l.size()];
						int index = 0;
						for ( TransitionInstance curTransitionIntance : l  ) {
							toReturnArray[index++] = ProcessEngine.
									getShortTaskName(curTransitionIntance.getStepByIdStepTarget().getName());
						}
						return toReturnArray;
					}

				}

				, null);

	}



	/**
	 * Wraps the documentation stored on the task's step, in the latest definition of the process,
	 * as a DataHandler named with the stored file name and typed with the stored MIME type.
	 */
	public DataHandler getTaskDocumentation(final String processName, final String taskName) {
		return (DataHandler) ProcessEngine.doQueryWithinObrinix("QueryAPI.getTaskDocumentation()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						org.obrinix.metadb.model.Process obrinixProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);

						// Retrieve the step
						Step step = AuditDBUtils.getNamedStepForProcess(aSession, obrinixProcess.getIdProcess()
								, ProcessEngine.getStepLocalNamePart( processName, obrinixProcess.getProcessVersion(), taskName));


						// Retrieve documentation attachement
						ByteArrayDataSource bads = new ByteArrayDataSource( step.getDocumentation(), step.getDocumentationMimeType() );
						bads.setName( step.getDocumentationFileName() );
						DataHandler dataHandler = new DataHandler( bads );

						return dataHandler;
					}


				}

				, null );

	}

	/**
	 * Retrieve the human task instances of all the process instances.
	 * @return an array of TaskInstances, null if none is found
	 */
	public TaskInstance[] getHumanTaskInstances() {
		TaskInstance[] returnedTaskInstances = null;

		ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();
		// Retrieve all process Instance
		org.eclipse.ebpm.workflow.api.ProcessInstance[] processesInstances = getProcessInstances();
		// Each process instance is queried in its own command through getHumanTaskInstances(long),
		// so n instances cost n + 1 commands. The null actor gives the generated-plus-placeholder
		// listing per instance.
		for ( int j=0;j<processesInstances.length;j++) {
			long processInstanceId = processesInstances[j].getProcessInstanceId();
			TaskInstance[] taskInstances = getHumanTaskInstances(processInstanceId);
			for ( int i=0; i<taskInstances.length;i++) {
				tiList.add(taskInstances[i]);
			}
		}

		if ( tiList.size()>0 ) {
			returnedTaskInstances = tiList.toArray(new TaskInstance[tiList.size()]);
		}
		return returnedTaskInstances;
	}

	/**
	 * No filters, state 0 and instance id 0 select every open task instance in jBPM.
	 */
	public TaskInstance[] getGeneratedHumanTaskInstances() {
		return getGeneratedHumanTaskInstances(null, null, null, null, null, null, 0, 0L);
	}

	public TaskInstance[] getGeneratedHumanTaskInstances(long processInstanceId) {
		return getGeneratedHumanTaskInstances(null, null, null, null, null, null, 0, processInstanceId);
	}

	/**
	 * Unlike the generated variant, this does not exclude closed tasks, so finished instances of
	 * the process instance are listed too.
	 */
	public TaskInstance[] getAllHumanTaskInstances(long processInstanceId) {
		return getAllHumanTaskInstances(null, null, null, null, null, null, 0, processInstanceId);
	}

	/**
	 * The filters are applied by completeCriteria, and null or zero arguments add no restriction.
	 * The execution context is built only for a positive instance id, which is the case in which
	 * completeCriteria reads it.
	 */
	public TaskInstance[] getGeneratedHumanTaskInstances(
			final String processName,
			final String taskName,
			final Date createFrom,
			final Date createTo,
			final Date dueDateFrom,
			final Date dueDateTo,
			final int state,
			final long processInstanceId
			) {
		ProcessInstanceExecutionContext iec = null;
		if (processInstanceId > 0)
			iec = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);

		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getGeneratedHumanTaskInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					)
					{
						org.hibernate.Session jbpmSession = jbpmContext.getSession();
						Criteria criteria = jbpmSession.createCriteria(org.jbpm.taskmgmt.exe.TaskInstance.class);
						// Restricts to instances without an end time, which separates this method
						// from getAllHumanTaskInstances.
						criteria.add(Restrictions.isNull("end")); // Task not closed
						// Added all query where params
						completeCriteria(criteria, processName, taskName, createFrom, createTo, dueDateFrom, dueDateTo, state, processInstanceId, instanceExecutionContext);
						List<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = criteria.list();
						ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();
						for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
							TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
							tiList.add(ti);
						}
						TaskInstance[] returnedTaskInstances = null;
						// An empty match gives a zero-length array, never null.
						if ( tiList.size() >0 ) {
							returnedTaskInstances = tiList.toArray(new TaskInstance[tiList.size()]);
						} else {
							returnedTaskInstances = new TaskInstance[0];
						}
						return returnedTaskInstances;
					}
				}
				, iec);
	}

	/**
	 * Same criteria as getGeneratedHumanTaskInstances except for the missing end restriction. It
	 * also uses the same command label.
	 */
	@SuppressWarnings("unchecked")
	public TaskInstance[] getAllHumanTaskInstances(
			final String processName,
			final String taskName,
			final Date createFrom,
			final Date createTo,
			final Date dueDateFrom,
			final Date dueDateTo,
			final int state,
			final long processInstanceId
			) {

		ProcessInstanceExecutionContext iec = null;
		if (processInstanceId > 0)
			iec = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);

		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getGeneratedHumanTaskInstances()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					)
					{
						org.hibernate.Session jbpmSession = jbpmContext.getSession();
						Criteria criteria = jbpmSession.createCriteria(org.jbpm.taskmgmt.exe.TaskInstance.class);
						// Added all query where params
						completeCriteria(criteria, processName, taskName, createFrom, createTo, dueDateFrom, dueDateTo, state, processInstanceId, instanceExecutionContext);
						List<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = criteria.list();
						ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();
						for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
							TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
							tiList.add(ti);
						}
						TaskInstance[] returnedTaskInstances = null;
						if ( tiList.size() >0 ) {
							returnedTaskInstances = tiList.toArray(new TaskInstance[tiList.size()]);
						} else {
							returnedTaskInstances = new TaskInstance[0];
						}
						return returnedTaskInstances;
					}
				}
				, iec);
	}

	/**
	 * Adds optional restrictions to a jBPM TaskInstance criteria. Date pairs use between, which
	 * includes both ends; a lone lower bound uses ge and a lone upper bound uses le. For example,
	 * createFrom with no createTo adds only create >= createFrom.
	 */
	private void completeCriteria(Criteria criteria
			, String processName
			, String taskName
			, Date createFrom
			, Date createTo
			, Date dueDateFrom
			, Date dueDateTo
			, int state
			, long processInstanceId
			, ProcessInstanceExecutionContext iec
	) {
		// Dates criteria
		// create date criteria
		if ( createFrom != null ) {
			if ( createTo != null ) {
				criteria.add(Restrictions.between("create", createFrom, createTo));
			} else {
				criteria.add(Restrictions.ge("create", createFrom));
			}
		} else {
			if ( createTo != null ) {
				criteria.add(Restrictions.le("create", createTo));
			}
		}

		// dueDate criteria
		if ( dueDateFrom != null ) {
			if ( dueDateTo != null ) {
				criteria.add(Restrictions.between("dueDate", dueDateFrom, dueDateTo));
			} else {
				criteria.add(Restrictions.ge("dueDate", dueDateFrom));
			}
		} else {
			if ( dueDateTo != null ) {
				criteria.add(Restrictions.le("dueDate", dueDateTo));
			}
		}
		// Task Name
		if ( taskName != null ) {
			// The task name must match exactly.
			criteria.add(Restrictions.eq("name", taskName));
		}
		// Process Name
		if ( processName != null ) {
			// The process name restriction joins through processInstance to processDefinition, so
			// it matches every version of the definition with that name.
			criteria.createCriteria("processInstance").
			createCriteria("processDefinition").
			add(Restrictions.eq("name", processName));
		}

		// State: created (not yet started)
		if ( state == ProcessEngine.TASK_CREATED  ) {
			// State values other than TASK_CREATED and TASK_STARTED, including 0, add no state
			// restriction.
			criteria.add(Restrictions.isNull("start"));
		}
		// Assigned equivalent to start
		if ( state == ProcessEngine.TASK_STARTED ) {
			criteria.add(Restrictions.isNotNull("start"));
		}

		// Requires a non-null iec. The callers build it under this same condition, and it turns
		// the Obrinix instance id into the jBPM id.
		if ( processInstanceId >0 )  {
			criteria.add(Restrictions.eq("processInstance.id", iec.getJbpmProcessInstanceId()));
		}
	}

	/**
	 * Retrieve the Map of taskAttributes
	 * @param processId
	 * @param taskName
	 * @return
	 */
	public Map<String,String>   getTaskAttributes( final long processId, final String taskName) {
		return (Map<String,String>) ProcessEngine.doQueryWithinObrinix("QueryAPI.getTaskAttributes()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						// getProcess(Session, long) throws for an unknown id, so the attribute
						// lookup always has a process.
						org.eclipse.ebpm.workflow.api.Process aProcess = getProcess(aSession, processId);

						// Load all the Task Attributes
						return getAllTaskAttributes ( aSession
								, aProcess
								, taskName);
					}
				}
				, null);
	}

	/**
	 * Returns every property of the task's step keyed by code, not only the TaskAttributes
	 * entries. The step is resolved through the process's name, version and task name.
	 */
	public Map<String,String> getAllTaskAttributes (Session aSession
			, org.eclipse.ebpm.workflow.api.Process aProcess
			, String taskName
	) {
		Map<String, String> attributes = new HashMap<String, String>();

		Step step = AuditDBUtils.getNamedStepForProcess(aSession, aProcess.getProcessId()
				, ProcessEngine.getStepLocalNamePart( aProcess.getName(), aProcess.getVersion(), taskName));
		List<Property>  props = AuditDBUtils.getAllStepProperty ( aSession, step );
		Iterator iterator = props.iterator();

		while (iterator.hasNext()) {
			Property property = (Property)iterator.next();
			String key = property.getCode();
			String value = property.getValue();
			// When two properties share a code, the one iterated last overwrites the earlier
			// value.
			attributes.put(key, value);
		}

		return attributes;
	}



	/**
	 * Builds the Task, including its form and schema details, for one task of this exact process
	 * version.
	 */
	public Task getHumanTask(final long processId, final String taskName) {

		return (Task) ProcessEngine.doQueryWithinObrinix("QueryAPI.getHumanTask()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						org.eclipse.ebpm.workflow.api.Process aProcess = getProcess(aSession, processId);
						return getTask ( aSession
								, aProcess
								, taskName);
					}
				}
				, null);
	}

	/**
	 * Retrieve historic list of tasks, both active and completed task, sorted.
	 * @param processInstanceId
	 * @return
	 */

	@SuppressWarnings("unchecked")
	public TaskInstance[] getHistoricListofTasks(long processInstanceId) {
		ProcessInstanceExecutionContext iec = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);
		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstances()"
				, jbpmEngine // processEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						ProcessInstance jbpmProcessInstance
						= jbpmContext.loadProcessInstance(instanceExecutionContext.getJbpmProcessInstanceId());

						//Build a List of TaskInstances for Instances

						Collection <org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
						// Takes every task instance of the jBPM process instance, open or closed,
						// and sorts them with TaskInstanceComparator, which defines the order.
						jbpmTaskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {
							TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
							taskInstances.add(ti);
						}

						TaskInstance[] returnedTaskInstances = new TaskInstance[taskInstances.size()];
						returnedTaskInstances = taskInstances.toArray(returnedTaskInstances);
						// Sort returned array
						TaskInstanceComparator taskInstanceComparator = new TaskInstanceComparator();
						Arrays.sort(returnedTaskInstances, taskInstanceComparator);
						return returnedTaskInstances;
					}
				}
				, iec);
	}


	/**
	 * Builds a Task from the step matching the task name. Form title, form type and schema
	 * definition are filled only when the step has a FormId property. Otherwise those fields stay
	 * at whatever the Task constructor sets.
	 */
	public Task getTask (Session aSession
			, org.eclipse.ebpm.workflow.api.Process aProcess
			, String taskName
	) {

		Task task = new Task();
		Step step = AuditDBUtils.getNamedStepForProcess(aSession, aProcess.getProcessId()
				, ProcessEngine.getStepLocalNamePart( aProcess.getName(), aProcess.getVersion(), taskName));
		task.setTaskId( step.getIdStep());
		task.setTaskName(taskName);
		task.setProcessName( aProcess.getName());
		task.setProcessId( aProcess.getProcessId());
		task.setTaskAttributes( getTaskAttributesfromStep ( step ) );
		Property propertyFormId = AuditDBUtils.getStepPropertyByName(aSession, step, PROPERTY_FORM_ID);
		if ( propertyFormId != null ) {
			Property propertyFormType = AuditDBUtils.getStepPropertyByName(aSession, step, PROPERTY_FORM_TYPE);
			Property propertyFormTitle = AuditDBUtils.getStepPropertyByName(aSession, step, PROPERTY_FORM_TITLE);
			if(propertyFormTitle != null){
				String title = propertyFormTitle.getValue();
				if (title != null && title.length() > 0){
					task.setFormTitle(title);
				}
			}
			String schemaIdentifier = propertyFormId.getValue();
			log.debug("schema metadata id = " + schemaIdentifier);
			SchemaMetadata md = null;
			SchemaDefinition sd = null;
			// This exact identifier yields an empty SchemaDefinition without any metadata lookup.
			if ("___NoIdRequired__".equals(schemaIdentifier)) {
				sd = new SchemaDefinition();
			} else {
				try {
					// Missing metadata is logged and replaced by an empty definition. Any
					// exception from the lookup or from parseSchema becomes a
					// SpagicWorkflowException carrying the QueryAPI.getTask message and the
					// identifier.
					md = AuditDBUtils.getSchemaDefinition ( aSession, schemaIdentifier );
					if (md == null) {
						log.warn ("Schema metadata is null for schema " + schemaIdentifier);
						sd = new SchemaDefinition();
					} else {
						sd = SchemaDefinition.parseSchema(md.getDataSchema());
					}
				} catch (Exception ex) {
					Object args[] = {schemaIdentifier};
					String msg = ProcessEngine.formatMsg ( "QueryAPI.getTask"
							, args
							, jbpmEngine.getMessages() );
					throw new SpagicWorkflowException ( msg, ex );
				}
			}
			// A missing FormType property reads as "", which maps to null like any unrecognized
			// value.
			String formTypeString = (propertyFormType == null) ? "" : propertyFormType.getValue();
			Integer formTypeNumber = null;
			if ( formTypeString.equals("NoForm") ) { formTypeNumber = 0; }
			else if ( formTypeString.equals("Dynamic") ) { formTypeNumber = 1; }
			else if ( formTypeString.equals("PdfForm") ) { formTypeNumber = 4; }
			task.setFormType ( formTypeNumber );
			if(sd!=null)
			{
				// The schema takes the identifier as its name, including the special no-id value.
				sd.setName(schemaIdentifier);
			}
			task.setSchemaDefinition ( sd );
		}
		return task;
	}


	/**
	 * Returns null when the step has no NumberOfTaskAttributes property. Otherwise it returns a
	 * map with one entry per index from 0 to count - 1, keyed by the .name value and valued by the
	 * .value value. For example, a count of 1 with TaskAttributes[0].name = priority and
	 * TaskAttributes[0].value = high gives {priority=high}.
	 */
	protected Map<String, String>   getTaskAttributesfromStep (Step step ) {

		// I retrieve all the task attribute supplier by the user. Steps Attributes that are
		// define by the user

		Set<PropertyStep> propStep = step.getPropertySteps();
		Map<String, String>   taskAttributes = null;

		Map<String, String>   stepAttributes = new HashMap<String, String>(propStep.size());
		boolean foundTaskAttributes = false;
		Integer numTaskAttributes = null;
		for ( PropertyStep ps : propStep ) {
			Property p = ps.getProperty();
			// All step properties are indexed by code first, so the indexed lookups below are map
			// reads. A non-numeric count makes Integer.parseInt throw NumberFormatException.
			stepAttributes.put(p.getCode(), p.getValue() );
			if ( NUMBER_TASK_ATTRIBUTES.equalsIgnoreCase(p.getCode())) {
				foundTaskAttributes = true;
				numTaskAttributes = Integer.parseInt( p.getValue());
			}
		}

		// Check
		if ( foundTaskAttributes ) { // Note the foundTaskAttributes define also the numTaskAttributes
			taskAttributes = new HashMap<String, String>();
			for ( int j=0;j < numTaskAttributes.intValue();j++) {
				String keyAttribute =
					stepAttributes.get(PROPERTY_ATTRIBUTE_TASK_BEGIN+j+PROPERTY_ATTRIBUTE_TASK_END_NAME );
				String valueAttribute =
					stepAttributes.get(PROPERTY_ATTRIBUTE_TASK_BEGIN+j+PROPERTY_ATTRIBUTE_TASK_END_VALUE );
				// A missing index puts a null key or value. Two indexes with the same name
				// collapse into the later one.
				taskAttributes.put(keyAttribute, valueAttribute);
			}

		}

		return taskAttributes;
	}


	/**
	 * Turns each property of this process version into a Variable named by the property code.
	 */
	public Variable[] getProcessProperties(final long processId) {

		return (Variable[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessProperties()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						List<Property> properties = AuditDBUtils.getProcessProperty(aSession, Long.valueOf(processId));
						Variable[] result = new Variable[properties.size()];
						int i = 0;
						for (Property prop : properties) {
							Variable var = new Variable(prop.getCode(), prop.getValue());
							result[i++] = var;
						}

						return result;
					}
				}
				, null);
	}

	public Variable[] getProcessProperties(final String processName) {
		return (Variable[]) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessProperties()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(obrinixSession, processName);
						// The properties come from the latest definition of the name.
						List<Property> properties = AuditDBUtils.getProcessProperty(obrinixSession, obrinixMetaDBProcess.getIdProcess());
						Variable[] result = new Variable[properties.size()];
						int i = 0;
						for (Property prop : properties) {
							Variable var = new Variable(prop.getCode(), prop.getValue());
							result[i++] = var;
						}

						return result;
					}
				}
				, null);
	}


	// ---------------------------------------------------------------------
	// Query on human task instances
	public TaskInstance[] getHumanTaskInstancesAssignedToActor(final String actorId)
	{
		// If we have an Super User profile then we return all generate human tasks
		if (jbpmEngine.isSuperUser(actorId) ) {
			// A super user gets every open task instance that has been started, across all
			// processes and actors.
			return getGeneratedHumanTaskInstances(
					null,
					null,
					null,
					null,
					null,
					null,
					ProcessEngine.TASK_STARTED,
					0L
			);
		}

		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstancesAssignedToActor()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(
							ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						Session jbpmSession = jbpmContext.getSession();
						Criteria criteria = jbpmSession.createCriteria(org.jbpm.taskmgmt.exe.TaskInstance.class);
						criteria.add(Restrictions.isNull("end")); // Task not closed
						// Matches open instances whose actorId equals the given id exactly, then
						// lets addToTaskInstanceList decide on each one.
						criteria.add( Restrictions.eq("actorId", actorId));
						List<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = criteria.list();
						ArrayList<TaskInstance> tiList = new ArrayList<TaskInstance>();
						for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstanceForTask : jbpmTaskInstances ) {
							TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(aSession, jbpmTaskInstanceForTask);
							jbpmEngine.addToTaskInstanceList(actorId, ti, jbpmTaskInstanceForTask.getProcessInstance(), jbpmTaskInstanceForTask, tiList);
						}

						// toArray with a sized array gives an empty array when nothing matched.
						TaskInstance[] returnedTaskInstances = tiList.toArray(new TaskInstance[tiList.size()]);

						return returnedTaskInstances;
					}
				}
				, null);

	}

	public IPortableDocumentFormatDocument getEmptyPDF(String pdfURL){
		return PortableDocumentFormatDocument.getEmptyPDF(pdfURL);
	}

	/**
	 * Loads the template and imports the FDF values into its AcroForm. An import error is logged
	 * and the unfilled PDF is returned. The FDF is closed in every case. The caller owns the
	 * returned PDDocument and must close it.
	 */
	@SuppressWarnings("unchecked")
	public IPortableDocumentFormatDocument getFilledPDF(String pdfURL, IFormsDataFormatDocument fdfDoc){
		PortableDocumentFormatDocument pdfDoc = (PortableDocumentFormatDocument)getEmptyPDF(pdfURL);

		PDDocument pdf = pdfDoc.getPdf();
		PDDocumentCatalog docCatalog = pdf.getDocumentCatalog();
		PDAcroForm acroForm = docCatalog.getAcroForm();

		FormsDataFormatDocument fdfD = (FormsDataFormatDocument)fdfDoc;
		FDFDocument fdf = fdfD.getFdf();
		try {
			acroForm.importFDF(fdf);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally{

			try {
				if(fdf != null){
					fdf.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		return pdfDoc;
	}

	/**
	 * Loads the stored FDF bytes of the form record for this instance and step name. A parse error
	 * is logged and the wrapper then holds a null FDF.
	 */
	public IFormsDataFormatDocument getFDFfromDB(final long processInstanceId , final String taskName){
		return (IFormsDataFormatDocument) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessGraph()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						FDFDocument fdf = null;
						FormData fd = AuditDBUtils.getFormDataByProcessInstanceIdAndStepName(aSession, processInstanceId, taskName);
						InputStream is = new ByteArrayInputStream(fd.getFdf());
						try {
							fdf =  FDFDocument.load(is);
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
						return new FormsDataFormatDocument(fdf);
					}
				}
				, null);
	}

	/**
	 * Reads the template name stored in the same form record that getFDFfromDB uses.
	 */
	private String getPdfNamefromDB(final long processInstanceId , final String taskName){
		return (String) ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessGraph()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {

						FormData fd = AuditDBUtils.getFormDataByProcessInstanceIdAndStepName(aSession, processInstanceId, taskName);
						return fd.getPdfName();
					}
				}
				, null);
	}

	/**
	 * Serializes the document into memory and wraps the bytes as an application/pdf DataHandler
	 * with the given name. The document is closed in the finally block, so it cannot be used
	 * afterwards. On failure the error is logged and null is returned.
	 */
	public DataHandler getDataHandlerFromPDF(IPortableDocumentFormatDocument pdfDoc, String Filename) {
		DataHandler dh = null;
		PDDocument pdf = ((PortableDocumentFormatDocument)pdfDoc).getPdf();

		try{
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			pdf.save(outs);
			InputStream is = new ByteArrayInputStream(outs.toByteArray());
			ByteArrayDataSource ds = new ByteArrayDataSource(is,"application/pdf");
			ds.setName(Filename);
			dh = new DataHandler(ds);
		} catch(Exception e){
			log.error(e.getMessage(), e);

		}finally{
			// -------------------------------- Closing document access
			if(pdf != null){
				try {
					pdf.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}

		}

		// -------------------------------- return dh (return result)
		return dh;
	}

	/**
	 * Evaluates the XPath against the message, with prefixes taken from the document's own
	 * namespace declarations. An invalid expression is logged and yields "".
	 */
	private String getValueFromInMessage(Document inMsgDoc, String paramValue){
		String value = "";
		try {
			EXMLUtils xmlUtils = new EXMLUtils(DOM4JUtils.getNamespaceContext(inMsgDoc));
			value = xmlUtils.valueOf(inMsgDoc, paramValue);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Loads the template and writes the instance and task instance ids into its processInstanceId
	 * and taskInstanceId fields. A missing field is logged, and the document is returned with
	 * whatever was set before the failure.
	 */
	private PDDocument fillHiddenFields(String pdfURL, String processInstanceId, String taskInstanceId){
		PortableDocumentFormatDocument pdfDoc = (PortableDocumentFormatDocument)getEmptyPDF(pdfURL);
		PDDocument pdf = pdfDoc.getPdf();
		PDField field = null;
		try {
			PDDocumentCatalog docCatalog = pdf.getDocumentCatalog();
			PDAcroForm acroForm = docCatalog.getAcroForm();
			field = acroForm.getField("processInstanceId");
			field.setValue(processInstanceId);
			field = acroForm.getField("taskInstanceId");
			field.setValue(taskInstanceId);
		}catch(Exception e ){
			log.error(e.getMessage(), e);
		}

		return pdf;
	}

	/**
	 * Fills the form fields of the pdf with the values the xpath expressions select in the message.
	 * @param fields
	 * @param pdfURL
	 * @param inMsgDoc
	 * @return
	 */
	public DataHandler fillDocument(Map<String, Properties> fields, String pdfURL, Document inMsgDoc){

		// Each map value must hold parameterName, the AcroForm field, and parameterValue, an XPath
		// into the message. Null entries are skipped. The first exception stops the remaining
		// fields and is only logged.
		PortableDocumentFormatDocument pdfDoc = (PortableDocumentFormatDocument)getEmptyPDF(pdfURL);
		PDDocument pdf = pdfDoc.getPdf();
		PDField field = null;

		try {
			PDDocumentCatalog docCatalog = pdf.getDocumentCatalog();
			PDAcroForm acroForm = docCatalog.getAcroForm();
			Set<String> keys = fields.keySet();
			Properties p = null;
			for (String key : keys) {
				if (fields.get(key) != null) {
					p = fields.get(key);
					String paramName = (String) p.get("parameterName");
					String paramValue = (String) p.get("parameterValue");
					field = acroForm.getField(paramName);
					field.setValue(getValueFromInMessage(inMsgDoc, paramValue));
				}
			}

		}catch(Exception e ){
			log.error(e.getMessage(), e);
		}

		String fileName = pdfURL.substring(pdfURL.indexOf("pdf://")+"pdf://".length());

		// getDataHandlerFromPDF closes the document after serializing it.
		DataHandler dh = getDataHandlerFromPDF(pdfDoc, fileName);
		return dh;
	}

	/**
	 * Fills the listed fields like the public fillDocument, then rewrites the URL string held at
	 * A/F/F in the actions of the completeButton and saveButton fields. The new URL is the http
	 * scheme, urlToSend, and the port with the completePDF or savePDF path.
	 */
	private PDDocument fillDocument(Map<String, Properties> fields, String urlToSend, PDDocument pdf, Document inMsgDoc){

		String baseUrl = "http://";
		String endUrlsave = ":9092/savePDF/";
		String endUrlcomplete = ":9092/completePDF/";
		PDField field = null;

		try {
			PDDocumentCatalog docCatalog = pdf.getDocumentCatalog();
			PDAcroForm acroForm = docCatalog.getAcroForm();
			Set<String> keys = fields.keySet();
			Properties p = null;
			for (String key : keys) {
				if (fields.get(key) != null) {
					p = fields.get(key);
					String paramName = (String) p.get("parameterName");
					String paramValue = (String) p.get("parameterValue");
					field = acroForm.getField(paramName);
					field.setValue(getValueFromInMessage(inMsgDoc, paramValue));
				}
			}
			field = acroForm.getField("completeButton"); // url click on complete Pdf
			COSDictionary dictionary = field.getDictionary();
			// reset empties the COSString and append writes the new bytes into it, editing the
			// action in place. getBytes uses the platform default charset. If the object at that
			// path is not a COSString, the cast throws and the error is only logged.
			COSBase obj = dictionary.getObjectFromPath("A/F/F"); // url object
			COSString url = (COSString) obj; // cast to url object
			url.reset(); // to change url

			String finalUrl = baseUrl+urlToSend+endUrlcomplete;
			url.append(finalUrl.getBytes());

			field = acroForm.getField("saveButton"); // url click on Save Pdf
			dictionary = field.getDictionary();
			obj = dictionary.getObjectFromPath("A/F/F"); // url object
			url = (COSString) obj; // cast to url object
			url.reset(); // to change url

			finalUrl = baseUrl+urlToSend+endUrlsave;
			url.append(finalUrl.getBytes());
		}catch(Exception e ){
			log.error(e.getMessage(), e);
		}
		return pdf;
	}


	/**
	 * Concatenates the two arrays without removing duplicates, the first array first. For example,
	 * lengths 2 and 3 give 5 slots, with the second array at indexes 2 to 4.
	 */
	private TaskInstance[] mergeList(TaskInstance[] taskIstances, TaskInstance[]taskIstancesStarted){
		// -------------------------------- Create result array
		TaskInstance[] allTasks = new TaskInstance[taskIstances.length + taskIstancesStarted.length];

		// -------------------------------- add in allTask all tasks
		for (int i = 0; i<taskIstances.length; i++){
			allTasks[i] = taskIstances[i];
		}

		// -------------------------------- add in allTask all started tasks
		for (int j = 0; j<taskIstancesStarted.length; j++){
			allTasks[j+taskIstances.length] = taskIstancesStarted[j];
		}

		// -------------------------------- return task list
		return allTasks;
	}

	/**
	 * Retrieve task instance that are available to the actor. Actually it checks only for pooled task
	 * instances of the given profile whose process variable has one of the listed values.
	 * @param actorID
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private TaskInstance[] getHumanTaskInstancesForActorAndProfile(final String actorID
			, final String tipoProfilo
			, final String nomeVariabile
			, final List<String> listaValori
	) {
		// If a Super User Profile is provided then we search all the HumanTaskInstances available
		// in any process in the system

		if (jbpmEngine.isSuperUser(actorID) ) {
			// The super-user shortcut ignores the profile, variable and value filters.
			return getGeneratedHumanTaskInstances();
		}

		return (TaskInstance[]) ProcessEngine.doQueryWithinJBPMAndObrinix("QueryAPI.getHumanTaskInstancesForActorProfileAndVariable()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session obrinixSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
						//Check if we find pooled tasks based on the profile

						List<String> rolesForActor = new ArrayList<String>();
						// The pool lookup uses only the given profile as actor id. The actor's own
						// roles from the profile service are not consulted.
						rolesForActor.add(tipoProfilo);
						List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
						if ( !rolesForActor.isEmpty() ) {
							Collection<org.jbpm.taskmgmt.exe.TaskInstance> jbpmTaskInstances = null;
							jbpmTaskInstances = jbpmContext.getTaskMgmtSession().findPooledTaskInstances(rolesForActor);
							for ( org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance : jbpmTaskInstances ) {

								// Check now if the process variable has one of the listed values
								ProcessInstance pi = jbpmTaskInstance.getProcessInstance();
								// Only String values are compared, through List.contains and
								// therefore equals. For example, with the list [A, B] a variable
								// "B" is kept, while a missing variable or a non-String value
								// drops the task.
								Object vValue = pi.getContextInstance().getVariable(nomeVariabile);
								if( vValue != null && vValue instanceof String ){
									if ( listaValori.contains(vValue)) {

										TaskInstance ti = jbpmEngine.fillObrinixTaskInstanceFromJbpmTaskInstance(obrinixSession, jbpmTaskInstance);
										taskInstances.add(ti);

									}
								}
							}
						}

						TaskInstance[] returnedTaskInstances = new TaskInstance[taskInstances.size()];
						returnedTaskInstances = taskInstances.toArray(returnedTaskInstances);

						return returnedTaskInstances;
					}
				}

				, null);

	}
	/**
	 * Combines the tasks assigned to the user with the pooled tasks of the profile whose variable
	 * is in the list. For a super user the two calls return the started-open and all-open sets,
	 * which overlap.
	 */
	public TaskInstance[] getTaskInstanceByFilter(String username, String tipoProfilo, String nomeVariabile, List<String> listaValori){

			TaskInstance userTask[]  = getHumanTaskInstancesAssignedToActor(username) ;
			TaskInstance availableTasks[]  = getHumanTaskInstancesForActorAndProfile(username, tipoProfilo, nomeVariabile, listaValori );
			return mergeList(userTask, availableTasks);
	}

	/**
	 * Runs a jBPM-only command under the instance's execution context and returns the task
	 * definition name of the given task instance.
	 */
	private String getTaskName(long processInstanceId, final long taskInstanceId){

		// -------------------------------- Open jbpm context
		ProcessInstanceExecutionContext iec = ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);
		String taskName = (String) ProcessEngine.doWithinJBPM( "ControlAPI.rejectTask()"
				, jbpmEngine
				, new IObrinixJBPMCommand()
				{
					public Object execute(ProcessEngine processEngine, JbpmContext jbpmContext,
							Session obrinixSession,
							ProcessInstanceExecutionContext instanceExecutionContext) {

						org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance =  jbpmContext.getTaskInstance(taskInstanceId);
						return jbpmTaskInstance.getTask().getName();
					}
				}
				, iec
				, true
		);
		return taskName;
	}

	/**
	 * Builds the PDF for a human task. It reads the task's step attributes, fills the hidden id
	 * fields and the XPath-mapped fields from the XML_MESSAGE variable, rewrites the button URLs
	 * and returns the bytes. After that it stores the form record.
	 */
	public PdfObject getPDF(final long processInstanceId, final long taskInstanceId){
		PdfObject pdf = null;
		//recupero ProcessInstance
		org.eclipse.ebpm.workflow.api.ProcessInstance pi = getProcessInstanceById(processInstanceId);
		ProcessEngine.buildProcessInstanceExecutionContext(processInstanceId);
		String taskName =getTaskName(processInstanceId, taskInstanceId);
		String processName = pi.getProcess().getName();
		org.eclipse.ebpm.workflow.api.Process process = getProcess(processName);


		// Attributes come from the latest definition of the process name. This step expects
		// numberOfParameters, fields[i].fieldName, fields[i].xpath, pdfDocument and urlToSend.
		Map<String, String> attributes = getTaskAttributes(process.getProcessId(), taskName);

		String numberOfParameters = attributes.get("numberOfParameters");
		// A missing or non-numeric numberOfParameters makes the Integer constructor throw
		// NumberFormatException before any PDF work.
		Integer loopBound = new Integer(numberOfParameters);

		Map<String, Properties> fields = new HashMap<String, Properties>();

		for (int i = 0 ; i < loopBound; i++){
			Properties propMap = new Properties();
			propMap.put("parameterName", attributes.get("fields[" + i + "].fieldName"));
			propMap.put("parameterValue", attributes.get("fields[" + i + "].xpath"));
			// Keys run "1" to "n", but the HashMap does not keep that order, so fields are filled
			// in hash order.
			Integer key = i+1;
			fields.put(key.toString(), propMap);
		}

		// The process-wide XML_MESSAGE variable must hold the message as a String, or the cast
		// below fails.
		Variable taskVar =  jbpmEngine.getControlAPI().getGlobalVariable(processInstanceId,"XML_MESSAGE");

		// obtain xml message
		String xmlMsg = (String) taskVar.getValue();

		// costruisco il documento XML di input per la costruzione del PDF
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document inMsgDoc = null;
		// The hidden id fields are written first, on the freshly loaded template that all later
		// filling reuses.
		PDDocument pDDoc = fillHiddenFields(attributes.get("pdfDocument"),new Long(processInstanceId).toString(),new Long(taskInstanceId).toString());
		try{
			// no external entities are resolved while parsing the message
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			inMsgDoc = builder.parse(new InputSource( new StringReader(xmlMsg)));

			// The same PDDocument is filled and returned, so the reassignment keeps pDDoc pointing
			// to it.
			pDDoc  = fillDocument(fields, attributes.get("urlToSend"), pDDoc, inMsgDoc);

			PortableDocumentFormatDocument pdfDoc = new PortableDocumentFormatDocument(pDDoc);
			// The fixed file name is used only for the DataHandler. The PdfObject takes its input
			// stream.
			DataHandler dh = getDataHandlerFromPDF(pdfDoc, "PDFHumanTask.pdf");
			pdf = new PdfObject(dh.getInputStream());
		}catch(Exception e){
			// Any failure is wrapped, and in that case saveFDFtoDB below is never reached.
			throw new SpagicWorkflowException(e);
		}finally{
			try {
				pDDoc.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		// The form record is saved once the PDF is built. No FDF is stored here, only the template
		// name.
		saveFDFtoDB(processInstanceId, taskName, attributes.get("pdfDocument"));

		return pdf;

	}

	/**
	 * Stores the form record for the instance and task name with a null FDF and the template name.
	 * Errors are logged, not thrown. The command returns a throwaway object because the runner
	 * expects a result.
	 */
	private void saveFDFtoDB(final long processInstanceId, final String taskName, final String pdfName){
		 ProcessEngine.doQueryWithinObrinix("QueryAPI.getProcessGraph()"
				, jbpmEngine
				, new IObrinixJBPMCommand() {
					public Object execute(ProcessEngine processEngine
							, JbpmContext jbpmContext
							, Session aSession
							, ProcessInstanceExecutionContext instanceExecutionContext
					) {
					try {
						AuditDBUtils.saveFDFtoDB(aSession, processInstanceId, taskName, null, pdfName);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					return new Object();
					}
				}
				, null);
	}

	/**
	 * Rebuilds the task's form from the stored FDF and template name and reads one field's value.
	 * A missing field or other error is logged and leaves null. The document is closed afterwards.
	 */
	public String getPdfField(String fieldName,long processInstanceId, long taskInstanceId){
		String value = null;
		PortableDocumentFormatDocument pdfd = null;
		String taskName = getTaskName(processInstanceId, taskInstanceId);

		// recuperare FDF dal db
		IFormsDataFormatDocument fdf = getFDFfromDB(processInstanceId , taskName);

		// recuperare il nome del pdf originale
		String pdfName = getPdfNamefromDB(processInstanceId , taskName);

		// --------------------------------Actually we open the pdf
		pdfd =  (PortableDocumentFormatDocument) getFilledPDF(pdfName, fdf);

		// --------------------------------Load document with FDF matching
		PDDocument pdfDoc = pdfd.getPdf();
		PDField field = null;
		try {
			PDDocumentCatalog docCatalog = pdfDoc.getDocumentCatalog();
			PDAcroForm acroForm = docCatalog.getAcroForm();
			field = acroForm.getField(fieldName);
			value = field.getValue();
		}catch(Exception e ){
			log.error(e.getMessage(), e);
		}finally{
			try {
				pdfDoc.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		return value;
	}

	/**
	 * Rebuilds the form the same way and collects only text fields, field type "Tx", keyed by
	 * partial name. The map stays null if an error occurs before it is created.
	 */
	public Map<String, String> getAllPdfFields(long processInstanceId, long taskInstanceId){
		Map<String, String> campi = null;
		PortableDocumentFormatDocument pdfd = null;
		String taskName = getTaskName(processInstanceId, taskInstanceId);

		// recuperare FDF dal db
		IFormsDataFormatDocument fdf = getFDFfromDB(processInstanceId , taskName);

		// recuperare il nome del pdf originale
		String pdfName = getPdfNamefromDB(processInstanceId , taskName);

		// --------------------------------Actually we open the pdf
		pdfd =  (PortableDocumentFormatDocument) getFilledPDF(pdfName, fdf);

		// --------------------------------Load document with FDF matching
		PDDocument pdfDoc = pdfd.getPdf();
		try {
			PDDocumentCatalog docCatalog = pdfDoc.getDocumentCatalog();
			PDAcroForm acroForm = docCatalog.getAcroForm();
			// getFields returns the form's top-level fields, so fields nested under a parent are
			// not visited here.
			List<PDField> fields = acroForm.getFields();
			campi = new HashMap<String, String>();
			for(PDField field: fields){
				if(field.getFieldType().equals("Tx")){
					campi.put(field.getPartialName(), field.getValue());
				}
			}
		}catch(Exception e ){
			log.error(e.getMessage(), e);
		}finally{
			try {
				pdfDoc.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		return campi;
	}
}
