package si.quasara.blagajna.mealregistration;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.mealregistration.gui.DailyOfferGroupRow;
import si.quasara.blagajna.mealregistration.gui.DailyOfferToggleButton;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;

public class MealRegistrationsManager 
{
	private static Logger LOG = Logger.getLogger(MealRegistrationsManager.class);
	private Party orgUnit;
	/**
	 * Null until setParty is called. Registration queries, order creation and printing all use
	 * this value.
	 */
	private Party party;

	public MealRegistrationsManager(Party orgUnit) 
	{
		this.orgUnit = orgUnit;
	}
	
	/**
	 * Find daily meal offerings in the given date interval
	 * to register meal on.
	 * 
	 * @param session
	 * @param interval
	 * @return
	 */
	public Collection<DailyOffer> getDailyOffers(Session session, DateTimeInterval interval) {
		return DailyOffer.find(session, interval);
	}

	/**
	 * Register meals
	 * 
	 * @param session
	 * @param offersRows
	 */
	public void updateRegistrations(Session session, List<DailyOfferGroupRow> offersRows) 
	{
		LOG.info("Update naročenih obrokov"); //$NON-NLS-1$
		for (DailyOfferGroupRow offersRow : offersRows) {
			DailyOfferToggleButton selectedButton = offersRow.getSelectedButton();
			Date date = offersRow.getDailyOfferDate();
			DailyOfferType type = offersRow.getDailyOfferType();
			if (selectedButton != null) {
				CatalogProduct catalogProduct = selectedButton.getDailyOfferLine().getCatalogProduct();
				Registration existingRegistration = getRegistration(session, date, type, party); 
				LOG.info("Naročeno: "+catalogProduct.getName()); //$NON-NLS-1$
				// An unchanged selection keeps the existing registration. Otherwise it unregisters
				// before registering, so each date, type and party ends with at most one product.
				if (existingRegistration != null && 
					existingRegistration.getCatalogProduct().equals(catalogProduct)) 
					continue;
				unregister(session, date, type, party);
				register(session, date, type, party, catalogProduct);
			}
			else {
				unregister(session, date, type, party);
			}
		}
	}
	
	/**
	 * Create sales order based on unprocessed meal registrations.
	 * 
	 * @param session
	 * @return created order or null
	 */
	public SalesOrder createUnprocessedRegistrationsOrder(Session session) 
	{
		List<Registration> unprocessedRegistrations = getUnprocessedRegistrations(session);
		if (unprocessedRegistrations.isEmpty()) {
			LOG.info("No neprocesiranih prijav na obroke."); //$NON-NLS-1$
			return null;
		}
		Transaction tx = session.beginTransaction();
		SalesOrder order = null;
		try {
			Party purchaserParty = (Party) HibernateUtils.loadInSession(session, party);
			PartySummary purchaserPartySummary = PartySummary.create(purchaserParty);
			order = new SalesOrder(SalesOrderType.SALE, User.currentUser().getParty());
			order.setPurchaser(purchaserPartySummary);
			// Each registration becomes its own line with quantity one, priced for the purchaser.
			// Two registrations of one product give two lines.
			for (Registration registration : unprocessedRegistrations) {
				CatalogProduct product = registration.getCatalogProduct();
				CatalogProductPrice price = product.getActivePrice(new RuleContext(purchaserParty, null));
				order.getOrderLines().add(
						new OrderLine(product, BigDecimal.ONE, price));
			}
			order.open();
			order.save(session);
			// Runs after open and save because it logs the order's number and links each
			// registration to that order. It is inside the same transaction as the save.
			markProcessed(order, unprocessedRegistrations);
			tx.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			tx.rollback();
			order = null;
		}
		return order;
	}

	/*
	 * Set processing reference on given register line.
	 */
	private void markProcessed(SalesOrder order,
			List<Registration> unprocessedRegistrations) 
	{
		for (Registration registration : unprocessedRegistrations) {
			LOG.info("Prijava "+registration.toString()+" dodana na naročilo " + 
					order.getNumber().getFullNumber()); //$NON-NLS-1$
			registration.setOrder(order);
			registration.save();
		}
	}

	/**
	 * Register meal
	 * 
	 * @param dailyOfferDate
	 * @param dailyOfferType
	 * @param party
	 * @param catalogProduct
	 */
	public void register(Session session, Date dailyOfferDate, DailyOfferType dailyOfferType, 
			Party party, CatalogProduct catalogProduct) 
	{
		RegistrationManager.register(orgUnit, dailyOfferType, party, 
				dailyOfferDate, catalogProduct, session);
	}
	
	/**
	 * Get Registration or null if not found.
	 * see also RegistrationManager.getRegistration
	 * 
	 * @param session
	 * @param dailyOfferDate
	 * @param dailyOfferType
	 * @param party
	 * @return
	 */
	public Registration getRegistration(Session session, Date dailyOfferDate, 
			DailyOfferType dailyOfferType, Party party) 
	{
		return RegistrationManager.getRegistration(orgUnit, dailyOfferType, 
				party, dailyOfferDate, session);
	}

	/**
	 * Get all active registerations (starting from today).
	 * see also (@code getRegistrations(Session session, DateTimeInterval interval, String additionalWhereCondition)
	 * 
	 * @param session
	 * @return
	 */
	public List<Registration> getRegistrations(Session session) 
	{
		return getRegistrations(session, new DateTimeInterval(DateUtils.today(), null), null);
	}

	/**
	 * Get active mealRegistrations (starting from today) based on additionalWhereCondition.
	 * see also (@code getRegistrations(Session session, DateTimeInterval interval, String additionalWhereCondition)
	 * 
	 * @param session
	 * @return
	 */
	public List<Registration> getRegistrations(Session session, String additionalWhereCondition) 
	{
		return getRegistrations(session, new DateTimeInterval(DateUtils.today(), null), additionalWhereCondition);
	}

	/**
	 * Get active mealRegistrations.
	 * see also (@code RegistrationManager.getRegistrations(Party organizationUnit, Party party, 
	 * 			DateTimeInterval intrval, Session session, String additionalWhereCondition)
	 * 
	 * @param session
	 * @param interval
	 * @param additionalWhereCondition
	 * @return
	 */
	public List<Registration> getRegistrations(Session session, DateTimeInterval interval, 
			String additionalWhereCondition) {
		return RegistrationManager.getRegistrations(orgUnit, party, interval, session, 
				additionalWhereCondition);
	}

	/**
	 * Unregister meal
	 * 
	 * @param session
	 * @param dailyOfferDate
	 * @param dailyOfferType
	 * @param party
	 */
	public void unregister(Session session, Date dailyOfferDate, DailyOfferType dailyOfferType, Party party) 
	{
		RegistrationManager.unregister(orgUnit, dailyOfferType, party, dailyOfferDate, session);
	}

	/**
	 * Returns unprocessed mealRegistrations
	 * 
	 * @param session
	 * @return Unprocessed meal registrations.
	 */
	public List<Registration> getUnprocessedRegistrations(Session session) 
	{
		return getRegistrations(session, "AND r.zzLong1 IS NULL "); //$NON-NLS-1$
	}
	
	/**
	 * Print mealRegistrations.
	 */
	public void printRegistrations()
	{
		Session session = HibernateUtils.createSession(); 
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(MealRegistrationsPrint.PARAM_KEY_PARTY, party);
			params.put(MealRegistrationsPrint.PARAM_KEY_SEPARATE_PRINTS, 
					OrganizationUnitSettings.getInstance().isMealRegistrationsSeparatePrints());
			List<Registration> registrations = getRegistrations(session);
			PosPrinter printer = PrintUtils.getPosPrinter();
			MealRegistrationsPrint print = new MealRegistrationsPrint(printer, registrations, params);
			print.performPrint(false);
		}
		finally {
			session.close();
		}
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public Party getParty() {
		return party;
	}

	public Party getOrgUnit() {
		return orgUnit;
	}
}
