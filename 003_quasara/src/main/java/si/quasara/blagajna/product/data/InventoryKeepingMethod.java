package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * How inventory is kept for a product with a bill of material.
 */
public enum InventoryKeepingMethod implements Localized {

	NO_INVENTORY,
	INVENTORY_BY_PRODUCT_TYPE,
	TRANSIENTLY_STOCK,
	INVENTORY_BY_INCLUDED_PRODUCT_TYPES;

	/**
	 * The localization key is derived from the constant name, so renaming a constant changes its
	 * key.
	 */
	public String toLocalizedString() {
		return I18n.i18n("InventoryKeepingMethod." + name());
	}
}
