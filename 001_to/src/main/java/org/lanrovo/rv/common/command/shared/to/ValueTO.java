/*
 * Holds a single date, number or string value, since each constructor sets only one field. The
 * equals and hashCode methods both look at the fields in the order string, date, number.
 */
package org.lanrovo.rv.common.command.shared.to;

import java.util.Date;

public class ValueTO extends TO {

	private static final long serialVersionUID = 1L;
	private Date dateValue;
	private Number numberValue;
	private String stringValue;
	
	public ValueTO() {
		
	}

	public ValueTO( Date aValue ) {
		dateValue = aValue;
	}

	public ValueTO( Number aValue ) {
		numberValue = aValue;
	}

	public ValueTO( String aValue ) {
		stringValue = aValue;
	}

	/**
	 * Each isXValue test is only a null check on its field, so a value built with a null argument
	 * reports no kind at all.
	 */
	public boolean isDateValue() {
		if( dateValue != null )
			return true;
		return false;
	}

	public boolean isNumberValue() {
		if( numberValue != null )
			return true;
		return false;
	}
	
	public boolean isStringValue() {
		if( stringValue != null )
			return true;
		return false;
	}
	
	public Date getDateValue() {
		return dateValue;
	}

	public Number getNumberValue() {
		return numberValue;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	/**
	 * Only the first non-null field of this object, in string, date, number order, is compared.
	 * For example, this holding string "a" against another ValueTO holding string "a" gives true.
	 */
	public boolean equals( Object obj ) {
		if( !(obj instanceof ValueTO ) )
			return false;
		boolean rv = true;
		ValueTO that = (ValueTO)obj;
		if( this.getStringValue() != null ) {
			rv &= this.getStringValue().equals( that.getStringValue() );
		}
		else if( this.getDateValue() != null ) {
			rv &= this.getDateValue().equals( that.getDateValue() );
		}
		else if( this.getNumberValue() != null ) {
			rv &= this.getNumberValue().equals( that.getNumberValue() );
		}
		else {
			rv = false;
		}
		return rv;
	}
	
	/**
	 * Hashes the same field that equals would compare, and gives 0 when all three fields are null.
	 */
	public int hashCode() { 
		int rv = 0;
		if( this.getStringValue() != null ) {
			rv = this.getStringValue().hashCode();
		}
		else if( this.getDateValue() != null ) {
			rv = this.getDateValue().hashCode();
		}
		else if( this.getNumberValue() != null ) {
			rv = this.getNumberValue().hashCode();
		}
		return rv;
	}
	
}
