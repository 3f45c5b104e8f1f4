/*
 * Pairs a document type with a document number, sorting by type first and then by number. toString
 * joins the type's short localized name and the number with a space.
 */
package si.quasara.blagajna.order.dao;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.sale.DocumentType;

/**
 * Document type and number, ordered by document type first and then by number. 
 */
public class DocumentAndNumber implements Comparable< DocumentAndNumber > {

	private DocumentType type;
	
	private DocumentNumber number;
	
	public DocumentAndNumber( DocumentType type, DocumentNumber number ) {
		this.type = type;
		this.number = number;
	}

	@Override
	public int compareTo( DocumentAndNumber o ) {
		// Both fields are dereferenced, so neither may be null on either side of the comparison.
		int typeCompare = type.compareTo( o.type );
		if ( typeCompare == 0 ) {
			return number.compareTo( o.number );
		} else {
			return typeCompare;
		}
	}
	
	@Override
	public String toString() {
		return type.toShortLocalizedString() + " " + number;
	}
	
}
