/*
 * Persisted row holding, for one process instance id and step name, the FDF bytes and PDF template
 * name. AuditDBUtils.saveFDFtoDB looks the row up by that pair and creates or overwrites it, and
 * reads take the lowest-id row for the pair.
 */
package org.obrinix.metadb.model;

/**
 * The FDF data and PDF template name stored for a step of a process instance.
 */
public class FormData implements java.io.Serializable {

	private static final long serialVersionUID = 3868774487879457349L;

	private Long idFormData;
	/**
	 * A plain id rather than a link to ProcessInstance, so queries match it by value.
	 */
	private Long processInstanceId;
	private String stepName;
	private byte[] fdf;
	private String pdfName;

	public FormData() {
	}

	public Long getIdFormData() {
		return idFormData;
	}

	public void setIdFormData(Long idFormData) {
		this.idFormData = idFormData;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public byte[] getFdf() {
		return fdf;
	}

	public void setFdf(byte[] fdf) {
		this.fdf = fdf;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

}
