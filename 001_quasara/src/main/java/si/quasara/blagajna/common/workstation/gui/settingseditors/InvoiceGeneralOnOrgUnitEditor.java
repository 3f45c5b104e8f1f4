/*
 * Builds an eleven-row form of general invoice and dispatch-document settings and exposes it as
 * one partial field addressed by position. The widget list built in the constructor defines the
 * positions. getPartialData and setPartialData index that list directly, and setData and getData
 * pass the whole value to PartialGuiFieldHelper together with the list's size. Every setting is a
 * check box except the default payment due days, an integer field at position 6.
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

import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * General invoice and dispatch document settings. The positions follow the property names that the settings form
 * passes:
 * 0 printA4InPosMode, 1 voidedInvoicePrintedAutomatically, 2 printAdvantikLogoText,
 * 3 receiptLineMergingEnabled, 4 invoiceDispatchDocumentsEnabled,
 * 5 showVehicleLabelOnDispatchDocument, 6 defaultPaymentDueDays,
 * 7 showDelivererAndReceiverOnDispatchDocument, 8 issueTipInvoiceForTipOnPosTerminal,
 * 9 showDelivererAndReceiverOnInternalConsumptionDocument,
 * 10 allowOnlyOrganizationsOnInternalConsumptionDocument.
 */
public class InvoiceGeneralOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Grid panel created by $$$setupUI$$$ and placed in this panel; it is null until that method
     * runs.
     */
    private JPanel mainPanel;
    private MgCheckBox printA4InPosModeCheckBox;
    private MgCheckBox voidedInvoicePrintedAutomaticallyCheckBox;
    private MgCheckBox printAdvantikLogoTextCheckBox;
    private MgCheckBox receiptLineMergingEnabledCheckBox;
    private MgCheckBox invoiceDispatchDocumentsEnabledCheckBox;
    private MgCheckBox showVehicleLabelOnDispatchDocumentCheckBox;
    /**
     * The only non-check-box widget; its label sits in column 0 and the field in column 1 of the
     * same row.
     */
    private MgIntegerField defaultPaymentDueDaysField;
    private MgCheckBox showDelivererAndReceiverOnDispatchDocumentCheckBox;
    private MgCheckBox issueTipInvoiceForTipOnPosTerminalCheckBox;
    private MgCheckBox showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox;
    private MgCheckBox allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox;

    /**
     * Widgets in position order: index i answers position i. A new setting must be appended in the
     * same order as the positions the settings form uses, or values are read from and written to
     * the wrong widget.
     */
    private List<? extends GuiField> components;

    /**
     * $$$setupUI$$$ runs first because it creates every widget; building the list before it would
     * store nulls.
     */
    public InvoiceGeneralOnOrgUnitEditor() {
        $$$setupUI$$$();
        // Without a constraint, add places mainPanel in the center of the BorderLayout, so the
        // grid fills this panel.
        setLayout(new BorderLayout());
        add(mainPanel);
        // Arrays.asList gives a fixed-size list of 11 entries. For example, position 6 is
        // defaultPaymentDueDaysField and position 10 is the last check box.
        components = Arrays.asList(printA4InPosModeCheckBox, voidedInvoicePrintedAutomaticallyCheckBox, printAdvantikLogoTextCheckBox, receiptLineMergingEnabledCheckBox, invoiceDispatchDocumentsEnabledCheckBox, showVehicleLabelOnDispatchDocumentCheckBox, defaultPaymentDueDaysField, showDelivererAndReceiverOnDispatchDocumentCheckBox, issueTipInvoiceForTipOnPosTerminalCheckBox, showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox, allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox);
        addForwardingListeners(components);
    }

    /**
     * Reads one widget's value. A position outside 0 to 10 makes the list throw
     * IndexOutOfBoundsException.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Writes one widget's value, with the same 0 to 10 range as getPartialData.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Delegates the whole value to PartialGuiFieldHelper, passing 11 as the number of positions it
     * may address through setPartialData.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Also passes 11 so the helper can collect every position through getPartialData.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Places each setting on its own row in position order. Each check box carries its own text,
     * spans both columns and gets a setZz_i18n key made of the class name and its role.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The row count, 11, must match the rows used below (0 to 10), so adding a setting means
        // raising it.
        mainPanel.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1));
        printA4InPosModeCheckBox = new MgCheckBox();
        printA4InPosModeCheckBox.setText("Print A4 in pos mode");
        printA4InPosModeCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.PrintA4InPosModeCheckBox");
        // Spanning two columns keeps the check box text out of the narrow label column.
        mainPanel.add(printA4InPosModeCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        voidedInvoicePrintedAutomaticallyCheckBox = new MgCheckBox();
        voidedInvoicePrintedAutomaticallyCheckBox.setText("Voided invoice printed automatically");
        voidedInvoicePrintedAutomaticallyCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.VoidedInvoicePrintedAutomaticallyCheckBox");
        mainPanel.add(voidedInvoicePrintedAutomaticallyCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printAdvantikLogoTextCheckBox = new MgCheckBox();
        printAdvantikLogoTextCheckBox.setText("Print advantik logo text");
        printAdvantikLogoTextCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.PrintAdvantikLogoTextCheckBox");
        mainPanel.add(printAdvantikLogoTextCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receiptLineMergingEnabledCheckBox = new MgCheckBox();
        receiptLineMergingEnabledCheckBox.setText("Receipt line merging enabled");
        receiptLineMergingEnabledCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.ReceiptLineMergingEnabledCheckBox");
        mainPanel.add(receiptLineMergingEnabledCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceDispatchDocumentsEnabledCheckBox = new MgCheckBox();
        invoiceDispatchDocumentsEnabledCheckBox.setText("Invoice dispatch documents enabled");
        invoiceDispatchDocumentsEnabledCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.InvoiceDispatchDocumentsEnabledCheckBox");
        mainPanel.add(invoiceDispatchDocumentsEnabledCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showVehicleLabelOnDispatchDocumentCheckBox = new MgCheckBox();
        showVehicleLabelOnDispatchDocumentCheckBox.setText("Show vehicle label on dispatch document");
        showVehicleLabelOnDispatchDocumentCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.ShowVehicleLabelOnDispatchDocumentCheckBox");
        mainPanel.add(showVehicleLabelOnDispatchDocumentCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Default payment due days:");
        label6.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.DefaultPaymentDueDaysLabel");
        // This label is the only text in column 0 that stands apart from its input. The input
        // follows in column 1 of row 6.
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultPaymentDueDaysField = new MgIntegerField();
        // Preferred width 60 with -1 height. The field may grow horizontally but keeps a fixed
        // height.
        mainPanel.add(defaultPaymentDueDaysField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        showDelivererAndReceiverOnDispatchDocumentCheckBox = new MgCheckBox();
        showDelivererAndReceiverOnDispatchDocumentCheckBox.setText("Show deliverer and receiver on dispatch document");
        showDelivererAndReceiverOnDispatchDocumentCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.ShowDelivererAndReceiverOnDispatchDocumentCheckBox");
        mainPanel.add(showDelivererAndReceiverOnDispatchDocumentCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issueTipInvoiceForTipOnPosTerminalCheckBox = new MgCheckBox();
        issueTipInvoiceForTipOnPosTerminalCheckBox.setText("Issue tip invoice for tip on pos terminal");
        issueTipInvoiceForTipOnPosTerminalCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.IssueTipInvoiceForTipOnPosTerminalCheckBox");
        mainPanel.add(issueTipInvoiceForTipOnPosTerminalCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox = new MgCheckBox();
        showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox.setText("Show deliverer and receiver on internal consumption document");
        showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.ShowDelivererAndReceiverOnInternalConsumptionDocumentCheckBox");
        mainPanel.add(showDelivererAndReceiverOnInternalConsumptionDocumentCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox = new MgCheckBox();
        allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox.setText("Allow only organizations on internal consumption document");
        allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox.setZz_i18n("InvoiceGeneralOnOrgUnitEditor.AllowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox");
        mainPanel.add(allowOnlyOrganizationsOnInternalConsumptionDocumentCheckBox, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the inner grid panel, not this wrapper panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
