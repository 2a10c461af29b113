package org.obrinix.workflow.command;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

/**
 * The answer to a CmdObject: the query's return value, and the documents that commands returning
 * a document answer with instead.
 */
public class ResultObject {

	private Object result;

	private List<DataHandler> attachments = new ArrayList<DataHandler>();

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * The list itself, never null; the engine adds the documents to it.
	 */
	public List<DataHandler> getAttachments() {
		return attachments;
	}

}
