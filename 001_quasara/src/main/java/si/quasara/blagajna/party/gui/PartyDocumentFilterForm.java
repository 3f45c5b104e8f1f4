/*
 * Builds the list of documents for one party: issued invoices where the party is the purchaser,
 * received invoices where it is the vendor, and payments on orders tied to that party. getList
 * reads the checkboxes, stores their state in the current user's internal properties, then hands
 * off to the static findRows. findRows runs up to three HQL queries and attaches each payment to
 * the issued invoice whose document number it carries. It then sorts the combined list. The
 * constructor builds the widgets before restoring stored checkbox values, and setParty must be
 * called before getList or getDescription, both of which use the party field.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.MadePayment;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyDocumentSummary;
import si.quasara.blagajna.party.data.common.PartyDocumentSummaryType;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class PartyDocumentFilterForm extends JFilter {

    /**
     * Keys under which each checkbox's boolean state is kept in the user's internal properties;
     * they are read in initFromInternalProperties and written in saveFilterFormState, so both
     * sides must use the same constant.
     */
    private static final String INCLUDE_INVOICES_CHECKBOX_PROPERTY_KEY = "PartyDocumentFilterForm.includeInvoicesCheckBox";
    private static final String INCLUDE_RECEIPT_DOC_CHECKBOX_PROPERTY_KEY = "PartyDocumentFilterForm.includeReceiptDocumentsCheckBox";
    private static final String INCLUDE_ONLY_OPEN_ONES_CHECKBOX_PROPERTY_KEY = "PartyDocumentFilterForm.includeOnlyOpenOnesCheckBox";
    private static final String CALCULATE_INTEREST_CHECKBOX_PROPERTY_KEY = "PartyDocumentFilterForm.calculateInterestCheckBox";
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private JPanel mainPanel;
    private MgCheckBox includeInvoicesCheckBox;
    private MgCheckBox includeReceiptDocumentsCheckBox;
    private JPanel filterButtonsPanel;
    private MgCheckBox includeOnlyOpenOnesCheckBox;
    private MgCheckBox calculateInterestCheckBox;

    /**
     * Party whose documents are listed; it is bound as the query parameter in every query and
     * supplies the filter description.
     */
    private Party party;

    /**
     * Order matters here: $$$setupUI$$$ creates every widget field, so restoring properties before
     * it would dereference null fields, and initFilter receives filterButtonsPanel only after that
     * panel exists.
     */
    public PartyDocumentFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
        initFromInternalProperties(internalProperties);
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    /**
     * A missing stored value yields false, so a user with no saved state starts with all four
     * boxes unticked, whatever $$$setupUI$$$ set as their defaults.
     */
    private void initFromInternalProperties(InternalUserProperties internalProperties) {
        dateIntervalChooser.setStorageKey("PartyDocumentFilterForm.dateIntervalChooser");
        includeInvoicesCheckBox.setSelected(
                internalProperties.getBooleanProperty(INCLUDE_INVOICES_CHECKBOX_PROPERTY_KEY, false)
        );
        includeReceiptDocumentsCheckBox.setSelected(
                internalProperties.getBooleanProperty(INCLUDE_RECEIPT_DOC_CHECKBOX_PROPERTY_KEY, false)
        );
        includeOnlyOpenOnesCheckBox.setSelected(
                internalProperties.getBooleanProperty(INCLUDE_ONLY_OPEN_ONES_CHECKBOX_PROPERTY_KEY, false)
        );
        calculateInterestCheckBox.setSelected(
                internalProperties.getBooleanProperty(CALCULATE_INTEREST_CHECKBOX_PROPERTY_KEY, false)
        );
    }

    /**
     * Only reports the checkbox; nothing in this form uses it when building the query.
     */
    public boolean isInterestVisible() {
        return this.calculateInterestCheckBox.isSelected();
    }

    @Override
    public String getDescription() {
        // Throws NullPointerException if setParty was never called, since party is dereferenced
        // directly.
        return party.getName();
    }

    /**
     * Writes all four checkbox states on every query, including the interest box, which does not
     * affect the results here.
     */
    private void saveFilterFormState() {
        InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
        internalProperties.setProperty(INCLUDE_INVOICES_CHECKBOX_PROPERTY_KEY,
                includeInvoicesCheckBox.isSelected());
        internalProperties.setProperty(INCLUDE_RECEIPT_DOC_CHECKBOX_PROPERTY_KEY,
                includeReceiptDocumentsCheckBox.isSelected());
        internalProperties.setProperty(INCLUDE_ONLY_OPEN_ONES_CHECKBOX_PROPERTY_KEY,
                includeOnlyOpenOnesCheckBox.isSelected());
        internalProperties.setProperty(CALCULATE_INTEREST_CHECKBOX_PROPERTY_KEY,
                calculateInterestCheckBox.isSelected());
    }

    /**
     * Saves the form state before querying, so the choice is kept even if a query then fails.
     */
    @Override
    public Collection getList(Session session, Integer maxResults) {
        DateTimeInterval dateInterval = dateIntervalChooser.getDateTimeInterval();
        boolean includeInvoices = includeInvoicesCheckBox.isSelected();
        boolean includeReceiptDocuments = includeReceiptDocumentsCheckBox.isSelected();
        boolean includeOnlyOpenOnes = includeOnlyOpenOnesCheckBox.isSelected();
        // Having neither document kind ticked means both: the local flags are forced to true, but
        // the boxes stay unticked, and that unticked state is what gets saved.
        if (!includeInvoices && !includeReceiptDocuments) {
            includeInvoices = true;
            includeReceiptDocuments = true;
        }
        saveFilterFormState();
        return findRows(session, maxResults, party, dateInterval, includeInvoices, includeReceiptDocuments,
                includeOnlyOpenOnes);
    }

    /**
     * The three lists are merged before linking, because a payment can only be attached once its
     * invoice summary is in the same list; sorting uses PartyDocumentSummary's natural order and
     * runs last. maxResults limits each invoice query on its own and the payment query not at all,
     * so the result can hold more rows than maxResults.
     */
    public static List<PartyDocumentSummary> findRows(Session session, Integer maxResults,
                                                      Party party, DateTimeInterval dateInterval,
                                                      boolean includeInvoices, boolean includeReceiptDocuments,
                                                      boolean includeOnlyOpenOnes) {
        List<PartyDocumentSummary> list = new ArrayList<PartyDocumentSummary>();
        if (includeInvoices)
            list.addAll(findInvoices(session, maxResults, party, dateInterval, includeOnlyOpenOnes));
        if (includeReceiptDocuments)
            list.addAll(findReceivedInvoices(session, maxResults, party, dateInterval, includeOnlyOpenOnes));
        // Payments are always fetched; the two flags only decide whether purchaser-side,
        // vendor-side or both kinds of orders qualify.
        list.addAll(findPayments(session, party, dateInterval, includeInvoices, includeReceiptDocuments, includeOnlyOpenOnes));
        associatePaymentsWithInvoices(list);
        Collections.sort(list);
        return list;
    }

    private static List<PartyDocumentSummary> findInvoices(Session session, Integer maxResults, Party party,
                                                       DateTimeInterval dateInterval, boolean includeOnlyOpenOnes) {
        List<PartyDocumentSummary> list = new ArrayList<PartyDocumentSummary>();
        // Correlated subquery summing the accepted payments on invoice i that fall inside the date
        // interval; COALESCE turns "no payments" into 0 instead of null, which the BigDecimal cast
        // below relies on.
        String moneyPaid = "(SELECT COALESCE(sum(ap.moneyPaidInOrderCurrency.amount), 0) FROM AcceptedPayment ap " +
                "WHERE ap.invoice = i " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ap.timestamp")
                + ")";
        // Column positions matter: 0 order, 1 document timestamp, 2 gross total, 3 number, 4 due
        // date, 5 paid sum, 6 invoice id, read by index in the loop.
        String hql = "SELECT o, i.documentTimestamp, i.grossTotal, i.number, i.paymentDueDate , " + moneyPaid + ", i.id " +
                "FROM Invoice i JOIN i.order o JOIN o.purchaser p WHERE p.party = :purchaserParty AND i.cancelled = false "
                + (includeOnlyOpenOnes ? "AND o.status = 'OPEN' " : "")
                + (dateInterval.isEmpty() ? ""
                : " AND (i.id IN (" +
                "SELECT ape.invoice.id " +
                "   FROM AcceptedPayment ape " +
                "   JOIN ape.order o " +
                "   JOIN o.purchaser p " +
                "   WHERE ape.order.purchaserParty = :purchaserParty"
                +  DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ape.timestamp")
                + ") "
                + DateTimeInterval.Hql.createDateIntervalCondition("OR", dateInterval, "i.documentTimestamp")
                + ") ");

        Query queryInvoices;
        queryInvoices = session.createQuery(hql);
        if (maxResults != null) {
            queryInvoices.setMaxResults(maxResults);
        }
        // Both the outer query and the subquery use :purchaserParty, so this single binding serves
        // both.
        queryInvoices.setParameter("purchaserParty", party);
        // Binds whatever parameters the date-interval conditions above introduced; it must come
        // after createQuery and uses the same interval.
        DateTimeInterval.Hql.setQueryParameters(queryInvoices, dateInterval);

        for (Object o : queryInvoices.list()) {
            Object[] row = (Object[]) o;
            Money invoiceAmount = (Money) row[2];
            // The summed payment amount has no currency of its own, so it takes the invoice's
            // currency.
            Money paid = new Money((BigDecimal) row[5], invoiceAmount.getCurrency());
            // The balance is paid minus gross: a 100 invoice with 30 paid gives -70, a negative
            // debit for the party; fully paid gives 0.
            PartyDocumentSummary summary = new PartyDocumentSummary(
                    (SalesOrder) row[0],
                    PartyDocumentSummaryType.INVOICE,
                    (Date) row[4],
                    (Long)row[6],
                    (DocumentNumber) row[3],
                    invoiceAmount,
                    null,
                    (Date) row[1], //timestamp
                    invoiceAmount.negate().add(paid) //debit means this party owns money
            );
            list.add(summary);
        }
        return list;
    }

    private static List<PartyDocumentSummary> findReceivedInvoices(Session session, Integer maxResults, Party party,
                                                               DateTimeInterval dateInterval, boolean includeOnlyOpenOnes) {
        List<PartyDocumentSummary> list = new ArrayList<PartyDocumentSummary>();
        // Unlike issued invoices, the paid figure is the order's paidTotalAmount, not limited by
        // the date interval, and the date filter applies only to the received invoice's document
        // timestamp; consignment purchases are left out.
        String hql = "SELECT DISTINCT po, ri.documentTimestamp, po.grossTotal, ri.number, ri.paymentDueDate, po.paidTotalAmount, ri.id \n" +
                "FROM ReceivedInvoice ri \n" +
                "JOIN ri.order po \n" +
                "WHERE po.vendorParty = :vendorParty \n" +
                "AND po.purchaseOrderType != 'CONSIGNMENT_PURCHASE' \n" +
                "AND ri.cancelled = false \n" +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ri.documentTimestamp");
        // The open-only condition is appended after the date condition, so it follows whatever
        // text that condition produced.
        if (includeOnlyOpenOnes)
            hql += "AND po.status = 'OPEN' \n";

        Query receiptDocumentsQuery;
        receiptDocumentsQuery = session.createQuery(hql);
        if (maxResults != null) {
            receiptDocumentsQuery.setMaxResults(maxResults);
        }
        receiptDocumentsQuery.setParameter("vendorParty", party);
        DateTimeInterval.Hql.setQueryParameters(receiptDocumentsQuery, dateInterval);

        for (Object o : receiptDocumentsQuery.list()) {
            Object[] row = (Object[]) o;
            // Column positions match the SELECT: 0 purchase order, 1 timestamp, 2 order gross
            // total, 3 number, 4 due date, 5 paid total, 6 received invoice id.
            Money purchaseTotalAmount = (Money) row[2];
            Money paid = new Money((BigDecimal) row[5], purchaseTotalAmount.getCurrency());
            // The amount goes into the second money slot and the balance is total minus paid, the
            // opposite sign of issued invoices: a 100 purchase with 30 paid gives 70.
            PartyDocumentSummary summary = new PartyDocumentSummary(
                    (PurchaseOrder) row[0],
                    PartyDocumentSummaryType.RECEIVED_INVOICE,
                    (Date) row[4],
                    (Long)row[6],
                    (DocumentNumber) row[3],
                    null,
                    purchaseTotalAmount,
                    (Date) row[1], //timestamp
                    purchaseTotalAmount.subtract(paid)
            );
            list.add(summary);
        }
        return list;
    }

    private static List<PartyDocumentSummary> findPayments(Session session, Party party,
                                                       DateTimeInterval dateInterval, boolean includeInvoices,
                                                       boolean includeReceiptDocuments, boolean includeOnlyOpenOnes) {
        List<PartyDocumentSummary> list = new ArrayList<PartyDocumentSummary>();

        // The CASE yields the invoice number only for accepted payments, and the LEFT JOIN keeps
        // payments without an invoice; that number later links a payment to its issued invoice.
        String hql = "SELECT p, p.timestamp, \n" +
                "(CASE WHEN p.class = AcceptedPayment THEN i.number ELSE null END), \n" +
                "p.moneyPaidInOrderCurrency, \n" +
                "o FROM Payment p LEFT JOIN p.invoice i JOIN p.order o WHERE (" +
                (includeInvoices ? "o.purchaserParty = :party " : "") +
                ((includeInvoices && includeReceiptDocuments) ? " OR ": "") +
                (includeReceiptDocuments ? "o.vendorParty = :party " : "") + ") \n" +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "p.timestamp");
        if (includeOnlyOpenOnes)
            hql += " AND o.status = 'OPEN'";

        Query queryPayments = session.createQuery(hql);
        // The parameter is bound only when one of the two conditions above mentions :party.
        if (includeInvoices || includeReceiptDocuments)
            queryPayments.setParameter("party", party);
        DateTimeInterval.Hql.setQueryParameters(queryPayments, dateInterval);

        for (Object o : queryPayments.list()) {
            Object[] row = (Object[]) o;
            Payment payment = (Payment) row[0];
            // An accepted payment is recorded as a credit and a made payment as a debit; a payment
            // of any other subclass gets null for both.
            Money creditAmount = payment instanceof AcceptedPayment ? (Money) row[3] : null;
            Money debitAmount = payment instanceof MadePayment ? (Money) row[3] : null;
            list.add(new PartyDocumentSummary(
                    (Order) row[4],
                    payment,
                    PartyDocumentSummaryType.PAYMENT,
                    null,
                    null,
                    (DocumentNumber) row[2],
                    debitAmount,
                    creditAmount,
                    (Date) row[1]
            ));
        }
        return list;
    }

    /**
     * Only payments with a document number can match, which per the query above means accepted
     * payments tied to an invoice; a payment whose invoice did not make it into the list stays
     * unattached but still appears on its own.
     */
    private static void associatePaymentsWithInvoices(List<PartyDocumentSummary> list) {
        Map<DocumentNumber, PartyDocumentSummary> invoices = getInvoiceSummaries(list);
        for (PartyDocumentSummary summary : list) {
            DocumentNumber documentNumber = summary.getDocumentNumber();
            if (summary.getDocumentType().equals(PartyDocumentSummaryType.PAYMENT)
                    && documentNumber != null
                    && invoices.containsKey(documentNumber))
                invoices.get(documentNumber).addPaymentSummary(summary);
        }
    }

    /**
     * Only issued invoices (type INVOICE) go into the map, not received ones; if two invoices have
     * equal document numbers, the later one in the list replaces the earlier and receives the
     * payments.
     */
    private static Map<DocumentNumber, PartyDocumentSummary> getInvoiceSummaries(List<PartyDocumentSummary> list) {
        Map<DocumentNumber, PartyDocumentSummary> invoices = new HashMap<DocumentNumber, PartyDocumentSummary>();
        for (PartyDocumentSummary summary : list) {
            if (summary.getDocumentType().equals(PartyDocumentSummaryType.INVOICE))
                invoices.put(summary.getDocumentNumber(), summary);
        }
        return invoices;
    }

    /**
     * Must be called before getList or getDescription.
     */
    public void setParty(Party party) {
        this.party = party;
    }

    /**
     * Reads the chooser's current value each time; nothing is cached.
     */
    public DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    /**
     * Changes only the checkbox; the stored user property is updated on the next getList call.
     */
    public void setIncludeInvoices(boolean includeInvoices) {
        this.includeInvoicesCheckBox.setSelected(includeInvoices);
    }

    public void setIncludeReceiptDocuments(boolean includeReceiptDocuments) {
        this.includeReceiptDocumentsCheckBox.setSelected(includeReceiptDocuments);
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        this.dateIntervalChooser.setDateTimeInterval(dateInterval);
    }
    
    /**
     * Lays out a two-row, five-column grid: row 0 holds the date chooser across columns 0 to 3 and
     * the filter button panel in column 4; row 1 holds the four checkboxes in columns 0 to 3.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        includeReceiptDocumentsCheckBox = new MgCheckBox();
        includeReceiptDocumentsCheckBox.setSelectedDefault(true);
        includeReceiptDocumentsCheckBox.setText("Include received receipt documents");
        includeReceiptDocumentsCheckBox.setZz_i18n("PartyDocumentFilterForm.InclideRecivedReceiptDocumentsCheckBox");
        mainPanel.add(includeReceiptDocumentsCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        includeInvoicesCheckBox = new MgCheckBox();
        includeInvoicesCheckBox.setSelectedDefault(true);
        includeInvoicesCheckBox.setText("Include issued invoices");
        includeInvoicesCheckBox.setZz_i18n("PartyDocumentFilterForm.InclideInvoicesCheckBox");
        mainPanel.add(includeInvoicesCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        includeOnlyOpenOnesCheckBox = new MgCheckBox();
        includeOnlyOpenOnesCheckBox.setSelectedDefault(true);
        includeOnlyOpenOnesCheckBox.setText("Include only opened ones");
        includeOnlyOpenOnesCheckBox.setZz_i18n("PartyDocumentFilterForm.InclideOnlyOpenedOnesCheckBox");
        mainPanel.add(includeOnlyOpenOnesCheckBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        calculateInterestCheckBox = new MgCheckBox();
        calculateInterestCheckBox.setSelectedDefault(false);
        calculateInterestCheckBox.setText("Calculate interest");
        calculateInterestCheckBox.setZz_i18n("PartyDocumentFilterForm.CalculateInterestCheckBox");
        mainPanel.add(calculateInterestCheckBox, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }
    
    /**
     * Returns the same panel the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
