/*
 * Defines the two kinds of tax reference line, REFERENCE and PROTECTED.
 */
package si.quasara.blagajna.order.invoice;

public enum TaxReferenceLineType {

	REFERENCE, PROTECTED;

}
