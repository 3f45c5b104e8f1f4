/*
 * Catalog combo box for organization unit groups. It reuses CatalogComboBox's constructors and
 * selection, shows each entry by its organization unit names, and offers typed accessors that cast
 * between OrganizationUnitGroup and Catalog.
 */
package si.quasara.blagajna.product.catalog.gui;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.OrganizationUnitGroup;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.I18n;

public class OrganizationUnitGroupComboBox extends CatalogComboBox {

	public OrganizationUnitGroupComboBox() {
        super();
	}

	public OrganizationUnitGroupComboBox(boolean showOnlyCatalogsWithProductTypesVisible) {
        super(showOnlyCatalogsWithProductTypesVisible);
	}

	public OrganizationUnitGroupComboBox(boolean addNullElement, boolean showOnlyCatalogsWithProductTypesVisible) {
        super(addNullElement, showOnlyCatalogsWithProductTypesVisible);
	}

    @Override
    protected MgListCellRenderer createRenderer() {
        return new MgListCellRenderer() {
            public String getDisplayedText(Object item, int itemIndex) {
                Catalog collection = (Catalog) item;
                // A null item is shown with the localized text for all units instead of unit
                // names.
                return collection == null ? I18n.i18n("OrganizationUnitMultiComboBox.AllText") : collection.getOrganizationUnitNames();
            }
        };
    }

    public void setOrganizationUnitGroup(OrganizationUnitGroup organizationUnit) {
		setCatalog((Catalog) organizationUnit);
	}

	public OrganizationUnitGroup getOrganizationUnitGroup() {
		// Throws ClassCastException if the selected catalog is not an OrganizationUnitGroup; a
		// null selection returns null.
		return (OrganizationUnitGroup) getCatalog();
	}

}
