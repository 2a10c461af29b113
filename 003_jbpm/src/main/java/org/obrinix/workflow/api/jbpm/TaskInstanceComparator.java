/*
 * Gives a total order for sorting task instances, so tasks with equal dates still sort the same
 * way.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.Comparator;

import org.eclipse.ebpm.workflow.api.TaskInstance;

/**
 * Orders task instances by creation date, then by id.
 */
public class TaskInstanceComparator implements Comparator<TaskInstance> {

	public int compare(TaskInstance first, TaskInstance second) {
		// A null create date throws NullPointerException; equal dates compare ids, so ids 7 and 9
		// put 7 first.
		int byCreation = first.getCreateDate().compareTo(second.getCreateDate());
		return byCreation != 0 ? byCreation : Long.compare(first.getTaskInstanceId(), second.getTaskInstanceId());
	}

}
