/*
 * Runs the top-level point-of-sale screen: a fixed row of function buttons above a card area that
 * shows one working form at a time, such as sales, reservations, work time, statistics, cards or
 * registrations. Every switch goes through showForm, which drops the previously shown form from
 * the card panel unless it was marked single-instance. The open-orders form is the only one shown
 * as single-instance, so it is kept and reused, and passing null to showForm returns to it.
 * Handlers in the inner ButtonsPanel build a form, map its "Close" command back to showForm(null)
 * and display it, while some open modal dialogs instead. "Logout" and "Menu" requests are re-fired
 * to listeners registered on PosForm, and the begin/finish sales buttons follow broadcasts for the
 * current organization unit.
 */
package si.quasara.blagajna.common.cashregister;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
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
import si.quasara.blagajna.card.plugin.membershipcard.MembershipCardPlugin;
import si.quasara.blagajna.card.plugin.membershipcard.MembershipsForm;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultUnsuccessfulPaymentHandler;
import si.quasara.blagajna.common.cashregister.paymentplugin.paywiser.ExpiredPaymentsManager;
import si.quasara.blagajna.common.cashregister.paymentplugin.paywiser.PaywiserPlugin;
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
import si.quasara.blagajna.inventory.gui.reservation.ReservationsGraphForm;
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
import si.quasara.blagajna.registration.gui.RedeemRegistrationForm;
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

/**
 * Holds the navigation state in four fields: the button strip, the card panel with its CardLayout,
 * the form currently on top, and the lazily created open-orders form. Callers should use the
 * public showOrdersForm, canClose and the listener methods, and all other navigation happens
 * internally through showForm.
 */
public class PosForm extends JPanel {
	/**
	 * Built by the field initializer, which runs after the super call and before the rest of the
	 * constructor body, so it already exists when the constructor adds it to the NORTH region.
	 */
	private ButtonsPanel buttonsPanel = new ButtonsPanel();
	/**
	 * The form currently shown in the card panel. The next showForm call removes it from the panel
	 * unless formIsSingleInstance is true.
	 */
	private JPanel form;
	/**
	 * Whether the form in the field above should stay in the card panel when another form is
	 * shown. In the shown code only the open-orders form sets it to true.
	 */
	private boolean formIsSingleInstance;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	/**
	 * Created on first use by getOpenOrdersForm and then reused, so the sales form keeps its state
	 * across switches. It stays null until sales is first opened, and callers such as the cards
	 * handler check for that.
	 */
	private OpenOrdersForm openOrdersForm;

	/**
	 * Lays out the buttons above the card area with an 8 pixel vertical gap, then opens the module
	 * recorded in the current user's "ApplicationModule" internal property. The show methods below
	 * write that property, so the module last used comes back. If the recorded module is
	 * "Reservations" and no reservation resource types are configured, the UserException from
	 * showReservationsForm propagates out of this constructor.
	 */
	public PosForm() {
		super(new BorderLayout(0, 8));

		add(buttonsPanel, BorderLayout.NORTH);
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		add(cardPanel, BorderLayout.CENTER);

		TouchScreenUtils.decorate(this);
		if ("Reservations".equals(User.currentUser().getInternalProperties().getProperty("ApplicationModule"))) {
			showReservationsForm();
		} else {
			showOrdersForm();
		}
	}

	/**
	 * Opens sales without changing the table mode, because a null mode leaves the table as it is.
	 */
	private OpenOrdersForm showOrdersForm() {
		return showOrdersForm(null);
	}

	/**
	 * Returns null without switching forms in two cases. With no default inventory it shows an
	 * error, and when clock-in is required and the user is not clocked in it shows the work time
	 * form instead. Callers must check for null before using the result. On success it records
	 * "Sales" as the user's module and shows the shared open-orders form as a single-instance
	 * card.
	 */
	public OpenOrdersForm showOrdersForm(SalesOrderDAO.Mode mode) {
		if (Workstation.currentWorkstation().getDefaultInventory() == null) {
			UserExceptionDialog.showError(new UserException(I18n.i18n("CashRegisterForm.NoDefaultInventoryForWorkstationError", "This workstation doesn't have an associated inventory.\nPlease set the default inventory in workstation settings.")));
			return null;
		}
		if (User.currentUser().isClockInRequiredBeforeSale()) {
			// The session is opened only for the clock-in check and is closed in finally, even
			// when the check throws or returns early.
			Session session = HibernateUtils.createSession();
			try {
				if (!WorkLogEntryDAO.isClockedIn(User.currentUser(), session)) {
					showWorkTimeForm();
					return null;
				}
			} finally {
				session.close();
			}
		}

		// Called for its side effect of creating openOrdersForm. The field is used directly
		// afterwards.
		getOpenOrdersForm();
		// Only the caller that asks for a mode changes the table. For example, the open-orders
		// check in FinishSalesActionListener passes ALL_OPEN_ORDERS.
		if (mode != null) {
			openOrdersForm.getOrdersTable().setMode(mode);
		}

		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "Sales");
		// Passing true keeps this form in the card panel when another form replaces it, and it
		// stops the form from being added a second time.
		showForm(openOrdersForm, true);
		return openOrdersForm;
	}

	/**
	 * Creates the open-orders form at most once. Its listener passes only "Logout" on to PosForm's
	 * listeners and ignores all other commands.
	 */
	private OpenOrdersForm getOpenOrdersForm() {
		if (openOrdersForm == null) {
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

	/**
	 * Fails with a UserException before building anything if the organization unit has no
	 * reservation resource types. "Close" returns to sales. "CustomerArrived" first runs the
	 * sale-in-progress check, then opens sales and loads the reservation into an order form, but
	 * only if sales could be opened.
	 */
	private void showReservationsForm() {
		if (OrganizationUnitSettings.getInstance().getReservationResourceTypes().isEmpty()) {
			throw new UserException(I18n.i18n("CashRegisterForm.CannotOpenReservationGraph", "No reservation resource type is selected for your organization unit. \nGo to Manager menu-Servis-Settings-Organization units and select resource type for reservations."));
		}
		ReservationsGraphForm reservationsForm = new ReservationsGraphForm();
		reservationsForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Close".equals(e.getActionCommand())) {
					showForm(null);
				} else if ("CustomerArrived".equals(e.getActionCommand())) {
					SalesIntervalGuiUtils.checkIfSaleInProgress(PosForm.this);
					OpenOrdersForm salesForm = showOrdersForm();
					if (salesForm != null) {
						salesForm.showOrderForm(reservationsForm.getReservation());
					}
				}
			}
		});
		// The module is recorded before the form is shown, so a later restart reopens
		// reservations.
		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "Reservations");
		showForm(reservationsForm);
	}

	/**
	 * Shows the work time form without recording a module, so the module stored for restart stays
	 * unchanged. The first listener forwards the form's events to PosForm's listeners as
	 * "WorkLogEventLogged". The second one returns to sales on "Close" and refreshes the till
	 * button text when the acquire status changes.
	 */
	private void showWorkTimeForm() {
		WorkTimeForm workTimeForm = new WorkTimeForm();
		workTimeForm.addActionListener(new ForwardingActionListener(this, "WorkLogEventLogged"));
		workTimeForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Close".equals(e.getActionCommand())) {
					showForm(null);
				} else if ("UsersChangeAcquireStatusChanged".equals(e.getActionCommand())) {
					buttonsPanel.updateTillsButtonText();
				}
			}
		});
		showForm(workTimeForm);
	}

	/**
	 * On "Close" it returns to sales, but it does nothing when there is no current user, because
	 * showOrdersForm reads User.currentUser().
	 */
	private void showOrderPreparationForm() {
		OrderPreparationForm form = new OrderPreparationForm();
		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Close".equals(e.getActionCommand())) {
					if (User.currentUser() == null) {
						return;
					}
					showOrdersForm();
				}
			}
		});
		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "OrderPreparation");
		showForm(form);
	}

	/**
	 * Shows a throwaway form that the next switch removes from the card panel.
	 */
	private void showForm(JPanel form) {
		showForm(form, false);
	}

	private void showForm(JPanel form, boolean singleInstance) {
		// A null form returns to the sales form. The "Close" handlers pass null to leave their
		// own form.
		if (form == null) {
			showOrdersForm();
			return;
		}
		// Removes the previous form before adding the new one, so at most one throwaway form sits
		// in the card panel next to the kept open-orders form. Example: statistics is shown and
		// then cards are shown, so statistics is removed first. When sales is shown next, the
		// cards panel is removed and the open-orders form is not added again because it is already
		// present.
		if (!formIsSingleInstance && this.form != null) {
			System.out.println("REMOVING FORM " + this.form);
			cardPanel.remove(this.form);
		}
		this.form = form;
		formIsSingleInstance = singleInstance;
		// A single-instance form is added only the first time. Every other form is added each time
		// it is shown.
		if (!singleInstance || !cardPanelContains(form)) {
			cardPanel.add(form, form.getClass().getName());
		}
		// Cards are keyed by class name, so showing by name relies on each class having at most
		// one card in the panel, which the removal step above keeps true for throwaway forms.
		cardLayout.show(cardPanel, form.getClass().getName());
		// Every switch resets the customer display to the organization unit name.
		PosDisplay.getInstance().showOrganizationUnitName();
	}

	/**
	 * Compares by identity, not equals, so only the very same panel instance counts as present.
	 */
	private boolean cardPanelContains(JPanel form) {
		boolean contains = false;
		for (Component component : cardPanel.getComponents()) {
			if (component == form) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Lets the form on top block closing only if it implements ConditionallyCloseable. Any other
	 * form, or no form, allows closing.
	 */
	public boolean canClose() {
		if (form instanceof ConditionallyCloseable) {
			ConditionallyCloseable conditionallyCloseable = (ConditionallyCloseable) form;
			return conditionallyCloseable.canClose();
		} else {
			return true;
		}
	}

	/**
	 * Uses the listenerList inherited from JComponent, so no extra listener storage is needed.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Calls every registered listener synchronously with PosForm as the event source. If a
	 * listener throws, the ones after it are not called.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Builds the row of function buttons, wires each button to a handler, and sets each button's
	 * visibility from workstation, organization unit and global settings. It also keeps the
	 * begin/finish sales buttons in step with broadcasts while the panel is displayable.
	 */
	private class ButtonsPanel extends JPanel {
		private JPanel mainPanel;
		private MgButton salesButton;
		private MgButton salesStatisticsButton;
		private MgButton workTimeButton;
		private MgButton beginSalesButton;
		private MgButton finishSalesButton;
		private MgButton reservationsButton;
		private MgButton ordersDeliveryButton;
		private MgButton settingsButton;
		private MgButton menuButton;
		private MgButton exitButton;
		private MgButton cardsButton;
		private MgButton tillsButton;
		private MgButton otherButton;
		private MgButton membersButton;
		private MgButton orderThermPaperButton;
		private MgButton mealRegistrationsButton;
		private MgButton checkoutDeliveriesButton;
		/**
		 * The same instance is kept so that removeNotify unregisters exactly the listener that
		 * addNotify registered.
		 */
		private BroadcastListener broadcastListener;

		public ButtonsPanel() {
			super(new BorderLayout());
			// Must run first, because every button field is null until this call creates it.
			$$$setupUI$$$();
			add(mainPanel);

			// Escape and F4 are bound with WHEN_IN_FOCUSED_WINDOW, so they fire "Logout" and
			// "Menu" from anywhere in the window, not just when this panel has focus.
			KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			mainPanel.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireActionPerformed("Logout");
				}
			}, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			KeyStroke menuKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
			mainPanel.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireActionPerformed("Menu");
				}
			}, menuKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

			broadcastListener = new MyBroadcastListener();

			// Sends the menu button's action to PosForm's listeners. The button is shown only to
			// users with the MANAGER_MENU privilege.
			menuButton.addActionListener(new ForwardingActionListener(PosForm.this));
			menuButton.setVisible(User.currentUser().hasPrivilege(Privilege.MANAGER_MENU));
			exitButton.addActionListener(new ExitActionListener());
			salesButton.addActionListener(new SalesActionListener());
			ordersDeliveryButton.addActionListener(new OrderDeliveryActionListener());
			reservationsButton.addActionListener(new ReservationsActionListener());
			workTimeButton.addActionListener(new WorkTimeActionListener());
			salesStatisticsButton.addActionListener(new StatisticsActionListener());
			beginSalesButton.addActionListener(new BeginSalesActionListener());
			finishSalesButton.addActionListener(new FinishSalesActionListener());
			mealRegistrationsButton.addActionListener(new MealRegistrationsActionListener());
			settingsButton.addActionListener(new SettingsActionListener());
			cardsButton.addActionListener(new CardsActionListener());
			tillsButton.addActionListener(new TillsActionListener());
			membersButton.addActionListener(new MembersActionListener());
			orderThermPaperButton.addActionListener(new ThermPaperOrderListener());
			checkoutDeliveriesButton.addActionListener(new CheckoutDeliveriesListener());
			// Runs after the fixed buttons have their listeners. The popup entries get their own
			// listener later, when the popup is first built.
			configureOtherButton();

			// Sets the starting begin/finish visibility from the current selling state. After
			// that, broadcasts and the two sales handlers keep it in step.
			boolean sellingInProgress = SalesIntervalManager.isSellingInProgress();
			setSaleInProgress(sellingInProgress);

			// Styles only the direct MgButton children of the row. Buttons in the "Other" popup
			// are styled by decorateButtons instead.
			for (Component component : mainPanel.getComponents()) {
				if (component instanceof MgButton) {
					MgButton button = (MgButton) component;
					decorateButton(button);
				}
			}

			// These two buttons are hidden whatever the settings say. The till button's text is
			// still kept current below.
			ordersDeliveryButton.setVisible(false);
			tillsButton.setVisible(false);

			updateTillsButtonText();

			// Settings and meal registrations are shown in turn, never together. When the meal
			// registrations button is exposed on this form, Settings moves into the "Other" popup,
			// where createOtherButtons adds it under the same setting, provided a registrations
			// module is enabled.
			settingsButton.setVisible(!OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform());
			mealRegistrationsButton.setVisible(OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform());
			cardsButton.setVisible(CardPluginFactory.getCardPlugin().isCardsButtonEnabled());
			reservationsButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RESERVATIONS));
			membersButton.setVisible(MembershipCardPlugin.isEnabled());
			// Thermal paper ordering appears only when the default party is in Slovenia and the
			// build is not micro POS branded.
			orderThermPaperButton.setVisible(Party.defaultParty().isInSlovenia() && !Branding.isMicroPos());
			checkoutDeliveriesButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS));

			MgWidgetUtils.focusFirstComponent(this);
		}

		/**
		 * The label says "Return till" while the current user holds spare change for the current
		 * organization unit, and "Acquire till" otherwise. It is called at startup, after a till
		 * action and when work time reports a change in acquire status.
		 */
		private void updateTillsButtonText() {
			if (User.currentUser().hasAcquiredSpareChange(Party.currentOrganizationUnit())) {
				tillsButton.setWidgetI18n(I18n.widgetI18n("PosForm.TillsButton.ReturnTill", "Return till"));
			} else {
				tillsButton.setWidgetI18n(I18n.widgetI18n("PosForm.TillsButton.AcquireTill", "Acquire till"));
			}
		}

		/**
		 * The list of popup entries is computed once, when the panel is built. If the list is
		 * empty, the "Other" button is hidden. Otherwise the popup is built on the first mouse
		 * press and reused afterwards.
		 */
		private void configureOtherButton() {
			final List<MgButton> buttons = createOtherButtons();
			if (buttons.isEmpty()) {
				otherButton.setVisible(false);
			} else {
				otherButton.setIcon(new ArrowIcon(otherButton, false));
				otherButton.addMouseListener(new MouseAdapter() {
					private JPopupMenu popup;

					@Override
					public void mousePressed(MouseEvent e) {
						if (popup == null) {
							popup = createPopupMenu(buttons);
						}
						// A press while the popup is already open does nothing, so the popup is
						// not repacked or moved.
						if (!popup.isVisible()) {
							popup.pack();
							// A y offset equal to the button height places the popup directly
							// under the button.
							popup.show(otherButton, 0, otherButton.getHeight());
						}
					}
				});
			}
		}

		/**
		 * Returns null for an empty list, but configureOtherButton calls it only when the list is
		 * non-empty. The entries are stacked in a single column, and each click hides the popup
		 * before dispatching the button's command to OtherButtonsListener.
		 */
		private JPopupMenu createPopupMenu(List<MgButton> buttons) {
			if (buttons.isEmpty()) {
				return null;
			}
			final JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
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

		/**
		 * The order of the checks below is the order of the popup entries. Each constructor call
		 * ends with a command string that OtherButtonsListener tests, and some calls also carry a
		 * Privilege. The meal registration entries need either the organization unit's
		 * registration module or the global REGISTRATIONS module.
		 */
		private List<MgButton> createOtherButtons() {
			List<MgButton> buttons = new ArrayList<>();
			boolean mealRegistrationsEnabled = OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS);
			// Settings appears here only in the case where the constructor hides the fixed
			// Settings button, so it is reachable exactly once.
			if (mealRegistrationsEnabled && OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform()) {
				MgButton settingsBtn = new MgButton(I18n.i18n("CashRegisterForm.SettingsButton.Text", "Settings"), "Settings");
				buttons.add(settingsBtn);
			}
			if (OrganizationUnitSettings.getInstance().isProductReturnAllowed()) {
				MgButton productReturnButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.ProductReturnButton", "Complaint/Return"), Privilege.PRODUCT_RETURN, "ProductReturn");
				buttons.add(productReturnButton);
			}

			// A short-lived session loads the catalog only to see whether it has manually
			// activated price lists. It is closed in finally even when loading throws.
			Session session = HibernateUtils.createSession();
			try {
				Catalog catalog = (Catalog) HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
				if (catalog != null) {
					if (catalog.hasManuallyActivatedPriceLists()) {
						MgButton activePriceListsButton = new MgButton(I18n.widgetI18n("CashRegisterForm.ActivePriceListsButton", "Active price lists"), Privilege.SET_DEFAULT_PRICELIST, "ActivePriceLists");
						buttons.add(activePriceListsButton);
					}
				}
			} finally {
				session.close();
			}

			if (Workstation.currentWorkstation().isShowUnpaidInvoicesButton()) {
				MgButton openTabButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.CustomersWithOpenTabsButton", "Customers with open tabs"), Privilege.VIEW_CUSTOMERS_WITH_OPEN_TAB, "CustomersWithOpenTabs");
				buttons.add(openTabButton);
			}
			if (OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled()) {
				MgButton redeemRegistrationsButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.RedeemRegistrationsButton", "Food"), "RedeemRegistrations");
				buttons.add(redeemRegistrationsButton);
			}
			if (Workstation.currentWorkstation().isShowRemoveFromSalesButton()) {
				buttons.add(new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.InactiveCatalogEntries", "Remove\nfrom sales"), Privilege.REMOVE_PRODUCTS_FROM_SALES, "ShowInactiveCatalogEntries"));
			}
			if (Workstation.currentWorkstation().isRecurringChargesEnabled()) {
				buttons.add(new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ProcessRecurringCharges", "Process recurring\ncharges"), "ProcessRecurringCharges"));
			}
			if (mealRegistrationsEnabled) {
				buttons.add(new MgButton(I18n.widgetI18n("POSForm.Registrations", "Registrations"), "ShowRegistrations"));
				// This entry is skipped when mealRegistrationsButton is exposed on the form, so
				// the same action does not show up twice.
				if (!OrganizationUnitSettings.getInstance().isMealRegistrationsExposeButtonOnPosform()){
					buttons.add(new MgButton(I18n.widgetI18n("POSForm.MealRegistrations", "Meal registrations"), "ShowMealRegistrations"));
				}
				buttons.add(new MgButton(I18n.widgetI18n("POSForm.MealsDispatching", "Meals dispatching"), "ShowMealDispatchingForm"));
			}
			return buttons;
		}

		/**
		 * Popup entries are made non-focusable, so a touch does not move focus out of the main
		 * window. Each entry also loses its margin and gets the shared listener.
		 */
		private void decorateButtons(Component[] components, ActionListener actionListener) {
			for (Component component : components) {
				if (component instanceof AbstractButton) {
					final AbstractButton button = (AbstractButton) component;
					button.setFocusable(false);
					button.setMargin(new Insets(0, 0, 0, 0));
					button.addActionListener(actionListener);
				}
			}
		}

		/**
		 * Shrinks the margin and font of every fixed button. When the workstation disables icons,
		 * every button except "Other" drops its icon, so "Other" keeps the arrow that marks its
		 * popup.
		 */
		private void decorateButton(MgButton button) {
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setFontSizeFactor(0.85f);
			if (!Workstation.currentWorkstation().isShowIconsInPos() && button != otherButton) {
				button.setIconVisible(false);
			}
		}

		/**
		 * Shows exactly one of "Begin Sales" and "Finish Sales", the finish button while sales are
		 * in progress.
		 */
		void setSaleInProgress(boolean salesBegun) {
			beginSalesButton.setVisible(!salesBegun);
			finishSalesButton.setVisible(salesBegun);
		}

		/**
		 * The listener is registered when the panel joins a displayable hierarchy and removed when
		 * it leaves, so a discarded panel is not kept on the broadcast system.
		 */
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

		/**
		 * Builds a single-row grid with 17 columns. The column index in each GridConstraints, not
		 * the order of statements, sets the screen order: sales 0, begin 1, finish 2, statistics
		 * 3, other 4, thermal paper 5, tills 6, checkout deliveries 7, cards 8, members 9, work
		 * time 10, reservations 11, kitchen monitor 12, meal registrations 13, settings 14, menu
		 * 15, exit 16. The texts and tooltips set here sit next to the i18n keys passed to
		 * setZz_i18n.
		 */
		private void $$$setupUI$$$() {
			mainPanel = new JPanel();
			mainPanel.setLayout(new GridLayoutManager(1, 17, new Insets(0, 0, 0, 0), 0, -1));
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
			// Every button uses the same constraints apart from its column: one cell, filled in
			// both directions, free to shrink and grow.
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
			mainPanel.add(workTimeButton, new GridConstraints(0, 10, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
			reservationsButton = new MgButton();
			reservationsButton.setActionCommand("Reservations");
			reservationsButton.setHorizontalAlignment(0);
			reservationsButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Calendar.png")));
			reservationsButton.setOpaque(false);
			reservationsButton.setPrivilegeConstant("RESERVATIONS");
			reservationsButton.setText("Reservations");
			reservationsButton.setMnemonic('R');
			reservationsButton.setDisplayedMnemonicIndex(0);
			reservationsButton.setToolTipText("Opens a window, where you can browse, edit and add reservations.");
			reservationsButton.setZz_i18n("CashRegisterForm.ReservationsButton");
			mainPanel.add(reservationsButton, new GridConstraints(0, 11, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
			mainPanel.add(ordersDeliveryButton, new GridConstraints(0, 12, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
			mainPanel.add(settingsButton, new GridConstraints(0, 14, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
			mainPanel.add(menuButton, new GridConstraints(0, 15, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
			mainPanel.add(exitButton, new GridConstraints(0, 16, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
			otherButton = new MgButton();
			otherButton.setActionCommand("Other");
			otherButton.setFocusTraversalPolicyProvider(false);
			otherButton.setHorizontalAlignment(0);
			// Horizontal text position 2 places the text left of the icon, which leaves room on
			// the right for the arrow icon set in configureOtherButton.
			otherButton.setHorizontalTextPosition(2);
			otherButton.setOpaque(false);
			otherButton.setPrivilegeConstant("");
			otherButton.setText("Other");
			otherButton.setToolTipText("");
			otherButton.setZz_i18n("TouchScreenSalesOrderForm.OtherFunctionsButton");
			mainPanel.add(otherButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
			membersButton = new MgButton();
			membersButton.setActionCommand("Members");
			membersButton.setHorizontalAlignment(0);
			membersButton.setIcon(new ImageIcon(getClass().getResource("/icons24/Payment.png")));
			membersButton.setOpaque(false);
			membersButton.setPrivilegeConstant("");
			membersButton.setText("Members");
			membersButton.setZz_i18n("CashRegisterForm.MembersButton");
			mainPanel.add(membersButton, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
			mealRegistrationsButton.setText("Meal registrations");
			mealRegistrationsButton.setToolTipText("Opens a window, where you can browse, edit and add reservations.");
			mealRegistrationsButton.setZz_i18n("CashRegisterForm.MealRegistrationsButton");
			mainPanel.add(mealRegistrationsButton, new GridConstraints(0, 13, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
			checkoutDeliveriesButton = new MgButton();
			// The empty command does not matter, because CheckoutDeliveriesListener does not read
			// it.
			checkoutDeliveriesButton.setActionCommand("");
			checkoutDeliveriesButton.setHorizontalAlignment(0);
			checkoutDeliveriesButton.setIcon(new ImageIcon(getClass().getResource("/icons24/delivery.png")));
			checkoutDeliveriesButton.setOpaque(false);
			checkoutDeliveriesButton.setPrivilegeConstant("");
			checkoutDeliveriesButton.setText("Checkout deliveries");
			checkoutDeliveriesButton.setZz_i18n("CashRegisterForm.CheckoutDeliveriesButton");
			mainPanel.add(checkoutDeliveriesButton, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		}

		public JComponent $$$getRootComponent$$$() {
			return mainPanel;
		}

		/**
		 * Reacts to only two event types, and only when the event's organization unit equals the
		 * current one. Other units and other event types are ignored. equals is called on the
		 * current unit, so an event with no unit simply does not match.
		 */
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

		/**
		 * Asks for confirmation and ends the whole JVM with status 0 only on YES. Any other answer
		 * leaves the screen as it is.
		 */
		private class ExitActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						exitButton,
						I18n.i18n("CashRegisterForm.ConfirmExitDialog.Message", "Do you really want to exit the application?"),
						I18n.i18n("CashRegisterForm.ConfirmExitDialog.Title", "Exit application"),
						MgOptionPane.OptionType.YES_NO_OPTION,
						false
				);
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

		private class ReservationsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				showReservationsForm();
			}
		}

		private class WorkTimeActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				showWorkTimeForm();
			}
		}

		/**
		 * Opens the statistics form as a throwaway card, and its "Close" returns to sales.
		 */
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

		/**
		 * Any VAT change dialog comes first, then a warning confirmation. Only OK starts a sales
		 * interval and shows "Finish Sales". Any other answer changes nothing.
		 */
		private class BeginSalesActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				VatChangeManager.getInstance().showDialogIfNecessary(beginSalesButton);
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						beginSalesButton,
						I18n.i18n("BeginSalesConfirmationDialog.ConfirmationQestion", "Are you sure you want to begin sales?"),
						I18n.i18n("BeginSalesConfirmationDialog.Title", "Sales begin confirmation"),
						MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE,
						false
				);
				if (answer == MgOptionPaneAnswer.OK) {
					SalesIntervalManager.startSelling();
					setSaleInProgress(true);
				}
			}
		}

		/**
		 * Finishes sales in this order. First it checks expired Paywiser payments when Paywiser is
		 * in use, then stops if the interval is too old. Next it opens a transaction, blocks on
		 * open orders or on clocked-in users unless the user has the override privilege, and asks
		 * for confirmation listing any clocked-in users. On YES it stops the interval and commits
		 * inside a long-running task, then prints either the Z report or a short notice followed
		 * by a success dialog. On NO it rolls back.
		 */
		private class FinishSalesActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (OrganizationUnitSettings.getInstance().isPaywiserInUse()) {
					ExpiredPaymentsManager.getInstance().checkStatusForExpiredPayments(new DefaultUnsuccessfulPaymentHandler(new PaywiserPlugin()));
				}
				// When the interval has run too long, this hands over to SalesIntervalGuiUtils
				// with the sales form, possibly null, and does not open the transaction.
				if (!SalesIntervalManager.isSalesIntervalDurationValid()) {
					SalesIntervalGuiUtils.handleSalesIntervalTooOld(openOrdersForm);
					return;
				}
				Session session = HibernateUtils.createSession();
				try {
					final Transaction tx = session.beginTransaction();
					try {
						checkOpenOrders(session);
						List<IdNameSummary> clockedInParties = WorkLogEntryDAO.getInstance(session).findAllClockedInUsersInOrgUnit(Party.currentOrganizationUnit());
						// Anyone clocked in blocks finishing unless the user holds
						// END_SALE_DESPITE_CLOCKED_IN_USERS. With that privilege the names are
						// still listed at the top of the confirmation text.
						if (!clockedInParties.isEmpty() && !User.currentUser().hasPrivilege(Privilege.END_SALE_DESPITE_CLOCKED_IN_USERS)) {
							throw new UserException(I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfClockedInUsers", "You can't finish sales because the following users are still clocked in:") + "\n" + StringUtils.build(clockedInParties, ", ", ", ", "name"));
						}
						MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
								finishSalesButton,
								(clockedInParties.isEmpty() ? "" : I18n.i18n("FinishSalesConfirmationDialog.ClockedInUsersWarrning", "The following users are clocked in:") + "\n\n" + StringUtils.build(clockedInParties, ", ", ", ", "name") + "\n\n") +
								I18n.i18n("FinishSalesConfirmationDialog.ConfirmationQestion", "Are you sure you want to finish sales?"),
								I18n.i18n("FinishSalesConfirmationDialog.Title", "Sales finish confirmation"),
								MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE
						);
						if (answer == MgOptionPaneAnswer.YES) {
							// holder so the task can hand the stopped interval back
							final SalesInterval[] salesInterval = {SalesIntervalManager.getCurrentSalesInterval(session)};

							// The commit happens inside performFinish, right after stopSelling, so
							// it runs only if stopping succeeded. The code after this call reads
							// salesInterval[0] as set by stopSelling to decide what to print.
							LongRunningTaskUtils.runTask(PosForm.this, new FinishSalesIntervalTask() {
								@Override
								protected void performFinish() {
									Date now = new Date();
									// A stock update timestamp is derived only when a current
									// interval was found. Otherwise stopSelling gets null.
									Date stockUpdateTimestamp = null;
									if (salesInterval[0] != null) {
										stockUpdateTimestamp = SalesIntervalManager.getStockUpdateTimestamp(salesInterval[0]);
									}
									salesInterval[0] = SalesIntervalManager.stopSelling(session, now, stockUpdateTimestamp);
									tx.commit();
								}
							});
							// Switches the buttons at once instead of waiting for the FINISH_SALES
							// broadcast.
							setSaleInProgress(false);

							if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
								ZReport.print(salesInterval[0]);
							} else {
								ZReport.printSalesFinishedInformation(salesInterval[0]);
								MgOptionPane.showConfirmDialog(
										finishSalesButton,
										I18n.i18n("FinishSalesSuccessDialog.Message", "You have successfully finished sales."),
										I18n.i18n("FinishSalesSuccessDialog.Title", "Success"),
										MgOptionPane.OptionType.OK_OPTION,
										MgOptionPane.MessageType.INFORMATION_MESSAGE
								);
							}
						} else {
							tx.rollback();
						}
					} catch (GenericJDBCException ex) {
						// Rolls back only if the transaction is still active, because the commit
						// inside the task may already have ended it.
						if (tx.isActive()) {
							tx.rollback();
						}
						// Turns two database error markers into readable messages. A message
						// ending in "[MG01]" maps to the interval overlap text, and one ending in
						// "[MG02]" maps to the not-latest or others-open text. A null message or
						// any other ending rethrows the original exception.
						String message = ex.getSQLException().getMessage();
						if (message != null) {
							if (message.endsWith("[MG01]")) {
								throw new UserException(ex, I18n.i18n("SalesInterval.SalesIntervalsOverlapMessage"));
							} else if (message.endsWith("[MG02]")) {
								throw new UserException(ex, I18n.i18n("SalesInterval.SalesIntervalNotLatestOrOthersOpenMessage"));
							}
						}
						throw ex;
					}
				} finally {
					session.close();
				}
			}

			/**
			 * Skipped when the organization unit allows finishing despite open orders. Otherwise,
			 * if any open order exists, it warns, closes the order being edited, switches sales to
			 * ALL_OPEN_ORDERS and throws AbortActionException. The finish flow then ends before
			 * its confirmation, and the outer finally still closes the session.
			 */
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

		/**
		 * Builds a meal registration form whose date range starts today and has no end. When an
		 * order is created, it switches to sales, refreshes it and opens the order if there is
		 * one. It gives up quietly if sales cannot be opened.
		 */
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
					// openOrdersForm is non-null here, because showOrdersForm returned it.
					openOrdersForm.refresh(false);
					if (order != null) {
						openOrdersForm.showOrderForm(order);
					}
				}
			});
			// The preview listener lets the form swap to a consumption preview and come back to
			// this same instance.
			form.setMealConsumptionPreviewListener(new MealConsumptionPreviewListenerImpl(form));
			showForm(form, false);
		}

		/**
		 * Also reached from the "Other" popup through doClick. Settings opens in a modal dialog
		 * that closes on OK or Cancel, is not resizable and does not save its size or position.
		 */
		private class SettingsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				SettingsForm settingsForm = new SettingsForm();
				final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("CashRegisterForm.SettingsForm.Title", "Settings"), true, settingsForm);
				dialog.setIcon(AdvantikConstants.getIcon("User Business Male 3 Configuration", 48));
				settingsForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("OK".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand())) {
							dialog.dispose();
						}
					}
				});
				dialog.setSizeAndPositionSaveable(false);
				dialog.setResizable(false);
				dialog.setVisible(true);
			}
		}

		/**
		 * The cards form is shown as a card wrapped in a MarginHungryPanel. "Close" returns to
		 * sales, and "CardFilled" reloads the selected card in sales only if the sales form
		 * already exists.
		 */
		private class CardsActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				CardsForm cardsForm = new CardsForm();
				cardsForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if ("Close".equals(e.getActionCommand())) {
							showForm(null);
						} else if ("CardFilled".equals(e.getActionCommand()) && openOrdersForm != null) {
							openOrdersForm.reloadSelectedCard();
						}
					}
				});
				MarginHungryPanel panel = new MarginHungryPanel(cardsForm, 90, 90);
				showForm(panel);
			}
		}

		/**
		 * Opens memberships in a modal dialog that closes on its own close control or when the
		 * form sends "Close".
		 */
		private class MembersActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				MembershipsForm membershipsForm = new MembershipsForm();
				final MgDialog dialog = new MgDialog(PosForm.this, "Members", true, membershipsForm);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				membershipsForm.addActionListener(new ActionListener() {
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

		/**
		 * Opens the thermal paper order form in a modal dialog that closes on its close control or
		 * on "Close".
		 */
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

		/**
		 * Users who handle the till through work time registration always get a BusinessException
		 * here, whose message says whether clock-in or clock-out does the job. For everyone else
		 * it returns a held till or acquires one and then opens sales. It commits, refreshes the
		 * global user and recomputes the button label. If TillUtils throws, the commit and refresh
		 * are skipped and only the session is closed.
		 */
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
					// The current user is reloaded into this session, so the till change is made
					// on an entity attached to the transaction that gets committed.
					User user = (User) HibernateUtils.loadInSession(session, User.currentUser());

					if (hasAcquiredChange) {
						TillUtils.returnTill(user, PosForm.this, session);
					} else {
						TillUtils.acquireTill(user, PosForm.this, session);
						showOrdersForm();
					}
					tx.commit();
					// The global user is refreshed before the label is recomputed from it.
					Globals.getInstance().refreshUser();
					updateTillsButtonText();
				} finally {
					session.close();
				}
			}
		}

		/**
		 * "Cancel" and "Close" both just close the modal deliveries checkout dialog.
		 */
		private class CheckoutDeliveriesListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				DeliveriesCheckoutForm form = new DeliveriesCheckoutForm();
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
	}

	/**
	 * The dialog has one custom button, used both as the only option and as the initial value. Its
	 * answer is ignored, because the caller always goes on to the open orders list.
	 */
	private void showOpenOrdersDialog(JComponent owner) {
		MgButton button = new MgButton(I18n.widgetI18n("PosForm.ShowOpenOrdersButton", "Show open orders"));
		MgOptionPane.showDialog(
				owner, I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfOpenOrders", "Some open orders are preventing sale to finish."),
				null, MgOptionPane.MessageType.WARNING_MESSAGE, button, button
		);
	}

	/**
	 * Picks a handler by action command. Each of the ten commands built by createOtherButtons has
	 * a branch here, so the final UserException is raised only for a command from somewhere else.
	 */
	private class OtherButtonsListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("RedeemRegistrations".equals(e.getActionCommand())) {
				handleRedeemRegistrations();
			} else if ("ShowRegistrations".equals(e.getActionCommand())) {
				handleShowRegistrations();
			} else if ("ShowInactiveCatalogEntries".equals(e.getActionCommand())) {
				handleShowInactiveCatalogEntries();
			} else if ("ProcessRecurringCharges".equals(e.getActionCommand())) {
				processRecurringCharges();
			} else if ("ProductReturn".equals(e.getActionCommand())) {
				handleProductReturn();
			} else if ("CustomersWithOpenTabs".equals(e.getActionCommand())) {
				handleCustomersWithOpenTabs();
			} else if ("ActivePriceLists".equals(e.getActionCommand())) {
				handleActivePriceLists();
			} else if ("ShowMealRegistrations".equals(e.getActionCommand())) {
				// Reuses the same handler as the fixed meal registrations button, so both open the
				// form with the same listeners.
				buttonsPanel.handleShowMealRegistrationsForm();
			} else if ("ShowMealDispatchingForm".equals(e.getActionCommand())) {
				handleShowMealsDispatching();
			} else if ("Settings".equals(e.getActionCommand())) {
				//same listener is used for button in buttons panel
				buttonsPanel.settingsButton.doClick();
			} else {
				throw new UserException(I18n.i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));
			}
		}

		/**
		 * Lets the user pick which manually activated price list is active. The list of choices is
		 * the catalog's lists plus a trailing "None". If the catalog has no such lists, it returns
		 * at once without a dialog.
		 */
		private void handleActivePriceLists() {
			Session session = HibernateUtils.createSession();
			try {
				Catalog catalog = (Catalog) HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
				List<PriceList> manuallyActivatedPriceLists = catalog.getManuallyActivatedPriceLists();
				if (manuallyActivatedPriceLists.isEmpty()) {
					return;
				}
				manuallyActivatedPriceLists.add(null); //null stands in for "none/off/no default"
				ButtonGroup buttonGroup = new ButtonGroup();
				JPanel radioButtonsPanel = new JPanel(new GridLayout(0, 1, 0, 0));
				boolean onePriceListSelected = false;
				for (PriceList priceList : manuallyActivatedPriceLists) {
					MgRadioButton radioButton = new MgRadioButton(priceList == null ? I18n.i18n("OpenOrdersForm.NoDefaultPriceList", "None") : priceList.getName());
					// A list starts selected if it is active now, and "None" starts selected only
					// if no list before it was. Example: A inactive and B active gives A off, B
					// on, None off. If all lists are inactive, None is on. If A and B are both
					// active, the ButtonGroup leaves only B selected, since selecting B clears A.
					boolean selected = priceList == null ? !onePriceListSelected : priceList.isActive(new RuleContext());
					onePriceListSelected |= selected;
					radioButton.setSelected(selected);
					// The price list is stored on its radio button so the OK handler can map the
					// selection back without index arithmetic.
					radioButton.putClientProperty("PriceList", priceList);
					radioButtonsPanel.add(radioButton);
					buttonGroup.add(radioButton);
				}
				JPanel selectionPanel = new JPanel(new BorderLayout(5, 5));
				selectionPanel.add(new BorderAlignedPanel(new MgLabel(I18n.widgetI18n("OpenOrdersForm.SelectDefaultPricelistLabel", "Active pricelists:")), "North"), BorderLayout.WEST);
				selectionPanel.add(radioButtonsPanel, BorderLayout.CENTER);
				final OkCancelPanel okCancelPanel = new OkCancelPanel(selectionPanel);
				final MgDialog dialog = new MgDialog(PosForm.this, I18n.i18n("OpenOrdersForm.SelectDefaultPricelistDialogTitle", "Active pricelists"), okCancelPanel);
				okCancelPanel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// OK sets the first rule of each list, cast to ManualRule, active exactly
						// when its radio button is selected. "None" carries null and is skipped,
						// so choosing it turns every list off. Both OK and Cancel close the
						// dialog, and only OK writes anything.
						if ("OK".equals(e.getActionCommand())) {
							Transaction tx = session.beginTransaction();
							for (Component component : radioButtonsPanel.getComponents()) {
								if (component instanceof MgRadioButton) {
									MgRadioButton radioButton = (MgRadioButton) component;
									PriceList priceList = (PriceList) radioButton.getClientProperty("PriceList");
									if (priceList != null) {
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

		/**
		 * Opens customers with open tabs in a modal dialog that closes on any action the form
		 * fires.
		 */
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

		/**
		 * Runs the recurring charge service on the calling thread and confirms only after it
		 * returns. If it throws, the message is not shown.
		 */
		private void processRecurringCharges() {
			new RecurringChargeService().run();
			MgOptionPane.showMessageDialog(
					PosForm.this,
					I18n.i18n("OpenOrdersForm.ProcessRecurringCharges.Message", "Recurring charges processed."),
					I18n.i18n("OpenOrdersForm.ProcessRecurringCharges.Title", "Process finished"),
					MgOptionPane.MessageType.INFORMATION_MESSAGE
			);
		}

		/**
		 * Any action from the inactive products form returns to sales.
		 */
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

		/**
		 * Any action from the redeem form returns to sales.
		 */
		private void handleRedeemRegistrations() {
			RedeemRegistrationForm form = new RedeemRegistrationForm();
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showOrdersForm();
				}
			});
			showForm(form, false);
		}

		/**
		 * Any action from the registrations form returns to sales.
		 */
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

		/**
		 * The sale-in-progress check runs before the dispatching form is built. The preview
		 * listener returns to this same form instance.
		 */
		private void handleShowMealsDispatching() {
			SalesIntervalGuiUtils.checkIfSaleInProgress(PosForm.this);
			MealsDispatchingForm form = new MealsDispatchingForm();
			form.setMealConsumptionPreviewListener(new MealConsumptionPreviewListenerImpl(form));
			showForm(form, false);
		}

		/**
		 * Starts a product return. It asks for an invoice number that must match an invoice, finds
		 * that invoice's order, opens sales with an order form and copies each original line with
		 * its quantity negated. Example: a line with quantity 3 becomes -3. A null result from the
		 * input dialog means the user cancelled, and nothing changes.
		 */
		private void handleProductReturn() {
			SalesIntervalGuiUtils.checkIfSaleInProgress(PosForm.this);
			final Session session = HibernateUtils.createSession();
			try {
				String invoiceNumber = TextInputDialog.showDigitInputDialog(PosForm.this, I18n.i18n("OpenOrdersForm.ProductReturn.EnterInvoiceNumberTitle", "Enter invoice number"), null, "", new Validator<String>() {
					@Override
					public void validate(String s) throws ValidationException {
						// The query returns 1 when an invoice with that number exists and null
						// when none does. Any other result fails validation with "Invoice not
						// found!".
						Integer result = (Integer) session.createQuery("SELECT 1 FROM Invoice i WHERE i.number = :searchString").setString("searchString", s).uniqueResult();
						if (result == null || result != 1) {
							throw new ValidationException(I18n.i18n("OpenOrderForm.ProductReturn.InvoiceNotFound", "Invoice not found!"));
						}
					}
				});

				if (invoiceNumber != null) {
					// Only the first matching order id is used, even if the number matches several
					// invoice rows.
					Long id = (Long) session.createQuery("SELECT DISTINCT o.id\n" +
							"FROM Invoice i JOIN i.order o WHERE i.number = :searchString").setString("searchString", invoiceNumber).setMaxResults(1).uniqueResult();
					SalesOrder salesOrder = (SalesOrder) session.get(SalesOrder.class, id);
					if (showOrdersForm() == null) {
						return;
					}
					// The cast picks the showOrderForm overload that takes a SalesOrder. The
					// negated lines are then added to whatever order form that call leaves open.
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

	/**
	 * Swaps a registration form for a meal consumption preview and back. showForm(preview) removes
	 * parentForm from the card panel, because it is not single-instance. On "Close" the same
	 * parentForm instance is added again, so its state is kept.
	 */
	private class MealConsumptionPreviewListenerImpl implements MealConsumptionPreviewListener {
		private final JPanel parentForm;

		public MealConsumptionPreviewListenerImpl(JPanel parentForm) {
			this.parentForm = parentForm;
		}

		@Override
		public void showPreview(Party party) {
			final MealConsumptionPreview preview = new MealConsumptionPreview(party);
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
