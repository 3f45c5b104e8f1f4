/*
 * Represents "no VAT" as a tax type in the VAT group with a zero rate, whose names come from the
 * TaxType.NoVAT translation.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;

public class NullTaxType extends TaxType {

	public NullTaxType() {
		super(TaxTypeGroup.VAT, "NO VAT", I18n.i18n("TaxType.NoVAT"), I18n.i18n("TaxType.NoVAT"), BigDecimal.ZERO, true, false);
	}

}
