/*
 * Holds the workstation, organization unit and global settings that the current user may edit, and
 * persists only the groups flagged as modified. create loads the settings for each of the user's
 * organization units and those units' active workstations through the given session, plus the
 * global settings. The constructor copies and sorts the lists. Callers edit the returned lists and
 * must call the matching set...Modified(true) before save, otherwise save writes nothing for that
 * group. The record-order-history flag is captured at construction so a later change from true to
 * false can be detected.
 */
package si.quasara.blagajna.common.workstation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class SettingsBundle
{

    private List<Workstation> workstations;
    private List<OrganizationUnitSettings> organizationUnitSettings;
    private GlobalSettings globalSettings;
    private boolean globalSettingsModified;
    private boolean organizationUnitSettingsModified;
    private boolean workstationsModified;

    /**
     * Snapshot of the global record-order-history flag taken at construction, compared later with
     * the current value.
     */
    private boolean recordOrderHistorySettingValue;

    public SettingsBundle()
    {
    }

    /**
     * The lists are copied so that sorting does not reorder the caller's lists. globalSettings
     * must be non-null, because its flag is read at once.
     */
    public SettingsBundle(List<Workstation> workstations, List<OrganizationUnitSettings> organizationUnitSettings, GlobalSettings globalSettings)
    {
        this.workstations = new ArrayList<Workstation>(workstations);
        this.organizationUnitSettings = new ArrayList<OrganizationUnitSettings>(organizationUnitSettings);
        this.globalSettings = globalSettings;
        this.recordOrderHistorySettingValue = globalSettings.isRecordOrderHistory();

        // sort lists; organization unit settings by organization unit name
        Collections.sort(this.workstations);
        // Unit names are compared by a PRIMARY-strength collator for the default locale, so
        // differences of case alone are ignored, e.g. "ana" and "Ana" compare equal; a collator is
        // obtained on each comparison.
        Collections.sort(this.organizationUnitSettings, new Comparator<OrganizationUnitSettings>()
        {
            @Override
            public int compare(OrganizationUnitSettings o1, OrganizationUnitSettings o2)
            {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(o1.getOrganizationUnit().getName(), o2.getOrganizationUnit().getName());
            }
        });
    }

    public List<Workstation> getWorkstations()
    {
        // Returns the internal list itself; changes made through it are what save writes.
        return (workstations);
    }

    public List<OrganizationUnitSettings> getOrganizationUnitSettings()
    {
        return (organizationUnitSettings);
    }

    public GlobalSettings getGlobalSettings()
    {
        return (globalSettings);
    }

    /**
     * Groups are saved in the order global, organization unit, workstation, each followed by its
     * own flush. A flag is cleared only after its flush returns, so a failure leaves that group
     * flagged. No transaction is begun or committed here.
     */
    public void save(Session session)
    {
        if (globalSettingsModified) {
            globalSettings.save(session);
            session.flush();
            globalSettingsModified = false;
        }
        if (organizationUnitSettingsModified) {
            for (OrganizationUnitSettings organizationUnitSetting : organizationUnitSettings) {
                organizationUnitSetting.save(session);
            }
            session.flush();
            organizationUnitSettingsModified = false;
        }
        if (workstationsModified) {
            for (Workstation workstation : workstations) {
                workstation.save(session);
            }
            session.flush();
            workstationsModified = false;
        }
    }

    public boolean hasRecordOrderHistorySwitchedOff()
    {
        // True only when the flag was true at construction and is false now: true→false gives
        // true, false→true gives false, and no change gives false.
        return (recordOrderHistorySettingValue != globalSettings.isRecordOrderHistory()) && !globalSettings.isRecordOrderHistory();
    }

    public void setGlobalSettingsModified(boolean globalSettingsModified)
    {
        this.globalSettingsModified = globalSettingsModified;
    }

    public void setOrganizationUnitSettingsModified(boolean organizationUnitSettingsModified)
    {
        this.organizationUnitSettingsModified = organizationUnitSettingsModified;
    }

    public void setWorkstationsModified(boolean workstationsModified)
    {
        this.workstationsModified = workstationsModified;
    }

    public static SettingsBundle create(Session session)
    {
        List<OrganizationUnitSettings> organizationUnitSettings = new ArrayList<OrganizationUnitSettings>();
        for (Party orgUnit : User.currentUser().getOrganizationUnits()) {
            // One settings entry per organization unit of the current user, obtained through
            // loadInSession with this session.
            organizationUnitSettings.add(HibernateUtils.loadInSession(session, orgUnit.getOrganizationUnitSettings()));
        }

        List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(User.currentUser().getOrganizationUnits());

        // remove inactive work stations
        Iterator<Workstation> iterator = workstations.iterator();
        // Deleted or disabled workstations are dropped so they get no editor rows and are never
        // saved.
        while (iterator.hasNext()) {
            Workstation workstation = iterator.next();
            if (workstation.isDeleted() || workstation.isDisabled()) {
                iterator.remove();
            }
        }

        return new SettingsBundle(workstations, organizationUnitSettings, HibernateUtils.loadInSession(session,
                GlobalSettings.getInstance()));
    }
}
