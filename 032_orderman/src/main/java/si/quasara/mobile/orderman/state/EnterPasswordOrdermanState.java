/*
 * Takes the password for the chosen user on an alphanumeric panel in password mode. initState
 * shows the panel and makes this state current. Each reply goes to the panel, and its result code
 * decides whether to go back to user selection, try to log in, or wait for more keys. Login checks
 * the credentials and that this handheld is registered, sets the global user, and opens the order
 * list. Any UserException shows a message and returns to user selection.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.common.Globals;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.AlphanumericPanel;

public class EnterPasswordOrdermanState extends OrdermanState {

    private AlphanumericPanel pinpanel;

    public EnterPasswordOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
        // The panel is created once per state object and reused on every initState.
        pinpanel = AlphanumericPanel.create(getOrdermanID());
        pinpanel.setPasswordMode(true);
    }

//--------------------------------------------------------

    public void initState() {
        pinpanel.init(I18n.i18n("OrdermanStateMachine.InputPassword", "Password:"), "");
        ordermanStateMachine.gotoState(ordermanStateMachine.enterPasswordState);
    }

//--------------------------------------------------------

    @Override
    public void processReply(InputCommand inputCommand) {

        // Replies from the "USR1" list are dropped here, so they never reach the panel.
        if (inputCommand.isReplyFromList("USR1")) {
            return;
        }

        // -2 and -1 mean cancel and 0 means OK; any other code leaves the state as it is, waiting
        // for more keys.
        switch (pinpanel.processInput(inputCommand)) {
            case -2:
            case -1:
                LOG.debug(" PINpad touched - CANCEL ");
                ordermanStateMachine.selectUserState.initState();
                break;
            case 0:
                LOG.debug(" PINpad touched - OK ");
                handleLogin();
                break;
            default:
        }
    }

//--------------------------------------------------------

    private void handleLogin() {
        try {
            // check the supplied credentials
            String username = ordermanStateMachine.getUsername();
            String password = this.pinpanel.getText();
            // Each check throws UserException on failure, so the registration check, setting the
            // user and opening the order list run only if every earlier step passed.
            OrdermanServerIntegration.checkCredentials(username, password, getSession());

            OrdermanServerIntegration.checkOrdermanIsRegistered(getSession(), String.valueOf(getOrdermanID()));

            Globals.getInstance().setUser(OrdermanServerIntegration.getUserFromUsername(getSession(), ordermanStateMachine.getUsername()));

            /* If user is allowed to work at OM then init main screen:*/
            ordermanStateMachine.orderListState.initState(false);
        } catch (UserException e) {
            messageBox(
                    I18n.i18n("OrdermanStateMachine.Attention", "Attention:"),
                    e.getLocalizedMessage()
            );
            ordermanStateMachine.selectUserState.initState();
        }
    }
}
