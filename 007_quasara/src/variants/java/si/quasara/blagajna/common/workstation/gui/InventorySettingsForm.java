/*
 * Builds and saves the inventory section of the settings dialog: global inventory options held in
 * data.getGlobalSettings(), plus per-organization-unit properties edited through a
 * SettingsItemComponent. updateForm creates fresh widgets from the stored values, and updateData
 * writes them back. isModified checks the org-unit editor and two checkboxes against the stored
 * values. When the selected inventory mode differs from the current one, updateData calls
 * recreateInventoryTriggers. That method, in one new Hibernate session, drops and recreates
 * database triggers, redefines two views and rebuilds inventory before committing.
 * salesIntervalsHaveBeenDisabled is a static entry into the same rebuild for callers outside the
 * form.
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

@SuppressWarnings("serial")
public class InventorySettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(InventorySettingsForm.class);

	/**
	 * Property names of OrganizationUnitSettings handled by the org-unit editor; the same array is
	 * passed to setData, updateData and isModified, so all three work on the same properties.
	 */
	public static final String[] PROPERTY_NAMES = { "negativeStockSaleOption", "stockUpdateTimestampOption" };

	private MgCheckBox inventoryValueCalculatedPerOrganizationUnitCheckBox;
	private MgComboBox inventoryGroupingComboBox;
	private MgComboBox accountingInventorCurrencyComboBox;
	private MgCheckBox foodInventoryAsConsumptionCheckBox;
	private MgCheckBox useCriticalStockCheckBox;

	private SettingsItemComponent inventoryRevisionOnOrgUnitEditor;

	public InventorySettingsForm() {
		super(I18n.i18n("InventorySettingsForm.Title", "Inventory"));
	}

	@Override
	public void updateForm() {

		// Created and loaded even when it is not added to the form below; in that case it keeps
		// the stored value, so updateData writes the same value back and the group-clearing step
		// depends only on that stored flag.
		inventoryValueCalculatedPerOrganizationUnitCheckBox = new MgCheckBox(I18n.widgetI18n(
				"InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitCheckBox",
				"Inventory value is calculated separately for each organization unit"));
		inventoryValueCalculatedPerOrganizationUnitCheckBox
				.setSelected(data.getGlobalSettings().isInventoryValueCalculatedPerOrganizationUnit());

		if (Party.defaultParty().isMNZ()) {
			add(I18n.widgetI18n("InventorySettingsForm.InventoryValueCalculatedPerOrganizationUnitLabel",
					"Inventory value calculation"), inventoryValueCalculatedPerOrganizationUnitCheckBox, true);
		}

		inventoryGroupingComboBox = new MgComboBox();
		inventoryGroupingComboBox.setRenderer(new MgListCellRenderer<>());
		inventoryGroupingComboBox.addItems(InventoryMode.values());
		// Hidden unless the current user isHardcoded, and disabled unless sales intervals are
		// enabled. A user who cannot change it leaves the current mode selected, so updateData
		// sees no difference and does not rebuild triggers.
		inventoryGroupingComboBox.setVisible(User.currentUser().isHardcoded());
		inventoryGroupingComboBox.setSelectedItem(InventoryUtils.getCurrentInventoryMode());
		add(I18n.widgetI18n("InventorySettingsForm.InventoryGroupingLabel", "Stock is calculated"),
				inventoryGroupingComboBox, true);
		inventoryGroupingComboBox.setEnabled(data.getGlobalSettings().isSalesIntervalsEnabled());

		accountingInventorCurrencyComboBox = new MgComboBox();
		accountingInventorCurrencyComboBox.setRenderer(new MgListCellRenderer<>());
		accountingInventorCurrencyComboBox.addItems(Currency.getCurrenciesList());
		accountingInventorCurrencyComboBox.setVisible(User.currentUser().isHardcoded());
		// Preselected from the stored accounting currency; updateData stores whatever the combo
		// holds, cast to Currency.
		accountingInventorCurrencyComboBox.setSelectedItem(data.getGlobalSettings().getAccountingInventoryCurrency());
		add(I18n.widgetI18n("SellingGeneralSettingsForm.DefaultCurrencyLabel", "Default currency"),
				accountingInventorCurrencyComboBox, true);

		foodInventoryAsConsumptionCheckBox = new MgCheckBox(I18n
				.widgetI18n("InventorySettingsForm.FoodInventoryAsConsumptionCheckBox", "Food inventory as consumption"));
		foodInventoryAsConsumptionCheckBox.setData(data.getGlobalSettings().isFoodInventoryAsConsumption());
		add(I18n.widgetI18n("InventorySettingsForm.FoodInventoryAsConsumptionLabel", "Food inventory: "),
				foodInventoryAsConsumptionCheckBox, true);

		useCriticalStockCheckBox = new MgCheckBox(
				I18n.widgetI18n("InventorySettingsForm.UseCriticalStockCheckBox", "Use of critical stock"));
		useCriticalStockCheckBox.setData(data.getGlobalSettings().isUseCriticalStock());
		add(I18n.widgetI18n("InventorySettingsForm.UseCriticalStockCheckBox", "Critical stock: "),
				useCriticalStockCheckBox, false);

		// Wraps each organization unit's settings entity in an InventoryRevisionOnOrgUnitEditor;
		// every entity passed in must be an OrganizationUnitSettings or the cast throws
		// ClassCastException.
		inventoryRevisionOnOrgUnitEditor = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity obj) {
				return new InventoryRevisionOnOrgUnitEditor((OrganizationUnitSettings) obj);
			}
		};
		inventoryRevisionOnOrgUnitEditor.setData(((SettingsBundle) data).getOrganizationUnitSettings(), PROPERTY_NAMES);
		add(I18n.widgetI18n("InventorySettingsForm.InventoryRevisionOnOrgUnitEditor", "Organizations: "),
				inventoryRevisionOnOrgUnitEditor, false);

	}

	@Override
	public void updateData() {

		// Org-unit properties are written first, before any global setting changes or the trigger
		// rebuild.
		inventoryRevisionOnOrgUnitEditor.updateData(((SettingsBundle) data).getOrganizationUnitSettings(),
				PROPERTY_NAMES);

		data.getGlobalSettings().setInventoryValueCalculatedPerOrganizationUnit(
				inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected());
		// With per-organization-unit calculation off, every Inventory returned by findAll through
		// the global settings' session has its group set to null.
		if (!inventoryValueCalculatedPerOrganizationUnitCheckBox.isSelected()) {
			for (Inventory inventory : InventoryDAO.getInstance(data.getGlobalSettings().getSession()).findAll()) {
				inventory.setGroup(null);
			}
		}

		data.getGlobalSettings()
				.setAccountingInventoryCurrency((Currency) accountingInventorCurrencyComboBox.getSelectedItem());

		data.getGlobalSettings().setFoodInventoryAsConsumption(foodInventoryAsConsumptionCheckBox.isSelected());

		data.getGlobalSettings().setUseCriticalStock(useCriticalStockCheckBox.isSelected());

		// Flagged on every save, even when nothing on the form changed.
		data.setOrganizationUnitSettingsModified(true);
		// Enum identity comparison. It runs last, so the rebuild, which opens its own session and
		// commits, starts only after every setting above has been set on the data objects.
		if (InventoryUtils.getCurrentInventoryMode() != inventoryGroupingComboBox.getSelectedItem()) {
			recreateInventoryTriggers(this, (InventoryMode) inventoryGroupingComboBox.getSelectedItem());
		}

	}

	/**
	 * Only PER_SALES_INTERVAL needs a rebuild when sales intervals are turned off, and it is
	 * switched to PER_DOCUMENT; every other mode falls through the switch with no change.
	 */
	public static void salesIntervalsHaveBeenDisabled(JComponent owner) {
		switch (InventoryUtils.getCurrentInventoryMode()) {
		case PER_SALES_INTERVAL:
			recreateInventoryTriggers(owner, InventoryMode.PER_DOCUMENT);
			break;
		}

	}

	/**
	 * Runs the whole rebuild in one new session and transaction. Existing triggers are always
	 * dropped first, then mode-specific ones are created: PER_SALES_INTERVAL gets the
	 * sales-interval triggers and grouped views, PER_DOCUMENT gets the other trigger set and
	 * ungrouped views, and NOT_CALCULATED gets no triggers but grouped views. An IOException or
	 * SQLException rolls back and is rethrown unchecked, and the session is closed in every case.
	 */
	public static void recreateInventoryTriggers(JComponent owner, final InventoryMode inventoryMode) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			final Connection conn = session.connection();
			try {

				HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_drop_triggers.sql");

				if (inventoryMode == InventoryMode.PER_SALES_INTERVAL) {
					HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_create_triggers.sql");
				} else if (inventoryMode == InventoryMode.PER_DOCUMENT) {
					HibernateUtils.executeSqlFile(conn,
							"/sql/inventory/inventory_orders_without_sales_intervals_create_triggers.sql");
				}

				// Modes other than PER_SALES_INTERVAL and NOT_CALCULATED use the ungrouped order
				// view and a combined view of inventory_events alone. The else branch uses the
				// grouped view and adds rows from unfinished sales intervals with UNION ALL.
				if ((inventoryMode != InventoryMode.PER_SALES_INTERVAL) && (inventoryMode != InventoryMode.NOT_CALCULATED)) {
					HibernateUtils.executeUpdate(conn,
							"CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_ungrouped_view;");
					HibernateUtils.executeUpdate(conn, "CREATE OR REPLACE VIEW inventory_events_combined_view AS\n"
							+ "  SELECT * FROM inventory_events");
				} else {
					HibernateUtils.executeUpdate(conn,
							"CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_grouped_view;");
					HibernateUtils.executeUpdate(conn, "CREATE OR REPLACE VIEW inventory_events_combined_view AS\n"
									+ "  SELECT * FROM inventory_events\n" + "  UNION ALL\n"
									+ "  SELECT * FROM order_inventory_events_unfinished_sales_intervals_view;");
				}

				// Inventory is rebuilt on the same session before the commit below, after the new
				// triggers and views exist within this transaction.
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
	 * Wraps FullInventoryRestore.recreateInventory in a LongRunningTask shown over owner, passing
	 * the caller's session and null as the first argument. Title and major text use the same
	 * message, and the minor text is empty and hidden.
	 */
	private static void recreateInventory(JComponent owner, final Session session, final InventoryMode inventoryMode) {
		final FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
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

			// Nothing to do here; the caller commits after this method returns.
			@Override
			public void performAfterCompletion() {
			}
		});

	}

	@Override
	public boolean isModified() {
		// True when the org-unit editor, the food-consumption checkbox or the critical-stock
		// checkbox differs from the stored values.
		return inventoryRevisionOnOrgUnitEditor.isModified(((SettingsBundle) data).getOrganizationUnitSettings(),
				PROPERTY_NAMES)
				|| foodInventoryAsConsumptionCheckBox
						.isModified(data.getGlobalSettings().isFoodInventoryAsConsumption())
				|| useCriticalStockCheckBox.isModified(data.getGlobalSettings().isUseCriticalStock());

	}

}
