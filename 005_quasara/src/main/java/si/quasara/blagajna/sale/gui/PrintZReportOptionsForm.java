package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.sale.report.ZReportPrintOptions;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.util.JasperUtils;

class PrintZReportOptionsForm extends JPanel implements Runnable {

    private static final String PRINT_SALES_INTERVAL_IUP =
            "PrintZReportOptionsForm.printSalesIntervalCheckBox";

    private static final String SHOW_REVENUE_IUP =
            "PrintZReportOptionsForm.showRevenueOnZReportCheckBox";

    private static final String PRINT_INTERNAL_ORDERS_IUP =
            "PrintZReportOptionsForm.printInternalOrdersOnZReportCheckBox";

    private static final String PRINT_DISPATCH_DOCUMENTS_IUP =
            "PrintZReportOptionsForm.printDispatchDocumentsOnZReportCheckBox";

    private static final String PRINT_INVOICE_NUMBERS_IUP =
            "PrintZReportOptionsForm.printInvoiceNumbersOnZReportCheckBox";

    private static final String PRINT_USERS_DATA_IUP =
            "PrintZReportOptionsForm.printAnyUsersDataOnZReportCheckBox";

    private static final String PRINT_CANCELLED_INVOICES_DETAILS_IUP =
            "PrintZReportOptionsForm.printCancelledInvoicesDetailsOnZReportCheckBox";

    private static final String PRINT_TAXES_BY_PAYMENT_METHODS_IUP =
            "PrintZReportOptionsForm.printTaxesByPaymentMethodsOnZReportCheckBox";

    private static final String PRINT_PRODUCT_TYPE_GROUPS_IUP =
            "PrintZReportOptionsForm.printProductTypeGroupsReportOnZReportCheckBox";

    private static final String PRINT_REPRESENTATION_IUP =
            "PrintZReportOptionsForm.printRepresentationOnZReportCheckBox";

    private static final String PRINT_WRITE_OFF_IUP =
            "PrintZReportOptionsForm.printWriteOffOnZReportCheckBox";

    private static final String PRINT_PRODUCT_TYPES_AT_THE_END_IUP =
            "PrintZReportOptionsForm.printProductTypesOnTheEndOfZReportCheckBox";

    private static final String PRINT_CANCELLED_INVOICES_IUP =
            "PrintZReportOptionsForm.printCancelledInvoicesOnZReportCheckBox";

    private static final String PRINT_CANCELLED_ORDERS_IUP =
            "PrintZReportOptionsForm.printCancelledOrdersOnZReportCheckBox";

    private static final String HIDE_CASH_PAYMENTS_IUP =
            "PrintZReportOptionsForm.hideCashPaymentsCheckBox";

    private static final String SPECIFY_VAT_LIABLE_NON_LIABLE_DETAILS =
            "SpecifiyDetailsForVatLiableOrNotLiableCheckBox.hideCashPaymentsCheckBox";

    private JPanel mainPanel;

    private SalesIntervalsForm salesIntervalsForm;

    private MgRadioButton posRadioButton;

    private MgRadioButton a4RadioButton;

    private MgRadioButton previewRadioButton;

    private MgCheckBox printSalesIntervalCheckBox;

    private MgCheckBox showRevenueOnZReportCheckBox;

    private MgCheckBox printInternalOrdersOnZReportCheckBox;

    private MgCheckBox printDispatchDocumentsOnZReportCheckBox;

    private MgCheckBox printInvoiceNumbersOnZReportCheckBox;

    private MgCheckBox printAnyUsersDataOnZReportCheckBox;

    private MgCheckBox printCancelledInvoicesDetailsOnZReportCheckBox;

    private MgCheckBox printTaxesByPaymentMethodsOnZReportCheckBox;

    private MgCheckBox printProductTypeGroupsReportOnZReportCheckBox;

    private MgCheckBox printRepresentationOnZReportCheckBox;

    private MgCheckBox printWriteOffOnZReportCheckBox;

    private MgCheckBox printProductTypesOnTheEndOfZReportCheckBox;

    private MgCheckBox printCancelledInvoicesOnZReportCheckBox;

    private MgCheckBox printCancelledOrdersOnZReportCheckBox;

    private MgLabel a4PrinterNoticeLabel;

    private MgCheckBox hideCashPaymentsCheckBox;

    private MgCheckBox specifiyDetailsForVatLiableOrNotLiableCheckBox;

    public PrintZReportOptionsForm(SalesIntervalsForm salesIntervalsForm) {
        $$$setupUI$$$();
        this.salesIntervalsForm = salesIntervalsForm;
    }

    @Override
    public void run() {
        final List<SalesInterval> salesIntervals = salesIntervalsForm.getSelectedSalesIntervals();

        if (salesIntervals.isEmpty()) {
            return;
        }

        final boolean hasPosPrinter = Workstation.currentWorkstation().getPosPrinter() != null;
        final boolean hasA4Printer = Workstation.currentWorkstation().getA4Printer() != null;

        posRadioButton.setVisible(hasPosPrinter);
        a4RadioButton.setVisible(hasA4Printer);
        a4PrinterNoticeLabel.setVisible(hasA4Printer);

        posRadioButton.setSelected(hasPosPrinter);
        a4RadioButton.setSelected(!hasPosPrinter && hasA4Printer);
        previewRadioButton.setSelected(!hasPosPrinter && !hasA4Printer);

        updateOptionsComponents();

        final OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);
        final MgDialog dialog = new MgDialog(salesIntervalsForm,
                                             I18n.i18n("SalesIntervalsForm.PrinterDialog",
                                                       "Select options"),
                                             true, okCancelPanel);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    if (a4RadioButton.isSelected()) {
                        final A4MultipleZReport data = new A4MultipleZReport(
                                                                    salesIntervals,
                                                                    getPrintOptions(),
                                                                    false);

                        try {
                            JasperUtils.showReport(salesIntervalsForm, data);
                        } finally {
                            data.close();
                        }
                    } else {
                        for (SalesInterval salesInterval : salesIntervals) {
                            ZReport.print(salesInterval,
                                          previewRadioButton.isSelected(),
                                          getPrintOptions());
                        }
                    }

                    saveOptionsChoices();
                }

                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }

    private void saveOptionsChoices() {
        final InternalUserProperties internalProperties
                = User.currentUser().getInternalProperties();

        internalProperties.setProperty(PRINT_SALES_INTERVAL_IUP,
                                       printSalesIntervalCheckBox.isSelected());

        internalProperties.setProperty(SHOW_REVENUE_IUP,
                                       showRevenueOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_INTERNAL_ORDERS_IUP,
                                       printInternalOrdersOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_DISPATCH_DOCUMENTS_IUP,
                                       printDispatchDocumentsOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_INVOICE_NUMBERS_IUP,
                                       printInvoiceNumbersOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_USERS_DATA_IUP,
                                       printAnyUsersDataOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_CANCELLED_INVOICES_DETAILS_IUP,
                                       printCancelledInvoicesDetailsOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_TAXES_BY_PAYMENT_METHODS_IUP,
                                       printTaxesByPaymentMethodsOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_PRODUCT_TYPE_GROUPS_IUP,
                                       printProductTypeGroupsReportOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_REPRESENTATION_IUP,
                                       printRepresentationOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_WRITE_OFF_IUP,
                                       printWriteOffOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_PRODUCT_TYPES_AT_THE_END_IUP,
                                       printProductTypesOnTheEndOfZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_CANCELLED_INVOICES_IUP,
                                       printCancelledInvoicesOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(PRINT_CANCELLED_ORDERS_IUP,
                                       printCancelledOrdersOnZReportCheckBox.
                                               isSelected());

        internalProperties.setProperty(HIDE_CASH_PAYMENTS_IUP,
                                       hideCashPaymentsCheckBox.isSelected());

        internalProperties.setProperty(SPECIFY_VAT_LIABLE_NON_LIABLE_DETAILS,
                                       specifiyDetailsForVatLiableOrNotLiableCheckBox
                                               .isSelected());
    }

    private void updateOptionsComponents() {
        final OrganizationUnitSettings orgUnitSettings
                = OrganizationUnitSettings.getInstance();

        final InternalUserProperties internalProperties
                = User.currentUser().getInternalProperties();

        printSalesIntervalCheckBox.setSelected(
                    internalProperties.getBooleanProperty(
                            PRINT_SALES_INTERVAL_IUP,
                            orgUnitSettings.isPrintSalesIntervalOnZReport()));

        showRevenueOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        SHOW_REVENUE_IUP,
                        orgUnitSettings.isShowRevenueOnZReport()));

        printInternalOrdersOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_INTERNAL_ORDERS_IUP,
                        orgUnitSettings.isPrintInternalOrdersOnZReport()));

        printDispatchDocumentsOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_DISPATCH_DOCUMENTS_IUP,
                        orgUnitSettings.isPrintDispatchDocumentsOnZReport()));

        printInvoiceNumbersOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_INVOICE_NUMBERS_IUP,
                        orgUnitSettings.isPrintInvoiceNumbersOnZReport()));

        printAnyUsersDataOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_USERS_DATA_IUP,
                        orgUnitSettings.isPrintUsersDataOnZReport()));

        printCancelledInvoicesDetailsOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_CANCELLED_INVOICES_DETAILS_IUP,
                        orgUnitSettings.isPrintCancelledInvoicesDetailsOnZReport()));

        printTaxesByPaymentMethodsOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_TAXES_BY_PAYMENT_METHODS_IUP,
                        orgUnitSettings.isPrintTaxesByPaymentMethodsOnZReport()));

        printProductTypeGroupsReportOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_PRODUCT_TYPE_GROUPS_IUP,
                        orgUnitSettings.isPrintProductTypeGroupsReportOnZReport()));

        printRepresentationOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_REPRESENTATION_IUP,
                        orgUnitSettings.isPrintRepresentationOnZReport()));

        printWriteOffOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_WRITE_OFF_IUP,
                        orgUnitSettings.isPrintWriteOffOnZReport()));

        printProductTypesOnTheEndOfZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_PRODUCT_TYPES_AT_THE_END_IUP,
                        orgUnitSettings.isPrintProductTypesOnTheEndOfZReport()));

        printCancelledInvoicesOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_CANCELLED_INVOICES_IUP,
                        orgUnitSettings.isPrintCancelledInvoicesOnZReport()));

        printCancelledOrdersOnZReportCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        PRINT_CANCELLED_ORDERS_IUP,
                        orgUnitSettings.isPrintCancelledOrdersOnZReport()));

        hideCashPaymentsCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        HIDE_CASH_PAYMENTS_IUP,
                        orgUnitSettings.isHideCashPaymentOnZReport()));

        specifiyDetailsForVatLiableOrNotLiableCheckBox.setSelected(
                internalProperties.getBooleanProperty(
                        SPECIFY_VAT_LIABLE_NON_LIABLE_DETAILS,
                        orgUnitSettings.isSpecifyDetailsForVatLiableOrNotLiableOnZReport()));
    }

    private ZReportPrintOptions getPrintOptions() {
        return new ZReportPrintOptions(
                printSalesIntervalCheckBox.isSelected(),
                showRevenueOnZReportCheckBox.isSelected(),
                printInternalOrdersOnZReportCheckBox.isSelected(),
                printDispatchDocumentsOnZReportCheckBox.isSelected(),
                printInvoiceNumbersOnZReportCheckBox.isSelected(),
                printAnyUsersDataOnZReportCheckBox.isSelected(),
                printCancelledInvoicesDetailsOnZReportCheckBox.isSelected(),
                printTaxesByPaymentMethodsOnZReportCheckBox.isSelected(),
                printProductTypeGroupsReportOnZReportCheckBox.isSelected(),
                printRepresentationOnZReportCheckBox.isSelected(),
                printWriteOffOnZReportCheckBox.isSelected(),
                printProductTypesOnTheEndOfZReportCheckBox.isSelected(),
                printCancelledInvoicesOnZReportCheckBox.isSelected(),
                printCancelledOrdersOnZReportCheckBox.isSelected(),
                hideCashPaymentsCheckBox.isSelected(),
                false,
                specifiyDetailsForVatLiableOrNotLiableCheckBox.isSelected()
            );
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Options:");
        mgLabel1.setZz_i18n("SalesIntervalsForm.OptionsLabel");
        mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Select printer:");
        mgLabel2.setZz_i18n("SalesIntervalsForm.SelectPrinterLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        posRadioButton = new MgRadioButton();
        posRadioButton.setText("POS printer");
        posRadioButton.setZz_i18n("SalesIntervalsForm.PosPrinter");
        panel1.add(posRadioButton, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4RadioButton = new MgRadioButton();
        a4RadioButton.setText("A4 printer");
        a4RadioButton.setZz_i18n("SalesIntervalsForm.A4Printer");
        panel1.add(a4RadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        previewRadioButton = new MgRadioButton();
        previewRadioButton.setText("Screen preview");
        previewRadioButton.setZz_i18n("SalesIntervalsForm.Preview");
        panel1.add(previewRadioButton, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4PrinterNoticeLabel = new MgLabel();
        a4PrinterNoticeLabel.setText("* some options are not supported");
        a4PrinterNoticeLabel.setZz_i18n("SalesIntervalsForm.A4PrinterNoticeLabel");
        panel1.add(a4PrinterNoticeLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        printSalesIntervalCheckBox = new MgCheckBox();
        printSalesIntervalCheckBox.setText("Print sales interval on Z report (not just start time)");
        printSalesIntervalCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitEditor.PrintSalesIntervalOnZReportCheckbox");
        panel2.add(printSalesIntervalCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRevenueOnZReportCheckBox = new MgCheckBox();
        showRevenueOnZReportCheckBox.setText("Print full Z report");
        showRevenueOnZReportCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitEditor.PrintFullZReportCheckBox");
        panel2.add(showRevenueOnZReportCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printTaxesByPaymentMethodsOnZReportCheckBox = new MgCheckBox();
        printTaxesByPaymentMethodsOnZReportCheckBox.setText("Print taxes by payment methods");
        printTaxesByPaymentMethodsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.TaxesByPaymentMethodsCheckBox");
        panel2.add(printTaxesByPaymentMethodsOnZReportCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printRepresentationOnZReportCheckBox = new MgCheckBox();
        printRepresentationOnZReportCheckBox.setText("Print representation");
        printRepresentationOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.RepresentationCheckBox");
        panel2.add(printRepresentationOnZReportCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printWriteOffOnZReportCheckBox = new MgCheckBox();
        printWriteOffOnZReportCheckBox.setText("Print write off");
        printWriteOffOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.WriteOffCheckBox");
        panel2.add(printWriteOffOnZReportCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInternalOrdersOnZReportCheckBox = new MgCheckBox();
        printInternalOrdersOnZReportCheckBox.setText("Print internal document");
        printInternalOrdersOnZReportCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitEditor.PrintInternalDocumentCheckBox");
        panel2.add(printInternalOrdersOnZReportCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printDispatchDocumentsOnZReportCheckBox = new MgCheckBox();
        printDispatchDocumentsOnZReportCheckBox.setText("Print dispatch documents on Z report");
        printDispatchDocumentsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.DispatchDocumentsCheckBox");
        panel2.add(printDispatchDocumentsOnZReportCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printProductTypeGroupsReportOnZReportCheckBox = new MgCheckBox();
        printProductTypeGroupsReportOnZReportCheckBox.setText("Print sale by product type groups");
        printProductTypeGroupsReportOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.ProductTypeGroupsCheckBox");
        panel2.add(printProductTypeGroupsReportOnZReportCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printProductTypesOnTheEndOfZReportCheckBox = new MgCheckBox();
        printProductTypesOnTheEndOfZReportCheckBox.setText("Print product types on the end of Z report");
        printProductTypesOnTheEndOfZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.PrintProductTypesCheckBox");
        panel2.add(printProductTypesOnTheEndOfZReportCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInvoiceNumbersOnZReportCheckBox = new MgCheckBox();
        printInvoiceNumbersOnZReportCheckBox.setText("Print invoice numbers on Z report");
        printInvoiceNumbersOnZReportCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitEditor.PrintInvoiceNumbersCheckBox");
        panel2.add(printInvoiceNumbersOnZReportCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printAnyUsersDataOnZReportCheckBox = new MgCheckBox();
        printAnyUsersDataOnZReportCheckBox.setText("Print users data on Z report");
        printAnyUsersDataOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.UsersDataCheckBox");
        panel2.add(printAnyUsersDataOnZReportCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledInvoicesDetailsOnZReportCheckBox = new MgCheckBox();
        printCancelledInvoicesDetailsOnZReportCheckBox.setText("Print detailed information on cancelled invoices on Z report");
        printCancelledInvoicesDetailsOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.CancelledInvoicesDetailsCheckBox");
        panel2.add(printCancelledInvoicesDetailsOnZReportCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledInvoicesOnZReportCheckBox = new MgCheckBox();
        printCancelledInvoicesOnZReportCheckBox.setText("Print cancelled invoices on Z report");
        printCancelledInvoicesOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.CancelledInvoicesCheckBox");
        panel2.add(printCancelledInvoicesOnZReportCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCancelledOrdersOnZReportCheckBox = new MgCheckBox();
        printCancelledOrdersOnZReportCheckBox.setText("Print cancelled orders on Z report");
        printCancelledOrdersOnZReportCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.CancelledOrdersCheckBox");
        panel2.add(printCancelledOrdersOnZReportCheckBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        hideCashPaymentsCheckBox = new MgCheckBox();
        hideCashPaymentsCheckBox.setText("Hide cash payments on Z report");
        hideCashPaymentsCheckBox.setZz_i18n("SellingInCashRegisterOnOrgUnitEditor.HideCashPaymentsOnZReportCheckBox");
        panel2.add(hideCashPaymentsCheckBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        specifiyDetailsForVatLiableOrNotLiableCheckBox = new MgCheckBox();
        specifiyDetailsForVatLiableOrNotLiableCheckBox.setText("Specify separate details for VAT liable and non-liable customers");
        specifiyDetailsForVatLiableOrNotLiableCheckBox.setZz_i18n("ZReportOnOrgUnitEditor.PrintSeparateDetailsForVatLiableOrNotLiableCust");
        panel2.add(specifiyDetailsForVatLiableOrNotLiableCheckBox, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(posRadioButton);
        buttonGroup.add(a4RadioButton);
        buttonGroup.add(previewRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
