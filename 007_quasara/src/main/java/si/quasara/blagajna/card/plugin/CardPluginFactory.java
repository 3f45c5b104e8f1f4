/*
 * Chooses the card plugin for the organization unit by looking up the configured class name in a
 * fixed name-to-class table. In getCardPlugin, a name that is missing from the table falls back to
 * a built-in plugin whose hooks do nothing. Each call to getCardPlugin creates a new instance and
 * runs its database initialization before returning it. The option list offered for settings holds
 * the table keys plus a leading null that stands for no plugin.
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
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardPlugin;
import si.quasara.blagajna.card.plugin.representationcard.RepresentationCardPlugin;
import si.quasara.blagajna.card.plugin.vecer.VecerCardPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.common.util.StringUtils;

public class CardPluginFactory {
	
	public static final Logger LOG = Logger.getLogger(CardPluginFactory.class);
	
	//
	// Tabela razredov za iskanje:
	//
	private final static Map<String, Class<? extends CardPlugin>> PLUGINS = new HashMap<String, Class<? extends CardPlugin>>();
	static {
		// These keys are the values expected in the card plugin class name setting. Because the
		// table is a HashMap, the order of the option list is not fixed.
		PLUGINS.put("BonusCardPlugin", BonusCardPlugin.class);
		PLUGINS.put("CustomerCardPlugin", CustomerCardPlugin.class);
		PLUGINS.put("LassanaCardPlugin", LassanaCardPlugin.class);
		PLUGINS.put("PrepaidCardPlugin", PrepaidCardPlugin.class);
		PLUGINS.put("RepresentationCardPlugin", RepresentationCardPlugin.class);
		PLUGINS.put("VecerCardPlugin", VecerCardPlugin.class);
	}
	
	//
	// Metode razreda
	//

	public static List<String> getAllAvailablePluginClassOptions() {
		List<String> options = new ArrayList<String>();
		// The leading null lets a settings choice mean no plugin, which getCardPlugin turns into
		// DummyCardPlugin.
		options.add(null);
		options.addAll(PLUGINS.keySet());
		return options;
	}

	public static CardPlugin getCardPlugin() {
		try {
			String cardPluginName = OrganizationUnitSettings.getInstance().getCardPluginClassName();
			Class clazz = PLUGINS.get(cardPluginName);
			// Any name not in the table falls back to the dummy plugin here, including null, an
			// empty name or a misspelled one.
			if (clazz == null) {
				clazz = DummyCardPlugin.class;
			}
			// newInstance needs an accessible no-argument constructor. Its checked failures are
			// rewrapped as unchecked exceptions.
			CardPlugin plugin = (CardPlugin) clazz.newInstance();
			// Because a fresh plugin is created on each call, initializeDatabase also runs on each
			// call.
			plugin.initializeDatabase();
			return plugin;
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create card plugin", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create card plugin", e);
		} 
	}
	
	public static Class getCardPluginClass() {
		// Here only a null or empty name maps to DummyCardPlugin. A non-empty name that is not in
		// the table gives null, unlike in getCardPlugin.
		return StringUtils.isEmptyOrNull(OrganizationUnitSettings.getInstance().getCardPluginClassName()) ? DummyCardPlugin.class :
			PLUGINS.get(OrganizationUnitSettings.getInstance().getCardPluginClassName());
	}
	
	//
	// Vgrajeni priklop za situaciji, ko je enota brez plugina, tako da, ce plugina ni, lahko vseeno poklicemo nanj:
	//
	public static class DummyCardPlugin extends AbstractCardPlugin {
		
		/**
		 * Every hook in this plugin is a no-op or returns null or false, so callers can use it
		 * without checking whether a unit has a plugin.
		 */
		@Override
		public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		}
		
		public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
		}

		@Override
		public void orderEditingStarted() {
		}

		@Override
		public JComponent createOrderLinesTableFooter(boolean readOnly) {
			return null;
		}

		@Override
		public void performAfterInvoiceSaved(Invoice invoice, Session session) {
		}

		@Override
		public void finishOrder(Session session, SalesOrder order) {
		}

		@Override
		public boolean isCardsButtonEnabled() {
			return false;
		}

		@Override
		public boolean isMoneyCard() {
			return false;
		}

		@Override
		public boolean isPointsCard() {
			return false;
		}
	}

}
