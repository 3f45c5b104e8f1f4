/*
 * Picks the card plugin for the organization unit. The plugin class name stored in
 * OrganizationUnitSettings is looked up in a fixed registry of four plugin classes keyed by simple
 * name. getCardPlugin creates a new instance on each call and runs initializeDatabase on it. A
 * missing or unknown name gives DummyCardPlugin, which turns all card features off.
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
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardPlugin;
import si.quasara.blagajna.card.plugin.vecer.VecerCardPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.common.util.StringUtils;

public class CardPluginFactory {

    public static final Logger LOG = Logger.getLogger(CardPluginFactory.class);
    
    /**
     * Keys are simple class names, so the stored setting must match a name exactly, for example
     * "BonusCardPlugin".
     */
    private static final Map<String, Class<? extends CardPlugin>> PLUGINS = new HashMap<String, Class<? extends CardPlugin>>();

    static {
        PLUGINS.put(BonusCardPlugin.class.getSimpleName(), BonusCardPlugin.class);
        PLUGINS.put(CustomerCardPlugin.class.getSimpleName(), CustomerCardPlugin.class);
        PLUGINS.put(PrepaidCardPlugin.class.getSimpleName(), PrepaidCardPlugin.class);
        PLUGINS.put(VecerCardPlugin.class.getSimpleName(), VecerCardPlugin.class);
    }
    
    /**
     * The leading null stands for no plugin. The remaining names follow HashMap order, so their
     * order is not fixed.
     */
    public static List<String> getAllAvailablePluginClassOptions() {
        List<String> options = new ArrayList();
        options.add(null);
        options.addAll(PLUGINS.keySet());
        return options;
    }
    
    /**
     * newInstance needs a public no-argument constructor. Its two checked exceptions are wrapped
     * in a RuntimeException, and the settings are read again on every call.
     */
    public static CardPlugin getCardPlugin() {
        try {
            String cardPluginName = OrganizationUnitSettings.getInstance().getCardPluginClassName();
            Class clazz = PLUGINS.get(cardPluginName);
            if(clazz == null) {
                clazz = DummyCardPlugin.class;
            }
            CardPlugin plugin = (CardPlugin)clazz.newInstance();
            plugin.initializeDatabase();
            return plugin;
        } catch(InstantiationException e) {
            throw new RuntimeException("Could not create card plugin", e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException("Could not create card plugin", e);
        }
    }
    
    /**
     * A null or empty setting gives DummyCardPlugin, but a non-empty name missing from the
     * registry returns null here, unlike getCardPlugin.
     */
    public static Class getCardPluginClass() {
        return StringUtils.isEmptyOrNull(OrganizationUnitSettings.getInstance().getCardPluginClassName()) ?
                    DummyCardPlugin.class : PLUGINS.get(OrganizationUnitSettings.getInstance().getCardPluginClassName());
    }
    
    /**
     * Fills the methods AbstractCardPlugin leaves abstract with no-ops, and reports no money card,
     * no points card and no cards button.
     */
    public static class DummyCardPlugin extends AbstractCardPlugin {
        @Override
        public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {}
        public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {}
        @Override
        public void orderEditingStarted() {}
        @Override
        public JComponent createOrderLinesTableFooter(boolean readOnly) { return null; }
        @Override
        public void performAfterInvoiceSaved(Invoice invoice, Session session) {}
        @Override
        public void finishOrder(Session session, SalesOrder order) {}
        @Override
        public boolean isCardsButtonEnabled() { return false; }
        @Override
        public boolean isMoneyCard() { return false; }
        @Override
        public boolean isPointsCard() { return false; }
    }

}
