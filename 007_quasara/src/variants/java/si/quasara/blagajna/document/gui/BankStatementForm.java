package si.quasara.blagajna.document.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.BankStatement;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.dao.QuotationDAO;
import si.quasara.blagajna.order.dao.ReceivedInvoiceDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.MadePayment;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.till.dao.BankAccountDAO;
import si.quasara.blagajna.till.data.BankAccount;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.Triplet;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class BankStatementForm extends ObjectAbstractEditForm<BankStatement> {

    private JPanel mainPanel;
    private JComboBox bankAccountCombo;
    private MgTextField statementNumberField;
    private JDateChooser dateField;
    private JPanel linesFormPlaceholder;
    private BankStatementLinesForm linesForm;
    private List<BankStatementLine> bankStatementLines;
    private List<BankStatementLine> bankStatementLineCopies;
    Map<BankStatementLine, Map<Document, Money>> transientMappings = new HashMap<BankStatementLine, Map<Document, Money>>();

    public BankStatementForm() {
        super(I18n.i18n("BankStatmentForm.Title", "Bank statement"));

        $$$setupUI$$$();

        add(mainPanel);

        linesForm = new BankStatementLinesForm(transientMappings);
        linesFormPlaceholder.add(linesForm, BorderLayout.CENTER);
        bankAccountCombo.setRenderer(MgListCellRenderer.createNameRenderer());
        linesForm.getSuperTable().addTableAction(new SuperTableAction(ActionGroup.VIEW,
                I18n.actionI18n("BankStatementForm.MatchPayments", "Match with orders", "",
                        "Match the lines on the statement to orders"), true) {

            @Override
            public void performAction(ActionEvent e) {
                boolean overpaid = false;
                for (BankStatementLine line : bankStatementLines) {
                    boolean currentLineOverpaid = matchLine(line);
                    overpaid = overpaid || currentLineOverpaid;
                    linesForm.getSuperTable().updateObject(line);
                }
                if (overpaid) {
                    MgOptionPane.showMessageDialog(BankStatementForm.this,
                            I18n.i18n("BankStatementForm.OverpaidLines", "Some documents were overpaid, the references " +
                                    "might have been wrong"), I18n.i18n("BankStatementForm.Warning", "Warning"));
                }
            }
        });
    }

    /**
     * Attempts to match the line to an order
     *
     * @param line bank statement line
     * @return true if the line references a document and the amount on the line is greater than the document payment
     */
    private boolean matchLine(BankStatementLine line) {
        if (line.getBookKeepingAccount() == null && !line.isMapped()) {
            BankStatementLineMapping mapping = createMapping(line);
            if (mapping != null) {
                line.getBankStatementLineMappings().add(mapping);
                Money mappingAmount = mapping.getPaymentAmount();
                Money documentAmount = mapping.getDocumentPayment();

                if (mappingAmount.abs().greaterThan(documentAmount.abs())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attempts to match the line to an order
     *
     * @param line bank statement line
     * @return Mapping to an invoice or received invoice if the line contains our reference number, null otherwise
     */
    private BankStatementLineMapping createMapping(BankStatementLine line) {
        line.getOurReference();
        if (line.getPaymentAmount().isPositive()) {
            return matchIncomingPayment(line);
        } else if (line.getPaymentAmount().isNegative()) {
            return matchOutgoingPayment(line);
        } else {
            return null;
        }
    }

    private BankStatementLineMapping matchIncomingPayment(BankStatementLine line) {
        boolean mappedByReference = true;
        String reference = getOurReference(line, false);
        Triplet<Invoice, Order, BigDecimal> invoiceTriplet = InvoiceDAO.getInstance(session).
                findStuffByReference(line.getPartyAccountNumber(), reference);
        if (invoiceTriplet == null) {
            reference = getOurReference(line, true);
            invoiceTriplet = InvoiceDAO.getInstance(session).
                    findStuffByReference(line.getPartyAccountNumber(), reference);
        }

        if (invoiceTriplet == null) {
            invoiceTriplet = InvoiceDAO.getInstance(session).
                    findStuffByBankAccountNumber(line.getPartyAccountNumber(), line.getPaymentAmount().getAmount());
            mappedByReference = invoiceTriplet == null;
        }
        if (invoiceTriplet == null) {
            invoiceTriplet = InvoiceDAO.getInstance(session).findStuffByInvoiceNumber(line.getPartyAccountNumber(),
                    line.getOurReference().replaceFirst("SI00", ""));
            mappedByReference = invoiceTriplet == null;
        }
        BankStatementLineMapping mapping;
        if (invoiceTriplet == null) {
            Triplet<Quotation, Order, BigDecimal> quotationTriplet = QuotationDAO.getInstance(session).
                    findStuffByReference(line.getOurReference());
            if (quotationTriplet == null) {
                quotationTriplet = QuotationDAO.getInstance(session).findStuffByReference(reference);
            }

            if (quotationTriplet == null) {
                return null;
            }
            mapping = new BankStatementLineMapping(quotationTriplet.getFirst());
        } else {
            mapping = new BankStatementLineMapping(invoiceTriplet.getFirst());
        }
        mapping.setPaymentAmount(line.getPaymentAmount());
        mapping.setMappedByReference(mappedByReference);
        if (mapping.getPaymentAmount().abs().greaterThan(mapping.getDocumentPayment())) {
            return null;
        } else {
            return mapping;
        }
    }

    @NotNull
    public String getOurReference(BankStatementLine line, boolean replace) {
        String reference = line.getOurReference().replaceFirst("SI", "");
        reference = StringUtils.removeSpaces(reference);
        if (!StringUtils.isEmptyOrNull(reference)) {
            reference = StringUtils.insertSubString(reference, " ", 2);
            if (replace) {
                if (reference.startsWith("00")) {
                    reference = reference.replaceFirst("00", "05");
                }
            }
        }
        return reference;
    }

    private BankStatementLineMapping matchOutgoingPayment(BankStatementLine line) {
        ReceivedInvoiceDAO receivedInvoiceDAO = ReceivedInvoiceDAO.getInstance(session);
        String reference = StringUtils.removeSpaces(line.getOurReference());
        if (reference.startsWith("SI00")) {
            reference = reference.replace("SI00", "");
        }
        Triplet<ReceivedInvoice, Order, BigDecimal> receivedInvoiceTriplet = receivedInvoiceDAO.
                findStuffByNumber(reference);
        if (receivedInvoiceTriplet != null && line.getPaymentAmount().getAmount().negate().
                compareTo(receivedInvoiceTriplet.getThird()) <= 0) {
            BankStatementLineMapping mapping = new BankStatementLineMapping(receivedInvoiceTriplet.getFirst());
            mapping.setPaymentAmount(line.getPaymentAmount());
            return mapping;
        } else {
            return null;
        }
    }

    private void initCombos() {
        bankAccountCombo.removeAllItems();
        List<BankAccount> bankAccounts = BankAccountDAO.getInstance(session).findAll();
        for (BankAccount bankAccount : bankAccounts) {
            bankAccountCombo.addItem(bankAccount);
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        initCombos();
        boolean locked;
        if (data == null) {
            locked = false;
            bankStatementLines = new ArrayList<BankStatementLine>();
            bankStatementLineCopies = new ArrayList<BankStatementLine>();
            linesForm.updateTable(bankStatementLines);
            statementNumberField.setText(null);
            dateField.setDate(null);
            bankAccountCombo.setSelectedItem(bankAccountCombo.getItemCount() == 1 ? bankAccountCombo.getItemAt(0) : null);
        } else {
            locked = data.isLocked();
            bankStatementLines = data.getBankStatementLines();
            bankStatementLineCopies = new ArrayList<BankStatementLine>(bankStatementLines);
            linesForm.updateTable(bankStatementLines);
            statementNumberField.setText(data.getStatementNumber());
            dateField.setDate(data.getDate());
            bankAccountCombo.setSelectedItem(data.getBankAccount());
        }
        transientMappings.clear();
        bankAccountCombo.setEnabled(!locked);
        dateField.setEnabled(!locked);
        linesForm.setLocked(locked);
    }

    @Override
    public void updateData() {
        final String numberCannotBeNull = I18n.i18n("BankStatementForm.StatementNumberNull",
                "Statement number is required");
        if (StringUtils.isEmptyOrNull(statementNumberField.getText())) {
            throw new FieldValidationException(numberCannotBeNull, statementNumberField);
        }
        if (dateField.getDate() == null) {
            final String dateCannotBeNull = I18n.i18n("BankStatementForm.DateNull", "Date is required");
            throw new FieldValidationException(dateCannotBeNull, dateField);
        }

        if (bankAccountCombo.getSelectedItem() == null) {
            final String bankAccountCannotBeNull = I18n.i18n("BankStatementForm.BankAccountNull",
                    "Bank account is required");
            throw new FieldValidationException(bankAccountCannotBeNull, bankAccountCombo);
        }

        Transaction tx = session.beginTransaction();

        if (data == null) {
            data = new BankStatement(statementNumberField.getText(), dateField.getDate(),
                    (BankAccount) bankAccountCombo.getSelectedItem());
            data.getBankStatementLines().addAll(bankStatementLines);
        } else {
            data.setStatementNumber(statementNumberField.getText());
            data.setDate(dateField.getDate());
            data.setBankAccount((BankAccount) bankAccountCombo.getSelectedItem());
        }

        for (BankStatementLine line : bankStatementLineCopies) {
            if (!bankStatementLines.contains(line)) {
                line.delete(session);
            }
        }

        for (BankStatementLine line : bankStatementLines) {
            line.save(session);
        }

        data.save(session);

        for (BankStatementLine line : bankStatementLines) {
            if (line.getBookKeepingAccount() == null) {
                applyMappings(line);
            } else if (line.getBankStatementLineMappings().size() > 0) {
                for (BankStatementLineMapping mapping : line.getBankStatementLineMappings()) {
                    mapping.setPaymentAmount(null);
                }
                applyMappings(line);
                line.getBankStatementLineMappings().clear();
            }

            Iterator<BankStatementLineMapping> it = line.getBankStatementLineMappings().iterator();
            while (it.hasNext()) {
                BankStatementLineMapping mapping = it.next();
                if (mapping.getPayment() == null) {
                    it.remove();
                }
            }
        }
        tx.commit();
    }

    private void applyMappings(BankStatementLine line) {
        Set<BankStatementLineMapping> copy = new HashSet<BankStatementLineMapping>(line.getBankStatementLineMappings());
        for (BankStatementLineMapping mapping : copy) {
            Payment payment = mapping.getPayment();
            Money paymentAmount = mapping.getPaymentAmount();
            if (payment == null) {
                if (paymentAmount != null) {
                    payment = createPayment(mapping, paymentAmount, paymentAmount.negate());
                    payment.getBankStatementLineMappings().add(mapping);
                    payment.save(session);
                    mapping.setPayment(payment);
                    Order order = mapping.findOrderThruDocument();
                    order.replacePayment(null, payment, session);
                    order.save(session);
                }
            } else if (paymentAmount == null) {
                Order order = payment.getOrder();
                order.replacePayment(payment, null, session);
                order.save(session);
            } else {
                Money amount = mapping.getPaymentAmount();
                if (mapping.getReceivedInvoice() != null) {
                    amount = amount.negate();
                }
                if (payment.getMoneyReceivedOrPaid() == null
                        || !payment.getMoneyReceivedOrPaid().getAmount().equals(amount.getAmount())
                        || !payment.getMoneyReceivedOrPaid().getCurrency().equals(mapping.getPaymentAmount().
                        getCurrency())
                        || payment.getPaymentMethod() == null
                        || !payment.getPaymentMethod().equals(GlobalSettings.getInstance().
                        getBankTransactionPaymentMethod())) {
                    Payment newPayment = createPayment(mapping, paymentAmount, amount);
                    payment.getBankStatementLineMappings().remove(mapping);
                    newPayment.getBankStatementLineMappings().add(mapping);
                    mapping.setPayment(newPayment);
                    Order order = mapping.findOrderThruDocument();
                    order.replacePayment(payment, newPayment, session);
                    newPayment.save(session);
                    order.save(session);
                }
            }
        }
        line.setProcessed(true);
    }

    private Payment createPayment(BankStatementLineMapping mapping, Money paymentAmount, Money amount) {
        Order order = mapping.findOrderThruDocument();
        PaymentMethod paymentMethod = GlobalSettings.getInstance().getBankTransactionPaymentMethod();
        if (paymentMethod == null) {
            throw new BusinessException(I18n.i18n("BankStatementForm.PaymentMethodNotDefined",
                    "Payment method for bank statements must be set in Options"));
        }
        Currency currency = order.getCurrency();
        if (currency == null) {
            throw new BusinessException(I18n.i18n("BankStatementForm.CannotDetermineCurrency",
                    "Cannot determine currency because order is empty"));
        }
        if (mapping.getReceivedInvoice() != null) {
            return new MadePayment(order, User.currentUser(), paymentMethod, amount, null, CurrencyConverter.exchange(amount, currency), Workstation.currentWorkstation(), dateField.getDate());
        } else if (mapping.getInvoice() != null || mapping.getQuotation() != null) {
            AcceptedPayment payment = new AcceptedPayment(order, User.currentUser(), mapping.findInvoiceThruDocument(), paymentMethod, paymentAmount, null, CurrencyConverter.exchange(paymentAmount, currency), Workstation.currentWorkstation(), dateField.getDate());
            payment.setReference(mapping.findReferenceThruDocument());
            return payment;
        } else {
            throw new IllegalStateException("No document in mapping");
        }
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return linesForm.getListModel().getSize() != 0 ||
                    statementNumberField.isEntered() ||
                    dateField.isEntered() ||
                    bankAccountCombo.getSelectedItem() != null;
        } else {
            return CollectionUtils.isDifferent(bankStatementLines, bankStatementLineCopies) ||
                    ObjectUtils.isDifferent(data.getStatementNumber(), statementNumberField.getText()) ||
                    ObjectUtils.isDifferent(data.getDate(), dateField.getDate()) ||
                    ObjectUtils.isDifferent(data.getBankAccount(), bankAccountCombo.getSelectedItem());
        }
    }

    public void setSelectedBankStatementLine(BankStatementLine bankStatementLine) {
        linesForm.setSelectedData(bankStatementLine);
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
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel statementNumberLabel = new MgLabel();
        statementNumberLabel.setText("Statement number");
        statementNumberLabel.setZz_i18n("BankStatementForm.BankStatementNumber");
        mainPanel.add(statementNumberLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statementNumberField = new MgTextField();
        mainPanel.add(statementNumberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel dateLabel = new MgLabel();
        dateLabel.setText("Date");
        dateLabel.setZz_i18n("BankStatementForm.Date");
        mainPanel.add(dateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateChooser();
        dateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dateField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel bankAccountLabel = new MgLabel();
        bankAccountLabel.setText("Bank account");
        bankAccountLabel.setZz_i18n("BankStatementForm.BankAccount");
        mainPanel.add(bankAccountLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bankAccountCombo = new MgComboBox();
        mainPanel.add(bankAccountCombo, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        linesFormPlaceholder = new JPanel();
        linesFormPlaceholder.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesFormPlaceholder, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
