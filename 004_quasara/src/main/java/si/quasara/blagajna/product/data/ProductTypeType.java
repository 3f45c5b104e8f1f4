/*
 * Two kinds of product type, with labels looked up under "ProductTypeType." plus the constant
 * name, e.g. "ProductTypeType.SERVICE".
 */
package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ProductTypeType implements Localized {
	PRODUCT,
	SERVICE;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("ProductTypeType." + name());
	}

	public boolean isService() {
		if (this == SERVICE) {
			return true;
		} else if (this == PRODUCT) {
			return false;
		} else {
			throw new IllegalArgumentException("unsupported productTypeType " + this);
		}
	}
}
