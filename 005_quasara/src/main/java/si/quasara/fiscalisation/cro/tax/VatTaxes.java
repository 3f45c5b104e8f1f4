/*
 * Taxes subclass whose sums the request lists under the element Pdv.
 */
package si.quasara.fiscalisation.cro.tax;

public class VatTaxes extends Taxes {

	@Override
	public String getElementName() {
		return "Pdv";
	}
}
