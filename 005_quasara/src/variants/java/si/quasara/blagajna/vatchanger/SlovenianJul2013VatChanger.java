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

/**
 * Slovenian VAT change: the reduced rate goes from 8.5 to 9.5 and the standard rate from 20 to 22.
 * The three dates can be overridden in the configuration.
 */
public class SlovenianJul2013VatChanger implements VatChanger {

    public static final Logger LOG = Logger.getLogger(SlovenianJul2013VatChanger.class);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final Country COUNTRY = Country.SLOVENIA;

    // default values for slovenian VAT change to take place at midnight between
    // 30. June and 1. July 2013:

    /** VAT change occues when this date is first reached */
    public static final Date APPLY_DATE;

    /** When this date is first reached orders should be closed */
    private static final Date ALERT_DATE;

    /** When this date is first reached old tax types are hidden */
    private static final Date OLD_VATS_VISIBILITY_DATE;

    /** New standard VAT percentage */
    private static final BigDecimal NEW_HI_VAT = new BigDecimal("22");

    /** Old standard VAT percentage */
    private static final BigDecimal OLD_HI_VAT = new BigDecimal("20");

    /** New reduced VAT percentage */
    private static final BigDecimal NEW_LO_VAT = new BigDecimal("9.5");

    /** Old reduced VAT percentage */
    private static final BigDecimal OLD_LO_VAT = new BigDecimal("8.5");
    static {
        // A malformed date in the configuration fails class initialisation, so no instance can be
        // created.
        try {
            // these may be overridden in the configuration

            APPLY_DATE = DATE_FORMAT
                    .parse(Configuration
                            .getProperty("VatApplyDate", "01.07.2013 00:00"));
            ALERT_DATE = DATE_FORMAT
                    .parse(Configuration
                            .getProperty("VatAlertDate", "30.06.2013 23:45"));
            OLD_VATS_VISIBILITY_DATE = DATE_FORMAT.parse(Configuration
                    .getProperty("OldVatVisibilityDate", "31.08.2013 00:00"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    // an object to represent registered transitions
    private Set<VatTransition> transitions = new HashSet<VatTransition>();


    /**
     * Iteration order of a HashSet is unspecified, so applyChange may apply these two transitions
     * in either order.
     */
    public SlovenianJul2013VatChanger() {
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_LO_VAT, NEW_LO_VAT));
        transitions.add(new VatTransition(TaxTypeGroup.VAT, OLD_HI_VAT, NEW_HI_VAT));
    }

    @Override
    public boolean isChangeNeeded() {
        // Strictly after, so nothing is needed at exactly APPLY_DATE, and it turns false once all
        // transitions are applied.
        return new Date().after(APPLY_DATE) && isAnyTransitionPending();
    }

    private boolean isAnyTransitionPending() {
        for (VatTransition transition : transitions) {
            if (transition.isTransitionNeeded())
                return true;
        }
        return false;
    }

    // the vat change shutdown check is performed only once per run
    private static boolean alreadyChecked = false;

    /**
     * The warning dialog can appear on every call, but the shutdown check runs at most once per
     * JVM. The static flag is set even when no shutdown follows, so a run started before
     * APPLY_DATE never shuts down here later.
     */
    @Override
    public void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent) {

        // show alert dialog about vat change
        Date now = new Date();
        // Both bounds are exclusive. With the defaults the warning appears between 30.06.2013
        // 23:45 and 01.07.2013 00:00.
        if (now.after(ALERT_DATE) && now.before(APPLY_DATE)) {
            MgOptionPane.showConfirmDialog(
                    parent,
                    "Ob " + I18n.i18n(APPLY_DATE, DateFormatKey.SHORT_DATETIME_ZEROPAD)
                            + " je potrebna sprememba DDV.\nProsimo pora\u010dunajte morebitne odprte mize.",
                    "Sprememba DDV-ja", MgOptionPane.OptionType.OK_OPTION);
        }

        // the following check is done only once, so we track it
        if (alreadyChecked)
            return;
        else
            alreadyChecked = true;

        // Shut POS down if vat change is needed
        if (now.after(APPLY_DATE) && isChangeNeeded()) {
            MgOptionPane
                    .showConfirmDialog(
                            parent,
                            "Potrebna je sprememba DDV-ja. Blagajna se bo "
                                    + (SalesIntervalManager.isSellingInProgress() ? "zaklju\u010dila in " : "")
                                    + "ponovno zagnala.",
                            "Sprememba DDV-ja",
                            MgOptionPane.OptionType.OK_OPTION);


            // close sales interval if necessary
            if (SalesIntervalManager.isSellingInProgress()) {
                // The interval is committed closed before printing. A printing failure is
                // swallowed so the exit still happens.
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
        // APPLY_DATE itself counts as new. 30.06.2013 23:59 gives 20 and 01.07.2013 00:00 gives
        // 22.
        return onDate.before(APPLY_DATE) ? OLD_HI_VAT : NEW_HI_VAT;
    }

    @Override
    public BigDecimal getLoVatPercentage(Date onDate) {
        return onDate.before(APPLY_DATE) ? OLD_LO_VAT : NEW_LO_VAT;
    }

    @Override
    public void applyChange() {

        // open a session and log in 
        Session session = HibernateUtils.createSession();

        try {

            // set application user to "mgprok"
            User.ensureHardcodedUserCreated("mgprok");
            // Changes are made as the hardcoded user, and the user is reset to null even if a
            // transition throws.
            Globals.getInstance().setUser(UserDAO.getInstance(session)
                    .findByUsername("mgprok"));

            try {

                // see if we need to close sales interval before doing vat change
                finishSalesIntervalIfNecessary(session);

                // iterate transitions and apply them
                for (VatTransition transition : transitions) {
                    // Only pending transitions run, so a second applyChange skips those already
                    // done.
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
            // Committed in its own transaction before any tax type changes.
            session.beginTransaction();
            SalesIntervalManager.stopSelling(session);
            session.getTransaction().commit();
        }
    }

    @Override
    public String getChangeDialogMessage() {
        return "Pred nadaljevanjem je potrebno spremeniti dav\u010dne stopnje.\n\nSPREMEMBO PO\u017dENITE ZGOLJ NA 1 BLAGAJNI!\n\nPo\u017eenem spremembo?";
    }

    @Override
    public boolean forcePosToShowAllOpenOrders() {
        // True for the whole calendar day of APPLY_DATE, 01.07.2013 with the default.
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

    @Override
    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {

        // A null interval always throws. Otherwise the boundary behaviour follows
        // DateTimeInterval.contains.
        if (dateTimeInterval == null || dateTimeInterval.contains(APPLY_DATE))
            throw new BusinessException("Obdobje "
                    + I18n.i18n(dateTimeInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD)
                    + " zajema \u010das spremembe DDV-ja. Izpis ni mogo\u010d."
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
        return new MyTaxTypeSubstitute(forDate);
    }


    /**
     * A delegate to deliver vat change old - new vat substitutions on historic
     * dates
     */
    class MyTaxTypeSubstitute implements OrderLine.TaxTypeSubstitute {

        // substitutes for tax types
        Map<TaxType, TaxType> substitutions = new HashMap<TaxType, TaxType>();

        MyTaxTypeSubstitute(Date forDate) {

            // if date is before vat change, we will add substitutions
            // from new vat percentages to old ones
            if (forDate.before(APPLY_DATE)) {

                // Both rates are mapped new to old, and the tax types are looked up by percentage
                // alone, without a tax group. For dates from APPLY_DATE on, the map stays empty.
                Session session = HibernateUtils.createSession();
                try {

                    // prepare pairs of "new vat" to "old vat"
                    substitutions
                            .put(TaxTypeDAO.getInstance(session).findByPercentage(NEW_HI_VAT),
                                    TaxTypeDAO.getInstance(session).findByPercentage(OLD_HI_VAT)

                            );

                    substitutions
                            .put(TaxTypeDAO.getInstance(session).findByPercentage(NEW_LO_VAT),
                                    TaxTypeDAO.getInstance(session).findByPercentage(OLD_LO_VAT)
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
            // Lookup relies on TaxType equals and hashCode, because the stored instances come from
            // a session that is already closed.
            return substitutions.containsKey(taxType);
        }

        @Override
        public TaxType getSubstitutionFor(TaxType taxType) {
            return substitutions.get(taxType);
        }
    }
}
