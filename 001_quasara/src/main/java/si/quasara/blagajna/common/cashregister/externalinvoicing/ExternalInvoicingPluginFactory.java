/*
 * Maps the plugin name stored in the organization unit settings to an external invoicing plugin
 * class, creates that plugin on first request and returns the cached instance after that. Every
 * lookup goes through the private getPlugin, which falls back to a shared no-op
 * DummyRoomTransferPlugin when no name is set or the name is not registered, so callers get an
 * object rather than null. The is...Enabled checks compare the same setting against the registered
 * names. The validation lookups walk the default party's organization units and ask each unit's
 * plugin whether it validates product type codes, product type groups or tax rates.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ClockPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.RentlioPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral.BentralPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.Hs3Plugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.MSDynamicsPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.UnikumPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

public class ExternalInvoicingPluginFactory {

    public static final Logger LOG = Logger.getLogger(ExternalInvoicingPluginFactory.class);
    
    public static final String PROTEL_PLUGIN_NAME = "ProtelPlugin";
    public static final String FIDELITY_PLUGIN_NAME = "FidelityPlugin";
    public static final String UNIKUM_PLUGIN_NAME = "UnikumPlugin";
    public static final String GASTRODAT_PLUGIN_NAME = "GastrodatPlugin";
    public static final String BENTRAL_PLUGIN_NAME = "BentralPlugin";
    public static final String RENTLIO_PLUGIN_NAME = "RentlioPlugin";
    public static final String MS_DYNAMICS_PLUGIN_NAME = "MSDynamicsPlugin";
    public static final String CLOCK_PLUGIN_NAME = "ClockPlugin";
    public static final String HS3_PLUGIN_NAME = "Hs3Plugin";
    
    /**
     * Registry of selectable names: a settings value only resolves to a real plugin if it is a key
     * here, and each class needs an accessible no-argument constructor because getPlugin creates
     * it reflectively.
     */
    private static final Map<String, Class<? extends AbstractExternalInvoicingPlugin>> PLUGINS = new HashMap<String, Class<? extends AbstractExternalInvoicingPlugin>>();
    /**
     * Holds one created plugin per name and is never cleared, so every organization unit
     * configured with the same name shares one instance.
     */
    private static final Map<String, Object> PLUGIN_INSTANCES = new HashMap<>();

    /**
     * Shared fallback, returned both for unconfigured or unknown plugin names and by
     * getRoomTransferPlugin when the configured plugin is not a RoomTransferPlugin.
     */
    private static final RoomTransferPlugin DUMMY_ROOM_TRANSFER_PLUGIN = new DummyRoomTransferPlugin();
    
    static {
        PLUGINS.put(PROTEL_PLUGIN_NAME, ProtelPlugin.class);
        PLUGINS.put(FIDELITY_PLUGIN_NAME, FidelityPlugin.class);
        PLUGINS.put(UNIKUM_PLUGIN_NAME, UnikumPlugin.class);
        PLUGINS.put(GASTRODAT_PLUGIN_NAME, GastrodatPlugin.class);
        PLUGINS.put(BENTRAL_PLUGIN_NAME, BentralPlugin.class);
        PLUGINS.put(RENTLIO_PLUGIN_NAME, RentlioPlugin.class);
        PLUGINS.put(MS_DYNAMICS_PLUGIN_NAME, MSDynamicsPlugin.class);
        PLUGINS.put(CLOCK_PLUGIN_NAME, ClockPlugin.class);
        PLUGINS.put(HS3_PLUGIN_NAME, Hs3Plugin.class);
    }
    
    /**
     * Lists the selectable values: a leading null, which getPlugin resolves to the dummy, followed
     * by the registered names in HashMap iteration order, which is unspecified.
     */
    public static List<String> getAllAvailablePluginClassOptions() {
        List<String> options = new ArrayList<>();
        options.add(null);
        options.addAll(PLUGINS.keySet());
        return options;
    }
    
    public static ExternalInvoicingPlugin getPlugin() {
        return getPlugin(OrganizationUnitSettings.getInstance());
    }

    /**
     * The result is never null: a configured plugin that does not implement RoomTransferPlugin is
     * replaced by the no-op dummy, so callers need no instanceof check.
     */
    public static RoomTransferPlugin getRoomTransferPlugin() {
        Object plugin = getPlugin(OrganizationUnitSettings.getInstance());

        if (!(plugin instanceof RoomTransferPlugin)) {
            return DUMMY_ROOM_TRANSFER_PLUGIN;
        }

        return (RoomTransferPlugin) plugin;
    }

    /**
     * The cast to T is unchecked, so the type the caller expects is not verified here.
     */
    private static <T extends AbstractExternalInvoicingPlugin> T getPlugin(OrganizationUnitSettings organizationUnitSettings) {
        try {
            String pluginClassName = organizationUnitSettings.getExternalInvoicingPluginClassName();

            // A null, empty or unregistered name falls back to the dummy instead of failing, for
            // example "protelPlugin", because the keys are case-sensitive and only "ProtelPlugin"
            // is registered.
            if (StringUtils.isEmptyOrNull(pluginClassName)
                    || !PLUGINS.containsKey(pluginClassName)) {
                return (T) DUMMY_ROOM_TRANSFER_PLUGIN;
            } else {
                // On the first request for a name the plugin is created and its database is
                // initialized before the instance is cached. If initialization throws, nothing is
                // stored and the next call tries again.
                if (!PLUGIN_INSTANCES.containsKey(pluginClassName)) {
                    Object plugin = PLUGINS.get(pluginClassName).newInstance();
                    if (plugin instanceof RoomTransferPlugin) {
                        ((RoomTransferPlugin) plugin).initializeDatabase();
                    }
                    PLUGIN_INSTANCES.put(pluginClassName, plugin);
                }
                return (T) PLUGIN_INSTANCES.get(pluginClassName);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so the public getters declare no checked
            // exceptions.
            throw new RuntimeException("Could not create external invoicing plugin", e);
        }
    }

    public static boolean isAnyPluginEnabled() {
        return isAnyPluginEnabled(OrganizationUnitSettings.getInstance());
    }

    /**
     * True only when the configured name equals one of the nine registered names, which gives the
     * same result as PLUGINS.containsKey for that name.
     */
    public static boolean isAnyPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isFidelityPluginEnabled(organizationUnitSettings)
                || isProtelPluginEnabled(organizationUnitSettings)
                || isUnikumPluginEnabled(organizationUnitSettings)
                || isGastrodatPluginEnabled(organizationUnitSettings)
                || isBentralPluginEnabled(organizationUnitSettings)
                || isRentlioPluginEnabled(organizationUnitSettings)
                || isMSDynamicsPluginEnabled(organizationUnitSettings)
                || isClockPluginEnabled(organizationUnitSettings)
                || isPluginEnabled(organizationUnitSettings, HS3_PLUGIN_NAME);
    }
    
    /**
     * Each no-argument check reads OrganizationUnitSettings.getInstance() and delegates to the
     * overload that takes explicit settings.
     */
    public static boolean isFidelityPluginEnabled() {
        return isFidelityPluginEnabled(OrganizationUnitSettings.getInstance());
    }

    public static boolean isFidelityPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, FIDELITY_PLUGIN_NAME);
    }

    public static boolean isProtelPluginEnabled() {
        return isProtelPluginEnabled(OrganizationUnitSettings.getInstance());
    }
    
    public static boolean isProtelPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, PROTEL_PLUGIN_NAME);
    }

    public static boolean isUnikumPluginEnabled() {
        return isUnikumPluginEnabled(OrganizationUnitSettings.getInstance());
    }
    
    public static boolean isUnikumPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, UNIKUM_PLUGIN_NAME);
    }

    public static boolean isGastrodatPluginEnabled() {
        return isGastrodatPluginEnabled(OrganizationUnitSettings.getInstance());
    }
    
    public static boolean isGastrodatPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, GASTRODAT_PLUGIN_NAME);
    }

    public static boolean isBentralPluginEnabled() {
        return isBentralPluginEnabled(OrganizationUnitSettings.getInstance());
    }
    
    public static boolean isBentralPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, BENTRAL_PLUGIN_NAME);
    }

    public static boolean isRentlioPluginEnabled() {
        return isRentlioPluginEnabled(OrganizationUnitSettings.getInstance());
    }

    public static boolean isRentlioPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, RENTLIO_PLUGIN_NAME);
    }

    public static boolean isMSDynamicsPluginEnabled() {
        return isMSDynamicsPluginEnabled(OrganizationUnitSettings.getInstance());
    }

    public static boolean isMSDynamicsPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, MS_DYNAMICS_PLUGIN_NAME);
    }

    public static boolean isClockPluginEnabled() {
        return isClockPluginEnabled(OrganizationUnitSettings.getInstance());
    }

    public static boolean isClockPluginEnabled(OrganizationUnitSettings organizationUnitSettings) {
        return isPluginEnabled(organizationUnitSettings, CLOCK_PLUGIN_NAME);
    }

    /**
     * Exact, case-sensitive comparison. A null setting yields false rather than an exception, and
     * so does an empty one, since no registered name is empty.
     */
    private static boolean isPluginEnabled(OrganizationUnitSettings organizationUnitSettings, String name) {
        String cardPluginName = organizationUnitSettings.getExternalInvoicingPluginClassName();
        return (cardPluginName != null && cardPluginName.equals(name));
    }

    /**
     * Scans the default party's organization units in order and returns the first plugin that
     * validates product type codes, provided its unit also has PMS service product transfer
     * enabled. Returns null when no unit qualifies.
     */
    public static AbstractExternalInvoicingPlugin getProductTypeCodeValidationPlugin() {
        for (Party party : Party.defaultParty().getOrganizationUnits()) {
            OrganizationUnitSettings organizationUnitSettings = party.getOrganizationUnitSettings();
            // Because instances are cached per name, two units with the same plugin name yield the
            // same object here.
            AbstractExternalInvoicingPlugin plugin = getPlugin(party.getOrganizationUnitSettings());
            if (plugin.shouldValidateProductTypeCode()
                    && organizationUnitSettings.isPmsServiceProductTransfer()) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Same scan as above but without the settings condition: the first plugin that validates
     * product type groups is returned, otherwise null.
     */
    public static AbstractExternalInvoicingPlugin getProductTypeGroupValidationPlugin() {
        for (Party party : Party.defaultParty().getOrganizationUnits()) {
            AbstractExternalInvoicingPlugin plugin = getPlugin(party.getOrganizationUnitSettings());
            if (plugin.shouldValidateProductTypeGroup()) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * True as soon as any organization unit's plugin validates tax rates. False when the default
     * party has no organization units.
     */
    public static boolean shouldValidateTaxRate() {
        for (Party party : Party.defaultParty().getOrganizationUnits()) {
            if (getPlugin(party.getOrganizationUnitSettings()).shouldValidateTaxRate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * No-op plugin used where nothing real is configured: its actions do nothing, its text getters
     * return empty strings, and its sales order button text and add-comment button are null, so
     * callers of those two getters must handle null.
     */
    public static class DummyRoomTransferPlugin extends AbstractRoomTransferPlugin {

        @Override
        public void initializeDatabase() {
        }

        @Override
        public void handleSalesOrderButtonAction(TouchScreenSalesOrderForm parent) {
        }

        @Override
        public void handleDispatchDocumentCancellation(DispatchDocument dispatchDocument, final JPanel owner) {
        }
        @Override
        public void handleDispatchDocumentRestoration(DispatchDocument dispatchDocument, final JPanel owner) {
        }

        @Override
        protected WidgetI18n getSalesOrderButtonI18n() {
            return null;
        }

        @Override
        public String getPaymentMethodCode() {
            // Returns empty rather than null, so callers can compare or concatenate the code
            // without a null check.
            return "";
        }

        @Override
        public String getOrdermanActionText() {
            return "";
        }

        @Override
        public String getOrdermanStateClassName() {
            return "";
        }

        @Override
        public String getOrdermanSolActionClassName() {
            return "";
        }

        @Override
        public MgButton getAddOrderCommentButton() {
            return null;
        }

        @Override
        public void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent) {
        }
    }
}
