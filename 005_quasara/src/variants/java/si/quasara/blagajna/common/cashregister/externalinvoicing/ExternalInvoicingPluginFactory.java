/*
 * Chooses and creates the external invoicing plugin configured for the organization unit. A fixed
 * map from configuration names to plugin classes is filled once when the class loads. getPlugin
 * looks up the configured name and falls back to a no-op plugin when the name is unknown or unset.
 * It then creates a new instance and runs its database initialization before returning it. The
 * enabled-check helpers compare the configured name with a fixed key.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.EposPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.Hs3Plugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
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
   * Keys are the names expected in the organization unit setting, and each maps to the class
   * instantiated for it.
   */
  private static final Map<String, Class<? extends ExternalInvoicingPlugin>> PLUGINS =
      new HashMap<String, Class<? extends ExternalInvoicingPlugin>>();

  static {
    PLUGINS.put("GastrodatPlugin", GastrodatPlugin.class);
    PLUGINS.put("EposPlugin", EposPlugin.class);
    PLUGINS.put("ProtelPlugin", ProtelPlugin.class);
    PLUGINS.put("Hs3Plugin", Hs3Plugin.class);
    PLUGINS.put("FidelityPlugin", FidelityPlugin.class);
  }

  public static List<String> getAllAvailablePluginClassOptions() {
    List<String> options = new ArrayList<String>();
    // A leading null entry stands for choosing no plugin. The remaining names follow in HashMap
    // iteration order, not insertion order.
    options.add(null);
    options.addAll(PLUGINS.keySet());
    return options;
  }

  public static ExternalInvoicingPlugin getPlugin() {
    try {
      String cardPluginName = OrganizationUnitSettings.getInstance().getExternalInvoicingPluginClassName();

      // HashMap.get returns null for a null key, so an unset setting also falls back to the dummy
      // plugin.
      Class<? extends ExternalInvoicingPlugin> clazz = PLUGINS.get(cardPluginName);
      if (clazz == null) {
        clazz = DummyExternalInvoicingPlugin.class;
      }

      // A new instance is created on every call, and initializeDatabase runs each time, so any
      // guarding against repeated work is left to each plugin.
      ExternalInvoicingPlugin plugin = clazz.newInstance();
      plugin.initializeDatabase();
      return plugin;
    } catch (InstantiationException e) {
      throw new RuntimeException("Could not create external invoicing plugin", e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Could not create external invoicing plugin", e);
    }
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
    // An unset setting counts as disabled, and names must match exactly, including case.
    return cardPluginName != null && cardPluginName.equals(name);
  }

  /**
   * Fallback when no known plugin is configured. Its null button text makes getSalesOrderButton
   * return null, its handlers do nothing, and its getters return null.
   */
  public static class DummyExternalInvoicingPlugin extends ExternalInvoicingPlugin {

    /**
     * Left empty, so creating the dummy plugin touches no database.
     */
    @Override
    public void initializeDatabase() {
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
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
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
    public void handleDocumentMirroring(Document sourceDocument, Session session, boolean voidDocument) {
    }

    @Override
    public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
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
