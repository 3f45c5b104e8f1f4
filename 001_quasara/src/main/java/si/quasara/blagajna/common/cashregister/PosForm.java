package si.quasara.blagajna.common.cashregister;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.GenericJDBCException;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.statistics.SalesStatisticsForm;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ConditionallyCloseable;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.inventory.TransientlyStockManager;
import si.quasara.blagajna.inventory.gui.EnterTransientlyStockForm;
import si.quasara.blagajna.inventory.gui.TransientlyStockEntry;
import si.quasara.blagajna.mealregistration.MealConsumptionPreview;
import si.quasara.blagajna.mealregistration.MealConsumptionPreviewListener;
import si.quasara.blagajna.mealregistration.gui.CustomerMealRegistrationForm;
import si.quasara.blagajna.mealregistration.gui.MealsDispatchingForm;
import si.quasara.blagajna.order.RecurringChargeService;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.delivery.DeliveriesCheckoutForm;
import si.quasara.blagajna.order.gui.UninvoicedDispatchDocumentsForm;
import si.quasara.blagajna.order.gui.touchscreen.InactiveProductsForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderpreparation.OrderPreparationForm;
import si.quasara.blagajna.order.wsorder.ThermPaperOrderForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.registration.gui.ShowRegistrationsForm;
import si.quasara.blagajna.rule.data.ManualRule;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.gui.FinishSalesIntervalTask;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPane.MessageType;
import si.quasara.common.gui.mgwidget.MgOptionPane.OptionType;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.ui.MgPopupMenu;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchScreenUtils;

public class PosForm extends JPanel {

	private ButtonsPanel buttonsPanel = new ButtonsPanel();

	private JPanel form;
	private boolean formIsSingleInstance;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private OpenOrdersForm openOrdersForm;

	public PosForm() {
		super(new BorderLayout(0, 8));
		add(buttonsPanel, BorderLayout.NORTH);
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		add(cardPanel, BorderLayout.CENTER);
		TouchScreenUtils.decorate(this);
		showOrdersForm();
	}

	private OpenOrdersForm showOrdersForm() {
		return showOrdersForm(null);
	}

	public OpenOrdersForm showOrdersForm(SalesOrderDAO.Mode mode) {
		if (Workstation.currentWorkstation().getDefaultInventory() == null) {
			UserExceptionDialog.showError(new UserException(
					I18n.i18n("CashRegisterForm.NoDefaultInventoryForWorkstationError",
							"This workstation doesn't have an associated inventory.\nPlease set the default inventory in workstation settings.")));
			return null;
		}
		if (User.currentUser().isClockInRequiredBeforeSale()) {
			Session session = HibernateUtils.createSession();
			try {
				if (!WorkLogEntryDAO.isClockedIn(User.currentUser(), session)) {
					showWorkTimeForm();
					return null;
				}
			}
			finally {
				session.close();
			}
		}
		getOpenOrdersForm();
		if (mode != null) {
			openOrdersForm.getOrdersTable().setMode(mode);
		}
		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "Sales");
		showForm(openOrdersForm, true);
		return openOrdersForm;
	}

	private OpenOrdersForm getOpenOrdersForm() {
		if (openOrdersForm==null) {
			openOrdersForm = new OpenOrdersForm();
			openOrdersForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("Logout".equals(e.getActionCommand())) {
						fireActionPerformed("Logout");
					}
				}
			});
		}
		return openOrdersForm;
	}

	private void showWorkTimeForm() {
		WorkTimeForm workTimeForm = new WorkTimeForm();
		workTimeForm.addActionListener(new ForwardingActionListener(this, "WorkLogEventLogged"));
		workTimeForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Close".equals(e.getActionCommand())) {
					showForm(null);
				}
				else if ("UsersChangeAcquireStatusChanged".equals(e.getActionCommand())) {
					buttonsPanel.updateTillsButtonText();
				}
			}
		});
		showForm(workTimeForm);
	}

	private void showOrderPreparationForm() {
		OrderPreparationForm form = new OrderPreparationForm();
		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Close".equals(e.getActionCommand()) && !User.currentUser().isNull()) {
					showOrdersForm();
				}
			}
		});
		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "OrderPreparation");
		showForm(form);
	}

	private void showForm(JPanel form) {
		showForm(form, false);
	}

	private void showForm(JPanel form, boolean singleInstance) {
		if (form==null) {
			showOrdersForm();
			return;
		}
		if (!formIsSingleInstance && this.form!=null) {
			System.out.println("REMOVING FORM " + this.form);
			cardPanel.remove(this.form);
		}
		this.form = form;
		this.formIsSingleInstance = singleInstance;
		if (!singleInstance || !cardPanelContains(form)) {
			cardPanel.add(form, form.getClass().getName());
		}
		cardLayout.show(cardPanel, form.getClass().getName());
		PosDisplay.getInstance().showOrganizationUnitName();
	}

	private boolean cardPanelContains(JPanel form) {
		for (Component component : cardPanel.getComponents()) {
			if (component==form) {
				return true;
			}
		}
		return false;
	}

	public boolean canClose() {
		if (form instanceof ConditionallyCloseable) {
			ConditionallyCloseable conditionallyCloseable = (ConditionallyCloseable) form;
			return conditionallyCloseable.canClose();
		}
		return true;
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList
				.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	private class ButtonsPanel extends JPanel {

		private JPanel mainPanel;
		private MgButton salesButton;
		private MgButton salesStatisticsButton;
		private MgButton workTimeButton;
		private MgButton beginSalesButton;
		private MgButton finishSalesButton;
		private MgButton ordersDeliveryButton;
		private MgButton settingsButton;
		private MgButton menuButton;
		private MgButton exitButton;
		private MgButton cardsButton;
		private MgButton tillsButton;
		private MgButton otherButton;
		private MgButton orderThermPaperButton;
		private MgButton mealRegistrationsButton;
		private MgButton checkoutDeliveriesButton;
		private BroadcastListener broadcastListener;

		public ButtonsPanel() {
			super(new BorderLayout());
			add(mainPanel);
			mainPanel.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireActionPerformed("Logout");
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			mainPanel.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireActionPerformed("Menu");
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			broadcastListener = new MyBroadcastListener();
			menuButton.addActionListener(new ForwardingActionListener(PosForm.this));
			menuButton.setVisible(User.currentUser().hasPrivilege(Privilege.MANAGER_MENU));
			exitButton.addActionListener(new ExitActionListener());
			salesButton.addActionListener(new SalesActionListener());
			ordersDeliveryButton.addActionListener(new OrderDeliveryActionListener());
			workTimeButton.addActionListener(new WorkTimeActionListener());
			salesStatisticsButton.addActionListener(new StatisticsActionListener());
			beginSalesButton.addActionListener(new BeginSalesActionListener());
			finishSalesButton.addActionListener(new FinishSalesActionListener());
			mealRegistrationsButton.addActionListener(new MealRegistrationsActionListener());
			settingsButton.addActionListener(new SettingsActionListener());
			cardsButton.addActionListener(new CardsActionListener());
			tillsButton.addActionListener(new TillsActionListener());
			orderThermPaperButton.addActionListener(new ThermPaperOrderListener());
			checkoutDeliveriesButton.addActionListener(new CheckoutDeliveriesListener());
			configureOtherButton();
			boolean sellingInProgress = SalesIntervalManager.isSellingInProgress();
			setSaleInProgress(sellingInProgress);
			for (Component component : mainPanel.getComponents()) {
				if (component instanceof MgButton) {
					MgButton button = (MgButton) component;
					decorateButton(button);
				}
			}
			ordersDeliveryButton.setVisible(false);
			tillsButton.setVisible(false);
			updateTillsButtonText();
			settingsButton.setVisible(!OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform());
			mealRegistrationsButton.setVisible(OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform());
			cardsButton.setVisible(CardPluginFactory.getCardPlugin().isCardsButtonEnabled());
			orderThermPaperButton.setVisible(Party.defaultParty().isInSlovenia() && !Branding.isMicroPos());
			checkoutDeliveriesButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS));

			MgWidgetUtils.focusFirstComponent(this);
		}

		private void updateTillsButtonText() {
			if (User.currentUser().hasAcquiredSpareChange(Party.currentOrganizationUnit())) {
				tillsButton.setWidgetI18n(I18n.widgetI18n("PosForm.TillsButton.ReturnTill", "Return till"));
			} else {
				tillsButton.setWidgetI18n(I18n.widgetI18n("PosForm.TillsButton.AcquireTill", "Acquire till"));
			}
		}


		private void configureOtherButton() {
			final List<MgButton> buttons = createOtherButtons();
			if (buttons.isEmpty()) {
				otherButton.setVisible(false);
				return;
			}
			otherButton.setIcon(new ArrowIcon(otherButton, false));
			otherButton.addMouseListener(new MouseAdapter() {
				private JPopupMenu popup;
				@Override
				public void mousePressed(MouseEvent e) {
					if (popup==null) {
						popup = createPopupMenu(buttons);
					}
					if (!popup.isVisible()) {
						popup.pack();
						popup.show(otherButton, 0, otherButton.getHeight());
					}
				}
			});
		}

		private JPopupMenu createPopupMenu(List<MgButton> buttons) {
			if (buttons.isEmpty()) {
				return null;
			}
			JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
			for (MgButton button : buttons) {
				panel.add(button);
			}
			TouchScreenUtils.decorate(panel);
			final MgPopupMenu popup = new MgPopupMenu();
			popup.setLayout(new BorderLayout());
			popup.add(panel);
			final ActionListener listener = new OtherButtonsListener();
			decorateButtons(panel.getComponents(), new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					popup.setVisible(false);
					listener.actionPerformed(e);
				}
			});
			return popup;
		}

		private List<MgButton> createOtherButtons() {
			List<MgButton> buttons = new ArrayList<MgButton>();

			boolean mealRegistrationsEnabled = OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS);

			if (mealRegistrationsEnabled && OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform()) {
				MgButton settingsBtn = new MgButton(I18n.i18n("CashRegisterForm.SettingsButton.Text", "Settings"), "Settings");
				buttons.add(settingsBtn);
			}

			if (OrganizationUnitSettings.getInstance().isProductReturnAllowed()) {
				MgButton productReturnButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.ProductReturnButton", "Complaint/Return"), Privilege.PRODUCT_RETURN, "ProductReturn");
				buttons.add(productReturnButton);
			}
			
			Session session = HibernateUtils.createSession();
			try {
				Catalog catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
				if (catalog!=null && catalog.hasManuallyActivatedPriceLists()) {
					MgButton activePriceListsButton = new MgButton(I18n.widgetI18n("CashRegisterForm.ActivePriceListsButton", "Active price lists"), Privilege.SET_DEFAULT_PRICELIST, "ActivePriceLists");
					buttons.add(activePriceListsButton);
				}
			}
			finally {
				session.close();
			}

			if (Workstation.currentWorkstation().isShowUnpaidInvoicesButton()) {
				MgButton openTabButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.CustomersWithOpenTabsButton", "Customers with open tabs"), Privilege.VIEW_CUSTOMERS_WITH_OPEN_TAB, "CustomersWithOpenTabs");
				buttons.add(openTabButton);
			}
			if (Workstation.currentWorkstation().isShowRemoveFromSalesButton()) {
				buttons.add(
						new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.InactiveCatalogEntries", "Remove\nfrom sales"),
								Privilege.REMOVE_PRODUCTS_FROM_SALES, "ShowInactiveCatalogEntries"));
			}
			if (Workstation.currentWorkstation().isRecurringChargesEnabled()) {
				buttons.add(new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ProcessRecurringCharges", "Process recurring\ncharges"), "ProcessRecurringCharges"));
			}
			if (GlobalSettings.getInstance().isTransientlyStockInUse()) {
				buttons.add(new MgButton(
						I18n.widgetI18n("SalesOrderButtonsPanel.TransientlyStock", "Enter\ntransiently\nstock"),
								Privilege.ENTER_TRANSIENTLY_STOCK, "EnterTransientlyStock"));
			}

			if (mealRegistrationsEnabled) {
				buttons.add(new MgButton(
						I18n.widgetI18n("POSForm.Registrations", "Registrations"), "ShowRegistrations"));
				if (!OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform()) {
					buttons.add(new MgButton(
							I18n.widgetI18n("POSForm.MealRegistrations", "Meal registrations"), "ShowMealRegistrations"));
				}
				buttons.add(new MgButton(
						I18n.widgetI18n("POSForm.MealsDispatching", "Meals dispatching"), "ShowMealDispatchingForm"));
			}

			return buttons;
		}

		private void decorateButtons(Component[] components, ActionListener actionListener) {
			for (Component component : components) {
				if (component instanceof AbstractButton) {
					AbstractButton button = (AbstractButton) component;
					button.setFocusable(false);
					button.setMargin(new Insets(0, 0, 0, 0));
					button.addActionListener(actionListener);
				}
			}
		}

		private void decorateButton(MgButton button) {
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setFontSizeFactor(0.85f);
			if (!Workstation.currentWorkstation().isShowIconsInPos() && button != otherButton) {
				button.setIconVisible(false);
			}
		}

		void setSaleInProgress(boolean salesBegun) {
			beginSalesButton.setVisible(!salesBegun);
			finishSalesButton.setVisible(salesBegun);
		}

		@Override
		public void addNotify() {
			BroadcastingSystem.getInstance().addListener(broadcastListener);
			super.addNotify();
		}

		@Override
		public void removeNotify() {
			BroadcastingSystem.getInstance().removeListener(broadcastListener);
			super.removeNotify();
		}

		private class MyBroadcastListener implements BroadcastListener {
			@Override
			public void eventReceived(BroadcastEvent event) {
				switch (event.getType()) {
					case BEGIN_SALES:
						if (Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
							setSaleInProgress(true);
						}
						break;
					case FINISH_SALES:
						if (Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
							setSaleInProgress(false);
						}
						break;
				}
			}
		}

		private class ExitActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(exitButton, I18n.i18n("CashRegisterForm.ConfirmExitDialog.Message", "Do you really want to exit the application?"),
						I18n.i18n("CashRegisterForm.ConfirmExitDialog.Title", "Exit application"), OptionType.YES_NO_OPTION, false);
				if (answer == MgOptionPaneAnswer.YES) {
					System.exit(0);
				}
			}
		}

		private class SalesActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOrdersForm();
			}
		}

		private class OrderDeliveryActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				showOrderPreparationForm();
			}
		}

		private class WorkTimeActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				showWorkTimeForm();
			}
		}

		private class StatisticsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				SalesStatisticsForm salesStatisticsForm = new SalesStatisticsForm();
				salesStatisticsForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("Close".equals(e.getActionCommand())) {
							showForm(null);
						}
					}
				});
				showForm(salesStatisticsForm);
			}
		}

		private class BeginSalesActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				VatChangeManager.getInstance().showDialogIfNecessary(beginSalesButton);
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(beginSalesButton, I18n.i18n("BeginSalesConfirmationDialog.ConfirmationQestion", "Are you sure you want to begin sales?"),
						I18n.i18n("BeginSalesConfirmationDialog.Title", "Sales begin confirmation"), OptionType.OK_CANCEL_OPTION, MessageType.WARNING_MESSAGE, false);
				if (answer == MgOptionPaneAnswer.OK) {
					SalesIntervalManager.startSelling();
					setSaleInProgress(true);
				}
			}

		}

		private class FinishSalesActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!SalesIntervalManager.isSalesIntervalDurationValid()) {
					SalesIntervalGuiUtils.handleSalesIntervalTooOld(openOrdersForm);
					return;
				}
				Session session = HibernateUtils.createSession();
				try {
					checkOpenOrders(session);
					List<IdNameSummary> clockedInParties = WorkLogEntryDAO.getInstance(session).findAllClockedInUsersInOrgUnit(Party.currentOrganizationUnit());
					if (!clockedInParties.isEmpty() && !User.currentUser().hasPrivilege(Privilege.END_SALE_DESPITE_CLOCKED_IN_USERS)) {
						throw new UserException(I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfClockedInUsers", "You can't finish sales because the following users are still clocked in:")
								+ "\n" + StringUtils.build(clockedInParties, ", ", ", ", "name"));
					}
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(finishSalesButton,
							(clockedInParties.isEmpty() ? "" : I18n.i18n("FinishSalesConfirmationDialog.ClockedInUsersWarrning", "The following users are clocked in:") + "\n\n" + StringUtils.build(clockedInParties, ", ", ", ", "name") + "\n\n")
							+ I18n.i18n("FinishSalesConfirmationDialog.ConfirmationQestion", "Are you sure you want to finish sales?"),
							I18n.i18n("FinishSalesConfirmationDialog.Title", "Sales finish confirmation"),
							OptionType.YES_NO_OPTION, MessageType.QUESTION_MESSAGE);
					if (answer == MgOptionPaneAnswer.YES) {
						LongRunningTaskUtils.runTask(PosForm.this, new FinishSalesIntervalTask() {
							@Override
							public void performAfterCompletion() {
								super.performAfterCompletion();
								if (!OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
									EventQueue.invokeLater(new Runnable() {
										@Override
										public void run() {
											MgOptionPane.showConfirmDialog(null, I18n.i18n("FinishSalesSuccessDialog.Message", "You have successfully finished sales."),
													I18n.i18n("FinishSalesSuccessDialog.Title", "Success"), OptionType.OK_OPTION, MessageType.INFORMATION_MESSAGE);
										}
									});
								}
							}

							@Override
							protected void performFinish() {
								Date now = new Date();
								Date stockUpdateTimestamp = null;
								Session session = HibernateUtils.createSession();
								try {
									SalesInterval salesInterval = SalesIntervalManager.getCurrentSalesInterval(session);
									if (salesInterval != null) {
										stockUpdateTimestamp = SalesIntervalManager.getStockUpdateTimestamp(salesInterval);
									}
									session.beginTransaction();
									salesInterval = SalesIntervalManager.stopSelling(session, now, stockUpdateTimestamp);
									session.getTransaction().commit();
									setSaleInProgress(false);
									if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
										ZReport.print(salesInterval);
									} else {
										ZReport.printSalesFinishedInformation(salesInterval);
									}
								}
								catch (GenericJDBCException ex) {
									Transaction tx = session.getTransaction();
									if (tx!=null && tx.isActive()) {
										tx.rollback();
									}
									SalesIntervalManager.handleSalesIntervalConstraintsException(ex);
								}
								finally {
									session.close();
								}
							}
						});
					}
				}
				finally {
					session.close();
				}
			}

			private void checkOpenOrders(Session session) {
				if (!OrganizationUnitSettings.getInstance().isSaleFinishDespiteOpenedOrdersAllowed()) {
					List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).findAllOpenOrders(VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
					if (!openOrders.isEmpty()) {
						showOpenOrdersDialog(PosForm.this);
						OpenOrdersForm openOrdersForm = getOpenOrdersForm();
						openOrdersForm.closeOrderForm();
						showOrdersForm(SalesOrderDAO.Mode.ALL_OPEN_ORDERS);
						throw new AbortActionException();
					}
				}
			}
		}
		private class MealRegistrationsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				handleShowMealRegistrationsForm();
			}
		}
		private void handleShowMealRegistrationsForm() {
			CustomerMealRegistrationForm form = new CustomerMealRegistrationForm() {
				@Override
				@NotNull
				public DateTimeInterval getDateInterval() {
					return new DateTimeInterval(DateUtils.today(), null);
				}
			};
			form.setMealRegistrationsListener(new CustomerMealRegistrationForm.MealRegistrationsListener() {

				@Override
				public void orderCreated(SalesOrder order) {
					if (showOrdersForm() == null) {
						return;
					}
					openOrdersForm.refresh(false);
					if (order!=null) {
						openOrdersForm.showOrderForm(order);
					}
				}
			});
			form.setMealConsumptionPreviewListener(new MealConsumptionPreviewListenerImpl(form));
			PosForm.this.showForm(form, false);
		}
		private class SettingsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				final SettingsForm settingsForm = new SettingsForm();
				final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("CashRegisterForm.SettingsForm.Title", "Settings"), true, settingsForm);
				dialog.setIcon(AdvantikConstants.getIcon("User Business Male 3 Configuration", 48));
				settingsForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("OK".equals(e.getActionCommand())
								|| "Cancel".equals(e.getActionCommand())) {
							dialog.dispose();
						}
					}
				});
				dialog.setSizeAndPositionSaveable(false);
				dialog.setResizable(false);
				dialog.setVisible(true);
			}
		}

		private class CardsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				CardsForm cardsForm = new CardsForm();
				cardsForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("Close".equals(e.getActionCommand())) {
							showForm(null);
						} else if ("CardFilled".equals(e.getActionCommand())) {
							if (openOrdersForm != null) {
								openOrdersForm.reloadSelectedCard();
							}
						}
					}
				});
				MarginHungryPanel panel = new MarginHungryPanel(cardsForm, 90, 90);
				showForm(panel);
			}
		}

		private class ThermPaperOrderListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThermPaperOrderForm paperOrderForm = new ThermPaperOrderForm();
				final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("ThermPaperOrderForm.Title", "Order thermal paper"), true, paperOrderForm);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				paperOrderForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("Close".equals(e.getActionCommand())) {
							dialog.dispose();
						}
					}
				});
				dialog.setVisible(true);
			}
		}

		private class TillsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean hasAcquiredChange = User.currentUser().hasAcquiredSpareChange(Party.currentOrganizationUnit());
				if (User.currentUser().isHandleTillOnWorktimeRegistration()) {
					if (!hasAcquiredChange) {
						throw new BusinessException(I18n.i18n("TillsAction.UserCanAcquireTillOnWorkTimeRegistration", "You can acquire till only when you clock in"));
					} else {
						throw new BusinessException(I18n.i18n("TillsAction.UserCanReturnTillOnWorkTimeRegistration", "You can return till only when you clock out"));
					}
				}
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					User user = HibernateUtils.loadInSession(session, User.currentUser());
					if (hasAcquiredChange) {
						TillUtils.returnTill(user, PosForm.this, session);
					} else {
						TillUtils.acquireTill(user, PosForm.this, session);
						showOrdersForm();
					}
					tx.commit();
					Globals.getInstance().refreshUser();
					updateTillsButtonText();
				} finally {
					session.close();
				}
			}
		}
		private class CheckoutDeliveriesListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				final DeliveriesCheckoutForm form = new DeliveriesCheckoutForm();
				final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("DeliveriesCheckoutForm.Title", "Deliveries checkout"), true, form);
				form.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("Cancel".equals(e.getActionCommand())) {
							dialog.dispose();
						} else if ("Close".equals(e.getActionCommand())) {
							dialog.dispose();
						}
					}
				});
				dialog.setVisible(true);
			}
		}
		{
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
}
// IMPORTANT!! DO NOT edit this method OR call it in your code!
private void $$$setupUI$$$() {
mainPanel = new JPanel();
mainPanel.setLayout(new GridLayoutManager(1, 15, new Insets(0, 0, 0, 0), 0, -1));
mainPanel.setOpaque(false);
salesButton = new MgButton();
salesButton.setActionCommand("Sales");
salesButton.setFocusTraversalPolicyProvider(false);
salesButton.setHorizontalAlignment(0);
salesButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Checkout Blue Edit.png")));
salesButton.setOpaque(false);
salesButton.setPrivilegeConstant("SALE");
salesButton.setText("POS Sales");
salesButton.setMnemonic('P');
salesButton.setDisplayedMnemonicIndex(0);
salesButton.setToolTipText("Opens a window for creating orders and issuing receipts, etc.");
salesButton.setZz_i18n("CashRegisterForm.SalesButton");
mainPanel.add(salesButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
beginSalesButton = new MgButton();
beginSalesButton.setActionCommand("BeginSales");
beginSalesButton.setHorizontalAlignment(0);
beginSalesButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Checkout Blue Check.png")));
beginSalesButton.setOpaque(false);
beginSalesButton.setPrivilegeConstant("BEGIN_SALE");
beginSalesButton.setText("Begin Sales");
beginSalesButton.setMnemonic('B');
beginSalesButton.setDisplayedMnemonicIndex(0);
beginSalesButton.setZz_i18n("CashRegisterForm.BeginSalesButton");
mainPanel.add(beginSalesButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
finishSalesButton = new MgButton();
finishSalesButton.setActionCommand("FinishSales");
finishSalesButton.setHorizontalAlignment(0);
finishSalesButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Checkout Blue Stop.png")));
finishSalesButton.setOpaque(false);
finishSalesButton.setPrivilegeConstant("END_SALE");
finishSalesButton.setText("Finish Sales");
finishSalesButton.setMnemonic('F');
finishSalesButton.setDisplayedMnemonicIndex(0);
finishSalesButton.setVerticalTextPosition(0);
finishSalesButton.setZz_i18n("CashRegisterForm.FinishSalesButton");
mainPanel.add(finishSalesButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
salesStatisticsButton = new MgButton();
salesStatisticsButton.setActionCommand("Today's Statistics");
salesStatisticsButton.setHorizontalAlignment(0);
salesStatisticsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Chart Bar Trend 2.png")));
salesStatisticsButton.setOpaque(false);
salesStatisticsButton.setPrivilegeConstant("POS_STATISTICS");
salesStatisticsButton.setText("Sales Statistics");
salesStatisticsButton.setMnemonic('S');
salesStatisticsButton.setDisplayedMnemonicIndex(6);
salesStatisticsButton.setToolTipText("Shows various sales statistics.");
salesStatisticsButton.setZz_i18n("CashRegisterForm.SalesStatisticsButton");
mainPanel.add(salesStatisticsButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
tillsButton = new MgButton();
tillsButton.setActionCommand("Tills");
tillsButton.setHorizontalAlignment(0);
tillsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Money Bag.png")));
tillsButton.setOpaque(false);
tillsButton.setPrivilegeConstant("");
tillsButton.setText("Tills");
tillsButton.setMnemonic('L');
tillsButton.setDisplayedMnemonicIndex(2);
tillsButton.setZz_i18n("CashRegisterForm.TillsButton");
mainPanel.add(tillsButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
cardsButton = new MgButton();
cardsButton.setActionCommand("PrepaidCards");
cardsButton.setHorizontalAlignment(0);
cardsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Payment.png")));
cardsButton.setOpaque(false);
cardsButton.setPrivilegeConstant("");
cardsButton.setText("Prepaid Cards");
cardsButton.setMnemonic('C');
cardsButton.setDisplayedMnemonicIndex(8);
cardsButton.setZz_i18n("CashRegisterForm.PrepaidCardsButton");
mainPanel.add(cardsButton, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
workTimeButton = new MgButton();
workTimeButton.setActionCommand("WorkTime");
workTimeButton.setHorizontalAlignment(0);
workTimeButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Time 2.png")));
workTimeButton.setOpaque(false);
workTimeButton.setPrivilegeConstant("WORK_TIME");
workTimeButton.setText("Work Time Registration");
workTimeButton.setMnemonic('W');
workTimeButton.setDisplayedMnemonicIndex(0);
workTimeButton.setZz_i18n("CashRegisterForm.WorkTimeButton");
mainPanel.add(workTimeButton, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
ordersDeliveryButton = new MgButton();
ordersDeliveryButton.setActionCommand("KitchenMonitor");
ordersDeliveryButton.setHorizontalAlignment(0);
ordersDeliveryButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Post Note.png")));
ordersDeliveryButton.setOpaque(false);
ordersDeliveryButton.setPrivilegeConstant("");
ordersDeliveryButton.setText("Kitchen monitor");
ordersDeliveryButton.setMnemonic('K');
ordersDeliveryButton.setDisplayedMnemonicIndex(0);
ordersDeliveryButton.setToolTipText("Opens a window for processing orders.");
ordersDeliveryButton.setZz_i18n("CashRegisterForm.OrdersDeliveryButton");
mainPanel.add(ordersDeliveryButton, new GridConstraints(0, 10, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
settingsButton = new MgButton();
settingsButton.setActionCommand("Settings");
settingsButton.setHorizontalAlignment(0);
settingsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/User Business Male 3 Configuration.png")));
settingsButton.setInheritsPopupMenu(false);
settingsButton.setOpaque(false);
settingsButton.setPrivilegeConstant("");
settingsButton.setText("Settings");
settingsButton.setMnemonic('T');
settingsButton.setDisplayedMnemonicIndex(2);
settingsButton.setZz_i18n("CashRegisterForm.SettingsButton");
mainPanel.add(settingsButton, new GridConstraints(0, 12, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
menuButton = new MgButton();
menuButton.setActionCommand("Menu");
menuButton.setHorizontalAlignment(0);
menuButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Window Cascade.png")));
menuButton.setOpaque(false);
menuButton.setPrivilegeConstant("MANAGER_MENU");
menuButton.setText("Manager Menu");
menuButton.setMnemonic('M');
menuButton.setDisplayedMnemonicIndex(0);
menuButton.setZz_i18n("CashRegisterForm.MenuButton");
mainPanel.add(menuButton, new GridConstraints(0, 13, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
exitButton = new MgButton();
exitButton.setActionCommand("Exit");
exitButton.setHorizontalAlignment(0);
exitButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Desktop PC Stop.png")));
exitButton.setOpaque(false);
exitButton.setPrivilegeConstant("");
exitButton.setText("Exit Application");
exitButton.setMnemonic('X');
exitButton.setDisplayedMnemonicIndex(1);
exitButton.setZz_i18n("CashRegisterForm.ExitButton");
mainPanel.add(exitButton, new GridConstraints(0, 14, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
otherButton = new MgButton();
otherButton.setActionCommand("Other");
otherButton.setFocusTraversalPolicyProvider(false);
otherButton.setHorizontalAlignment(0);
otherButton.setHorizontalTextPosition(2);
otherButton.setOpaque(false);
otherButton.setPrivilegeConstant("");
otherButton.setText("Other");
otherButton.setToolTipText("");
otherButton.setZz_i18n("TouchScreenSalesOrderForm.OtherFunctionsButton");
mainPanel.add(otherButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
orderThermPaperButton = new MgButton();
orderThermPaperButton.setActionCommand("OrderTermPaper");
orderThermPaperButton.setHideActionText(true);
orderThermPaperButton.setHorizontalAlignment(0);
orderThermPaperButton.setIcon(new ImageIcon(getClass().getResource("/icons24/thermal_paper.png")));
orderThermPaperButton.setIconVisible(true);
orderThermPaperButton.setOpaque(false);
orderThermPaperButton.setPrivilegeConstant("ORDER_THERM_PAPER");
orderThermPaperButton.setText("Order therm. paper");
orderThermPaperButton.setZz_i18n("CashRegisterForm.OrderThermPaper");
mainPanel.add(orderThermPaperButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
mealRegistrationsButton = new MgButton();
mealRegistrationsButton.setActionCommand("MealRegistrations");
mealRegistrationsButton.setHorizontalAlignment(0);
mealRegistrationsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Calendar.png")));
mealRegistrationsButton.setOpaque(false);
mealRegistrationsButton.setPrivilegeConstant("SALE");
mealRegistrationsButton.setText("Meal mealRegistrations");
mealRegistrationsButton.setToolTipText("Opens a window, where you can browse, edit and add reservations.");
mealRegistrationsButton.setZz_i18n("CashRegisterForm.MealRegistrationsButton");
mainPanel.add(mealRegistrationsButton, new GridConstraints(0, 11, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
checkoutDeliveriesButton = new MgButton();
checkoutDeliveriesButton.setActionCommand("");
checkoutDeliveriesButton.setHorizontalAlignment(0);
checkoutDeliveriesButton.setIcon(new ImageIcon(getClass().getResource("/icons24/delivery.png")));
checkoutDeliveriesButton.setOpaque(false);
checkoutDeliveriesButton.setPrivilegeConstant("");
checkoutDeliveriesButton.setText("Checkout deliveries");
checkoutDeliveriesButton.setZz_i18n("CashRegisterForm.CheckoutDeliveriesButton");
mainPanel.add(checkoutDeliveriesButton, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
}
/** @noinspection ALL */
public JComponent $$$getRootComponent$$$() {
return mainPanel;
}
	}

	private void showOpenOrdersDialog(JComponent owner) {
		MgButton button = new MgButton(I18n.widgetI18n("PosForm.ShowOpenOrdersButton", "Show open orders"));
		MgOptionPane.showDialog(owner, I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfOpenOrders", "Some open orders are preventing sale to finish."),
				null,
				MgOptionPane.MessageType.WARNING_MESSAGE, button, button);
	}

	private class OtherButtonsListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("ShowRegistrations".equals(e.getActionCommand())) {
				handleShowRegistrations();
			}
			else if ("ShowInactiveCatalogEntries".equals(e.getActionCommand())) {
				handleShowInactiveCatalogEntries();
			}
			else if ("EnterTransientlyStock".equals(e.getActionCommand())) {
				handleEnterTransientlyStock();
			}
			else if ("ProcessRecurringCharges".equals(e.getActionCommand())) {
				processRecurringCharges();
			}
			else if ("ProductReturn".equals(e.getActionCommand())) {
				handleProductReturn();
			}
			else if ("CustomersWithOpenTabs".equals(e.getActionCommand())) {
				handleCustomersWithOpenTabs();
			}
			else if ("ActivePriceLists".equals(e.getActionCommand())) {
				handleActivePriceLists();
			}
			else if ("ShowMealRegistrations".equals(e.getActionCommand())) {
				buttonsPanel.handleShowMealRegistrationsForm();
			}
			else if ("ShowMealDispatchingForm".equals(e.getActionCommand())) {
				handleShowMealsDispatching();
			}
			else if ("Settings".equals(e.getActionCommand())) {
				buttonsPanel.settingsButton.doClick();
			}
			else {
				throw new UserException(I18n.i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));
			}
		}

		private void processRecurringCharges() {
			new RecurringChargeService().run();
			MgOptionPane.showMessageDialog(
					PosForm.this,
					I18n.i18n("OpenOrdersForm.ProcessRecurringCharges.Message", "Recurring charges processed."),
					I18n.i18n("OpenOrdersForm.ProcessRecurringCharges.Title", "Process finished"),
					MgOptionPane.MessageType.INFORMATION_MESSAGE
			);
		}

		private void handleEnterTransientlyStock() {
			EnterTransientlyStockForm form = new EnterTransientlyStockForm();
			// The product field reads the chosen product in the session that the form holds.
			Session session = HibernateUtils.createSession();
			HibernateUtils.registerSession(form, session);
			final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("EnterTransientlyStockForm.Title", "Enter transiently stock"), true, form);
			form.addActionListener(e -> {
				if ("OK".equals(e.getActionCommand())) {
					TransientlyStockEntry entry = form.getEntry();
					TransientlyStockManager.getInstance().addEntry(entry.getProductType(), entry.getQuantity());
					dialog.dispose();
				}
				dialog.dispose();
			});
			try {
				dialog.setVisible(true);
			} finally {
				session.close();
			}
		}

		private void handleActivePriceLists() {
			Session session = HibernateUtils.createSession();
			try {
				Catalog catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
				final List<PriceList> manuallyActivatedPriceLists = catalog.getManuallyActivatedPriceLists();
				if (manuallyActivatedPriceLists.isEmpty()) {
					return;
				}
				// to add None pricelist
				manuallyActivatedPriceLists.add(null);
				final ButtonGroup buttonGroup = new ButtonGroup();
				final JPanel radioButtonsPanel = new JPanel(new GridLayout(0, 1, 0, 0));
				boolean onePriceListSelected = false;
				for (PriceList priceList : manuallyActivatedPriceLists) {
					MgRadioButton radioButton = new MgRadioButton(
							priceList == null ? I18n.i18n("OpenOrdersForm.NoDefaultPriceList", "None") : priceList.getName());
					// for None price list, select the checbox only if there isn't other selected
					boolean selected = priceList == null ? !onePriceListSelected : priceList.isActive(new RuleContext());
					onePriceListSelected |= selected;
					radioButton.setSelected(selected);
					radioButton.putClientProperty("PriceList", priceList);
					radioButtonsPanel.add(radioButton);
					buttonGroup.add(radioButton);
				}
				JPanel selectionPanel = new JPanel(new BorderLayout(5, 5));
				selectionPanel.add(new BorderAlignedPanel(new MgLabel(I18n.widgetI18n("OpenOrdersForm.SelectDefaultPricelistLabel", "Active pricelists:")), BorderLayout.NORTH), BorderLayout.WEST);
				selectionPanel.add(radioButtonsPanel, BorderLayout.CENTER);
				OkCancelPanel okCancelPanel = new OkCancelPanel(selectionPanel);
				final MgDialog dialog = new MgDialog(PosForm.this,
						I18n.i18n("OpenOrdersForm.SelectDefaultPricelistDialogTitle", "Active pricelists"), okCancelPanel);
				okCancelPanel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("OK".equals(e.getActionCommand())) {
							Transaction tx = session.beginTransaction();
							for (Component component : radioButtonsPanel.getComponents()) {
								if (component instanceof MgRadioButton) {
									MgRadioButton radioButton = (MgRadioButton) component;
									PriceList priceList = (PriceList) radioButton.getClientProperty("PriceList");
									if (priceList != null) {
										// the first rule of the price list is taken as its manual rule
										ManualRule manualRule = (ManualRule) priceList.getRules().iterator().next();
										manualRule.setActive(radioButton.isSelected());
									}
								}
							}
							tx.commit();
						}
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			} finally {
				session.close();
			}
		}

		private void handleCustomersWithOpenTabs() {
			final UninvoicedDispatchDocumentsForm groupInvoicesForm = new UninvoicedDispatchDocumentsForm(true);
			final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("OpenOrdersForm.CustomersWithOpenTabTitle", "Customers with open tabs"), true, groupInvoicesForm);
			dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			groupInvoicesForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
			dialog.setVisible(true);
		}

		private void handleShowInactiveCatalogEntries() {
			InactiveProductsForm inactiveProductsForm = new InactiveProductsForm();
			inactiveProductsForm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showOrdersForm();
				}
			});
			showForm(inactiveProductsForm, false);
		}

		private void handleShowRegistrations() {
			ShowRegistrationsForm form = new ShowRegistrationsForm();
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showOrdersForm();
				}
			});
			showForm(form, false);
		}

		private void handleShowMealsDispatching() {
			SalesIntervalGuiUtils.checkIfSaleInProgress(PosForm.this);
			MealsDispatchingForm form = new MealsDispatchingForm();
			form.setMealConsumptionPreviewListener(new MealConsumptionPreviewListenerImpl(form));
			showForm(form, false);
		}

		private void handleProductReturn() {
			SalesIntervalGuiUtils.checkIfSaleInProgress(PosForm.this);
			Session session = HibernateUtils.createSession();
			try {
				String invoiceNumber = TextInputDialog.showDigitInputDialog(PosForm.this,
						I18n.i18n("OpenOrdersForm.ProductReturn.EnterInvoiceNumberTitle", "Enter invoice number"),
						null, "", new Validator<String>() {
							@Override
							public void validate(String s) throws ValidationException {
								Integer result = (Integer) session.createQuery("SELECT 1 FROM Invoice i WHERE i.number = :searchString").setString("searchString", s).uniqueResult();
								if (result != null && result == 1) {
									return;
								}
								throw new ValidationException(I18n.i18n("OpenOrderForm.ProductReturn.InvoiceNotFound", "Invoice not found!"));
							}
				});
				if (invoiceNumber != null) {
					Long id = (Long) session.createQuery("SELECT DISTINCT o.id\n" +
							"FROM Invoice i JOIN i.order o WHERE i.number = :searchString")
							.setString("searchString", invoiceNumber).setMaxResults(1).uniqueResult();
					SalesOrder salesOrder = (SalesOrder) session.get(SalesOrder.class, id);
					if (showOrdersForm() == null) {
						return;
					}
					openOrdersForm.showOrderForm((SalesOrder) null);
					for (OrderLine orderLine : salesOrder.getOrderLines()) {
						OrderLine orderLineCopy = OrderLine.createFrom(orderLine);
						orderLineCopy.setQuantity(orderLineCopy.getQuantity().multiply(BigDecimal.ONE.negate()));
						openOrdersForm.getOrderForm().addOrderLine(orderLineCopy);
					}
				}
			} finally {
				session.close();
			}
		}
	}

	private class MealConsumptionPreviewListenerImpl implements MealConsumptionPreviewListener {
		private final JPanel parentForm;

		public MealConsumptionPreviewListenerImpl(JPanel parentForm) {
			this.parentForm = parentForm;
		}

		@Override
		public void showPreview(Party party) {
			MealConsumptionPreview preview = new MealConsumptionPreview(party);
			preview.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ("Close".equals(e.getActionCommand())) {
						showForm(parentForm);
					}
				}
			});
			showForm(preview);
		}
	}
}
