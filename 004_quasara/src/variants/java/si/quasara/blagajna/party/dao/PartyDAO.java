/*
 * Queries and bulk updates for parties, persons and organizations, using Criteria, HQL and plain
 * JDBC on the one Hibernate session bound by getInstance. Besides lookups by VAT number, tax
 * number and card number, it totals invoice debt, dispatch amounts within an allowance period and
 * maintenance contract validity for a party. findAll routes each PartyFilter value to a Criteria
 * query on Party, to findAllPersons or findAllOrganizations, or to an HQL join through User or
 * Customer. Two methods read global settings through the session's raw JDBC connection, naming
 * database tables rather than entities.
 */
package si.quasara.blagajna.party.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.data.person.PersonType;
import si.quasara.common.UserException;
import si.quasara.common.dao.CatalogEntityDAO;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class PartyDAO extends CatalogEntityDAO<Party, Long> {

    private PartyDAO(Session session) {

        super(Party.class, session);
    }

    public static PartyDAO getInstance(Session session) {

        return new PartyDAO(session);
    }

    public List<Person> findAllPersons() {
        // Delegates with includeMgPersons false, so persons with a non-standard personType are
        // dropped.
        return findAllPersons(false);
    }

    @SuppressWarnings("unchecked")
    public List<? extends Party> findAll(boolean includeMgPersons, PartyFilter filter){
        // The three flag filters share one Criteria query sorted by name; the others delegate or
        // use unsorted HQL, and any filter not listed throws UnsupportedOperationException.
        switch (filter) {
        case DISPATCH_PARTIES_ONLY:
        case CONSIGNEES_ONLY:
        case CONSIGNERS_ONLY:
            Criteria criteria = createCriteria();
            if (!includeMgPersons) {
                // A null personType counts as standard here, so parties without a type are kept.
                criteria.add(Restrictions.or(Restrictions.isNull("personType"),
                        Restrictions.eq("personType", PersonType.STANDARD)));
            }
            // The inner switch picks the flag column; its default cannot be reached because the
            // outer case admits only these three values.
            switch (filter) {
            case DISPATCH_PARTIES_ONLY:
                criteria.add(Restrictions.eq("canBeIssuedDispatchDocument", true));
                break;
            case CONSIGNEES_ONLY:
                criteria.add(Restrictions.eq("consignee", true));
                break;
            case CONSIGNERS_ONLY:
                criteria.add(Restrictions.eq("consigner", true));
                break;
            default:
                break;
            }
            criteria.addOrder(Order.asc("name"));
            return criteria.list();
        case PERSONS_ONLY:
            return findAllPersons(includeMgPersons);
        case ORGANIZATIONS_ONLY: 
            // Deleted organizations are included, and includeMgPersons is not used for this
            // filter.
            return findAllOrganizations(true);
        case USERS_ONLY:
            // Selects the parties of users not marked deleted; the personType clause is appended
            // only when MG persons are excluded, and its parameter is bound only then because
            // Hibernate rejects a parameter the query does not contain.
            Query query = getSession().createQuery(
                    "SELECT p FROM User u LEFT JOIN u.party p "
                     + "WHERE u.deleted = false AND p.deleted = false "
                     + (includeMgPersons ? "" : "AND p.personType=:standardPersonType"));
            if (!includeMgPersons) {
                query.setParameter("standardPersonType", PersonType.STANDARD);
            }
            return query.list();
        case ALL_PARTIES:
        // ALL_PARTIES uses the same Customer join as CUSTOMERS_ONLY, so a party without a customer
        // record not marked deleted is not returned.
        case CUSTOMERS_ONLY:
            Query query2 = getSession().createQuery(
                    "SELECT p FROM Customer c LEFT JOIN c.party p "
                     + "WHERE c.deleted = false AND p.deleted = false "
                     + (includeMgPersons ? "" : "AND p.personType=:standardPersonType"));
            if (!includeMgPersons) {
                query2.setParameter("standardPersonType", PersonType.STANDARD);
            }
            return query2.list();
        default:
            throw new UnsupportedOperationException("Not implemented!");
            
        }
        
    }
    
    @SuppressWarnings("unchecked")
    public List<Person> findAllPersons(boolean includeMgPersons) {
        // Loads every Person and filters in memory; a null personType is kept as standard and any
        // other non-standard type is removed.
        Criteria criteria = getSession().createCriteria(Person.class);
        List<Person> persons = criteria.list();
        if (!includeMgPersons) {
            Iterator<Person> iter = persons.iterator();
            while (iter.hasNext()) {
                Person person = iter.next();
                if (person.getPersonType() != null
                        && !person.getPersonType().equals(PersonType.STANDARD)) {
                    iter.remove();
                }
            }
        }
        return persons;
    }

    @SuppressWarnings("unchecked")
    public List<Organization> findAllOrganizations(boolean includeDeleted) {

        Criteria criteria = getSession().createCriteria(Organization.class)
                .addOrder(Order.asc("name"));
        if (!includeDeleted) {
            criteria.add(Expression.eq("deleted", false));
        }
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<Organization> findAllOperatingOrganizations() {

        Criteria criteria = getSession().createCriteria(Organization.class)
                .addOrder(Order.asc("name"));
        criteria.add(Expression.eq("deleted", false));
        criteria.add(Expression.eq("isOperating", true));
        return criteria.list();
        
    }

    public boolean checkUserExistenceByParty(Party party) {

        // Counts every user linked to the party, deleted ones included, as the query has no
        // deleted condition.
        Query q = getSession().createQuery("SELECT count(u.id) FROM User u WHERE u.party=:party");
        q.setEntity("party", party);
        return ((Long) q.uniqueResult()) > 0;
    }

    public void replacePartyInPartySummaries(Party oldParty, Party newParty) {

        // A bulk HQL update runs directly in the database, so PartySummary objects already loaded
        // in this session keep the old party until refreshed.
        Query q = getSession().createQuery("UPDATE PartySummary SET party = :new WHERE party = :old");
        q.setEntity("old", oldParty);
        q.setEntity("new", newParty);
        q.executeUpdate();
    }
    
    @SuppressWarnings("unchecked")
    public Party findByCardCode(String code) {
        // Only customers and parties not marked deleted count toward a card number match.
        List list = getSession()
                .createQuery(
                        "SELECT p FROM Customer c JOIN c.party p WHERE " +
                        "c.cardNumber = :cardNumber AND c.deleted = false AND p.deleted = false")
                .setParameter("cardNumber", code).list();
        // Two or more matches raise a user-facing error naming the first two parties; matches A
        // and B give "A, B,..." in the message.
        if (list.size() > 1) {
            String firstTwoNames = getFirstTwoNamesString(list);
            throw new UserException(I18n.i18n("Party.MultiplePartiesWithSameCardNumber",
                    "There are multiple partners ({0}) with the same card number: {1}",
                    firstTwoNames, code));
        }
        // No match yields null, which callers must handle.
        if (list.isEmpty()) {
            return null;
        }
        return (Party) list.get(0);
    }

    private String getFirstTwoNamesString(List list) {
        // Called only with two or more elements, which the size check in findByCardCode
        // guarantees.
        Party first = (Party) list.get(0);
        Party second = (Party) list.get(1);
        return getPartyNameStr(first) + ", " + getPartyNameStr(second) + ",...";
    }

    private String getPartyNameStr(Party party) {
        // Organizations show their name; other parties show first and last name joined by a space,
        // and Java string joining prints "null" for a missing part.
        return party.isOrganization()
        ? party.getName()
                : party.getFirstName() + " " + party.getLastName();
    }

    @SuppressWarnings("unchecked")
    public List<Party> findRegisteredParties(Date date) {
        // DISTINCT collapses several registrations of one party on the date, and NOT EXISTS drops
        // parties with a RegistrationCancellation; both conditions use the one date parameter.
        return getSession()
                .createQuery(
                        "SELECT DISTINCT p FROM Registration r JOIN r.party p " +
                        "WHERE r.date = :date " +
                        (" AND NOT EXISTS " +
                    "(SELECT 1 FROM RegistrationCancellation rc " +
                    "WHERE rc.party = p AND date = :date)"))
                    .setParameter("date", date).list();
    }

    public Party findByVatId(String vatId) {

        // setMaxResults(1) returns the first not-deleted party with this VAT number even when
        // several share it, instead of uniqueResult throwing.
        return (Party) getSession()
                .createQuery("SELECT p FROM Party p WHERE p.deleted = false "
                        + "AND p.vatNumber=:vatId")
                .setParameter("vatId", vatId)
                .setMaxResults(1)
                .uniqueResult();
    }

    public Organization findByTaxNumber(String taxNumber) {

        // The tax number is reduced to its digits before the equality test, so only stored values
        // made of digits alone can match.
        return (Organization) getSession()
                .createQuery("SELECT p FROM Organization p WHERE p.deleted = false "
                        + "AND p.taxNumber = :taxNumber")
                .setParameter("taxNumber", StringUtils.extractDigits(taxNumber))
                .setMaxResults(1)
                .uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<Organization> findOrganizationsByVatNumber(String vatNumber, boolean onlyOperating) {

        // The operating condition is added only when onlyOperating is true; VAT numbers are
        // compared as given, while tax numbers below are reduced to digits.
        Query q = getSession().createQuery(
                "SELECT o FROM Organization o WHERE o.vatNumber = :vatId "
                + (onlyOperating ? "AND o.isOperating = true " : "")
                + "AND o.deleted = false");
        q.setParameter("vatId", vatNumber);
        return q.list();
    }

    @SuppressWarnings("unchecked")
    public List<Organization> findOrganizationsByTaxNumber(String taxNumber,
            boolean onlyOperating) {

        Query q = getSession().createQuery(
                "SELECT o FROM Organization o WHERE o.taxNumber = :taxNumber "
                + (onlyOperating ? "AND o.isOperating = true " : "")
                + "AND o.deleted = false");
        q.setParameter("taxNumber", StringUtils.extractDigits(taxNumber));
        return q.list();
    }

    public DebtSummary getDebtSummary(Party party) {

        // Each invoice total is converted into the currency of the current organization unit
        // settings by the database function get_currency_exchange_rate at the invoice's document
        // timestamp.
        String currencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
        String grossTotalHql = "i.grossTotal.amount * get_currency_exchange_rate(" +
        		"i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";
        String paidTotalHql = "i.paidTotalAmount * get_currency_exchange_rate(" +
        		"i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";
        // Counts only invoices not cancelled, of orders whose purchaser belongs to this party,
        // whose converted gross and paid totals differ; MIN gives the earliest payment due date
        // among them.
        Query invoicesQuery = getSession().createQuery(
                "SELECT MIN(i.paymentDueDate), \n"
                +"SUM("+ grossTotalHql + "), \n"
                + "SUM(" + paidTotalHql + ") \n"
                + "FROM Invoice i \n"
                + "JOIN i.order o "
                + "JOIN o.purchaser p "
                + "JOIN p.party pp "
                + "WHERE i.cancelled = false \n"
                + "AND pp.id = :purchaserId \n"
                + "AND " + grossTotalHql + " != " + paidTotalHql 
                );
        invoicesQuery.setParameter("purchaserId", party.getId());
        // An aggregate query returns one row; with no matching invoices every column is null, so
        // both sums fall back to zero and the due date stays null.
        Object[] resultRow = (Object[]) invoicesQuery.uniqueResult();
        BigDecimal debtTotal = resultRow[1] == null ? BigDecimal.ZERO : (BigDecimal) resultRow[1];
        BigDecimal paidTotal = resultRow[2] == null ? BigDecimal.ZERO : (BigDecimal) resultRow[2];
        // The four empty strings fill DebtSummary constructor arguments that this query does not
        // supply.
        return new DebtSummary(party.getId(), party.getName(), "", "", "", "", 
                new Money(debtTotal), new Money(paidTotal),
                (Date) resultRow[0], party.getVatNumber());
    }

    public BigDecimal getUsedUpAllowanceAmount(Party party, DateTimeInterval allowanceValidity) {

        // Sums gross totals of dispatch documents not cancelled whose order has the party as
        // purchaser or as delivery receiver; the left joins let an order lacking one role still
        // match through the other, and selecting through IN counts each document once even when
        // both roles match.
        Query query = getSession().createQuery("SELECT SUM(dd.grossTotal.amount) FROM DispatchDocument dd "
                + "WHERE dd IN ("
                + "    SELECT dd "
                + "    FROM DispatchDocument dd "
                + "    JOIN dd.dispatchEvent de "
                + "    JOIN de.order o "
                + "    LEFT JOIN o.purchaser p "
                + "    LEFT JOIN o.deliveryReceiver dr "
                + "    WHERE (p.party = :customer OR dr.party = :customer) "
                + "    AND dd.cancelled = false "
                + "    " + DateTimeInterval.Hql.createDateIntervalCondition("AND", allowanceValidity, "dd.documentTimestamp")
                + ")");
        query.setParameter("customer", party);
        // The condition text from createDateIntervalCondition is paired with setQueryParameters
        // for the same interval before the query runs.
        DateTimeInterval.Hql.setQueryParameters(query, allowanceValidity);
        BigDecimal amount = (BigDecimal) query.uniqueResult();
        // SUM over no rows is null, reported here as zero.
        return amount == null ? BigDecimal.ZERO : amount;
    }
    
    public String getDefaultPartyVatNumberThruSql() {
        try {
            return HibernateUtils.getDefaultPartyVatNumber(getSession().connection());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String getDefaultPartyCountryThroughSql() {
        try {
            // The statement is closed in finally, while the connection belongs to the session and
            // stays open.
            Connection connection = getSession().connection();
            // Returns null when the global_settings table does not exist, so it can run against a
            // database without that table.
            if (!HibernateUtils.tableExists(connection, "global_settings")) {
                return null;
            }
            Statement statement = connection.createStatement();
            try {
                ResultSet rset = statement
                    .executeQuery("SELECT ga.country \n" +
                            "FROM global_settings gs \n" +
                            "JOIN geographic_addresses ga ON ga.party_id = gs.default_party_id \n" +
                            "WHERE ga.type = 'MAIN';");
                // Only the first row is read; a default party without a MAIN address gives null.
                if (!rset.next()) {
                    return null;
                }
                return rset.getString(1);
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public DateInterval getContractValidityDateInterval(Party party) {

        // Takes the earliest fromDate and latest toDate over all maintenance contracts of the
        // party's QuasaraCustomer records; the aggregate row exists even with no contracts, so the
        // constructor always runs.
        DateInterval dateInterval = (DateInterval) getSession().createQuery
        ("SELECT new si.quasara.common.data.DateInterval(MIN(contracts.validityDateInterval.fromDate), MAX(contracts.validityDateInterval.toDate))"
        + "\nFROM QuasaraCustomer mc \n" + "JOIN mc.maintenanceContracts contracts \n"
        + "JOIN mc.party p \n" + "WHERE p = :party").setParameter("party", party).uniqueResult();
        
        // An interval that reports itself empty is returned as null.
        return dateInterval.isEmpty() ? null : dateInterval;
    }

    @SuppressWarnings("unchecked")
    public boolean hasValidContract(Party party) {

        Query query = getSession().createQuery
        ("SELECT contracts.validityDateInterval \n"
        + "FROM QuasaraCustomer mc \n" + "JOIN mc.maintenanceContracts contracts \n"
        + "JOIN mc.party p \n" + "WHERE p = :party");
        query.setEntity("party", party);
        Date fromDate = null, toDate = null;
        List<DateInterval> rset = query.list();
        
        if (rset.size() == 0) return false;
        
        // Keeps the interval with the latest fromDate, skipping null intervals and null fromDates;
        // with fromDates as day numbers 5, 9, 7 the loop ends on 9 and its toDate, and on equal
        // fromDates the later entry in the list wins.
        for (DateInterval dateInterval : rset) {
            if (dateInterval == null || dateInterval.getFromDate() == null) continue;
            if (fromDate == null) {
                fromDate = dateInterval.getFromDate();
            }
            if (dateInterval.getFromDate() != null && dateInterval.getFromDate().compareTo(fromDate) < 0)
                continue;
            fromDate = dateInterval.getFromDate();
            toDate = dateInterval.getToDate();
        }
        if (fromDate == null)
            return false;
        
        // Valid only when today is strictly after fromDate and there is either no toDate or today
        // is strictly before it, so today equal to fromDate or toDate gives false.
        if ((DateUtils.today().after(fromDate) && toDate == null) || 
            (DateUtils.today().after(fromDate) && DateUtils.today().before(toDate))) {
            return true;
        }
        
        return false;
    }

    @SuppressWarnings("unchecked")
    public List<Person> findByLabelOnReceipt(String labelOnReceipt) {
        // Matches persons whose zzString1 equals the label exactly, skipping those marked deleted.
        Query q = getSession().createQuery(
                "SELECT p FROM Person p WHERE p.zzString1 = :labelOnReceipt AND p.deleted = false");
        q.setParameter("labelOnReceipt", labelOnReceipt);
        return q.list();
    }
}
