/*
 * Lists the supported export targets and, through a static table, ties each one to its settings
 * class and, for most, a module that must be enabled to offer it. getSettings creates a fresh
 * settings object by reflection, and toLocalizedString looks up a translation under the ExportType
 * prefix. getAvailableTypes filters the table against global module switches, the default party
 * and the organization unit's service flag, and throws a user-facing error when nothing remains.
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.i18n.Localized;

public enum ExportType implements Localized {

    SAOP,
    MINIMAX,
    DURS,
    MFERAC,
    VASCO,
    EPOBOT,
    ERACUNI,
    VOD,
    ORKI,
    LARGO,
    OPPIS;

    /**
     * A TreeMap over an enum orders keys by declaration, so iteration, and thus the returned
     * available set, follows SAOP, MINIMAX, DURS and so on; every constant has exactly one entry.
     */
    private final static SortedMap<ExportType, Setting> SETTINGS;

    static {
        SETTINGS = new TreeMap<ExportType, Setting>();
        SETTINGS.put(SAOP, new Setting(SaopExportSettings.class, AdvantikModule.EXPORT_SAOP));
        SETTINGS.put(MINIMAX, new Setting(MinimaxExportSettings.class, AdvantikModule.EXPORT_MINIMAX));
        SETTINGS.put(VOD, new Setting(VodExportSettings.class, AdvantikModule.EXPORT_VOD));
        // Registered without a module, so isModuleProtected is false for DURS and OPPIS.
        SETTINGS.put(DURS, new Setting(DursExportSettings.class));
        SETTINGS.put(MFERAC, new Setting(MferacExportSettings.class, AdvantikModule.EXPORT_MFERAC));
        SETTINGS.put(VASCO, new Setting(VascoExportSettings.class, AdvantikModule.EXPORT_VASCO));
        SETTINGS.put(EPOBOT, new Setting(EpobotAjpesExportSettings.class, AdvantikModule.EPOBOT));
        SETTINGS.put(ERACUNI, new Setting(ERacuniExportSettings.class, AdvantikModule.EXPORT_ERACUNI));
        SETTINGS.put(ORKI, new Setting(OrkiExportSettings.class, AdvantikModule.EXPORT_ORKI));
        SETTINGS.put(LARGO, new Setting(LargoExportSettings.class, AdvantikModule.EXPORT_LARGO));
        SETTINGS.put(OPPIS, new Setting(OpPISExportSettings.class));
    }

    @Override
    public String toLocalizedString() {
        return I18n.i18n("ExportType." + this.name());
    }

    public ExportSettings getSettings() {
        try {
            Class<? extends ExportSettings> clazz = SETTINGS.get(this).getClazz();
            // Each call returns a new instance; the class needs an accessible no-argument
            // constructor, or the checked failures surface as RuntimeException.
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create export settings", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create export settings", e);
        }
    }

    public static Set<ExportType> getAvailableTypes() {
        SortedSet<ExportType> availableTypes = new TreeSet<ExportType>();
        for (Map.Entry<ExportType, Setting> entry : SETTINGS.entrySet()) {
            // DURS is never offered, and OPPIS is only offered through the OpalERP check below.
            if (entry.getKey().equals(DURS) || entry.getKey().equals(OPPIS)) {
                continue;
            }
            // A type passes when it needs no module, its module is enabled, or it is EPOBOT and
            // the default party reports isQuasara; e.g. EPOBOT with its module off is still
            // offered in that last case.
            if (!entry.getValue().isModuleProtected() ||
                    GlobalSettings.getInstance().isModuleEnabled(entry.getValue().getModule()) ||
                    (entry.getKey().equals(EPOBOT) && Party.defaultParty().isQuasara())) {
                availableTypes.add(entry.getKey());
            }
        }
        // OPPIS depends only on the OpalERP service flag, not on any module.
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            availableTypes.add(OPPIS);
        }
        // DURS and OPPIS are the only types without a module, and they are skipped. So this throws
        // whenever no export module is enabled and neither exception applies.
        if (availableTypes.isEmpty()) {
            throw new UserException(I18n.i18n("ExportType.NoTypeAvailable", "This functionality is not enabled. Please contact your technical support."));
        }
        // A new set is built on every call, so callers may change it freely.
        return availableTypes;
    }

    /**
     * Pairs a settings class with an optional module; a null module means the type is not gated.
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
