package org.obrinix.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.obrinix.workflow.api.jbpm.IProfileService;

/**
 * Stand-in for the user profile service, which gives the roles of a user: here they come from the
 * properties it is given, one entry a user, its roles separated by commas (user=role1,role2).
 */
public class StubProfileService implements IProfileService {

	private Properties rolesByUser;

	public StubProfileService(Properties rolesByUser) {
		this.rolesByUser = rolesByUser;
	}

	public List<String> getUserRoles(String userId) {
		String roles = userId == null ? null : rolesByUser.getProperty(userId);
		List<String> result = new ArrayList<String>();
		if (roles != null) {
			for (String role : roles.split(",")) {
				result.add(role.trim());
			}
		}
		return result;
	}

}
