/*
 * Reports the mirroring state of FidelityBackgroundMirroringService through the shared
 * MirroringStatusChecker contract, reusing the ProtelMirroringStatus values: PENDING_DATA while
 * documents are pending, OK otherwise. One instance is created lazily on the first getInstance
 * call. Its constructor hooks the inherited broadcastListener into BroadcastingSystem, so status
 * updates start flowing from that first call. showStatus reads the counts at the moment it is
 * called and shows them in a dialog.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.service;

import javax.swing.JComponent;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatusChecker;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatus;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.I18n;

public class FidelityMirroringStatusChecker extends MirroringStatusChecker {

	private static FidelityMirroringStatusChecker instance;

	private FidelityMirroringStatusChecker() {
		BroadcastingSystem.getInstance().addListener(broadcastListener);
	}

	public static FidelityMirroringStatusChecker getInstance() {
		if (instance == null) {
			instance = new FidelityMirroringStatusChecker();
		}
		return instance;
	}

	@Override
	public ProtelMirroringStatus getInitialStatus() {
		if (FidelityBackgroundMirroringService.areDocumentsPending()) {
			return ProtelMirroringStatus.PENDING_DATA;
		}
		return ProtelMirroringStatus.OK;
	}

	@Override
	public void showStatus(JComponent owner) {
		PendingCount pendingCount = FidelityBackgroundMirroringService.getPendingDocumentsCount();
		// Interval numbers are fetched only when the count is above zero; with none pending, the
		// {1} slot of the message is filled with an empty string.
		String numbers = pendingCount.hasPendingSalesIntervals() ? FidelityBackgroundMirroringService.getPendingSalesIntervalNumbers() : "";
		MgOptionPane.showMessageDialog(owner, I18n.i18n("FidelityMirroringStatusForm.Message",
				"There are {0} sales intervals pending to be transferred to Fidelity.\n\n{1}", pendingCount.getSalesIntervalsCount(),
				numbers), I18n.i18n("FidelityMirroringStatusForm.Title", "Fidelity mirroring status"));
	}
}
