/*
 * Edits the header fields of one invoice: number, invoice date, payment due days, payment
 * reference, dispatch date or interval, note, customer PO number, sales-book numbers and read-only
 * tax reference fields. A caller builds the form once, fills it with updateForm, checks it with
 * assertFormDataValid and then reads each value back through the getters. The salesBookMode flag
 * is fixed at construction and decides which fields are shown, how a new invoice number is
 * generated and whether a changed invoice date refreshes the number and dispatch date. A single
 * dispatch date is kept as an interval whose from-date is null, and setDispatchDateInterval and
 * getDispatchDateInterval convert between that form and the chooser.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateAndDaysField;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Panel with a BorderLayout whose only child is mainPanel; all widgets are created in
 * $$$setupUI$$$, so no field may be used before that method has run.
 */
public class InvoiceFieldsForm extends JPanel {
    private JPanel mainPanel;
    private JPanel linesTableFrame;
    private DocumentNumberField numberField;
    private JDateTimeChooser invoiceDateField;
    private JDateAndDaysField paymentDueDateAndDaysField;
    private MgTextArea descriptionTextArea;
    private JPaymentReferenceField paymentReferenceField;
    private JDateIntervalChooser dispatchDateIntervalField;
    private MgCheckBox serveAsDispatchDocumentCheckBox;
    private MgTextField customerPurchaseOrderReferenceField;
    private MgTextField taxReferenceIdTextField;
    private MgTextField protectedTaxIdTextField;
    private MgButton showIntervalButton;
    private MgLabel paymentDueLabel;
    private MgLabel dispatchDateLabel;
    private MgTextField salesBookSerialNumberTextField;
    private MgTextField salesBookSetNumberTextField;
    private MgTextField salesBookInvoiceNumberTextField;
    private MgLabel paymentReferenceLabel;
    private MgTextField specialInvoiceTypeTextField;
    /**
     * Created during field initialisation, before any constructor body runs, but only registered
     * on the invoice date chooser outside sales-book mode.
     */
    private ActionListener invoiceDateFieldActionListener = new MyInvoiceDateActionListener();
    /**
     * Set once in the constructor and never changed; updateForm, setDispatchDateInterval and the
     * listener registration all read it.
     */
    private boolean salesBookMode;

    public InvoiceFieldsForm() {
        this(false);
    }

    /**
     * Registers the dispatch button listener after the two-argument constructor has built the
     * widgets, so showIntervalButton is not null here.
     */
    public InvoiceFieldsForm(boolean salesBookMode) {
        this(salesBookMode, false);
        showIntervalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking the button reveals the to-date field and hides the button, turning a
                // single dispatch date into a from-to interval.
                dispatchDateIntervalField.setToDateFieldVisible(true);
                showIntervalButton.setVisible(false);
            }
        });
    }

    public InvoiceFieldsForm(boolean salesBookMode, boolean customerPurchaseOrderReferenceFieldVisible) {
        super(new BorderLayout());
        // Must come first: every later line in this constructor touches components that
        // $$$setupUI$$$ creates.
        this.$$$setupUI$$$();
        this.salesBookMode = salesBookMode;
        // A BorderLayout add without a constraint places mainPanel in the centre, so it fills this
        // panel.
        this.add(this.mainPanel);
        // Links the payment due field to the invoice date chooser, which is why updateForm sets
        // the invoice date before the due days.
        this.paymentDueDateAndDaysField.setFromDateChooser(this.invoiceDateField);
        this.invoiceDateField.setEnabled(User.currentUser().hasPrivilege(Privilege.CHANGE_INVOICE_DATE));
        if (!this.salesBookMode) {
            this.invoiceDateField.addActionListener(this.invoiceDateFieldActionListener);
        }

        // Repeats the settings already made in $$$setupUI$$$ and adds the day-boundary option,
        // which is set only here.
        this.dispatchDateIntervalField.setExcessiveDateOffsetWarningEnabled(true);
        this.dispatchDateIntervalField.setRequired(true);
        this.dispatchDateIntervalField.setUseDefaultDayBoundary(false);
        this.numberField.setPrivilege(Privilege.CHANGE_INVOICE_NUMBER);
        this.numberField.setDocumentType(DocumentType.INVOICE);
        // The lines table row stays hidden until setLinesTable supplies a component.
        this.linesTableFrame.setVisible(false);
        this.customerPurchaseOrderReferenceField.setVisible(customerPurchaseOrderReferenceFieldVisible);
        boolean isNonFiscal = Party.defaultParty().isNonFiscalParty();
        // The invoice date ends up enabled only for a non-fiscal default party or in sales-book
        // mode; the number field is enabled only for a non-fiscal default party.
        this.invoiceDateField.setEnabled(isNonFiscal || this.salesBookMode);
        this.numberField.setEnabled(isNonFiscal);
        // Picks the checkbox caption by organisation setting: one label when invoice dispatch
        // documents are enabled, another otherwise.
        this.serveAsDispatchDocumentCheckBox.setWidgetI18n(OrganizationUnitSettings.getInstance().isInvoiceDispatchDocumentsEnabled() ? I18n.widgetI18n("InvoiceForm.ServeAsDispatchDocumentLabel") : I18n.widgetI18n("InvoiceForm.DispatchAlsoLabel"));
        // Sales-book mode hides due date, dispatch date, dispatch checkbox and payment reference,
        // and shows the three sales-book number fields instead; normal mode does the reverse.
        this.paymentDueDateAndDaysField.setVisible(!salesBookMode);
        this.paymentDueLabel.setVisible(!salesBookMode);
        this.dispatchDateIntervalField.setVisible(!salesBookMode);
        this.dispatchDateLabel.setVisible(!salesBookMode);
        this.serveAsDispatchDocumentCheckBox.setVisible(!salesBookMode);
        this.paymentReferenceField.setVisible(!salesBookMode);
        this.paymentReferenceLabel.setVisible(!salesBookMode);
        this.salesBookSerialNumberTextField.setVisible(salesBookMode);
        this.salesBookSetNumberTextField.setVisible(salesBookMode);
        this.salesBookInvoiceNumberTextField.setVisible(salesBookMode);
        // In sales-book mode the date starts empty, so checkInvoiceDate rejects the form until the
        // user picks one, and the dispatch checkbox starts selected.
        if (salesBookMode) {
            this.invoiceDateField.setDate(null);
            this.serveAsDispatchDocumentCheckBox.setSelected(true);
        }

    }

    /**
     * Restores only the serial and set numbers from the current user's internal properties; the
     * sales-book invoice number is not persisted.
     */
    private void updateFieldsFromSavedState() {
        InternalUserProperties properties = User.currentUser().getInternalProperties();
        this.salesBookSerialNumberTextField.loadState(properties);
        this.salesBookSetNumberTextField.loadState(properties);
    }

    /**
     * Counterpart of updateFieldsFromSavedState: writes the same two fields to the current user's
     * properties, so the next updateForm pre-fills them.
     */
    public void saveFieldsState() {
        InternalUserProperties properties = User.currentUser().getInternalProperties();
        this.salesBookSerialNumberTextField.saveState(properties);
        this.salesBookSetNumberTextField.saveState(properties);
    }

    /**
     * Adds the component to the centre of the lines frame in grid row 7 and shows that row.
     */
    public void setLinesTable(JComponent linesTable) {
        this.linesTableFrame.add(linesTable);
        this.linesTableFrame.setVisible(true);
    }

    /**
     * Fills every field from the given invoice data, then may show a sales-interval warning
     * dialog, which can throw AbortActionException when the user answers NO.
     */
    public void updateForm(int paymentDueDays, DateTimeInterval dispatchDateInterval, String description, Date invoiceDate, boolean serveAsDispatchDocument, boolean serveAsDispatchDocumentCheckboxEnabled, DocumentNumber invoiceNumber, PaymentReference paymentReference, boolean paymentReferenceEditable, String taxReference, String protectedTaxId, Party vendor, SpecialInvoiceType specialInvoiceType) {
        // Saved sales-book numbers are loaded first, so each call resets those two fields to the
        // last saved values.
        this.updateFieldsFromSavedState();
        // The date is set before the due days and the number, because both the linked due-date
        // field and the generated number depend on it.
        this.invoiceDateField.setSecondsEnabled(true);
        this.invoiceDateField.setDate(invoiceDate);
        this.paymentDueDateAndDaysField.setDays(paymentDueDays);
        this.setDispatchDateInterval(dispatchDateInterval);

        // Tax reference fields show only when fiscalisation is needed, the invoice already has a
        // number and the FISCALISATION_AUT module is off; for a new invoice with a null number
        // they stay hidden.
        boolean showTaxReferences = GlobalSettings.getInstance().isFiscalisationNeeded() && invoiceNumber != null && !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
        this.protectedTaxIdTextField.setVisible(showTaxReferences);
        this.taxReferenceIdTextField.setVisible(showTaxReferences);
        // The special invoice type field is visible only when a type is given.
        this.specialInvoiceTypeTextField.setVisible(specialInvoiceType != null);
        this.specialInvoiceTypeTextField.setText(StringUtils.emptyIfNull(specialInvoiceType));
        DocumentNumberFormatter numberFormatter = InvoiceNumberFormatterProvider.getFormatter();
        // A null number means a new invoice, so one is generated from the invoice date; an
        // existing number is shown with the same formatter.
        if (invoiceNumber == null) {
            // The vendor is defaulted to the current organisation unit only on this path;
            // otherwise the caller's vendor, possibly null, reaches the sales-interval check
            // below.
            if (vendor == null) {
                vendor = Party.currentOrganizationUnit();
            }

            if (this.salesBookMode) {
                // Sales-book numbers use the vendor's fiscalisation business unit code instead of
                // the formatter.
                this.numberField.updateNumberFieldForSalesBook(invoiceDate, OrganizationUnitSettings.get(vendor).getFiscalizationBusinessUnitCode());
            } else {
                this.numberField.updateNumberField(invoiceDate, numberFormatter);
            }
        } else {
            this.numberField.setNumber(invoiceNumber, numberFormatter);
        }

        this.descriptionTextArea.setText(description);
        this.serveAsDispatchDocumentCheckBox.setSelected(serveAsDispatchDocument);
        // Remembers the allowed state on the checkbox so that a later setEnabled(true) does not
        // re-enable a checkbox that this call disabled.
        this.serveAsDispatchDocumentCheckBox.putClientProperty("Enabled", serveAsDispatchDocumentCheckboxEnabled);
        this.serveAsDispatchDocumentCheckBox.setEnabled(serveAsDispatchDocumentCheckboxEnabled);
        this.paymentReferenceField.setEditable(paymentReferenceEditable);
        this.paymentReferenceField.setPaymentReference(paymentReference);
        this.taxReferenceIdTextField.setText(taxReference);
        this.protectedTaxIdTextField.setText(protectedTaxId);
        // The sales-interval check runs last, after the invoice date field has been set, since it
        // reads the date back from the field.
        if (this.areSalesIntervalsInUse()) {
            this.checkInvoiceDateInsideSalesInterval(vendor);
        }

    }

    private boolean areSalesIntervalsInUse() {
        return SalesInterval.areSalesIntervalsInUse();
    }

    /**
     * A single dispatch date arrives as an interval with a null from-date; it is shown in the
     * chooser's from slot with the to-field hidden.
     */
    public void setDispatchDateInterval(DateTimeInterval dispatchDateInterval) {
        if (dispatchDateInterval != null && dispatchDateInterval.getFromDate() == null) {
            // Example: an interval of (null, day D) is shown as from-date D with an empty, hidden
            // to-date, and getDispatchDateInterval turns that back into (null, D).
            this.dispatchDateIntervalField.setDateTimeInterval(new DateTimeInterval(dispatchDateInterval.getToDate(), null));
            this.dispatchDateIntervalField.setToDateFieldVisible(false);
        } else {
            // A full interval or null is shown as is, with both date fields visible.
            this.dispatchDateIntervalField.setDateTimeInterval(dispatchDateInterval);
            this.dispatchDateIntervalField.setToDateFieldVisible(true);
        }

        // The expand button shows only outside sales-book mode and only for a single-date value; a
        // null interval hides it.
        this.showIntervalButton.setVisible(!this.salesBookMode && dispatchDateInterval != null && dispatchDateInterval.getFromDate() == null);
    }

    public Date getInvoiceDate() {
        return this.invoiceDateField.getDate();
    }

    /**
     * Inverse of setDispatchDateInterval: any single date is returned as the to-date of an
     * interval with a null from-date.
     */
    public DateTimeInterval getDispatchDateInterval() {
        // Empty from-date: returns (null, to-date as read by getToDate(true)).
        if (this.dispatchDateIntervalField.getFromDate() == null) {
            return new DateTimeInterval(null, this.dispatchDateIntervalField.getToDate(true));
        } else {
            // Example: from D with no to-date gives (null, D); from D1 to D2 gives the chooser's
            // full interval.
            return this.dispatchDateIntervalField.getToDate() == null ? new DateTimeInterval(null, this.dispatchDateIntervalField.getFromDate()) : this.dispatchDateIntervalField.getDateTimeInterval(false);
        }
    }

    /**
     * The three sales-book getters trim surrounding whitespace; the description and customer PO
     * getters return the text untrimmed.
     */
    public String getSalesBookSerialNumber() {
        return this.salesBookSerialNumberTextField.getText().trim();
    }

    public String getSalesBookSetNumber() {
        return this.salesBookSetNumberTextField.getText().trim();
    }

    public String getSalesBookInvoiceNumber() {
        return this.salesBookInvoiceNumberTextField.getText().trim();
    }

    public String getDescription() {
        return this.descriptionTextArea.getText();
    }

    public int getPaymentDueDays() {
        return this.paymentDueDateAndDaysField.getDays();
    }

    /**
     * Delegates to the number field exactly as isNumberEntered does.
     */
    public boolean isInvoiceNumberEntered() {
        return this.numberField.isEntered();
    }

    public DocumentNumber getInvoiceNumber() {
        return this.numberField.getNumber();
    }

    public PaymentReference getPaymentReference() {
        return this.paymentReferenceField.getPaymentReference();
    }

    public boolean isServeAsDispatchDocument() {
        return this.serveAsDispatchDocumentCheckBox.isSelected();
    }

    public String getCustomerPurchaseOrderReference() {
        return this.customerPurchaseOrderReferenceField.getText();
    }

    /**
     * Checks the invoice date before the dispatch date, so when both are missing only the date
     * error is thrown.
     */
    public void assertFormDataValid() {
        this.checkInvoiceDate();
        this.checkDispatchDate();
    }

    /**
     * Skipped when the organisation unit is flagged as a sales-interval checking exception;
     * otherwise looks up the invoice date in the vendor's sales intervals.
     */
    private void checkInvoiceDateInsideSalesInterval(Party vendor) {
        if (!OrganizationUnitSettings.getInstance().isSalesIntervalCheckingException()) {
            Date invoiceDate = this.getInvoiceDate();
            // Opens a dedicated Hibernate session for the lookup; the finally block closes it
            // whether the lookup, the dialog or the abort throws.
            Session session = HibernateUtils.createSession();

            try {
                boolean isInSalesInterval = SalesIntervalDAO.getInstance(session).isInSalesInterval(vendor, invoiceDate, false);
                if (!isInSalesInterval) {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, I18n.i18n("InvoiceForm.DateOutsideSalesIntervalDialog.Message", "Invoice date is outside any sales interval.\\nAre you sure you want to issue invoice outside sales interval?"), I18n.i18n("InvoiceForm.DateOutsideSalesIntervalDialog.Title", "Invoice date"), MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
                    // Only an explicit NO aborts; any other answer lets the caller continue with a
                    // date outside every sales interval.
                    if (answer == MgOptionPaneAnswer.NO) {
                        throw new AbortActionException();
                    }
                }
            } finally {
                session.close();
            }
        }

    }

    /**
     * Throws a required-field error naming the dispatchDateInterval property of Invoice when the
     * chooser holds an empty interval.
     */
    private void checkDispatchDate() {
        if (this.dispatchDateIntervalField.getDateTimeInterval().isEmpty()) {
            throw new FieldRequiredException(Invoice.class, "dispatchDateInterval");
        }
    }

    /**
     * Passes the date chooser along with the localised message, tying the error to that field.
     */
    private void checkInvoiceDate() {
        if (this.invoiceDateField.getDate() == null) {
            throw new FieldValidationException(I18n.i18n("InvoiceForm.NoDateEntered", "You need to enter invoice date!"), this.invoiceDateField);
        }
    }

    /**
     * Compares the given number with the one currently in the number field.
     */
    public boolean isNumberModified(DocumentNumber number) {
        return this.numberField.isModified(number);
    }

    public DocumentNumberField getNumberField() {
        return this.numberField;
    }

    public void setServeAsDispatchDocumentCheckboxVisible(boolean visible) {
        this.serveAsDispatchDocumentCheckBox.setVisible(visible);
    }

    public boolean isNumberEntered() {
        return this.numberField.isEntered();
    }

    /**
     * Besides enabling the panel, switches each editable field's editability to match.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.invoiceDateField.setEditable2(enabled);
        this.paymentDueDateAndDaysField.setEditable(enabled);
        this.descriptionTextArea.setEditable(enabled);
        this.paymentReferenceField.setEditable(enabled);
        this.dispatchDateIntervalField.setEditable(enabled);
        // The checkbox is enabled only when enabled is true and updateForm stored true under
        // "Enabled"; a missing property counts as FALSE, so before updateForm it stays disabled.
        this.serveAsDispatchDocumentCheckBox.setEnabled(enabled && ObjectUtils.coalesce(new Boolean[]{(Boolean) this.serveAsDispatchDocumentCheckBox.getClientProperty("Enabled"), Boolean.FALSE}));
        this.customerPurchaseOrderReferenceField.setEditable(false);
        this.showIntervalButton.setEnabled(enabled);
    }

    /**
     * Builds the grid of 9 rows and 6 columns: row 0 number, date and due days; row 1 reference,
     * dispatch and checkbox; row 2 customer PO; rows 3 and 4 sales-book numbers; row 5 tax fields;
     * row 6 special type; row 7 lines table; row 8 note.
     */
    private void $$$setupUI$$$() {
        this.mainPanel = new JPanel();
        this.mainPanel.setLayout(new GridLayoutManager(9, 6, new Insets(0, 0, 0, 0), -1, -1));
        this.linesTableFrame = new JPanel();
        this.linesTableFrame.setLayout(new BorderLayout(0, 0));
        // The lines table spans all six columns of row 7.
        this.mainPanel.add(this.linesTableFrame, new GridConstraints(7, 0, 1, 6, 0, 3, 3, 5, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        MgLabel invoiceNumberLabel = new MgLabel();
        invoiceNumberLabel.setText("Invoice Number:");
        invoiceNumberLabel.setZz_i18n("InvoiceForm.InvoiceNumberLabel");
        this.mainPanel.add(invoiceNumberLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.numberField = new DocumentNumberField();
        this.numberField.setRequired(true);
        this.mainPanel.add(this.numberField, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        MgLabel invoiceDateLabel = new MgLabel();
        invoiceDateLabel.setText("Invoice date:");
        invoiceDateLabel.setZz_i18n("InvoiceForm.InvoiceDateLabel");
        this.mainPanel.add(invoiceDateLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.invoiceDateField = new JDateTimeChooser();
        this.invoiceDateField.setExcessiveDateOffsetWarningEnabled(true);
        this.invoiceDateField.setRequired(true);
        this.mainPanel.add(this.invoiceDateField, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        // The note labels sit in a nested two-row panel in column 0 of row 8, while the scroll
        // pane spans columns 1 to 5 of that row.
        this.mainPanel.add(descriptionPanel, new GridConstraints(8, 0, 1, 1, 1, 1, 3, 3, (Dimension)null, new Dimension(73, 46), (Dimension)null, 0, false));
        MgLabel shownOnDocumentLabel = new MgLabel();
        // Keeps the label's font name and style but shrinks it to size 9 for the small caption.
        shownOnDocumentLabel.setFont(new Font(shownOnDocumentLabel.getFont().getName(), shownOnDocumentLabel.getFont().getStyle(), 9));
        shownOnDocumentLabel.setText("(shown on invoice)");
        shownOnDocumentLabel.setVerticalAlignment(1);
        shownOnDocumentLabel.setZz_i18n("InvoiceForm.ShownOnDocumentLabel");
        descriptionPanel.add(shownOnDocumentLabel, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Note:");
        descriptionLabel.setToolTipText("This comment is visible on invoice");
        descriptionLabel.setZz_i18n("InvoiceForm.DescriptionLabel");
        descriptionPanel.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        JScrollPane descriptionScrollPane = new JScrollPane();
        this.mainPanel.add(descriptionScrollPane, new GridConstraints(8, 1, 1, 5, 0, 3, 3, 2, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.descriptionTextArea = new MgTextArea();
        this.descriptionTextArea.setColumns(40);
        this.descriptionTextArea.setEnabled(true);
        this.descriptionTextArea.setLineWrap(true);
        this.descriptionTextArea.setRows(3);
        this.descriptionTextArea.setWrapStyleWord(false);
        descriptionScrollPane.setViewportView(this.descriptionTextArea);
        this.paymentReferenceLabel = new MgLabel();
        this.paymentReferenceLabel.setText("Reference:");
        this.paymentReferenceLabel.setZz_i18n("InvoiceForm.ReferenceLabel");
        this.mainPanel.add(this.paymentReferenceLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.paymentReferenceField = new JPaymentReferenceField();
        // Starts read-only; updateForm and setEnabled later set the reference field's editability.
        this.paymentReferenceField.setEditable(false);
        this.mainPanel.add(this.paymentReferenceField, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        this.dispatchDateLabel = new MgLabel();
        this.dispatchDateLabel.setText("Dispatch date:");
        this.dispatchDateLabel.setZz_i18n("InvoiceForm.DispatchDescriptionLabel");
        this.mainPanel.add(this.dispatchDateLabel, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        MgLabel jirLabel = new MgLabel();
        jirLabel.setText("Jir:");
        jirLabel.setZz_i18n("InvoiceForm.JirLabel");
        this.mainPanel.add(jirLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        // The tax reference fields and the special type field are read-only but kept enabled, and
        // are filled only by updateForm.
        this.taxReferenceIdTextField = new MgTextField();
        this.taxReferenceIdTextField.setBackground(new Color(-1));
        this.taxReferenceIdTextField.setEditable(false);
        this.taxReferenceIdTextField.setEnabled(true);
        // Spans columns 1 to 3 of row 5, leaving columns 4 and 5 for the second label and field.
        this.mainPanel.add(this.taxReferenceIdTextField, new GridConstraints(5, 1, 1, 3, 8, 1, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        MgLabel zkiLabel = new MgLabel();
        zkiLabel.setText("Za\u0161.kod:");
        zkiLabel.setZz_i18n("InvoiceForm.ZkiLabel");
        this.mainPanel.add(zkiLabel, new GridConstraints(5, 4, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.serveAsDispatchDocumentCheckBox = new MgCheckBox();
        this.serveAsDispatchDocumentCheckBox.setText("Use also for dispatch document");
        this.serveAsDispatchDocumentCheckBox.setZz_i18n("InvoiceForm.ServeAsDispatchDocumentLabel");
        this.mainPanel.add(this.serveAsDispatchDocumentCheckBox, new GridConstraints(1, 5, 1, 1, 8, 0, 4, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.protectedTaxIdTextField = new MgTextField();
        this.protectedTaxIdTextField.setBackground(new Color(-1));
        this.protectedTaxIdTextField.setEditable(false);
        this.protectedTaxIdTextField.setEnabled(true);
        this.mainPanel.add(this.protectedTaxIdTextField, new GridConstraints(5, 5, 1, 1, 8, 1, 2, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        this.customerPurchaseOrderReferenceField = new MgTextField();
        this.customerPurchaseOrderReferenceField.setVisible(true);
        this.mainPanel.add(this.customerPurchaseOrderReferenceField, new GridConstraints(2, 1, 1, 1, 8, 0, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        MgLabel customerPurchaseOrderReferenceLabel = new MgLabel();
        customerPurchaseOrderReferenceLabel.setText("Customer's PO number:");
        customerPurchaseOrderReferenceLabel.setZz_i18n("SalesOrderBasicsForm.CustomerPurchaseOrderReferenceLabel");
        this.mainPanel.add(customerPurchaseOrderReferenceLabel, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.paymentDueDateAndDaysField = new JDateAndDaysField();
        this.mainPanel.add(this.paymentDueDateAndDaysField, new GridConstraints(0, 5, 1, 1, 8, 0, 4, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.paymentDueLabel = new MgLabel();
        this.paymentDueLabel.setText("Payment due days:");
        this.paymentDueLabel.setZz_i18n("InvoiceForm.PaymentDueDaysLabel");
        this.mainPanel.add(this.paymentDueLabel, new GridConstraints(0, 4, 1, 1, 4, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        JPanel dispatchDatePanel = new JPanel();
        dispatchDatePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // Nested one-row panel keeps the dispatch chooser and the expand button side by side
        // across columns 3 and 4 of row 1.
        this.mainPanel.add(dispatchDatePanel, new GridConstraints(1, 3, 1, 2, 0, 3, 3, 3, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.dispatchDateIntervalField = new JDateIntervalChooser();
        this.dispatchDateIntervalField.setExcessiveDateOffsetWarningEnabled(true);
        this.dispatchDateIntervalField.setRequired(true);
        dispatchDatePanel.add(this.dispatchDateIntervalField, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.showIntervalButton = new MgButton();
        this.showIntervalButton.setText("Enter from-to");
        this.showIntervalButton.setZz_i18n("InvoiceFieldsForm.EnterDateFromToButton");
        dispatchDatePanel.add(this.showIntervalButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        MgLabel salesBookSerialNumberLabel = new MgLabel();
        salesBookSerialNumberLabel.setText("Sales book serial no.:");
        salesBookSerialNumberLabel.setZz_i18n("SalesOrderBasicsForm.SalesBookSerialNumberLabel");
        this.mainPanel.add(salesBookSerialNumberLabel, new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.salesBookSerialNumberTextField = new MgTextField();
        // The component names on the serial and set fields give them distinct identities, which
        // the saved-state load and save rely on.
        this.salesBookSerialNumberTextField.setName("InvoiceFieldsForm.salesBookSerialNumberMgTextField");
        this.mainPanel.add(this.salesBookSerialNumberTextField, new GridConstraints(3, 1, 1, 1, 8, 1, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        MgLabel salesBookSetNumberLabel = new MgLabel();
        salesBookSetNumberLabel.setText("Sales book set no.:");
        salesBookSetNumberLabel.setZz_i18n("SalesOrderBasicsForm.SalesBookSetNumberLabel");
        this.mainPanel.add(salesBookSetNumberLabel, new GridConstraints(3, 2, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.salesBookSetNumberTextField = new MgTextField();
        this.salesBookSetNumberTextField.setName("InvoiceFieldsForm.salesBookSetNumberMgTextField");
        this.mainPanel.add(this.salesBookSetNumberTextField, new GridConstraints(3, 3, 1, 1, 8, 1, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        MgLabel salesBookInvoiceNumberLabel = new MgLabel();
        salesBookInvoiceNumberLabel.setText("Sales book invoice no.:");
        salesBookInvoiceNumberLabel.setZz_i18n("SalesOrderBasicsForm.SalesBookInvoiceNumberLabel");
        this.mainPanel.add(salesBookInvoiceNumberLabel, new GridConstraints(4, 0, 1, 1, 9, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.salesBookInvoiceNumberTextField = new MgTextField();
        this.mainPanel.add(this.salesBookInvoiceNumberTextField, new GridConstraints(4, 1, 1, 1, 8, 1, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        MgLabel specialInvoiceTypeLabel = new MgLabel();
        specialInvoiceTypeLabel.setText("Special invoice type:");
        specialInvoiceTypeLabel.setZz_i18n("InvoiceForm.SpecialInvoiceTypeLabel");
        this.mainPanel.add(specialInvoiceTypeLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null, 0, false));
        this.specialInvoiceTypeTextField = new MgTextField();
        this.specialInvoiceTypeTextField.setBackground(new Color(-1));
        this.specialInvoiceTypeTextField.setEditable(false);
        this.specialInvoiceTypeTextField.setEnabled(true);
        this.mainPanel.add(this.specialInvoiceTypeTextField, new GridConstraints(6, 1, 1, 3, 8, 1, 4, 0, (Dimension)null, new Dimension(150, -1), (Dimension)null, 0, false));
        // Associates each label with the component it describes, after all components exist.
        invoiceNumberLabel.setLabelFor(this.numberField);
        invoiceDateLabel.setLabelFor(this.invoiceDateField);
        shownOnDocumentLabel.setLabelFor(this.descriptionTextArea);
        descriptionLabel.setLabelFor(this.descriptionTextArea);
        this.paymentReferenceLabel.setLabelFor(this.paymentReferenceField);
        this.dispatchDateLabel.setLabelFor(this.dispatchDateIntervalField);
        jirLabel.setLabelFor(this.taxReferenceIdTextField);
        zkiLabel.setLabelFor(this.protectedTaxIdTextField);
        customerPurchaseOrderReferenceLabel.setLabelFor(this.customerPurchaseOrderReferenceField);
        this.paymentDueLabel.setLabelFor(this.paymentDueDateAndDaysField);
        salesBookSerialNumberLabel.setLabelFor(this.salesBookSerialNumberTextField);
        salesBookSetNumberLabel.setLabelFor(this.salesBookSetNumberTextField);
        salesBookInvoiceNumberLabel.setLabelFor(this.salesBookInvoiceNumberTextField);
        specialInvoiceTypeLabel.setLabelFor(this.specialInvoiceTypeTextField);
    }

    /**
     * Returns the inner grid panel, not this BorderLayout wrapper.
     */
    public JComponent $$$getRootComponent$$$() {
        return this.mainPanel;
    }

    /**
     * Reacts to invoice date changes outside sales-book mode by regenerating the number and
     * pre-filling the dispatch date.
     */
    private class MyInvoiceDateActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Regenerates the number from the new date through the one-argument overload, without
            // the formatter used in updateForm.
            InvoiceFieldsForm.this.numberField.updateNumberField(InvoiceFieldsForm.this.invoiceDateField.getDate());
            // Copies the invoice date into the dispatch field only when a date is set and the user
            // has entered no dispatch date, so a typed dispatch date is never overwritten.
            if (InvoiceFieldsForm.this.invoiceDateField.getDate() != null && !InvoiceFieldsForm.this.dispatchDateIntervalField.isEntered()) {
                InvoiceFieldsForm.this.dispatchDateIntervalField.setDateTimeInterval(InvoiceFieldsForm.this.invoiceDateField.getDateTimeInterval());
            }

        }
    }
}
