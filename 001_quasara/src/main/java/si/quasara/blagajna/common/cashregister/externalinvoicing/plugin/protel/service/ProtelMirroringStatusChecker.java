/*
 * Reports the Protel mirroring status from ProtelBackgroundMirroringService: PENDING_DATA while
 * any document counts as pending, OK otherwise. showStatus opens a dialog with the pending count
 * and the invoice numbers. The lazily built singleton registers the inherited broadcastListener
 * with BroadcastingSystem once, when it is constructed.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service;

import javax.swing.JComponent;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatusChecker;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.I18n;

public class ProtelMirroringStatusChecker extends MirroringStatusChecker {
	
	private static ProtelMirroringStatusChecker instance;
	
	private ProtelMirroringStatusChecker() {
		BroadcastingSystem.getInstance().addListener(broadcastListener);
	}

	public static ProtelMirroringStatusChecker getInstance() {
		if (instance == null) {
			instance =  new ProtelMirroringStatusChecker();
		}
		return instance;
	}

	@Override
	public ProtelMirroringStatus getInitialStatus() {
		if (ProtelBackgroundMirroringService.getInstance().areDocumentsPending()) {
			return ProtelMirroringStatus.PENDING_DATA;
		}
		return ProtelMirroringStatus.OK;
	}

	@Override
	public void showStatus(JComponent owner) {
		long pendingDocumentsCount = ProtelBackgroundMirroringService.getInstance().getPendingDocumentsCount();
		
		String pendingDocumentNumbersMessageString = getPendingDocumentNumbersMessageString(pendingDocumentsCount);
		MgOptionPane.showMessageDialog(owner, I18n.i18n("ProtelMirroringStatusForm.Message",
				"There are {0} documents pending to be transferred to Protel.\n\n{1}", pendingDocumentsCount,
				pendingDocumentNumbersMessageString), I18n.i18n("ProtelMirroringStatusForm.Title",
				"Protel document mirroring status"));
	}

	/**
	 * Gives no list for zero documents and a short note above 100, so 100 pending invoices are
	 * listed and 101 are not. The list applies the age filter, so it may name fewer invoices than
	 * the count.
	 */
	private String getPendingDocumentNumbersMessageString(long pendingDocumentsCount) {
		if (pendingDocumentsCount == 0) {
			return "";
		}
		return pendingDocumentsCount > 100 ? I18n.i18n("ProtelMirroringStatusForm.TooManyToShoow.Message", "Too many to show") : 
			ProtelBackgroundMirroringService.getInstance().getPendingDocumentsNumbers();
	}
	
}
