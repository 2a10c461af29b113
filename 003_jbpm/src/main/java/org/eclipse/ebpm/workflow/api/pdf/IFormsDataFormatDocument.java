package org.eclipse.ebpm.workflow.api.pdf;

/**
 * The FDF data of a filled PDF form.
 */
public interface IFormsDataFormatDocument {

}
