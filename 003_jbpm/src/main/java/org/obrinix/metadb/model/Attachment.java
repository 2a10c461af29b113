/*
 * Persisted bean for a file stored against a process instance: raw bytes plus name, content type
 * and an external id. The no-argument constructor leaves every field null; the five-argument one
 * sets all fields except idAttachment, which stays null until assigned.
 */
package org.obrinix.metadb.model;

/**
 * A file attached to a process instance, stored with its external id.
 */
public class Attachment implements java.io.Serializable {

	private static final long serialVersionUID = -6639685163374015468L;

	private Long idAttachment;
	private String exId;
	private ProcessInstance processInstance;
	/**
	 * The array is kept by reference in both the constructor and setData, so later changes to the
	 * caller's array show up here too.
	 */
	private byte[] data;
	private String name;
	private String contentType;

	public Attachment() {
	}

	public Attachment(String exId, ProcessInstance processInstance, byte[] data, String name, String contentType) {
		this.exId = exId;
		this.processInstance = processInstance;
		this.data = data;
		this.name = name;
		this.contentType = contentType;
	}

	public Long getIdAttachment() {
		return idAttachment;
	}

	public void setIdAttachment(Long idAttachment) {
		this.idAttachment = idAttachment;
	}

	public String getExId() {
		return exId;
	}

	public void setExId(String exId) {
		this.exId = exId;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
