/*
 * Shows a read-only history of a product type's bills of material as a table, one or more rows per
 * bill, with validity date, keeping method, component, quantity, and who entered it and when. The
 * constructor sets up six columns, turns sorting off, adds a close button wired through a
 * forwarding listener, and fills the table once from createList. createList flattens each bill
 * into BillOfMaterialSummary rows, whose getters supply the values read by the column property
 * paths. MyDummyForm only fills the edit-form type parameter.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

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

public class InventoryManagementHistoryForm extends JTableAndEditForm<InventoryManagementHistoryForm.MyDummyForm, InventoryManagementHistoryForm.BillOfMaterialSummary> {

    public InventoryManagementHistoryForm(ProductType productType) {
        // The title substitutes the product name for {0}; the validity date uses the short date
        // format and the entry time uses the short date-time format.
        super(I18n.i18n("InventoryManagementHistoryForm.Title", "Inventory management history: {0}", new Object[]{productType.getName()}),
                new JSuperTable(Arrays.asList(
                        new PropertyPathTableColumnProvider(
                                "fromDate",
                                I18n.i18n("InventoryManagementHistoryForm.ValidFromColumn", "Valid From"),
                                Date.class,
                                "fromDate",
                                new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD), 2)),
                        new PropertyPathTableColumnProvider(
                                "inventoryKeepingMethod",
                                I18n.i18n("InventoryManagementHistoryForm.InventoryKeepingMethodColumn", "Keeping Method"),
                                String.class,
                                "inventoryKeepingMethod"),
                        new PropertyPathTableColumnProvider(
                                "componentQuantity",
                                I18n.i18n("InventoryManagementHistoryForm.ComponentQuantityColumn", "Quantity"),
                                Quantity.class,
                                "componentQuantity"),
                        new PropertyPathTableColumnProvider(
                                "componentName",
                                I18n.i18n("InventoryManagementHistoryForm.ComponentColumn", "Component"),
                                String.class,
                                "componentName"),
                        new PropertyPathTableColumnProvider(
                                "lastModifiedBy",
                                I18n.i18n("InventoryManagementHistoryForm.EnteredByUser", "Entered by"),
                                String.class,
                                "lastModifiedBy"),
                        new PropertyPathTableColumnProvider(
                                "lastModifiedTimestamp",
                                I18n.i18n("InventoryManagementHistoryForm.EnteredTimestamp", "Entered on"),
                                Date.class,
                                "lastModifiedTimestamp",
                                new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD), 2))
                )), false, false, false, false);
        // Sorting is off so the order built by createList stays intact, with continuation
        // component rows directly under their bill's first row.
        getSuperTable().setSortable(false);
        JClose closeButton = new JClose();
        getSuperTable().addRowActionButton(closeButton);
        // The close button's action is passed on through this form's own listeners.
        closeButton.addActionListener(new ForwardingActionListener(this));
        updateTable(createList(productType));
    }

    /**
     * Bills are iterated in their natural order through a TreeSet, so bills that compare as equal
     * collapse into one. The no-inventory and by-product-type methods give one row without a
     * component. The included-product-types method gives one row per component, and a bill with no
     * components gives no row. Any other method throws IllegalStateException.
     */
    private List<BillOfMaterialSummary> createList(ProductType productType) {
        List<BillOfMaterialSummary> list = new ArrayList<>();
        TreeSet<BillOfMaterial> sortedBoms = new TreeSet<>(productType.getBillsOfMaterial());
        for (BillOfMaterial bom : sortedBoms) {
            if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
                list.add(new BillOfMaterialSummary(bom.getValidFrom(), bom.getInventoryKeepingMethod().toLocalizedString(), null, null, bom.getLastModifiedBy(), bom.getLastModifiedTimestamp()));
            } else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                list.add(new BillOfMaterialSummary(bom.getValidFrom(), bom.getInventoryKeepingMethod().toLocalizedString(), null, null, bom.getLastModifiedBy(), bom.getLastModifiedTimestamp()));
            } else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                boolean isFirst = true;
                // Only the first component row carries the date, method and author; later rows
                // show just the component and quantity. For example, a bill with three components
                // yields one full row and two rows blank apart from the component.
                for (Map.Entry<ProductType, BigDecimal> entry : bom.getComponents().entrySet()) {
                    if (isFirst) {
                        list.add(new BillOfMaterialSummary(
                                bom.getValidFrom(),
                                (bom.getComponents().size() == 1 ? I18n.i18n("InventoryKeepingMethod.INVENTORY_BY_SINGLE_INCLUDED_PRODUCT", "Inventory kept on another product") : bom.getInventoryKeepingMethod().toLocalizedString()),
                                entry.getKey().getName(),
                                new Quantity(entry.getValue(), entry.getKey().getMetric()),
                                bom.getLastModifiedBy(),
                                bom.getLastModifiedTimestamp()
                        ));
                        isFirst = false;
                    } else {
                        list.add(new BillOfMaterialSummary(null, null, entry.getKey().getName(), new Quantity(entry.getValue(), entry.getKey().getMetric()), null, null));
                    }
                }
            } else {
                throw new IllegalStateException("Not implemented for inventoryKeepingMethod: " + bom.getInventoryKeepingMethod());
            }
        }
        return list;
    }

    /**
     * Flat row bean; the getter names must match the column property paths. Continuation rows
     * leave date, method and author null.
     */
    public static class BillOfMaterialSummary {

        private Date fromDate;
        private String inventoryKeepingMethod;
        private String componentName;
        private Quantity componentQuantity;
        private String lastModifiedBy;
        private Date lastModifiedTimestamp;

        public BillOfMaterialSummary(Date fromDate, String inventoryKeepingMethod, String componentName, Quantity componentQuantity, String lastModifiedBy, Date lastModifiedTimestamp) {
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
     * Has no members; it only satisfies the edit-form type parameter of the table form.
     */
    public static class MyDummyForm extends DummyForm<BillOfMaterialSummary> {
    }

}
