package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class AdvancePaymentForm extends DocumentEventForm<AdvancePaymentDocument> {

    private JPanel mainPanel;
    private JDateChooser dateField;
    private MgTextArea descriptionTextArea;
    private JMoneyField amountPaidField;
    private MgCheckBox showOrderLinesField;
    private DocumentNumberField numberField;
    private JPanel linesTableFrame;
    private SalesOrderLinesTable linesTable;
    private SalesOrderForm salesOrderForm;

    private String defaultDescription;

    public AdvancePaymentForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
        super();
        $$$setupUI$$$();

        assert salesOrderForm != null;
        this.salesOrderForm = salesOrderForm;

        setLayout(new BorderLayout(5, 5));

        add(mainPanel);

        numberField.setDocumentType(DocumentType.ADVANCE_PAYMENT);

        dateField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                numberField.updateNumberField(dateField.getDate());
            }
        });

        linesTable = new SalesOrderLinesTable(salesOrderForm.getDispatchDateProvider(), salesOrderForm.getOrderLinesForm().getDiscountDataProvider());

        linesTableFrame.add(linesTable);

        linesTableFrame.setVisible(!isAddMode);
        
        defaultDescription = CommentType.ADVANCE_PAYMENT_RECEIPT_COMMENT.getPredefinedDescription();
    }

    public void updateForm(AdvancePaymentDocument data) {
        super.updateForm(data);

        if (data == null) {
            dateField.setDate(DateUtils.today());
            amountPaidField.setMoney(salesOrderForm.getPaidTotal());
            descriptionTextArea.setText(defaultDescription);
            showOrderLinesField.setSelected(true);
            numberField.updateNumberField(dateField.getDate());
        } else {
            dateField.setDate(data.getEventTimestamp());
            amountPaidField.setMoney(data.getMoneyPaid());
            descriptionTextArea.setText(data.getDescription());
            showOrderLinesField.setSelected(data.isShowOrderLines());
            numberField.setNumber(data.getNumber());
        }
        linesTable.setListModel(salesOrderForm.getOrderLinesListModel());
    }

    public AdvancePaymentDocument updateData(AdvancePaymentDocument data) {
        if (data == null) {
            data = new AdvancePaymentDocument(salesOrderForm.getSalesOrder());
            salesOrderForm.getSalesOrder().addAdvancePaymentDocument(data);
            // As an issued invoice, the document keeps the name it was issued under.
            data.setSalesAgentPublicName(salesOrderForm.getSalesOrder().getSalesAgentPublicName());
        }

        data.setMoneyPaid(amountPaidField.getMoney());
        data.recreateAdvanceTaxLines();
        data.setEventTimestamp(dateField.getDate());
        data.setShowOrderLines(showOrderLinesField.isSelected());
        data.setDescription(descriptionTextArea.getText());
        data.setDocumentTimestamp(dateField.getDate());

        for (Payment payment : salesOrderForm.getSalesOrder().getPayments()) {
            if (payment.getAdvancePaymentDocument() == null) {
                data.addPaymentWhenNeeded(payment);
            }
        }

        if (numberField.isEnabled() && numberField.isEntered() && !numberField.getNumber().equals(data.getNumber())) {
            data.setNumber(numberField.getNumber());
        }

        data.recalculateTotals();

        return data;
    }

    public void assertFormDataValid(AdvancePaymentDocument data) {
        if (dateField.getDate() == null) {
            throw new FieldValidationException(I18n.i18n("AdvancePaymentForm.NoDateEntered", "You need to enter advance payment date!"), dateField);
        }

        if (amountPaidField.getMoney() == null) {
            throw new FieldValidationException(I18n.i18n("AdvancePaymentForm.NoAmountEntered", "Please enter the amout of advance payment!"), amountPaidField);
        }

        if (salesOrderForm.getOrderLineCopies().isEmpty()) {
            throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.OrderIsEmpty"));
        }

        if (amountPaidField.getMoney().greaterThan(salesOrderForm.getOrderGrossTotal().round())) {
            throw new FieldValidationException(I18n.i18n("AdvancePaymentForm.AmountTooLarge", "The amount of advance payment is bigger than the total amount of the order!"), amountPaidField);
        }
    }

    public boolean isModified(AdvancePaymentDocument data) {
        if (data == null) {
            return (dateField.isEntered()
                    || amountPaidField.isModified()
                    || showOrderLinesField.isEntered()
                    || ObjectUtils.isDifferent(descriptionTextArea.getText(), defaultDescription));
        }

        return (ObjectUtils.isDifferent(dateField.getDate(), data.getEventTimestamp())
                || ObjectUtils.isDifferent(amountPaidField.getMoney(), data.getMoneyPaid())
                || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
                || ObjectUtils.isDifferent(showOrderLinesField.isSelected(), data.isShowOrderLines())
                || (numberField.isEnabled() && ObjectUtils.isDifferent(numberField.getNumber(), data.getNumber())));
    }

    public boolean confirmCancel() {
        return MgOptionPane.showConfirmDialog(this,
                I18n.i18n("AdvancePaymentForm.CancelAdvancePaymentMessage", "Cancel advance payment, are you sure?"))
                == MgOptionPaneAnswer.YES;
    }

    @Override
    public boolean isEDocumentPossible() {
        // Currently not supported
        return false;
    }

    @Override
    public boolean isEDocumentEnabled() {
        // Currently not supported
        return false;
    }

    @Override
    public boolean canDocumentBeVoided(AdvancePaymentDocument document) {
        return !document.isCancelled();
    }

    @Override
    public boolean canDocumentBeRestored(AdvancePaymentDocument document) {
        // Document can not be restored
        return false;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        dateField.setEditable2(enabled);
        descriptionTextArea.setEditable(enabled);
        amountPaidField.setEditable2(enabled);
        showOrderLinesField.setEnabled(enabled);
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
        mainPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setEnabled(true);
        descriptionTextArea.setFocusCycleRoot(true);
        descriptionTextArea.setFocusTraversalPolicyProvider(true);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        descriptionTextArea.setWrapStyleWord(false);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Amount paid:");
        mgLabel1.setZz_i18n("AdvancePaymentForm.AmountPaidLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        amountPaidField = new JMoneyField();
        amountPaidField.setCurrencyChangeable(false);
        mainPanel.add(amountPaidField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Advance payment receipt number:");
        mgLabel2.setZz_i18n("AdvancePaymentForm.NumberLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Advance payment receipt date:");
        mgLabel3.setZz_i18n("AdvancePaymentForm.DateLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateChooser();
        dateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dateField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOrderLinesField = new MgCheckBox();
        showOrderLinesField.setSelectedDefault(true);
        showOrderLinesField.setText("Show order lines");
        showOrderLinesField.setZz_i18n("AdvancePaymentForm.ShowOrderLinesLabel");
        mainPanel.add(showOrderLinesField, new GridConstraints(1, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(panel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setFont(new Font(mgLabel4.getFont().getName(), mgLabel4.getFont().getStyle(), 9));
        mgLabel4.setText("(shown on receipt)");
        mgLabel4.setVerticalAlignment(1);
        mgLabel4.setZz_i18n("AdvancePaymentReceiptForm.ShownOnDocumentLabel");
        panel1.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Note:");
        mgLabel5.setToolTipText("This comment is visible on invoice");
        mgLabel5.setZz_i18n("AdvancePaymentReceiptForm.DescriptionLabel");
        panel1.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        linesTableFrame = new JPanel();
        linesTableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesTableFrame, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        mgLabel4.setLabelFor(descriptionTextArea);
        mgLabel5.setLabelFor(descriptionTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
