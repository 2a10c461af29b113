package org.obrinix.workflow.api.jbpm;

import java.util.List;

/**
 * The user profile service: the roles an actor holds. Pooled actors of the jPDL tasks are role
 * names.
 */
public interface IProfileService {

	/**
	 * The roles of the user, an empty list for an unknown user.
	 */
	List<String> getUserRoles(String userId);

}
