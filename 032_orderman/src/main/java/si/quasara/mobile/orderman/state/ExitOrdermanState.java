/*
 * Confirms logout with a message box. Yes goes to user selection; anything else, including an
 * empty reply, goes back to the order list.
 */
package si.quasara.mobile.orderman.state;

import java.util.List;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public class ExitOrdermanState extends OrdermanState {

    public ExitOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    public void initStatus() {
        messageBox(
                I18n.i18n("Orderman.ExitOrdermanStateConfirmLogout.Title", "Confirmation"),
                I18n.i18n("Orderman.ExitOrdermanStateConfirmLogout", "Do you want to logout?"),
                67
        );
        // Reply handling is enabled before switching state, so the box's answer arrives in
        // processReply.
        ordermanStateMachine.setHandleMessageBoxResponse(true);
        ordermanStateMachine.gotoState(this);
    }

    @Override
    public void processReply(InputCommand inputCommand) {
        // 251: message box response; 1: yes
        List<Integer> keyCodes = inputCommand.getKeyCodes(251);
        // The emptiness check comes first, so a reply without code 251 counts as a cancel.
        if (!keyCodes.isEmpty() && keyCodes.get(0) == 1) {
            LOG.debug("Exit confirmed");
            ordermanStateMachine.selectUserState.initState();
        } else {
            LOG.debug("Exit cancelled");
            ordermanStateMachine.orderListState.initState();
        }
    }
}
