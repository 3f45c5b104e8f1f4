/*
 * Chooses the external invoicing plugin configured for the organization unit and answers which one
 * is enabled. A static registry maps the configured name to a plugin class. getPlugin instantiates
 * that class by reflection, falling back to DummyExternalInvoicingPlugin when the name is null or
 * unregistered, and calls initializeDatabase on the new instance before returning it. The enabled
 * checks compare the configured name directly and do not consult the registry.
 * DummyExternalInvoicingPlugin is the do-nothing implementation behind the fallback.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.UnikumPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class ExternalInvoicingPluginFactory {

	public static final Logger LOG = Logger.getLogger(ExternalInvoicingPluginFactory.class);

	/**
	 * Maps registered plugin names to classes; getPlugin resolves the configured name here, and
	 * the option list is built from the keys.
	 */
	private static final Map<String, Class<? extends ExternalInvoicingPlugin>> PLUGINS = new HashMap<String, Class<? extends ExternalInvoicingPlugin>>();

	static {
		PLUGINS.put("ProtelPlugin", ProtelPlugin.class);
		PLUGINS.put("FidelityPlugin", FidelityPlugin.class);
		PLUGINS.put("UnikumPlugin", UnikumPlugin.class);
	}

    public static List<String> getAllAvailablePluginClassOptions() {
        List<String> options = new ArrayList<>();
        // The leading null entry stands for having no plugin; the remaining names follow HashMap
        // order, which is not fixed.
        options.add(null);
        options.addAll(PLUGINS.keySet());
        return options;
    }

    /**
     * Each call reads the settings again and builds a new instance, so no instance is reused
     * across calls; initializeDatabase runs every time, and AbstractRoomTransferPlugin subclasses
     * guard it with a static flag.
     */
    public static ExternalInvoicingPlugin getPlugin() {
        try {
            String cardPluginName = OrganizationUnitSettings.getInstance().getExternalInvoicingPluginClassName();
            // A null or unknown name yields null here, since no null key is registered, and so
            // selects the dummy.
            Class<? extends ExternalInvoicingPlugin> clazz = PLUGINS.get(cardPluginName);
            if (clazz == null) {
                clazz = DummyExternalInvoicingPlugin.class;
            }
            // Reflection needs a public no-argument constructor; the checked failures below are
            // rethrown unchecked with the cause kept.
            ExternalInvoicingPlugin plugin = clazz.newInstance();
            plugin.initializeDatabase();
            return plugin;
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create external invoicing plugin", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create external invoicing plugin", e);
        }
    }

    public static boolean isAnyPluginEnabled() {
        // Checks the Fidelity, Protel and Gastrodat names only.
        return isFidelityPluginEnabled() || isProtelPluginEnabled() || isGastrodatPluginEnabled();
    }

    public static boolean isFidelityPluginEnabled() {
        return isPluginEnabled("FidelityPlugin");
    }

    public static boolean isProtelPluginEnabled() {
        return isPluginEnabled("ProtelPlugin");
    }

    public static boolean isGastrodatPluginEnabled() {
        return isPluginEnabled("GastrodatPlugin");
    }

    private static boolean isPluginEnabled(String name) {
        String cardPluginName = OrganizationUnitSettings.getInstance().getExternalInvoicingPluginClassName();
        // Exact, case-sensitive match; a null setting counts as disabled.
        return cardPluginName != null && cardPluginName.equals(name);
    }

    /**
     * Null-object plugin: every handler does nothing and every getter returns null, so
     * getSalesOrderButton gives no button and getPaymentMethod is looked up with a null code.
     */
    public static class DummyExternalInvoicingPlugin extends ExternalInvoicingPlugin {

        @Override

        public void initializeDatabase() {
            // do nothing
        }

        @Override
        protected WidgetI18n getSalesOrderButtonI18n() {
            return null;
        }

        @Override
        public String getOrdermanActionText() {
            return null;
        }

        @Override
        public void handleSalesOrderButtonAction(TouchScreenSalesOrderForm parent) {
            // do nothing
        }

        @Override
        public void handleDispatchDocumentCancellation(DispatchDocument dispatchDocument, JPanel owner) {
            // do nothing
        }

        @Override
        public void handleDispatchDocumentRestoration(DispatchDocument dispatchDocument, JPanel owner) {
            // do nothing
        }

        @Override
        public String getPaymentMethodCode() {
            return null;
        }

        @Override
        public String getOrdermanStateClassName() {
            return null;
        }

        @Override
        public String getOrdermanSolActionClassName() {
            return null;
        }

        @Override
        public void handleDocumentMirroring(Document document, Session session, boolean invoiceFinalized) {
            // do nothing
        }

        @Override
        public void handleInternalDocumentsMirroring(SalesOrder salesOrder, Session session, boolean orderClosed) {
            // do nothing
        }

        @Override
        public MgButton getAddOrderCommentButton() {
            return null;
        }

        @Override
        public void handleAddCommentToOrder(OrderLinesTableHeaderPanel headerPanel) {
            // do nothing
        }
    }
}
