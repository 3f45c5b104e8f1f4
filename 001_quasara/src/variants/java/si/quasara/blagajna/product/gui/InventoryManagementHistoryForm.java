/*
 * Read-only table that shows the bill-of-material history of one product type, with a close button
 * on each row. createList turns every bill of material into one or more BillOfMaterialSummary
 * rows, in the order the bills sort. A bill that keeps inventory by included product types gives
 * one row per component. Only the first of those rows carries the date, method and modification
 * details, so the rows after it read as continuations. A keeping method that createList does not
 * handle makes the constructor throw IllegalStateException.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class InventoryManagementHistoryForm
        extends JTableAndEditForm<InventoryManagementHistoryForm.MyDummyForm, InventoryManagementHistoryForm.BillOfMaterialSummary> {

    public InventoryManagementHistoryForm(ProductType productType) {
        super(I18n.i18n("InventoryManagementHistoryForm.Title", "Inventory management history: {0}", productType.getName()),
                new JSuperTable(Arrays.asList(
                        new PropertyPathTableColumnProvider(
                                "fromDate",
                                I18n.i18n("InventoryManagementHistoryForm.ValidFromColumn", "Valid From"),
                                Date.class,"fromDate",
                                new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD), SwingConstants.LEFT)),
                        new PropertyPathTableColumnProvider(
                                "inventoryKeepingMethod",
                                I18n.i18n("InventoryManagementHistoryForm.InventoryKeepingMethodColumn", "Keeping Method"),
                                String.class ,"inventoryKeepingMethod"),
                        new PropertyPathTableColumnProvider("componentQuantity",
                                I18n.i18n("InventoryManagementHistoryForm.ComponentQuantityColumn", "Quantity"),
                                Quantity.class,"componentQuantity"),
                        new PropertyPathTableColumnProvider("componentName",
                                I18n.i18n("InventoryManagementHistoryForm.ComponentColumn", "Component"),
                                String.class,"componentName"),
                        new PropertyPathTableColumnProvider(
                                "lastModifiedBy",
                                I18n.i18n("InventoryManagementHistoryForm.EnteredByUser", "Entered by"),
                                String.class, "lastModifiedBy"),
                        new PropertyPathTableColumnProvider(
                                "lastModifiedTimestamp",
                                I18n.i18n("InventoryManagementHistoryForm.EnteredTimestamp", "Entered on"),
                                Date.class,"lastModifiedTimestamp",
                                new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD), SwingConstants.LEFT))
                )),
                false,
                false,
                false,
                false);
        // Continuation rows have null dates and methods. Sorting would split them from the head
        // row of their bill of material, so sorting stays off.
        getSuperTable().setSortable(false);

        JClose closeButton  = new JClose();
        getSuperTable().addRowActionButton(closeButton);
        // Close button clicks are routed through a ForwardingActionListener built on this form.
        closeButton.addActionListener(new ForwardingActionListener(this));

        // The table is filled once, here. Later changes to the product type appear only if a new
        // form is built.
        updateTable(createList(productType));
    }

    private List<BillOfMaterialSummary> createList(ProductType productType) {
        List<BillOfMaterialSummary> list = new ArrayList<>();
        // The TreeSet orders bills by their natural ordering, so BillOfMaterial has to be
        // Comparable. Bills that compare as equal collapse into one and only one of them is
        // listed.
        TreeSet<BillOfMaterial> sortedBoms = new TreeSet<>(productType.getBillsOfMaterial());
        for (BillOfMaterial bom: sortedBoms) {
            // This case and the next two all give a single row with no component name or quantity.
            if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
                list.add(new BillOfMaterialSummary(
                        bom.getValidFrom(),
                        bom.getInventoryKeepingMethod().toLocalizedString(),
                        null,
                        null,
                        bom.getLastModifiedBy(),
                        bom.getLastModifiedTimestamp()));

            }
            else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                list.add(new BillOfMaterialSummary(
                        bom.getValidFrom(),
                        bom.getInventoryKeepingMethod().toLocalizedString(),
                        null,
                        null,
                        bom.getLastModifiedBy(),
                        bom.getLastModifiedTimestamp()));
            }

            else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.TRANSIENTLY_STOCK) {
                list.add(new BillOfMaterialSummary(
                        bom.getValidFrom(),
                        bom.getInventoryKeepingMethod().toLocalizedString(),
                        null,
                        null,
                        bom.getLastModifiedBy(),
                        bom.getLastModifiedTimestamp()));
            }

            else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                // Marks the first component, which gets the bill's date, method and modification
                // details.
                boolean isFirst = true;
                // Components come in the map's own iteration order. An empty component map adds no
                // row at all, so that bill's date and method do not appear. Example: components
                // A→2 and B→0.5 give two rows. The first holds the date, method, A, 2 in A's
                // metric, the user and the timestamp. The second holds only B and 0.5 in B's
                // metric, with nulls elsewhere.
                for (Map.Entry<ProductType, BigDecimal> entry: bom.getComponents().entrySet()) {
                    if (isFirst) {
                        list.add(new BillOfMaterialSummary(
                                bom.getValidFrom(),
                                bom.getInventoryKeepingMethod().toLocalizedString(),
                                entry.getKey().getName(),
                                new Quantity(entry.getValue(), entry.getKey().getMetric()),
                                bom.getLastModifiedBy(),
                                bom.getLastModifiedTimestamp()));
                        isFirst = false;
                    } else {
                        list.add(new BillOfMaterialSummary(
                                null,
                                null,
                                entry.getKey().getName(),
                                new Quantity(entry.getValue(), entry.getKey().getMetric()),
                                null,
                                null));
                    }
                }
            }

            else {
                // One unhandled method stops the whole list from being built, and the constructor
                // fails.
                throw new IllegalStateException("Not implemented for inventoryKeepingMethod: " + bom.getInventoryKeepingMethod());
            }
        }
        return list;
    }

    /**
     * Immutable row holder for the table. The getter names match the property paths given to the
     * column providers in the constructor (fromDate, inventoryKeepingMethod, componentName,
     * componentQuantity, lastModifiedBy, lastModifiedTimestamp), so renaming a getter means
     * changing that path too. Continuation rows hold null in every field except componentName and
     * componentQuantity.
     */
    public static class BillOfMaterialSummary {
        private  Date fromDate;
        private String inventoryKeepingMethod;
        private String componentName;
        private Quantity componentQuantity;
        private String lastModifiedBy;
        private Date lastModifiedTimestamp;

        public BillOfMaterialSummary(
                Date fromDate,
                String inventoryKeepingMethod,
                String componentName,
                Quantity componentQuantity,
                String lastModifiedBy,
                Date lastModifiedTimestamp) {
            this.fromDate = fromDate;
            this.inventoryKeepingMethod = inventoryKeepingMethod;
            this.componentName = componentName;
            this.componentQuantity = componentQuantity;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }

        public Date getFromDate() {
            return fromDate;
        }

        public String getInventoryKeepingMethod() {
            return inventoryKeepingMethod;
        }

        public String getComponentName() {
            return componentName;
        }

        public Quantity getComponentQuantity() {
            return componentQuantity;
        }

        public String getLastModifiedBy() {
            return lastModifiedBy;
        }

        public Date getLastModifiedTimestamp() {
            return lastModifiedTimestamp;
        }
    }


    /**
     * Empty subclass of DummyForm that only fills the edit-form type argument of JTableAndEditForm
     * and adds no behaviour of its own.
     */
    public static class MyDummyForm extends DummyForm<BillOfMaterialSummary> {}

}
