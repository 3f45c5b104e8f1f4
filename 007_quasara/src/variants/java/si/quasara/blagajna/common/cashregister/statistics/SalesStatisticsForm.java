/*
 * Shows the point-of-sale statistics menu and routes each menu choice to a statistics panel, a
 * report window, a dialog or a printout. All views live in one stack panel: the constructor pushes
 * the menu, a statistics choice pushes a panel for picking the period, and picking a period pops
 * that panel before pushing the result. The Back button pops the top view. Several handlers open
 * their own Hibernate session and close it in a finally block. Z/X report printing can record, per
 * sales interval, an event in its own transaction.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.report.CondensedProductInventoryReportData;
import si.quasara.blagajna.inventory.report.DraftCondensedProductInventoryReport;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.selector.gui.ProductTypeSelectorForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.XReportPrintedEvent;
import si.quasara.blagajna.sale.report.ZReport;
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
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.PrintUtils;

/**
 * Swing panel whose whole visible content is the stack panel; the start menu stays at the bottom
 * of the stack while period pickers and results are pushed and popped above it.
 */
public class SalesStatisticsForm extends JPanel {

    /**
     * Navigation stack shared by every handler and handed to each generated statistics panel;
     * pushing uses add and going back uses pop.
     */
    private JStackPanel stackPanel = new JStackPanel();

    /**
     * The menu is pushed first, so it is the bottom entry that Back eventually returns to; the
     * stack panel then becomes this form's BorderLayout center.
     */
    public SalesStatisticsForm() {
        super(new BorderLayout());

        JPanel buttonPanel = createStatisticTypeButtonPanel();

        addPanelWithMargin(buttonPanel);
        add(stackPanel);

    }

    /**
     * Builds the start menu with one button per statistics or report kind, each tied to a
     * privilege; most of them call createSelectDateIntervalButtonPanel with the five privileges
     * for today, yesterday, this month, last month and a free date range.
     */
    private JPanel createStatisticTypeButtonPanel() {

        // Zero rows means two columns with as many rows as needed; for example seven buttons plus
        // the trailing blank label fill eight cells in four rows.
        JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));
        MgButton forCurrentUser = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ForCurrentUser", "For current user"),
                Privilege.STATISTICS_BY_USER);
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

        // The session is used only to count workstations and is closed in finally even if the
        // query fails.
        Session session = HibernateUtils.createSession();
        try {
            // The per-workstation button appears only when more than one workstation exists; with
            // one it would give the same figures as the local unit.
            if (WorkstationDAO.getInstance(session).numberOfWorkstations() > 1) {
                MgButton forWorkstation = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ForWorkstation", "For this workstation"),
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
        } finally {
            session.close();
        }

        // The label depends on whether the default party has several organization units, but the
        // statistics type and privileges are the same in both cases.
        MgButton forAllUsersOnWorkstation = new MgButton(Party.defaultParty().hasMultipleOrganizationUnits() ?
                I18n.widgetI18n("SalesStatisticsForm.ForOrganizationUnit", "For organization unit")
                : I18n.widgetI18n("SalesStatisticsForm.ForThisBusinessUnit", "For local"),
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

        MgButton showProductInventoryButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ShowProductInventoryButton", "Inventory for a single product"),
                Privilege.INVENTORY_REPORT_FOR_SINGLE_PRODUCT);
        showProductInventoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectProductType();
            }
        });
        buttonPanel.add(showProductInventoryButton);

        MgButton showInventoryButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ShowInventoryButton", "Inventory for all products"),
                Privilege.INVENTORY_REPORT_FOR_ALL_PRODUCTS);
        showInventoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printCondensedInventory();
            }
        });
        buttonPanel.add(showInventoryButton);

        MgButton printZReportButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintZReportButtonButton", "Print Z/X report"),
                Privilege.PRINT_Z_REPORT);

        printZReportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createSelectDateIntervalButtonPanel(SalesStatisticsType.PRINT_Z_REPORT,
                        Privilege.PRINT_Z_REPORT_CURRENT_SALES_INTERVAL,
                        Privilege.PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL,
                        Privilege.PRINT_Z_REPORT_CURRENT_MONTH,
                        Privilege.PRINT_Z_REPORT_PREVIOUS_MONTH,
                        Privilege.PRINT_Z_REPORT_DATE_INTERVAL);
            }
        });
        buttonPanel.add(printZReportButton);

        MgButton printBySalesAgentPerHours = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintBySalesAgentPerHours", "Print by sales agent per hours"),
                Privilege.PRINT_BY_SALES_AGENT_PER_HOURS);
        // Shows the per-hour sales-agent report straight away, with no period picker, for the
        // sales interval returned by getCurrentOrLastSalesInterval.
        printBySalesAgentPerHours.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The session stays open while the report is built and shown, and is closed in
                // finally once showReport returns or throws.
                Session session = HibernateUtils.createSession();
                try {
                    SalesStatisticBySalesAgentsPerHoursReport report = new SalesStatisticBySalesAgentsPerHoursReport(
                            SalesIntervalManager.getCurrentOrLastSalesInterval(session), session);
                    JasperUtils.showReport(SalesStatisticsForm.this,
                            I18n.i18n("SalesStatisticsForm.SalesStatisticBySalesAgentsPerHoursReportTitle"),
                            report.getJasperPrint());
                } catch (ClassNotFoundException e1) {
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

        MgButton deliveriesCheckoutsStatistics = new MgButton(
                I18n.widgetI18n("SalesStatisticsForm.DeliveriesCheckoutsStatistics", "Show statistics by delivery dispatches"));
        deliveriesCheckoutsStatistics.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // No privilege is passed for any of the five period buttons of this type.
                createSelectDateIntervalButtonPanel(SalesStatisticsType.DELIVERIES_CHECKOUTS,
                        null, null, null, null, null);
            }
        });
        // The button is always built, but it is added to the menu only when the
        // deliveries-checkouts module is enabled.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS)) {
            buttonPanel.add(deliveriesCheckoutsStatistics);
        }

        JPanel buttonsWithMenuButton = new JPanel(new BorderLayout(10, 10));
        // The blank label takes one grid cell after the last button.
        buttonPanel.add(new JLabel());
        buttonsWithMenuButton.add(buttonPanel, BorderLayout.CENTER);
        // The menu is wrapped in a margin panel here and wrapped again by addPanelWithMargin in
        // the constructor.
        return new MarginHungryPanel(buttonsWithMenuButton, 100, 75);

    }

    /**
     * Prints one Z report per sales interval in list order and records an event after each print;
     * if a print throws, no event is saved for that interval and later intervals are neither
     * printed nor recorded; an empty list prints nothing.
     */
    private void processPrintZReport(List<SalesInterval> salesIntervals, Session session) {
        for (SalesInterval salesInterval : salesIntervals) {
            printZReport(salesInterval);
            createXReportPrintedEvent(salesInterval, session);
        }
    }

    /**
     * Records that a report was printed for the interval, stamped with the current time and user,
     * and commits at once so each interval gets its own transaction.
     */
    private void createXReportPrintedEvent(SalesInterval salesInterval, Session session) {
        // When the default party is MNZ, no event is stored.
        if (!Party.defaultParty().isMNZ()) {
            Transaction tx = session.beginTransaction();
            XReportPrintedEvent event = new XReportPrintedEvent(new Date(), salesInterval, User.currentUser());
            event.save(session);
            tx.commit();
        }
    }

    private void printZReport(SalesInterval salesInterval) {
        ZReport.print(salesInterval);
    }

    /**
     * Opens a dialog for choosing one product type and prints its inventory card on OK.
     */
    private void selectProductType() {
        final ProductTypeSelectorForm productTypeSelectorForm = new ProductTypeSelectorForm();
        final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesStatisticsForm.ShowProductInventoryTitle", "Print Product Inventory"), true,
                productTypeSelectorForm);
        productTypeSelectorForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any other action command only disposes the dialog.
                if ("OK".equals(e.getActionCommand())) {
                    ProductType productType = productTypeSelectorForm.getSelectedProductType();
                    // Each rejection throws before dialog.dispose is reached, so the dialog stays
                    // open and another product can be chosen.
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
                        throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryNoInventoryMessage", "Selected product doesn't keep inventory!"));
                    }
                    // Packages of several products are rejected outright.
                    if (productType.isPackageOfMultipleProducts()) {
                        throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage",
                                "Selected product's inventory is kept by multiple components, can't print inventory card!"));
                    }
                    // Product types hidden from POS statistics are allowed only for users holding
                    // the all-product-types privilege.
                    if (!productType.isVisibleInPOSStatistics() && !User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
                        throw new BusinessException(I18n.i18n("SalesStatisticsForm.NoPermissionToViewStatisticsForThisProductType",
                                "You are not allowed to view statistics for this product type."));
                    }

                    ProductType inventoryProductType;
                    // A product tracked through included product types is replaced by its
                    // inventory product type as of now, and that type must itself keep inventory
                    // by product type; otherwise the same message as for packages is shown.
                    if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                        inventoryProductType = productType.getInventoryProductType(new Date());
                        if (inventoryProductType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                            throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage",
                                    "Selected product's inventory is kept by multiple components, can't print inventory card!"));
                        }
                    } else {
                        // Any other keeping method prints the chosen type itself.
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
     * Prints the inventory card on the current workstation's POS printer.
     */
    private void printProductInventory(ProductType productType) {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        CondensedProductInventoryReportData reportData = new CondensedProductInventoryReportData(productType);
        // A draft printer gets the dedicated draft report; any other printer goes through
        // PrintUtils with a job title built from the product name.
        if (PrintUtils.isDraftPrinter(posPrinter)) {
            DraftCondensedProductInventoryReport report = new DraftCondensedProductInventoryReport(posPrinter, reportData);
            report.printOnPosPrinter();
        } else {
            PrintUtils.print(reportData, posPrinter, "Condensed product inventory report for " + productType.getName());
        }
    }

    /**
     * Pushes the inventory entries form straight onto the stack, without the margin wrapper the
     * other views get.
     */
    private void printCondensedInventory() {
        final InventoryEntriesForm inventoryEntriesForm = new InventoryEntriesForm(true);
        // Rows of deleted entries are hidden in this view.
        inventoryEntriesForm.getSuperTable().setDeletedEntriesVisible(false);
        inventoryEntriesForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        stackPanel.add(inventoryEntriesForm);
    }

    /**
     * Wraps a view in margins and pushes it onto the navigation stack; all period pickers and
     * statistics results are pushed through here.
     */
    private void addPanelWithMargin(JComponent panel) {
        JPanel marginHungryPanel = new MarginHungryPanel(panel, 70, 90);
        // Adding to this form first and then to the stack panel leaves the wrapper in the stack
        // panel, because a Swing component has only one parent.
        add(marginHungryPanel);
        stackPanel.add(marginHungryPanel);
    }

    /**
     * Builds and pushes the period picker for one statistics type; each period button carries its
     * own privilege and calls showStatistics with the type chosen here.
     */
    private JPanel createSelectDateIntervalButtonPanel(final SalesStatisticsType salesStatisticsType,
                                                       Privilege currentSalesIntervalPrivilege,
                                                       Privilege previousSalesIntervalPrivilege,
                                                       Privilege currentMonthPrivilege,
                                                       Privilege previousMontPrivilege,
                                                       Privilege dateIntervalPrivilege) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));

        // With four period buttons, the date chooser and the print button this makes three rows of
        // two; the Z report variant adds a fourth.
        JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));
        MgButton forToday = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalToday", "For today"),
                currentSalesIntervalPrivilege);
        forToday.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // For fixed periods no interval is passed; the range is derived later from the
                // period type.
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

        MgButton forThisMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalThisMonth", "For this month"),
                currentMonthPrivilege);
        forThisMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.THIS_MONTH, null);
            }
        });
        buttonPanel.add(forThisMonth);

        MgButton forLastMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalLastMonth", "For last month"),
                previousMontPrivilege);
        forLastMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.LAST_MONTH, null);
            }
        });
        buttonPanel.add(forLastMonth);

        // The chooser is read only when a date-range button is pressed, so the range in effect at
        // click time is used.
        final JDateIntervalChooser dateIntervalChooser = new JDateIntervalChooser();
        buttonPanel.add(dateIntervalChooser, BorderLayout.SOUTH);
        MgButton statisticsByDateInterval = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintForIntervalButton", "Print for interval"),
                dateIntervalPrivilege);
        statisticsByDateInterval.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL, dateIntervalChooser.getDateTimeInterval());
            }
        });
        buttonPanel.add(statisticsByDateInterval);
        // For Z reports the blank label fills the left cell of the fourth row, so the joined
        // button lands in the right cell under the plain print button.
        if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
            JLabel joinedZReportDummyLabel = new JLabel("");
            buttonPanel.add(joinedZReportDummyLabel);
        }
        if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
            MgButton statisticsByDateIntervalJoined = new MgButton(I18n.widgetI18n("SalesStatisticsForm.JoinedPrintForIntervalButton",
                    "Joined Print for interval"),
                    dateIntervalPrivilege);
            statisticsByDateIntervalJoined.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The joined variant passes autoPrint true, which prints one report for the
                    // whole range instead of one per sales interval.
                    showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL, dateIntervalChooser.getDateTimeInterval(), true);
                }
            });
            buttonPanel.add(statisticsByDateIntervalJoined);
        }
        panel.add(new MarginHungryPanel(buttonPanel, 100, 80), BorderLayout.CENTER);

        MgButton backButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Back", "Back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e1) {
                // Back pops this picker and shows the menu again.
                stackPanel.pop();
            }
        });
        backButton.setPreferredSize(new Dimension(165, 40));
        RightAlignedPanel backButtonPanel = new RightAlignedPanel(backButton);

        panel.add(backButtonPanel, BorderLayout.PAGE_END);
        addPanelWithMargin(panel);

        // The returned panel is the one already pushed onto the stack.
        return panel;
    }

    /**
     * Same as the four-argument form with autoPrint false.
     */
    private void showStatistics(SalesStatisticsType salesStatisticsType, SalesStatisticsIntervalType salesStatisticsIntervalType,
                                DateTimeInterval dateTimeInterval) {
        showStatistics(salesStatisticsType, salesStatisticsIntervalType, dateTimeInterval, false);
    }

    /**
     * Replaces the period picker with the chosen statistics, or prints a Z report and returns to
     * the menu.
     */
    private void showStatistics(SalesStatisticsType salesStatisticsType, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, boolean autoPrint) {
        // Popping first removes the picker, so Back from a result returns to the menu; for
        // product-type statistics the pop happens before the options dialog, so cancelling it also
        // leaves the menu showing.
        stackPanel.pop();
        switch (salesStatisticsType) {
            case FOR_ORGANIZATION_UNIT:
                // Each statistics panel gets the stack and builds its view in generate, and the
                // result is pushed like any other view.
                addPanelWithMargin(new StatisticsPanelForAllUsersOnCurrentOrgUnit(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
                break;
            case FOR_USER:
                addPanelWithMargin(new StatisticsPanelForCurrentUser(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());

                break;
            case FOR_WORKSTATION:
                addPanelWithMargin(new StatisticsPanelForAllUsersOnCurrentWorkstation(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
                break;
            case BY_PRODUCT_TYPES:
                showStatisticsByProductTypes(salesStatisticsIntervalType, dateTimeInterval);
                break;
            case DELIVERIES_CHECKOUTS:
                addPanelWithMargin(new StatisticsPanelForDeliveriesCheckouts(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
                break;
            case PRINT_Z_REPORT:
                // autoPrint is true only from the joined button.
                if (autoPrint) {
                    showZReport(dateTimeInterval);
                } else {
                    showZReport(salesStatisticsIntervalType, dateTimeInterval);
                }
                break;
            default:
                // Reached only by a type with no case above.
                throw new IllegalStateException("No such SalesStatisticsType!");
        }
    }

    /**
     * Joined printing: a single report for the given range.
     */
    private void showZReport(DateTimeInterval dateTimeInterval) {
        ZReport.print(dateTimeInterval);
    }

    /**
     * Prints one report per sales interval found for the chosen period, all through one session
     * that is closed even if printing throws.
     */
    private void showZReport(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
        Session session = HibernateUtils.createSession();
        try {
            List<SalesInterval> salesIntervals = getSalesIntervals(salesStatisticsIntervalType, dateTimeInterval, session);
            processPrintZReport(salesIntervals, session);
        } finally {
            session.close();
        }
    }

    /**
     * Finds the sales intervals of the current organization unit that started within the period.
     */
    private List<SalesInterval> getSalesIntervals(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, Session session) {
        if (salesStatisticsIntervalType != SalesStatisticsIntervalType.DATE_INTERVAL) {
            // Only the date-range type uses the chooser's interval; every other type replaces it
            // with a range derived from the period type and the organization unit's settings, so
            // the null passed by those buttons is never used.
            dateTimeInterval = StatisticsPanel.getDateIntervalDependantOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
        }
        return SalesIntervalDAO.getInstance(session).findAllStartedInInterval(dateTimeInterval, Party.currentOrganizationUnit());
    }

    /**
     * Asks which extra document types to include, and optionally product type grouping, before
     * showing statistics by product type.
     */
    private void showStatisticsByProductTypes(final SalesStatisticsIntervalType salesStatisticsIntervalType,
                                              final DateTimeInterval dateTimeInterval) {
        MgLabel label = new MgLabel(I18n.widgetI18n("SalesStatisticsForm.IncludeDocumentsLabel", "Include additional documents"));
        JSelectField selectField = new JSelectField();
        selectField.setVerticalLayout(true);
        selectField.setRenderer(new DefaultTextRenderer());
        selectField.setMultipleSelection(true);
        // These five document types can be selected in any combination, including none.
        DocumentType[] documentTypes = {
                DocumentType.REPRESENTATION,
                DocumentType.DISPATCH_DOCUMENT,
                DocumentType.INTERNAL_CONSUMPTION,
                DocumentType.CONSUMPTION,
                DocumentType.WRITE_OFF
        };
        selectField.setOptions(documentTypes);
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(label, BorderLayout.PAGE_START);
        mainPanel.add(selectField, BorderLayout.CENTER);
        // Panel bellow created for additional options
        JPanel optionsPanel = new JPanel(new GridLayout(2, 1));
        optionsPanel.add(new MgLabel(I18n.widgetI18n("SalesStatisticsForm.AdditionalOptionsLabel", "Additional options")));
        final MgCheckBox groupByProductTypeGroupsCheckBox = new MgCheckBox(
                I18n.widgetI18n("SalesStatisticsForm.GroupByProductTypeGroups", "Group by product type groups"));
        optionsPanel.add(groupByProductTypeGroupsCheckBox);
        // The grouping checkbox is built in every case but shown only when product type groups are
        // in use; its state is still read on OK.
        if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            mainPanel.add(optionsPanel, BorderLayout.PAGE_END);
        }
        OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);
        final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesStatisticsForm.IncludeDocumentsTitle", "Documents"), okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is hidden before the statistics are built, for OK and Cancel alike.
                dialog.setVisible(false);
                if ("OK".equals(e.getActionCommand())) {
                    // Only OK produces statistics; with no types selected the set passed on is
                    // simply empty.
                    showStatisticsByProductTypes(selectField.getSelectedOptions(), salesStatisticsIntervalType,
                            dateTimeInterval, groupByProductTypeGroupsCheckBox.isSelected());
                }
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Pushes the statistics panel built from the chosen document types, period and grouping flag.
     */
    private void showStatisticsByProductTypes(Set<DocumentType> additionalDocumentTypes,
                                              SalesStatisticsIntervalType salesStatisticsIntervalType,
                                              DateTimeInterval dateTimeInterval,
                                              boolean groupByProductTypeGroups) {
        addPanelWithMargin(new StatisticsPanelByProductTypes(additionalDocumentTypes, salesStatisticsIntervalType,
                dateTimeInterval, groupByProductTypeGroups, stackPanel).generate());
    }

    /**
     * Listeners are kept in the listener list that every Swing component inherits.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one event with this form as source and the given command, and passes that same event
     * to every registered ActionListener.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
