/*
 * Read-only detail form for one InventoryEntrySummary that embeds an InventoryEntrySummariesForm.
 * setSearchData must run before updateForm, which reads the selected inventories from filterData
 * along with the product type and quantity from data. updateData does nothing and isModified
 * always returns false, so the form never reports edits.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;

public class InventoryEntryForm extends ObjectAbstractEditForm<InventoryEntriesForm.InventoryEntrySummary> {
    private InventoryEntrySummariesForm inventoryEntrySummariesForm = new InventoryEntrySummariesForm();
    private InventoryEntrySearchData filterData;

    public InventoryEntryForm() {
        super(I18n.i18n("InventoryEntryForm.Title", "Inventory entry"), false);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(inventoryEntrySummariesForm);
        add(mainPanel);
    }

    @Override
    public void updateData() {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void updateForm(boolean isClone) {
        // A NullPointerException results here if setSearchData was not called first.
        inventoryEntrySummariesForm.updateForm(
                filterData.getInventories(),
                data.getProductType(),
                data.getQuantity()
        );
    }

    public void setSearchData(InventoryEntrySearchData filterData) {
        this.filterData = filterData;
    }
}
