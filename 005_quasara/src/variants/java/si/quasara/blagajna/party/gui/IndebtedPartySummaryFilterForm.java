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

public class IndebtedPartySummaryFilterForm extends JFilter {

    private OrganizationUnitComboBox orgUnitComboBox;
    private MgLabel issuedInLabel;
    private JDateChooser issuedTillDateChooser;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JDateChooser overDueDateChooser;

    private MgCheckBox ignorePaymentsAfterEndDateCheckBox;

    private MgLabel issuedTillEndOfDayLabel;
    private MgCheckBox includeOnlyOverdueInvoicesCheckBox;

    public IndebtedPartySummaryFilterForm() {
        super(5000);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
        orgUnitComboBox.setNullElementEnabled(true);
        orgUnitComboBox.setNullMeansAll(true);

        overDueDateChooser.setDate(DateUtils.today());
    }

    @Override
    public String getDescription() {
        Date date = issuedTillDateChooser.isEntered() ? issuedTillDateChooser.getDate() : new Date();
        return issuedTillEndOfDayLabel.getText() + " " + I18n.i18n(date, DateFormatKey.SHORT_DATE_ZEROPAD);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection getList(Session s, Integer resultSize) {

        boolean includeOnlyOverdueInvoices = includeOnlyOverdueInvoicesCheckBox.isSelected();
        Date overdueBoundaryDate = overDueDateChooser.getDate();
        if (overdueBoundaryDate == null) {
            throw new UserException(I18n.i18n("IndebtedPartySummaryFilterForm.OverDueDateIsMandatory", "Over due date field is mandatory"));
        }

        Party selectedOrgUnit = orgUnitComboBox.getOrganizationUnit();
        Date date = issuedTillDateChooser.getDate();
        if (date != null) {
            date = DateUtils.getEndOfTheDay(date);
        }

        String currencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
        String grossTotal = "i.grossTotal.amount * get_currency_exchange_rate(i.grossTotal.currency, '"
                + currencyCode + "', i.documentTimestamp)";
        String paidTotal;
        if (ignorePaymentsAfterEndDateCheckBox.isSelected()) {
            paidTotal = ""
                    + "(SELECT COALESCE(SUM(pay.moneyPaidInOrderCurrency.amount), 0) * \n"
                    + "get_currency_exchange_rate(i.grossTotal.currency, '"
                    + currencyCode
                    + "', i.documentTimestamp) \n"
                    + "FROM AcceptedPayment pay WHERE pay.invoice = i " +
                    (date == null ? "" : "AND pay.timestamp <= :date")
                    + ")";
        } else {
            paidTotal = "i.paidTotalAmount * "
                    + "get_currency_exchange_rate(i.grossTotal.currency, '"
                    + currencyCode
                    + "', i.documentTimestamp)";
        }
        Query invoicesQuery = s.createQuery("" +
                "SELECT pp.id, pp.name, pp.vatNumber, \n" +
                "i.paymentDueDate, \n" +
                grossTotal + ", \n" +
                paidTotal + ", \n" +
                "pp.description, \n" +
                lastCommumicationTimestamp() + ", " + lastCommunicationRecipientName() + ", " + lastCommunicationInitiatorName() + ", " +
                "gad.fields.addressLine, gad.fields.additionalAddressLine, gad.fields.post.zipCode, gad.fields.post.city, aggr_concat(phone.number) " +
                (Party.defaultParty().isQuasara() ? "," + quasaraCustomerSource() + "," + quasaraProgramInUse() + ", pp" : "") + " " +
                "FROM Invoice i \n" +
                "JOIN i.order o " +
                "JOIN o.purchaser p " +
                "JOIN p.party pp " +
                "LEFT JOIN pp.phoneNumbers phone WITH phone.type = :phoneNumberType " +
                "LEFT JOIN pp.geographicAddresses gad WITH gad.type = :addressType " +
                "WHERE i.cancelled = false \n" +
                (includeOnlyOverdueInvoices ? "AND i.paymentDueDate < :overdueBoundaryDate \n" : "") +
                (date == null ? "" : "AND i.documentTimestamp <= :date ") +
                (selectedOrgUnit == null ? "" : "AND o.vendorParty = :organizationUnit ") +
                "GROUP BY pp.guid, pp.id, pp.name, pp.vatNumber, i.paymentDueDate, i.documentTimestamp, i, o, pp.description, gad.fields.addressLine, " +
                "gad.fields.additionalAddressLine, gad.fields.post.zipCode, gad.fields.post.city, i.grossTotal  " +
                "HAVING " + grossTotal + " != " + paidTotal);

        if (resultSize != null) {
            invoicesQuery.setMaxResults(resultSize);
        }

        invoicesQuery.setParameter("addressType", GeographicAddressType.MAIN);
        invoicesQuery.setParameter("phoneNumberType", PhoneNumberType.MOBILE);
        if (includeOnlyOverdueInvoices) {
            invoicesQuery.setParameter("overdueBoundaryDate", overdueBoundaryDate);
        }
        if (date != null) {
            invoicesQuery.setTimestamp("date", date);
        }
        if (selectedOrgUnit != null) {
            invoicesQuery.setParameter("organizationUnit", selectedOrgUnit);
        }

        Iterator itr = invoicesQuery.iterate();

        /**
         * key is debtor id
         */
        Map<Long, DebtSummary> map = new HashMap<Long, DebtSummary>();
        while (itr.hasNext()) {
            Object[] array = (Object[]) itr.next();
            long purchaserId = (Long) array[0];
            String purchaserName = (String) array[1];
            String vatNumber = (String) array[2];
            Date paymentDueDate = (Date) array[3];
            Currency currency = Currency.getCurrencyByCode(currencyCode);
            Money grossInvoicesTotal = array[4] == null ? new Money(BigDecimal.ZERO, currency) : new Money((BigDecimal) array[4], currency);
            Money payedTotal = array[5] == null ? new Money(BigDecimal.ZERO, currency) : new Money((BigDecimal) array[5], currency);
            String purchaserDescription = (String) array[6];
            Date communicationTimestamp = (Date) array[7];
            String communicationRecipientName = (String) array[8];
            String communicationInitiatorName = (String) array[9];
            String address = (String) array[10];
            String additionalAddressLine = (String) array[11];
            String zipCode = (String) array[12];
            String city = (String) array[13];
            String mobilePhoneNumber = (String) array[14];

            CustomerOwner customerOwner = Party.defaultParty().isQuasara() ? (CustomerOwner) array[15] : null;
            ProgramInUse programInUse = Party.defaultParty().isQuasara() ? (ProgramInUse) array[16] : null;
            String mailingEmail = "";
            if (Party.defaultParty().isQuasara()) {
                Party purchaserParty = (Party) array[17];
                if (purchaserParty != null) {
                    ElectronicAddress newsListEmailAddress = purchaserParty.getNewsListEmailAddress();
                    if (newsListEmailAddress != null)
                        mailingEmail = newsListEmailAddress.getAddress();
                }
            }

            if (map.containsKey(purchaserId)) {
                DebtSummary summary = map.get(purchaserId);
                summary.update(grossInvoicesTotal, payedTotal, paymentDueDate);
            } else {
                map.put(purchaserId, new DebtSummary(purchaserId, purchaserName, address, additionalAddressLine, zipCode,
                        city, mobilePhoneNumber, grossInvoicesTotal, payedTotal, paymentDueDate, overdueBoundaryDate,
                        purchaserDescription, communicationTimestamp, communicationRecipientName, communicationInitiatorName,
                        customerOwner, programInUse, mailingEmail, vatNumber));
            }

        }
        List<DebtSummary> filteredList = new ArrayList<DebtSummary>();
        for (DebtSummary summary : map.values()) {
            if (summary.getDebt() != null && !summary.getDebt().isZero())
                filteredList.add(summary);
        }
        return filteredList;
    }

    private String quasaraCustomerSource() {
        return "" +
                "(SELECT mc.customerOwner\n" +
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

    private String quasaraProgramInUse() {
        return "" +
                "(SELECT mc.programInUse \n" +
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

    private String lastCommumicationTimestamp() {
        return "(SELECT MAX(c.timestamp) \n" +
                "FROM Communication c \n" +
                "JOIN c.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase)";
    }

    private String lastCommunicationRecipientName() {
        return "(SELECT com.recipient.name \n" +
                "FROM Communication com \n" +
                "JOIN com.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase AND com.id = (SELECT MAX(c.id) FROM Communication c JOIN c.caze ca WHERE ca.customer=pp AND ca.class = PaymentClaimCase) )";
    }

    private String lastCommunicationInitiatorName() {
        return "(SELECT com.initiator.name \n" +
                "FROM Communication com \n" +
                "JOIN com.caze ca WHERE ca.customer = pp AND ca.class = PaymentClaimCase AND com.id = (SELECT MAX(c.id) FROM Communication c JOIN c.caze ca WHERE ca.customer=pp AND ca.class = PaymentClaimCase) )";

    }

    public Date getDate() {
        return issuedTillDateChooser.getDate();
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
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Issued in:");
        label1.setZz_i18n("IndebtedPartySummaryFilterForm.IssuedInLabel");
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        issuedTillEndOfDayLabel = new MgLabel();
        issuedTillEndOfDayLabel.setText("Issued till end of day:");
        issuedTillEndOfDayLabel.setZz_i18n("IndebtedPartySummaryFilterForm.OnDateLabel");
        mainPanel.add(issuedTillEndOfDayLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Overdue date:");
        label2.setZz_i18n("IndebtedPartySummaryFilterForm.OverdueDateOfLabel");
        mainPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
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
        label1.setLabelFor(orgUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
