/*
 * Supplies catalog-entry buttons to a multi-page panel and creates each one lazily, the first time
 * its position is requested. The button array is sized from the entry list at construction. The
 * map records every button built so far, so lookups by entry and price refreshes only reach
 * buttons that exist.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.gui.MultiPageButtonPanelModel;

class ProductButtonPanelModel implements MultiPageButtonPanelModel {

    private final ActionListener actionListener;
    private Map<CatalogEntry, CatalogEntryButton> catalogEntryToButtonMap = new HashMap<>();
    private List<? extends CatalogEntry> catalogEntries;
    private SalesButton[] buttons;

    public ProductButtonPanelModel(List<? extends CatalogEntry> catalogEntries, ActionListener actionListener) {
        this.catalogEntries = catalogEntries;
        this.actionListener = actionListener;

        buttons = new SalesButton[catalogEntries.size()];
    }

    @Override
    public int getCount() {
        return buttons.length;
    }

    @Override
    public JComponent getButton(int index) {
        // A slot is filled, mapped and given the listener only on its first request. Later calls
        // for the same index return the cached button.
        if (buttons[index] == null) {
            CatalogEntry entry = catalogEntries.get(index);
            CatalogEntryButton button = createButton(entry);
            catalogEntryToButtonMap.put(entry, button);
            buttons[index] = button;
            button.addActionListener(actionListener);
        }

        return buttons[index];
    }

    /**
     * Subclasses can override this to supply a different button type for an entry.
     */
    protected CatalogEntryButton createButton(CatalogEntry entry) {
        return new CatalogEntryButton(entry);
    }

    public CatalogEntryButton getButton(CatalogEntry catalogEntry) {
        CatalogEntryButton button = catalogEntryToButtonMap.get(catalogEntry);
        // An entry whose button is not built yet is found by position and built now. An entry
        // absent from the list yields null. If the same entry appears twice, indexOf picks its
        // first position.
        if (button == null) {
            int index = catalogEntries.indexOf(catalogEntry);
            if (index != -1) {
                return (CatalogEntryButton) getButton(index);
            }
        }
        return button;
    }

    public void refreshPrices() {
        // Iterates only the map, so buttons on pages never shown are not touched.
        for (CatalogEntryButton button : catalogEntryToButtonMap.values()) {
            button.refreshPrice();
        }
    }
}
