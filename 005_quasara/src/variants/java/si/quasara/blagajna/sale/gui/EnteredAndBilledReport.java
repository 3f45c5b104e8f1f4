/*
 * Builds a Jasper report that sets, for each party, the gross amount billed on non-cancelled
 * invoices against the gross amount of those invoice lines grouped by the user who entered them,
 * over one or more date intervals and optionally only for chosen users. getParameters supplies the
 * header values. getDataSource builds a data source whose constructor runs both HQL queries,
 * merges their results into one Row per party id and sorts the rows by the order given to the
 * report. Jasper then walks the rows with next and reads each field by name from the current Row.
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

public class EnteredAndBilledReport extends AbstractReportData {
    private List<User> users;
    private List<DateTimeInterval> dateIntervals;
    private EnteredAndBilledReportOrder orderBy;


    public EnteredAndBilledReport(
            List<User> users, DateTimeInterval dateInterval, EnteredAndBilledReportOrder orderBy) {
        // A single interval is wrapped in a one-element set so both constructors share one path.
        this(users, Collections.singleton(dateInterval), orderBy);
    }

    public EnteredAndBilledReport(List<User> users, Collection<DateTimeInterval> dateIntervals,
            EnteredAndBilledReportOrder orderBy) {
        super("/si/quasara/blagajna/sale/gui/entered_and_billed_report.jasper",
                I18n.i18n("EnteredAndBilledReport.Title", "Entered and billed report"), dateIntervals);
        this.users = users;
        // The intervals are copied and sorted, so the caller's collection is left as it was. Both
        // the printed interval list and the query conditions use the sorted order.
        this.dateIntervals = new ArrayList<>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.orderBy = orderBy;
    }


    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("currencyName", OrganizationUnitSettings.getInstance().getCurrency().getCode());
        parameters.put("includedDateIntervals",
                StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("salesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant() ?
                I18n.i18n("entered_and_billed_report.WaiterLabel", "Waiter")
                : I18n.i18n("entered_and_billed_report.SalesAgentLabel", "Sales Agent"));

        // An empty user list means no filter. The header then reads "all users with trade", and
        // the queries below drop their user condition.
        if (users.isEmpty()) {
            parameters.put("allUsers", I18n.i18n("EnteredAndBilledReport.AllUsers",
                    "All users with trade"));
        } else {

                // Sorting changes the order of the list passed to the constructor, ignoring case
                // on party names. The data source queries use the same list, but their results are
                // ordered on their own.
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User obj1, User obj2) {
                        return obj1.getParty().getName().compareToIgnoreCase(obj2.getParty().getName());
                    }
                });

            List<String> usersNames = new ArrayList<>();
            for (User user : users) {
                usersNames.add(user.getParty().getName());
            }
            parameters.put("allUsers", StringUtils.build(usersNames, "\n"));
        }
        return parameters;
    }


    @Override
    public JRDataSource getDataSource() {
        // Each call creates a new data source, so both queries run again every time.
        return new MyDataSource(getSession());
    }


    private class MyDataSource implements JRDataSource {
        private Iterator<Row> iterator;
        private Row row;
        private Currency currency;
        /**
         * Key is a party id. After the second query merges in, each entry holds that party's
         * billed and entered amounts.
         */
        private Map<Long, Row> dataMap = new HashMap<>();


        public MyDataSource(Session session) {
            // party id - username map
            Map<Long, String> partyIdToUsernameMap = new HashMap<>();
            // Maps each user's party id to a username. If several users share one party, the
            // HashMap keeps whichever row the query returns last.
            Query usernamesQuery = session.createQuery("SELECT u.party.id, u.username FROM User u");
            Iterator<Object[]> usernamesIterator = usernamesQuery.iterate();
            while (usernamesIterator.hasNext()) {
                Object[] queryRow = usernamesIterator.next();
                partyIdToUsernameMap.put((Long) queryRow[0], queryRow[1].toString());
            }

            // Billed side: the gross line total with both discounts, summed per sales-agent party
            // and per price currency over non-cancelled invoices. Rows with a second currency end
            // in the exception in setAndCheckCurrency, so the put below keeps one row per party.
            Query billedAmountsQuery = session.createQuery(new StringBuilder()
                    .append("SELECT p.id, p.name, \n")
                    .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol")).append(", ol.grossUnitPrice.currency \n")
                    .append("FROM Invoice i \n")
                    .append("JOIN i.orderLines ol \n")
                    .append("JOIN ol.order o \n")
                    .append("JOIN o.salesAgentParty p \n")
                    .append("WHERE i.cancelled = false \n")
                    .append(users.isEmpty() ? "" : "AND p IN (:salesAgents) \n")
                    .append(DateTimeInterval.Hql
                            .createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp"))
                    .append("GROUP BY p.id, p.name, \n").append("ol.grossUnitPrice.currency")
                    .toString());
            // The date-interval parameters are bound here to match the placeholders the interval
            // condition added to the query. The user list is bound only when the IN clause was
            // appended.
            DateTimeInterval.Hql.setQueryParameters(billedAmountsQuery, dateIntervals);
            if (!users.isEmpty()) {
                billedAmountsQuery.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
            }
            Iterator<Object[]> invoicesIterator = billedAmountsQuery.iterate();
            while (invoicesIterator.hasNext()) {
                Object[] queryRow = invoicesIterator.next();
                Row row = new Row((Long) queryRow[0], queryRow[1].toString(), (BigDecimal) queryRow[2]);
                // A party with no user keeps a null username here. The second query can still fill
                // it in.
                if (partyIdToUsernameMap.containsKey(row.getPartyId())) {
                    row.setUsername(partyIdToUsernameMap.get(row.getPartyId()));
                }
                dataMap.put((Long) queryRow[0], row);
                setAndCheckCurrency((Currency) queryRow[3]);
            }


            // Entered side: the same totals, grouped by the user on each order line and carrying
            // that user's party id and name in columns 4 and 5.
            Query orderlinesAmountsQuery = session.createQuery(new StringBuilder()
                    .append("SELECT u.id, u.username, \n")
                    .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol"))
                    .append(", ol.grossUnitPrice.currency, p.id, p.name \n")
                    .append("FROM Invoice i \n")
                    .append("JOIN i.orderLines ol \n")
                    .append("JOIN ol.order o \n")
                    .append("JOIN ol.user u \n")
                    .append("JOIN u.party p \n")
                    .append("WHERE i.cancelled = false \n")
                    .append(users.isEmpty() ? "" : "AND u IN (:users) \n")
                    .append(DateTimeInterval.Hql
                            .createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp"))
                    .append("GROUP BY u.id, u.username, \n").append("ol.grossUnitPrice.currency, p.id, p.name")
                    .toString());
            DateTimeInterval.Hql.setQueryParameters(orderlinesAmountsQuery, dateIntervals);
            if (!users.isEmpty()) {
                orderlinesAmountsQuery.setParameterList("users", users);
            }
            Iterator<Object[]> orderlinesIterator = orderlinesAmountsQuery.iterate();
            while (orderlinesIterator.hasNext()) {
                Object[] queryRow = orderlinesIterator.next();
                // Column 4 is the entering user's party id. It shares a key space with the
                // sales-agent party ids in dataMap, which is how the two sides meet in one Row.
                Long productIdKey = (Long) queryRow[4];
                setAndCheckCurrency((Currency) queryRow[3]);
                Row dataRow = dataMap.get(productIdKey);
                if (dataRow != null) {
                    dataRow.setUsername(queryRow[1].toString());
                    // When several users of one party appear, their amounts add up and the last
                    // username wins. For example, 30 and 45 give an entered amount of 75. The
                    // setter also recomputes the difference.
                    dataRow.setOrdelinesAmount(dataRow.getOrdelinesAmount().add((BigDecimal) queryRow[2]));
                } else {
                    // A party with entered lines but no billed amount gets a billed amount of 0.
                    // Its difference then equals its entered amount.
                    dataRow = new Row(productIdKey, queryRow[5].toString(), new BigDecimal(0));
                    dataRow.setUsername(queryRow[1].toString());
                    dataRow.setOrdelinesAmount((BigDecimal) queryRow[2]);
                    dataMap.put(productIdKey, dataRow);
                }
            }

            // If neither query found anything, construction fails with a user-facing message, and
            // the report gets no data source.
            if (dataMap.size() == 0) {
                throw new UserException(I18n.i18n("EnteredAndBilledReport.DocumentHasNoRows",
                        "No sale for chosen date interval."));
            }

            List<Row> data = new ArrayList<Row>(dataMap.values());
            Collections.sort(data);
            iterator = data.iterator();
        }


        /**
         * The first currency seen becomes the report currency. Any later value that is not equal
         * to it aborts construction, because amounts in different currencies cannot be summed.
         */
        private void setAndCheckCurrency(Currency currency) {
            if (this.currency == null) {
                this.currency = currency;
            }
            else if (! this.currency.equals(currency)) {
                throw new UserException(I18n.i18n("EnteredAndBilledReport.TwoCurrencies",
                        "Sale data is presented in two different currencies. Please select period " +
                                "in which only one currency is in use."));
            }
        }


        @Override
        public boolean next() throws JRException {
            // Returning false tells Jasper the rows are exhausted. Each true return moves to the
            // next row, which getFieldValue then reads from.
            if (! iterator.hasNext()) return false;
            row = iterator.next();
            return true;
        }


        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // The report field name is handed to ReflectionUtils together with the current row, so
            // field names in the template must match Row's getters, such as partyName or
            // difference.
            return ReflectionUtils.getValueFromGetter(row, field.getName());
        }
    }


    /**
     * One report line per party, holding the billed amount, the entered (order-line) amount and
     * their difference.
     */
    private class Row implements Comparable<Row> {
        Long partyId;
        String partyName;
        String username;
        BigDecimal amount = new BigDecimal(0);
        BigDecimal ordelinesAmount = new BigDecimal(0);
        /**
         * The difference is kept equal to ordelinesAmount minus amount by the constructor and by
         * setOrdelinesAmount.
         */
        BigDecimal difference = new BigDecimal(0);

        public Row(Long partyId, String partyName, BigDecimal amount) {
            this.partyId = partyId;
            this.partyName = partyName;
            this.amount = amount;
            // At this point ordelinesAmount is still 0, so the difference starts as minus the
            // billed amount. For example, billing 100 gives -100 until the entered amount is set.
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
            // Entered minus billed. For example, 120 entered against 100 billed gives 20, and 80
            // entered against 100 billed gives -20.
            difference = ordelinesAmount.subtract(amount);
        }

        @Override
        public int compareTo(Row o) {
            if (orderBy.equals(EnteredAndBilledReportOrder.BY_SALES_AGENT_NAME)) {
                // At PRIMARY strength, the default-locale collator ignores case and accent
                // differences, so such names compare as equal.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(getPartyName(), o.getPartyName());
            }
            if (orderBy.equals(EnteredAndBilledReportOrder.BY_MONEY_AMOUNT)) {
                // Negating both amounts gives a descending order. For example, 80 and 50 compare
                // as -80 and -50, so 80 comes first.
                return getAmount().negate().compareTo(o.getAmount().negate());
            }
            if (orderBy.equals(EnteredAndBilledReportOrder.BY_ORDERLINE_MONEY_AMOUNT)) {
                return getOrdelinesAmount().negate().compareTo(o.getOrdelinesAmount().negate());
            }
            if (orderBy.equals(EnteredAndBilledReportOrder.BY_MONEY_DIFFERENCE)) {
                return getDifference().negate().compareTo(o.getDifference().negate());
            }
            // Reached only by an order constant that none of the checks above handles.
            throw new IllegalArgumentException("Invalid sort for entered and billed report!");
        }
    }
}
