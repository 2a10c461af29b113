/*
 * Extends the request filter with a comparison operator, which stays null until setOperator is
 * called.
 */
package org.lanrovo.rv.common.command.shared.to;

public class ConstrainedRequestFilterTO extends RequestFilterTO {
	
	private static final long serialVersionUID = 678189673461791845L;
	
	private Operators operatorEnum = null;

	public void setOperator( Operators anOperator ){
		operatorEnum = anOperator;
	}
	
	public Operators getOperatorEnum() {
		return operatorEnum;
	}
	
}
