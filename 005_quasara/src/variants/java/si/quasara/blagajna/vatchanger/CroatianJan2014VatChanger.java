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

/**
 * Croatian VAT change: the reduced rate goes from 10 to 13, the standard rate stays 25, and
 * composed types with a consumption (PP) part get their VAT part changed. The three dates can be
 * overridden in the configuration.
 */
public class CroatianJan2014VatChanger implements VatChanger {

    public static final Logger LOG = Logger.getLogger(CroatianJan2014VatChanger.class);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final Country COUNTRY = Country.CROATIA;

    // default values for croatian VAT change to take place at 1.1.2014.:

    /** VAT change occues when this date is first reached */
    public static final Date APPLY_DATE;

    /** When this date is first reached orders should be closed */
    private static final Date ALERT_DATE;

    /** When this date is first reached old tax types are hidden */
    private static final Date OLD_VATS_VISIBILITY_DATE;

    /** Standard VAT percentage */
    private static final BigDecimal HI_VAT = new BigDecimal("25");

    /** New reduced VAT percentage */
    private static final BigDecimal NEW_LO_VAT = new BigDecimal("13");

    /** Old reduced VAT percentage */
    private static final BigDecimal OLD_LO_VAT = new BigDecimal("10");

    static {
        // A malformed date in the configuration fails class initialisation, so no instance can be
        // created. DATE_FORMAT is only used here, during single-threaded static initialisation.
        try {
            // These may be overridden in the configuration
            APPLY_DATE = DATE_FORMAT
                    .parse(Configuration
                            .getProperty("VatApplyDate", "01.01.2014 00:00"));
            ALERT_DATE = DATE_FORMAT
                    .parse(Configuration
                            .getProperty("VatAlertDate", "31.12.2013 23:45"));
            OLD_VATS_VISIBILITY_DATE = DATE_FORMAT.parse(Configuration
                    .getProperty("OldVatVisibilityDate", "01.03.2014 00:00"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    // arrayList to preserve transiton order
    private List<VatTransition> transitions = new ArrayList<VatTransition>();


    /**
     * Reads the PP percentage from the database, so creating an instance opens a session. The
     * plain VAT transition is added first, and the list keeps that order for applyChange.
     */
    public CroatianJan2014VatChanger() {
        // add regular vat transition
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_LO_VAT, NEW_LO_VAT));

        // add special PP (consumption tax) transition
        BigDecimal ppTax = getPPTax();
        // The consumption part has the same percentage on both sides, so only the VAT part of
        // composed types moves from 10 to 13.
        VatTransition composedTransition = new VatTransition(TaxTypeGroup.COMPOSED,
                OLD_LO_VAT, NEW_LO_VAT,
                TaxTypeGroup.VAT, TaxTypeGroup.CONSUMPTION, ppTax, ppTax);
        composedTransition.setComposedTaxType2NameSuffix("PP");
        transitions.add(composedTransition);
    }

    @Override
    public boolean isChangeNeeded() {
        // Strictly after, so nothing is needed at exactly APPLY_DATE. Once every transition has
        // been applied this becomes false again.
        return new Date().after(APPLY_DATE) && isAnyTransitionPending();
    }

    private boolean isAnyTransitionPending() {
        for (VatTransition transition : transitions) {
            if (transition.isTransitionNeeded())
                return true;
        }
        return false;
    }

    @Override
    public void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent) {

        // show alert dialog about vat change
        Date now = new Date();
        // Both bounds are exclusive. With the defaults the warning appears between 31.12.2013
        // 23:45 and 01.01.2014 00:00.
        if (now.after(ALERT_DATE) && now.before(APPLY_DATE)) {
            MgOptionPane.showConfirmDialog(
                    parent,
                    "U " + I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD)
                            + " potrebna je promjena PDV stopa.\nMolimo izdajte ra\u010dune za otvorene narud\u017ebe.",
                    "Promjena PDV-a", MgOptionPane.OptionType.OK_OPTION);
        }

        // Shut POS down if vat change is needed
        if (now.after(APPLY_DATE) && isChangeNeeded()) {
            // There is no once-per-run guard here, so every call after APPLY_DATE with a pending
            // transition closes selling and exits.
            MgOptionPane
                    .showConfirmDialog(
                            parent,
                            "Promjena PDV-a. Blagajna \u0107e se "
                                    + (SalesIntervalManager.isSellingInProgress() ? "zaklju\u010diti i " : "")
                                    + "ponovno pokrenuti.",
                            "Promjena PDV-a",
                            MgOptionPane.OptionType.OK_OPTION);


            // close sales interval if necessary
            if (SalesIntervalManager.isSellingInProgress()) {
                // The interval is committed closed before the Z report is printed. A printing
                // failure is swallowed so the exit below still happens.
                Session session = HibernateUtils.createSession();
                try {
                    session.beginTransaction();
                    SalesInterval salesInterval = SalesIntervalManager.stopSelling(session);
                    session.getTransaction().commit();
                    if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
                        try {
                            ZReport.print(salesInterval);
                        } catch (Exception e) {
                            // failed report printing is ignored
                        }
                    }
                } finally {
                    session.close();
                }
            }

            // shut down POS
            System.exit(0);
        }
    }

    @Override
    public BigDecimal getHiVatPercentage(Date onDate) {
        // standard VAT does not change
        return HI_VAT;
    }

    @Override
    public BigDecimal getLoVatPercentage(Date onDate) {
        // APPLY_DATE itself already counts as new. 31.12.2013 23:59 gives 10 and 01.01.2014 00:00
        // gives 13.
        return onDate.before(APPLY_DATE) ? OLD_LO_VAT : NEW_LO_VAT;
    }

    @Override
    public void applyChange() {

        // open a session and log in 
        Session session = HibernateUtils.createSession();

        try {

            // set application user to "mgprok"
            User.ensureHardcodedUserCreated("mgprok");
            // Changes are made as the hardcoded user. The user is reset to null in the inner
            // finally even if a transition throws.
            Globals.getInstance().setUser(UserDAO.getInstance(session)
                    .findByUsername("mgprok"));

            try {

                // see if we need to close sales interval before doing vat change
                finishSalesIntervalIfNecessary(session);

                // iterate transitions and apply them
                for (VatTransition transition : transitions) {
                    // Only pending transitions run, so calling applyChange again skips those
                    // already done.
                    if (transition.isTransitionNeeded()) {
                        LOG.info("VAT change transition is needed from "
                                + transition.getFromPercentage()
                                + " to " + transition.getToPercentage());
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

    /** If needed, close sales interval before doing vat change */
    private void finishSalesIntervalIfNecessary(Session session) {
        if (SalesIntervalManager.isSellingInProgress()) {
            LOG.info("Finishing sales interval due to vat change.");
            // Runs in its own transaction, committed before any transition touches tax types.
            session.beginTransaction();
            SalesIntervalManager.stopSelling(session);
            session.getTransaction().commit();
        }
    }

    @Override
    public String getChangeDialogMessage() {
        return "Za nastavak rada potrebno je promjeniti porezne stope PDV-a.\n\nPOKRENITE PROMJENU SAMO NA JEDNOJ BLAGAJNI!\n\nPokretanje promjene?";
    }

    @Override
    public boolean forcePosToShowAllOpenOrders() {
        // True for the whole calendar day of APPLY_DATE. With the default that is any time on
        // 01.01.2014.
        return DateUtils.truncToDate(new Date()).equals(
                DateUtils.truncToDate(APPLY_DATE));
    }

    @Override
    public void hideOldTaxTypesIfNecessary() {
        for (VatTransition transition : transitions) {

            // Decided on every call, so a clock set back before the visibility date restores the
            // old tax types.
            if (new Date().after(OLD_VATS_VISIBILITY_DATE))
                transition.hideOldTaxType();
            else
                transition.restoreOldTaxType();

        }
    }

    /**
     * Throws for a null or "always" interval, for an open-ended interval that reaches across
     * APPLY_DATE, and for one starting strictly before and ending strictly after it. An interval
     * ending exactly at APPLY_DATE passes.
     */
    @Override
    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {

        // allowed only if date range does not intersect with VAT apply date from any side
        if (dateTimeInterval != null && !dateTimeInterval.isAlways()
                && !((dateTimeInterval.getFromDate() != null && dateTimeInterval.getFromDate().before(APPLY_DATE) && dateTimeInterval.getToDate() == null)
                        || (dateTimeInterval.getFromDate() == null && dateTimeInterval.getToDate().after(APPLY_DATE))
                        || (dateTimeInterval.getFromDate() != null && dateTimeInterval.getFromDate().before(APPLY_DATE) && dateTimeInterval.getToDate().after(APPLY_DATE)) // <-->
                ))
            return;

        throw new BusinessException(
                "Razdoblje "
                        + I18n.i18n(dateTimeInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD)
                        + " zajema vrijeme promjene PDV. Izpis nije mogu\u010d."
                        + "\nIzberite obdobje, ki ne zajema "
                        + I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD));
    }

    @Override
    public boolean hasForthcomingChange() {
        // Strictly before, so at APPLY_DATE the change is no longer forthcoming.
        return new Date().before(APPLY_DATE);
    }

    @Override
    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        // Builds a new substitute on every call, and it queries the database when forDate is
        // before APPLY_DATE.
        return new MyTaxTypeSubstitute(forDate);
    }

    /**
     * Returns the PP (consumption) tax percentage of composed selling tax types
     * with the old reduced VAT
     */
    public BigDecimal getPPTax() {

        // Uses the first selling composed type whose VAT part is the 10% VAT type and returns its
        // consumption percentage rounded to a whole number, for example 2.5 gives 3. If none
        // exists, 3 is returned.
        Session session = HibernateUtils.createSession();
        try {

            // The 10% VAT type is looked up again for every selling tax type checked.
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling()) {
                if (taxType.isComposed()
                        && taxType.getSubTaxType(TaxTypeGroup.VAT).equals(
                                TaxTypeDAO
                                        .getInstance(session)
                                        .findByPercentage(OLD_LO_VAT,
                                                TaxTypeGroup.VAT))) {
                    for (TaxType taxType1 : taxType.getSubTaxTypes()) {
                        if (taxType1.getGroup() == TaxTypeGroup.CONSUMPTION)
                            return taxType1.getPercentage().setScale(0, RoundingMode.HALF_UP);
                    }
                }
            }

        } finally {
            session.close();
        }

        // none found -> return default PP tax value
        return new BigDecimal(3);
    }

    /**
     * A delegate to deliver vat change old - new vat substitutions on historic
     * dates
     */
    class MyTaxTypeSubstitute implements OrderLine.TaxTypeSubstitute {

        // substitutes for tax types
        Map<TaxType, TaxType> substitutions = new HashMap<TaxType, TaxType>();

        /**
         * Substitutions exist only for dates strictly before APPLY_DATE. For later dates the map
         * stays empty and nothing is substituted. Only the plain 13% VAT type is mapped back to
         * 10%, not composed types.
         */
        MyTaxTypeSubstitute(Date forDate) {

            // if date is before vat change, we will add substitutions
            // from new vat percentages to old ones
            if (forDate.before(APPLY_DATE)) {

                Session session = HibernateUtils.createSession();
                try {

                    // prepare pairs of "new vat" to "old vat"
                    substitutions.put(TaxTypeDAO.getInstance(session)
                            .findByPercentage(NEW_LO_VAT, TaxTypeGroup.VAT),
                            TaxTypeDAO.getInstance(session)
                                    .findByPercentage(OLD_LO_VAT,
                                            TaxTypeGroup.VAT)
                            );

                    // init all the subtaxTypes or we will get error
                    // "could not initialize proxy"
                    for (TaxType taxType : substitutions.values())
                        taxType.getSubTaxTypes();

                } finally {
                    session.close();
                }
            }
        }

        @Override
        public boolean hasSubstitutionFor(TaxType taxType) {
            // Lookup relies on TaxType equals and hashCode, because the keys are instances loaded
            // in a session that is already closed.
            return substitutions.containsKey(taxType);
        }

        @Override
        public TaxType getSubstitutionFor(TaxType taxType) {
            // Returns null when there is no substitution for the type.
            return substitutions.get(taxType);
        }

    }
}
