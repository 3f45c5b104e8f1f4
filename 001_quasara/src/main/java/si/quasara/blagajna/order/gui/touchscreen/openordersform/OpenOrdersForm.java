/*
 * A touchscreen point-of-sale panel that lists open orders or issued documents. It shows the
 * selected document's lines and action buttons, and pushes the order-editing form on top of itself
 * through the stack panel. Mode toggle buttons choose what the table lists, and selection changes
 * flow into updateOrderLinesTableAndButtons, which loads the document in the panel's long-lived
 * session. Button commands are looked up by action command in MyActionListener and run through
 * performCommand, which turns concurrent-update and already-processed errors into messages plus a
 * refresh. Most writing commands open their own short session. Broadcast events from elsewhere and
 * events from the order form drive refreshes and reselection.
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
import java.util.Collections;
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
import org.jetbrains.annotations.NotNull;

import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.myworldcard.MyWorldCardCommand;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodProviderFactory;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.coupons.CouponPrinter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.SlipPrinter;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.SlipPrinterFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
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
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.TicketPrinter;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO.Mode;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderAlreadyProcessedException;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.PosUserSelectorForm;
import si.quasara.blagajna.order.gui.touchscreen.SalesOrderButtonsPanel;
import si.quasara.blagajna.order.gui.touchscreen.SplitOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.VoidDocumentDialog;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TimeProductsHandler;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderInfoAndLinesPanel;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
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
import si.quasara.common.ValidationException;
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
import si.quasara.common.hibernate.MgSession;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class OpenOrdersForm extends JStackPanel {
	public static final Logger LOG = Logger.getLogger(OpenOrdersForm.class);
	private static final boolean DISPLAY_EDITED_ORDER_WITHOUT_RELOADING_IN_NEW_SESSION = true;

	private OrdersTable             table;
	private SelectServicePointForm  selectServicePointForm;
	private OrderInfoAndLinesPanel  orderInfoAndLinesPanel;
	private TouchScreenSalesOrderForm orderForm;
	private JPanel                  mainPanel;
	/**
	 * Long-lived session for loading documents shown in the lines panel and for refreshes.
	 * openSession recreates it when it is null or closed; closeSession drops it in removeNotify
	 * and after a concurrent-update conflict.
	 */
	private Session                 session;
	private BroadcastListener       broadcastListener;

	private             MyActionListener       buttonsListener = new MyActionListener();
	private             SalesOrderButtonsPanel salesOrderButtonsPanel;
	private             CardPlugin             cardPlugin;;
	private             RoomTransferPlugin     roomTransferPlugin;
	/**
	 * Set handed to each PaymentMethodSelectionForm; it holds the card plugin and the room
	 * transfer plugin added in the constructor.
	 */
	private Set<Plugin> plugins                     = new HashSet<Plugin>();
	/**
	 * Entry whose document the lines panel currently shows. updateOrderLinesTableAndButtons
	 * compares the selection against it to skip reloading an unchanged selection, and sets it to
	 * null for multiple selection, drafts or no document.
	 */
	private PosOrderTableEntry selectedTableEntry;
	private MgButton newOrderButton;
	private JPanel             buttonsPanel;
	private ItemListener       itemListener         = new ModeButtonListener();
	/**
	 * Set on the first call to start that passes its showing check, so mode restore and the
	 * automatic order opening run once per instance even though addNotify schedules start every
	 * time the panel is added.
	 */
	private boolean            started;
	private JPanel             ordersPanel;
	/**
	 * Placed above the table only in ARCHIVE mode; its Search action replaces the table content
	 * with archive results.
	 */
	private SearchForm         searchForm;

	/**
	 * panel always exists, form can be added on remove(Component), which is called from JStackPanel, when popped
	 */
	public OpenOrdersForm() {
		// The panel's own session is opened before the plugins and panels are built; getSession
		// and the selection code rely on it.
		openSession();

		cardPlugin = CardPluginFactory.getCardPlugin();
		roomTransferPlugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
		plugins.add(cardPlugin);
		plugins.add(roomTransferPlugin);
		createSalesPanel();

		// Registered in addNotify and removed in removeNotify. Events are ignored while no user is
		// logged in. Pending-payment and delivery-order events refresh the affected row whatever
		// their origin, and draft updates reload the drafts; the remaining event types depend on
		// whether this instance sent them.
		broadcastListener = new BroadcastListener() {
			@Override
			public void eventReceived(BroadcastEvent event) {
				if (User.currentUser().isNull()) {
					return;
				}
				BroadcastEventType eventType = event.getType();

				if (eventType == BroadcastEventType.PAYMENT_PENDING_STATUS_CHANGED) {
					refresh((Long) event.getData());
				}
				if (eventType == BroadcastEventType.WOLT_ORDER_CREATED || eventType == BroadcastEventType.RECEIPT_FOR_WOLT_ORDER_ISSUED
						|| eventType == BroadcastEventType.SLORDER_ORDER_HANDLED) {
					refresh((Long) event.getData());
				}
				if (eventType == BroadcastEventType.SLORDER_DRAFT_UPDATED) {
					refreshSlorderDrafts();
				}

				// Events this instance sent itself are skipped, except when running as the Android
				// service, where they are handled like events from elsewhere.
				if (event.isMine() && !Application.isAndroidService()) {
					// no need to refresh when OrdersTable changes its status
				}
				else {
					if (eventType == BroadcastEventType.ORDER_CHANGED || eventType == BroadcastEventType.ORDER_CLOSED) {
						refresh((Long) event.getData());
					}
					else if (eventType == BroadcastEventType.FINISH_SALES &&
							Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
						UserExceptionDialog.showError(I18n.i18n("OpenOrdersForm.SalesFinishedNotification",
								"Selling has just been finished. You will not be able to issue receipts and other documents!"));
					}
				}
			}
		};

		// Starts with an empty lines panel and buttons for no selection; start shows the real
		// selection later.
		updateOrderLinesTableAndButtons((SalesDocument) null);
	}

	/**
	 * Builds the layout once: ordersPanel (table plus mode buttons and New order) on one side and
	 * the order lines panel with sales buttons on the other. The mainPanel guard makes repeated
	 * calls from remove(Component) return at once.
	 */
	private void createSalesPanel() {
		if (mainPanel != null) {
			return;
		}
		orderInfoAndLinesPanel = new OrderInfoAndLinesPanel(null, cardPlugin, true);
		orderInfoAndLinesPanel.getLinesTable().getHeaderPanel().setEnabled(false);
		orderInfoAndLinesPanel.getLinesTable().setFocusable(false);
		// Pressing on the lines list acts like the edit button, with the same enablement checks.
		orderInfoAndLinesPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				doEditOrderClick();
			}

		});
		// Moving an order to its next course changes table data, so the whole table is reloaded.
		orderInfoAndLinesPanel.addActionListener(e -> {
			if (e.getActionCommand().equals("ProceedNextCourse")) {
				refresh();
			}
		});

		salesOrderButtonsPanel = new SalesOrderButtonsPanel(cardPlugin, this, roomTransferPlugin);
		salesOrderButtonsPanel.addActionListener(buttonsListener);
		orderInfoAndLinesPanel.getButtonsPanel().setLayout(new BorderLayout());
		orderInfoAndLinesPanel.getButtonsPanel().add(salesOrderButtonsPanel);

		ordersPanel = new JPanel(new BorderLayout(0, 0));

		searchForm = new SearchForm();
		// Search runs the archive query with the form's current filter; RefreshTable reloads the
		// table as it stands.
		searchForm.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("Search")) {
					table.showArchiveDocuments(searchForm.getSearchFilter());
				}
				else if (e.getActionCommand().equals("RefreshTable")) {
					table.refresh();
				}
			}
		});

		table = new OrdersTable();
		ordersPanel.add(table, BorderLayout.CENTER);
		// Listens on the view selection model, so every selection change reaches
		// updateOrderLinesTableAndButtons.
		table.getSuperTable().getViewSelectionModel().addListSelectionListener(new OrdersTableSelectionListener());
		table.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Double click, Enter and the shortcut key all open the selection the same way as
				// the edit button.
				if ("OrderSelectedWithDoubleClick".equals(e.getActionCommand()) || "OrderSelectedWithEnter".equals(e.getActionCommand()) ||
						"OrderSelectedWithShortcutKey".equals(e.getActionCommand())) {
					doEditOrderClick();
				}
			}
		});

		JPanel bottomPanel = createBottomPanel();
		ordersPanel.add(bottomPanel, BorderLayout.SOUTH);

		mainPanel = new LeftOrRightHandedPanel(ordersPanel, orderInfoAndLinesPanel);
		add(mainPanel);
	}

	/**
	 * Goes through the buttons panel's edit button, so the edit path only runs when that button is
	 * enabled and exactly one sales order is selected.
	 */
	private void doEditOrderClick() {
		if (salesOrderButtonsPanel.isEditButtonEnabled() && isOrderSelected()) {
			salesOrderButtonsPanel.doEditButtonClick();
		}
	}

	/**
	 * Triggers the New order button when configured to, unless the user must clock in before
	 * selling and has not done so.
	 */
	private void openNewOrderIfNeeded() {
		if (shouldAutomaticallyOpenNewOrder()) {
			User user = User.currentUser();
			if (!WorkLogUtils.checkUserClockedIn(session, user) && user.isClockInRequiredBeforeSale()) {
				return;
			}
			newOrderButton.doInvisibleClick();
		}
	}

	/**
	 * Needs selling in progress with a valid sales interval duration, plus either the
	 * after-document action CREATE_NEW_ORDER or the workstation's open-after-login flag. For
	 * example, selling in progress and only the login flag set gives true; no selling in progress
	 * gives false whatever the flags.
	 */
	private boolean shouldAutomaticallyOpenNewOrder() {
		boolean isSelling = SalesIntervalManager.isSellingInProgress(null) && SalesIntervalManager.isSalesIntervalDurationValid();
		boolean isNewOrderAfterInvoice = getActionPerformedAfterIssuingDocument() == ActionPerformedAfterIssuingDocument.CREATE_NEW_ORDER;
		boolean isNewOrderAfterLogin = Workstation.currentWorkstation().isOpenNewOrderAfterUserLogin();
		return isSelling && (isNewOrderAfterInvoice || isNewOrderAfterLogin);
	}

	/**
	 * createButtons must run first, because buttonsPanel is added to the bottom row afterwards.
	 */
	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout());

		createButtons();

		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.putClientProperty("MustRemainOpaque", Boolean.FALSE);

		newOrderButton = new MgButton(I18n.widgetI18n(
				"OpenOrdersForm.NewOrderButton", "New\norder",
				"Starts editing a new order.", "/icons32/Symbol Add.png"),
				"NewOrder");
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
	 * One toggle per listing mode, all in a single ButtonGroup so that selecting one deselects the
	 * rest. The reservation-unit button exists only when an external accommodation reservation
	 * system is enabled, and the archive button only when the user may see the archive.
	 */
	private void createButtons() {
		buttonsPanel = new JPanel(new GridLayout(1, 0));

		ButtonGroup group = new ButtonGroup();

		createAndAddButton(I18n.widgetI18n(
						"OpenOrdersForm.MyOpenOrdersButton", "My open\norders",
						"Shows a list of you currently open orders."),
				Mode.MY_OPEN_ORDERS, group, null);

		createAndAddButton(I18n.widgetI18n(
						"OpenOrdersForm.AllOpenOrdersButton", "All open\norders",
						"Shows a list of all currently open orders.\n" +
								"The list includes your open orders and all open orders of other users."),
				Mode.ALL_OPEN_ORDERS, group, Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS);

		if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
			createAndAddButton(
					I18n.widgetI18n("OpenOrdersForm.ReservationUnitOpenOrdersButton", "Reservation unit open\norders"),
					Mode.ALL_OPEN_ORDERS_ON_RESERVATION_UNITS, group, null);
		}

		createAndAddButton(I18n.widgetI18n(
				"OpenOrdersForm.MyProcessedOrdersButton", "My issued\ndocuments",
				"Shows a list of documents you have issued (invoices, dispatch documents, etc)."),
				Mode.MY_PROCESSED_ORDERS, group, null);

		createAndAddButton(I18n.widgetI18n(
						"OpenOrdersForm.AllProcessedOrdersButton", "All issued\ndocuments",
						"Shows a list of all issued documents (invoices, dispatch documents, etc).\n" +
								"The list includes your issued documents and documents issued by other users."),
				Mode.ALL_PROCESSED_ORDERS, group, Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS);

		if (User.currentUser().canSeeDocumentArchiveInPOS()) {
			createAndAddButton(
				I18n.widgetI18n("OpenOrdersForm.AllProcessedOrdersArchiveButton", "Archive",
					"Archive of all issued documents (invoices, dispatch documents, etc).\n" +
					"The list includes your issued documents and documents issued by other users."),
					Mode.ARCHIVE, group, Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS);
		}
	}

	/**
	 * The mode is stored as the OrdersTable.Mode client property, which setMode and
	 * ModeButtonListener read back. A null privilege leaves the button unrestricted.
	 */
	private MgToggleButton createAndAddButton(WidgetI18n i18n, Mode mod, ButtonGroup group, Privilege privilege) {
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

	/**
	 * This method should be called when the parent container shows this panel.
	 */
	public void start() {
		if (!isShowing()) {
			return;
		}
		if (started) {
			return;
		}
		started = true;

		Mode mode = getSavedMode();
		setMode(mode);
		updateOrderLinesTableAndButtons();

		SalesOrder initializingOrder = SalesOrderDAO.getInstance(session).findInitializingOrder(User.currentUser());
		if (initializingOrder != null && SalesIntervalManager.isSellingInProgress(session)) {
			showOrderForm(initializingOrder);
			if (orderInfoAndLinesPanel != null) {
				updateOrderLinesTableAndButtons((SalesDocument) null);
			}
		}
		else {
			updateOrderLinesTableAndButtons((SalesDocument) null);
			openNewOrderIfNeeded();
		}
		SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(this);
	}

	/**
	 * Reads the mode saved under OpenOrdersForm.Mode. Users without the privilege to see other
	 * users' orders fall back from either ALL mode to MY_OPEN_ORDERS, so a mode saved under
	 * broader rights does not leak other users' orders.
	 */
	private SalesOrderDAO.Mode getSavedMode() {
		SalesOrderDAO.Mode mode = SalesOrderDAO.Mode.safeValueOf(User.currentUser().getInternalProperties().getProperty("OpenOrdersForm.Mode"));

		if ((mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO.Mode.ALL_PROCESSED_ORDERS) &&
				!User.currentUser().hasPrivilege(Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS)) {
			mode = SalesOrderDAO.Mode.MY_OPEN_ORDERS;
		}
		return mode;
	}

	/**
	 * Compares each button's stored mode by identity and selects the match; the ButtonGroup
	 * deselects the others and the item listener does the actual switch. A mode without a button
	 * changes nothing.
	 */
	public void setMode(Mode mode) {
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
	 * Keeps the current selection across the mode switch by reading it first and reapplying it at
	 * the end. The service-point mode swaps in the service point form and loads the table as
	 * ALL_OPEN_ORDERS. The archive mode resets and shows the search form; every other mode removes
	 * it.
	 */
	private void setModeInternal(Mode mode) {
		PosOrderTableEntry selectedEntry = getSelectedEntry();

		if (mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_SERVICE_POINTS) {
			showServicePoints();
			table.setMode(SalesOrderDAO.Mode.ALL_OPEN_ORDERS);
		}
		else {
			showTable();
			if (mode.equals(SalesOrderDAO.Mode.ARCHIVE)) {
				searchForm.reset();
				ordersPanel.add(searchForm, BorderLayout.NORTH);
			}
			else {
				ordersPanel.remove(searchForm);
			}
			table.setMode(mode);
		}

		setSelectedEntry(selectedEntry);

		salesOrderButtonsPanel.updateOtherButton(mode);
	}

	/**
	 * Acts only while the table is shown. It creates the service point form lazily, without cancel
	 * or buttons and with double click enabled, then swaps it in for the search form and table.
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
			ordersPanel.remove(searchForm);
			ordersPanel.remove(table);
			ordersPanel.add(selectServicePointForm, BorderLayout.CENTER);
		}
	}

	/**
	 * When the table is not a child, the service point form has replaced it, so
	 * selectServicePointForm is set at that point.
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
	 * Checks only ordersPanel's direct children, using equals.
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
	 * Drafts are dropped by getSelectedDocuments, so a single selected draft counts as no order.
	 * Two selected orders give false too.
	 */
	private boolean isOrderSelected() {
		List<SalesDocument> selectedDocuments = getSelectedDocuments(null);
		return selectedDocuments.size() == 1 && selectedDocuments.get(0).getDocumentType() == DocumentType.SALES_ORDER;
	}

	/**
	 * Returns quietly when an order form is already on the stack. An unprocessed sales order opens
	 * for editing in the panel's session. Anything else is routed to performDocumentCancellation
	 * in a fresh session with voidOrderAlso false, which asks for a reason and opens the order for
	 * changes.
	 */
	private void editSelectedOrder() {
		if (isTSSOFAlreadyOpen()) {
			return;
		}
		// Handle if selected order is already processed. Do not allow to change it but issue credit note.
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		SalesDocument selectedDocument = getSelectedDocument(session);
		if (selectedDocument instanceof SalesOrder && !((SalesOrder) selectedDocument).isProcessed()) {
			SalesOrder salesOrder = (SalesOrder) selectedDocument;

			showOrderForm(salesOrder);
		}
		else {
			Session session = HibernateUtils.createSession();
			try {
				selectedDocument = getSelectedDocument(session);
				performDocumentCancellation(session, selectedDocument, false, false);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * The table entry is rebuilt from the document type and id, so the document instance does not
	 * need to belong to the table's session.
	 */
	public void setSelectedDocument(SalesDocument salesDocument) {
		if (salesDocument == null) {
			setSelectedEntry(null);
		}
		else {
			setSelectedEntry(new PosOrderTableEntry(salesDocument.getDocumentType(), salesDocument.getId()));
		}
	}

	/**
	 * Returns null when nothing is selected or no session was given.
	 */
	private SalesDocument getSelectedDocument(Session session) {
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		if (selectedEntry != null && session != null) {
			return selectedEntry.getDocument(session);
		}
		else {
			return null;
		}
	}

	/**
	 * The selection may contain both orders and drafts; drafts are skipped.
	 */
	public List<SalesDocument> getSelectedDocuments(Session session) {
		// A null session is replaced by the one MgWidgetUtils finds for this component, which
		// openSession registers. Entries whose document lookup returns null are left out of the
		// result.
		if (session == null) {
			session = MgWidgetUtils.getSession(this);
		}
		List<SalesDocument> salesDocuments = new ArrayList<SalesDocument>();
		for (PosOrderTableEntry tableEntry : getSelectedEntries()) {
			if (tableEntry.getDocumentType() == DocumentType.SALES_ORDER_DRAFT) {
				continue;
			}
			SalesDocument document = tableEntry.getDocument(session);
			if (document != null) {
				salesDocuments.add(document);
			}
		}
		return salesDocuments;
	}

	private boolean areMultipleDocumentsSelected() {
		if (isShowingOrdersTable()) {
			return table.areMultipleDocumentsSelected();
		}
		else {
			return selectServicePointForm.areMultipleDocumentsSelected();
		}
	}

	/**
	 * Both views get the entry, so the selection survives a switch between the table and the
	 * service point form.
	 */
	private void setSelectedEntry(PosOrderTableEntry tableEntry) {
		table.setSelectedEntry(tableEntry);
		if (selectServicePointForm != null) {
			selectServicePointForm.setSelectedEntry(tableEntry);
		}
	}

	/**
	 * In the service point view the first order its set iterator yields is returned, or null when
	 * the set is empty.
	 */
	private PosOrderTableEntry getSelectedEntry() {
		if (isShowingOrdersTable()) {
			return table.getSelectedEntry();
		}
		else {
			Set<PosOrderTableEntry> orders = selectServicePointForm.getSelectedOrders();
			return orders.isEmpty() ? null : orders.iterator().next();
		}
	}

	private Collection<PosOrderTableEntry> getSelectedEntries() {
		if (isShowingOrdersTable()) {
			return table.getSelectedEntries();
		}
		else {
			return selectServicePointForm.getSelectedOrders();
		}
	}

	/**
	 * used when multiple orders are joined
	 */
	public void setMultipleSelectionEnabled(boolean enabled) {
		table.setMultipleSelectionEnabled(enabled);
	}

	private boolean containsEntry(PosOrderTableEntry tableEntry) {
		if (isShowingOrdersTable()) {
			return table.contains(tableEntry);
		}
		else {
			return selectServicePointForm.contains(tableEntry);
		}
	}

	/**
	 * With several documents selected, the cached entry is cleared, the lines panel is emptied and
	 * the buttons are enabled for the whole list. With a single selection the method returns early
	 * if the entry equals the cached one. A draft is treated as no selection. The document is
	 * loaded in the panel's session, and the card plugin footer gets its order: the order itself,
	 * or an invoice's order.
	 */
	private void updateOrderLinesTableAndButtons() {
		if (areMultipleDocumentsSelected()) {
			selectedTableEntry = null;
			List<SalesDocument> selectedDocuments = getSelectedDocuments(null);
			updateOrderLinesTableAndButtons(selectedDocuments);
		}
		else {
			PosOrderTableEntry tableEntry = getSelectedEntry();

			if (selectedTableEntry != null && selectedTableEntry.equals(tableEntry)) {
				return;
			}

			if (tableEntry != null && tableEntry.getDocumentType() == DocumentType.SALES_ORDER_DRAFT) {
				tableEntry = null;
			}
			selectedTableEntry = tableEntry;

			SalesDocument selectedDocument = tableEntry != null && session != null ? tableEntry.getDocument(session) : null;
			updateOrderLinesTableAndButtons(selectedDocument);
			cardPlugin.updateFooterPanel(selectedDocument != null ? getOrder(selectedDocument) : null);
		}
	}

	/**
	 * The lines panel cannot show several documents at once, so it is cleared and only the buttons
	 * get the list.
	 */
	private void updateOrderLinesTableAndButtons(List<SalesDocument> selectedDocuments) {
		orderInfoAndLinesPanel.updateForm(null);
		salesOrderButtonsPanel.updateButtons(selectedDocuments);
	}

	/**
	 * Clearing the cache for a null document makes the next single selection reload even if it is
	 * the entry shown before.
	 */
	private void updateOrderLinesTableAndButtons(SalesDocument selectedDocument) {
		if (selectedDocument == null) {
			selectedTableEntry = null;
		}
		orderInfoAndLinesPanel.updateForm(selectedDocument);
		salesOrderButtonsPanel.updateButtons(selectedDocument);
	}

	/**
	 * JStackPanel calls this when a form is popped; when the stack becomes empty, createSalesPanel
	 * runs, and it returns at once while mainPanel already exists.
	 */
	@Override
	public void remove(Component comp) {
		super.remove(comp);

		if (getStackSize() == 0) {
			createSalesPanel();
		}
	}

	private void showPaymentMethodSelectionForm(boolean originalInvoice) {
		showPaymentMethodSelectionForm(null, originalInvoice);
	}

	/**
	 * If an invoice is selected, its payments can be changed.
	 * If order, a new receipt with remaining payments will be issued.
	 *
	 * @param salesOrder order to pay; when null, the selected document is used
	 */
	public void showPaymentMethodSelectionForm(SalesOrder salesOrder, boolean originalInvoice) {
		Session secondSession = HibernateUtils.createSession();
		try {
			SalesDocument selectedDocument = salesOrder == null ? getSelectedDocument(secondSession) : (SalesDocument)
			HibernateUtils.loadInSession(secondSession, salesOrder);
			if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
				SalesOrder order = (SalesOrder) selectedDocument;
				order.checkIfAlreadyProcessed();
				TimeProductsHandler.getInstance().handleTimeProducts(order);
			}
			LOG.info("Order loaded and checked in session " + ((MgSession) secondSession).getName());
			// With the external invoicing plugin enabled, an invoice whose order already has
			// payments and a request reference cannot change its payments.
			if (ExternalInvoicingPluginFactory.isProtelPluginEnabled() && selectedDocument.getDocumentType() == DocumentType.INVOICE) {
				SalesOrder order = SalesOrderDAO.getInstance(secondSession).findById(selectedDocument.getOrder().getId(), false);
				if (!order.getPayments().isEmpty() && order.getProtelRequestReference() != null) {
					throw new UserException(
							I18n.i18n("OpenOrdersForm.ProtelPluginNotAllowToChangePayment",
									"Changing payment is not allowed.\nVoid invoice and make a new one."));
				}
			}
			final PaymentMethodSelectionForm paymentMethodForm = new PaymentMethodSelectionForm(plugins);
			paymentMethodForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
			// The dialog content is sized to 80% of this panel's current size in each dimension.
			paymentMethodForm.setPreferredSize(new Dimension(MgWidgetUtils.multiply(getSize(), 0.8)));

			HibernateUtils.registerSession(paymentMethodForm, secondSession);
			// Plugins that implement PaymentMethodSelectionPlugin must know the active form before
			// the dialog opens.
			setPosPaymentFormToPlugins(paymentMethodForm);

			LOG.info("Payment method form set to plugins.");
			final MgDialog dialog = new MgDialog(OpenOrdersForm.this,
					I18n.i18n("OpenOrdersForm.SelectPaymentMethodForm.Title", "Select payment method"),
					paymentMethodForm);
			paymentMethodForm.addActionListener(
					new PaymentMethodFormActionListener(selectedDocument, secondSession, paymentMethodForm, dialog));

			boolean isPayedElectronically = false;

			if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
				SalesOrder order = (SalesOrder) selectedDocument;
				validateOrderBeforeIssuingInvoice(order);
				paymentMethodForm.updateForm(order, order.getPayments(), order.getAmountDue(),
						order.getPurchaser(), order.getDeliveryReceiver(), true, order.getCustomerPurchaseOrderReference(), originalInvoice);
			}
			else if (selectedDocument.getDocumentType() == DocumentType.INVOICE) {
				Invoice invoice = (Invoice) selectedDocument;
				if (invoice.hasTransitionalPaymentMethods()) {
					throw new UserException(I18n.i18n("PaymentMethodSelectionForm.PendingPaymentErrorSameWorkstation",
							"Electronic payment in progress.\nPlease wait until completed."));
				}
				isPayedElectronically = invoice.isPayedElectronically();

				paymentMethodForm.updateForm(invoice, originalInvoice);
			}
			LOG.info("Payment method form updated ...");

			if (!isPayedElectronically) {
				if (originalInvoice) { // sets focus to correct checkbox
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							paymentMethodForm.selectOriginalReceiptCheckbox();
						}
					});
				}

				dialog.setContentPane(paymentMethodForm);
				dialog.setVisible(true);
			}
			else { // automatically check the status of the payment
				paymentMethodForm.performOkClick();
			}

			// Removes the session registration from the form before the finally block closes the
			// session.
			HibernateUtils.registerSession(paymentMethodForm, null);
		} finally {
			secondSession.close();
			LOG.info("Session " + ((MgSession) secondSession).getName() + " is closed.");
		}
	}

	/**
	 * Compares percentages only, and expects the order's discount to be non-null, which both
	 * callers check first. For example, an order at 5% and a new discount of 10% gives 5 compared
	 * with 10 less than zero, so true.
	 */
	private boolean newDiscountIsGreaterThanOrderDiscount(Discount discount, Order order) {
		return order.getDiscount().getPercentage().compareTo(discount.getPercentage()) < 0;
	}

	/**
	 * checkIfCanGiveDiscount throws a UserException when the user may not give this discount on
	 * these lines; the callers rewrap it. Otherwise a discount line is added and the form's total
	 * is recomputed with both discounts.
	 */
	private void applyDiscount(Discount discount, Order order, PaymentMethodSelectionForm paymentMethodForm) {
		User.currentUser().checkIfCanGiveDiscount(order.getOrderLines(), discount, false);
		order.getDiscountLines().add(new DiscountLine(null, discount));
		paymentMethodForm.updateTotal(order.getGrossTotalWithBothDiscounts());
	}

	/**
	 * A sales order is its own order; every other document type is resolved through getOrder.
	 */
	private Order getOrder(SalesDocument selectedDocument) {
		Order order;
		if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
			order = (Order) selectedDocument;
		}
		else {
			order = selectedDocument.getOrder();
		}
		return order;
	}

	private void setPosPaymentFormToPlugins(PaymentMethodSelectionForm paymentMethodForm) {
		if (cardPlugin instanceof PaymentMethodSelectionPlugin) {
			((PaymentMethodSelectionPlugin) cardPlugin).setPosPaymentForm(paymentMethodForm);
		}

		if (roomTransferPlugin instanceof PaymentMethodSelectionPlugin) {
			((PaymentMethodSelectionPlugin) roomTransferPlugin).setPosPaymentForm(paymentMethodForm);
		}
	}

	/**
	 * Only logs and shows the message; performCommand also replaces the session and refreshes,
	 * while the payment dialog simply closes.
	 */
	private void handleStaleObjectStateException(StaleObjectStateException ex) {
		LOG.info("Order was updated on two workstations at the same time.", ex);
		MgOptionPane.showMessageDialog(OpenOrdersForm.this,
				I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text",
						"Selected order has been changed by another user on another workstation.\n" +
								"Your changes will not be saved!"),
				I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Title",
						"Cannot perform action"),
				MgOptionPane.MessageType.ERROR_MESSAGE);
	}

	/**
	 * Group orders are exempt from the empty and printable-line checks. The other checks are
	 * purchase products on an invoice, a mandatory service point, and, when a reservation system
	 * is enabled and the order has a reservation id, no missing or removed reservation lines. The
	 * reservation check runs in the panel's session.
	 */
	private void validateOrderBeforeIssuingInvoice(SalesOrder order) {
		if (!order.isGroupOrder() && order.getOrderLines().isEmpty()) {
			throw new UserException(
					I18n.i18n("OpenOrdersForm.OrderIsEmpty", "Selected order is empty!"));
		}
		if (!order.isGroupOrder() && !hasPrintableLines(order)) {
			throw new UserException(
					I18n.i18n("OpenOrdersForm.OrderHasNoPrintableLines",
							"Selected order has no lines to be printed on receipt!"));
		}
		if (OrderLine.containsPurchaseProducts(order.getOrderLines()) &&
				!DocumentType.INVOICE.mayContainPurchaseProducts()) {
			throw new UserException(
					I18n.i18n("OrderLinesTable.OrderLinesNotValidForDocument",
							"Document cannot be issued, since the order lines include some purchase products."));
		}
		if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY &&
				order.getServicePoints().isEmpty()) {
			throw new UserException(
					I18n.i18n("OpenOrdersForm.ServicePointIsMandatory",
							"Selected order has no service point specified and cannot be closed!"));
		}
		if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
			String reservationId = order.getAccommodationReservationId();
			if (!StringUtils.isEmptyOrNull(reservationId)) {
				ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();
				reservationSystem.setReservation(reservationId);
				if (!reservationSystem.getMissingReservationOrderLines(getSession(), reservationId, null).isEmpty()) {
					throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.MissingOrRemovedAccommodationReservationOrderLines",
							"Missing or removed reservation lines exists!"));
				}
			}
		}
	}

	/**
	 * True as soon as one line is visible on the receipt; an order without lines gives false.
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
	 * A null user means the selector was cancelled, and then nothing is saved. All selected orders
	 * change in one transaction that is rolled back on a runtime error. Depending on the setting,
	 * the chosen user becomes the sales agent at once or is stored as a pending transfer target.
	 * Multiple selection is switched off in every outcome that reaches the end.
	 */
	private void showTransferDialog() {
		Session session = HibernateUtils.createSession();
		try {
			User user = PosUserSelectorForm.showUserSelectorDialog(this, session);
			if (user != null) {
				SalesIntervalGuiUtils.checkIfSaleInProgress(this);

				Transaction tx = session.beginTransaction();
				try {
					boolean allowTransferWithoutConfirmation = OrganizationUnitSettings.getInstance().isSalesOrderTransferWithoutConfirmation();
					for (SalesDocument salesDocument : getSelectedDocuments(session)) {
						SalesOrder order = (SalesOrder) salesDocument;
						if (allowTransferWithoutConfirmation) {
							order.setSalesAgent(PartySummary.create(user.getParty(), null));
						}
						else {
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

	/**
	 * Opens an empty order form and then applies the customer found from a tag.
	 */
	public void showOrderFormWithSelectedCustomer(PartySummary customer) {
		if (isTSSOFAlreadyOpen()) {
			return;
		}

		showOrderForm((SalesOrder) null);
		orderForm.customerSelectedWithTag(customer);
	}

	public void showOrderForm(SalesOrder order) {
		showOrderForm(order, null, null, true, false);
	}

	public void showOrderForm(ServicePoint servicePoint) {
		showOrderForm(null, null, servicePoint, true,false);
	}

	public void showOrderFormWithoutHandlingActionPerformed(SalesOrder order) {
		showOrderForm(order, null, null, false, false);
	}

	/**
	 * Opens a new order built from the voided one, with old lines editable regardless of
	 * privilege, then passes the void reason and print flag on to the form.
	 */
	private void showOrderFormForVoidingOrder(SalesOrder orderToVoid, String voidReason, boolean printVoidedDocument) {
		showOrderForm(null, orderToVoid, null, true, true);
		orderForm.setVoidReason(voidReason);
		orderForm.setPrintVoidedDocument(printVoidedDocument);
	}

	/**
	 * Opens the order form on top of this panel.
	 */
	private void showOrderForm(SalesOrder order, SalesOrder orderToVoid, ServicePoint servicePoint,
							   boolean handleActionPerformed, boolean allowModificationOfOldLinesRegardlessOfPrivilege) {
		if (isTSSOFAlreadyOpen()) {
			throw new IllegalStateException("TouchScreenSalesOrderForm is already open");
		}
		orderForm = new TouchScreenSalesOrderForm();
		if (handleActionPerformed) {
			orderForm.addActionListener(new OrderFormActionListener());
		}
		orderForm.setLastIssuedDocument(null);
		try {
			orderForm.setData(order, orderToVoid, servicePoint, allowModificationOfOldLinesRegardlessOfPrivilege);

			if (order != null && ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
				if (order.hasExternallyCreatedLines()) {
					orderForm.checkAccommodationReservationOrderLinesChanges(true);
				}
			}
		} catch (OrderAlreadyProcessedException ex) {
			UserExceptionDialog.showError(this, ex);
			refresh();
			return;
		}
		add(orderForm);

		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			OrderLinesTableHeaderPanel headerPanel = orderForm.getOrderLinesTable().getHeaderPanel();
			if (headerPanel.getSalesCode() == null) {
				headerPanel.showSelectSalesCodeDialog();
			}
		}

		if(OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()){
			OrderLinesTableHeaderPanel headerPanel = orderForm.getOrderLinesTable().getHeaderPanel();
			if (headerPanel.getNumGuests() == 0) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						headerPanel.showNumberOfGuestsDialog();
					}
				});
			}
		}

		User.currentUser().getInternalProperties().setProperty("OpenOrdersForm.IsEditingOrder", true);
	}

	/**
	 * Uses JStackPanel's contains check for the order form class anywhere on the stack.
	 */
	private boolean isTSSOFAlreadyOpen() {
		return contains(TouchScreenSalesOrderForm.class);
	}

	/**
	 * Pops the form only when it is on top. The orderForm reference is kept after closing, which
	 * OrderFormActionListener relies on to read the edited order.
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
	 * Parents receive Close and Logout commands through these listeners.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public void refresh() {
		refresh(true);
	}

	/**
	 * Clearing the panel session's first-level cache makes the reload read current database state
	 * rather than cached objects. table is null only before createSalesPanel.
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
	 * Reloads only the given order's row, then re-evaluates the selection, which reloads the lines
	 * panel only if the selected entry differs from the cached one.
	 */
	public synchronized void refresh(Long orderId) {
		if (table != null) {
			LOG.info("Refreshing order " + orderId);
			getSession().clear();
			table.refresh(orderId);
			updateOrderLinesTableAndButtons();
		}
	}

	public synchronized void refreshSlorderDrafts() {
		if (table != null) {
			LOG.info("Refreshing Slorder drafts");
			getSession().clear();
			table.refreshSlorderDraftsIfNecessary(getSession());
			updateOrderLinesTableAndButtons();
		}
	}

	/**
	 * Checks that a sale is in progress and that the document does not itself void another. It
	 * then asks for a reason, worded for a full void or for a change. A null reason means cancel,
	 * and nothing else happens. The sale check runs again after the dialog, because selling may
	 * have ended while it was open. A void runs VoidOrderProcess and refreshes; a change opens the
	 * order form for voiding, with the order loaded in the given session.
	 */
	private void performDocumentCancellation(Session session, SalesDocument selectedDocument, boolean voidOrderAlso, boolean printVoidedDocument) {
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		validateCreditNote(session, selectedDocument);

		String reason;
		if (voidOrderAlso) {
			reason = TextInputDialog.showTextInputDialog(OpenOrdersForm.this,
					I18n.i18n("OpenOrdersForm.CancelDocument.Title", "Cancel document"),
					I18n.i18n("OpenOrdersForm.CancelDocument.Message", "Please enter the reason for the cancellation:"),
					"");
		}
		else {
			reason = TextInputDialog.showTextInputDialog(OpenOrdersForm.this,
					I18n.i18n("OpenOrdersForm.EditDocument.Title", "Change document"),
					I18n.i18n("OpenOrdersForm.EditDocument.Message", "The document will be voided and you will be able to make " +
							"changes to the original order.\nPlease enter the reason, why you would like to make changes:"),
					"");
		}

		if (reason != null) {
			SalesIntervalGuiUtils.checkIfSaleInProgress(this);
			InventoryUtils.disableInventoryTriggers(session);

			if (voidOrderAlso) {
				VoidOrderProcess process = VoidOrderProcessFactory.createVoidOrderProcess(selectedDocument.getOrder(), null, this);

				process.voidOrder(reason, session, printVoidedDocument, true);
				refresh();
			}
			else {
				getSession().clear();
				showOrderFormForVoidingOrder((SalesOrder) session.get(SalesOrder.class, selectedDocument.getOrder().getId()), reason, printVoidedDocument);
			}
		}
	}

	/**
	 * Reopens the panel session first if it was closed, so callers get an open session.
	 */
	public Session getSession() {
		openSession();
		return session;
	}

	/**
	 * Blocks the application, then opens each selected sales order in an order form without its
	 * action listener and runs the task against orderForm. The form is closed and the table
	 * refreshed after each task. A logout during the task skips that cleanup and rethrows, so
	 * nothing touches a UI that is being torn down. Non-order documents are passed over. A logout
	 * follows when configured.
	 */
	private void issueDocumentInTSSOF(Runnable runnable) {
		ApplicationBlockedDialog.showFullyBlocked(this);
		Session session = HibernateUtils.createSession();
		try {
			for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					SalesOrder order = (SalesOrder) selectedDocument;
					order.checkIfAlreadyProcessed();

					// Disabled while the form is pushed, so it does not grab focus during the
					// background issue.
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
				boolean enabled = false;
				setMultipleSelectionEnabled(enabled);
			}
		} finally {
			session.close();
		}
		performLogoutIfNeeded();
	}

	public void reloadSelectedCard() {
		if (orderForm != null) {
			orderForm.reloadSelectedCard();
		}
	}

	/**
	 * Maps the action commands of the sales buttons and of the New order button to commands. The
	 * split and join commands are also kept in fields because OrderFormActionListener calls them
	 * directly after closing the form.
	 */
	private class MyActionListener implements ActionListener {
		private Map<String, Runnable> commands = new HashMap<String, Runnable>();
		private SplitOrderCommand     splitOrderCommand;
		private JoinOrdersCommand     joinOrdersCommand;

		private MyActionListener() {
			splitOrderCommand = new SplitOrderCommand();
			joinOrdersCommand = new JoinOrdersCommand();
			commands.put("EditOrder", new EditOrderCommand());
			commands.put("Close", new CloseCommand());
			commands.put("SplitOrder", splitOrderCommand);
			commands.put("JoinOrders", joinOrdersCommand);
			commands.put("Transfer", new TransferCommand());

			commands.put("NewOrder", new NewOrderCommand());

			commands.put("ReceiptOther", new ReceiptOtherCommand());
			commands.put("ReceiptCreditCard", new ReceiptCreditCardCommand());
			commands.put("ReceiptEdavkiBon", new ReceiptEdavkiBonCommand());
			commands.put("ReceiptPrepaidCard", new ReceiptPrepaidCardCommand());
			commands.put("ReceiptCreditCardWithoutPosIntegration", new ReceiptCreditCardWithoutPosIntegrationCommand());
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

			commands.put("PrintSlip", new PrintSlipCommand());
			commands.put("ReprintTickets", new ReprintTicketsCommand());
			// myWorld commands
			commands.put("MyWorldCard", new MyWorldCardCommand(OpenOrdersForm.this, new MyWorldBarcodeHandler() {
				@Override
				public SalesDocument getDocument(Session session) {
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
			// Unknown commands are reported to the user as not implemented instead of being
			// ignored.
			Runnable command = commands.get(e.getActionCommand());
			if (command == null) {
				throw new UserException(
						I18n.i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));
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
		 * Every subclass checks that a sale is in progress before its own work runs; run is final
		 * so the check cannot be bypassed.
		 */
		private abstract class SellingCommand implements Runnable {
			@Override
			public final void run() {
				SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
				run2();
			}

			protected abstract void run2();
		}

		private class SplitOrderCommand extends SellingCommand {
			private SplitOrderCommand() {
			}

			@Override
			public void run2() {
				// Only a selected sales order is split, after the processed check, in a short
				// session. The callback opens the payment form for the newly split-off order when
				// a receipt was requested, and the table refreshes once the split dialog closes.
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

			private void splitOrder(SalesOrder order) {
				SplitOrderForm.Callback callback = new SplitOrderForm.Callback() {

					@Override
					public void performAfterSplit(SalesOrder newOrder, boolean issueReceipt) {
						if (newOrder != null && issueReceipt) {
							showPaymentMethodSelectionForm(newOrder, false);
						}
					}
				};
				final SplitOrderForm splitOrderForm = new SplitOrderForm(callback);
				splitOrderForm.updateForm(order);
				final MgDialog dialog = new MgDialog(OpenOrdersForm.this,
						I18n.i18n("OpenOrdersForm.SplitOrdersFormTitle", "Split order"),
						splitOrderForm);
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

		private class IssueInternalDocumentCommand extends SellingCommand {
			private SalesOrderType salesOrderType;

			private IssueInternalDocumentCommand(SalesOrderType salesOrderType) {
				this.salesOrderType = salesOrderType;
			}

			@Override
			protected void run2() {
				// Checks till acquisition, then issues the internal document of this command's
				// type through a temporarily opened order form.
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this);
				issueDocumentInTSSOF(new Runnable() {
					@Override
					public void run() {
						orderForm.issueInternalDocument(salesOrderType);
					}
				});
			}
		}

		private class PrintSlipCommand extends SellingCommand {
			private PrintSlipCommand() {
			}

			@Override
			protected void run2() {
				// Acts only on an invoice whose order has a valid invoice carrying a payment slip.
				// The slip printer is chosen by payment plugin method code, preferring the code
				// stored on the slip over the payment method's own code.
				Session session = HibernateUtils.createSession();
				try {
					SalesDocument selectedDocument = getSelectedDocument(session);
					if (selectedDocument != null && selectedDocument.getDocumentType() == DocumentType.INVOICE) {
						if (selectedDocument.getOrder().hasInvoice() && selectedDocument.getOrder().getValidInvoice().hasSlipOnPayments()) {
							AcceptedPayment paymentWithSlip = selectedDocument.getOrder().getValidInvoice().getPaymentWithSlip();
							SlipPrinter slipPrinter = SlipPrinterFactory.getInstance().getSlipPrinter(getPaymentPluginMethod(paymentWithSlip), false);
							slipPrinter.print(paymentWithSlip.getSlip());
						}
					}

				} finally {
					session.close();
				}
			}

			private PaymentPluginMethod getPaymentPluginMethod(AcceptedPayment payment) {
				return PaymentPluginMethod.findCode(
						ObjectUtils.coalesce(payment.getSlip().getPaymentMethodCode(), payment.getPaymentMethod().getCode()));
			}
		}

		private class TransferCommand extends SellingCommand {
			private TransferCommand() {
			}

			@Override
			protected void run2() {
				// Three flags classify the selection. Example: orders all with a null target open
				// the transfer dialog. Orders all targeting the current user accept the transfer:
				// the target is cleared and the user becomes the sales agent. Orders all with some
				// target cancel the transfer. A mix such as one null and one targeted leaves all
				// three flags false and reaches the exception. An empty selection keeps every flag
				// true and opens the dialog.
				Session session = HibernateUtils.createSession();
				try {
					List<SalesDocument> selectedOrders = getSelectedDocuments(session);

					User currentUser = User.currentUser();
					boolean allSelectedOrdersHaveNullTransferTargetUser = true;
					boolean allSelectedOrdersHaveNonNullTransferTargetUser = true;
					boolean allSelectedOrdersHaveMeAsTransferTargetUser = true;
					for (SalesDocument selectedOrder : selectedOrders) {
						SalesOrder order = (SalesOrder) selectedOrder;
						order.checkIfAlreadyProcessed();

						if (order.getTransferTargetUser() == null) {
							allSelectedOrdersHaveNonNullTransferTargetUser = false;
						}
						else {
							allSelectedOrdersHaveNullTransferTargetUser = false;
						}
						if (!currentUser.equals(order.getTransferTargetUser())) {
							allSelectedOrdersHaveMeAsTransferTargetUser = false;
						}
					}

					if (allSelectedOrdersHaveNullTransferTargetUser) {
						showTransferDialog();
					}
					else if (allSelectedOrdersHaveMeAsTransferTargetUser) {
						Transaction tx = session.beginTransaction();
						for (SalesDocument salesDocument : selectedOrders) {
							SalesOrder order = (SalesOrder) salesDocument;
							order.setAmendReason("Accept transfer");
							order.setTransferTargetUser(null);
							order.setSalesAgent(PartySummary.create(currentUser.getParty(), null));
							order.save(session);
						}
						tx.commit();
						refresh();
					}
					else if (allSelectedOrdersHaveNonNullTransferTargetUser) {
						Transaction tx = session.beginTransaction();
						for (SalesDocument salesDocument : selectedOrders) {
							SalesOrder order = (SalesOrder) salesDocument;
							order.setAmendReason("Cancel transfer");
							order.setTransferTargetUser(null);
							order.save(session);
						}
						tx.commit();
						refresh();
					}
					else {
						throw new IllegalStateException("Should never come to this. TransferButton should be disabled!");
					}
				} finally {
					session.close();
				}
			}
		}

		private class NewOrderCommand extends SellingCommand {
			private NewOrderCommand() {
			}

			@Override
			protected void run2() {
				// The interval-age and clock-in checks run before the open-form check, so they are
				// reported even when a form is already on the stack.
				SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(OpenOrdersForm.this);
				UserBusinessLogic.checkUserClockedIn();

				if (isTSSOFAlreadyOpen()) {
					return;
				}

				VatChangeManager.getInstance().showDialogIfNecessary(OpenOrdersForm.this);
				showOrderForm((SalesOrder) null);
			}
		}

		private class ReceiptOtherCommand extends SellingCommand {
			private ReceiptOtherCommand() {
			}

			@Override
			protected void run2() {
				// Issues the receipt through the payment method dialog, after the clock-in and
				// workstation checks; a logout follows when configured.
				UserBusinessLogic.checkUserClockedIn();
				LOG.info("User clock in status checked. -");

				WorkstationValidator.getInstance().validateIfCanIssueReceipt();
				LOG.info("Workstation can issue receipt. -");

				showPaymentMethodSelectionForm(false);
				LOG.info("Payment selection form shown. -");

				performLogoutIfNeeded();
			}
		}

		private class ReceiptCreditCardCommand extends ReceiptCommand {
			public ReceiptCreditCardCommand() {
				// Prints unless the quick-issue-without-print setting is on.
				super(!OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint());
			}

			@Override
			public void run2() {
				// Refuses when the register has no POS terminal integration; otherwise issues
				// through the POS integration plugin as a transitional payment.
				if (!OrganizationUnitSettings.getInstance().isIntegrationWithPosTerminalInUse()) {
					throw new UserException(I18n.i18n("ReceiptCreditCardCommand.NotIntegratedMessage",
							"Your cash register is not integrated with POS terminal.\n" +
									"Contact Vendorco sale for this feature."));
				}

				super.run2();
			}

			@NotNull
			@Override
			protected IssueReceiptProcess getIssueReceiptProcess(Session
					session, SalesOrder order) {
				return getTransitionReceiptProcess(session,
						PaymentPluginsHelper.getPosIntegrationPlugin(), order, printReceipt);
			}
		}

		private class ReceiptEdavkiBonCommand extends ReceiptCommand {
			public ReceiptEdavkiBonCommand() {
				// Prints always, and issues only when the bon setting is on, with a fresh bon
				// payment plugin as the transitional method.
				super(true);
			}

			@Override
			public void run2() {
				if (!OrganizationUnitSettings.getInstance().isEdavkiBonInUse()) {
					throw new UserException(I18n.i18n("ReceiptEdavkiBonCommand.Message",
							"Edavki bon message."));
				}

				super.run2();
			}

			@NotNull
			@Override
			protected IssueReceiptProcess getIssueReceiptProcess(Session
					session, SalesOrder order) {
				return getTransitionReceiptProcess(session,
						new EdavkiBonPaymentPlugin(), order, printReceipt);
			}

		}

		/**
		 * Existing payments are kept and the rest of the gross total goes to the transitional
		 * method. Example: gross 50 with 20 already paid gives the list [paid 20, transitional 30]
		 * and a payment total of 30. addPayments adds only the 30 transitional payment to the
		 * order.
		 */
		private IssueReceiptProcess getTransitionReceiptProcess(Session session,
				TransitionalPaymentPlugin transitionalPaymentPlugin, SalesOrder order, boolean printReceipt)
		 {
			Money paidAmount = Money.ZERO;
			List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = new ArrayList<PaymentMethodSelectionForm.MethodAndAmount>();
			for (Payment payment : order.getPayments()) {
				selectedPayments.add(
						new PaymentMethodSelectionForm.MethodAndAmount(payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid()));
				paidAmount = paidAmount.add(payment.getMoneyReceivedOrPaid());
			}
			final Money paymentTotal = order.getGrossTotal().subtract(paidAmount);

			PaymentMethod transitionPaymentMethod = transitionalPaymentPlugin.getTransitionPaymentMethod(session);
			PaymentMethodSelectionForm.MethodAndAmount methodAndAmount = new PaymentMethodSelectionForm.MethodAndAmount(
					transitionPaymentMethod, paymentTotal);
			selectedPayments.add(methodAndAmount);
			return new IssueReceiptProcess(OpenOrdersForm.this, session, order, transitionalPaymentPlugin.getPaymentPlugin(), paymentTotal, selectedPayments) {

                 @Override
                 protected boolean shouldPrintReceipt(Party purchaser, JComponent parent)
                  {
                     return printReceipt;
                 }

                 @Override
                 protected void addPayments() {
                     getOrder().addPaymentAndDefaultCatalogPaymentIfMissing(transitionPaymentMethod, paymentTotal);
                 }
             };
		}

		/**
		 * The payment method comes from the card plugin, looked up in the panel's session, and the
		 * payment plugin is found by that method's code.
		 */
		private class ReceiptPrepaidCardCommand extends ReceiptCardCommand {
			public ReceiptPrepaidCardCommand() {
				super(true);
			}

			@Override
			protected PaymentPlugin getPaymentPlugin() {
				return PaymentPluginsHelper.getPluginByCode(getPaymentMethod().getCode());
			}

			@Override
			PaymentMethod getPaymentMethod() {
				return CardPluginFactory.getCardPlugin().getPaymentMethod(session);
			}
		}

		private class ReceiptCreditCardWithoutPosIntegrationCommand extends ReceiptCardCommand {
			private ReceiptCreditCardWithoutPosIntegrationCommand() {
			}

			/**
			 * Uses the creditcard payment method provider together with the dummy plugin inherited
			 * from ReceiptCardCommand.
			 */
			@Override
			PaymentMethod getPaymentMethod() {
				return PaymentMethodProviderFactory.getPaymentMethodProvider("creditcard").getPaymentMethod();
			}
		}

		/**
		 * The whole gross total is paid with one method and no preselected payments; addPayments
		 * records it without an event, against the invoice being issued.
		 */
		abstract class ReceiptCardCommand extends ReceiptCommand {
			private final PaymentPlugin paymentPlugin = new DummyPaymentPlugin();

			public ReceiptCardCommand() {
				this(!OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint());
			}

			public ReceiptCardCommand(boolean printReceipt) {
				super(printReceipt);
			}

			@NotNull
			@Override
			protected IssueReceiptProcess getIssueReceiptProcess(Session session, SalesOrder order) {
				final Money paymentTotal = order.getGrossTotal();
				return new IssueReceiptProcess(OpenOrdersForm.this, session, order, getPaymentPlugin(), paymentTotal, Collections.<PaymentMethodSelectionForm.MethodAndAmount>emptyList()) {

					@Override
					protected boolean shouldPrintReceipt(Party
							purchaser, JComponent parent) {
						return ReceiptCardCommand.this.printReceipt;
					}

					@Override
					protected void addPayments() {
						getOrder().addPaymentWithoutEvent(ReceiptCardCommand.this.getPaymentMethod(), paymentTotal, getInvoice());
					}
				};
			}

			protected PaymentPlugin getPaymentPlugin() {
				return paymentPlugin;
			}

			abstract PaymentMethod getPaymentMethod();

		}

		private class OriginalInvoiceCommand extends SellingCommand {
			private OriginalInvoiceCommand() {
			}

			@Override
			protected void run2() {
				// Shows the payment form with the original receipt option, then logs out when
				// configured.
				UserBusinessLogic.checkUserClockedIn();
				showPaymentMethodSelectionForm(true);
				performLogoutIfNeeded();
			}
		}

		private class ReceiptCommand extends SellingCommand {
			protected boolean printReceipt;

			public ReceiptCommand(boolean printReceipt) {
				this.printReceipt = printReceipt;
			}

			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				Session session = HibernateUtils.createSession();
				try {
					boolean refreshNeeded = false;
					for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
						if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
							boolean orderClosed = issueNewReceipt(session, (SalesOrder) selectedDocument);
							refreshNeeded |= orderClosed;
						}
						else {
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
			 * Checks run before anything is issued: not processed, till acquired, time products
			 * handled, order valid.
			 */
			private boolean issueNewReceipt(Session session, SalesOrder order) {
				order.checkIfAlreadyProcessed();

				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this);
				TimeProductsHandler.getInstance().handleTimeProducts(order);

				validateOrderBeforeIssuingInvoice(order);

				IssueReceiptProcess process = getIssueReceiptProcess(session, order);
				process.execute();

				return process.wasOrderClosed();
			}

			/**
			 * Subclasses override this to change the payment handling; the default process only
			 * overrides whether to print.
			 */
			@NotNull
			protected IssueReceiptProcess getIssueReceiptProcess(Session session, SalesOrder order) {
				return new IssueReceiptProcess(OpenOrdersForm.this, session, order) {

					@Override
					protected boolean shouldPrintReceipt(Party
																 purchaser, JComponent parent) {
						return ReceiptCommand.this.printReceipt;
					}
				};
			}

			/**
			 * With single-copy printing on, a document printed more than once is refused. When
			 * both a POS and an A4 printer are configured, the user chooses, and closing the
			 * dialog prints nothing. Otherwise the A4 choice is left null. Coupons are printed for
			 * any invoice that was not refused.
			 */
			private void reprintExistingReceipt(SalesDocument selectedDocument) {
				if (OrganizationUnitSettings.getInstance().isMayPrintOnlySingleCopyOfDocument() && selectedDocument.getPrintCount() > 1) {
					UserExceptionDialog.showError(I18n.i18n("Document.CopyAlreadyPrinted",
							"A copy of this document has already been printed. " +
									"Printing additional copies is not allowed."));
					return;
				} else  if (Workstation.currentWorkstation().getPosPrinter() != null &&
						Workstation.currentWorkstation().getA4Printer() != null) {

					MgButton posButton = new MgButton(I18n.widgetI18n(
							"OpenOrdersForm.PrintA4OrPosInvoiceDialog.POSReceiptButton", "POS receipt"), "POS");
					MgButton a4Button = new MgButton(I18n.widgetI18n(
							"OpenOrdersForm.PrintA4OrPosInvoiceDialog.A4ReceiptButton", "A4 receipt"), "A4");
					MgButton button = MgOptionPane.showDialog(OpenOrdersForm.this,
							I18n.i18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.Message",
									"Do you want to print a POS or an A4 receipt?"),
							I18n.i18n("OpenOrdersForm.PrintA4OrPosInvoiceDialog.Title",
									"Print receipt"), MgOptionPane.MessageType.QUESTION_MESSAGE,
							posButton, posButton, a4Button);

					if (button != null) {
						OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, selectedDocument, "A4".equals(button.getActionCommand()), true, null, 1);
					}
				}
				else {
					OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, selectedDocument, null, true, null, 1);
				}

				if (selectedDocument.getDocumentType() == DocumentType.INVOICE) {
					new CouponPrinter((Invoice) selectedDocument).doPrint();
				}
			}
		}

		private class DispatchDocumentCommand extends SellingCommand {
			private DispatchDocumentCommand() {
			}

			@Override
			protected void run2() {
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this);
				UserBusinessLogic.checkUserClockedIn();
				// Checks till acquisition and clock-in, then issues a dispatch document through a
				// temporarily opened order form.
				issueDocumentInTSSOF(new Runnable() {
					@Override
					public void run() {
						orderForm.issueDispatchDocument();
					}
				});
			}
		}

		private class ReprintTicketsCommand extends SellingCommand {
			@Override
			protected void run2() {
				// Uses the panel's session; no selection gives a null here and the user is asked
				// to select an invoice.
				Invoice invoice = (Invoice) getSelectedDocument(session);
				if (invoice == null) {
					throw new UserException(I18n.i18n("OpenOrdersForm.NoInvoiceSelectedForReprintTickets", "You have to select an invoice!"));
				}
				TicketPrinter printer = new TicketPrinter(invoice, session);
				printer.doRePrint();
			}
		}

		private class ExternalInvoicingCommand extends SellingCommand {
			private ExternalInvoicingCommand() {
			}

			@Override
			protected void run2() {
				UserBusinessLogic.checkUserClockedIn();
				TillUtils.checkIfTillWasAcquired(OpenOrdersForm.this);
				// Only a sales order is acted on: the room transfer plugin works on the order
				// opened in the form, which is then closed, followed by a logout when configured.
				SalesDocument selectedDocument = getSelectedDocument(session);
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					showOrderForm((SalesOrder) selectedDocument.getOrder());
					roomTransferPlugin.handleSalesOrderButtonAction(orderForm);
					closeOrderForm();
					performLogoutIfNeeded();
				}
			}
		}

		private class VoidCommand extends SellingCommand {
			private VoidCommand() {
			}

			@Override
			protected void run2() {
				// Walks the selection in one session. Orders of the sales and internal types are
				// deleted when initializing (after confirmation) or cancelled with a reason, which
				// is prefilled for the next order. A successful step continues; declining a dialog
				// falls through to the break and stops the loop. An invoice or dispatch document
				// is checked and handed to the void dialog, and the loop stops after the first
				// one. Other types are skipped.
				UserBusinessLogic.checkUserClockedIn();
				Session session = HibernateUtils.createSession();
				try {
					boolean needsRefresh = false;
					String cancellationReason = "";
					for (SalesDocument selectedDocument : getSelectedDocuments(session)) {
						if (documentIsSalesOrder(selectedDocument)) {
							SalesOrder order = (SalesOrder) selectedDocument;

							// Only SALE orders get the processed check; internal document types
							// can be voided after processing.
							if (order.getSalesOrderType() == SalesOrderType.SALE) {
								order.checkIfAlreadyProcessed();
							}

							if (order.getStatus() == OrderStatus.CANCELLED) {
								throw new UserException("The selected order has already been voided!");
							}

							if (order.getStatus() == OrderStatus.INITIALIZING) {
								MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(OpenOrdersForm.this,
										I18n.i18n("OpenOrdersForm.DeleteUnsavedOrderConfirmation.Message",
												"The selected order will be deleted."),
										I18n.i18n("OpenOrdersForm.DeleteUnsavedOrderConfirmation.Title",
												"Delete initializing order"),
										MgOptionPane.OptionType.OK_CANCEL_OPTION,
										MgOptionPane.MessageType.QUESTION_MESSAGE);
								if (answer == MgOptionPaneAnswer.OK) {
									SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
									setSelectedDocument(null);

									Transaction tx = session.beginTransaction();
									order.delete(session);
									tx.commit();

									needsRefresh = true;
									continue;
								}
							}
							else {
								cancellationReason = TextInputDialog.showTextInputDialog(OpenOrdersForm.this,
										I18n.i18n("OpenOrdersForm.CancelOrder.Title", "Cancel order {0}",
												order.getNumber()), I18n.i18n("OpenOrdersForm.CancelOrder.Message",
												"Please enter the reason for the cancellation:"), cancellationReason);

								if (cancellationReason != null) {
									SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);
									InventoryUtils.disableInventoryTriggers(session);

									Transaction tx = session.beginTransaction();
									// The cancellation is prepared and saved in one transaction,
									// and the preparation events are printed only after commit.
									order.cancel(cancellationReason);
									order.prepare(session);
									order.save(session);
									tx.commit();
									OrderPreparationPrintUtils.printPreparationEvents(order);

									needsRefresh = true;
									continue;
								}
							}
						}
						else if (selectedDocument.getDocumentType() == DocumentType.INVOICE
								|| selectedDocument.getDocumentType() == DocumentType.DISPATCH_DOCUMENT) {
							Order order = selectedDocument.getOrder();
							// Tip invoices issued for a POS terminal tip cannot be voided, and
							// neither can a document already replaced, whose message names the
							// replacing invoice number or the order number.
							if (order.hasTip() && OrganizationUnitSettings.getInstance().isIssueTipInvoiceForTipOnPosTerminal()) {
								throw new UserException(I18n.i18n("OpenOrdersForm.SelectedDocumentIsTipInvoice",
										"The selected document is tip invoice and can not be voided!"));
							}

							if (order.getReplacedByOrder() != null) {
								Invoice validInvoice = order.getReplacedByOrder().getValidInvoice();
								throw new UserException(
										I18n.i18n("OpenOrdersForm.SelectedDocumentIsAlreadyVoided",
												"The selected document has already been voided by {0}!",
												validInvoice == null ?
														order.getReplacedByOrder().getNumber() :
														validInvoice.getNumber()));
							}

							if (selectedDocument.getDocumentType() == DocumentType.INVOICE) {
								validateCreditNote(order);
								EmploymentValidator.getInstance()
										.validateAndHandleException(
												User.currentUser(), session, OpenOrdersForm.this);
							}

							// The void dialog warns when the order was transferred to a room and
							// the room transfer plugin cannot cancel dispatch documents.
							boolean showRoomTransferWarning = PaymentsHelper.isRoomTransfer(order) &&
									!ExternalInvoicingPluginFactory.getRoomTransferPlugin().isDispatchDocumentCancellationAvailable();
							final VoidDocumentDialog dialog = new VoidDocumentDialog(OpenOrdersForm.this,
									selectedDocument.getNumber(), showRoomTransferWarning);
							dialog.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									dialog.dispose();
									if ("OK".equals(e.getActionCommand())) {
										boolean voidOrderAlso = true;
										boolean printVoidedDocument = dialog.isPrintDocument();
										performDocumentCancellation(session, selectedDocument, voidOrderAlso, printVoidedDocument);
									}
								}
							});
							dialog.setVisible(true);
						}
						else {
							continue;
						}

						break;
					}

					if (needsRefresh) {
						refresh();
					}
					setMultipleSelectionEnabled(false);
				} finally {
					session.close();
				}
			}

			private boolean documentIsSalesOrder(SalesDocument selectedDocument) {
				return selectedDocument.getDocumentType() == DocumentType.SALES_ORDER ||
						selectedDocument.getDocumentType() == DocumentType.CONSUMPTION ||
						selectedDocument.getDocumentType() == DocumentType.INTERNAL_CONSUMPTION ||
						selectedDocument.getDocumentType() == DocumentType.REPRESENTATION ||
						selectedDocument.getDocumentType() == DocumentType.WRITE_OFF;
			}
		}

		private class JoinOrdersCommand extends SellingCommand {
			private JoinOrdersCommand() {
			}

			@Override
			protected void run2() {
				// With one or no order selected, multiple selection is switched on and the user is
				// told to select orders and press again. After a YES confirmation, the first
				// selected document must be a sales order and becomes the target; the others are
				// combined into it and saved in one transaction. The finally block rolls back when
				// commit was not reached. Then the table reloads and the merged order is selected.
				Session session = HibernateUtils.createSession();
				try {
					List<SalesDocument> selectedDocuments = getSelectedDocuments(session);
					if (selectedDocuments.size() <= 1) {
						setMultipleSelectionEnabled(true);
						MgOptionPane.showMessageDialog(OpenOrdersForm.this,
								I18n.i18n("OpenOrdersForm.SelectOrdersToJoin.Message",
										"Please select the orders you wish to merge and then press the button again."),
								I18n.i18n("OpenOrdersForm.SelectOrdersToJoin.Title", "Merge orders"),
								MgOptionPane.MessageType.INFORMATION_MESSAGE);
						return;
					}

					MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(OpenOrdersForm.this,
							I18n.i18n("OpenOrdersForm.ConfirmJoinOrders.Message",
									"Do you really want to join all selected orders into a single order?"),
							I18n.i18n("OpenOrdersForm.ConfirmJoinOrders.Title", "Join orders confirmation"),
							MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE,
							MgOptionPaneAnswer.NO);
					if (answer != MgOptionPaneAnswer.YES) {
						return;
					}

					Transaction tx = session.beginTransaction();
					SalesOrder order;
					try {
						if (selectedDocuments.get(0).getDocumentType() != DocumentType.SALES_ORDER) {
							throw new IllegalStateException("Only sales orders can be combined with each other!");
						}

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
	 * A document whose order itself voids another order cannot be voided or changed; the message
	 * names the replaced order's valid invoice number, or its order number when it has none.
	 */
	private void validateCreditNote(Session session, SalesDocument selectedDocument) {
		validateCreditNote(session, selectedDocument.getOrder());
	}

	private void validateCreditNote(Order order) {
		validateCreditNote(getSession(), order);
	}

	private void validateCreditNote(Session session, Order order) {
		Order replacedOrder = getReplacedOrder(order, session);
		if (replacedOrder != null) {
			Invoice validInvoice = replacedOrder.getValidInvoice();
			throw new UserException(
					I18n.i18n("OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherInvoice",
							"The selected document voids {0} so it can not be voided or altered!",
							validInvoice == null ? replacedOrder.getNumber() : validInvoice.getNumber()));
		}
	}

	private Order getReplacedOrder(Order order, Session session) {
		return OrderDAO.getInstance(session).findReplacedOrder(order);
	}

	/**
	 * Other exceptions propagate to the caller. A concurrent update leaves the panel's session
	 * holding stale objects, so it is replaced before the refresh.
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

	private class OrdersTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateOrderLinesTableAndButtons();
		}
	}

	@Override
	public void addNotify() {
		// start needs the panel to be showing, which is only true after addNotify completes, so it
		// is queued on the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		BroadcastingSystem.getInstance().addListener(broadcastListener);
		super.addNotify();
		openSession();
		cardPlugin.registerOpenOrdersFormListeners(this);
	}

	/**
	 * A new session is registered on this component, which is how getSelectedDocuments finds it
	 * when given null.
	 */
	private void openSession() {
		if (session == null || !session.isOpen()) {
			session = HibernateUtils.createSession("OpenOrdersForm");
			HibernateUtils.registerSession(this, session);
		}
	}

	@Override
	public void removeNotify() {
		// Undoes addNotify: stops broadcast handling, closes the panel's session and the order
		// form's session, and unregisters the card plugin listeners.
		BroadcastingSystem.getInstance().removeListener(broadcastListener);
		super.removeNotify();
		closeSession();
		if (orderForm != null) {
			orderForm.closeSession();
		}
		cardPlugin.unregisterOpenOrdersFormListeners();
		if (selectServicePointForm != null) {
			selectServicePointForm.removeNotify();
		}
	}

	/**
	 * The registration is cleared too, so lookups through the component do not find a closed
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
	 * Close-like commands, or the SHOW_ORDERS setting, close the form. MainMenu and Cancel pass
	 * Close on to the parent; the rest reload the table, reselect the edited order if it is still
	 * listed, and continue a split or join. With CREATE_NEW_ORDER the form stays and is reset to a
	 * new order on the default service point, after a refresh on Save. LOGOUT logs out.
	 */
	private class OrderFormActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument = getActionPerformedAfterIssuingDocument();
			if ("Close".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand()) ||
					"MainMenu".equals(e.getActionCommand()) || "SplitOrder".equals(e.getActionCommand()) ||
					"JoinOrders".equals(e.getActionCommand()) ||
					actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.SHOW_ORDERS) {

				closeOrderForm();
				if ("MainMenu".equals(e.getActionCommand()) || "Cancel".equals(e.getActionCommand())) {
					fireActionPerformed("Close");
				}
				else {
					SalesOrder editedOrder = orderForm.getData();
					updateOrderLinesTableAndButtons((SalesDocument) null);
					// Paints the cleared panel at once, before refresh(false) reloads the table.
					MgWidgetUtils.paintImmediately(OpenOrdersForm.this);
					refresh(false);
					if (editedOrder == null) {
						setSelectedDocument(null);
					}
					else {
						PosOrderTableEntry tableEntry = new PosOrderTableEntry(editedOrder.getDocumentType(), editedOrder.getId());
						if (containsEntry(tableEntry)) {
							selectedTableEntry = tableEntry;
							updateOrderLinesTableAndButtons(editedOrder);
							setSelectedEntry(tableEntry);
						}
					}
					if ("SplitOrder".equals(e.getActionCommand())) {
						buttonsListener.splitOrderCommand.splitOrder(editedOrder);
					}
					else if ("JoinOrders".equals(e.getActionCommand())) {
						buttonsListener.joinOrdersCommand.run();
					}
				}
			}
			else if (actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.CREATE_NEW_ORDER) {
				if ("Save".equals(e.getActionCommand())) {
					refresh(false);
				}
				orderForm.setData(null, null, Workstation.currentWorkstation().getDefaultServicePoint(), false);
			}
			else if (actionPerformedAfterIssuingDocument == ActionPerformedAfterIssuingDocument.LOGOUT) {
				performLogout();
			}
			else {
				throw new RuntimeException(
						"Unknown or unsupported actionPerformedAfterIssuingDocument value " +
								actionPerformedAfterIssuingDocument);
			}
		}
	}

	/**
	 * A user-level setting overrides the workstation setting when it is not null.
	 */
	private ActionPerformedAfterIssuingDocument getActionPerformedAfterIssuingDocument() {
		ActionPerformedAfterIssuingDocument action = User.currentUser().getActionPerformedAfterIssuingDocument();
		if (action == null) {
			return Workstation.currentWorkstation().getActionPerformedAfterIssuingDocument();
		}
		else {
			return action;
		}
	}

	private void performLogoutIfNeeded() {
		if (getActionPerformedAfterIssuingDocument() == ActionPerformedAfterIssuingDocument.LOGOUT) {
			performLogout();
		}
	}

	/**
	 * Emptying the order form before firing Logout keeps the previous order from remaining in the
	 * form.
	 */
	private void performLogout() {
		// clears the order form before logging out
		if (orderForm != null) {
			orderForm.setData(null, null, null, false);
		}
		fireActionPerformed("Logout");
	}

	/**
	 * Handles the payment method dialog's events in the session that holds the document for the
	 * whole dialog; any command other than OK, PaymentMethodChanged or purchaserChanged counts as
	 * cancel.
	 */
	private class PaymentMethodFormActionListener implements ActionListener {

		private final SalesDocument selectedDocument;
		private final Session                  session;
		private final PaymentMethodSelectionForm paymentMethodForm;
		private final MgDialog                    dialog;

		/**
		 * @param session the session in which the whole sales process takes place
		 */
		public PaymentMethodFormActionListener(SalesDocument selectedDocument, Session
				session, PaymentMethodSelectionForm paymentMethodForm, MgDialog dialog) {
			this.selectedDocument = selectedDocument;
			this.session = session;
			this.paymentMethodForm = paymentMethodForm;
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if ("OK".equals(e.getActionCommand())) {
				handleOk();
			}
			else if ("PaymentMethodChanged".equals(e.getActionCommand())) {
				handlePaymentMethodChanged();
			}
			else if ("purchaserChanged".equals(e.getActionCommand())) {
				handlePurchaserChanged();
			}
			else { // cancel
				dialog.dispose();
				refresh();
			}
		}

		/**
		 * For an order, it is reattached to the dialog session and a receipt is issued with the
		 * form's choices hooked into the process. For an invoice, a change to its payments goes
		 * first through the payment plugin, which calls back into updateData; unchanged payments
		 * run updateData directly. A concurrent update shows a message, and the dialog closes and
		 * the table refreshes afterwards.
		 */
		private void handleOk() {
			try {
				SalesIntervalGuiUtils.checkIfSaleInProgress(OpenOrdersForm.this);

				final PaymentPlugin paymentPlugin = paymentMethodForm.getPaymentPlugin();
				final Money paymentPluginAmount = paymentMethodForm.getPaymentPluginAmount();
				final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments = paymentMethodForm.getSelectedPayments();
				if (selectedDocument.getDocumentType() == DocumentType.SALES_ORDER) {
					SalesOrder order = (SalesOrder) selectedDocument;

					session.update(order);

					IssueReceiptProcess process = new IssueReceiptProcess(
							OpenOrdersForm.this, session, order, paymentPlugin, paymentPluginAmount, selectedPayments) {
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

						@Override
						protected boolean shouldPrintReceipt(Party purchaser, JComponent parent) {
							// Prints only when the form's checkbox is on and the default rule
							// agrees.
							return paymentMethodForm.isPrintReceiptSelected() && super.shouldPrintReceipt(purchaser, parent);
						}
					};
					process.execute();
					setMultipleSelectionEnabled(false);
					refresh();
				}
				else {
					final Invoice invoice = (Invoice) selectedDocument;
					final Order order = invoice.getOrder();

					paymentMethodForm.preventChangeToPurchasePriceIfNecessary();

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
							if (isFiscalisation && StringUtils.isEmptyOrNull(invoice.getProtectedTaxReference())) {
								FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);
							}
							Transaction tx = session.beginTransaction();
							order.save(session);
							tx.commit();

							performAfterCommit(invoice);
							if (paymentMethodForm.isReprintInvoiceSelected()) {
								OrderPrintUtils.printDocumentInPOSMode(OpenOrdersForm.this, invoice, paymentMethodForm.isPrintA4ReceiptSelected(), paymentMethodForm.isIncreasePrintCounter(), null);
							}

							if (paymentMethodForm.isModified(order.getPayments())) {
								paymentPlugin.performAfterPaymentChanged(OpenOrdersForm.this, invoice, session);
							}
						}
					};

					if (paymentMethodForm.isModified(order.getPayments())) {
						paymentPlugin.performBeforePaymentChanged(OpenOrdersForm.this, invoice, paymentPluginAmount, selectedPayments, session, paymentsUpdateHandler);
					}
					else {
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
		 * When fiscalisation is needed and the invoice still lacks a tax reference, it is
		 * decorated and saved in its own transaction. Errors from the fiscalisation manager are
		 * shown over the payment form, and a runtime error rolls back.
		 */
		private void performAfterCommit(Invoice invoice) {
			if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
				if (StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
					Transaction tx = session.beginTransaction();
					try {
						FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
							@Override
							public void handleError(String message, Throwable cause) {
								MgOptionPane.showMessageDialog(paymentMethodForm, message);
							}
						});
						invoice.save(session, true);
					} catch (RuntimeException ex) {
						tx.rollback();
						throw ex;
					}
					tx.commit();
				}
			}
		}

		/**
		 * A non-zero payment-method discount is applied only when the order has none or a smaller
		 * one. Example: order 5%, method 10% gives a new discount line and an updated total. A
		 * refusal becomes a DiscountExceededException that names the discount and the reason.
		 */
		private void handlePaymentMethodChanged() {
			Discount discount = paymentMethodForm.getDiscountForSelectedPaymentMethods();
			if (discount != null && !discount.isZero()) {
				Order order = getOrder(selectedDocument);
				if (order.getDiscount() == null || newDiscountIsGreaterThanOrderDiscount(discount, order)) {
					try {
						applyDiscount(discount, order, paymentMethodForm);
					} catch (UserException exception) {
						throw new DiscountExceededException(
								I18n.i18n("TouchScreenSalesOrderForm.DiscountException2",
										"Selected payment method discount is {0}. But it cannot be set because:\n" +
												"{1}", discount.toString(), exception.getLocalizedMessage()));
					}
				}
			}
		}

		/**
		 * A missing purchaser gives NO_DISCOUNT and nothing happens; only a positive percentage
		 * larger than the order's current discount is applied.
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
						throw new DiscountExceededException(
								I18n.i18n("TouchScreenSalesOrderForm.DiscountException",
										"Selected purchaser discount is {0}. But it cannot be set because:\n" +
												"{1}", discount.toString(), exception.getLocalizedMessage()));
					}
				}
			}
		}
	}

	private class ModeButtonListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The ButtonGroup also sends DESELECTED for the previous button, which is ignored so
			// the switch happens once.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				MgToggleButton button = (MgToggleButton) e.getSource();
				Mode mode = (Mode) button.getClientProperty("OrdersTable.Mode");
				User user = User.currentUser();
				// The mode is saved for next start only when the user shows both processed lists
				// or the mode is remembered. Column selection is turned off for remembered modes,
				// and all their columns are made visible.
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

	private class ServicePointFormActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// OK refreshes the lines and buttons. A double click with no order selected opens a
			// new order on the first selected service point. One unprocessed sales order opens it
			// for editing; several orders do nothing.
			Set<PosOrderTableEntry> orders = selectServicePointForm.getSelectedOrders();

			if ("OK".equals(e.getActionCommand())) {
				updateOrderLinesTableAndButtons();
			}
			else if ("DoubleClick".equals(e.getActionCommand())) {
				if (orders.isEmpty()) {
					Set<ServicePoint> selectedServicePoints = selectServicePointForm.getSelectedServicePoints();
					if (!selectedServicePoints.isEmpty()) {
						showOrderForm(selectedServicePoints.iterator().next());
					}
				}
				else {
					if (orders.size() == 1) {
						PosOrderTableEntry order = orders.iterator().next();
						SalesDocument document = order.getDocument(getSession());
						if (document instanceof SalesOrder && !((SalesOrder) document).isProcessed()) {
							showOrderForm((SalesOrder) document);
						}
					}
				}
			}
		}
	}
}
