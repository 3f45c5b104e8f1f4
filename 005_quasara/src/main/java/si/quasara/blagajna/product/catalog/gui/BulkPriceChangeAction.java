package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;

/**
 * Changes prices of several selected table rows at once. Subclasses decide which entries are
 * changed.
 */
abstract class BulkPriceChangeAction extends SuperTableAction {

    private MgDialog bulkPriceChangeDialog;

    private JSuperTable superTable;

    public BulkPriceChangeAction(JSuperTable superTable) {
        super(ActionGroup.EDIT, I18n.actionI18n("PriceListPricesTable.BulkChangeAction",
                "Bulk change", "", "Bulk change of several prices"), true, true, true);
        this.superTable = superTable;
    }

    public void performAction(ActionEvent e) {
        List<BulkPriceChangeEntry> entries = getEntries();
        // With no entries, a UserException is thrown and the dialog is not opened.
        if (entries.isEmpty()) {
            throw new UserException(I18n.i18n("PriceListPricesTable.NoRowsSelectedException", "You must select at least one row!"));
        }
        // This runs before the dialog opens, so changePrice never gets an entry whose old gross
        // price is null.
        checkAllEntriesHasOldPrice(entries);
        // The dialog, its form and its listener are built on first use and reused on every later
        // call.
        if (bulkPriceChangeDialog == null) {
            BulkPriceChangeForm bulkPriceChangeForm = new BulkPriceChangeForm();
            bulkPriceChangeForm.addActionListener(new MyActionListener(bulkPriceChangeForm));
            bulkPriceChangeDialog = new MgDialog(superTable,
                    I18n.i18n("PriceListPricesTable.BulkChangeAction.Name", "Bulk change"), true, bulkPriceChangeForm);
            bulkPriceChangeDialog.pack();
        }
        bulkPriceChangeDialog.setVisible(true);
    }

    /**
     * Throws exception, if one of the entries has null as old price.
     */
    private void checkAllEntriesHasOldPrice(List<BulkPriceChangeEntry> entries) {
        for (BulkPriceChangeEntry entry : entries) {
            if (entry.getOldGrossPrice() == null) {
                throw new UserException(I18n.i18n("PriceListPricesTable.RowsWithNullPriceSelectedException",
                        "You have selected product without old price! Price change can not be applied. " +
                                "Please deselect {0} or set price for it in product edit form.",
                        new Object[]{entry.getCatalogProduct().getName()}));
            }
        }
    }

    /**
     * Returns entries to change.
     */
    protected abstract List<BulkPriceChangeEntry> getEntries();


    /**
     * Applies the form's change on OK, and closes the dialog on both OK and cancel.
     */
    private class MyActionListener implements ActionListener {
        private final BulkPriceChangeForm bulkPriceChangeForm;

        public MyActionListener(BulkPriceChangeForm bulkPriceChangeForm) {
            this.bulkPriceChangeForm = bulkPriceChangeForm;
        }

        public void actionPerformed(ActionEvent e) {
            if ("OK".equals(e.getActionCommand())) {
                changePricesAndUpdateTable();
            }
            // The dialog is disposed on both OK and cancel, then shown again by the next
            // performAction.
            bulkPriceChangeDialog.dispose();
        }

        private void changePricesAndUpdateTable() {
            // Change price in entries that we have
            for (BulkPriceChangeEntry entry : getEntries()) {
                bulkPriceChangeForm.changePrice(entry);
            }
            // Update table
            for (int rowIndex : superTable.getTable().getSelectedModelRows()) {
                superTable.getSuperTableModel().fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
    }

    /**
     * A line whose price is changed by the bulk price change.
     * Concrete implementation defines, how should gross price be changed on the line.
     */
    public interface BulkPriceChangeEntry {

        /**
         * Returns product in price list line.
         */
        public CatalogProduct getCatalogProduct();

        /**
         * Returns the net selling unit price.
         */
        public Money getNetUnitValue();

        /**
         * Returns the gross selling unit price.
         */
        public Money getGrossUnitValue();

        /**
         * Returns the net unit cost of product.
         */
        public Money getNetUnitSupplierPrice();

        /**
         * Returns the gross unit cost of the product.
         */
        public Money getGrossUnitSupplierPrice();

        /**
         * Returns old selling price.
         */
        public Money getOldGrossPrice();

        /**
         * Returns net unit price from which the gross is generated.
         */
        public Money getOldNetPrice();

        /**
         * Returns net selling price minus net cost price.
         */
        public Money getSalesMargin();

        /**
         * Returns {@link #getSalesMargin()} expressed in percents of
         * {@link #getNetUnitSupplierPrice()}.
         */
        public BigDecimal getSalesMarginPercent();

        /**
         * Sets new calculated gross price that should finally be set when user presses
         * OK in the price change form.
         * @param newGrossPrice
         */
        public void setNewGrossPrice(Money newGrossPrice);

        /**
         * Sets new calculated net (or can be unit) price that should finally be set when user presses
         * OK in the price change form.
         * @param newNetPrice
         */
        public void setNewNetPrice(Money newNetPrice);
    }
}
