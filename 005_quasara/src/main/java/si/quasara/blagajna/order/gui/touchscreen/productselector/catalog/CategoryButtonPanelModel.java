/*
 * Builds one catalog-entry button per category at construction, and gives every button the same
 * action listener. The multi-page panel reads the buttons by position, and callers look them up by
 * category through the map. The category list does not change after construction.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.common.gui.MultiPageButtonPanelModel;

class CategoryButtonPanelModel implements MultiPageButtonPanelModel {

    private Map<CatalogCategory, CatalogEntryButton> catalogEntryToButtonMap = new HashMap<>();
    private List<SalesButton> buttons = new ArrayList<>();

    public CategoryButtonPanelModel(Catalog catalog, ActionListener actionListener) {

        List<CatalogCategory> categories;
        // A catalog flattened in the POS puts every non-empty category on the panel in depth-first
        // order. Otherwise only the root category's direct children get buttons.
        if (catalog.isFlattenedInPos()) {
            categories = catalog.getNonEmptyCategoriesSortedDepthFirst();
        } else {
            categories = catalog.getRootCatalogCategory().getChildCategories(false);
        }

        for (CatalogCategory category : categories) {
            CatalogEntryButton button = new CatalogEntryButton(category);
            button.addActionListener(actionListener);
            buttons.add(button);

            catalogEntryToButtonMap.put(category, button);
        }
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public JComponent getButton(int index) {
        return buttons.get(index);
    }

    /**
     * Returns null for a category that got no button, such as a nested one when the catalog is not
     * flattened.
     */
    public CatalogEntryButton getButton(CatalogCategory category) {
        return catalogEntryToButtonMap.get(category);
    }
}
