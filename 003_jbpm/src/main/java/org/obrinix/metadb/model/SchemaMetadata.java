/*
 * Pairs a form identifier with its data schema text as a serializable bean.
 */
package org.obrinix.metadb.model;

/**
 * A form data schema, keyed by the form identifier.
 */
public class SchemaMetadata implements java.io.Serializable {

	private static final long serialVersionUID = -5987861305006377773L;

	/**
	 * A String key set by the caller; the schema beside it is stored as text and not parsed here.
	 */
	private String idSchema;
	private String dataSchema;

	public SchemaMetadata() {
	}

	public String getIdSchema() {
		return idSchema;
	}

	public void setIdSchema(String idSchema) {
		this.idSchema = idSchema;
	}

	public String getDataSchema() {
		return dataSchema;
	}

	public void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}

}
