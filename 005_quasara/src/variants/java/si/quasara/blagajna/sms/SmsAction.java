package si.quasara.blagajna.sms;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.sms.gui.SmsForm;
import si.quasara.common.gui.MgDialog;

/**
 * Akcija, ki odpre pogovorno okno za rocno posiljanje SMS-a.
 */
public abstract class SmsAction extends SuperTableAction {

    private JComponent owner;


    /**
     * The owner is kept only to parent the dialog that performAction opens.
     */
    public SmsAction(JComponent owner) {
        super(ActionGroup.EDIT, I18n.actionI18n("SmsAction.SendSMS", "SMS"), true, false, false);
        this.owner = owner;
    }


    @Override
    public void performAction(ActionEvent e) {
        // The number is read on every invocation, so a new form is prefilled with the number
        // current at the time of the click.
        SmsForm smsForm = new SmsForm(getPhoneNumber());

        MgDialog dialog = new MgDialog(owner, I18n.i18n("SmsAction.SendForm", "SMS form"), true, smsForm);
        // Each invocation builds a new form and dialog, so they are disposed on close rather than
        // hidden.
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Vrne stevilko, ki je ob pritisku na akcijo v polje "za stevilko" postavljena v formi.
     */
    protected abstract String getPhoneNumber();


}
