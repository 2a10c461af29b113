package org.obrinix.workflow.api.jbpm;

import org.hibernate.Session;
import org.jbpm.JbpmContext;

/**
 * A unit of work that ProcessEngine runs inside the jBPM context and the metadata session it opens
 * for it; either may be null when the command runs without it.
 */
public interface IObrinixJBPMCommand {

	Object execute(ProcessEngine processEngine
			, JbpmContext jbpmContext
			, Session obrinixSession
			, ProcessInstanceExecutionContext instanceExecutionContext);

}
