/*
 * Inventory settings page. It covers several global flags (inventory value per organization unit,
 * accounting inventory currency, food inventory as consumption, critical stock and transient
 * stock), a stock calculation mode, and per-org-unit revision settings. updateForm builds the
 * widgets from data's global and organization unit settings, isModified compares each widget back,
 * and updateData writes the values out. When the chosen mode differs from the current one,
 * updateData also rebuilds the inventory triggers and views in the database. That rebuild is
 * reachable from outside through recreateInventoryTriggers and salesIntervalsHaveBeenDisabled; it
 * runs in its own Hibernate session and transaction and then starts a full inventory recreation as
 * a long-running task.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.InventoryRevisionOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.util.InventoryMode;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class InventorySettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(InventorySettingsForm.class);

  /**
   * These names are used only with the org-unit revision component, in its setData, updateData and
   * isModified calls; the other widgets are bound to global settings directly.
   */
  public static final String[] PROPERTY_NAMES = new String[] {
      "negativeStockSaleOption", "stockUpdateTimestampOption"};
  
  private MgCheckBox inventoryValueCalculatedPerOrganizationUnitCheckBox;
  private MgComboBox inventoryGroupingComboBox;
  private MgComboBox accountingInventorCurrencyComboBox;
  private MgCheckBox foodInventoryAsConsumptionCheckBox;

  private MgCheckBox useCriticalStockCheckBox;
  private MgCheckBox useTransientlyStockCheckBox;
  
  private SettingsItemComponent inventoryRevisionOnOrgUnitEditor;

  public InventorySettingsForm() {
    super(I18n.i18n("InventorySettingsForm.Title", "Inventory"));
  }
  
  @Override
  public void updateForm() {   
    inventoryValueCalculatedPerOrganizationUnitCheckBox = new MgCheckBox(
        I18n.widgetI18n("InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitCheckBox",
            "Inventory value is calculated separately for each organization unit"));
    inventoryValueCalculatedPerOrganizationUnitCheckBox.setSelected(
        data.getGlobalSettings().isInventoryValueCalculatedPerOrganizationUnit());
    if(Party.defaultParty().isMNZ()) {
      add(I18n.widgetI18n("InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitLabel", "Inventory value calculation"),
          inventoryValueCalculatedPerOrganizationUnitCheckBox, true);
    }
    
    inventoryGroupingComboBox = new MgComboBox();
    inventoryGroupingComboBox.setRenderer(new MgListCellRenderer<>());
    inventoryGroupingComboBox.addItems(InventoryMode.values());
    inventoryGroupingComboBox.setVisible(User.currentUser().isHardcoded());
    inventoryGroupingComboBox.setSelectedItem(InventoryUtils.getCurrentInventoryMode());
    add(I18n.widgetI18n("InventorySettingsForm.InventoryGroupingLabel", "Stock is calculated"), inventoryGroupingComboBox, true);
    inventoryGroupingComboBox.setEnabled(data.getGlobalSettings().isSalesIntervalsEnabled());
    
    accountingInventorCurrencyComboBox = new MgComboBox();
    accountingInventorCurrencyComboBox.setRenderer(new MgListCellRenderer<>());
    accountingInventorCurrencyComboBox.addItems(Currency.getCurrenciesList());
    // The currency combo follows the same hardcoded-user visibility. Its value is still written
    // back by updateData for every user.
    accountingInventorCurrencyComboBox.setVisible(User.currentUser().isHardcoded());
    accountingInventorCurrencyComboBox.setSelectedItem(data.getGlobalSettings().getAccountingInventoryCurrency());
    add(I18n.widgetI18n("SellingGeneralSettingsForm.DefaultCurrencyLabel", "Default currency"), accountingInventorCurrencyComboBox, true);
    
    foodInventoryAsConsumptionCheckBox = new MgCheckBox(
         I18n.widgetI18n("InventorySettingsForm.FoodInventoryAsConsumptionCheckBox", "Food inventory as consumption"));
    foodInventoryAsConsumptionCheckBox.setData(data.getGlobalSettings().isFoodInventoryAsConsumption());
    add(I18n.widgetI18n("InventorySettingsForm.FoodInventoryAsConsumptionLabel", "Food inventory: "), foodInventoryAsConsumptionCheckBox, true);
    
    useCriticalStockCheckBox = new MgCheckBox(I18n.widgetI18n("InventorySettingsForm.UseCriticalStockCheckBox",
            "Use of critical stock"));
    useCriticalStockCheckBox.setData(data.getGlobalSettings().isUseCriticalStock());
    add(I18n.widgetI18n("InventorySettingsForm.UseCriticalStockCheckBox", "Critical stock: "), useCriticalStockCheckBox, false);
    
    useTransientlyStockCheckBox = new MgCheckBox(I18n.widgetI18n("InventorySettingsForm.UseTransientlyStockCheckBox",
        "Use transiently stock"));
    useTransientlyStockCheckBox.setData(data.getGlobalSettings().isTransientlyStockInUse());
    add(I18n.widgetI18n("InventorySettingsForm.TransientlyStock", "Transiently stock: "), useTransientlyStockCheckBox, true);
    
    inventoryRevisionOnOrgUnitEditor = new SettingsItemComponent() {
      @Override
      protected GuiField createGuiField(Entity e) {
        // The cast assumes each entity that the component receives from
        // data.getOrganizationUnitSettings() is an OrganizationUnitSettings.
        return new InventoryRevisionOnOrgUnitEditor((OrganizationUnitSettings) e);
      }
    };
    inventoryRevisionOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    add(I18n.widgetI18n("InventorySettingsForm.InventoryRevisionOnOrgUnitEditor", "Organizations: "), inventoryRevisionOnOrgUnitEditor, false);
  }

  @Override
  public void updateData() {  
    // The org-unit revision settings are written first. The global flags follow, and the
    // mode-driven database rebuild comes last.
    inventoryRevisionOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), PROPERTY_NAMES);
    
    data.getGlobalSettings().setInventoryValueCalculatedPerOrganizationUnit(inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected());
    // While the per-org-unit option is unchecked, every Inventory returned by findAll on the
    // global settings' session has its group set to null. This happens on each save, not only when
    // the box changes.
    if(!inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected()) {
      for(Inventory notGroupedInventory : InventoryDAO.getInstance(data.getGlobalSettings().getSession()).findAll()) {
        notGroupedInventory.setGroup(null);
      }
    }
    data.getGlobalSettings().setAccountingInventoryCurrency((Currency) accountingInventorCurrencyComboBox.getSelectedItem());
    data.getGlobalSettings().setFoodInventoryAsConsumption(foodInventoryAsConsumptionCheckBox.isSelected());
    data.getGlobalSettings().setUseCriticalStock(useCriticalStockCheckBox.isSelected());
    data.getGlobalSettings().setTransientlyStockInUse(useTransientlyStockCheckBox.isSelected());
    // The organization unit settings are flagged as modified on every save, whatever isModified
    // would report.
    data.setOrganizationUnitSettingsModified(true);

    // Enum values are compared by identity. For example, if the current mode is PER_DOCUMENT and
    // PER_SALES_INTERVAL is selected, the triggers and views are rebuilt for PER_SALES_INTERVAL;
    // if the selection still matches, nothing in the database is touched.
    if(InventoryUtils.getCurrentInventoryMode() != inventoryGroupingComboBox.getSelectedItem()) {
      recreateInventoryTriggers(this, (InventoryMode) inventoryGroupingComboBox.getSelectedItem());
    }
  }

  /**
   * Switches per-sales-interval inventory triggers to per-document ones
   * once sales intervals have been disabled.
   */
  public static void salesIntervalsHaveBeenDisabled(JComponent owner) {      
    // Only a PER_SALES_INTERVAL mode needs changing here; it is rebuilt as PER_DOCUMENT, and every
    // other mode is left alone.
    switch (InventoryUtils.getCurrentInventoryMode()) {
    case PER_SALES_INTERVAL:
      recreateInventoryTriggers(owner, InventoryMode.PER_DOCUMENT);      
      break;
    default:
      // nothing to do, leave triggers as they are
    }
  }
  
  /**
   * Drops the inventory triggers, creates the set that matches the mode, redefines the two event
   * views, then recreates the inventory and commits. NOT_CALCULATED gets no create script, so it
   * ends with no triggers, but it does get the grouped views. Any mode other than
   * PER_SALES_INTERVAL and NOT_CALCULATED gets the ungrouped views. An IOException or SQLException
   * rolls the transaction back and is rethrown as a RuntimeException, and the session is closed in
   * every case.
   */
  public static void recreateInventoryTriggers(JComponent owner,
      InventoryMode inventoryMode) {
    Session session = HibernateUtils.createSession();
    try {
      Transaction tx = session.beginTransaction();
      // The scripts and statements run on the session's own JDBC connection, so they belong to the
      // transaction begun on the line above and are committed or rolled back with it.
      Connection conn = session.connection();
      try {
        // first drop the old triggers
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_drop_triggers.sql");
        
        if(inventoryMode == InventoryMode.PER_SALES_INTERVAL) {
          HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_create_triggers.sql");
        } else if (inventoryMode == InventoryMode.PER_DOCUMENT) {
          HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_without_sales_intervals_create_triggers.sql"); 
        }
        
        // The grouped modes take order events from the grouped view. They also feed the combined
        // view with events from sales intervals that are not yet finished, through UNION ALL,
        // which keeps duplicate rows.
        if (inventoryMode == InventoryMode.PER_SALES_INTERVAL ||
            inventoryMode == InventoryMode.NOT_CALCULATED) {

          String recreateOrderInventoryEventsViewSql = "CREATE OR REPLACE VIEW "
              + "order_inventory_events_view"
              + " AS "
              + "SELECT * FROM "
              + "order_inventory_events_grouped_view;";
          HibernateUtils.executeUpdate(conn, recreateOrderInventoryEventsViewSql);
          
          String recreateInventoryEventsCombinedViewSql = "CREATE OR REPLACE VIEW "
              + "inventory_events_combined_view AS"
              + "\n"
              + "  SELECT * FROM inventory_events"
              + "\n"
              + "  UNION ALL"
              + "\n"
              + "  SELECT * FROM order_inventory_events_unfinished_sales_intervals_view;";
          HibernateUtils.executeUpdate(conn, recreateInventoryEventsCombinedViewSql);
        } else {
          // Per-document inventory takes order events from the ungrouped view.
          String recreateOrderInventoryEventsViewSql = "CREATE OR REPLACE VIEW "
              + "order_inventory_events_view"
              + " AS "
              + "SELECT * FROM "
              + "order_inventory_events_ungrouped_view;";
          HibernateUtils.executeUpdate(conn, recreateOrderInventoryEventsViewSql);

          // the combined view contains only the inventory events
          String recreateInventoryEventsCombinedViewSql = "CREATE OR REPLACE VIEW "
              + "inventory_events_combined_view AS"
              + "\n"
              + "  SELECT * FROM inventory_events";
          HibernateUtils.executeUpdate(conn, recreateInventoryEventsCombinedViewSql);
        }
                  
        // The recreation gets this same session and is called before commit and before the session
        // is closed in finally.
        recreateInventory(owner, session, inventoryMode);
        tx.commit();
      } catch (IOException e) {
        tx.rollback();
        throw new RuntimeException(e);
      } catch (SQLException e) {
        tx.rollback();
        throw new RuntimeException(e);
      }
  } finally {
      session.close();
    }
  }
  
  /**
   * Wraps FullInventoryRestore.recreateInventory in a LongRunningTask run through
   * LongRunningTaskUtils with the given owner component, so progress is reported through the
   * ProgressCallBack. The title and major text share one i18n key, the minor text is empty and
   * hidden, and nothing is done after completion.
   */
  private static void recreateInventory(JComponent owner, Session session, InventoryMode inventoryMode) {
    FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
    LongRunningTaskUtils.runTask(owner, new LongRunningTask() {
      
      @Override
      public void run(ProgressCallBack progressCallBack) {
        fullInventoryRestore.recreateInventory(null, progressCallBack, session);
      }
      
      @Override
      public String getTitle() {
        return I18n.i18n("FullInventoryRestore.MajorText", "Recreating inventory");
      }
      
      @Override
      public String getMajorText() {
        return I18n.i18n("FullInventoryRestore.MajorText", "Recreating inventory");
      }
      
      @Override
      public String getMinorText() {
        return "";
      }
      
      @Override
      public boolean isMinorTextVisible() {
        return false;
      }
      
      @Override
      public void performAfterCompletion() {
        
      }
    });
  }

  @Override
  public boolean isModified() {
    // The checks short-circuit and stop at the first changed widget. The grouping combo is
    // compared with the mode InventoryUtils reports, not with a value in global settings.
    return inventoryRevisionOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), PROPERTY_NAMES) ||
        foodInventoryAsConsumptionCheckBox.isModified(data.getGlobalSettings().isFoodInventoryAsConsumption()) ||
        useTransientlyStockCheckBox.isModified(data.getGlobalSettings().isTransientlyStockInUse()) ||
        useCriticalStockCheckBox.isModified(data.getGlobalSettings().isUseCriticalStock()) ||
        inventoryValueCalculatedPerOrganizationUnitCheckBox.isModified(data.getGlobalSettings().isInventoryValueCalculatedPerOrganizationUnit()) ||
        accountingInventorCurrencyComboBox.isModified(data.getGlobalSettings().getAccountingInventoryCurrency()) ||
        inventoryGroupingComboBox.isModified(InventoryUtils.getCurrentInventoryMode());
  }
}
