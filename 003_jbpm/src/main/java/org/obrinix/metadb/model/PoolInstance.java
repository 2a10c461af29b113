/*
 * Persisted pool identified only by idPool, which AuditDBUtils matches to list a pool's process
 * instances.
 */
package org.obrinix.metadb.model;

/**
 * A pool grouping process instances.
 */
public class PoolInstance implements java.io.Serializable {

	private static final long serialVersionUID = 3117370855809520937L;

	private Long idPool;

	public PoolInstance() {
	}

	public Long getIdPool() {
		return idPool;
	}

	public void setIdPool(Long idPool) {
		this.idPool = idPool;
	}

}
