/*
 * Context popup for one order line, listing four fixed actions: show price, show comment, add a
 * manual comment and delete all comments. show stores the line and places the popup near the tap.
 * Tapping an action hides the popup and runs that action against the stored line. The comment
 * actions change the line and then ask OrderForm to refresh its selected line. The message actions
 * show a box titled with the product's mobile name.
 */
package si.quasara.mobile.orderman.sol.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;

public class OrderFunctionsMenu extends PopupForm {

    public static final int WIDTH = 200;
    public static final int HEIGHT = 200;

    private ListBox<Action> list;

    /**
     * Set by show and read by each action when it runs; every action does nothing while it is
     * null.
     */
    private OrderLine selectedOrderLine;


    @Override
    protected void createFormAndComponents() {
        create();
        setPosition(36, 140);
        setSize(WIDTH, HEIGHT);
        createChild(list);
        list.setPosition(10, 10);
        // The list is inset 10 pixels on every side, which gives 180 by 180 inside the 200 by 200
        // popup.
        list.setSize(WIDTH - 20, HEIGHT - 20);
        list.setRecordDefinition(RecordDefinition.ORDER_FUNCTIONS);
    }

    @Override
    protected void initFormAndComponents() {
        list.setHighlightingEnabled(false);
        // Uses the same one-column text rendering as ActionRecordRenderer.
        list.setRenderer(new RecordRenderer<Action>() {
            @Override
            public Object[] render(Action action) {
                return new Object[] {action.getText()};
            }
        });
        // The actions are added once here, so the menu holds the same four entries for every line.
        list.clear();
        list.add(new ShowPriceAction());
        list.add(new ShowCommentAction());
        list.add(new AddManualCommentAction());
        list.add(new RemoveAllCommentsAction());
        list.addListener(new ListEventListener<Action>() {
            @Override
            public void cellClick(CellEvent<Action> event) {
                // Hides first, so the menu is already gone when the action opens a message box or
                // a text form.
                hide();
                Action action = event.getRecord();
                action.perform();
            }

            @Override
            public void cellGesture(CellEvent<Action> actionCellEvent) {
            }

            @Override
            public void selectionChanged(Action previousSelectedElement, Action selectedElement) {
            }
        });
    }

    public void setClickCoordinates(int x, int y) {
        // Clamps only from above: x is at most 72 and y at most 280. A tap at (150, 400) puts the
        // popup at (72, 280), while a tap at (20, 50) is left unchanged. With the 200-pixel width,
        // the right edge therefore stays at or left of 272.
        setPosition(
                Math.min(x, 72),
                Math.min(y, 280));
    }

    private void messageBox(String text) {
        // The box title comes from the line's catalog product, so this needs a line that has one.
        OrdermanSolStateMachine.getInstance().messageBox(selectedOrderLine.getCatalogProduct().getMobileName(), text);
    }

    public void show(int x, int y, OrderLine line) {
        // The line is stored before show, so any action picked from this showing acts on it.
        selectedOrderLine = line;
        setClickCoordinates(x, y);
        show();
    }

    private OrderForm getOrderForm() {
        return OrdermanSolStateMachine.getInstance().getForm(OrderForm.class);
    }

    private class ShowPriceAction extends Action {

        private ShowPriceAction() {
            super(I18n.i18n("OrdermanStateMachine.ShowPrice", "Show price"));
        }

        @Override
        public void perform() {
            if (selectedOrderLine == null) {
                return;
            }
            // Produces the label, two spaces, and then the gross unit price formatted by I18n.
            messageBox(I18n.i18n("OrdermanStateMachine.Price", "Price:") + "  "
                    + I18n.i18n(selectedOrderLine.getGrossUnitPrice()));
        }

    }

    private class ShowCommentAction extends Action {

        private ShowCommentAction() {
            super(I18n.i18n("OrdermanStateMachine.ShowComment", "Show comment"));
        }

        @Override
        public void perform() {
            if (selectedOrderLine == null) {
                return;
            }
            // An empty comment gets its own message instead of a bare "Comment:" label.
            if (selectedOrderLine.getComment().isEmpty()) {
                messageBox(I18n.i18n("OrdermanStateMachine.NoCommentOnLine", "This line has no comment."));
            } else {
                messageBox(I18n.i18n("OrdermanStateMachine.Comment", "Comment:") + "  " + selectedOrderLine.getComment());
            }
        }

    }

    private class AddManualCommentAction extends Action {

        private AddManualCommentAction() {
            super(I18n.i18n("Orderman.EnterManualComment", "Enter manual comment.."));
        }

        @Override
        public void perform() {
            if (selectedOrderLine == null) {
                return;
            }
            TextEntryForm form = OrdermanSolStateMachine.getInstance().getForm(TextEntryForm.class);
            // The prompt starts with empty text. The callback reads selectedOrderLine when it
            // runs, not when the prompt opened, so the comment goes to whatever line the menu
            // holds at that moment.
            form.show(I18n.i18n("Orderman.EnterComment", "Enter comment:"), "", new CallBack<String>() {
                @Override
                public void process(String comment) {
                    selectedOrderLine.addComment(comment);
                    // After the line changes, OrderForm redraws its selected line so the list
                    // shows the new comment.
                    getOrderForm().updateSelectedOrderLine();
                }
            });
        }

    }

    private class RemoveAllCommentsAction extends Action {

        private RemoveAllCommentsAction() {
            super(I18n.i18n("Orderman.DeleteAllComments", "Delete all comments!"));
        }

        @Override
        public void perform() {
            if (selectedOrderLine == null) {
                return;
            }
            // Clears the line's whole comment, then refreshes OrderForm's selected line in the
            // same way as adding a comment does.
            selectedOrderLine.clearComment();
            getOrderForm().updateSelectedOrderLine();
        }

    }
}
