/*
 * Chooses which card plugin the cash register uses, based on the plugin name in the organization
 * unit settings. A fixed name-to-class registry is filled once when the class loads, and the same
 * key set is offered as configuration choices. getCardPlugin creates a fresh plugin on each call
 * and initializes its database before returning it. When the configured name is not registered,
 * the no-op DummyCardPlugin is used instead.
 */
package si.quasara.blagajna.card.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.card.plugin.bonuscard.BonusCardPlugin;
import si.quasara.blagajna.card.plugin.customercard.CustomerCardPlugin;
import si.quasara.blagajna.card.plugin.lassanacard.LassanaCardPlugin;
import si.quasara.blagajna.card.plugin.membershipcard.MembershipCardPlugin;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardPlugin;
import si.quasara.blagajna.card.plugin.representationcard.RepresentationCardPlugin;
import si.quasara.blagajna.card.plugin.vecer.VecerCardPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;

public class CardPluginFactory {
    public static final Logger LOG = Logger.getLogger(CardPluginFactory.class);

    /**
     * Maps setting values to plugin classes. It is filled only by the static block below, so its
     * key set is exactly the registered plugin names.
     */
    private static final Map<String, Class<? extends CardPlugin>> PLUGINS = new HashMap<String, Class<? extends CardPlugin>>();
    static {
        PLUGINS.put("BonusCardPlugin", BonusCardPlugin.class);
        PLUGINS.put("CustomerCardPlugin", CustomerCardPlugin.class);
        PLUGINS.put("LassanaCardPlugin", LassanaCardPlugin.class);
        PLUGINS.put("PrepaidCardPlugin", PrepaidCardPlugin.class);
        PLUGINS.put("RepresentationCardPlugin", RepresentationCardPlugin.class);
        PLUGINS.put("MembershipCardPlugin", MembershipCardPlugin.class);
        PLUGINS.put("VecerCardPlugin", VecerCardPlugin.class);
    }

    public static List<String> getAllAvailablePluginClassOptions() {
        List<String> options = new ArrayList<String>();
        // A leading null entry stands for "no card plugin". getCardPlugin handles that choice by
        // falling back to DummyCardPlugin. The names that follow come in HashMap iteration order,
        // not in the order they were put in.
        options.add(null);
        options.addAll(PLUGINS.keySet());
        return options;
    }

	public static CardPlugin getCardPlugin() {
		try {
            String cardPluginName = OrganizationUnitSettings.getInstance().getCardPluginClassName();
            @SuppressWarnings("rawtypes")
            Class clazz = PLUGINS.get(cardPluginName);
            // Both a null setting and an unregistered name end up here, because HashMap.get
            // returns null for a missing key. Example: a setting of null, or a misspelled
            // "BonusCard", yields the dummy plugin.
            if (clazz == null) {
                clazz = DummyCardPlugin.class;
            }
            // Reflective creation needs an accessible no-argument constructor. If it fails, the
            // checked exceptions below are wrapped in an unchecked RuntimeException.
            CardPlugin plugin = (CardPlugin) clazz.newInstance();
            // The plugin's database setup runs on every new instance, before any caller can use
            // it.
            plugin.initializeDatabase();
            return plugin;
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create card plugin", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create card plugin", e);
		}
	}

	/**
	 * Fallback plugin whose overrides do nothing. Each one returns false or null, so the Cards
	 * button stays disabled and no table footer is added.
	 */
	public static class DummyCardPlugin extends AbstractCardPlugin {
        @Override public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) { }
        public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) { }
        @Override public void orderEditingStarted() { }
        @Override public JComponent createOrderLinesTableFooter(boolean touchScreen) { return null; }
        @Override public void performAfterInvoiceSaved(Invoice invoice, Session session) { }
        @Override public void finishOrder(Session session, SalesOrder order) { }
        @Override public boolean isCardsButtonEnabled() { return false; }

        @Override public boolean isMoneyCard() { return false; }
        @Override public boolean isPointsCard() { return false; }
	}
}
