/*
 * Builds a point-of-sale statistics screen as a stack of pages on a JStackPanel, with a menu of
 * report buttons at the bottom. Picking a statistics kind pushes a page of interval buttons that
 * carries that kind's five interval privileges. Picking an interval pops that page and either
 * pushes a generated statistics panel or only prints Z reports. Inventory buttons open a product
 * selector that prints an inventory card, or push a stock overview page. Methods that touch the
 * database open a Hibernate session per action and close it in a finally block.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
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
import si.quasara.blagajna.common.cashregister.statistics.gui.SharedTipParametersForm;
import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.TransientStockVisibilityMode;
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
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.PrintUtils;

/**
 * Swing panel whose centre holds the page stack; every page except the condensed stock overview is
 * wrapped in a margin panel through addPanelWithMargin.
 */
public class SalesStatisticsForm extends JPanel {

	/**
	 * Shared page stack. The button menu is added first and stays at the bottom, the interval page
	 * and result pages are pushed on top, and Back or showStatistics removes the top page with
	 * pop.
	 */
	private JStackPanel stackPanel = new JStackPanel();

	public SalesStatisticsForm() {
		// The menu is pushed before the stack is placed in the centre, so the stack already has
		// its first page when it is first shown.
		super(new BorderLayout());
		addPanelWithMargin(createStatisticTypeButtonPanel());
		add(stackPanel);
	}

	private JPanel createStatisticTypeButtonPanel() {
		// Two-column grid with 10-pixel gaps; buttons fill it row by row in the order they are
		// added, and buttons whose module or setting is off are never added.
		JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));

		MgButton forCurrentUser = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ForCurrentUser", "For current user"),
				Privilege.STATISTICS_BY_USER);
		// Each interval-based button passes its five privileges in a fixed order: current sales
		// interval, previous sales interval, current month, previous month, date interval. They
		// become the privileges of the matching buttons on the interval page. The returned panel
		// is discarded because the method pushes it itself.
		forCurrentUser.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_USER,
				Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL, Privilege.STATISTICS_BY_USER_PREVIOUS_SALES_INTERVAL,
				Privilege.STATISTICS_BY_USER_CURRENT_MONTH, Privilege.STATISTICS_BY_USER_PREVIOUS_MONTH,
				Privilege.STATISTICS_BY_USER_DATE_INTERVAL));
		buttonPanel.add(forCurrentUser);

		// The label depends on whether the default party has several organization units, but the
		// action is the same in both cases.
		MgButton forAllUsersOnWorkstation = new MgButton(Party.defaultParty().hasMultipleOrganizationUnits() ? I18n.widgetI18n("SalesStatisticsForm.ForOrganizationUnit", "For organization unit") : I18n.widgetI18n("SalesStatisticsForm.ForThisBusinessUnit", "For local"),
				Privilege.STATISTICS_BY_ORGANIZATION_UNIT);
		forAllUsersOnWorkstation
				.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_ORGANIZATION_UNIT,
						Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_SALES_INTERVAL,
						Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_SALES_INTERVAL,
						Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_MONTH,
						Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_MONTH,
						Privilege.STATISTICS_BY_ORGANIZATION_UNIT_DATE_INTERVAL));
		buttonPanel.add(forAllUsersOnWorkstation);

		MgButton byProductType = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ByProductType", "By product type"),
				Privilege.STATISTICS_BY_PRODUCT_TYPE);
		byProductType
				.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.BY_PRODUCT_TYPES,
						Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL,
						Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_SALES_INTERVAL,
						Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_MONTH,
						Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_MONTH,
						Privilege.STATISTICS_BY_PRODUCT_TYPE_DATE_INTERVAL));
		buttonPanel.add(byProductType);

		MgButton showProductInventoryButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ShowProductInventoryButton", "Inventory for a single product"),
				Privilege.INVENTORY_REPORT_FOR_SINGLE_PRODUCT);
		// Opens the product selector dialog; nothing is pushed on the stack.
		showProductInventoryButton.addActionListener(e -> selectProductType());
		buttonPanel.add(showProductInventoryButton);

		MgButton showInventoryButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ShowInventoryButton", "Inventory for all products"),
				Privilege.INVENTORY_REPORT_FOR_ALL_PRODUCTS);
		// EXCLUDED shows stock without transient entries; the transient button below uses
		// EXCLUSIVE to show only transient entries.
		showInventoryButton.addActionListener(e -> showCondensedStockOverview(TransientStockVisibilityMode.EXCLUDED));

		MgButton showTransientStockButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ShowTransientButton", "Transient stock"), Privilege.VIEW_TRANSIENT_STOCK);
		showTransientStockButton.addActionListener(e -> showCondensedStockOverview(TransientStockVisibilityMode.EXCLUSIVE));

		// When transient stock is in use, both inventory buttons share one cell of the menu
		// through a nested two-column grid. Otherwise only the all-products button is added, and
		// the transient button is built but never placed.
		if (GlobalSettings.getInstance().isTransientlyStockInUse()) {
			JPanel stockPanel = new JPanel(new GridLayout(0, 2, 10, 10));
			stockPanel.add(showInventoryButton);
			stockPanel.add(showTransientStockButton);
			buttonPanel.add(stockPanel);
		} else {
			buttonPanel.add(showInventoryButton);
		}

		MgButton printZReportButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintZReportButtonButton", "Print Z/X report"),
				Privilege.PRINT_Z_REPORT);
		printZReportButton
				.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.PRINT_Z_REPORT,
						Privilege.PRINT_Z_REPORT_CURRENT_SALES_INTERVAL,
						Privilege.PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL, Privilege.PRINT_Z_REPORT_CURRENT_MONTH,
						Privilege.PRINT_Z_REPORT_PREVIOUS_MONTH, Privilege.PRINT_Z_REPORT_DATE_INTERVAL));
		buttonPanel.add(printZReportButton);

		MgButton printBySalesAgentPerHours = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintBySalesAgentPerHours", "Print by sales agent per hours"),
				Privilege.PRINT_BY_SALES_AGENT_PER_HOURS);
		printBySalesAgentPerHours.addActionListener(e -> {
			// A new session is opened for each click and closed in finally, even when building the
			// report fails. The report covers only the current or last sales interval; no interval
			// page is shown.
			Session session = HibernateUtils.createSession();
			try {
				SalesStatisticBySalesAgentsPerHoursReport report = new SalesStatisticBySalesAgentsPerHoursReport(
						SalesIntervalManager.getCurrentOrLastSalesInterval(session), session);
				JasperUtils.showReport(this, I18n.i18n("SalesStatisticsForm.SalesStatisticBySalesAgentsPerHoursReportTitle"),
						report.getJasperPrint());
			} catch (ClassNotFoundException | ColumnBuilderException | JRException e1) {
				// The checked report-building exceptions are rethrown unchecked because
				// ActionListener cannot declare them.
				throw new RuntimeException(e1);
			} finally {
				session.close();
			}
		});
		buttonPanel.add(printBySalesAgentPerHours);

		MgButton myTipButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.MyTip", "My tip"));
		// Null privileges are passed for all five interval buttons, so the My tip interval page
		// gets no privilege for any of them.
		myTipButton.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.MY_TIP, null, null, null, null, null));

		MgButton tipStatisticsButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Tip", "Tip"),
				Privilege.POS_STATISTICS_FOR_ALL_TIPS);
		tipStatisticsButton
				.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.TIP,
						Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_SALES_INTERVAL,
						Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_SALES_INTERVAL,
						Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_MONTH,
						Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_MONTH,
						Privilege.POS_STATISTICS_FOR_ALL_TIPS_DATE_INTERVAL));

		// Both tip buttons are added only when the TIPS module is enabled; the shared-tip button
		// below depends on a separate module.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS)) {
			buttonPanel.add(myTipButton);
			buttonPanel.add(tipStatisticsButton);
		}

		MgButton sharedTipStatisticsButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.SharedTip", "Shared tip"),
				Privilege.POS_STATISTICS_FOR_ALL_TIPS);
		sharedTipStatisticsButton.addActionListener(e -> {
			SharedTipParametersForm parametersForm = new SharedTipParametersForm();
			// Only the "OK" command produces a result. On OK the shared-tip result is pushed above
			// the menu, as the dialog pushed no interval selector.
			parametersForm.addActionListener(e1 -> {
				if (e1.getActionCommand().equals("OK")) {
					addPanelWithMargin(new StatisticsPanelForSharedTip(parametersForm.getDatetimeInterval(), stackPanel,
							parametersForm.getTipPercentage(), parametersForm.getPaymentsTotalPercentage(),
							parametersForm.getWeight(), parametersForm.getMinMinutesAtWork()).generate());
				}
			});
			// The shared-tip flow skips the interval page: the parameters dialog supplies the
			// date-time interval, and on OK the result is pushed directly above the menu.
			MgOptionPane.showCustomContentDialog(this, I18n.i18n("SharedTipParametersForm.Title", "Tip calculation parameters"), parametersForm);
		});

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_CALCULATOR)) {
			buttonPanel.add(sharedTipStatisticsButton);
		}

		// The workstation button needs two conditions: the global setting must be on and more than
		// one workstation must exist. The count query runs once, while the menu is built, in its
		// own session.
		if (GlobalSettings.getInstance().isShowSalesStatisticsForWorkstationButton()) {
			Session session = HibernateUtils.createSession();
			try {
				if (WorkstationDAO.getInstance(session).numberOfWorkstations() > 1) {
					MgButton forWorkstation = new MgButton(I18n.widgetI18n("SalesStatisticsForm.ForWorkstation", "For this workstation"),
							Privilege.STATISTICS_BY_WORKSTATION);
					forWorkstation
							.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.FOR_WORKSTATION,
									Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL,
									Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_SALES_INTERVAL,
									Privilege.STATISTICS_BY_WORKSTATION_CURRENT_MONTH,
									Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_MONTH,
									Privilege.STATISTICS_BY_WORKSTATION_DATE_INTERVAL));
					buttonPanel.add(forWorkstation);
				}
			} finally {
				// Closes the session even if the workstation count query throws.
				session.close();
			}
		}

		MgButton deliveriesCheckoutsStatistics = new MgButton(I18n.widgetI18n("SalesStatisticsForm.DeliveriesCheckoutsStatistics", "Show statistics by delivery dispatches"));
		// Null privileges are passed for all five interval buttons, as with My tip.
		deliveriesCheckoutsStatistics.addActionListener(e -> createSelectDateIntervalButtonPanel(SalesStatisticsType.DELIVERIES_CHECKOUTS, null, null, null, null, null));

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS)) {
			buttonPanel.add(deliveriesCheckoutsStatistics);
		}

		JPanel buttonsWithMenuButton = new JPanel(new BorderLayout(10, 10));
		// The empty label takes one more grid cell after the last button.
		buttonPanel.add(new JLabel()); // creates new row
		buttonsWithMenuButton.add(buttonPanel, BorderLayout.CENTER);

		return new MarginHungryPanel(buttonsWithMenuButton, 100, 75);
	}

	private void processPrintZReport(List<SalesInterval> salesIntervals, Session session) {
		// Runs in list order. Each interval is printed first and its event recorded second, so a
		// print that throws stops the loop before that interval's event is saved. An empty list
		// prints nothing and records nothing.
		for (SalesInterval salesInterval : salesIntervals) {
			printZReport(salesInterval);
			createXReportPrintedEvent(salesInterval, session);
		}
	}

	private void createXReportPrintedEvent(SalesInterval salesInterval, Session session) {
		// The event is saved only when the default party is not MNZ. Each event is committed in
		// its own transaction, so events for earlier intervals stay saved if a later one fails.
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

	// ---[ inventory reports ]---------------------------------------------------------------------

	private void selectProductType() {
		// Shows the product selector in a modal MgDialog; the listener below handles its OK and
		// other commands.
		ProductTypeSelectorForm productTypeSelectorForm = new ProductTypeSelectorForm();
		MgDialog dialog = new MgDialog(this, I18n.i18n("SalesStatisticsForm.ShowProductInventoryTitle", "Print Product Inventory"), true, productTypeSelectorForm);
		productTypeSelectorForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any command other than OK only closes the dialog. On OK, each failed check
				// throws before dispose, so the dialog is left open and nothing is printed.
				if ("OK".equals(e.getActionCommand())) {
					ProductType productType = productTypeSelectorForm.getSelectedProductType();

					if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
						throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryNoInventoryMessage", "Selected product doesn't keep inventory!"));
					}

					if (productType.isPackageOfMultipleProducts()) {
						throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage", "Selected product's inventory is kept by multiple components, can't print inventory card!"));
					}

					// Products hidden from POS inventory can still be printed by users who hold
					// VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES.
					if (!productType.isVisibleInPOSInventory()
							&& !User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
						throw new BusinessException(I18n.i18n("SalesStatisticsForm.NoPermissionToViewStatisticsForThisProductType",
								"You are not allowed to view statistics for this product type."));
					}

					ProductType inventoryProductType;
					// A product whose stock is kept through included product types is resolved to
					// its inventory product type as of now. That type must keep its own stock by
					// product type, or the card is refused with the same multiple-components
					// message.
					if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
						inventoryProductType = productType.getInventoryProductType(new Date());
						if (inventoryProductType.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
							throw new UserException(I18n.i18n("SalesStatisticsForm.ShowProductInventoryMultipleComponentsMessage", "Selected product's inventory is kept by multiple components, can't print inventory card!"));
						}
					} else {
						inventoryProductType = productType;
					}

					printProductInventory(inventoryProductType);
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	private void printProductInventory(ProductType productType) {
		// Prints on the current workstation's POS printer. A draft printer gets the text-mode
		// DraftCondensedProductInventoryReport; any other printer gets the report data through
		// PrintUtils, with a job name that includes the product name.
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();

		CondensedProductInventoryReportData reportData = new CondensedProductInventoryReportData(productType);

		if (PrintUtils.isDraftPrinter(posPrinter)) {
			DraftCondensedProductInventoryReport report = new DraftCondensedProductInventoryReport(posPrinter, reportData);
			report.printOnPosPrinter();
		} else {
			PrintUtils.print(reportData, posPrinter, "Condensed product inventory report for " + productType.getName());
		}
	}

	private void showCondensedStockOverview(TransientStockVisibilityMode transientStockVisibilityMode) {
		// The inventory form is pushed without a MarginHungryPanel; a 10-pixel empty border serves
		// as its only margin. Deleted entries are hidden before the form is shown.
		InventoryEntriesForm inventoryEntriesForm = new InventoryEntriesForm(true, transientStockVisibilityMode);
		inventoryEntriesForm.getSuperTable().setDeletedEntriesVisible(false);
		inventoryEntriesForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		stackPanel.add(inventoryEntriesForm);
	}


	private void addPanelWithMargin(JComponent panel) {
		// Wraps a page in a margin panel whose width percentage depends on the screen width and
		// whose other value is fixed at 90, then pushes it on the stack.
		JPanel marginHungryPanel = new MarginHungryPanel(panel, getWidthPercentage(), 90);
		stackPanel.add(marginHungryPanel);
	}

	private int getWidthPercentage() {
		// Narrower screens get a larger share. For example, a 1024-pixel-wide screen gives 95,
		// 1280 gives 93 and 1920 gives 90.
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		if (screenWidth <= 1024) {
			return 95;
		} else if (screenWidth <= 1400) {
			return 93;
		} else {
			return 90;
		}
	}

	// ---[ pick date interval button panel ]-------------------------------------------------------

	private JPanel createSelectDateIntervalButtonPanel(SalesStatisticsType salesStatisticsType, Privilege currentSalesIntervalPrivilege, Privilege previousSalesIntervalPrivilege, Privilege currentMonthPrivilege, Privilege previousMontPrivilege, Privilege dateIntervalPrivilege) {
		// Builds the interval page for one statistics kind, pushes it through addPanelWithMargin
		// and returns it. Every button on it calls showStatistics, which first pops this page.
		JPanel panel = new JPanel(new BorderLayout(10, 10));

		// set up buttons
		JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 10, 10));

		// The today, yesterday, this-month and last-month buttons pass a null interval; the
		// interval for these is worked out later from the interval type.
		MgButton forToday = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalToday", "For today"), currentSalesIntervalPrivilege);
		forToday.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStatistics(salesStatisticsType, SalesStatisticsIntervalType.TODAY, null);
			}
		});
		buttonPanel.add(forToday);

		MgButton forYesterday = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalYesterday", "For yesterday"), previousSalesIntervalPrivilege);
		forYesterday.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStatistics(salesStatisticsType, SalesStatisticsIntervalType.YESTERDAY, null);
			}
		});
		buttonPanel.add(forYesterday);

		MgButton forThisMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalThisMonth", "For this month"), currentMonthPrivilege);
		forThisMonth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStatistics(salesStatisticsType, SalesStatisticsIntervalType.THIS_MONTH, null);
			}
		});
		buttonPanel.add(forThisMonth);

		MgButton forLastMonth = new MgButton(I18n.widgetI18n("SalesStatisticsForm.IntervalLastMonth", "For last month"), previousMontPrivilege);
		forLastMonth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showStatistics(salesStatisticsType, SalesStatisticsIntervalType.LAST_MONTH, null);
			}
		});
		buttonPanel.add(forLastMonth);

		final JDateIntervalTimeHideableChooser dateIntervalChooser = new JDateIntervalTimeHideableChooser();
		// The date interval chooser takes the next grid cell, to the left of the Print for
		// interval button.
		buttonPanel.add(dateIntervalChooser, BorderLayout.SOUTH);

		MgButton statisticsByDateInterval = new MgButton(I18n.widgetI18n("SalesStatisticsForm.PrintForIntervalButton", "Print for interval"), dateIntervalPrivilege);
		statisticsByDateInterval.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser's interval is read when the button is clicked, not when the page is
				// built, so later edits in the chooser are used.
				showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL,
						dateIntervalChooser.getDateTimeInterval());
			}
		});
		buttonPanel.add(statisticsByDateInterval);
		// With two columns, the cells run today and yesterday, this month and last month, chooser
		// and Print for interval. The empty label then fills the left cell of the fourth row, so
		// the joined button sits under Print for interval.
		if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
			JLabel joinedZReportDummyLabel = new JLabel("");
			buttonPanel.add(joinedZReportDummyLabel);
		}
		if (salesStatisticsType.equals(SalesStatisticsType.PRINT_Z_REPORT)) {
			MgButton statisticsByDateIntervalJoined = new MgButton(I18n.widgetI18n("SalesStatisticsForm.JoinedPrintForIntervalButton", "Joined Print for interval"),
					dateIntervalPrivilege);
			statisticsByDateIntervalJoined.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The extra true argument makes a Z report print once for the whole chosen
					// interval instead of once per sales interval.
					showStatistics(salesStatisticsType, SalesStatisticsIntervalType.DATE_INTERVAL,
							dateIntervalChooser.getDateTimeInterval(), true);
				}
			});
			buttonPanel.add(statisticsByDateIntervalJoined);
		}

		panel.add(new MarginHungryPanel(buttonPanel, 100, 80), BorderLayout.CENTER);

		// add back button
		MgButton backButton = new MgButton(I18n.widgetI18n("SalesStatisticsForm.Back", "Back"));
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes this interval page, which shows the page beneath it again, normally the
				// menu.
				stackPanel.pop();
			}
		});
		// Fixed 165 by 40 pixel size for the Back button, which is right-aligned at the bottom of
		// the page.
		backButton.setPreferredSize(new Dimension(165, 40));
		RightAlignedPanel backButtonPanel = new RightAlignedPanel(backButton);
		panel.add(backButtonPanel, BorderLayout.PAGE_END);

		addPanelWithMargin(panel);

		return panel;
	}

	// ---[ statistics panel ]----------------------------------------------------------------------

	private void showStatistics(SalesStatisticsType salesStatisticsType, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
		// Non-joined variant, used by every button except the joined Z report button.
		showStatistics(salesStatisticsType, salesStatisticsIntervalType, dateTimeInterval, false);
	}

	private void showStatistics(SalesStatisticsType salesStatisticsType, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, boolean joinedPrintZReport) {
		// The interval page is popped first, so results replace it. Product-type statistics push
		// nothing until their dialog is confirmed, so cancelling leaves the menu visible. Z
		// reports only print and push nothing.
		stackPanel.pop();
		switch (salesStatisticsType) {
			case FOR_ORGANIZATION_UNIT:
				addPanelWithMargin(
						new StatisticsPanelForAllUsersOnCurrentOrgUnit(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
				break;
			case FOR_USER:
				addPanelWithMargin(
						new StatisticsPanelForCurrentUser(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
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
			case MY_TIP:
				addPanelWithMargin(new StatisticsPanelForMyTip(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
				break;
			case TIP:
				addPanelWithMargin(
						new StatisticsPanelForTip(salesStatisticsIntervalType, dateTimeInterval, stackPanel).generate());
				break;
			case PRINT_Z_REPORT:
				// Joined printing sends the whole date-time interval to ZReport in one call.
				// Otherwise each sales interval found in the range gets its own Z report and print
				// event.
				if (joinedPrintZReport) {
					showZReport(dateTimeInterval);
				} else {
					showZReport(salesStatisticsIntervalType, dateTimeInterval);
				}
				break;
			default:
				throw new IllegalStateException("No such SalesStatisticsType!");
		}
	}

	private void showZReport(DateTimeInterval dateTimeInterval) {
		ZReport.print(dateTimeInterval);
	}

	private void showZReport(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
		// One session serves both the sales-interval lookup and the saving of the print events,
		// and it is closed even when printing throws.
		Session session = HibernateUtils.createSession();
		try {
			List<SalesInterval> salesIntervals = getSalesIntervals(salesStatisticsIntervalType, dateTimeInterval, session);
			processPrintZReport(salesIntervals, session);
		} finally {
			session.close();
		}
	}

	private List<SalesInterval> getSalesIntervals(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, Session session) {
		// Only DATE_INTERVAL uses the interval passed in. For every other type the passed value is
		// null and is replaced by a range that StatisticsPanel derives from the organization unit
		// settings.
		if (salesStatisticsIntervalType != SalesStatisticsIntervalType.DATE_INTERVAL) {
			dateTimeInterval = StatisticsPanel
					.getDateIntervalDependantOnOrganizationUnitSettings(session, salesStatisticsIntervalType);
		}
		// Returns the sales intervals that started inside the range for the current organization
		// unit. An empty result leads to no Z report being printed.
		return SalesIntervalDAO.getInstance(session)
				.findAllStartedInInterval(dateTimeInterval, Party.currentOrganizationUnit());
	}

	private void showStatisticsByProductTypes(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval) {
		// Asks which extra document types to include before building the product-type statistics;
		// several of the five listed types may be chosen at once.
		MgLabel label = new MgLabel(I18n.widgetI18n("SalesStatisticsForm.IncludeDocumentsLabel",
				"Include additional documents"));
		final JSelectField selectField = new JSelectField();
		selectField.setVerticalLayout(true);
		selectField.setRenderer(new DefaultTextRenderer());
		selectField.setMultipleSelection(true);
		DocumentType[] documentTypes = {DocumentType.REPRESENTATION, DocumentType.DISPATCH_DOCUMENT,
				DocumentType.INTERNAL_CONSUMPTION, DocumentType.CONSUMPTION, DocumentType.WRITE_OFF};
		selectField.setOptions(documentTypes);

		final JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.add(label, BorderLayout.PAGE_START);
		mainPanel.add(selectField, BorderLayout.CENTER);

		JPanel optionsPanel = new JPanel(new GridLayout(2, 1));
		optionsPanel.add(new MgLabel(I18n.widgetI18n("SalesStatisticsForm.AdditionalOptionsLabel", "Additional options")));
		final MgCheckBox groupByProductTypeGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("SalesStatisticsForm.GroupByProductTypeGroups", "Group by product type groups"));
		optionsPanel.add(groupByProductTypeGroupsCheckBox);
		// The grouping checkbox is shown only when product type groups are in use, but its state
		// is still read on OK.
		if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
			mainPanel.add(optionsPanel, BorderLayout.PAGE_END);
		}


		final OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);

		final MgDialog dialog = new MgDialog(this, I18n.i18n("SalesStatisticsForm.IncludeDocumentsTitle", "Documents"), okCancelPanel);
		okCancelPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden before the statistics panel is generated and pushed. On
				// cancel nothing is pushed, so the menu underneath is visible again.
				dialog.setVisible(false);
				if ("OK".equals(e.getActionCommand())) {
					showStatisticsByProductTypes(selectField.getSelectedOptions(), salesStatisticsIntervalType, dateTimeInterval, groupByProductTypeGroupsCheckBox.isSelected());
				}
			}
		});
		dialog.setVisible(true);
	}

	private void showStatisticsByProductTypes(Set<DocumentType> additionalDocumentTypes, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, boolean groupByProductTypeGroups) {
		// Passes the chosen document types, the interval type, the interval and the grouping flag
		// to StatisticsPanelByProductTypes, and pushes the panel it generates.
		addPanelWithMargin(
				new StatisticsPanelByProductTypes(additionalDocumentTypes, salesStatisticsIntervalType, dateTimeInterval, groupByProductTypeGroups, stackPanel).generate());
	}


	// ---[ event broadcasting support ]------------------------------------------------------------

	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in the listenerList inherited from JComponent, under the
		// ActionListener key.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		// Builds one ACTION_PERFORMED event with this panel as source and delivers it to each
		// registered listener in the array returned by listenerList.
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener actionListener : actionListeners) {
			actionListener.actionPerformed(actionEvent);
		}
	}

}
