/*
 * Persisted SVG markup for a process definition, linked to its Process, which holds a set of these
 * in processDiagrams.
 */
package org.obrinix.metadb.model;

/**
 * The SVG diagram of a process definition.
 */
public class ProcessDiagram implements java.io.Serializable {

	private static final long serialVersionUID = -1175586656836854297L;

	private Long idProcessDiagram;
	private Process process;
	/**
	 * The whole SVG document as text.
	 */
	private String svgDiag;

	public ProcessDiagram() {
	}

	public Long getIdProcessDiagram() {
		return idProcessDiagram;
	}

	public void setIdProcessDiagram(Long idProcessDiagram) {
		this.idProcessDiagram = idProcessDiagram;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public String getSvgDiag() {
		return svgDiag;
	}

	public void setSvgDiag(String svgDiag) {
		this.svgDiag = svgDiag;
	}

}
