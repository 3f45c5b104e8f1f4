/*
 * Reads and updates party records (persons and organizations) through one Hibernate session given
 * to getInstance, which each query here uses. Lookups by code, card number, VAT number or tax
 * number return a single party or null, and list queries narrow parties by role and person type.
 * Aggregates report a party's open invoice debt, used-up dispatch allowance and contract validity
 * span. Two methods read default-party data with plain JDBC on the session's connection. Most
 * queries skip rows whose deleted flag is set.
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
import si.quasara.common.util.StringUtils;

public class PartyDAO extends CatalogEntityDAO<Party, Long> {

	/**
	 * Private, so instances come only from getInstance, which builds a new DAO on each call and
	 * shares nothing between them.
	 */
	private PartyDAO(Session session) {
		super(Party.class, session);
	}

	public static PartyDAO getInstance(Session session) {
		return new PartyDAO(session);
	}

	public List<Person> findAllPersons() {
		return findAllPersons(false);
	}

	public List<? extends Party> findAll(boolean includeMgPersons, PartyFilter filter) {
		// ALL_PARTIES shares the customer query, so it returns only parties that have a
		// non-deleted Customer row, in no set order.
		switch (filter) {
		case ALL_PARTIES:
		case CUSTOMERS_ONLY: {
			Query query = getSession().createQuery("SELECT p FROM Customer c LEFT JOIN c.party p WHERE " +
					"c.deleted = false AND p.deleted = false " +
					(includeMgPersons ? "" : "AND p.personType=:standardPersonType"));
			// The parameter is bound only when its clause was appended, because Hibernate rejects
			// a named parameter that the query does not contain.
			if (!includeMgPersons) {
				query.setParameter("standardPersonType", PersonType.STANDARD);
			}

			return query.list();
		}
		case USERS_ONLY: {
			Query query = getSession().createQuery("SELECT p FROM User u LEFT JOIN u.party p WHERE " +
					"u.deleted = false AND p.deleted = false " +
					(includeMgPersons ? "" : "AND p.personType=:standardPersonType"));
			if (!includeMgPersons) {
				query.setParameter("standardPersonType", PersonType.STANDARD);
			}
			return query.list();
		}
		case DISPATCH_PARTIES_ONLY:
		case CONSIGNEES_ONLY:
		case CONSIGNERS_ONLY: {

			Criteria criteria = createCriteria();
			// Here a null personType counts as standard and is kept.
			if (!includeMgPersons) {
				criteria.add(Expression.or(Restrictions.isNull("personType"),
						Restrictions.eq("personType", PersonType.STANDARD)));
			}

			// Adds exactly one role flag; only the three outer cases can reach this switch.
			switch (filter) {
				case DISPATCH_PARTIES_ONLY:
					criteria.add(Expression.eq("canBeIssuedDispatchDocument", true));
					break;
				case CONSIGNEES_ONLY:
					criteria.add(Expression.eq("consignee", true));
					break;
				case CONSIGNERS_ONLY:
					criteria.add(Expression.eq("consigner", true));
					break;
			}

			criteria.addOrder(Order.asc("name"));
			return criteria.list();
		}
		case PERSONS_ONLY:
			return findAllPersons(includeMgPersons);
		case ORGANIZATIONS_ONLY:
			// Always passes true, so deleted organizations are included and includeMgPersons plays
			// no part.
			return findAllOrganizations(true);
		default:
			throw new UnsupportedOperationException("Not implemented!");
		}
	}

	/**
	 * Loads every Person with no deleted filter and no ordering, then filters in memory rather
	 * than in the query.
	 */
	public List<Person> findAllPersons(boolean includeMgPersons) {
		Criteria criteria = getSession().createCriteria(Person.class);

		List<Person> persons = criteria.list();
		if (!includeMgPersons) {
			Iterator<Person> iter = persons.iterator();
			while (iter.hasNext()) {
				Person person = iter.next();
				// Keeps persons whose type is null or STANDARD; any other type is removed through
				// the iterator so the list is edited in place while it is walked.
				if (person.getPersonType() != null && !person.getPersonType().equals(PersonType.STANDARD)) {
					iter.remove();
				}
			}
		}
		return persons;
	}

	public List<Organization> findAllOrganizations(boolean includeDeleted) {
		Criteria criteria = getSession().createCriteria(Organization.class)
				.addOrder(Order.asc("name"));
		// Deleted organizations are excluded only when includeDeleted is false; the result is
		// sorted by name either way.
		if (!includeDeleted) {
			criteria.add(Expression.eq("deleted", false));
		}
		return criteria.list();
	}

	public List<Organization> findAllOperatingOrganizations() {
		Criteria criteria = getSession().createCriteria(Organization.class).addOrder(Order.asc("name"));
		criteria.add(Expression.eq("deleted", false));
		criteria.add(Expression.eq("isOperating", true));
		return criteria.list();
	}

	/**
	 * Checks if a User (login) exists for the party.
	 */
	public boolean checkUserExistenceByParty(Party party) {
		Query q = getSession().createQuery("SELECT count(u.id) FROM User u WHERE u.party=:party");
		q.setEntity("party", party);
		// The count comes back as a Long; any User linked to the party gives true.
		return ((Long) q.uniqueResult()) > 0;
	}

	/**
	 * Replaces the party referenced in PartySummary objects.
	 */
	public void replacePartyInPartySummaries(Party oldParty, Party newParty) {
		Query q = getSession().createQuery("UPDATE PartySummary SET party = :new WHERE party = :old");
		q.setEntity("old", oldParty);
		q.setEntity("new", newParty);
		// A bulk HQL update runs straight in the database, so PartySummary objects already loaded
		// in this session keep the old party until reloaded.
		q.executeUpdate();
	}

	public Party findByCardCode(String code) {
		List list = getSession().createQuery(
				"SELECT p FROM Customer c JOIN c.party p WHERE c.cardNumber = :cardNumber AND c.deleted = false AND p.deleted = false")
				.setParameter("cardNumber", code)
				.list();

		// Zero matches give null and one match gives that party. Two or more throw a UserException
		// whose message names the first two, e.g. "Org A, Jan Doe,..." followed by the card code.
		if (list.size() > 1) {
			String firstTwoNames = getFirstTwoNamesString(list);
			throw new UserException(I18n.i18n("Party.MultiplePartiesWithSameCardNumber", "There are multiple partners ({0}) with the same card number: {1}", firstTwoNames, code));
		} else if(list.isEmpty()) {
			return null;
		} else {
			return (Party) list.get(0);
		}
	}

	/**
	 * Needs at least two entries; it is only called when the list size is above one.
	 */
	private String getFirstTwoNamesString(List list) {
		Party first = (Party) list.get(0);
		Party second = (Party) list.get(1);

		return getPartyNameStr(first) + ", " + getPartyNameStr(second) + ",...";
	}

	private String getPartyNameStr(Party party) {
		// Organizations are shown by name, persons by first and last name joined with a space.
		return party.isOrganization() ? party.getName() : party.getFirstName() + " " + party.getLastName();
	}

	public List<Party> findRegisteredParties(Date date) {
		// DISTINCT keeps a party with several registrations on the date once; the NOT EXISTS drops
		// any party with a cancellation for that date.
		return getSession().createQuery("SELECT DISTINCT p FROM MealRegistration r JOIN r.party p WHERE r.date = :date " +
				" AND NOT EXISTS (SELECT 1 FROM RegistrationCancellation rc WHERE rc.party = p AND date = :date)")
				.setParameter("date", date).list();
	}

	public Party findByVatId(String vatId) {
		// setMaxResults(1) stops uniqueResult from throwing when several parties share the VAT
		// number; with no ordering, whichever row comes first wins, and no match gives null.
		return (Party) getSession().createQuery("SELECT p FROM Party p WHERE p.deleted = false AND p.vatNumber=:vatId")
				.setParameter("vatId", vatId)
				.setMaxResults(1)
				.uniqueResult();
	}

	@Override
	public Party findByCode(String code){
		return (Party) getSession().createQuery("FROM Party WHERE deleted = false AND code=:code")
				.setParameter("code", code)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * The given tax number goes through StringUtils.extractDigits before it is compared, and the
	 * first non-deleted match or null is returned.
	 */
	public Organization findByTaxNumber(String taxNumber) {
		return (Organization) getSession().createQuery("SELECT p FROM Organization p WHERE p.deleted = false AND p.taxNumber = :taxNumber")
				.setParameter("taxNumber", StringUtils.extractDigits(taxNumber))
				.setMaxResults(1)
				.uniqueResult();
	}

	public Organization findOrganizationByCode(String code){
		return (Organization) getSession().createQuery("FROM Organization WHERE deleted = false AND code=:code")
				.setParameter("code", code)
				.setMaxResults(1)
				.uniqueResult();
	}

	public List<Organization> findOrganizationsByVatNumber(String vatNumber, boolean onlyOperating) {
		// The optional fragment ends in a space so the following AND stays a separate token.
		Query q = getSession().createQuery("SELECT o FROM Organization o WHERE o.vatNumber = :vatId " +
				(onlyOperating ? "AND o.isOperating = true " : "") +
				"AND o.deleted = false");
		q.setParameter("vatId", vatNumber);
		return q.list();
	}

	public List<Organization> findOrganizationsByTaxNumber(String taxNumber, boolean onlyOperating) {
		Query q = getSession().createQuery("SELECT o FROM Organization o WHERE o.taxNumber = :taxNumber " +
				(onlyOperating ? "AND o.isOperating = true " : "") +
				"AND o.deleted = false");
		q.setParameter("taxNumber", StringUtils.extractDigits(taxNumber));
		return q.list();
	}

	/**
	 * Returns a debt summary for all unpaid or not fully paid invoices.
	 */
	public DebtSummary getDebtSummary(Party party) {
		// Every invoice amount is converted into the organization unit's currency at the rate for
		// its document timestamp, using the database function get_currency_exchange_rate.
		String currencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
		String grossTotalHql = "i.grossTotal.amount * get_currency_exchange_rate(i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";
		// The paid amount is converted with the gross total's currency, so both sides use one
		// rate.
		String paidTotalHql = "i.paidTotalAmount * get_currency_exchange_rate(i.grossTotal.currency, '" + currencyCode + "', i.documentTimestamp)";

		// Only non-cancelled invoices whose converted gross and paid totals differ are counted.
		// MIN gives the earliest due date, and without GROUP BY the query returns exactly one row.
		Query invoicesQuery = getSession().createQuery("SELECT MIN(i.paymentDueDate), \nSUM(" + grossTotalHql + "), \nSUM(" + paidTotalHql + ") \n" +
				"FROM Invoice i \n" +
				"JOIN i.order o JOIN o.purchaser p JOIN p.party pp WHERE i.cancelled = false \n" +
				"AND pp.id = :purchaserId \n" +
				"AND " + grossTotalHql + " != " + paidTotalHql);

		invoicesQuery.setParameter("purchaserId", party.getId());

		Object[] resultRow = (Object[]) invoicesQuery.uniqueResult();
		// SUM over no matching invoices is null, so it becomes zero; the due date in resultRow[0]
		// can still be null.
		BigDecimal debtTotal = resultRow[1] == null ? BigDecimal.ZERO : (BigDecimal)resultRow[1];
		BigDecimal paidTotal = resultRow[2] == null ? BigDecimal.ZERO : (BigDecimal) resultRow[2];

		// The four empty strings fill the summary's text fields that this query does not supply.
		return new DebtSummary(party.getId().longValue(), party.getName(),
				"", "", "", "",
				new Money(debtTotal), new Money(paidTotal),
				(Date)resultRow[0], party.getVatNumber());
	}

	public BigDecimal getUsedUpAllowanceAmount(Party party, DateTimeInterval allowanceValidity) {
		// Sums gross totals of non-cancelled dispatch documents in the validity interval whose
		// order has the party as purchaser or delivery receiver; the LEFT JOINs keep orders that
		// lack one of the two.
		Query query = this.getSession().createQuery(
				"SELECT SUM(dd.grossTotal.amount) " +
						"FROM DispatchDocument dd WHERE dd IN " +
						"(" +
						"    SELECT dd " +
						"    FROM DispatchDocument dd " +
						"    JOIN dd.dispatchEvent de " +
						"    JOIN de.order o " +
						"    LEFT JOIN o.purchaser p " +
						"    LEFT JOIN o.deliveryReceiver dr " +
						"    WHERE (p.party = :customer OR dr.party = :customer) " +
						"    AND dd.cancelled = false " +
						"    " + DateTimeInterval.Hql.createDateIntervalCondition("AND", allowanceValidity, "dd.documentTimestamp") +
						")");
		query.setParameter("customer", party);
		// The interval condition text and its parameters come from the same DateTimeInterval.Hql
		// helper, so they have to be used together.
		DateTimeInterval.Hql.setQueryParameters(query, allowanceValidity);
		BigDecimal amount = (BigDecimal) query.uniqueResult();
		// No matching documents gives a null SUM, returned as zero.
		return amount == null ? BigDecimal.ZERO : amount;
	}

	public String getDefaultPartyVatNumberThruSql() {
		try {
			return HibernateUtils.getDefaultPartyVatNumber(getSession().connection());
		} catch (SQLException e) {
			// SQLException is checked, so it is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public String getDefaultPartyCountryThroughSql() {
		try {
			Connection connection = getSession().connection();

			// Returns null instead of failing when the schema has no global_settings table.
			if (!HibernateUtils.tableExists(connection, "global_settings")) {
				return null;
			}

			// Only the statement is closed, in the finally block, which also closes its result
			// set; the connection stays with the session.
			Statement stmt = connection.createStatement();
			try {
				ResultSet rset = stmt.executeQuery(
						"SELECT ga.country \n" +
								"FROM global_settings gs \n" +
								"JOIN geographic_addresses ga ON ga.party_id = gs.default_party_id \n" +
								"WHERE ga.type = 'MAIN';");
				// Reads the first MAIN address row only; no row gives null.
				if (!rset.next()) {
					return null;
				}
				return rset.getString(1);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/***
	 * Returns validity date interval of all party's contracts.
	 */
	public DateInterval getContractValidityDateInterval(Party party) {
		// Aggregates always return one row, spanning the earliest contract start to the latest
		// contract end across the party's maintenance contracts.
		DateInterval dateInterval = (DateInterval) getSession().createQuery("SELECT new si.quasara.common.data.DateInterval(MIN(contracts.validityDateInterval.fromDate), MAX(contracts.validityDateInterval.toDate))\n" +
				"FROM QuasaraCustomer mc \n" +
				"JOIN mc.maintenanceContracts contracts \n" +
				"JOIN mc.party p \n" +
				"WHERE p = :party")
				.setParameter("party", party).uniqueResult();

		// An empty interval, as when no contracts match, is returned to callers as null.
		return dateInterval.isEmpty() ? null : dateInterval;
	}

	/**
	 * Several non-deleted persons may share a receipt label, so a list is returned rather than one
	 * person.
	 */
	public List<Person> findByLabelOnReceipt(String labelOnReceipt) {
		Query q = getSession().createQuery("SELECT p FROM Person p WHERE p.labelOnReceipt = :labelOnReceipt AND p.deleted = false");
		q.setParameter("labelOnReceipt", labelOnReceipt);
		return q.list();
	}

}
