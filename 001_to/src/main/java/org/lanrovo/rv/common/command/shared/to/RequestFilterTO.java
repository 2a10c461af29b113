package org.lanrovo.rv.common.command.shared.to;

/**
 * Base of the filters a GenericSearchTO carries.
 */
public class RequestFilterTO extends TO {

	private static final long serialVersionUID = -2911853734541830215L;

}
