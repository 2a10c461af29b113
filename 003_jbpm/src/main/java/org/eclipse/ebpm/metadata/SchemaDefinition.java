package org.eclipse.ebpm.metadata;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * The XML Schema of a task's form data, named after the form identifier. An empty definition
 * (no schema text) stands for a form that needs no schema.
 */
public class SchemaDefinition implements java.io.Serializable {

	private static final long serialVersionUID = 4719203865521093378L;

	private String name;
	private String schemaText;

	public SchemaDefinition() {
	}

	/**
	 * A definition holding the given schema, once it parses as a W3C XML Schema.
	 * @throws SAXException when the text is not a valid XML Schema
	 */
	public static SchemaDefinition parseSchema(String schemaText) throws SAXException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.newSchema(new StreamSource(new StringReader(schemaText)));
		SchemaDefinition schemaDefinition = new SchemaDefinition();
		schemaDefinition.schemaText = schemaText;
		return schemaDefinition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The XML Schema text, null for an empty definition.
	 */
	public String getSchemaText() {
		return schemaText;
	}

}
