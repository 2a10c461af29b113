package org.eclipse.ebpm.workflow.api;

/**
 * Unchecked failure of a workflow API call, such as an unknown process or process instance.
 */
public class SpagicWorkflowException extends RuntimeException {

	private static final long serialVersionUID = 6874291745239180452L;

	public SpagicWorkflowException(String message) {
		super(message);
	}

	public SpagicWorkflowException(Throwable cause) {
		super(cause);
	}

	public SpagicWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}

}
