package org.lanrovo.rv.common.command.shared.to;

/**
 * The page of results a GenericSearchTO asks for.
 */
public class PageTO extends TO {

	private static final long serialVersionUID = 5170433617839618364L;

}
