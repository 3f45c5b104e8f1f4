/*
 * Switches the point-of-sale tax setup from a 10% to a 13% low VAT rate at a configurable moment,
 * keeping the 25% high rate. The constructor builds two transitions, one for plain VAT tax types
 * and one for composed types that pair VAT with a consumption tax. The caller drives the change
 * through the shared APPLY_DATE, ALERT_DATE and OLD_VATS_VISIBILITY_DATE: a warning before the
 * change, then a forced close and exit, then applyChange on one register, and later hiding the old
 * types. Rate lookups and tax-type substitutions use the same APPLY_DATE, so order lines dated
 * before it keep the old rate.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class CroatianJan2014VatChanger implements VatChanger {

    public static final Logger LOG = Logger.getLogger(CroatianJan2014VatChanger.class);

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final Country COUNTRY = Country.CROATIA;

    /**
     * Instant the new rates take effect. Date.before and Date.after are strict, so at exactly
     * APPLY_DATE getLoVatPercentage already returns 13, but isChangeNeeded is still false.
     */
    public static final Date APPLY_DATE;
    /**
     * Start of the warning window: between this instant and APPLY_DATE, both exclusive, the dialog
     * asks for open orders to be billed.
     */
    private static final Date ALERT_DATE;
    /**
     * After this instant hideOldTaxTypesIfNecessary hides the old tax types; before it, they are
     * restored.
     */
    private static final Date OLD_VATS_VISIBILITY_DATE;

    static {
        // The dates come from configuration with the defaults shown, and the Slovenian changer
        // reads the same keys. A ParseException is rethrown unchecked, so a malformed value makes
        // class initialisation fail.
        try {
            APPLY_DATE = DATE_FORMAT.parse(Configuration.getProperty("VatApplyDate", "01.01.2014 00:00"));
            ALERT_DATE = DATE_FORMAT.parse(Configuration.getProperty("VatAlertDate", "31.12.2013 23:45"));
            OLD_VATS_VISIBILITY_DATE = DATE_FORMAT.parse(Configuration.getProperty("OldVatVisibilityDate", "01.03.2014 00:00"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The high rate is the same before and after the change, so no transition is created for it.
     */
    private static final BigDecimal HI_VAT = new BigDecimal("25");

    private static final BigDecimal NEW_LO_VAT = new BigDecimal("13");
    private static final BigDecimal OLD_LO_VAT = new BigDecimal("10");

    /**
     * A List keeps insertion order, so applyChange runs the plain VAT transition before the
     * composed one.
     */
    private List<VatTransition> transitions = new ArrayList<VatTransition>();

    public CroatianJan2014VatChanger() {
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_LO_VAT, NEW_LO_VAT));

        // getPPTax queries the database, so constructing this changer opens and closes a Hibernate
        // session.
        final BigDecimal ppTax = getPPTax();

        // Composed tax types move their VAT part from 10 to 13. The consumption percentage is
        // passed as both the old and the new value, so that part stays unchanged.
        final VatTransition composedTransition = new VatTransition(TaxTypeGroup.COMPOSED, OLD_LO_VAT, NEW_LO_VAT, TaxTypeGroup.VAT,
                TaxTypeGroup.CONSUMPTION, ppTax, ppTax);
        composedTransition.setComposedTaxType2NameSuffix("PP");
        transitions.add(composedTransition);
    }

    /**
     * This is true only after APPLY_DATE and while at least one transition still reports work to
     * do. After applyChange has run, it becomes false again.
     */
    public boolean isChangeNeeded() {
        return new Date().after(APPLY_DATE) && isAnyTransitionPending();
    }

    private boolean isAnyTransitionPending() {
        for (VatTransition transition : transitions) {
            if (transition.isTransitionNeeded()) return true;
        }
        return false;
    }

    public void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent) {
        final Date now = new Date();

        // This warning appears on every call inside the window. It does not stop the rest of the
        // method from running.
        if (now.after(ALERT_DATE) && now.before(APPLY_DATE)) {
            MgOptionPane.showConfirmDialog(parent,
                    "U " + I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD) +
                            " potrebna je promjena PDV stopa.\n" +
                            "Molimo izdajte račune za otvorene narudžbe.",
                    "Promjena PDV-a", MgOptionPane.OptionType.OK_OPTION);
        }


        // When a change is pending after APPLY_DATE, the process always ends with System.exit(0),
        // whether or not a sales interval was open. The caller then reaches applyChange on the
        // next start.
        if (now.after(APPLY_DATE) && isChangeNeeded()) {
            MgOptionPane.showConfirmDialog(parent,
                    "Promjena PDV-a. Blagajna će se " +
                            (SalesIntervalManager.isSellingInProgress() ? "zaključiti i " : "") + "ponovno pokrenuti.",
                    "Promjena PDV-a", MgOptionPane.OptionType.OK_OPTION);

            // The sales interval is stopped in its own committed transaction, and the session is
            // closed in the finally block before the exit.
            if (SalesIntervalManager.isSellingInProgress()) {
                final Session session = HibernateUtils.createSession();
                try {
                    session.beginTransaction();
                    final SalesInterval salesInterval = SalesIntervalManager.stopSelling(session);
                    session.getTransaction().commit();

                    if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
                        try {
                            ZReport.print(salesInterval);
                        } catch (Exception e) {
                            // ce ne muci, ko ne morem naprintati Z-poročila
                        }
                    }
                } finally {
                    session.close();
                }
            }
            System.exit(0);
        }
    }

    public BigDecimal getHiVatPercentage(Date onDate) {
        return HI_VAT;
    }

    /**
     * Example: a date of 31.12.2013 23:59 gives 10, and a date of 01.01.2014 00:00 gives 13.
     */
    public BigDecimal getLoVatPercentage(Date onDate) {
        return onDate.before(APPLY_DATE) ? OLD_LO_VAT : NEW_LO_VAT;
    }

    public BigDecimal getSpecialLoVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    /**
     * The hardcoded user is created if it is missing before it is looked up. It is then set as the
     * global user while the sales interval is finished and each pending transition is applied. The
     * inner finally clears the global user even if a transition throws, and the outer finally
     * closes the session.
     */
    public void applyChange() {
        final Session session = HibernateUtils.createSession();
        try {
            User.ensureHardcodedUserCreated("mgprok");
            final User mgProk = UserDAO.getInstance(session).findByUsername("mgprok");
            Globals.getInstance().setUser(mgProk);
            try {
                finishSalesIntervalIfNecessary(session);
                for (VatTransition transition : transitions) {
                    if (transition.isTransitionNeeded()) {
                        LOG.info("VAT change transition is needed from " + transition.getFromPercentage() + " to " + transition.getToPercentage());
                        transition.applyTransition(session);
                    }
                }
            } finally {
                Globals.getInstance().setUser(null);
            }
        } finally {
            session.close();
        }

    }

    /**
     * This closes any open sales interval in a committed transaction before the tax types change,
     * so no interval spans both rate sets.
     */
    private void finishSalesIntervalIfNecessary(Session session) {
        if (SalesIntervalManager.isSellingInProgress()) {
            LOG.info("Finishing sales interval due to vat change.");
            session.beginTransaction();
            SalesIntervalManager.stopSelling(session);
            session.getTransaction().commit();
        }
    }

    public String getChangeDialogMessage() {
        return "Za nastavak rada potrebno je promjeniti porezne stope PDV-a.\n\n" +
                "POKRENITE PROMJENU SAMO NA JEDNOJ BLAGAJNI!\n\n" +
                "Pokretanje promjene?";
    }

    /**
     * Both the current time and APPLY_DATE pass through DateUtils.truncToDate, so the result
     * depends only on their truncated values.
     */
    public boolean forcePosToShowAllOpenOrders() {
        return DateUtils.truncToDate(new Date()).equals(DateUtils.truncToDate(APPLY_DATE));
    }

    /**
     * The current time is read afresh for each transition. Each call either hides or restores
     * every old type, so repeated calls keep visibility in step with OLD_VATS_VISIBILITY_DATE.
     */
    public void hideOldTaxTypesIfNecessary() {
        for (VatTransition transition : transitions) {
            if (new Date().after(OLD_VATS_VISIBILITY_DATE)) {
                transition.hideOldTaxType();
            } else {
                transition.restoreOldTaxType();
            }
        }
    }

    /**
     * Example with the default APPLY_DATE: an interval from 31.12.2013 22:00 to 01.01.2014 02:00
     * throws. One from 01.01.2014 00:00 onward passes, because its start is not before APPLY_DATE.
     * One ending exactly at 01.01.2014 00:00 also passes, because its end is not after it. A null
     * or always-interval is rejected.
     */
    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {
        // the interval must not span the VAT change
        if (dateTimeInterval == null || dateTimeInterval.isAlways() ||
                dateTimeInterval.getFromDate() != null && dateTimeInterval.getFromDate().before(APPLY_DATE) && dateTimeInterval.getToDate() == null
                || dateTimeInterval.getFromDate() == null && dateTimeInterval.getToDate().after(APPLY_DATE)
                || dateTimeInterval.getFromDate() != null && dateTimeInterval.getFromDate().before(APPLY_DATE) && dateTimeInterval.getToDate().after(APPLY_DATE)) {
            throw new BusinessException(
                    "Razdoblje " + I18n.i18n(dateTimeInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD) + " zajema vrijeme promjene PDV. " +
                            "Izpis nije moguč.\n" +
                            "Izberite obdobje, ki ne zajema " +
                            I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD));
        }
    }

    /**
     * This is true strictly before APPLY_DATE.
     */
    public boolean hasForthcomingChange() {
        return new Date().before(APPLY_DATE);
    }

    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        return new MyTaxTypeSubstitute(forDate);
    }

    /**
     * This finds a selling composed tax type whose VAT subtype equals the 10% VAT tax type, then
     * returns its first CONSUMPTION subtype's percentage rounded half-up to a whole number, for
     * example 2.5 becomes 3. The value 3 is returned when no such type exists.
     */
    public BigDecimal getPPTax() {
        final Session session = HibernateUtils.createSession();
        try {
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling()) {
                if (taxType.isComposed() &&
                        taxType.getSubTaxType(TaxTypeGroup.VAT).equals(TaxTypeDAO.getInstance(session).findByPercentage(OLD_LO_VAT, TaxTypeGroup.VAT))) {
                    for (TaxType composedSubTaxType : taxType.getSubTaxTypes()) {
                        if (composedSubTaxType.getGroup() == TaxTypeGroup.CONSUMPTION) {
                            return composedSubTaxType.getPercentage().setScale(0, RoundingMode.HALF_UP);
                        }
                    }
                }
            }
        } finally {
            session.close();
        }
        return new BigDecimal(3);
    }

    /**
     * This maps the 13% VAT tax type to the 10% one, but only for dates before APPLY_DATE. For
     * later dates the map stays empty, so hasSubstitutionFor returns false and getSubstitutionFor
     * returns null for any type.
     */
    class MyTaxTypeSubstitute implements OrderLine.TaxTypeSubstitute {
        Map<TaxType, TaxType> substitutions = new HashMap<TaxType, TaxType>();

        MyTaxTypeSubstitute(Date forDate) {
            if (forDate.before(APPLY_DATE)) {
                // The session is closed once the map is filled, so substituted types are used
                // detached afterwards.
                final Session session = HibernateUtils.createSession();
                try {
                    substitutions.put(TaxTypeDAO.getInstance(session).findByPercentage(NEW_LO_VAT, TaxTypeGroup.VAT),
                            TaxTypeDAO.getInstance(session).findByPercentage(OLD_LO_VAT, TaxTypeGroup.VAT));
                    // nalozi podtipe, sicer pride do lazy loading exceptiona
                    for (TaxType taxType : substitutions.values()) {
                        taxType.getSubTaxTypes();
                    }
                } finally {
                    session.close();
                }
            }
        }

        public boolean hasSubstitutionFor(TaxType taxType) {
            return substitutions.containsKey(taxType);
        }

        public TaxType getSubstitutionFor(TaxType taxType) {
            return substitutions.get(taxType);
        }
    }
}
