package org.eclipse.ebpm.workflow.api;

/**
 * The process engine the workflow APIs run their work on.
 */
public interface IProcessEngine {

}
