/*
 * Lists the export targets and maps each to the ExportSettings class that configures it, plus an
 * optional module that must be enabled. A static sorted map, filled once when the enum class
 * loads, ties every constant to a Setting. getSettings uses that map to build a fresh settings
 * object by reflection. getAvailableTypes filters the same map by enabled modules and the
 * organization unit's ERP service flag to decide which targets can be offered.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.i18n.Localized;

public enum ExportType implements Localized {

    SAOP,
    MINIMAX,
    DURS,
    MFERAC,
    VASCO,
    VOD,
    ORKI,
    LARGO,
    OPPIS;


    /**
     * TreeMap sorts enum keys by ordinal, so iteration and the TreeSet built from it follow
     * declaration order (SAOP, MINIMAX, DURS, ...), not the order of the puts below.
     */
    private static final SortedMap<ExportType, Setting> SETTINGS = new TreeMap<ExportType, Setting>();

    @Override
    public String toLocalizedString() {
        return I18n.i18n("ExportType." + name());
    }

    static {
        SETTINGS.put(ExportType.SAOP, new Setting(SaopExportSettings.class, AdvantikModule.EXPORT_SAOP));
        SETTINGS.put(ExportType.MINIMAX, new Setting(MinimaxExportSettings.class, AdvantikModule.EXPORT_MINIMAX));
        SETTINGS.put(ExportType.VOD, new Setting(VodExportSettings.class, AdvantikModule.EXPORT_VOD));
        // DURS and OPPIS get no module, so isModuleProtected is false for them.
        SETTINGS.put(ExportType.DURS, new Setting(DursExportSettings.class));
        SETTINGS.put(ExportType.MFERAC, new Setting(MferacExportSettings.class, AdvantikModule.EXPORT_MFERAC));
        SETTINGS.put(ExportType.VASCO, new Setting(VascoExportSettings.class, AdvantikModule.EXPORT_VASCO));
        SETTINGS.put(ExportType.LARGO, new Setting(LargoExportSettings.class, AdvantikModule.EXPORT_LARGO));
        SETTINGS.put(ExportType.ORKI, new Setting(OrkiExportSettings.class, AdvantikModule.EXPORT_ORKI));
        SETTINGS.put(ExportType.OPPIS, new Setting(OpPISExportSettings.class));
    }

    public ExportSettings getSettings() {
        try {
            // All nine constants are put in SETTINGS, so this lookup finds an entry; each call
            // returns a new instance made with the class's no-argument constructor.
            Class clazz = SETTINGS.get(this).getClazz();
            return (ExportSettings) clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create export settings", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create export settings", e);
        }
    }

    public static Set<ExportType> getAvailableTypes() {
        SortedSet<ExportType> availableTypes = new TreeSet<ExportType>();
        for (Map.Entry<ExportType, Setting> entry : SETTINGS.entrySet()) {
            // The loop never adds DURS or OPPIS; OPPIS is added only by the ERP service check
            // below, and DURS is never offered.
            if (entry.getKey().equals(ExportType.DURS) || entry.getKey().equals(ExportType.OPPIS)) {
                continue;
            }
            // Ungated types always pass; a gated one passes only while its module is enabled, e.g.
            // VOD is dropped when EXPORT_VOD is off.
            if (!entry.getValue().isModuleProtected() || GlobalSettings.getInstance().isModuleEnabled(entry.getValue().getModule())) {
                availableTypes.add(entry.getKey());
            }
        }
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            availableTypes.add(ExportType.OPPIS);
        }
        // Callers therefore never receive an empty set.
        if (availableTypes.isEmpty()) {
            throw new UserException(I18n.i18n("ExportType.NoTypeAvailable", "This functionality is not enabled. Please contact your technical support."));
        }
        return availableTypes;
    }

    /**
     * A null module means the settings class is offered without any module check.
     */
    private static class Setting {

        private Class<? extends ExportSettings> clazz;
        private AdvantikModule module;

        private Setting(Class<? extends ExportSettings> clazz) {
            this.clazz = clazz;
        }

        private Setting(Class<? extends ExportSettings> clazz, AdvantikModule module) {
            this.clazz = clazz;
            this.module = module;
        }

        public Class<? extends ExportSettings> getClazz() {
            return clazz;
        }

        public AdvantikModule getModule() {
            return module;
        }

        public boolean isModuleProtected() {
            return module != null;
        }
    }
}
