/*
 * Catalog combo box that presents its catalogs as organization-unit groups, showing each one by
 * its organization unit names. Selection goes through the inherited setCatalog and getCatalog,
 * with casts between Catalog and OrganizationUnitGroup.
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

    public OrganizationUnitGroupComboBox(boolean addNullElement) {
        super(addNullElement);
    }

    @Override
    protected MgListCellRenderer createRenderer() {
        return new MgListCellRenderer() {
            @Override
            public String getDisplayedText(Object value, int index) {
                Catalog catalog = (Catalog) value;
                // A null item is displayed with the localized all-units text, and any other item
                // with the names its catalog reports.
                return catalog == null ? I18n.i18n("OrganizationUnitMultiComboBox.AllText")
                        : catalog.getOrganizationUnitNames();
            }
        };
    }

    public void setOrganizationUnitGroup(OrganizationUnitGroup organizationUnitGroup) {
        setCatalog((Catalog) organizationUnitGroup);
    }

    public OrganizationUnitGroup getOrganizationUnitGroup() {
        // Throws ClassCastException if the selected catalog is not an OrganizationUnitGroup.
        return (OrganizationUnitGroup) getCatalog();
    }
}
