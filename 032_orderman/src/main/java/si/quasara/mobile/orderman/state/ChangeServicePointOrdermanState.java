/*
 * Moves the selected order to another service point chosen from a list on the handheld. initState
 * sends a single GUI command that shows the "AREA" list and requests a string, then makes this the
 * current state. processReply checks the reply, maps the chosen entry to a service point id
 * through the preloader map, confirms that point exists on the server, and updates and saves the
 * order. Every path ends by reopening the order list.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.util.Escape;

public class ChangeServicePointOrdermanState extends OrdermanState {

    public ChangeServicePointOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    //------------------------------------------------------------------------------------------

    public void initState(OrdermanStateMachine ordermanStateMachine) {

        // All escapes travel in one command in this order, so the list is set up and shown before
        // the string request.
        GuiCommand gui = new GuiCommand(getOrdermanID());

        gui.addEscape(Escape.init_toolbar(255, 0, 255, 255, 0));
        gui.addEscape(Escape.set_list_type_singleselection());
        gui.addEscape(Escape.listfile_show("AREA", false));
        gui.addEscape(Escape.get_string());

        CommandQueue.sendOutput(gui, "ChangeTable init");
        ordermanStateMachine.gotoState(this);
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void processReply(InputCommand inputCommand) {

        LOG.debug("changeTable - SalesPoint choosen");
        if (!inputCommand.isReplyFromList("AREA")) {
            LOG.error("changeTable ERROR: wrong reply from List");
            ordermanStateMachine.orderListState.initState();
            return;
        }

        if (inputCommand.cancelPressedOnList()) {
            ordermanStateMachine.orderListState.initState();
            return;
        }

        // The map key is the list name, a dash and the index; for example, the entry at index 3 of
        // the area list is looked up as "AREA-3".
        long tid = ordermanStateMachine.preloader.servicePoints.get(inputCommand.getLastListName() + "-" + inputCommand.getLastListIndex());

        // A null result means the id is unknown to the server; the user is told and no order
        // change is made.
        if (OrdermanServerIntegration.checkServicePoint(getSession(), tid) == null) {
            messageBox(
                    I18n.i18n("Orderman.Error", "Error"),
                    I18n.i18n("Orderman.ChangeServicePointOrdermanStateSelectedServiceAreaDoesNotExist", "Selected service area doesn't exist in cashdesk. Action is cancelled.")
            );
            ordermanStateMachine.orderListState.initState();
            return;
        }

        // oid stays 0 when updateServicePoint throws a UserException, and the order list is then
        // initialised with 0 after the error box.
        long oid = 0;
        try {
            oid = updateServicePoint(tid).getId();
        } catch (UserException ex) {
            messageBox(
                    I18n.i18n("Orderman.Error", "Error"),
                    ex.getLocalizedMessage()
            );
        }
        ordermanStateMachine.orderListState.initState(null, oid);
    }

    /**
     * Loads the order selected in this handheld's OrderList and runs the server's order check. It
     * then attaches the ServicePoint loaded by id from the session, saves the order and returns
     * it.
     */
    public SalesOrder updateServicePoint(long tid) {
        SalesOrder order = ordermanStateMachine.getSalesOrder(OrderList.getList(getOrdermanID()).getSelectedOrder().getId());
        ServerIntegration.checkOrder(order);
        ServicePoint sp = (ServicePoint)getSession().get(ServicePoint.class, tid);
        order.changeServicePoints(sp);
        order.save(getSession());
        return order;
    }
}
