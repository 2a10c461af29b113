package org.eclipse.ebpm.workflow.api.pdf;

/**
 * A PDF document, such as a task's form template.
 */
public interface IPortableDocumentFormatDocument {

}
