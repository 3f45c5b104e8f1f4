package si.quasara.common.gui;

/**
 * An MgDialogListener whose methods do nothing, to override only those that are needed.
 */
public abstract class MgDialogAdapter implements MgDialogListener {

    public void dialogOpened(MgDialogEvent event) {
    }

    public void dialogClosing(MgDialogEvent event) {
    }

    public void dialogClosed(MgDialogEvent event) {
    }
}
