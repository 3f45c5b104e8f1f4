/*
 * Read-only table preview of the purchase-by-products report rows. Its filter form builds the same
 * report as the full report form and shows that report's rows directly. The filter runs
 * ProductTypePurchaseReport with the chosen interval, organization units and two grouping
 * checkboxes, fixing every other option. The table displays the rows through property-path
 * columns. No edit form is created, and the print action is taken off the table.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * Read-only preview table of the purchase-by-products rows. There is no edit form.
 */
public class ProductTypePurchasePreviewForm extends JTableAndEditForm<DummyForm<ProductTypePurchaseReportRow>, ProductTypePurchaseReportRow> {

    public ProductTypePurchasePreviewForm() {
        // Each column pulls its value from the row property of the same name; quantity is shown as
        // BigDecimal and both prices as Money.
        super(I18n.i18n("ProductTypePurchasePreviewForm.Title", "Purchase by products preview"),
                new JSuperTable(Arrays.asList(
                        new PropertyPathTableColumnProvider("orgUnitName", I18n.i18n("ProductTypePurchasePreviewForm.OrgUnitName", "Organization"), String.class, "orgUnitName"),
                        new PropertyPathTableColumnProvider("vendorName", I18n.i18n("ProductTypePurchasePreviewForm.VendorName", "Vendor"), String.class, "vendorName"),
                        new PropertyPathTableColumnProvider("productTypeGroupName", I18n.i18n("ProductTypePurchasePreviewForm.ProductTypeGroupName", "Product type group"), String.class, "productTypeGroupName"),
                        new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("ProductTypePurchasePreviewForm.ProductTypeName", "Name"), String.class, "productTypeName"),
                        new PropertyPathTableColumnProvider("barCode", I18n.i18n("ProductTypePurchasePreviewForm.BarCode", "Barcode"), String.class, "barCode"),
                        new PropertyPathTableColumnProvider("metric", I18n.i18n("ProductTypePurchasePreviewForm.Metric", "Unit"), String.class, "metric"),
                        new PropertyPathTableColumnProvider("quantity", I18n.i18n("ProductTypePurchasePreviewForm.Quantity", "Quantity"), BigDecimal.class, "quantity"),
                        new PropertyPathTableColumnProvider("priceWithoutVAT", I18n.i18n("ProductTypePurchasePreviewForm.PriceWithoutVAT", "Price without VAT"), Money.class, "priceWithoutVAT"),
                        new PropertyPathTableColumnProvider("price", I18n.i18n("ProductTypePurchasePreviewForm.Price", "Price"), Money.class, "price")
                )),
                new PurchasePreviewFilterForm(),
                false, false, false, false);
        // Takes the print action off the table, so the preview cannot be printed from here.
        getSuperTable().removeTableAction(getPrintAction());
    }

    @Override
    protected DummyForm<ProductTypePurchaseReportRow> createEditForm() {
        // Returning null means no edit form exists for these rows.
        return null;
    }

    private static class PurchasePreviewFilterForm extends JFilter<ProductTypePurchaseReportRow> {
        private JPanel mainPanel;
        private JPanel filterButtonsPanel;
        private JDateIntervalAndOrgUnitField dateIntervalAndOrgUnitField;
        private MgCheckBox specifyByProductTypeGroupCheckBox;
        private MgCheckBox groupByVendorsCheckBox;

        /**
         * The layout must exist before mainPanel is added and before initFilter receives
         * filterButtonsPanel.
         */
        PurchasePreviewFilterForm() {
            $$$setupUI$$$();
            add(mainPanel);
            initFilter(filterButtonsPanel);
        }

        @Override
        protected Collection<? extends ProductTypePurchaseReportRow> getList(Session session, Integer maxResults) {
            // Matched position by position with the report form's call, this sets
            // delivery-receiver search, new page per group and inventory transfers to false,
            // passes null for the inventory, turns code and barcode on, and includes every
            // purchase order type. Only the interval, units, grouping mode and the two checkboxes
            // come from the filter.
            ProductTypePurchaseReport report = new ProductTypePurchaseReport(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits(),
                    dateIntervalAndOrgUnitField.getDateInterval(), dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(),
                    false, false, true, true, specifyByProductTypeGroupCheckBox.isSelected(), false,
                    EnumSet.allOf(PurchaseOrderType.class), groupByVendorsCheckBox.isSelected(), null, new HashSet<Long>());
            // Returns every row of the report's data source.
            return report.getDataSource().getRows();
        }

        /**
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            // Two rows by three columns: the date and unit field spans both rows on the left, the
            // two checkboxes stack in the middle, and the filter buttons span both rows on the
            // right.
            mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
            dateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
            mainPanel.add(dateIntervalAndOrgUnitField.$$$getRootComponent$$$(), new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            specifyByProductTypeGroupCheckBox = new MgCheckBox();
            specifyByProductTypeGroupCheckBox.setText("Specify by product groups");
            // The checkbox captions share their translation keys with the full report form, so
            // both forms show the same text.
            specifyByProductTypeGroupCheckBox.setZz_i18n("ProductTypePurchaseReportForm.SpecifyByProductTypeGroupCheckBox");
            mainPanel.add(specifyByProductTypeGroupCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            groupByVendorsCheckBox = new MgCheckBox();
            groupByVendorsCheckBox.setText("Group by vendors");
            groupByVendorsCheckBox.setZz_i18n("ProductTypePurchaseReportForm.GroupByVendorsCheckBox");
            mainPanel.add(groupByVendorsCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            filterButtonsPanel = new JPanel();
            filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
            mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        }
    }
}
