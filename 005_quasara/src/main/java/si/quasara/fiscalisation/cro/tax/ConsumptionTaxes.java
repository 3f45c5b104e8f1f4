/*
 * Taxes subclass whose sums the request lists under the element Pnp.
 */
package si.quasara.fiscalisation.cro.tax;

public class ConsumptionTaxes extends Taxes {

	@Override
	public String getElementName() {
		return "Pnp";
	}
}
