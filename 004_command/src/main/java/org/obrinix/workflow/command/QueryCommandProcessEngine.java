/*
 * Turns a CmdObject back into one IQueryAPI call. executeCmdObject creates the ResultObject first
 * and hands its attachment list to execute, which switches on the command name, unpacks the
 * parameters and calls the matching query. Ids, states and flags go through required, so a missing
 * one fails before any query runs. Names, dates, variables and documents are read straight from
 * the map and may reach the query as null. A value under the right key with the wrong type fails
 * with ClassCastException at its cast.
 */
package org.obrinix.workflow.command;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;

import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.Variable;
import org.eclipse.ebpm.workflow.api.pdf.IFormsDataFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.w3c.dom.Document;

/**
 * Runs the commands CMDQueryAPI sends on the IQueryAPI it is given, each on the method the
 * CMDQueryAPI method sending it stands for, with the parameters read under the keys CMDQueryAPI
 * writes. The query's return value becomes the result, except for GET_TASK_DOCUMENTATION and
 * FILL_PDF_DOCUMENT, whose document (when there is one) is the only attachment.
 */
public class QueryCommandProcessEngine implements ICommandBasedProcessEngine {

	/**
	 * Every command runs on this one query implementation; the engine holds no other state.
	 */
	private IQueryAPI queryAPI;

	public QueryCommandProcessEngine(IQueryAPI queryAPI) {
		this.queryAPI = queryAPI;
	}

	/**
	 * Fails with SpagicWorkflowException for an unknown command, or when an id, state or flag is
	 * missing.
	 */
	@Override
	public ResultObject executeCmdObject(CmdObject cmdObject) {
		// The list comes from the result object itself, so documents added while the command runs
		// end up in the result that is returned.
		ResultObject resultObject = new ResultObject();
		resultObject.setResult(execute(cmdObject.getCommand(), cmdObject.getParameters(),
				resultObject.getAttachments()));
		return resultObject;
	}

	/**
	 * Covers the casts to List<String> and Map<String, Properties>, which the compiler cannot
	 * check.
	 */
	@SuppressWarnings("unchecked")
	private Object execute(String command, Map<String, Object> p, List<DataHandler> attachments) {
		// A switch on a null String throws NullPointerException before the default case is
		// reached.
		switch (command) {
		case "GET_HUMAN_TASK_BY_PROCESS_ID":
			// Several command names map to overloads of one query method, told apart only by the
			// parameters they carry.
			return queryAPI.getHumanTask(longParam(p, "processId"));
		case "GET_HUMAN_TASK_BY_PROCESS_NAME":
			return queryAPI.getHumanTask((String) p.get("processName"));
		case "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME":
			return queryAPI.getHumanTask(longParam(p, "processId"), (String) p.get("taskName"));
		case "GET_HISTORIC_LIST_OF_TASKS":
			return queryAPI.getHistoricListofTasks(longParam(p, "processInstanceId"));
		case "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE":
			return queryAPI.getHumanTaskInstances(longParam(p, "processInstanceId"));
		case "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_FILTERED":
			return queryAPI.getHumanTaskInstances(longParam(p, "processInstanceId"), (String) p.get("attributeName"),
					(String) p.get("attributeValue"));
		case "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_AND_ACTOR":
			return queryAPI.getHumanTaskInstancesForActorAndProcess(longParam(p, "processInstanceId"),
					(String) p.get("actorId"));
		case "GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR":
			return queryAPI.getHumanTaskInstancesForActor((String) p.get("actorId"));
		case "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR":
			return queryAPI.getHumanTaskInstancesAssignedToActor((String) p.get("actorId"));
		case "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_WITH_VARS":
			// The variables array selects the getHumanTaskInstancesForActor overload that filters
			// by variables.
			return queryAPI.getHumanTaskInstancesForActor((String) p.get("actorId"), (Variable[]) p.get("variables"));
		case "GET_GENERATED_HUMAN_TASKS_INSTANCES":
			// Sent with an empty map by one overload and with the instance id by the other.
			if (p.containsKey("processInstanceId"))
				return queryAPI.getGeneratedHumanTaskInstances(longParam(p, "processInstanceId"));
			return queryAPI.getGeneratedHumanTaskInstances();
		case "GET_GENERATED_HUMAN_TASKS_INSTANCES_FILTERED":
			// Dates are optional and may be null, while state must be an Integer and
			// processInstanceId a Long. The test, for example, asks for Review with state 1 and
			// one instance id.
			return queryAPI.getGeneratedHumanTaskInstances((String) p.get("processName"), (String) p.get("taskName"),
					(Date) p.get("createFrom"), (Date) p.get("createTo"), (Date) p.get("dueDateFrom"),
					(Date) p.get("dueDateTo"), ((Integer) required(p, "state")).intValue(),
					longParam(p, "processInstanceId"));
		case "GET_TASKS_INSTANCE_BY_FILTER":
			// Keys are read under their names as they stand: username, tipoProfilo, nomeVariabile
			// and listaValori.
			return queryAPI.getTaskInstanceByFilter((String) p.get("username"), (String) p.get("tipoProfilo"),
					(String) p.get("nomeVariabile"), (List<String>) p.get("listaValori"));
		case "GET_HUMAN_TASK_INSTANCE_STATUS":
			return queryAPI.getTaskInstanceStatus(longParam(p, "processInstanceId"), longParam(p, "taskInstanceId"));
		case "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_NAME_AND_TASK_NAME":
			return queryAPI.getHumanTaskOutgoingValues((String) p.get("processName"), (String) p.get("taskName"));
		case "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_ID_AND_TASK_NAME":
			return queryAPI.getHumanTaskOutgoingValues(longParam(p, "processId"), (String) p.get("taskName"));
		case "GET_NEXT_TASKS_NAMES":
			return queryAPI.getNextTasksNames(longParam(p, "processInstanceId"));
		case "GET_TASK_ATTRIBUTES":
			return queryAPI.getTaskAttributes(longParam(p, "processId"), (String) p.get("taskName"));
		case "GET_TASK_DOCUMENTATION":
			// The documentation goes out only as an attachment, so this case answers null as its
			// result.
			addIfPresent(attachments, queryAPI.getTaskDocumentation((String) p.get("processName"),
					(String) p.get("taskName")));
			return null;
		case "GET_PROCESS_BY_ID":
			return queryAPI.getProcess(longParam(p, "processId"));
		case "GET_PROCESS_BY_NAME":
			return queryAPI.getProcess((String) p.get("processName"));
		case "GET_ALL_PROCESSES":
			return queryAPI.getProcesses();
		case "GET_ALL_PROCESSES_ONLY_STANDALONE":
			return queryAPI.getProcesses(booleanParam(p, "onlyStandalone"));
		case "GET_ALL_PROCESSES_FILTERED_BY":
			return queryAPI.getProcessesByFilter((String) p.get("attributeName"), (String) p.get("attributeValue"),
					booleanParam(p, "onlyStandalone"));
		case "GET_LATEST_DEFINITION_PROCESSES":
			return queryAPI.getLatestDefinitionProcesses();
		case "GET_LATEST_DEFINITION_PROCESSES_ONLY_STANDALONE":
			return queryAPI.getLatestDefinitionProcesses(booleanParam(p, "onlyStandalone"));
		case "GET_LATEST_DEFINITION_PROCESSES_BY_FILTER":
			return queryAPI.getLatestDefinitionProcessesByFilter((String) p.get("attributeName"),
					(String) p.get("attributeValue"), booleanParam(p, "onlyStandalone"));
		case "GET_PROCESS_GRAPH":
			return queryAPI.getProcessGraph(longParam(p, "processId"));
		case "GET_PROCESS_PROPERTIES_BY_ID":
			return queryAPI.getProcessProperties(longParam(p, "processId"));
		case "GET_PROCESS_PROPERTIES_BY_NAME":
			return queryAPI.getProcessProperties((String) p.get("processName"));
		case "GET_SUBPROCESS_BY_PROCESS_ID":
			return queryAPI.getSubProcesses(longParam(p, "processId"));
		case "GET_SUBPROCESS_BY_PROCESS_NAME":
			return queryAPI.getSubProcesses((String) p.get("processName"));
		case "GET_SUBPROCESS_TASKS_BY_PROCESS_ID":
			return queryAPI.getSubprocessTasks(longParam(p, "processId"));
		case "GET_SUBPROCESS_TASKS_BY_PROCESS_NAME":
			return queryAPI.getSubprocessTasks((String) p.get("processName"));
		case "GET_PROCESS_INSTANCE_BY_ID":
			return queryAPI.getProcessInstanceById(longParam(p, "processInstanceId"));
		case "GET_PROCESS_INSTANCE_GRAPH":
			return queryAPI.getProcessInstanceGraph(longParam(p, "processInstanceId"));
		case "GET_PROCESS_INSTANCE_STATUS":
			return queryAPI.getProcessInstanceStatus(longParam(p, "processInstanceId"));
		case "GET_ALL_PROCESSES_INSTANCES":
			return queryAPI.getProcessInstances();
		case "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_ID":
			return queryAPI.getProcessInstances(longParam(p, "processId"));
		case "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_NAME":
			return queryAPI.getProcessInstances((String) p.get("processName"));
		case "GET_LINKED_PROCESS_INSTANCES_FOR_PROCESS_INSTANCE":
			return queryAPI.getLinkedProcessInstances(longParam(p, "processInstanceId"));
		case "GET_SUBPROCESS_INSTANCES_BY_PARENT_PROCESS_ID":
			return queryAPI.getSubProcessInstances(longParam(p, "parentProcessInstanceId"));
		case "GET_EMPTY_PDF":
			// Unlike FILL_PDF_DOCUMENT, these PDF commands return their document objects as the
			// result.
			return queryAPI.getEmptyPDF((String) p.get("pdfURL"));
		case "GET_FILLED_PDF":
			return queryAPI.getFilledPDF((String) p.get("pdfURL"), (IFormsDataFormatDocument) p.get("fdf"));
		case "GET_FDF_FROM_DB":
			return queryAPI.getFDFfromDB(longParam(p, "processInstanceId"), (String) p.get("taskName"));
		case "GET_DATAHANDLER_FROM_PDF":
			return queryAPI.getDataHandlerFromPDF((IPortableDocumentFormatDocument) p.get("pdf"),
					(String) p.get("fileName"));
		case "FILL_PDF_DOCUMENT":
			// The filled document becomes the attachment and the result stays null.
			addIfPresent(attachments, queryAPI.fillDocument((Map<String, Properties>) p.get("fields"),
					(String) p.get("pdfURL"), (Document) p.get("inMsgDoc")));
			return null;
		case "GET_PDF_DOCUMENT":
			return queryAPI.getPDF(longParam(p, "processInstanceId"), longParam(p, "taskInstanceId"));
		case "GET_PDF_FIELD":
			return queryAPI.getPdfField((String) p.get("fieldName"), longParam(p, "processInstanceId"),
					longParam(p, "taskInstanceId"));
		case "GET_ALL_PDF_FIELD":
			return queryAPI.getAllPdfFields(longParam(p, "processInstanceId"), longParam(p, "taskInstanceId"));
		default:
			// The message carries the command name, which the test checks for.
			throw new SpagicWorkflowException("Unknown command " + command);
		}
	}

	/**
	 * A null document adds nothing, so the caller finds an empty attachment list rather than a
	 * null entry.
	 */
	private static void addIfPresent(List<DataHandler> attachments, DataHandler document) {
		if (document != null)
			attachments.add(document);
	}

	private static long longParam(Map<String, Object> p, String key) {
		// The value must be a Long; an Integer 42 under the key fails the cast even though the
		// number fits.
		return ((Long) required(p, key)).longValue();
	}

	private static boolean booleanParam(Map<String, Object> p, String key) {
		// Needs a Boolean, which is unboxed to a primitive before the query sees it.
		return ((Boolean) required(p, key)).booleanValue();
	}

	private static Object required(Map<String, Object> p, String key) {
		// An absent key and a key mapped to null are treated alike.
		Object value = p.get(key);
		if (value == null)
			throw new SpagicWorkflowException("Command parameter " + key + " is missing");
		return value;
	}

}
