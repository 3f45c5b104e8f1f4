/*
 * Shows an existing receipt document read-only, listing only its order lines with incorrect prices
 * next to an extra column of contract net unit prices. The document arrives wrapped in a
 * PurchaseOrderForm.DummyEvent, and updateForm is the only method that does real work. The
 * contract price of each row is read from the supplier price list currently selected on the owning
 * PurchaseOrderForm. Every other override leaves the form inert: data is returned unchanged,
 * validation passes, nothing is ever modified, cancelling needs no confirmation, and the document
 * can be neither voided nor restored.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

public class ReceiptPriceDifferencesDocumentForm extends DocumentEventForm<PurchaseOrderForm.DummyEvent> {

    private JPanel mainPanel;
    private DocumentNumberField numberField;
    private JDateTimeChooser dateReceivedField;
    private MgTextField dispatchDocumentNumberField;
    private JDateChooser dispatchDocumentDateField;
    private JPanel linesTableFrame;

    /**
     * Queried each time a contract price cell is read, so the column follows whichever supplier
     * price list is selected at that moment.
     */
    private PurchaseOrderForm purchaseOrderForm;
    private PurchaseOrderLinesTable linesTable;

    public ReceiptPriceDifferencesDocumentForm(PurchaseOrderForm purchaseOrderForm) {
        super();
        $$$setupUI$$$();
        setLayout(new BorderLayout(5, 5));
        add(mainPanel);

        this.purchaseOrderForm = purchaseOrderForm;

        // Overrides setTableColumnProviders to append one extra column after those supplied. The
        // incoming list is copied into a new ArrayList first, so the caller's list is not changed.
        linesTable = new PurchaseOrderLinesTable() {
            @Override
            public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders) {

                List<TableColumnProvider> list = new ArrayList<>(tableColumnProviders);

                list.add(new AbstractTableColumnProvider(
                        "contractNetUnitPrice", "Pogodbena cena brez DDV", Money.class) {

                    @Override
                    public Object getData(int rowIndex, Object object) {

                        SupplierPriceList supplierPriceList = ReceiptPriceDifferencesDocumentForm.this.purchaseOrderForm.
                                getSelectedSupplierPriceList();
                        if (supplierPriceList == null) {
                            return null;
                        }
                        // Rows are the order lines placed in the list model by updateForm.
                        OrderLine orderLine = (OrderLine) object;

                        return orderLine.getContractPrice(supplierPriceList);
                    }
                });

                super.setTableColumnProviders(list);
            }
        };
        linesTable.setName("ReceiptDocumentForm.LinesTable");
        linesTableFrame.add(linesTable);
    }

    @Override
    public void updateForm(PurchaseOrderForm.DummyEvent data) {
        // There is no add mode here: data and its receipt document must be non-null, since both
        // are dereferenced below.
        super.updateForm(data);

        ReceiptDocument receiptDocument = data.getReceiptDocument();

        this.numberField.setNumber(receiptDocument.getNumber());
        this.dateReceivedField.setDate(receiptDocument.getDocumentTimestamp());

        this.dispatchDocumentNumberField.setText(receiptDocument.getDispatchDocumentNumber());
        this.dispatchDocumentDateField.setDate(receiptDocument.getDispatchDocumentDate());
        // Only lines the document reports as having incorrect prices are listed, not all of its
        // lines.
        this.linesTable.
                setListModel(new MutableListModelListImpl(data.getReceiptDocument().getOrderLinesWithIncorrectPrices()));
    }

    @Override
    public PurchaseOrderForm.DummyEvent updateData(PurchaseOrderForm.DummyEvent data) {
        // Nothing on this form is written back, so the event is returned as given.
        return data;
    }

    @Override
    public void assertFormDataValid(PurchaseOrderForm.DummyEvent data) {
    }

    @Override
    public boolean isModified(PurchaseOrderForm.DummyEvent data) {
        return false;
    }

    @Override
    public boolean confirmCancel() {
        // Cancelling always proceeds without asking the user.
        return true;
    }

    @Override
    public boolean isEDocumentPossible() {
        return false;
    }

    @Override
    public boolean isEDocumentEnabled() {
        return false;
    }

    @Override
    public boolean canDocumentBeVoided(PurchaseOrderForm.DummyEvent event) {
        // This view never allows voiding or restoring, whatever the event.
        return false;
    }

    @Override
    public boolean canDocumentBeRestored(PurchaseOrderForm.DummyEvent event) {
        return false;
    }

    /**
     * Same grid as the receipt document form. Here the received date, dispatch number and dispatch
     * date are disabled, while the receipt number field is left enabled.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        linesTableFrame = new JPanel();
        linesTableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesTableFrame, new GridConstraints(2, 0, 1, 4, 0, 3, 3, 4, null, null, null, 0, false));
        MgLabel receiptNumberLabel = new MgLabel();
        receiptNumberLabel.setText("Receipt document number:");
        receiptNumberLabel.setZz_i18n("PurchaseOrderBasicsForm.ReceiptDocumentNumberLabel");
        mainPanel.add(receiptNumberLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, 8, 0, 5, 3, null, null, null, 0, false));
        MgLabel documentNumberLabel = new MgLabel();
        documentNumberLabel.setText("Document number:");
        documentNumberLabel.setZz_i18n("PurchaseOrderBasicsForm.DocumentNumberLabel");
        mainPanel.add(documentNumberLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dispatchDocumentNumberField = new MgTextField();
        dispatchDocumentNumberField.setEnabled(false);
        mainPanel.add(dispatchDocumentNumberField,
                new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel documentDateLabel = new MgLabel();
        documentDateLabel.setText("Document date:");
        documentDateLabel.setZz_i18n("PurchaseOrderBasicsForm.DocumentDateLabel");
        mainPanel.add(documentDateLabel, new GridConstraints(1, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        dispatchDocumentDateField = new JDateChooser();
        dispatchDocumentDateField.setEnabled(false);
        dispatchDocumentDateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dispatchDocumentDateField,
                new GridConstraints(1, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel dateReceivedLabel = new MgLabel();
        dateReceivedLabel.setText("Date received:");
        dateReceivedLabel.setZz_i18n("PurchaseOrderBasicsForm.DateReceivedLabel");
        mainPanel.add(dateReceivedLabel, new GridConstraints(0, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        dateReceivedField = new JDateTimeChooser();
        dateReceivedField.setEnabled(false);
        dateReceivedField.setExcessiveDateOffsetWarningEnabled(true);
        dateReceivedField.setMillisEnabled(false);
        dateReceivedField.setRequired(true);
        dateReceivedField.setSecondsEnabled(false);
        mainPanel.add(dateReceivedField, new GridConstraints(0, 3, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        receiptNumberLabel.setLabelFor(numberField);
        documentNumberLabel.setLabelFor(dispatchDocumentNumberField);
        documentDateLabel.setLabelFor(dispatchDocumentDateField);
        dateReceivedLabel.setLabelFor(dateReceivedField);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
