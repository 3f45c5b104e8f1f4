/*
 * FRONTEND event with command 0x10, sent for the message box at the given address. It records
 * which button closed the box.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;

public class MessageBoxClosedEvent extends FrontendEvent {
    public static final int COMMAND = 0x10;
    private MessageBox.MessageBoxButton button;

    public MessageBoxClosedEvent(int address, MessageBox.MessageBoxButton button) {
        super(COMMAND, address);
        this.button = button;
    }

    public MessageBox.MessageBoxButton getButton() {
        return button;
    }
}
