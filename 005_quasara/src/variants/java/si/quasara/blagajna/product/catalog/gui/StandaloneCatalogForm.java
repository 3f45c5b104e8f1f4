/*
 * Opens a standalone editor on the first not-deleted catalog of the current user, in collection
 * iteration order, or on null when none exists, with cloning hidden.
 */
package si.quasara.blagajna.product.catalog.gui;

import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.data.User;

public class StandaloneCatalogForm extends AbstractStandaloneEditForm<CatalogForm, Catalog> {

	public StandaloneCatalogForm() {
		super(User.currentUser().getNotDeletedCatalogs().isEmpty() ? null : (Catalog) User.currentUser().getNotDeletedCatalogs().iterator().next(), false);
		setCloneVisible(false);
	}

	@Override
	protected CatalogForm createForm() {
		return new CatalogForm();
	}
}
