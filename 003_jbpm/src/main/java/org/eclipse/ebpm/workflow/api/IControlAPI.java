package org.eclipse.ebpm.workflow.api;

/**
 * Reads the state of running process instances.
 */
public interface IControlAPI {

	/**
	 * The global variable of the process instance; its value is null when the variable is unset.
	 */
	Variable getGlobalVariable(long processInstanceId, String name);

}
