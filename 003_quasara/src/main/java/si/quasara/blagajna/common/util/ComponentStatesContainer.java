/*
 * Reads and writes per-component settings kept as entries in the additional properties of the
 * shared global settings, each key built from the subclass prefix, a middle part and the component
 * key joined by dots. Setters only change the in-memory properties; save() has to be called to
 * persist them, after which the global settings are refreshed and re-read. Getters taking an
 * ExportDataType use its toString() as the middle part.
 */
package si.quasara.blagajna.common.util;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.util.export.ExportDataType;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class ComponentStatesContainer {

    /**
     * Re-read in save() after the refresh, so later gets and sets go to the refreshed instance.
     */
    private GlobalSettings globalSettings;

    public ComponentStatesContainer() {
        globalSettings = GlobalSettings.getInstance();
        // The properties are taken from these settings on each get and set call, as a refresh of
        // the settings (such as the one their own update broadcast brings) replaces their map.
    }

    public void setSettingValue(ComponentKey key, String middleFix, Boolean value) {
        // For example, prefix "export", middle part "csv" and key "sep" give the property name
        // "export.csv.sep".
        globalSettings.getAdditionalProperties().setProperty(getPropertyPrefix() + "." + middleFix + "." + key.getKey(), value);
    }

    public void setSettingValue(ComponentKey key, String middleFix, String value) {
        globalSettings.getAdditionalProperties().setProperty(getPropertyPrefix() + "." + middleFix + "." + key.getKey(), value);
    }

    public void save() {
        boolean sessionIsMine = true;
        // Reuses the settings' own session when it has one; otherwise it opens a temporary
        // session, which the finally block closes even when the commit fails.
        Session session = globalSettings.getSession();
        if (session == null) {
            session = HibernateUtils.createSession();
            sessionIsMine = false;
        }
        try {
            Transaction tx = session.beginTransaction();
            globalSettings.save(session);
            tx.commit();
        } finally {
            if (!sessionIsMine) 
                session.close();
        }
        // The refresh can replace the GlobalSettings instance, so the field is fetched again;
        // without that, later calls could keep working on the settings from before the refresh.
        Globals.getInstance().refreshGlobalSettings();
        globalSettings = GlobalSettings.getInstance();
    }

    public Boolean getBooleanSettingValue(ComponentKey setting, ExportDataType dataType) {
        return getBooleanSettingValue(setting, dataType.toString());
    }

    public Boolean getBooleanSettingValue(ComponentKey setting, String middleFix) {
        return globalSettings.getAdditionalProperties().getBooleanProperty(getPropertyPrefix() + "." + middleFix + "." + setting.getKey());
    }

    public Integer getIntegerSettingValue(ComponentKey setting, ExportDataType dataType) {
        return getIntegerSettingValue(setting, dataType.toString());
    }

    public Integer getIntegerSettingValue(ComponentKey setting, String middleFix) {
        return globalSettings.getAdditionalProperties().getIntegerProperty(getPropertyPrefix() + "." + middleFix + "." + setting.getKey());
    }

    public String getStringSettingValue(ComponentKey setting, ExportDataType dataType) {
        return getStringSettingValue(setting, dataType.toString());
    }

    public String getStringSettingValue(ComponentKey setting, String middleFix) {
        // A null setting gives an empty string instead of a property lookup.
        return setting == null ? "" : globalSettings.getAdditionalProperties().getProperty(getPropertyPrefix() + "." + middleFix + "." + setting.getKey());
    }

    protected abstract String getPropertyPrefix();

}
