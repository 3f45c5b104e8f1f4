package si.quasara.common.gui;

import java.util.EventListener;

/**
 * Told when an MgDialog is opened, is about to close and has closed.
 */
public interface MgDialogListener extends EventListener {

    void dialogOpened(MgDialogEvent event);

    void dialogClosing(MgDialogEvent event);

    void dialogClosed(MgDialogEvent event);
}
