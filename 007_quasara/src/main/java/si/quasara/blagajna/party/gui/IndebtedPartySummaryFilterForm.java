/*
 * Builds a filter panel that finds open invoices and sums them into one DebtSummary per customer.
 * getList reads the date choosers, check boxes and org unit box, and assembles an HQL query from
 * string fragments. The private helpers supply correlated subqueries that refer to the outer alias
 * pp. It binds only the parameters whose clauses were added, then walks the result rows. Rows with
 * the same customer id are folded into one summary through update, and customers whose summed debt
 * is null or zero are dropped. The constructor builds the layout with $$$setupUI$$$ before it
 * touches any field.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.CustomerOwner;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.common.UserException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

/**
 * Passes the query limit constant to JFilter and hands it filterButtonsPanel through initFilter;
 * getList and getDescription are the overridden hooks this form supplies.
 */
public class IndebtedPartySummaryFilterForm extends JFilter {
    private OrganizationUnitComboBox orgUnitComboBox;
    private MgLabel issuedInLabel;
    /**
     * Optional upper bound on invoice document time. getList widens it to the end of the chosen
     * day and, with the payments check box on, also uses it to bound which payments are counted.
     */
    private JDateChooser issuedTillDateChooser;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    /**
     * Mandatory even when only-overdue is off, because getList also passes this date to every
     * DebtSummary it creates.
     */
    private JDateChooser overDueDateChooser;
    /**
     * When selected, paid amounts are summed from AcceptedPayment rows up to the end date instead
     * of read from the invoice's stored paid total.
     */
    private MgCheckBox ignorePaymentsAfterEndDateCheckBox;
    /**
     * Its text is reused as the caption prefix in getDescription.
     */
    private MgLabel issuedTillEndOfDayLabel;
    /**
     * Adds a strict paymentDueDate < overdue date condition to the invoice query.
     */
    private MgCheckBox includeOnlyOverdueInvoicesCheckBox;

    public IndebtedPartySummaryFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Creates every component and assigns the fields, so it must run before mainPanel is added
        // or any field is used.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
        // An empty selection is allowed and means all units; getList then gets null and leaves out
        // the vendor condition.
        orgUnitComboBox.setNullElementEnabled(true);
        orgUnitComboBox.setNullMeansAll(true);

        // Defaults the mandatory overdue date to today, so a fresh form can run without input.
        overDueDateChooser.setDate(DateUtils.today());
    }

    @Override
    public String getDescription( ) {
        // With no end date entered, the caption shows the current moment, which fits getList
        // applying no date bound in that case.
        Date date = issuedTillDateChooser.isEntered() ? issuedTillDateChooser.getDate() : new Date();
        return issuedTillEndOfDayLabel.getText() + ' ' + I18n.i18n(date, DateFormatKey.SHORT_DATE_ZEROPAD);
    }

    @Override
    public Collection getList(Session session, Integer maxResults) {
        boolean includeOnlyOverdueInvoices = includeOnlyOverdueInvoicesCheckBox.isSelected();
        Date overdueBoundaryDate = overDueDateChooser.getDate();
        // Checked before anything else, so a missing date aborts with a translated UserException
        // and no database work.
        if (overdueBoundaryDate == null) {
            throw new UserException(I18n.i18n("IndebtedPartySummaryFilterForm.OverDueDateIsMandatory", "Over due date field is mandatory"));
        }

        Party selectedOrgUnit = orgUnitComboBox.getOrganizationUnit();

        Date date = issuedTillDateChooser.getDate();
        if (date != null) {
            // Widened to the end of the chosen day, so invoices issued at any time on that day
            // still pass the <= :date condition.
            date = DateUtils.getEndOfTheDay(date);
        }

        //merging several invoices of the same customer in one row.
        String currencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
        // This is an expression, not an alias, and is pasted again into HAVING, so the select
        // column and the HAVING comparison always use the same conversion.
        String grossTotal = "i.grossTotal.amount * get_currency_exchange_rate(i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";
        String paidTotal;
        if (ignorePaymentsAfterEndDateCheckBox.isSelected()) {
            // COALESCE turns an invoice with no payments into 0 instead of null. Payment amounts
            // are converted with the invoice's gross-total currency and document time, like the
            // gross total. The date clause is added only when an end date exists, which matches
            // the later setTimestamp call.
            paidTotal = "(SELECT COALESCE(SUM(pay.moneyPaidInOrderCurrency.amount), 0) * \n" +
                    "get_currency_exchange_rate(i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp) \n" +
                    "FROM AcceptedPayment pay WHERE pay.invoice = i " + (date == null ? "" : "AND pay.timestamp <= :date") + ")";
        }
        else {
            // Uses the stored paid total regardless of when the payments were made.
            paidTotal = "i.paidTotalAmount * get_currency_exchange_rate(i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";
        }
        // Each result row is one invoice, and the grouping keeps it that way; invoices are merged
        // per customer in the map below. The column order must match the row indices read in the
        // loop. Indices 15 to 17 exist only when the default party is Quasara. HAVING drops
        // invoices whose converted gross total equals the converted paid total.
        Query invoicesQuery = session.createQuery("SELECT pp.id, pp.name, pp.vatNumber, \n" +
                "i.paymentDueDate, \n" +
                grossTotal+ ", \n" +
                paidTotal+", \n" +
                "pp.description, \n" +
                lastCommumicationTimestamp() + ", " +
                lastCommunicationRecipientName() + ", " +
                lastCommunicationInitiatorName() + ", " +
                "gad.fields.addressLine, gad.fields.additionalAddressLine, gad.fields.post.zipCode, gad.fields.post.city, aggr_concat(phone.number) " +
                (Party.defaultParty().isQuasara() ? "," + quasaraCustomerSource() + "," + quasaraProgramInUse() + ", pp" : "") +
                " FROM Invoice i \n" +
                "JOIN i.order o JOIN o.purchaser p JOIN p.party pp LEFT JOIN pp.phoneNumbers phone " +
                "WITH phone.type = :phoneNumberType " +
                "LEFT JOIN pp.geographicAddresses gad WITH gad.type = :addressType " +
                "WHERE i.cancelled = false \n" +
                (includeOnlyOverdueInvoices ? "AND i.paymentDueDate < :overdueBoundaryDate \n" : "") +
                (date == null ? "" : "AND i.documentTimestamp <= :date ") +
                (selectedOrgUnit == null ? "" : "AND o.vendorParty = :organizationUnit ") +
                "GROUP BY pp.guid, pp.id, pp.name, pp.vatNumber, i.paymentDueDate, i.documentTimestamp, i, o, " +
                "pp.description, gad.fields.addressLine, gad.fields.additionalAddressLine, gad.fields.post.zipCode, gad.fields.post.city, i.grossTotal " +
                " HAVING " + grossTotal + " != " + paidTotal );

        // The cap counts invoice rows, not customers, so a customer's summary can cover only the
        // invoices that fit under the limit.
        if (maxResults!=null) {
            invoicesQuery.setMaxResults(maxResults);
        }
        // Always bound because both LEFT JOIN ... WITH clauses are always in the query; only the
        // main address and mobile numbers are joined, and aggr_concat folds the mobile numbers
        // into column 14.
        invoicesQuery.setParameter("addressType", GeographicAddressType.MAIN);
        invoicesQuery.setParameter("phoneNumberType", PhoneNumberType.MOBILE);

        // Each optional parameter is bound under the same condition that added its clause; binding
        // a name that is absent from the query, or leaving a used one unbound, makes Hibernate
        // reject the query.
        if (includeOnlyOverdueInvoices) {
            invoicesQuery.setParameter("overdueBoundaryDate", overdueBoundaryDate);
        }
        if (date != null) {
            // setTimestamp keeps the time of day, which the end-of-day bound depends on.
            invoicesQuery.setTimestamp("date", date);
        }
        if (selectedOrgUnit != null) {
            invoicesQuery.setParameter("organizationUnit", selectedOrgUnit);
        }

        // Each element is an Object[] whose positions follow the select list exactly.
        Iterator invoiceIterator = invoicesQuery.iterate();
        // Keyed by the customer's party id, so several invoice rows of one customer end up in the
        // same summary.
        Map<Long, DebtSummary> map = new HashMap<Long, DebtSummary>();
        while(invoiceIterator.hasNext()) {
            Object[] row = (Object[]) invoiceIterator.next();
            long purchaserId = (Long) row[0];
            String purchaserName = (String) row[1];
            String vatNumber = (String) row[2];
            Date paymentDueDate = (Date) row[3];
            // All Money values share this one currency, which lets update add amounts from
            // different invoices.
            Currency currency = Currency.getCurrencyByCode(currencyCode);
            // A null converted total becomes zero in that currency, so DebtSummary never receives
            // a null amount.
            Money grossInvoicesTotal = row[4] == null ? new Money(BigDecimal.ZERO, currency) : new Money((BigDecimal) row[4], currency);
            Money payedTotal = row[5] == null ? new Money(BigDecimal.ZERO, currency) : new Money((BigDecimal) row[5], currency);
            String purchaserDescription = (String) row[6];
            Date communicationTimestamp = (Date) row[7];
            String communicationRecipientName = (String) row[8];
            String communicationInitiatorName = (String) row[9];
            String address = (String) row[10];
            String additionalAddressLine = (String) row[11];
            String zipCode = (String) row[12];
            String city = (String) row[13];
            String mobilePhoneNumber = (String) row[14];

            // Columns 15 to 17 are read only under the same isQuasara() check that added them to
            // the select; without it they are not in the row.
            CustomerOwner customerOwner = Party.defaultParty().isQuasara() ? (CustomerOwner) row[15] : null;
            ProgramInUse programInUse = Party.defaultParty().isQuasara() ? (ProgramInUse) row[16] : null;
            // Stays an empty string, not null, when the extra columns are absent or the party has
            // no news-list address.
            String mailingEmail = "";
            if (Party.defaultParty().isQuasara()) {
                Party purchaserParty = (Party) row[17];
                if (purchaserParty != null) {
                    ElectronicAddress newsListEmailAddress = purchaserParty.getNewsListEmailAddress();
                    if (newsListEmailAddress != null) {
                        mailingEmail = newsListEmailAddress.getAddress();
                    }
                }
            }
            // Only the first row of a customer supplies the name, address, contact data and
            // overdue date; later rows pass only their amounts and due date to update.
            if (map.containsKey(purchaserId)) {
                DebtSummary summary = map.get(purchaserId);
                summary.update(grossInvoicesTotal, payedTotal, paymentDueDate);
            }
            else {
                map.put(purchaserId, new DebtSummary(purchaserId, purchaserName, address, additionalAddressLine, zipCode, city, mobilePhoneNumber,
                        grossInvoicesTotal, payedTotal, paymentDueDate, overdueBoundaryDate, purchaserDescription,
                        communicationTimestamp, communicationRecipientName, communicationInitiatorName,
                        customerOwner, programInUse, mailingEmail, vatNumber));
            }
        }

        // Filtering runs after merging, so it tests each customer's summed debt, not single
        // invoices.
        List<DebtSummary> filteredList = new ArrayList<DebtSummary>();
        for (DebtSummary summary : map.values()) {
            if (summary.getDebt() != null && !summary.getDebt().isZero()) {
                filteredList.add(summary);
            }
        }
        return filteredList;
    }

    /**
     * Correlated subquery that refers to the outer alias pp, so it is only valid inside the main
     * query. It takes the customerOwner of the highest-id QuasaraCustomer of the highest-id
     * active, non-deleted SUB_UNIT client of pp. The result is null when no such relationship
     * exists.
     */
    private String quasaraCustomerSource() {
        // The innermost subquery picks the highest client id among active, non-deleted SUB_UNIT
        // relationships where pp is the supplier; the middle one picks the highest QuasaraCustomer
        // id for that client.
        return "(SELECT mc.customerOwner\n" +
                "FROM QuasaraCustomer mc\n" +
                "WHERE mc.id = (\n" +
                "    SELECT max(mc2.id)\n" +
                "    FROM QuasaraCustomer mc2\n" +
                "    WHERE mc2.party = (\n" +
                "        SELECT max(cp.id)\n" +
                "        FROM PartyRelationship pr \n" +
                "        JOIN pr.clientParty cp\n" +
                "        JOIN pr.type prt\n" +
                "        WHERE prt.type = 'SUB_UNIT'\n" +
                "        AND pr.active = true " +
                "        AND pr.deleted = false " +
                "        AND cp.deleted = false " +
                "        AND pr.supplierParty.id = pp.id)))\n";
    }

    /**
     * Same lookup chain as quasaraCustomerSource, returning programInUse instead. Keep the two
     * in step.
     */
    private String quasaraProgramInUse() {
        return "(SELECT mc.programInUse \n" +
                "FROM QuasaraCustomer mc\n" +
                "WHERE mc.id = (\n" +
                "    SELECT max(mc2.id)\n" +
                "    FROM QuasaraCustomer mc2\n" +
                "    WHERE mc2.party = (\n" +
                "        SELECT max(cp.id)\n" +
                "        FROM PartyRelationship pr \n" +
                "        JOIN pr.clientParty cp\n" +
                "        JOIN pr.type prt\n" +
                "        WHERE prt.type = 'SUB_UNIT'\n" +
                "        AND pr.active = true " +
                "        AND pr.deleted = false " +
                "        AND cp.deleted = false " +
                "        AND pr.supplierParty.id = pp.id)))\n";
    }

    /**
     * Correlated on pp, so it is valid only inside the main select; it yields null for a customer
     * without PaymentClaimCase communications.
     */
    private String lastCommumicationTimestamp() {
        return "(SELECT MAX(c.timestamp) \n" +
                "FROM Communication c \n" +
                "JOIN c.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase)";
    }

    /**
     * Picks the communication with the highest id among the customer's PaymentClaimCase
     * communications, while the column before takes the highest timestamp.
     */
    private String lastCommunicationRecipientName() {
        return "(SELECT com.recipient.name \n" +
                "FROM Communication com \n" +
                "JOIN com.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase AND com.id = (SELECT MAX(c.id) FROM Communication c JOIN c.caze ca WHERE ca.customer=pp AND ca.class = PaymentClaimCase) )";
    }

    /**
     * Same selection as lastCommunicationRecipientName but reads the initiator; keep the two inner
     * subqueries identical so both columns describe the same communication.
     */
    private String lastCommunicationInitiatorName() {
        return "(SELECT com.initiator.name \n" +
                "FROM Communication com \n" +
                "JOIN com.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase AND com.id = (SELECT MAX(c.id) FROM Communication c JOIN c.caze ca WHERE ca.customer=pp AND ca.class = PaymentClaimCase) )";
    }

    /**
     * Returns the chosen date as entered, without the end-of-day widening that getList applies; it
     * can be null, which getList allows for.
     */
    public Date getDate() {
        return issuedTillDateChooser.getDate();
    }

    // IDEA auto-generated method
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel issuedInLabel_ = new MgLabel();
        issuedInLabel_.setText("Issued in:");
        issuedInLabel_.setZz_i18n("IndebtedPartySummaryFilterForm.IssuedInLabel");
        mainPanel.add(issuedInLabel_, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedTillEndOfDayLabel = new MgLabel();
        issuedTillEndOfDayLabel.setText("Issued till end of day:");
        issuedTillEndOfDayLabel.setZz_i18n("IndebtedPartySummaryFilterForm.OnDateLabel");
        mainPanel.add(issuedTillEndOfDayLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Overdue date:");
        mgLabel1.setZz_i18n("IndebtedPartySummaryFilterForm.OverdueDateOfLabel");
        mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        issuedTillDateChooser = new JDateChooser();
        panel1.add(issuedTillDateChooser, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ignorePaymentsAfterEndDateCheckBox = new MgCheckBox();
        ignorePaymentsAfterEndDateCheckBox.setText("Ignore payments after end date");
        ignorePaymentsAfterEndDateCheckBox.setZz_i18n("IndebtedPartySummaryFilterForm.IgnorePaymentsAfterEndDateLabel");
        panel1.add(ignorePaymentsAfterEndDateCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        overDueDateChooser = new JDateChooser();
        panel2.add(overDueDateChooser, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        includeOnlyOverdueInvoicesCheckBox = new MgCheckBox();
        includeOnlyOverdueInvoicesCheckBox.setText("Include only overdue invoices");
        includeOnlyOverdueInvoicesCheckBox.setZz_i18n("IndebtedPartySummaryFilterForm.includeOnlyOverdueInvoicesCheckBox");
        panel2.add(includeOnlyOverdueInvoicesCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links the label to the combo box so that Swing moves focus to the combo box through the
        // label's mnemonic.
        issuedInLabel_.setLabelFor(orgUnitComboBox);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() { return mainPanel; }

}
