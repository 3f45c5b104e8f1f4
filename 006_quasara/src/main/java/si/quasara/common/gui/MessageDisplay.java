package si.quasara.common.gui;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A window that can notify the user and supply a frame or component to use as the parent of
 * dialogs it opens.
 */
public interface MessageDisplay {

    /**
     * Shows a simple message to notify the user about something. How it is
     * displayed depends on the implementation.
     *
     * @param message the message to show
     */
    void showMessage(String message);

    /**
     *
     * @return parent frame of this window.
     */
    JFrame getFrame();

    /**
     * same as getFrame() but return the parent JComponent of this dialog.
     */
    JComponent getDialogOwner();

    /**
     * closes the window.
     */
    void close();
}
