/*
 * Opens an edit form for catalogs, starting on the first of the current user's not-deleted
 * catalogs in iteration order, or on none if the user has none. Cloning is always disabled, and
 * only hardcoded users keep the navigation panel.
 */
package si.quasara.blagajna.product.catalog.gui;

import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.data.User;

public class StandaloneCatalogForm extends AbstractStandaloneEditForm<CatalogForm, Catalog> {

    public StandaloneCatalogForm() {
        super(
            User.currentUser().getNotDeletedCatalogs().isEmpty() ?
                null :
                User
                    .currentUser()
                    .getNotDeletedCatalogs()
                    .iterator()
                    .next(),
            false
        );
        setCloneVisible(false);
        if (!User.currentUser().isHardcoded()) {
            hideNavigationPanel();
        }
    }

    @Override
    protected CatalogForm createForm() {
        return new CatalogForm();
    }
}
