package org.eclipse.ebpm.workflow.api;

/**
 * A process definition: its metadata id, name and version.
 */
public class Process implements java.io.Serializable {

	private static final long serialVersionUID = -4263120591378745331L;

	private long processId;
	private String name;
	private String version;

	/**
	 * Two processes are the same definition when their processId is.
	 */
	public boolean equals(Object obj) {
		return obj instanceof Process && ((Process) obj).processId == processId;
	}

	public int hashCode() {
		return (int) (processId ^ (processId >>> 32));
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
