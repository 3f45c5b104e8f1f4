/*
 * Dials a phone number through the VOIP utility: a subclass supplies the number, it is normalized,
 * and a background SwingWorker places the call while an information dialog asks the user to pick
 * up their phone. The worker hides the dialog after a successful call request. On a communication,
 * login or timeout failure it returns a UserException, which done() rethrows.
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
		final String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber);
		final MgOptionPane optionPane = MgOptionPane.createPane(null,
				"Kličem " + phoneNumber + "\nProsim, dvigni svoj telefon.", "Izhodni klic", null,
				MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE,
				MgOptionPaneAnswer.NO_ANSWER, null);
		SwingWorker<UserException, Object> sw = new SwingWorker<UserException, Object>() {

			@Override
			protected UserException doInBackground() throws Exception {
				try {
					// The worker maps each of the three checked call failures to a UserException
					// result instead of throwing it.
					AdvantikVoipUtils.initiateCall("0" + StringUtils.extractDigits(normalizedPhoneNumber));
				} catch (IOException ex) {
					return new UserException("Napaka pri komunikaciji z VOIP centralo (Asteriskom): " + ex);
				} catch (AuthenticationFailedException ex) {
					return new UserException(
							"Prijava na VOIP centralo (Asterisk) ni uspela zaradi napačnega gesla oz. uporabniškega imena: " + ex);
				} catch (TimeoutException ex) {
					return new UserException("VOIP centrala (Asterisk) se ni odzvala v predvidenem času!");
				}
				// Reached only when the call request returned normally, because each failure
				// branch returns before this line.
				optionPane.getDialog().setVisible(false);
				return null;
			}

			@Override
			protected void done() {
				UserException userException;
				try {
					userException = get();
					if (userException != null) {
						// done() runs on the event dispatch thread, so the failure surfaces there;
						// throwing it without a throws clause means UserException is unchecked.
						throw userException;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Started before the dialog is shown so the call proceeds while the dialog is on screen.
		sw.execute();
		optionPane.getDialog().setVisible(true);
	}

	private String normalizePhoneNumber(String phoneNumber) {
		// Example: "+386 1 234" becomes "00386 1 234".
		if (phoneNumber.startsWith("+")) {
			phoneNumber = "00" + phoneNumber.substring(1);
		}
		// cut off everything from the first character that is not a digit, space or dash
		phoneNumber = phoneNumber.replaceAll("[^\\d -].*$", "");
		return phoneNumber;
	}

	protected abstract String getPhoneNumber();

}
