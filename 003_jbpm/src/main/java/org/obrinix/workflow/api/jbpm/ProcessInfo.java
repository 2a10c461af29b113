package org.obrinix.workflow.api.jbpm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ebpm.graph.parser.IProcessInfo;
import org.hibernate.Session;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;

/**
 * The process metadata SvgParser reads, taken from the Obrinix metadata database through the
 * session of the running command.
 */
public class ProcessInfo implements IProcessInfo {

	private Session session;

	public ProcessInfo(Session session) {
		this.session = session;
	}

	public Map<String, Integer> getStepStates(long processInstanceId) {
		Map<String, Integer> stepStates = new HashMap<String, Integer>();
		List<TransitionInstance> transitionInstances =
				AuditDBUtils.getTransitionInstancesByProcessInstanceId(session, Long.valueOf(processInstanceId));
		// In id order, so the latest transition into a step is the one that stays
		for (TransitionInstance transitionInstance : transitionInstances) {
			Step target = transitionInstance.getStepByIdStepTarget();
			if (target != null && transitionInstance.getTransitionState() != null) {
				stepStates.put(ProcessEngine.getShortTaskName(target.getName())
						, transitionInstance.getTransitionState().getIdState());
			}
		}
		return stepStates;
	}

}
