/*
 * Every public showError overload ends in showError(Component, String), which picks a JComponent
 * owner and opens the dialog on the Swing event thread. createDialog builds a warning pane with
 * only an OK button.
 */
package si.quasara.blagajna.common.exception;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;

/**
 * Shows a user exception or a warning text to the user in a modal dialog with an OK button.
 */
public class UserExceptionDialog {

    public static MgDialog createDialog(String message) {
        return createDialog(null, message);
    }

    private static MgDialog createDialog(JComponent owner, String message) {
        return MgOptionPane.createPane(owner, message, null, null, MgOptionPane.MessageType.WARNING_MESSAGE,
                null, null, MgOptionPane.createOkButton()).getDialog();
    }

    public static void showError(String message) {
        showError((Component) null, message);
    }

    public static void showError(UserException ex) {
        showError((Component) null, ex);
    }

    public static void showError(Component owner, UserException ex) {
        showError(owner, ex.getLocalizedMessage());
    }

    public static void showError(Component owner, final String message) {
        // A JComponent is used as is, a frame or dialog contributes its root pane, and anything
        // else, null included, gives no owner.
        final JComponent dialogOwner = owner instanceof JComponent ? (JComponent) owner
                : owner instanceof RootPaneContainer ? ((RootPaneContainer) owner).getRootPane() : null;
        Runnable runnable = new Runnable() {
            public void run() {
                createDialog(dialogOwner, message).setVisible(true);
            }
        };
        // On the event thread the call blocks until the modal dialog closes; from any other thread
        // the dialog is queued and the call returns at once.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            EventQueue.invokeLater(runnable);
        }
    }
}
