package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Metoda vodenja zaloge.
 */
public enum InventoryKeepingMethod implements Localized {

	NO_INVENTORY, // Ta produkt ne obstaja kot artikel na zalogi.
	INVENTORY_BY_PRODUCT_TYPE,
	INVENTORY_BY_INCLUDED_PRODUCT_TYPES // Zaloga se glede na normativ.

	;

	@Override
	public String toLocalizedString() {
		// The message key is "InventoryKeepingMethod." plus the constant name.
		return I18n.i18n("InventoryKeepingMethod." + name());
	}

	public static InventoryKeepingMethod[] values(boolean includePackageTypeOption) {
		if (includePackageTypeOption) {
			return values();
		}
		// Without the package option, INVENTORY_BY_INCLUDED_PRODUCT_TYPES is left out.
		return new InventoryKeepingMethod[] {NO_INVENTORY, INVENTORY_BY_PRODUCT_TYPE};
	}

}
