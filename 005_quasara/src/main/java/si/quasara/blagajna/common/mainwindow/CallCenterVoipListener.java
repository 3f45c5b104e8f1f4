/*
 * Relays incoming VoIP calls to the call-center form: creating the listener installs the tray
 * icon, and each received call is passed to the event thread, where the form's singleton is shown
 * and the call added.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.EventQueue;

import si.quasara.blagajna.voip.CallCenterForm;
import si.quasara.common.voip.VoipCall;
import si.quasara.common.voip.VoipManagerListener;

public class CallCenterVoipListener implements VoipManagerListener {

	public CallCenterVoipListener() {
		AdvantikTrayIcon.getInstance().installTrayIcon();
	}

	@Override
	public void callReceived(VoipCall call) {
		final VoipCall callFinal = call;
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				CallCenterForm.getInstance().setVisible(true);
				CallCenterForm.getInstance().addCall(callFinal);
			}
		});
	}
}
