/*
 * Enumerates the kinds of product relationship. Only IS_COMPONENT_OF is marked non-persistable;
 * the other two get true through the no-argument constructor.
 */
package si.quasara.blagajna.product.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ProductRelationshipType implements Localized {
	REPLACEABLE_WITH,
	COMPLEMENTED_BY,
	IS_COMPONENT_OF(false);

	private boolean isPersistable;

	ProductRelationshipType() {
		this(true);
	}

	ProductRelationshipType(boolean isPersistable) {
		this.isPersistable = isPersistable;
	}

	public boolean isPersistable() {
		return isPersistable;
	}

	@Override
	public String toLocalizedString() {
		// The key is built from the constant name, for example
		// ProductRelationshipType.COMPLEMENTED_BY.
		return I18n.i18n("ProductRelationshipType." + name());
	}
}
