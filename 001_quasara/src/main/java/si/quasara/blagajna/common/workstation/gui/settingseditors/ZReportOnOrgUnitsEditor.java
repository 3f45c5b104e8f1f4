/*
 * Builds a Swing form for Z report settings: a time chooser, an integer field and twenty check
 * boxes in one column of twenty-two rows. It exposes these editors as one value or as numbered
 * positions. The constructor builds the widgets in $$$setupUI$$$, places the root grid panel
 * inside this panel, and then fixes the editors in an ordered list. Every data method shares that
 * list. Per-position calls index straight into it, while whole-value calls hand this panel and the
 * list size, twenty-two, to PartialGuiFieldHelper. The grid row of each editor matches its list
 * index, so the on-screen order and the position numbering stay the same.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Z report settings. The positions follow the property names that the settings form
 * passes:
 * 0 dayBoundary, 1 saleFinishDespiteOpenedOrdersAllowed,
 * 2 requestConfirmationToHandleTooOldSalesInterval, 3 printZReportAtEndOfSale,
 * 4 printSalesIntervalOnZReport, 5 showRevenueOnZReport, 6 printCancelledOrdersOnZReport,
 * 7 printCancelledInvoicesOnZReport, 8 printCancelledInvoicesDetailsOnZReport,
 * 9 printInternalOrdersOnZReport, 10 printDispatchDocumentsOnZReport, 11 printUsersDataOnZReport,
 * 12 printReceiptDiscountsWithUserData, 13 printTaxesByPaymentMethodsOnZReport,
 * 14 printProductTypeGroupsReportOnZReport, 15 printRepresentationOnZReport,
 * 16 printWriteOffOnZReport, 17 printInvoiceNumbersOnZReport,
 * 18 startingNumberForSalesIntervalNumbering, 19 printProductTypesOnTheEndOfZReport,
 * 20 hideCashPaymentOnZReport, 21 specifyDetailsForVatLiableOrNotLiableOnZReport.
 */
public class ZReportOnOrgUnitsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root grid panel, created in $$$setupUI$$$, added to this panel in the constructor and
     * returned by $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    /**
     * The only time editor in the form, at position 0 and in grid row 0, beside its own label.
     */
    private JTimeChooser dayBoundaryChooser;
    /**
     * The check box fields from here down to position 17 each take a full grid row spanning both
     * columns, with no separate label, because the check box carries its own text.
     */
    private MgCheckBox saleFinishDespiteOpenedOrdersAllowedCheckBox;
    private MgCheckBox requestConfirmationToHandleTooOldSalesIntervalCheckBox;
    private MgCheckBox printZReportAtEndOfSaleCheckBox;
    private MgCheckBox printSalesIntervalOnZReportCheckBox;
    private MgCheckBox showRevenueOnZReportCheckBox;
    private MgCheckBox printCancelledOrdersOnZReportCheckBox;
    private MgCheckBox printCancelledInvoicesOnZReportCheckBox;
    private MgCheckBox printCancelledInvoicesDetailsOnZReportCheckBox;
    private MgCheckBox printInternalOrdersOnZReportCheckBox;
    private MgCheckBox printDispatchDocumentsOnZReportCheckBox;
    private MgCheckBox printUsersDataOnZReportCheckBox;
    private MgCheckBox printReceiptDiscountsWithUserDataCheckBox;
    private MgCheckBox printTaxesByPaymentMethodsOnZReportCheckBox;
    private MgCheckBox printProductTypeGroupsReportOnZReportCheckBox;
    private MgCheckBox printRepresentationOnZReportCheckBox;
    private MgCheckBox printWriteOffOnZReportCheckBox;
    private MgCheckBox printInvoiceNumbersOnZReportCheckBox;
    /**
     * The only numeric editor, at position 18. It sits in column 1 of row 18 beside its own label,
     * unlike the check boxes around it.
     */
    private MgIntegerField startingNumberForSalesIntervalNumberingField;
    private MgCheckBox printProductTypesOnTheEndOfZReportCheckBox;
    private MgCheckBox hideCashPaymentOnZReportCheckBox;
    private MgCheckBox specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox;

    /**
     * Fixed-size list from Arrays.asList holding twenty-two editors, indices 0 to 21. Its order is
     * the position contract, and the declared element type requires every entry to be a GuiField.
     */
    private List<? extends GuiField> components;

    public ZReportOnOrgUnitsEditor() {
        // This call must come first, because it creates every editor field. Building the list
        // before it would put twenty-two nulls into components, and the first data call would then
        // fail.
        $$$setupUI$$$();
        // BorderLayout with no constraint places mainPanel in the centre region, so the grid fills
        // this panel.
        setLayout(new BorderLayout());
        add(mainPanel);
        // Order here defines positions. For example, index 18 is
        // startingNumberForSalesIntervalNumberingField and index 21 is
        // specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox. Inserting or moving an entry
        // shifts every later position by one and must be matched by the same move in the grid
        // rows.
        components = Arrays.asList(dayBoundaryChooser, saleFinishDespiteOpenedOrdersAllowedCheckBox, requestConfirmationToHandleTooOldSalesIntervalCheckBox, printZReportAtEndOfSaleCheckBox, printSalesIntervalOnZReportCheckBox, showRevenueOnZReportCheckBox, printCancelledOrdersOnZReportCheckBox, printCancelledInvoicesOnZReportCheckBox, printCancelledInvoicesDetailsOnZReportCheckBox, printInternalOrdersOnZReportCheckBox, printDispatchDocumentsOnZReportCheckBox, printUsersDataOnZReportCheckBox, printReceiptDiscountsWithUserDataCheckBox, printTaxesByPaymentMethodsOnZReportCheckBox, printProductTypeGroupsReportOnZReportCheckBox, printRepresentationOnZReportCheckBox, printWriteOffOnZReportCheckBox, printInvoiceNumbersOnZReportCheckBox, startingNumberForSalesIntervalNumberingField, printProductTypesOnTheEndOfZReportCheckBox, hideCashPaymentOnZReportCheckBox, specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox);
        // Hands the full list to the inherited addForwardingListeners, after the list holds real
        // widgets.
        addForwardingListeners(components);
    }

    @Override
    public Object getPartialData(int position) {
        // Reads by index, so any position outside 0 to 21 throws IndexOutOfBoundsException.
        // Position 0 returns the time chooser's getData() result, and position 18 returns the
        // integer field's.
        return components.get(position).getData();
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Passes the value unchanged to the editor at that index, with no type check in this
        // class. For example, position 5 goes to showRevenueOnZReportCheckBox.
        components.get(position).setData(data);
    }

    @Override
    public void setData(Object data) {
        // The count comes from components.size(), twenty-two here, so it follows the list if
        // editors are added or removed.
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public Object getData() {
        // Same panel and same count as setData, so a read covers exactly the positions a write
        // covers.
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Builds the grid top to bottom in position order. Rows 0 and 18 pair a fixed-size label in
     * column 0 with an editor in column 1; every other row holds one check box spanning both
     * columns.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Twenty-two rows and two columns with zero insets; the row count must reach the highest
        // row used, 21.
        mainPanel.setLayout(new GridLayoutManager(22, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("Day boundary:");
        label0.setZz_i18n("ZReportOnOrgUnitsEditor.DayBoundaryLabel");
        // Labels stay fixed in both directions, anchored west and never filled. Their text is set
        // directly, and a key is also passed through setZz_i18n.
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dayBoundaryChooser = new JTimeChooser();
        // The time chooser does not fill its cell, may shrink or grow horizontally, and is given a
        // preferred Dimension of -1 by -1.
        mainPanel.add(dayBoundaryChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, -1), null, 0, false));
        saleFinishDespiteOpenedOrdersAllowedCheckBox = new MgCheckBox();
        saleFinishDespiteOpenedOrdersAllowedCheckBox.setText("Sale finish despite opened orders allowed");
        saleFinishDespiteOpenedOrdersAllowedCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.SaleFinishDespiteOpenedOrdersAllowedCheckBox");
        // Column span 2 starting at column 0 lets the check box use both columns. It is anchored
        // west with FILL_NONE, so it keeps its own width.
        mainPanel.add(saleFinishDespiteOpenedOrdersAllowedCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        requestConfirmationToHandleTooOldSalesIntervalCheckBox = new MgCheckBox();
        requestConfirmationToHandleTooOldSalesIntervalCheckBox.setText("Request confirmation to handle too old sales interval");
        requestConfirmationToHandleTooOldSalesIntervalCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.RequestConfirmationToHandleTooOldSalesIntervalCheckBox");
        mainPanel.add(requestConfirmationToHandleTooOldSalesIntervalCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printZReportAtEndOfSaleCheckBox = new MgCheckBox();
        printZReportAtEndOfSaleCheckBox.setText("Print z report at end of sale");
        printZReportAtEndOfSaleCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintZReportAtEndOfSaleCheckBox");
        mainPanel.add(printZReportAtEndOfSaleCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printSalesIntervalOnZReportCheckBox = new MgCheckBox();
        printSalesIntervalOnZReportCheckBox.setText("Print sales interval on z report");
        printSalesIntervalOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintSalesIntervalOnZReportCheckBox");
        // Each check box gets visible text through setText and a separate key through setZz_i18n;
        // both are set before the box is added to the grid.
        mainPanel.add(printSalesIntervalOnZReportCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRevenueOnZReportCheckBox = new MgCheckBox();
        showRevenueOnZReportCheckBox.setText("Show revenue on z report");
        showRevenueOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.ShowRevenueOnZReportCheckBox");
        mainPanel.add(showRevenueOnZReportCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledOrdersOnZReportCheckBox = new MgCheckBox();
        printCancelledOrdersOnZReportCheckBox.setText("Print cancelled orders on z report");
        printCancelledOrdersOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintCancelledOrdersOnZReportCheckBox");
        mainPanel.add(printCancelledOrdersOnZReportCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledInvoicesOnZReportCheckBox = new MgCheckBox();
        printCancelledInvoicesOnZReportCheckBox.setText("Print cancelled invoices on z report");
        printCancelledInvoicesOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintCancelledInvoicesOnZReportCheckBox");
        mainPanel.add(printCancelledInvoicesOnZReportCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledInvoicesDetailsOnZReportCheckBox = new MgCheckBox();
        printCancelledInvoicesDetailsOnZReportCheckBox.setText("Print cancelled invoices details on z report");
        printCancelledInvoicesDetailsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintCancelledInvoicesDetailsOnZReportCheckBox");
        // Row 8, one row below the cancelled-invoices box; the grid row and list index stay equal
        // here as in every other row.
        mainPanel.add(printCancelledInvoicesDetailsOnZReportCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInternalOrdersOnZReportCheckBox = new MgCheckBox();
        printInternalOrdersOnZReportCheckBox.setText("Print internal orders on z report");
        printInternalOrdersOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintInternalOrdersOnZReportCheckBox");
        mainPanel.add(printInternalOrdersOnZReportCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printDispatchDocumentsOnZReportCheckBox = new MgCheckBox();
        printDispatchDocumentsOnZReportCheckBox.setText("Print dispatch documents on z report");
        printDispatchDocumentsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintDispatchDocumentsOnZReportCheckBox");
        mainPanel.add(printDispatchDocumentsOnZReportCheckBox, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printUsersDataOnZReportCheckBox = new MgCheckBox();
        printUsersDataOnZReportCheckBox.setText("Print users data on z report");
        printUsersDataOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintUsersDataOnZReportCheckBox");
        mainPanel.add(printUsersDataOnZReportCheckBox, new GridConstraints(11, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printReceiptDiscountsWithUserDataCheckBox = new MgCheckBox();
        printReceiptDiscountsWithUserDataCheckBox.setText("Print receipt discounts with user data");
        printReceiptDiscountsWithUserDataCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintReceiptDiscountsWithUserDataCheckBox");
        mainPanel.add(printReceiptDiscountsWithUserDataCheckBox, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printTaxesByPaymentMethodsOnZReportCheckBox = new MgCheckBox();
        printTaxesByPaymentMethodsOnZReportCheckBox.setText("Print taxes by payment methods on z report");
        printTaxesByPaymentMethodsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintTaxesByPaymentMethodsOnZReportCheckBox");
        mainPanel.add(printTaxesByPaymentMethodsOnZReportCheckBox, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printProductTypeGroupsReportOnZReportCheckBox = new MgCheckBox();
        printProductTypeGroupsReportOnZReportCheckBox.setText("Print product type groups report on z report");
        printProductTypeGroupsReportOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintProductTypeGroupsReportOnZReportCheckBox");
        mainPanel.add(printProductTypeGroupsReportOnZReportCheckBox, new GridConstraints(14, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printRepresentationOnZReportCheckBox = new MgCheckBox();
        printRepresentationOnZReportCheckBox.setText("Print representation on z report");
        printRepresentationOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintRepresentationOnZReportCheckBox");
        mainPanel.add(printRepresentationOnZReportCheckBox, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printWriteOffOnZReportCheckBox = new MgCheckBox();
        printWriteOffOnZReportCheckBox.setText("Print write off on z report");
        printWriteOffOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintWriteOffOnZReportCheckBox");
        mainPanel.add(printWriteOffOnZReportCheckBox, new GridConstraints(16, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInvoiceNumbersOnZReportCheckBox = new MgCheckBox();
        printInvoiceNumbersOnZReportCheckBox.setText("Print invoice numbers on z report");
        printInvoiceNumbersOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintInvoiceNumbersOnZReportCheckBox");
        mainPanel.add(printInvoiceNumbersOnZReportCheckBox, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Second labelled row of the form. The label occupies only column 0, so the integer field
        // can take column 1 of the same row.
        final MgLabel label18 = new MgLabel();
        label18.setText("Starting number for sales interval numbering:");
        label18.setZz_i18n("ZReportOnOrgUnitsEditor.StartingNumberForSalesIntervalNumberingLabel");
        mainPanel.add(label18, new GridConstraints(18, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        startingNumberForSalesIntervalNumberingField = new MgIntegerField();
        // Integer editor fills its cell horizontally and asks for a preferred width of 60,
        // narrower than the check box rows around it.
        mainPanel.add(startingNumberForSalesIntervalNumberingField, new GridConstraints(18, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        printProductTypesOnTheEndOfZReportCheckBox = new MgCheckBox();
        printProductTypesOnTheEndOfZReportCheckBox.setText("Print product types on the end of z report");
        printProductTypesOnTheEndOfZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.PrintProductTypesOnTheEndOfZReportCheckBox");
        // Row 19 resumes the two-column-span check box pattern right after the labelled integer
        // row.
        mainPanel.add(printProductTypesOnTheEndOfZReportCheckBox, new GridConstraints(19, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        hideCashPaymentOnZReportCheckBox = new MgCheckBox();
        hideCashPaymentOnZReportCheckBox.setText("Hide cash payment on z report");
        hideCashPaymentOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.HideCashPaymentOnZReportCheckBox");
        mainPanel.add(hideCashPaymentOnZReportCheckBox, new GridConstraints(20, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox = new MgCheckBox();
        specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox.setText("Specify details for vat liable or not liable on z report");
        specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitsEditor.SpecifyDetailsForVatLiableOrNotLiableOnZReportCheckBox");
        // Row 21, the last of the twenty-two rows, holds the check box at list position 21.
        mainPanel.add(specifyDetailsForVatLiableOrNotLiableOnZReportCheckBox, new GridConstraints(21, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the inner grid rather than this panel. Because a Swing component has only one
     * parent, placing this root in another container takes it out of this panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
