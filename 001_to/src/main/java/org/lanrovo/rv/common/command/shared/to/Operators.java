/*
 * Maps each comparison operator to the SQL text that toString returns, for building query strings.
 */
package org.lanrovo.rv.common.command.shared.to;

public enum Operators {

	/**
	 * Fragments ending in a colon expect a parameter name appended after them, while ISNL and
	 * NISNL take none.
	 */
	EQ( " = :" ),
	NEQ( " <> :" ),
	ISNL( " IS NULL " ),
	NISNL( " IS NOT NULL " ),
	LIKE_INSENSITIVE( " LIKE :" ),
	LIKE( " LIKE :" ),
	LT( " < :" ),
	LE( " <= :" ),
	GT( " > :" ),
	GE( " >= :" ),
	BTW( " BETWEEN :" ); 
	
	private String sqlTranslation;
	
	private Operators( String aVal ) {
		sqlTranslation = aVal;
	}
	
	public String toString() {
		return sqlTranslation;
	}
	
}
