/*
 * Edits a receipt document, the record of goods received against a purchase order, as one Swing
 * form that takes its order, line list, vendor and parties from the owning PurchaseOrderForm. With
 * no document (add mode), updateForm proposes today's date and pre-checks every order line not yet
 * received. updateData then asks the purchase order to receive the checked lines, or, in edit
 * mode, reuses the given document, and copies the header fields onto it. assertFormDataValid
 * checks, in order, the workstation inventory, the received date, the vendor and the document
 * number. It then checks for a dispatch number already used by the same vendor, queried through
 * Hibernate, and for a data lock.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ReceiptDocumentForm extends DocumentEventForm<ReceiptDocument> {

    private JPanel mainPanel;
    private DocumentNumberField numberField;
    private JDateTimeChooser dateReceivedField;
    private MgTextField dispatchDocumentNumberField;
    private JDateChooser dispatchDocumentDateField;
    private JPanel linesTableFrame;

    /**
     * Owning order form, read on every call rather than copied, so the current purchase order, its
     * line list model, the vendor and the parties always come from there.
     */
    private PurchaseOrderForm purchaseOrderForm;
    /**
     * Lines table whose checked lines decide, in add mode, which order lines a new receipt covers.
     */
    private PurchaseOrderLinesTable linesTable;

    /**
     * isAddMode is passed straight to the lines table; the form's own add or edit behaviour is
     * chosen later by whether updateForm gets null.
     */
    public ReceiptDocumentForm(final PurchaseOrderForm purchaseOrderForm, boolean isAddMode) {
        super();
        // Must run first: it creates the fields that the following lines add to the panel, attach
        // listeners to and register.
        $$$setupUI$$$();
        setLayout(new BorderLayout(5, 5));
        add(mainPanel);

        this.purchaseOrderForm = purchaseOrderForm;

        linesTable = new PurchaseOrderLinesTable(isAddMode);
        linesTable.setName("ReceiptDocumentForm.LinesTable");
        linesTableFrame.add(linesTable);

        // Whenever a date is picked, a bare date first gets the default reception time, and the
        // number field is then refreshed for the resulting timestamp so the proposed number
        // follows the chosen date.
        dateReceivedField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dateReceivedField.setDate(addDefaultReceiptTimeToDate(dateReceivedField.getDate()));
                numberField.updateNumberField(dateReceivedField.getDate());
            }
        });

        numberField.setPrivilege(Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER);
        numberField.setDocumentType(DocumentType.RECEIPT_DOCUMENT);

        FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
        formCustomizer.registerField("receiptDocumentNumber", numberField);
        formCustomizer.registerField("dispatchNumber", dispatchDocumentNumberField);
        formCustomizer.registerField("dispatchDate", dispatchDocumentDateField);
    }

    /**
     * Returns the date with the global default reception time only when DateUtils sees it as a
     * plain date without a time part and a default time is configured. A value that already has a
     * time, or any value when no default is set, comes back unchanged. For example, a day-only
     * value with a default of 08:00 becomes that day at 08:00.
     */
    private Date addDefaultReceiptTimeToDate(Date date) {
        if (DateUtils.isDateNotTimestamp(date)) {
            TimeOfDay defaultTime = GlobalSettings.getInstance().getDefaultGoodsReceptionTime();
            if (defaultTime != null) {
                return DateUtils.createDate(date, defaultTime);
            }
        }
        return date;
    }

    @Override
    public void updateForm(ReceiptDocument data) {
        super.updateForm(data);
        if (data == null) {
            // add mode
            this.numberField.setNumber(null);
            // Add mode starts with no number, so the number field can propose one, and today at
            // the default reception time.
            this.dateReceivedField.setDate(addDefaultReceiptTimeToDate(DateUtils.today()));

            // With no purchase order yet the received set is empty, so every line in the order
            // form's list counts as unreceived.
            Set<OrderLine> receivedOrderLines = purchaseOrderForm.getPurchaseOrder() == null ? Collections.<OrderLine>emptySet() :
                    purchaseOrderForm.getPurchaseOrder().getReceivedOrderLines();
            List<OrderLine> unreceivedOrderLines = new ArrayList<>();
            // The list model may hold copies of order lines, so a line counts as received when
            // either it or its original line is in the received set. A copy whose original was
            // already received is left out.
            for (OrderLine orderLine : (List<OrderLine>) purchaseOrderForm.getOrderLinesListModel().getList()) {
                if (!receivedOrderLines.contains(orderLine) &&
                        !receivedOrderLines.contains(orderLine.getOriginalOrderLine())) {
                    unreceivedOrderLines.add(orderLine);
                }
            }

            this.linesTable.setListModel(new MutableListModelListImpl(unreceivedOrderLines));
            // Every unreceived line is pre-checked, so by default the new receipt covers all
            // outstanding lines.
            this.linesTable.getCheckedLines().addAll(unreceivedOrderLines);
        } else {
            // edit mode
            this.numberField.setNumber(data.getNumber());
            // Edit mode shows the stored values and only the document's own lines; no lines are
            // checked here.
            this.dateReceivedField.setDate(data.getDocumentTimestamp());

            this.dispatchDocumentNumberField.setText(data.getDispatchDocumentNumber());
            this.dispatchDocumentDateField.setDate(data.getDispatchDocumentDate());
            this.linesTable.setListModel(new MutableListModelListImpl(data.getOrderLines()));
        }
    }

    @Override
    public ReceiptDocument updateData(ReceiptDocument data) {
        // Add mode: the document is created by the purchase order itself from the checked lines
        // mapped onto the order's own instances. This needs getPurchaseOrder() to be non-null.
        if (data == null) {
            Set<OrderLine> orderLinesToReceive = getOrderLinesToReceive();
            data = purchaseOrderForm.getPurchaseOrder().receive(dateReceivedField.getDate(), orderLinesToReceive);
        } else {
            // Only edit mode validates the number here, against the existing document.
            this.numberField.validateInput("ReceiptDocument", data);
        }

        // An empty number field leaves the number that receive() produced or the one already
        // stored.
        if (numberField.isEntered()) {
            data.setNumber(numberField.getNumber());
        }

        data.setDocumentTimestamp(dateReceivedField.getDate());
        data.setDispatchDocumentNumber(dispatchDocumentNumberField.getText());
        data.setDispatchDocumentDate(dispatchDocumentDateField.getDate());

        // Totals are recalculated only after all fields are copied, so they reflect the final line
        // set.
        data.recalculateTotals();

        // Keeps the receipt event's timestamp equal to the document timestamp, so changing the
        // received date moves the event too.
        if(data.getReceiptEvent() != null) {
            data.getReceiptEvent().setTimestamp(data.getDocumentTimestamp());
        }

        return data;
    }

    protected Set<OrderLine> getOrderLinesToReceive() {
        return getOrderLinesOfOrder(linesTable.getCheckedLines());
    }

    /**
     * Maps each line to the instance the purchase order actually holds: the line itself if the
     * order contains it, otherwise its original line. A line found under neither throws
     * InternalError. Because the result is a set, a checked copy and its checked original collapse
     * into one entry.
     */
    protected Set<OrderLine> getOrderLinesOfOrder(Collection<OrderLine> orderLines) {
        Set<OrderLine> orderLinesToReceive = new HashSet<OrderLine>();
        for (OrderLine orderLine : orderLines) {
            if (purchaseOrderForm.getPurchaseOrder().getOrderLines().contains(orderLine)) {
                orderLinesToReceive.add(orderLine);
            } else if (purchaseOrderForm.getPurchaseOrder().getOrderLines().contains(orderLine.getOriginalOrderLine())) {
                orderLinesToReceive.add(orderLine.getOriginalOrderLine());
            } else {
                throw new InternalError("this should not happen! ");
            }
        }
        return orderLinesToReceive;
    }

    /**
     * Warns when the same vendor already has a receipt with this dispatch number on another order,
     * and aborts unless the user confirms.
     */
    private void checkIfDispatchDocumentNumberExists() {
        String dispatchDocumentNumber = dispatchDocumentNumberField.getText().trim();
        PartySummary vendor = purchaseOrderForm.getVendor(); // who dispatched
        // Without a number or a vendor there is nothing to match, so the check is skipped.
        if (dispatchDocumentNumber.isEmpty() || vendor == null) {
            // nothing to check against
            return;
        }

        PurchaseOrder thisOrder = purchaseOrderForm.getPurchaseOrder();

        Session session = MgWidgetUtils.getSession(this);
        ReceiptDocument receiptDocument = findReceiptDocument(dispatchDocumentNumber, vendor.getParty(), session);
        // A match on this same order is ignored, so re-saving this order's own receipt never
        // warns.
        if (receiptDocument != null && !receiptDocument.getOrder().equals(thisOrder)) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    this, I18n.i18n("PurchaseOrderBasicsForm.ReceiptDocumentWithThisDispatchDocumentNumberAlreadyExists",
                    "Receipt document for selected supplier with the same dispatch document number already exists, " +
                            "save anyway?"),
                    I18n.i18n("PurchaseOrderBasicsForm.ReceiptDocumentWithThisDispatchDocumentNumberAlreadyExistsTitle",
                            "Duplicate dispatch document number"),
                    MgOptionPane.OptionType.YES_NO_OPTION
            );
            // Any answer other than YES, including closing the dialog, aborts the action through
            // AbortActionException.
            if (answer != MgOptionPaneAnswer.YES) {
                throw new AbortActionException();
            }
        }
    }

    /**
     * Finds one receipt whose order belongs to the given vendor and whose dispatch number matches
     * case-insensitively. Both sides are lowercased, so "AB-12" matches a stored "ab-12". The
     * query joins through the receipt event to its order and skips cancelled orders.
     * setMaxResults(1) keeps uniqueResult from failing when several documents match; it returns
     * null when none do.
     */
    public static ReceiptDocument findReceiptDocument(String dispatchDocumentNumber, Party vendorParty, Session session) {
        Query q = session.createQuery("SELECT rd FROM ReceiptDocument rd JOIN rd.receiptEvent re JOIN re.order o\n" +
                "WHERE o.vendorParty = :vendor AND lower(rd.dispatchDocumentNumber) = :number AND o.status <> 'CANCELLED'");
        q.setParameter("vendor", vendorParty);
        q.setParameter("number", dispatchDocumentNumber.toLowerCase());
        q.setMaxResults(1);
        return (ReceiptDocument) q.uniqueResult();
    }

    @Override
    public void assertFormDataValid(ReceiptDocument data) {
        // validation
        Workstation ws =Workstation.currentWorkstation();
        if(ws.getDefaultInventory()==null) {
            // The missing inventory is reported through a dialog here, so the exception that
            // follows carries an empty message and points at the whole panel.
            UserExceptionDialog.showError(
                    this,
                    I18n.i18n(
                            "DispatchDocumentForm.DispatchHasNoInventory",
                            "There is no inventory specified for this workstation, so this order can't be dispatched!"
                    )
            );
            throw new FieldValidationException("",mainPanel);
        }

        if(dateReceivedField.getDate()==null) {
            throw new FieldValidationException(
                    I18n.i18n("DispatchDocumentForm.NoDateEntered", "You need to enter dispatch document date!"),
                    dateReceivedField
            );
        }

        // The vendor is read from the order's basics form field, which is also the component the
        // error is attached to.
        JPartySummaryField vendorPartySummaryField = purchaseOrderForm.getBasicsForm().getVendorPartySummaryField();
        if(vendorPartySummaryField.getPartySummary()==null) {
            throw new FieldValidationException(
                    I18n.i18n(
                            "ReceiptDocumentForm.VendorValidation.NoVendorSelected",
                            "You need to select vendor."
                    ),
                    vendorPartySummaryField
            );
        }
        numberField.validateInput("ReceiptDocument", data);

        // May show a confirmation dialog and throw AbortActionException rather than a validation
        // error.
        checkIfDispatchDocumentNumberExists();

        // The lock is checked for the delivery receiver, falling back to the purchaser when none
        // is set, at the received date.
        Party deliveryReceiver = purchaseOrderForm.getDeliveryReceiverParty();
        Party purchaser = purchaseOrderForm.getPurchaserParty();
        DataLockingUtils.assertNotLocked(
                deliveryReceiver ==null? purchaser : deliveryReceiver,
                dateReceivedField.getDate()
        );
    }

    @Override
    public boolean isModified(ReceiptDocument data) {
        // In add mode any entered field counts as a change; in edit mode each field is compared
        // with the stored value.
        if (data == null) {
            return
                    numberField.isEntered() ||
                    dateReceivedField.isEntered() ||
                    dispatchDocumentNumberField.isEntered() ||
                    dispatchDocumentDateField.isEntered();
        }
        return
                numberField.isModified(data.getNumber()) ||
                ObjectUtils.isDifferent(data.getDocumentTimestamp(), dateReceivedField.getDate()) ||
                ObjectUtils.isDifferent(data.getDispatchDocumentNumber(), dispatchDocumentNumberField.getText()) ||
                ObjectUtils.isDifferent(data.getDispatchDocumentDate(), dispatchDocumentDateField.getDate());
    }

    @Override
    public boolean confirmCancel() {
        // The message shows the full document number, so the number field must hold a number when
        // this is called.
        return MgOptionPane.showConfirmDialog(
                this,
                I18n.i18n(
                        "ReceiptDocumentForm.VoidReceiptDocumentMessage",
                        "Are you sure you want to void receipt document {0}?",
                        numberField.getNumber().getFullNumber()
                ),
                I18n.i18n("ReceiptDocumentForm.VoidReceiptDocument.Title", "Void receipt document?"),
                MgOptionPane.OptionType.YES_NO_OPTION
        ) == MgOptionPaneAnswer.YES;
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
    public boolean canDocumentBeVoided(ReceiptDocument document) {
        // A receipt can be voided as long as it is not already cancelled.
        return !document.isCancelled();
    }

    @Override
    public boolean canDocumentBeRestored(ReceiptDocument document) {
        // only when the order has no received lines left
        return document.isCancelled() && ((PurchaseOrder) document.getOrder()).getReceivedOrderLines().isEmpty();
    }

    public void hideTable() {
        linesTable.setVisible(false);
    }

    /**
     * Used by callers to prefill dispatch details; setReceivedDate does the same for the received
     * timestamp.
     */
    public void setDispatchDocumentNumber(String documentNumber) {
        this.dispatchDocumentNumberField.setText(documentNumber);
    }

    public void setDispatchDocumentDate(Date documentDate) {
        this.dispatchDocumentDateField.setDate(documentDate);
    }

    public void setReceivedDate(Date serviceDate) {
        dateReceivedField.setDate(serviceDate);
    }

    /**
     * Builds a three-row, four-column grid. Row 0 holds the receipt number and received date, row
     * 1 the dispatch number and dispatch date. Row 2 is the lines table frame, spanning all four
     * columns and filling both directions. Each label is tied to its field with setLabelFor.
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
        mainPanel.add(dispatchDocumentNumberField,
                new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel documentDateLabel = new MgLabel();
        documentDateLabel.setText("Document date:");
        documentDateLabel.setZz_i18n("PurchaseOrderBasicsForm.DocumentDateLabel");
        mainPanel.add(documentDateLabel, new GridConstraints(1, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        dispatchDocumentDateField = new JDateChooser();
        dispatchDocumentDateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dispatchDocumentDateField,
                new GridConstraints(1, 3, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel dateReceivedLabel = new MgLabel();
        dateReceivedLabel.setText("Date received:");
        dateReceivedLabel.setZz_i18n("PurchaseOrderBasicsForm.DateReceivedLabel");
        mainPanel.add(dateReceivedLabel, new GridConstraints(0, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        // The received timestamp is required and edited to the minute, with seconds and
        // milliseconds turned off.
        dateReceivedField = new JDateTimeChooser();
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
