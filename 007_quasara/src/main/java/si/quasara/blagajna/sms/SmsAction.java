/*
 * Edit-group table action that opens a modal SMS form addressed to the phone number the subclass
 * supplies. The same form is reused on every opening, and subclasses read its text through
 * getMessage.
 */
package si.quasara.blagajna.sms;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.sms.gui.SmsForm;
import si.quasara.common.gui.MgDialog;

public abstract class SmsAction extends SuperTableAction {
    private JComponent owner;
    private SmsForm form;

    public SmsAction(JComponent owner) {
        super(ActionGroup.EDIT, I18n.actionI18n("SmsAction.SendSMS", "SMS"), true, false, false);
        this.owner = owner;
        this.form = new SmsForm(getPhoneNumber());
    }

    @Override
    public void performAction(ActionEvent e) {
        // The number is refreshed on each click, so the form uses the subclass's value at that
        // moment, not the one from construction.
        form.setToPhoneNumber(getPhoneNumber());
        MgDialog dialog = new MgDialog(
                owner,
                I18n.i18n("SmsAction.SendForm", "SMS form"),
                true,
                form);
        // Modal dialog: setVisible blocks until it closes and then disposes it, while the form
        // object lives on for the next opening.
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Returns whatever text is in the shared form at call time.
     */
    protected String getMessage() {
        return form.getSmsContent();
    }

    protected abstract String getPhoneNumber();
}
