/*
 * Shows a cash-register statistics screen: a menu of report types, a chooser for the time range,
 * and HTML result pages or printouts built from sales data. Navigation runs through one
 * JStackPanel. The constructor pushes the menu, and a statistics button pushes a range chooser.
 * Picking a range pops the chooser and pushes a result page, and Back or Close pop again, so
 * closing a result page returns to the menu. Fixed ranges reach the result builders as a null
 * interval and are resolved inside the builder's own Hibernate session, from organization-unit
 * settings and recorded sales intervals. Result builders read inside a transaction that is rolled
 * back in finally, while per-interval Z/X printing commits a printed event for each interval
 * unless the party reports isMNZ.
 */
package si.quasara.blagajna.common.cashregister;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.sf.jasperreports.engine.JRException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.statistics.SalesStatisticBySalesAgentsPerHoursReport;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.TransientStockVisibilityMode;
import si.quasara.blagajna.inventory.report.CondensedInventoryReportPrint;
import si.quasara.blagajna.inventory.report.CondensedProductInventoryReportData;
import si.quasara.blagajna.inventory.report.DraftCondensedProductInventoryReport;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.selector.gui.ProductTypeSelectorForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.XReportPrintedEvent;
import si.quasara.blagajna.sale.gui.ProductTypeStatisticsRowKey;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.statistics.DraftCurrentUserReport;
import si.quasara.blagajna.statistics.PosStatisticForCurrentUserReportData;
import si.quasara.blagajna.statistics.PosStatisticsReportData;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.statistics.StatisticsUtils.CurrentUserReportData;
import si.quasara.blagajna.statistics.StatisticsUtils.SumTradeByProductTypeData;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

public class SalesStatisticsForm extends JPanel {

    /**
     * Screens in the centre area are kept here as a stack: each screen is added on top and
     * Back/Close buttons call pop, so the type menu added by the constructor stays at the bottom.
     */
    private JStackPanel stackPanel = new JStackPanel();
    /**
     * Offset passed to SalesIntervalDAO.findSalesInterval for the TODAY range when sales
     * intervals, not calendar days, define the period.
     */
    private static final int LAST_SALES_INTERVAL = 0;
    /**
     * Offset one step further back, used for the YESTERDAY range; if the DAO finds no interval at
     * this offset the user gets the "Only one sales interval found" error.
     */
    private static final int BEFORE_LAST_SALES_INTERVAL = 1;

    /**
     * Builds the panel with the report-type menu as the first and lowest screen of the stack;
     * later screens are pushed above it and popped back down to it.
     */
    public SalesStatisticsForm() {
        super(new BorderLayout());
        addPanelWithMargin(createStatisticTypeButtonPanel());
        // BorderLayout.add without a constraint places the stack in the centre, so it fills the
        // form below nothing else.
        add(stackPanel);
    }

    /**
     * Builds the menu of report types in a two-column grid. Statistics and Z/X buttons push the
     * range chooser with the five privileges for that type, and the inventory buttons act at once.
     * The sales-agent report prints immediately for the current or last sales interval. Each
     * button is created with the Privilege named for its feature.
     */
    private JPanel createStatisticTypeButtonPanel() {

        // Zero rows lets GridLayout add as many rows as needed for two columns, with 10 pixel gaps
        // between cells.
        JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));

        MgButton forCurrentUser = new MgButton(I18n.widgetI18n(
                "SalesStatisticsForm.ForCurrentUser", "For current user"), Privilege.STATISTICS_BY_USER);
        // The five privileges are passed in the order the chooser expects: current sales interval,
        // previous sales interval, current month, previous month and free date interval; each one
        // is attached to the matching range button.
        forCurrentUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_USER,
                        Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_USER_PREVIOUS_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_USER_CURRENT_MONTH,
                        Privilege.STATISTICS_BY_USER_PREVIOUS_MONTH,
                        Privilege.STATISTICS_BY_USER_DATE_INTERVAL);
            }
        });
        buttonPanel.add(forCurrentUser);

        // A short-lived session is opened only to count workstations and is closed in the finally
        // block even if the count fails, before the remaining buttons are built.
        final Session session = HibernateUtils.createSession();
        try {
            // The per-workstation button is added only when more than one workstation exists; with
            // one workstation it is left out and every later button moves up one grid cell.
            if (WorkstationDAO.getInstance(session).numberOfWorkstations() > 1) {
                MgButton forWorkstation = new MgButton(I18n.widgetI18n(
                        "SalesStatisticsForm.ForWorkstation", "For this workstation"),
                        Privilege.STATISTICS_BY_WORKSTATION);
                forWorkstation.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_WORKSTATION,
                                Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL,
                                Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_SALES_INTERVAL,
                                Privilege.STATISTICS_BY_WORKSTATION_CURRENT_MONTH,
                                Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_MONTH,
                                Privilege.STATISTICS_BY_WORKSTATION_DATE_INTERVAL);
                    }
                });
                buttonPanel.add(forWorkstation);
            }
        } finally  {
            session.close();
        }

        // Only the label depends on whether the default party has several organization units; the
        // action and privileges are the same for both wordings.
        MgButton forAllUsersOnWorkstation = new MgButton(
                Party.defaultParty().hasMultipleOrganizationUnits() ? I18n.widgetI18n(
                        "SalesStatisticsForm.ForOrganizationUnit", "For organization unit")
                        : I18n.widgetI18n("SalesStatisticsForm.ForThisBusinessUnit",
                            "For local"),
                Privilege.STATISTICS_BY_ORGANIZATION_UNIT);
        forAllUsersOnWorkstation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_ORGANIZATION_UNIT,
                        Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_MONTH,
                        Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_MONTH,
                        Privilege.STATISTICS_BY_ORGANIZATION_UNIT_DATE_INTERVAL);
            }
        });
        buttonPanel.add(forAllUsersOnWorkstation);

        MgButton byProductType = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ByProductType", "By product type"),
                Privilege.STATISTICS_BY_PRODUCT_TYPE);
        byProductType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createSelectDateIntervalButtonPanel(SalesStatisticsType.BY_PRODUCT_TYPES,
                        Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_SALES_INTERVAL,
                        Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_MONTH,
                        Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_MONTH,
                        Privilege.STATISTICS_BY_PRODUCT_TYPE_DATE_INTERVAL);
            }
        });
        buttonPanel.add(byProductType);

        MgButton showProductInventoryButton = new MgButton(I18n.widgetI18n(
                "SalesStatisticsForm.ShowProductInventoryButton", "Inventory for a single product"),
                Privilege.INVENTORY_REPORT_FOR_SINGLE_PRODUCT);
        showProductInventoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the product selector dialog; the inventory card itself is printed from
                // inside that dialog's OK handler.
                selectProductType();
            }
        });
        buttonPanel.add(showProductInventoryButton);

        MgButton showInventoryButton = new MgButton(I18n.widgetI18n(
                "SalesStatisticsForm.ShowInventoryButton", "Inventory for all products"),
                Privilege.INVENTORY_REPORT_FOR_ALL_PRODUCTS);
        showInventoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Pushes an inventory entries screen onto the stack rather than printing directly.
                printCondensedInventory();
            }
        });
        buttonPanel.add(showInventoryButton);

        MgButton printZReportButton = new MgButton(I18n.widgetI18n(
                "SalesStatisticsForm.PrintZReportButtonButton", "Print Z/X report"),
                Privilege.PRINT_Z_REPORT);
        printZReportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Z/X printing reuses the range chooser; for this type the chooser also offers a
                // joined print over a free interval.
                createSelectDateIntervalButtonPanel(SalesStatisticsType.PRINT_Z_REPORT,
                        Privilege.PRINT_Z_REPORT_CURRENT_SALES_INTERVAL,
                        Privilege.PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL,
                        Privilege.PRINT_Z_REPORT_CURRENT_MONTH,
                        Privilege.PRINT_Z_REPORT_PREVIOUS_MONTH,
                        Privilege.PRINT_Z_REPORT_DATE_INTERVAL);
            }
        });
        buttonPanel.add(printZReportButton);

        MgButton printBySalesAgentPerHours = new MgButton(
                I18n.widgetI18n("SalesStatisticsForm.PrintBySalesAgentPerHours", "Print by sales agent per hours"), Privilege.PRINT_BY_SALES_AGENT_PER_HOURS);
        printBySalesAgentPerHours.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The report works on SalesIntervalManager.getCurrentOrLastSalesInterval, so no
                // range is asked for; the session stays open until the report has been shown and
                // is closed in finally.
                Session session = HibernateUtils.createSession();
                try {
                    SalesStatisticBySalesAgentsPerHoursReport report = new SalesStatisticBySalesAgentsPerHoursReport(
                            SalesIntervalManager.getCurrentOrLastSalesInterval(session), session);
                    JasperUtils.showReport(SalesStatisticsForm.this,
                            I18n.i18n("SalesStatisticsForm.SalesStatisticBySalesAgentsPerHoursReportTitle"),
                            report.getJasperPrint());
                } catch (ClassNotFoundException e1) {
                    // The checked report exceptions are rethrown unchecked, so a failure
                    // propagates out of the button handler instead of being swallowed.
                    throw new RuntimeException(e1);
                } catch (ColumnBuilderException e1) {
                    throw new RuntimeException(e1);
                } catch (JRException e1) {
                    throw new RuntimeException(e1);
                } finally {
                    session.close();
                }
            }
        });
        buttonPanel.add(printBySalesAgentPerHours);

        JPanel buttonsWithMenuButton = new JPanel(new BorderLayout(10, 10));
        // An empty label takes one more grid cell after the last button.
        buttonPanel.add(new JLabel());
        buttonsWithMenuButton.add(buttonPanel, BorderLayout.CENTER);
        // The menu is wrapped in a MarginHungryPanel with the values 100 and 75; the constructor's
        // addPanelWithMargin then wraps it once more.
        return new MarginHungryPanel(buttonsWithMenuButton, 100, 75);
    }

    /**
     * Prints a Z report for each sales interval in list order and records a printed event right
     * after each one. Because the event follows the print, an interval whose print throws gets no
     * event, while intervals printed before it keep theirs.
     */
    private void processPrintZReport(List<SalesInterval> salesIntervals, Session session) {
        for (SalesInterval salesInterval: salesIntervals) {
            printZReport(salesInterval);
            createXReportPrintedEvent(salesInterval, session);
        }
    }

    /**
     * Records that a report was printed for the interval, stamped with the current time and the
     * current user, unless the default party reports isMNZ. Each event is saved in its own
     * transaction and committed at once, so events already committed stay saved if a later step in
     * the loop fails.
     */
    private void createXReportPrintedEvent(SalesInterval salesInterval, Session session) {
        if (!Party.defaultParty().isMNZ()) {
            Transaction tx = session.beginTransaction();
            XReportPrintedEvent event = new XReportPrintedEvent(new Date(), salesInterval,
                    User.currentUser());
            event.save(session);
            tx.commit();
        }

    }

    private void printZReport(SalesInterval salesInterval) {
        // ZReport.print handles the whole printout for one sales interval; this method only names
        // the step.
        ZReport.print(salesInterval);
    }

    /**
     * Lets the user pick a product type in a dialog and prints its inventory card. The OK handler
     * checks the choice step by step and throws a UserException or BusinessException for unusable
     * types. Because the throw happens before dialog.dispose(), the dialog is not disposed in that
     * case. Any other action command just disposes the dialog.
     */
    private void selectProductType() {
        final ProductTypeSelectorForm productTypeSelectorForm = new ProductTypeSelectorForm();
        final MgDialog dialog = new MgDialog(SalesStatisticsForm.this, I18n.i18n(
                "SalesStatisticsForm.ShowProductInventoryTitle", "Print Product Inventory"), true, productTypeSelectorForm);

        productTypeSelectorForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    ProductType productType = productTypeSelectorForm.getSelectedProductType();
                    // Product types that keep no inventory have no card to print.
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
                        throw new UserException(I18n.i18n(
                                "SalesStatisticsForm.ShowProductInventoryNoInventoryMessage",
                                "Selected product doesn't keep inventory!"));
                    }
                    // Packages of several products spread stock across components, so a single
                    // card cannot be printed for them.
                    if (productType.isPackageOfMultipleProducts()) {
                        throw new UserException(I18n.i18n(
                                "SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage",
                                "Selected product's inventory is kept by multiple components, can't print inventory card!"));
                    }
                    CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
                    // A missing first catalog product counts as not visible in POS statistics; in
                    // either case only users with VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES may
                    // continue.
                    if ((catalogProduct == null || !catalogProduct.isVisibleInPOSStatistics())
                            && !User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
                        throw new BusinessException(I18n.i18n(
                                "SalesStatisticsForm.NoPermissionToViewStatisticsForThisProductType",
                                "You are not allowed to view statistics for this product type."));
                    }
                    ProductType inventoryProductType;
                    // For this keeping method the stock is held by another product type, looked up
                    // as of the current moment. That type must itself keep inventory by product
                    // type, otherwise the same "multiple components" error is raised.
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                        inventoryProductType = productType.getInventoryProductType(new Date());
                        if (inventoryProductType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                            throw new UserException(I18n.i18n(
                                    "SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage",
                                    "Selected product's inventory is kept by multiple components, can't print inventory card!"));
                        }

                    } else {
                        // Every other keeping method prints the selected type itself.
                        inventoryProductType = productType;
                    }
                    printProductInventory(inventoryProductType);
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }



    /**
     * Prints the condensed inventory card on the workstation's POS printer. Draft printers get a
     * DraftCondensedProductInventoryReport printed directly. Any other printer receives the report
     * data through PrintUtils.print, with a job name that includes the product name. The same
     * draft-or-not split is used by the other two print methods in this class.
     */
    private void printProductInventory(ProductType productType) {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        final CondensedProductInventoryReportData reportData =
                new CondensedProductInventoryReportData(productType);
        if (PrintUtils.isDraftPrinter(posPrinter)) {
            DraftCondensedProductInventoryReport report
                    = new DraftCondensedProductInventoryReport(posPrinter, reportData);
            report.printOnPosPrinter();
        } else {
            PrintUtils.print(reportData, posPrinter, "Condensed product inventory report for " + productType.getName());
        }
    }

    /**
     * The form is created with true and TransientStockVisibilityMode.INCLUDED, and deleted entries
     * are hidden in its table. It is pushed with a 10 pixel empty border instead of going through
     * addPanelWithMargin.
     */
    private void printCondensedInventory() {
        InventoryEntriesForm inventoryEntriesForm = new InventoryEntriesForm(true, TransientStockVisibilityMode.INCLUDED);
        inventoryEntriesForm.getSuperTable().setDeletedEntriesVisible(false);
        inventoryEntriesForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        stackPanel.add(inventoryEntriesForm);
    }

    /**
     * Listeners are kept in JComponent's listenerList under the ActionListener class key;
     * removeActionListener uses the same key.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Creates one ACTION_PERFORMED event with this panel as source and the given command, and
     * delivers it to each registered listener in the order listenerList returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Wraps a screen in a MarginHungryPanel with the values 70 and 90 and pushes it onto the stack
     * as the newest screen.
     */
    private void addPanelWithMargin(JComponent panel) {
        JPanel marginHungryPanel = new MarginHungryPanel(panel, 70, 90);
        // Every screen pushed here is removed again by a Back or Close pop.
        stackPanel.add(marginHungryPanel);
    }

    /**
     * Prints the by-product-type statistics from the rows already computed for the screen, without
     * querying again. PosStatisticsReportData carries the rows, range, grouping flag and extra
     * document types. Draft printers render its parameters and data source through
     * CondensedInventoryReportPrint with print(false); other printers get the data via
     * PrintUtils.print.
     */
    private void printTradeByProductTypeStatistics(ArrayList<SumTradeByProductTypeData> dataArray,
            DateTimeInterval dateInterval, boolean useProductTypeGroups,
            Set<DocumentType> additionalDocumentTypes) {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        PosStatisticsReportData reportData = new PosStatisticsReportData(dataArray, dateInterval,
                useProductTypeGroups, additionalDocumentTypes);
        if (PrintUtils.isDraftPrinter(posPrinter)) {
            new CondensedInventoryReportPrint(reportData.getParameters(), reportData.getDataSource(), new DraftPrint(posPrinter)).print(false);
        } else {
            PrintUtils.print(reportData, posPrinter, "Condensed inventory report");
        }
    }

    /**
     * Builds the range chooser for one report type and pushes it onto the stack. The four
     * fixed-range buttons pass a null interval, which is resolved later from organization-unit
     * settings. The interval button passes whatever the JDateIntervalChooser holds at click time.
     * For PRINT_Z_REPORT an extra row adds a joined print button that reuses the date-interval
     * privilege.
     */
    private JPanel createSelectDateIntervalButtonPanel(final SalesStatisticsType salesStatisticsType,
            Privilege currentSalesIntervalPrivilege, Privilege previousSalesIntervalPrivilege,
            Privilege currentMonthPrivilege, Privilege previousMontPrivilege, Privilege dateIntervalPrivilege) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));


        JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));

        MgButton forToday = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalToday", "For today"),
                currentSalesIntervalPrivilege);
        forToday.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.TODAY, null);
            }
        });
        buttonPanel.add(forToday);

        MgButton forYesterday = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalYesterday", "For yesterday"),
                previousSalesIntervalPrivilege);
        forYesterday.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.YESTERDAY, null);
            }
        });
        buttonPanel.add(forYesterday);

        MgButton forThisMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalThisMonth",
                "For this month"),
                currentMonthPrivilege);
        forThisMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.THIS_MONTH, null);
            }
        });
        buttonPanel.add(forThisMonth);

        MgButton forLastMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalLastMonth",
                "For last month"), previousMontPrivilege);
        forLastMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.LAST_MONTH, null);
            }
        });
        buttonPanel.add(forLastMonth);

        final JDateIntervalChooser dateIntervalChooser = new JDateIntervalChooser();
        // In the two-column grid the chooser fills the left cell of the third row, next to the
        // Print for interval button.
        buttonPanel.add(dateIntervalChooser, BorderLayout.SOUTH);

        MgButton statisticsByDateInterval = new MgButton(
                I18n.widgetI18n("SalesStatisticsForm.PrintForIntervalButton", "Print for interval"),
                        dateIntervalPrivilege);
        statisticsByDateInterval.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The interval is read when the button is clicked, not when the panel is built, so
                // later edits to the chooser are honoured.
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL,
                        dateIntervalChooser.getDateTimeInterval());
            }
        });
        buttonPanel.add(statisticsByDateInterval);

        // The empty label fills the left cell of the fourth row, so the joined button lands in the
        // right cell directly under Print for interval.
        if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
            final JLabel joinedZReportDummyLabel = new JLabel("");
            buttonPanel.add(joinedZReportDummyLabel);
        }

        if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
            MgButton statisticsByDateIntervalJoined = new MgButton(
                    I18n.widgetI18n("SalesStatisticsForm.JoinedPrintForIntervalButton", "Joined Print for interval"),
                            dateIntervalPrivilege);
            statisticsByDateIntervalJoined.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Passing true makes showStatistics print one Z report over the whole chosen
                    // range instead of one per sales interval found in it.
                    showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL,
                            dateIntervalChooser.getDateTimeInterval(), true);
                }
            });
            buttonPanel.add(statisticsByDateIntervalJoined);
        }

        panel.add(new MarginHungryPanel(buttonPanel, 100, 80), BorderLayout.CENTER);

        MgButton backButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Back", "Back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Back pops this chooser, returning to the report-type menu below it.
                stackPanel.pop();
            }
        });
        // Fixed 165 by 40 size, the same as the Close and Print buttons on the result pages.
        backButton.setPreferredSize(new Dimension(165, 40));
        RightAlignedPanel backButtonPanel = new RightAlignedPanel(backButton);
        panel.add(backButtonPanel, BorderLayout.PAGE_END);
        addPanelWithMargin(panel);
        return panel;
    }

    /**
     * Overload used by every button except the joined Z/X one; joined printing is off.
     */
    private void showStatistics(SalesStatisticsType salesStatisticsType,
            SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
        showStatistics(salesStatisticsType, salesStatisticsIntervalType, dateTimeInterval, false);
    }

    /**
     * Pops the range chooser first, then dispatches by report type. Screen builders push their
     * result page, so Close on that page lands on the menu rather than the chooser. Z/X printing
     * pushes nothing, and the product-type route pushes nothing unless its options dialog is
     * confirmed, so both can leave the user on the menu.
     */
    private void showStatistics(SalesStatisticsType salesStatisticsType,
            SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval,
            boolean joinedPrintZReport) {
        stackPanel.pop();

        switch (salesStatisticsType) {
            case FOR_ORGANIZATION_UNIT:
                showStatisticsForAllUSersOnCurrentOrganizationUnit(salesStatisticsIntervalType, dateTimeInterval);
                break;
            case FOR_USER:
                showStatisticsForCurrentUser(salesStatisticsIntervalType, dateTimeInterval);
                break;
            case FOR_WORKSTATION:
                showStatisticsForAllUsersOnCurrentWorkstation(salesStatisticsIntervalType, dateTimeInterval);
                break;
            case BY_PRODUCT_TYPES:
                showStatisticsByProductTypes(salesStatisticsIntervalType, dateTimeInterval);
                break;
            case PRINT_Z_REPORT:
                // Only the DATE_INTERVAL joined button sets this flag, so the interval here always
                // comes from the chooser.
                if (joinedPrintZReport) {
                    showZReport(dateTimeInterval);
                    break;
                }
                showZReport(salesStatisticsIntervalType, dateTimeInterval);
                break;
            default:
                // Any SalesStatisticsType without a case above ends here with an
                // IllegalStateException.
                throw new IllegalStateException("No such SalesStatisticsType!");
        }
    }

    /**
     * Joined Z report: ZReport.print receives the whole range; no sales intervals are looked up
     * and no printed events are recorded on this path.
     */
    private void showZReport(DateTimeInterval dateTimeInterval) {
        ZReport.print(dateTimeInterval);
    }

    /**
     * Per-interval Z/X printing: finds the organization unit's sales intervals for the range and
     * prints each one, recording an event per print. The session is shared by the lookup and the
     * event saves, and it is closed in finally even if a print fails.
     */
    private void showZReport(SalesStatisticsIntervalType salesStatisticsIntervalType,
            DateTimeInterval dateTimeInterval) {

        Session session = HibernateUtils.createSession();
        try {
            List<SalesInterval> salesIntervals = getSalesIntervals(salesStatisticsIntervalType, dateTimeInterval, session);
            processPrintZReport(salesIntervals, session);
        } finally {
            session.close();
        }
    }

    /**
     * Fixed range types discard the passed interval (null from their buttons) and compute one from
     * organization-unit settings; only DATE_INTERVAL keeps the chooser's value. The intervals are
     * then fetched with findAllStartedInInterval for the current organization unit. With the
     * 24-hour setting, TODAY therefore asks for intervals between DateUtils.today() and now.
     */
    private List<SalesInterval> getSalesIntervals(SalesStatisticsIntervalType salesStatisticsIntervalType,
                                                  DateTimeInterval dateTimeInterval, Session session) {
        if (salesStatisticsIntervalType != SalesStatisticsIntervalType.DATE_INTERVAL) {
            dateTimeInterval = getDateIntervalDependandOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
        }
        return SalesIntervalDAO.getInstance(session).findAllStartedInInterval(dateTimeInterval, Party.currentOrganizationUnit());
    }

    /**
     * Asks for report options before computing the by-product-type statistics. The dialog offers
     * five extra document types with multiple selection, plus a grouping checkbox. The checkbox is
     * placed in the dialog only when global settings use product type groups. It is created either
     * way, so isSelected() can always be read, and when hidden its initial state is passed on.
     */
    private void showStatisticsByProductTypes(final SalesStatisticsIntervalType salesStatisticsIntervalType,
            final DateTimeInterval dateTimeInterval) {
        MgLabel label = new MgLabel(I18n.widgetI18n("SalesStatisticsForm.IncludeDocumentsLabel",
                "Include additional documents"));
        final JSelectField selectField = new JSelectField();
        selectField.setVerticalLayout(true);
        selectField.setRenderer(new DefaultTextRenderer());
        selectField.setMultipleSelection(true);
        // Extra types the user may add; the header built later names invoices first and then the
        // chosen extras.
        DocumentType[] documentTypes = {DocumentType.REPRESENTATION, DocumentType.DISPATCH_DOCUMENT,
                DocumentType.INTERNAL_CONSUMPTION, DocumentType.CONSUMPTION, DocumentType.WRITE_OFF};
        selectField.setOptions(documentTypes);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(label, BorderLayout.PAGE_START);
        mainPanel.add(selectField, BorderLayout.CENTER);

        JPanel optionsPanel = new JPanel(new GridLayout(2, 1));
        optionsPanel.add(new MgLabel(I18n.widgetI18n("SalesStatisticsForm.AdditionalOptionsLabel", "Additional options")));
        final MgCheckBox groupByProductTypeGroupsCheckBox = new MgCheckBox(I18n.widgetI18n(
                "SalesStatisticsForm.GroupByProductTypeGroups", "Group by product type groups"));
        optionsPanel.add(groupByProductTypeGroupsCheckBox);

        if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            mainPanel.add(optionsPanel, BorderLayout.PAGE_END);
        }

        final OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);

        final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesStatisticsForm.IncludeDocumentsTitle",
                "Documents"), okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is hidden before any work, and only an OK command goes on to query;
                // Cancel leaves the stack as showStatistics left it, with the menu on top.
                dialog.setVisible(false);
                if ("OK".equals(e.getActionCommand())) {
                    showStatisticsByProductTypes(selectField.getSelectedOptions(), salesStatisticsIntervalType,
                            dateTimeInterval, groupByProductTypeGroupsCheckBox.isSelected());
                }
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Computes and shows the by-product-type page. A transaction wraps the reads and is rolled
     * back in finally, so nothing done in this session is saved. The session is closed after that
     * even when the query throws. A null interval from a fixed-range button is resolved here,
     * inside the same session.
     */
    private void showStatisticsByProductTypes(Set<DocumentType> additionalDocumentTypes,
            SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval,
            boolean groupByProductTypeGroups) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {

                // The description line lists invoices first and then each extra document type in
                // the set's iteration order, comma separated; for two chosen types it reads
                // invoice, first type, second type.
                StringBuilder additionalText = new StringBuilder(
                        "<font face='Arial'><b>" + I18n.i18n("SalesStatisticsForm.IncludedDocumentTypesLabel",
                        "Included documents:") + "</b> "
                        + DocumentType.INVOICE.toLocalizedString());
                for (DocumentType additionalDocumentType: additionalDocumentTypes) {
                    additionalText.append(", ").append(additionalDocumentType.toLocalizedString());
                }
                additionalText.append("<br>");
                additionalText.append("<b>").append(I18n.i18n("SalesStatisticsForm.IncludedProductsLabel",
                        "Included products:")).append("</b> ");
                // The products line states which products the page covers, following the same
                // VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES privilege that selectProductType
                // checks.
                if (User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
                    additionalText.append(I18n.i18n("SalesStatisticsForm.IncludedAllProducts",
                            "All products"));
                } else {
                    additionalText.append(I18n.i18n("SalesStatisticsForm.IncludedVisibleProducts",
                            "Products visible in POS statistics"));
                }
                additionalText.append("</font><br>");

                if (dateTimeInterval == null) {
                    dateTimeInterval = getDateIntervalDependandOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
                }
                // Rows are keyed by ProductTypeStatisticsRowKey; only the values are used from
                // here on.
                Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> resultMap =
                        StatisticsUtils.getSumTradeByProductType(session, Party.currentOrganizationUnit(),
                                dateTimeInterval, additionalDocumentTypes, groupByProductTypeGroups);
                showStatistics(dateTimeInterval, resultMap, panel, additionalText.toString(), groupByProductTypeGroups,
                        additionalDocumentTypes);
            } finally {
                // Rolled back rather than committed because the transaction only wraps reads; this
                // also runs when building the page throws.
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Renders the by-product-type rows as an HTML table and pushes the page. Rows are sorted by
     * their natural order. A group heading and a subtotal row are written each time the group name
     * changes between consecutive rows, so a group's rows are summed together only when the sort
     * places them next to each other. The sorted list is also what the Print button prints.
     */
    private void showStatistics(DateTimeInterval dateInterval, Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> resultMap, JPanel panel,
            String additionalHeader, boolean groupByProductTypeGroups, Set<DocumentType> additionalDocumentTypes) {
        String header = I18n.i18n("StatisticsForToday.ShowStatisticsByProductTypes.Header",
                "{0} - sale interval:", new Object[] { Party.currentOrganizationUnit().getName() } );
        // An open-ended interval with no end date is shown as ending now.
        String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsByProductTypes.Header2",
                "from {0} to {1}", new Object[] { I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateInterval.getToDate() == null ? Calendar.getInstance().getTime()
                        : dateInterval.getToDate(), DateFormatKey.SHORT_DATETIME) } );
        StringBuffer productLines = new StringBuffer("<table width='100%' cellpadding='5'>");

        String bgColor1 = "#CCD3DD";
        String bgColor2 = "#EAEAEA";
        // Flipped after every product row to alternate the two background colours.
        boolean isOddLine = false;
        ArrayList<SumTradeByProductTypeData> data = new ArrayList<SumTradeByProductTypeData>(resultMap.values());
        Collections.sort(data);
        // Null means no group has been opened yet. After the first row it holds the group name,
        // with a null name stored as an empty string, so rows without a group name form one group
        // under the "Unknown group name" heading.
        String productTypeGroup = null;
        BigDecimal moneyGroupSum = new BigDecimal(0);
        for (SumTradeByProductTypeData dataRow: data) {
            // Trace for group names null, null, A: the first row opens the unknown group, and the
            // second matches the empty string and continues it. The third writes the unknown
            // group's subtotal, resets the sum and opens group A. A's subtotal is written after
            // the loop.
            if (isGroupChanged(productTypeGroup, dataRow)) {
                if (productTypeGroup != null) {
                    appendGroupSum(productLines, bgColor1, bgColor2, isOddLine, moneyGroupSum);
                }
                moneyGroupSum = new BigDecimal(0);
                productTypeGroup = StringUtils.emptyIfNull(dataRow.getProductGroupName());
                productLines.append("<tr><td colspan='3' bgcolor='").append("#FFFFFF").append( "'><font face='Arial' size='6'><b>")
                        .append(dataRow.getProductGroupName() == null
                                ? I18n.i18n("CondensedInventoryReports", "* Unknown group name *")
                                : dataRow.getProductGroupName())
                        .append("</b></font></td></tr>");
            }
            productLines.append("<tr><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='5'>")
                    .append(dataRow.getProductName()).append("</font></td><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2)
                    .append("' align='right'><font face='Arial' size='4'>").append(dataRow.getQuantity().toLocalizedString())
                    .append("</font></td><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='150' align='right'><font face='Arial' size='4'>")
                    .append(dataRow.getMoneyValue().toLocalizedString()).append("</font></td></tr>");
            // Only money amounts are added to the subtotal; quantities are shown per row but not
            // summed.
            moneyGroupSum = moneyGroupSum.add(dataRow.getMoneyValue().getAmount());
            isOddLine = !isOddLine;
        }
        // Closes the last group. With no rows at all this still writes one subtotal row showing
        // zero.
        appendGroupSum(productLines, bgColor1, bgColor2, isOddLine, moneyGroupSum);
        productLines.append("</table>");

        JEditorPane content = getStatisticContentJEditPane();
        // A null additional header is written as nothing; the product table follows the two header
        // lines.
        content.setText(new StringBuilder().append("<html><font face='Arial' size='12'>").append(header)
                .append("</font><br>").append("<b><font face='Arial' size='6'>").append(header2)
                .append("</font></b><br>").append( additionalHeader != null ? additionalHeader : "")
                .append(productLines).append("</html>").toString());

        RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(data,
                dateInterval, groupByProductTypeGroups, additionalDocumentTypes);

        panel.add(decorateWithJScrollPane(content), BorderLayout.CENTER);
        panel.add(closeButtonPanel, BorderLayout.PAGE_END);
        addPanelWithMargin(panel);
    }

    /**
     * True for the very first row, when no group is open. It is also true whenever the row's group
     * name, with null read as empty, differs from the open group.
     */
    private boolean isGroupChanged(String productTypeGroup, SumTradeByProductTypeData dataRow) {
        return productTypeGroup == null || !productTypeGroup.equals(StringUtils.emptyIfNull(dataRow.getProductGroupName()));
    }

    /**
     * Writes a subtotal row whose first two cells are empty and whose third holds the sum as
     * Money. It uses the caller's current colour flag without flipping it, so the row shares its
     * colour with the product row that follows.
     */
    private void appendGroupSum(StringBuffer productLines, String bgColor1, String bgColor2, boolean oddLine,
            BigDecimal moneyGroupSum) {
        productLines.append("<tr><td bgcolor='").append(oddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='5'>")
                .append("").append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
                .append("' align='right'><font face='Arial' size='4'>").append("")
                .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2).append("' width='150' align='right'><font face='Arial' size='4'>")
                .append(new Money(moneyGroupSum).toLocalizedString()).append("</font></td></tr>");
    }

    /**
     * Writes a Totals row with a label, the quantity formatted by I18n.i18n and the money sum,
     * using the same cell layout and colour choice as the product rows.
     */
    private void appendSum(StringBuffer productLines, String bgColor1, String bgColor2, boolean oddLine,
            BigDecimal quantitySum, BigDecimal moneySum) {
        productLines.append("<tr><td bgcolor='").append(oddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='5'>")
                .append(I18n.i18n("SalesStatisticsForm.Totals", "Totals") + ":").append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
                .append("' align='right'><font face='Arial' size='4'>").append(I18n.i18n(quantitySum))
                .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2).append("' width='150' align='right'><font face='Arial' size='4'>")
                .append(new Money(moneySum).toLocalizedString()).append("</font></td></tr>");
    }

    /**
     * Shows the current user's revenue in the current organization unit for the range, one row per
     * payment method and currency, plus points when global settings use them. Reads run in a
     * transaction that is rolled back in finally, and the page gets Print and Close buttons.
     */
    private void showStatisticsForCurrentUser(SalesStatisticsIntervalType salesStatisticsIntervalType,
            DateTimeInterval dateTimeInterval) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                User user = User.currentUser();

                if (dateTimeInterval == null) {
                    dateTimeInterval = getDateIntervalDependandOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
                }
                // The map holds, per payment method, a list of Money amounts, each with its own
                // currency.
                Map<PaymentMethod, List<Money>> resultMap =
                        StatisticsUtils.getSumTradeOfUserInOrganizationUnitInDateInterval(session,
                                Party.currentOrganizationUnit(), user, dateTimeInterval);
                String header = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header",
                        "{0} - sale interval:", new Object[] { user.getParty().getName() } );
                String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header2",
                        "from {0} to {1}", new Object[] { I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime()
                        : dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME) } );


                // The default payment method may be left out here for users without the cash
                // privilege; the print path filters it again in getReportDataList.
                String resultsToShow = createHTMLStringFromRevenuesMap(resultMap);
                String pointsString = "";
                if (GlobalSettings.getInstance().isUsePoints()) {
                    Map<Long, BigDecimal> pointsMap = StatisticsUtils.makePointsMap(
                            StatisticsUtils.getTradePoints(session, user, dateTimeInterval));
                    // Points are looked up by user id; a user with no entry shows zero.
                    BigDecimal points = pointsMap.get(user.getId());
                    if (points == null) {
                        points = new BigDecimal(0);
                    }
                    // floatValue is used for display, so ten points appear as 10.0.
                    pointsString = "<font face='Arial' size='6'>"
                        + I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Points", "Points:")
                        + " <b>" + points.floatValue() + "</b></font><br>";
                }

                JEditorPane content = getStatisticContentJEditPane();
                content.setText("<html><font face='Arial' size='12'>" + header + "</font><br>" +
                                "<b><font face='Arial' size='6'>" + header2 + "</font></b><br>"
                        + resultsToShow + pointsString + "</html>");

                // The Print button keeps this map and range, so printing later reproduces this
                // result without another query.
                RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(resultMap, dateTimeInterval);

                panel.add(decorateWithJScrollPane(content), BorderLayout.CENTER);
                panel.add(closeButtonPanel, BorderLayout.PAGE_END);
                addPanelWithMargin(panel);
            } finally {
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Shows revenue for every user on the current workstation. generateRevenueByUsers returns the
     * per-user HTML at index 0 and the combined totals at index 1. The totals are placed first,
     * and the per-user blocks follow a heading and a rule. Only a Close button is offered, and the
     * read transaction is rolled back in finally.
     */
    private void showStatisticsForAllUsersOnCurrentWorkstation(
            SalesStatisticsIntervalType salesStatisticsIntervalType,
            DateTimeInterval dateTimeInterval) {

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                if (dateTimeInterval == null) {
                    dateTimeInterval = getDateIntervalDependandOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
                }
                Map<User, Map<PaymentMethod, List<Money>>> resultMap =
                        StatisticsUtils.getSumTradeOfWorkstationInDateIntervalGroupedByUsers(session,
                                Workstation.currentWorkstation(), dateTimeInterval);
                String header = I18n.i18n("StatisticsForToday.ShowStatisticsForAllUsersOnCurrentWorkstation.Header",
                        "{0} - sale interval:", new Object[] { Workstation.currentWorkstation().getName() } );
                String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header2",
                        "from {0} to {1}", new Object[] { I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime()
                        : dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME) } );

                List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval,
                        SalesStatisticsType.FOR_WORKSTATION, session);

                JEditorPane content = getStatisticContentJEditPane();
                // Index 1 holds the totals over all users and index 0 the per-user blocks, as
                // built by generateRevenueByUsers.
                content.setText("<html><font face='Arial' size='12'>" + header + "</font><br>"
                        + "<b><font face='Arial' size='6'>" + header2 + "</font></b><br>"
                            + resultsToShowStrings.get(1) + "<br><font face='Arial' size='5'>"
                            + I18n.i18n("StatisticsForToday.ShowStatisticsForAllUsersOnCurrentWorkstation.StatisticsByUser",
                            "Statistics by user:") + "</font>" + "<hr>" + "<br>"
                            + resultsToShowStrings.get(0) + "</html>");

                RightAlignedPanel closeButtonPanel = getCloseButtonOnRightPanel();

                panel.add(decorateWithJScrollPane(content), BorderLayout.CENTER);
                panel.add(closeButtonPanel, BorderLayout.PAGE_END);
                addPanelWithMargin(panel);
            } finally {
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Shows revenue for every user in the current organization unit, laid out like the workstation
     * page plus a total revenue table per currency at the top. Only a Close button is offered, and
     * the read transaction is rolled back in finally.
     */
    private void showStatisticsForAllUSersOnCurrentOrganizationUnit(
            SalesStatisticsIntervalType salesStatisticsIntervalType,
            DateTimeInterval dateTimeInterval) {

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                if (dateTimeInterval == null) {
                    dateTimeInterval = getDateIntervalDependandOnOrganizationUnitSettings(session,
                            salesStatisticsIntervalType);
                }
                Map<User, Map<PaymentMethod, List<Money>>> resultMap = StatisticsUtils
                        .getSumTradeOfOrganizationUnitInDateIntervalGroupedByUsers(session,
                                Party.currentOrganizationUnit(), dateTimeInterval);
                String header = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.Header",
                        "{0} - sale interval:",
                        new Object[] { Party.currentOrganizationUnit().getName() });
                String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.Header2",
                        "from {0} to {1}", new Object[] {
                                I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime()
                                        : dateTimeInterval.getToDate(),
                                        DateFormatKey.SHORT_DATETIME) });

                JEditorPane content = getStatisticContentJEditPane();
                StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>");
                stringBuilder.append(header).append("</font><br>")
                        .append("<b><font face='Arial' size='6'>").append(header2)
                        .append("</font></b><br>");
                stringBuilder.append("<table width='100%'><tr><td><b><font face='Arial' size='6'>")
                        .append(I18n.i18n("StatisticsForToday.TotalRevenue.Header", "Total revenue:"))
                        .append("</font></b></td>");
                // The first currency shares the row that holds the "Total revenue:" label; each
                // further currency opens a new row with an empty first cell. With two currencies,
                // the label row carries the first amount and a second row carries the other.
                boolean first = true;
                for (Money revenue : StatisticsUtils.getTotalRevenueInOrgUnit(session, dateTimeInterval, Party.currentOrganizationUnit())) {
                    if (first) {
                        first = false;
                    } else {
                        stringBuilder.append("<tr><td></td>");
                    }
                    stringBuilder.append("<td align='right'><font face='Arial' size='6'>")
                            .append(revenue.toLocalizedAmountString()).append("</font></td>")
                            .append("<td width='1'><font face='Arial' size='4'>").append(revenue.getCurrency().toLocalizedString()).append("</td></tr>");
                }
                stringBuilder.append("</table>");

                List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval,
                        SalesStatisticsType.FOR_ORGANIZATION_UNIT, session);

                stringBuilder.append(resultsToShowStrings.get(1)).append("<br><font face='Arial' size='5'>"
                        + I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.StatisticsByUser",
                        "Statistics by user:")).append("</font>").append("<hr>").append("<br>")
                        .append(resultsToShowStrings.get(0)).append("</html>");

                content.setText(stringBuilder.toString());

                RightAlignedPanel closeButtonPanel = getCloseButtonOnRightPanel();

                panel.add(decorateWithJScrollPane(content), BorderLayout.CENTER);
                panel.add(closeButtonPanel, BorderLayout.PAGE_END);
                addPanelWithMargin(panel);
            } finally {
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Builds two HTML fragments from per-user revenue. Index 0 holds each user's name, revenue
     * table and optional points. Index 1 holds one revenue table summed over all users by payment
     * method and currency. Points come from the workstation or the organization unit depending on
     * the report type, and users appear in the map's key order.
     */
    private List<String> generateRevenueByUsers(Map<User, Map<PaymentMethod, List<Money>>> resultMap,
            DateTimeInterval dateInterval, SalesStatisticsType type, Session session) {
        StringBuffer sumByUserToShow = new StringBuffer();
        StringBuffer sumToShow = new StringBuffer();
        Map<Long, BigDecimal> pointsMap = null;
        // The points map is filled only when global settings use points; otherwise it stays null,
        // and the per-user loop checks for null before reading it.
        if (GlobalSettings.getInstance().isUsePoints()) {
            if (type.equals(SalesStatisticsType.FOR_WORKSTATION)) {
                pointsMap = StatisticsUtils.makePointsMap(
                    StatisticsUtils.getTradePoints(session, dateInterval, Workstation.currentWorkstation()));
            } else {
                pointsMap = StatisticsUtils.makePointsMap(
                    StatisticsUtils.getTradePoints(session, dateInterval, Party.currentOrganizationUnit()));
            }
        }

        // Sums per payment method, then per currency, across all users.
        Map<PaymentMethod, Map<Currency, BigDecimal>> sumsMap = new HashMap<PaymentMethod, Map<Currency, BigDecimal>>();

        for (User user: resultMap.keySet()) {
            Map<PaymentMethod, List<Money>> innerMap = resultMap.get(user);
            sumByUserToShow.append("<div align='left' back><font face='Arial' size='6' color='#666666'>")
                           .append(user.getParty().getName()).append("</font></div>");

            sumByUserToShow.append(createHTMLStringFromRevenuesMap(innerMap));
            if (GlobalSettings.getInstance().isUsePoints()) {
                BigDecimal points = null;
                if (pointsMap != null) {
                    points = pointsMap.get(user.getId());
                }
                if (points == null) {
                    points = new BigDecimal(0);
                }
                sumByUserToShow.append("<font face='Arial' size='6'>" +
                        I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Points", "Points:") + " <b>"
                        + points.floatValue() + "</b></font><br>");
            }
            sumByUserToShow.append("<br>");

            // Example: user A has cash 10 in one currency, and user B has cash 5 in the same
            // currency plus 3 in another. Cash then ends as 15 in the first currency and 3 in the
            // second.
            for (PaymentMethod paymentMethod: innerMap.keySet()) {
                // The first user with a payment method seeds its currency map from that user's
                // list; later users add into it, opening a new currency entry when needed.
                if (!sumsMap.containsKey(paymentMethod)) {
                    Map<Currency, BigDecimal> map = new HashMap<Currency, BigDecimal>();
                    for (Money moneyInCurrency: innerMap.get(paymentMethod)) {
                        map.put(moneyInCurrency.getCurrency(), moneyInCurrency.getAmount());
                    }
                    sumsMap.put(paymentMethod, map);
                } else {
                    for (Money moneyInCurrency: innerMap.get(paymentMethod)) {
                        Currency currency = moneyInCurrency.getCurrency();
                        if (sumsMap.get(paymentMethod).containsKey(currency)) {
                            BigDecimal amount = sumsMap.get(paymentMethod).get(currency);
                            amount = amount.add(moneyInCurrency.getAmount());
                            sumsMap.get(paymentMethod).put(currency, amount);
                        } else {
                            sumsMap.get(paymentMethod).put(currency, moneyInCurrency.getAmount());
                        }
                    }
                }

            }
        }

        // The sums are turned back into a Money list per payment method so the same table renderer
        // can be used, which also hides the default payment method where required.
        Map<PaymentMethod, List<Money>> sumsMapByPaymentMethos = new HashMap<PaymentMethod, List<Money>>();
        for (PaymentMethod paymentMethod : sumsMap.keySet()) {
            List<Money> moneyList = new ArrayList<Money>();
            for (Currency curreny : sumsMap.get(paymentMethod).keySet()) {
                moneyList.add(new Money(sumsMap.get(paymentMethod).get(curreny), curreny));
            }
            sumsMapByPaymentMethos.put(paymentMethod, moneyList);
        }

        sumToShow.append("<div align='left' back><font face='Arial' size='6' color='#666666'>")
                .append("</font></div>");
        sumToShow.append(createHTMLStringFromRevenuesMap(sumsMapByPaymentMethos));
        sumToShow.append("<br>");

        List<String> returnList = new ArrayList<String>();
        returnList.add(0, sumByUserToShow.toString());
        returnList.add(1, sumToShow.toString());
        return returnList;
    }

    /**
     * Turns a fixed range choice into a concrete interval. When OrganizationUnitSettings show
     * daily 24-hour sales, ranges follow calendar days and months. Otherwise they follow recorded
     * sales intervals of the current organization unit. Cases that find no suitable sales interval
     * throw a UserException with a message for the user.
     */
    private DateTimeInterval getDateIntervalDependandOnOrganizationUnitSettings(Session session,
            SalesStatisticsIntervalType salesStatisticsIntervalType) {

        Party organizationUnit = Party.currentOrganizationUnit();
        Date now = new Date();
        switch (salesStatisticsIntervalType) {
            case TODAY:
                // 24-hour mode: from DateUtils.today() up to now.
                if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
                    return new DateTimeInterval(DateUtils.today(), now);
                }
                // Otherwise the range starts at the begin of the last sales interval and runs to
                // now, even if that interval is already closed.
                SalesInterval salesInterval1 = SalesIntervalDAO.getInstance(session).findSalesInterval(organizationUnit,
                        LAST_SALES_INTERVAL);
                if (salesInterval1 == null) {
                    throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalFound",
                            "No sales interval found."));
                }
                SalesInterval salesInterval = salesInterval1;
                return new DateTimeInterval(salesInterval.getBeginTimestamp(), now);
            case YESTERDAY:
                if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
                    // 24-hour mode: the whole previous day, from its start to
                    // DateUtils.getEndOfTheDay of that day.
                    Date fromDate = DateUtils.getPreviousDay(DateUtils.today());
                    Date toDate = DateUtils.getEndOfTheDay(fromDate);
                    return new DateTimeInterval(fromDate, toDate);
                }
                // Otherwise the sales interval before the last one, from its begin to its finish
                // timestamp.
                SalesInterval salesInterval2 = SalesIntervalDAO.getInstance(session).findSalesInterval(
                        organizationUnit, BEFORE_LAST_SALES_INTERVAL);
                if (salesInterval2 != null) {
                    return new DateTimeInterval(salesInterval2.getBeginTimestamp(),
                            salesInterval2.getFinishTimestamp());
                } else {
                    throw new UserException(I18n.i18n(
                            "StatisticsForToday.OnlyOneSalesIntervalFound", "Only one sales interval found."));
                }
            case THIS_MONTH:
                // 24-hour mode: from the start of the current month to now.
                if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
                    return new DateTimeInterval(DateUtils.truncToMonth(now), now);
                }
                // Otherwise from the begin of the first sales interval in this month to now.
                SalesInterval fistSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findFirstSalesIntervalInMonth(
                                organizationUnit, now);
                if (fistSalesIntervalInMonth != null) {
                    return new DateTimeInterval(fistSalesIntervalInMonth.getBeginTimestamp(), now);
                } else {
                    throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalsInThisMonth",
                            "No sales intervals in this month."));
                }
            case LAST_MONTH:
                // For a current month M, lastMonthStart is the first day of M-1. In 24-hour mode
                // the range ends at the end of the day before the first of M, which is the last
                // day of M-1.
                Date firstDayInThisMonth = DateUtils.truncToMonth(now);
                Date lastMonthStart = DateUtils.addMonths(firstDayInThisMonth, -1);
                if (OrganizationUnitSettings.getInstance().isDaily24hSaleShownInStatisticsForTodayForm()) {
                    Date lastMonthEnd = DateUtils.getEndOfTheDay(DateUtils.addDays(firstDayInThisMonth, -1));
                    return new DateTimeInterval(lastMonthStart, lastMonthEnd);
                }
                // Both lookups use lastMonthStart to select the previous month.
                SalesInterval firstSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findFirstSalesIntervalInMonth(
                        organizationUnit, lastMonthStart);
                SalesInterval lastSalesIntervalInMonth = SalesIntervalDAO.getInstance(session).findLastSalesIntervalInMonth(
                        organizationUnit, lastMonthStart);
                // The range runs from the first interval's begin to the last interval's finish. If
                // that last interval has no finish timestamp yet, it runs to now instead.
                if (firstSalesIntervalInMonth != null) {
                    if (lastSalesIntervalInMonth.getFinishTimestamp() != null) {
                        return new DateTimeInterval(firstSalesIntervalInMonth.getBeginTimestamp(),
                                lastSalesIntervalInMonth.getFinishTimestamp());
                    } else {
                        return new DateTimeInterval(firstSalesIntervalInMonth.getBeginTimestamp(), now);
                    }
                } else {
                    throw new UserException(I18n.i18n("StatisticsForToday.NoSalesIntervalsInLastMonth",
                            "There are no sales intervals in last month."));
                }
            default:
                throw new IllegalStateException("No such SalesStatisticsIntervalType");
        }
    }

    /**
     * Wraps a result page in a scroll pane with a 5 pixel empty border.
     */
    private JScrollPane decorateWithJScrollPane(JEditorPane content) {
        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Moves the caret to the start so the page opens at its top after setText.
        content.setCaretPosition(0);
        return scrollPane;
    }

    /**
     * Close pops the result page; since showStatistics already removed the range chooser, the user
     * returns to the menu.
     */
    private RightAlignedPanel getCloseButtonOnRightPanel() {
        MgButton closeButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Close3rdPanel", "Close"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stackPanel.pop();
            }
        });
        closeButton.setPreferredSize(new Dimension(165, 40));
        return new RightAlignedPanel(closeButton);
    }

    /**
     * Print and Close buttons for the by-product-type page. Print reuses the rows, range, grouping
     * flag and document types captured here, so it prints the data shown rather than querying
     * again. Close pops the page.
     */
    private RightAlignedPanel getCloseAndPrintButtonOnRightPanel(
            final ArrayList<SumTradeByProductTypeData> dataArray,
            final DateTimeInterval dateInterval, final boolean useProductTypeGroups,
            final Set<DocumentType> additionalDocumentTypes) {
        MgButton closeButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Close3rdPanel", "Close"));
        closeButton.setPreferredSize(new Dimension(165, 40));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stackPanel.pop();
            }
        });
        MgButton printButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Print", "Print"));
        printButton.setPreferredSize(new Dimension(165, 40));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printTradeByProductTypeStatistics(dataArray, dateInterval, useProductTypeGroups,
                        additionalDocumentTypes);
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(printButton);
        buttonsPanel.add(closeButton);
        return new RightAlignedPanel(buttonsPanel);
    }

    /**
     * Print and Close buttons for the current-user page; Print sends the captured map and range to
     * printStatisticsForCurrentUser.
     */
    private RightAlignedPanel getCloseAndPrintButtonOnRightPanel(
            final Map<PaymentMethod, List<Money>> resultMap, final DateTimeInterval dateInterval) {
        MgButton closeButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Close3rdPanel", "Close"));
        closeButton.setPreferredSize(new Dimension(165, 40));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stackPanel.pop();
            }
        });
        MgButton printButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Print", "Print"));
        printButton.setPreferredSize(new Dimension(165, 40));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printStatisticsForCurrentUser(resultMap, dateInterval);
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(printButton);
        buttonsPanel.add(closeButton);
        return new RightAlignedPanel(buttonsPanel);
    }

    /**
     * Prints the current user's revenue on the workstation's POS printer. The map is flattened
     * into report rows and wrapped with the range. It then goes to a DraftCurrentUserReport on
     * draft printers or to PrintUtils.print otherwise.
     */
    private void printStatisticsForCurrentUser(Map<PaymentMethod, List<Money>> resultMap,
            DateTimeInterval dateInterval) {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        List<CurrentUserReportData> reportDataList = getReportDataList(resultMap);
        PosStatisticForCurrentUserReportData reportData = new PosStatisticForCurrentUserReportData(
                reportDataList, dateInterval);
        if (PrintUtils.isDraftPrinter(posPrinter)) {
            DraftCurrentUserReport report = new DraftCurrentUserReport(posPrinter, reportData);
            report.printOnPosPrinter();
        } else {
            PrintUtils.print(reportData, posPrinter, "Current user report");
        }
    }

    /**
     * Flattens the revenue map into one report row per payment method and currency amount,
     * labelled with the payment method name. Rows follow the map's key order, not the name order
     * used on screen.
     */
    private List<CurrentUserReportData> getReportDataList(Map<PaymentMethod, List<Money>> resultMap) {
        List<CurrentUserReportData> reportDataList = new ArrayList<CurrentUserReportData>();
        for (PaymentMethod paymentMethod: resultMap.keySet()) {
            // Left out as on the screen.
            if (isHiddenFromCurrentUser(paymentMethod)) {
                continue;
            }
            List<Money> moneys = resultMap.get(paymentMethod);
            for (Money money: moneys) {
                reportDataList.add(new CurrentUserReportData(paymentMethod.getName(), money));
            }
        }
        return reportDataList;
    }

    /**
     * Without this privilege the default payment method is hidden from the current user.
     */
    private static boolean isHiddenFromCurrentUser(PaymentMethod paymentMethod) {
        // Both conditions must hold, so a user with
        // SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER sees every payment method; the check is
        // made per call against User.currentUser().
        return !User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)
                && paymentMethod.equals(GlobalSettings.getInstance().getDefaultPaymentMethod());
    }

    /**
     * Creates the read-only HTML pane used for every result page; it is public and static so other
     * code can render statistics the same way.
     */
    public static JEditorPane getStatisticContentJEditPane() {
        JEditorPane contentJEditPane = new JEditorPane() {
            // Reports itself opaque so the white background set below is painted.
            @Override
            public boolean isOpaque() {
                return true;
            }

            // Text colour is fixed to black whatever foreground the look and feel or callers set.
            @Override
            public Color getForeground() {
                return Color.BLACK;
            }
        };

        contentJEditPane.setContentType("text/html");
        contentJEditPane.setEditable(false);
        contentJEditPane.setBackground(Color.WHITE);
        contentJEditPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        return contentJEditPane;
    }

    /**
     * Renders one revenue map as an HTML table. Payment methods are sorted by name, with one row
     * per currency amount in alternating colours, then a Totals row with one line per currency.
     * Payment methods hidden from the current user are skipped and left out of the totals. When no
     * visible amount remains, a "No entries" message replaces the table.
     */
    private String createHTMLStringFromRevenuesMap(Map<PaymentMethod, List<Money>> resultMap) {
        StringBuffer suma = new StringBuffer("<table width='100%' cellpadding='5'>");

        boolean isOddLine = false;
        // Sorting by name keeps the row order independent of the map's key order.
        SortedSet<PaymentMethod> sortedSet = new TreeSet<PaymentMethod>(new Comparator<PaymentMethod>() {
            public int compare(PaymentMethod o1, PaymentMethod o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        sortedSet.addAll(resultMap.keySet());

        Map<Currency, BigDecimal> totalSum = new HashMap<Currency, BigDecimal>();
        boolean hasEntries = false;

        for (PaymentMethod keyPaymentMethod: sortedSet) {

            if (isHiddenFromCurrentUser(keyPaymentMethod)) {
                continue;
            }

            List<Money> list = resultMap.get(keyPaymentMethod);
            String bgColor1 = "#CCD3DD";
            String bgColor2 = "#EAEAEA";
            for (Money money: list) {
                // Set inside the loop, so empty lists or only hidden methods still count as no
                // entries.
                hasEntries = true;
                Currency currency = money.getCurrency();
                suma.append("<tr><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='6'>")
                        .append(keyPaymentMethod.getName()).append("</font></td><td align='right' bgcolor='")
                        .append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='6'>")
                        .append(money.toLocalizedAmountString()).append("</td><td width='1' bgcolor='")
                        .append(isOddLine ? bgColor1 : bgColor2).append("'><font face='Arial' size='4'>")
                        .append(currency.toLocalizedString()).append("</font></td></tr>");
                isOddLine = !isOddLine;
                BigDecimal amount = money.getAmount();

                // Totals are kept per currency; for example, cash 10 and card 5.5 in the same
                // currency give 15.5 for that currency.
                if (totalSum.containsKey(currency)) {
                    BigDecimal sum = totalSum.get(currency);
                    totalSum.put(currency, sum.add(amount));
                } else {
                    totalSum.put(currency, amount);
                }
            }
        }

        if (!hasEntries) {
            return I18n.i18n("SalesStatisticsForm.NoEntriesForSelectedPeriod", "No entries for selected period!") + "<br>";
        }

        suma.append("<tr bgcolor='#3c9df3'><td align='left'><font face='Arial' size='5'><b>")
                .append(I18n.i18n("SalesStatisticsForm.Totals", "Totals")).append("</b></font></td><td align='right' colspan='2'><table>");
        // One nested row per currency, in the HashMap's iteration order, with the amount formatted
        // by I18n.i18nMoney.
        for (Currency currency: totalSum.keySet()) {
            suma.append("<tr><td align='right'><font face='Arial' size='5'>")
                    .append(I18n.i18nMoney(totalSum.get(currency), currency))
                    .append("</font></td><td width='1'><font face='Arial' size='4'>")
                    .append(currency.toLocalizedString()).append("</font></td></tr>");
        }
        suma.append("</table></td><tr></table>");
        return suma.toString();
    }
}
