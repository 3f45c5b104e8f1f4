/*
 * Runs the mobile screen for entering one sales order: a top list shows the order's lines, a
 * tabbed product selector (shortcuts, catalog, comments) adds lines and comments, and action
 * buttons save, issue a receipt or close. The form is opened only through newOrder or editOrder,
 * which reset the order, the working line list and the rows. Every edit goes to orderLineCopies
 * and the list rows that wrap those lines. saveOrder writes the lines back into the order, commits
 * and prints. When courses are used, rows are kept grouped by course behind header rows, and
 * course buttons take the place of the tab-page split bar.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.Gesture;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;
import si.quasara.mobile.orderman.sol.toolkit.widgets.TabListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.TabWidget;

/**
 * Full-screen order form; createFormAndComponents lays out the widgets and initFormAndComponents
 * wires their listeners, once per instance.
 */
public class OrderForm extends Form {
	private Label formTitle;
	// menu bar
	private Panel menuPanel;
	/**
	 * Menu-bar buttons; only dropDownMenu gets a listener here.
	 */
	private Button menuButton1;
	private Button menuButton2;
	private Button menuButton3;
	private Button dropDownMenu;

	// "Table area"
	private ListBox<Row> list;

	// order "preparation area"
	private Panel splitPanel;
	private Label tabPageLabel;
	private Button backButton;
	private Button splitButton3;
	private Button splitButton4;

	// "course panel": shown instead of "preparation area" when courses are used
	private Panel coursePanel;
	private Button course0Button;
	private Button course1Button;
	private Button course2Button;
	private Button course3Button;

	// product selector
	private TabWidget tabWidget;
	private ListBox<CatalogShortcut> shortcutList;
	private ListBox<CatalogEntry> catalogList;
	private ListBox<String> commentList;

	// action bar
	private Panel actionPanel;
	private Button receiptButton;
	private Button saveButton;
	private Button toggleProductSelectorButton;
	private Button cancelButton;

	/**
	 * Null while a new order is being entered; saveOrder then creates it from servicePoint.
	 */
	private SalesOrder order;
	/**
	 * Working lines edited by the form; rebuilt on each newOrder/editOrder and written into the
	 * order only by saveOrder.
	 */
	private OrderLineCopyList orderLineCopies;
	/**
	 * Set only by newOrder, and read only when saveOrder must create a new order.
	 */
	private ServicePoint servicePoint;
	/**
	 * Guards initFormAndComponents so listeners are never registered twice on the same widgets.
	 */
	private boolean initialized;
	/**
	 * Starts true; flipped by the toggle button, which also resizes the top list.
	 */
	private boolean productSelectorVisible = true;
	/**
	 * Tab indices; they match the order in which initFormAndComponents adds the tab pages.
	 */
	private static final int SHORTCUTS_TAB_PAGE = 0;
	private static final int CATALOG_TAB_PAGE = 1;
	private static final int COMMENT_TAB_PAGE = 2;
	/**
	 * Set in onShow; the back button, the catalog tab listener and null catalog entries all reload
	 * its root category.
	 */
	private Catalog catalog;

	@Override
	protected void createFormAndComponents() {
		// Builds the layout; only one of the course bar or the split bar is created, and later
		// code re-checks isUsingCourses to pick the same one.
		createFullScreenForm();
		createTitle(formTitle);
		create4ButtonMenuBar(menuPanel, menuButton1, menuButton2, menuButton3, dropDownMenu);
		createTopList(list);
		list.setRecordDefinition(RecordDefinition.ORDERLINES);

		if (RestaurantUtils.isUsingCourses()) {
			create4ButtonMenuBar(218, coursePanel, course0Button, course1Button, course2Button, course3Button);
		} else {
			create4ButtonSplitBar(splitPanel, backButton, tabPageLabel, splitButton3, splitButton4);
		}

		createChild(tabWidget);
		// The product selector sits below the course or split bar, taking the lower part of the
		// screen.
		tabWidget.setPosition(0, 250);
		tabWidget.setSize(272, 192);

		create4ButtonActionBar(actionPanel, cancelButton, receiptButton, toggleProductSelectorButton, saveButton);
	}

	/**
	 * Mirrors the selected tab's icon and text on the split-bar label, which exists only outside
	 * course mode.
	 */
	private void updateTabPageLabel(int tabIndex) {
		if (RestaurantUtils.isUsingCourses()) {
			// nothing to do: label is not visible in "course mode"
		} else {
			tabPageLabel.setIcon(tabWidget.getTabIcon(tabIndex));
			tabPageLabel.setText(tabWidget.getTabText(tabIndex));
		}
	}

	@Override
	protected void initFormAndComponents() {
		if (initialized) {
			throw new RuntimeException("already initialized!");
		}
		initialized = true;

		formTitle.setText("Naročilo");
		cancelButton.setIcon(Icon.CANCEL);
		receiptButton.setIcon(Icon.EURO);
		dropDownMenu.setIcon(Icon.DOWN);
		saveButton.setIcon(Icon.OK);
		toggleProductSelectorButton.setIcon(Icon.DOWN);

		// Opens the order functions menu at a fixed position for the selected line, which is null
		// when a course header or nothing is selected.
		dropDownMenu.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				OrderFunctionsMenu menu = getForm(OrderFunctionsMenu.class);
				menu.show(150, 56, getSelectedOrderLine());
			}
		});
		// Course buttons 0 to 3 each move the selected line to their course.
		if (RestaurantUtils.isUsingCourses()) {
			course0Button.setText(I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", 0));
			course1Button.setText(I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", 1));
			course2Button.setText(I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", 2));
			course3Button.setText(I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", 3));

			course0Button.addListener(new CourseButtonListener(0));
			course1Button.addListener(new CourseButtonListener(1));
			course2Button.addListener(new CourseButtonListener(2));
			course3Button.addListener(new CourseButtonListener(3));
		} else {
			backButton.setText("<");
			backButton.addListener(new BackButtonListener());
		}
		receiptButton.addListener(new IssueReceiptAction());
		saveButton.addListener(new SaveAction());
		cancelButton.addListener(new CloseAction());
		list.setRenderer(new MyRowRenderer());
		list.addListener(new MyListEventListener());

		shortcutList.setHighlightingEnabled(false);
		shortcutList.addListener(new CatalogShortcutListEventListener());
		catalogList.setHighlightingEnabled(false);
		catalogList.addListener(new CatalogEntryListEventListener());
		commentList.setHighlightingEnabled(false);
		commentList.addListener(new CommentListEventListener());

		// Pages must be added in this order so they get the indices SHORTCUTS_TAB_PAGE,
		// CATALOG_TAB_PAGE and COMMENT_TAB_PAGE.
		tabWidget.addTabPage(Icon.STAR, "Top");
		tabWidget.setTabSize(SHORTCUTS_TAB_PAGE, 64);
		tabWidget.createWidgetInPage(SHORTCUTS_TAB_PAGE, shortcutList);
		shortcutList.setPosition(5, 0);
		shortcutList.setSize(242, 192);
		shortcutList.setRecordDefinition(RecordDefinition.CATALOG_ENTRY);

		tabWidget.addTabPage(Icon.FOLDER, "Prodajna ponudba");
		tabWidget.setTabSize(CATALOG_TAB_PAGE, 64);
		tabWidget.createWidgetInPage(CATALOG_TAB_PAGE, catalogList);
		catalogList.setPosition(5, 0);
		catalogList.setSize(242, 192);
		catalogList.setRecordDefinition(RecordDefinition.CATALOG_ENTRY);

		tabWidget.addTabPage(Icon.COMMENT, "Opombe");
		tabWidget.setTabSize(COMMENT_TAB_PAGE, 64);
		tabWidget.createWidgetInPage(COMMENT_TAB_PAGE, commentList);
		commentList.setPosition(5, 0);
		commentList.setSize(242, 192);
		commentList.setRecordDefinition(RecordDefinition.CATALOG_ENTRY);

		// selectTab sets the split-bar label directly, since the tab listener below is not yet
		// registered.
		selectTab(SHORTCUTS_TAB_PAGE);
		tabWidget.addListener(new TabListener() {
			@Override
			public void tabSelected(int tabIndex) {
				updateTabPageLabel(tabIndex);
				// Relies on onShow having set catalog before the user can pick this tab.
				if (tabIndex == CATALOG_TAB_PAGE) {
					// reload the root category whenever the catalog tab page is selected
					initCatalogEntryList(catalog.getRootCatalogCategory());
				}
			}
		});
		toggleProductSelectorButton.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				// Hiding the selector also hides its bar and grows the list from height 160 to 382
				// to fill the freed space.
				productSelectorVisible = !productSelectorVisible;
				tabWidget.setVisible(productSelectorVisible);
				if (RestaurantUtils.isUsingCourses()) {
					coursePanel.setVisible(productSelectorVisible);
					course0Button.setVisible(productSelectorVisible);
					course1Button.setVisible(productSelectorVisible);
					course2Button.setVisible(productSelectorVisible);
					course3Button.setVisible(productSelectorVisible);
				} else {
					splitPanel.setVisible(productSelectorVisible);
					backButton.setVisible(productSelectorVisible);
					tabPageLabel.setVisible(productSelectorVisible);
					splitButton3.setVisible(productSelectorVisible);
					splitButton4.setVisible(productSelectorVisible);
				}
				if (productSelectorVisible) {
					list.setSize(262, 160);
				} else {
					list.setSize(262, 382);
				}
			}
		});
	}

	@Override
	public void onShow() {
		// The catalog is fetched on each show; shortcut and comment lists are filled from
		// preloaded record sets, while the catalog list is filled on demand.
		catalog = Workstation.currentWorkstation().getCatalog();
		catalog.getRootCatalogCategory();
		shortcutList.loadRecordSet(OrdermanSolStateMachine.getInstance().getSolPreloader()
				.getCatalogShortcutsRecordSet());
		commentList.loadRecordSet(OrdermanSolStateMachine.getInstance().getSolPreloader().getCommentsRecordSet());
	}

	/**
	 * Replaces the catalog list content with the preloaded records of the given category.
	 */
	private void initCatalogEntryList(CatalogCategory category) {
		catalogList.loadRecordSet(OrdermanSolStateMachine.getInstance().getSolPreloader()
				.getCatalogCategoryRecordSet(category));
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			throw new UnsupportedOperationException("Use newOrder() or editOrder()");
		} else {
			super.setVisible(false);
		}
	}

	public void newOrder(ServicePoint servicePoint) {
		// Runs before any field changes, so if it throws the form keeps its previous state.
		OrdermanSolStateMachine.getInstance().checkSellingInProgress2();

		formTitle.setText(servicePoint.getName());
		// Null order marks a new order for saveOrder and makes geOrderId return 0.
		order = null;
		orderLineCopies = new OrderLineCopyList();
		this.servicePoint = servicePoint;
		list.clear();
		super.setVisible(true);
	}

	public void editOrder(long id) {
		OrdermanSolStateMachine.getInstance().checkSellingInProgress2();

		// Loaded through the form's session; the form edits orderLineCopies, and saveOrder writes
		// them back via replaceOriginalsWithCopies.
		order = (SalesOrder) getSession().load(SalesOrder.class, id);
		orderLineCopies = order.getOrderLines().createCopies();
		// The title is the service points, followed by a space and the order comment when one is
		// set.
		String commentSuffix = (order.getComment() == null ? "" : " " + order.getComment());
		formTitle.setText(order.getServicePointsAsString() + commentSuffix);
		list.clear();
		list.addAll(createRows(orderLineCopies));
		super.setVisible(true);
	}

	/**
	 * In course mode this sorts the passed list itself by course, then adds a CourseRow before
	 * each run of equal courses; e.g. lines with courses 2,0,2,1 give rows C0,L0,C1,L1,C2,L2,L2.
	 */
	private Collection<Row> createRows(OrderLineCopyList orderLines) {
		List<Row> rows = new ArrayList<Row>();
		if (RestaurantUtils.isUsingCourses()) {
			Collections.sort(orderLines, new Comparator<OrderLine>() {
				@Override
				public int compare(OrderLine o1, OrderLine o2) {
					return Integer.valueOf(o1.getCourse()).compareTo(o2.getCourse());
				}
			});
			// Starts at -1, so the first line gets a header unless its course is -1.
			int currentCourse = -1;
			for (OrderLine orderLine : orderLines) {
				int course = orderLine.getCourse();
				if (currentCourse != course) {
					rows.add(new CourseRow(course));
					currentCourse = course;
				}
				rows.add(new OrderLineRow(orderLine));
			}
		} else {
			for (OrderLine orderLine : orderLines) {
				rows.add(new OrderLineRow(orderLine));
			}
		}
		return rows;
	}

	/**
	 * Throws from assertCanBeSold when the product may not be sold; otherwise adds a line of
	 * quantity 1 at the catalog price and shows it selected.
	 */
	public void handleProductSelected(CatalogProduct product) {
		product = HibernateUtils.loadInSession(getSession(), product);
		OrdermanServerIntegration.assertCanBeSold(product);
		OrderLine orderLine = new OrderLine(product, BigDecimal.ONE,
				OrdermanServerIntegration.getCatalogProductPrice(product));
		orderLineCopies.add(orderLine);
		OrderLineRow row = new OrderLineRow(orderLine);
		addRow(row);
	}

	/**
	 * Inserts a line row into its course group, adding the group header when the group is new;
	 * this relies on the rows already being grouped in ascending course order.
	 */
	private void addRow(OrderLineRow row) {
		if (RestaurantUtils.isUsingCourses()) {
			int course = row.orderLine.getCourse();
			// e.g. rows C0,L0,C2,L2 and course 1: findIndexFor returns 2, row 1 has course 0, so
			// C1 goes to 2 and the line to 3; for course 0 the line goes to 2 without a header.
			int index = findIndexFor(course);
			if (index == 0 || list.getElements().get(index - 1).getCourse() != course) {
				// first item with this course -> add also CourseRow
				list.insert(new CourseRow(course), index);
				index++;
			}
			list.insert(row, index);
		} else {
			list.add(row);
		}
		// Selecting the new row makes later comments and course changes apply to it.
		list.scrollTo(row);
		list.setSelectedElement(row);
	}

	/**
	 * Counts the leading rows whose course is not greater than the given course, stopping at the
	 * first greater one, so equal-course rows stay before the new position.
	 */
	private int findIndexFor(int course) {
		int index = 0;
		for (Row row : list.getElements()) {
			if (course < row.getCourse()) {
				break;
			} else {
				index++;
			}
		}
		return index;
	}

	public void handleCommentSelected(CatalogComment comment) {
		comment = HibernateUtils.loadInSession(getSession(), comment);
		addCommentToSelectedLine(comment.getText());
	}

	/**
	 * Does nothing when nothing or a course header is selected; after adding the comment it
	 * redraws the selected row.
	 */
	private void addCommentToSelectedLine(String comment) {
		OrderLine orderLine = getSelectedOrderLine();
		if (orderLine == null) {
			return;
		}

		orderLine.addComment(comment);

		updateSelectedOrderLine();
	}

	/**
	 * Step order matters: validate first so a failure changes nothing, attach the working lines to
	 * the session, put them into the order, prepare and save, commit, then reload and print.
	 */
	private void saveOrder() {
		assertOrderValid();

		if (order == null) {
			// New orders are created for the service point given to newOrder.
			order = OrdermanServerIntegration.createSalesOrder(getSession(), servicePoint.getId());
		} else {
			order = HibernateUtils.loadInSession(getSession(), order);
			// Existing orders get their amend reason reset to an empty string before saving.
			order.setAmendReason("");
		}
		for (OrderLine orderLineCopy : orderLineCopies) {
			orderLineCopy.updateToSession(getSession());
		}
		orderLineCopies.replaceOriginalsWithCopies(order.getOrderLines());
		order.prepare(getSession());
		order.save(getSession());
		getSession().getTransaction().commit();
		// A new transaction is started right after the commit so later work on the same session
		// has one open.
		getSession().beginTransaction();
		order = HibernateUtils.loadInSession(getSession(), order);

		// Printing runs after the commit, so it uses the order as saved and reloaded.
		OrderPreparationPrintUtils.printPreparationEvents(order);
	}

	/**
	 * Both checks throw before anything is saved when a receipt may not be issued.
	 */
	private void assertReceiptCanBeIssued() {
		checkIfUserIsClockedIn();
		TillUtils.checkIfTillWasAcquired();
	}

	/**
	 * The clock-in check applies only to users whose clock-in-before-sale setting is on.
	 */
	private void checkIfUserIsClockedIn() {
		if (User.currentUser().isClockInRequiredBeforeSale()) {
			if (!WorkLogEntryDAO.isClockedIn(User.currentUser(), getSession())) {
				throw new UserException(I18n.i18n("OrderForm.ClockInIsRequired", "Clock in is required."));
			}
		}
	}

	/**
	 * Only SaveAction calls this, so a workstation with saving disabled can still issue receipts
	 * through IssueReceiptAction.
	 */
	private void assertOrderCanBeSaved() {
		if (!Workstation.currentWorkstation().isSavingOrdersEnabled()) {
			throw new UserException(
					I18n.i18n("Orderman.OrderSavingIsNotEnabled",
							"Order saving is not enabled. It is only possible to issue bill immediately"));
		}
	}

	/**
	 * Passes 0 as the id of a new order, turns a selling-not-in-progress failure into a
	 * UserException, and rejects an order whose list has no rows.
	 */
	private void assertOrderValid() {
		OrdermanSolStateMachine.getInstance().assertOrderValid(geOrderId());
		try {
			OrdermanSolStateMachine.getInstance().checkSellingInProgress();
		} catch (OrdermanStateMachine.SellingNotInProgressException e) {
			throw new UserException("Selling not in progress");
		}
		if (isOrderEmpty()) {
			throw new UserException(I18n.i18n("Orderman.OrderIsEmpty",
					"Order is empty, so you can't save it. Action is cancelled."));
		}
	}

	/**
	 * Emptiness is judged from the displayed rows, not from orderLineCopies.
	 */
	private boolean isOrderEmpty() {
		return list.isEmpty();
	}

	/**
	 * Hides this form and refreshes the order list form.
	 */
	private void showAndRefreshOrderList() {
		super.setVisible(false);
		getForm(OrderListForm.class).refreshOrders();
	}

	/**
	 * Null when nothing or a course header row is selected.
	 */
	public OrderLine getSelectedOrderLine() {
		Row row = getSelectedRow();
		return (row instanceof OrderLineRow ? ((OrderLineRow) row).orderLine : null);
	}

	private Row getSelectedRow() {
		return list.getSelectedRecord();
	}

	/**
	 * Redraws the selected row after its line was changed elsewhere, such as from the functions
	 * menu.
	 */
	public void updateSelectedOrderLine() {
		list.update(getSelectedRow());
	}

	private void selectTab(int tabIndex) {
		tabWidget.selectTabPage(tabIndex);
		updateTabPageLabel(tabIndex);
	}

	/**
	 * A null entry resets to the catalog root, a category drills into it, a product adds a line
	 * and a comment goes onto the selected line; any other entry type is ignored.
	 */
	private void handleCatalogEntrySelected(CatalogEntry entry) {
		if (entry == null) {
			initCatalogEntryList(catalog.getRootCatalogCategory());
		} else if (entry instanceof CatalogCategory) {
			CatalogCategory category = (CatalogCategory) entry;
			initCatalogEntryList(category);
		} else if (entry instanceof CatalogProduct) {
			CatalogProduct product = (CatalogProduct) entry;
			handleProductSelected(product);
		} else if (entry instanceof CatalogComment) {
			CatalogComment comment = (CatalogComment) entry;
			handleCommentSelected(comment);
		}
	}

	/**
	 * Renders rows as two columns; course headers show "--- N. course ---" in the right column
	 * with an empty left column.
	 */
	public static class MyRowRenderer implements RecordRenderer<Row> {
		private OrderLineRenderer orderLineRenderer = new OrderLineRenderer();

		@Override
		public Object[] render(Row object) {
			if (object instanceof OrderLineRow) {
				OrderLineRow orderLineRow = (OrderLineRow) object;
				return orderLineRenderer.render(orderLineRow.orderLine);
			} else if (object instanceof CourseRow) {
				CourseRow courseRow = (CourseRow) object;
				return new Object[] { "",
						"--- " + I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", courseRow.course) + " ---" };
			} else {
				return new Object[] {};
			}
		}
	}

	/**
	 * Left column is the quantity amount formatted through I18n; right column is the product's
	 * mobile name plus the line comment in parentheses when it is not blank.
	 */
	public static class OrderLineRenderer implements RecordRenderer<OrderLine> {
		@Override
		public Object[] render(OrderLine line) {
			final String left = I18n.i18n(getQuantity(line).getAmount());
			// Calls trim on the comment, so it assumes getComment does not return null.
			final String comment = line.getComment().trim().isEmpty() ? "" : " (" + line.getComment() + ")";
			final String right = line.getCatalogProduct().getMobileName() + comment;
			return new Object[] { left, right };
		}

		/**
		 * Overridable hook for which quantity appears in the left column.
		 */
		protected Quantity getQuantity(OrderLine line) {
			return line.getQuantity();
		}
	}

	/**
	 * Checks the till and clock-in, saves, issues the receipt for the saved order id, then returns
	 * to the order list; if the receipt call throws, the order is already committed.
	 */
	private class IssueReceiptAction implements ButtonListener {
		@Override
		public void clicked() {
			issueReceipt();
			showAndRefreshOrderList(); // this is an almost duplicated code (see below)
		}

		private void issueReceipt() {
			assertReceiptCanBeIssued();
			saveOrder();
			OrdermanSolStateMachine.getInstance().issueReceipt(order.getId(), true);
		}
	}

	private class SaveAction implements ButtonListener {
		@Override
		public void clicked() {
			assertOrderCanBeSaved();
			saveOrder();
			showAndRefreshOrderList();
		}
	}

	/**
	 * Returns 0 for an order that has not been saved yet.
	 */
	private long geOrderId() {
		return (order == null ? 0 : order.getId());
	}

	/**
	 * Ignores course headers and empty selection; a changed course removes the row and re-adds it
	 * through addRow so it lands in its new group with a header if needed; the row is redrawn
	 * either way.
	 */
	private void changeCourseOnSelectedOrderLine(int newCourse) {
		Row row = getSelectedRow();
		if (!(row instanceof OrderLineRow)) {
			return;
		}
		OrderLineRow orderLineRow = ((OrderLineRow) row);
		OrderLine orderLine = orderLineRow.orderLine;

		int oldCourse = orderLine.getCourse();
		if (newCourse != oldCourse) {
			orderLine.setCourse(newCourse);
			list.remove(row);
			addRow(orderLineRow);
		}
		list.update(row);
	}

	/**
	 * Clicks and selection changes are ignored; swipes change the swiped line: up adds one, down
	 * subtracts one, left asks for a quantity, right opens the functions menu at the touch point.
	 */
	private class MyListEventListener implements ListEventListener<Row> {
		@Override
		public void cellClick(CellEvent<Row> event) {
		}

		@Override
		public void cellGesture(CellEvent<Row> event) {
			final Row row = event.getRecord();
			if (row instanceof OrderLineRow) {
				OrderLineRow orderLineRow = (OrderLineRow) row;
				final OrderLine line = orderLineRow.orderLine;
				if (event.getGesture() == Gesture.UP) {
					// Quantity changes act on the line directly and redraw only its row.
					line.setQuantity(line.getQuantity().add(BigDecimal.ONE));
					list.update(row);
				} else if (event.getGesture() == Gesture.DOWN) {
					line.setQuantity(line.getQuantity().subtract(BigDecimal.ONE));
					list.update(row);
				} else if (event.getGesture() == Gesture.LEFT) {
					NumberEntryForm form = OrdermanSolStateMachine.getInstance().getForm(NumberEntryForm.class);
					form.show(I18n.i18n("OrdermanOrderEditOrdermanState.EnterQuantity", "Enter quantity:"),
							new CallBack<BigDecimal>() {
								@Override
								public void process(BigDecimal number) {
									// The number goes to the swiped line, even if another row was
									// selected while the number was entered.
									if (line != null) {
										line.setQuantity(number);
										list.update(row);
									}
								}
							});
				} else if (event.getGesture() == Gesture.RIGHT) {
					OrderFunctionsMenu menu = getForm(OrderFunctionsMenu.class);
					menu.show(event.getX(), event.getY(), line);
				}
				return;
			}
		}

		@Override
		public void selectionChanged(Row previousSelectedElement, Row selectedElement) {
		}
	}

	/**
	 * A catalog-entry shortcut is loaded into the session and handled like a catalog pick,
	 * switching to the catalog tab for categories so their contents are shown; a course shortcut
	 * moves the selected line; other types throw.
	 */
	private class CatalogShortcutListEventListener implements ListEventListener<CatalogShortcut> {
		@Override
		public void cellClick(CellEvent<CatalogShortcut> event) {
			CatalogShortcut shortcut = event.getRecord();
			switch (shortcut.getType()) {
				case CATALOG_ENTRY:
					CatalogEntry catalogEntry = HibernateUtils.loadInSession(getSession(),
							shortcut.getCatalogEntry());
					handleCatalogEntrySelected(catalogEntry);
					if (catalogEntry.isCategory()) {
						selectTab(CATALOG_TAB_PAGE);
					}
					break;
				case COURSE:
					changeCourseOnSelectedOrderLine(shortcut.getCourse());
					break;
				default:
					throw new IllegalStateException("Unknown shortcut type: " + shortcut.getType());
			}
		}

		@Override
		public void selectionChanged(CatalogShortcut previousSelectedElement, CatalogShortcut selectedElement) {
		}

		@Override
		public void cellGesture(CellEvent event) {
		}
	}

	/**
	 * A click on a catalog entry drills into a category, adds a product or applies a comment
	 * through handleCatalogEntrySelected.
	 */
	private class CatalogEntryListEventListener implements ListEventListener<CatalogEntry> {
		@Override
		public void cellClick(CellEvent<CatalogEntry> event) {
			CatalogEntry entry = event.getRecord();
			handleCatalogEntrySelected(entry);
		}

		@Override
		public void selectionChanged(CatalogEntry previousSelectedElement, CatalogEntry selectedElement) {
		}

		@Override
		public void cellGesture(CellEvent event) {
		}
	}

	/**
	 * A clicked comment text goes straight onto the selected line without a session lookup.
	 */
	private class CommentListEventListener implements ListEventListener<String> {
		@Override
		public void cellClick(CellEvent<String> event) {
			String comment = event.getRecord();
			addCommentToSelectedLine(comment);
		}

		@Override
		public void selectionChanged(String previousSelectedElement, String selectedElement) {
		}

		@Override
		public void cellGesture(CellEvent event) {
		}
	}

	/**
	 * Hides the form without saving; unsaved edits are dropped, since the next newOrder or
	 * editOrder rebuilds the working lines, and preloaded data is refreshed when needed.
	 */
	private class CloseAction implements ButtonListener {
		@Override
		public void clicked() {
			OrderForm.super.setVisible(false);
			OrdermanSolStateMachine.getInstance().getSolPreloader().updatePreloadedDataIfNeeded();
		}
	}

	/**
	 * Returns the catalog list to the root category and shows the catalog tab.
	 */
	private class BackButtonListener implements ButtonListener {
		@Override
		public void clicked() {
			initCatalogEntryList(catalog.getRootCatalogCategory());
			selectTab(CATALOG_TAB_PAGE);
		}
	}

	/**
	 * Base for top-list rows; getCourse drives both sorting in createRows and placement in
	 * findIndexFor.
	 */
	private static abstract class Row {
		public abstract int getCourse();
	}

	/**
	 * Header row that opens a course group and holds only its course number.
	 */
	private static class CourseRow extends Row {
		private int course;

		private CourseRow(int course) {
			super();
			this.course = course;
		}

		@Override
		public int getCourse() {
			return course;
		}
	}

	/**
	 * Reads its course from the line each time, so a setCourse is seen at once when
	 * changeCourseOnSelectedOrderLine re-inserts the row.
	 */
	private static class OrderLineRow extends Row {
		private OrderLine orderLine;

		private OrderLineRow(OrderLine orderLine) {
			super();
			this.orderLine = orderLine;
		}

		@Override
		public int getCourse() {
			return orderLine.getCourse();
		}
	}

	/**
	 * Button listener bound to one fixed course number.
	 */
	private class CourseButtonListener implements ButtonListener {
		private int course;

		public CourseButtonListener(int course) {
			this.course = course;
		}

		@Override
		public void clicked() {
			changeCourseOnSelectedOrderLine(course);
		}
	}
}
