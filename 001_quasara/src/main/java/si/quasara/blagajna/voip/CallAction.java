/*
 * Table action that calls a number supplied by a subclass through the VoIP helper. initiateCall
 * normalizes the number, prepares an information pane asking the user to lift the phone, and
 * places the call on a SwingWorker thread. The worker hides the pane on success and hands known
 * failures back as a UserException, which done() rethrows on the event thread.
 */
package si.quasara.blagajna.voip;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.TimeoutException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;

public abstract class CallAction extends SuperTableAction {
    
    public CallAction() {
        super(ActionGroup.EDIT, I18n.actionI18n("CallCenterForm.Call", "Kliči"), true, false, false);
    }

    @Override
    public void performAction(ActionEvent e) {
        String phoneNumber = getPhoneNumber();
        initiateCall(phoneNumber);
    }

    protected void initiateCall(String phoneNumber) {
        // Only the call uses the normalized form; the pane shows the number as given.
        final String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber);
        
        final MgOptionPane optionPane = MgOptionPane.createPane(
                null, "Kličem " + phoneNumber + "\nProsim, dvigni svoj telefon.",
                "Izhodni klic", null, MgOptionPane.OptionType.OK_OPTION,
                MgOptionPane.MessageType.INFORMATION_MESSAGE,
                MgOptionPaneAnswer.NO_ANSWER, null);
        new SwingWorker<UserException, Object>() {
            @Override
            protected UserException doInBackground() throws Exception {
                // Connection, login and timeout failures are returned rather than thrown, so
                // done() can raise them as UserException; any other exception reaches done() as an
                // ExecutionException and is wrapped in RuntimeException.
                try {
                    AdvantikVoipUtils.initiateCall(StringUtils.extractDigits(normalizedPhoneNumber));
                } catch (IOException ex) {
                    return new UserException("Napaka pri komunikaciji z VOIP centralo (Asteriskom): " + ex);
                } catch (AuthenticationFailedException ex) {
                    return new UserException("Prijava na VOIP centralo (Asterisk) ni uspela zaradi napačnega gesla oz. uporabniškega imena: " + ex);
                } catch (TimeoutException ex) {
                    return new UserException("VOIP centrala (Asterisk) se ni odzvala v predvidenem času!");
                }
                optionPane.getDialog().setVisible(false);
                return null;
            }

            @Override
            protected void done() {
                UserException userException = null;
                try {
                    userException = get();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
                if (userException != null) {
                    throw userException;
                }
            }
        }.execute();

        // The pane is shown only after the worker has been started, so the call is already under
        // way while it is visible.
        optionPane.getDialog().setVisible(true);
    }

    /**
     * phoneNumber must not be null. Example: "+386 41 123-456 (mobile)" becomes "00386 41 123-456
     * ", and the worker then keeps only its digits.
     */
    private String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber.startsWith("+")) {
            phoneNumber= "00" + phoneNumber.substring(1);
        }
        // cut off everything from the first character that is not a digit, space or dash:
        phoneNumber = phoneNumber.replaceAll("[^\\d -].*$", "");
        return phoneNumber;
    }

    /**
     * Subclasses supply the raw number; it may start with + and carry trailing text after the
     * digits.
     */
    protected abstract String getPhoneNumber();

}
