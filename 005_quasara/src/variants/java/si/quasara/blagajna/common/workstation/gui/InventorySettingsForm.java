/*
 * Builds the inventory settings page. It edits global stock flags, the accounting currency and the
 * inventory grouping mode, and edits three organization-unit properties through a revision editor.
 * updateForm builds the widgets from data and isModified compares the widgets against it.
 * updateData writes the values back. When the grouping mode changes, updateData also drops and
 * recreates the inventory triggers and views and then recomputes the whole inventory, all in one
 * transaction. The static trigger-rebuild path is also reachable through
 * salesIntervalsHaveBeenDisabled, without a form instance.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.SettingsBundle;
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
     * Used by updateForm, updateData and isModified alike, so the editor always loads, saves and
     * compares the same three organization-unit properties.
     */
    public static final String[] PROPERTY_NAMES = new String[]
            { "negativeStockSaleOption", "consumptionEnabled", "stockUpdateTimestampOption" };
    
    private MgCheckBox inventoryValueCalculatedPerOrganizationUnitCheckBox;

    private MgComboBox inventoryGroupingComboBox;
    
    private MgComboBox accountingInventorCurrencyComboBox;

    private MgCheckBox useCriticalStockCheckBox;

    private SettingsItemComponent inventoryRevisionOnOrgUnitEditor;

    public InventorySettingsForm() {
        super(I18n.i18n("InventorySettingsForm.Title", "Inventory"));
    }

    @Override
    public void updateForm() {
        inventoryValueCalculatedPerOrganizationUnitCheckBox = new MgCheckBox(
                I18n.widgetI18n(
                        "InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitCheckBox",
                        "Inventory value is calculated separately for each organization unit"));
        // The checkbox is always created and loaded, but it is only added to the page for the MNZ
        // party. updateData and isModified still read it, so a hidden checkbox writes its loaded
        // value back unchanged.
        inventoryValueCalculatedPerOrganizationUnitCheckBox.setSelected(data.getGlobalSettings().isInventoryValueCalculatedPerOrganizationUnit());
        if (Party.defaultParty().isMNZ()) {
            add(I18n.widgetI18n("InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitLabel",
                    "Inventory value calculation"), inventoryValueCalculatedPerOrganizationUnitCheckBox, true);
        }
        
        inventoryGroupingComboBox = new MgComboBox();
        inventoryGroupingComboBox.setRenderer(new MgListCellRenderer<InventoryMode>());
        inventoryGroupingComboBox.addItems(InventoryMode.values());
        // The combo is hidden for users who are not hardcoded, but it is still added and
        // preselected with the current mode. For those users the comparison in updateData
        // therefore finds no change and never rebuilds triggers.
        inventoryGroupingComboBox.setVisible(User.currentUser().isHardcoded());
        inventoryGroupingComboBox.setSelectedItem(InventoryUtils.getCurrentInventoryMode());
        add(I18n.widgetI18n("InventorySettingsForm.InventoryGroupingLabel",
                "Stock is calculated"), inventoryGroupingComboBox, true);
        
        // Mode changes are possible only while sales intervals are enabled. Otherwise the combo
        // keeps the current mode.
        inventoryGroupingComboBox.setEnabled(data.getGlobalSettings().isSalesIntervalsEnabled());
        
        accountingInventorCurrencyComboBox = new MgComboBox();
        accountingInventorCurrencyComboBox.setRenderer(new MgListCellRenderer<Currency>());
        accountingInventorCurrencyComboBox.addItems(Currency.getCurrenciesList());
        accountingInventorCurrencyComboBox.setVisible(User.currentUser().isHardcoded());
        accountingInventorCurrencyComboBox.setSelectedItem(data.getGlobalSettings().getAccountingInventoryCurrency());
        add(I18n.widgetI18n("SellingGeneralSettingsForm.DefaultCurrencyLabel",
                "Default currency"), accountingInventorCurrencyComboBox, true);

        useCriticalStockCheckBox = new MgCheckBox(I18n.widgetI18n(
                "InventorySettingsForm.UseCriticalStockCheckBox", "Use of critical stock"));
        useCriticalStockCheckBox.setData(data.getGlobalSettings().isUseCriticalStock());
        // This reuses the checkbox's i18n key with a different default text ("Critical stock: ").
        add(I18n.widgetI18n("InventorySettingsForm.UseCriticalStockCheckBox", "Critical stock: "), useCriticalStockCheckBox, false);

        inventoryRevisionOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new InventoryRevisionOnOrgUnitEditor((OrganizationUnitSettings)entity);
            }
        };
        // data must be a SettingsBundle here, otherwise the cast throws ClassCastException.
        inventoryRevisionOnOrgUnitEditor.setData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        add(I18n.widgetI18n("InventorySettingsForm.InventoryRevisionOnOrgUnitEditor",
                "Organizations: "), inventoryRevisionOnOrgUnitEditor, false);
    }

    @Override
    public void updateData() {
        inventoryRevisionOnOrgUnitEditor.updateData(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTY_NAMES);
        data.getGlobalSettings().setInventoryValueCalculatedPerOrganizationUnit(
                inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected());

        // While per-unit calculation is off, every saved Inventory from the global settings
        // session gets a null group. This happens on each updateData, not only when the box is
        // unticked.
        if (!inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected()) {
            for (Inventory inventory : InventoryDAO.getInstance(data.getGlobalSettings().getSession()).findAll()) {
                inventory.setGroup(null);
            }
        }

        data.getGlobalSettings().setAccountingInventoryCurrency((Currency)accountingInventorCurrencyComboBox.getSelectedItem());
        data.getGlobalSettings().setUseCriticalStock(useCriticalStockCheckBox.isSelected());
        data.setOrganizationUnitSettingsModified(true);
        // The rebuild runs only when the selected mode differs from the mode InventoryUtils
        // currently reports, and it runs after the other settings have been copied into data.
        if(InventoryUtils.getCurrentInventoryMode() != (InventoryMode)inventoryGroupingComboBox.getSelectedItem())
        {
        	recreateInventoryTriggers(this,((InventoryMode)inventoryGroupingComboBox.getSelectedItem()));
        }
    }
   
    
    /**
     * Only PER_SALES_INTERVAL is switched, to PER_DOCUMENT, because that mode depends on sales
     * intervals. Any other current mode is left as it is.
     */
    public static void salesIntervalsHaveBeenDisabled(JComponent owner)
    {
    	switch (InventoryUtils.getCurrentInventoryMode()) {
		case PER_SALES_INTERVAL:
            recreateInventoryTriggers(owner, InventoryMode.PER_DOCUMENT);
			break;
		default:
			break;
		}
    	
    	
    }

    /**
     * Uses a new Hibernate session of its own rather than the settings session. The order is: drop
     * triggers, create the mode's triggers, redefine both views, recompute inventory, then commit.
     * Example: NOT_CALCULATED runs only the drop script, then gets the grouped views with the
     * unfinished-sales-interval union.
     */
    public static void recreateInventoryTriggers(JComponent owner, InventoryMode inventoryMode)
    {
    	Session session = HibernateUtils.createSession();
        try {
        	Transaction tx = session.beginTransaction();
        	Connection conn = session.connection();
        	try {
        		// Existing triggers are dropped first so that the create scripts start from a
        		// state with none installed.
        		HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_drop_triggers.sql");
        		// Only PER_SALES_INTERVAL and PER_DOCUMENT have create scripts. Any other mode is
        		// left with no inventory order triggers.
        		if(inventoryMode == InventoryMode.PER_SALES_INTERVAL)
        		HibernateUtils.executeSqlFile(conn,"/sql/inventory/inventory_orders_create_triggers.sql");
        		else if (inventoryMode == InventoryMode.PER_DOCUMENT)
        			HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_without_sales_intervals_create_triggers.sql" );
                Statement stmt = conn.createStatement();
                try {
                // Grouped events plus unfinished sales intervals are used for PER_SALES_INTERVAL
                // and NOT_CALCULATED. Every other mode gets ungrouped events and inventory_events
                // alone.
                if(inventoryMode == InventoryMode.PER_SALES_INTERVAL || inventoryMode == InventoryMode.NOT_CALCULATED ) {
                    stmt.execute("CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_grouped_view;");
                    stmt.execute("CREATE OR REPLACE VIEW inventory_events_combined_view AS\n" +
                            "  SELECT * FROM inventory_events\n" +
                            "  UNION ALL\n" +
                            "  SELECT * FROM order_inventory_events_unfinished_sales_intervals_view;");
                }
                else {
                    stmt.execute("CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_ungrouped_view;");
                    stmt.execute("CREATE OR REPLACE VIEW inventory_events_combined_view AS\n" +
                            "  SELECT * FROM inventory_events");
                }
                } finally {
                    stmt.close();
                }

                // Recomputation runs on the same session and transaction as the DDL, so the commit
                // that follows covers both.
                recreateInventory(owner, session, inventoryMode);
                tx.commit();
                        			
			} catch (IOException e) {
				// Only IOException and SQLException lead to an explicit rollback here. The outer
				// finally closes the session in every case.
				tx.rollback();
				throw new RuntimeException(e);
			} catch (SQLException e) {
				tx.rollback();
				throw new RuntimeException(e);
			}
        }
        finally {
            session.close();
        }
    }

	/**
	 * Hands FullInventoryRestore.recreateInventory to LongRunningTaskUtils.runTask with the owner
	 * component and the caller's session, passing null as the first argument. The caller commits
	 * that session only after this method returns.
	 */
	private static void recreateInventory(JComponent owner,  final Session session, final InventoryMode inventoryMode) {
		final FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
		LongRunningTaskUtils.runTask(owner, new LongRunningTask() {
			
			@Override
			public void run(ProgressCallBack progressCallBack) {
				fullInventoryRestore.recreateInventory(null, progressCallBack, session);
			}
			
			@Override
			public String getTitle() {
				// Title and major text use the same i18n key. The minor text is empty and hidden.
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
			public String getMajorText() {
				return I18n.i18n("FullInventoryRestore.MajorText", "Recreating inventory");
			}

			// Left empty because the caller commits and closes the session.
			@Override
			public void performAfterCompletion() {
			}
		});
	}

    /**
     * The revision editor, both checkboxes, the currency and the grouping mode are compared here.
     */
    @Override
    public boolean isModified() {
        // Stops at the first difference found. The grouping mode is compared against
        // InventoryUtils' current mode, not against anything stored in data.
        return inventoryRevisionOnOrgUnitEditor.isModified(
                ((SettingsBundle)data).getOrganizationUnitSettings(), PROPERTY_NAMES) ||
                useCriticalStockCheckBox.isModified(data.getGlobalSettings().isUseCriticalStock()) ||
                inventoryValueCalculatedPerOrganizationUnitCheckBox.isModified(
                        data.getGlobalSettings().isInventoryValueCalculatedPerOrganizationUnit()) ||
                accountingInventorCurrencyComboBox.isModified(data.getGlobalSettings().getAccountingInventoryCurrency()) ||
                inventoryGroupingComboBox.isModified(InventoryUtils.getCurrentInventoryMode());
    }
}
