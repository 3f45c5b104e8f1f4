/*
 * Edits a received (vendor) invoice inside a purchase order form, reading vendor and order details
 * from the PurchaseOrderForm given at construction. updateForm(ReceivedInvoice) fills the fields
 * from an existing invoice, or for a new one proposes defaults: due days from the vendor's
 * supplier data, the order's last goods-received date, and the bank account and payment-reference
 * model of the vendor's last invoice. updateData copies the fields back into a new invoice created
 * by the order or into the existing one, then recalculates totals. assertFormDataValid checks
 * dates, the payment reference, the number, the data lock and duplicate vendor invoice numbers,
 * and asks the user to confirm a duplicate. lastReceivedInvoice is shared state: it is loaded when
 * a new invoice is prepared, and it drives payment-reference guessing while the vendor's invoice
 * number is typed.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.order.dao.ReceivedInvoiceDAO;
import si.quasara.blagajna.order.data.InvoiceNumberForVendorExistsException;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.gui.date.JDateAndDaysField;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.SessionSafeEntityOperation;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ReceivedInvoiceForm extends DocumentEventForm<ReceivedInvoice> {
    /**
     * Payment term used for a new invoice when the purchase order form has no vendor or the
     * vendor's party has no supplier data.
     */
    private static final int DEFAULT_PAYMENT_DUE_DAYS = 8;
    private JPanel mainPanel;
    private JDateChooser invoiceDateField;
    private JPanel linesTableFrame;
    private DocumentNumberField numberField;
    private JDateAndDaysField paymentDueDateAndDaysField;
    private MgTextField invoiceNumberField;
    private JDateChooser invoiceReceivedDateField;
    private JPaymentReferenceField paymentReferenceField;
    private JDateChooser goodsReceivedDateField;
    private MgComboBox bankAccountComboBox;
    private PurchaseOrderLinesTable linesTable;
    private PurchaseOrderForm purchaseOrderForm;
    /**
     * In add mode no lines table is built, and updateForm keeps an automatic bank account choice
     * unless a concrete account is passed in.
     */
    private boolean isAddMode;
    /**
     * The vendor's previous invoice, loaded only when a new invoice is prepared for a known
     * vendor; otherwise it keeps whatever it held before.
     */
    private ReceivedInvoice lastReceivedInvoice;

    /**
     * Standalone add-mode form with no purchase order form, so the paths that read
     * purchaseOrderForm need the other constructor.
     */
    public ReceivedInvoiceForm() {
        this(null, true);
    }

    public ReceivedInvoiceForm(PurchaseOrderForm purchaseOrderForm, boolean isAddMode) {
        // Must run first, because it creates every field that the rest of the constructor
        // configures.
        $$$setupUI$$$();
        setLayout(new BorderLayout(5, 5));
        add(mainPanel);
        this.isAddMode = isAddMode;
        // The due date is counted from the invoice date, and a due date that falls on a
        // non-working day moves back to the previous working day.
        paymentDueDateAndDaysField.setCheckWorkingDay(true);
        paymentDueDateAndDaysField.setValidWorkDay(DateUtils.ValidWorkDay.PREVIOUS);
        paymentDueDateAndDaysField.setFromDateChooser(invoiceDateField);
        this.purchaseOrderForm = purchaseOrderForm;
        // The lines table exists only in edit mode, so later code that fills it may run only for
        // forms built with isAddMode false.
        if (!isAddMode) {
            linesTable = new PurchaseOrderLinesTable(false);
            linesTable.setName("ReceivedInvoiceForm.LinesTable");
            linesTableFrame.add(linesTable);
        }
        numberField.setPrivilege(Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER);
        numberField.setDocumentType(DocumentType.RECEIVED_INVOICE);
        // The document number is re-proposed from the invoice date whenever that date changes.
        invoiceDateField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                numberField.updateNumberField(getInvoiceDate());
            }
        });
        // Each change to the vendor's invoice number re-derives the payment reference from the
        // previous invoice's pattern.
        invoiceNumberField.addStateChangedListener(new GuiFieldListener() {
            @Override
            public void stateChanged(GuiField guiField) {
                updatePaymentReference();
            }
        });
        bankAccountComboBox.setRenderer(new MgListCellRenderer<BankAccount>() {
            @Override
            public String getDisplayedText(BankAccount value, int index) {
                // The blank first entry added by setBankAccountNumbers shows as a single space;
                // real accounts show as the number followed by the bank name in brackets when a
                // bank is set.
                if (value == null) {
                    return " ";
                }
                return value.getNumber() + (value.getBank() == null ? "" : " (" + value.getBank().getName() + ")");
            }
        });
    }

    /**
     * Asks the previous invoice's reference to derive a new one from the old invoice number and
     * the current text; the field is changed only when a guess comes back, so a reference the user
     * typed stays when no guess is possible.
     */
    private void updatePaymentReference() {
        if (lastReceivedInvoice == null || lastReceivedInvoice.getPaymentReference() == null) {
            return;
        }
        PaymentReference guessedReference = lastReceivedInvoice.getPaymentReference().tryGuessNew(
                lastReceivedInvoice.getInvoiceNumber(), invoiceNumberField.getText());
        if (guessedReference != null) {
            paymentReferenceField.setPaymentReference(guessedReference);
        }
    }

    /**
     * Fills every field from plain values and is shared by the new-invoice and existing-invoice
     * paths of updateForm(ReceivedInvoice).
     */
    public void updateForm(int paymentDueDays, Date goodsReceivedDate, Date invoiceDate, Date invoiceReceivedDate,
                           @Nullable DocumentNumber invoiceNumber, @Nullable String originalInvoiceNumber,
                           @Nullable PaymentReference paymentReference, boolean paymentReferenceEditable,
                           Collection<BankAccount> bankAccounts, @Nullable BankAccount bankAccount) {
        invoiceReceivedDateField.setDate(invoiceReceivedDate);
        invoiceDateField.setDate(invoiceDate);
        invoiceNumberField.setText(originalInvoiceNumber);
        goodsReceivedDateField.setDate(goodsReceivedDate);
        // With no stored number, one is proposed from the invoice date; otherwise the stored
        // number is shown as it is.
        if (invoiceNumber == null) {
            numberField.updateNumberField(invoiceDate);
        } else {
            numberField.setNumber(invoiceNumber);
        }
        paymentReferenceField.setEditable(paymentReferenceEditable);
        paymentReferenceField.setPaymentReference(paymentReference);
        paymentDueDateAndDaysField.setDays(paymentDueDays);
        // Repopulating the list may already select the only account, so the explicit selection
        // below must come after it.
        setBankAccountNumbers(bankAccounts);
        // In edit mode the stored account (null included) always replaces the automatic choice. In
        // add mode with no last account, an account auto-selected because it is the vendor's only
        // one is kept.
        if (!isAddMode || bankAccount != null) {
            bankAccountComboBox.setSelectedItem(bankAccount, true);
        }
    }

    @Override
    public void updateForm(ReceivedInvoice data) {
        super.updateForm(data);
        // New invoice: every value is proposed from the purchase order form and the vendor's
        // history rather than read from data.
        if (data == null) {
            PartySummary vendor = purchaseOrderForm.getVendor();
            // For example, a vendor whose supplier data has 30 payment days gives 30; no vendor,
            // or a vendor without supplier data, gives 8.
            int paymentDueDays = vendor != null && vendor.getParty().getSupplier() != null
                    ? vendor.getParty().getSupplier().getPaymentDueDays() : DEFAULT_PAYMENT_DUE_DAYS;
            PurchaseOrder order = purchaseOrderForm.getPurchaseOrder();
            // Goods-received date defaults to the latest one found on the order, or to today when
            // there is no order or no such date.
            Date lastGoodsReceivedDate = order == null ? null : order.findLastGoodsReceivedDate();
            if (lastGoodsReceivedDate == null) {
                lastGoodsReceivedDate = DateUtils.today();
            }
            {
                BankAccount lastBankAccount = null;
                PaymentReference paymentReference = null;
                if (vendor != null) {
                    // A short-lived session serves both DAO lookups and is closed in finally even
                    // if a lookup throws.
                    Session session = HibernateUtils.createSession();
                    try {
                        lastBankAccount = ReceivedInvoiceDAO.getInstance(session).getLastBankAccount(vendor.getParty());
                        lastReceivedInvoice = ReceivedInvoiceDAO.getInstance(session).getLast(vendor.getParty());
                    } finally {
                        session.close();
                    }
                }
                if (lastReceivedInvoice != null && lastReceivedInvoice.getPaymentReference() != null) {
                    // Only the model of the previous reference is carried over, with an empty
                    // number; the number is filled later by updatePaymentReference as the invoice
                    // number is typed.
                    paymentReference = new PaymentReference(lastReceivedInvoice.getPaymentReference().getModel(), "");
                }
                // Invoice date and received date both start as today; the null number makes
                // updateForm propose one from today's date.
                updateForm(paymentDueDays, lastGoodsReceivedDate, DateUtils.today(), DateUtils.today(), null, null,
                        paymentReference, true,
                        vendor == null ? Collections.<BankAccount>emptyList() : vendor.getParty().getBankAccounts(), lastBankAccount);
            }
        } else {
            // For an existing invoice, the document timestamp is shown as the invoice date, and
            // the bank list comes from the vendor's party on the invoice's order.
            updateForm(data.getPaymentDueDays(), data.getGoodsReceivedDate(), data.getDocumentTimestamp(), data.getInvoiceReceivedDate(),
                    data.getNumber(), data.getInvoiceNumber(), data.getPaymentReference(), true,
                    getVendorBankAccountNumbers(data), data.getBankAccount()
            );
            // Needs the lines table, which exists only in edit mode.
            linesTable.setListModel(new MutableListModelListImpl(data.getOrderLines()));
        }
    }

    /**
     * Returns an empty set when there is no data or the order has no vendor; otherwise it reads
     * the party's accounts through SessionSafeEntityOperation, so the collection is read within a
     * session.
     */
    private Set<BankAccount> getVendorBankAccountNumbers(ReceivedInvoice data) {
        if (data == null || data.getOrder().getVendor() == null) {
            return Collections.emptySet();
        }
        return new SessionSafeEntityOperation<Set<BankAccount>, Party>() {
            @Override
            protected Set<BankAccount> performOperation(Session session, Party entity) {
                return entity.getBankAccounts();
            }
        }.execute(data.getOrder().getVendor().getParty());
    }

    @Override
    public ReceivedInvoice updateData(ReceivedInvoice data) {
        // Both branches read from the current purchase order; a new invoice is created by the
        // order itself from all form values.
        PurchaseOrder order = purchaseOrderForm.getPurchaseOrder();
        if (data == null) {
            data = order.createInvoice(getInvoiceNumber(), getInvoiceReceivedDate(),
                    getGoodsReceivedDate(), getOriginalInvoiceNumber(), getInvoiceDate(),
                    getPaymentDueDate(), getPaymentReference(), getBankAccountNumber());
        } else {
            // An existing number is overwritten only when the number field yields one; a null from
            // the field leaves the stored number as it is.
            if (getInvoiceNumber() != null) {
                data.setNumber(getInvoiceNumber());
            }
            data.setInvoiceReceivedDate(getInvoiceReceivedDate());
            data.setGoodsReceivedDate(getGoodsReceivedDate());
            data.setInvoiceNumber(getOriginalInvoiceNumber());
            data.setDocumentTimestamp(getInvoiceDate());
            data.setPaymentDueDate(getPaymentDueDate());
            data.setPaymentReference(getPaymentReference());
            data.setBankAccount(getBankAccountNumber());
        }
        // Totals are recalculated on both paths, after all fields are set.
        data.recalculateTotals();
        return data;
    }

    public BankAccount getBankAccountNumber() {
        // May return null when the blank first entry is selected.
        return (BankAccount) bankAccountComboBox.getSelectedItem();
    }

    public Date getPaymentDueDate() {
        return paymentDueDateAndDaysField.getToDate();
    }

    public String getOriginalInvoiceNumber() {
        return invoiceNumberField.getText();
    }

    public Date getInvoiceReceivedDate() {
        return invoiceReceivedDateField.getDate();
    }

    public DocumentNumber getInvoiceNumber() {
        return numberField.getNumber();
    }

    @Override
    public boolean isModified(ReceivedInvoice data) {
        // For a new invoice only an entered number or an entered due date counts as a change; the
        // other fields hold proposed defaults, so they are ignored.
        if (data == null) {
            return numberField.isEntered() || paymentDueDateAndDaysField.getToDateField().isEntered();
        }
        // For an existing invoice, each editable value is compared with the stored one, and any
        // single difference marks the form as modified.
        return numberField.isModified(data.getNumber())
                || ObjectUtils.isDifferent(data.getInvoiceReceivedDate(), getInvoiceReceivedDate())
                || ObjectUtils.isDifferent(data.getGoodsReceivedDate(), getGoodsReceivedDate())
                || ObjectUtils.isDifferent(data.getInvoiceNumber(), getOriginalInvoiceNumber())
                || ObjectUtils.isDifferent(data.getDocumentTimestamp(), getInvoiceDate())
                || ObjectUtils.isDifferent(data.getPaymentDueDate(), getPaymentDueDate())
                || ObjectUtils.isDifferent(data.getPaymentReference(), getPaymentReference())
                || ObjectUtils.isDifferent(data.getBankAccount(), getBankAccountNumber());
    }

    public PaymentReference getPaymentReference() {
        return paymentReferenceField.getPaymentReference();
    }

    public Date getInvoiceDate() {
        return invoiceDateField.getDate();
    }

    public Date getGoodsReceivedDate() {
        return goodsReceivedDateField.getDate();
    }

    @Override
    public void assertFormDataValid(ReceivedInvoice data) {
        // Each required date is checked for null before it is compared with the current time, so
        // the after() calls below never see a null date.
        if (invoiceReceivedDateField.getDate() == null) {
            throw new FieldRequiredException(MgWidgetUtils.getLabel(invoiceReceivedDateField).getText());
        }
        // Dates later than the current moment are rejected. Because new Date() includes the time,
        // a date chooser value for today normally passes.
        if (invoiceReceivedDateField.getDate().after(new Date())) {
            throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.InvoiceReceivedDateLaterThanNow",
                    "Invoice received date {0} is later than today. Please enter a different date.",
                    new Object[]{I18n.i18n(invoiceReceivedDateField.getDate(), DateFormatKey.SHORT_DATE)}), invoiceReceivedDateField);
        }
        if (goodsReceivedDateField.getDate() == null) {
            throw new FieldRequiredException(MgWidgetUtils.getLabel(goodsReceivedDateField).getText());
        }
        if (goodsReceivedDateField.getDate().after(new Date())) {
            throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.GoodsReceivedDateLaterThanNow",
                    "Goods received date {0} is later than today. Please enter a different date.",
                    new Object[]{I18n.i18n(goodsReceivedDateField.getDate(), DateFormatKey.SHORT_DATE)}), goodsReceivedDateField);
        }
        if (invoiceDateField.getDate() == null) {
            throw new FieldRequiredException(MgWidgetUtils.getLabel(invoiceDateField).getText());
        }
        if (invoiceDateField.getDate().after(new Date())) {
            throw new FieldValidationException(I18n.i18n("ReceiptDocumentForm.InvoiceDateLaterThanNow",
                    "Invoice date {0} is later than today. Please enter a different date.",
                    new Object[]{I18n.i18n(invoiceDateField.getDate(), DateFormatKey.SHORT_DATE)}), invoiceDateField);
        }
        // The invoice cannot be dated after it was received. For example, an invoice date of the
        // 10th with a received date of the 9th fails here.
        if (invoiceDateField.getDate().after(invoiceReceivedDateField.getDate())) {
            throw new UserException(I18n.i18n("ReceivedInvoiceForm.InvoiceDateAfterInvoiceReceivedDate",
                    "Invoice date should not be after invoice received date!"));
        }
        // getPaymentReference is called without a null check, so this step relies on the field
        // returning a reference.
        getPaymentReference().validateCheckSumNumber();
        numberField.validateInput("ReceivedInvoice", data);
        purchaseOrderForm.assertVendorNotNull();
        Party deliveryReceiver = purchaseOrderForm.getDeliveryReceiverParty();
        Party purchaser = purchaseOrderForm.getPurchaserParty();
        // The lock check uses the delivery receiver when the order has one, otherwise the
        // purchaser, at the invoice received date.
        DataLockingUtils.assertNotLocked(deliveryReceiver == null ? purchaser : deliveryReceiver, invoiceReceivedDateField.getDate());
        // A duplicate vendor invoice number does not fail on its own: the user sees the date of
        // the existing invoice and decides. Only a NO answer aborts the save.
        try {
            ReceivedInvoice.checkIfNumberExists(data, getOriginalInvoiceNumber(), purchaseOrderForm.getVendor());
        } catch (InvoiceNumberForVendorExistsException e) {
            if (MgOptionPane.showConfirmDialog(
                    this,
                    I18n.i18n("ReceivedInvoiceForm.DuplicatedInvoiceNumber.Message",
                            "Invoice number from this vendor already exists on {0}.\n\nAre you sure you want to save another invoice with same number?",
                            new Object[]{e.getExistingReceivedInvoiceDate()}),
                    I18n.i18n("ReceivedInvoiceForm.DuplicatedInvoiceNumber.Title", "Duplicated received invoice number"),
                    MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.NO) {
                throw new AbortActionException();
            }
        }
    }

    @Override
    public boolean confirmCancel() {
        // Voiding goes ahead only on an explicit YES; the message shows the full document number,
        // so the number field must hold a number.
        return MgOptionPane.showConfirmDialog(
                this, I18n.i18n("InvoiceForm.CancelInvoiceMessage", "Are you sure you want to void invoice {0}?",
                        new Object[]{numberField.getNumber().getFullNumber()}),
                I18n.i18n("InvoiceForm.VoidInvoice.Title", "Void invoice?"),
                MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
    }

    @Override
    public boolean isEDocumentPossible() {
        // E-documents are never offered for received invoices.
        return false;
    }

    @Override
    public boolean isEDocumentEnabled() {
        return false;
    }

    @Override
    public boolean canDocumentBeVoided(ReceivedInvoice invoice) {
        // Any invoice that is not already cancelled may be voided.
        return !invoice.isCancelled();
    }

    @Override
    public boolean canDocumentBeRestored(ReceivedInvoice invoice) {
        // A cancelled invoice may be restored only when its order has no other valid received
        // invoice.
        return invoice.isCancelled() && invoice.getOrder().getValidReceivedInvoice() == null;
    }

    public void setBankAccountNumbers(Collection<BankAccount> bankAccounts) {
        // The current selection is remembered before the list is rebuilt, so it can be put back
        // when it is still offered.
        Object selectedItem = bankAccountComboBox.getSelectedItem();
        bankAccountComboBox.removeAllItems();
        // A blank first entry lets the user choose no bank account.
        bankAccountComboBox.addItem(null);
        if (bankAccounts != null) {
            bankAccountComboBox.addItems(bankAccounts);
            // For example, with A selected, a new list {A, B} keeps A; a list {C} selects C; a
            // list {A} selects A through the single-account branch; a list {B, C} makes no
            // selection here.
            if (bankAccounts.contains(selectedItem) && bankAccounts.size() > 1) {
                bankAccountComboBox.setSelectedItem(selectedItem);
            } else if (bankAccounts.size() == 1) {
                bankAccountComboBox.setSelectedItem(bankAccounts.iterator().next());
            }
        }
    }

    /**
     * Builds a four-row, six-column grid: rows 0 and 1 hold the document number, the vendor
     * invoice number, the dates and the payment days; row 2 holds the bank account combo and the
     * payment reference; row 3 is the lines-table frame spanning all columns.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 6, new Insets(0, 0, 0, 0), -1, -1));
        linesTableFrame = new JPanel();
        linesTableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesTableFrame, new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Invoice Number:");
        mgLabel1.setZz_i18n("PurchaseOrderBasicsForm.InvoiceNumberLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceNumberField = new MgTextField();
        mainPanel.add(invoiceNumberField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Invoice date:");
        mgLabel2.setZz_i18n("PurchaseOrderBasicsForm.InvoiceDateLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceDateField = new JDateChooser();
        invoiceDateField.setExcessiveDateOffsetWarningEnabled(true);
        invoiceDateField.setRequired(true);
        mainPanel.add(invoiceDateField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Invoice Number:");
        mgLabel3.setZz_i18n("ReceivedInvoiceForm.OurInvoiceNumberLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Invoice received date:");
        mgLabel4.setZz_i18n("PurchaseOrderBasicsForm.DateInvoiceReceived");
        mainPanel.add(mgLabel4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        invoiceReceivedDateField = new JDateChooser();
        invoiceReceivedDateField.setExcessiveDateOffsetWarningEnabled(true);
        invoiceReceivedDateField.setRequired(true);
        mainPanel.add(invoiceReceivedDateField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Payment due days:");
        mgLabel5.setZz_i18n("InvoiceForm.PaymentDueDaysLabel");
        mainPanel.add(mgLabel5, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentDueDateAndDaysField = new JDateAndDaysField();
        mainPanel.add(paymentDueDateAndDaysField, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Goods received:");
        mgLabel6.setZz_i18n("ReceivedInvoiceForm.GoodsReceivedDateLabel");
        mainPanel.add(mgLabel6, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        goodsReceivedDateField = new JDateChooser();
        goodsReceivedDateField.setExcessiveDateOffsetWarningEnabled(true);
        goodsReceivedDateField.setRequired(true);
        mainPanel.add(goodsReceivedDateField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Bank account:");
        mgLabel7.setZz_i18n("PurchaseOrderBasicsForm.BankAccountLabel");
        mainPanel.add(mgLabel7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentReferenceField = new JPaymentReferenceField();
        // The payment reference field spans columns 3 to 5 of row 2; its label lives in the nested
        // panel next to the bank account combo.
        mainPanel.add(paymentReferenceField, new GridConstraints(2, 3, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // The nested panel spans columns 1 and 2 and places the bank combo and the payment
        // reference label side by side.
        mainPanel.add(panel1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        bankAccountComboBox = new MgComboBox();
        panel1.add(bankAccountComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Payment reference:");
        mgLabel8.setZz_i18n("PurchaseOrderBasicsForm.PaymentReferenceLabel");
        panel1.add(mgLabel8, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its field; assertFormDataValid reads the label text back through
        // MgWidgetUtils.getLabel to name a missing required field.
        mgLabel1.setLabelFor(invoiceNumberField);
        mgLabel2.setLabelFor(invoiceDateField);
        mgLabel3.setLabelFor(numberField);
        mgLabel4.setLabelFor(invoiceReceivedDateField);
        mgLabel5.setLabelFor(paymentDueDateAndDaysField);
        mgLabel6.setLabelFor(goodsReceivedDateField);
        mgLabel7.setLabelFor(bankAccountComboBox);
        mgLabel8.setLabelFor(paymentReferenceField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // The same panel that the constructor adds to this form.
        return mainPanel;
    }
}
