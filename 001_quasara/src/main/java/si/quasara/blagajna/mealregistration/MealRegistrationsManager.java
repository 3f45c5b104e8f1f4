/*
 * Reads and changes meal registrations for one organization unit and a selected party, passing
 * most work to RegistrationManager with the unit fixed at construction. The party is set through
 * setParty and is used by the sync, order, query and print methods. updateRegistrations makes
 * stored registrations match the choices in the GUI rows. createUnprocessedRegistrationsOrder
 * gathers registrations from today on that have no order into one sale order and links them to it.
 * printRegistrations prints the party's registrations from today on.
 */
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
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;

public class MealRegistrationsManager {

    private static Logger LOG = Logger.getLogger(MealRegistrationsManager.class);

    private Party orgUnit;
    /**
     * Null until setParty is called. It serves as the consumer when updating, the purchaser of the
     * combined order and the filter in registration queries.
     */
    private Party party;

    public MealRegistrationsManager(Party orgUnit) {

        this.orgUnit = orgUnit;
    }

    public Collection<DailyOffer> getDailyOffers(Session session, DateTimeInterval interval) {

        return DailyOffer.find(session, interval, orgUnit);
    }

    /**
     * For each row, a selected button registers its product unless a registration with an equal
     * product already exists, in which case nothing changes. A row with no selection removes any
     * registration for its date and type. For example, switching from soup to salad unregisters
     * soup and then registers salad. No transaction is opened here; the caller's session is used
     * as is.
     */
    public void updateRegistrations(Session session, List<DailyOfferGroupRow> offersRows) {

        LOG.info("Update naročenih obrokov");

        for (DailyOfferGroupRow offersRow : offersRows) {

            DailyOfferToggleButton selectedButton = offersRow.getSelectedButton();
            Date date = offersRow.getDailyOfferDate();
            DailyOfferType type = offersRow.getDailyOfferType();
            if (selectedButton != null) {

                CatalogProduct catalogProduct = selectedButton.getDailyOfferLine().getCatalogProduct();
                MealRegistration existingMealRegistration = getRegistration(session, date, type, party);
                LOG.info("Naročeno: " + catalogProduct.getName());

                if (existingMealRegistration == null ||
                        ! existingMealRegistration.getCatalogProduct().equals(catalogProduct)) {

                    // Unregistering first clears the current choice for this date and type before
                    // the new product is registered.
                    unregister(session, date, type, party);
                    register(session, date, type, party, catalogProduct);
                }
            }
            else {

                unregister(session, date, type, party);
            }
        }
    }

    /**
     * Returns null when there is nothing unprocessed. On failure the transaction is rolled back
     * and the exception is thrown on, so a returned order is always committed.
     */
    public SalesOrder createUnprocessedRegistrationsOrder(Session session) {

        // The query runs before the transaction starts, so an empty result returns null without
        // opening one.
        List<MealRegistration> unprocessedMealRegistrations = getUnprocessedRegistrations(session);
        if (unprocessedMealRegistrations.isEmpty()) {

            LOG.info("No neprocesiranih prijav na obroke.");
            return null;
        }

        Transaction tx = session.beginTransaction();
        SalesOrder order = null;
        try {

            // The party field is loaded through this session before it is used as the purchaser
            // and in the price rule context.
            Party purchaserParty = HibernateUtils.loadInSession(session, party);
            PartySummary purchaserPartySummary = PartySummary.create(purchaserParty);

            // The second constructor argument is the current user's party, not the purchaser.
            order = new SalesOrder(SalesOrderType.SALE, User.currentUser().getParty());

            order.setPurchaser(purchaserPartySummary);

            for (MealRegistration mealRegistration : unprocessedMealRegistrations) {

                CatalogProduct product = mealRegistration.getCatalogProduct();
                // Each line is priced by the product's active price for a rule context built from
                // the purchaser, so price rules that depend on the purchaser apply.
                CatalogProductPrice price = product.getActivePrice(new RuleContext(purchaserParty, null));
                order.getOrderLines().add(new OrderLine(product, BigDecimal.ONE, price));
            }

            // Registrations are linked only after the order has been opened and saved in this
            // session. Commit then stores the order and the links together.
            order.open();
            order.save(session);

            markProcessed(order, unprocessedMealRegistrations);

            tx.commit();
        }
        catch (Exception e) {

            e.printStackTrace();

            tx.rollback();
            throw e;
        }

        return order;
    }

    /**
     * Linking each registration to the order takes it out of the unprocessed set, because that set
     * filters on a missing order.
     */
    private void markProcessed(SalesOrder order, List<MealRegistration> unprocessedMealRegistrations) {

        for (MealRegistration mealRegistration : unprocessedMealRegistrations) {

            LOG.info("Prijava " + mealRegistration.toString() + " dodana na naročilo " + order.getNumber().getFullNumber());
            mealRegistration.setOrder(order);
            mealRegistration.save();
        }
    }

    public void register(Session session, Date dailyOfferDate, DailyOfferType dailyOfferType, Party consumer,
                         CatalogProduct catalogProduct) {

        RegistrationManager.register(orgUnit, dailyOfferType, consumer, dailyOfferDate, catalogProduct, session);
    }

    public MealRegistration getRegistration(Session session, Date dailyOfferDate, DailyOfferType dailyOfferType,
                                            Party consumer) {

        return RegistrationManager.getRegistration(orgUnit, dailyOfferType, consumer, dailyOfferDate, session);
    }

    /**
     * Uses no extra filter and the default interval starting at DateUtils.today() with no end
     * date.
     */
    public List<MealRegistration> getRegistrations(Session session) {

        return getRegistrations(session, null);
    }

    /**
     * The condition string is passed through unchanged, as in "AND r.order IS NULL ", which refers
     * to the registration alias r.
     */
    public List<MealRegistration> getRegistrations(Session session, String additionalWhereCondition) {

        return getRegistrations(session, new DateTimeInterval(DateUtils.today(), null), additionalWhereCondition);
    }

    public List<MealRegistration> getRegistrations(Session session, DateTimeInterval interval,
                                                   String additionalWhereCondition) {

        return RegistrationManager.getRegistrations(
                orgUnit, party, interval, session, additionalWhereCondition
        );
    }

    /**
     * Works on the party passed in, not on the party field.
     */
    public void unregister(Session session, Date dailyOfferDate, DailyOfferType dailyOfferType, Party party) {

        RegistrationManager.unregister(orgUnit, dailyOfferType, party, dailyOfferDate, session);
    }

    public List<MealRegistration> getUnprocessedRegistrations(Session session) {

        // Unprocessed means not yet linked to any order. The default interval limits this to
        // registrations from today on.
        return getRegistrations(session, "AND r.order IS NULL ");
    }

    /**
     * Opens and closes its own session. It prints every registration of the party from today on,
     * whether or not it is linked to an order. The organization unit setting decides whether each
     * registration gets its own slip.
     */
    public void printRegistrations() {

        Session session = HibernateUtils.createSession();
        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(MealRegistrationsPrint.PARAM_KEY_PARTY, party);
            params.put(MealRegistrationsPrint.PARAM_KEY_SEPARATE_PRINTS,
                    OrganizationUnitSettings.getInstance().isMealRegistrationsSeparatePrints());

            List<MealRegistration> mealRegistrations = getRegistrations(session);

            PosPrinter printer = PrintUtils.getPosPrinter();
            MealRegistrationsPrint print = new MealRegistrationsPrint(printer, mealRegistrations, params);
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
