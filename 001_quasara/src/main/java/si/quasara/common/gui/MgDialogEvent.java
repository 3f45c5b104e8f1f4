package si.quasara.common.gui;

import java.util.EventObject;

/**
 * An event of an MgDialog; the dialog is its source.
 */
public class MgDialogEvent extends EventObject {

    public MgDialogEvent(MgDialog dialog) {
        super(dialog);
    }
}
