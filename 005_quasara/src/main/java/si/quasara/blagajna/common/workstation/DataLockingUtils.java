/*
 * Computes bookkeeping lock boundaries from organization unit settings and guards edits against
 * locked periods. The interval clamping reads each unit's "open for bookkeeping until" date and
 * takes the earliest one among the given units, or among all units when none are given. It trims a
 * requested interval's end to that date and warns the user in a dialog. Users with the view-locked
 * privilege get null, meaning no change. The lock checks use the "sales data locked until" date
 * instead: the per-unit check reads one unit's own settings, while getMaxLockedDate and
 * isLocked(Date) open their own session and take the latest date across all units.
 */
package si.quasara.blagajna.common.workstation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class DataLockingUtils
{

    /**
     * A null unit gives an empty list, which makes the private overload consider every unit's
     * settings rather than none.
     */
    public static DateTimeInterval getAllowedDateInterval(JComponent parent, Session session, Party orgUnit, DateTimeInterval dateInterval)
    {
        List<Party> orgUnits = new ArrayList<Party>();
        if (orgUnit != null) {
            orgUnits.add(orgUnit);
        }
        return getAllowedDateInterval(parent, session, orgUnits, dateInterval);
    }

    /**
     * Returns the adjusted interval, or null whenever nothing is adjusted: the user holds the
     * privilege, no considered unit sets an open-until date, or the interval already ends on or
     * before that date.
     */
    private static DateTimeInterval getAllowedDateInterval(JComponent parent, Session session, List<Party> orgUnits, DateTimeInterval dateInterval)
    {
        if (!User.currentUser().hasPrivilege(Privilege.VIEW_DATA_LOCKED_FOR_BOOKKEEPING)) {

            Date openUntil = null;

            List<OrganizationUnitSettings> orgUnitSettingsList = OrganizationUnitSettingsDAO.getInstance(session).findAll();

            // Settings whose organization unit is not in the list are dropped through the
            // iterator, so the loop can remove while it walks; membership relies on Party equality
            // in contains.
            if (!orgUnits.isEmpty()) {
                Iterator<OrganizationUnitSettings> iterator = orgUnitSettingsList.iterator();
                while (iterator.hasNext()) {
                    OrganizationUnitSettings organizationUnitSettings = iterator.next();
                    if (!orgUnits.contains(organizationUnitSettings.getOrganizationUnit())) {
                        iterator.remove();
                    }
                }
            }

            for (OrganizationUnitSettings organizationUnitSettings : orgUnitSettingsList) {
                Date ousOpenUntil = organizationUnitSettings.getSalesDataOpenForBookKeepingUntilDate();
                if (ousOpenUntil != null) {
                    // Keeps the earliest date, so the most restrictive unit wins; units open until
                    // 10 March and 20 March give 10 March.
                    if (openUntil == null || openUntil.compareTo(ousOpenUntil) > 0) {
                        openUntil = ousOpenUntil;
                    }
                }
            }

            if (openUntil != null) {

                // A null end date counts as open-ended and is always clamped.
                if (dateInterval.getToDate() == null || dateInterval.getToDate().compareTo(openUntil) > 0) {

                    MgOptionPane.showMessageDialog(parent,
                            I18n.i18n("DateIntervalUtils.DateToOutsideOfAllowedRangeMessage",
                                    "Date to is outside of the allowed range - it will be automatically adjusted."),
                            I18n.i18n("DateIntervalUtils.DateToOutsideOfAllowedRangeTitle", "Date outside of allowed range"),
                            MgOptionPane.MessageType.WARNING_MESSAGE);

                    // If the whole interval lies after the boundary, both ends collapse to it:
                    // 15–20 March with a boundary of 10 March becomes 10–10 March, while 5–20
                    // March becomes 5–10 March. A null start date stays null.
                    if (dateInterval.getFromDate() != null && dateInterval.getFromDate().compareTo(openUntil) > 0) {
                        return new DateTimeInterval(openUntil, openUntil);
                    } else {
                        return new DateTimeInterval(dateInterval.getFromDate(), openUntil);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Unlike the clamping above, this takes the latest open-until date across all units and does
     * no privilege check; it returns null when no unit sets one.
     */
    public static Date getMaxLockedUntil(Session session)
    {
        Date lockedUntil = null;
        List<OrganizationUnitSettings> list = OrganizationUnitSettingsDAO.getInstance(session).findAll();

        for (OrganizationUnitSettings organizationUnitSettings : list) {
            Date ousOpenUntil = organizationUnitSettings.getSalesDataOpenForBookKeepingUntilDate();
            if (ousOpenUntil != null) {
                if (lockedUntil == null || lockedUntil.compareTo(ousOpenUntil) < 0) {
                    lockedUntil = ousOpenUntil;
                }
            }
        }
        return lockedUntil;
    }

    /**
     * Finds if there is any organization unit which defines a locked date. If so, returns max date. If none of the organization units
     * defines locked date, null is returned.
     */
    public static Date getMaxLockedDate()
    {
        // The session is opened here and closed in finally, even when findAll throws.
        Session session = HibernateUtils.createSession();
        try {
            Date maxLockedDate = null;
            for (OrganizationUnitSettings settings: OrganizationUnitSettingsDAO.getInstance(session).findAll()) {
                Date lockedDate = settings.getSalesDataLockedUntilDate();
                if (lockedDate != null) {
                    // A date is skipped only when the current maximum is strictly after it, so the
                    // maximum is kept; an equal date simply replaces it.
                    if (maxLockedDate != null && maxLockedDate.after(lockedDate)) {
                        continue;
                    }
                    maxLockedDate = lockedDate;
                }
            }
            return maxLockedDate;
        } finally {
            session.close();
        }
    }

    /**
     * Checks if date is (still) opened for sales and throws an exception if it
     * is not.
     */
    public static void assertNotLocked(Party organizationUnit, Date timestamp)
    {
        if (isLocked(organizationUnit, timestamp)) {
            throw new NotEditableException(I18n.i18n("DocumentLineSummary.DocumentIsInLockedPeriod", "Document date is in locked period!"));
        }
    }

    public static void assertNotLocked(Party organizationUnit, DateTimeInterval interval)
    {
        // Only the start of the interval is checked, and a null start skips the check entirely.
        Date fromDate = interval.getFromDate();
        if (fromDate != null) {
            assertNotLocked(organizationUnit, fromDate);
        }
    }

    public static boolean isLocked(Date timestamp)
    {
        Date maxLockedDate = getMaxLockedDate();
        // A timestamp equal to the latest locked date is not locked here.
        return maxLockedDate != null && maxLockedDate.after(timestamp);
    }

    public static boolean isLocked(Party organizationUnit, Date timestamp)
    {
        // The assert runs only when assertions are enabled. A timestamp equal to the unit's lock
        // date counts as locked, because the check below uses >= 0.
        assert organizationUnit != null: "orgUnit should not be null";
        Date lockDate = organizationUnit.getOrganizationUnitSettings().getSalesDataLockedUntilDate();
        return lockDate != null && lockDate.compareTo(timestamp) >= 0;
    }

}
