/*
 * Builds the list of button entries for one catalog category and creates the buttons for them. The
 * list has a fixed order: an optional parent category, then subcategories, then sorted products,
 * then sorted comments. Categories are left out when the workstation has category rows and the
 * catalog is flattened. createButton turns the entry equal to the parent category into a back
 * button.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.i18n.I18n;

public class CatalogCategoryProductButtonPanelModel extends
        ProductButtonPanelModel {
    private final CatalogCategory category;

    public CatalogCategoryProductButtonPanelModel(CatalogCategory category,
            boolean catalogFlattenedInPos, ActionListener actionListener) {
        // getCatalogEntries is static because it runs inside the super call, before the category
        // field has been assigned.
        super(getCatalogEntries(category, catalogFlattenedInPos),
                actionListener);
        this.category = category;
    }

    private static List<CatalogEntry> getCatalogEntries(CatalogCategory category, boolean catalogFlattenedInPos) {
        List<CatalogEntry> catalogEntries = new ArrayList<>();

        Integer categoryRows = Workstation.currentWorkstation()
                .getCategoryRows();
        // categories are listed among the buttons when there are no category rows
        // or the catalog is not flattened
        if ((categoryRows.intValue() == 0) || (!catalogFlattenedInPos)) {
            // add parent category
            if (category.getParentCategory() != null
                    && ((categoryRows.intValue() == 0))) {
                catalogEntries.add(category.getParentCategory());
            }
            // add subcategories
            catalogEntries.addAll(getSubCategories(category, catalogFlattenedInPos));
        }

        // add products
        List<CatalogProduct> products = new ArrayList<>(category.getProducts(false, OrganizationUnitSettings
                .getInstance().isInactiveProductsVisibleInPosCatalog()));
        // Products and comments are sorted separately, so every product comes before every comment
        // whatever their sort orders.
        CatalogUtils.sortCatalogEntries(products);
        catalogEntries.addAll(products);

        // add comments
        List<CatalogComment> comments = new ArrayList<>(category.getComments(false));
        CatalogUtils.sortCatalogEntries(comments);
        catalogEntries.addAll(comments);
        return catalogEntries;
    }

    private static List<CatalogCategory> getSubCategories(CatalogCategory category, boolean catalogFlattenedInPos) {
        List<CatalogCategory> list = new ArrayList<>();
        // In flattened mode the list is filled from the category's descendants rather than from
        // its direct children.
        if (catalogFlattenedInPos) {
            category.fillListWithNonEmptyDescendantCategories(list);
        } else {
            list.addAll(category.getChildCategories(false));
        }
        return list;
    }

    /**
     * The parent category entry gets a back button that navigates to the
     * parent category; every other entry gets a normal button.
     */
    @Override
    protected CatalogEntryButton createButton(CatalogEntry entry) {
        return entry.equals(category.getParentCategory()) ? new BackButton(
                entry) : new CatalogEntryButton(entry);
    }

    private class BackButton extends CatalogEntryButton {
        public BackButton(CatalogEntry entry) {
            super(entry);
            setText(I18n.i18n("CatalogEntryButton.BackButton.Text", "<< Back"));
            // Clears the bottom-right corner, so the back button shows no value there.
            setBottomRightLabel(null);
        }

        @Override
        public boolean isUseDisplayColor() {
            // The back button ignores the entry's display color.
            return false;
        }
    }
}
