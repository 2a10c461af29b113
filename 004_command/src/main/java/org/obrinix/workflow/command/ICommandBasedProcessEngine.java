package org.obrinix.workflow.command;

/**
 * A process engine driven by command objects, as CMDQueryAPI sends them.
 */
public interface ICommandBasedProcessEngine {

	/**
	 * Runs the command and returns its ResultObject.
	 */
	Object executeCmdObject(CmdObject cmdObject);

}
