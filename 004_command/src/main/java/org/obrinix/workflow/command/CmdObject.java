package org.obrinix.workflow.command;

import java.util.Map;

/**
 * A query sent to an ICommandBasedProcessEngine: the command name and its parameters, each under
 * the key the command reads.
 */
public class CmdObject {

	private String command;

	private Map<String, Object> parameters;

	public CmdObject(String command, Map<String, Object> parameters) {
		this.command = command;
		this.parameters = parameters;
	}

	public String getCommand() {
		return command;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

}
