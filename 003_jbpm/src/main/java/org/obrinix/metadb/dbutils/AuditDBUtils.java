package org.obrinix.metadb.dbutils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.obrinix.metadb.model.FormData;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.SchemaMetadata;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;

/**
 * The queries on the Obrinix metadata database. Each runs in the caller's session and transaction.
 */
public class AuditDBUtils {

	/**
	 * The process instance with this correlation id, or null when there is none.
	 */
	public static ProcessInstance getProcessInstanceByIdCorrelation(Session session, String idCorrelation) {
		return (ProcessInstance) session.createQuery("from ProcessInstance pi where pi.idCorrelation = :idCorrelation order by pi.idProcessInstance")
				.setParameter("idCorrelation", idCorrelation)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The transitions of a process instance into a target step, in id (creation) order.
	 */
	@SuppressWarnings("unchecked")
	public static List<TransitionInstance> getTransitionInstancesByProcessInstanceIdAndTargetStep(Session session, Long processInstanceId, Long targetStepId) {
		return session.createQuery("from TransitionInstance ti where ti.processInstance.idProcessInstance = :processInstanceId"
				+ " and ti.stepByIdStepTarget.idStep = :targetStepId order by ti.idTransitionInstance asc")
				.setParameter("processInstanceId", processInstanceId)
				.setParameter("targetStepId", targetStepId)
				.list();
	}

	/**
	 * All the transitions of a process instance, in id (creation) order.
	 */
	@SuppressWarnings("unchecked")
	public static List<TransitionInstance> getTransitionInstancesByProcessInstanceId(Session session, Long processInstanceId) {
		return session.createQuery("from TransitionInstance ti where ti.processInstance.idProcessInstance = :processInstanceId"
				+ " order by ti.idTransitionInstance asc")
				.setParameter("processInstanceId", processInstanceId)
				.list();
	}

	/**
	 * The variables recorded for a process instance, in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<VariableInstance> getAllProcessInstanceVariableInstances(Session session, Long processInstanceId) {
		return session.createQuery("from VariableInstance vi where vi.processInstance.idProcessInstance = :processInstanceId"
				+ " order by vi.idVariableInstance")
				.setParameter("processInstanceId", processInstanceId)
				.list();
	}

	/**
	 * The step with this name in a process of this namespace (a null namespace matches processes
	 * without one), or null when there is none.
	 */
	public static Step getStepByName(Session session, String namespace, String stepName) {
		Query query = session.createQuery("from Step s where s.process.namespace " + (namespace == null ? "is null" : "= :namespace")
				+ " and s.name = :stepName order by s.idStep")
				.setParameter("stepName", stepName);
		if (namespace != null) {
			query.setParameter("namespace", namespace);
		}
		return (Step) query.setMaxResults(1).uniqueResult();
	}

	/**
	 * The process definition with this name and version, or null when there is none.
	 */
	public static Process getProcessByNameAndVersion(Session session, String name, String version) {
		return (Process) session.createQuery("from Process p where p.name = :name and p.processVersion = :version order by p.idProcess")
				.setParameter("name", name)
				.setParameter("version", version)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The step with this name in the process with this id, or null when there is none.
	 */
	public static Step getNamedStepForProcess(Session session, Long processId, String stepName) {
		return (Step) session.createQuery("from Step s where s.process.idProcess = :processId and s.name = :stepName order by s.idStep")
				.setParameter("processId", processId)
				.setParameter("stepName", stepName)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The properties of a step whose code starts with the prefix (taken literally), ordered by code.
	 */
	@SuppressWarnings("unchecked")
	public static List<Property> getStepPropertyWithNameLike(Session session, Step step, String codePrefix) {
		String pattern = codePrefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
		return session.createQuery("select p from PropertyStep ps join ps.property p where ps.step = :step"
				+ " and p.code like :pattern escape '!' order by p.code, p.idProperty")
				.setEntity("step", step)
				.setParameter("pattern", pattern)
				.list();
	}

	/**
	 * The process definition with this id, or null when there is none.
	 */
	public static Process getProcessById(Session session, long processId) {
		return (Process) session.get(Process.class, Long.valueOf(processId));
	}

	/**
	 * The process instance with this id, or null when there is none.
	 */
	public static ProcessInstance getProcessInstanceById(Session session, long processInstanceId) {
		return (ProcessInstance) session.get(ProcessInstance.class, Long.valueOf(processInstanceId));
	}

	/**
	 * Every process definition, all versions, in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<Process> getAllProcesses(Session session) {
		return session.createQuery("from Process p order by p.idProcess").list();
	}

	/**
	 * The process definitions having a process-level property with this code and this value (the
	 * value compared ignoring case), in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<Process> getProcessesFilteredByPropertyName(Session session, String code, String value) {
		return session.createQuery("from Process pr where pr.idProcess in (select p.process.idProcess from Property p"
				+ " where p.code = :code and upper(p.value) = upper(:value)) order by pr.idProcess")
				.setParameter("code", code)
				.setParameter("value", value)
				.list();
	}

	/**
	 * The process-level property of this process with this code, or null when there is none.
	 */
	public static Property getProcessProperty(Session session, Process process, String code) {
		return (Property) session.createQuery("from Property p where p.process = :process and p.code = :code order by p.idProperty")
				.setEntity("process", process)
				.setParameter("code", code)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The process-level properties of the process with this id, in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<Property> getProcessProperty(Session session, Long processId) {
		return session.createQuery("from Property p where p.process.idProcess = :processId order by p.idProperty")
				.setParameter("processId", processId)
				.list();
	}

	/**
	 * For each process name, the definition with the highest version (versions are compared as
	 * numbers), ordered by name.
	 */
	public static List<Process> getAllLatestDefinitionProcesses(Session session) {
		List<?> rows = session.createQuery("from Process p order by p.name, p.idProcess").list();
		Map<String, Process> latest = new LinkedHashMap<String, Process>();
		for (Object row : rows) {
			Process process = (Process) row;
			Process current = latest.get(process.getName());
			if (current == null || isLaterVersion(process.getProcessVersion(), current.getProcessVersion())) {
				latest.put(process.getName(), process);
			}
		}
		return new ArrayList<Process>(latest.values());
	}

	/**
	 * The property of a step with this code, or null when there is none.
	 */
	public static Property getStepPropertyByName(Session session, Step step, String code) {
		return (Property) session.createQuery("select p from PropertyStep ps join ps.property p where ps.step = :step"
				+ " and p.code = :code order by ps.idPropertyStep")
				.setEntity("step", step)
				.setParameter("code", code)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The highest version (compared as numbers) deployed for this process name, as stored, or null
	 * when the name has no definition.
	 */
	public static String getCurrentProcessVersion(String processName, Session session) {
		List<?> versions = session.createQuery("select p.processVersion from Process p where p.name = :name")
				.setParameter("name", processName)
				.list();
		String current = null;
		for (Object row : versions) {
			String version = (String) row;
			if (current == null || isLaterVersion(version, current)) {
				current = version;
			}
		}
		return current;
	}

	/**
	 * The instances of the process definition with this id, in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<ProcessInstance> getProcessInstancesForProcess(Session session, Long processId) {
		return session.createQuery("from ProcessInstance pi where pi.process.idProcess = :processId order by pi.idProcessInstance")
				.setParameter("processId", processId)
				.list();
	}

	/**
	 * The instances of every process definition of this technology (6 is jBPM), in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<ProcessInstance> getAllProcessInstancesByTechnology(Session session, Long technologyId) {
		return session.createQuery("from ProcessInstance pi where pi.process.idTechnology = :technologyId order by pi.idProcessInstance")
				.setParameter("technologyId", technologyId)
				.list();
	}

	/**
	 * The instances of the pool with this id, in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<ProcessInstance> getProcessInstancesByIdPool(Session session, Long poolId) {
		return session.createQuery("from ProcessInstance pi where pi.poolInstance.idPool = :poolId order by pi.idProcessInstance")
				.setParameter("poolId", poolId)
				.list();
	}

	/**
	 * The transitions of a process instance still open (state 21), in id order.
	 */
	@SuppressWarnings("unchecked")
	public static List<TransitionInstance> getTransitionInstancesActiveJbpm(Session session, long processInstanceId) {
		return session.createQuery("from TransitionInstance ti where ti.processInstance.idProcessInstance = :processInstanceId"
				+ " and ti.transitionState.idState = :idState order by ti.idTransitionInstance")
				.setLong("processInstanceId", processInstanceId)
				.setInteger("idState", 21)
				.list();
	}

	/**
	 * Every property of a step, in the order they were linked to it.
	 */
	@SuppressWarnings("unchecked")
	public static List<Property> getAllStepProperty(Session session, Step step) {
		return session.createQuery("select p from PropertyStep ps join ps.property p where ps.step = :step order by ps.idPropertyStep")
				.setEntity("step", step)
				.list();
	}

	/**
	 * The schema stored under this form identifier, or null when there is none.
	 */
	public static SchemaMetadata getSchemaDefinition(Session session, String id) {
		return (SchemaMetadata) session.get(SchemaMetadata.class, id);
	}

	/**
	 * The form data stored for this step of the process instance, or null when there is none.
	 */
	public static FormData getFormDataByProcessInstanceIdAndStepName(Session session, long processInstanceId, String stepName) {
		return (FormData) session.createQuery("from FormData fd where fd.processInstanceId = :processInstanceId"
				+ " and fd.stepName = :stepName order by fd.idFormData")
				.setLong("processInstanceId", processInstanceId)
				.setParameter("stepName", stepName)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * Stores the FDF data and the PDF template name of this step of the process instance: the row
	 * of that instance and step is created, or overwritten when it exists.
	 */
	public static void saveFDFtoDB(Session session, long processInstanceId, String stepName, byte[] fdf, String pdfName) {
		FormData formData = getFormDataByProcessInstanceIdAndStepName(session, processInstanceId, stepName);
		if (formData == null) {
			formData = new FormData();
			formData.setProcessInstanceId(Long.valueOf(processInstanceId));
			formData.setStepName(stepName);
		}
		formData.setFdf(fdf);
		formData.setPdfName(pdfName);
		session.saveOrUpdate(formData);
	}

	/**
	 * Versions are numeric strings, so "10" is later than "9".
	 */
	private static boolean isLaterVersion(String version, String than) {
		return Long.parseLong(version.trim()) > Long.parseLong(than.trim());
	}

}
