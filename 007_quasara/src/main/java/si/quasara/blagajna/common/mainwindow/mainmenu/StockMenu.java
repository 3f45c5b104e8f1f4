/*
 * Builds the Stock menu once, when it is constructed. Global settings choose which items appear:
 * whether inventory keeping is on, which optional modules are enabled, how many inventories exist
 * in the database, and whether the default party is flagged Komunika. Most items open a form class
 * and are guarded by a privilege. With inventory keeping off, the stock overview entry still
 * appears but only shows a message. The inventory entries report item opens a dialog around a
 * physical-inventory form and, on OK, builds and shows a Jasper report from the user's choices.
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
import si.quasara.blagajna.inventory.gui.InventoryReportForm;
import si.quasara.blagajna.inventory.gui.InventoryTransfersForm;
import si.quasara.blagajna.inventory.gui.PhysicalInventoriesForm;
import si.quasara.blagajna.inventory.gui.TradeReportForm;
import si.quasara.blagajna.inventory.report.PhysicalInventoryReport;
import si.quasara.blagajna.order.gui.IssuedWriteOffsForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.ConsumptionByDocumentsReportForm;
import si.quasara.blagajna.sale.gui.GoodsConsumptionReportForm;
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

        // Read once and captured by the branches below, so a later settings change only affects a
        // newly constructed menu.
        final boolean isInventoryKeepingEnabled = GlobalSettings.getInstance().isInventoryKeepingEnabled();

        // Added in every case, whatever the inventory keeping setting, through addServiceItem
        // rather than add.
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.Warehouse", "Warehouse"), InventoriesForm.class));

        if (isInventoryKeepingEnabled) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"),
                    InventoryEntriesForm.class,
                    Privilege.STOCK_OVERVIEW,
                    false));
        }
        else {
            // Same label and privilege as the enabled variant, so the menu looks the same either
            // way, but choosing this item only shows a message instead of opening a form.
            MgMenuItem inventoryEntries = new MgMenuItem(
                    I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"),
                    "InventoryEntry", Privilege.STOCK_OVERVIEW);
            add(inventoryEntries);
            inventoryEntries.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!isInventoryKeepingEnabled) {
                        MgOptionPane.showMessageDialog(StockMenu.this,
                                I18n.i18n("ProductsMenu.InventoryKeepingNotSupportedInAdvantikLite",
                                          "Version Advantik lite does not support inventory keeping. " +
                                          "To get an upgrade call Examplesoft Ltd.."));
                    }
                }
            });
        }

        if (isInventoryKeepingEnabled) {

            // Opened only to count inventories, and closed in finally so it is released even if
            // the count throws.
            Session inventorySession = HibernateUtils.createSession();
            try {
                // Transfers need a second inventory: with one inventory countAll returns 1 and the
                // item is left out, with two it is added.
                if (InventoryDAO.getInstance(inventorySession).countAll() > 1) {
                    add(new OpenInternalFrameMenuItem(
                          I18n.widgetI18n("MenuBar.Stock.InventoryTransferEdit", "Inventory &Transfer Edit"),
                          InventoryTransfersForm.class,
                          Privilege.INVENTORY_TRANSFER));
                }
            }
            finally {
                inventorySession.close();
            }

            // Shown only when inventory keeping and the TRADE_REPORT module are both enabled.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TRADE_REPORT)) {
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Stock.TradeReport", "Trade stock report"),
                        TradeReportForm.class,
                        Privilege.TRADE_REPORT,
                        false));
            }
        }

        add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Sales.IssuedWriteOffs", "Issued write-offs"),
                IssuedWriteOffsForm.class,
                Privilege.ISSUED_WRITE_OFFS));

        // Created in every case so its listener can be attached at the end, but added to the menu
        // only when inventory keeping is on.
        MgMenuItem printInventoryEntriesMenuItem = new MgMenuItem(
                I18n.widgetI18n("MenuBar.Stock.InventoryEntriesReport", "Inventory &Entries Report"),
                "PrintInventoryEntryForm",
                Privilege.PRINT_INVENTORY_ENTRY);

        if (isInventoryKeepingEnabled) {
            // Each group of items starts with a separator, added only when that group's items are
            // added.
            add(new JSeparator());
            add(printInventoryEntriesMenuItem);
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Stock.InventoryEdit", "Inventory Edit"),
                    PhysicalInventoriesForm.class,
                    Privilege.EDIT_INVENTORY,
                    false));
        }

        // Depends only on the weighing module, not on inventory keeping, and no privilege is
        // passed for this item.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.SupplementWeights", "Supplement weights"),
                    SupplementWeightsForm.class));
        }

        if (isInventoryKeepingEnabled) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Statistics.GoodsConsumption", "Goods consumption report"),
                    GoodsConsumptionReportForm.class,
                    Privilege.GOODS_CONSUMPTION));
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Statistics.ConsumptionByDocuments", "Consumption by documents"),
                    ConsumptionByDocumentsReportForm.class,
                    Privilege.VIEW_CONSUMPTION_BY_DOCUMENTS));
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Statistics.InventoryReport", "Inventory report"),
                    InventoryReportForm.class,
                    Privilege.VIEW_INVENTORY_REPORT));
        }

        // This report reuses the STOCK_OVERVIEW privilege.
        if (Party.defaultParty().isKomunika()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Statistics.KomunikaVoucherReport", "Komunika vouchers report"),
                    KomunikaVoucherReportForm.class,
                    Privilege.STOCK_OVERVIEW));
        }

        printInventoryEntriesMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new session is opened on each click and closed in finally once setVisible
                // returns.
                Session session = HibernateUtils.createSession();
                try {
                    final AddPhysicalInventoryForm addPhysicalInventoryForm = new AddPhysicalInventoryForm(true);
                    // Loads the form's data through the session, so it has to run before the
                    // dialog is built and shown.
                    addPhysicalInventoryForm.updateForm(session);
                    addPhysicalInventoryForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                    // The inventory-adding form serves here as a report filter, so the date is
                    // optional and the description field is hidden.
                    addPhysicalInventoryForm.setDateRequired(false);
                    addPhysicalInventoryForm.setDescriptionVisible(false);

                    final MgDialog dialog = new MgDialog(
                            StockMenu.this,
                            I18n.i18n("MainMenu.PhysycalInventoryDialogTitle", "Physical inventory report"),
                            true,
                            addPhysicalInventoryForm);

                    // Every action from the form closes the dialog, but only the "OK" command
                    // builds a report; any other command just disposes it.
                    addPhysicalInventoryForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if ("OK".equals(e.getActionCommand())) {
                                // Product groups appear only if the form option and the global
                                // product-type-groups setting are both on. For example, with the
                                // box ticked but the setting off, the value is false.
                                boolean showProductGroups = addPhysicalInventoryForm.isShowProductGroups()
                                                            && GlobalSettings.getInstance().isUseProductTypesGroups();
                                JasperUtils.showReport(null, new PhysicalInventoryReport(
                                        addPhysicalInventoryForm.getInventory(),
                                        addPhysicalInventoryForm.getDate(),
                                        addPhysicalInventoryForm.getProductTypeGroups(),
                                        addPhysicalInventoryForm.getPriceList(),
                                        addPhysicalInventoryForm.isShowSalePrice(),
                                        addPhysicalInventoryForm.isIncludeProductTypesWithNoEvents(),
                                        showProductGroups,
                                        addPhysicalInventoryForm.getSelectedInventorySort(),
                                        addPhysicalInventoryForm.isShowStock()));
                            }
                            dialog.dispose();
                        }
                    });
                    // The dialog's size and position are not remembered, and it cannot be resized.
                    // pack sizes it to the form before it becomes visible.
                    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    dialog.setSizeAndPositionSaveable(false);
                    dialog.setResizable(false);
                    dialog.pack();
                    dialog.setVisible(true);
                }
                finally {
                    session.close();
                }
            }
        });
    }
}
