/*
 * Declares lookups keyed by a process id or name, a process instance id, a task instance id or an
 * actor id, returning Process, ProcessInstance, Task, TaskInstance, SubProcessTask or Variable
 * objects, with strings for graphs and statuses. Many come in overloads that name the same process
 * by numeric id, by name or by a Process object. The PDF form methods pass
 * IPortableDocumentFormatDocument and IFormsDataFormatDocument values from one to another, and
 * DataHandler carries binary content such as task documentation and PDF data.
 */
package org.eclipse.ebpm.workflow.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;

import org.eclipse.ebpm.workflow.api.pdf.IFormsDataFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.w3c.dom.Document;

/**
 * Read-only queries on processes, process instances, human tasks and their PDF forms.
 */
public interface IQueryAPI {

	/**
	 * Together with the overloads at 893 and 895, this names the process by id, by name or by a
	 * Process object.
	 */
	Task[] getHumanTask(long processId);

	TaskInstance[] getHistoricListofTasks(long processInstanceId);

	Task[] getHumanTask(String processName);

	Task[] getHumanTask(Process process);

	TaskInstance[] getHumanTaskInstances(long processInstanceId);

	/**
	 * Narrows the instance's human tasks to those whose attribute of the given name has the given
	 * value.
	 */
	TaskInstance[] getHumanTaskInstances(long processInstanceId, String attributeName, String attributeValue);

	ProcessInstance[] getLinkedProcessInstances(long processInstanceId);

	Process getProcess(long processId);

	Process getProcess(String processName);

	String getProcessGraph(long processId);

	ProcessInstance getProcessInstanceById(long processInstanceId);

	String getProcessInstanceGraph(long processInstanceId);

	String getProcessInstanceStatus(long processInstanceId);

	ProcessInstance[] getProcessInstances();

	ProcessInstance[] getProcessInstances(long processId);

	ProcessInstance[] getProcessInstances(String processName);

	Process[] getProcesses();

	/**
	 * Filters processes by one attribute name/value pair; onlyStandalone also appears on the
	 * getLatestDefinitionProcesses and getProcesses variants.
	 */
	Process[] getProcessesByFilter(String attributeName, String attributeValue, boolean onlyStandalone);

	ProcessInstance[] getSubProcessInstances(long parentProcessInstanceId);

	Process[] getSubProcesses(long processId);

	Process[] getSubProcesses(String processName);

	String getTaskInstanceStatus(long processInstanceId, long taskInstanceId);

	String[] getHumanTaskOutgoingValues(String processName, String taskName);

	String[] getHumanTaskOutgoingValues(long processId, String taskName);

	/**
	 * A variant of getProcesses restricted to latest definitions, with and without the
	 * onlyStandalone flag.
	 */
	Process[] getLatestDefinitionProcesses();

	Process[] getLatestDefinitionProcesses(boolean onlyStandalone);

	Process[] getLatestDefinitionProcessesByFilter(String attributeName, String attributeValue, boolean onlyStandalone);

	Process[] getProcesses(boolean onlyStandalone);

	SubProcessTask[] getSubprocessTasks(long processId);

	SubProcessTask[] getSubprocessTasks(String processName);

	SubProcessTask[] getSubprocessTasks(Process process);

	String[] getNextTasksNames(long processInstanceId);

	DataHandler getTaskDocumentation(String processName, String taskName);

	/**
	 * Most filters of this search share one int state and one process instance id; the dates come
	 * in pairs for creation and due date.
	 */
	TaskInstance[] getGeneratedHumanTaskInstances(String processName, String taskName, Date createFrom, Date createTo, Date dueDateFrom, Date dueDateTo, int state, long processInstanceId);

	Task getHumanTask(long processId, String taskName);

	TaskInstance[] getGeneratedHumanTaskInstances();

	TaskInstance[] getHumanTaskInstancesForActor(String actorId);

	TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorId);

	Variable[] getProcessProperties(long processId);

	Variable[] getProcessProperties(String processName);

	TaskInstance[] getHumanTaskInstancesAssignedToActor(String actorId);

	TaskInstance[] getGeneratedHumanTaskInstances(long processInstanceId);

	TaskInstance[] getHumanTaskInstancesForActor(String actorId, Variable[] variables);

	IPortableDocumentFormatDocument getEmptyPDF(String pdfUrl);

	/**
	 * getFilledPDF takes an FDF such as getFDFfromDB returns for a task of an instance, and its
	 * result can then go to getDataHandlerFromPDF.
	 */
	IPortableDocumentFormatDocument getFilledPDF(String pdfUrl, IFormsDataFormatDocument fdf);

	IFormsDataFormatDocument getFDFfromDB(long processInstanceId, String taskName);

	DataHandler getDataHandlerFromPDF(IPortableDocumentFormatDocument pdf, String name);

	/**
	 * Fills the PDF at pdfUrl from a map of Properties keyed by string and from a DOM Document,
	 * and returns the result as a DataHandler.
	 */
	DataHandler fillDocument(Map<String, Properties> mapFieldsInput, String pdfUrl, Document root);

	PdfObject getPDF(long processInstanceId, long taskInstanceId);

	Map<String, String> getTaskAttributes(long processId, String taskName);

	TaskInstance[] getTaskInstanceByFilter(String username, String tipo, String variableName, List<String> valueList);

	/**
	 * Reads one named field of a task instance's PDF; getAllPdfFields returns every field as a
	 * name-to-value map.
	 */
	String getPdfField(String fieldName, long processInstanceId, long taskInstanceId);

	Map<String, String> getAllPdfFields(long processInstanceId, long taskInstanceId);

}
