/*
 * Builds the Stock menu once, in its constructor, from global settings read at that moment.
 * Whether inventory keeping is on decides most items, and enabled modules add the trade report and
 * supplement weights entries. Without inventory keeping, the stock overview item only shows a
 * message and the inventory-only items are left out. A short-lived database session counts
 * inventories so that transfer editing is offered only when there are at least two. The inventory
 * entries report item opens a dialog of report options and, on OK, shows a physical inventory
 * report built from them.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSeparator;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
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

        // Read once here; later changes to the setting do not rebuild the menu.
        final boolean isInventoryKeepingEnabled = GlobalSettings.getInstance().isInventoryKeepingEnabled();

        // Added through addServiceItem rather than add, regardless of inventory keeping.
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.Warehouse", "Warehouse"), InventoriesForm.class));

        // Without inventory keeping this item only tells the user that the feature is not supported
        if (isInventoryKeepingEnabled) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"), InventoryEntriesForm.class, Privilege.STOCK_OVERVIEW, false));
        } else {
            // A plain item with the same label and privilege, whose only action is the message
            // below.
            final MgMenuItem inventoryEntries = new MgMenuItem(I18n.widgetI18n("MenuBar.Stock.StockOverview", "Stock &Overview"), "InventoryEntry", Privilege.STOCK_OVERVIEW);

            add(inventoryEntries);

            inventoryEntries.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The flag is the value captured when the menu was built.
                    if (!isInventoryKeepingEnabled) {
                        MgOptionPane.showMessageDialog(
                            StockMenu.this,
                            I18n.i18n("ProductsMenu.InventoryKeepingNotSupportedInAdvantikLite",
                                "Version Advantik lite does not support inventory keeping. To get an upgrade call Examplesoft Ltd.."));
                    }
                }
            });
        }

        if (isInventoryKeepingEnabled) {
            // Opened just to count inventories, and closed in finally even if the count fails.
            Session inventorySession = HibernateUtils.createSession();
            try {
                // The item is added only when countAll returns more than 1; with one inventory or
                // none it is omitted.
                if (InventoryDAO.getInstance(inventorySession).countAll() > 1) {
                    add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryTransferEdit", "Inventory &Transfer Edit"), InventoryTransfersForm.class, Privilege.INVENTORY_TRANSFER));
                }
            } finally {
                inventorySession.close();
            }

            // The trade stock report also requires its module to be enabled.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TRADE_REPORT)) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.TradeReport", "Trade stock report"), TradeReportForm.class, Privilege.TRADE_REPORT, false));
            }
        }

        // Issued write-offs are shown whatever the inventory setting.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedWriteOffs", "Issued write-offs"), IssuedWriteOffsForm.class,
            Privilege.ISSUED_WRITE_OFFS));

        // Always created so the listener below can be attached, but placed in the menu only when
        // inventory keeping is on; otherwise it cannot be reached.
        final MgMenuItem printInventoryEntriesMenuItem =
            new MgMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryEntriesReport", "Inventory &Entries Report"), "PrintInventoryEntryForm", Privilege.PRINT_INVENTORY_ENTRY);

        if (isInventoryKeepingEnabled) {
            // Separators start the report-print group, the supplement weights group and the
            // consumption reports group, each only when that group is added.
            add(new JSeparator());

            add(printInventoryEntriesMenuItem);

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Stock.InventoryEdit", "Inventory Edit"), PhysicalInventoriesForm.class, Privilege.EDIT_INVENTORY, false));
        }

        // Depends only on its module, not on inventory keeping.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
            add(new JSeparator());

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.SupplementWeights", "Supplement weights"), SupplementWeightsForm.class));
        }

        if (isInventoryKeepingEnabled) {
            add(new JSeparator());

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.GoodsConsumption", "Goods consumption report"), GoodsConsumptionReportForm.class, Privilege.GOODS_CONSUMPTION));

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.ConsumptionByDocuments", "Consumption by documents"), ConsumptionByDocumentsReportForm.class,
                Privilege.VIEW_CONSUMPTION_BY_DOCUMENTS));

            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.InventoryReport", "Inventory report"), InventoryReportForm.class, Privilege.VIEW_INVENTORY_REPORT));
        }

        printInventoryEntriesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The session is handed to the form to fill its choices. It is closed in finally
                // once the dialog call returns, or if building the dialog fails.
                Session session = HibernateUtils.createSession();

                try {
                    final AddPhysicalInventoryForm addPhysicalInventoryForm = new AddPhysicalInventoryForm(true);
                    addPhysicalInventoryForm.updateForm(session);
                    addPhysicalInventoryForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                    // The date is made optional and the description hidden, as only the report
                    // options are collected here.
                    addPhysicalInventoryForm.setDateRequired(false);
                    addPhysicalInventoryForm.setDescriptionVisible(false);

                    final MgDialog dialog = new MgDialog(StockMenu.this, I18n.i18n("MainMenu.PhysycalInventoryDialogTitle",
                        "Physical inventory report"), true, addPhysicalInventoryForm);

                    // Runs when the form fires an action; it is registered before the dialog is
                    // shown, so it is in place when the user confirms.
                    addPhysicalInventoryForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            // Only the OK command produces a report; any other command just closes
                            // the dialog.
                            if ("OK".equals(e.getActionCommand())) {
                                // Builds the report from the form's selections at confirmation
                                // time and shows it with no parent component.
                                JasperUtils.showReport(null,
                                    new PhysicalInventoryReport(
                                        addPhysicalInventoryForm.getInventory(),
                                        addPhysicalInventoryForm.getDate(),
                                        addPhysicalInventoryForm.getProductTypeGroups(),
                                        addPhysicalInventoryForm.getPriceList(),
                                        addPhysicalInventoryForm.isShowSalePrice(),
                                        addPhysicalInventoryForm.isIncludeProductTypesWithNoEvents(),
                                        addPhysicalInventoryForm.isShowProductGroups(),
                                        addPhysicalInventoryForm.getSelectedInventorySort()
                                    )
                                );
                            }

                            // Disposed after every command, OK or not.
                            dialog.dispose();
                        }
                    });

                    dialog.setVisible(true);
                } finally {
                    session.close();
                }
            }
        });
    }
}
