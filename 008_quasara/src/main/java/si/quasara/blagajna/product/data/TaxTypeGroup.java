package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum TaxTypeGroup implements Localized {

	/**
	 * DDV (davek na dodano vrednost)
	 */
	VAT,
	/**
	 * Trosarina
	 */
	CONSUMPTION,
	/**
	 * Drugi davek nepovezan s prometnimi tokovi
	 */
	OTHER,
	/**
	 * Sestavljen davek
	 */
	COMPOSED,
	/**
	 * Turisticna taksa
	 */
	TOURIST_TAX;

	@Override
	public String toLocalizedString() {
		// The i18n key is built from the constant name, so renaming a constant changes its key.
		return I18n.i18n("TaxTypeGroup." + name()); //$NON-NLS-1$
	}
}
