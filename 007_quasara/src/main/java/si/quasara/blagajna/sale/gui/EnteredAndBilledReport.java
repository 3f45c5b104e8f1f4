/*
 * Builds a Jasper report that shows, for each sales agent party, the gross total billed on
 * invoices next to the gross total of order lines entered by that party's users, plus the
 * difference between the two. getParameters supplies the header values. getDataSource creates a
 * MyDataSource, which runs two HQL queries over non-cancelled invoices in the chosen date
 * intervals, merges their results into one Row per party id, checks that only one currency
 * appears, and sorts the rows by orderBy. The report engine then walks the rows with next and
 * reads each column through getFieldValue. An empty users list applies no user filter.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Class for report where we present sum of orderline amounts and billed order amounts side by side.
 */
public class EnteredAndBilledReport extends AbstractReportData {

    /**
     * Users the report is limited to; an empty list means every party with sales. getParameters
     * sorts this same list in place by party name, because the constructor keeps the reference it
     * was given.
     */
    private List<User> users;
    /**
     * Sorted copy of the intervals; it drives both the header text and the date conditions of both
     * queries.
     */
    private List<DateTimeInterval> dateIntervals;
    /**
     * Selects the ordering in Row.compareTo; any value other than the four handled ones makes
     * sorting throw IllegalArgumentException.
     */
    private EnteredAndBilledReportOrder orderBy;

    public EnteredAndBilledReport(List<User> users,
                                  DateTimeInterval dateInterval,
                                  EnteredAndBilledReportOrder orderBy) {
        // Wraps the single interval in a one-element set so both constructors share one path.
        this(users, Collections.singleton(dateInterval), orderBy);
    }

    public EnteredAndBilledReport(List<User> users,
                                  Collection<DateTimeInterval> dateIntervals,
                                  EnteredAndBilledReportOrder orderBy) {
        super("/si/quasara/blagajna/sale/gui/entered_and_billed_report.jasper",
              I18n.i18n("EnteredAndBilledReport.Title", "Entered and billed report"),
              dateIntervals);
        this.users = users;
        // Copied into a new list so sorting does not reorder the collection that was passed in,
        // which also goes to the superclass.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.orderBy = orderBy;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();

        // Moment of printing, formatted as a short date and time.
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("currencyName", OrganizationUnitSettings.getInstance().getCurrency().getCode());
        parameters.put("includedDateIntervals",
                       StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        // Label text of $P{salesAgentLabel} can be Waiter or Sales Agent.
        parameters.put("salesAgentLabel",
                       OrganizationUnitSettings.getInstance().isRestaurant()
                       ? I18n.i18n("entered_and_billed_report.WaiterLabel", "Waiter")
                       : I18n.i18n("entered_and_billed_report.SalesAgentLabel", "Sales Agent"));
        // Fill parameter allUsers.
        if (users.isEmpty()) {
            parameters.put("allUsers", I18n.i18n("EnteredAndBilledReport.AllUsers",
                                                 "All users with trade"));
        } else {
            // Orders users by party name, ignoring case, so the header lists names alphabetically;
            // this reorders the users field itself.
            Collections.sort(users, new Comparator<User>() {
                @Override
                public int compare(User obj1, User obj2) {
                    return obj1.getParty().getName().compareToIgnoreCase(obj2.getParty().getName());
                }
            });
            List<String> usersNames = new ArrayList<String>();
            for (User user : users) {
                usersNames.add(user.getParty().getName());
            }
            parameters.put("allUsers", StringUtils.build(usersNames, "\n"));
        }

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // A new data source is built on every call, so both queries run again, and an empty result
        // or mixed currencies surface here as UserException.
        return new MyDataSource(getSession());
    }


    /*************************************** Inner classes ****************************************/

    private class MyDataSource implements JRDataSource {

        /**
         * Iterator over the rows sorted at the end of the constructor; next advances it.
         */
        private Iterator<Row> iterator;
        /**
         * Row read by getFieldValue; null until next has returned true once.
         */
        private Row row;
        /**
         * First currency met in either query; every later currency must equal it.
         */
        private Currency currency;
        /**
         * Rows keyed by party id; the billed query fills it first, and the entered query then adds
         * to existing rows or creates new ones.
         */
        private Map<Long, Row> dataMap = new HashMap<Long, Row>();

        public MyDataSource(Session session) {
            // For each user.
            Map<Long, String> partyIdToUsernameMap = new HashMap<Long, String>();
            // Maps each user's party id to a username; when a party has several users, the last
            // one returned wins.
            Query usernamesQuery = session.createQuery("SELECT u.party.id, u.username FROM User u");
            Iterator<Object[]> usernamesIterator = usernamesQuery.iterate();
            while (usernamesIterator.hasNext()) {
                Object[] row = usernamesIterator.next();
                partyIdToUsernameMap.put((Long) row[0], row[1].toString());
            }

            // Fill data from Invoices. Key of dataMap is Party id.
            Query billedAmountsQuery =
                    session.createQuery(
                            "SELECT p.id, p.name, \n" +
                                    Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                                    ", ol.grossUnitPrice.currency" +
                                    " \nFROM Invoice i" +
                                    " \nJOIN i.orderLines ol" +
                                    " \nJOIN ol.order o" +
                                    " \nJOIN o.salesAgentParty p" +
                                    " \nWHERE i.cancelled = false" +
                                    " \n" + (users.isEmpty() ? "" : "AND p IN (:salesAgents) \n") +
                                    DateTimeInterval.Hql.createDateIntervalsCondition("AND",
                                                                                      dateIntervals,
                                                                                      "i.documentTimestamp") +
                                    "GROUP BY p.id, p.name, \n" +
                                    "ol.grossUnitPrice.currency");
            // Binds the values for the date conditions inserted into the query text.
            DateTimeInterval.Hql.setQueryParameters(billedAmountsQuery, dateIntervals);
            if (!users.isEmpty()) {
                // With a user filter, the sales agent condition is bound to the parties of the
                // chosen users, because this query joins on the order's sales agent party.
                billedAmountsQuery.setParameterList("salesAgents",
                                                    StatisticsUtils.getPartiesFromUserList(users));
            }

            // Each result is party id, party name, summed gross total after both discounts, and
            // currency. Grouping by currency gives a party one result per currency, so a second
            // currency makes setAndCheckCurrency throw.
            Iterator<Object[]> invoicesIterator = billedAmountsQuery.iterate();
            while (invoicesIterator.hasNext()) {
                Object[] row = invoicesIterator.next();

                // A billed row starts with an entered amount of zero, so its difference is the
                // negated billed amount: billed 300 gives -300.
                Row billedRow = new Row((Long) row[0],
                                        row[1].toString(),
                                        (BigDecimal) row[2]);
                // Use the username of the party's user, if there is one.
                if (partyIdToUsernameMap.containsKey(billedRow.getPartyId())) {
                    billedRow.setUsername(partyIdToUsernameMap.get(billedRow.getPartyId()));
                }
                dataMap.put((Long) row[0], billedRow);
                setAndCheckCurrency((Currency) row[3]);
            }

            // Fill data from OrderLines, keyed by the party id of the user who entered them.
            Query orderlinesAmountsQuery =
                    session.createQuery(
                            "SELECT u.id, u.username, \n" +
                                    Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                                    ", ol.grossUnitPrice.currency, p.id, p.name" +
                                    " \nFROM Invoice i" +
                                    " \nJOIN i.orderLines ol" +
                                    " \nJOIN ol.order o" +
                                    " \nJOIN ol.user u" +
                                    " \nJOIN u.party p" +
                                    " \nWHERE i.cancelled = false" +
                                    " \n" + (users.isEmpty() ? "" : "AND u IN (:users) \n") +
                                    DateTimeInterval.Hql.createDateIntervalsCondition("AND",
                                                                                      dateIntervals,
                                                                                      "i.documentTimestamp") +
                                    "GROUP BY u.id, u.username, \n" +
                                    "ol.grossUnitPrice.currency, p.id, p.name");
            DateTimeInterval.Hql.setQueryParameters(orderlinesAmountsQuery, dateIntervals);
            if (!users.isEmpty()) {
                // Unlike the billed query, this one filters by the User objects themselves, since
                // it joins on the user who entered the lines.
                orderlinesAmountsQuery.setParameterList("users", users);
            }

            // Result layout: user id, username, summed gross total, currency, party id of the
            // user, party name.
            Iterator<Object[]> orderlinesIterator = orderlinesAmountsQuery.iterate();
            while (orderlinesIterator.hasNext()) {
                Object[] row = orderlinesIterator.next();

                // The key is the entering user's party id, so it matches the billed rows keyed by
                // sales agent party.
                Long productIdKey = (Long) row[4];

                setAndCheckCurrency((Currency) row[3]);
                Row dataRow = dataMap.get(productIdKey);
                // Party already present: this user's total is added, so several users of one party
                // accumulate, and the username becomes that of the last user seen. Billed 300 with
                // 250 entered gives a difference of -50.
                if (dataRow != null) {
                    dataRow.setUsername(row[1].toString());
                    dataRow.setOrdelinesAmount(dataRow.getOrdelinesAmount().add((BigDecimal) row[2]));
                } else {
                    // Party with entries but no billing: the billed amount stays zero, so the
                    // difference equals the entered total.
                    dataRow = new Row(productIdKey,
                                      row[5].toString(),
                                      new BigDecimal(0));
                    dataRow.setUsername(row[1].toString());
                    dataRow.setOrdelinesAmount((BigDecimal) row[2]);
                    dataMap.put(productIdKey, dataRow);
                }
            }
            // When neither query returned anything, the report is refused with a user message
            // instead of printing empty.
            if (dataMap.size() == 0) {
                throw new UserException(I18n.i18n("EnteredAndBilledReport.DocumentHasNoRows",
                                                  "No sale for chosen date interval."));
            }
            List<Row> data = new ArrayList<Row>(dataMap.values());
            // Sorted with Row.compareTo, that is, by the orderBy chosen for the report.
            Collections.sort(data);
            iterator = data.iterator();
        }

        /**
         * Checks that currencies of all orders and orderlines are the same and sets them in member.
         */
        private void setAndCheckCurrency(Currency currency) {
            if (this.currency == null) {
                this.currency = currency;
            } else if (!this.currency.equals(currency)) {
                throw new UserException(I18n.i18n("EnteredAndBilledReport.TwoCurrencies",
                                                  "Sale data is presented in two different currencies. " +
                                                  "Please select period in which only one currency is in use."));
            }
        }

        @Override
        public boolean next() throws JRException {
            // Returns false once every sorted row has been consumed, which ends the report.
            if (!iterator.hasNext()) {
                return false;
            }
            row = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Reads the column from the current row through ReflectionUtils, using the report
            // field's name.
            return ReflectionUtils.getValueFromGetter(row, field.getName());
        }
    }

    /**
     * One report line per party, holding the billed amount, the entered amount and their
     * difference.
     */
    private class Row implements Comparable<Row> {

        Long partyId;
        String partyName;
        String username;
        /**
         * amount is the billed total. difference is kept as ordelinesAmount minus amount and is
         * recomputed in the constructor and in setOrdelinesAmount.
         */
        BigDecimal amount = new BigDecimal(0);
        BigDecimal ordelinesAmount = new BigDecimal(0);
        BigDecimal difference = new BigDecimal(0);

        public Row(Long partyId,
                   String partyName,
                   BigDecimal amount) {
            this.partyId = partyId;
            this.partyName = partyName;
            this.amount = amount;
            setDifference();
        }

        public Long getPartyId() {
            return partyId;
        }

        public String getPartyName() {
            return partyName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getOrdelinesAmount() {
            return ordelinesAmount;
        }

        public void setOrdelinesAmount(BigDecimal ordelinesAmount) {
            this.ordelinesAmount = ordelinesAmount;
            setDifference();
        }

        public BigDecimal getDifference() {
            return difference;
        }

        private void setDifference() {
            // Entered minus billed: 250 entered against 300 billed gives -50, and 120 against 100
            // gives 20.
            this.difference = this.ordelinesAmount.subtract(this.amount);
        }

        @Override
        public int compareTo(Row o) {
            // A Collator at primary strength ignores case and accent differences, so names sort in
            // the default locale's alphabet.
            if (orderBy.equals(EnteredAndBilledReportOrder.BY_SALES_AGENT_NAME)) {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(getPartyName(), o.getPartyName());
            } else if (orderBy.equals(EnteredAndBilledReportOrder.BY_MONEY_AMOUNT)) {
                // Negating both sides sorts descending: 80 and 50 become -80 and -50, so 80 comes
                // first.
                return getAmount().negate().compareTo(o.getAmount().negate());
            } else if (orderBy.equals(EnteredAndBilledReportOrder.BY_ORDERLINE_MONEY_AMOUNT)) {
                // Same descending order, by entered amount.
                return getOrdelinesAmount().negate().compareTo(o.getOrdelinesAmount().negate());
            } else if (orderBy.equals(EnteredAndBilledReportOrder.BY_MONEY_DIFFERENCE)) {
                // Same descending order, by difference, so the largest surplus of entered over
                // billed comes first.
                return getDifference().negate().compareTo(o.getDifference().negate());
            } else {
                throw new IllegalArgumentException("Invalid sort for entered and billed report!");
            }
        }
    }

}
