/*
 * Shows a touchscreen list of sales orders and issued documents next to a read-only panel with the
 * selected document's info and lines, and runs the sales actions chosen on a button panel.
 * Selection changes in the orders table, or in the service point form, flow into
 * updateOrderLinesTableAndButtons, which loads documents through the form's long-lived Hibernate
 * session and updates the detail panel and buttons. Button action commands are mapped to command
 * objects in MyActionListener; most open their own short-lived session, work inside a transaction,
 * then call refresh. Editing pushes a TouchScreenSalesOrderForm onto this stack panel, and
 * OrderFormActionListener decides afterwards whether to return to the list, reuse the form for a
 * new order or log out. addNotify registers broadcast and payment-polling listeners and defers
 * start() with invokeLater; removeNotify unregisters them and closes the sessions.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;

import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.myworldcard.MyWorldCardCommand;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentConfirmationPollingListener;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentConfirmationTaskRunner;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.DiscountExceededException;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.TicketPrinter;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderAlreadyProcessedException;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.PosUserSelectorForm;
import si.quasara.blagajna.order.gui.touchscreen.SalesOrderButtonsPanel;
import si.quasara.blagajna.order.gui.touchscreen.SplitOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.VoidDocumentDialog;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderInfoAndLinesPanel;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.sale.gui.SelectServicePointForm;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.EmploymentValidator;
import si.quasara.blagajna.user.UserBusinessLogic;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.gui.DialogClosedByLogoutException;
import si.quasara.common.gui.LeftOrRightHandedPanel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Used to handle orders and sales on touch screen. Shows a table of orders where you can select a certain order and edit it.
 * View of that table is chosen with toggle buttons.
 */
public class OpenOrdersForm extends JStackPanel {

	public static final Logger LOG = Logger.getLogger(OpenOrdersForm.class);

	private static final boolean DISPLAY_EDITED_ORDER_WITHOUT_RELOADING_IN_NEW_SESSION = true;

	// Components and resources
	private OrdersTable table;
	/**
	 * Created lazily by showServicePoints the first time the service-points mode is chosen, and
	 * null until then; the view-specific helpers only dereference it when the table is not in
	 * ordersPanel, which can only happen after that creation.
	 */
	private SelectServicePointForm selectServicePointForm;
	private OrderInfoAndLinesPanel orderInfoAndLinesPanel;
	private TouchScreenSalesOrderForm orderForm;
	private JPanel mainPanel;
	/**
	 * Long-lived session used for the table and for single-entry lookups; openSession creates it
	 * lazily and registers it with HibernateUtils for this panel, closeSession nulls it, and
	 * getSession reopens it on demand, so callers should go through getSession rather than assume
	 * the field is set.
	 */
	private Session session;
	private BroadcastListener broadcastListener;
	/**
	 * Reloads a single order row when its pending payment status changes; registered in addNotify
	 * and removed in removeNotify together with broadcastListener.
	 */
	private PaymentConfirmationPollingListener paymentConfirmationPollingListener;

	// Buttons
	private MyActionListener buttonsListener = new MyActionListener();
	/**
	 * Fires the action commands that buttonsListener maps to commands; its enabled state is
	 * recomputed from the selection by updateOrderLinesTableAndButtons.
	 */
	private SalesOrderButtonsPanel salesOrderButtonsPanel;

	// Plugins
	private CardPlugin cardPlugin;
	private ExternalInvoicingPlugin externalInvoicingPlugin;
	/**
	 * Holds the card and external invoicing plugins and is handed as a whole to every
	 * PaymentMethodSelectionForm.
	 */
	private Set<Plugin> plugins = new HashSet<>();

	// Table
	private PosOrderTableEntry selectedTableEntry;

	// Buttons in bottom panel
	private MgButton newOrderButton;
	private JPanel buttonsPanel;
	/**
	 * One listener instance is shared by all mode toggle buttons; it reads the mode back from each
	 * button's client property.
	 */
	private ItemListener itemListener = new ModeButtonListener();

	/**
	 * Set only after start() has passed its isShowing check, so start() does its work once per
	 * instance while early calls before the panel is visible leave it false.
	 */
	private boolean started;
	private JPanel ordersPanel;

	/**
	 * The session is opened first and the plugins are created before createSalesPanel, because the
	 * detail panel and the button panel receive the plugin instances in their constructors.
	 */
	public OpenOrdersForm() {
		openSession();
		cardPlugin = CardPluginFactory.getCardPlugin();
		externalInvoicingPlugin = ExternalInvoicingPluginFactory.getPlugin();
		plugins.add(cardPlugin);
		plugins.add(externalInvoicingPlugin);

		createSalesPanel();

		// Pending-payment notifications only carry the order id, so just that row is reloaded
		// instead of the whole table.
		paymentConfirmationPollingListener = new PaymentConfirmationPollingListener() {
			@Override
			public void pendingStatusChanged(Long orderId) {
				refresh(orderId);
			}
		};
		broadcastListener = new BroadcastListener() {
			public void eventReceived(BroadcastEvent event) {
				// Events this workstation sent itself are skipped, except when Application reports
				// an Android service run, in which case they are processed like any other event.
				if (event.isMine() && (!Application.isAndroidService())) {
					return;
				}
				// No refresh is done while no user is logged in, since refresh(Long) and the
				// detail panel depend on the current user's data.
				if (User.currentUser().isNull()) {
					return;
				}
				// Because own events already returned above outside the Android service case, the
				// !event.isMine() test on pending-payment changes only makes a difference when
				// running as the Android service.
				if ((event.getType() == BroadcastEventType.ORDER_CHANGED) ||
						(event.getType() == BroadcastEventType.ORDER_CLOSED) ||
						(event.getType() == BroadcastEventType.PAYMENT_PENDING_STATUS_CHANGED && !event.isMine())) {
					// Event data is cast to the order id; refresh(Long) clears the session,
					// reloads that row and re-syncs the detail panel.
					refresh((Long) event.getData());
				} else if ((event.getType() == BroadcastEventType.FINISH_SALES) &&
						Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
					// Finish-sales notices are shown only when they concern the organization unit
					// this workstation belongs to.
					UserExceptionDialog.showError(I18n.i18n("OpenOrdersForm.SalesFinishedNotification", "Selling has just been finished. You will not be able to issue receipts and other documents!"));
				}
			}
		};
		// Starts with an empty detail panel and the buttons in their no-selection state; passing
		// null also clears selectedTableEntry.
		updateOrderLinesTableAndButtons((SalesDocument) null);
	}

	/**
	 * Builds the two-sided layout once; the mainPanel guard makes later calls, including those
	 * from remove(), return at once after the first build.
	 */
	private void createSalesPanel() {
		// Main panel - orders on one side, order info and lines on the other
		if (mainPanel != null) {
			return;
		}
		orderInfoAndLinesPanel = new OrderInfoAndLinesPanel(null, cardPlugin, true);
		// The lines shown here are a read-only preview, so header buttons are disabled and the
		// list does not take focus.
		orderInfoAndLinesPanel.getLinesTable().getHeaderPanel().setEnabled(false);	// Disable all buttons
		orderInfoAndLinesPanel.getLinesTable().setFocusable(false);
		// Pressing anywhere on the lines list acts as a shortcut for editing, subject to the same
		// checks as the edit button.
		orderInfoAndLinesPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				doEditOrderClick();
			}
		});

		// The button panel gets this form and both plugins so it can decide which buttons to show
		// and enable for the selected documents.
		salesOrderButtonsPanel = new SalesOrderButtonsPanel(cardPlugin, this, externalInvoicingPlugin);
		salesOrderButtonsPanel.addActionListener(buttonsListener);
		orderInfoAndLinesPanel.getButtonsPanel().setLayout(new BorderLayout());
		orderInfoAndLinesPanel.getButtonsPanel().add(salesOrderButtonsPanel);

		ordersPanel = new JPanel(new BorderLayout(0, 0));
		table = new OrdersTable();
		ordersPanel.add(table, BorderLayout.CENTER);
		// Every selection change in the table recomputes the detail panel and buttons through
		// OrdersTableSelectionListener.
		table.getSuperTable().getViewSelectionModel().addListSelectionListener(new OrdersTableSelectionListener());
		table.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Double click, Enter and the shortcut key all mean "open the selected order" and
				// take the same path as the edit button.
				if ("OrderSelectedWithDoubleClick".equals(e.getActionCommand()) || "OrderSelectedWithEnter".equals(e.getActionCommand()) || "OrderSelectedWithShortcutKey".equals(e.getActionCommand())) {
					doEditOrderClick();
				}
			}
		});
		JPanel bottomPanel = createBottomPanel();
		ordersPanel.add(bottomPanel, BorderLayout.SOUTH);

		// Places the orders list and the detail panel side by side, with the side chosen by
		// LeftOrRightHandedPanel.
		mainPanel = new LeftOrRightHandedPanel(ordersPanel, orderInfoAndLinesPanel);
		add(mainPanel);
	}

	/**
	 * Goes through the button panel's own edit click instead of calling editSelectedOrder
	 * directly, and only when the edit button is enabled and exactly one sales order is selected.
	 */
	private void doEditOrderClick() {
		// Edit the selected order if editing is allowed
		if (salesOrderButtonsPanel.isEditButtonEnabled() && isOrderSelected()) {
			salesOrderButtonsPanel.doEditButtonClick();
		}
	}

	/**
	 * Opens a new order automatically only if the user is clocked in or clock-in is not required;
	 * it presses the New order button invisibly so the normal NewOrderCommand path and its checks
	 * are used.
	 */
	private void openNewOrderIfNeeded() {
		if (shouldAutomaticallyOpenNewOrder()) {
			User user = User.currentUser();
			if (WorkLogUtils.checkUserClockedIn(session, user) || (!user.isClockInRequiredBeforeSale())) {
				newOrderButton.doInvisibleClick();
			}
		}
	}

	/**
	 * Requires active selling with a valid interval plus either setting; for example, selling
	 * active, after-issue action SHOW_ORDERS and the workstation login flag true gives true, while
	 * the same with selling finished gives false.
	 */
	private boolean shouldAutomaticallyOpenNewOrder() {
		boolean isSelling = SalesIntervalManager.isSellingInProgress(null) && SalesIntervalManager.isSalesIntervalDurationValid();
		boolean isNewOrderAfterInvoice = getActionPerformedAfterIssuingDocument() == ActionPerformedAfterIssuingDocument.CREATE_NEW_ORDER;
		boolean isNewOrderAfterLogin = Workstation.currentWorkstation().isOpenNewOrderAfterUserLogin();
		return isSelling && (isNewOrderAfterInvoice || isNewOrderAfterLogin);
	}

	/**
	 * createButtons must run before buttonsPanel is added to the bottom row, since it is what
	 * creates and fills that panel.
	 */
	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout());
		createButtons();

		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.putClientProperty("MustRemainOpaque", false);
		// The action command "NewOrder" is the key that MyActionListener maps to NewOrderCommand.
		newOrderButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.NewOrderButton", "New\norder", "Starts editing a new order.", "/icons32/Symbol Add.png"), "NewOrder");
		newOrderButton.addActionListener(buttonsListener);
		newOrderButton.setIconTextGap(10);
		newOrderButton.setMargin(new Insets(3, 10, 3, 10));
		newOrderButton.setAccelerator(KeyboardShortcuts.NEW_ORDER);
		panel.add(newOrderButton, BorderLayout.BEFORE_LINE_BEGINS);

		panel.add(buttonsPanel, BorderLayout.CENTER);

		bottomPanel.add(panel, BorderLayout.SOUTH);
		return bottomPanel;
	}

	/**
	 * Creates one toggle button per list mode, all in one ButtonGroup so at most one is selected;
	 * the service points button appears only when the configuration property is true (default
	 * false), and the two all-users modes carry the VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS
	 * privilege.
	 */
	private void createButtons() {
		buttonsPanel = new JPanel(new GridLayout(1, 0));
		ButtonGroup group = new ButtonGroup();
		if (Configuration.getBooleanProperty("OpenOrdersForm.ShowServicePointsButton", false)) {
			createAndAddButton(
					I18n.widgetI18n(
							"OpenOrdersForm.ServicePoints",
							"Service\npoints",
							"Shows a list of service points marked with open orders."
					),
					SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_SERVICE_POINTS,
					group,
					null
			);
		}
		createAndAddButton(
				I18n.widgetI18n(
						"OpenOrdersForm.MyOpenOrdersButton",
						"My open\norders",
						"Shows a list of you currently open orders."
				),
				SalesOrderDAO.Mode.MY_OPEN_ORDERS,
				group,
				null
		);
		createAndAddButton(
				I18n.widgetI18n(
						"OpenOrdersForm.AllOpenOrdersButton",
						"All open\norders",
						"Shows a list of all currently open orders.\nThe list includes your open orders and all open orders of other users."
				),
				SalesOrderDAO.Mode.ALL_OPEN_ORDERS,
				group,
				Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS
		);
		createAndAddButton(
				I18n.widgetI18n(
						"OpenOrdersForm.MyProcessedOrdersButton",
						"My issued\ndocuments",
						"Shows a list of documents you have issued (invoices, dispatch documents, etc)."
				),
				SalesOrderDAO.Mode.MY_PROCESSED_ORDERS,
				group,
				null
		);
		createAndAddButton(
				I18n.widgetI18n(
						"OpenOrdersForm.AllProcessedOrdersButton",
						"All issued\ndocuments",
						"Shows a list of all issued documents (invoices, dispatch documents, etc).\nThe list includes your issued documents and documents issued by other users."
				),
				SalesOrderDAO.Mode.ALL_PROCESSED_ORDERS,
				group,
				Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS
		);
	}

	/**
	 * The mode is stored under the client property "OrdersTable.Mode", which setMode and
	 * ModeButtonListener read back; a null privilege leaves the button without a privilege
	 * requirement.
	 */
	private MgToggleButton createAndAddButton(WidgetI18n i18n, SalesOrderDAO.Mode mod, ButtonGroup group, Privilege privilege) {
		MgToggleButton toggleButton = new MgToggleButton(i18n);
		toggleButton.putClientProperty("OrdersTable.Mode", mod);
		toggleButton.setFocusable(false);
		if (privilege != null) {
			toggleButton.setPrivilege(privilege);
		}
		toggleButton.addItemListener(itemListener);
		buttonsPanel.add(toggleButton);
		group.add(toggleButton);
		return toggleButton;
	}

	// Table methods
	public void start() {
		// Returns without doing anything while not showing, so the call scheduled from addNotify
		// can run before the main window is visible and a later call can still start the form.
		if (!isShowing()) {
			return;
		}
		if (started) {
			return;
		}
		started = true;
		// Selecting the saved mode's toggle button fires ModeButtonListener, which switches the
		// view and the table mode through setModeInternal.
		SalesOrderDAO.Mode mode = getSavedMode();
		setMode(mode);
		updateOrderLinesTableAndButtons();
		// Open initializing order if it exists
		SalesOrder initializingOrder = SalesOrderDAO.getInstance(session).findInitializingOrder(User.currentUser());
		// Don't reopen the order if selling was finished
		if (initializingOrder != null && SalesIntervalManager.isSellingInProgress(session)) {
			showOrderForm(initializingOrder);	// Open editing form with that order
			if (orderInfoAndLinesPanel != null) {
				updateOrderLinesTableAndButtons((SalesDocument) null);
			}
		} else {
			updateOrderLinesTableAndButtons((SalesDocument) null);
			// A new order is opened automatically only when no unfinished initializing order was
			// resumed above.
			openNewOrderIfNeeded();
		}
		SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(this);
	}

	/**
	 * Reads the mode name from the user's internal properties and downgrades the all-users modes
	 * when the privilege is missing; for example, a saved ALL_PROCESSED_ORDERS without the
	 * privilege becomes MY_OPEN_ORDERS, not MY_PROCESSED_ORDERS.
	 */
	private SalesOrderDAO.Mode getSavedMode() {
		SalesOrderDAO.Mode mode = SalesOrderDAO.Mode.safeValueOf(User.currentUser().getInternalProperties().getProperty("OpenOrdersForm.Mode"));
		if ((mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO.Mode.ALL_PROCESSED_ORDERS) && (!User.currentUser().hasPrivilege(Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS))) {
			mode = SalesOrderDAO.Mode.MY_OPEN_ORDERS;
		}
		return mode;
	}

	/**
	 * Selects the toggle whose stored mode is the same enum constant; if no button carries that
	 * mode (for example the service points button is hidden), no button is selected and the view
	 * is left as it is.
	 */
	public void setMode(SalesOrderDAO.Mode mode) {
		for (Component component : buttonsPanel.getComponents()) {
			if (component instanceof MgToggleButton) {
				MgToggleButton button = (MgToggleButton) component;
				if (mode == button.getClientProperty("OrdersTable.Mode")) {
					button.setSelected(true);
				}
			}
		}
	}

	/**
	 * The selection is captured before the view switch and written back afterwards, so the same
	 * entry stays selected where the new view contains it. In service-points mode the table itself
	 * is switched to ALL_OPEN_ORDERS, while updateOtherButton receives the mode actually chosen.
	 */
	private void setModeInternal(SalesOrderDAO.Mode mode) {
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		if (mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_SERVICE_POINTS) {
			showServicePoints();
			table.setMode(SalesOrderDAO.Mode.ALL_OPEN_ORDERS);
		} else {
			showTable();
			table.setMode(mode);
		}
		setSelectedEntry(selectedEntry);
		salesOrderButtonsPanel.updateOtherButton(mode);
	}

	/**
	 * Swaps the table for the service point form only when the table is currently shown; the form
	 * is configured once, with its cancel and buttons hidden and double click enabled, and
	 * ServicePointFormActionListener handles its actions.
	 */
	private void showServicePoints() {
		if (isShowingOrdersTable()) {
			if (selectServicePointForm == null) {
				selectServicePointForm = new SelectServicePointForm();
				selectServicePointForm.setCancelVisible(false);
				selectServicePointForm.setButtonsPanelVisible(false);
				selectServicePointForm.setDoubleClickEnabled(true);
				selectServicePointForm.addActionListener(new ServicePointFormActionListener());
			}
			ordersPanel.remove(table);
			ordersPanel.add(selectServicePointForm, BorderLayout.CENTER);
		}
	}

	/**
	 * Reverse swap of showServicePoints; when the table is missing, the service point form must be
	 * the component in its place, as only showServicePoints removes the table.
	 */
	private void showTable() {
		if (isShowingOrdersTable()) {
			return;
		}
		ordersPanel.remove(selectServicePointForm);
		ordersPanel.add(table, BorderLayout.CENTER);
	}

	private boolean isShowingOrdersTable() {
		return ordersPanelContainsComponent(table);
	}

	/**
	 * Checks only the direct children of ordersPanel, which is where the table and the service
	 * point form are swapped.
	 */
	private boolean ordersPanelContainsComponent(JComponent component) {
		for (Component candidate : ordersPanel.getComponents()) {
			if (candidate.equals(component)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selected entries whose document cannot be loaded are dropped by getSelectedDocuments, so
	 * this is true only when exactly one document loads and it is a sales order.
	 */
	private boolean isOrderSelected() {
		List<SalesDocument> selectedDocuments = getSelectedDocuments(null);
		return selectedDocuments.size() == 1
				&& selectedDocuments.get(0).getDocumentType() == DocumentType.SALES_ORDER;
	}

	/**
	 * Unprocessed sales orders open directly in the order form with the main session; any other
	 * selection, such as a processed order or an invoice, goes through the void-and-edit flow with
	 * voidOrderAlso false.
	 */
	private void editSelectedOrder() {
		if (isTSSOFAlreadyOpen()) {
			return;
		}
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		SalesDocument selectedDocument = getSelectedDocument(this.session);
		if (selectedDocument instanceof SalesOrder && !((SalesOrder) selectedDocument).isProcessed()) {
			SalesOrder salesOrder = (SalesOrder) selectedDocument;
			showOrderForm(salesOrder);
		} else {
			// Processed document: reload it in a new session and void it so the original order can be changed
			Session session = HibernateUtils.createSession();
			try {
				selectedDocument = getSelectedDocument(session);	// Just to reload selected document in new session
				performDocumentCancellation(session, selectedDocument, false, false);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Builds a table entry from the document's type and id, so the document does not need to
	 * belong to the table's session; null clears the selection in both views.
	 */
	public void setSelectedDocument(SalesDocument salesDocument) {
		if (salesDocument == null) {
			setSelectedEntry(null);
		} else {
			setSelectedEntry(new PosOrderTableEntry(salesDocument.getDocumentType(), salesDocument.getId()));
		}
	}

	/**
	 * Returns null when nothing is selected or the session is null; unlike getSelectedDocuments it
	 * does not fall back to another session.
	 */
	private SalesDocument getSelectedDocument(Session session) {
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		if (selectedEntry == null || session == null) {
			return null;
		} else {
			return selectedEntry.getDocument(session);
		}
	}

	/**
	 * A null session falls back to the session MgWidgetUtils finds for this panel; entries that
	 * resolve to null are skipped, so the list can be shorter than the selection.
	 */
	public List<SalesDocument> getSelectedDocuments(Session session) {
		if (session == null) {
			session = MgWidgetUtils.getSession(this);
		}
		List<SalesDocument> salesDocuments = new ArrayList<>();
		for (PosOrderTableEntry tableEntry : getSelectedEntries()) {
			SalesDocument document = tableEntry.getDocument(session);
			if (document != null) {
				salesDocuments.add(document);
			}
		}
		return salesDocuments;
	}

	/**
	 * Asks whichever view is currently in ordersPanel.
	 */
	private boolean areMultipleDocumentsSelected() {
		if (isShowingOrdersTable()) {
			return table.areMultipleDocumentsSelected();
		} else {
			return selectServicePointForm.areMultipleDocumentsSelected();
		}
	}

	/**
	 * Pushes the entry to both views so that switching views keeps the same selection.
	 */
	private void setSelectedEntry(PosOrderTableEntry tableEntry) {
		table.setSelectedEntry(tableEntry);
		if (selectServicePointForm != null) {
			selectServicePointForm.setSelectedEntry(tableEntry);
		}
	}

	/**
	 * In service-points view the first element of the selected set is returned, so with several
	 * selected orders which one is returned depends on the set's iteration order.
	 */
	private PosOrderTableEntry getSelectedEntry() {
		if (isShowingOrdersTable()) {
			return table.getSelectedEntry();
		} else {
			Set<PosOrderTableEntry> orders = selectServicePointForm.getSelectedOrders();
			return orders.isEmpty() ? null : orders.iterator().next();
		}
	}

	private Collection<PosOrderTableEntry> getSelectedEntries() {
		if (isShowingOrdersTable()) {
			return table.getSelectedEntries();
		} else {
			return selectServicePointForm.getSelectedOrders();
		}
	}

	/**
	 * Only the table supports multiple selection; the join, transfer, receipt and void commands
	 * switch it back off when they finish.
	 */
	public void setMultipleSelectionEnabled(boolean enabled) {
		table.setMultipleSelectionEnabled(enabled);
	}

	private boolean containsEntry(PosOrderTableEntry tableEntry) {
		if (isShowingOrdersTable()) {
			return table.contains(tableEntry);
		} else {
			return selectServicePointForm.contains(tableEntry);
		}
	}

	/**
	 * For a multiple selection the cached entry is cleared and the whole list goes to the buttons.
	 * For a single selection, an entry equal to selectedTableEntry returns early, so repeated
	 * selection events for the same row do not reload the document. The card plugin footer then
	 * gets the document's order, or null.
	 */
	private void updateOrderLinesTableAndButtons() {
		if (areMultipleDocumentsSelected()) {
			selectedTableEntry = null;
			List<SalesDocument> selectedDocuments = getSelectedDocuments(null);
			updateOrderLinesTableAndButtons(selectedDocuments);
		} else {
			PosOrderTableEntry tableEntry = getSelectedEntry();
			if (selectedTableEntry != null && selectedTableEntry.equals(tableEntry)) {
				return;
			}
			selectedTableEntry = tableEntry;
			// Without a session nothing can be loaded, so the panel is updated as if nothing was
			// selected.
			SalesDocument selectedDocument = tableEntry == null || session == null ? null : tableEntry.getDocument(session);
			updateOrderLinesTableAndButtons(selectedDocument);
			cardPlugin.updateFooterPanel(selectedDocument == null ? null : getOrder(selectedDocument));
		}
	}

	// Multiple documents are selected
	private void updateOrderLinesTableAndButtons(List<SalesDocument> selectedDocuments) {
		// With several documents the detail panel is cleared, while the buttons are computed from
		// the whole list.
		orderInfoAndLinesPanel.updateForm(null);
		salesOrderButtonsPanel.updateButtons(selectedDocuments);
	}

	// A single document (or none) is selected
	private void updateOrderLinesTableAndButtons(SalesDocument selectedDocument) {
		// Clearing the cache on null ensures the next selection of the same row is not swallowed
		// by the equality check above.
		if (selectedDocument == null) {
			selectedTableEntry = null;
		}
		orderInfoAndLinesPanel.updateForm(selectedDocument);
		salesOrderButtonsPanel.updateButtons(selectedDocument);
	}

	@Override
	// Called when a component (e.g. the order form) is removed from OpenOrdersForm
	public void remove(Component comp) {
		// Called when the order form is popped; once the stack is empty createSalesPanel runs,
		// which returns at once if mainPanel was already built.
		super.remove(comp);
		if (getStackSize() == 0) {
			createSalesPanel();
		}
	}

	/**
	 * Changes payment method of selected order or creates PaymentMethodSelectionForm to select payment method.
	 *
	 * @param originalInvoice if selected document is an invoice and you wish to reprint it choose this option.
	 */
	private void showPaymentMethodSelectionForm(boolean originalInvoice) {
		// Uses the current table selection as the document to pay for or to reprint.
		showPaymentMethodSelectionForm(null, originalInvoice);
	}

	public void showPaymentMethodSelectionForm(SalesOrder salesOrder, boolean originalInvoice) {
		// A new session is opened for the payment form, registered with it and handed to its
		// listener; it is closed in the finally block after setVisible returns.
		Session session = HibernateUtils.createSession();
		try {
			SalesDocument selectedDocument;
			// An order passed in (for example from the split callback) is reloaded into this
			// session so it can be saved here.
			if (salesOrder == null) {   // If not specified use selected
				selectedDocument = getSelectedDocument(session);
			} else {    // Use entity from specified session
				selectedDocument = HibernateUtils.loadInSession(session, salesOrder);
			}
			// Only sales orders are checked for concurrent processing; invoices go straight on to
			// changing their payments.
			if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
				SalesOrder order = (SalesOrder) selectedDocument;
				order.checkIfAlreadyProcessed();
			}
			LOG.info("Order loaded and checked.");
			// When the factory reports that specific external invoicing plugin as enabled, an
			// order that already has payments may not have them changed here and must be voided
			// instead.
			if (ExternalInvoicingPluginFactory.isProtelPluginEnabled() && (!selectedDocument.getOrder().getPayments().isEmpty())) {
				throw new UserException(I18n.i18n("OpenOrdersForm.ProtelPluginNotAllowToChangePayment", "Changing payment is not allowed.\nVoid invoice and make a new one."));
			}
			PaymentMethodSelectionForm paymentMethodForm = new PaymentMethodSelectionForm(plugins);
			HibernateUtils.registerSession(paymentMethodForm, session);
			// Only plugins that implement PaymentMethodSelectionPlugin receive a reference to the
			// new form.
			setPosPaymentFormToPlugins(paymentMethodForm);
			LOG.info("Payment method form set to plugins.");
			final MgDialog dialog = new MgDialog(this, I18n.i18n("OpenOrdersForm.SelectPaymentMethodForm.Title", "Select payment method"), paymentMethodForm);
			paymentMethodForm.addActionListener(new PaymentMethodFormActionListener(selectedDocument, session, paymentMethodForm, dialog));
			// Validation runs before the form is filled, so an empty or invalid order raises a
			// UserException and the dialog is never shown.
			if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
				SalesOrder order = (SalesOrder) selectedDocument;
				validateOrderBeforeIssuingInvoice(order);
				paymentMethodForm.updateForm(order, order.getPayments(), order.getAmountDue(), order.getPurchaser(), order.getDeliveryReceiver(), true, order.getCustomerPurchaseOrderReference());
			} else if (selectedDocument.getDocumentType() == DocumentType.INVOICE) {
				Invoice invoice = (Invoice) selectedDocument;
				paymentMethodForm.updateForm(invoice);
			}
			LOG.info("Payment method form updated ...");
			if (originalInvoice) {
				// After the dialog is opened. This dialog will choose the checkbox "Print original invoice"
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						paymentMethodForm.selectOriginalReceiptCheckbox();    // Dialog must be opened for this method to work. That is why the code is wrapped in invokeLater.
					}
				});
			}
			paymentMethodForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
			// The payment form is sized to 80% of this panel in both directions.
			paymentMethodForm.setPreferredSize(new Dimension(MgWidgetUtils.multiply(getSize(), 0.8)));
			dialog.setContentPane(paymentMethodForm);
			dialog.setVisible(true);
		} finally {
			session.close();
		}
	}

	/**
	 * True when the order's current discount percentage is strictly smaller; for example 5%
	 * against a new 10% gives compareTo -1, so the new discount is applied. Callers check for a
	 * null order discount first.
	 */
	private boolean newDiscountIsGreaterThanOrderDiscount(Discount discount, Order order) {
		return order.getDiscount().getPercentage().compareTo(discount.getPercentage()) < 0;
	}

	/**
	 * The permission check throws before the discount line is added, so a rejected discount leaves
	 * the order unchanged; on success the form's total is recalculated with both discounts.
	 */
	private void applyDiscount(Discount discount, Order order, PaymentMethodSelectionForm paymentMethodForm) {
		User.currentUser().checkIfCanGiveDiscount(order.getOrderLines(), discount, false);	// Throws exception
		order.getDiscountLines().add(new DiscountLine(null, discount));
		paymentMethodForm.updateTotal(order.getGrossTotalWithBothDiscounts());
	}

	/**
	 * A sales order is its own order; every other document type is mapped to the order it was
	 * issued from.
	 */
	private Order getOrder(SalesDocument selectedDocument) {
		Order order;
		if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
			order = (Order) selectedDocument;
		} else {
			order = selectedDocument.getOrder();
		}
		return order;
	}

	/**
	 * Each plugin is told about the form only if it implements PaymentMethodSelectionPlugin; the
	 * others are left untouched.
	 */
	private void setPosPaymentFormToPlugins(PaymentMethodSelectionForm paymentMethodForm) {
		if (cardPlugin instanceof PaymentMethodSelectionPlugin) {
			((PaymentMethodSelectionPlugin) cardPlugin).setPosPaymentForm(paymentMethodForm);
		}
		if (externalInvoicingPlugin instanceof PaymentMethodSelectionPlugin) {
			((PaymentMethodSelectionPlugin) externalInvoicingPlugin).setPosPaymentForm(paymentMethodForm);
		}
	}

	/**
	 * Only logs and informs the user; the caller decides what to do with the session:
	 * performCommand recycles the main session, while handleOk only disposes the dialog and
	 * refreshes.
	 */
	private void handleStaleObjectStateException(StaleObjectStateException ex) {
		LOG.info("Order was updated on two workstations at the same time.", ex);
		MgOptionPane.showMessageDialog(
				this,
				I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text", "Selected order has been changed by another user on another workstation.\nYour changes will not be saved!"),
				I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Title", "Cannot perform action"),
				MgOptionPane.MessageType.ERROR_MESSAGE
		);
	}

	/**
	 * Checks if order can be converted to invoice. The order cannot be converted if:<br/>
	 * * The order is empty<br/>
	 * * The order has no printable lines<br/>
	 * * The order contains purchase products, but an invoice cannot contain purchase products<br/>
	 * * A service point is mandatory, but the order has none<br/>
	 */
	private void validateOrderBeforeIssuingInvoice(SalesOrder order) {
		// Group orders may be empty
		if (!order.isGroupOrder() && order.getOrderLines().isEmpty()) {
			throw new UserException(I18n.i18n("OpenOrdersForm.OrderIsEmpty", "Selected order is empty!"));
		}
		if (!order.isGroupOrder() && !hasPrintableLines(order)) {
			throw new UserException(I18n.i18n("OpenOrdersForm.OrderHasNoPrintableLines", "Selected order has no lines to be printed on receipt!"));
		}
		// Whether purchase products are allowed depends on the invoice document type's own
		// setting, not on the order's type.
		if (OrderLine.containsPurchaseProducts(order.getOrderLines()) && !DocumentType.INVOICE.mayContainPurchaseProducts()) {
			throw new UserException(I18n.i18n("OrderLinesTable.OrderLinesNotValidForDocument", "Document cannot be issued, since the order lines include some purchase products."));
		}
		// The service point rule applies only when the organization unit settings make selection
		// MANDATORY.
		if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY && order.getServicePoints().isEmpty()) {
			throw new UserException(I18n.i18n("OpenOrdersForm.ServicePointIsMandatory", "Selected order has no service point specified and cannot be closed!"));
		}
	}

	/**
	 * Returns on the first line visible on the receipt; an order with no lines returns false.
	 */
	public boolean hasPrintableLines(SalesOrder order) {
		for (OrderLine orderLine : order.getOrderLines()) {
			if (orderLine.isVisibleOnReceipt()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transfers selected orders to another user, who is chosen in a user selector dialog.
	 */
	private void showTransferDialog() {
		// The user is chosen first; the sale-in-progress check runs only after a choice. All
		// selected orders are changed in one transaction that is rolled back and rethrown on any
		// RuntimeException. Depending on the organization unit setting, the sales agent is
		// replaced at once or the order is only marked with a pending transfer target. A cancelled
		// chooser (null user) saves nothing, and multiple selection is switched off after the
		// session closes unless an exception escaped.
		Session session = HibernateUtils.createSession();
		try {
			User user = PosUserSelectorForm.showUserSelectorDialog(this, session);
			if (user != null) {
				SalesIntervalGuiUtils.checkIfSaleInProgress(this);
				Transaction tx = session.beginTransaction();
				try {
					boolean allowTransferWithoutConfirmation = OrganizationUnitSettings.getInstance().isSalesOrderTransferWithoutConfirmation();
					for (SalesDocument salesDocument : getSelectedDocuments(session)) {
						// The cast relies on the selection holding only sales orders;
						// TransferCommand has already run the processed check on each.
						SalesOrder order = (SalesOrder) salesDocument;
						if (allowTransferWithoutConfirmation) {
							order.setSalesAgent(PartySummary.create(user.getParty(), null));
						} else {
							order.setTransferTargetUser(user);
						}
						order.setAmendReason("Transfer");
						order.save(session);
					}
					tx.commit();
				} catch (RuntimeException ex) {
					tx.rollback();
					throw ex;
				}
				refresh();
			}
		} finally {
			session.close();
		}

		setMultipleSelectionEnabled(false);
	}

	public void showOrderForm(SalesOrder order) {
		showOrderForm(order, null, null, null, true, false);
	}

	public void showOrderForm(Reservation reservation) {
		showOrderForm(null, null, reservation, null, true, false);
	}

	public void showOrderForm(ServicePoint servicePoint) {
		showOrderForm(null, null, null, servicePoint, true, false);
	}


	/**
	 * Opens the form without OrderFormActionListener, so issuing a document from
	 * issueDocumentInTSSOF does not trigger the list navigation or new-order handling.
	 */
	public void showOrderFormWithoutHandlingActionPerformed(SalesOrder order) {
		showOrderForm(order, null, null, null, false, false);
	}

	/**
	 * The form opens in void-and-edit mode with modification of old lines allowed regardless of
	 * privilege; the reason and the print flag are set after setData has loaded the order.
	 */
	private void showOrderFormForVoidingOrder(SalesOrder orderToVoid, String voidReason, boolean printVoidedDocument) {
		showOrderForm(null, orderToVoid, null, null, true, true);
		orderForm.setVoidReason(voidReason);
		orderForm.setPrintVoidedDocument(printVoidedDocument);
	}

	/**
	 * Adds a TouchScreenSalesOrderForm to the stack, where the order can be edited.
	 *
	 * @param order                                                   order you want to edit
	 * @param orderToVoid                                             order to be voided
	 * @param reservation                                             reservation to create order from
	 * @param servicePoint                                            servicePoint that new order is assigned to
	 * @param handleActionPerformed                                   whether to listen to actions of the order form
	 * @param allowModificationOfOldLinesRegardlessOfPrivilege        allow modification of old lines for editing of an order
	 */
	private void showOrderForm(SalesOrder order, SalesOrder orderToVoid, Reservation reservation, ServicePoint servicePoint, boolean handleActionPerformed, boolean allowModificationOfOldLinesRegardlessOfPrivilege) {
		// Only one order form may be on the stack; editSelectedOrder and NewOrderCommand check
		// isTSSOFAlreadyOpen first instead of relying on this exception.
		if (isTSSOFAlreadyOpen()) {
			throw new IllegalStateException("TouchScreenSalesOrderForm is already open");
		}
		orderForm = new TouchScreenSalesOrderForm();
		if (handleActionPerformed) {
			orderForm.addActionListener(new OrderFormActionListener());
		}
		// Clears any document remembered from an earlier use before new data is loaded.
		orderForm.setLastIssuedDocument(null);
		try {
			orderForm.setData(order, orderToVoid, reservation, servicePoint, allowModificationOfOldLinesRegardlessOfPrivilege);
		} catch (OrderAlreadyProcessedException ex) {
			UserExceptionDialog.showError(this, ex);
			refresh();
			return;
		}
		add(orderForm);

		// The sales code prompt runs at once, while the guests dialog is deferred with invokeLater
		// so it appears after the form has been added and laid out.
		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			OrderLinesTableHeaderPanel headerPanel = orderForm.getOrderLinesTable().getHeaderPanel();
			if (headerPanel.getSalesCode() == null) {
				headerPanel.showSelectSalesCodeDialog();
			}
		}
		if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
			final OrderLinesTableHeaderPanel headerPanel = orderForm.getOrderLinesTable().getHeaderPanel();
			if (headerPanel.getNumGuests() == 0) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						headerPanel.showNumberOfGuestsDialog();
					}
				});
			}
		}
		// Marks in the user's internal properties that an order is being edited; closeOrderForm
		// resets it only when the form is on top of the stack.
		User.currentUser().getInternalProperties().setProperty("OpenOrdersForm.IsEditingOrder", true);
	}

	/**
	 * Looks for an instance of the order form class anywhere on the stack, not only on top.
	 */
	private boolean isTSSOFAlreadyOpen() {
		return contains(TouchScreenSalesOrderForm.class);
	}

	/**
	 * Pops the form only when it is on top, but closes it whenever the field is set; the field
	 * keeps its reference, so reloadSelectedCard and removeNotify still reach the last form.
	 */
	public void closeOrderForm() {
		if (peek() == orderForm) {
			User.currentUser().getInternalProperties().setProperty("OpenOrdersForm.IsEditingOrder", false);
			remove(orderForm);
		}
		if (orderForm != null) {
			orderForm.close();
		}
	}

	/**
	 * Uses the JComponent listener list, through which owners receive the "Close" and "Logout"
	 * commands.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Listeners are called synchronously on the calling thread, one after another in the order the
	 * listener list returns them.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Keeps the current selection by default.
	 */
	public void refresh() {
		refresh(true);
	}

	/**
	 * Clearing the session first makes the table reload fresh entities instead of cached ones; the
	 * service point form is refreshed too once it exists.
	 */
	public void refresh(boolean keepSelection) {
		if (table != null) {
			getSession().clear();
			table.refresh(keepSelection);
			if (selectServicePointForm != null) {
				selectServicePointForm.refresh(keepSelection);
			}
		}
	}

	/**
	 * Synchronized because it is called from both the broadcast and the payment polling listeners;
	 * note that the detail panel is not reloaded when the selected entry is unchanged, due to the
	 * early return in updateOrderLinesTableAndButtons.
	 */
	public synchronized void refresh(Long orderId) {
		if (table != null) {
			LOG.info("Refreshing order " + orderId);
			getSession().clear();
			table.refresh(orderId);
			updateOrderLinesTableAndButtons();
		}
	}

	/**
	 * Checks the sales interval and that the document is not itself a credit note, then asks for a
	 * reason; a cancelled dialog (null) does nothing. The check is repeated after the dialog,
	 * since selling could have been finished while it was open. Inventory triggers are disabled on
	 * the given session before either path: a full void through VoidOrderProcess, or opening the
	 * order from that session in the void-and-edit form after clearing the main session.
	 */
	private void performDocumentCancellation(Session session, SalesDocument selectedDocument, boolean voidOrderAlso, boolean printVoidedDocument) {
		SalesIntervalGuiUtils.checkIfSaleInProgress(this); // Throws exception
		validateCreditNote(session, selectedDocument);
		String reason;
		if (voidOrderAlso) {
			reason = TextInputDialog.showTextInputDialog(this, I18n.i18n("OpenOrdersForm.CancelDocument.Title", "Cancel document"), I18n.i18n("OpenOrdersForm.CancelDocument.Message", "Please enter the reason for the cancellation:"), "");
		} else {
			reason = TextInputDialog.showTextInputDialog(
					this,
					I18n.i18n("OpenOrdersForm.EditDocument.Title", "Change document"),
					I18n.i18n(
							"OpenOrdersForm.EditDocument.Message",
							"The document will be voided and you will be able to make changes to the original order.\nPlease enter the reason, why you would like to make changes:"
					),
					""
			);
		}
		if (reason != null) {
			SalesIntervalGuiUtils.checkIfSaleInProgress(this); // Throws exception
			InventoryUtils.disableInventoryTriggers(session);
			if (voidOrderAlso) {
				VoidOrderProcess process = VoidOrderProcessFactory.createVoidOrderProcess(selectedDocument.getOrder(), null, this);
				process.voidOrder(reason, session, printVoidedDocument, true);
				refresh();
			} else {
				getSession().clear();
				showOrderFormForVoidingOrder((SalesOrder) session.get(SalesOrder.class, selectedDocument.getOrder().getId()), reason, printVoidedDocument);
			}
		}
	}

	/**
	 * Reopens the main session if closeSession has closed it, so callers always get a usable
	 * session.
	 */
	public Session getSession() {
		openSession();
		return session;
	}

	/**
	 * Only SELECTED events are handled, so the deselect event of the previously selected button in
	 * the ButtonGroup is ignored. The mode is saved when the user setting asks for it or the mode
	 * is a remembered one. Remembered modes disable column selection and make all columns visible,
	 * which assumes the table uses a HidingTableColumnModel.
	 */
	private class ModeButtonListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				MgToggleButton button = (MgToggleButton) e.getSource();
				SalesOrderDAO.Mode mode = (SalesOrderDAO.Mode) button.getClientProperty("OrdersTable.Mode");
				// Save table mode
				User user = User.currentUser();
				if (user.isShowMyAndAllProcessedOrderInSales() || mode.isRemembered()) {
					user.getInternalProperties().setProperty("OpenOrdersForm.Mode", mode.name());
				}
				setModeInternal(mode);
				table.getSuperTable().getTable().setColumnSelectionEnabled(!mode.isRemembered());
				if (mode.isRemembered()) {
					HidingTableColumnModel columnModel = (HidingTableColumnModel) table.getSuperTable().getTable().getColumnModel();
					columnModel.setAllColumnsVisible();
				}
			}
		}
	}

	/**
	 * Loads the selected documents in a new session and, for each sales order, opens it in the
	 * order form without the navigation listener, runs the given issuing action against orderForm,
	 * then closes the form and refreshes. Focusing the first component is disabled only while the
	 * form opens. A logout that closes a dialog skips the cleanup and is rethrown. Documents that
	 * are not sales orders are passed over, and the logout check runs after the session is closed.
	 */
	private void issueDocumentInTSSOF(Runnable runnable) {
		ApplicationBlockedDialog.showFullyBlocked(this);
		Session session = HibernateUtils.createSession();
		try {
			for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					SalesOrder order = (SalesOrder) selectedDocument;
					order.checkIfAlreadyProcessed();
					MgWidgetUtils.focusFirstComponentDisabled = true;
					try {
						showOrderFormWithoutHandlingActionPerformed(order);
					} finally {
						MgWidgetUtils.focusFirstComponentDisabled = false;
					}
					boolean skipFinally = false;
					try {
						runnable.run();
					} catch (DialogClosedByLogoutException ex) {
						skipFinally = true;
						throw ex;
					} finally {
						if (!skipFinally) {
							closeOrderForm();
							setMultipleSelectionEnabled(false);
							refresh();
						}
					}
				}
				setMultipleSelectionEnabled(false);
			}
		} finally {
			session.close();
		}
		performLogoutIfNeeded();
	}

	/**
	 * Delegates only when an order form has been created at least once.
	 */
	public void reloadSelectedCard() {
		if (orderForm != null) {
			orderForm.reloadSelectedCard();
		}
	}

	/**
	 * Maps each action command to a command object run through performCommand; an unknown command
	 * raises a "not yet implemented" UserException. The split and join commands are kept in fields
	 * because OrderFormActionListener calls them directly.
	 */
	private class MyActionListener implements ActionListener {
		private Map<String, Runnable> commands = new HashMap<>();
		private SplitOrderCommand splitOrderCommand = new SplitOrderCommand();
		private JoinOrdersCommand joinOrdersCommand = new JoinOrdersCommand();

		private MyActionListener() {
			// Order modification commands
			commands.put("EditOrder", new EditOrderCommand());
			commands.put("Close", new CloseCommand());
			commands.put("SplitOrder", splitOrderCommand);
			commands.put("JoinOrders", joinOrdersCommand);
			commands.put("Transfer", new TransferCommand());
			// Sales commands
			commands.put("NewOrder", new NewOrderCommand());
			commands.put("ReceiptOther", new ReceiptOtherCommand());
			commands.put("OriginalInvoice", new OriginalInvoiceCommand());
			commands.put("Receipt", new ReceiptCommand(true));
			commands.put("ReceiptWithoutPrinting", new ReceiptCommand(false));
			commands.put("DispatchDocument", new DispatchDocumentCommand());
			commands.put("InternalConsumption", new IssueInternalDocumentCommand(SalesOrderType.INTERNAL_CONSUMPTION));
			commands.put("WriteOff", new IssueInternalDocumentCommand(SalesOrderType.WRITE_OFF));
			commands.put("Representation", new IssueInternalDocumentCommand(SalesOrderType.REPRESENTATION));
			commands.put("Consumption", new IssueInternalDocumentCommand(SalesOrderType.CONSUMPTION));
			commands.put("ExternalInvoicingPluginAction", new ExternalInvoicingCommand());
			commands.put("Void", new VoidCommand());
			commands.put("ReprintTickets", new ReprintTicketsCommand());
			// myWorld commands
			commands.put("MyWorldCard", new MyWorldCardCommand(OpenOrdersForm.this, new MyWorldBarcodeHandler() {
				@Override
				public SalesDocument getDocument(Session session) {
					// The card command reads the selected document through this form and asks for
					// a full list refresh after it changes data.
					return OpenOrdersForm.this.getSelectedDocument(session);
				}

				@Override
				public void dataChanged() {
					OpenOrdersForm.this.refresh();
				}
			}));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatches purely on the action command string, so the buttons' commands must match
			// these keys exactly.
			Runnable command = commands.get(e.getActionCommand());
			if (command == null) {
				throw new UserException(I18n.i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));
			}
			performCommand(command);
		}

		private class EditOrderCommand implements Runnable {
			@Override
			public void run() {
				editSelectedOrder();
			}
		}

		private class CloseCommand implements Runnable {
			@Override
			public void run() {
				fireActionPerformed("Close");
			}
		}

		/**
		 * Every selling command checks that a sale is in progress before its work; run() is final
		 * so subclasses cannot skip the check. EditOrder and Close are not selling commands.
		 */
		private abstract class SellingCommand implements Runnable {
			@Override
			public final void run() {
				SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
				run2();
			}

			protected abstract void run2();
		}

		/**
		 * Acts on the first selected entry and only when it is a sales order; the processed check
		 * runs on a fresh copy loaded in a new session.
		 */
		private class SplitOrderCommand extends SellingCommand {
			@Override
			public void run2() {
				Session session = HibernateUtils.createSession();
				try {
					PosOrderTableEntry selectedEntry = getSelectedEntry();
					if (selectedEntry.getDocumentType() == DocumentType.SALES_ORDER) {
						SalesOrder order = (SalesOrder) selectedEntry.getDocument(session);
						order.checkIfAlreadyProcessed();
						splitOrder(order);
					}
				} finally {
					session.close();
				}
			}

			/**
			 * The callback sends the newly split order straight to the payment form when the user
			 * asked for a receipt; the list is refreshed once the dialog returns.
			 * OrderFormActionListener calls this method directly, bypassing the selling check in
			 * run().
			 */
			private void splitOrder(SalesOrder order) {
				SplitOrderForm splitOrderForm = new SplitOrderForm(new SplitOrderForm.Callback() {
					@Override
					public void performAfterSplit(SalesOrder newOrder, boolean issueReceipt) {
						if (issueReceipt) {
							showPaymentMethodSelectionForm(newOrder, false);
						}
					}
				});
				splitOrderForm.updateForm(order);
				final MgDialog dialog = new MgDialog(OpenOrdersForm.this, I18n.i18n("OpenOrdersForm.SplitOrdersFormTitle", "Split order"), splitOrderForm);
				splitOrderForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
				refresh();
			}
		}

		/**
		 * One class serves the four internal document types; each instance is bound to the
		 * SalesOrderType given in the map.
		 */
		private class IssueInternalDocumentCommand extends SellingCommand {
			private SalesOrderType salesOrderType;

			private IssueInternalDocumentCommand(SalesOrderType salesOrderType) {
				this.salesOrderType = salesOrderType;
			}

			@Override
			protected void run2() {
				// The till must be acquired before the order form is opened to issue the internal
				// document.
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this); // Throws exception
				issueDocumentInTSSOF(new Runnable() {
					@Override
					public void run() {
						orderForm.issueInternalDocument(salesOrderType);
					}
				});
			}
		}

		/**
		 * Classifies the selection with three flags to choose between starting, accepting or
		 * cancelling transfers. For example, with one order without a target and one targeted at
		 * me, all three flags end false, so the button state was inconsistent and the
		 * IllegalStateException is thrown. An empty selection leaves all flags true and opens the
		 * transfer dialog.
		 */
		private class TransferCommand extends SellingCommand {
			@Override
			protected void run2() {
				Session session = HibernateUtils.createSession();
				try {
					List<SalesDocument> selectedOrders = getSelectedDocuments(session);
					User currentUser = User.currentUser();
					boolean allSelectedOrdersHaveNullTransferTargetUser = true;
					boolean allSelectedOrdersHaveNonNullTransferTargetUser = true;
					boolean allSelectedOrdersHaveMeAsTransferTargetUser = true;
					for (SalesDocument selectedOrder : selectedOrders) {
						SalesOrder order = (SalesOrder) selectedOrder;
						order.checkIfAlreadyProcessed();    // If there was a 'cross-workstation' concurrent modification
						if (order.getTransferTargetUser() == null) {
							allSelectedOrdersHaveNonNullTransferTargetUser = false;
						} else {
							allSelectedOrdersHaveNullTransferTargetUser = false;    // This order already has a transfer target user
						}
						// A null target never equals the current user, so an order without a
						// target clears the "targeted at me" flag.
						if (!currentUser.equals(order.getTransferTargetUser())) {
							allSelectedOrdersHaveMeAsTransferTargetUser = false;
						}
					}
					if (allSelectedOrdersHaveNullTransferTargetUser) {
						// showTransferDialog reloads the selection in its own session; the
						// documents loaded here are only used for the checks.
						showTransferDialog();
					} else //
						if (allSelectedOrdersHaveMeAsTransferTargetUser) { // Accept transfer to me
							// Accepting clears the pending target and makes the current user the
							// sales agent of every selected order in one transaction.
							Transaction tx = session.beginTransaction();
							for (SalesDocument salesDocument : selectedOrders) {
								SalesOrder order = (SalesOrder) salesDocument;
								order.setAmendReason("Accept transfer");
								order.setTransferTargetUser(null);
								order.setSalesAgent(PartySummary.create(currentUser.getParty(), null));
								order.save(session);    // Mark as accepted
							}
							tx.commit();
							refresh();
						} else //
							if (allSelectedOrdersHaveNonNullTransferTargetUser) {        // Cancel all transfers
								// Cancelling clears the pending target but keeps the existing
								// sales agent.
								Transaction tx = session.beginTransaction();
								for (SalesDocument salesDocument : selectedOrders) {
									SalesOrder order = (SalesOrder) salesDocument;
									order.setAmendReason("Cancel transfer");
									order.setTransferTargetUser(null);
									order.save(session);    // Cancel transfer
								}
								tx.commit();
								refresh();
							} //
			                else {
								throw new IllegalStateException("Should never come to this. TransferButton should be disabled!");
							}
				} finally {
					session.close();
				}
			}
		}

		/**
		 * Checks the interval age and clock-in first; if an order form is already open it returns
		 * silently instead of opening a second one, and the VAT change dialog may be shown before
		 * the empty form opens.
		 */
		private class NewOrderCommand extends SellingCommand {
			@Override
			protected void run2() {
				SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(OpenOrdersForm.this);
				UserBusinessLogic.checkUserClockedIn();    // Throws exception
				if (isTSSOFAlreadyOpen()) {
					return;    // TSSOF is already open - order is already started.
				}

				VatChangeManager.getInstance().showDialogIfNecessary(OpenOrdersForm.this);

				showOrderForm((SalesOrder) null);
			}
		}

		/**
		 * Goes through the payment method form for the selected document; the log lines trace how
		 * far the flow got.
		 */
		private class ReceiptOtherCommand extends SellingCommand {
			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				LOG.info("User clock in status checked. -");
				WorkstationValidator.getInstance().validateIfCanIssueReceipt();
				LOG.info("Workstation can issue receipt. -");
				showPaymentMethodSelectionForm(false);
				LOG.info("Payment selection form shown. -");
				performLogoutIfNeeded();
			}
		}

		/**
		 * Opens the same payment form but preselects the "print original" option once the dialog
		 * is showing.
		 */
		private class OriginalInvoiceCommand extends SellingCommand {
			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				showPaymentMethodSelectionForm(true);
				performLogoutIfNeeded();
			}
		}

		/**
		 * Shared by "Receipt" and "ReceiptWithoutPrinting", which differ only in printReceipt.
		 */
		private class ReceiptCommand extends SellingCommand {
			private boolean printReceipt;

			public ReceiptCommand(boolean printReceipt) {
				this.printReceipt = printReceipt;
			}

			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				Session session = HibernateUtils.createSession();
				try {
					boolean refreshNeeded = false;
					// Each sales order gets a new receipt and any other document is reprinted.
					// Once any order is closed, refreshNeeded stays true, so with three orders
					// where the second closes, the list is refreshed after the second and again
					// after the third.
					for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
						if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
							boolean orderClosed = issueNewReceipt(session, (SalesOrder) selectedDocument);
							refreshNeeded |= orderClosed;
						} else {
							reprintExistingReceipt(selectedDocument);
						}
						setMultipleSelectionEnabled(false);
						if (refreshNeeded) {
							refresh();
						}
					}
				} finally {
					session.close();
				}

				performLogoutIfNeeded();
			}

			/**
			 * Checks processing, till and order validity before running IssueReceiptProcess, whose
			 * print decision is overridden by printReceipt; returns whether the process closed the
			 * order.
			 */
			private boolean issueNewReceipt(Session session, SalesOrder order) {
				order.checkIfAlreadyProcessed();    // Throws exception
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this); // Throws exception
				validateOrderBeforeIssuingInvoice(order);    // Throws exception if order is empty or order has no printable lines
				IssueReceiptProcess process = new IssueReceiptProcess(OpenOrdersForm.this, session, order) {
					@Override
					protected boolean shouldPrintReceipt() {
						return printReceipt;
					}
				};
				process.execute();
				return process.wasOrderClosed();
			}

			/**
			 * With single-copy printing enforced, a print count above one blocks the reprint: a
			 * count of 1 still allows it, a count of 2 does not. When both a POS and an A4 printer
			 * are set, the user chooses, with POS as the default, and a cancelled dialog prints
			 * nothing.
			 */
			private void reprintExistingReceipt(SalesDocument selectedDocument) {
				// If necessary check if copy already printed
				if (OrganizationUnitSettings.getInstance().isMayPrintOnlySingleCopyOfDocument() && selectedDocument.getPrintCount() > 1) {
					UserExceptionDialog.showError(I18n.i18n("Document.CopyAlreadyPrinted", "A copy of this document has already been printed. Printing additional copies is not allowed."));
					return;
				}
				if (Workstation.currentWorkstation().getPosPrinter() != null && Workstation.currentWorkstation().getA4Printer() != null) {
					// Both POSPrinter and A4Printer are set up.
					MgButton posButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.POSReceiptButton", "POS receipt"), "POS");
					MgButton a4Button = new MgButton(I18n.widgetI18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.A4ReceiptButton", "A4 receipt"), "A4");
					MgButton button = MgOptionPane.showDialog(
							OpenOrdersForm.this,
							I18n.i18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.Message", "Do you want to print a POS or an A4 receipt?"),
							I18n.i18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.Title", "Print receipt"),
							MgOptionPane.MessageType.QUESTION_MESSAGE,
							posButton, posButton, a4Button
					);
					if (button != null) {    // If null, cancelled
						OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, selectedDocument, "A4".equals(button.getActionCommand()), true);
					}
				} else {
					OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, selectedDocument);
				}
			}
		}

		/**
		 * Till acquisition and clock-in are checked before the dispatch document is issued through
		 * the order form.
		 */
		private class DispatchDocumentCommand extends SellingCommand {
			@Override
			protected void run2() {
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this); // Throws exception
				UserBusinessLogic.checkUserClockedIn();
				issueDocumentInTSSOF(new Runnable() {
					@Override
					public void run() {
						orderForm.issueDispatchDocument();
					}
				});
			}
		}

		/**
		 * Works with the main session; a selected sales order is opened in the order form, handed
		 * to the external invoicing plugin and closed again, while any other document type does
		 * nothing.
		 */
		private class ExternalInvoicingCommand extends SellingCommand {
			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();                    // Throws exception
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this); // Throws exception
				SalesDocument selectedDocument = getSelectedDocument(session);
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					showOrderForm((SalesOrder) selectedDocument.getOrder());
					externalInvoicingPlugin.handleSalesOrderButtonAction(orderForm);
					closeOrderForm();
					performLogoutIfNeeded();
				}
			}
		}

		/**
		 * Processes the selected documents in order. Initializing orders may be deleted after
		 * confirmation; other sales-type orders are cancelled with a reason; invoices and dispatch
		 * documents go through the void dialog. A handled order continues to the next; a declined
		 * dialog or a document dialog stops the loop. For example, with three orders, voiding the
		 * first and cancelling the reason dialog for the second leaves the third untouched. The
		 * last reason entered prefills the next reason dialog.
		 */
		private class VoidCommand extends SellingCommand {
			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				Session session = HibernateUtils.createSession();
				try {
					boolean needsRefresh = false;
					String cancellationReason = "";

					for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
						if (documentIsSalesOrder(selectedDocument)) {
							SalesOrder order = (SalesOrder) selectedDocument;
							// Only SALE orders get the concurrent-processing check; internal
							// documents skip it.
							if (order.getSalesOrderType() == SalesOrderType.SALE) {
								order.checkIfAlreadyProcessed(); // Throws exception
							}
							if (order.getStatus() == OrderStatus.CANCELLED) {
								throw new UserException("The selected order has already been voided!");
							}
							if (order.getStatus() == OrderStatus.INITIALIZING) {
								MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
										OpenOrdersForm.this,
										I18n.i18n("OpenOrdersForm.DeleteUnsavedOrderConfirmation.Message", "The selected order will be deleted."),
										I18n.i18n("OpenOrdersForm.DeleteUnsavedOrderConfirmation.Title", "Delete initializing order"),
										MgOptionPane.OptionType.OK_CANCEL_OPTION,
										MgOptionPane.MessageType.QUESTION_MESSAGE
								);
								if (answer == MgOptionPaneAnswer.OK) {
									SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
									// The selection is cleared before the delete so nothing keeps
									// showing the removed order.
									setSelectedDocument(null);
									Transaction tx = session.beginTransaction();
									order.delete(session);
									tx.commit();
									needsRefresh = true;
									continue;
								}
							} else {
								cancellationReason = TextInputDialog.showTextInputDialog(
										OpenOrdersForm.this,
										I18n.i18n("OpenOrdersForm.CancelOrder.Title", "Cancel order {0}", order.getNumber()),
										I18n.i18n("OpenOrdersForm.CancelOrder.Message", "Please enter the reason for the cancellation:"),
										cancellationReason
								);
								if (cancellationReason != null) {
									SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
									InventoryUtils.disableInventoryTriggers(session);
									Transaction tx = session.beginTransaction();
									// Cancel, prepare and save run in one transaction; preparation
									// events are printed only after the commit.
									order.cancel(cancellationReason);
									order.prepare(session);
									order.save(session);
									tx.commit();
									OrderPreparationPrintUtils.printPreparationEvents(order);
									needsRefresh = true;
									continue;
								}
							}
						} else if (selectedDocument.getDocumentType() == DocumentType.INVOICE || selectedDocument.getDocumentType() == DocumentType.DISPATCH_DOCUMENT) {
							Order order = selectedDocument.getOrder();
							// A document whose order was already replaced cannot be voided again;
							// the message names the replacing invoice's number, or the replacing
							// order's number when it has no valid invoice.
							if (order.getReplacedByOrder() != null) {
								Invoice validInvoice = order.getReplacedByOrder().getValidInvoice();
								throw new UserException(I18n.i18n("OpenOrdersForm.SelectedDocumentIsAlreadyVoided", "The selected document has already been voided by {0}!", validInvoice == null ? order.getReplacedByOrder().getNumber() : validInvoice.getNumber()));
							}
							if (selectedDocument.getDocumentType() == DocumentType.INVOICE) {
								validateCreditNote(order);
								EmploymentValidator.getInstance().validateAndHandleException(User.currentUser(), session, OpenOrdersForm.this);
							}
							// Warns when the order was paid by room transfer and the external
							// invoicing plugin cannot cancel dispatch documents.
							boolean showRoomTransferWarning = PaymentsHelper.isRoomTransfer(order) && (!ExternalInvoicingPluginFactory.getPlugin().isDispatchDocumentCancellationAvailable());

							final VoidDocumentDialog dialog = new VoidDocumentDialog(OpenOrdersForm.this, selectedDocument.getNumber(), showRoomTransferWarning);
							dialog.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									dialog.dispose();
									if ("OK".equals(e.getActionCommand())) {
										boolean voidOrderAlso = true;
										boolean printVoidedDocument = dialog.isPrintDocument();
										// Voiding the document also voids its order, using the
										// print choice made in the dialog.
										performDocumentCancellation(session, selectedDocument, voidOrderAlso, printVoidedDocument);
									}
								}
							});
							dialog.setVisible(true);
						} else {
							continue;
						}
						break; // Stop after a voided document or a declined confirmation
					}
					if (needsRefresh) {
						refresh();
					}
					setMultipleSelectionEnabled(false);
				} finally {
					session.close();
				}
			}

			/**
			 * These five document types are handled as orders in the void flow; any other type is
			 * skipped.
			 */
			private boolean documentIsSalesOrder(SalesDocument selectedDocument) {
				return (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER ||
						selectedDocument.getDocumentType() == DocumentType.CONSUMPTION ||
						selectedDocument.getDocumentType() == DocumentType.INTERNAL_CONSUMPTION ||
						selectedDocument.getDocumentType() == DocumentType.REPRESENTATION ||
						selectedDocument.getDocumentType() == DocumentType.WRITE_OFF);
			}
		}

		/**
		 * Uses the main session and casts the selection to an invoice; with nothing selected a
		 * UserException asks for an invoice.
		 */
		private class ReprintTicketsCommand extends SellingCommand {
			@Override
			protected void run2() {
				Invoice invoice = (Invoice) getSelectedDocument(session);
				if (invoice == null) {
					throw new UserException(I18n.i18n("OpenOrdersForm.NoInvoiceSelectedForReprintTickets", "You have to select an invoice!"));
				}
				TicketPrinter printer = new TicketPrinter(invoice, session);
				printer.doRePrint();
			}
		}

		/**
		 * With fewer than two selected documents it switches on multiple selection and asks the
		 * user to press again, so joining takes two presses. After confirmation (default NO), the
		 * first order absorbs all the others in one transaction; any non-order, or any already
		 * processed order, aborts and the finally block rolls back. The list is then reloaded
		 * without the old selection and the merged order is selected.
		 */
		private class JoinOrdersCommand extends SellingCommand {
			@Override
			protected void run2() {
				Session session = HibernateUtils.createSession();
				try {
					List<SalesDocument> selectedDocuments = getSelectedDocuments(session);
					if (selectedDocuments.size() <= 1) {
						setMultipleSelectionEnabled(true);
						MgOptionPane.showMessageDialog(
								OpenOrdersForm.this,
								I18n.i18n("OpenOrdersForm.SelectOrdersToJoin.Message", "Please select the orders you wish to merge and then press the button again."),
								I18n.i18n("OpenOrdersForm.SelectOrdersToJoin.Title", "Merge orders"),
								MgOptionPane.MessageType.INFORMATION_MESSAGE
						);
						return;
					}
					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
							OpenOrdersForm.this,
							I18n.i18n("OpenOrdersForm.ConfirmJoinOrders.Message", "Do you really want to join all selected orders into a single order?"),
							I18n.i18n("OpenOrdersForm.ConfirmJoinOrders.Title", "Join orders confirmation"),
							MgOptionPane.OptionType.YES_NO_OPTION,
							MgOptionPane.MessageType.QUESTION_MESSAGE,
							MgOptionPaneAnswer.NO
					);
					if (answer != MgOptionPaneAnswer.YES) {
						return;
					}
					Transaction tx = session.beginTransaction();
					SalesOrder order;
					try {
						if (selectedDocuments.get(0).getDocumentType() != DocumentType.SALES_ORDER) {
							throw new IllegalStateException("Only sales orders can be combined with each other!");
						}
						// Removing the target from the list makes the loop visit only the orders
						// to merge into it.
						order = (SalesOrder) selectedDocuments.remove(0);
						order.checkIfAlreadyProcessed();
						for (SalesDocument salesDocument : selectedDocuments) {
							if (salesDocument.getDocumentType() != DocumentType.SALES_ORDER) {
								throw new IllegalStateException("Only sales orders can be combined with each other!");
							}
							SalesOrder otherOrder = (SalesOrder) salesDocument;
							otherOrder.checkIfAlreadyProcessed();
							order.combineWith(otherOrder);
						}
						order.save(session);
						tx.commit();
					} finally {
						if (tx.isActive()) {
							tx.rollback();
						}
					}
					refresh(false);
					setSelectedDocument(order);
					setMultipleSelectionEnabled(false);
				} finally {
					session.close();
				}
			}
		}
	}

	/**
	 * Rejects documents whose order voids another order, so credit notes cannot be voided or
	 * changed.
	 */
	private void validateCreditNote(Session session, SalesDocument selectedDocument) {
		// Documents that void other documents cannot be voided or altered (changed)
		validateCreditNote(session, selectedDocument.getOrder());
	}

	/**
	 * Uses the main session for the lookup of the replaced order.
	 */
	private void validateCreditNote(Order order) {
		validateCreditNote(getSession(), order);
	}

	/**
	 * A non-null replaced order means this order replaced another; the message names that order's
	 * valid invoice, or the order's number when it has none.
	 */
	private void validateCreditNote(Session session, Order order) {
		Order replacedOrder = getReplacedOrder(order, session);
		if (replacedOrder != null) {
			Invoice validInvoice = replacedOrder.getValidInvoice();
			throw new UserException(
					I18n.i18n("OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherInvoice", "The selected document voids {0} so it can not be voided or altered!", validInvoice == null ? replacedOrder.getNumber() : validInvoice.getNumber())
			);
		}
	}

	private Order getReplacedOrder(Order order, Session session) {
		return OrderDAO.getInstance(session).findReplacedOrder(order);
	}

	/**
	 * Concurrent modification discards the main session and opens a new one so stale entities are
	 * not reused; an order already processed elsewhere only shows the error. In both cases the
	 * list is refreshed, and other exceptions propagate to the caller.
	 */
	private void performCommand(Runnable command) {
		try {
			command.run();
		} catch (StaleObjectStateException ex) {
			handleStaleObjectStateException(ex);
			closeSession();
			openSession();
			refresh();
		} catch (OrderAlreadyProcessedException ex) {
			UserExceptionDialog.showError(this, ex);
			refresh();
		}
	}

	/**
	 * Each selection change in the table recomputes the detail panel and the buttons.
	 */
	private class OrdersTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateOrderLinesTableAndButtons();
		}
	}

	@Override
	public void addNotify() {
		// At this point the MainApplication form is not visible, since it is being constructed as we speak.
		// We must call start after it has been constructed and after all preceding calls to EventQueue.invokeLater()
		// have been executed. That is why the method is called in invokeLater()
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		// Listeners are added each time the panel joins a visible hierarchy and removed again in
		// removeNotify, so a detached form gets no refreshes.
		BroadcastingSystem.getInstance().addListener(broadcastListener);
		PaymentConfirmationTaskRunner.getInstance().addListener(paymentConfirmationPollingListener);
		super.addNotify();
		// Reopens the main session that a previous removeNotify closed.
		openSession();
	}

	/**
	 * Creates the session only when none exists and registers it for this panel under
	 * HibernateUtils.
	 */
	private void openSession() {
		if (session == null) {
			session = HibernateUtils.createSession("OpenOrdersForm");
			HibernateUtils.registerSession(this, session);
		}
	}

	@Override
	public void removeNotify() {
		// Unregisters both listeners before the sessions are closed, then closes this form's
		// session and the order form's session, if a form was ever created.
		BroadcastingSystem.getInstance().removeListener(broadcastListener);
		PaymentConfirmationTaskRunner.getInstance().removeListener(paymentConfirmationPollingListener);
		super.removeNotify();
		closeSession();
		if (orderForm != null) {
			orderForm.closeSession();
		}
	}

	/**
	 * Nulling the field and unregistering it makes the next getSession or openSession create a new
	 * session.
	 */
	private void closeSession() {
		if (session != null) {
			session.close();
			session = null;
			HibernateUtils.registerSession(this, null);
		}
	}

	public OrdersTable getOrdersTable() {
		return table;
	}

	public TouchScreenSalesOrderForm getOrderForm() {
		return orderForm;
	}

	/**
	 * Handles the order form's actions. Close-like commands, or the after-issue action
	 * SHOW_ORDERS, close the form: "MainMenu" and "Cancel" pass "Close" to the owner, while the
	 * others return to the list with the edited order selected if still listed, then continue a
	 * split or join. Otherwise CREATE_NEW_ORDER reuses the form for a new order and LOGOUT logs
	 * out. Commands are checked first, so "Close" with CREATE_NEW_ORDER configured still closes
	 * the form.
	 */
	private class OrderFormActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument = getActionPerformedAfterIssuingDocument();

			if ("Close".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand()) || "MainMenu".equals(e.getActionCommand()) || "SplitOrder".equals(e.getActionCommand()) || "JoinOrders".equals(e.getActionCommand()) || actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.SHOW_ORDERS) {
				closeOrderForm();
				if ("MainMenu".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand())) {
					fireActionPerformed("Close");
				} else {
					SalesOrder editedOrder = orderForm.getData();
					updateOrderLinesTableAndButtons((SalesDocument) null);    // Clear the selection
					MgWidgetUtils.paintImmediately(OpenOrdersForm.this);
					refresh(false);
					if (editedOrder == null) {
						setSelectedDocument(null);
					} else {
						PosOrderTableEntry tableEntry = new PosOrderTableEntry(editedOrder.getDocumentType(), editedOrder.getId());
						if (containsEntry(tableEntry)) {
							// The cache is set before the selection is written back, so if
							// setSelectedEntry raises a selection event,
							// updateOrderLinesTableAndButtons returns early and the panel keeps
							// showing editedOrder.
							selectedTableEntry = tableEntry;
							updateOrderLinesTableAndButtons(editedOrder);
							setSelectedEntry(tableEntry);
						}
					}
					if ("SplitOrder".equals(e.getActionCommand())) {
						// Calls splitOrder directly, so the selling check in run() is skipped,
						// whereas the join path goes through run() and does check.
						buttonsListener.splitOrderCommand.splitOrder(editedOrder);
					} else if ("JoinOrders".equals(e.getActionCommand())) {
						buttonsListener.joinOrdersCommand.run();
					}
				}
			} else if (actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.CREATE_NEW_ORDER) {
				if ("Save".equals(e.getActionCommand())) {
					refresh(false);
				}
				// The same form instance is reused for an empty order on the workstation's default
				// service point, refreshing the list first only after a save.
				orderForm.setData(null, null, null, Workstation.currentWorkstation().getDefaultServicePoint(), false);
			} else if (actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.LOGOUT) {
				performLogout();
			} else {
				throw new RuntimeException("Unknown or unsupported actionPerformedAfterIssuingDocument value " + actionPerformedAfterIssuingDocument);
			}
		}
	}

	/**
	 * The user's own setting takes precedence; the workstation setting is used only when the user
	 * has none.
	 */
	private ActionPerformedAfterIssuingDocument getActionPerformedAfterIssuingDocument() {
		ActionPerformedAfterIssuingDocument action = User.currentUser().getActionPerformedAfterIssuingDocument();
		if (action == null) {
			action = Workstation.currentWorkstation().getActionPerformedAfterIssuingDocument();
		}
		return action;
	}

	/**
	 * Called after issuing flows so the configured LOGOUT action is applied even when no order
	 * form handled the action.
	 */
	private void performLogoutIfNeeded() {
		if (getActionPerformedAfterIssuingDocument() == ActionPerformedAfterIssuingDocument.LOGOUT) {
			performLogout();
		}
	}

	/**
	 * The order form's data is cleared before the owner is told to log out.
	 */
	private void performLogout() {
		if (orderForm != null) {
			orderForm.setData(null, null, null, null, false);
		}
		fireActionPerformed("Logout");
	}

	/**
	 * Created once per payment dialog, and holds the document, session, form and dialog that
	 * dialog works on; any command other than the three handled ones disposes the dialog and
	 * refreshes the list.
	 */
	private class PaymentMethodFormActionListener implements ActionListener {
		private final SalesDocument selectedDocument;
		private final Session session;
		private final PaymentMethodSelectionForm paymentMethodForm;
		private final MgDialog dialog;

		public PaymentMethodFormActionListener(SalesDocument selectedDocument, Session session, PaymentMethodSelectionForm paymentMethodForm, MgDialog dialog) {
			this.selectedDocument = selectedDocument;
			this.session = session;
			this.paymentMethodForm = paymentMethodForm;
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if ("OK".equals(e.getActionCommand())) {
				handleOk();
			} else if ("PaymentMethodChanged".equals(e.getActionCommand())) {
				handlePaymentMethodChanged();
			} else if ("purchaserChanged".equals(e.getActionCommand())) {
				handlePurchaserChanged();
			} else {
				dialog.dispose();
				refresh();
			}
		}

		/**
		 * For a sales order, the order is reattached to this session and IssueReceiptProcess runs
		 * with hooks delegating to the payment form. For an invoice, the payments update is
		 * wrapped in a handler that runs at once when payments are unchanged, and otherwise is
		 * handed to the payment plugin to run. A stale-object failure is reported, and then the
		 * dialog is disposed and the list refreshed.
		 */
		private void handleOk() {
			try {
				SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this); // Throws exception
				PaymentPlugin paymentPlugin = paymentMethodForm.getPaymentPlugin();
				Money paymentPluginAmount = paymentMethodForm.getPaymentPluginAmount();
				List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = paymentMethodForm.getSelectedPayments();
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					SalesOrder order = (SalesOrder) selectedDocument;
					session.update(order);    // Reattach the order to this session so it can be saved
					IssueReceiptProcess process = new IssueReceiptProcess(OpenOrdersForm.this, session, order, paymentPlugin, paymentPluginAmount, selectedPayments) {
						@Override
						protected void handleSpecialPaymentMethods(SalesOrder order) {
							paymentMethodForm.handleChargeByPurchasePricePaymentMethods(order);
						}

						@Override
						protected void validateSpecialPaymentMethods() {
							paymentMethodForm.validateSpecialPaymentMethods();
						}

						@Override
						protected void addPayments() {
							paymentMethodForm.updateData(getInvoice());
						}

						@Override
						public Boolean isPrintA4() {
							return paymentMethodForm.isPrintA4ReceiptSelected();
						}
					};
					process.execute();
					setMultipleSelectionEnabled(false);
					refresh();
				} else {
					final Invoice invoice = (Invoice) selectedDocument;
					final Order order = invoice.getOrder();
					paymentMethodForm.preventChangeToPurchasePriceIfNecessary();
					// The steps run in this order: copy payments into the invoice, apply the
					// purchaser's predefined description, fiscalise if the protected tax reference
					// is empty, save the order in a transaction, decorate after commit, optionally
					// reprint, and finally tell the plugin the payment changed.
					PaymentPlugin.PaymentsUpdateHandler paymentsUpdateHandler = new PaymentPlugin.PaymentsUpdateHandler() {
						@Override
						public void updateData() {
							paymentMethodForm.updateData(invoice);
							PartySummary purchaser = selectedDocument.getPurchaser();
							if (purchaser != null && purchaser.getParty().getCustomer() != null) {
								invoice.setDescription(purchaser.getParty().getCustomer().getPredefinedInvoiceDescription());
								invoice.save(session, true);
							}
							boolean isFiscalisation = GlobalSettings.getInstance().isFiscalisationNeeded();
							if ((isFiscalisation) && (StringUtils.isEmptyOrNull(invoice.getProtectedTaxReference()))) {
								FiscalisationManagerFactory.getInstance().performAfterOrderSaved(OpenOrdersForm.this, session, invoice); // Manager throws exception if needed
							}
							Transaction tx = session.beginTransaction();
							order.save(session);
							tx.commit();
							performAfterCommit(invoice);
							if (paymentMethodForm.isReprintInvoiceSelected()) {
								OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, invoice, paymentMethodForm.isPrintA4ReceiptSelected(), paymentMethodForm.isIncreasePrintCounter());
							}
							paymentPlugin.performAfterPaymentChanged(OpenOrdersForm.this, invoice, session);
						}
					};
					if (paymentMethodForm.isModified(order.getPayments())) {
						paymentPlugin.performBeforePaymentChanged(OpenOrdersForm.this, invoice, paymentPluginAmount, selectedPayments, session, paymentsUpdateHandler);
					} else {
						paymentsUpdateHandler.updateData();
					}
				}
			} catch (StaleObjectStateException ex) {
				handleStaleObjectStateException(ex);
			}
			dialog.dispose();
			refresh();
		}

		/**
		 * Runs only when fiscalisation is needed and the invoice still has no tax reference;
		 * errors are shown over the payment form and the decorated invoice is saved in its own
		 * transaction.
		 */
		private void performAfterCommit(Invoice invoice) {
			if (GlobalSettings.getInstance().isFiscalisationNeeded() && StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
				Transaction tx = session.beginTransaction();
				FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
					@Override
					public void handleError(String message, Throwable cause) {
						MgOptionPane.showMessageDialog(paymentMethodForm, message);
					}
				});
				invoice.save(session, true);
				tx.commit();
			}
		}

		/**
		 * Applies a non-zero payment method discount when the order has none or a smaller one; a
		 * permission refusal is rethrown as DiscountExceededException carrying both the discount
		 * and the reason.
		 */
		private void handlePaymentMethodChanged() {
			Discount discount = paymentMethodForm.getDiscountForSelectedPaymentMethods();
			if (discount != null && (!discount.isZero())) {
				Order order = getOrder(selectedDocument);
				if (order.getDiscount() == null || newDiscountIsGreaterThanOrderDiscount(discount, order)) {
					try {
						applyDiscount(discount, order, paymentMethodForm);
					} catch (UserException exception) {
						throw new DiscountExceededException(I18n.i18n("TouchScreenSalesOrderForm.DiscountException2", "Selected payment method discount is {0}. But it cannot be set because:\n{1}", discount.toString(), exception.getLocalizedMessage()));
					}
				}
			}
		}

		/**
		 * A null purchaser is mapped to NO_DISCOUNT and skipped, and only positive percentages are
		 * applied; for example, a purchaser discount of 10% on an order at 5% is applied, while 5%
		 * on an order at 10% is not.
		 */
		private void handlePurchaserChanged() {
			PartySummary purchaser = paymentMethodForm.getPurchaser();
			Discount discount = purchaser == null ? Discount.NO_DISCOUNT : purchaser.getDiscount();
			if (purchaser != null && discount.getPercentage().compareTo(BigDecimal.ZERO) > 0) {
				Order order = getOrder(selectedDocument);
				if (order.getDiscount() == null || newDiscountIsGreaterThanOrderDiscount(discount, order)) {
					try {
						applyDiscount(discount, order, paymentMethodForm);
					} catch (UserException exception) {
						throw new DiscountExceededException(I18n.i18n("TouchScreenSalesOrderForm.DiscountException", "Selected purchaser discount is {0}. But it cannot be set because:\n{1}", discount.toString(), exception.getLocalizedMessage()));
					}
				}
			}
		}
	}

	/**
	 * "OK" re-syncs the detail panel. On a double click with no order selected, a new order opens
	 * on the first selected service point; with exactly one order, it opens only if that is an
	 * unprocessed sales order; with several orders nothing happens.
	 */
	private class ServicePointFormActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Set<PosOrderTableEntry> orders = selectServicePointForm.getSelectedOrders();
			if ("OK".equals(e.getActionCommand())) {
				updateOrderLinesTableAndButtons();
			} else if ("DoubleClick".equals(e.getActionCommand())) {
				if (orders.isEmpty()) {
					Set<ServicePoint> selectedServicePoints = selectServicePointForm.getSelectedServicePoints();
					if (!selectedServicePoints.isEmpty()) {
						showOrderForm(selectedServicePoints.iterator().next());
					}
				} else if (orders.size() == 1) {
					PosOrderTableEntry order = orders.iterator().next();
					SalesDocument document = order.getDocument(session);
					if (document instanceof SalesOrder && !((SalesOrder) document).isProcessed()) {
						showOrderForm((SalesOrder) document);
					}
				}
			}
		}
	}
}
