package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.MaintenanceContractType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

public class PaymentsReportForm extends DateIntervalAndOrgUnitReportForm {
    private JPanel mainPanel;
    private MgCheckBox specifyBySalesAgentsCheckBox;
    private MgCheckBox specifyByOrderInitiatorsCheckBox;
    private MgCheckBox groupByDatesMgCheckBox;
    private MgCheckBox showPurchasersMgCheckBox;
    private MgCheckBox showInvoicesAmountsAndDeltaPricesMgCheckBox;
    private MgCheckBox showPaymentMethodsMgCheckBox;
    private MgRadioButton dateOfPaymentField;
    private MgCheckBox showProductsCheckBox;
    private MgRadioButton dateOfInvoiceField;
    private MgEnumComboBox contractTypeComboBox;

    public PaymentsReportForm() {
        super();
        putClientProperty("title", I18n.i18n("PaymentsReportForm.Title", "Payments report form"));
        setBottomPanel(mainPanel);

        contractTypeComboBox.setEnumClass(MaintenanceContractType.class);
        contractTypeComboBox.setVisible(Party.defaultParty().isQuasara());
        showPurchasersMgCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                contractTypeComboBox.setEnabled(((MgCheckBox) e.getItem()).isSelected());
            }
        });
        specifyBySalesAgentsCheckBox.setText(OrganizationUnitSettings.getInstance().isRestaurant()
                ? I18n.i18n("PaymentsReportForm.SpecifyWaitersCheckBox", "Specify by waiters")
                : I18n.i18n("PaymentsReportForm.SpecifySalesAgentsCheckBox", "Specify by sales agents"));
        specifyByOrderInitiatorsCheckBox.setVisible(OrganizationUnitSettings.getInstance().isUseOrderInitiatorOnSalesOrders());
        specifyByOrderInitiatorsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                specifyBySalesAgentsCheckBox.setEnabled(!((MgCheckBox) e.getItem()).isSelected());
                specifyBySalesAgentsCheckBox.setSelected(false);
            }
        });
        specifyBySalesAgentsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                specifyByOrderInitiatorsCheckBox.setEnabled(!((MgCheckBox) e.getItem()).isSelected());
                specifyByOrderInitiatorsCheckBox.setSelected(false);
            }
        });
        showInvoicesAmountsAndDeltaPricesMgCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                MgCheckBox checkBox = (MgCheckBox) e.getItem();
                if (checkBox.isEnabled()) {
                    boolean isSelected = checkBox.isSelected();
                    groupByDatesMgCheckBox.setEnabled(!isSelected);
                    groupByDatesMgCheckBox.setSelected(false);
                    showPaymentMethodsMgCheckBox.setEnabled(!isSelected);
                    showPaymentMethodsMgCheckBox.setSelected(false);
                }
            }
        });
        groupByDatesMgCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!showPaymentMethodsMgCheckBox.isSelected()) {
                    showInvoicesAmountsAndDeltaPricesMgCheckBox.setEnabled(!((MgCheckBox) e.getItem()).isSelected());
                    showInvoicesAmountsAndDeltaPricesMgCheckBox.setSelected(false);
                }
            }
        });
        showPaymentMethodsMgCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!groupByDatesMgCheckBox.isSelected()) {
                    showInvoicesAmountsAndDeltaPricesMgCheckBox.setEnabled(!((MgCheckBox) e.getItem()).isSelected());
                    showInvoicesAmountsAndDeltaPricesMgCheckBox.setSelected(false);
                }
                dateOfPaymentField.setSelected(showPaymentMethodsMgCheckBox.isSelected());
                setDateOfPaymentRadioButtonsEnabled(!showPaymentMethodsMgCheckBox.isSelected());
            }
        });
        showProductsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                showPaymentMethodsMgCheckBox.setEnabled(!((MgCheckBox) e.getItem()).isSelected());
                showPaymentMethodsMgCheckBox.setSelected(false);
            }
        });
    }

    private void setDateOfPaymentRadioButtonsEnabled(boolean enable) {
        dateOfPaymentField.setEnabled(enable);
        dateOfInvoiceField.setEnabled(enable);
    }

    @Override
    protected ReportData getReportData() {
        return new PaymentsReport(dateIntervalAndOrgUnitField.getDateInterval(),
                specifyByOrderInitiatorsCheckBox.isSelected(),
                specifyBySalesAgentsCheckBox.isSelected(),
                groupByDatesMgCheckBox.isSelected(),
                showPurchasersMgCheckBox.isSelected(),
                (MaintenanceContractType) contractTypeComboBox.getSelectedItem(),
                showInvoicesAmountsAndDeltaPricesMgCheckBox.isSelected(),
                showPaymentMethodsMgCheckBox.isSelected(),
                dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(),
                new HashSet<>(getSelectedOrganizationUnits()),
                !dateOfPaymentField.isSelected(),
                showProductsCheckBox.isSelected());
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
        specifyBySalesAgentsCheckBox = new MgCheckBox();
        specifyBySalesAgentsCheckBox.setText("Specify by sales agents");
        mainPanel.add(specifyBySalesAgentsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        specifyByOrderInitiatorsCheckBox = new MgCheckBox();
        specifyByOrderInitiatorsCheckBox.setEnabled(true);
        specifyByOrderInitiatorsCheckBox.setSelected(false);
        specifyByOrderInitiatorsCheckBox.setSelectedDefault(false);
        specifyByOrderInitiatorsCheckBox.setText("Specify by sales initiator");
        specifyByOrderInitiatorsCheckBox.setZz_i18n("PaymentsReportForm.SpecifySalesInitiatorCheckBox");
        mainPanel.add(specifyByOrderInitiatorsCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showPaymentMethodsMgCheckBox = new MgCheckBox();
        showPaymentMethodsMgCheckBox.setText("Show payment methods");
        showPaymentMethodsMgCheckBox.setZz_i18n("PaymentsReportForm.ShowPaymentMethodsCheckBox");
        mainPanel.add(showPaymentMethodsMgCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showInvoicesAmountsAndDeltaPricesMgCheckBox = new MgCheckBox();
        showInvoicesAmountsAndDeltaPricesMgCheckBox.setText("Show invoices amounts and delta prices");
        showInvoicesAmountsAndDeltaPricesMgCheckBox.setZz_i18n("PaymentsReportForm.ShowInvoicesAmountsAndDeltaPricesCheckBox");
        mainPanel.add(showInvoicesAmountsAndDeltaPricesMgCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        groupByDatesMgCheckBox = new MgCheckBox();
        groupByDatesMgCheckBox.setText("Group by dates");
        groupByDatesMgCheckBox.setZz_i18n("PaymentsReportForm.GroupByDatesCheckBox");
        mainPanel.add(groupByDatesMgCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        dateOfPaymentField = new MgRadioButton();
        dateOfPaymentField.setSelectedDefault(true);
        dateOfPaymentField.setText("Payment");
        dateOfPaymentField.setZz_i18n("PaymentsReportForm.PaymentDateLabel");
        panel1.add(dateOfPaymentField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateOfInvoiceField = new MgRadioButton();
        dateOfInvoiceField.setText("Invoice");
        dateOfInvoiceField.setZz_i18n("PaymentsReportForm.InvoiceDateLabel");
        panel1.add(dateOfInvoiceField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Use date from:");
        mgLabel1.setZz_i18n("PaymentsReportForm.DateLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showProductsCheckBox = new MgCheckBox();
        showProductsCheckBox.setText("Show products (* only payments for issued invoices)");
        showProductsCheckBox.setZz_i18n("PaymentsReportForm.ShowProductsCheckBox");
        mainPanel.add(showProductsCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        showPurchasersMgCheckBox = new MgCheckBox();
        showPurchasersMgCheckBox.setSelected(true);
        showPurchasersMgCheckBox.setText("Show purchasers");
        showPurchasersMgCheckBox.setZz_i18n("PaymentsReportForm.ShowPurchasersCheckBox");
        panel2.add(showPurchasersMgCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Z vzdrževalno pogodbo tipa:");
        panel2.add(mgLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contractTypeComboBox = new MgEnumComboBox();
        contractTypeComboBox.setNullOptionVisible(true);
        panel2.add(contractTypeComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel2.setLabelFor(contractTypeComboBox);
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(dateOfPaymentField);
        buttonGroup.add(dateOfInvoiceField);
    }

    /**
     * @noinspection ALL
     */
    @Override
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
