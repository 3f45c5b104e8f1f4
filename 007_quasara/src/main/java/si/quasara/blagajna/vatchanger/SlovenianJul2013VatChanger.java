/*
 * Switches the point-of-sale tax setup from 8.5/20% to 9.5/22% VAT at a configurable moment, with
 * a fixed 5% special low rate. The constructor builds two plain VAT transitions. The caller drives
 * the change through the shared APPLY_DATE, ALERT_DATE and OLD_VATS_VISIBILITY_DATE: a warning
 * before the change, a single forced close and exit per run, then applyChange, and later hiding
 * the old types. Rate lookups and substitutions use the same APPLY_DATE, so order lines dated
 * before it keep the old rates.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

public class SlovenianJul2013VatChanger implements VatChanger {

    public static final Logger LOG = Logger.getLogger(SlovenianJul2013VatChanger.class);

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final Country COUNTRY = Country.SLOVENIA;

    /**
     * Instant the new rates take effect. Lookups use strict Date comparisons, so at exactly this
     * instant the getters already return the new rates, while isChangeNeeded is still false.
     */
    public static final Date APPLY_DATE;
    private static final Date ALERT_DATE;
    private static final Date OLD_VATS_VISIBILITY_DATE;

    static {
        // The dates come from configuration with the defaults shown, and the Croatian changer
        // reads the same keys. A ParseException is rethrown unchecked, so a malformed value makes
        // class initialisation fail.
        try {
            APPLY_DATE = DATE_FORMAT.parse(Configuration.getProperty("VatApplyDate", "01.07.2013 00:00"));
            ALERT_DATE = DATE_FORMAT.parse(Configuration.getProperty("VatAlertDate", "30.06.2013 23:45"));
            OLD_VATS_VISIBILITY_DATE = DATE_FORMAT.parse(Configuration.getProperty("OldVatVisibilityDate", "31.08.2013 00:00"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private static final BigDecimal NEW_HI_VAT = new BigDecimal("22");
    private static final BigDecimal OLD_HI_VAT = new BigDecimal("20");

    private static final BigDecimal NEW_LO_VAT = new BigDecimal("9.5");
    private static final BigDecimal OLD_LO_VAT = new BigDecimal("8.5");

    private static final BigDecimal SPECIAL_LO_VAT = new BigDecimal("5");

    /**
     * A HashSet gives no defined order, so applyChange may apply the low and high transitions in
     * either order.
     */
    private Set<VatTransition> transitions = new HashSet<VatTransition>();

    // the change dialog is handled only once per run
    private static boolean alreadyChecked = false;

    public SlovenianJul2013VatChanger() {
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_LO_VAT, NEW_LO_VAT));
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_HI_VAT, NEW_HI_VAT));
    }

    /**
     * This is true only after APPLY_DATE and while at least one transition still reports pending
     * work.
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

        // This warning sits above the alreadyChecked guard, so it appears on every call inside the
        // window.
        if (now.after(ALERT_DATE) && now.before(APPLY_DATE)) {
            MgOptionPane.showConfirmDialog(parent,
                    "Ob " + I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD) +
                            " je potrebna sprememba DDV.\n" +
                            "Prosimo poračunajte morebitne odprte mize.",
                    "Sprememba DDV-ja", MgOptionPane.OptionType.OK_OPTION);
        }

        // Every call after the first skips the close-and-exit step, even if a change becomes
        // needed later in the same run.
        if (alreadyChecked) return;
        alreadyChecked = true;

        // When a change is pending after APPLY_DATE, the process always ends with System.exit(0),
        // whether or not selling was in progress.
        if (now.after(APPLY_DATE) && isChangeNeeded()) {
            MgOptionPane.showConfirmDialog(parent,
                    "Potrebna je sprememba DDV-ja. Blagajna se bo " +
                            (SalesIntervalManager.isSellingInProgress() ? "zaključila in " : "") + "ponovno zagnala.",
                    "Sprememba DDV-ja", MgOptionPane.OptionType.OK_OPTION);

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

    /**
     * Example: a date of 30.06.2013 23:59 gives 20, and a date of 01.07.2013 00:00 gives 22.
     */
    public BigDecimal getHiVatPercentage(Date onDate) {
        return onDate.before(APPLY_DATE) ? OLD_HI_VAT : NEW_HI_VAT;
    }

    public BigDecimal getLoVatPercentage(Date onDate) {
        return onDate.before(APPLY_DATE) ? OLD_LO_VAT : NEW_LO_VAT;
    }

    public BigDecimal getSpecialLoVatPercentage(Date onDate) {
        // This value is independent of the date, because the special rate does not change.
        return SPECIAL_LO_VAT;
    }

    /**
     * The hardcoded user is created if it is missing before it is looked up, then set as the
     * global user while the interval is closed and each pending transition runs. The inner finally
     * clears the global user even on failure, and the outer finally closes the session.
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
        return "Pred nadaljevanjem je potrebno spremeniti davčne stopnje.\n\n" +
                "SPREMEMBO POŽENITE ZGOLJ NA 1 BLAGAJNI!\n\n" +
                "Poženem spremembo?";
    }

    /**
     * Both the current time and APPLY_DATE pass through DateUtils.truncToDate, so the result
     * depends only on their truncated values.
     */
    public boolean forcePosToShowAllOpenOrders() {
        return DateUtils.truncToDate(new Date()).equals(DateUtils.truncToDate(APPLY_DATE));
    }

    /**
     * The current time is read afresh for each transition, and each call either hides or restores
     * every old type.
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
     * The interval passes only when it is non-null and DateTimeInterval.contains reports
     * APPLY_DATE outside it. Null or an interval containing APPLY_DATE throws.
     */
    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval != null && !dateTimeInterval.contains(APPLY_DATE)) {
            return;
        } else {
            throw new BusinessException(
                    "Obdobje " + I18n.i18n(dateTimeInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD) + " zajema čas spremembe DDV-ja. " +
                            "Izpis ni mogoč.\n" +
                            "Izberite obdobje, ki ne zajema " +
                            I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD));
        }
    }

    public boolean hasForthcomingChange() {
        return new Date().before(APPLY_DATE);
    }

    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        return new MyTaxTypeSubstitute(forDate);
    }


    /**
     * Before APPLY_DATE this maps the 22% tax type to the 20% one and the 9.5% type to the 8.5%
     * one. For later dates the map is empty, so no type is substituted and getSubstitutionFor
     * returns null.
     */
    class MyTaxTypeSubstitute implements OrderLine.TaxTypeSubstitute {
        Map<TaxType, TaxType> substitutions = new HashMap<TaxType, TaxType>();

        MyTaxTypeSubstitute(Date forDate) {
            if (forDate.before(APPLY_DATE)) {
                // The session is closed once the map is filled, so the substituted types are used
                // detached afterwards.
                final Session session = HibernateUtils.createSession();
                try {
                    substitutions.put(TaxTypeDAO.getInstance(session).findByPercentage(NEW_HI_VAT),
                                      TaxTypeDAO.getInstance(session).findByPercentage(OLD_HI_VAT));
                    substitutions.put(TaxTypeDAO.getInstance(session).findByPercentage(NEW_LO_VAT),
                                      TaxTypeDAO.getInstance(session).findByPercentage(OLD_LO_VAT));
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
