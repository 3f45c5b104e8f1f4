/*
 * Builds the Stock menu once, in the constructor, choosing items from global settings. The
 * inventory-keeping flag decides whether stock overview opens a form or only shows a message. It
 * also decides whether the transfer, entries-report and inventory-edit items appear. Module and
 * default-party checks add the supplement-weights and vouchers-report items. The report item opens
 * a dialog around a physical-inventory form and shows the Jasper report on OK.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSeparator;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.komunika.report.KomunikaVoucherReportForm;
import si.quasara.blagajna.common.gui.SupplementWeightsForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.gui.AddPhysicalInventoryForm;
import si.quasara.blagajna.inventory.gui.InventoriesForm;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.InventoryTransfersForm;
import si.quasara.blagajna.inventory.gui.PhysicalInventoriesForm;
import si.quasara.blagajna.inventory.report.PhysicalInventoryReport;
import si.quasara.blagajna.order.gui.IssuedWriteOffsForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.JasperUtils;

class StockMenu extends MgAdaptiveMenu {

	public StockMenu() {
		super(I18n.widgetI18n("MenuBar.Stock", "Stock"));

		// Read once; the anonymous listeners below capture this value, so later setting changes do
		// not alter the built menu.
		final boolean isInventoryKeepingEnabled = GlobalSettings.getInstance().isInventoryKeepingEnabled();

		// The warehouse item is added whatever the settings.
		addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.Warehouse", "Warehouse"), InventoriesForm.class));
		if (isInventoryKeepingEnabled) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"), InventoryEntriesForm.class, Privilege.STOCK_OVERVIEW, false));
		} else {
			// Without inventory keeping the item is still listed, but choosing it only shows a
			// message.
			final MgMenuItem inventoryEntries = new MgMenuItem(I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"), "InventoryEntry", Privilege.STOCK_OVERVIEW);
			add(inventoryEntries);

			inventoryEntries.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The captured flag is false in this branch, so the message is shown on every
					// click.
					if (!isInventoryKeepingEnabled) {
						MgOptionPane.showMessageDialog(StockMenu.this,
								I18n.i18n("ProductsMenu.InventoryKeepingNotSupportedInAdvantikLite", "Version Advantik lite does not support inventory keeping. To get an upgrade call Example Software Ltd.."));
					}
				}
			});
		}

		if (isInventoryKeepingEnabled) {
			// A session is opened only to count inventories and is closed in finally, even if the
			// count throws.
			final Session inventorySession = HibernateUtils.createSession();
			try {
				// Transfers need at least two inventories, e.g. a count of 2 shows the item while
				// 1 hides it.
				if (InventoryDAO.getInstance(inventorySession).countAll() > 1) {
					add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryTransferEdit", "Inventory &Transfer Edit"), InventoryTransfersForm.class,
							Privilege.INVENTORY_TRANSFER));
				}
			} finally {
				inventorySession.close();
			}
		}
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedWriteOffs", "Issued write-offs"), IssuedWriteOffsForm.class, Privilege.ISSUED_WRITE_OFFS));

		// Created even when it will not be shown, so that the listener below always has an item to
		// attach to; it enters the menu only with inventory keeping.
		final MgMenuItem printInventoryEntriesMenuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryEntriesReport", "Inventory &Entries Report"), "PrintInventoryEntryForm",
				Privilege.PRINT_INVENTORY_ENTRY);
		if (isInventoryKeepingEnabled) {
			add(new JSeparator());
			add(printInventoryEntriesMenuItem);
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryEdit", "Inventory Edit"), PhysicalInventoriesForm.class, Privilege.EDIT_INVENTORY, false));
		}

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
			add(new JSeparator());
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.SupplementWeights", "Supplement weights"), SupplementWeightsForm.class));
		}

		if (Party.defaultParty().isKomunika()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.KomunikaVoucherReport", "Komunika vouchers report"), KomunikaVoucherReportForm.class,
					Privilege.STOCK_OVERVIEW));
		}

		printInventoryEntriesMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This session fills the form's choices and is closed in finally once setVisible
				// returns.
				final Session session = HibernateUtils.createSession();
				try {
					final AddPhysicalInventoryForm addPhysicalInventoryForm = new AddPhysicalInventoryForm(true);
					addPhysicalInventoryForm.updateForm(session);
					addPhysicalInventoryForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
					// The date is made optional and the description hidden because the form is
					// reused here only to pick report options.
					addPhysicalInventoryForm.setDateRequired(false);
					addPhysicalInventoryForm.setDescriptionVisible(false);

					final MgDialog dialog = new MgDialog(StockMenu.this, I18n.i18n("MainMenu.PhysycalInventoryDialogTitle", "Physical inventory report"), true, addPhysicalInventoryForm);
					addPhysicalInventoryForm.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Any action command other than "OK" closes the dialog without a
							// report; the dialog is disposed in both cases.
							if ("OK".equals(e.getActionCommand())) {
								// Product groups are shown only when the user asks for them and
								// the global setting allows product type groups.
								final boolean showProductGroups = addPhysicalInventoryForm.isShowProductGroups() && GlobalSettings.getInstance().isUseProductTypesGroups();
								JasperUtils.showReport(null, new PhysicalInventoryReport(addPhysicalInventoryForm.getInventory(), addPhysicalInventoryForm.getDate(), addPhysicalInventoryForm
										.getProductTypeGroups(), addPhysicalInventoryForm.getPriceList(), addPhysicalInventoryForm.isShowSalePrice(), addPhysicalInventoryForm
										.isIncludeProductTypesWithNoEvents(), showProductGroups, addPhysicalInventoryForm.getSelectedInventorySort(), addPhysicalInventoryForm.isShowStock()));
							}
							dialog.dispose();
						}
					});
					// Closing the window disposes the dialog, just as the form's own actions do.
					dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
					dialog.setSizeAndPositionSaveable(false);
					dialog.setResizable(false);
					dialog.pack();
					dialog.setVisible(true);
				} finally {
					session.close();
				}

			}
		});
	}
}
