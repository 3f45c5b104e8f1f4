/*
 * Builds a Swing editor for POS receipt printing settings: eighteen widgets laid out one per grid
 * row and exposed as one value split into numbered positions. The constructor runs the layout
 * builder first, wraps its panel, and then fixes the order of the components list, which is the
 * only mapping from a position number to a widget. getPartialData and setPartialData read or write
 * one widget by that index, while getData and setData hand the whole value to
 * PartialGuiFieldHelper with the list size as the count. Grid row numbers, list order and the
 * positions in the class comment all line up, so a new setting has to be added to each of them at
 * the same index.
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
import javax.swing.JScrollPane;

import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Settings of receipts printed on the POS printer. The positions follow the property names that the settings form
 * passes:
 * 0 salesAgentShownOnReceipt, 1 numberOfDispatchDocumentCopies, 2 printPaymentMethodOnPos,
 * 3 alwaysShowCustomerInfoOnPosReceipt, 4 logoUsedOnReceipt, 5 posLogoFileName, 6 receiptHeader,
 * 7 receiptFooter, 8 showServicePointOnPosReceipt, 9 numberOfBillInvoiceCopies,
 * 10 numberOfRepresentationCopies, 11 numberOfInternalConsumptionCopies,
 * 12 mayPrintOnlySingleCopyOfDocument, 13 printCouponForToillete, 14 issuePOSReceiptWithoutPrint,
 * 15 quickIssuePOSReceiptWithoutPrint, 16 printInternalConsumptionDocumentWithoutPrice,
 * 17 printCouponForParking.
 */
public class InvoicePOSOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root of the form, created in $$$setupUI$$$ and placed inside this editor by the constructor;
     * it is also what $$$getRootComponent$$$ returns.
     */
    private JPanel mainPanel;
    /**
     * Each widget field below is assigned only in $$$setupUI$$$ and stays null until that call has
     * run.
     */
    private MgCheckBox salesAgentShownOnReceiptCheckBox;
    private MgIntegerField numberOfDispatchDocumentCopiesField;
    private MgCheckBox printPaymentMethodOnPosCheckBox;
    private MgCheckBox alwaysShowCustomerInfoOnPosReceiptCheckBox;
    private MgCheckBox logoUsedOnReceiptCheckBox;
    private MgTextField posLogoFileNameField;
    /**
     * The two text areas sit inside scroll panes in the layout, but the areas themselves, not the
     * panes, are read and written as positions 6 and 7.
     */
    private MgTextArea receiptHeaderTextArea;
    private MgTextArea receiptFooterTextArea;
    private MgCheckBox showServicePointOnPosReceiptCheckBox;
    private MgIntegerField numberOfBillInvoiceCopiesField;
    private MgIntegerField numberOfRepresentationCopiesField;
    private MgIntegerField numberOfInternalConsumptionCopiesField;
    private MgCheckBox mayPrintOnlySingleCopyOfDocumentCheckBox;
    private MgCheckBox printCouponForToilleteCheckBox;
    private MgCheckBox issuePOSReceiptWithoutPrintCheckBox;
    private MgCheckBox quickIssuePOSReceiptWithoutPrintCheckBox;
    private MgCheckBox printInternalConsumptionDocumentWithoutPriceCheckBox;
    private MgCheckBox printCouponForParkingCheckBox;

    /**
     * Widgets in position order, so index i here is position i for getPartialData and
     * setPartialData. The declared element type only compiles because each widget type in the list
     * is a GuiField.
     */
    private List<? extends GuiField> components;

    public InvoicePOSOnOrgUnitEditor(Entity entity) {
        // Must run first: until it does, every widget field is null, and the list built below
        // would hold nulls that fail at the first getData or setData.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        // With BorderLayout and no constraint the panel goes to the centre region, so the form
        // fills the whole editor.
        add(mainPanel);
        // Arrays.asList gives a fixed-size list in argument order, so the order written here is
        // the position order; for example numberOfBillInvoiceCopiesField is the tenth argument and
        // so position 9.
        components = Arrays.asList(salesAgentShownOnReceiptCheckBox, numberOfDispatchDocumentCopiesField, printPaymentMethodOnPosCheckBox, alwaysShowCustomerInfoOnPosReceiptCheckBox, logoUsedOnReceiptCheckBox, posLogoFileNameField, receiptHeaderTextArea, receiptFooterTextArea, showServicePointOnPosReceiptCheckBox, numberOfBillInvoiceCopiesField, numberOfRepresentationCopiesField, numberOfInternalConsumptionCopiesField, mayPrintOnlySingleCopyOfDocumentCheckBox, printCouponForToilleteCheckBox, issuePOSReceiptWithoutPrintCheckBox, quickIssuePOSReceiptWithoutPrintCheckBox, printInternalConsumptionDocumentWithoutPriceCheckBox, printCouponForParkingCheckBox);
        // Runs only once the list is complete, because it is handed the list itself.
        addForwardingListeners(components);
    }

    /**
     * Looks the widget up by index and returns its own value, so position 1 yields whatever
     * numberOfDispatchDocumentCopiesField holds. A position below 0 or above 17 makes List.get
     * throw IndexOutOfBoundsException.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Writes into exactly one widget and leaves the other seventeen unchanged; the same index
     * range and exception as getPartialData apply.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * The whole value is handed to PartialGuiFieldHelper together with this editor and the field
     * count, 18 here, taken from the list so it follows any change to it.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Counterpart of setData, using the same helper and the same count of 18.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Builds every widget and places it in the grid; the rest of the class works only through the
     * widget fields, so labels and scroll panes can stay local variables.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eighteen rows by two columns, one row per position, so row r holds the widget at
        // position r; a new setting needs this row count raised as well. Zero insets leave no
        // border around the grid.
        mainPanel.setLayout(new GridLayoutManager(18, 2, new Insets(0, 0, 0, 0), -1, -1));
        salesAgentShownOnReceiptCheckBox = new MgCheckBox();
        salesAgentShownOnReceiptCheckBox.setText("Sales agent shown on receipt");
        salesAgentShownOnReceiptCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.SalesAgentShownOnReceiptCheckBox");
        // Checkbox rows start at column 0 with a column span of 2, so the box carries its own text
        // across the full width instead of using a label cell; FILL_NONE keeps it from stretching.
        mainPanel.add(salesAgentShownOnReceiptCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Number of dispatch document copies:");
        label1.setZz_i18n("InvoicePOSOnOrgUnitEditor.NumberOfDispatchDocumentCopiesLabel");
        // Labels go in column 0 with a fixed size in both directions, so the value column takes
        // any extra width.
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfDispatchDocumentCopiesField = new MgIntegerField();
        // Value fields sit in column 1 and fill horizontally; the preferred size of 60 by -1 asks
        // for a 60 pixel width and leaves the height to the field itself.
        mainPanel.add(numberOfDispatchDocumentCopiesField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        printPaymentMethodOnPosCheckBox = new MgCheckBox();
        printPaymentMethodOnPosCheckBox.setText("Print payment method on pos");
        printPaymentMethodOnPosCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.PrintPaymentMethodOnPosCheckBox");
        mainPanel.add(printPaymentMethodOnPosCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        alwaysShowCustomerInfoOnPosReceiptCheckBox = new MgCheckBox();
        alwaysShowCustomerInfoOnPosReceiptCheckBox.setText("Always show customer info on pos receipt");
        alwaysShowCustomerInfoOnPosReceiptCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.AlwaysShowCustomerInfoOnPosReceiptCheckBox");
        mainPanel.add(alwaysShowCustomerInfoOnPosReceiptCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        logoUsedOnReceiptCheckBox = new MgCheckBox();
        logoUsedOnReceiptCheckBox.setText("Logo used on receipt");
        logoUsedOnReceiptCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.LogoUsedOnReceiptCheckBox");
        mainPanel.add(logoUsedOnReceiptCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label5 = new MgLabel();
        label5.setText("Pos logo file name:");
        label5.setZz_i18n("InvoicePOSOnOrgUnitEditor.PosLogoFileNameLabel");
        mainPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        posLogoFileNameField = new MgTextField();
        // The file name field gets a preferred width of 150, wider than the 60 used for the number
        // fields.
        mainPanel.add(posLogoFileNameField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("Receipt header:");
        label6.setZz_i18n("InvoicePOSOnOrgUnitEditor.ReceiptHeaderLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The scroll pane, not the text area, takes the grid cell, so header text longer than the
        // cell can be scrolled.
        final JScrollPane scrollPane6 = new JScrollPane();
        // FILL_BOTH with WANT_GROW horizontally and CAN_GROW vertically lets this cell take spare
        // room ahead of the fixed-size cells; the preferred size asks for 300 by 60 pixels.
        mainPanel.add(scrollPane6, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        receiptHeaderTextArea = new MgTextArea();
        // Setting the area as the viewport view puts it into the component tree, so it needs no
        // separate add to mainPanel.
        scrollPane6.setViewportView(receiptHeaderTextArea);
        final MgLabel label7 = new MgLabel();
        label7.setText("Receipt footer:");
        label7.setZz_i18n("InvoicePOSOnOrgUnitEditor.ReceiptFooterLabel");
        mainPanel.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane7 = new JScrollPane();
        // Same arrangement as the header pane, one row further down at row 7.
        mainPanel.add(scrollPane7, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        receiptFooterTextArea = new MgTextArea();
        scrollPane7.setViewportView(receiptFooterTextArea);
        showServicePointOnPosReceiptCheckBox = new MgCheckBox();
        showServicePointOnPosReceiptCheckBox.setText("Show service point on pos receipt");
        showServicePointOnPosReceiptCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.ShowServicePointOnPosReceiptCheckBox");
        mainPanel.add(showServicePointOnPosReceiptCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label9 = new MgLabel();
        label9.setText("Number of bill invoice copies:");
        label9.setZz_i18n("InvoicePOSOnOrgUnitEditor.NumberOfBillInvoiceCopiesLabel");
        mainPanel.add(label9, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfBillInvoiceCopiesField = new MgIntegerField();
        // Rows 9 to 11 repeat the label and 60 pixel integer field pattern of row 1 for the other
        // copy counts.
        mainPanel.add(numberOfBillInvoiceCopiesField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label10 = new MgLabel();
        label10.setText("Number of representation copies:");
        label10.setZz_i18n("InvoicePOSOnOrgUnitEditor.NumberOfRepresentationCopiesLabel");
        mainPanel.add(label10, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfRepresentationCopiesField = new MgIntegerField();
        mainPanel.add(numberOfRepresentationCopiesField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel label11 = new MgLabel();
        label11.setText("Number of internal consumption copies:");
        label11.setZz_i18n("InvoicePOSOnOrgUnitEditor.NumberOfInternalConsumptionCopiesLabel");
        mainPanel.add(label11, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfInternalConsumptionCopiesField = new MgIntegerField();
        mainPanel.add(numberOfInternalConsumptionCopiesField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        mayPrintOnlySingleCopyOfDocumentCheckBox = new MgCheckBox();
        mayPrintOnlySingleCopyOfDocumentCheckBox.setText("May print only single copy of document");
        mayPrintOnlySingleCopyOfDocumentCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.MayPrintOnlySingleCopyOfDocumentCheckBox");
        // Rows 12 to 17 are all full-width checkboxes, so positions 12 to 17 carry checkbox
        // values.
        mainPanel.add(mayPrintOnlySingleCopyOfDocumentCheckBox, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCouponForToilleteCheckBox = new MgCheckBox();
        printCouponForToilleteCheckBox.setText("Print coupon for toillete");
        printCouponForToilleteCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.PrintCouponForToilleteCheckBox");
        mainPanel.add(printCouponForToilleteCheckBox, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuePOSReceiptWithoutPrintCheckBox = new MgCheckBox();
        issuePOSReceiptWithoutPrintCheckBox.setText("Issue POS receipt without print");
        issuePOSReceiptWithoutPrintCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.IssuePOSReceiptWithoutPrintCheckBox");
        mainPanel.add(issuePOSReceiptWithoutPrintCheckBox, new GridConstraints(14, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quickIssuePOSReceiptWithoutPrintCheckBox = new MgCheckBox();
        quickIssuePOSReceiptWithoutPrintCheckBox.setText("Quick issue POS receipt without print");
        quickIssuePOSReceiptWithoutPrintCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.QuickIssuePOSReceiptWithoutPrintCheckBox");
        mainPanel.add(quickIssuePOSReceiptWithoutPrintCheckBox, new GridConstraints(15, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printInternalConsumptionDocumentWithoutPriceCheckBox = new MgCheckBox();
        printInternalConsumptionDocumentWithoutPriceCheckBox.setText("Print internal consumption document without price");
        printInternalConsumptionDocumentWithoutPriceCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.PrintInternalConsumptionDocumentWithoutPriceCheckBox");
        mainPanel.add(printInternalConsumptionDocumentWithoutPriceCheckBox, new GridConstraints(16, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printCouponForParkingCheckBox = new MgCheckBox();
        printCouponForParkingCheckBox.setText("Print coupon for parking");
        printCouponForParkingCheckBox.setZz_i18n("InvoicePOSOnOrgUnitEditor.PrintCouponForParkingCheckBox");
        // Row 17 is the last one that fits in the 18-row grid declared at the top of this method.
        mainPanel.add(printCouponForParkingCheckBox, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Gives the same mainPanel that the constructor adds to this editor, so a caller reaches the
     * bare form without the BorderLayout wrapper.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
