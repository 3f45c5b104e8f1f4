/*
 * Drives the order-editing screen of a terminal. It loads an order into that terminal's
 * OrderItemsList, then routes each input to one of two paths: a menu-card shortcut action or a
 * button action keyed by a text token. processReply chooses the path by asking the preloaded menu
 * card whether the input is one of its scan codes. Many handlers end by redrawing the list with
 * the menu card enabled, while others hand control to sibling states (product chooser, number
 * input, description, functions, order list) through the shared state machine. The save and
 * receipt paths first check that the order is still valid and that selling is in progress.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.UserException;
import si.quasara.common.dao.CatalogEntityDAO;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.data.CatEntry;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.gui.OrderLineDTO;
import si.quasara.mobile.orderman.preloader.Preloader;

public class OrderEditOrdermanState extends OrdermanState {

    /**
     * Set only by the description and manual-quantity handlers just before they switch state. It
     * is never cleared here, so it can still hold a line from an earlier selection.
     */
    public OrderLineDTO selectedOrderLine;

    public OrderEditOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    /**
     * The state is entered only when the list loads without error, because initStatus() runs after
     * init. Each of the three caught types maps to its own message, and handleError then returns
     * to the order list instead of this screen. Any other exception propagates to the caller.
     */
    public void initStatus(long orderId, long tableID) {
        try {
            getOrderItemsList().init(getSession(), orderId, tableID);
            initStatus();
        } catch (IllegalArgumentException ex) {
            handleError(I18n.i18n("Orderman.OrderDoesNotExistInCashdesk",
                    "Selected order does not exist in cashdesk. Action is cancelled."));
        } catch (IllegalStateException ex) {
            handleError(I18n.i18n("Orderman.OrderIsClosedInCashdesk",
                    "Selected order is already closed in cashdesk. Action is cancelled."));
        } catch (IllegalAccessError ex) {
            handleError(I18n.i18n("Orderman.OrderDoesNotBelongToUser",
                    "This order does not belong to current user. Action is cancelled."));
        }
    }

    /**
     * Re-enters this state without reloading the order, for example when the discount state
     * returns. It then repaints the list.
     */
    public void initStatus() {
        ordermanStateMachine.gotoState(this);
        redraw();
    }

    /**
     * Shows the message first, then reinitialises the order list state, so the user lands back on
     * the list.
     */
    private void handleError(String errorMessage) {
        messageBox(I18n.i18n("Orderman.Error", "Error"), errorMessage);
        ordermanStateMachine.orderListState.initState();
    }

    @Override
    public void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
        // Menu-card scan codes are checked first; every other input is treated as a button or list
        // gesture.
        if (Preloader.getLoader(getOrdermanID()).menucard.isMenuCardScanCode(inputCommand)) {
            handleMenuCardAction(inputCommand);
        } else {
            handleButtonAction(inputCommand);
        }
    }

    /**
     * Returns true when the order is no longer valid, after it has already reset the terminal to
     * the order chooser. Callers must return immediately on true.
     */
    private boolean assertOrderValid() {
        if (!ordermanStateMachine.orderValid(getOrderItemsList().getOrderID())) {
            LOG.info("OrderEntry - invalid order choosen.");
            ordermanStateMachine.disableButtonsAndInitOrderChooser();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The save token is compared with a translated label, so its match depends on the active
     * language. Unrecognised tokens, including "reload" from getSelectedButtonText, fall through
     * to a plain redraw.
     */
    private void handleButtonAction(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
        String rep = getSelectedButtonText(inputCommand);
        if ("++".equals(rep)) {
            handleIncreaseQuantity();
        } else if ("--".equals(rep)) {
            handleDecreaseQuantity();
        } else if ("+-".equals(rep)) {
            handleManualQuantityEntry();
        } else if ("F".equals(rep)) {
            handleFunction();
        } else if ("€".equals(rep)) {
            handleIssueReceipt();
        } else if ("txt".equals(rep)) {
            handleEditDescription();
        } else if ("+".equals(rep)) {
            handleShowProductSelector();
        } else if (si.quasara.blagajna.common.I18n.i18n("OrderItemsList.Save", "save").equals(rep)) {
            handleSaveOrder();
        } else if ("markerselected".equals(rep)) {
            handleRefresh();
        } else if ("lineselected".equals(rep)) {
            handleHighlightSelectedLine();
        } else if ("close".equals(rep) || "exit".equals(rep)) {
            handleCloseOrExit();
        } else {
            redraw();
        }
    }

    /**
     * An INVALID entry means the workstation has no shortcuts configured. A PROPERTIES entry does
     * nothing and triggers no redraw.
     */
    private void handleMenuCardAction(InputCommand inputCommand) {
        LOG.debug("MenuCard touched");
        CatEntry ce = Preloader.getLoader(getOrdermanID()).menucard.getChoosenCatEntry(inputCommand);
        if (ce.type == CatEntry.INVALID) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.ErrorShortcutsAreNotSet",
                    "This workstation does not have any shortcuts set."));
            redraw();
        } else {
            if (ce.type == CatEntry.PROPERTIES) {
                // nothing to do for properties entries
            } else if (ce.type == CatEntry.COURSE) {
                handleSetCourse(ce);
            } else if (ce.type == CatEntry.PRODUCT) {
                handleProduct(ce);
            } else if (ce.type == CatEntry.CATEGORY) {
                handleCategory(ce);
            } else if (ce.type == CatEntry.COMMENT) {
                handleComment(ce);
            }
        }
    }

    /**
     * A comment can only be attached to the selected line; its text is appended. The comment is
     * looked up again by id in case it was removed from the shortcuts. A redraw happens in every
     * branch.
     */
    private void handleComment(CatEntry ce) {
        OrderItemsList items = getOrderItemsList();
        if (items.getSelectedOrderLine() != null) {
            CatalogComment ccm;
            ccm = (CatalogComment) CatalogEntityDAO.getInstance(CatalogComment.class, getSession()).findById(ce.ID, false, true);
            if (ccm != null) {
                items.getSelectedOrderLine().addComment(ccm.getText());
            } else {
                messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.SelectedCommentDoesNotExistInShortcuts",
                        "Selected comment does no longer exist in shortcuts. Check settings in cashdesk."));
            }
        } else {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.IfYouWantToAddComment",
                    "If you want to add a comment, you must first select an order line."));
        }
        redraw();
    }

    /**
     * A missing or deleted category and an inactive category get separate messages and both stay
     * on this screen. Otherwise the product chooser opens with the name preloaded for that
     * category id. The assert only runs when assertions are enabled, so a missing name passes null
     * in production.
     */
    private void handleCategory(CatEntry ce) {
        CatalogCategory catalogCategory = (CatalogCategory) CatalogEntityDAO.getInstance(CatalogCategory.class, getSession()).findById(ce.ID, false, true);
        if (catalogCategory == null || catalogCategory.isDeleted()) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.SelectedCategoryDoesNotExistInCashdesk",
                    "Selected category does not exist in cashdesk and is therefore not selectable."));
            redraw();
        } else {
            if (!catalogCategory.isActive(true)) {
                messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.SelectedCategoryIsNotActive",
                        "Selected category is not active and is therefore not selectable."));
                redraw();
            } else {
                String categoryName = ordermanStateMachine.preloader.categoryMap.get(catalogCategory.getId());
                assert categoryName != null;
                ordermanStateMachine.chooseProductState.initState(categoryName);
                ordermanStateMachine.gotoState(ordermanStateMachine.chooseProductState);
            }
        }
    }

    /**
     * Adds one unit of the product. A non-null result from addOrderLine is an error message shown
     * to the user. On success the last line, which is the new one, becomes selected.
     */
    private void handleProduct(CatEntry ce) {
        CatalogProduct product = CatalogProductDAO.getInstance(getSession()).findById(ce.ID, false, true);
        OrderItemsList orderItemsList = getOrderItemsList();
        String repl = orderItemsList.addOrderLine(getSession(), product, 1);
        if (repl != null) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), repl);
            redraw();
        } else {
            orderItemsList.selectLastIndex();
            // For products whose quantity is set at sale, the quantity is zeroed and the
            // number-input state is opened with the product name. Otherwise only the selected line
            // is repainted rather than the whole list.
            if (product.isQuantitySetAtSale()) {
                orderItemsList.getSelectedOrderLine().setQuantity(BigDecimal.ZERO);
                ordermanStateMachine.numberInputChooserState.initState(
                        I18n.i18n("Orderman.EnterQuantity", "Enter quantity: ") + ce.name);
            } else {
                orderItemsList.selectLastIndex();
                CommandQueue.sendOutput(orderItemsList.repaintSelectedLine(), "repaintSelectedLine");
            }
        }
    }

    /**
     * If no line is selected the course is silently ignored, but the screen is still redrawn.
     */
    private void handleSetCourse(CatEntry ce) {
        OrderLineDTO orderLine = getSelectedOrderLine();
        if (orderLine != null) {
            orderLine.setCourse(ce.course);
        }
        redraw();
    }

    private OrderLineDTO getSelectedOrderLine() {
        OrderItemsList items = getOrderItemsList();
        return items.getSelectedOrderLine();
    }

    private OrderItemsList getOrderItemsList() {
        return OrderItemsList.getList(getOrdermanID());
    }

    /**
     * Both the close and exit tokens leave the order without saving and return to the order
     * chooser.
     */
    private void handleCloseOrExit() {
        LOG.debug("OrderEntry - exit (X or Izh)");
        ordermanStateMachine.disableButtonsAndInitOrderChooser();
    }

    private void handleHighlightSelectedLine() {
        OrderItemsList itemList = getOrderItemsList();
        CommandQueue.sendOutput(itemList.highlightSelectedLine(), "OrderItemsList highlight selected line");
    }

    private void handleRefresh() {
        OrderItemsList itemList = getOrderItemsList();
        CommandQueue.sendOutput(itemList.refresh(), "OrderItemsList refresh");
    }

    /**
     * The checks run in this order: order validity, selling status (which may throw to
     * processReply's caller), whether the workstation allows saving, and whether the order is
     * empty. Each failure except the throw redraws and stays here.
     */
    private void handleSaveOrder() throws OrdermanStateMachine.SellingNotInProgressException {
        if (assertOrderValid()) return;

        ordermanStateMachine.checkSellingInProgress();

        if (!Workstation.currentWorkstation().isSavingOrdersEnabled()) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.OrderSavingIsNotEnabled",
                    "Order saving is not enabled. It is only possible to issue bill immediately"));
            redraw();
            return;
        }

        OrderItemsList itemList = getOrderItemsList();
        if (itemList.orderEmpty()) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.OrderIsEmpty",
                    "Order is empty, so you can't save it. Action is cancelled."));
            redraw();
            return;
        }
        LOG.debug("OrderEntry - close (OK)");
        try {
            ordermanStateMachine.showProgressDialog(
                    I18n.i18n("Orderman.SavingOrder", "Saving order: ") + itemList.lcaption);
            itemList.closeAndSave(getSession());
        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), ex.getLocalizedMessage());
        }
        // Reached whether or not the save succeeded. It passes the menu-card/toolbar disable
        // command and the order id to the order list.
        ordermanStateMachine.orderListState.initState(ordermanStateMachine.disableMenucardAndToolbarCommand(),
                itemList.getOrderID());
    }

    private void handleShowProductSelector() {
        LOG.debug("OrderEntry - add new OrderLine (+)");
        // Opens the product chooser with a fixed starting key, unlike handleCategory, which passes
        // a preloaded category name.
        ordermanStateMachine.chooseProductState.initState("C000");
    }

    private void handleEditDescription() {
        LOG.debug("OrderEntry - add description (txt)");
        OrderItemsList itemList = getOrderItemsList();
        // The selected line may be null here; it is stored for the description state to use.
        selectedOrderLine = itemList.getSelectedOrderLine();
        ordermanStateMachine.descriptionChooserState.initState();
    }

    /**
     * If printing is not allowed for this order, the screen is only redrawn, with no message from
     * this class. An empty order is refused. Otherwise the order is saved before the receipt is
     * issued, and any UserException sends the terminal back to the order chooser.
     */
    private void handleIssueReceipt() throws OrdermanStateMachine.SellingNotInProgressException {
        if (assertOrderValid()) return;

        ordermanStateMachine.checkSellingInProgress();

        OrderItemsList itemList = getOrderItemsList();
        if (!ordermanStateMachine.canPrintReceipt(itemList.getOrderID())) {
            redraw();
            return;
        }
        if (itemList.orderEmpty()) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.OrderIsEmptyCanNotIssueBill",
                    "Order is empty, it is not possible to issue bill. Action is cancelled."));
            redraw();
        } else {
            try {
                LOG.debug("OrderEntry - print receipt (€)");
                itemList.closeAndSave(getSession());
                ordermanStateMachine.issueReceipt(itemList.getOrderID(), true);
            } catch (UserException ex) {
                messageBox(I18n.i18n("Orderman.Error", "Error"), ex.getLocalizedMessage());
                ordermanStateMachine.disableButtonsAndInitOrderChooser();
            }
        }
    }

    /**
     * Opens the functions state only while the order is still valid.
     */
    private void handleFunction() {
        if (assertOrderValid()) return;

        LOG.debug("OrderEntry - function (F)");
        ordermanStateMachine.orderEditFunctionsState.init();
    }

    private void handleManualQuantityEntry() {
        LOG.debug("OrderEntry - manual qty entry (zig-zag)");
        OrderItemsList itemList = getOrderItemsList();
        // The line is captured before switching state so the number input can apply the quantity
        // to it.
        selectedOrderLine = itemList.getSelectedOrderLine();
        ordermanStateMachine.numberInputChooserState.initState(I18n.i18n(
                "OrdermanOrderEditOrdermanState.EnterQuantity", "Enter quantity:"));

    }

    /**
     * Unlike most handlers, the decrease and increase handlers do not call redraw themselves.
     */
    private void handleDecreaseQuantity() {
        LOG.debug("OrderEntry - decrease qty (drag left)");
        OrderItemsList itemList = getOrderItemsList();
        itemList.decreaseOrderLineQty();

    }

    private void handleIncreaseQuantity() {
        LOG.debug("OrderEntry - increase qty (drag right)");
        OrderItemsList itemList = getOrderItemsList();
        itemList.increaseOrderLineQty(getSession());
    }

    /**
     * Converts the list's classification of the input into a token for handleButtonAction. For
     * example, PAGECHANGE or OTHERKEY becomes "reload", which matches no branch and just redraws.
     * PAGECLOSE and any unknown keycode become "close", which exits to the order chooser.
     */
    public String getSelectedButtonText(InputCommand input) {
        int keycode = getOrderItemsList().processInput(input);
        if (keycode == OrderItemsList.LINE) {
            if (getOrderItemsList().isMarkerLineSelected()) {
                return "markerselected";
            } else {
                return "lineselected";
            }
        } else if (keycode == OrderItemsList.BUTTON) {
            return getOrderItemsList().buttonTouched;
        } else if (keycode == OrderItemsList.PAGECHANGE) {
            return "reload";
        } else if (keycode == OrderItemsList.PAGECLOSE) {
            return "close";
        } else if (keycode == OrderItemsList.OTHERKEY) {
            return "reload";
        } else {
            return "close";
        }
    }

    /**
     * The menu card is re-enabled and its command is passed into draw, so the list and the menu
     * card are sent together as one output.
     */
    private void redraw() {
        GuiCommand guiCommand = Preloader.getLoader(getOrdermanID()).menucard.enableMenuCard();

        OrderItemsList itemsList = OrderItemsList.getList(getOrdermanID());
        CommandQueue.sendOutput(itemsList.draw(guiCommand), "OrderItemsList draw");
    }
}
