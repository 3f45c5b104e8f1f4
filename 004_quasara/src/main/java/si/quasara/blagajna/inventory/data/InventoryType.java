/*
 * Kinds of inventory; toString shows the label localized under 'InventoryType.' plus the constant
 * name.
 */
package si.quasara.blagajna.inventory.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum InventoryType implements Localized {
	MATERIAL, GOODS, AT_CONSIGNEE, REVERSE, LEASE;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("InventoryType." + name());
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}

	/**
	 * Gives the plain constant name, because toString is localized.
	 */
	public String toOriginalString() {
		return super.toString();
	}
}
