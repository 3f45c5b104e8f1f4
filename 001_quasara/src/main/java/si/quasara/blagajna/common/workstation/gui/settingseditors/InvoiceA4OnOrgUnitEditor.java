/*
 * Builds an eighteen-row form of A4 and PDF invoice settings and exposes it as one partial field
 * whose values are addressed by position. The constructor creates the widgets, places their grid
 * inside this panel, and collects them in a list whose order defines the positions. getPartialData
 * and setPartialData index that list directly, while setData and getData hand the whole value to
 * PartialGuiFieldHelper together with the list's size. The nested summary-texts field turns the
 * left, center and right texts of each document type into a map and back, skipping document types
 * whose three texts are empty.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.data.A4InvoicePaymentsPrintOption;
import si.quasara.blagajna.common.workstation.data.DocumentSummaryText;
import si.quasara.blagajna.common.workstation.data.HorizontalAlignment;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Settings of A4 and PDF invoices. The positions follow the property names that the settings form
 * passes:
 * 0 a4ReceiptHeader, 1 a4ReceiptFooter, 2 pfdReceiptHeader, 3 pdfReceiptFooter,
 * 4 a4DocumentSummaryTextsMap, 5 logoUsedOnA4Receipt, 6 a4LogoFileName,
 * 7 a4LogoHorizontalAlignment, 8 salesAgentShownOnA4Receipt, 9 printOrderLinesOnGroupInvoice,
 * 10 pageHeight, 11 printDispatchDatesAndDocumentNumbersOnGroupInvoice,
 * 12 printBarcodesAndCodesOnA4Receipt, 13 showPaymentDueDateOnA4Receipt, 14 showMetricsOnA4Receipt,
 * 15 a4InvoicePaymentsPrintOption, 16 a4ReceiptTopMargin, 17 showInternalDocumentNumberOnA4Receipt.
 */
public class InvoiceA4OnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Grid panel created by $$$setupUI$$$ and placed in this panel; it stays null until that
     * method has run.
     */
    private JPanel mainPanel;
    private MgTextArea a4ReceiptHeaderTextArea;
    private MgTextArea a4ReceiptFooterTextArea;
    private MgTextArea pfdReceiptHeaderTextArea;
    private MgTextArea pdfReceiptFooterTextArea;
    /**
     * Custom field for the per-document-type summary texts; its value is a map keyed by
     * DocumentType rather than a single text.
     */
    private DocumentSummaryTextsField a4DocumentSummaryTextsMapField;
    private MgCheckBox logoUsedOnA4ReceiptCheckBox;
    private MgTextField a4LogoFileNameField;
    private MgEnumComboBox<HorizontalAlignment> a4LogoHorizontalAlignmentComboBox;
    private MgCheckBox salesAgentShownOnA4ReceiptCheckBox;
    private MgCheckBox printOrderLinesOnGroupInvoiceCheckBox;
    private MgIntegerField pageHeightField;
    private MgCheckBox printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox;
    private MgCheckBox printBarcodesAndCodesOnA4ReceiptCheckBox;
    private MgCheckBox showPaymentDueDateOnA4ReceiptCheckBox;
    private MgCheckBox showMetricsOnA4ReceiptCheckBox;
    private MgEnumComboBox<A4InvoicePaymentsPrintOption> a4InvoicePaymentsPrintOptionComboBox;
    private MgIntegerField a4ReceiptTopMarginField;
    private MgCheckBox showInternalDocumentNumberOnA4ReceiptCheckBox;

    /**
     * Widgets in position order: index i answers position i. A new setting must be appended here
     * in the same order as the positions the settings form uses, or values land in the wrong
     * widget.
     */
    private List<? extends GuiField> components;

    /**
     * $$$setupUI$$$ must run first, because every widget field is null until it creates them.
     * setEnumClass and the list below would otherwise receive nulls.
     */
    public InvoiceA4OnOrgUnitEditor() {
        $$$setupUI$$$();
        // add without a constraint puts mainPanel in the center of the BorderLayout, so the grid
        // fills this whole panel.
        setLayout(new BorderLayout());
        add(mainPanel);
        // Both combo boxes are created inside $$$setupUI$$$, which is why their enum classes can
        // only be set after it.
        a4LogoHorizontalAlignmentComboBox.setEnumClass(HorizontalAlignment.class);
        a4InvoicePaymentsPrintOptionComboBox.setEnumClass(A4InvoicePaymentsPrintOption.class);
        // Arrays.asList gives a fixed-size list holding 18 entries in documented position order.
        // For example, position 10 is pageHeightField and position 17 is the last check box.
        components = Arrays.asList(a4ReceiptHeaderTextArea, a4ReceiptFooterTextArea, pfdReceiptHeaderTextArea, pdfReceiptFooterTextArea, a4DocumentSummaryTextsMapField, logoUsedOnA4ReceiptCheckBox, a4LogoFileNameField, a4LogoHorizontalAlignmentComboBox, salesAgentShownOnA4ReceiptCheckBox, printOrderLinesOnGroupInvoiceCheckBox, pageHeightField, printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox, printBarcodesAndCodesOnA4ReceiptCheckBox, showPaymentDueDateOnA4ReceiptCheckBox, showMetricsOnA4ReceiptCheckBox, a4InvoicePaymentsPrintOptionComboBox, a4ReceiptTopMarginField, showInternalDocumentNumberOnA4ReceiptCheckBox);
        addForwardingListeners(components);
    }

    /**
     * Reads the value of one widget. A position outside 0 to 17 makes the list throw
     * IndexOutOfBoundsException.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Writes the value of one widget, with the same 0 to 17 range as getPartialData.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Delegates the whole value to PartialGuiFieldHelper, passing 18 as the number of positions it
     * may address through setPartialData.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Also passes 18 so the helper can gather every position through getPartialData.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    /**
     * Places each setting on its own row, in the same order as the positions. A labelled input
     * puts its label in column 0 and the input in column 1, while a check box carries its own text
     * and spans both columns. Each visible text gets a setZz_i18n key made of the class name and
     * the widget's role.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The row count, 18, must match the rows used below (0 to 17), so adding a setting means
        // raising it. The -1 gaps leave the spacing to the layout manager's default.
        mainPanel.setLayout(new GridLayoutManager(18, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel label0 = new MgLabel();
        label0.setText("A4 receipt header:");
        label0.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4ReceiptHeaderLabel");
        mainPanel.add(label0, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane0 = new JScrollPane();
        // Each text area sits in a scroll pane with a preferred size of 300 by 60 that may grow.
        // Long headers and footers therefore scroll inside the pane.
        mainPanel.add(scrollPane0, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        a4ReceiptHeaderTextArea = new MgTextArea();
        scrollPane0.setViewportView(a4ReceiptHeaderTextArea);
        final MgLabel label1 = new MgLabel();
        label1.setText("A4 receipt footer:");
        label1.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4ReceiptFooterLabel");
        mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        a4ReceiptFooterTextArea = new MgTextArea();
        scrollPane1.setViewportView(a4ReceiptFooterTextArea);
        final MgLabel label2 = new MgLabel();
        label2.setText("Pfd receipt header:");
        label2.setZz_i18n("InvoiceA4OnOrgUnitEditor.PfdReceiptHeaderLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        pfdReceiptHeaderTextArea = new MgTextArea();
        scrollPane2.setViewportView(pfdReceiptHeaderTextArea);
        final MgLabel label3 = new MgLabel();
        label3.setText("Pdf receipt footer:");
        label3.setZz_i18n("InvoiceA4OnOrgUnitEditor.PdfReceiptFooterLabel");
        mainPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane3 = new JScrollPane();
        mainPanel.add(scrollPane3, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, 60), null, 0, false));
        pdfReceiptFooterTextArea = new MgTextArea();
        scrollPane3.setViewportView(pdfReceiptFooterTextArea);
        final MgLabel label4 = new MgLabel();
        label4.setText("A4 document summary texts map:");
        label4.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4DocumentSummaryTextsMapLabel");
        mainPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4DocumentSummaryTextsMapField = new DocumentSummaryTextsField();
        // The summary-texts grid gets a preferred width of 450. The -1 height lets the component's
        // own rows decide its height.
        mainPanel.add(a4DocumentSummaryTextsMapField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(450, -1), null, 0, false));
        logoUsedOnA4ReceiptCheckBox = new MgCheckBox();
        logoUsedOnA4ReceiptCheckBox.setText("Logo used on A4 receipt");
        logoUsedOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.LogoUsedOnA4ReceiptCheckBox");
        // Check boxes span two columns so their longer texts are not squeezed into the label
        // column.
        mainPanel.add(logoUsedOnA4ReceiptCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label6 = new MgLabel();
        label6.setText("A4 logo file name:");
        label6.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4LogoFileNameLabel");
        mainPanel.add(label6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4LogoFileNameField = new MgTextField();
        mainPanel.add(a4LogoFileNameField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label7 = new MgLabel();
        label7.setText("A4 logo horizontal alignment:");
        label7.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4LogoHorizontalAlignmentLabel");
        mainPanel.add(label7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4LogoHorizontalAlignmentComboBox = new MgEnumComboBox<HorizontalAlignment>();
        mainPanel.add(a4LogoHorizontalAlignmentComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        salesAgentShownOnA4ReceiptCheckBox = new MgCheckBox();
        salesAgentShownOnA4ReceiptCheckBox.setText("Sales agent shown on A4 receipt");
        salesAgentShownOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.SalesAgentShownOnA4ReceiptCheckBox");
        mainPanel.add(salesAgentShownOnA4ReceiptCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printOrderLinesOnGroupInvoiceCheckBox = new MgCheckBox();
        printOrderLinesOnGroupInvoiceCheckBox.setText("Print order lines on group invoice");
        printOrderLinesOnGroupInvoiceCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.PrintOrderLinesOnGroupInvoiceCheckBox");
        mainPanel.add(printOrderLinesOnGroupInvoiceCheckBox, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label10 = new MgLabel();
        label10.setText("Page height:");
        label10.setZz_i18n("InvoiceA4OnOrgUnitEditor.PageHeightLabel");
        mainPanel.add(label10, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pageHeightField = new MgIntegerField();
        // Integer fields get a preferred width of 60 and may grow horizontally.
        mainPanel.add(pageHeightField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox = new MgCheckBox();
        printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox.setText("Print dispatch dates and document numbers on group invoice");
        printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.PrintDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox");
        mainPanel.add(printDispatchDatesAndDocumentNumbersOnGroupInvoiceCheckBox, new GridConstraints(11, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printBarcodesAndCodesOnA4ReceiptCheckBox = new MgCheckBox();
        printBarcodesAndCodesOnA4ReceiptCheckBox.setText("Print barcodes and codes on A4 receipt");
        printBarcodesAndCodesOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.PrintBarcodesAndCodesOnA4ReceiptCheckBox");
        mainPanel.add(printBarcodesAndCodesOnA4ReceiptCheckBox, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showPaymentDueDateOnA4ReceiptCheckBox = new MgCheckBox();
        showPaymentDueDateOnA4ReceiptCheckBox.setText("Show payment due date on A4 receipt");
        showPaymentDueDateOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.ShowPaymentDueDateOnA4ReceiptCheckBox");
        mainPanel.add(showPaymentDueDateOnA4ReceiptCheckBox, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showMetricsOnA4ReceiptCheckBox = new MgCheckBox();
        showMetricsOnA4ReceiptCheckBox.setText("Show metrics on A4 receipt");
        showMetricsOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.ShowMetricsOnA4ReceiptCheckBox");
        mainPanel.add(showMetricsOnA4ReceiptCheckBox, new GridConstraints(14, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label15 = new MgLabel();
        label15.setText("A4 invoice payments print option:");
        label15.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4InvoicePaymentsPrintOptionLabel");
        mainPanel.add(label15, new GridConstraints(15, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4InvoicePaymentsPrintOptionComboBox = new MgEnumComboBox<A4InvoicePaymentsPrintOption>();
        mainPanel.add(a4InvoicePaymentsPrintOptionComboBox, new GridConstraints(15, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel label16 = new MgLabel();
        label16.setText("A4 receipt top margin:");
        label16.setZz_i18n("InvoiceA4OnOrgUnitEditor.A4ReceiptTopMarginLabel");
        mainPanel.add(label16, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        a4ReceiptTopMarginField = new MgIntegerField();
        mainPanel.add(a4ReceiptTopMarginField, new GridConstraints(16, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        showInternalDocumentNumberOnA4ReceiptCheckBox = new MgCheckBox();
        showInternalDocumentNumberOnA4ReceiptCheckBox.setText("Show internal document number on A4 receipt");
        showInternalDocumentNumberOnA4ReceiptCheckBox.setZz_i18n("InvoiceA4OnOrgUnitEditor.ShowInternalDocumentNumberOnA4ReceiptCheckBox");
        mainPanel.add(showInternalDocumentNumberOnA4ReceiptCheckBox, new GridConstraints(17, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the inner grid panel, not this wrapper panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * The left, center and right summary texts of each document type. Document types whose texts
     * are all empty are left out of the map.
     */
    private static class DocumentSummaryTextsField extends JPanel implements GuiField {

        /**
         * Holds one array of three text fields per document type: index 0 is the left text, 1 the
         * center and 2 the right. The constructor fills the map once, and nothing else changes it.
         */
        private final Map<DocumentType, MgTextField[]> textFields = new HashMap<DocumentType, MgTextField[]>();

        DocumentSummaryTextsField() {
            // Zero rows with four columns lets GridLayout add as many rows as needed. Each row
            // holds a document type's label followed by its three text fields. The gaps are 5
            // pixels horizontally and 2 vertically.
            super(new GridLayout(0, 4, 5, 2));
            // One listener is shared by all text fields. An edit in any of them notifies every
            // registered GuiFieldListener, and the source passed is this whole field, not the
            // single text field.
            MgSimpleDocumentListener documentListener = new MgSimpleDocumentListener() {
                @Override
                public void documentChanged(DocumentEvent e) {
                    // listenerList is the EventListenerList inherited from JComponent.
                    // addStateChangedListener and removeStateChangedListener store their listeners
                    // there.
                    for (GuiFieldListener listener : listenerList.getListeners(GuiFieldListener.class)) {
                        listener.stateChanged(DocumentSummaryTextsField.this);
                    }
                }
            };
            // The rows follow the order of DocumentType.values(), giving one row per enum
            // constant.
            for (DocumentType documentType : DocumentType.values()) {
                add(new MgLabel(documentType.toString()));
                MgTextField[] fields = new MgTextField[]{new MgTextField(), new MgTextField(), new MgTextField()};
                for (MgTextField field : fields) {
                    field.getDocument().addDocumentListener(documentListener);
                    add(field);
                }
                textFields.put(documentType, fields);
            }
        }

        public JComponent getFieldComponent() {
            return this;
        }

        /**
         * A missing value, whether null or UNDEFINED, becomes an empty map, so every text field is
         * cleared. A non-null value that is not a Map fails the cast with ClassCastException.
         */
        @SuppressWarnings("unchecked")
        public void setData(Object data) {
            Map<DocumentType, DocumentSummaryText> texts = data == UNDEFINED || data == null
                    ? new HashMap<DocumentType, DocumentSummaryText>() : (Map<DocumentType, DocumentSummaryText>) data;
            // Loops over the text fields rather than the given map. Document types absent from the
            // map get three empty texts, and map keys without a row are ignored.
            for (Map.Entry<DocumentType, MgTextField[]> entry : textFields.entrySet()) {
                DocumentSummaryText text = texts.get(entry.getKey());
                entry.getValue()[0].setText(text == null ? "" : text.getLeftText());
                entry.getValue()[1].setText(text == null ? "" : text.getCenterText());
                entry.getValue()[2].setText(text == null ? "" : text.getRightText());
            }
        }

        /**
         * Builds a new map on each call and adds a document type only when at least one of its
         * texts is non-empty. For example, the texts "", "Thank you", "" yield an entry holding
         * those three texts, while three empty texts yield no entry.
         */
        public Object getData() {
            Map<DocumentType, DocumentSummaryText> texts = new HashMap<DocumentType, DocumentSummaryText>();
            for (Map.Entry<DocumentType, MgTextField[]> entry : textFields.entrySet()) {
                MgTextField[] fields = entry.getValue();
                // Concatenating the three texts checks all of them for emptiness in one test.
                if (!(fields[0].getText() + fields[1].getText() + fields[2].getText()).isEmpty()) {
                    texts.put(entry.getKey(), new DocumentSummaryText(fields[0].getText(), fields[1].getText(), fields[2].getText()));
                }
            }
            return texts;
        }

        /**
         * Listeners registered here are the ones the shared document listener notifies on every
         * edit.
         */
        public void addStateChangedListener(GuiFieldListener listener) {
            listenerList.add(GuiFieldListener.class, listener);
        }

        public void removeStateChangedListener(GuiFieldListener listener) {
            listenerList.remove(GuiFieldListener.class, listener);
        }

        /**
         * Returns the live listener list, so callers see and change the same registrations.
         */
        public EventListenerList getGuiFieldListeners() {
            return listenerList;
        }
    }
}
